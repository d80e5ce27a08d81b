package com.bradetec.mf.framework.directory;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, 
	com.bradetec.mf.common.ILogger, IClassLoaderUtility, IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener {
    public static final String MF_DIR_SEPARATOR_STRING;

    private IDirectoryService m_ds;

    /**
     * This list holds the subscriptions of change subscribers 
     *
     */
    private SubscriptionRegistry m_registry;
 
    /**
     * Sends change notifications for the underlying array of elements to the target canonicalName.
     * If notifications are suspended for the target, this method will do nothing.
     * @param elements the elements whose configuration trees have changed
     * @param target the canonicalName of the container to whom the change notificaiton should be sent
     */
    public void sendChangedElements(final IBasicElement[] elements, String target, boolean tellThisContainerDSstarted, boolean doDebug) {
        try {
            if (m_ds.areNotificationsSuspended(target)) {
                if ((m_traceMask & 0x100) > 0) {
                    for (int i = 0; i < elements.length; i++) {
                        trace(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + elements[i].getIdentity().getName() + "\" modification");
                    }
                }
                return;
            }
            CanonicalName cName = new CanonicalName(target);
            CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName() ,cName.getContainerName(), "AGENT");

            m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElements", new Object[]{elements} , new String[]{IBasicElement[].class.getName()}, false, 0L);

            if ((m_traceMask & 1) > 0) {
                trace(256, "Notified \"" + target + "\" about \"" + elements.length + "\" modifications");
            }
        } catch (Throwable t) {
            if (doDebug) {                
                m_context.logMessage("Failed to send configurations change to container " + target + ", trace follows...", t, 7);
            }
        }
    }
 
    /**
     * Sends change notifications for the underlying array of elements to the target canonicalName.
     * If notifications are suspended for the target, this method will do nothing.
     * @param elements the elements whose configuration trees have changed
     * @param target the canonicalName of the container to whom the change notificaiton should be sent
     */
    public void sendChangedElements(final IDirElement[] elements, String target, boolean doDebug) {
	try {
    	    if (m_ds.areNotificationsSuspended(target)) {
    		if ((m_traceMask & 0x100) > 0) {
        	    for (int i = 0; i < elements.length; i++) {
        		trace(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + elements[i].getIdentity().getName() + "\" modification");
        	    }
    		}
    	        return;
    	    }
    	    CanonicalName cName = new CanonicalName(target);
    	    CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName() ,cName.getContainerName(), "AGENT");

    	    m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElements", new Object[]{elements} , new String[]{elements.getClass().getName()}, false, 0L);
    	    
    	    if ((m_traceMask & 1) > 0) {
            trace(256, "Notified \"" + target + "\" about \"" + elements.length + "\" modifications");
        }
	}
	catch (Throwable t) {
	    if (doDebug) {
	        m_context.logMessage("Failed to send configurations change to container " + target + ", trace follows...", t, 7);
	    }
	}
    }
 
    /**
     * asynchronaously sends change notifications for one element to one or many containers
     */
    public void sendChangedElement(final IBasicElement element, final String targets[], final boolean tellThisContainerDSstarted, final boolean doDebug) {
        final Runnable invoker = new Runnable() {
            public void run() {
    	        try {            	
        	            for (int i = 0; i < targets.length; i++) {
        	                sendChangedElement(element, targets[i], tellThisContainerDSstarted, doDebug);
                    }
    	        }
    	        catch (Exception e) {
                } 
            }
        };
	
        m_context.scheduleTask(invoker, new Date());
    }

    public String getDomain() throws MFException {
	validateStarted();

	return m_ds.getDomain();
    }

    public HashMap getStorageToLogicalMap() throws MFException {
	validateStarted();

	HashMap map = m_ds.getStorageToLogicalMap();
	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
	return map;
    }

    public IDirElement[] getElements(String subscriber, String[] elementNames) throws MFException {
	trace(128, subscriber + ": getElements - ");
	for (int i = 0; i < elementNames.length; i++) {
	    trace(128, elementNames[i]);
	}

	validateStarted();
	validateActive();
	
	m_registry.subscribe(subscriber, elementNames);

	FromElementList f = new FromElementList(elementNames);
	Query q = new Query().setFrom(f);
	return m_ds.getElements(q, false);
    }

    public IElement[] getCreateContainerConfiguration(String containerPath, String activationPath, String hostManagerPath,
						      Hashtable defaultContainerParams, 
						      Hashtable  defaultConnectionParams) throws MFException {
	validateStarted();
	validateActive();
	
	IDirElement containerConfig = (IDirElement)m_ds.getElementByLogicalName(containerPath);
        if (containerConfig != null) {
	    configurePermissionReadCheck(containerPath, containerConfig.getIdentity().getName(), true);
        }
	
	if (containerConfig == null) {
		String activationName = null;
		String hostManagerName = null;
		try {
			if (activationPath != null) {
			    activationName = new EntityName(activationPath).getBaseName();
			}
			if (hostManagerPath != null) {
			    hostManagerName = new EntityName(hostManagerPath).getBaseName();
			}
		}
		catch (Exception e) {}

		try {
		    createContainerWithADandHM(containerPath, activationPath, activationName, hostManagerPath, hostManagerName);
		    String containerStorageName = m_ds.logicalToStorage(containerPath);
		
		    containerConfig = m_ds.getElement(containerStorageName, true);
		    IDeltaDirElement delta = Container.initializeNewContainer(containerConfig, defaultContainerParams, defaultConnectionParams);
		    m_ds.setElement(delta, null);
                }
                catch (ConfigurePermissionDeniedException denied) {
                    throw denied;
                }
		catch (Exception e) {
                        if (e instanceof MFException) {
                            throw (MFException)e;
                        } else {
                            throw new MFException(e.toString());		    		
                        }
		}	
		containerConfig = (IDirElement)m_ds.getElementByLogicalName(containerPath);		
	}
	
	IElement [] retConfigurations = {containerConfig};		     
	return retConfigurations;
    }
    
    public IElement getElementByLogicalName(String subscriber, String logicalName) throws MFException {
	trace(128, subscriber + ": getElementByLogicalName - " + logicalName);
	return getElementByLogicalNameInternal(subscriber, logicalName);
    }

        
    public IElement[] getElementsByLogicalNames(String subscriber, String[] logicalNames) throws MFException {
	trace(128, subscriber + ": getElementsByLogicalNames");
	return getElementsByLogicalNamesInternal(subscriber, logicalNames);
    }

    public IDirElement[] getElementIfUpdated(Long callerBackupVersion, String elementName, IElementIdentity id) throws MFException {
        trace(128, "getElementIfUpdated");
        try {
            IDirElement[] eArray = m_ds.getElementIfUpdated(callerBackupVersion, elementName, id);
            String logicalName = m_ds.storageToLogical(elementName);
            if (logicalName != null) {
                configurePermissionReadCheck(logicalName, elementName, true);
            } else {
                configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
            }
            return eArray;
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.out.println("m_ds="+m_ds);
            System.out.println("callerBackupVersion="+callerBackupVersion);
            System.out.println("elementName="+elementName);
            System.out.println("id="+id);
            throw e;
        }
    }

    public IElement[] getElementsByLogicalNames(String[] logicalNames) throws MFException {
        trace(128, "getElementsByLogicalNames");
        return getElementsByLogicalNamesInternal(null, logicalNames);
    }

    private IElement[] getElementsByLogicalNamesInternal(String subscriber, String[] logicalNames) throws MFException {
    	validateStarted();
    	validateActive();
    	IElement[] elements = m_ds.getElementsByLogicalNames(logicalNames);
    	
        // without a subscriber, leave out the elements that fail the read permission check
        if (subscriber == null) {
            ArrayList returnElements = new ArrayList();
            for (int i = 0; i < elements.length; i++) {
                try {
                    if (elements[i] != null){
                        String storageName = elements[i].getIdentity().getName();
                        configurePermissionReadCheck(storageName, storageName, true);
                        returnElements.add(elements[i]);
                    }
                } catch (ConfigurePermissionDeniedException denied) {}
            }
            IElement[] prunedArray = new IElement[returnElements.size()];
            returnElements.toArray(prunedArray);
            return prunedArray;
        } else {
            
    	    // Subscribe to the changes to each of the returned elements and their logical names
    	    for (int i = 0; i < elements.length; i++) {
        		if (elements[i] != null){
        	    	// Record the subscription
        	    	m_registry.subscribe(subscriber, elements[i].getIdentity().getName());	    
        	    	m_registry.addLogicalSubscriber(logicalNames[i], subscriber);
        		}
    	    }

    	    return elements;
        }
    }

    public void registerInterestInChanges(String subscriber, String logicalName) throws MFException {
	trace(128, subscriber + ": registerInterestInChanges" + " for " + logicalName);
	getElementByLogicalNameInternal(subscriber, logicalName);
    }

    private IElement getElementByLogicalNameInternal(String subscriber, String logicalName) throws MFException {
	validateStarted();
	validateActive();
	IElement element = m_ds.getElementByLogicalName(logicalName);

	if (element == null){
	    return null;
	}
	
	String archiveName = getArchiveName(element);
	
	// Record the subscription
	m_registry.subscribe(subscriber, element.getIdentity().getName());	    
	if (archiveName != null) {
	    m_registry.addLogicalSubscriber(archiveName, subscriber);
	} else {
	    m_registry.addLogicalSubscriber(logicalName, subscriber);
	}
	return element;
    }
  
    // return the name of the archive this element came from (logical name)
    private String getArchiveName(IElement el)
    {
    	String archiveName = null;
    	IAttributeSet topSet = el.getAttributes();
    	IAttributeSet systemAttrs = (IAttributeSet)( topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES") );
    	if( systemAttrs!=null )
    	{
    		archiveName = ( String )( systemAttrs.getAttribute("ARCHIVE_NAME") );
    	}
    	
    	return archiveName;
    }

    public IBlob getBlobByLogicalName(String logicalName) throws MFException {
	trace(128, "getBlobByLogicalName - " + logicalName);
	validateStarted();
	validateActive();
	IBlob blob = m_ds.getBlobByLogicalName(logicalName);
	if (blob != null) {
	    configurePermissionReadCheck(logicalName, blob.getElement().getIdentity().getName(), true);
	}
    	return blob;
    }

    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws MFException {
    	trace(128, subscriber + ": getBlobByLogicalName - " + logicalName);

	if (m_ds.isHandlerPath(logicalName)) {
	    return m_ds.getBlobByLogicalName(logicalName);
	}
	else {
    	    IElement element = getElementByLogicalNameInternal(subscriber, logicalName);
    	    if (element == null){
        		return null;
    	    }
    	    String archiveName = getArchiveName(element);
    	    IBlob blob = getBlob(element.getIdentity().getName(), Boolean.FALSE);	    
    	    element = blob.getElement();
            if (archiveName != null) {
                try {
                    Blob.markBlobState((Element)element, archiveName, "ARCHIVE_NAME");
                }
                catch (Exception e) {
                    throw new MFException(e.toString());
                }
            }

    	    return blob;
    	}
    }

    public IDirElement getElement(String subscriber, String elementName) throws MFException {
    	trace(128, subscriber + ": getElement - " + elementName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, elementName);
    	return m_ds.getElement(elementName, false);
    }

    public IDirElement getElement(String elementName, Boolean forUpdate) throws MFException {
	validateStarted();
	validateActive();
	IDirElement el = m_ds.getElement(elementName, forUpdate.booleanValue());
	String logicalName = m_ds.storageToLogical(elementName);
	if (logicalName != null) {
	    configurePermissionReadCheck(logicalName, elementName, true);
	}
	// Config types are exempted from the permission check
	else if (!elementName.startsWith("/mx/configTypes/")) {
	    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	}
	
    	return el;
    }
    
    public String logicalToStorage(String path) throws MFException {
        validateStarted();
        validateActive();
        String storage = m_ds.logicalToStorage(path);
        
        configurePermissionReadCheck(path, storage, true);
        return storage;
    }
    
    public String storageToLogical(String storageName) throws MFException {
        validateStarted();
        validateActive();
        String logical = m_ds.storageToLogical(storageName);
        
        if (logical != null) {
            try {
                EntityName eName = new EntityName(logical);
                String parent = eName.getParent();
                if (!parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
                    parent = parent + MF_DIR_SEPARATOR_STRING;
                }

                configurePermissionReadCheck(parent, storageName, true);
            } catch (ConfigException configE) {
                DirectoryServiceException dsException = new DirectoryServiceException("Unable to check permissions in storageToLogical for " + storageName);
                throw dsException;
            }
        } else {
            configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        return logical;
    }
    
    public IDirElement getElement(String elementName, Boolean forUpdate, Boolean getSubclassingDelta) throws MFException {
	validateStarted();
	validateActive();
	IDirElement el = m_ds.getElement(elementName, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
	String logicalName = m_ds.storageToLogical(elementName);
	if (logicalName != null) {
	    configurePermissionReadCheck(logicalName, elementName, true);
	}
	// Config types are exempted from the permission check
	else if (!elementName.startsWith("/mx/configTypes/")) {
	    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	}
	
    	return el;
    }

    // No subscription is recorded here.
    public IDirElement[] getElements(Query query, Boolean forUpdate) throws MFException {
	validateStarted();
	validateActive();
	IDirElement[] elements = m_ds.getElements(query, forUpdate.booleanValue());

	ArrayList prunedList = new ArrayList();

	for (int i = 0; i < elements.length; i++) {
	    try {
		String storageName = elements[i].getIdentity().getName();
		String logicalName = m_ds.storageToLogical(storageName);
		if (logicalName != null) {
		    configurePermissionReadCheck(logicalName, storageName, true);
		}
		else {
		    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
		}
		prunedList.add(elements[i]);
	    }
	    catch (ConfigurePermissionDeniedException denied) {}
	}

	IDirElement[] prunedElements = new IDirElement[prunedList.size()];
	prunedList.toArray(prunedElements);

	return prunedElements;
    }

    // No subscription is recorded here.
    public IDirElement[] getElements(Query query, Boolean forUpdate, Boolean getSubclassingDelta) throws MFException {
	validateStarted();
	validateActive();
	IDirElement[] elements = m_ds.getElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());

	ArrayList prunedList = new ArrayList();

	for (int i = 0; i < elements.length; i++) {
	    try {
		String storageName = elements[i].getIdentity().getName();
		String logicalName = m_ds.storageToLogical(storageName);
		if (logicalName != null) {
		    configurePermissionReadCheck(logicalName, storageName, true);
		}
		else {
		    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
		}
		prunedList.add(elements[i]);
	    }
	    catch (ConfigurePermissionDeniedException denied) {}
	}

	IDirElement[] prunedElements = new IDirElement[prunedList.size()];
	prunedList.toArray(prunedElements);

	return prunedElements;
    }

    public IBlob getBlob(String subscriber, String elementName) throws MFException {
    	trace(128, subscriber + ": getBlob - " + elementName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, elementName);
    	return m_ds.getBlob(elementName, false);
    }

    private IBlob getEntireBlob(String elementName, Boolean forUpdate) throws MFException {
	validateStarted();
	validateActive();
	
	IBlob blob = null;
	try {
	    blob = m_ds.getEntireBlob(elementName, forUpdate);
	}
	catch (MFException mfE) {
	    throw mfE;
	}
    	catch (Exception e) {
    	    throw new MFException(e.toString());
    	}

	String logicalName = m_ds.storageToLogical(elementName);
	if (logicalName != null) {
	    configurePermissionReadCheck(logicalName, elementName, true);
	}
	else {
	    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	}

    	return blob;
    }

    public IBlob getBlob(String elementName, Boolean forUpdate) throws MFException {
	return getBlob(elementName, forUpdate, new Integer(0));
    }

    public IBlob getBlob(String elementName, Boolean forUpdate, Integer offset) throws MFException {
	validateStarted();
	validateActive();
	
	IBlob blob = null;
	try {
	    blob = m_ds.getBlob(elementName, forUpdate.booleanValue(), offset.intValue());
	}
	catch (MFException mfE) {
	    throw mfE;
	}
    	catch (Exception e) {
    	    throw new MFException(e.toString());
    	}

	String logicalName = m_ds.storageToLogical(elementName);
	if (logicalName != null) {
	    configurePermissionReadCheck(logicalName, elementName, true);
	}
	else {
	    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, elementName, false);
	}

    	return blob;
    }

    public IIdentity getIdentity(String name) throws MFException {
	validateStarted();
	validateActive();
	IIdentity id = m_ds.getIdentity(name);
	String logicalName = null;

	try {
	    logicalName = m_ds.storageToLogical(name);
	}
	catch (DirectoryServiceException e) { // no logical name; the check below then uses the root

	}
	
	if (logicalName != null) {
	    try {
		EntityName eName = new EntityName(logicalName);
		String parent = eName.getParent();
		if (!parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
		    parent = parent + MF_DIR_SEPARATOR_STRING;
		}

		configurePermissionReadCheck(parent, name, true);
	    }
	    catch (ConfigException configE) {
		DirectoryServiceException dsException = new DirectoryServiceException("Unable to check permissions in getIdentity for " + name);
		throw dsException;
	    }
	}
	else {
	    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, name, false);
	}
	
    	return id;
    }

    public IDirElement[] getAllElements(String dirName, Boolean forUpdate) throws MFException {
        validateStarted();
        validateActive();
        IDirElement[] elements = m_ds.getAllElements(dirName, forUpdate);
        
        // leave out the elements that fail the read permission check
        ArrayList prunedList = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            try {
                String storageName = elements[i].getIdentity().getName();
                String logicalName = m_ds.storageToLogical(storageName);
                if (logicalName != null) {
                    configurePermissionReadCheck(logicalName, storageName, true);
                }
                else {
                    configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, storageName, false);
                }
                prunedList.add(elements[i]);
            }
            catch (ConfigurePermissionDeniedException denied) {}
        }

        IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);

        return prunedElements;    
    }


    public byte[] getAllElementsCompressed(String dirName, Boolean forUpdate) throws MFException {
        validateStarted();
        validateActive();
        IDirElement[] prunedElements = getAllElements(dirName, forUpdate);

        try {
            return ZipUtils.asZippedBytes(prunedElements);
        } catch (IOException e) {
            DirectoryServiceException dsException = new DirectoryServiceException("Failed to compress elements in " + dirName);
            throw dsException;
        }
    }

    public IDirElement[] getAllElements(String subscriber, String dirName) throws MFException {
	trace(128, subscriber + ": getAllElements - " + dirName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, dirName);
    	return m_ds.getAllElements(dirName, false);
    }
}
