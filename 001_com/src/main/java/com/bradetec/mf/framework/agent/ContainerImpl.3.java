package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.CacheException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

/**
 * This class loads and unloads components under a single container-wide monitor and registers
 * their MBeans. It serves configuration from the cache first and falls back to the Directory
 * Service, caching what it fetches.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown
{
    /** The MBean server the component MBeans are registered with */
    MBeanServer m_mbeanServer;

    /** Table of notification listeners */
    private HashMap m_notificationListeners = new HashMap();

    /** The container instance for the JVM */
    private static IContainer m_containerDelegate;

    /** This container's configuration elements */
    private IDirElement m_containerConfig;

    /** This container's configuration cache */
    private IConfigCache m_configCache;

    /** This container's configuration cache view */
    private IConfigCacheView m_configCacheView;

    /** This container's runtime configuration manager */
    private RuntimeConfigurationManager m_runtimeConfigurationManager;

    /** This container's identity */
    private IContainerIdentity m_containerIdentity;

    /** This container's connector server */
    private JMSConnectorServer m_connector;    

    /** This handler deals with management requests originating locally */
    private InternalRequestHandler m_internalRequestHandler = new InternalRequestHandler();

    /** Storage names used of interest for re-mapping back to logical names */
    private HashSet m_storageNames = new HashSet();

    /** Set when a cache is being generated */
    private boolean m_generateCache;

    /** Default ClassLoader used by the container */
    URLClassLoader m_defaultClassLoader;

    /** The Agent */
    Agent m_agent;

    /** A file manager used to access local files */
    LocalFileManager m_fileManager;

    private ContainerDS m_directory;

    /**
     * Load and unload notifications are sent to the Agent only once this is set.
     */
    private boolean m_isBooted = false;

    /**
     * Flag to handle unload/load and kill concurrency.
     */
    private boolean m_isLoading = false;
    private boolean m_isUnloading = false;
    /**
     * This is tested by waiting loaders, by the unload wait, by the timeout retry loops and by
     * storage-name translation.
     */
    private boolean m_isClosing = false;
    
    /**
     * Table of MBeans, by ID
     */
    private Hashtable m_mBeans = new Hashtable();

    /** list of IDs in middle of reload sequence, used to block requests during reload */
    private ArrayList m_reloadingIDs = new ArrayList();

    /**
     * Container fault tolerance support
     */
    private ContainerFT m_containerFT;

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
                if ((m_agent.m_traceMask & 0x200) > 0 && (m_agent.m_traceMask & 1) > 0)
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
                    if ((m_agent.m_traceMask & 0x200) > 0 && (m_agent.m_traceMask & 1) > 0)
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
                        if ((m_agent.m_traceMask & 0x200) > 0 && (m_agent.m_traceMask & 1) > 0)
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
                    if ((m_agent.m_traceMask & 0x200) > 0 && (m_agent.m_traceMask & 1) > 0)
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
}
