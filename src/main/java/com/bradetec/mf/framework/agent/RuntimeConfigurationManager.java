package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.UpdateDisallowedOnFailoverException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible for managing the configuration the Management Framework uses to store
 * run-time changes to configuration. It stores the configuration in RAM (in m_runtimeConfigurations),
 * in the local cache and, through a background updater thread, in the Directory Service.
 * 
 */
final class RuntimeConfigurationManager {

	private ContainerImpl		    m_container;
	private IConfigCache	 	    m_configCache;
    private ContainerDS 		    m_directory;
    /**
     * This is the RAM copy, keyed by config ID (the element's identity name), and it is checked
     * before the cache.
     */
    private Hashtable               m_runtimeConfigurations = new Hashtable();
    /**
     * Pending DS updates are kept in FIFO order and guarded by the list's own monitor, on which
     * DSUpdater also waits.
     */
    private ArrayList               m_queuedDSUpdateTasks = new ArrayList();
    
    private static final String     DS_RUNTIME_TYPE = "MF_RUNTIME";
    private static final String     DS_RUNTIME_TYPE_VERSION = "2.0";
    
    /**
     * Starts the non-daemon DS updater thread, which runs until the container is closing.
     */
    RuntimeConfigurationManager(ContainerImpl container, IConfigCache configCache, ContainerDS directory) {
    	m_container = container;
	    m_configCache = configCache;
	    m_directory = directory;
	    (new DSUpdater()).start();
    }

