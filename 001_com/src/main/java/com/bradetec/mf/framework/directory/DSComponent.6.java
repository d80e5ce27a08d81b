package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DSComponent extends AbstractFrameworkComponent implements
        IGlobalFrameworkComponent, com.bradetec.mf.common.ILogger, IClassLoaderUtility,
        IValidationConstants, IHandlerConstants, IDebuggingMasks,
        IFaultTolerantDS, IGlobalComponentListener {

    public static final String MF_DIR_SEPARATOR_STRING = "/";

    private String m_FTpartnerAddress;
    private IDirectoryService m_ds;
    private SubscriptionRegistry m_registry;

    private DistributedLockManager m_lockManager;
    private IStateManager m_faultToleranceStateManager;
    private boolean m_isNotFaultTolerant;

	private static final String [] LEASE_LOCK_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName(),
		Integer.class.getName()
	};
		
	/*
	 * @see com.bradetec.mf.framework.directory.IFaultTolerantDS#leaseLock(java.lang.String, java.lang.String, java.lang.Integer)
	 */
	public Boolean leaseLock(
		String lockName, 
		String key, 
		Integer leaseDuration)
		throws MFException
	{
		// A leaseDuration of 0 is rejected. Positive values are primary-only
		// leases, negative values are replicated leases from the partner
		if (leaseDuration.intValue() == 0)
		{
			throw new IllegalArgumentException("Lease duration must be > 0");
		}

		validateStarted();
		
		// Negative durations do not require the component to be active;
		// otherwise it must be active so validate it
		if (leaseDuration.intValue() < 0)
		{
			leaseDuration = new Integer(0-leaseDuration.intValue());
		}
		else
		{
			validateActive();
		}

		Boolean result = new Boolean(m_lockManager.leaseLock(
			lockName, 
			key, 
			leaseDuration.intValue() * 1000
		));
		
		// If we are using FT, we're the primary & we successfully got the lease, 
		// replicate to the partner...just 1-shot non-reliably
		if (!m_isNotFaultTolerant
		&&  m_faultToleranceStateManager.getState(null) == 2
		&&  result.booleanValue())
		{
			try
			{
				m_frameworkContext.invoke(
					m_FTpartnerAddress,
					"leaseLock",
					new Object[] {lockName, key, new Integer(0-leaseDuration.intValue())},
					LEASE_LOCK_SIGNATURE,
					false, // this is non-reliable
					0L     // (and no timeout)
				);
			}
			catch (Exception e)
			{
				// best effort replication, failures are ignored
			}
		}

		return result;
	}

    public String ping(String pingMessage) throws MFException {
        validateStarted();
        validateActive();
        return pingMessage;
    }
    
    public String ping(String containerID, Short[] versionInfo) throws MFException {
    	validateStarted();
    	validateActive();
    	ContainerCompatibility.addContainer(containerID, versionInfo[0], versionInfo[1], versionInfo[2], versionInfo[3]);    	
    	return "PONG";
    }

    public IDirElement[] getUpdatedList(String subscriber,
            IElementIdentity[] identities, HashMap deletedConfs, Long callerBackupVersion) throws MFException {
        trace(128, subscriber + ": getUpdatedList ");
        validateStarted();
        validateActive();
        registerElementSubscriptions(subscriber, identities, deletedConfs);
        long callerBV = (callerBackupVersion != null ? (callerBackupVersion.longValue()) : 0);
        return m_ds.getUpdatedList(identities, deletedConfs, callerBV);
    }

    public IDirElement[] getNewElements(String subscriber, String dirName,
            IElementIdentity[] identities) throws MFException {
        trace(128, subscriber + ": getNewElements");
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, dirName);
        return m_ds.getNewElements(dirName, identities);
    }

    public IDirElement[][] getCacheElements(String subscriber, Long callerBackupVersion,
            IElementIdentity[] identities, HashMap deletedConfs,
            String[] dirNames) throws MFException {
        trace(128, subscriber + ": getCacheElements");
        validateStarted();
        validateActive();

        if (deletedConfs != null) {
            registerElementSubscriptions(subscriber, identities, deletedConfs);
        }

        if (dirNames != null) {
            for (int i = 0; i < dirNames.length; i++) {
                m_registry.subscribe(subscriber, dirNames[i]);
            }
        }
        long callerBV = (callerBackupVersion != null ? (callerBackupVersion.longValue()) : 0);
        return m_ds.getCacheElements(callerBV, identities, deletedConfs, dirNames);

    }
    
    public IIdentity[] listAll(String dirName) throws MFException {
        validateStarted();
        validateActive();
        IIdentity[] all = m_ds.listAll(dirName);
        ArrayList prunedList = new ArrayList();
        
        if (checkPermissions(dirName)) {
			for (int i = 0; i < all.length; i++) {
				String id = all[i].getName();
				String logicalName = null;
				String folderName = null;
				if (all[i] instanceof IElementIdentity) {
					logicalName = m_ds.storageToLogical(id);
				}
				if (logicalName != null) {
					try {
						EntityName eName = new EntityName(logicalName);
						folderName = eName.getParent();
					} catch (Exception e) {
						throw new DirectoryServiceException(
								"Unable to check permissions while executing listAll "
										+ e.toString());
					}
				}
				try {
					if (folderName != null) {
						if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
							configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id,
									true);
						} else {
							configurePermissionReadCheck(folderName
									+ MF_DIR_SEPARATOR_STRING, id, true);
						}
					} else {
						configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id,
								false);
					}
				} catch (ConfigurePermissionDeniedException ce) {
					continue;
				}
				prunedList.add(all[i]);
			}

			IIdentity[] prunedArray = new IIdentity[prunedList.size()];
			prunedList.toArray(prunedArray);
			return prunedArray;
		}
			

	     return all;
    }

    public IDirIdentity[] listDirectories(String dirName) throws MFException {
        validateStarted();
        validateActive();
        IDirIdentity[] ids = m_ds.listDirectories(dirName);
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, dirName, false);
        return ids;
    }
    
    public IElementIdentity[] listElements(String dirName) throws MFException {
        validateStarted();
        validateActive();

        IElementIdentity[] all = m_ds.listElements(dirName);
        ArrayList prunedList = new ArrayList();

        for (int i = 0; i < all.length; i++) {
            String id = all[i].getName();
            String logicalName = m_ds.storageToLogical(id);
            String folderName = null;
            if (logicalName != null) {
                try {
                    EntityName eName = new EntityName(logicalName);
                    folderName = eName.getParent();
                } catch (Exception e) {
                    throw new DirectoryServiceException("Unable to check permissions while executing listAll " + e.toString());
                }
            }
            try {
            	if (folderName != null) {
                    if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
                        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id, true);
                    } else {
                        configurePermissionReadCheck(folderName + MF_DIR_SEPARATOR_STRING, id, true);
                    }
                }
                else {
                	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, id, false);
                }
            } catch (ConfigurePermissionDeniedException ce) {
            	continue;
            }
            prunedList.add(all[i]);
        }
        IElementIdentity[] prunedArray = new IElementIdentity[prunedList.size()];
        prunedList.toArray(prunedArray);
        return prunedArray;
    }
    
    public void detachBlob(IDeltaDirElement delta, IDeltaView view) throws MFException{
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String logicalName = m_ds.storageToLogical(storageName);
        
        if (logicalName != null) {
            configurePermissionDeleteCheck(logicalName, storageName, true);
        } else {
            configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        m_ds.detachBlob(delta, view);
    }

    public void deleteElement(String elementName, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String logicalName = m_ds.storageToLogical(elementName);
        
        if (logicalName != null) {
            configurePermissionDeleteCheck(logicalName, elementName, true);
        } else {
            configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
             
        m_ds.deleteElement(elementName, view);
    }

    public void unSubclassElement(String elementName, IDeltaView view)
            throws MFException {
        validateStarted();
        validateActive();

        String logicalName = m_ds.storageToLogical(elementName);
        
        IDirElement el = m_ds.getElement(elementName, false);
        
        if (logicalName != null) {
            configurePermissionWriteCheck(logicalName, elementName, true);
        } else {
            configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        }
        
        if (el != null) {
        
        String superName = el.getSuperElementName();
        
        if (superName != null) {
            String superLogicalName = m_ds.storageToLogical(superName);
            
            if (superLogicalName != null) {
                configurePermissionWriteCheck(superLogicalName, superName, true);
            } else {
                configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
            }
        }
        }
        
        m_ds.unSubclassElement(elementName, view);
    }

    public void createDirectory(String folderName) throws MFException {
        validateStarted();
        validateActive();
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, folderName, false);
        
        m_ds.createDirectory(folderName);
    }

    public void deleteDirectory(String folderName) throws MFException {
        validateStarted();
        validateActive();
        
        configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, folderName, false);
        
        m_ds.deleteDirectory(folderName);
    }

    public void deleteDirectory(String folderName, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, folderName, false);
        
        m_ds.deleteDirectory(folderName, view);
    }

    public void attachBlob(IBasicElement element, byte[] blob, IDeltaView view)
            throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = element.getIdentity().getName();
        String logicalName = m_ds.storageToLogical(storageName);
        
        if (logicalName != null) {
            configurePermissionWriteCheck(logicalName, storageName, true);
        } else {
            configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
               
        m_ds.attachBlob(element, blob, view);
    }

    public void appendBlob(IBasicElement element, byte[] blob, Integer offset,
            Boolean last, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = element.getIdentity().getName();
        String logicalName = m_ds.storageToLogical(storageName);
        
        if (logicalName != null) {
            configurePermissionWriteCheck(logicalName, storageName, true);
        } else {
            configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        m_ds.appendBlob(element, blob, offset, last, view);
    }

    public INextVersionToken setElement(IBasicElement element, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = element.getIdentity().getName();
        String logicalName = m_ds.storageToLogical(storageName);
        
        if (logicalName != null) {
            configurePermissionWriteCheck(logicalName, storageName, true);
        } else {
            configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        return m_ds.setElement(element, view);
    }
    
    public void upgrade5to6(String configType, String configLogicalPath) throws MFException {
        validateStarted();
        validateActive();
        m_ds.upgrade5to6(configType, configLogicalPath);
    }

    public void setElementReleaseVersion(String elementName, String newReleaseVersion) throws MFException {
        validateStarted();
        validateActive();
        
        String logicalName = m_ds.storageToLogical(elementName);
        
        if (logicalName != null) {
            configurePermissionWriteCheck(logicalName, elementName, true);
        } else {
            configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        m_ds.setElementReleaseVersion(elementName, newReleaseVersion);
    }

    public INextVersionToken setElements(IBasicElement[] elements,
            String[] deleteList, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        if (elements != null) {
            for(int i = 0; i < elements.length; i++) {
            	if (elements[i] != null) {
	                String storageName = elements[i].getIdentity().getName();
	                String logicalName = m_ds.storageToLogical(storageName);
	                
	                if (logicalName != null) {
	                    configurePermissionWriteCheck(logicalName, storageName, true);
	                } else {
	                    configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
	                }
            	}
            }
        }
        
        if (deleteList != null) {
            for(int i = 0; i < deleteList.length; i++) {
            	if (deleteList[i] != null) {
	                String logical = m_ds.storageToLogical(deleteList[i]);
	                
	                if (logical != null) {
	                    configurePermissionDeleteCheck(logical, deleteList[i], true);
	                } else {
	                    configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, deleteList[i], false);
	                }
            	}
            }
        }
        
        return m_ds.setElements(elements, deleteList, view);
    }

    public IDirElement cloneElement(String elementName, String newName,
            IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String source = m_ds.storageToLogical(elementName);
        
        if (source != null) {
            configurePermissionReadCheck(source, elementName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, newName, false);

        return m_ds.cloneElement(elementName, newName, view);
    }

    public IDirElement cloneElement(IBasicElement delta, String newName,
            IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String source = m_ds.storageToLogical(storageName);
        
        if (source != null) {
            configurePermissionReadCheck(source, storageName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, newName, false);
        
        return m_ds.cloneElement(delta, newName, view);
    }

    public IDirElement cloneElement(String elementName, String newName,
            Boolean createInstanceTemplate, IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String source = m_ds.storageToLogical(elementName);
        
        if (source != null) {
            configurePermissionReadCheck(source, elementName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, newName, false);

        return m_ds.cloneElement(elementName, newName, createInstanceTemplate
                .booleanValue(), view);
    }

    public IDirElement cloneElement(IBasicElement delta, String newName,
            Boolean createInstanceTemplate, IDeltaView view)
            throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String source = m_ds.storageToLogical(storageName);
        
        if (source != null) {
            configurePermissionReadCheck(source, storageName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, newName, false);

        return m_ds.cloneElement(delta, newName, createInstanceTemplate
                .booleanValue(), view);
    }

    public IDirElement subclassElement(IBasicElement delta, String newName,
            IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String logicalName = m_ds.storageToLogical(storageName);
        
        if (logicalName != null) {
            configurePermissionReadCheck(logicalName, storageName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        }
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);

        return m_ds.subclassElement(delta, newName, view);
    }

    public IView getView() throws MFException{
    	validateStarted();
    	validateActive();
    	IView view = m_ds.getView();
    	
    	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
    	
    	return view;
    }
    
    public IView setView(IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        
        return m_ds.setView(view);
    }
    
    public INextVersionToken setViewGetToken(IDeltaView view) throws MFException {
        validateStarted();
        validateActive();
        
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        
        return m_ds.setViewGetToken(view);
    }
    
    public String exportElementToXML(String elementName) throws MFException {
        validateStarted();
        validateActive();
        String xml = m_ds.exportElementToXML(elementName);
        
        String logicalName = m_ds.storageToLogical(elementName);
        
        if (logicalName != null) {
            configurePermissionReadCheck(logicalName, elementName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        return xml;
    }

    public String exportDSBootFileString(String dsBootFileElemName) throws MFException {
        validateStarted();
        validateActive();
        String xml = m_ds.exportDSBootFileString(dsBootFileElemName);

        String logicalName = m_ds.storageToLogical(dsBootFileElemName);

        if (logicalName != null) {
            configurePermissionReadCheck(logicalName, dsBootFileElemName, true);
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, dsBootFileElemName, false);
        }
        return xml;
    }

    public String exportDirectoryToXML(String dirName) throws MFException {
        validateStarted();
        validateActive();
        return m_ds.exportDirectoryToXML(dirName);
    }

    public void dumpContentsToXML() {
        validateStarted();
        validateActive();    
        m_ds.dumpContentsToXML();
    }

    public void importFromXML(String document) throws MFException {
        validateStarted();
        validateActive();
        m_ds.importFromXML(document);
    }

    public HashMap getUpdatedLogicalNames(HashMap names) throws MFException {
        trace(128, "getUpdatedLogicalNames");
        validateStarted();
        validateActive();
        return m_ds.getUpdatedLogicalNames(names);
    }

    public Long subscribe(String subscriber, String[] names) throws  MFException {
        trace(128, subscriber + ": subscribe");
        
        if ((m_traceMask & 1) > 0) {
            for (int i=0;i< names.length;i++) {
                trace(1024, names[i]);
            }
        }
        
        validateStarted();
        validateActive();
        m_registry.subscribe(subscriber, names);
        return new Long(m_ds.getBackupTimestamp());
    }

    
    public Object[] reconcileCache(String subscriber, Short[] versionInfo, Long callerBackupVersion,
            IElementIdentity[] identities, HashMap deletedConfs,
            String[] dirNames, HashMap logicalNameMap) throws MFException {
    
        ContainerCompatibility.addContainer(subscriber, versionInfo[0], versionInfo[1], versionInfo[2], versionInfo[3]);
        
        if (m_ds.areNotificationsSuspended(subscriber)) {
        	
        	if ((versionInfo[0].shortValue() != Version.getMajorVersion()) || 
        		(versionInfo[1].shortValue() != Version.getMinorVersion()) ||
        		(versionInfo[2].shortValue() != Version.getPointVersion())	) {
                // The caller's version differs from ours: leave notifications
                // suspended and return an empty result
                return new Object[]{null, null, null};
        	}else{
                m_ds.resumeChangeNotifications(subscriber);        		
        	}
        }
        
        trace(128, subscriber + ": reconcile");
        
        IDirElement[][] cacheElements = getCacheElements(subscriber,callerBackupVersion, identities, deletedConfs, dirNames);
        HashMap corrections = null;
        
        if (logicalNameMap != null) {
            corrections = m_ds.getUpdatedLogicalNames(logicalNameMap);
        }
        
        return new Object[]{cacheElements[0], cacheElements[1], corrections};
        
    }
    private void registerElementSubscriptions(String subscriber, IElementIdentity[] eids, HashMap deletedConfs) {
        String[] elementNames = new String[eids.length];
        
        for (int i = 0; i < eids.length; i++) {
            elementNames[i] = (eids[i]).getName();
        }
        
        m_registry.subscribe(subscriber, elementNames);
        Iterator iterator = deletedConfs.keySet().iterator();
        
        while (iterator.hasNext()) {
            m_registry.subscribe(subscriber, (String) iterator.next());
        }
    }


	public Integer getDirectoryServiceVersion() {
        return new Integer(4);
	}

    public String getDirectoryServiceReleaseVersion() {
        return m_ds.getDirectoryServiceReleaseVersion();
    }

}
