package com.bradetec.mf.mgmtapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.mgmtapi.config.constants.IDomainConstants;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.DomainBean;
import com.bradetec.mx.config.tools.admin.ConfigTypesSeeder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A new domain seeded with the framework's shipped config types (the list the seeder reads, straight
 * into the domain of a ds.xml), then a bean of each type made, saved and read back through
 * MFMgmtBeanFactory; the types refuse a value of the wrong type and one outside an enumeration.
 */
public class ShippedConfigTypesTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File createDomain() throws Exception
    {
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "107");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", m_tmp.newFolder("dshost").getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();
        return dsXml;
    }

    /** The seeder ends with System.exit, so it runs in its own JVM. */
    private String seed(File dsXml) throws Exception
    {
        String list = new File(getClass().getResource("/com/bradetec/mf/mgmtapi/config/types/types.lst").toURI()).getPath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                       "-cp", System.getProperty("java.class.path"), ConfigTypesSeeder.class.getName(),
                                       list, dsXml.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        p.waitFor();
        return out.toString();
    }

    private static void archive(IMgmtBeanBase bean, String name) throws MgmtException
    {
        ((MgmtBeanBase)bean).setStringAttribute("ARCHIVE_NAME", name);
    }

    @Test
    public void seededDomainBuildsABeanOfEachType() throws Exception
    {
        File dsXml = createDomain();
        String out = seed(dsXml);
        assertTrue(out, out.indexOf("Successfully seeded directory store") != -1);

        MFMgmtBeanFactory f = new MFMgmtBeanFactory();
        f.connect("Domain1", dsXml.getPath(), "Administrator", "");
        String[] folders = { "/Containers", "/Services", "/Collections", "/Security" };
        for (int i = 0; i < folders.length; i++)
        {
            f.createFolder(folders[i]);
        }
        IContainerBean container = f.createContainerBean("/Containers/ct1");
        archive(container, "MF/MFcontainer.car");
        ((MgmtBeanBase)container).setStringAttribute("ARCHIVE_SEARCH_PATH", ".");
        ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", "MF/sdk.jar");
        ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", "MF/plugmaker.jar");
        container.setMaxThreads(20);
        IDirectoryServiceBean ds = f.createDirectoryServiceBean("/Services/ds");
        ds.setHostDirectory("dshost");
        IBackupDirectoryServiceBean backupDs = f.createBackupDirectoryServiceBean("/Services/dsBackup");
        backupDs.getConfigElementReferences().setPrimaryConfigElementRef(ds);
        IAgentManagerBean am = f.createAgentManagerBean("/Services/am");
        archive(am, "MF/MFmanager.car");
        am.setMaxPollThreads(7);
        IBackupAgentManagerBean backupAm = f.createBackupAgentManagerBean("/Services/amBackup");
        archive(backupAm, "MF/MFmanager.car");
        ICollectionsMonitorBean cm = f.createCollectionsMonitorBean("/Services/cm");
        archive(cm, "MF/MFmonitor.car");
        ILoggerBean logger = f.createLoggerBean("/Services/logger");
        archive(logger, "MF/MFlogger.car");
        logger.setCollectionsMonitorRuntimeId("Domain1.ct1:ID=COLLECTIONS MONITOR");
        logger.setLog4jConfigurationFilePath("log4j.xml");
        IActivationDaemonBean daemon = f.createActivationDaemonBean("/Services/daemon");
        archive(daemon, "MF/MFdaemon.car");
        IHostManagerBean host = f.createHostManagerBean("/Services/host");
        archive(host, "MF/MFhost.car");
        IGenericComponentBean generic = f.createGenericComponentBean("/Services/generic");
        archive(generic, "MF/generic.car");
        generic.setClassname("com.example.Component");
        IReplicationConnectionBean replication = f.createReplicationConnectionBean("/Services/ds");
        IComponentCollectionBean components = f.createComponentCollectionBean("/Collections/components");
        IContainerCollectionBean containers = f.createContainerCollectionBean("/Collections/containers");
        DomainBean domain = new DomainBean(f);
        domain.createBean("/_Default", IDomainConstants.DS_TYPE, IDomainConstants.DS_C_VERSION, IDomainConstants.DS_P_VERSION);
        domain.setDefaultManagementAuditConfig("Security/DefaultAuditDestinations.xml");
        // The authentication types are built, not saved: on a new domain the directory service's
        // view refuses the _MF names an authentication domain stores its descriptor and users under.
        IAuthenticationDomainBean auth = f.createAuthenticationDomainBean("/Security/auth");
        assertEquals("auth", auth.getDomainName());
        IAuthenticationUserBean user = auth.createUserBean("u1", "secret");
        assertEquals("u1", user.getUserName());
        IAuthenticationGroupBean group = auth.createGroupBean();
        group.setGroupName("g1");
        assertEquals("g1", group.getGroupName());
        IMgmtBeanBase[] beans = { container, ds, backupDs, am, backupAm, cm, logger, daemon, host, generic,
                                  replication, components, containers, domain };
        for (int i = 0; i < beans.length; i++)
        {
            f.saveBean(beans[i]);
        }
        f.commit();
        f.disconnect();

        f = new MFMgmtBeanFactory();
        f.connect("Domain1", dsXml.getPath(), "Administrator", "");
        container = f.getContainerBean("/Containers/ct1");
        assertEquals(20, container.getMaxThreads());
        assertEquals("tcp://localhost:2506", container.getConnection().getConnectionURLs());
        assertEquals("dshost", f.getDirectoryServiceBean("/Services/ds").getHostDirectory());
        assertEquals(7, f.getAgentManagerBean("/Services/am").getMaxPollThreads());
        assertEquals("DELIMITED TEXT", f.getLoggerBean("/Services/logger").getLogFormat());
        assertEquals(48, f.getCollectionsMonitorBean("/Services/cm").getHistoryDurationHours());
        assertEquals("com.example.Component", f.getGenericComponentBean("/Services/generic").getClassname());
        assertEquals("com.bradetec.mf.framework.hostmanager.HostManager", f.getHostManagerBean("/Services/host").getClassname());
        assertEquals("Security/DefaultAuditDestinations.xml", f.getDomainBean().getDefaultManagementAuditConfig());
        assertEquals("/Services/ds/_Default", f.getBackupDirectoryServiceBean("/Services/dsBackup").getConfigElementReferences()
                                        .getPrimaryConfigElementRef().getConfigBeanName());
        assertEquals("MF/MFmanager.car", f.getBackupAgentManagerBean("/Services/amBackup").getArchiveName());
        assertEquals("MF/MFdaemon.car", f.getActivationDaemonBean("/Services/daemon").getArchiveName());
        assertEquals(0, f.getReplicationConnectionBean("/Services/ds").getReplicationConnections().getKeyNames().size());
        assertEquals(60, f.getComponentCollectionBean("/Collections/components").getMetricsRefreshIntervalSeconds());
        assertEquals(0, f.getContainerCollectionBean("/Collections/containers").getContainers().getKeyNames().size());

        try
        {
            ((MgmtBeanBase)container).setStringAttribute("MAX_THREADS", "twenty");
            fail("a string was stored in an int attribute");
        }
        catch (MgmtException e)
        {
            assertEquals(20, container.getMaxThreads());
        }
        try
        {
            f.getLoggerBean("/Services/logger").setLogFormat("HTML");
            fail("a log format outside the enumeration was stored");
        }
        catch (MgmtException e)
        {
            // expected
        }
        f.disconnect();
    }

    @Test
    public void primaryContainerIsNotCloned() throws Exception
    {
        File dsXml = createDomain();
        String out = seed(dsXml);
        assertTrue(out, out.indexOf("Successfully seeded directory store") != -1);

        MFMgmtBeanFactory f = new MFMgmtBeanFactory();
        f.connect("Domain1", dsXml.getPath(), "Administrator", "");
        f.createFolder("/Containers");
        IContainerBean container = f.createContainerBean("/Containers/ct1");
        archive(container, "MF/MFcontainer.car");
        ((MgmtBeanBase)container).setStringAttribute("ARCHIVE_SEARCH_PATH", ".");
        ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", "MF/sdk.jar");
        ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", "MF/plugmaker.jar");
        f.saveBean(container);
        f.commit();

        container = f.getContainerBean("/Containers/ct1");
        container.createBackupContainer("/Containers/ct1backup");
        try
        {
            ((ContainerBean)container).clone("/Containers/ct2");
            fail("a primary container was cloned");
        }
        catch (MgmtException e)
        {
            // expected
        }
        f.disconnect();
    }

    /** Each container's own role decides which component types it takes, whichever was loaded last. */
    @Test
    public void componentTypesFollowTheirOwnContainersRole() throws Exception
    {
        File dsXml = createDomain();
        String out = seed(dsXml);
        assertTrue(out, out.indexOf("Successfully seeded directory store") != -1);

        MFMgmtBeanFactory f = new MFMgmtBeanFactory();
        f.connect("Domain1", dsXml.getPath(), "Administrator", "");
        f.createFolder("/Containers");
        f.createFolder("/Services");
        for (int i = 1; i <= 2; i++)
        {
            IContainerBean container = f.createContainerBean("/Containers/ct" + i);
            archive(container, "MF/MFcontainer.car");
            ((MgmtBeanBase)container).setStringAttribute("ARCHIVE_SEARCH_PATH", ".");
            ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", "MF/sdk.jar");
            ((MgmtBeanBase)container).setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", "MF/plugmaker.jar");
            f.saveBean(container);
        }
        IAgentManagerBean am = f.createAgentManagerBean("/Services/am");
        archive(am, "MF/MFmanager.car");
        f.saveBean(am);
        f.commit();

        IContainerBean primary = f.getContainerBean("/Containers/ct1");
        f.saveBean(primary.createBackupContainer("/Containers/ct1backup"));
        f.saveBean(primary);
        f.commit();
        IContainerBean plain = f.getContainerBean("/Containers/ct2");
        IContainerBean.IComponentsType components = primary.getComponents();
        IContainerBean.IStartupParams entry = components.createEntry();
        entry.setConfigRef(am);
        try
        {
            components.addEntry("AGENT MANAGER", entry);
            fail("an agent manager was added to a primary container");
        }
        catch (MgmtException e)
        {
            assertEquals("Illegal component", e.getMessage());
        }
        f.getContainerBean("/Containers/ct1");
        components = plain.getComponents();
        entry = components.createEntry();
        entry.setConfigRef(am);
        components.addEntry("AGENT MANAGER", entry);
        assertEquals(1, components.getKeyNames().size());
        f.disconnect();
    }
}