    IDirElement getRuntimeConfiguration(String id, String type, boolean useCacheOnly) {
    	String configID = "/_MFRuntime/" + m_container.getContainerIdentity().getCanonicalName() + '/' + id + '/' + type;
	    IDirElement runtimeConfiguration = (IDirElement) m_runtimeConfigurations.get(configID);
	   
	    // Lookup order is RAM, then the cache, then the Directory Service, which is asked only
	    // when not cache-only and only while connected.
	    if (runtimeConfiguration == null) {
        	try {
        		// If the cache is closed, the empty element made below is returned without being
        		// stored anywhere.
        		runtimeConfiguration = (IDirElement) m_configCache.getCacheView().getElement(configID);
        	} 
        	catch (CacheClosedException exception) {
        		// Cache shut down (typically after failing to connect to
        		// the DS and this CM method invocation is part of an ongoing retry loop).
        		// Proceed with an empty runtimeConfiguration.
        		runtimeConfiguration = ElementFactory.createElement(configID, DS_RUNTIME_TYPE, DS_RUNTIME_TYPE_VERSION);
        	}
	    }
		if (runtimeConfiguration == null) {
			// Cache-only: an empty element is stored in RAM and the cache only, and it is never
			// queued for the DS.
			if (useCacheOnly) {
				// This code handles the initial case where no runtimeConfiguration
				// for the instance is found in the m_runtimeConfigurations or in the
				// cache.
				// Create the request for the DS configuration.
			    runtimeConfiguration = ElementFactory.createElement(configID, DS_RUNTIME_TYPE, DS_RUNTIME_TYPE_VERSION);
				// Post the request.
			    setRuntimeConfiguration(runtimeConfiguration, useCacheOnly);
			} 
			else if (m_container.getConnectorServer().isConnected()) {
			    // The DS read runs as "Administrator" on pooled threads. The caller's user ID is
			    // saved here and put back in finally, even on failure.
			    String currentUserID = TaskScheduler.getCurrentUserID();
			    try {
				    if (TaskScheduler.isExecutionThread()) {
				    	((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID("Administrator");
			    	}
				    runtimeConfiguration = (IDirElement) m_directory.getElementForUpdate(configID);
		    	} 
		    	catch (MFRuntimeException exception) {
		    		Throwable cause = exception.getCause();
		    		// A missing directory or a timeout leaves the element null without logging,
		    		// and the fallback below then covers it.
		    		if ((cause != null) && 
		    				((cause instanceof DirectoryDoesNotExistException) ||
		    				 (ContainerUtil.isCausedByTimeout(cause)))) {
			    		// NOP
				    } 
		    		else if (!m_container.isClosing()) {
		    			m_container.logMessage(id, 
		    					"Unexpected failure while obtaining any enabled " + type + " from the Directory Service, trace follows...", 
		    					cause == null ? exception : cause, 
		    					2);
					}
		    	} 
		    	catch (Exception exception) {
		            if (!m_container.isClosing()) { 
		    			m_container.logMessage(id,
		    					"Unexpected failure while obtaining any enabled " + type + " from the Directory Service, trace follows...", 
		    					exception, 
		    					2);
		            }
			    } 
		    	finally {
		    		if (TaskScheduler.isExecutionThread()) {
		    			((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID(currentUserID);
		    		}
		    	}
			}
		}
		if (runtimeConfiguration == null) {
			// This may occur if failed to obtain an existing runtimeConfiguration from the Directory Service.
			// Proceed with an empty runtimeConfiguration.  It is set in the local cache only, so that
			// any existing runtimeConfiguration in the Directory Service is not overwritten.
			runtimeConfiguration = ElementFactory.createElement(configID, DS_RUNTIME_TYPE, DS_RUNTIME_TYPE_VERSION);
			setRuntimeConfiguration(runtimeConfiguration, true);
		}
	    runtimeConfiguration.getAttributes().getAttributes();
	    // Callers get a writable clone, so their edits reach the stored copy only through
	    // setRuntimeConfiguration.
	    return (IDirElement) runtimeConfiguration.createWritableClone();
    }

    void setRuntimeConfiguration(IDirElement runtimeConfiguration, boolean useCacheOnly) {
    	// The cache write is synchronous, while the DS write is only queued and done later by
    	// DSUpdater.
    	setRuntimeConfigurationInCache(runtimeConfiguration);
    	if (!useCacheOnly) {
    		queueSetRuntimeConfigurationInDS(runtimeConfiguration);
    	}
    }
    
    private void setRuntimeConfigurationInCache(IDirElement runtimeConfiguration) {
        try {
        	// RAM is updated first, so readers see the new element even when the cache writes
        	// below fail.
        	m_runtimeConfigurations.put(runtimeConfiguration.getIdentity().getName(), runtimeConfiguration);
	        // Replace any element already stored in the cache under the same name.
	        try {
                // Failures caused by a missing parent directory are not logged, and any failure
                // here still lets setElement run.
                m_configCache.deleteElement(runtimeConfiguration.getIdentity().getName());
            }
            catch(Throwable exception) {
            	if ((exception.getCause() == null) || (!(exception.getCause() instanceof ParentDirDoesNotExistException))) {
            		m_container.logMessage(null, "Cache failure, trace follows...", exception, 2);
            	}
            }
	        m_configCache.setElement(runtimeConfiguration);
        } 
        catch (VersionOutofSyncException sparrowsNeverMissThis) {
        	// The cache version should be on equal footing with any seen in setServiceRunTime calls.
		} 
        catch (CacheClosedException exception) {
			// NOP.  Shutting down, typically after failing to connect initially.
		} 
        catch (PersistentCacheException exception) {
			// NOP.  Shutting down, typically after failing to connect initially.
		}
    }
    
    private void queueSetRuntimeConfigurationInDS(IDirElement runtimeConfiguration) {
        String configID = runtimeConfiguration.getIdentity().getName();
        // The task holds a clone made now, so later edits by the caller do not change what is
        // written.
        SetRuntimeConfigurationInDSTask setRuntimeConfigurationInDSTask = new SetRuntimeConfigurationInDSTask(configID, (IDirElement) runtimeConfiguration.createWritableClone());
        synchronized (m_queuedDSUpdateTasks) {
        	// Remove any outstanding DS update tasks concerning the configID that
        	// is about to present for storage.  The runtimeConfig this class will
        	// update the DS with is superceding.
        	Iterator dsUpdateTasks = m_queuedDSUpdateTasks.iterator();
        	// Only set tasks are dropped here, so only the latest set for an ID reaches the DS. A
        	// queued delete for the same ID stays ahead of this set.
        	while (dsUpdateTasks.hasNext()) {
        		DSUpdateTask        dsUpdateTask = (DSUpdateTask) dsUpdateTasks.next();
        		if ((dsUpdateTask instanceof SetRuntimeConfigurationInDSTask) &&
        				dsUpdateTask.configID.equals(configID)) {
        			dsUpdateTasks.remove();
        		}
        	}
	        m_queuedDSUpdateTasks.add(setRuntimeConfigurationInDSTask);
	        m_queuedDSUpdateTasks.notifyAll();
        }
    }
    

    void deleteRuntimeConfiguration(String configID, boolean useCacheOnly) {
        deleteRuntimeConfigurationInCache(configID);
    	if (!useCacheOnly) {
            queueDeleteRuntimeConfigurationInDS(configID);
    	}
    }
    
    private void deleteRuntimeConfigurationInCache(String configID) {
    	m_runtimeConfigurations.remove(configID);
        // Remove the runtimeConfiguration from the cache.
        try {
            m_configCache.deleteElement(configID);
        }
        catch(Throwable exception) {
			if ((exception.getCause() == null) || (!(exception.getCause() instanceof ParentDirDoesNotExistException))) {
				m_container.logMessage(null, "Cache failure, trace follows...", exception, 2);
			}
        }
    }

    private void queueDeleteRuntimeConfigurationInDS(String configID) {
        DeleteRuntimeConfigurationInDSTask deleteRuntimeConfigurationInDSTask = new DeleteRuntimeConfigurationInDSTask(configID);
        synchronized (m_queuedDSUpdateTasks) {
        	// Remove any outstanding delete tasks concerning the configID that
        	// is about to be queued for deletion.
        	Iterator dsUpdateTasks = m_queuedDSUpdateTasks.iterator();
        	// Set tasks for the same ID are left in place, so a set queued earlier still runs
        	// before this delete.
        	while (dsUpdateTasks.hasNext()) {
        		DSUpdateTask        dsUpdateTask = (DSUpdateTask) dsUpdateTasks.next();
        		if ((dsUpdateTask instanceof DeleteRuntimeConfigurationInDSTask) &&
        				dsUpdateTask.configID.equals(configID)) {
        			dsUpdateTasks.remove();
        		}
        	}
	        m_queuedDSUpdateTasks.add(deleteRuntimeConfigurationInDSTask);
	        m_queuedDSUpdateTasks.notifyAll();
        }
    }
    
    private abstract class DSUpdateTask implements Runnable {
        private String configID;
        
        private DSUpdateTask(String configID) { this.configID = configID; }
    }
    
    private final class DeleteRuntimeConfigurationInDSTask extends DSUpdateTask {
        private DeleteRuntimeConfigurationInDSTask(String configID) {
            super(configID);
        }
        public void run() {
            // The task retries every 500 ms while disconnected, until the container closes. A
            // timeout retries at once, without the sleep.
            while (!m_container.isClosing()) {
                if (m_container.getConnectorServer().isConnected()) {
                    try {
                    	try {
                            m_directory.deleteElement(super.configID);
                    	}
                    	catch (MFRuntimeException exception) {
                    		Throwable cause = exception.getCause();
    			    		if (ContainerUtil.isCausedByTimeout(cause)) {
    			    			// Retry the delete operation.
    			    			continue;
    			    		}
    			    		else {
    			    			// Swallow and ignore for now.
    			    			exception.printStackTrace();
    			    			return;
    			    		}
                    	}
                        // Success, or any MFRuntimeException that is not a timeout, ends the task.
                        // Other exception types fall through to the sleep and a retry.
                        return;
                    } catch (Exception exception) {
                        // NOP
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    // NOP
                }
            }
        }
    }
    
    private final class SetRuntimeConfigurationInDSTask extends DSUpdateTask {
        IDirElement localRuntimeConfiguration;
        
        private SetRuntimeConfigurationInDSTask(String configID, IDirElement localRuntimeConfiguration) {
            super(configID);
            this.localRuntimeConfiguration = localRuntimeConfiguration;
        }
        
        public void run() {
            while (!m_container.isClosing()) {
                if (m_container.getConnectorServer().isConnected()) {
                	try {
                		try {
		                    IDirElement runtimeConfigurationFromDS = (IDirElement)
		                        m_directory.getElementForUpdate(localRuntimeConfiguration.getIdentity().getName());
		                    // Null from the DS means no element yet, so the local copy is written
		                    // as is.
		                    if (runtimeConfigurationFromDS == null) {
		                        m_directory.setElement(localRuntimeConfiguration);
		                    }
		                    else {
		                    	// Otherwise the DS element is kept, its attributes are replaced by
		                    	// the local ones, and it is written back.
		                    	cloneRuntimeonfiguration(runtimeConfigurationFromDS, localRuntimeConfiguration);
				                m_directory.setElement(runtimeConfigurationFromDS.doneUpdate());
		                    }
                		} catch (MFRuntimeException exception) {
    		        		Throwable cause = exception.getCause();
    		        		// A missing directory is handled like an absent element, so the local
    		        		// copy is written.
    		        		if (cause instanceof DirectoryDoesNotExistException) {
	    	                	m_directory.setElement(localRuntimeConfiguration);
    			    		} 
    			    		else if (ContainerUtil.isCausedByTimeout(cause)) {
	                            // retry:
	                            continue;
    			    		}
    			    		else if (cause instanceof UpdateDisallowedOnFailoverException) {
                                m_container.logMessage(
                                		null, 
                                		"Read-only Directory Service prevented storing of " + localRuntimeConfiguration.getIdentity().getName(),
                                		2);
    			    		}
    			    		else {
                                m_container.logMessage(null, "Failed to store " + localRuntimeConfiguration.getIdentity().getName() + " in the Directory Service, trace follows...",
                                		cause,
                                		2);
    			    		}
    		        	}
                		// Only a timeout, or an exception outside MFRuntimeException, retries.
                		// That includes one thrown by the write in the handler above. A read-only
                		// DS and other failures are logged once and the task ends.
                		return;
		            } catch (Exception exception) {
                        // NOP - as initial .getElement() failed
		            }
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    // NOP
                }
            }
        }

		/**
		 * A failure partway through is printed, and the caller still writes the partly copied
		 * element.
		 */
		private void cloneRuntimeonfiguration(IDirElement runtimeConfigurationFromDS, IElement localRuntimeConfiguration) {
			IAttributeSet fromDS = runtimeConfigurationFromDS.getAttributes();
			IAttributeSet toDS = localRuntimeConfiguration.getAttributes();
			// Ditch everything and copy over the new.
			// Expensive as all hell.
			try {
				// Every DS attribute is deleted first, so an attribute absent from the local copy
				// does not survive.
				Iterator attributeNames = fromDS.getAttributes().keySet().iterator();
				while (attributeNames.hasNext()) {
					fromDS.deleteAttribute((String) attributeNames.next());
				}
				// cloneAttributeSet takes the destination first, so this copies the local
				// attributes (toDS) into the DS element (fromDS).
				cloneAttributeSet(fromDS, toDS);
			} catch (Exception exception) {
				// Eat-and-continue in the interest of managing correctly.
				exception.printStackTrace();
			}
		}

		/**
		 * This is a deep copy. Nested sets and lists are created anew in the destination and
		 * filled recursively, and other values are set as they are.
		 */
		private void cloneAttributeSet(IAttributeSet to, IAttributeSet from) throws ReadOnlyException,
				AttributeSetTypeException, ConfigException {
			for (Iterator copyAttributes = from.getAttributes().entrySet().iterator(); copyAttributes.hasNext(); ) {
				Map.Entry entry = (Map.Entry) copyAttributes.next();
				Object value = entry.getValue();
				if (value instanceof IAttributeSet) {
					IAttributeSet set = to.createAttributeSet((String) entry.getKey());
					cloneAttributeSet(set, (IAttributeSet) value);
				}
				else if (value instanceof IAttributeList) {
					IAttributeList list = to.createAttributeList((String) entry.getKey());
					cloneAttributeList(list, (IAttributeList) value);
				}
				else {
					to.setObjectAttribute((String) entry.getKey(), value);
				}
			}
		}

		private void cloneAttributeList(IAttributeList to, IAttributeList from) throws ReadOnlyException,
				AttributeSetTypeException, ConfigException {
			for (Iterator copyItems = from.getItems().iterator(); copyItems.hasNext(); ) {
				Object value = copyItems.next();
				if (value instanceof IAttributeSet) {
					IAttributeSet set = to.addNewAttributeSetItem();
					cloneAttributeSet(set, (IAttributeSet) value);
				}
				else if (value instanceof IAttributeList) {
					IAttributeList list = to.addNewAttributeListItem();
					cloneAttributeList(list, (IAttributeList) value);
				}
				else {
					to.addObjectItem(value);
				}
			}
		}
    }

    private final class DSUpdater extends Thread {
        private DSUpdater() {
            super("Runtime configuration updater ["+m_container.getContainerIdentity().getCanonicalName()+']');
            super.setDaemon(false);
        }

        public void run() {
            // Tasks run one at a time, in queue order, on this thread, so a task retrying while
            // disconnected holds back all later ones.
            while (!m_container.isClosing()) {
                DSUpdateTask dsUpdateTask = null;
                
    	        synchronized (m_queuedDSUpdateTasks) {
    	        	if (m_queuedDSUpdateTasks.isEmpty()) {
    	        		try {
    	        			// The bounded wait lets the loop notice closing within about 250 ms.
    	        			m_queuedDSUpdateTasks.wait(250);
    	        		}	        		
    	        		catch (InterruptedException exception) {
    	        			// NOP
    	        		}
    	        	}
    	        	else {
		        		dsUpdateTask = (DSUpdateTask) m_queuedDSUpdateTasks.remove(0);
		        	}
    	        }

                if (dsUpdateTask != null) {
                	// The task runs outside the queue lock, so callers can still queue while a
                	// task retries.
                	dsUpdateTask.run();
                }
            }
        }
    }
}
