package com.bradetec.mf.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.jmx.util.ShutdownContainer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A domain run as its users run it: a broker, a container hosting the directory service and the
 * agent manager, one hosting the activation daemon and two more containers, each a JVM started
 * through ci.Agent from its cache; the components are reached through the broker as a JMX client
 * does.
 */
public class DomainJobsTest
{
    /**
     * All fields are shared by both tests: the domain is started once for the class and torn down
     * after the last test.
     */
    private static BrokerService s_broker;
    private static File s_dir;
    private static String s_url;
    /**
     * Container name to its Process, filled by start(); stopDomain kills every entry and a test
     * may kill one on purpose.
     */
    private static HashMap s_processes = new HashMap();
    private static JMSConnectorClient s_client;
    /**
     * Runtime name of the activation daemon that ADContainer hosts under the component ID
     * "ACTIVATION DAEMON".
     */
    private static final ObjectName DAEMON = name("Domain1.ADContainer:ID=ACTIVATION DAEMON");

    /**
     * Rethrows the checked constructor exception unchecked so a static final field can be
     * initialised from it; the message is only the rejected name.
     */
    private static ObjectName name(String name)
    {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }

    /**
     * components alternate component ID and config path, e.g. {"ACTIVATION DAEMON",
     * "/ActivationDaemon"} gives one COMPONENTS entry; an odd length throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private static IDirElement container(String name, String[] components) throws Exception
    {
        IDirElement element = ElementFactory.createElement("/containers/" + name, "MF_CONTAINER", "107");
        IAttributeSet attrs = element.getAttributes();
        attrs.setStringAttribute("CONTAINER_NAME", name);
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
        // Must be the same archives directory that component() creates the archive folders in.
        attrs.setStringAttribute("ARCHIVE_SEARCH_PATH", new File(s_dir, "archives").getPath());
        attrs.setBooleanAttribute("ENABLE_CENTRALIZED_LOGGING", Boolean.TRUE);
        attrs.createAttributeSet("CACHE");
        // Every container reaches the broker through s_url, so startDomain sets it before any
        // element is built.
        attrs.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", s_url);
        IAttributeSet monitoring = attrs.createAttributeSet("MONITORING");
        // A two-second poll interval and timeout keep state changes well inside waitFor's
        // one-minute limit.
        monitoring.setIntegerAttribute("STATUS_POLL_INTERVAL", new Integer(2));
        monitoring.setIntegerAttribute("STATUS_POLL_TIMEOUT", new Integer(2));
        IAttributeSet set = attrs.createAttributeSet("COMPONENTS");
        for (int i = 0; i < components.length; i += 2) {
            set.createAttributeSet(components[i]).setReferenceAttribute("CONFIG_REF", new Reference(components[i + 1]));
        }
        return element;
    }

    private static IDirElement component(String name, String type, String className, String archive) throws Exception
    {
        IDirElement element = ElementFactory.createElement(name, type, "107");
        element.getAttributes().setStringAttribute("CLASSNAME", className);
        element.getAttributes().setStringAttribute("ARCHIVE_NAME", archive);
        // an archive without a manifest: the component's classes come from the container's class path
        new File(s_dir, "archives/" + archive).mkdirs();
        return element;
    }

    /**
     * Runs a container as its own JVM with this test's class path, working in its directory under
     * s_dir, whose cache startDomain has already written; standard error is merged into
     * console.out.
     */
    private static void start(String name) throws Exception
    {
        File dir = new File(s_dir, name);
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbradetec.mf.skipEC2Checks=true",
            "-Dbradetec.mf.containers_directory=" + s_dir, "-cp", System.getProperty("java.class.path"),
            "com.bradetec.mf.framework.agent.ci.Agent", new File(dir, "container.cache").getPath(),
            "Domain1." + name, "/containers/" + name);
        s_processes.put(name, builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.out")).start());
    }

