package com.bradetec.mf.framework.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IHistoricalMetricsData;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.jmx.util.ShutdownContainer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A domain as its users run it: a broker, a container hosting the directory service, two
 * collections monitors (history in the object store and over JDBC) and the logger, and a second
 * container; both containers' AGENTs form the monitored collection. Each container is a JVM
 * started through ci.Agent; the components are reached through the broker as a JMX client does.
 */
public class MonitorJobsTest
{
    private static final String[] LOG_TYPES = {"system.log.LogMessage"};
    private static final IMetricIdentity[] METRICS = {MetricsFactory.createMetricIdentity("system.threads.CurrentTotal")};

    private static BrokerService s_broker;
    private static File s_dir;
    private static String s_url;
    private static Process[] s_processes = new Process[2];
    private static JMSConnectorClient s_client;

    private static IDirElement container(String name, String[] components) throws Exception
    {
        IDirElement element = ElementFactory.createElement("/containers/" + name, "MF_CONTAINER", "107");
        IAttributeSet attrs = element.getAttributes();
        attrs.setStringAttribute("CONTAINER_NAME", name);
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
        attrs.setStringAttribute("ARCHIVE_SEARCH_PATH", new File(s_dir, "archives").getPath());
        attrs.createAttributeSet("CACHE");
        attrs.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", s_url);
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

    private static IDirElement monitor(String name) throws Exception
    {
        IDirElement monitor = component(name, "MF_COLLECTION_MONITOR", CollectionsMonitor.class.getName(), "MF/MFmonitor.car");
        monitor.getAttributes().createAttributeList("COLLECTIONS").addReferenceItem(new Reference("/collections/c1"));
        return monitor;
    }

    private static void start(int i, String name) throws Exception
    {
        File dir = new File(s_dir, name);
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbradetec.mf.skipEC2Checks=true",
            "-cp", System.getProperty("java.class.path"), "com.bradetec.mf.framework.agent.ci.Agent",
            new File(dir, "container.cache").getPath(), "Domain1." + name, "/containers/" + name);
        s_processes[i] = builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.out")).start();
    }

    @BeforeClass
    public static void startDomain() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        s_url = "tcp://localhost:" + socket.getLocalPort();
        socket.close();
        s_broker = new BrokerService();
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.addConnector(s_url);
        s_broker.start();
        s_dir = Files.createTempDirectory("monitor").toFile();

