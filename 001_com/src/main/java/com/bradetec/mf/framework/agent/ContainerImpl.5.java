package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.MLet;

import progress.message.client.EUserAlreadyConnected;

/**
 * Hosts the MBean server, the connector and the loaded components. Boot, start, stop and reload
 * coordinate through the static m_containerDelegate monitor, so all instances in a JVM share that
 * one lock.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown
{
    /**
     * MBeans.
     */

        /** Server. */
    MBeanServer                  m_mbeanServer;
    /** Server class. */
    private Class                       m_mbeanServerClass;
    /** Container delegate; also used as the startup/shutdown lock. */
    private static IContainer          m_containerDelegate;

    /**
     * Container.
     */

        /** Container's configuration. */
    private IDirElement            m_containerConfig;
    /** Container's archive search path (e.g., "sonicfs:///xyz"). */
    private String                       m_sonicArchiveSearchPath;
    /** Container identity. */
    private IContainerIdentity           m_containerIdentity;
    private JMSConnectorServer          m_connector;    /** Agent request handler. */
    private InternalRequestHandler       m_internalRequestHandler = new InternalRequestHandler();

    /** Whether the container only generates a cache of files. */
    private boolean m_generateCache;
    /**
     * Used when m_generateCache is true; the connection then uses the direct connection
     * URL, user and password below.
     */
    private boolean m_generateCacheUtil;
    private String m_directConnectionURL = "localhost";
    private String m_directConnectionUser = "";
    private String m_directConnectionPassword = "";

    /**
     * Services.
     */

        /** Default class loader. */
    URLClassLoader               m_defaultClassLoader;
    /** Agent. */
    Agent                        m_agent;
    /** File manager. */
    LocalFileManager                  m_fileManager;
    /** Was boot process completed ? */
    private boolean                      m_isBooted            = false;
    /** Is the container closing. */
    private boolean                      m_isClosing           = false;
    /** Set of all MBeans loaded by this container. */
    private Hashtable                    m_mBeans              = new Hashtable(); // table of MBeanHolder s
    /** List of component IDs being reloaded currently. */
    private ArrayList                    m_reloadingIDs        = new ArrayList();
    /** Holds details (configID, activation state, trace level) of components being reloaded. */
    private HashMap                      m_reloadingDetails    = new HashMap();
    /** Task scheduler. */
    private TaskScheduler                m_taskScheduler       = new TaskScheduler(this);
    /**
     * A value of management node specified - if any - in the connection attributes
     */
    private String                       m_managementNode;
    /**
     * Whether we're co-located with the LSD
     */
    private static final boolean m_isLSD = Boolean.getBoolean( "bradetec.mf.lsd.colocate" );

    /**
     * Thrown to break out of shutdown in progress loops.
     */
    private final class ShutdownInProgressException extends RuntimeException
    {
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
        m_mbeanServerClass = m_mbeanServer.getClass();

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
    }

}
