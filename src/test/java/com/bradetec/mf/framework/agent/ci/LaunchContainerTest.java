package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.jmx.util.ShutdownContainer;
import com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher as users start it: its argument checks, and the launch script it writes for the
 * container that hosts the Directory Service (read from the DS boot file's local storage): the
 * container's main class and arguments, the bradetec.mf properties and the classpath. Then the
 * launched containers themselves (child JVMs, over an embedded broker on a free port): the
 * container that hosts the Directory Service, started from its DS boot file, serves the domain
 * the other containers are launched from.
 */
public class LaunchContainerTest
{
    /**
     * Shared across tests: the DS host directory, the archives and one working directory per
     * launched container.
     */
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * A fresh folder per test, for launches that must not see other tests' files.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static BrokerService s_broker;
    private static String s_url;
    /**
     * Keyed by container name. A key "<name> ds" holds that container's DS boot file, and start()
     * passes it as ds.xml when present.
     */
    private static HashMap s_bootFiles = new HashMap();
    private static ArrayList s_processes = new ArrayList();
    /**
     * The DS container is started at most once per class, by whichever test needs it first.
     */
    private static boolean s_dsContainerStarted;

    /**
     * Exit code of the last launch() call. Tests read it right after calling.
     */
    private int m_exitCode;

    private String launch(File workingDir, String[] args) throws Exception
    {
        return launch(workingDir, new String[0], args);
    }

    private String launch(File workingDir, String[] properties, String[] args) throws Exception
    {
        // Layout is java, skip flag, properties, -cp, classpath, main, args. With 1 property and 2
        // args the length is 8, -cp sits at 3, the main at 5 and the args at 6 and 7.
        String[] command = new String[5 + properties.length + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Dbradetec.mf.skipEC2Checks=true";
        System.arraycopy(properties, 0, command, 2, properties.length);
        command[2 + properties.length] = "-cp";
        command[3 + properties.length] = System.getProperty("java.class.path");
        command[4 + properties.length] = LaunchContainer.class.getName();
        System.arraycopy(args, 0, command, 5 + properties.length, args.length);
        Process p = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Drains the output until end of stream before waitFor, so the child never blocks on a
        // full pipe.
        for (int n; (n = in.read(b)) > 0;)
        {
            out.write(b, 0, n);
        }
        m_exitCode = p.waitFor();
        return out.toString();
    }

    @Test
    public void checksItsArguments() throws Exception
    {
        // Exit code 2 with no arguments and with three arguments; 15 when the boot file does not
        // exist.
        assertTrue(launch(m_tmp.getRoot(), new String[0]).contains("Usage: <java> [-Dbradetec.home=<home>] [-Dbradetec.mf.password=<password>]"));
        assertEquals(2, m_exitCode);
        launch(m_tmp.getRoot(), new String[] { "a.xml", "ds.xml", "x" });
        assertEquals(2, m_exitCode);
        assertTrue(launch(m_tmp.getRoot(), new String[] { "missing.xml" }).contains("missing.xml\" does not exist"));
        assertEquals(15, m_exitCode);
    }

    @Test
    public void writesTheLaunchScriptOfTheContainerHostingTheDirectoryService() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Containers");
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        IAttributeSet attrs = container.getAttributes();
        attrs.setStringAttribute("CONTAINER_NAME", "ct1");
        attrs.setStringAttribute("CLASSPATH", "/opt/extra.jar");
        attrs.createAttributeSet("CACHE").setStringAttribute("CACHE_DIRECTORY", "ct1.cache");
        attrs.createAttributeSet("SYSTEM_PROPERTIES").setStringAttribute("my.prop", "v1");
        ds.createFSElement(container);
        // The boot file is the stored element exported, as users would have it.
        String bootXML = ElementBuilder.exportElement((IDirElement)ds.getFSElement("/Containers/ct1", false), "Domain1");
        // Closed before the launcher opens the same host directory through the DS boot file.
        ds.close();
        // Points at the same host directory as the storage written above, which is where the
        // launcher reads ct1's configuration from.
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File wd = m_tmp.newFolder("wd");
        FileWriter w = new FileWriter(new File(wd, "ct1.xml"));
        w.write(bootXML);
        w.close();
        w = new FileWriter(new File(wd, "ds.xml"));
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();

        String output = launch(wd, new String[] { "ct1.xml", "ds.xml" });
        assertEquals(output, 0, m_exitCode);
        RandomAccessFile f = new RandomAccessFile(new File(wd, "ct1.xml.sh"), "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        String[] lines = new String(b).split("\n");
        assertEquals("cd \"" + wd.getPath() + "\"", lines[1]);
        String command = lines[3];
        assertTrue(command, command.startsWith("\"" + System.getProperty("java.home") + "/bin/java\" \"-Dbradetec.mf.id=Domain1.ct1\""));
        assertTrue(command, command.contains(" \"-Dbradetec.mf.skipEC2Checks=true\" "));
        assertTrue(command, command.contains(" \"-Dmy.prop=v1\" "));
        // The container's CLASSPATH is passed as a property and also placed before the test
        // classpath on -cp.
        assertTrue(command, command.contains(" \"-Dbradetec.mf.containerClasspath=/opt/extra.jar\" \"-cp\" \"/opt/extra.jar:"));
        // The command ends with the agent class, the absolute cache path, the container ID and a
        // non-empty config ID, then a trailing space.
        assertTrue(command, command.matches(".* \"com.bradetec.mf.framework.agent.ci.Agent\" \"" + wd.getPath()
                                            + "/ct1.cache\" \"Domain1.ct1\" \"[^\"]+\" $"));
        assertFalse(command, command.contains("sonicsw"));
    }

    /**
     * The broker and the domain: the Directory Service configuration, the container that hosts
     * it, a container ct1, a container hm with a HOST MANAGER and a container ct2 for the host
     * manager to set up; their boot files.
     */
    @BeforeClass
    public static void startBrokerAndMakeDomain() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        s_url = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        s_broker = new BrokerService();
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.addConnector(s_url);
        s_broker.start();
        // Waits until the broker accepts connections before any container is configured to use it.
        s_broker.waitUntilStarted();

        File hostDir = s_tmp.newFolder("dshost");
        File archives = s_tmp.newFolder("archives");
        // An empty directory under the archive name the HOST MANAGER configuration uses, inside
        // the ARCHIVE_SEARCH_PATH of every container.
        new File(archives, "MF/MFhostmanager.car").mkdirs();
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createDirectory("/mx");
        ds.createDirectory("/mx/hierarchicalTypes");
        ds.createFolder("/Containers");
        IDirElement dsConfig = ElementFactory.createElement("/DirectoryService", "MF_DIRECTORY_SERVICE", "107");
        dsConfig.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.directory.DSComponent");
        dsConfig.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsConfig.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsConfig.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        ds.createFSElement(dsConfig);
        IDirElement hostManager = ElementFactory.createElement("/HostManager", "MF_HOST_MANAGER", "107");
        hostManager.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.hostmanager.HostManager");
        hostManager.getAttributes().setStringAttribute("ARCHIVE_NAME", "MF/MFhostmanager.car");
        ds.createFSElement(hostManager);
        // Triples of container, component name and config reference, with null meaning no
        // component. Index 0, DSContainer, is the only one that hosts the DS.
        String[] containers = { "DSContainer", "DIRECTORY SERVICE", "/DirectoryService", "ct1", null, null,
                                "hm", "HOST MANAGER", "/HostManager", "ct2", null, null };
        for (int i = 0; i < containers.length; i += 3)
        {
            IDirElement container = ElementFactory.createElement("/Containers/" + containers[i], "MF_CONTAINER", "107");
            IAttributeSet attrs = container.getAttributes();
            attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
            attrs.setStringAttribute("CONTAINER_NAME", containers[i]);
            attrs.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
            attrs.setStringAttribute("ARCHIVE_SEARCH_PATH", archives.getPath());
            attrs.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", s_url);
            attrs.createAttributeSet("CACHE");
            IAttributeSet components = attrs.createAttributeSet("COMPONENTS");
            if (containers[i + 1] != null)
            {
                components.createAttributeSet(containers[i + 1]).setReferenceAttribute("CONFIG_REF", new Reference(containers[i + 2]));
            }
            attrs.setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.valueOf(i == 0));
            if (containers[i].equals("ct1"))
            {
                // Checked in the launch script and console of ct1 by
                // aContainerLaunchedFromItsBootFileConnectsAndRunsUntilShutDown.
                attrs.setStringAttribute("JVM_ARGUMENTS", "-Xmx300m -Dmy.flag=1");
            }
            ds.createFSElement(container);
            s_bootFiles.put(containers[i], ElementBuilder.exportElement((IDirElement)ds.getFSElement("/Containers/" + containers[i], false), "Domain1"));
        }
        // Stored under "DSContainer ds", so start() also writes ds.xml for DSContainer.
        s_bootFiles.put("DSContainer ds", ElementBuilder.exportElement((IDirElement)ds.getFSElement("/DirectoryService", false), "Domain1"));
        ds.close();
    }

    @AfterClass
    public static void stopContainersAndBroker() throws Exception
    {
        // Descendants first: each recorded process is a sh script whose java child would otherwise
        // keep running.
        for (int i = 0; i < s_processes.size(); i++)
        {
            Process p = (Process)s_processes.get(i);
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        s_broker.stop();
        s_broker.waitUntilStopped();
    }

    /**
     * Launches the container of a boot file of the domain in a fresh working directory and runs
     * the launch script written there; returns once the container has started.
     */
    private Process launchAndStart(String container, String[] properties, String launcherJVMArgs) throws Exception
    {
        // The working directory is named after the container in the class folder, so launching the
        // same name again reuses it.
        Process p = start(container, properties, launcherJVMArgs);
        waitForStartup(new File(s_tmp.getRoot(), container + "/console.out"));
        return p;
    }

    /**
     * Launches the container (with its DS boot file, if it has one) in its working directory and
     * runs the launch script written there.
     */
    private Process start(String container, String[] properties, String launcherJVMArgs) throws Exception
    {
        File wd = new File(s_tmp.getRoot(), container);
        write(new File(wd, container + ".xml"), (String)s_bootFiles.get(container));
        String[] args = { container + ".xml" };
        if (s_bootFiles.containsKey(container + " ds"))
        {
            write(new File(wd, "ds.xml"), (String)s_bootFiles.get(container + " ds"));
            args = new String[] { container + ".xml", "ds.xml" };
        }
        String output = launch(wd, properties, args);
        // The launcher must have written the script before it runs. On failure its output is the
        // assertion message.
        assertEquals(output, 0, m_exitCode);
        ProcessBuilder script = new ProcessBuilder(new String[] { "sh", container + ".xml.sh" }).directory(wd).redirectErrorStream(true)
                                    .redirectOutput(new File(wd, "console.out"));
        // Handed to the launch script through its environment. Only the host manager test passes
        // anything.
        script.environment().put("LAUNCHER_JVM_ARGS", launcherJVMArgs);
        Process p = script.start();
        s_processes.add(p);
        return p;
    }

    private static void waitForStartup(File console) throws Exception
    {
        String text = "";
        // Up to 600 polls, 100 ms apart. It fails at once if the container reports it is exiting
        // or failed to start.
        for (int i = 0; i < 600 && !text.contains("...startup complete"); i++)
        {
            Thread.sleep(100);
            text = console.exists() ? new String(Files.readAllBytes(console.toPath())) : "";
            assertFalse(text, text.contains("Exiting...") || text.contains("Failed to start"));
        }
        assertTrue(text, text.contains("...startup complete"));
    }

    private synchronized void startDSContainer() throws Exception
    {
        if (!s_dsContainerStarted)
        {
            // Set before launching, so a failed start is not retried by later tests.
            s_dsContainerStarted = true;
            launchAndStart("DSContainer", new String[0], "");
        }
    }

    private static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static JMSConnectorClient connect() throws Exception
    {
        return ShutdownContainer.getConnector(s_url, "Administrator", "Administrator");
    }

    private static String ping(JMSConnectorClient client, String container) throws Exception
    {
        return (String)client.invoke(new ObjectName("Domain1." + container + ":ID=AGENT"), "ping", new Object[] { "hello" },
                                     new String[] { String.class.getName() });
    }

    @Test
    public void theContainerHostingTheDirectoryServiceStartsFromItsDSBootFile() throws Exception
    {
        startDSContainer();
        JMSConnectorClient client = connect();
        try
        {
            assertEquals("hello", ping(client, "DSContainer"));
            DirectoryServiceProxy ds = new DirectoryServiceProxy(client, new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
            assertEquals("MF_CONTAINER", ds.getFSIdentity("/Containers/ct1").getType());
        }
        finally
        {
            client.disconnect();
        }
    }

    @Test
    public void aContainerTheDirectoryServiceDoesNotHoldIsNotLaunched() throws Exception
    {
        startDSContainer();
        // The boot file of ct1 renamed to a container the Directory Service does not hold. The
        // launcher must exit with 8.
        write(new File(m_tmp.getRoot(), "nosuch.xml"), ((String)s_bootFiles.get("ct1")).replace("/Containers/ct1", "/Containers/nosuch"));
        String output = launch(m_tmp.getRoot(), new String[] { "nosuch.xml" });
        assertTrue(output, output.contains("The container configuration \"/Containers/nosuch\" is not in the Directory Service"));
        assertEquals(8, m_exitCode);
    }

    @Test
    public void aContainerLaunchedFromItsBootFileConnectsAndRunsUntilShutDown() throws Exception
    {
        startDSContainer();
        Process container = launchAndStart("ct1", new String[0], "");
        File wd = new File(s_tmp.getRoot(), "ct1");
        // JVM_ARGUMENTS is split at spaces into separate quoted arguments of the script.
        assertTrue(new String(Files.readAllBytes(new File(wd, "ct1.xml.sh").toPath())).contains(" \"-Xmx300m\" \"-Dmy.flag=1\" "));
        assertTrue(new String(Files.readAllBytes(new File(wd, "console.out").toPath())).contains("Configured Arguments : -Xmx300m -Dmy.flag=1"));
        JMSConnectorClient client = connect();
        try
        {
            assertEquals("hello", ping(client, "ct1"));
        }
        finally
        {
            client.disconnect();
        }
        assertTrue(container.isAlive());
        // Runs in this JVM. The script process must end within 60 s.
        ShutdownContainer.main(new String[] { "-url", s_url, "-domain", "Domain1", "-container", "ct1" });
        assertTrue(container.waitFor(60, TimeUnit.SECONDS));
    }

    /**
     * The host manager of a container started from a launcher installation (its templates, the
     * launcher version's directory) sets up a second container from its configuration, launches
     * it with the tailored scripts, moves a file and a folder each way, and removes the container.
     */
    @Test
    public void theHostManagerSetsUpLaunchesAndRemovesAContainer() throws Exception
    {
        startDSContainer();
        File home = s_tmp.newFolder("home");
        File launcher = new File(home, "Launcher/1.0");
        // A relative path, so the test must run from the project root.
        File templates = new File("src/main/launcher/container_templates");
        String[] names = templates.list();
        for (int i = 0; i < names.length; i++)
        {
            write(new File(launcher, "container_templates/" + names[i]), new String(Files.readAllBytes(new File(templates, names[i]).toPath())));
        }
        // Version 1.0 matches both the Launcher/1.0 directory and bradetec.launcher_version below.
        write(new File(launcher, "META-INF/MANIFEST.MF"), "Implementation-Version: 1.0\n");
        new File(launcher, "lib").mkdir();
        new JarOutputStream(new FileOutputStream(new File(launcher, "lib/MFdirectory.jar"))).close();
        // Each test classpath jar is linked into lib. The first directory other than test-classes
        // is linked as classes, and later ones are skipped because the link exists.
        String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < classpath.length; i++)
        {
            File entry = new File(classpath[i]).getAbsoluteFile();
            File link = entry.getName().endsWith(".jar") ? new File(launcher, "lib/" + entry.getName()) : new File(launcher, "classes");
            if (!link.exists() && !entry.getName().equals("test-classes"))
            {
                Files.createSymbolicLink(link.toPath(), entry.toPath());
            }
        }
        File containers = new File(home, "Containers");
        launchAndStart("hm", new String[] { "-Dbradetec.home=" + home, "-Dbradetec.launcher_version=1.0",
                                            "-Dbradetec.mf.containers_directory=" + containers,
                                            "-Dbradetec.mf.container_archive_root=" + launcher },
                       "-Dbradetec.mf.skipEC2Checks=true");
        File ct2 = new File(containers, "Domain1.ct2");
        JMSConnectorClient client = connect();
        try
        {
            IHostManagerProxy hm = MFProxyFactory.createHostManagerProxy(client, new ObjectName("Domain1.hm:ID=HOST MANAGER"));
            // The output is the canonical path of the new container directory. Setting up the same
            // container again reports that it already exists.
            IRemoteCallResult result = hm.setupContainer("/Containers/ct2", new Properties(), null);
            assertEquals(result.getOutput(), ct2.getCanonicalPath(), result.getOutput());
            assertTrue(hm.setupContainer("/Containers/ct2", new Properties(), null).getOutput().contains("already exists"));
            result = hm.launchContainer("ct2", false);
            assertTrue(result.getOutput(), result.isSuccessful());
            // ct2 writes its console to ct2.out in its own directory.
            waitForStartup(new File(ct2, "ct2.out"));
            assertEquals("hello", ping(client, "ct2"));

            File local = s_tmp.newFolder("local");
            write(new File(local, "f.txt"), "file");
            write(new File(local, "d/e/g.txt"), "in a folder");
            File remote = s_tmp.newFolder("remote");
            assertTrue(hm.putFiles(local + "/f.txt", remote + "/f.txt", false).isSuccessful());
            assertTrue(hm.putFiles(local + "/d", remote + "/d", false).isSuccessful());
            assertEquals("in a folder", new String(Files.readAllBytes(new File(remote, "d/e/g.txt").toPath())));
            assertTrue(hm.getFiles(remote + "/d", local + "/back", false).isSuccessful());
            assertTrue(hm.getFiles(remote + "/f.txt", local + "/f2.txt", false).isSuccessful());
            assertEquals("in a folder", new String(Files.readAllBytes(new File(local, "back/e/g.txt").toPath())));
            assertEquals("file", new String(Files.readAllBytes(new File(local, "f2.txt").toPath())));
            // Putting the same file onto an existing target reports that it already exists.
            assertTrue(hm.putFiles(local + "/f.txt", remote + "/f.txt", false).getOutput().endsWith("already exists"));

            result = hm.removeContainer("ct2");
            assertTrue(result.getOutput(), result.isSuccessful());
            assertFalse(ct2.exists());
        }
        finally
        {
            client.disconnect();
            LauncherContainerDriver.shutdownLocalContainer(ct2, false, true);
        }
    }

    /**
     * A fault tolerant Directory Service pair of a domain of its own, each container launched in
     * its working directory from its DS boot file (the backup's storage a copy of the primary's):
     * the launch scripts carry the roles, the primary goes active and the backup standby.
     */
    @Test
    public void aFaultTolerantDirectoryServicePairStartsInItsRoles() throws Exception
    {
        // The FT domain's storage lives in the primary's working directory. The backup gets a copy
        // further down.
        File primaryDir = new File(s_tmp.getRoot(), "DSPrimary");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", primaryDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("FT");
        ds.createDirectory("/mx");
        ds.createDirectory("/mx/hierarchicalTypes");
        ds.createDirectory("/containers");
        ds.createFolder("/Containers");
        IDirElement connections = ElementFactory.createElement("/Connections", "MF_REPLICATION_CONNECTION", "107");
        IAttributeSet connection = connections.getAttributes().createAttributeSet("REPLICATION_CONNECTIONS").createAttributeSet("c");
        // Both sockets stay open until both ports are read, so the two ports differ. They are then
        // closed for the replication connections to bind.
        ServerSocket primaryPort = new ServerSocket(0);
        ServerSocket backupPort = new ServerSocket(0);
        connection.setStringAttribute("PRIMARY_ADDR", "localhost");
        connection.setIntegerAttribute("PRIMARY_PORT", Integer.valueOf(primaryPort.getLocalPort()));
        connection.setStringAttribute("BACKUP_ADDR", "localhost");
        connection.setIntegerAttribute("BACKUP_PORT", Integer.valueOf(backupPort.getLocalPort()));
        primaryPort.close();
        backupPort.close();
        ds.createFSElement(connections);
        // Groups of four: container name, DS element type, reference name and reference target.
        // The backup refers to the primary's configuration, and the primary to /Connections.
        String[] pair = { "DSPrimary", "MF_DIRECTORY_SERVICE", "REPLICATION_CONNECTIONS_ELEMENT_REF", "/Connections",
                          "DSBackup", "MF_BACKUP_DIRECTORY_SERVICE", "PRIMARY_CONFIG_ELEMENT_REF", "/DS/DSPrimary" };
        ds.createFolder("/DS");
        for (int i = 0; i < pair.length; i += 4)
        {
            IDirElement dsConfig = ElementFactory.createElement("/DS/" + pair[i], pair[i + 1], "107");
            dsConfig.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.directory.DSComponent");
            if (i == 0)
            {
                dsConfig.getAttributes().setStringAttribute("DOMAIN_NAME", "FT");
                // Only the primary carries the domain name and the replication parameters.
                dsConfig.getAttributes().createAttributeSet("REPLICATION_PARAMETERS").setBooleanAttribute("DUAL_ACTIVE_RESOLUTION", Boolean.TRUE);
            }
            dsConfig.getAttributes().createAttributeSet("CONFIG_ELEMENT_REFERENCES").setReferenceAttribute(pair[i + 2], new Reference(pair[i + 3]));
            ds.createFSElement(dsConfig);
            IDirElement container = ElementFactory.createElement("/Containers/" + pair[i], "MF_CONTAINER", "107");
            IAttributeSet attrs = container.getAttributes();
            attrs.setStringAttribute("DOMAIN_NAME", "FT");
            attrs.setStringAttribute("CONTAINER_NAME", pair[i]);
            attrs.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
            attrs.setStringAttribute("ARCHIVE_SEARCH_PATH", new File(s_tmp.getRoot(), "archives").getPath());
            attrs.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", s_url);
            attrs.createAttributeSet("CACHE");
            attrs.createAttributeSet("COMPONENTS").createAttributeSet("DIRECTORY SERVICE").setReferenceAttribute("CONFIG_REF", new Reference("/DS/" + pair[i]));
            attrs.setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.TRUE);
            ds.createFSElement(container);
            // Both boot files are registered under the shared map, so start() passes each
            // container its DS boot file.
            s_bootFiles.put(pair[i], ElementBuilder.exportElement((IDirElement)ds.getFSElement("/Containers/" + pair[i], false), "FT"));
            s_bootFiles.put(pair[i] + " ds", ElementBuilder.exportElement((IDirElement)ds.getFSElement("/DS/" + pair[i], false), "FT"));
        }
        ds.close();
        new File(s_tmp.getRoot(), "DSBackup").mkdir();
        // The backup starts from a copy of the primary's storage, placed at DSBackup/FT. cp must
        // exit with 0.
        assertEquals(0, new ProcessBuilder("cp", "-r", primaryDir + "/FT", s_tmp.getRoot() + "/DSBackup").start().waitFor());

        // Both are launched before either is awaited, so the pair starts together.
        start("DSPrimary", new String[0], "");
        start("DSBackup", new String[0], "");
        // Triples of container, role in the -Dbradetec.mf.ds.<role> property, and the state it
        // must reach.
        String[] roles = { "DSPrimary", "primary", "Active", "DSBackup", "backup", "Standby" };
        for (int i = 0; i < roles.length; i += 3)
        {
            File wd = new File(s_tmp.getRoot(), roles[i]);
            assertTrue(new String(Files.readAllBytes(new File(wd, roles[i] + ".xml.sh").toPath())).contains(" \"-Dbradetec.mf.ds." + roles[i + 1] + "=true\" "));
            waitForStartup(new File(wd, "console.out"));
            assertTrue(new String(Files.readAllBytes(new File(wd, "console.out").toPath())).contains("Transition to state: \"" + roles[i + 2] + "\""));
        }
    }
}
