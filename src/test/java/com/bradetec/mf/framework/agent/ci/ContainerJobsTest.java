package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.actional.lg.interceptor.sdk.UplinkConfig;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.jmx.util.ShutdownContainer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Containers as users start them, each its own JVM, on an embedded broker: a domain in a local
 * directory service (a container hosting it, started from the launcher's script; ct1 with the log
 * interceptor; an FT pair; management security for user bob), container caches made with
 * GenerateConfigurationCache and containers started with ci.Agent; the AGENT reached through the
 * broker; ShutdownContainer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContainerJobsTest
{
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static BrokerService s_broker;
    private static String s_url;
    private static File s_domain;
    private static ArrayList s_processes = new ArrayList();
    private static Process s_ct1;

    @BeforeClass
    public static void startDomain() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        s_url = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        s_broker = new BrokerService();
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.setPopulateJMSXUserID(true);
        s_broker.addConnector(s_url);
        s_broker.start();

        s_domain = s_tmp.getRoot();
        File hostDir = new File(s_domain, "dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        String[] dirs = { "/containers", "/ds", "/mx", "/mx/hierarchicalTypes", "/domain", "/authentication",
                          "/authentication/domains", "/authentication/domains/dom1", "/authentication/domains/dom1/_MFUsers",
                          "/authentication/domains/dom1/_MFGroups", "/permissions" };
        for (int i = 0; i < dirs.length; i++)
        {
            ds.createDirectory(dirs[i]);
        }
        ds.setStorageHint("MF_CONTAINER", "/containers");
        IDirElement dsConfig = ElementFactory.createElement("/ds/ds1", "MF_DIRECTORY_SERVICE", "105");
        dsConfig.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.directory.DSComponent");
        dsConfig.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsConfig.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        ds.setElement(dsConfig, null);

        ds.createFolder("/Containers");
        ds.createFSElement(container("dsct"));
        setAttribute(ds, "dsct", "HOSTS_DIRECTORY_SERVICE", Boolean.TRUE);
        IDirElement ct1 = container("ct1");
        ct1.getAttributes().setBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR", Boolean.TRUE);
        ct1.getAttributes().createAttributeSet("SYSTEM_PROPERTIES").setStringAttribute(
            "com.galletro.actional.interceptor.soniclog.maxMsgSize", "10");
        ds.createFSElement(ct1);
        ds.createFSElement(container("ftp"));
        ds.createFSElement(container("ftb"));
        setAttribute(ds, "ftp", "FAULT_TOLERANCE_PARAMETERS", "PRIMARY");
        setAttribute(ds, "ftb", "FAULT_TOLERANCE_PARAMETERS", "BACKUP");

        IDirElement domain = ElementFactory.createElement("/domain/domain", "MF_DOMAIN", "105");
        domain.getAttributes().setReferenceAttribute("AUTHENTICATION_DOMAIN", new Reference("/authentication/domains/dom1/_MFDomainDescriptor"));
        domain.getAttributes().setBooleanAttribute("AUDIT_MANAGE_EVENTS", Boolean.TRUE);
        ds.setElement(domain, null);
        ds.setElement(ElementFactory.createElement("/authentication/domains/dom1/_MFDomainDescriptor", "MF_AUTHENTICATION_DOMAIN", "105"), null);
        IDirElement bob = ElementFactory.createElement("/authentication/domains/dom1/_MFUsers/bob", "MF_USER", "105");
        bob.getAttributes().setStringAttribute("USER_NAME", "bob");
        ds.setElement(bob, null);
        // bob may read the AGENT of ct1 (1024) but not set its attributes (64, denied by 128)
        IDirElement manage = ElementFactory.createElement("/permissions/manage", "MF_MANAGE_PERMISSIONS", "105");
        manage.getAttributes().createAttributeSet("_0x2F_Containers_0x2F_ct1").createAttributeSet("bob")
            .setStringAttribute("VALUE", "2:" + (1024 | 128));
        ds.setElement(manage, null);

        String[] names = { "dsct", "ct1", "ftp", "ftb" };
        for (int i = 0; i < names.length; i++)
        {
            new File(s_domain, names[i]).mkdir();
            write(new File(s_domain, names[i] + "/" + names[i] + ".xml"),
                  ElementBuilder.exportElement((IDirElement)ds.getElement(ds.logicalToStorage("/Containers/" + names[i]), false), "Domain1"));
        }
        write(new File(s_domain, "dsct/ds.xml"), ElementBuilder.exportElement(dsConfig, "Domain1"));
        ds.close();

        File dsct = new File(s_domain, "dsct");
        assertEquals(0, run(dsct, new String[] { LaunchContainer.class.getName(), "dsct.xml", "ds.xml" }));
        start(dsct, new String[] { "bash", "dsct.xml.sh" });
        waitFor(dsct, "...startup complete");
    }

    @AfterClass
    public static void stopDomain() throws Exception
    {
        for (int i = s_processes.size() - 1; i >= 0; i--)
        {
            Process p = (Process)s_processes.get(i);
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        s_broker.stop();
    }

    /** Job 1: a cache generated from the directory service; the container started from it. */
    @Test
    public void job1CacheGeneratedContainerStartedOnlyOnce() throws Exception
    {
        File ct1 = new File(s_domain, "ct1");
        assertEquals(0, run(ct1, new String[] { "com.bradetec.mf.framework.agent.GenerateConfigurationCache", "ct1.xml", s_url, "Administrator", "x" }));
        assertTrue(new File(ct1, "ct1.cache").isDirectory());
        s_ct1 = startAgent(ct1, "ct1");
        waitFor(ct1, "...startup complete");
        assertTrue(read(new File(ct1, "Domain1.ct1.log/Domain1.ct1.log")).contains("\"Domain1.ct1\" starting..."));
        assertEquals(13, run(ct1, new String[] { Agent.class.getName(), "ct1.cache", "Domain1.ct1", configID(ct1, "ct1") }));
        assertTrue(read(new File(ct1, "run.out")).contains("Container is already running in"));
    }

    /** Job 2: the AGENT through the broker. */
    @Test
    public void job2AgentThroughTheBroker() throws Exception
    {
        JMSConnectorClient client = ShutdownContainer.getConnector(s_url, "Administrator", "x");
        try
        {
            ObjectName agent = new ObjectName("Domain1.ct1:ID=AGENT");
            assertEquals(new Short((short)3), client.getAttribute(agent, "State"));
            assertEquals(configID(new File(s_domain, "ct1"), "ct1"), client.getAttribute(agent, "ConfigID"));
            assertEquals("hello", client.invoke(agent, "ping", new Object[] { "hello" }, new String[] { String.class.getName() }));
            try
            {
                client.getAttribute(agent, "NoSuchAttribute");
                fail();
            }
            catch (AttributeNotFoundException expected)
            {
            }
        }
        finally
        {
            client.disconnect();
        }
    }

    /** Job 4: the FT pair: the backup stands by while the primary runs and takes over when it dies. */
    @Test
    public void job4BackupTakesOverWhenThePrimaryDies() throws Exception
    {
        File ftp = new File(s_domain, "ftp");
        File ftb = new File(s_domain, "ftb");
        assertEquals(0, run(ftp, new String[] { "com.bradetec.mf.framework.agent.GenerateConfigurationCache", "ftp.xml", s_url }));
        assertEquals(0, run(ftb, new String[] { "com.bradetec.mf.framework.agent.GenerateConfigurationCache", "ftb.xml", s_url }));
        Process primary = startAgent(ftp, "ftp");
        waitFor(ftp, "FT container state: \"Active\"");
        startAgent(ftb, "ftb");
        waitFor(ftb, "FT container state: \"Standby\"");
        primary.destroyForcibly();
        waitFor(ftb, "FT container state: \"Active\"");
    }

    /** Job 5: a management operation that bob's permissions refuse, denied and audited. */
    @Test
    public void job5PermissionDeniedAndAudited() throws Exception
    {
        JMSConnectorClient client = ShutdownContainer.getConnector(s_url, "bob", "x");
        try
        {
            ObjectName agent = new ObjectName("Domain1.ct1:ID=AGENT");
            assertEquals(new Short((short)3), client.getAttribute(agent, "State"));
            try
            {
                client.setAttribute(agent, new Attribute("TraceMask", new Integer(1)));
                fail();
            }
            catch (Exception expected)
            {
                assertTrue(expected.toString(), expected.toString().contains("Permission denied: user identity=bob"));
            }
        }
        finally
        {
            client.disconnect();
        }
        File audit = new File(s_domain, "ct1/Domain1.ct1.manage.audit");
        waitFor(audit, "user=\"bob\"><audit:managePermissionDenied requiredPermission=\"Set attributes\"><audit:target>Domain1.ct1:ID=AGENT</audit:target><audit:operation>setAttribute</audit:operation>");
    }

    /** Job 5b: a configure request on a path without a leading slash is denied, not left running. */
    @Test
    public void job5bRelativePathDeniedNotHung() throws Exception
    {
        JMSConnectorClient client = ShutdownContainer.getConnector(s_url, "bob", "x");
        try
        {
            client.setRequestTimeout(10000);
            client.invoke(new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"), "deleteFolder",
                          new Object[] { "nosuch" }, new String[] { String.class.getName() });
            fail();
        }
        catch (Exception expected)
        {
            assertTrue(expected.toString(), expected.toString().contains("Permission denied: user identity=bob"));
        }
        finally
        {
            client.disconnect();
        }
    }

    /**
     * Job 5c: a change of bob's principal type alone leaves his permission on ct1 as it was; the
     * same change lets bob set attributes of a component X, which shows it reached ct1.
     */
    @Test
    public void job5cPermissionKeptWhenOnlyThePrincipalTypeChanges() throws Exception
    {
        ObjectName dsName = new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE");
        JMSConnectorClient admin = ShutdownContainer.getConnector(s_url, "Administrator", "x");
        JMSConnectorClient bob = ShutdownContainer.getConnector(s_url, "bob", "x");
        try
        {
            IDirElement manage = (IDirElement)admin.invoke(dsName, "getElement", new Object[] { "/permissions/manage", Boolean.TRUE },
                                                           new String[] { String.class.getName(), Boolean.class.getName() });
            IAttributeSet paths = manage.getAttributes();
            ((IAttributeSet)((IAttributeSet)paths.getAttribute("_0x2F_Containers_0x2F_ct1")).getAttribute("bob"))
                .setIntegerAttribute("PRINCIPAL_TYPE", new Integer(1));
            paths.createAttributeSet("_0x2F_Containers_0x2F_ct1:ID=X").createAttributeSet("bob").setStringAttribute("VALUE", "8:64");
            admin.invoke(dsName, "setElement", new Object[] { manage.doneUpdate(), null },
                         new String[] { IBasicElement.class.getName(), IDeltaView.class.getName() });
            String denied = "Permission denied";
            for (int i = 0; i < 100 && denied.contains("Permission denied"); i++)
            {
                Thread.sleep(100);
                try
                {
                    bob.setAttribute(new ObjectName("Domain1.ct1:ID=X"), new Attribute("TraceMask", new Integer(1)));
                    denied = "";
                }
                catch (Exception e)
                {
                    denied = e.toString();
                }
            }
            assertFalse(denied, denied.contains("Permission denied"));
            assertEquals(new Short((short)3), bob.getAttribute(new ObjectName("Domain1.ct1:ID=AGENT"), "State"));
        }
        finally
        {
            bob.disconnect();
            admin.disconnect();
        }
    }

    /** Job 6: a container log message longer than the interceptor's maximum reaches the uplink cut. */
    @Test
    public void job6LogMessageCutAtTheMaximumSize() throws Exception
    {
        JMSConnectorClient client = ShutdownContainer.getConnector(s_url, "Administrator", "x");
        try
        {
            client.setAttribute(new ObjectName("Domain1.ct1:ID=AGENT"), new Attribute("LogToConsole", Boolean.FALSE));
        }
        finally
        {
            client.disconnect();
        }
        waitFor(new File(s_domain, "ct1/uplink.log"), "\tStopped lo...");
    }

    /** Job 3: ShutdownContainer stops the container, which releases its lock file. */
    @Test
    public void job7ShutdownContainer() throws Exception
    {
        File ct1 = new File(s_domain, "ct1");
        assertEquals(0, run(ct1, new String[] { ShutdownContainer.class.getName(), "-url", s_url, "-domain", "Domain1", "-container", "ct1" }));
        s_ct1.waitFor();
        waitFor(new File(ct1, "Domain1.ct1.log/Domain1.ct1.log"), "Exiting...");
        assertFalse(new File(ct1, "container_running.lock").exists());
    }

    /** Job 8: SetCIConfigUtility sets a container's attributes from a file with a blank line. */
    @Test
    public void job8SetCIConfigUtilityFileWithABlankLine() throws Exception
    {
        File ct1 = new File(s_domain, "ct1");
        ObjectName dsName = new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE");
        String[] getElement = { String.class.getName(), Boolean.class.getName() };
        JMSConnectorClient client = ShutdownContainer.getConnector(s_url, "Administrator", "x");
        try
        {
            // the boot file with the connection's user, as a domain with management security needs
            IDirElement boot = (IDirElement)client.invoke(dsName, "getElement", new Object[] { configID(ct1, "ct1"), Boolean.TRUE }, getElement);
            IAttributeSet connection = (IAttributeSet)boot.getAttributes().getAttribute("CONNECTION");
            connection.setStringAttribute("DefaultUser", "Administrator");
            connection.setStringAttribute("DefaultPassword", "x");
            write(new File(ct1, "ct1admin.xml"), ElementBuilder.exportElement(boot, "Domain1"));
            write(new File(ct1, "attributes.txt"), "JVM_ARGUMENTS.Xmx=256m\n\n");
            int exit = run(ct1, new String[] { SetCIConfigUtility.class.getName(), "ct1admin.xml", "attributes.txt" });
            assertEquals(read(new File(ct1, "run.out")), 0, exit);
            IDirElement e = (IDirElement)client.invoke(dsName, "getElement", new Object[] { configID(ct1, "ct1"), Boolean.FALSE }, getElement);
            assertEquals("256m", ((IAttributeSet)e.getAttributes().getAttribute("JVM_ARGUMENTS")).getAttribute("Xmx"));
        }
        finally
        {
            client.disconnect();
        }
    }

    private static IDirElement container(String name) throws Exception
    {
        IDirElement e = ElementFactory.createElement("/Containers/" + name, "MF_CONTAINER", "105");
        IAttributeSet a = e.getAttributes();
        a.setStringAttribute("DOMAIN_NAME", "Domain1");
        a.setStringAttribute("CONTAINER_NAME", name);
        a.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
        a.setStringAttribute("ARCHIVE_SEARCH_PATH", ".");
        a.createAttributeSet("CACHE").setStringAttribute("CACHE_DIRECTORY", name + ".cache");
        IAttributeSet connection = a.createAttributeSet("CONNECTION");
        connection.setStringAttribute("ConnectionURLs", s_url);
        connection.setIntegerAttribute("REQUEST_TIMEOUT", new Integer(10));
        a.createAttributeSet("COMPONENTS");
        return e;
    }

    /**
     * Sets an attribute of a stored container: the DS hosting, or the FT parameters of the role
     * named with the other container of the pair as peer; references by storage name.
     */
    private static void setAttribute(IDirectoryService ds, String name, String attribute, Object value) throws Exception
    {
        IDirElement e = (IDirElement)ds.getElement(ds.logicalToStorage("/Containers/" + name), true);
        IAttributeSet a = e.getAttributes();
        if (attribute.equals("HOSTS_DIRECTORY_SERVICE"))
        {
            a.setBooleanAttribute(attribute, (Boolean)value);
            ((IAttributeSet)a.getAttribute("COMPONENTS")).createAttributeSet("DIRECTORY SERVICE")
                .setReferenceAttribute("CONFIG_REF", new Reference("/ds/ds1"));
        }
        else
        {
            String peer = name.equals("ftp") ? "ftb" : "ftp";
            IAttributeSet ft = a.createAttributeSet(attribute);
            ft.setStringAttribute("FAULT_TOLERANCE_ROLE", (String)value);
            ft.setReferenceAttribute("FAULT_TOLERANCE_PEER_REF", new Reference(ds.logicalToStorage("/Containers/" + peer)));
            ft.setIntegerAttribute("FAULT_DETECTION_INTERVAL", new Integer(1));
            ft.setIntegerAttribute("FAULT_DETECTION_TIMEOUT", new Integer(4));
        }
        ds.setElement((IDeltaDirElement)e.doneUpdate(), null);
    }

    private static String configID(File dir, String name) throws Exception
    {
        String xml = read(new File(dir, name + ".xml"));
        int start = xml.indexOf("name=\"/containers/") + 6;
        return xml.substring(start, xml.indexOf('"', start));
    }

    private static Process startAgent(File dir, String name) throws Exception
    {
        return start(dir, new String[] { java(), "-Dbradetec.mf.skipEC2Checks=true",
                                         "-D" + UplinkConfig.UPLINK_PROPERTY + "=uplink.log",
                                         "-cp", System.getProperty("java.class.path"), Agent.class.getName(),
                                         name + ".cache", "Domain1." + name, configID(dir, name) });
    }

    private static Process start(File dir, String[] command) throws Exception
    {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "console.out")).start();
        s_processes.add(p);
        return p;
    }

    /** Runs a main of the project in the directory; its output goes to run.out. */
    private static int run(File dir, String[] mainAndArgs) throws Exception
    {
        String[] command = new String[4 + mainAndArgs.length];
        command[0] = java();
        command[1] = "-Dbradetec.mf.skipEC2Checks=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        System.arraycopy(mainAndArgs, 0, command, 4, mainAndArgs.length);
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "run.out")).start().waitFor();
    }

    private static String java()
    {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    private static void waitFor(File fileOrDir, String text) throws Exception
    {
        File file = fileOrDir.isDirectory() ? new File(fileOrDir, "console.out") : fileOrDir;
        for (int i = 0; i < 600; i++)
        {
            if (file.exists() && read(file).contains(text))
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("\"" + text + "\" not in " + file + ":\n" + (file.exists() ? read(file) : ""));
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception
    {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }
}
