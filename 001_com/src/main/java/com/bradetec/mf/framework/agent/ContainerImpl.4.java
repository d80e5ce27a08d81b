package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;

public final class ContainerImpl implements IConnectionListener, IShutdown
{
    // local reference to the MBeanServer associated with this container
    MBeanServer m_mbeanServer;
    
    // local handback object for registering notification listeners
    private IConsumer m_connectorHandback;    

    
    // a mapping for the current set of notification listeners
    private HashMap m_notificationListeners = new HashMap();
        
    // the static reference to the container
    private static ContainerImpl m_container;
    
    // the top level container configuration
    private IDirElement m_containerConfig;
    
    // the configuration cache itself
    private IConfigCache                    m_configCache; 

    // a view of the configuration cache
    private IConfigCacheView        m_configCacheView;
    
    // the search path to be used when resolving archives
    private String                             m_sonicArchiveSearchPath;
    
    // the runtime configuration manager for this container
    private RuntimeConfigurationManager   m_runtimeConfigurationManager;
    
    // the unique identity of this container
    private IContainerIdentity              m_containerIdentity;

    // the handle for the container JMS connector
    private JMSConnectorServer                     m_connector;

    // boolean indicating whether this startup only generates or updates
    // the configuration cache
    private boolean  m_generateCache;
    
    // boolean indicating whether this instance is running from command-line 
    // specific utility to generate a cache
    private boolean  m_generateCacheUtil;
    
    // the directory monitoring thread polls for the existance of the directory host at this frequency (in ms)
    private long          m_dsPingFrequency = 30 * 60 * 1000;
        
    // boolean indicating whether the DS was not accessible at startup
    private boolean  m_dsNotInitiallyAccessible;

    // default classloader used to load the container
    URLClassLoader m_defaultClassLoader;

    // instance of the agent and agent mbean
    Agent m_agent;
    AbstractMBean m_agentMBean;        

    // Local file manager used for determining local configuration cache
    // and archive file paths, and for accessing the directory service
    LocalFileManager m_fileManager;
    
    // Container's proxy to the DS
    private ContainerDS m_directory;

    // This container's reference to the HostManager    
    private HostManager m_hostManager;    

    // whether the container's boot sequence completed successfully 
    private boolean m_isBooted = false;

    // whether the container is shutting down 
    private boolean m_isClosing = false;

    // whether the container is reloading the specified components
    // or not.
    private ArrayList m_reloadingIDs = new ArrayList(); 
    
    // container's task scheduler
    private TaskScheduler m_taskScheduler = new TaskScheduler(this);

    // container's notification publisher
    private NotificationPublisher m_notificationPublisher = new NotificationPublisher(this);

    // Fault injection monitor
    private Monitor m_abortMonitor;

    // Reference to external request handler
    private ExternalRequestHandler m_externalRequestHandler;
    
    // the container is in failing over state if the JMS Connector has been
    // disconnected from a non-empty failover list and is attempting to reconnect
    // to one of the entries in the failover list
    private volatile boolean m_isFailingOver = false;
    
    // whether failover is allowed for an FT container; default is true
    private boolean m_allowFailover = true;

    // queue to hold log messages when not connected to DS
    private ArrayList m_pendingLogMessageQueue = new ArrayList();

    private ContainerExitCode m_containerExitCode = null;
    
    private ContainerFT m_containerFT;
    private boolean m_isFTContainer;     
    
    /**
     * Read once when the class loads, so the property must be set before startup.
     */
    private static final boolean m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");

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
     * Unchecked, so it can unwind bootFramework from any depth without being declared.
     */
    private final class ShutdownInProgressException extends RuntimeException
    {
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
          
        // The publicHost property must be set, though it may be empty. Only a non-empty value adds
        // the External host line.
        if (System.getProperty("bradetec.mf.publicHost").length() > 0)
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
        if ((m_agent.m_traceMask & 0x100) > 0)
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
}