    @BeforeClass
    public static void startDomain() throws Exception
    {
        // Port 0 lets the OS pick a free port; the socket is closed so the broker can bind that
        // port.
        ServerSocket socket = new ServerSocket(0);
        s_url = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        s_broker = new BrokerService();
        // The broker keeps nothing on disk and lives only as long as this class runs.
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.addConnector(s_url);
        s_broker.start();
        // s_dir and s_url must both be set before container() and component(), which build paths
        // and archive directories from them.
        s_dir = Files.createTempDirectory("domain").toFile();

        File host = new File(s_dir, "dshost");
        IDirElement dsContainer = container("DSContainer", new String[] {"DIRECTORY SERVICE", "/DirectoryService",
            "AGENT MANAGER", "/AgentManager"});
        dsContainer.getAttributes().setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.TRUE);
        IDirElement ds = component("/DirectoryService", "MF_DIRECTORY_SERVICE", "com.bradetec.mf.framework.directory.DSComponent", "MF/ds.car");
        ds.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        ds.getAttributes().setStringAttribute("HOST_DIRECTORY", host.getPath());
        ds.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        IDirElement daemon = component("/ActivationDaemon", "MF_ACTIVATION_DAEMON", "com.bradetec.mf.framework.daemon.ActivationDaemon", "MF/MFdaemon.car");
        // child1 is known only to the activation daemon: no cache is written for it and start() is
        // never called for it; the second test has the daemon launch it.
        IAttributeSet child = daemon.getAttributes().createAttributeSet("CONTAINERS").createAttributeSet("child1");
        child.setReferenceAttribute("CONTAINER_REF", new Reference("/containers/child1"));
        // a schedule for the small hours: the child is not started on its own
        IAttributeSet schedule = child.createAttributeSet("SCHEDULES").createAttributeSet("s1");
        schedule.setStringAttribute("ACTION_TYPE", "start");
        schedule.setStringAttribute("OCCURS_VALUE", "03:00");
        // Every path named by a CONFIG_REF or CONTAINER_REF above is among these elements.
        IDirElement[] elements = {dsContainer, ds, daemon,
            component("/AgentManager", "MF_AGENT_MANAGER", "com.bradetec.mf.framework.manager.AgentManager", "MF/MFmanager.car"),
            ElementFactory.createElement("/domain/domain", "MF_DOMAIN", "107"),
            container("ADContainer", new String[] {"ACTIVATION DAEMON", "/ActivationDaemon"}),
            container("ct1", new String[0]), container("ct2", new String[0]), container("child1", new String[0])};

        // Must be the host directory the directory service component is configured with, so the
        // container finds what is written here.
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", host.getPath());
        IDirectoryService storage = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        // Created before any element is stored beneath them.
        String[] directories = {"/containers", "/domain", "/mx"};
        for (int i = 0; i < directories.length; i++) {
            storage.createDirectory(directories[i]);
        }
        // the example's domain.seed, as seed-ds reads it: the activation daemon needs its /_MFSchemaDefinition
        storage.importFromXML(new String(Files.readAllBytes(new File("example/domain.seed").toPath())));
        for (int i = 0; i < elements.length; i++) {
            storage.setElement(elements[i].doneUpdate(), null);
        }
        // The first entry names the container whose own element goes into its cache; any further
        // entries are cached with it. Only DSContainer carries /DirectoryService, which it hosts;
        // child1 gets no cache.
        String[][] caches = {{"DSContainer", "/DirectoryService"}, {"ADContainer"}, {"ct1"}, {"ct2"}};
        for (int i = 0; i < caches.length; i++) {
            new File(s_dir, caches[i][0]).mkdir();
            IConfigCache cache = ConfigCacheFactory.createCache(new File(s_dir, caches[i][0] + "/container.cache").getPath(), null);
            cache.setElement(storage.getElement("/containers/" + caches[i][0], false));
            for (int j = 1; j < caches[i].length; j++) {
                cache.setElement(storage.getElement(caches[i][j], false));
            }
            // Closed before any container JVM starts, so the JVM reads a finished cache.
            cache.close();
        }
        // Closed before DSContainer starts and opens the same host directory.
        storage.close();

