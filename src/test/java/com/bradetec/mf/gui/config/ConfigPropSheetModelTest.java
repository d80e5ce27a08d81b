package com.bradetec.mf.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanModelAdapter;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;

import com.bradetec.ma.gui.util.JMAFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration plugins' models, edited the way their property sheets edit them (text fields
 * bound to config paths by a ModelEditMediator over the console's ConfigBeanModelAdapter), on a
 * directory service opened from its ds.xml boot file; and the plugins' validation rules.
 */
public class ConfigPropSheetModelTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:test' targetNamespace='urn:test'\n" +
        "           elementFormDefault='qualified' version='101'>\n" +
        "  <xs:element name='config-bean' abstract='true' type='xs:anyType'/>\n" +
        "  <xs:complexType name='ConnectionType'><xs:all>\n" +
        "    <xs:element name='ConnectionURLs' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='MANAGEMENT_NODE' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='SECONDARY_ConnectionURLs' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='SECONDARY_MANAGEMENT_NODE' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='TRY_DS_AM_BACKUPS_ON_FAILURE' type='xs:boolean' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:complexType name='ContainerType'><xs:all>\n" +
        "    <xs:element name='LOG_FILE' type='xs:string' minOccurs='0'/>\n" +
        "    <xs:element name='CONNECTION' type='ConnectionType' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:complexType name='BrokerType'><xs:all>\n" +
        "    <xs:element name='PORT' type='xs:int' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MF_CONTAINER' type='ContainerType' substitutionGroup='config-bean'/>\n" +
        "  <xs:element name='MQ_BROKER' type='BrokerType' substitutionGroup='config-bean'/>\n" +
        "  <xs:complexType name='RefsType'><xs:all>\n" +
        "    <xs:element name='PRIMARY_AM_CONFIG_ELEMENT_REF' type='xs:anyURI' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:complexType name='BackupAmType'><xs:all>\n" +
        "    <xs:element name='CONFIG_ELEMENT_REFERENCES' type='RefsType' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MF_BACKUP_AGENT_MANAGER' type='BackupAmType' substitutionGroup='config-bean'/>\n" +
        "</xs:schema>\n";

    private ConfigServerUtility m_csu;
    private IConfigServer m_server;

    private File write(String name, String content) throws Exception
    {
        File file = new File(m_tmp.getRoot(), name);
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    /** A domain with /Containers/c1 (its connection URL set) and the broker /Brokers/b1. */
    @Before
    public void createDomain() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = write("ds.xml", ElementBuilder.exportElement(dsBoot, "Domain1"));
        File xsd = write("types.xsd", SCHEMA);
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createDirectory("/mx");
        ds.createDirectory("/mx/configTypes");
        ds.createDirectory("/mx/configTypes/101");
        for (Iterator i = ConfigTypeDocument.parse("urn:test", xsd.getPath(), new ConfigServer(), null).iterator(); i.hasNext(); )
        {
            ds.setElement(((ConfigTypeImpl)i.next()).doneUpdate(), null);
        }
        ds.close();

        m_csu = new ConfigServerUtility();
        m_csu.connect("Domain1", dsXml.getPath(), "Administrator", "", true);
        m_server = m_csu.getConfigServer();
        m_server.createFolder("/Containers");
        m_server.createFolder("/Brokers");
        IConfigBean container = m_server.createConfigBean("/Containers/c1", "MF_CONTAINER", "101", false);
        container.setAttribute("LOG_FILE", "c1.log");
        IAttributeMap connection = container.createAttributeMap("CONNECTION");
        connection.setAttribute("ConnectionURLs", "tcp://localhost:2506");
        container.setAttribute("CONNECTION", connection);
        m_server.storeConfigElement(container);
        m_server.storeConfigElement(m_server.createConfigBean("/Brokers/b1", "MQ_BROKER", "101", false));
    }

    @After
    public void disconnect() throws Exception
    {
        m_csu.disconnect();
    }

    /** A mediator over the bean's model with a text field per path, as a property sheet makes them. */
    private static ModelEditMediator edit(ConfigBeanModel model, IConfigPath[] paths, JTextField[] fields,
                                          ConfigBeanValidator validator, boolean isNew) throws Exception
    {
        ModelEditMediator mediator = new ModelEditMediator();
        ModelAspectId[] ids = new ModelAspectId[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            ids[i] = ModelAspectId.forName(paths[i].toString());
            new JTextFieldAdapter(ids[i], fields[i], null, null, mediator);
        }
        ConfigBeanModelAdapter adapter = new ConfigBeanModelAdapter(model, ids, validator, new ConfigBeanPropagator());
        if (isNew)
        {
            mediator.editModelAsNewObject(adapter);
        }
        else
        {
            mediator.editModelObject(adapter);
        }
        return mediator;
    }

    @Test
    public void containerSheetStoresAnEditedLogFileInTheBean() throws Exception
    {
        IConfigBean bean = (IConfigBean)m_server.loadConfigElement("/Containers/c1");
        JTextField logFile = new JTextField();
        ModelEditMediator mediator = edit(new ConfigBeanModel(bean), new IConfigPath[] { ContainerPlugin.LOG_FILE },
                                          new JTextField[] { logFile }, new ContainerPlugin.ContainerValidator(null), false);
        assertEquals("c1.log", logFile.getText());

        logFile.setText("/var/log/c1.log");
        mediator.apply();

        ConfigServerUtility other = new ConfigServerUtility();
        other.connect("Domain1", new File(m_tmp.getRoot(), "ds.xml").getPath(), "Administrator", "", false);
        IConfigBean stored = (IConfigBean)other.getConfigServer().loadConfigElement("/Containers/c1");
        assertEquals("/var/log/c1.log", stored.getAttribute(ContainerPlugin.LOG_FILE));
        other.disconnect();
    }

    /** The text field showing the text, inside the container. */
    private static JTextField field(Container container, String text)
    {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JTextField && text.equals(((JTextField)children[i]).getText()))
            {
                return (JTextField)children[i];
            }
            JTextField found = (children[i] instanceof Container) ? field((Container)children[i], text) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The container's own property sheet, on a display: its OK stores the edited log file. */
    @Test
    public void containerPropSheetOkStoresTheEditedLogFile() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final IConfigBean bean = (IConfigBean)m_server.loadConfigElement("/Containers/c1");
        final ContainerPlugin plugin = new ContainerPlugin(null, "/Containers/c1", new HashMap());
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    ContainerPropSheet sheet = new ContainerPropSheet(new JMAFrame("test"), bean.getConfigType());
                    sheet.setValidator(new ContainerPlugin.ContainerValidator(plugin));
                    sheet.editInstance(plugin, new ConfigBeanModel(bean), false);
                    field(sheet.getContentPane(), "c1.log").setText("/var/log/sheet.log");
                    sheet.getDefaultOKAction().actionPerformed(null);
                    assertEquals(0, sheet.getCloseCommand());
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals("/var/log/sheet.log", ((IConfigBean)m_server.loadConfigElement("/Containers/c1")).getAttribute("LOG_FILE"));
    }

    /** The replication connections' SSL tab, on a display: it offers no null, anonymous, export, DES or RC4 suite. */
    @Test
    public void replicationSslTabOffersNoWeakCipherSuite() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final IConfigBean bean = (IConfigBean)m_server.loadConfigElement("/Containers/c1");
        final ArrayList suites = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ReplicationConnectionsPropSheet sheet = new ReplicationConnectionsPropSheet(null, bean);
                for (int i = 0; i < sheet.cipherSuite.getItemCount(); i++)
                {
                    suites.add(sheet.cipherSuite.getItemAt(i));
                }
                sheet.dispose();
            }
        });
        for (Iterator i = suites.iterator(); i.hasNext(); )
        {
            String suite = (String)i.next();
            assertFalse(suite, suite.matches(".*_(NULL|anon|EXPORT|DES|DES40|RC4)_.*"));
        }
    }

    /** The model of an existing backup agent manager, made before any sheet is opened, keeps its primary. */
    @Test
    public void backupAgentManagerModelKeepsTheLoadedPrimary() throws Exception
    {
        IConfigBean backup = m_server.createConfigBean("/Containers/am", "MF_BACKUP_AGENT_MANAGER", "101", false);
        IAttributeMap refs = backup.createAttributeMap("CONFIG_ELEMENT_REFERENCES");
        refs.setAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF", m_server.loadConfigElement("/Brokers/b1"));
        backup.setAttribute("CONFIG_ELEMENT_REFERENCES", refs);
        m_server.storeConfigElement(backup);
        ConfigBeanModel model = (ConfigBeanModel)new BackupAgentManagerPlugin(null, "/Containers/am", new HashMap()).createModel(m_server, false);
        IConfigBean primary = (IConfigBean)model.getData().getAttribute(BackupAgentManagerPlugin.REF_PRIMARY_AGENT_MANAGER);
        assertEquals("/Brokers/b1", primary == null ? null : primary.getName());
    }

    @Test
    public void containerValidatorRefusesSecondaryUrlsWithAManagementNode() throws Exception
    {
        IConfigBean bean = (IConfigBean)m_server.loadConfigElement("/Containers/c1");
        JTextField node = new JTextField();
        JTextField secondary = new JTextField();
        ModelEditMediator mediator = edit(new ConfigBeanModel(bean),
                                          new IConfigPath[] { ContainerPlugin.CONN_NODE, ContainerPlugin.SECONDARY_CONN_URLS },
                                          new JTextField[] { node, secondary }, new ContainerPlugin.ContainerValidator(null), false);
        node.setText("node1");
        secondary.setText("tcp://other:2506");
        try
        {
            mediator.apply();
            fail("secondary URLs with a management node were accepted");
        }
        catch (ModelValidationException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Secondary Connection URL(s)") >= 0);
        }
        IConfigBean stored = (IConfigBean)m_server.loadConfigElement("/Containers/c1");
        assertEquals(null, stored.getAttribute(ContainerPlugin.SECONDARY_CONN_URLS));
    }

    @Test
    public void deployValidatorRefusesBadAndProtectedComponentNames() throws Exception
    {
        final IConfigBean broker = (IConfigBean)m_server.loadConfigElement("/Brokers/b1");
        String[] names = { "broker/1", "", "AGENT MANAGER" };
        for (int i = 0; i < names.length; i++)
        {
            final ConfigBeanModel model = new ConfigBeanModel(broker, broker.getConfigType(), names[i]);
            ModelObjectAdapter entry = new ConfigBeanModelAdapter(model, new ModelAspectId[0], null, null)
            {
                public Object getAspectValue(ModelAspectId id)
                {
                    return id.getName().equals(ContainerPlugin.CONFIG_REF.toString()) ? broker : model.getViewName();
                }
            };
            try
            {
                new ContainerPlugin.DeployValidator(null, null).validateModelEdit(entry);
                fail("component name '" + names[i] + "' was accepted");
            }
            catch (ModelValidationException e)
            {
                String expected = (i == 2) ? "is a protected name" : "Invalid format name";
                assertTrue(e.getMessage(), e.getMessage().indexOf(expected) >= 0);
            }
        }
    }
}
