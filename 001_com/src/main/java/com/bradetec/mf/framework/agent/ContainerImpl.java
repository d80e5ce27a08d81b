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

public final class ContainerImpl implements IConnectionListener, IShutdown {

    /** Unwinds the boot if another thread is shutting down the container. */
    private final class ShutdownInProgressException extends RuntimeException {};
    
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

}
