package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mx.util.ServiceMaintainer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public final class ContainerImpl implements com.bradetec.mf.comm.IConnectionListener, com.bradetec.sdf.IShutdown
{
	private IConfigCache	m_configCache;
	private com.bradetec.mf.framework.agent.cache.IConfigCacheView	m_configCacheView;
	private com.bradetec.mf.common.runtime.IContainerIdentity	m_containerIdentity;
	private JMSConnectorServer	m_connector;
	
	private boolean		m_configureFromCache;	
	
	private Thread m_designatedReconcileThread = null;
	private Object m_reconcileLock = new Object();		
	private boolean		m_dsNotInitiallyAccessible;
	private boolean		m_useLocalCacheLogged = false;		

	private ServiceMaintainer m_dsTemporaryMonitor;
	private Object m_dsTemporaryMonitorLock = new Object();	

	private Random m_random;

	Agent m_agent;
	LocalFileManager m_fileManager;

	private com.bradetec.mf.framework.agent.ContainerDS			m_directory;

	private boolean		m_isBooted = false;	
	private boolean		m_isClosing = false;	
	
    private boolean		m_skippedDSReconciliation = false;	    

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

		if ( (m_agent.m_traceMask & 0x200) > 0)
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
			if ( (m_agent.m_traceMask & 0x200) > 0)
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


    private long m_lastTimeWeSubscribed = 0L;   // timestamp when we last subscribed
    private boolean m_recentReconcileSucessful = false;    

	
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
				( (m_agent.m_traceMask & 0x200) > 0) )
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
			
            if ( ((m_agent.m_traceMask & 0x200) > 0) &&          
                    ((m_agent.m_traceMask & 1) > 0))
            {        
                logMessage(null, "Calling reconcileCache() with " + (identities == null ? "<null>" : Integer.toString(identities.length)) + " identities, " + 
                                                                    (mediatorDeletedElementsMap == null ? "<null>" : Integer.toString(mediatorDeletedElementsMap.size())) + " deletedConfigurations, " +
                                                                    (mediatorInterestDirectories == null ? "<null>" : Integer.toString(mediatorInterestDirectories.length)) + " directories, " + 
                                                                    (mediatorLogicalMap == null ? "<null>" : Integer.toString(mediatorLogicalMap.size())) + " map entries", 7);

            }
            
            // rtn[0] holds modified elements and rtn[1] added elements, each null when that phase
            // is finished. rtn[2] is the map of logical-name corrections.
            Object[] rtn = m_directory.reconcileCache(container, com.bradetec.mf.common.Version.VERSION_INFO, oldTimeStamp, identities, mediatorDeletedElementsMap, mediatorInterestDirectories, mediatorLogicalMap);

            if ( ((m_agent.m_traceMask & 0x200) > 0) &&          
                    ((m_agent.m_traceMask & 1) > 0))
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
   		   		
	}
}