        File host = new File(s_dir, "dshost");
        IDirElement ct1 = container("ct1", new String[] {"DIRECTORY SERVICE", "/DirectoryService",
            "MONITOR", "/monitors/fs", "MONITORJ", "/monitors/jdbc", "LOGGER", "/loggers/log1"});
        ct1.getAttributes().setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.TRUE);
        IDirElement ds = component("/DirectoryService", "MF_DIRECTORY_SERVICE", "com.bradetec.mf.framework.directory.DSComponent", "MF/ds.car");
        ds.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        ds.getAttributes().setStringAttribute("HOST_DIRECTORY", host.getPath());
        ds.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");

        IDirElement fs = monitor("/monitors/fs");
        fs.getAttributes().createAttributeSet("FS_HISTORY_STORAGE").setStringAttribute("DIRECTORY", s_dir.getPath());
        IDirElement jdbc = monitor("/monitors/jdbc");
        IAttributeSet storage = jdbc.getAttributes().createAttributeSet("JDBC_HISTORY_STORAGE");
        storage.setStringAttribute("DRIVER", "org.h2.Driver");
        storage.setStringAttribute("URL", "jdbc:h2:mem:history");
        storage.setStringAttribute("USER", "sa");
        storage.setStringAttribute("PASSWORD", "");
        storage.setStringAttribute("BLOB_SQL_TYPE", "BLOB");
        storage.setStringAttribute("TABLE_NOT_FOUND_ERROR", "42S04");
        storage.setStringAttribute("UNIQUE_CONSTRAINT_ERROR", "23505");

        IDirElement collection = ElementFactory.createElement("/collections/c1", "MF_COMPONENT_COLLECTION", "107");
        IAttributeSet attrs = collection.getAttributes();
        IAttributeSet members = attrs.createAttributeSet("COMPONENTS");
        for (int i = 1; i <= 2; i++) {
            IAttributeSet member = members.createAttributeSet("ct" + i);
            member.setStringAttribute("COMPONENT_RUNTIME_ID", "Domain1.ct" + i + ":ID=AGENT");
            member.setReferenceAttribute("CONFIG_REF", new Reference("/containers/ct" + i));
        }
        attrs.setIntegerAttribute("METRICS_REFRESH_INTERVAL_SECONDS", new Integer(5));
        attrs.createAttributeList("MONITOR_METRICS").addStringItem(METRICS[0].getName());
        IAttributeSet logs = attrs.createAttributeSet("NOTIFICATION_MONITORS").createAttributeSet("logs");
        logs.setIntegerAttribute("INTERVAL_SECONDS", new Integer(10));
        logs.createAttributeList("MONITOR_NOTIFICATIONS").addStringItem(LOG_TYPES[0]);

        FileWriter writer = new FileWriter(new File(s_dir, "log4j.properties"));
        writer.write("log4j.rootLogger=INFO, central\nlog4j.appender.central=org.apache.log4j.FileAppender\n"
            + "log4j.appender.central.File=" + new File(s_dir, "central.log") + "\n"
            + "log4j.appender.central.layout=org.apache.log4j.PatternLayout\nlog4j.appender.central.layout.ConversionPattern=%m%n\n");
        writer.close();
        IDirElement logger = component("/loggers/log1", "MF_LOGGER", "com.bradetec.mf.framework.logger.LoggerComponent", "MF/MFlogger.car");
        attrs = logger.getAttributes();
        attrs.setStringAttribute("COLLECTIONS_MONITOR_RUNTIME_ID", "Domain1.ct1:ID=MONITOR");
        attrs.setIntegerAttribute("COLLECTIONS_MONITOR_POLL_INTERVAL", new Integer(1));
        attrs.setStringAttribute("LOG4J_CONFIGURATION_FILE_PATH", new File(s_dir, "log4j.properties").toURI().toString());
        attrs.setStringAttribute("L0G_TEXT_DELIMITER", "|");
        attrs.createAttributeSet("COMPONENT_COLLECTIONS").setReferenceAttribute("c1", new Reference("/collections/c1"));

        IDirElement schemaDefinition = ElementFactory.createElement("/_MFSchemaDefinition", "MF_SCHEMA_DEFINITION", "1.0");
        schemaDefinition.getAttributes().setStringAttribute("SCHEMA_DEFINITION", "<xs:schema/>");
        IDirElement[] elements = {ct1, ds, fs, jdbc, collection, logger, schemaDefinition, container("ct2", new String[0])};
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", host.getPath());
        IDirectoryService directory = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        String[] folders = {"/containers", "/monitors", "/collections", "/loggers", "/mx", "/mx/hierarchicalTypes"};
        for (int i = 0; i < folders.length; i++) {
            directory.createDirectory(folders[i]);
        }
        for (int i = 0; i < elements.length; i++) {
            directory.setElement(elements[i].doneUpdate(), null);
        }
        for (int i = 1; i <= 2; i++) {
            new File(s_dir, "ct" + i).mkdir();
            IConfigCache cache = ConfigCacheFactory.createCache(new File(s_dir, "ct" + i + "/container.cache").getPath(), null);
            cache.setElement(directory.getElement("/containers/ct" + i, false));
            if (i == 1) {
                cache.setElement(directory.getElement("/DirectoryService", false));
            }
            cache.close();
        }
        directory.close();

        start(0, "ct1");
        // ct2 reconciles its cache with the directory service of ct1: started once that is up
        File console = new File(s_dir, "ct1/console.out");
        for (int i = 0; i < 600 && !(console.exists() && new String(Files.readAllBytes(console.toPath()), "UTF-8").contains("...startup complete")); i++) {
            Thread.sleep(100);
        }
        s_client = ShutdownContainer.getConnector(s_url, "Administrator", "Administrator");
        s_client.setRequestTimeout(10000);
        start(1, "ct2");
    }

    @AfterClass
    public static void stopDomain() throws Exception
    {
        for (int i = 0; i < s_processes.length; i++) {
            if (s_processes[i] != null) {
                s_processes[i].destroyForcibly().waitFor();
            }
        }
        if (s_client != null) {
            s_client.disconnect();
        }
        s_broker.stop();
    }

    private static Object invoke(String target, String operation, Object[] params, Class[] types) throws Exception
    {
        String[] signature = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            signature[i] = types[i].getName();
        }
        return s_client.invoke(new ObjectName(target), operation, params, signature);
    }

    /** Each container logs a message (a LogMessage notification of its AGENT), retried until both are up. */
    private static void logInBothContainers() throws Exception
    {
        for (int i = 1; i <= 2; i++) {
            for (int tries = 0; ; tries++) {
                try {
                    invoke("Domain1.ct" + i + ":ID=AGENT", "saveLogFile", new Object[] {new File(s_dir, "saved" + i).getPath()}, new Class[] {String.class});
                    break;
                } catch (Exception e) {
                    if (tries == 6) {
                        throw e;
                    }
                }
            }
        }
    }

    /** The sources of the monitor's history of the last ten minutes: "metric" or "log" and the container. */
    private static HashSet history(String monitor, String collection) throws Exception
    {
        Long now = new Long(System.currentTimeMillis());
        Long earliest = new Long(now.longValue() - 600000);
        HashSet sources = new HashSet();
        IHistoricalMetric[] metrics = ((IHistoricalMetricsData)invoke(monitor, "getMetricHistory", new Object[] {collection, METRICS, now, earliest},
            new Class[] {String.class, IMetricIdentity[].class, Long.class, Long.class})).getHistoricalMetrics();
        for (int i = 0; i < metrics.length; i++) {
            sources.add("metric " + metrics[i].getSource());
        }
        INotification[] notifications = (INotification[])invoke(monitor, "getNotificationHistory", new Object[] {collection, LOG_TYPES, now, earliest},
            new Class[] {String.class, String[].class, Long.class, Long.class});
        for (int i = 0; i < notifications.length; i++) {
            if (String.valueOf(notifications[i].getAttributes().get("Message")).startsWith("Container log file copied")) {
                sources.add("log " + notifications[i].getSourceIdentity().getCanonicalName());
            }
        }
        return sources;
    }

    @Test
    public void collectionsMonitorsStoreAndGiveBackTheCollectionsHistory() throws Exception
    {
        logInBothContainers();
        HashSet expected = new HashSet(Arrays.asList(new String[] {"metric Domain1.ct1:ID=AGENT", "metric Domain1.ct2:ID=AGENT",
            "log Domain1.ct1:ID=AGENT", "log Domain1.ct2:ID=AGENT"}));
        String[] monitors = {"Domain1.ct1:ID=MONITOR", "Domain1.ct1:ID=MONITORJ"};
        for (int m = 0; m < monitors.length; m++) {
            for (int i = 0; i < 60 && !history(monitors[m], "/collections/c1").equals(expected); i++) {
                Thread.sleep(1000);
                if (i % 10 == 9) {
                    logInBothContainers(); // again, should a container have logged before the monitor subscribed to it
                }
            }
            assertEquals(monitors[m], expected, history(monitors[m], "/collections/c1"));

            invoke(monitors[m], "clearHistory", new Object[0], new Class[0]);
            assertEquals(monitors[m], new HashSet(), history(monitors[m], "/collections/c1"));
            try {
                history(monitors[m], "/collections/nosuch");
                fail("an unknown collection is refused");
            } catch (MBeanException expectedException) {
                assertEquals("Unknown collection: collectionID = /collections/nosuch", expectedException.getTargetException().getMessage());
            }
        }
    }

    /** A collection with a monitored metric at start: its three polls, each scheduled once with its task. */
    @Test
    public void collectionMonitorSchedulesEachPollOnceAtStart() throws Exception
    {
        final IDirElement collection = ElementFactory.createElement("/collections/c9", "MF_COMPONENT_COLLECTION", "107");
        collection.getAttributes().createAttributeList("MONITOR_METRICS").addStringItem(METRICS[0].getName());
        final ArrayList tasks = new ArrayList();
        IFrameworkComponentContext context = (IFrameworkComponentContext)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IFrameworkComponentContext.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("scheduleTask")) {
                        tasks.add(args[0]);
                    }
                    return method.getName().equals("getConfiguration") ? collection : null;
                }
            });
        new CollectionMonitor("/collections/c9", context, null);
        assertEquals(3, tasks.size());
        assertEquals(3, new HashSet(tasks).size());
        assertTrue(!tasks.contains(null));
    }

    /** Waits for the central log to hold a line with each of the given texts. */
    private static void waitForLogLines(String[] texts) throws Exception
    {
        String log = "";
        boolean found = false;
        for (int i = 0; i < 60 && !found; i++) {
            Thread.sleep(1000);
            if (i % 10 == 9) {
                logInBothContainers(); // again, should a container have logged before the monitor subscribed to it
            }
            File file = new File(s_dir, "central.log");
            log = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
            found = true;
            for (int j = 0; j < texts.length; j++) {
                found &= log.indexOf(texts[j]) >= 0;
            }
        }
        assertTrue(log, found);
    }

    @Test
    public void loggerWritesTheContainersMessagesAsTextThenXml() throws Exception
    {
        String logger = "Domain1.ct1:ID=LOGGER";
        logInBothContainers();
        waitForLogLines(new String[] {"type=system.log.LogMessage|source=Domain1.ct1:ID=AGENT|",
            "type=system.log.LogMessage|source=Domain1.ct2:ID=AGENT|", "|Message=Container log file copied to "});

        s_client.setAttribute(new ObjectName(logger), new Attribute("LogFormat", "XML"));
        logInBothContainers();
        waitForLogLines(new String[] {"<DomainNotification><Type>system.log.LogMessage</Type><Source>Domain1.ct1:ID=AGENT</Source>",
            "<DomainNotification><Type>system.log.LogMessage</Type><Source>Domain1.ct2:ID=AGENT</Source>"});

        Class[] ids = {String[].class};
        invoke(logger, "addComponentCollectionID", new Object[] {new String[] {"/collections/c2"}}, ids);
        assertEquals("[/collections/c1, /collections/c2]", Arrays.asList((String[])s_client.getAttribute(new ObjectName(logger), "ComponentCollections")).toString());
        assertEquals(Boolean.TRUE, invoke(logger, "removeComponentCollectionID", new Object[] {new String[] {"/collections/c2"}}, ids));
        // the last collection stays
        assertEquals(Boolean.FALSE, invoke(logger, "removeComponentCollectionID", new Object[] {new String[] {"/collections/c1"}}, ids));
        assertEquals("[/collections/c1]", Arrays.asList((String[])s_client.getAttribute(new ObjectName(logger), "ComponentCollections")).toString());
    }
}
