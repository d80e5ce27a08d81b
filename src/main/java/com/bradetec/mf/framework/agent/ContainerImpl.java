package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IShutdown;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mx.util.IEmptyArray;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.cache.CacheException;
import java.lang.reflect.InvocationTargetException;
import javax.naming.Context;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.URL;
import javax.management.DynamicMBean;
import javax.management.OperationsException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import java.lang.reflect.Method;
import javax.management.MBeanServerFactory;
import javax.management.loading.MLet;
import progress.message.client.EUserAlreadyConnected;
import com.bradetec.mf.common.runtime.IEnterpriseAware;
import com.bradetec.mf.common.runtime.IEnterpriseStateAccess;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.framework.agent.cache.OutOfPersistentSpaceException;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import javax.management.Notification;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IPermissionsManager;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;

/**
 * This class loads and unloads components under a single container-wide monitor and registers
 * their MBeans. It serves configuration from the cache first and falls back to the Directory
 * Service, caching what it fetches.
 */
/**
 * Hosts the MBean server, the connector and the loaded components. Boot, start, stop and reload
 * coordinate through the static m_containerDelegate monitor, so all instances in a JVM share that
 * one lock.
 */
/**
 * The container class provides a home and life-cycle support for MBeans.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown {

    /** Unwinds the boot if another thread is shutting down the container. */
    private final class ShutdownInProgressException extends RuntimeException {}
    
    private static final boolean DEBUG = false;
    
    MBeanServer m_mbeanServer;
    private Class m_mbeanServerClass;
    private IConsumer m_connectorHandback;

    // Mapping of remote listener keys to listener delegates
    private HashMap m_notificationListeners = new HashMap();
    private static ContainerImpl m_container;
    private static IContainer m_containerDelegate;

    private HashSet m_sharedClasses;

    private IDirElement m_containerConfig;
    
    private IConfigCache m_configCache;
    private IConfigCacheView m_configCacheView;

    private String m_sonicArchiveSearchPath;

    private RuntimeConfigurationManager m_runtimeConfigurationManager;

    private IContainerIdentity m_containerIdentity;
    private JMSConnectorServer m_connector;
    private InternalRequestHandler m_internalRequestHandler = new InternalRequestHandler();
    private HashSet m_storageNames = new HashSet();
    private boolean m_generateCache;
    private boolean m_generateCacheUtil;
    private boolean m_configureFromCache;
    private String m_directConnectionURL = "localhost";
    private String m_directConnectionUser = "";
    private String m_directConnectionPassword = "";
    private Thread m_designatedReconcileThread = null;
    private Object m_reconcileLock = new Object();
    private Object m_reportingChangeLock = new Object();
    private boolean m_dsNotInitiallyAccessible;
    private boolean m_useLocalCacheLogged = false;
    private ServiceMaintainer m_dsMonitor;
    private ServiceMaintainer m_dsTemporaryMonitor;
    private Object m_dsTemporaryMonitorLock = new Object();

    private long m_lastTimeWeSubscribed = 0;

    private long m_dsPingFrequency = 30 * 60 * 1000; // 30*60*1000 = 30 minutes
    private boolean m_recentReconcileSucessful = false;
    private Random m_random;

    // Value of System.currentTimeMillis() at the time the container was started
    private long m_startTimestamp;

    URLClassLoader m_defaultClassLoader;
    Agent m_agent;
    AbstractMBean m_agentMBean;
    LocalFileManager m_fileManager;
    
    private ContainerDS m_directory;
    private HostManager m_hostManager;
    private boolean m_isBooted = false;
    private boolean m_isLoading = false;
    private boolean m_isUnloading = false;
    private boolean m_isClosing = false;
    private boolean m_isOutOfMemory = false;
    private Hashtable m_mBeans = new Hashtable();
    // IDs of components being reloaded; reloads are run one at a time.
    private ArrayList m_reloadingIDs = new ArrayList();
    private HashMap m_reloadingDetails = new HashMap();
    private TaskScheduler m_taskScheduler = new TaskScheduler(this);
    private NotificationPublisher m_notificationPublisher = new NotificationPublisher(this);

    private ContainerImpl.NotificationListenerExpirer m_notificationListenerExpirer = new ContainerImpl.NotificationListenerExpirer();

    private Monitor m_abortMonitor;
    private Timer m_timer = new Timer(true);

    private ArrayList m_listOfLoggers = new ArrayList(0);
    private boolean m_isLoggingStarted = false;
    private String m_tempLogBuffer = "";
    private String m_managementNode;
    private HashSet m_storedLibraries = new HashSet();
    private ExternalRequestHandler m_externalRequestHandler;

    private volatile boolean m_isFailingOver = false;
    private boolean m_allowFailover = true;
    private boolean m_skippedDSReconciliation = false;

    private IDiagnosticsManager m_diagnosticsManager = null;
    private ArrayList m_pendingLogMessageQueue = new ArrayList();

    private LockFile m_containerRunningLockFile = null;

    private static final String ADD_NOTIFICATION_LISTENER_METHOD_NAME = "addNotificationListener";
    private static final String REMOVE_NOTIFICATION_LISTENER_METHOD_NAME = "removeNotificationListener";
    private static final String HANDLE_NOTIFICATION_METHOD_NAME = "handleNotification";
    
    private static final String EXTERNAL_NOTIFICATION_SUBSCRIPTIONS = "externalNotificationSubscriptions";
    private static final String INTERNAL_NOTIFICATION_SUBSCRIPTIONS = "internalNotificationSubscriptions";

    static final String GET_ATTRIBUTE_METHOD_NAME = "getAttribute";
    static final String GET_ATTRIBUTES_METHOD_NAME = "getAttributes";
    static final String SET_ATTRIBUTE_METHOD_NAME = "setAttribute";
    static final String SET_ATTRIBUTES_METHOD_NAME = "setAttributes";

    public static final String RESTART_MESSAGE = "Restart initiated";
    public static final String SHUTDOWN_MESSAGE = "Shutdown initiated";

    private static final String DEFAULT_CONNECTION_URLS = "tcp://localhost:2506";

    private static final long MIN_DS_PING_FREQUENCY = 15 * 60 * 1000;   // 15 minutes
    private static final long MAX_DS_PING_FREQUENCY = 150 * 60 * 1000;  // 2 1/2 hours
    private static final long MAX_TEMP_DS_PING_FREQUENCY = 60 * 1000;   // 1 minute

    private ContainerExitCode m_containerExitCode = null;

    private ContainerFT m_containerFT;
    private boolean m_isFTContainer;

    /**
     * Writes straight to the process stderr descriptor, so it still reaches the console after the
     * static block redirects output.
     */
    private static final PrintStream s_errDirect =
        new PrintStream(new FileOutputStream(FileDescriptor.err));

    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final boolean m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");
    
    private static final long SHUTDOWN_PAUSE = 2000;
    
    static {
        // redirect output unless colocated with the LSD
        if (!m_isLSD) {
            Agent.redirectOutput();
        }
    }
    
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public ContainerImpl (
    	ClassLoader containerClassLoader, 
    	String cacheDirectory, 
    	String containerName, 
    	String containerConfigID) throws Exception 
    {
        this(containerClassLoader, cacheDirectory, containerName, containerConfigID, new Long(0), new ContainerExitCode());
    }

    public ContainerImpl (
    	ClassLoader containerClassLoader,  
    	String cacheDirectory,
    	String containerName, 
    	String containerConfigID,
    	Long maxCacheSize) throws Exception 
   	{
   		this(containerClassLoader, cacheDirectory, containerName, containerConfigID, maxCacheSize, new ContainerExitCode());
   	}
    
    /**
     * The container lock is taken before anything else, so a second container started in the same
     * working directory fails here, before the cache or any thread is touched. When colocated with
     * the LSD, no lock is taken and no start timestamp is set.
     */
    public ContainerImpl (
    	ClassLoader containerClassLoader,  
    	String cacheDirectory,
    	String containerName, 
    	String containerConfigID,
    	Long maxCacheSize,
    	Object containerExitCode) throws Exception 
    {
        if (!m_isLSD) {
            // Acquire exclusive lock in the current working directory
            m_containerRunningLockFile = new LockFile("container_running.lock");
            if (!m_containerRunningLockFile.lock())
                throw new Exception("Container is already running in \"" + System.getProperty("user.dir") + "\"");
            createStartTimestamp();
        }

        m_configureFromCache = Boolean.getBoolean("bradetec.mf.configureFromCache");

        m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
        m_diagnosticsManager.setContainerName(containerName);
        m_diagnosticsManager.setShutdownInterface(this);

        m_containerExitCode = (ContainerExitCode)containerExitCode;
        
        // Setting the cache-generation URL implies cache-generation-utility mode, which also
        // implies cache generation.
        m_directConnectionURL = System.getProperty("bradetec.mf.cacheGeneration.url");
        m_generateCacheUtil = m_directConnectionURL != null;
        m_generateCache = m_generateCacheUtil ||
                          Boolean.getBoolean("bradetec.mf.generateCacheFromConnection");
        
        m_directConnectionUser = System.getProperty("bradetec.mf.cacheGeneration.user");
        // A missing user or password property becomes an empty string rather than null.
        if (m_directConnectionUser == null) {
            m_directConnectionUser = "";
        }
        
        m_directConnectionPassword = System.getProperty("bradetec.mf.cacheGeneration.password");
        if (m_directConnectionPassword == null) {
            m_directConnectionPassword = "";
        }

        NotificationListenerDelegate.setContainerImpl(this);
        try {
            // The static instance and delegate are set before boot, so static lookups work while
            // the framework boots. A later construction replaces them.
            m_container = this;
            m_containerDelegate = new Delegate();
            
            // The class loader must be a URLClassLoader, or this cast throws.
            m_defaultClassLoader = (URLClassLoader)containerClassLoader;
            // The scheduler, publisher and listener expirer are started before the cache is opened
            // and the framework is booted.
            m_taskScheduler.start();
            m_notificationPublisher.start();
            m_notificationListenerExpirer.start();
            //
            // Read the cache password.
            //
            String password = ContainerUtil.retrieveCachePassword(
                    new File(cacheDirectory),
                    true
                );
            //
            // Create the container config cache.
            //
            m_configCache = ConfigCacheFactory.createCache(
                cacheDirectory, password,(maxCacheSize == null) ? 0 : maxCacheSize.longValue());
    
            //
            // Clear the contents of the native library directory.
            //
            m_configCache.clearNativeLibraryDirectory();
            m_configCacheView = m_configCache.getCacheView();
            bootFramework(containerConfigID);
            
        } catch (OutOfMemoryError e) {
            if (m_isClosing) return; 
            throw e;
        } catch (ShutdownInProgressException e) {
            if (m_isClosing) return; 
            throw e;
        }
    }
    
    public void shutdownCallback(long callerID) {
        // m_startTimestamp acts as a token: only a caller passing the value written to
        // "start_timestamp" can shut the container down. When colocated with the LSD it stays 0,
        // so every callback is ignored.
        if (m_startTimestamp != 0 && callerID == m_startTimestamp) {
            shutdown(0);
        }
    }

    private void createStartTimestamp() {
        m_startTimestamp = System.currentTimeMillis();
        // Write the timestamp to a text file.
        File f = new File("start_timestamp");
        try {
            // Any old file is deleted first. The writer autoflushes, and a write failure is only
            // logged at level 2; the in-memory timestamp is kept.
            f.delete();
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(f, false)), true);
            writer.println(m_startTimestamp);
            writer.close();
        } catch (IOException e) {
            logMessage(null, "Could not create file "+f.getAbsolutePath(), e, 2);
        }
    }
    
    //--------------------------------------------------------------------------
    // IACONNECTION LISTENER INTERFACE
    //--------------------------------------------------------------------------

    /**
     * Called with the name of the connected routing node.
     */
    public void onReconnect(String localRoutingNode) {

        // Order matters here: the routing node is validated and queued log messages are flushed
        // before any reconcile is scheduled. A reconcile is only scheduled once the container has
        // booted.
        validateConnectorNodeName(localRoutingNode);
        exhaustPendingLogMessageQueue();
        if (m_isBooted == true) {
            //
            // Perform a cache-to-DS reconcile as a scheduled task.
            //
            Runnable reconciler = new Runnable() {
                public void run() {
                    if (m_isClosing) {
                        return;
                    }

                    if (m_isClosing) {
                        return;
                    }
                	  // To set the userId as Administrator for the Reconciles
                  	((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID("Administrator");
                    reconcileCache();
                }
            };
            // The reconcile runs on a scheduler thread, not on the thread delivering the
            // reconnect.
            m_taskScheduler.scheduleTask(reconciler, false);
        }

        // Fault-tolerance callbacks are forwarded only when m_containerFT is set.
        if (m_containerFT != null) {
            m_containerFT.onReconnect();
        }
    }
    
    /**
     * Called on a loss of connection.
     */
    public void onDisconnect() {
        if (m_containerFT != null) {
            m_containerFT.onDisconnect();
        }
    }
    
    /**
     * Called on failure of the connection.
     */
    public void onFailure(Exception e) {
        if (m_containerFT != null) {
            m_containerFT.onFailure(e);
        }
    }

    //--------------------------------------------------------------------------
    // Public methods 
    //--------------------------------------------------------------------------

    /**
    * send a set of container commands to a registered diagnostics plugin
    */
    public String diagnose(String instructions)
    {
       if(m_diagnosticsManager != null)
       {
          return m_diagnosticsManager.executeDiagnosticsInstructions(instructions);
       }
       else
       {
          return "The Sonic Diagnostics Framework is not available";
       }
    }
    
    //--------------------------------------------------------------------------
    // Package methods
    //--------------------------------------------------------------------------

    static IContainer getContainer() {
        // Returns the delegate created by the most recent constructor, or null if none has run.
        return m_containerDelegate;
    }

    void addMessageLogger(IMessageLogger logger) {
        m_listOfLoggers.add(logger);
    }

    void removeMessageLogger(IMessageLogger logger) {
        m_listOfLoggers.remove(logger);
    }

    /**
     * A null value means 30 minutes, and the result is clamped to 15..150 minutes. For example, 5
     * gives 300000 ms, raised to 900000; 200 gives 12000000 ms, lowered to 9000000.
     */
    void setDSPingFrequency(Integer minutes) {
        if (minutes == null) {
            minutes = new Integer(30);
        }
        m_dsPingFrequency = minutes.intValue() * 60000;
        // keep the frequency within the allowed range
        if (m_dsPingFrequency < MIN_DS_PING_FREQUENCY) {
            m_dsPingFrequency = MIN_DS_PING_FREQUENCY;
        } else if (m_dsPingFrequency > MAX_DS_PING_FREQUENCY) {
            m_dsPingFrequency = MAX_DS_PING_FREQUENCY;
        }
    }

    /**
     * Pings the AGENT of the named container in this container's domain, waiting up to the given
     * timeout.
     */
    String remotePing(String containerName, String pingMessage, long timeout) throws Exception {
        String canonicalName = new CanonicalName(m_containerIdentity.getDomainName(), containerName, "AGENT").getCanonicalName();
        return (String) m_connector.invoke(
            "mf", canonicalName, canonicalName, "ping",
            new Object[] { pingMessage },
            new String[] { String.class.getName() },
            timeout
            );
    }

    /**
     * The config reference is read outside the try, so a missing reference throws instead of
     * returning false. Any other failure while loading returns false, except OutOfMemoryError,
     * which propagates.
     */
    boolean loadConfiguredComponent(String id, IAttributeSet componentAttrs, boolean isExtension, boolean frameworkOnly) {
        String configID = isExtension
            ? ((Reference) componentAttrs.getAttribute("EXTENSION_CONFIG_REF")).getElementName()
            : ((Reference) componentAttrs.getAttribute("CONFIG_REF")).getElementName();

        // nothing is started while generating the cache; extensions always start
        Boolean isAutoStart = null;
        // During cache generation nothing auto-starts. Extensions always start, and a component
        // without AUTO_START defaults to starting.
        if (m_generateCache) {
            isAutoStart = Boolean.FALSE;
        } else {
            if (isExtension) {
                isAutoStart = Boolean.TRUE;
            } else {
                isAutoStart = (Boolean) componentAttrs.getAttribute("AUTO_START");
            }
            if (isAutoStart == null) {
                isAutoStart = new Boolean(true);
            }
        }

        Integer traceMask = null;
        if (isExtension) {
            // Extensions get every trace bit set; a component without TRACE_MASK gets 0.
            traceMask = new Integer(-1);
        } else {
            traceMask = (Integer) componentAttrs.getAttribute("TRACE_MASK");
        }
        if (traceMask == null) {
            traceMask = new Integer(0);
        }

        try {
            // Native libraries are written before the component is loaded.
            AttributeSet librariesAttrs = (AttributeSet) componentAttrs.getAttribute("NATIVE_LIBRARIES");
            if (librariesAttrs != null) {
                writeLibraries(librariesAttrs);
            }
            return loadComponent(id, configID, isAutoStart, traceMask, frameworkOnly) != null;
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reloads run one at a time. The wait is bounded to 250 ms so m_isClosing is rechecked even if
     * no notify arrives; a closing container makes this return without scheduling the reload.
     */
    final void reloadComponent(final String id) throws Exception {
        // wait until no other reload is in progress; give up if the container is closing
        synchronized (m_reloadingIDs) {
            while (!m_reloadingIDs.isEmpty()) {
                m_reloadingIDs.wait(250);
                if (m_isClosing) {
                    return;
                }
            }
            // The id is added under the same lock as the emptiness check, so two callers cannot
            // both see an empty list and both proceed.
            m_reloadingIDs.add(id);
        }

        Runnable reloader = new Runnable() {
            public void run() {
                internalReloadComponent(id, true);
            }
        };
        m_taskScheduler.scheduleTask(reloader, false);
    }

    /**
     * Text logged before logging started is replayed to every registered logger, then the buffer
     * is emptied.
     */
    void beginLogging() {
        m_isLoggingStarted = true;
        // flush what was logged before logging started
        for (int i = 0; i < m_listOfLoggers.size(); i++) {
            IMessageLogger logger = (IMessageLogger) m_listOfLoggers.get(i);
            logger.logMessage(m_tempLogBuffer);
        }
        m_tempLogBuffer = "";
    }

    void setTraceMask(int traceMask) {
        m_connector.setTraceMask(traceMask);
        ClassLoaderFactory.setTraceMask(traceMask, m_containerDelegate);
    }

    void setSonicArchiveSearchPath(String searchPath) {
        // A null or empty archive search path is logged and triggers shutdown with exit code 8.
        if (searchPath == null || searchPath.length() == 0) {
            String message = "Invalid or unspecified archive search path: "
                + (searchPath == null ? "<null>" : searchPath);
            logMessage(null, message, 1);
            shutdown(8);
        }
        m_sonicArchiveSearchPath = searchPath;
    }

    /**
     * Errors are handled exactly as for a single changed element: reconcile on version mismatch,
     * ignore a closed cache, and exit with 7 on a persistent cache failure.
     */
    void reportChangedElements(IDirElement[] elements) {
        try {
            updateConfigElements(elements);
        } catch (VersionOutofSyncException e) {
            reconcileCache();
        } catch (CacheClosedException e) {
            return;
        } catch (PersistentCacheException e) {
            logMessage(null, e, 1);
            shutdown(7);
        }
    }

    /**
     * Enveloped elements are unwrapped first. A "DRE" property suppresses reporting to the
     * component, and an "R" property marks the element as a replacement.
     */
    void reportChangedElement(IBasicElement element) {
        boolean reportToComponent = true;
        boolean replacement = false;

        // unwrap enveloped elements, reading their delivery properties
        if (element instanceof IEnvelope) {
            IEnvelope envelope = (IEnvelope) element;
            reportToComponent = envelope.getProperty("DRE") == null;
            replacement = envelope.getProperty("R") != null;
            element = envelope.getEnvelopedElement();
        }

        // These two system element names are control signals. They trigger a full reconcile or a
        // rename notice, and are never cached.
        if (element.getIdentity().getName().equals("/_MFSystem/dsStartup")) {
            reconcileCache();
            return;
        }
        if (element.getIdentity().getName().equals("/_MFSystem/dsRenaming")) {
            notifyBeansOfRename(element);
            return;
        }

        try {
            cacheAndReportElement(element, reportToComponent, replacement);
        } catch (VersionOutofSyncException e) {
            reconcileCache();
        } catch (CacheClosedException e) {
            return;
        } catch (PersistentCacheException e) {
            logMessage(null, e, 1);
            shutdown(7);
        }
    }

    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    private void storeNotificationListenerSubscriptionsInCache(
        ObjectName objectName, NotificationListenerDelegate localListener
        )
    {
        // Should only be attempting to write out dirty Listeners...
        if (! localListener.isDirty()) {
            return;
        }

        String componentName = new CanonicalName(objectName.getCanonicalName()).getComponentName();
        IDirElement subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, EXTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        String destination = localListener.getDestination();
        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try {
            subscriptionsAttrs.setBytesAttribute(
                destination, localListener.toByteArray()
                );
        } catch (Exception e) {
            logMessage(
                null,
                "Exception while caching notification subscriptions for "
                    + objectName.getCanonicalName(),
                e,
                2
                );
            return;
        }

        setRuntimeConfigurationInCacheOnly(subscriptionsElement);
    }

    private void deleteNotificationListenerSubscriptionsFromCache(NotificationListenerDelegate localListener) {
        String componentName = new CanonicalName(localListener.getObjectName().getCanonicalName()).getComponentName();

        IDirElement subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, EXTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        
        String destination = localListener.getDestination();

        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();
        try {
            // With no handback/filter pairs left, the destination is removed, and the whole
            // element is deleted once it is empty. If the destination was never stored, the
            // element is rewritten unchanged.
            if (localListener.getHandbackFilterPairs().size() == 0) {
                // We're deleting the entire subscription that was being persisted;
                // delete the subscription, and delete the element altogether if
                // nothing remains in it.
                Object existing = subscriptionsAttrs.getAttribute(destination);
                if (null != existing) {
                    subscriptionsAttrs.deleteAttribute(destination);
                    if (subscriptionsAttrs.getAttributes().size() == 0) {
                        deleteRuntimeElementFromCacheOnly(subscriptionsElement.getIdentity().getName());
                        return;
                    }
                }
            } else {    //Just replace with one that has less pairs
                subscriptionsAttrs.setBytesAttribute(
                    destination, localListener.toByteArray()
                    );
            }

            setRuntimeConfigurationInCacheOnly(subscriptionsElement);
        } catch (Exception e) {
            logMessage(
                null,
                "Exception while updating cached notification subscriptions for "
                    + localListener.getObjectName().getCanonicalName(),
                e,
                2
                );
        }
    }

    /**
     * Same layout as for listeners, but stored in the component's internal subscriptions element.
     */
    void storeNotificationHandlerSubscriptionsInCache(
        ObjectName objectName, NotificationHandlerDelegate localHandler
        )
    {
        // Should only be attempting to write out dirty handlers...
        if (! localHandler.isDirty()) {
            return;
        }

        String componentName = new CanonicalName(objectName.getCanonicalName()).getComponentName();
        IDirElement subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, INTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try {
            subscriptionsAttrs.setBytesAttribute(
                localHandler.getDestination(), localHandler.toByteArray()
                );
        } catch (Exception e) {
            logMessage(
                null,
                "Exception while caching notification subscriptions for "
                    + objectName.getCanonicalName(),
                e,
                2
                );
            return;
        }

        setRuntimeConfigurationInCacheOnly(subscriptionsElement);
    }

    /**
     * Unlike listeners, handlers have no partial update: the destination entry is always removed,
     * and the element is deleted when it becomes empty.
     */
    void deleteNotificationHandlerSubscriptionsFromCache(
        ObjectName objectName, NotificationHandlerDelegate localHandler
        )
    {
        String componentName = new CanonicalName(objectName.getCanonicalName()).getComponentName();
        IDirElement subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, INTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        String destination = localHandler.getDestination();
        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try {
            Object existing = subscriptionsAttrs.getAttribute(destination);
            if (null != existing) {
                subscriptionsAttrs.deleteAttribute(destination);
                if (subscriptionsAttrs.getAttributes().size() == 0) {
                    deleteRuntimeElementFromCacheOnly(subscriptionsElement.getIdentity().getName());
                    return;
                }
            }

            setRuntimeConfigurationInCacheOnly(subscriptionsElement);
        } catch (Exception e) {
            logMessage(
                null,
                "Exception while updating cached notification subscriptions for "
                    + localHandler.getDestination(),
                e,
                2
                );
        }
    }

    /**
     * Restore any notification subscriptions for the specified component that
     * have been persisted in the Container cache.
     */
    private void restoreNotificationSubscriptionsFromCache(ComponentMBean mBean) {
        ObjectName objectName = mBean.getObjectName();
        String componentName = new CanonicalName(objectName.getCanonicalName()).getComponentName();

        IDirElement subscriptionsElement = null;
        IAttributeSet subscriptionsAttrs = null;
        Iterator delegates = null;

        // Restore external notification listener subscriptions.
        subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, EXTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        subscriptionsAttrs = subscriptionsElement.getAttributes();

        delegates = subscriptionsAttrs.getAttributes().values().iterator();
        while (delegates.hasNext()) {
            try {
                NotificationListenerDelegate localListener =
                    NotificationListenerDelegate.fromByteArray(
                        (byte[]) delegates.next()
                        );
                String remoteListenerKey = localListener.getRemoteListenerKey();

                // Local cache of known LocalListener subscriptions
                synchronized (m_notificationListeners) {
                    m_notificationListeners.put(remoteListenerKey, localListener);
                }

                m_mbeanServer.addNotificationListener(objectName, localListener, null, null);
                
            } catch (Exception e) {
                logMessage(
                    null,
                    "Exception while reading cached notification subscriptions for "
                        + objectName.getCanonicalName(),
                    e,
                    2
                    );
                break;
            }
        }

        // Restore subscriptions to the Container for its
        // internal notification needs.
        subscriptionsElement =
            getRuntimeConfigurationFromContainerCache(
                componentName, INTERNAL_NOTIFICATION_SUBSCRIPTIONS
                );
        subscriptionsAttrs = subscriptionsElement.getAttributes();

        delegates = subscriptionsAttrs.getAttributes().values().iterator();
        while (delegates.hasNext()) {
            try {
                NotificationHandlerDelegate localHandler =
                    NotificationHandlerDelegate.fromByteArray(
                        (byte[]) delegates.next()
                        );
                mBean.restoreNotificationHandler(localHandler);
                
            } catch (Exception e) {
                logMessage(
                    null,
                    "Exception while reading cached notification subscriptions for "
                        + objectName.getCanonicalName(),
                    e,
                    2
                    );
                break;
            }
        }
    }
    
    private void notifyBeansOfRename(IBasicElement renamingNotificationsElement)
    {
        if (m_isClosing)
        {
            return;
        }
        
        try
        {        
            // get the notifications list.
            byte[] streamBytes = (byte[]) ((IElement)renamingNotificationsElement).getAttributes().getAttribute("notifications");
            ByteArrayInputStream bais = new ByteArrayInputStream(streamBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
    
            // iterate through the list.
            ArrayList notificationsList = (ArrayList)ois.readObject();
            for (int i = 0; i < notificationsList.size(); i++)
            {
                // do the rename in local cache and get the names of elements that were renamed.
                IRenameNotification notification = (IRenameNotification)notificationsList.get(i);
                String[] storageNames = m_configCache.rename(notification.getName(), notification.getNewName());
                
                // break notification into pieces.
                for (int j = 0; j < storageNames.length; j++)
                {
                    // pass the rename to each component that accepts the change.
                    Object[] entries = m_mBeans.entrySet().toArray();
                    for (int k = 0; k < entries.length; k++)
                    {
                        Map.Entry entry = (Map.Entry)entries[k];
                        AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;                    
                        if (mBean != null)
                        {
                            try
                            {
                                if (mBean.acceptChanges(storageNames[j], getParentName(storageNames[j])) &&  mBean.isLogicalRequest(storageNames[j]))
                                {
                                    // bail out out if in the midst of container shutdown.
                                    if (m_isClosing)
                                    { 
                                        return;
                                    }
                                    
                                    mBean.handleFSNamingNotification(notification);
                                }
                            }
                            catch (Throwable t)
                            {
                                logMessage(null, "Failed to pass configuration change to component " + (String)entry.getKey() + ", trace follows... ", t, 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            MFRuntimeException re = new MFRuntimeException("Cache element rename failure");
            re.initCause(e);
            throw re;
        }
    }

    boolean isHostingComponent(String id)
    {
        synchronized (m_reloadingIDs)
        {
            if (m_reloadingIDs.contains(id))
            {
                return true;
            }
        }
        
        return m_mBeans.containsKey(id);
    }

    void deleteRuntimeConfiguration(String id)
    {
        String rootDir = "/_MFRuntime/" + m_containerIdentity.getCanonicalName() + '/' + id;

        this.deleteRuntimeElement(rootDir + "/metrics");
        this.deleteRuntimeElement(rootDir + "/alerts");

        this.deleteRuntimeElementFromCacheOnly(rootDir + '/' + "externalNotificationSubscriptions");
        this.deleteRuntimeElementFromCacheOnly(rootDir + '/' + "internalNotificationSubscriptions");
    }

    /**
     * @return true if container is completely booted.
     */
    boolean isBooted()
    {
        return m_isBooted;
    }
    
    /**
     * @return true if container is shutting down. 
     */
    boolean isClosing()
    {
        return m_isClosing;
    }

    IContainerIdentity getContainerIdentity()
    {
        return m_containerIdentity;
    }
    
    ITaskScheduler getTaskScheduler()
    {
        return m_taskScheduler;
    }
    
    INotificationPublisher getNotificationPublisher()
    {
        return m_notificationPublisher;
    }
    
    void traceMessage(String message)
    {
        if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
        {
            logMessage(null, message, 7);
        }
    }
    
    void logMessage(String id, String message, int severityLevel)
    {
        // first, check if this message is be logged to external application log 
        // rather than container log.
        if (m_isBooted && m_agent.getActionalLogInterceptor() && !m_isClosing)
        {
            // true means message is routed externally.
            if (SonicLogInterceptor.beforeLogMessage(id, message, severityLevel))
            {
                return;
            }
        }

        // this log string will be used by most log devices.
        String timestampedMessage = ContainerUtil.createLogMessage(
            m_isLSD ? m_containerIdentity.getContainerName() : null, id, message, severityLevel);
        
        // if logging to the console, need to send an EOL after
        // the command line prompt.
        if (m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
        {
            m_agent.crAfterPrompt();
        }

        if (m_isLoggingStarted)
        {
            // log to each device. 
            for( int i = 0; i < m_listOfLoggers.size(); i++ )
            {
                IMessageLogger logger = (IMessageLogger)m_listOfLoggers.get(i);
                logger.logMessage(timestampedMessage);
            } 
        }
        else
        {
            m_tempLogBuffer += ( m_tempLogBuffer.length() == 0 ? "" :  IContainer.NEWLINE )+ timestampedMessage;

            // if container is shutting down and message is logged while there are no loggers
            // in place to handle it, send the message out via standard out as well.
            if (m_isClosing)
            {
                System.out.println(m_tempLogBuffer);
            }
        }
        
        // now check if the command line prompt needs to be redone. 
        if (m_agent != null && m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
        {
            // don't bother to redo the prompt if the message being logged is the last one
            // that the container issues on shutdown. 
            if (!message.equals("Shutdown initiated"))
            {
                m_agent.redoCLIPrompt();
            }
        }
        
        // remember log messages below debug level, keeping only the most recent ones.
        if (severityLevel < 7)
        {
            synchronized (m_pendingLogMessageQueue)
            {
                m_pendingLogMessageQueue.add(timestampedMessage);
                if (m_pendingLogMessageQueue.size() > 500)
                {
                    m_pendingLogMessageQueue.remove(0);
                }
            }
            
            exhaustPendingLogMessageQueue();
        }
        
        // notification will also be sent out, bypass only logs with debug level. 
        // note that only broadcast it if agent's mbean has a managed component.
        if (severityLevel < 7)
        {
            if (m_agentMBean != null)
            {
                Object obj = m_agentMBean.getManagedComponent();
                if (obj != null)
                {
                    ((Agent)obj).sendLogMessageNotification(id, message, severityLevel);
                }
            }
        }
    }

    void logMessage(String id, String message, Throwable exception, int severityLevel)
    {
        if( isOutOfMemoryError (exception) )
        {
            // in out of memory situation, the system will be loaded and fast death is needed...
            if( m_isOutOfMemory )
            {
                // shutdown is already in progress...just return...
                return;
            }                
            
            m_isOutOfMemory = true;
        } // end if

        try
        {
            String formattedTraceMessage = ContainerUtil.appendThrowableToMessage(message, exception); 
            logMessage( id, formattedTraceMessage, severityLevel );
        } // end try        
        catch( OutOfMemoryError oome )
        {
            try
            {
                System.err.print( "An OutOfMemoryError occurred while attempting to log the following exception: " );
                System.err.println( exception.toString() );
                exception.printStackTrace();
                System.err.println( "Logging failed due to: " + oome.toString() );
            } // end try
            catch( Throwable t )
            {
                try
                {
                    // try logging error directly to the stderr file descriptor
                    s_errDirect.print( "Sonic logging failed for the following exception: " );        
                    s_errDirect.println( exception.toString() );
                    exception.printStackTrace( s_errDirect );
                    s_errDirect.println( "Logging failed due to:" );
                    s_errDirect.print( "1. " );
                    s_errDirect.println( oome.toString() );
                    s_errDirect.print( "2. " );
                    s_errDirect.println( t.toString() );
                } // end try
                catch( Throwable t2 )
                {               
                    // eat it, to preserve a true error condition.
                } // end catch
            } // end catch

            // now, no need to log any other exceptions (else there might be an infinite recursion)
            // or construct strings for logging...
            // if this does happen, just proceed with auto shutdown...
            m_isOutOfMemory = true;
        } // end catch                
        
        if( m_isOutOfMemory )
        {
            // bounce the container immediately!
            if( m_agent != null )
            {
                m_agent.shutdown( 12 );
            } // end if
            else
            {
                shutdown( 12 );
            } // end else            
        } // end if
    } // end logMessage( String, String, Throwable, int )
    
    private boolean isOutOfMemoryError(Throwable exception) {
        if( exception instanceof OutOfMemoryError )
        {
            return true;
        } // end if
        
        Throwable cause = exception.getCause();
        if( cause != null && isOutOfMemoryError( cause ) )
        {
            return true;
        } // end if                
        
        return false;
    } // end isOutOfMemoryError( Throwable )
    
    void logMessage(String id, Throwable exception, int severityLevel)
    {
       logMessage( id, "Trace follows...", exception, severityLevel );
    }

    IContainerState getContainerState()
    {
        String domainName = m_containerIdentity.getDomainName();
        String containerName = m_containerIdentity.getContainerName();

        // add container state first.
        CanonicalName canonicalName = new CanonicalName(domainName, containerName, "");
        ContainerState containerState = new ContainerState(canonicalName, m_containerIdentity.getConfigIdentity());

        // indicate this container is not in running state if the shutdown process has started.
        if (m_isClosing)
        {
            containerState.setState((short) 1);
        }
        
        // iterate through all the components.
        Object[] entries = m_mBeans.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry)entries[i];
        
            // build canonical name. 
            canonicalName = new CanonicalName(domainName, containerName, (String)entry.getKey());
            
            // get component state.
            AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
            IComponentState componentState = mBean.getComponentState();

            // override with container's state if shutdown initiated.
            if (m_isClosing)
            {
                ((ComponentState)componentState).setState((short) 1);
            }
            
            containerState.addComponentState (componentState);
        }
        
        return containerState;
    }
    
    /**
     * Get the connector server.
     * @return connector server.
     */
    IConnectorServer getConnectorServer()
    {
        return m_connector.getConnectorServer();
    }
    
    /**
     * Host an invocation to shutdown the agent from inside the agent.
     */
    void shutdown(int exitCode)
    {
        shutdown(exitCode, false);
    }

    /**
     * Host an invocation to shutdown the agent from inside the agent.
     */
    void shutdown(int exitCode, boolean cleanRestart)
    {
        // make sure no more client connection is possible
        if( m_connector != null )
        {
            // prevent further clients from connecting.
            m_connector.closePending();
        } // end if
        
        // if shutdown is already in progress, don't need to proceed.... 
        // just return...
        if (m_isClosing)
        {
            return;
        }

        // log why container is shutting down.
        if (!m_generateCache)
        {
            StringBuffer sb = new StringBuffer();
        
            if (exitCode == 14)
            {
                sb.append ("Restart initiated");
            }
            else
            {
                sb.append ("Shutdown initiated");
            }
        
            if (exitCode != 0)
            {
                sb.append(" (exit code=").append(exitCode).append(')');
                logMessage(null, sb.toString(), 2);
            }
            else
            {
                logMessage(null, sb.toString(), 3);
            }
        }
        
        // set flag to signal that shutdown is starting.
        m_isClosing = true;
        
        // wake the notification listener expirer thread so it sees the shutdown.
        Object lockObj = m_notificationListenerExpirer.getLockObj();
        synchronized(lockObj)
        {
            lockObj.notifyAll();
        }
        
        // notify container delegate so that it knows to bail out.
        synchronized(m_containerDelegate)
        {
            m_containerDelegate.notifyAll();
        }
        
        try
        {
            try
            {
                // send shutdown notification
                if (m_agent != null)
                {
                    m_agent.sendShutdownNotification(exitCode);
                }

                // sleep to allow time for notification to be sent
                try
                {
                    Thread.sleep(SHUTDOWN_PAUSE);
                }
                catch (Exception e)
                {
                }

                // push externally any queued messages if necessary.
                if (!m_isLoggingStarted && m_tempLogBuffer.length() > 0)
                {
                    ((PrintStream) Agent.m_stdout).println( m_tempLogBuffer );
                    ((PrintStream) Agent.m_stdout).flush();
                    m_tempLogBuffer = "";
                }

                if (m_dsMonitor != null)
                {
                    // no more directory lookup for agent.
                    m_dsMonitor.close();
                }

                // tell each components to shutdown themselves as well as DS.
                Object[] entries = null;
                entries = m_mBeans.entrySet().toArray();
                for (int i = 0; i < entries.length; i++)
                {
                    Map.Entry entry = (Map.Entry)entries[i];
                    AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
                    
                    // shutdown infrastructure components later.
                    if (ContainerUtil.isFrameworkComponent(mBean.getManagedComponent().getClass()))
                    {
                        continue;
                    }

                    String id = (String)entry.getKey();
                    try
                    {
                        unloadComponent(id);
                    }
                    catch(Throwable e)
                    {
                        logMessage(null, "Failed to unload ID=" + id + ", trace follows...", e, 2);
                    }
                }
                
                entries = m_mBeans.keySet().toArray();
                for (int i = 0; i < entries.length; i++)
                {
                    try
                    {
                        if (entries[i].equals("AGENT"))
                        {
                            continue;
                        }
                        
                        unloadComponent((String)entries[i]);
                    }
                    catch(Throwable e)
                    {
                        logMessage(null, "Failed to unload ID=" + (String)entries[i] + ", trace follows...", e, 2);
                    }
                }
                
                // all components are now unloaded. notify container delegate again to let it know it's okay to bail immediately.
                synchronized(m_containerDelegate)
                {
                    m_containerDelegate.notifyAll();
                }
            
                // take down connection to container after all components are unloaded.
                if (m_connectorHandback != null)
                {
                    // close handback connection
                    m_connectorHandback.close();
                    m_connectorHandback = null;
                }            
            
                // close the connector if applicable.
                if (m_connector != null)
                {
                    try
                    {
                        // sleep a couple of seconds to allow time for shutdown notification message to go through.
                        try
                        {
                            Thread.sleep(SHUTDOWN_PAUSE);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        
                        m_connector.close();
                    }
                    catch (Throwable e)
                    {
                        Throwable t = e;
                        if (e instanceof MFRuntimeException)
                        {
                            t = e.getCause();
                        }
                        
                        logMessage(null, "Failed to clean up JMS subscriptions/connections, trace follows...", t, 2);
                    }
                }

                // persist local cache.
                if (m_configCache != null)
                {
                    if (exitCode != 7)
                    {
                        try
                        {
                            m_configCache.close();
                        }
                        catch(PersistentCacheException e)
                        {
                            logMessage (null, "Unable to persist local configuration cache, trace follows...", e, 1);
                        }
                    }
                }

                // unload the agent itself last.
                if (m_isLoggingStarted)
                {
                    try
                    {
                        unloadComponent ("AGENT");
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                if (IContainer.SIGNAL_MODE)
                {
                    // signal the exit code on standard out.
                    System.out.print( ("\u0007" + exitCode + '\u0007') );
                    System.out.flush();
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            if( IContainer.SIGNAL_MODE )
            {
                // give the script wrapper time to stop the VM properly...
                try
                {
                    Thread.sleep( SHUTDOWN_PAUSE );
                }
                catch( InterruptedException ie )
                {
                }
            }

            // log that container is going down or restarting.
            if (!m_generateCache)
            {
                if (exitCode == 14)
                {
                    logMessage(null, "Restarting...", 3);
                }
                else
                {
                    logMessage(null, "Exiting...", 3);
                }
            }
            
            // kill the HTML adaptor if present and listening.
            if (System.getProperty ("htmlAdaptor", "false").equals ("true"))
            {
                try
                {
                    int port = Integer.parseInt( System.getProperty( "htmlAdaptor.port", "8082" ) );
                    this.m_mbeanServer.invoke(
                            new ObjectName ("Adaptor:name=html,port=" + port),
                            "stop",
                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                            IEmptyArray.EMPTY_STRING_ARRAY);
                }
                catch(Throwable t)
                {
                    logMessage(null, t, 1);
                }
            }
            
            m_notificationPublisher.close();
            m_taskScheduler.close();

            if( m_abortMonitor != null )
            {
                m_abortMonitor.close();
            } // end if

            if( m_isLSD )
            {
                // wait while non-daemon threads are still running
                ThreadGroup tg = Thread.currentThread().getThreadGroup();
                while( tg.getParent() != null )
                {
                    tg = tg.getParent();
                }
                                
                Thread[] arrayOfThread = new Thread[1000];
                int numberOfThreads = tg.enumerate(arrayOfThread, true);
                for( int i=0; i<numberOfThreads; i++ )
                {
                    if( (!arrayOfThread[i].isDaemon()) && ( !arrayOfThread[i].getName().equals("DestroyJavaVM") ) ) 
                    {
                        try
                        {
                            // wait 1 sec
                            Thread.sleep(1000);
                        }
                        catch (Exception ex)
                        {
                           // Do nothing here
                        }
                    }
                }                
            } // end if            

            if( cleanRestart )
            {
                try
                {
                    // Just open an output stream and close it to create the file.
                    new FileOutputStream( "clean_restart_file", true ).close();
                } // end try
                catch( Exception ex )
                {
                    logMessage(
                        null,
                        "Could not wrire clean restart file",
                        ex,
                        2 );
                } // end catch
            } // end if

            // clean up start_timestamp file
            new File( "start_timestamp" ).delete();

            // free container from running
            if( !m_isLSD )
            {
                m_containerRunningLockFile.unlock();                
            } // end if
            
            // notify other threads (including JVM shutdown thread) that it is time to shutdown.
            synchronized( m_containerExitCode )
            {
               // set exit code
               m_containerExitCode.setExitCode( new Integer( exitCode ) );               
               m_containerExitCode.exit(true);          
               
               m_containerExitCode.notifyAll();
            } // end synchronized
        } // end finally
    } // end shutdown( int, boolean )
   
    //=========================================================================================
    /**
     * Add global component support through the connector.
     */
    void addGlobalComponentSupport( String globalID, String instanceID, IGlobalComponentListener globalComponentListener )
        throws Exception
    {
        if (m_isClosing)
        {
            return;
        }
        
        m_connector.addGlobalComponentSupport (globalID, instanceID, globalComponentListener);
    } // end addGlobalComponentSupport( String, String, IGlobalComponentListener )
    
    //=========================================================================================

    /**
     * Remove global component support through the connector.
     */
    void removeGlobalComponentSupport( String globalID, String instanceID )
    {
        this.m_connector.removeGlobalComponentSupport( globalID, instanceID );
    } // end removeGlobalComponentSupport( String, String )
    
    //=========================================================================================
    void setLocalDS(IFrameworkComponent ds)
    {
        this.m_directory.setLocalDS((DSComponent)ds);        
    } // end setLocalDS( IFrameworkComponent )
    
    //=========================================================================================
    void addSharedClassname( String classname )
    {
        synchronized (m_sharedClasses)
        {
            m_sharedClasses.add (classname);
        }
    } // end addSharedClassname( String )
    
    //=========================================================================================
    Timer getTimer()
    {
        return m_timer;
    }

    /************************** Component Loading and Unloading **************************/

    /**
     * Create and initialize a particular component, then start it if requested. The Agent is
     * never started here, and neither is any component while the container is a passive
     * fault tolerant container.
     *
     * @param   id           Runtime ID
     * @param   configID     Configuration set
     * @param   start        Whether to start this component following initialization or not
     * @param   traceMask    Component-specific performance and runtime error trace
     * @param   frameworkOnly if true don't load the component if it's not a framework component
     * @return  MBean holding the component, or null if none was created
     * @throws  Exception    Any error
     */
    final Object loadComponent(String id, String configID, boolean start, int traceMask, boolean frameworkOnly) throws Exception
    {
        // Loads and unloads coordinate on the static container delegate. Both hold its monitor for
        // the whole call and use wait/notifyAll on the same object, so at most one load or unload
        // is in progress at a time.
        synchronized(m_containerDelegate)
        {
            // This rechecks after every wakeup, because notifyAll wakes loaders and unloaders
            // alike. The closing test is reached only when another load or unload is busy; an idle
            // container proceeds with the load.
            while (m_isLoading || m_isUnloading)
            {
                if (m_isClosing)
                    throw new IllegalStateException("Cannot load component [" + id + "] while shutdown is occuring");
                
                // Waiting releases the monitor, so the operation in progress can finish and clear
                // its flag.
                m_containerDelegate.wait();
            }

            m_isLoading = true;
            IComponent component = null;
            AbstractMBean mBean = null;
            try
            {
                boolean isFrameworkComponent;
                try
                {
                    // Create the MBean using the IComponent
                    mBean = internalLoadComponent(id, configID, traceMask, frameworkOnly);
                    // A null MBean means nothing was created. The finally block still clears the
                    // loading flag and wakes waiters.
                    if (mBean == null)
                        return null;

                    // Get the component and check if it's a framework component
                    component = mBean.getManagedComponent();
                    isFrameworkComponent = component instanceof IFrameworkComponent;
        
                    // If the Agent is booted, send the Agent a component load notification
                    if (m_isBooted)
                    {
                        Integer lastErrorLevel = null;
                        String lastError = null;

                        // The ID is replaced by the global ID here. The later AGENT test and
                        // startComponent both see the global ID.
                        if (component instanceof IGlobalFrameworkComponent)
                            id = ((IGlobalFrameworkComponent)component).getGlobalID();

                        lastError = (String)mBean.getAttribute("LastError");
                        lastErrorLevel = (Integer)mBean.getAttribute("LastErrorLevel");
                        // The Agent manager's load notification is suppressed only while "AGENT
                        // MANAGER" is in the reload list. Every other ID always notifies once the
                        // container is booted.
                        boolean sendNotification = !id.equals("AGENT MANAGER");
                        if (sendNotification == false)
                        {
                            synchronized(m_reloadingIDs)
                            {
                                if(m_reloadingIDs.contains("AGENT MANAGER") == false)
                                {
                                    sendNotification = true;
                                }
                            }
                        }

                        if (sendNotification) 
                        {
                            m_agent.sendComponentLoadNotification(id, configID, lastError, lastErrorLevel);
                        }
                    }
                    
                }
                catch(OutOfMemoryError e)
                {
                    logMessage(null, "Failed to load ID=" + id + " due to insufficient memory...", e, 1);
                    throw e;
                }
                catch(Throwable e)
                {
                    // Every Throwable is logged once, then rethrown unchanged as whichever of
                    // Exception or Error it is.
                    logMessage(null, "Failed to load ID=" + id + ", trace follows...", e, 1);

                    // Rethrow as the matching Exception or Error
                    if(e instanceof Exception)
                      throw (Exception)e;
                    else
                      throw (Error)e;
                }

                // The Agent is never started here, and a passive FT container skips the start.
                if(id.equals("AGENT"))
                    start = false;
        
                // A passive fault tolerant container loads but never starts components. A
                // container without fault tolerance support starts them as requested.
                if(m_containerFT != null && m_containerFT.isActive() == false) 
                    start = false;    
        
                if (start)
                {
                        // The start runs with the monitor still held and m_isLoading still set. An
                        // unload of this component therefore waits until start returns, unless the
                        // container is closing.
                        startComponent(id, component, isFrameworkComponent);
                }

        
                return mBean;            
            }
            finally
            {
                // If anybody was waiting for loading to be complete notify them
                m_isLoading = false;
                // notifyAll wakes both waiting loaders and waiting unloaders. This runs on every
                // exit path, including the null-MBean return and thrown errors.
                m_containerDelegate.notifyAll();
            }
        }  //synch container delegate      
    }
    
    /**
     * Start the component with the given ID. Except for the Agent and the Directory Service,
     * the thread's context ClassLoader is first set to the component's delegating loader. If the
     * Agent manager is being reloaded, the reload list is cleared and any waiters are woken.
     *
     * @param id        Component identifier
     * @param component Component to start
     * @param isFrameworkComponent True if this is a framework component
     * @throws Exception If something goes wrong
    */
    private void startComponent(String id, IComponent component, boolean isFrameworkComponent) throws Exception
    {
        try
        {
            // The Agent and the Directory Service run with the thread's existing context
            // ClassLoader. Every other ID gets the delegating loader for this container and ID.
            if (!id.equals("AGENT") && !id.equals("DIRECTORY SERVICE"))
            {
                Thread.currentThread().setContextClassLoader(ClassLoaderFactory.getDelegatingLoader(m_containerIdentity.getCanonicalName(), id));
            }
  
            // The whole reload list is cleared and every getMBean waiter is woken here, before
            // component.start() runs. Requests blocked during an Agent manager reload can
            // therefore resume while the new instance is still starting.
            if (id.equals("AGENT MANAGER"))
            {
                MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
                if (holder != null)
                {
                    synchronized(m_reloadingIDs)
                    {
                        if(m_reloadingIDs.contains(id))
                        {
                            m_reloadingIDs.clear();
                            m_reloadingIDs.notifyAll();
                        } 
                    }                   
                }
            }                                             

            component.start();
  
        }
        catch(OutOfMemoryError e)
        {
            logMessage(null, "Failed to start ID=" + id + " due to insufficient memory...", e, 1);
            throw e;
        }
        catch(Throwable e)
        {
            logMessage(null, "Failed to start ID=" + id + ", trace follows...", e, 1);

            // Rethrow as the matching Exception or Error
            if(e instanceof Exception)
              throw (Exception)e;
            else
              throw (Error)e;
        }
        finally
        {
        
            // Restore the default ClassLoader for non-framework components
            if (!isFrameworkComponent)
            {
                // Only non-framework components get the default loader back. For framework
                // components other than the Agent and the Directory Service, the delegating loader
                // set above stays on the thread.
                Thread.currentThread().setContextClassLoader(m_defaultClassLoader);
            }
        }
    }
    

    /**
     * Cleanly unload a component. If the component is not stopped, it is stopped; it is then
     * destroyed, its MBean is cleaned up and unregistered, and its notification listeners are
     * closed.
     *
     * @param   id           Component identifier
     * @throws  Exception if the component does not exist
     */
    final void unloadComponent(String id) throws Exception
    {
        synchronized(m_containerDelegate)
        {
            // An unload waits for any other unload. It also waits for a load, except while the
            // container is closing; then it proceeds even though a load is flagged.
            while (m_isUnloading || (m_isLoading && !m_isClosing))
            {
                m_containerDelegate.wait();
            }            

            m_isUnloading = true;

            try 
            {
                // Clean-up the MBean
                MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
                if (holder == null)
                    throw new MFException("Unknown ID: " + id);
        
                AbstractMBean mBean = holder.mBean;
                if (mBean == null)
                    throw new MFException("Unknown ID: " + id);
        
                // Class loader usages are removed before the component is stopped and destroyed.
                ClassLoaderFactory.removeLoaderUsages(m_containerIdentity.getCanonicalName(), id);
        
                IComponent component = mBean.getManagedComponent();
        
                // Stop the component is it is not stopped already, and 
                // we always call destroy in case the component left its resources
                // open even if it was already stopped
                if (component.getState().shortValue() != 1)
                {
                    component.stop();
                }           

                component.destroy();
        
                mBean.cleanup();
        
                m_mbeanServer.unregisterMBean(mBean.getObjectName());

                // Report the unload unless the component is the Agent manager and it is
                // currently being reloaded
                boolean logUnload = !id.equals("AGENT MANAGER");
                // This applies the same rule as the load notification. The Agent manager's unload
                // is neither logged nor reported while it is being reloaded.
                if (logUnload == false)
                {
                    synchronized(m_reloadingIDs)
                    {
                        if(m_reloadingIDs.contains("AGENT MANAGER") == false)
                        {
                            logUnload = true;
                        }
                    }
                }
                if(logUnload)
                {                
                    // Write message into the log only if a cache is not being generated
                    if (!m_generateCache)
                        logMessage(null, "Unloaded ID=" + id, 3);
    
                    // Send the Agent a component unload notification
                    if (m_isBooted && !m_isClosing)
                    {
                        m_agent.sendComponentUnloadNotification(id);
                    }
                   
                }
                // Clear out the listener table
                {
                    // Listener keys end with ":ID=" plus the component ID. For ID "B", a key
                    // ending ":ID=B" matches, but one ending ":ID=AB" does not, because the colon
                    // must come just before the "ID=".
                    String matchString = ":ID=" + id;
        
                    synchronized(m_notificationListeners)
                    {
                        Iterator iterator = m_notificationListeners.entrySet().iterator();
                        while (iterator.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            String key = (String)entry.getKey();
                            if (key.endsWith(matchString))
                            {
                                // The entry is removed through the iterator; removing it through
                                // the map during iteration would throw
                                // ConcurrentModificationException. The delegate is closed after it
                                // leaves the table.
                                iterator.remove();
                                NotificationListenerDelegate delegate = (NotificationListenerDelegate)entry.getValue();
                                delegate.close();
                            }
                        }
                    }  //end synch notification listeners                      
                }    //end local scope    

                // Clear out the holder's reference to the MBean
                holder.mBean = null;
                  
            }
            finally
            {
              // This runs in finally, so the ID is dropped from the table even when the ID was
              // unknown, or stop, destroy or unregister failed.
              m_mBeans.remove(id);
    
            // If anybody was waiting for unloading to be complete notify them
            m_isUnloading = false;
            m_containerDelegate.notifyAll();            
            }
        }  //synch container delegate      
    }


    /************************** Internal Support Methods **************************/

    /**
     * Perform a method invocation or set attribute on a local component.
     *
     * @param   target Target component
     * @param   operationName The method name
     * @param   params The parameters to the invocation
     * @param   signature The signature of the method
     * @throws Exception If something goes wrong in the local MBeanServer
     */
    Object invokeLocal(String target, String operationName, Object[] params, String[] signature) throws Exception
    {
        try
        {
            // This overload always checks that the operation is exported.
            return m_internalRequestHandler.invoke(new ObjectName(target), operationName, params, signature, true);
        }
        catch (InvocationTargetException ite)
        {
            // The component's own exception is unwrapped, so callers see it rather than the
            // reflection wrapper.
            Throwable throwable = ite.getTargetException();
            if (throwable instanceof Exception)
            {
                throw (Exception)throwable;
            }
            else
            {
                throw (Error)throwable;
            }
            
        }
    }

    /**
     * Perform a method invocation or set attribute on a local component.
     *
     * @param   target Target component
     * @param   operationName The method name
     * @param   params The parameters to the invocation
     * @param   signature The signature of the method
     * @param   checkExported Flag to control whether an exception will be thrown for non-exported methods
     * @throws Exception If something goes wrong in the local MBeanServer
     */
    Object invokeLocal(String target, String operationName, Object[] params, String[] signature, boolean checkExported) throws Exception
    {
        try
        {
            return m_internalRequestHandler.invoke(new ObjectName(target), operationName, params, signature, checkExported);
        }
        catch (InvocationTargetException ite)
        {
            Throwable throwable = ite.getTargetException();
            if (throwable instanceof Exception)
            {
                throw (Exception)throwable;
            }
            else
            {
                throw (Error)throwable;
            }
            
        }
    }

    
    /**
     * Perform a method invocation or set attribute on a remote component.
     * @param   target The target canonical name of the component
     * @param   operationName The method name
     * @param   params The parameters to the invocation
     * @param   signature The signature of the method
     * @param   timeout Timeout value
     * @param   synchronous Whether this is a RPC or a one-way invocation
     * @throws Exception    If something goes wrong in the remote MBeanServer
     */
    Object invokeRemote(String target, String operationName, Object[] params, String[] signature, long timeout, boolean synchronous) throws Exception
    {
        if (synchronous)
        {
            return m_connector.invoke("mf", target, target, operationName, params, signature, timeout);
        }
        else
        {
            long ttl = timeout;
            // One-way notifications use the connector's notification time to live. Other one-way
            // calls use the timeout as their time to live.
            if (operationName.equals("handleNotification"))
                ttl = JMSConnectorServer.NOTIFICATION_TTL;

            m_connector.invokeOneway("mf", target, target, operationName, params, signature, timeout, ttl);
            
            return null;
        }
    }

    /**
     * Obtain a component's MBean given its ID. If the component is being reloaded, this method
     * blocks until the reload is complete.
     * @param   id ID of the component
     * @return  Reference to the component's MBean, or null
     */
    AbstractMBean getMBean(String id)
    {
        // Check if the ID is in the 'reloading' table. If it is then we will
        // block here until the component is completely loaded.
        boolean logIfBlocked = false;
        // This first check only decides whether to log. The wait below rechecks the list itself,
        // so the "resumed" message may be logged without any actual wait.
        synchronized(m_reloadingIDs)
        {
            if(m_reloadingIDs.contains(id))
            {
                logIfBlocked = true;            
            }
            
        }
        if(logIfBlocked)        
        {
            logMessage(id, "Management request blocked during component reload...", 3);
        }
        
                
        synchronized(m_reloadingIDs)
        {
            // The loop rechecks after each wakeup, because the list is cleared and notified as a
            // whole. An interrupt is swallowed and the wait continues.
            while(m_reloadingIDs.contains(id))              
            {
                try 
                {
                    // Wait until we are removed from the list
                    // that means we are presumably reloaded                   
                    m_reloadingIDs.wait();
                } catch(InterruptedException e)
                {}
            }     
        }    
        if(logIfBlocked)
        {
            logMessage(id, "...request resumed after reload", 3);
        }   
        // After a reload the holder may still be missing, in which case null is returned.
        MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
        return holder == null ? null : holder.mBean;
    }

    /**
     * Obtain a component's MBean given its ID and don't block waiting for a reload to complete
     * @param   id ID of the component
     * @return  Reference to the component's MBean, or null
     */
    AbstractMBean getMBeanNonBlocking(String id)
    {
        MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
        return holder == null ? null : holder.mBean;
    }
    
    /************************** Configuration Methods **************************/

    Context getInitialContext()
    {
        return new MFContext(this, ""); 
    }

    /**
     * Register interest in the logical names of all storage names of interest, including the
     * name of this container's own configuration.
     */
    private void setupInterestInLogicalName()
    {
        
        // The container's own configuration name is always part of the set before the translations
        // are run.
        if(m_storageNames.contains(m_containerIdentity.getConfigIdentity().getName()) == false)
        {
            m_storageNames.add(m_containerIdentity.getConfigIdentity().getName());
        }
        
        Iterator storageNames;

        synchronized(m_storageNames)
        {
        
            // Iterating while holding the lock is valid even though storageToLogical also adds to
            // this set. Each name passed in is already a member, so its add is skipped and the
            // iterator stays valid. The lock is re-entrant for this thread.
            for (storageNames = m_storageNames.iterator(); storageNames.hasNext();)
            {
                // Translation stops early once the container begins closing.
                if(m_isClosing)
                    return;
                    
                storageToLogical((String)storageNames.next());
            }        
        }    
    }

    /**
     * Translate a storage name into a logical name.  The Cache is checked first, and if the
     * translation is not there, then we bring it in from the Directory Service.
     * @param   storageName The storage name
     * @return    The logical name, or null
     */
    String storageToLogical(String storageName)
    {
        String logicalName = m_configCache.storageToLogical(storageName);

        if (logicalName == null)
            logicalName = m_directory.storageToLogical(storageName);

        if (logicalName != null)
        {
            // Interest in changes is registered every time a translation is found, whether it came
            // from the cache or the Directory Service.
            m_directory.registerInterestInChanges(m_containerIdentity.getCanonicalName(), logicalName);
            synchronized(m_storageNames)
            {
                if (!m_storageNames.contains(storageName))
                    m_storageNames.add(storageName);                
            }
        }

        return logicalName;
    }

    /**
     * Check the cache for the presense of a file system configuration. If it isn't there, then
     * check the Directory Service.
     * 
     * -1 configuration found neither in the cache nor in the Directory Service
     * 0 the Directory Service lookup failed
     * 1 configuration found
     *  
     * @return   -1, 0 or 1
     * @param   path The unique resource path for the desired configuration
     */
    int checkFSConfiguration(String path)
    {
        try
        {
          // Here a closed cache is turned into a runtime failure, whereas getFSConfiguration
          // returns quietly on a closed cache.
          if (m_configCacheView.getElementByLogicalName(path) != null)
                return 1;
        } catch(CacheClosedException ex)
        {
            MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
            re.initCause(ex);
            throw re;

        }

        try
        {
            // Any Directory Service exception is reported as 0 rather than thrown, so callers can
            // tell a failed lookup from a missing configuration.
            if (m_directory.getElementByLogicalName(m_containerIdentity.getCanonicalName(), path, false) == null)
               return -1;          
        }
        catch(Exception ex)
        {
            // The configuration could not be obtained from the Directory Service
            return 0;
        }

        return 1;
    }

    /**
     * Retrieve a configuration using a file system format path. This support routine takes the
     * file system path, checks the cache (unless told to go directly to the Directory Service),
     * and otherwise obtains the configuration from the Directory Service and caches it.
     *
     * @param   logicalName   The unique resource path for the desired configuration
     * @param   alwaysFromDS  Always get the configuration directly from the Directory Service
     * @return  Element for the desired configuration
     */
    IElement getFSConfiguration(String logicalName, boolean alwaysFromDS)
    {
        IElement config = null;
      
        try
        {
          // Hit the cache if we can
          if (!alwaysFromDS)
            config = m_configCacheView.getElementByLogicalName(logicalName);

            if (config != null)
              return config;

            // Not in the cache, so go the Directory Service
            config = m_directory.getElementByLogicalName(m_containerIdentity.getCanonicalName(), logicalName);

            if (config != null)
            {
                // Set the configuration in the cache under its archive name, or under the
                // logical name if it has none
                String archiveName = config.getArchiveName();
                // The element is cached under its archive name when it has one. The logical name
                // is used only as the fallback key.
                if (archiveName == null)
                archiveName = logicalName;

                m_configCache.setElementByLogicalName(archiveName, config);

                // Trace output needs both the 0x200 bit and the 1 bit. A mask of 0x201 logs; 0x200
                // alone does not.
                if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
                    logMessage(null, "Configuration [" + config.getIdentity().getName() + "] added to cache", 7);

                return config;
            }
            else
            {
                return null;
            }
        }
        catch(VersionOutofSyncException e)
        {
            // Cache thinks its synching with the DS, but its not-it died
            logMessage(null, e, 1);
            // After the shutdown request, control falls through to the final return. It returns
            // config as it stood, possibly null.
            shutdown(8);           // The container will recache
        }
        catch(CacheException e)
        {

            // A closed cache returns the current value, null or not. Any other cache failure
            // becomes an unchecked MFRuntimeException.
            if (e instanceof CacheClosedException)
                {
                    // We are in shutdown mode, we should not log as most likely the
                    // shutdown logged the cause
                    return config;
                }
                else
                {
                    MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                    re.initCause(e);
                    throw re;
                }
            }
      return config;
    }
    
    /**
     * Retrieve a configuration using a file system format path. 
     * This support routine takes the file system path, checks the cache, etc.
     * 
     * @param   logicalName The unique resource path for the desired configuration
     * @return    Element for the desired configuration
     */
    IElement getFSConfiguration(String logicalName)
    {
        return getFSConfiguration(logicalName, false);
    }    
    
    /**
     * Retrieve a local file through the LocalFileManager.
     * @param   logicalName     The logical name of the file
     * @return  The handle to the file, or null
     */
    File getLocalFile(String logicalName) throws MFException
    {
        LogicalFile file = null;
        File blobFile = null;

        try
        {
            // A closed cache or a version conflict leaves file null, so null is returned. Other
            // cache failures are thrown as runtime exceptions.
            file = m_fileManager.localFileFromLocation(null, logicalName, false, null);
        }
        catch (CacheClosedException ex)
        {
            // Suppressed, the cache has been closed

        }
        catch (VersionOutofSyncException vos)
        {
            logMessage(null, vos, 1);
            // The shutdown request is made and the method then returns null rather than throwing.
            shutdown(8);           // The container will recache
        }
        catch (CacheException e)
        {
            MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
            re.initCause(e);
            throw re;
        }

        if (file != null)
            blobFile = new File(file.getFileName());
        return blobFile;
    }

    
    /**
     * Retrieve a local file from the given location through the LocalFileManager.
     * @param   location    The location of the file, if any
     * @param   logicalName     The logical name of the file
     * @return  The handle to the file, or null
     */
    File getLocalFile(String location, String logicalName) throws MFException
    {
        LogicalFile file = null;
        File blobFile = null;

        try
        {
            file = m_fileManager.localFileFromLocation(location, logicalName, false, null);
        }
        catch (CacheClosedException ex)
        {
            // Suppressed, the cache has been closed
        }
        catch (VersionOutofSyncException vos)
        {
            logMessage(null, vos, 1);
            shutdown(8);           // The container will recache
        }
        catch (CacheException e)
        {
            MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
            re.initCause(e);
            throw re;
        }
        
        if (file != null)
            blobFile = new File(file.getFileName());
        return blobFile;
    }

    /**
     * Return the configuration sub-directory for the given configuration and parent. If the
     * desired directory does not yet exist, it is created, and its path is returned.
     * If anything goes wrong, null is returned.
     * @param   configID The name of the configuration
     * @param   baseDir The global base directory specification
     * @return  The path of the sub-directory
     */
    String getPrivateSubDir (String configID, String baseDir)
    {
        IAttributeSet containerAttrs = m_containerConfig.getAttributes();
        String domainName = (String)containerAttrs.getAttribute("DOMAIN_NAME");
        String containerName = (String)containerAttrs.getAttribute("CONTAINER_NAME");
        IAttributeSet componentsAttrs = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");

        //Note: This more complicated than a simple search because we need both the
        //key (used in the directory name) and the value (the configuration name)
        Object[] components = componentsAttrs.getAttributes().entrySet().toArray();
        if (components != null)
        {
            for (int i = 0; i < components.length; i++)
            {
                 Map.Entry componentEntry = (Map.Entry)components[i];
                 String id = (String)componentEntry.getKey();
                 IAttributeSet compSet = (IAttributeSet)componentEntry.getValue();
                 String compId = ((Reference)compSet.getAttribute("CONFIG_REF")).getElementName();

                 if (compId.equals(configID))
                 {
                     // A separator is appended once, so "/opt/mf" and "/opt/mf/" give the same
                     // directory.
                     if (!baseDir.endsWith(File.separator))
                         baseDir += File.separator;

                     // Example: base "/opt/mf", domain "D", container "C" and component key
                     // "comp1" give "/opt/mf/D.C.comp1". The key comes from the COMPONENTS entry,
                     // not from configID.
                     String dirName = baseDir + domainName + "." + containerName + "." + id;
                     File tempDir = new File(dirName);
                     boolean madeDirs = true;

                     if (!tempDir.exists()) 
                        madeDirs = tempDir.mkdirs();

                     // If mkdirs fails, the search continues with any later entry that uses the
                     // same configuration. Null is returned when none succeeds.
                     if(madeDirs)
                     {
                        return tempDir.getAbsolutePath();
                     }
                 }
             }
        }

        return null;
    }

    /**
     * Retrieve the given configuration. First consult the cache. If it isn't in the cache, hit the
     * Directory Service.and cache the result
     *
     * @param   configID The unique ID for the desired configuration
     * @param   alwaysFromDS Always attempt to get a configuration directly from Directory Service
     * @return  Element for the desired configuration
     */
    IElement getConfiguration(String configID, boolean alwaysFromDS)
    {
        IElement config = null;

        // The loop exists only for timeout retries. Every other path returns or throws on the
        // first pass.
        while (true)
        {
            try
            {
                // Hit the cache if we can
                if (!alwaysFromDS)
                    config = m_configCacheView.getElement(configID);

                if (config != null)
                    return config;

                // Not in the cache, so go the Directory Service
                config = m_directory.getElement(m_containerIdentity.getCanonicalName(), configID);
                if (config != null)
                {
                    setElement(config);
                    if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
                        logMessage(null, "Configuration [" + config.getIdentity().getName() + "] added to cache", 7);

                    return config;
                }

                return null;
            }
            catch(VersionOutofSyncException e)
            {
                // Cache thinks its synching with the DS, but its not-it died
                logMessage(null, e, 1);
                shutdown(8);           // The container will recache
                // After the shutdown request, whatever config holds is returned, possibly null.
                return config;
            }
            catch(CacheException e)
            {
                // A closed cache is expected as we are in the midst of shutdown processing
                if (e instanceof CacheClosedException)
                {
                    return config;
                }
                else
                {
                    MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                    re.initCause(e);
                    throw re;
                }
            }
            catch (InvokeTimeoutException e)
            {
                // We don't expect a timeout to be thrown unless we are running a cache generation,
                // if that is the case then we *always* retry until the cache is generated
                if(m_generateCache && !m_isClosing)
                {
                    logMessage(null, "Timeout while obtaining configuration [" + configID + "], retry initiated", 2);
                }
                else
                {
                    throw e;
                }
            }
        }
    }
    
     /**
      * Retrieve the given configuration. First consult the cache. If it isn't in the cache, hit the
      * Directory Service.and cache the result
      *
      * @param   configID The unique ID for the desired configuration
      * @return  Element for the desired configuration
      */
    IElement getConfiguration(String configID)
    {
        return getConfiguration(configID, false);
    }
    
    /**
     * Retrieve a list of configurations. If any of them is missing from the cache, all of them
     * are obtained from the Directory Service and cached.
     *
     * @param   configIDs The array of IDs for the desired configurations
     * @return  Elements for the desired configurations
     */
    IElement[] getConfigurations(String[] configIDs)
    {
        IElement[] configs = new IElement[configIDs.length];

        while (true)
        {
            try
            {
                // Lookup is all or nothing. A single cache miss refetches every ID from the
                // Directory Service and replaces the cached results as well. An empty ID array
                // returns an empty array without any Directory Service call.
                boolean allAllreadyInCache = true;
                // Hit the cache if we can
                for (int i = 0; i < configIDs.length; i++)
                {
                    configs[i] = m_configCacheView.getElement(configIDs[i]);
                    if(configs[i] == null) {
                        allAllreadyInCache = false;
                    } 
                }

                if (!allAllreadyInCache) {
                    configs = m_directory.getElements(m_containerIdentity.getCanonicalName(), configIDs);
                    for(int i=0; i < configs.length; i++) {
                        setElement(configs[i]);
                        if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
                            logMessage(null, "Configuration [" + configs[i].getIdentity().getName() + "] added to cache", 7);
                    }
                }
            }
            catch(VersionOutofSyncException e)
            {
                // Cache thinks its synching with the DS, but its not-it died
                logMessage(null, e, 1);
                // After the shutdown request, control falls through and returns the current array
                // without retrying.
                shutdown(8);           // The container will recache
            }
            catch(CacheException e)
            {
                // A closed cache is expected as we are in the midst of shutdown processing
                if (e instanceof CacheClosedException)
                {
                    return configs;
                }
                else
                {
                    MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                    re.initCause(e);
                    throw re;
                }
            }
            catch (InvokeTimeoutException e)
            {
                // We don't expect a timeout to be thrown unless we are running a cache generation,
                // if that is the case then we *always* retry until the cache is generated
                if(m_generateCache  && !m_isClosing)
                {
                    logMessage(null, "Timeout while obtaining multiple configurations, retry initiated", 2);
                    continue;
                }
                else
                {
                    throw e;
                }
            }

            return configs;
        }
    }
    
    /**
     * Generate/re-generate the encrypted "ds.xml" file from the Directory Service boot
     * configuration. Nothing is done if the container was not started by the launcher.
     */
    public void generateDSBootFile(String dsConfigID)
    {
        // A null launcher version means the container was not started by the launcher, so no boot
        // file is written.
        if(IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            // Not started by the launcher
            return;
        }
        
        try
        {
            String dsBootContent = m_directory.exportDSBootFileString(dsConfigID);
            ContainerUtil.encryptAndStore(dsBootContent, "ds.xml", IContainer.PASSWORD);
            logMessage(null, "(Re)Generated the ds.xml file", 3);
        }
        catch (Exception e)
        {
            // Failures are logged as warnings and never propagated to the caller.
            logMessage(null, "Failed to generate the \"ds.xml\" file, trace follows...", e, 2);
        }
    }


    /************************** Directory Service Methods **************************/

    /**
     * Return the list of directories for the given parent.
     * @param   dirName The parent directory
     * @return  The set of directories
     */
    IDirIdentity[] listDirectories(String dirName)
    {
        return m_directory.listDirectories(dirName);
    }

    /**
     * Return the list of elements for the given parent.
     * @param   dirName The parent directory
     * @return The set of elements
     */
    
    IElementIdentity[] listElements(String dirName)
    {
        return m_directory.listElements(dirName);
    }

    /**
     * Return the list of elements for the given parent including payload.
     * @param   dirName The parent directory
     * @return The set of elements
     */
    IDirElement[] getAllElements(String dirName)
    {
        return m_directory.getAllElements(dirName);
    }   

    /*
     * Return the list of identities for the given parent, containing both
     * directory and element information.
     * @param dirName The desired parent directory
     * @return The set of identities
     */
    IIdentity[] listAll(String dirName)
    {
        return m_directory.listAll(dirName);
    }

    /**
     * Return the list of elements for the given parent directory. If the cache has no interest
     * in the directory yet, the elements are obtained from the Directory Service and cached.
     * @param   dirName The desired parent directory
     * @param   acceptChanges Not used
     * @return The set of elements
     */
    IElement[] getConfigurations(String dirName, Boolean acceptChanges)
    {
        IElement[] configs = null;

        while(true)
        {
            try
            {
                boolean interestInDir = m_configCacheView.getInterestInDir(dirName);
                if (interestInDir)
                {
                    configs = m_configCacheView.getAllElements(dirName);
                    // Interest recorded with no elements cached is reported as an invalid
                    // directory.
                    if  (configs == null)
                        throw new MFRuntimeException(dirName + " is invalid.");
                }
                else
                {
                    configs = m_directory.getAllElements(m_containerIdentity.getCanonicalName(), dirName);
                    // Adds the configurations into the cache
                    setElements(configs);
                    if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
                        logMessage(null, "Configurations [" + dirName + "] added to cache", 7);

                    // Only add to our interest after the elements are added into the cache
                    m_configCache.setInterestInDir(dirName);
                }
            }
            catch(VersionOutofSyncException e)
            {
                // Cache thinks its synching with the DS, but its not-it died
                logMessage(null, e, 1);
                // After the shutdown request, control falls through and returns configs, which may
                // still be null.
                shutdown(8);           // The container will recache
            }
            catch(CacheException e)
            {
                MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                re.initCause(e);
                throw re;
            }
            catch (InvokeTimeoutException e)
            {
                // We don't expect a timeout to be thrown unless we are running a cache generation,
                // if that is the case then we *always* retry until the cache is generated
                if(m_generateCache && !m_isClosing)
                {
                    logMessage(null, "Timeout while obtaining multiple configurations [" + dirName + ", retry initiated", 2);
                    continue;
                }
                else
                {
                    throw e;
                }
            }

            return configs;
        }
    }

    
    /**
     * Get the runtime configuration for the given ID and type from the runtime configuration manager.
     * @param id The id of the configuration
     * @param type The type of the configuration
     * @return The runtime configuration
     */
    IDirElement getRuntimeConfiguration(String id, String type)
    {
        return m_runtimeConfigurationManager.getRuntimeConfiguration(id, type, false);
    }

    /**
     * This is the same lookup as getRuntimeConfiguration, but passes true to the manager.
     */
    IDirElement getRuntimeConfigurationFromContainerCache(String id, String type)
    {
        return m_runtimeConfigurationManager.getRuntimeConfiguration(id, type, true);
    }

    void setRuntimeConfiguration(IDirElement config)
    {
        m_runtimeConfigurationManager.setRuntimeConfiguration(config, false);
    }

    /**
     * This is the same as setRuntimeConfiguration, but passes true to the manager.
     */
    void setRuntimeConfigurationInCacheOnly(IDirElement config)
    {
        m_runtimeConfigurationManager.setRuntimeConfiguration(config, true);
    }

    private void deleteRuntimeElement(String configID)
    {
        m_runtimeConfigurationManager.deleteRuntimeConfiguration(configID, false);
    }


    private void deleteRuntimeElementFromCacheOnly(String configID)
    {
        m_runtimeConfigurationManager.deleteRuntimeConfiguration(configID, true);
    }


    /**
     * Invoke "uniquenessCheck" one-way on a global component, passing this container's
     * canonical name and the call ID.
     */
    void makeGlobalComponentUniquenessCall(String globalComponentID, String callID) throws Exception
    {
        makeGlobalComponentUniquenessCall(globalComponentID, callID, null);
    }

    /**
     * Invoke "uniquenessCheck" one-way on a global component, passing this container's
     * canonical name and the call ID. If an instance ID is given, the call goes to that
     * instance's pseudo container.
     */
    void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID) throws Exception
    {
      try
      {
        // Without an instance ID the global component ID is itself the container ID. With one, the
        // call is addressed to that instance's pseudo container.
        String containerID = (instanceID == null) ? globalComponentID : JMSConnectorServer.getPseudoContainerID(globalComponentID, instanceID);
        String canonicalName = new CanonicalName(m_containerIdentity.getDomainName(), containerID, globalComponentID).getCanonicalName();
        m_connector.invokeOneway(
                                "mf", 
                                canonicalName, 
                                canonicalName, 
                                "uniquenessCheck", 
                                new Object[]{m_containerIdentity.getCanonicalName(), callID},     
                                new String[]{String.class.getName(),String.class.getName()},
                                0L);
      }
      catch(InvokeTimeoutException e)
      {
          // Timeouts are ignored
      }      
    }

    /**
     * Forwards to the container's log under a fixed component name. The no-argument form uses
     * null, which marks the container itself.
     */
    private final class ContainerLogger implements ILogger
    {
        String m_componentName;

        ContainerLogger()
        {
            m_componentName = null;
        }

        ContainerLogger(String componentName)
        {
            m_componentName = componentName;
        }
    
        public void logMessage(String message, int severityLevel)
        {
            ContainerImpl.this.logMessage(m_componentName, message, severityLevel);
        }

        public void logMessage(String message, Throwable error, int severityLevel)
        {
            ContainerImpl.this.logMessage(m_componentName, message, error, severityLevel);
        }        
    }

    /**
     * The order matters. The cache is sized and identity is read first. The MBean server,
     * connector, DS proxy and file manager come before the agent, and the agent is started before
     * DS hosting, security, the request handler, cache reconciliation, FT and the configured
     * components. Cache generation mode ends with a shutdown instead of startup completion.
     */
    private void bootFramework(String containerConfigID) throws Exception
    {
        // get the container configuration
        m_containerConfig  = (IDirElement)m_configCacheView.getElement(containerConfigID);

        // read the container identity from the configuration (used throughout the process)
        m_containerIdentity = new ContainerIdentity(m_containerConfig);

        // locate the container settings parameters
        IAttributeSet containerAttrs    = m_containerConfig.getAttributes();
        Boolean containerHostsDS        = (Boolean)containerAttrs.getAttribute("HOSTS_DIRECTORY_SERVICE");
        IAttributeSet cacheAttrs        = (IAttributeSet)containerAttrs.getAttribute("CACHE");
        // The CACHE attribute set is dereferenced without a check, so the container configuration
        // must carry it.
        Integer        maxDataMemory    = (Integer)cacheAttrs.getAttribute("MAXIMUM_DATA_MEMORY");
        
        // Resizes the cache before anything below reads from it.
        m_configCache.adjustSize(maxDataMemory);

        // extract the container properties
        Integer maxThreads = (Integer)containerAttrs.getAttribute("MAX_THREADS");
        // A missing setting leaves the scheduler's existing value in place. The same holds for
        // MIN_THREADS and the dispatch queue size.
        if (maxThreads != null)
        {
            m_taskScheduler.setMaxThreads(maxThreads);
        }
        
        Integer minThreads = (Integer)containerAttrs.getAttribute("MIN_THREADS");
        if (minThreads != null)
        {
            m_taskScheduler.setMinThreads(minThreads);
        }
        
        Integer queueSize = (Integer)containerAttrs.getAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE");
        if (queueSize != null)
        {
            m_notificationPublisher.setQueueSize(queueSize);
        }

        setDSPingFrequency((Integer)containerAttrs.getAttribute("DIRECTORY_SERVICE_PING_INTERVAL"));

        setSonicArchiveSearchPath((String)containerAttrs.getAttribute("ARCHIVE_SEARCH_PATH"));

        IAttributeSet ftAttrs = (IAttributeSet)containerAttrs.getAttribute("FAULT_TOLERANCE_PARAMETERS");
        // A container counts as FT only when the fault tolerance parameters exist and carry a
        // non-empty role. An empty or missing role means non-FT.
        m_isFTContainer = (ftAttrs != null);
        if (m_isFTContainer)
        {
            String ftRole = (String)ftAttrs.getAttribute("FAULT_TOLERANCE_ROLE");
            if (ftRole == null || ftRole.length() == 0)
            {
                m_isFTContainer = false;
            }
        }        
        
        // write notification about container startup
        if (m_generateCache)
        {
            String msg = (m_generateCacheUtil ? "Generating configuration cache" : "Updating configuration cache");
            logMessage(null, msg + " for container \"" + m_containerIdentity.getCanonicalName() + "\"...", 3);
        }

        logMessage(null, getConfigMessage(containerAttrs), 4);

        validateConfig(containerAttrs);

        if (!m_generateCache)
        {
            logMessage(null, "\""+m_containerIdentity.getCanonicalName()+"\" starting...", 3);
        }
        
        // some tracing to flag that dev classpaths are configured
        String devClasspath = null;
        
        devClasspath = System.getProperty("bradetec.mf.devGlobalClasspath");
        if (devClasspath != null) m_container.logMessage(null, "Using global classpath prepended with: " + devClasspath, 4);

        devClasspath = System.getProperty("bradetec.mf.devSharedLibraryClasspath");
        if (devClasspath != null) m_container.logMessage(null, "Using shared library classpaths prepended with: " + devClasspath, 4);

        devClasspath = System.getProperty("bradetec.mf.devPrivateClasspath");
        if (devClasspath != null) m_container.logMessage(null, "Using private classpaths prepended with: " + devClasspath, 4);

        // register a JVM shutdown hook so that common processes halting the container get shutdown to clean up
        // This can be disabled for testing, etc.
        if (System.getProperty("disableShutdownHook", "false").equals("false"))
        {
            // add the VM shutdown hook
            Thread shutdownHook = null;
            
            // The hook needs m_containerExitCode to be non-null by the time it runs, because it is
            // both read and locked here. A booted container shuts down through the agent with code
            // 0, otherwise with the stored exit code.
            shutdownHook = new Thread()
            {
                public void run() 
                { 
                    // If this is a VM Shutdown by an external process, then we need to
                    // perform a controlled shutdown of the container

                    if (m_isBooted == true)
                    {
                        m_agent.shutdown(0);
                    }
                    else
                    {
                        shutdown(m_containerExitCode.getExitCode());                
                    }

                    // Block the Hook until the container is ready to exit
                    synchronized (m_containerExitCode)
                    {
                        // The JVM halts only after every shutdown hook returns, so looping until
                        // exit() reports true holds the process open until the container's own
                        // shutdown has finished.
                        while (!m_containerExitCode.exit())
                        {
                            try
                            {
                                // Wait in 1 second steps to protect ourselves against a missed signal
                                m_containerExitCode.wait(1000);
                            }
                            catch (InterruptedException ie)
                            {
                                // Reset the Interrupt
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            };
            
            shutdownHook.setDaemon(true);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        
        // Fault injection: start the abort monitor if configured
        if (Integer.getInteger("bradetec.mf.qa.abort", 0).longValue() > 0)
        {
            m_abortMonitor = new Monitor();
            m_abortMonitor.start();
        }

         // create and register the MBean server
        bootMBeanServer();
        
        // load the container's connector to the DS 
        loadConnectorServer(containerAttrs);

        // create a proxy to the directory service
        m_directory = new ContainerDS(this, m_connector, m_containerIdentity, "mf");
        
        // establish the container's host
        m_hostManager = new HostManager(m_containerIdentity.getDomainName(),
                                        m_containerIdentity.getCanonicalName(),
                                        this);

        // create and load the local file manager
        m_fileManager = new LocalFileManager ( null, 
                                               m_configCache,
                                               new ContainerLogger(),
                                               m_containerIdentity.getCanonicalName() );

        String archiveName = (String)containerAttrs.getAttribute("ARCHIVE_NAME");
        if (archiveName!=null)
        {
            m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
        }
        m_fileManager.setBlobSource(m_directory);

        m_runtimeConfigurationManager = new RuntimeConfigurationManager (this,
                                                                         m_configCache, 
                                                                         m_directory);


        // fetch the trace mask parameter from the container settings
        Integer traceMask = (Integer)containerAttrs.getAttribute("TRACE_MASK");
        // No TRACE_MASK means tracing is off (mask 0).
        if (traceMask==null)
        {
            traceMask = new Integer(0);
        }

        // load the built-in container agent component
        AbstractMBean mBean = (AbstractMBean)loadComponent("AGENT",
                                                           containerConfigID,
                                                           true,
                                                           traceMask,
                                                           true);
        // m_agent is set only after loadComponent returns, and the agent is started only after
        // both fields are assigned.
        m_agent = (Agent)mBean.getManagedComponent();
        m_agentMBean = mBean;

        // now that the agent is fully loaded, start it as a framework component
        startComponent("AGENT", m_agent, true);

        // now that the agent is loaded, update the file manager's trace mask
        // setting as this can only effectively be loaded once the agent is loaded
        m_fileManager.setTraceMask ( (null != m_agent) ? m_agent.m_traceMask : 0);

        // Installed before a hosted directory service starts: its handlers' archives are sonicfs:/// URLs.
        SonicURLStreamHandlerFactoryImpl urlStreamHandlerFactory;
        urlStreamHandlerFactory = new SonicURLStreamHandlerFactoryImpl(this);
        try
        {
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error if a
            // factory is already installed, which is why Throwable is caught and boot goes on. In
            // the co-located mode flagged by m_isLSD the failure is not logged.
            URL.setURLStreamHandlerFactory(urlStreamHandlerFactory);
        }
        catch (Throwable e)
        {
            if (! m_isLSD) {
                logMessage(null, "Failed to set URLStreamHandlerFactory, trace follows...", e, 1);
            }
        }
        // The DS proxy receives the factory even when the JVM-wide registration above failed.
        m_directory.setURLStreamHandlerFactory(urlStreamHandlerFactory);

        // load and startup the directory service if appropriate
        //If FT container, do not allow Container Hosted DS
        if ((containerHostsDS!=null) && (containerHostsDS.booleanValue()==true) )
        {
            // An FT container may not host the DS. Exit code 8 reports this, and the DS is not
            // loaded.
            if (isFTContainer())
            {
                String errMessage = "Hosting DS in an FT container is not supported";
                logMessage(null, errMessage, 1);
                shutdown(8); 
            }
            else
            {
                loadDirectoryService(containerAttrs);                
            }
        }

        // enable Fine grained security
        m_agent.initFineGrainedSecurity();

        // Start HTML Adaptor if specified
        if (System.getProperty("htmlAdaptor", "false").equals("true"))
        {
            try
            {
                // Defaults to port 8082. A non-numeric value throws and is logged by the catch
                // below, like any other adaptor failure, and boot continues.
                int port = Integer.parseInt(System.getProperty("htmlAdaptor.port", "8082"));
                // Loaded reflectively through the default class loader, so the adaptor class is
                // needed only when htmlAdaptor is "true".
                Class htmlAdaptorClass = m_defaultClassLoader.loadClass("com.sun.jdmk.comm.HtmlAdaptorServer");
                Constructor constructor = htmlAdaptorClass.getConstructor(new Class[] { int.class });
                DynamicMBean htmlAdaptor = (DynamicMBean)constructor.newInstance(new Object[] { new Integer(port) });
                m_mbeanServer.registerMBean(htmlAdaptor, new ObjectName("Adaptor:name=html,port=" + port));
                htmlAdaptor.invoke("start", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
            }
            catch (Throwable t)
            {
                logMessage(null, t, 1);
            }
        }

        // Register a RequestHandler with the connector so that we can receive
        // messages from the registered endpoints
        m_externalRequestHandler = new ExternalRequestHandler();
        // The closing flag is checked only after the request handler is registered. A shutdown
        // that began during boot unwinds the rest of the sequence through
        // ShutdownInProgressException.
        m_connectorHandback = m_connector.addRequestHandler(m_externalRequestHandler);
        if (m_isClosing)
        {
            throw new ShutdownInProgressException();
        }

        // Now if we successfully booted, then we sync it up so we can validate
        // and update our local backup
        reconcileCache();

        // backup the current config cache version if no backup exists
        if (m_configCacheView.getDSBackupVersion()==null)
        {
            // The DS backup version is recorded only when the cache holds none yet. An existing
            // value is never overwritten here.
            m_configCache.setDSBackupVersion(getBackupTimestampFromDS());
        }

        // The second argument is true when the DS was reachable at startup.
        startDSMonitoringThread(m_dsPingFrequency, 
                                 (!m_dsNotInitiallyAccessible));

        // Now that everything is up and running and the DS backup is sync'd, 
        // do the FT startup handling
        if (isFTContainer() && !m_generateCache)
        {
            m_containerFT = new ContainerFT(this, m_connector);
        }

        // load any configured components
        loadAllConfiguredComponents(containerAttrs);

        // If the user requested cache generation, we shutdown and exit        
        if (m_generateCache)
        {
            String cacheDirName = null;
            cacheDirName = m_configCache.getCacheRootDirectory().getPath();
            
            try
            {
                String restartingMsg = m_generateCacheUtil ? "" : " - restarting...";

                logMessage(null,
                           "...cache "+
                           ((!m_generateCacheUtil)?"updated":"generated")+
                           " in \""+new File(cacheDirName).getCanonicalPath()+
                           "\""+restartingMsg,
                           3);
            }
            catch (IOException e)
            {
                // the message only reports where the cache is stored, so a failure is ignored
            }

            // Writes an empty marker file named configure_from_cache in the working directory,
            // only on an update run and not from the command-line utility. Append mode leaves any
            // existing file's contents alone.
            if (m_generateCache && !m_generateCacheUtil)
            {
                File configureFromCacheFile = new File("configure_from_cache");
                new FileOutputStream(configureFromCacheFile, true).close();
            }

            // if we're being called from the command line to merely generate the
            // cache, exit 0, else exit with restart
            shutdown((m_generateCacheUtil) ? 0 : 14);
        }        

        // indicate that container has started-up completely (post Agent creation and activation)
        setContainerStartupComplete();
    }


    HostManager getHostManager()
    {
        return m_hostManager;
    }

    private String getConfigMessage(IAttributeSet containerAttrs)
    {
        StringBuffer message = new StringBuffer(IContainer.NEWLINE);

        message
            .append(IContainer.NEWLINE)
            .append('\t').append(Version.getProductName()).append(IContainer.NEWLINE)
            .append('\t').append(Version.getVersionText()).append(IContainer.NEWLINE)
            .append('\t').append("Copyright (c) 2015. Example Vendor Corp.").append(IContainer.NEWLINE)
            .append('\t').append("All rights reserved.").append(IContainer.NEWLINE)
            .append(IContainer.NEWLINE)
        ;
          
        message
            .append('\t').append("Local host: ")
            .append(System.getProperty("bradetec.mf.privateHost"))
        ;
        
        if (System.getProperty("os.name") != null)
        {
            message
                .append(" (").append(System.getProperty("os.name"))
            ;
            if (System.getProperty("os.version") != null)
            {
                message
                    .append(" - ").append(System.getProperty("os.version"))
                ;
            }
        }
          
        message
            .append(')')
            .append(IContainer.NEWLINE)
        ;
          
        // Only a set, non-empty publicHost property adds the External host line.
        if (System.getProperty("bradetec.mf.publicHost", "").length() > 0)
        {
            message
                .append('\t').append("External host: ")
                .append(System.getProperty("bradetec.mf.publicHost"))
                .append(IContainer.NEWLINE)
            ;
        }

        message
            .append('\t').append("Available Processors: ")
            .append(Runtime.getRuntime().availableProcessors())
            .append(IContainer.NEWLINE)
        ;
          
        message
            .append('\t').append("Java Process ID: ")
            .append(ManagementFactory.getRuntimeMXBean().getName())
            .append(IContainer.NEWLINE)
        ;
          
        message
            .append(IContainer.NEWLINE)
            .append('\t').append(System.getProperty("java.runtime.name"))
            .append(" (build ").append(System.getProperty("java.runtime.version")).append(')')
            .append(IContainer.NEWLINE)
        ;
          
        message
            .append('\t').append(System.getProperty("java.vm.vendor"))
            .append(" (home ").append(System.getProperty("java.home"))
            .append(", version ").append(System.getProperty("java.version")).append(')')
            .append(IContainer.NEWLINE)
        ;
          
        message
            .append('\t').append(System.getProperty("java.vm.name"))
            .append(" (build ").append(System.getProperty("java.vm.version")).append(", ")
        ;
          
        String javaVMInfo = System.getProperty("java.vm.info");
        // Keeps java.vm.info up to and including its first ')'. For example "mixed mode (abc) xyz"
        // becomes "mixed mode (abc)". A ')' at index 0 leaves the string untouched.
        if (javaVMInfo.indexOf(')') > 0) 
        {
            javaVMInfo = javaVMInfo.substring(0, javaVMInfo.indexOf(')') + 1);
        }
        
        message
            .append(javaVMInfo).append(')')
            .append(IContainer.NEWLINE)
        ;

        message
            .append(IContainer.NEWLINE)
            .append('\t').append("Configured Arguments : ")
        ;
          
        String args = (String)containerAttrs.getAttribute("JVM_ARGUMENTS");
        if ((args != null) && (args.length() > 0))
        {
            message.append(containerAttrs.getAttribute("JVM_ARGUMENTS"));
        }
        else
        {
            message.append("<none>");
        }

        message.append(IContainer.NEWLINE);
          
        message.append('\t').append("Configured Properties: ");

        IAttributeSet systemProps = (IAttributeSet) containerAttrs.getAttribute("SYSTEM_PROPERTIES");
        if (systemProps == null || systemProps.getAttributes().size() <= 0)
        {
            message.append("<none>");
        }
        else
        {
            Iterator iterator = systemProps.getAttributes().entrySet().iterator();
            int i = 0;
            while (iterator.hasNext())
            {
                // Entries are separated by one space, with none before the first.
                if (i > 0) 
                {
                    message.append(" ");
                }
                    
                Map.Entry entry = (Map.Entry) iterator.next();

                String propertyName = (String)entry.getKey();
              
                message.append("-D")
                       .append(propertyName)
                       .append('=')
                ;
                      
                String propertyValue = (String)entry.getValue();
              
                if (propertyValue != null && propertyValue.length() > 0)
                {
                    // FT credential values are masked as "...". A null or empty value prints
                    // nothing after '=', for example -Dfoo="bar" -Dsonicsw.mf.ft.password=...
                    if (propertyName.equals("bradetec.mf.ft.user") ||
                        propertyName.equals("bradetec.mf.ft.password"))
                    {
                        message.append("...");
                    }
                    else
                    {
                        message.append('"').append(propertyValue).append('"');
                    }
                }
                i++;
            }
        }
          
        message.append(IContainer.NEWLINE);
      
        return message.toString();
    }
    
    private void validateConfig(IAttributeSet containerAttrs)
    {
        boolean runningAsWindowsService = false;
        boolean xrsFlagSet              = false;
        boolean utilLibEnabled          = false;

        // Padding with spaces lets " -Xrs " match at the start or end as well. For example "-Xrs
        // -Xmx1g" becomes " -Xrs -Xmx1g ", which matches. A missing value becomes " null ", which
        // does not match.
        String args = " " + containerAttrs.getAttribute("JVM_ARGUMENTS") + " ";
        xrsFlagSet = (args.indexOf(" -Xrs ") >= 0);
        
        String winsvcUtilDir = System.getProperty("bradetec.mf.winsvc.utilDir");
        utilLibEnabled = ((winsvcUtilDir != null) && (winsvcUtilDir.trim().length() > 0));
        // The property being present at all means a Windows Service launch. It counts as the util
        // library only when its value is non-blank.
        runningAsWindowsService = (winsvcUtilDir != null);

        if (runningAsWindowsService && !xrsFlagSet && !utilLibEnabled)
        {
            logMessage(null, "Container appears to have been launched as a Windows Service " +
                             "without the sonicmfUtil DLL, and -Xrs is not specified.  Container " +
                             "may terminate unexpectedly.  Use of sonicmfUtil is recommended " +
                             "(try reinstalling the Windows Service), otherwise use -Xrs.",
                             2);
        }
        
        if (xrsFlagSet && utilLibEnabled)
        {
            logMessage(null, "Container appears to have been launched as a Windows Service " +
                             "and the sonicmfUtil DLL is available.  The -Xrs flag " +
                             "is not required and should be removed.",
                             2);
        }
    }

    /**
     * Sends queued messages oldest first. It stops without dropping anything when there is no
     * agent, the connector is missing or disconnected, the agent manager is reloading, or a send
     * fails. A failed message stays at the head of the queue for the next attempt.
     */
    private void exhaustPendingLogMessageQueue()
    {
        if (m_agent == null)
        {
            return;
        }

        while (!m_pendingLogMessageQueue.isEmpty())
        {
            // Copied to a local so the null check and the isConnected call see the same connector,
            // even if the field changes meanwhile.
            JMSConnectorServer connector = m_connector;
            if (connector == null) 
            {
                return;
            }

            if (!connector.isConnected()) 
            {
                return;
            }

            synchronized(m_reloadingIDs) 
            {
                if (m_reloadingIDs.contains("AGENT MANAGER"))   
                {
                    return;
                }
            }
            
            synchronized(m_pendingLogMessageQueue)
            {              
                // Checked again under the lock because another thread may have drained the queue
                // since the loop condition was tested.
                if (m_pendingLogMessageQueue.isEmpty()) { return; }

                String timestampedMessage = (String)m_pendingLogMessageQueue.get(0);
                boolean bestEffortLogged = false;

                try
                {
                    if (m_agent.centrallyLogMessage(timestampedMessage))
                    {
                        bestEffortLogged = true;
                    }
                }
                catch (Exception e)
                {
                    // maybe don't trace in a production environment, possible loop
                    e.printStackTrace();
                }

                if (bestEffortLogged)
                {
                    m_pendingLogMessageQueue.remove(0);
                    // Goes back to the top so connectivity and the reload state are checked again
                    // before each message.
                    continue;
                }
                return; 
            }
        }
    }
    
    /**
     * Get a handle to the container's proxy to the directory service
     * @return a handle to the container's proxy to the directory service.
     */
    ContainerDS getDS()
    {
        return m_directory;
    }
    
    ContainerFT getContainerFT()
    {
        return m_containerFT;
    }
    
    boolean isFTContainer()
    {
        return m_isFTContainer;
    }
    
    Boolean getAllowFailover()
    {
        // Null for a non-FT container, where the setting does not apply.
        return isFTContainer()?new Boolean(m_allowFailover):null;
    }

    void setAllowFailover(Boolean allowFailover)
    {
        if (!isFTContainer())
        {
            throw new IllegalStateException(
                "Setting of this attribute is not supported for a non-FT container");
        }            
        // allowFailover must be non-null here. A change is applied only when it differs from the
        // current setting.
        boolean allow = allowFailover.booleanValue();
        if (allow != m_allowFailover)
        {
            // The change is logged only while FT is not active: severity 3 when reenabled, 2 when
            // disabled.
            if (!m_containerFT.isActive())
            {
                logMessage(m_containerIdentity.getContainerName(),
                    "FT container failover " + (allow?"reenabled":"disabled"),
                    allow?3:2);
            }
            m_allowFailover = allow;
        }
    }    
        
    void sendFailoverNotification()
    {
        m_agent.sendFailoverNotification();        
    }    
    
    PingThread getPingThread()
    {
        return m_containerFT.getPingThread();
    }

    /**
     * The whole teardown holds the listener map lock. It detaches from the MBean server, clears
     * the handback/filter pairs, deletes cached subscriptions, drops the map entry and then closes
     * the delegate.
     */
    void expireSubscription(NotificationListenerDelegate delegate)
    {
        synchronized (m_notificationListeners)
        {
            try
            {
                // A listener or MBean that is already gone raises an OperationsException subclass
                // in JMX, so that case is ignored and teardown continues.
                m_mbeanServer.removeNotificationListener(delegate.getObjectName(), delegate);
            }
            catch (OperationsException e)
            {
                // ignore
            }

            delegate.removeAllHandbackFilterPairs();
            deleteNotificationListenerSubscriptionsFromCache(delegate);
            m_notificationListeners.remove(delegate.getRemoteListenerKey());                
            delegate.close();
        }
        // Trace bit 0x100 gates the log, which is written after the lock is released.
        if ((m_agent.m_traceMask & Agent.TRACE_SUBSCRIPTION_EXPIRATIONS) > 0)
        {
            logMessage("AGENT",
                       "Expired management notification subcription(s) from JMX client " + 
                       m_connector.getJMXClientHostAndID(delegate.getDestination()) +" to \"" +
                       ((new CanonicalName(delegate.getObjectName().getCanonicalName())).getComponentName())+"\"",
                       7);
        }
    }    

    /**
     * Volatile so that a change made on the connector's thread is seen by other threads without
     * locking.
     */
    void setFailingOver(boolean isFailingOver)
    {
        m_isFailingOver = isFailingOver;
    }

    boolean isFailingOver()
    {
        return m_isFailingOver;
    }
    
    /**
     * Always false while generating the cache. Otherwise true unless the container's COMPONENTS
     * set has an entry for this id whose AUTO_START is explicitly false.
     */
    private boolean isAutoStartComponent(String componentId)
    {
        if (m_generateCache) return false;
         
        boolean autostart = true;
        IAttributeSet attrsOfComps = (IAttributeSet)m_containerConfig.getAttributes()
                                                                     .getAttribute("COMPONENTS");
        if (attrsOfComps==null)
        {
            return autostart;
        }

        IAttributeSet theCompAttrs = (IAttributeSet)attrsOfComps.getAttribute(componentId);
        if (theCompAttrs==null)
        {
            return autostart;
        }
        
        Boolean AutoStart = (Boolean)theCompAttrs.getAttribute("AUTO_START");

        autostart = (AutoStart==null)?true:AutoStart.booleanValue();        
        return autostart;
    }

    /** Starts all previously loaded (by boot or manually) components. */
    void startComponents()
    {
            // wait until the container has booted or is closing
        synchronized(m_containerDelegate)
        {
            // A loop rather than a single wait, so a wakeup only ends the wait once the container
            // has booted or is closing. An interrupt is printed and the wait goes on.
            while(! (m_isClosing || m_isBooted))
            {
                try
                {
                    m_containerDelegate.wait();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Closing wins over booted: once closing has begun, nothing is started, even if boot
            // finished.
            if (m_isClosing)
            {
                return;
            }
        }

            // framework components are started first, app components are collected and started afterwards
        HashMap appComponents = new HashMap();
        HashMap.Entry entry;
        Iterator   compEntryIter = m_mBeans.entrySet().iterator();
        while(compEntryIter.hasNext())
        {
            entry = (HashMap.Entry)compEntryIter.next();

            MBeanHolder holder     = (MBeanHolder)entry.getValue();
            AbstractMBean        mBean      = holder.mBean;
            IComponent           component  = mBean.getManagedComponent();
            String               id         = (String)entry.getKey();

                        if(!isAutoStartComponent(id))
                              continue;

              if(ContainerUtil.isFrameworkComponent(component.getClass()))
                            {
              try
              {
                synchronized(m_containerDelegate)
                                {
                                    // AGENT is never started here, even though it is a framework
                                    // component.
                                    if (component != null && !id.equals("AGENT"))
                                    {
                      startComponent(id, component, true);
                                    }

                    // Waiters on the delegate are woken after each component rather than once at
                    // the end, so they can see progress as it happens.
                    m_containerDelegate.notifyAll();
                                }
              }
              catch(Throwable e)
              {
                // A failure is logged and the loop goes on, so one failing component does not
                // block the rest.
                logMessage(null, "Failed to start ID=" + id + ", trace follows...", e, 2);
              }
            }
            else // collect app components for later activation
            {
              appComponents.put(id, component);
            }
        }

        // activate app components...
        Iterator appEntryIter = appComponents.entrySet().iterator();
        while(appEntryIter.hasNext())
        {
            entry = (HashMap.Entry)appEntryIter.next();

            String id = (String)entry.getKey();

                        if(!isAutoStartComponent(id))
                              continue;

            IComponent component  = (IComponent)entry.getValue();

            try
            {
                if (component != null)
                {
                    synchronized(m_containerDelegate)
                    {
                        startComponent(id, component, false);

                        m_containerDelegate.notifyAll();
                    }
                }
            }
            catch(Throwable e)
            {
                logMessage(null, "Failed to start ID=" + id + ", trace follows...", e, 2);
            }
        }
    }

    /** Stops all running (loaded and activated) components. */
    void stopComponents()
    {
        // Once closing has begun this does nothing.
        if (m_isClosing)
        {
            return;
        }

            // app components are stopped first, framework components are collected and stopped afterwards
        HashMap frameworkComponents = new HashMap();
        HashMap.Entry entry;
        Iterator   compEntryIter = m_mBeans.entrySet().iterator();
        while(compEntryIter.hasNext())
        {
            entry = (HashMap.Entry)compEntryIter.next();

            MBeanHolder holder     = (MBeanHolder)entry.getValue();
            AbstractMBean        mBean      = holder.mBean;
            IComponent           component  = mBean.getManagedComponent();
            String               id         = (String)entry.getKey();

            // Stopping runs in the reverse of start order: app components stop during the scan,
            // and framework components stop afterwards.
            if(ContainerUtil.isFrameworkComponent(component.getClass()))
            {
                // collect framework components for later deactivation
                frameworkComponents.put(id, component);
                continue;
            }

            try
            {
                synchronized(m_containerDelegate)
                {
                    component.stop();

                    m_containerDelegate.notifyAll();
                }
            }
            catch(Throwable e)
            {
                logMessage(null, "Failed to stop ID=" + id + ", trace follows...", e, 2);
            }
        }

        // deactivate framework components...
        Iterator frameworkEntryIter = frameworkComponents.entrySet().iterator();
        while(frameworkEntryIter.hasNext())
        {
            entry = (HashMap.Entry)frameworkEntryIter.next();

            String id = (String)entry.getKey();
            IComponent component  = (IComponent)entry.getValue();

            try
            {
                // As in startComponents, AGENT is left running.
                if (component != null && !id.equals("AGENT"))
                {
                    synchronized(m_containerDelegate)
                    {
                        component.stop();

                        m_containerDelegate.notifyAll();
                    }
                }
            }
            catch(Throwable e)
            {
                logMessage(null, "Failed to stop ID=" + id + ", trace follows...", e, 2);
            }
        }
    }

    /** MBean server boot. */
    private void bootMBeanServer() throws Exception
    {
        // When co-located, the container gets its own MBeanServer, named by its canonical name,
        // instead of the platform server.
        if ( m_isLSD ) {
            m_mbeanServer = MBeanServerFactory.createMBeanServer( getContainerIdentity().getCanonicalName() );
        } else {
            try {
                // ManagementFactory is looked up reflectively through the default loader. On
                // runtimes without java.lang.management, the catch below creates a private server
                // instead.
                Class managementFactoryClass = m_defaultClassLoader.loadClass("java.lang.management.ManagementFactory");
                Method getPlatformMBeanServerMethod = managementFactoryClass.getMethod( "getPlatformMBeanServer", IEmptyArray.EMPTY_CLASS_ARRAY );
                m_mbeanServer = (MBeanServer)getPlatformMBeanServerMethod.invoke( null, IEmptyArray.EMPTY_OBJECT_ARRAY );
            }
            catch ( ClassNotFoundException e ) {
                m_mbeanServer = MBeanServerFactory.createMBeanServer( getContainerIdentity().getCanonicalName() );
            }
        }
        // the server's own class is not accessible to reflection (a JDK internal), its interface is
        m_mbeanServerClass = MBeanServer.class;

        // The MLet gets the default loader's URLs but that loader's parent, so it is a sibling of
        // the default loader rather than a child. Classes it loads are defined separately.
        MLet mLet = new MLet
                ( m_defaultClassLoader.getURLs()
                        , m_defaultClassLoader.getParent() );

        m_mbeanServer.registerMBean(mLet, new ObjectName("Loader:name=Default"));
    }

    /** Called at the end of the start up process - when all agent services are up and running. */
    private final void setContainerStartupComplete()
    {
        // In signal mode a single control character goes to standard output, and it is flushed at
        // once so a reading process sees it without buffering delay.
        if (IContainer.SIGNAL_MODE)
        {
            System.out.print((char) 8);
            System.out.flush();
        }

        // The flag must be set before the notifyAll calls below. The waiters in startComponents
        // re-check it under the delegate lock, and that lock publishes the write.
        m_isBooted = true;

        logMessage(null, "...startup complete", 3);

        synchronized (m_containerDelegate)
        {
            m_containerDelegate.notifyAll();
        }

        // Threads waiting on this instance, rather than on the delegate, are released as well.
        synchronized (this)
        {
                notifyAll();
        }

        // No startup notification is sent when the container only generates the cache. Otherwise
        // it is scheduled so that this method does not wait for it.
        if (!m_generateCache)
        {
            // send the startup notification asynchronously
            Runnable notifier = new Runnable()
            {
                @Override
                public void run()
                {
                    m_agent.sendStartupNotification();
                }
            };

            m_taskScheduler.scheduleTask(notifier, false);
        }
    }

    /**
     * Loads the JMS connector.
     *
     * @param containerAttrs container attributes
     */
    private void loadConnectorServer(IAttributeSet containerAttrs) throws Exception
    {
        m_connector = new JMSConnectorServer(this);
        IAttributeSet connectionAttrs = null;

        // When only generating cache files (without the direct connection settings), the
        // central connection is used.
        if (m_generateCache && !m_generateCacheUtil)
        {
            connectionAttrs = (IAttributeSet)containerAttrs.getAttribute("CENTRAL_CONNECTION");
            if (connectionAttrs == null)
            {
                logMessage(null, "The cental connection URL is not configured; cannot generate the cache", 1);
                shutdown(9);
            }
        }
        else
        {
            connectionAttrs = (IAttributeSet)containerAttrs.getAttribute("CONNECTION");
        }

        // A non-empty MANAGEMENT_NODE requires the container name to carry a node name
        // (container@node). Otherwise the container exits with code 8.
        String managementNode
                = (String)connectionAttrs.getAttribute("MANAGEMENT_NODE");

        if
                (
                        (managementNode != null)
                                && (0 < managementNode.length())
                )
        {
            m_connector.setManagementNode( managementNode );
            m_managementNode = managementNode;
            if(m_containerIdentity.getNodeName()== null || m_containerIdentity.getNodeName().length()==0)
            {
                logMessage("AGENT", "If the Management Node is specified as part of the container connection attributes, then this container name must include the node name in which this container has been deployed. The format of the container name, in that case, must be <container>@<nodeName>", 1);
                shutdown(8);
            }
        }

        Integer requestTimeout
                = (Integer)connectionAttrs.getAttribute("REQUEST_TIMEOUT");
        // Timeouts are configured in seconds, for example 30 becomes 30000 ms. The product is an
        // int, so values must stay at or below 2147483 seconds.
        if ( null != requestTimeout ) {
        // convert seconds to milliseconds
        m_connector.setRequestTimeout( requestTimeout.intValue() * 1000 );
        }

        Integer connectTimeout
                = (Integer)connectionAttrs.getAttribute("CONNECT_TIMEOUT");
        if ( null != connectTimeout ) {
        // convert seconds to milliseconds
        m_connector.setConnectTimeout( connectTimeout.intValue() * 1000 );
        }

            Integer socketConnectTimeout
                    = (Integer)connectionAttrs.getAttribute("SOCKET_CONNECT_TIMEOUT");
            if ( null != socketConnectTimeout ) {
            // convert seconds to milliseconds
            int SOCKET_CONN_TIMEOUT_IN_MILLIS = socketConnectTimeout.intValue() * 1000;
            m_connector.setSocketConnectTimeout( SOCKET_CONN_TIMEOUT_IN_MILLIS );
            }

        // The handler is added before connect() so that it is in place as soon as the connection
        // is up.
        m_connector.addRequestHandler( m_internalRequestHandler );

        try
        {
            // remove unnecessary attributes
            Map factoryAttrs = (Map)connectionAttrs.getAttributes().clone();

            factoryAttrs.remove("MANAGEMENT_NODE");
            factoryAttrs.remove("REQUEST_TIMEOUT");
            factoryAttrs.remove("CONNECT_TIMEOUT");
                    factoryAttrs.remove("SOCKET_CONNECT_TIMEOUT");
            factoryAttrs.remove("TRY_DS_AM_BACKUPS_ON_FAILURE");

            // Direct cache generation replaces any configured URL, user and password with the
            // direct connection values.
            if (m_generateCache && m_generateCacheUtil)
            {
                factoryAttrs.put("ConnectionURLs", m_directConnectionURL);
                factoryAttrs.put("DefaultUser",    m_directConnectionUser);
                factoryAttrs.put("DefaultPassword",m_directConnectionPassword);
            }

            String connectionURLs = (String) factoryAttrs.get("ConnectionURLs");
            if (connectionURLs == null)
            {
                // Used only when no ConnectionURLs value is present at all.
                factoryAttrs.put("ConnectionURLs", "tcp://localhost:2506");
            }

            m_connector.connect(factoryAttrs, 0 /* this will be a permanent connection */);

            // validate the local routing node that we are connected to against the container's node name
            validateConnectorNodeName(m_connector.getLocalRoutingNodeName());
        }
        catch (Exception e)
        {
            // A user-already-connected error found through the linked proxy exception means
            // another process holds this identity; it exits with code 13. Every other failure
            // exits with code 9.
            if (e instanceof MFRuntimeException)
            {
                Exception linkedException = ((MFRuntimeException)e).getLinkedException();
                if (linkedException instanceof MFProxyRuntimeException)
                {
                    if (((MFProxyRuntimeException)linkedException).getActualException()
                            instanceof EUserAlreadyConnected)
                    {
                        logMessage(null, '"' + m_containerIdentity.getCanonicalName() + '"'
                                + " appears to be running elsewhere", 1);
                        shutdown(13);
                    }
                }
            }

            // a failure here means shutdown
            logMessage("AGENT", "Permanent communications failure, trace follows...", e, 1);
            shutdown(9);
        }
    }

    /**
     * Reloads a component - along with all the components that depend on it.
     * @param id id of the component to reload
     */
    private void internalReloadComponent( String id, boolean isReloadRoot )
    {
        try
        {
            MBeanHolder holder = (MBeanHolder) m_mBeans.get(id);
            if (holder == null)
            {
                throw new MFException("Unknown ID: " + id);
            }
            AbstractMBean mBean = holder.mBean;
            if (mBean == null)
            {
                throw new MFException("Unknown ID: " + id);
            }

            // Only components that export a no-argument "reload" operation can be reloaded.
            if(!mBean.isOperationExported("reload", IEmptyArray.EMPTY_STRING_ARRAY))
            {
                throw new MFException(id + " reloading is not supported");
            }

            if (isReloadRoot)
            {
                logMessage(null, "Reload ID=" + id + " initiated...", 3);
            }

            if (id.equals("AGENT MANAGER"))
            {
                logMessage(null, "Unloaded ID=" + id, 3);
            }

            try
            {
                // A fixed 1000 ms pause before unloading. An interrupt ends it early and is
                // ignored.
                Thread.sleep(1000L);
            }
            catch (InterruptedException e)
            {
                // ignored
            }

            // The MBean is read from the holder again after the pause. In-flight requests must
            // finish before its state is captured.
            mBean = holder.mBean;
            holder.waitForRequestCompletion();

            // remember the current state ==> component config element, activation state, trace level
            IComponent component  = mBean.getManagedComponent();
            String  configID = (String)mBean.getAttribute("ConfigID");
            short state      = component.getState();
            // Only states 2 and 3 cause the component to be started again after the reload.
            boolean start    = (state == 2) || (state == 3);
            int     traceMask = component.getTraceMask();

            // compute affected components i.e the component to be reloaded and the components that depend on it.
            String[] dependentIDs = ClassLoaderFactory.getDependentComponents(m_containerIdentity.getCanonicalName(), id);

            // unload affected components ...
            unloadComponent(id);

            // keep track of unloaded components (and their details)
            m_reloadingDetails.put(id, new Object[] {configID, new Boolean(start), new Integer(traceMask)});

            for (int i = 0; i < dependentIDs.length; i++)
            {
                String dependentID = dependentIDs[i];

                // strip any prefix ending with ':' from the dependent ID
                if (dependentID.indexOf(':') > 0)
                {
                    dependentID = dependentID.substring(dependentID.indexOf(':')+1);
                }

                // the same reload command may be sent again for components to be reloaded,
                // so avoid such recursion
                boolean reloadDependent = false;
                // The check and the add happen under one lock, so each dependent is reloaded at
                // most once, even when dependency paths overlap.
                synchronized (m_reloadingIDs)
                {
                    if (!m_reloadingIDs.contains(dependentID))
                    {
                        m_reloadingIDs.add(dependentID);

                        reloadDependent = true;
                    }
                }
                if (reloadDependent)
                {
                    // Failures in this recursive call are not logged; they only end that branch.
                    internalReloadComponent(dependentID, false);
                }
            }

            if (isReloadRoot)
            {
                // reload all components...
                Iterator iterator = null;

                // use a copy of the list to load / reload the components, so that loading a component
                // will not cause the reloaded component to be reloaded.
                synchronized (m_reloadingIDs)
                {
                    // Loading iterates over a snapshot, so IDs added to m_reloadingIDs while
                    // loading do not trigger further loads in this pass.
                    iterator = ((ArrayList) m_reloadingIDs.clone()).iterator();
                }
                while (iterator.hasNext())
                {
                    String reloadID = (String)iterator.next();
                    Object[] details = (Object[]) m_reloadingDetails.get(reloadID);
                    configID  = (String)  details[0];
                    start     = ((Boolean)details[1]).booleanValue();
                    traceMask = ((Integer)details[2]).intValue();

                    loadComponent(reloadID, configID, start, traceMask, false);
                }

                logMessage(null, "...reload ID=" + id + " complete", 3);
            }
        }
        catch(Throwable t)
        {
            if (isReloadRoot)
            {
                logMessage(null, "...reload ID=" + id + " failed, trace follows...", t, 1);
            }
        }
        finally
        {
            if (isReloadRoot)
            {
                // Runs whether the reload succeeded or failed. It clears the shared state and
                // wakes threads waiting on m_reloadingIDs.
                synchronized (m_reloadingIDs)
                {
                    // clear the IDs referred, after reloading all the components.
                    m_reloadingIDs.clear();
                    m_reloadingDetails.clear();

                    m_reloadingIDs.notifyAll();
                }
            }
        }
    }

    /**
     * When the container connects either to the local broker on which the Active DS is running or to any of the other
     * brokers, we can validate the node name that the connector returns with what the container that has booted expects
     * its identity to be. On a mismatch the container is shut down.
     *
     * @param localRoutingNode - the node name of the local routing node that the connector has connected to.
     */
    private void validateConnectorNodeName(String localRoutingNode)
    {
        String containerNodeName = null;
        if (m_containerIdentity != null)
        {
            containerNodeName = m_containerIdentity.getNodeName();
        }

        // if we are NOT being used with the cache generation functionality, we can do this check, otherwise
        // skip this check
        if (!m_generateCache
                && (containerNodeName != null && containerNodeName.length() > 0)
                && (localRoutingNode != null && !localRoutingNode.equals(containerNodeName)))
        {
            String msg = "The container node name [" + containerNodeName
                    + "] does not match the local management broker node name [" + localRoutingNode
                    + "]. Check the container configuration reflects the URL(s) of the local management broker(s).";
            logMessage(null, msg, 1);
            shutdown(8);
        }

        // In direct cache generation the routing node must equal the MANAGEMENT_NODE value. If
        // none was configured, any non-null routing node fails this check.
        if (m_generateCache && m_generateCacheUtil)
        {
            if ((containerNodeName != null && containerNodeName.length() > 0)
                  && (localRoutingNode != null && !localRoutingNode.equals(m_managementNode)))
            {
                String msg = "A management node must be specified in the containers configuration. Modify and regenerate the container's XML boot or file (or edit the container INI file)";
                logMessage(null, msg, 1);
                shutdown(8);
            }
        }
    }

    /**
     * Loads the DirectoryService component if it is configured for this container.
     */
    private void loadDirectoryService( IAttributeSet containerAttrs ) throws Exception
    {
       IAttributeSet componentsAttrs
          = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");

       // Works on a snapshot array. Closing is checked on each pass, and
       // ShutdownInProgressException breaks out of the boot sequence.
       Object components[]
          = componentsAttrs.getAttributes().entrySet().toArray();

       Map.Entry componentEntry;
       for ( int i = 0; i < components.length; i++ ) {
          if ( m_isClosing ) {
             throw new ShutdownInProgressException();
          }

          componentEntry = (Map.Entry)components[i];
          String id = (String)componentEntry.getKey();
          if ( id.equals( "DIRECTORY SERVICE" ) ) {
             loadConfiguredComponent
                ( id
                   , (IAttributeSet)componentEntry.getValue()
                   , false
                   , true );
             // Only the first "DIRECTORY SERVICE" entry is loaded.
             break;
          }
       }
    }

    /**
     * Does this throwable (or one of its nested throwables)
     * have an InvokeTimeoutException?
     */
    private boolean containsTimeout(Throwable t)
    {
        // Follows linked exceptions only through MFException and MFRuntimeException; any other
        // type ends the search with false.
        while (null != t)
        {
            if (t instanceof InvokeTimeoutException)
            {
                return true;
            }

            if (t instanceof MFException)
            {
                t = ((MFException)t).getLinkedException();
            }
            else if (t instanceof MFRuntimeException)
            {
                t = ((MFRuntimeException)t).getLinkedException();
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    void cacheFileIfNeeded(String dsAbsolutePath, boolean silentFailure, boolean reconcileCache) throws Exception
    {
        // re-generate the cache as needed
        if (reconcileCache)
        {
            reconcileCache();
        }

        // The path must either carry the "sonicfs:///" prefix or start with '/'.
        if (!dsAbsolutePath.startsWith("sonicfs:///"))
        {
            if (!dsAbsolutePath.startsWith("/"))
            {
                throw new MFException ("\"" + dsAbsolutePath + "\" is malformed - must be prefixed with \" " +
                                    "sonicfs:///" + "\" or with '/'");
            }
            else
            {
                // The path already starts with "/", so the prefix is added without its trailing "/".
                dsAbsolutePath = "sonicfs:///".substring(0,
                       "sonicfs:///".length() - 1) + dsAbsolutePath;
            }
        }

        File localFile = getLocalFile(dsAbsolutePath);

        if (localFile == null && !silentFailure)
        {
            throw new MFException("\"" + dsAbsolutePath + "\" was not found");
        }
    }



    /**
     * Missing archives are logged at level 2 and do not stop the loop.
     */
    void cacheAllArchivesIfNeeded() throws Exception
    {
            reconcileCache();

            ArrayList archiveList = getAllArchiveNames();
            for (int i = 0; i < archiveList.size(); i++)
            {
                if (m_fileManager.getLocalFile(m_sonicArchiveSearchPath, (String)archiveList.get(i)) == null)
                {
                    logMessage(null, "Could not download archive file \" " + archiveList.get(i) + "\"", 2);
                }
            }
    }

    /**
     * Every archive name gets newVersion and is prefixed with dsArchivePath. Each file is fetched
     * with silentFailure, so missing files are skipped quietly, and the cache is reconciled once
     * up front rather than once per file.
     */
    void downloadArchives(String dsArchivePath, String newVersion) throws Exception
    {
        reconcileCache();

        ArrayList archiveList = getAllArchiveNames();
        for (int i = 0; i < archiveList.size(); i++)
        {
            archiveList.set(i, replaceVersion((String)archiveList.get(i), newVersion));
        }

        for (int i = 0; i < archiveList.size(); i++)
        {
            cacheFileIfNeeded(dsArchivePath + archiveList.get(i), true, false);
        }
    }

    /**
     * This method assumes that the path contains only one version number and that the boundaries of the version
     * are of a path item of the form >/xx/<, >xx/<, >/xx< (this is generally the case anyway). This method will bomb
     * in some cases, but not in a serious way and will suit our purposes.
     *
     * @param dsArchivePath
     * @return String the archive path with a specified version replacing the current version number.
     */
    private static String replaceVersion(String dsArchivePath, String newVesion)
    {
        // Walks from the last path item toward the root and replaces the first item that starts
        // with a digit. For example, "lib/7.5/x.jar" with "8.0" gives "lib/8.0/x.jar". A file name
        // that starts with a digit would be replaced itself.
        File path = new File(dsArchivePath);
        ArrayList pathItems = new ArrayList();
        String name;
        boolean versionFound = false;
        while (path != null)
        {
            name = path.getName();
            if (!versionFound && name.length() > 0 && Character.isDigit(name.charAt(0)))
            {
                name = newVesion;
                versionFound = true;
            }
            // For an absolute path the root contributes an empty name. Joining with "/" therefore
            // restores the leading slash: "/a/1/b" gives "/a/8.0/b". The result always uses "/" as
            // separator.
            pathItems.add(0, name);

            path = path.getParentFile();
        }

        String newPath = "";
        for (int i = 0; i < pathItems.size(); i++)
        {
            newPath += pathItems.get(i);
            if (i + 1 < pathItems.size())
            {
                newPath += "/";
            }
        }

        return newPath;
    }

    /**
     * The container configuration is read again from the directory service since it could have changed
     * since its version in memory was checked.
     */
    private ArrayList getAllArchiveNames() throws Exception
    {
        ArrayList archiveList = new ArrayList();

        // The true flag here asks for a fresh copy of the configuration rather than the one held
        // in memory.
        IElement freshContainerConfig
                = getConfiguration(m_containerConfig.getIdentity().getName(), true);
        IAttributeSet containerAttrs = freshContainerConfig.getAttributes();
        // The container's own archive always comes first, followed by one entry per component that
        // names an archive.
        archiveList.add(containerAttrs.getAttribute("ARCHIVE_NAME"));

        IAttributeSet componentsAttrs
                = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");
        if (componentsAttrs == null)
        {
            return archiveList;
        }

        Object components[] = componentsAttrs.getAttributes().entrySet().toArray();

        Map.Entry componentEntry;
        for (int i = 0; i < components.length; i++)
        {
            componentEntry = (Map.Entry)components[i];

            IAttributeSet compSet = (IAttributeSet)componentEntry.getValue();

            String componentConfigID
                    = ((Reference)compSet.getAttribute("CONFIG_REF")).getElementName();

            IElement componentConfig
                    = getConfiguration(componentConfigID, true);
            IAttributeSet componentAttrs = componentConfig.getAttributes();

            String archiveName = (String)componentAttrs.getAttribute("ARCHIVE_NAME");
            if (archiveName != null)
            {
                archiveList.add(archiveName);
            }
        }
        return archiveList;
    }     // list of mbeans indexed by name of the component/agent they represent 

    
    /**
     * Inject and instantiate a component
     * 
     * @param id 							the ID to assign to the component
     * @param configID						the ID of the component's configuration
     * @param traceMask						force specific trace level (or -1 to use trace level in config)
     * @param frameworkOnly					if true will only load framework components
     * @return AbstractMBean the ComponentMBean, or null if the component was not loaded
     *
     * @exception Exception					if a problem occurs with instantiating the component
     */
    private final AbstractMBean internalLoadComponent(
    		String id, String configID, 
    		int traceMask, boolean frameworkOnly)
        throws Exception
    {
        // check that we don't already have a component with this ID in the configuration 
        if (m_mBeans.containsKey(id)) {
            throw new MFException("Component ID already exists: " + id);
        }
        
        IElement componentConfig = getConfiguration(configID);
        if (componentConfig == null) {
            throw new MFException("Configuration unavailable: " + configID);
        }
        
        boolean isFrameworkComponent = true;
        IAttributeSet componentAttrs = componentConfig.getAttributes();
        String classname = (String)componentAttrs.getAttribute("CLASSNAME");

        // for special components, use default class loader
        Class componentClass = null;
        // The agent and the directory service come from the default class loader, with no shared
        // libraries or archive lookup.
        if (id.equals("AGENT") || id.equals("DIRECTORY SERVICE"))
        {
            ClassLoader loader = m_defaultClassLoader;
            componentClass = loader.loadClass(classname);
        }
        else
        {
            // if the component has any shared libraries that were declared explicitly then download them now
            if (!createDeclaredSharedLibraries(id, componentAttrs)) {
            	// A null return means the component is not loaded, and nothing has been registered
            	// or added to m_mBeans yet.
            	return null;
            }
	            
            // if the component has any dependent components then download them now
            if (!createDependentSharedLibraries(id, componentAttrs)) {
            	return null;
            }
            
        	// locate the component's archive 
            String archiveName = (String)componentAttrs.getAttribute("ARCHIVE_NAME");
            File archiveFile = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveFile);

            // Set up the classpath for the component/agent
            String classpath = (String)componentAttrs.getAttribute("CLASSPATH");
            ArrayList classpathURLs = translateClasspath(id, classpath);
    
	        // add archive classpath
	        URL[] urls = archive.getPrivateClasspath();
	        for (int i = 0; i < urls.length; i++) {
	            classpathURLs.add(urls[i]);
	        }
	        
	        // The typed empty array makes toArray return a URL[]; if the classpath and archive
	        // give no URLs, the loader gets an empty array.
	        urls = (URL[])classpathURLs.toArray(ExpandedSonicArchive.EMPTY_URL_ARRAY);
	        
            // check whether it's a framework component
	        ClassLoader loader = createDelegatingLoader(id, urls, archive, componentConfig, true);
        	componentClass = loader.loadClass(classname);
	        isFrameworkComponent = ContainerUtil.isFrameworkComponent(componentClass);
        
	        // If we're only supposed to be loading framework components then return null
	        if (!isFrameworkComponent) {
	        	if (frameworkOnly) {
	        		// With frameworkOnly set, non-framework components are skipped and null is
	        		// returned before any instance is created.
	        		return null;
	        	}
	        	// Not a framework component - so re-load
	        	// with MFCore delegation excluded.
	            loader = createDelegatingLoader(id, urls, archive, componentConfig, false);
	        	
	        	componentClass = (Class)loader.loadClass(classname);
	        }
        }

        // Create component instance
        IComponent component = (IComponent)componentClass.newInstance();
                
        // reset ID for global components and update reference to Agent/container if necessary
        if (isFrameworkComponent) {
        
            // DS component needs container reference
            if (component instanceof DSComponent) {
                ((DSComponent) component).setContainer(this);
            }

            if (component instanceof IGlobalFrameworkComponent) {
                // A global component is kept under its global ID from here on, so the MBean and
                // the m_mBeans entry use that ID, not the one checked above.
                id = ((IGlobalFrameworkComponent) component).getGlobalID();
            } else if (id.equals("AGENT")) {
                ((Agent)component).setContainer(this);
            }
    
            if (component instanceof IEnterpriseAware) {
                IEnterpriseAware ea = (IEnterpriseAware) component;
                ea.setEnterpriseStateAccess(new IEnterpriseStateAccess() {
                        public boolean isEnterprise() {
                            // Read the field once so the null check and the call see the same
                            // connector; before one exists, components are told they are not
                            // enterprise.
                            JMSConnectorServer connector = m_connector;
                            if (null == connector) {
                                return false;
                            }
                            return connector.isConnectionEnterpriseEnabled();
                        }
                    });
            }
        }

        // Based on the value of traceMask, either use this value or set to value from config 
        if (traceMask == -1) {
            Integer extensionTraceMask = (Integer) componentAttrs.getAttribute("TRACE_MASK");
            // A traceMask of -1 takes TRACE_MASK from the config, and 0 if the attribute is
            // absent; any other value, such as 7, is used as given.
            traceMask = (extensionTraceMask == null) ? 0 : extensionTraceMask.intValue();
        }

        component.setTraceMask(new Integer(traceMask));

        // Wrap the component in an MBean
        // Both framework and non-framework components are 
        // wrapped in appropriate MBeans.
        ComponentMBean mBean = isFrameworkComponent ? 
                (ComponentMBean)new FrameworkComponentMBean(this, component, id, configID) : 
                new ComponentMBean(this, component, id, configID);
        // The MBean is registered with the server before it is put in m_mBeans, and its
        // notification subscriptions are restored after both steps.
        m_mbeanServer.registerMBean(mBean, mBean.getObjectName());        
        m_mBeans.put(id, new MBeanHolder(mBean));
        restoreNotificationSubscriptionsFromCache(mBean);

        if (!m_generateCache) {
            logMessage(null, "Loaded ID=" + id, 3);
        }
        
		return mBean;
	}

    private ClassLoader createDelegatingLoader(
        String id, URL[] urls, 
        ExpandedSonicArchive archive,
        IElement componentConfig, boolean delegateToMFcore)
    {
        ArrayList delegateLoaderNames = new ArrayList();
        if (delegateToMFcore) {
            delegateLoaderNames.add("$MFcore"); // MFcore always first
        }
        
        // add other shared libraries from archive
        String sharedLibraryNames[] = archive.getSharedLibraryNames();
        for (int i = 0; i < sharedLibraryNames.length; ++i) {
            delegateLoaderNames.add(sharedLibraryNames[i]);
        }
                  
        // add Component dependencies from archive
        String dependsOn[] = archive.getDependsOn();
        for (int i = 0; i < dependsOn.length; ++i) {
            delegateLoaderNames.add(dependsOn[i]);
        }

        // The parent is the default loader's parent, so classes from the default loader are
        // reached only through the named delegates. The order is $MFcore if asked for, then the
        // archive's shared libraries, then its dependencies.
        return ClassLoaderFactory.createDelegatingLoader(
            m_containerIdentity.getCanonicalName(), 
            id,
            urls, 
            m_defaultClassLoader.getParent(), 
            (String[])delegateLoaderNames.toArray(IEmptyArray.EMPTY_STRING_ARRAY) );
    }


	/**
	 * Returns the backup version from the directory service.
	 * 
	 * @return Long						the backup version or null if the request timed out
	 */
    private Long getBackupTimestampFromDS()
    	throws Exception
    {
	    Long timeStamp = null;
	    try {
	    	IElement dsInfoElement = m_directory.getElement( 
					m_containerIdentity.getCanonicalName(), 
					"/_MFVirtual/ds_version_info");
			if ( dsInfoElement == null ) {
				// older directory services do not support this element			
	            throw new Error("The DS is old - use a DS from a recent build.");
	        }
			
			IAttributeSet attributes = dsInfoElement.getAttributes();
			
	        timeStamp = (Long)attributes.getAttribute("BACKUP_VERSION");
	    }
	    catch (Exception e) {
            // A timeout gives a null result; other exceptions go to the caller. The Error for a
            // missing element is not an Exception, so this catch never handles it.
            if (!containsTimeout(e)) { throw e; }
        }
		return timeStamp;
	}
	

    /**
     * Starts the monitor that periodically reconciles the cache with the DS
     * and checks whether the DS is accessible.
     */
    private void startDSMonitoringThread(
        long frequency, boolean initalDSAcessibility)
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance() {
            // This counts down once per call, so a reconcile runs on every third call, after which
            // it is reset to 3.
            private int callsUntilReconcile = 3;
            private long lastTimeWeDidMaintenance = 0;
            
            public Exception doMaintenance() {
 
                // count down to the next periodic reconcile; if we subscribed
                // since the last run, postpone it by another call
                callsUntilReconcile--;

                // If a subscription happened since the last run, the reconcile that is due now is
                // put off: the count is reset to 2, so it runs two calls later. The first call
                // never does this.
                if ((lastTimeWeDidMaintenance > 0) 
                    && (m_lastTimeWeSubscribed > lastTimeWeDidMaintenance) 
                    && (callsUntilReconcile == 0)) {
                        callsUntilReconcile = 2;
                }
                
                try
                {
                    synchronized(m_dsTemporaryMonitorLock) {
                        // Avoid doing reconcile/accessibility check if temporary monitor is running
                        if (null != m_dsTemporaryMonitor) {
                            // While the temporary monitor runs, the count is held at 2, so the
                            // periodic reconcile comes on the second call after that monitor
                            // stops.
                            callsUntilReconcile = 2;
                            return null;
                        }
                    }
                    
                    // first we reconcile our cache    
                    if (callsUntilReconcile == 0) {
                        reconcileCache();
                        callsUntilReconcile = 3;
                        return null;
                    }
                    // The accessibility check is skipped on the first call and whenever a
                    // subscription happened since the last run.
                    if ((lastTimeWeDidMaintenance != 0) 
                        && (m_lastTimeWeSubscribed <= lastTimeWeDidMaintenance)) {
                        return checkDSAccessibility(m_dsMonitor);
                    }
                    
                    return null;
                }
                finally {
                    // The time is stored even after an early return or an exception, so the
                    // subscription checks always compare against the most recent call.
                    lastTimeWeDidMaintenance = System.currentTimeMillis();
                }
            }

            public void onAccessibilityChange(boolean isDSAccessible) {
                
                if (isDSAccessible) {
                    // DS is accessible again, so reconcile our cache
                    reconcileCache();
                }
                else {
                    configuringFromCache();
                }
            }
            
        };

        m_dsMonitor = new ServiceMaintainer("Configuration Change Registrar", dsMaintenance, frequency, initalDSAcessibility);
    }

    
    /**
     * Starts a temporary monitor that checks DS accessibility until a reconcile succeeds.
     */
    private void startDSTemporaryMonitoringThread()
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance() {
            public Exception doMaintenance() {
                
                ServiceMaintainer dsTmpMonitor = null;
                
                synchronized(m_dsTemporaryMonitorLock) {
                    // The temporary monitor stops itself on its first run after a successful
                    // reconcile. The reference is copied under the lock, so the check below runs
                    // without holding it.
                    if ((null != m_dsTemporaryMonitor) && m_recentReconcileSucessful) {
                        m_dsTemporaryMonitor.close();
                        m_dsTemporaryMonitor = null;
                        return null;
                    }
                    dsTmpMonitor = m_dsTemporaryMonitor;
                }
                return checkDSAccessibility(dsTmpMonitor);
            }

            public void onAccessibilityChange(boolean isDSAccessible) {
                if (isDSAccessible) {
                    // DS is accessible again, so reconcile our cache
                    reconcileCache();
                }
            }
        };

        // The check runs at half the request timeout, capped at one minute. For example, 30000 ms
        // gives 15000 ms, and 150000 ms gives 75000 ms, which is capped to 60000 ms.
        long frequency = m_connector.getRequestTimeout() / 2;
        
        final int ONE_MINUTE = 60 * 1000;
        if (frequency > ONE_MINUTE) { frequency = ONE_MINUTE; } // once per minute is enough

        // It starts out treating the DS as inaccessible.
        m_dsTemporaryMonitor = new ServiceMaintainer("Temporary DS Monitor", dsMaintenance, frequency, false);
    }
    
    /**
     * Handles the DS becoming inaccessible: shuts down when generating the cache,
     * otherwise logs (once) that configuration comes from the local cache.
     */
    private void configuringFromCache()
    {
        if (m_generateCache) {
            logMessage(null, "Directory Service unavailable, cannot generate cache", 1);
            // Without the DS the cache cannot be generated, so the container exits with status 1.
            shutdown(1);
        }
        else if ((m_dsMonitor == null || !m_dsMonitor.isAccessible()) && !m_useLocalCacheLogged) {
            // The flag is set before logging, so the message is written at most once while the
            // flag stays set.
            m_useLocalCacheLogged = true;
            // This is true only when the system property equals "true", ignoring case. A requested
            // cache start is logged at level 3, while an unavailable DS is logged at level 2.
            boolean configFromCacheRequest = Boolean.getBoolean("bradetec.mf.configureFromCache");
            String msg;
            if (configFromCacheRequest) {
                msg = "Configuring from cache"; 
            }
            else {
                msg = "Directory Service unavailable, configuration from local cache only";
            }
            logMessage(null, msg, configFromCacheRequest ? 3 : 2);
        }
    }

            
    private boolean updateConfigElements(IDirElement[] updatedElements)
        throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
    {
        Long newBackupVersion = null;
        boolean callAgain = false;
        
        ArrayList elementsToReport = new ArrayList();
        // These arrays are indexed by position in updatedElements, while reportList may leave out
        // an element. Since only the last element can be left out, the indexes still line up.
        boolean[] reportToComponent = new boolean[updatedElements.length];
        boolean[] replacement = new boolean[updatedElements.length];
		
		for ( int i = 0; i < updatedElements.length; ++i ) {

			reportToComponent[i] = true;
			replacement[i] = false;
			IDirElement currentElement = updatedElements[i];

			// enveloped elements carry flags as envelope properties
			if (currentElement instanceof IEnvelope) {
				IEnvelope envelope = (IEnvelope)currentElement;

				// elements in a DRE envelope are not reported to the component
				reportToComponent[i] = (null == envelope.getProperty("DRE"));

				// RNF means more changes have to be fetched
				if (!callAgain && (null != envelope.getProperty("RNF"))) {
					callAgain = true;
				}

				// This is a replacement element 
				replacement[i] = (null != envelope.getProperty("R") ); 
				
				// The flags are read from the envelope first; from here on, the element inside the
				// envelope is used.
				currentElement = (IDirElement)envelope.getEnvelopedElement();
			}

			// the last element may be the DS version info carrying the backup version
			if ( (i+1) == updatedElements.length 
					&& currentElement.getIdentity().getName().equals("/_MFVirtual/ds_version_info") ) {

				// special element with backup version info:			
				IAttributeSet attributes = currentElement.getAttributes();
				newBackupVersion = (Long)attributes.getAttribute("BACKUP_VERSION");
			}
			else {
				elementsToReport.add(currentElement);
			}
		}
        
		// convert array list into array
        IElement[] reportList = new IElement[ elementsToReport.size() ];
        elementsToReport.toArray( reportList );
        cacheAndReportElements(reportList, reportToComponent, replacement);
        
        // The backup version is stored only when no RNF flag asks for more changes, so it advances
        // only after the full set of changes has been fetched.
        if ((null != newBackupVersion) && !callAgain) {
            m_configCache.setDSBackupVersion(newBackupVersion);
        }
        
        // While closing, this returns false so the caller stops asking for more changes.
        return  m_isClosing ? false : callAgain;
    }	    

	/**
	 * Only one thread owns a reconcile at a time: each call claims m_designatedReconcileThread,
	 * and a thread that finds the claim taken by a later call quits without applying results. On
	 * failure the cache stays in use and a temporary monitor is restarted.
	 */
	private void reconcileCache()
    {
        boolean success = false;

        if (m_isClosing) { return; }    // Abort if shutting down

        if (m_configCache == null)
        {
            return;
        }

        // The claim takes over from any reconcile already running, so the older thread stops at
        // its next ownership check.
        synchronized (m_reconcileLock)
        {
            m_designatedReconcileThread = Thread.currentThread();
        }

		if ( (m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0)
		{        
            logMessage(null, "Reconcile local configuration cache with Directory Service...", 7);
		}

        m_recentReconcileSucessful = false;

        try
        {
            // Only the configureFromCache bypass, timeouts and MFServiceNotActiveException fall
            // back to the local cache. Version or persistence errors shut down with code 4, and
            // other errors are rethrown as Error.
            try
            {
            	// If the user asked us to bypass reconciliation and
            	// we have not yet done that bypassing, bypass!
            	//
		        if( m_skippedDSReconciliation == false &&
		        	m_configureFromCache == true )
		        {
		            // Set before throwing so the bypass happens only on the first reconcile. Later
		            // calls contact the Directory Service normally.
		            m_skippedDSReconciliation = true;
		            // The timeout exception is thrown on purpose so the timeout branch below
		            // configures from cache.
		            throw new com.bradetec.mf.comm.InvokeTimeoutException("bradetec.mf.configureFromCache is set ");
				}

                // The backup timestamp is fetched only while none is cached. Once set, it stays as
                // the baseline passed to the Directory Service.
                if (m_configCacheView.getDSBackupVersion() == null)
                {
                    m_configCache.setDSBackupVersion(
                        getBackupTimestampFromDS());
                }
				
                // Only reconciles after boot wait 1.5 seconds before contacting the Directory
                // Service.
                if (m_isBooted)
                {
                    Thread.sleep(1500);
                }

                reconcileCacheWithDS();

                // The reconcile may have been taken over during the remote calls. The taken-over
                // thread must not set up interest or mark success.
                synchronized (m_reconcileLock)
                {
                    if (m_designatedReconcileThread != Thread.currentThread())
                    {
                        return;
                    }
                }

                setupInterestInLogicalName();

                // if we're still here, we have suceesfully reconciled the cache.
                success = true;
                m_recentReconcileSucessful = true;
                m_lastTimeWeSubscribed = System.currentTimeMillis();

            } catch (VersionOutofSyncException e) {

                logMessage(null, e, 1);
                shutdown(4);

            } catch (PersistentCacheException e) {

                logMessage(null, e, 1);
                shutdown(4);

            } catch (CacheClosedException e) {

                // A closed cache during shutdown is expected, so it is neither logged nor
                // rethrown.
                if (m_isClosing)
                {
                    return; // Abort if shutting down
				}

                logMessage(null, e, 1);
				
                throw new Error(e.toString());
                
            } catch (Exception e) {

				if (m_isClosing) // Abort if shutting down
                { 
                    return; 
                }

                if (!containsTimeout(e) &&
                	!(e instanceof com.bradetec.mf.common.MFServiceNotActiveException))
                {
                	  // any other exception indicates a 'real' local error - throw up to VM
	                logMessage(null, e, 1);                	
	                throw new Error(e.toString());
                } 

				// else if it's some timeout - we continue to run based on existing cache 

                m_dsNotInitiallyAccessible = true;

                configuringFromCache();

                // Randomized wait based on the request timeout, capped at one minute.

                long frequency = m_connector.getRequestTimeout();

                if (frequency > 60000)
                {
                    frequency = 60000;
                }

                // Seeded from the container name, so a given container always draws the same
                // sequence while different containers spread out their retries.
                if (m_random == null)
                {
                    m_random = new Random(m_containerIdentity.getContainerName().hashCode());
                }

                // Gaussian around 1.0; a non-positive factor skips the wait.
                double randomScaleFactor = m_random.nextGaussian() + 1.0;
                if( randomScaleFactor > 0.0 )
                {
	                try
	                {
		                Thread.sleep((long)(randomScaleFactor * (frequency / 4)));
		            }
	                catch (InterruptedException ie)
	                {
		            }                
                }

            } // end of catch			
        }
        finally
        {
			if ( (m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0)
			{
				if (success)
				{
					logMessage(null, "...reconcile complete", 7);
				}
				else
				{
					logMessage(null, "...reconcile failed", 7);
				}
			}

			if (success)
			{
				// log once that the Directory Service is available again

				if(  m_useLocalCacheLogged == true )
                {
                    m_useLocalCacheLogged = false;
		            logMessage(null, "Directory Service available, reconciled local cache", 3);
                } 
            }      
			else
			{					
				// The old monitor is detached under the lock but closed outside it, so the close
				// never blocks other users of the lock.
				ServiceMaintainer oldTemporaryMonitor = null; 
				synchronized (m_dsTemporaryMonitorLock)
				{					
					if (m_dsTemporaryMonitor != null)
					{
						oldTemporaryMonitor = m_dsTemporaryMonitor;
						m_dsTemporaryMonitor = null;
					}
				}

				if (oldTemporaryMonitor != null)
				{
					// restarting
					oldTemporaryMonitor.close(); 
				}

				// restart monitor
				synchronized (m_dsTemporaryMonitorLock)
				{
					// Checked again because another thread may have started a monitor after the
					// old one was detached.
					if (m_dsTemporaryMonitor == null)
					{
						startDSTemporaryMonitoringThread();
					}					
				} 
			}	

            synchronized (m_reconcileLock)
            {
                // Cleared only if still owned, so a newer reconcile's claim is not erased.
                if (m_designatedReconcileThread == Thread.currentThread())
                {
                    m_designatedReconcileThread = null;
                }
            }
        }
    }    

	
	/**
	 * Repeats Directory Service reconcile calls until both the existing-element and new-element
	 * phases report no more data. Names already handled go into processedIds, which is passed to
	 * getAllIdentities on the next pass.
	 */
	private void reconcileCacheWithDS() throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
    {
        String container = m_containerIdentity.getCanonicalName();
        // Read once, so every pass sends the same baseline timestamp.
        java.lang.Long oldTimeStamp = m_configCacheView.getDSBackupVersion();

        boolean retry = false;
        boolean reconcileExistingElements = true;
        boolean reconcileNewElements = true;
        boolean reconcileLogicalMap = true;

		ArrayList processedIds = new ArrayList(); 

		IElementIdentity[] identities;

		while (reconcileExistingElements || reconcileNewElements)
		{
			if( (retry) &&
				( (m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0) )
			{
				logMessage(null, "Calling reconcileCache() again...", 7);
			}

			identities = m_configCacheView.getAllIdentities(processedIds);			

			// Separate non-DS files; exclude config ids and notification subscriptions
			ArrayList list = new ArrayList();
			ArrayList removFileIds = new ArrayList();
			
			for (int i=0; i < identities.length; i++)
			{
				IElementIdentity id = identities[i];
				String elementName = id.getName(); 
				IElement element = m_configCacheView.getElement(elementName);
				if (m_fileManager.isNonDSFile(element))
				{
					removFileIds.add(id);
				}else
				{
					// Assumes every identity has at least one name component.
					String[] parts = identities[i].getNameComponents();
					String type = identities[i].getType();
					if (!type.equals("_MF_CI_CONFIG_ID_TYPE"))				
					{
						// Runtime notification subscription elements are never sent for
						// reconciliation.
						if (!(parts[0].equals("_MFRuntime") && (parts[parts.length - 1].equals("externalNotificationSubscriptions") || parts[parts.length - 1].equals("internalNotificationSubscriptions"))))
						{
							list.add(identities[i]);
						}				
					}	
				}
			}
			
			identities = (IElementIdentity[])list.toArray(new IElementIdentity[list.size()]);

			String[] mediatorInterestDirectories = m_configCacheView.getAllInterestDirs();
			java.util.HashMap mediatorDeletedElementsMap = null;

			if (reconcileExistingElements)
			{
				mediatorDeletedElementsMap = new java.util.HashMap();
			}

			// null tells the Directory Service there are no interest directories to check, either
			// because the new-element phase is done or none exist.
			if ((!reconcileNewElements) || (mediatorInterestDirectories.length == 0))
			{
				mediatorInterestDirectories = null;
			}

			java.util.HashMap mediatorLogicalMap = null;

			// The logical map is sent until corrections are applied once. Non-DS files are removed
			// so the Directory Service does not correct paths it does not own.
			if (reconcileLogicalMap == true)
			{
				mediatorLogicalMap = m_configCacheView.getStorageToLogicalMap();

				// Remove the non-DS files from the map
				for (int i=0; i < removFileIds.size(); i++)
				{
					IElementIdentity id = (IElementIdentity)removFileIds.get(i);
					String elementName = id.getName(); 
					java.lang.Object path = mediatorLogicalMap.get(elementName);
					if (path != null)
					{
						mediatorLogicalMap.remove(elementName);
					}
				}
			}

			// never attempt to getAllIdentities or do a reconcileCache under the context of the
			// reconcileLock since the attempt time out could take a long time. 

			synchronized (m_reconcileLock)
			{
                // The ownership check runs before the remote call, which is made outside the lock
                // because it can take until a timeout.
                if (m_designatedReconcileThread != Thread.currentThread())
                {
                    return;
                }
			}

			if (m_isClosing) { return; } // Bail if shutting down
			
            if ( ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0) &&          
                    ((m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0))
            {        
                logMessage(null, "Calling reconcileCache() with " + (identities == null ? "<null>" : Integer.toString(identities.length)) + " identities, " + 
                                                                    (mediatorDeletedElementsMap == null ? "<null>" : Integer.toString(mediatorDeletedElementsMap.size())) + " deletedConfigurations, " +
                                                                    (mediatorInterestDirectories == null ? "<null>" : Integer.toString(mediatorInterestDirectories.length)) + " directories, " + 
                                                                    (mediatorLogicalMap == null ? "<null>" : Integer.toString(mediatorLogicalMap.size())) + " map entries", 7);

            }
            
            // rtn[0] holds modified elements and rtn[1] added elements, each null when that phase
            // is finished. rtn[2] is the map of logical-name corrections.
            Object[] rtn = m_directory.reconcileCache(container, com.bradetec.mf.common.Version.VERSION_INFO, oldTimeStamp, identities, mediatorDeletedElementsMap, mediatorInterestDirectories, mediatorLogicalMap);

            if ( ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0) &&          
                    ((m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0))
            {
                logMessage(null, "reconcileCache() returned " + (rtn[0] == null ? "<null>" : Integer.toString(((Object[])rtn[0]).length)) + 
                                                                " modified elements, " +
                                                                (rtn[1] == null ? "<null>" : Integer.toString(((Object[])rtn[1]).length)) + 
                                                                " added elements, " +
                                                                (rtn[2] == null ? "<null>" : Integer.toString(((HashMap)rtn[2]).size())) +
                                                                " map updates", 7);
            }
            
			if (m_isClosing) { return; } // Bail if shutting down
				
			if (!retry)
			{
				retry = true;
			}

			// never attempt to getAllIdentities or do a reconcileCache under the context of the 
			// reconcileLock since the attempt time out could take a long time. 

			synchronized (m_reconcileLock)
			{
                //////////////   
                // If a reconcileCache is already in progress, don't duplicate efforts - simply bail
                /////////////
                if (m_designatedReconcileThread != Thread.currentThread())
                {
                    return;
                }

                boolean moreElements = false;
                                    
                if (reconcileExistingElements)
                {
                    if (null == rtn[0])
                    {
                        reconcileExistingElements = false;
                    }
                    else 
                    {
                        moreElements = false;

                        //loop through retrieved elements, group by dir
                        java.util.HashMap groupByDir = com.bradetec.mf.common.config.impl.Element.groupByParentDir( (IDirElement[]) rtn[0] );

                        java.util.Iterator groupByDirIt = groupByDir.values().iterator();

                        while(groupByDirIt.hasNext())
                        {
                            ArrayList dirList = (ArrayList)groupByDirIt.next();

                            IDirElement dirs[] = new IDirElement[dirList.size()];

                            java.util.Iterator it = dirList.iterator();

                            while(it.hasNext())
                            {
                                processedIds.add(((IDirElement)it.next()).getIdentity().getName());
                            }

                            dirList.toArray(dirs);

                            // true means another reconcile pass is needed
                            if (updateConfigElements(dirs))
                            {
                                moreElements = true;
                            }
                        }

                        reconcileExistingElements = moreElements;
                    }
                }

                if (reconcileNewElements)
                {
                    if (null == rtn[1])
                    {
                        reconcileNewElements = false;
                    }
                    else if (((Object[])rtn[1]).length == 0)
                    {
                        // no new elements in this pass; ask again
                        continue;
                    }
                    else
                    {
                        moreElements = false;

                        for(int i = 0; i < ((Object[])rtn[1]).length; i++)
                        {
                            IDirElement currentElement = (IDirElement)((Object[])rtn[1])[i];
                            
                            if(currentElement instanceof IEnvelope)
                            {
                                // an RNF-flagged envelope means another pass is needed
                                IEnvelope envelope = (IEnvelope)currentElement;
                                
                                // Any RNF-flagged envelope keeps the new-element phase running.
                                // The enveloped element itself is cached like any other.
                                if(envelope.getProperty("RNF") != null)
                                {
                                    moreElements = true;
                                }
                                
                                currentElement = (IDirElement)envelope.getEnvelopedElement();
                            }
                            
                            cacheAndReportElement(currentElement, true, false);
                            processedIds.add(currentElement.getIdentity().getName());
                        }

                        reconcileNewElements = moreElements;
                    }
                }

                if (reconcileLogicalMap == true)
                {
                	m_configCacheView.applyCorrections((java.util.HashMap)rtn[2]);
                	reconcileLogicalMap = false;
                }
			}
		}
    }




	private void loadAllConfiguredComponents( com.bradetec.mf.common.config.IAttributeSet mediatorConfig )
	{
    	// Shared by every step below, so a component whose archive failed to load is skipped when
    	// components are loaded.
    	final HashSet componentsWithArchiveFailures = new HashSet();    // used to remember which components to ignore during loadConfiguredComponents
        
	    Object[] extensions = null;		
	    Object[] configuredComponents = null;
	    	    
   		// the 'EXTENSIONS' must load before 'COMPONENTS'
   		//
		com.bradetec.mf.common.config.IAttributeSet containerExtensions = 
		(com.bradetec.mf.common.config.IAttributeSet)mediatorConfig.getAttribute( "EXTENSIONS" );

   		if( containerExtensions != null )
   		{
   			extensions = containerExtensions.getAttributes().entrySet().toArray();

            loadComponentArchives(extensions, true, componentsWithArchiveFailures);              
   		}		
   		
		com.bradetec.mf.common.config.IAttributeSet containerComponents = (com.bradetec.mf.common.config.IAttributeSet)mediatorConfig.getAttribute( "COMPONENTS" );

   		if( containerComponents != null )
   		{
   			configuredComponents = containerComponents.getAttributes().entrySet().toArray();

            loadComponentArchives(configuredComponents, false, componentsWithArchiveFailures);   		
		}
   		
   		if( containerExtensions != null )
   		{
			// Each group is loaded twice, first with the flag true and then false, with all
			// extensions finishing both calls before any component.
			loadConfiguredComponents(extensions, true, true, componentsWithArchiveFailures);
			loadConfiguredComponents(extensions, true, false, componentsWithArchiveFailures);
   		}		
   		
   		if( containerComponents != null )
   		{
			loadConfiguredComponents(configuredComponents, false, true, componentsWithArchiveFailures);   		
			loadConfiguredComponents(configuredComponents, false, false, componentsWithArchiveFailures);
   		}   
   		   		
	} // end class MBeanHolder


    private class ElementChange
        implements IElementChange, Serializable
    {
        // INSTANCE ATTRIBUTES
        IBasicElement m_element;
        boolean       m_replacement;

        // SERIALIZATION
        public  ElementChange() {
        }
        /**
         * Only m_element is serialized and m_replacement is not. A deserialized change always has
         * it false, so getChangeType never returns 3 for it.
         */
        private void writeObject( ObjectOutputStream s ) throws IOException
        {
            s.writeObject(m_element);
        }
        private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
        {
            m_element = (IBasicElement)s.readObject();
        }

        
        // CONSTRUCTORS
        ElementChange( IBasicElement element, boolean replacement )
        {
            m_element     = element;
            m_replacement = replacement;
        }
        
        
        // ELEMENTCHANGE
        public IBasicElement getElement()
        {
            return m_element;
        }


        /**
         * The order of the tests sets precedence. A delta element is 1 whatever the flags say, and
         * a deleted element is 2 even when it is a replacement. Any element that is not an
         * IDeltaElement must be an IElement, or the cast throws ClassCastException.
         */
        public short getChangeType()
        {
            if ( m_element instanceof IDeltaElement )
            {
                return 1;
            }
            
            if ( ((IElement)m_element).isDeleted() )
            {
                return 2;
            }
            
            if ( m_replacement )
            {
                return 3;
            }
            
            return 0;
        }
    }

	private final class FSElementChange extends ElementChange implements IFSElementChange, Serializable
	{
		private String m_logicalPath;

        public FSElementChange()
        {
        	super();
        }

        /**
         * Writes the element, then the logical path. readObject must read them back in this same
         * order.
         */
        private void writeObject(ObjectOutputStream s) throws IOException
        {
        	s.writeObject(m_element);
        	s.writeObject(m_logicalPath);
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
        {
        	m_element = (IBasicElement)s.readObject();
        	m_logicalPath = (String)s.readObject();
        }

		/**
		 * Calls the no-argument constructor and then sets the inherited fields directly, because
		 * ElementChange has no constructor that takes all three.
		 */
		FSElementChange(String logicalPath, IBasicElement element, boolean replacement)
		{
			super();
			m_logicalPath = logicalPath;
			m_element = element;
			m_replacement = replacement;
		}

		public String getLogicalPath()
		{
			return m_logicalPath;
		}
	}

	/**
	 * Runs on every component before any is loaded. IDs whose archives fail go into
	 * componentsWithArchiveFailures, which loadConfiguredComponents then skips. Each pass checks
	 * m_isClosing so that shutdown can interrupt a long load.
	 */
	private void loadComponentArchives(Object components[], boolean isExtensions, HashSet componentsWithArchiveFailures)
	{
    	for (int i=0; i<components.length; i++)
        {
        	if (m_isClosing)
        		throw new ShutdownInProgressException();

            Map.Entry componentEntry = (Map.Entry) components[i];

            String id = (String) componentEntry.getKey();
            if (m_mBeans.containsKey(id))
            	continue;

            IAttributeSet attrs = (IAttributeSet) componentEntry.getValue();
            // Extensions and ordinary components keep their configuration reference under
            // different attribute names.
            String configID = ((Reference)attrs.getAttribute(isExtensions ? "EXTENSION_CONFIG_REF" : "CONFIG_REF")).getElementName();
            IElement componentConfig = getConfiguration(configID);

            IAttributeSet componentAttrs = componentConfig.getAttributes();
            // Dependent libraries are attempted only if the declared ones succeeded.
            // createDependentSharedLibraries relies on this, because it does not null-check
            // ARCHIVE_NAME.
            if (!createDeclaredSharedLibraries(id, componentAttrs))
            	componentsWithArchiveFailures.add(id);
            else if (!createDependentSharedLibraries(id, componentAttrs))
            	componentsWithArchiveFailures.add(id);
        }
	}

	private boolean createDeclaredSharedLibraries(String id, IAttributeSet componentAttrs)
	{
        String archiveName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");
        if (archiveName == null)
        {
        	logMessage(null, "Failed to load ID=" + id + " - archive attribute is not set", 1);
        	return false;
        }
        try
        {
        	File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
        	if (archiveDir == null)
            {
            	logMessage(null, "Failed to load ID=" + id + " - archive not found: " + archiveName, 1);
            	return false;
            }
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);
            createSharedLibraries(id, archive);
        }
		catch (Exception e)
		{
	    	// Running out of persistent space shuts the container down with code 7. The failure is
	    	// still logged and false is returned afterwards.
	    	if (e instanceof OutOfPersistentSpaceException)
			{
				// can't store archive, no purpose in running...
                logMessage(null, e.getMessage() , 1);
                shutdown(7);
			}
			logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveName + ", trace follows...", e, 1);
			return false;
		}

		return true;
	}


	private boolean createDependentSharedLibraries(String id, IAttributeSet componentAttrs)
	{
        String archiveName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");

    	String[] dependsOnSharedLibraries = null;
		try
        {
			File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
			ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);
            dependsOnSharedLibraries = archive.getDependsOn();
		}
		catch (Exception e)
		{
			logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveName + ", trace follows...", e, 1);
			return false;
		}

		for (int i=0; i<dependsOnSharedLibraries.length; i++)
        {
			try
	        {
	            // Dependencies whose names start with "$" are skipped and never resolved through
	            // the archive search path.
	            if (dependsOnSharedLibraries[i].startsWith("$"))
	                continue;

				File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, dependsOnSharedLibraries[i]);
				ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);

		        // shared libraries of dependent archives are created without a component ID
		        createSharedLibraries(null, archive);
			}
			catch (Exception e)
			{
				// The first failing dependency stops the loop. Libraries already created for
				// earlier dependencies stay registered.
				logMessage(null, "Failed to load ID=" + id + " - error while loading dependent archive " + dependsOnSharedLibraries[i] + ", trace follows...", e, 1);
				return false;
			}
		}

		return true;
	}

	private void createSharedLibraries(String id, ExpandedSonicArchive archive)
	{
        String[] libraryNames = archive.getSharedLibraryNames();
        for (int i=0; i<libraryNames.length; ++i)
        {
        	URL[] urls = archive.getSharedLibraryClasspath(libraryNames[i]);
        	// Delegate loaders use the default loader's parent as their parent, not the default
        	// loader itself.
        	ClassLoaderFactory.createDelegateLoader(m_containerIdentity.getCanonicalName(), id,
        		libraryNames[i], urls, m_defaultClassLoader.getParent());
        }
	}

    /**
     * Extensions whose EXTENSION_ACTIVE is missing are treated as inactive. Ordinary components
     * have no such check.
     */
    private void loadConfiguredComponents(Object components[], boolean isExtensions, boolean frameworkOnly, HashSet componentsWithArchiveFailures)
    {
		for (int i=0; i<components.length; i++)
        {
        	if (m_isClosing)
        		throw new ShutdownInProgressException();

            Map.Entry componentEntry = (Map.Entry) components[i];

        	if (isExtensions)
            {
            	IAttributeSet extensionAttrs = (IAttributeSet) componentEntry.getValue();
                Boolean isActive = (Boolean) extensionAttrs.getAttribute("EXTENSION_ACTIVE");
                if (isActive == null)
                	isActive = new Boolean(false);
                if (!isActive.booleanValue())
                    continue;
            }

			// skip already loaded, or with archive load errors
            String id = (String) componentEntry.getKey();
            if (m_mBeans.containsKey(id) || componentsWithArchiveFailures.contains(id))
            	continue;

			loadConfiguredComponent(id, (IAttributeSet) componentEntry.getValue(), isExtensions, frameworkOnly);
		}
	}

	/**
	 * Returns null when there is no monitor. Only the monitor thread itself pings the DS. Any
	 * other thread just wakes the monitor and returns null without knowing the result.
	 */
	private Exception checkDSAccessibility(ServiceMaintainer dsMonitor)
	{
		if (dsMonitor == null)
	        return null;

        if (Thread.currentThread() == dsMonitor)
        {
        	try
            {
            	String retValue = m_directory.ping("PONG");
	            // Any reply other than exactly "PONG", including null, counts as inaccessible.
	            if (retValue == null || !retValue.equals("PONG"))
                {
                	return new Exception("The DS is not accessible.");
                }
            }
            catch (Exception e)
            {
            	return e;
            }
        }
        else
        {
        	synchronized(dsMonitor.getLock())
            {
            	dsMonitor.getLock().notifyAll();
            }
        }

		return null;
	}

	/*
	 * Resolves each ';'-separated element of <code>classpath</code> to a URL.
	 * Elements that cannot be resolved are logged and skipped.
	 */
	private ArrayList translateClasspath(String id, String classpath) throws Exception
	{
		ArrayList urls = new ArrayList();

        LogicalFile file = null;

		if (classpath == null || classpath.length() == 0)
        	return urls;

        // StringTokenizer drops empty tokens, so "a;;b" yields two elements.
        StringTokenizer st = new StringTokenizer(classpath, ";");
		while (st.hasMoreTokens())
        {
        	String path = st.nextToken();
            file = m_fileManager.localFileFromLocation(null, path, false, null);
			if (file == null)
            {
				logMessage(null, "Unable to evaluate classpath element for " +
					"ID=" + id + ": " + path, 2);
                continue;
            }
            urls.add(file.getURL());
		}

		return urls;
	}

	/**
	 * Copies the stream into IContainer.LIBX_DIR in 512-byte chunks until read returns -1. The
	 * sync forces the bytes to disk before the chmod step runs.
	 */
	void writeLibrary(String filename, InputStream inputStream) throws IOException
	{
        File library = new File(IContainer.LIBX_DIR, filename);

		byte[] bytes = new byte[512];

        try
		{
		    FileOutputStream fos = new FileOutputStream(library);
		    while (true)
		    {
		        int numBytes = inputStream.read(bytes);
		        if (numBytes < 1)
		        	break;
			    fos.write(bytes, 0, numBytes);
		    }
			inputStream.close();
		    fos.flush();
		    fos.getFD().sync();
		    fos.close();
        }
        catch (FileNotFoundException e)
        {
        	// this could be that the lib dir is removed
        	if (!IContainer.LIBX_DIR.exists())
            {
        		logMessage(null, "Native library directory \"" + IContainer.LIBX_DIR + "\" does not exist", 1);
        		shutdown(10);
            }
        	// else something else has caused a problem
        }

		// A ":" path separator is taken to mean a Unix-like system, where the library needs the
		// owner-execute bit. A non-zero chmod exit is logged at severity 2, not thrown.
		if (System.getProperty("path.separator").equals(":"))
		{
			Process chmod = Runtime.getRuntime().exec("chmod u+x " + library.getPath());
			try
            {
				if (chmod.waitFor() != 0)
					logMessage(null, "Failed to set execute permissions for native library: " + library.getPath(), 2);
			}
			catch (InterruptedException e)
			{
				// Don't care.
			}
		}
	}

	private void writeLibraries(AttributeSet libraries) throws Exception
	{
		Iterator iterator = libraries.getAttributes().values().iterator();
		while (iterator.hasNext())
        {
        	AttributeSet libraryAttrs = (AttributeSet)iterator.next();

            String nativeLibrary = (String)libraryAttrs.getAttribute("NATIVE_LIBRARY_PATH");
            // Each native library path is handled only once for the life of this container. The
            // path is recorded before localFileFromLocation runs, so a path that fails there is
            // not retried.
            if (m_storedLibraries.contains(nativeLibrary))
            	continue;
            m_storedLibraries.add(nativeLibrary);

			m_fileManager.localFileFromLocation(null, nativeLibrary, true, null);
		}
	}

	void sendDirectedNotification(String commsType, String destination, int listenerHash, Notification notification, Object handback)
	{
		m_connector.sendDirectedNotification(commsType, destination, listenerHash, notification, handback);
	}

    /**
     * A ConfigException here is turned into an Error, so callers never see a checked exception.
     */
    private String getParentName(String elementName)
    {
    	try
        {
            return new EntityName(elementName).getParent();
        }
        catch (ConfigException e)
        {
            // should never happen
        	e.printStackTrace();
            logMessage(null, e, 1);
            throw new Error();
        }
    }

    private void reportElement(IBasicElement elementToReport, boolean replacement, String logicalName) throws CacheClosedException
    {
    	String elementName = elementToReport.getIdentity().getName();

        // Iterates over a snapshot, so components can be added or removed while a change is being
        // reported.
        Object[] entries = m_mBeans.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry) entries[i];

            // Make sure that the mbean is there.
            MBeanHolder holder = (MBeanHolder) entry.getValue();
            if (holder == null)
            	continue;
            AbstractMBean mBean = holder.mBean;
            if (mBean == null)
            	continue;

            try
            {
                if (mBean.acceptChanges(elementName, getParentName(elementName)))
                {
                    // A file request takes precedence over a logical request. When no logical name
                    // is supplied, it is derived from the storage name.
                    if (mBean.isFileRequest(elementName))
                    	mBean.handleFileChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));
                    else if (mBean.isLogicalRequest(elementName))
                    	mBean.handleElementChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));
                    else
                    	mBean.handleElementChange(new ElementChange(elementToReport, replacement));
                }
            }
            catch (Throwable t)
            {
            	// must catch everything, otherwise the following components won't get the change
                logMessage(null, "Failed to pass configuration change to component " + (String) entry.getKey() + ", trace follows... ", t, 2);
            }
        }
    }

    /**
     * Does nothing while closing or when there is no cache. Trace output needs both mask bits
     * 0x200 and 1 to be set.
     */
    private void cacheAndReportElement(IBasicElement element, boolean reportToComponent, boolean replacement) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	// no caching or reporting if shutting down or we don't have a cache
    	if (m_isClosing)
    		return;
    	if (m_configCache == null)
    		return;

        if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 &&
            (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
        	logMessage(null, "Handling configuration change [" + element.getIdentity().getName() + "]", 7);

        // The lock keeps cache updates and their reports in a single order, so components receive
        // changes in the order the cache stored them.
        synchronized (m_reportingChangeLock)
        {
        	// convert to logical
        	String logicalName = m_configCache.storageToLogical(element.getIdentity().getName());

        	// set element in cache
        	IBasicElement elementToReport = setElement(element);
            // Null means there is nothing to report, for example a version conflict on a runtime
            // directory that setElement ignored.
            if (elementToReport == null)
            	return;

            // report the change to the component
            if (!reportToComponent)
            	return;

            reportElement(elementToReport, replacement, logicalName);
        }
    }

    /**
     * Known cache exceptions are logged and rethrown. handleThrowable always throws, so the null
     * return is never reached.
     */
    private IBasicElement[] setElements(IElement[] elements) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        try
        {
        	return m_configCache.setElements(elements);
        }
        catch (VersionOutofSyncException e)
        {
        	logMessage(null, "Cache reconciliation is required: ", 3);
        	throw e;
        }
        catch (CacheClosedException e)
        {
        	logMessage(null, "Failed to set in cache element: ", e, 1);
        	throw e;
        }
        catch (PersistentCacheException e)
        {
        	logMessage(null, "Failed to set in cache element: ", e, 1);
        	throw e;
        }
        catch (Throwable t)
        {
        	// throwable, with no specific name
	        handleThrowable(t, "");
            return null;
        }
    }

    private IBasicElement setElement(IBasicElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	String elementName = element.getIdentity().getName();

    	try
        {
        	return m_configCache.setElement(element);
        }
        catch (VersionOutofSyncException e)
        {
        	// Version conflicts are ignored for elements whose first name component starts with
        	// "_" and ends with "Runtime". The change is dropped without reconciliation.
        	String rootDirectory = element.getIdentity().getNameComponents()[0];
        	if (rootDirectory.startsWith("_") && rootDirectory.endsWith("Runtime"))
		        return null;

        	logMessage(null, "Cache reconciliation is required for element: " + elementName, 3);
        	throw e;
        }
        catch (CacheClosedException e)
        {
        	// While closing, cache failures are expected, so they are rethrown without logging.
        	if (!m_isClosing)
        		logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
        	throw e;
        }
        catch (PersistentCacheException e)
        {
        	if (!m_isClosing)
        		logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
        	throw e;
        }
        catch (Throwable t)
        {
	        handleThrowable(t, elementName);
            return null;
        }
    }

	/**
	 * reportToComponent and replacement are indexed in parallel with elements and must be at least
	 * as long. The trace message names the parent of the first element only.
	 */
	private void cacheAndReportElements(IElement[] elements, boolean[] reportToComponent, boolean[] replacement) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	// no caching or reporting if we don't have a cache
    	if (m_configCache == null)
    		return;

		if (elements.length == 0)
        	return;

        if ((m_agent.m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 &&
            (m_agent.m_traceMask & Agent.TRACE_DETAIL) > 0)
        	logMessage(null, "Handling configuration changes in directory [" + getParentName(elements[0].getIdentity().getName()) + "]", 7);

        synchronized (m_reportingChangeLock)
        {
        	// set element in cache
        	IBasicElement[] elementsToReport = setElements(elements);

            // report the change to the component
            for (int i=0; i<elementsToReport.length; i++)
            {
	            if (elementsToReport[i] == null || !reportToComponent[i])
	            	continue;

	            reportElement(elementsToReport[i], replacement[i], null);
            }
        }
     }

     /**
      * Always throws. Runtime exceptions and Errors pass through unchanged. Any other Throwable
      * becomes an Error that carries only its toString text.
      */
     private void handleThrowable(Throwable t, String elementName)
     {
	     logMessage(null, "Failed to set in cache element: " + elementName, t, 1);
	     if (t instanceof RuntimeException)
	     	throw (RuntimeException)t;
	     if (t instanceof Error)
	     	throw (Error)t;
	     throw new Error(t.toString());
	}

	/**
	 * Returns true after incrementing the holder's request count, and the caller must balance it
	 * with unblockReload. While this component is reloading, the method waits in 100 ms slices on
	 * m_reloadingIDs, which releases the lock. It resumes only once no ID at all is reloading.
	 */
	private boolean blockReload(ICanonicalName target)
	{
    	synchronized(m_reloadingIDs)
        {
			MBeanHolder holder = (MBeanHolder) m_mBeans.get(target.getComponentName());

            // Someone must be trying to reload the component.
			if (m_reloadingIDs.size() > 0 && m_reloadingIDs.contains(target.getComponentName()))
			{
        		logMessage(target.getComponentName(), "Management request blocked during component reload...", 3);

				while (true)
                {
					if (m_reloadingIDs.isEmpty())
					{
                        // The holder is looked up again because the reload may have replaced or
                        // removed it. If it was removed, the method returns false.
                        holder = (MBeanHolder) m_mBeans.get(target.getComponentName());
						if (holder == null)
                        	break;

		        		logMessage(target.getComponentName(), "...request resumed after reload", 3);

						holder.incrementRequestCount();
                        return true;
					}

                    try
                    {
						m_reloadingIDs.wait(100);
					}
                    catch (InterruptedException e)
                    {
					}

					// Shutdown ends the wait and the request fails. An interrupt only shortens one
					// slice.
					if (m_isClosing)
						break;
				}

                return false;
			}

			if (holder == null)
            	return false;

			holder.incrementRequestCount();

			return true;
        }
	}

	/**
	 * Undoes the count taken in blockReload. Nothing happens if the component is no longer
	 * registered.
	 */
	private void unblockReload(ICanonicalName target)
	{
        MBeanHolder holder = (MBeanHolder) m_mBeans.get(target.getComponentName());
        if (holder == null)
        	return;

        holder.decrementRequestCount();
	}

	// used to launch containers
	ArrayList prepareCacheForActivatedContainer(String adName, String containerName, String containerID,
			String containerWorkDirDirectoryName, String cacheHostDirectoryName, String cachePassword,
			HashMap activationProps) throws Exception
	{
		return LaunchContainer.prepareCacheForActivatedContainer(m_connector, m_directory.getLocalDS(),
			new ContainerLogger(adName), m_containerIdentity.getDomainName(), containerName,
            containerID, containerWorkDirDirectoryName, cacheHostDirectoryName, cachePassword, activationProps);
	}

	/**
	 * Forwards to the static m_container, not to the enclosing instance.
	 */
	private final class Delegate implements IContainer
	{
		public boolean isBooted()
		{
			return m_container.isBooted();
		}

		public boolean isClosing()
		{
			return m_container.isClosing();
		}

		public boolean isHostingComponent(String id)
		{
			return m_container.isHostingComponent(id);
		}

		public IContainerState getContainerState()
		{
			return m_container.getContainerState();
		}

		public IContainerIdentity getContainerIdentity()
		{
			return m_container.getContainerIdentity();
		}

		public ITaskScheduler getTaskScheduler()
		{
			return m_container.getTaskScheduler();
		}

		public INotificationPublisher getNotificationPublisher()
		{
			return m_container.getNotificationPublisher();
		}

		public void addGlobalComponentSupport(String globalID, String instanceID, IGlobalComponentListener globalComponentListener) throws Exception
		{
			m_container.addGlobalComponentSupport(globalID, instanceID, globalComponentListener);
		}

		public void removeGlobalComponentSupport(String globalID, String instanceID)
		{
			m_container.removeGlobalComponentSupport(globalID, instanceID);
		}

        public void setLocalDS(IFrameworkComponent ds)
        {
            m_container.setLocalDS(ds);
        }

		public void shutdown(int exitCode)
		{
            m_container.shutdown(exitCode);
		}

		public void shutdown(int exitCode, boolean cleanRestart)
		{
            m_container.shutdown(exitCode, cleanRestart);
		}

		public void logMessage(String id, String message, int severityLevel)
		{
			m_container.logMessage(id, message, severityLevel);
		}

		public void logMessage(String id, Throwable exception, int severityLevel)
		{
			m_container.logMessage(id, exception, severityLevel);
		}

		public void logMessage(String id, String message, Throwable exception, int severityLevel)
		{
			m_container.logMessage(id, message, exception, severityLevel);
		}

		public IConnectorServer getConnectorServer()
		{
			return m_container.getConnectorServer();
		}

		public IElement getConfigurationFromDS(String configID)
		{
			// look in directory
			return m_container.m_directory.getElement(m_container.m_containerIdentity.getCanonicalName(),configID);
		}

		public ArrayList prepareCacheForActivatedContainer(String adName, String containerName, String containerID, String containerWorkDirDirectoryName, String cacheHostDirectoryName, String cachePassword, HashMap activationProps) throws Exception
		{
			return m_container.prepareCacheForActivatedContainer(adName, containerName, containerID, containerWorkDirDirectoryName, cacheHostDirectoryName, cachePassword, activationProps);
		}

		public File getCacheDirectory()
		{
			return m_container.m_configCache.getCacheRootDirectory();
		}

		public IHostManager getHostManager()
		{
			return m_container.m_hostManager;
		}
	}

    // MBEAN HOLDER
    private final class MBeanHolder
    {
        // INSTANCE ATTRIBUTES
        AbstractMBean mBean;
        private int requestCount;

        // CONSTRUCTORS
        private MBeanHolder(AbstractMBean mBean)
        {
            this.mBean = mBean; 
        }
        
        
        /**
         * Waits for pending requests to the target MBean to complete
         *
         */
        private synchronized void waitForRequestCompletion()
        {
            // Besides relying on notifyAll, this polls in 100 ms steps, so a closing container is
            // noticed within about 100 ms. On closing or interruption it returns while requests
            // may still be running.
            if (requestCount > 0)
            {
                String id = new CanonicalName(mBean.getObjectName().getCanonicalName()).getComponentName();
                logMessage(id,
                    "Reload blocked awaiting request completion...",
                    3);
                while (requestCount > 0)
                {
                    try
                    {
                        wait(100);
                        if (m_isClosing)
                        {
                            return;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                logMessage(id,
                    "...reload resumed after request completion",
                    3);
            }
        }
        
        private synchronized void incrementRequestCount()
        {
            ++requestCount;
        }

        private synchronized void decrementRequestCount()
        {
            --requestCount;
            // A negative count means more decrements than increments. Unless the container is
            // closing, this is logged and the count is reset to 0, which then wakes any waiter
            // below.
            if (requestCount < 0 && !m_isClosing)
            {
                ICanonicalName name = new CanonicalName(mBean.getObjectName().getCanonicalName());
                Error e = new Error("Negative request count");
                logMessage(name.getComponentName(),
                    "Request count error, please report the following trace to Sonic support...",
                     e,
                     1);
                requestCount = 0;
            }
            
            // Waking at zero lets a blocked reload continue without waiting out its 100 ms poll.
            if (requestCount == 0)
            {
                this.notifyAll();
            }
        }
    }


    // REQUEST HANDLERS
    // --- SUPERCLASS ---------------------------------------------------------
    abstract class RequestHandler
    {
        // METHODS
        abstract String getHandlerCommsType();
        abstract Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception;
    }


    // --- INTERNAL REQUESTS --------------------------------------------------
    private final class InternalRequestHandler
        extends RequestHandler
    {
        // CONSTRUCTORS
        private InternalRequestHandler()
        {
            super();
        }
        
        
        // REQUESTHANDLER
        public String getHandlerCommsType()
        {
            return "mf";
        }


        private Object internalInvoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean checkExported ) throws Exception
        {
            final CanonicalName canonicalName = new CanonicalName(target.getCanonicalName());
            final boolean isReloadRequest     = operationName.equals("reload") ||
                                                operationName.equals("reloadComponent");
            // Reload operations take no request count, so they never hold off another reload.
            // requestCountIncremented tells the finally block whether a count must be released.
            final boolean requestCountIncremented = isReloadRequest ? false : blockReload( canonicalName );
            try
            {
                MBeanHolder mbh = (MBeanHolder) m_mBeans.get(canonicalName.getComponentName());
                AbstractMBean mBean = null;
                if (mbh != null) {
                    mBean = mbh.mBean;
                }
                
                if ( mBean == null )
                {
                    throw new MFException(
                            "Unknown component: " +
                            target.getCanonicalName() );
                }
                
                if ( checkExported )
                {
                    boolean isExported = false;
                    
                    isExported = mBean.isOperationExported(operationName, signature);
                    
                    if ( isExported == false )
                    {
                        // build a list of the signature elements
                        String signatureString = "(";
                        
                        // For example, signature {"java.lang.String", "int"} gives
                        // "(java.lang.String,int)", and an empty signature gives "()".
                        for ( int i = 0; i < signature.length; ++i )
                        {
                            signatureString += signature[i];
                            
                            if ( i+1 < signature.length )
                            {
                                signatureString += ",";
                            }
                        }
                        
                        signatureString += ")";
                        
                        throw new MFException(
                                '(' +
                                target.getCanonicalName() +
                                ") Unknown operation: " +
                                operationName + signatureString );
                    }
                }
                
                // On a scheduler execution thread, the call runs under the user ID
                // "Administrator". The previous ID is restored in finally even if the MBean
                // throws.
                if (TaskScheduler.isExecutionThread())
                {
                    String currentUserID = TaskScheduler.getCurrentUserID();
                    ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID("Administrator");
                    
                    Object returnValue;
                    try
                    {
                        returnValue = mBean.internalInvoke(operationName, params, signature);
                    }
                    finally
                    {
                        ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(currentUserID);
                    }
                    
                    return returnValue;
                }
                else
                {
                    return mBean.internalInvoke(operationName, params, signature);
                }
            }
            finally
            {
                if (requestCountIncremented)
                {
                    unblockReload( canonicalName );
                }
            }
        }        
        
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean checkExported ) throws Exception
        {
            // Exceptions pass through unchanged. Other Throwables, such as Errors, become a plain
            // Exception whose message names the target and operation; the original is not attached
            // as cause.
            try
            {
                return internalInvoke(target, operationName, params, signature, checkExported);
            }
            catch ( Exception e ) // let our own exceptions pass through
            {
                throw e;
            }
            catch ( java.lang.Throwable t )
            {
                String errorMessage;
                errorMessage = "Invocation error in " + target + "." + operationName + ": " + t.toString();
                throw new Exception( errorMessage );
            }
        }
                
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception
        {
            // This overload skips the export check and does not wrap Errors.
            return internalInvoke( target, operationName, params, signature, false );
        }
    }


    // --- EXTERNAL REQUESTS --------------------------------------------------
    private final class ExternalRequestHandler
        extends RequestHandler
    {
        // CONSTRUCTORS
        private ExternalRequestHandler()
        {
        }
        
        
        // REQUESTHANDLER
        public String getHandlerCommsType()
        {
            return "jmx";
        }
        
        
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception
        {
            // Public requests both wait for any reload to finish and go through the permission
            // check and audit.
            return invoke( target, operationName, params, signature, true );
        }
        private Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean blockWhileReloading ) throws Exception
        {
            return invoke( target, operationName, params, signature, blockWhileReloading, true );
        }
        private Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean blockWhileReloading, boolean checkPermissions ) throws Exception {

        	final boolean isInvokeInvoke 		 = operationName.equals( "invoke" );
            // startsWith also matches setAttributes, which the audit treats the same way.
            final boolean isInvokeSetAttribute   = operationName.startsWith("setAttribute");	// also detects setAttributes
            
            //
            // INTERCEPT notification registration operations
            //
    
            if ( interceptNotificationRegistrationOperations( operationName, params ) ) {
                // the registration has been fully handled, nothing more to invoke
                return null;
            }
    
            // This point is reached only when interception did not consume the call. A fully
            // handled add or remove has already returned, skipping the permission check and audit.
            boolean isMFComponent = ( target != null && ObjectNameHelper.isMFComponentName( target ) );
            CanonicalName canonicalName = null;
    
            if ( isMFComponent ) {
            	target = ObjectNameHelper.translateGlobalObjectName( target, m_containerIdentity.getContainerName() );
            	canonicalName = new CanonicalName( target.getCanonicalName() );
    		}

    		//
    		// AUTHORIZE access right
    		//
    		
    		MBeanInfo mBeanInfo = ( target == null ? null : m_mbeanServer.getMBeanInfo(target) );
    		
            // For "invoke", params[1] is the inner operation name and params[2] its argument
            // array. The permission check and the audit use these instead of the outer call.
            String invokeOperationName = isInvokeInvoke ? (String)params[1] : operationName;
    		
    		if ( checkPermissions ) {
    			IPermissionsManager  permissionsManager = m_agent.getPermissionsManager();
    			
    			permissionsManager.managePermissionCheck(target, invokeOperationName, mBeanInfo);
    		}

            //
            // Remove the trailing parameters from addNotificationListener, only the first four are passed on
            //
            
            if ( operationName.equals( "addNotificationListener" ) && params.length > 4)
            {
                // Interception has already consumed params[4] as the subscription timeout. The
                // MBean server method takes only the first four arguments.
                String[] newSignature = new String[4];
                Object[] newParams = new Object[4];
                for (int i = 0; i < 4; i++)
                {
                    newSignature[i] = signature[i];
                    newParams[i] = params[i];
                }
                signature = newSignature;
                params = newParams;
            }
            
            //
            // Convert signature to class array
            //
            Class [] parameterTypes = new Class[signature.length];
            // Names that Class.forName cannot load, such as "int", fall back to the argument's
            // runtime class, which is a wrapper for primitives. A null argument at such a position
            // throws NullPointerException.
            for (int i=0; i<signature.length; i++) {
                try {
                    parameterTypes[i] = Class.forName( signature[i] );
                } catch ( ClassNotFoundException e ) {
                    parameterTypes[i] = params[i].getClass();
                }
            }
            
            Object returnValue = null;

            //
            // NON INTERCEPTED INVOCATION
            //
            try {
                // The operation is looked up reflectively by name and parameter types on the MBean
                // server class. Every Throwable, including lookup failures and
                // InvocationTargetException, is passed to ExceptionMapper.
                Method method = m_mbeanServerClass.getMethod(operationName, parameterTypes);

                final boolean isReloadRequest  = ( isInvokeInvoke && ( params[1].equals( "reload" ) || params[1].equals( "reloadComponent" ) ) );
                // Only MF components take a request count, and a reload sent through "invoke" is
                // never counted.
                final boolean requestCountIncremented = (isMFComponent && blockWhileReloading && !isReloadRequest) ? blockReload( canonicalName ) : false;

                try {
                    returnValue = method.invoke(m_mbeanServer, params);
                    
    				//
    				// AUDIT event
    				//
                    if (checkPermissions) {
                        // Auditing runs only after the invocation returned normally, so a failed
                        // call records nothing.
                        IAuditManager auditManager = m_agent.getAuditManager();
        				Object[] invokeParams = params;
        				if (isInvokeInvoke) {
        					// in case of 'invoke' call, we want to log invokeParams, not mBeanParams
        					invokeParams = (Object[])params[2];
        				}
        				if (isInvokeSetAttribute) {
        					// in case of setAttribute call, we want to log only the attribute name, not the attribute name and the value
        					invokeParams = new Object[] {params[1]};
        				}
        				auditManager.recordManageEvent(target, mBeanInfo, invokeOperationName, invokeParams, returnValue);
                    }

                } finally {
                    if (isMFComponent && requestCountIncremented) {
                        unblockReload( canonicalName );
                    }
                }
            } catch ( Throwable tt ) {
                ExceptionMapper.throwMappedException(tt);
            }

            return returnValue;
        }    
        
    
        
    
        /**
         * Check if notification registration methods are intercepted.
         * 
         * @param	operationName	
         * @param	params
         * 
         * @return	true	- if notification-registration to be intercepted
         * 			false	- regular processing
         */
        private boolean interceptNotificationRegistrationOperations( String operationName, Object[] params ) {
            
            // For add, params are [0] ObjectName, [1] remote listener delegate, [2] filter, [3]
            // handback and [4] a Long subscription timeout. A remove with exactly four params
            // removes one filter/handback pair; a shorter remove drops the whole subscription.
            boolean isAdd  	 = operationName.equals( "addNotificationListener" );
            boolean isRemove = operationName.equals( "removeNotificationListener" );
            boolean isRemoveFilterHandbackPair = isRemove && params.length == 4;
            
            if ( isAdd == false && isRemove == false )  {
                // don't want to know about anything other than notification registration, if return value is false
                return false;
            }
                                
            ObjectName objectName  = removeFTInstanceNameFromObjectName((ObjectName)params[0]);
            objectName = ObjectNameHelper.translateGlobalObjectName( objectName, m_containerIdentity.getContainerName() );
            
            com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener;
            remoteListener = (com.bradetec.mf.jmx.client.NotificationListenerDelegate)params[1];
                        
            // For example, destination "D", listener hash 7 and name "dom:ID=x" give the key
            // "D:7:dom:ID=x".
            String remoteListenerKey = geRemoteListenerKey( objectName, remoteListener );
            NotificationListenerDelegate localListener = null;

            // Lookup, put and remove all run under one lock. Two concurrent adds for the same key
            // therefore cannot both create a local listener.
            synchronized( m_notificationListeners ){      

                localListener = (NotificationListenerDelegate) m_notificationListeners.get( remoteListenerKey );
                
                if ( isAdd == true )  {
                    if ( localListener == null )  {
                        // we currently don't have a listener so create one
                        localListener = new NotificationListenerDelegate( objectName, remoteListener );
                        m_notificationListeners.put( remoteListenerKey, localListener );
                          
                        localListener.setHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                        localListener.setNotificationSubscriptionTimeout( (Long)params[4] );
                           
                        // remember notification subscription in cache
                        ContainerImpl.this.storeNotificationListenerSubscriptionsInCache( objectName, localListener );
                                                
                        // The filter and handback stay on the local listener. The MBean server
                        // registration that follows carries no filter or handback of its own.
                        params[2] = null;
                        params[3] = null;
                        
                    } else  {
                        // else we have a previously generated listener that we can reuse
                        // check if the target MBean is still registered
                        if ( ContainerImpl.this.m_mbeanServer.isRegistered( objectName ) == true )  {
                            // the target MBean is still registered so renew the existing subscription

                            localListener.setHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                            localListener.setNotificationSubscriptionTimeout( (Long)params[4] );

                            // remember notification subscription in cache
                            ContainerImpl.this.storeNotificationListenerSubscriptionsInCache( objectName, localListener );

                            // A renewal keeps the existing MBean server registration, so nothing
                            // further is invoked.
                            return true;
                        } else  {
                            // the target MBean is no longer registered, so remove the handback - filter pair
                            localListener.removeHandbackFilterPair( params[3], (NotificationFilter)params[2] );

                            // remove notification subscription from cache
                            ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );

                            // Other pairs still use the local listener, so its MBean server
                            // registration stays and nothing is invoked.
                            if ( localListener.getHandbackFilterPairs().size() != 0 )  {
                                // local notification listener registered with JMX, no operation
                                return true;
                            } else  {
                                localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                                localListener.close();
                                
                                params[2] = null;
                                params[3] = null;
                            }
                        }
                    }    
                } else if ( isRemoveFilterHandbackPair )  {
                    
                    if ( localListener != null )  {
                        localListener.removeHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                                                
                        // remove notification subscription from cache
                        ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );

                        if ( localListener.getHandbackFilterPairs().size() != 0 )  {
                            // local notification listener remains registered with JMX, no operation
                            return true;
                        } else  {
                            localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                            localListener.close();
                            
                            // the local listener gets unregistered with JMX
                            params[2] = null;
                            params[3] = null;
                        }
                    }
                } else  {
                    // unsubscription
                    localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                    // A full unsubscription expects a local listener under the key. With none
                    // recorded, close() throws NullPointerException.
                    localListener.close();
                    
                    // remove all the hbkeys
                    localListener.removeAllHandbackFilterPairs();
                    // remove notification subscription from cache
                    ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );
                }
            }
            
            // The MBean server call that follows receives the local listener in place of the
            // remote one. For a four-argument remove with no recorded listener, this is null.
            params[1] = localListener;
            return false;
        }
        
        private String geRemoteListenerKey( ObjectName name, com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener )
        {
            StringBuffer sb = new StringBuffer( remoteListener.m_destination );
            sb.append( ':' ).append( remoteListener.m_listenerHash );
            sb.append( ':' ).append( name.getCanonicalName() );
            
            return sb.toString();
        }  
         
        /**
         * returnes similar ObjectName without Fault-Tolerant part of the name
         * 
         * @param objectName    the object name
         * 
         * @return  ObjectName reference without FT-hostname
         */
        private ObjectName removeFTInstanceNameFromObjectName(ObjectName objectName)
        {
            // If the name's domain differs from this container's canonical name, the name is
            // rebuilt under that name with only its key properties. For example, "other:ID=a" in a
            // container named "C" becomes "C:ID=a". A name that fails to parse is returned
            // unchanged.
            StringBuffer sb = new StringBuffer(m_containerIdentity.getCanonicalName());
            if (!objectName.getDomain().equals(sb.toString()))
            {
                sb.append(':');
                sb.append(objectName.getCanonicalKeyPropertyListString());
                try 
                {
                    return new ObjectName(sb.toString());                   
                }
                catch (MalformedObjectNameException e) 
                {
                    // keep the original name
                }                
            }
            return objectName;
        }
    }


    // NOTIFICATION LISTENER EXPIRATION
    private final class NotificationListenerExpirer
        extends Thread
    {
        // INSTANCE ATTRIBUTES
        private Object lockObj = new Object();


        // CONSTRUCTORS
        private NotificationListenerExpirer()
        {
            super("Notification Listener Expirer");
            super.setDaemon(true);
        }


        // THREAD
        public void run()
        {
            try
            {
                while (true)
                {
                    synchronized (lockObj)
                    {
                        // Wakes every 30 seconds, or earlier when notified on the object returned
                        // by getLockObj().
                        lockObj.wait(30000L);
                    }
                    
                    if ( m_isClosing )
                    {
                        return;
                    }
                    
                    // The values are copied to an array first, so expireSubscription can change
                    // the map while this loop runs.
                    Object[] subscriptions = m_notificationListeners.values().toArray();
                    
                    for ( int i = 0; i < subscriptions.length; ++i )
                    {
                        NotificationListenerDelegate delegate = (NotificationListenerDelegate)subscriptions[i];
                        if ( delegate.hasExpired() )
                        {
                            expireSubscription(delegate);
                        }
                        
                        if ( m_isClosing )
                        {
                            return;
                        }
                    }
                    
                }
            }
            catch (InterruptedException e)
            {
                // terminate if interrupted
            }
        }
    
    
        public Object getLockObj()
        {
            return lockObj;
        }

    } // end inner class NotificationListenerExpirer


    // CONTAINER MONITOR
    private final class Monitor
        extends Thread
    {
        // INSTANCE ATTRIBUTES
        private boolean closing = false;
        private Object monitorLockObj = new Object();


        // MONITOR
        private void close()
        {
            synchronized (monitorLockObj)
            {
                closing = true;
                monitorLockObj.notifyAll();
            }
        }


        // CONSTRUCTORS
        private Monitor()
        {
            super("Container Monitor");
            super.setDaemon(true);
        }


        // THREAD
        public void run()
        {
            // Polls every 5 seconds for a file named after the container's canonical name plus
            // ".abort". Finding it starts the timed halt sequence.
            File abortFile = new File( m_containerIdentity.getCanonicalName() + ".abort" );
            boolean abort = false;
            boolean lsd = Boolean.getBoolean( "bradetec.mf.lsd.colocate" );
            
            while (!closing)
            {
                if ( abort )
                {
                    return; // just wait for the shutdown to occur externally
                }
                
                if ( abortFile.exists() )
                {
                    // Once abort is set, the loop returns on its next pass whether or not the halt
                    // ran. The abort sequence therefore runs at most once.
                    abort = true;
                    // deleteOnExit acts only on normal JVM termination; the halt below bypasses
                    // it.
                    abortFile.deleteOnExit();
                    
                    logMessage( null, "** ABORT FILE DETECTED: CONTAINER WILL HALT IF NOT SHUT DOWN WITHIN " +
                                      Integer.getInteger( "bradetec.mf.qa.abort", 0 ).intValue() + " SECONDS **", 7 );

                    synchronized ( monitorLockObj )
                    {
                        try
                        {
                            // closing is tested under monitorLockObj, and close() sets it under
                            // the same lock. A close() that happens before the wait is therefore
                            // seen here and not lost.
                            if ( closing )
                            {
                                return;
                            }
                            // Object.wait(0) means no timeout, so with bradetec.mf.qa.abort unset
                            // or 0 this blocks until close() notifies, and the halt is then
                            // skipped. A value of 30 waits 30 * 1000 = 30000 ms. A negative value
                            // makes wait throw, and the catch below swallows it, so the thread
                            // dump starts at once. Values above 2147483 seconds overflow the int
                            // product.
                            monitorLockObj.wait( Integer.getInteger( "bradetec.mf.qa.abort", 0 ).intValue() * 1000);
                            if ( closing )
                            {
                                return;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    
                    logMessage( null, "** CONTAINER SHUTDOWN NOT EXECUTED OR TIMED OUT, DUMPING THREAD LIST AND HALTING **", 7 );
                    
                    File threadListingFile = new File( m_containerIdentity.getCanonicalName() + ".threads" );
                    threadListingFile.delete();
                    try
                    {
                        PrintWriter out = new PrintWriter( new FileWriter( threadListingFile ) );
                        ThreadGroup tg;
                        // Climbs to the root thread group so the listing covers every thread, not
                        // just this monitor's group.
                        for ( tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent() )
                        { } // nothing inside loop
                        // activeCount() is only an estimate, and enumerate() silently drops
                        // threads that do not fit. The array gets 1000 spare slots, and unused
                        // slots stay null and are skipped.
                        Thread[] threads = new Thread[tg.activeCount() + 1000];
                        tg.enumerate( threads, true );
                        
                        for ( int i = 0; i < threads.length; ++i )
                        {
                            if ( threads[i] != null )
                            {
                                out.println( threads[i] );
                            }
                        }
                        
                        out.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    if ( !closing && !lsd )
                    {
                        // halt() skips shutdown hooks and deleteOnExit, so the timestamp file and
                        // the running lock are released here first. This step is skipped when the
                        // container is already closing or when bradetec.mf.lsd.colocate is true.
                        new File( "start_timestamp" ).delete();
                        m_containerRunningLockFile.unlock();
                        Runtime.getRuntime().halt( -100 );
                    }
                }
                
                synchronized ( monitorLockObj ) 
                {
                    try
                    {
                        // As above, testing under the lock means a close() between the loop test
                        // and the wait is not missed. Without it, the thread would sleep the full
                        // five seconds.
                        if ( closing )
                        {
                            return;
                        }
                        monitorLockObj.wait( 1000 * 5 ); // check every 5 seconds for the existence of .abort file
                        if ( closing )
                        {
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
    
        }
    } // end inner class Monitor

}
