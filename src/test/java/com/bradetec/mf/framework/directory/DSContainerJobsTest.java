package com.bradetec.mf.framework.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.eclipse.AddToDS;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.jmx.client.OnlineBackup;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.tools.admin.ConfigTypesSeeder;
import com.bradetec.mx.config.tools.admin.DSDumper;
import com.bradetec.mx.config.tools.admin.DSImporter;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import progress.message.broker.BrokerMain;

/**
 * A container hosting the directory service (child JVM) in a domain made with the config beans, on
 * the broker (child JVM, with a users file) on a free port; its clients over the broker.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DSContainerJobsTest
{
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static String s_url;
    private static File s_run;
    private static String s_containerID;
    private static Process s_broker;
    private static Process s_container;
    private static File s_log;

    private static Process java(File log, String[] args) throws Exception
    {
        ArrayList command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dbradetec.mf.skipEC2Checks=true",
            "-cp", System.getProperty("java.class.path") }));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(s_run).redirectErrorStream(true).redirectOutput(log).start();
    }

    private static String waitFor(File log, String text) throws Exception
    {
        String content = "";
        for (int i = 0; i < 600 && !content.contains(text); i++)
        {
            Thread.sleep(100);
            content = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        assertTrue(content, content.contains(text));
        return content;
    }

    private static void write(File file, String text) throws Exception
    {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static void startContainer() throws Exception
    {
        File log = new File(s_run, "container" + System.nanoTime() + ".log");
        s_container = java(log, new String[] { "com.bradetec.mf.framework.agent.ci.Agent", new File(s_run, "ds.cache").getPath(),
                                               "Domain1.DSContainer", s_containerID });
        s_log = log;
        waitFor(log, "...startup complete");
    }

    /** The domain as the config tools make it: types seeded, the DS and its container as beans. */
    @BeforeClass
    public static void startBrokerAndDSContainer() throws Exception
    {
        s_run = s_tmp.getRoot();
        ServerSocket socket = new ServerSocket(0);
        s_url = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        write(new File(s_run, "users.properties"), "Administrator=Administrator\n");
        s_broker = java(new File(s_run, "broker.log"), new String[] { BrokerMain.class.getName(), s_url, "localhost", "users.properties" });

        File host = new File(s_run, "dshost");
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", host.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(s_run, "ds.xml");
        write(dsXml, ElementBuilder.exportElement(dsBoot, "Domain1"));
        String types = new File(DSContainerJobsTest.class.getResource("/com/bradetec/mf/mgmtapi/config/types/types.lst").toURI()).getPath();
        java(new File(s_run, "seed.log"), new String[] { ConfigTypesSeeder.class.getName(), types, dsXml.getPath() }).waitFor();

        MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
        factory.connect("Domain1", dsXml.getPath(), "Administrator", "");
        factory.createFolder("/Containers");
        factory.createFolder("/Framework Components");
        IDirectoryServiceBean ds = factory.createDirectoryServiceBean("/DirectoryService");
        ds.setHostDirectory(host.getPath());
        factory.saveDirectoryServiceBean(ds);
        IContainerBean container = factory.createContainerBean("/Containers/DSContainer");
        container.setContainerName("DSContainer");
        container.setHostsDirectoryService(true);
        container.setArchiveName("MFcontainer.car");
        ((AbstractContainerBean)container).setActionalSdkArchiveName("sdk.jar");
        ((AbstractContainerBean)container).setActionalPlugmakerArchiveName("plugmaker.jar");
        container.setArchiveSearchPath(s_tmp.newFolder("archives").getPath());
        container.getConnection().setConnectionURLs(s_url);
        container.getConnection().setDefaultUser("Administrator");
        container.getConnection().setDefaultPassword("Administrator");
        container.getCache().setCacheDirectory(new File(s_run, "ds.cache").getPath());
        IContainerBean.IStartupParams dsComponent = container.getComponents().createEntry();
        dsComponent.setConfigRef(ds);
        container.getComponents().addEntry("DIRECTORY SERVICE", dsComponent);
        factory.saveContainerBean(container);
        factory.commit();
        s_containerID = factory.getConfigServer().logicalToStorage("/Containers/DSContainer");
        String dsID = factory.getConfigServer().logicalToStorage("/DirectoryService/_Default");
        factory.disconnect();

        // what a domain holds beside: the hierarchical types' folder, the validators (the delete
        // trigger) and the DS handlers' folder
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", host.getPath());
        IDirectoryService local = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        local.createDirectory("/mx/hierarchicalTypes");
        local.createDirectory("/_MFLibrary");
        local.createDirectory("/_MFLibrary/validators");
        local.createDirectory("/_MFLibrary/ds_handlers");
        IDirElement trigger = ElementFactory.createElement("/_MFLibrary/validators/MF_100_3.1", "MF_VALIDATOR", "100");
        trigger.getAttributes().setStringAttribute("VALIDATION_CLASS", "com.bradetec.mf.dstriggers.DeleteTrigger");
        trigger.getAttributes().setStringAttribute("RELEASE_VERSION", "107");
        local.setElement(trigger.doneUpdate(), null);
        IConfigCache cache = ConfigCacheFactory.createCache(new File(s_run, "ds.cache").getPath(), null);
        cache.setElement(local.getElement(s_containerID, false));
        cache.setElement(local.getElement(dsID, false));
        cache.close();
        local.close();

        waitFor(new File(s_run, "broker.log"), "listening on");
        startContainer();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (s_container != null)
        {
            s_container.destroy();
            s_container.waitFor();
        }
        if (s_broker != null)
        {
            s_broker.destroyForcibly().waitFor();
        }
    }

    private static JMSConnectorAddress address()
    {
        Hashtable props = new Hashtable();
        props.put("ConnectionURLs", s_url);
        props.put("DefaultUser", "Administrator");
        props.put("DefaultPassword", "Administrator");
        return new JMSConnectorAddress(props);
    }

    private static JMSConnectorClient connect() throws Exception
    {
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(address(), 10000);
        return client;
    }

    private static DirectoryServiceProxy ds(JMSConnectorClient client) throws Exception
    {
        return new DirectoryServiceProxy(client, new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
    }

    private static String names(DirectoryServiceProxy ds, String folder) throws Exception
    {
        HashMap[] entries = ds.listFSAll(folder);
        TreeSet names = new TreeSet();
        for (int i = 0; i < entries.length; i++)
        {
            Object folderName = entries[i].get("_FOLDER_NAME");
            names.add(folderName != null ? folderName + "/" : ((IElementIdentity)entries[i].get("_ELEMENT_IDENTITY")).getName());
        }
        return names.toString();
    }

    /** Job 1: the broker refuses a wrong password; the right one reaches the domain. */
    @Test
    public void a_wrongPasswordIsRefused() throws Exception
    {
        ConfigServerUtility csu = new ConfigServerUtility();
        try
        {
            csu.connect("Domain1", s_url, "Administrator", "wrong", true);
            fail("connected with a wrong password");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("authentication failure") >= 0);
        }
        csu.connect("Domain1", s_url, "Administrator", "Administrator", true);
        assertTrue(Arrays.asList(csu.listConfigElements("/Containers")).contains("/Containers/DSContainer"));
        csu.disconnect();
    }

    /** Job 2: a bean changed and saved is read back by another client and taken up by the container. */
    @Test
    public void b_savedBeanChangeIsSeenByTheRunningContainer() throws Exception
    {
        MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
        factory.connect("Domain1", s_url, "Administrator", "Administrator");
        IContainerBean container = factory.getContainerBean("/Containers/DSContainer");
        container.setMaxThreads(container.getMaxThreads() + 7);
        factory.saveContainerBean(container);
        factory.commit();
        factory.disconnect();
        factory = new MFMgmtBeanFactory();
        factory.connect("Domain1", s_url, "Administrator", "Administrator");
        int maxThreads = factory.getContainerBean("/Containers/DSContainer").getMaxThreads();
        factory.disconnect();

        JMSConnectorClient client = connect();
        IAgentProxy agent = MFProxyFactory.createAgentProxy(client, new ObjectName("Domain1.DSContainer:ID=AGENT"));
        for (int i = 0; i < 100 && agent.getMaxThreads().intValue() != maxThreads; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(maxThreads, agent.getMaxThreads().intValue());
        assertEquals("Online", MFProxyFactory.createDirectoryServiceProxy(client,
            new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE")).getStateString());
        client.disconnect();
    }

    /** Job 3: the online backup is a domain a directory service opens, holding the domain's elements. */
    @Test
    public void c_onlineBackupHoldsTheDomain() throws Exception
    {
        File backup = new File(s_run, "backup");
        OnlineBackup.main(new String[] { backup.getPath(), "true", "Domain1", s_url, "Administrator", "Administrator" });
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", backup.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        try
        {
            assertEquals("DSContainer", ds.getFSElement("/Containers/DSContainer", false).getAttributes().getAttribute("CONTAINER_NAME"));
        }
        finally
        {
            ds.close();
        }
    }

    /** Job 5: a delete the trigger refuses while a broker references the element, allowed after. */
    @Test
    public void d_deleteTriggerRefusesThroughTheRunningDS() throws Exception
    {
        JMSConnectorClient client = connect();
        DirectoryServiceProxy ds = ds(client);
        ds.createDirectory("/authentication");
        IDirElement authDomain = ElementFactory.createElement("/authentication/d1", "MF_AUTHENTICATION_DOMAIN", "107");
        authDomain.getAttributes().setStringAttribute("DOMAIN_NAME", "Sales");
        ds.setElement(authDomain.doneUpdate(), null);
        ds.createDirectory("/mq");
        ds.createDirectory("/mq/brokers");
        ds.createDirectory("/policies");
        IDirElement broker = ElementFactory.createElement("/mq/brokers/b1", "MQ_BROKER", "107");
        broker.getAttributes().setStringAttribute("BROKER_NAME", "b1");
        broker.getAttributes().createAttributeSet("CONFIG_ELEMENT_REFERENCES")
              .setReferenceAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF", new Reference("/authentication/d1"));
        ds.setElement(broker.doneUpdate(), null);
        try
        {
            ds.deleteElement("/authentication/d1", null);
            fail("deleted a referenced authentication domain");
        }
        catch (DirectoryServiceException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Cannot delete Sales - used by broker b1") >= 0);
        }
        IDirElement freed = ds.getElement("/mq/brokers/b1", true);
        ((IAttributeSet)freed.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).deleteAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
        ds.setElement(freed.doneUpdate(), null);
        ds.deleteElement("/authentication/d1", null);
        assertNull(ds.getElement("/authentication/d1", false));
        client.disconnect();
    }

    /** Job 7: DSDumper writes a folder of the running DS, DSImporter imports one; a JNDI binding is looked up. */
    @Test
    public void e_dumpImportAndJNDI() throws Exception
    {
        File file = new File(s_run, "mq.xml");
        new DSDumper(new String[] { "-url", s_url, "-directory", "/mq/brokers", "-file", file.getPath() });
        write(file, new String(Files.readAllBytes(file.toPath())).replace("b1", "b2"));
        new DSImporter(new String[] { "-url", s_url, "-importFiles", file.getPath() });
        JMSConnectorClient client = connect();
        assertEquals("b2", ds(client).getElement("/mq/brokers/b2", false).getAttributes().getAttribute("BROKER_NAME"));
        client.disconnect();

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.bradetec.jndi.mfcontext.MFContextFactory");
        env.put(Context.PROVIDER_URL, s_url + "?domain=Domain1");
        env.put(Context.SECURITY_PRINCIPAL, "Administrator");
        env.put(Context.SECURITY_CREDENTIALS, "Administrator");
        Context context = new InitialContext(env);
        context.createSubcontext("jobs");
        context.bind("jobs/day", new Date(86400000L));
        context.close();
        context = new InitialContext(env);
        assertEquals(new Date(86400000L), context.lookup("jobs/day"));
        context.close();
    }

    /** A JNDI connection that is used again after its manager closed it reconnects, and the connector stays open. */
    @Test
    public void e_jndiConnectionUsedAfterCloseStaysConnected() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.bradetec.jndi.mfcontext.MFContextFactory");
        env.put(Context.PROVIDER_URL, s_url + "?domain=Domain1");
        env.put(Context.SECURITY_PRINCIPAL, "Administrator");
        env.put(Context.SECURITY_CREDENTIALS, "Administrator");
        Context context = new InitialContext(env);
        Object mfContext = context.lookup("");
        Field managerField = mfContext.getClass().getDeclaredField("m_connMng");
        managerField.setAccessible(true);
        Object manager = managerField.get(mfContext);
        Method getConnection = manager.getClass().getDeclaredMethod("getConnection");
        getConnection.setAccessible(true);
        Object connection = getConnection.invoke(manager);
        Method closeManager = manager.getClass().getDeclaredMethod("close");
        closeManager.setAccessible(true);
        closeManager.invoke(manager);
        Thread.sleep(500);
        Method listDirectories = connection.getClass().getDeclaredMethod("listDirectories", String.class);
        listDirectories.setAccessible(true);
        listDirectories.invoke(connection, "/_MFContext");
        Thread.sleep(2000);
        Method getConnector = manager.getClass().getDeclaredMethod("getConnector");
        getConnector.setAccessible(true);
        assertTrue(getConnector.invoke(manager) != null);
        Method closeConnection = connection.getClass().getDeclaredMethod("close");
        closeConnection.setAccessible(true);
        closeConnection.invoke(connection);
    }

    /**
     * Job 6: AddToDS registers the Eclipse handler over the broker and the running DS serves the
     * project at once; the container restarts from its cache and serves it again. The auto-launch
     * daemon AddToDS adds to the container loads at once and again at the restart.
     */
    @Test
    public void f_addToDSProjectServedAcrossARestart() throws Exception
    {
        File workspace = s_tmp.newFolder("ws");
        File ext = s_tmp.newFolder("ext");
        new File(workspace, "proj").mkdirs();
        write(new File(workspace, "proj/a.txt"), "a");
        write(new File(workspace, "proj/c.txt"), "c");
        write(new File(ext, "b.txt"), "b");
        write(new File(workspace, "proj/.project"), "<projectDescription><name>proj</name><linkedResources><link><name>lnk</name>"
              + "<type>2</type><location>" + ext.getPath() + "</location></link></linkedResources></projectDescription>");
        File jar = new File(s_run, "EclipseHandler.jar");
        write(jar, "jar");
        new File(s_run, "archives/MF/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/MFdaemon.car").mkdirs();
        IDirElement schemaDefinition = ElementFactory.createElement("/_MFSchemaDefinition", "MF_SCHEMA_DEFINITION", "1.0");
        schemaDefinition.getAttributes().setStringAttribute("SCHEMA_DEFINITION", "<xs:schema/>");
        JMSConnectorClient client = connect();
        ds(client).setElement(schemaDefinition.doneUpdate(), null);
        client.disconnect();
        new AddToDS(new String[] { "-url", s_url, "-user", "Administrator", "-password", "Administrator", "-domain", "Domain1",
                                   "-importFile", jar.getPath(), "-eclipseWorkspace", workspace.getPath() });
        waitFor(s_log, "Loaded ID=AutoLaunchDaemon");
        String expected = "[/workspace/proj/.project, /workspace/proj/a.txt, /workspace/proj/c.txt, /workspace/proj/lnk/]";
        client = connect();
        String listed = "";
        for (int i = 0; i < 100 && !listed.equals(expected); i++)
        {
            Thread.sleep(100);
            try
            {
                listed = names(ds(client), "/workspace/proj");
            }
            catch (Exception e)
            {
            }
        }
        assertEquals(expected, listed);
        assertEquals("[/workspace/proj/lnk/b.txt]", names(ds(client), "/workspace/proj/lnk"));
        client.disconnect();

        s_container.destroy();
        s_container.waitFor();
        startContainer();
        waitFor(s_log, "Loaded ID=AutoLaunchDaemon");
        client = connect();
        assertEquals(expected, names(ds(client), "/workspace/proj"));
        client.disconnect();
    }

    /** Registers a handler, saves a new element named name and returns the name the handler heard. */
    private static Object changeHeard(DirectoryServiceProxy ds, String name) throws Exception
    {
        final LinkedBlockingQueue heard = new LinkedBlockingQueue();
        ds.registerElementChangeHandler(new IElementChangeHandler()
        {
            public void handleElementChange(IElementChange change)
            {
                heard.add(change.getElement().getIdentity().getName());
            }
        });
        ds.setElement(ElementFactory.createElement(name, "MQ_BROKER", "107").doneUpdate(), null);
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /** A change handler registered after the last one was unregistered hears the next change. */
    @Test
    public void g_changeHandlerRegisteredAgainIsNotified() throws Exception
    {
        JMSConnectorClient client = connect();
        DirectoryServiceProxy ds = ds(client);
        ds.createDirectory("/changes");
        IElementChangeHandler first = new IElementChangeHandler()
        {
            public void handleElementChange(IElementChange change)
            {
            }
        };
        ds.registerElementChangeHandler(first);
        ds.unregisterElementChangeHandler(first);
        assertEquals("/changes/g", changeHeard(ds, "/changes/g"));
        client.disconnect();
    }

    /** A client that disconnects and connects again hears the notifications it subscribes to. */
    @Test
    public void h_listenerAddedAfterAReconnectIsNotified() throws Exception
    {
        JMSConnectorAddress address = address();
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(address, 10000);
        client.disconnect();
        client.connect(address, 10000);
        assertEquals("/changes/h", changeHeard(ds(client), "/changes/h"));
        client.disconnect();
    }

    /** The agent's log file rollover interval is read through its proxy. */
    @Test
    public void i_agentRolloverIntervalIsRead() throws Exception
    {
        JMSConnectorClient client = connect();
        IAgentProxy agent = MFProxyFactory.createAgentProxy(client, new ObjectName("Domain1.DSContainer:ID=AGENT"));
        assertEquals(1440, agent.getLogFileRolloverTimeInterval().intValue());
        client.disconnect();
    }
}