        // DSContainer starts first, and the others only once the agent manager reports it, because
        // they depend on the directory service it hosts.
        start("DSContainer");
        s_client = ShutdownContainer.getConnector(s_url, "Administrator", "Administrator");
        // A call that times out during startup only fails one poll; waitFor catches it and polls
        // again.
        s_client.setRequestTimeout(5000);
        waitFor("Domain1.DSContainer", 3);
        start("ADContainer");
        start("ct1");
        start("ct2");
    }

    @AfterClass
    public static void stopDomain() throws Exception
    {
        // Descendants are killed first: a container may have launched child JVMs, such as child1
        // through the daemon, that would otherwise outlive their parent.
        Object[] processes = s_processes.values().toArray();
        for (int i = 0; i < processes.length; i++) {
            ((Process)processes[i]).descendants().forEach(ProcessHandle::destroyForcibly);
            ((Process)processes[i]).destroyForcibly().waitFor();
        }
        // s_client stays null if startDomain failed before the connector was made.
        if (s_client != null) {
            s_client.disconnect();
        }
        s_broker.stop();
    }

    /**
     * The state text the agent manager holds for the container's canonical name, or null while it
     * has none.
     */
    private static String state(String container) throws Exception
    {
        IState[] states = (IState[])s_client.invoke(new ObjectName("Domain1.AGENT MANAGER:ID=AGENT MANAGER"),
            "getCollectiveState", new Object[0], new String[0]);
        for (int i = 0; i < states.length; i++) {
            if (states[i].getRuntimeIdentity().getCanonicalName().equals(container)) {
                return states[i].getStateString();
            }
        }
        return null;
    }

    // waits up to a minute for the agent manager to record the container's state
    private static void waitFor(String container, int state) throws Exception
    {
        // state indexes STATE_TEXT; an out-of-range value throws before any wait.
        String expected = com.bradetec.mf.common.runtime.IContainerState.STATE_TEXT[state];
        String current = null;
        long end = System.currentTimeMillis() + 60000;
        // Sleeps before each poll, so this takes at least a second even when the state is already
        // reached.
        while (!expected.equals(current) && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            try {
                current = state(container);
            } catch (Exception e) {
                // A failed call is kept as text, so on timeout the assertion shows the last error.
                current = e.toString();
            }
        }
        assertEquals(container, expected, current);
    }

    @Test
    public void agentManagerTracksTheDomainAndKeepsItsLog() throws Exception
    {
        // Both must be tracked before the listener is added and ct2 is killed.
        waitFor("Domain1.ct1", 3);
        waitFor("Domain1.ct2", 3);
        // Filled as notifications arrive; read only after waitFor has seen ct2's state change.
        final List unreachable = new ArrayList();
        ObjectName manager = new ObjectName("Domain1.AGENT MANAGER:ID=AGENT MANAGER");
        // Registered before ct2 is killed, so the Unreachable notification cannot be missed.
        s_client.addNotificationListener(manager, new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                if (notification.getType().equals("system.state.Unreachable")) {
                    unreachable.add(((com.bradetec.mf.jmx.client.MFNotification)notification).getAttributes().get("Container"));
                }
            }
        }, null, null);

        ((Process)s_processes.get("ct2")).destroyForcibly().waitFor();
        // After the forced kill ct2 must reach state 1 while ct1 stays Online.
        waitFor("Domain1.ct2", 1);
        assertEquals("Online", state("Domain1.ct1"));
        // The list is the failure message, so it shows which containers were reported.
        assertTrue(unreachable.toString(), unreachable.contains("Domain1.ct2"));

        // the containers' messages in the centralized log
        String log = (String)s_client.invoke(manager, "getLogExtract", new Object[] {null, null},
            new String[] {Long.class.getName(), Long.class.getName()});
        // Both startup lines reach the agent manager's log because every container has
        // ENABLE_CENTRALIZED_LOGGING set.
        assertTrue(log, log.indexOf("] ct1 (info) ...startup complete") > 0);
        assertTrue(log, log.indexOf("] ct2 (info) ...startup complete") > 0);
    }

    /**
     * Fails unless the daemon tracks exactly one child, child1.
     */
    private static IChildContainerState child() throws Exception
    {
        IChildContainerState[] states = (IChildContainerState[])s_client.invoke(
            DAEMON, "getChildStates", new Object[0], new String[0]);
        assertEquals(1, states.length);
        return states[0];
    }

    /**
     * For daemon operations taking a single String argument.
     */
    private static void invokeDaemon(String operation, String argument) throws Exception
    {
        s_client.invoke(DAEMON, operation,
            new Object[] {argument}, new String[] {String.class.getName()});
    }

    @Test
    public void activationDaemonLaunchesAndDeactivatesItsChild() throws Exception
    {
        waitFor("Domain1.ADContainer", 3);
        // Up to 30 one-second waits for the daemon's State attribute; if it never gets there the
        // loop ends quietly and the following assertions fail.
        for (int i = 0; i < 30 && !new Short((short)3).equals(s_client.getAttribute(DAEMON, "State")); i++) {
            Thread.sleep(1000);
        }
        // Not launched yet: its only schedule is at 03:00.
        assertEquals("Inactive", IChildContainerState.STATE_TEXT[child().getState()]);
        // launch takes the child's config path, while deactivate below takes its runtime name.
        invokeDaemon("launch", "/containers/child1");
        waitFor("Domain1.child1", 3);
        assertEquals("Active", IChildContainerState.STATE_TEXT[child().getState()]);

        invokeDaemon("deactivate", "Domain1.child1");
        // Waits for child state 2, which the next assertion expects to read as Deactivated.
        for (int i = 0; i < 30 && child().getState() != 2; i++) {
            Thread.sleep(1000);
        }
        assertEquals("Deactivated", IChildContainerState.STATE_TEXT[child().getState()]);
        // Deactivation must end with the child's JVM returning exit code 0.
        assertEquals(new Integer(0), child().getExitCode());
    }
}
