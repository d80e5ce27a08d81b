package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ClassLoaderFactory;
import com.bradetec.mf.framework.directory.impl.ExtendedSonicFSFileSystem;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.util.URLUtility;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>DSComponent</code> is the Directory Service's interface to the runtime.
 * It relays configuration changes in the configuration store to the subscribers.
 */

public class DSComponent extends AbstractFrameworkComponent 
                         implements  IGlobalFrameworkComponent,
                                    com.bradetec.mf.common.ILogger, 
                                    IClassLoaderUtility, 
                                    IValidationConstants, 
                                    IHandlerConstants, 
                                    IDebuggingMasks,
                                    IFaultTolerantDS,
                                    IGlobalComponentListener
{
  	private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];
    public final static String MF_DIR_SEPARATOR_STRING;
    private String m_faultToleranceRole = "";		
	private IDirectoryService m_ds;
	private SubscriptionRegistry m_registry;
	private URLClassLoader m_sharedLoader = (URLClassLoader)DSComponent.class.getClassLoader().getParent();
	private DistributedLockManager m_lockManager;
	private IStateManager m_faultToleranceStateManager; 
	private boolean m_isNotFaultTolerant; 

	
   	/**
     * Release a lock previously acquired using <code>acquireLock</code>
     * passing the lock name and the key used as acquireLock parameters. 
     * 
	 * @param lockName the name of the lock
	 * @param key the key that was used to acquire the lock
     * @throws MFException thrown if the lock could not be released
     */
  	public void releaseLock(String lockName, String key) throws MFException {
  	    validateStarted(); 
	    m_lockManager.releaseLock(lockName, key);
  	}

    public Class loadClass(String className, String classpath) throws Exception
	{		
		URL[] applicationURLs = URLUtility.classpathToURLArray(classpath, ";"); 
		String containerName = this.m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName(); 
		ClassLoader classLoader = 
			ClassLoaderFactory.createDelegatingLoader(
				containerName, 
				className, 
				applicationURLs, 
				this.m_sharedLoader, 
				new String[] { "$MQclient" });  
		return Class.forName(className, false, classLoader);
	}
    
    /*
     *  Methods implementing component's ILogger interface
     */

    /**
     * Logs a message. 
     * @param message the text string to log
     * @param severityLevel the severity level at which the message is to be logged; severity levels
     * include WARNING, FATAL, INFO, etc.
     */
    public void logMessage(String message, int severityLevel)
    {
        if (this.m_context != null)
        { 
            this.m_context.logMessage(message, severityLevel);
        }
    }

    /**
     * Logs a Throwable along with a short message indicating the context of the exception. 
     * @param message the accompanying message that indicates the context
     * @param throwable the throwable to log
     * @param severityLevel the severity level at which the message|throwable is to be logged; severity levels
     * include WARNING, FATAL, INFO, etc.
     */
    public void logMessage(String message, Throwable throwable, int severityLevel)
    {
        if (this.m_context != null)
        { 
            this.m_context.logMessage(message, throwable, severityLevel);
        }
    }

    /**
     * Logs debug output
     * @param mask the trace mask indicating the type of tracing being performed
     * @param msg the message to log
     */
    public void trace(int mask, String msg)
    {
        if ((this.m_traceMask & mask) > 0)
        { 
            if (this.m_context != null)
            {
                this.m_context.logMessage(msg, 7);
            }
        }
    }

    /**
     * Logs debug output along with a Throwable
     * @param mask the trace mask indicating the type of tracing being performed
     * @param msg the message to log
     * @param throwable the throwable to log along with the message
     */
    public void trace(int mask, String msg, Throwable throwable)
    {
        if ((this.m_traceMask & mask) > 0)
        { 
            if (this.m_context != null)
            {
                this.m_context.logMessage(msg, throwable, 7);
            }
        }
    }


    /*
     *  Private Methods
     */
    private void validateStarted() throws DSNotStartedException
    {
        if ( this.m_state != 3 )
            throw new DSNotStartedException("The Directory Service is not started.");
    }
    
    private void validateActive() 
    {
        if (m_isNotFaultTolerant || m_faultToleranceStateManager.getState(null) == 2) 
            return; 
        throw new MFServiceNotActiveException('[' + this.m_faultToleranceRole + "] Directory Service not active"); 
    }
    
    private MFRuntimeException createMFRuntimeException(Exception e)
    {
        MFRuntimeException mfe = new MFRuntimeException(e.toString());
        mfe.setLinkedException(e);
        return mfe;
    }

  	// Listener for directory element changes; relays the modifications
    // to their subscribers.
    private class DSListener implements IArrayElementNotificationListener
    {
        private 
        HashMap queuedChangeSenders = new HashMap(); 
        
    	public void elementsChanged(IBasicElement[] elements)
    	{   		
    		elementsChanged(elements, null);
    	}
    	
        public void elementsChanged(IDirElement[] elements)
        {   		
        	HashMap handledDirSubscribers = internalElementsChanged(elements);
    		elementsChanged(elements, handledDirSubscribers);            
        }

        private HashMap internalElementsChanged(
        	final IDirElement[] elements)
        {
        	if (elements == null || elements.length == 0) 
        	{
        		return null;
        	}
        	
            HashMap handledDirSubscribers = new HashMap();

            // get the name of the parent element 
            // (this is possible since all the elements must belong to the same parent folder)
			String parentDir = getParentName(elements[0].getIdentity().getName());
			
			// refresh hierarchical types if they are modified
			if (parentDir.startsWith("/mx/hierarchicalTypes/"))
			{
				try
				{
					readHierarchicalTypes();
				}
				catch(DirectoryServiceException dirE)
				{
			        m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
				}
			}
			
            // get subscribers of the parent
            String[] dirSubscribers = m_registry.getSubscribers(parentDir);

            final boolean debugNotifications = (m_traceMask & 0x100) > 0; 
            
            // process directory subscribers.
            // don't batch the notifications; just send the entire array of dirElements
            // because this parent dir is the default parent of the modified elements    
            for (int i=0; i<dirSubscribers.length; i++)
            {
            	// Remember the subscribers handled here, so that they are
            	// not notified again as element subscribers.
            	handledDirSubscribers.put(dirSubscribers[i], Boolean.TRUE);
				
                if ((m_traceMask & 1) > 0)
                {
                    trace(256, "Queue notify \"" + dirSubscribers[i] + "\" about \"" + parentDir + "\" directory modifications.");                    
                }
                
                final String subscriber = dirSubscribers[i];
                Runnable changeSender = new Runnable() 
                {
					public void run() 
					{ 	                    
	                    sendChangedElements(elements, subscriber, debugNotifications);						
					}                	
                };
                
                queueChangeSender(subscriber, changeSender);
            }  
            
            return handledDirSubscribers;
        }
        
        private 
        void elementsChanged(final IBasicElement[] elements, HashMap handledDirSubscribers) 
        {
        	if (elements == null || elements.length == 0) 
        	{
        		return;
        	}
        	
            final boolean debugNotifications = (m_traceMask & 0x100) > 0; 
            sendElementChangeNotification(elements);
			
			String groupParent = null;
            
            HashMap batchSubscribers = new HashMap();
                        
            for (int i=0; i < elements.length; i++)
            {
                // get the name of the element and its parent element
                String elementName = elements[i].getIdentity().getName();
                String parentDir = getParentName(elementName);
                
				// refresh hierarchical types if they are modified
                if (parentDir.startsWith("/mx/hierarchicalTypes/"))
                {
                	try
					{
                		readHierarchicalTypes();
					}
					catch(DirectoryServiceException dirE)
					{
				        m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
					}
                }                

                /*
                 * If it came via an array notification, the whole thing must be under the same parent.
                 */
                if (handledDirSubscribers != null) 
                {
                	if (groupParent != null && ! groupParent.equals(parentDir)) 
                	{           		
                		String message = "IllegalStateException: All the elements of the group must be under the same directory.";
                		m_context.logMessage(message, 1);
                		throw new IllegalStateException(message);
                	}
                	
                	if (groupParent == null) 
                	{
                		groupParent = parentDir;
                	}
                }
               
                // get subscribers of this element
                String[] elementSubscribers = m_registry.getSubscribers(elementName);
                
                // get subscribers of the parent
                String[] dirSubscribers = m_registry.getSubscribers(parentDir);
                
                /*  now we have to decide if we should send directory
                 modifications to subscribers of the parent or element updates
                 to subscribers of the element. The rule is the most exacting rule
                 wins (so if you care about a directory, you'll get constant directory
                 updates; if you care about elements in a directory, that's what you
                 get (element updates))
			*/
                HashMap elementSubscribersTable = new HashMap();
                
                for (int i1 = 0; i1 < elementSubscribers.length; i1++)
				{
                	// Check to see whether this subscription was already
                	// handled by the directory notifications.
                	if (handledDirSubscribers == null 
                		|| handledDirSubscribers.get(elementSubscribers[i1]) == null) 
                	{
                	String subscriber = elementSubscribers[i1];
                	
                		elementSubscribersTable.put(subscriber, subscriber);
                	ArrayList notifs = (ArrayList) batchSubscribers.get(subscriber);
                	if (notifs == null) 
                	{   		        		
                		notifs = new ArrayList();
                		batchSubscribers.put(subscriber, notifs);
                	} 	
                	notifs.add(elements[i]);
                }
				}
                
                // Processed only if directory notifications have not been
                // handled already.
                if (handledDirSubscribers == null) 
                {
	                for (int i1 = 0; i1 < dirSubscribers.length; i1++)
	                {
						if (! elementSubscribersTable.containsKey(dirSubscribers[i1]))
						{
						String subscriber = dirSubscribers[i1];
						
						ArrayList notifs = (ArrayList) batchSubscribers.get(subscriber);
						if (notifs == null) 
						{   			        		
							notifs = new ArrayList();
							batchSubscribers.put(subscriber, notifs);
						} 	
						notifs.add(elements[i]);
						}
					}
                }                
            }  // -- end for

			for(Iterator iterator = batchSubscribers.entrySet().iterator(); iterator.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)iterator.next();
                final String subscriber = (String)entry.getKey();
                IBasicElement[] updatedElements =
                	(IBasicElement[])((ArrayList)entry.getValue()).toArray(EMPTY_ELEMENT_ARRAY);
                
                if ((m_traceMask & 1) > 0)
                {
					StringBuffer sb = new StringBuffer("Notify " + subscriber + " about:");
					sb.append(IContainer.NEWLINE);
					for(int i = 0; i < updatedElements.length; i++) 
					{
						sb.append(IContainer.NEWLINE).append('\t').append(updatedElements[i]);
					}
                    sb.append(IContainer.NEWLINE);
					trace(256, sb.toString());
                }		      
				
				SizedArrayList updateList = new SizedArrayList();
                for (int i = 0; i < updatedElements.length; i ++) 
                {
                	updateList.add(updatedElements[i]);
                	
                	/*
                	 * An envelope carrying the "DRE" property is kept in the same batch
                	 * as the element that follows it.
                	 */
                	if (updatedElements[i] instanceof IEnvelope) 
                	{
                		if (((IEnvelope)updatedElements[i]).getProperty("DRE") != null) 
                		{
                			if (i + 1 < updatedElements.length) 
                			{
                				updateList.add(updatedElements[++i]);
                			}
                		}
                	}
                
                	if (i + 1 < updatedElements.length 
                		&& updateList.getEstimatedContentSize() <= 1048576)
					{
                		continue;
                	}
                
                	final SizedArrayList list = updateList;

                Runnable changeSender = new Runnable() 
                {
                    public void run() 
                    { 	                    
							sendChangedElements((IBasicElement[])list.toArray(EMPTY_ELEMENT_ARRAY),
							                    subscriber, 
		                               			false,
		                               			debugNotifications);	                    
                    }                	
                };
                
                queueChangeSender(subscriber, changeSender);                

                	if (i + 1 < updatedElements.length) 
                	{
                		updateList = new SizedArrayList();
                	}
                }
            }
        }
		
		private String getParentName(String name)
		{
			EntityName eName = null;
			try
			{
				eName = new EntityName(name);
			}
			catch(ConfigException ce)
			{
				/*
				 * The directory should not have allowed an illegal entity name into
				 * the registry.
				 */
			    throw new Error(ce.toString());
			}
			
			return eName.getParent();
		}
		
		private void queueChangeSender(
			String subscriber,
			Runnable changeSender)
		{
	        synchronized (queuedChangeSenders) 
	        {
	        	SenderManager manager = (SenderManager)queuedChangeSenders.get(subscriber);
	        	if (manager == null) 
	        	{
	        		 manager = new SenderManager();
	        		 manager.subscriber = subscriber;
	                 queuedChangeSenders.put(subscriber, manager);	            	 
	                 m_context.scheduleTask(manager, new Date());
	            }
	            manager.changeSenders.add(changeSender);
	        }
		}

        private class SenderManager implements Runnable
        {
            private ArrayList changeSenders = new ArrayList();
            private String subscriber;

            public void run()
            {
                Runnable changeSender = null;

                while (true)
                {
                    synchronized (queuedChangeSenders)
                    {
                        if (changeSenders.isEmpty())
                        {
                            queuedChangeSenders.remove(subscriber);
                            return;
                        }
                        changeSender = (Runnable) changeSenders.remove(0);
                    }
                    changeSender.run();
                }
			}                	
        }

        private void sendElementChangeNotification(IBasicElement[] elements)
        {
            INotification notification = m_context.createNotification(
                    (short) 3,
                    INotification.SUBCATEGORY_TEXT[3],
                    "Change",
                    4);
            notification.setLogType((short) 0);
            notification.setAttribute("Elements", elements);

            m_context.sendNotification(notification);

            if (m_ds.isFSInterfaceInUse())
            {
                IBasicElement[] elements1 = m_ds.translateElementsToLogical(elements);

                INotification fsNotification = m_context.createNotification(
                        (short) 3,
                        INotification.SUBCATEGORY_TEXT[3],
                        "FSChange",
                        4);
                fsNotification.setLogType((short) 0);
                fsNotification.setAttribute("Elements", elements1);

                m_context.sendNotification(fsNotification);
            }
        }
    }

    // Listener for naming notifications; updates the logical registry,
    // relays renamings to the interested containers and sends a naming notification.
    private class DSNamingListener implements INamingListener
    {
        public void onNotification(INamingNotification notification)
        {   		
            ArrayList notifications = new ArrayList();
            notifications.add(notification);
            onNotifications(notifications);
        }

        public void onNotifications(ArrayList notifications)
        {   		
            ArrayList renameNotifications = new ArrayList();
            HashSet interestedContainers = updateLogicalRegistry(notifications, renameNotifications);
            sendLogicalRenamings(renameNotifications, (String[]) interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY)); 

            INotification fsNotification = m_context.createNotification(
                    (short) 3,
                    INotification.SUBCATEGORY_TEXT[3],
                    "Naming",
                    4);
            fsNotification.setLogType((short) 0);
            fsNotification.setAttribute("Elements", notifications);

            m_context.sendNotification(fsNotification);
        }
    }

    // Sends the serialized rename notifications to every interested container.
    private void sendLogicalRenamings(ArrayList notifications, String[] interestedContainers)
    {
        if (interestedContainers.length == 0)
            return;

        IDirElement notificationElement = ElementFactory.createElement("/_MFSystem/dsRenaming", "renaming notification", "2.0");
        IAttributeSet attributes = notificationElement.getAttributes();
        try 
        {
            // create a byte stream array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // create an objectoutputstream over the byte stream array
            ObjectOutputStream objOS = new ObjectOutputStream(baos);
            // write the object array to the stream
            objOS.writeObject(notifications);
         
            byte[] notificationsBytes = baos.toByteArray();

            objOS.close();
            
            attributes.setBytesAttribute("notifications", notificationsBytes);
        }
        catch (Exception e)
        {
            // there's nothing we can do at this point
            throw new Error();
        }

        // send the element in single notifications
        for (int i = 0; i < interestedContainers.length; i++)
        {
            sendChangedElement(notificationElement, interestedContainers[i], false,(m_traceMask & 0x100) > 0);
        }
    }
    
    private HashSet updateLogicalRegistry(ArrayList notifications, ArrayList renameNotifications)
    {
        HashSet interestedContainers = new HashSet();

        for (int i=0; i<notifications.size(); i++)
        {
            INamingNotification notification = (INamingNotification) notifications.get(i);

            if (notification instanceof IFolderDeleteNotification ||
                notification instanceof IElementDeleteNotification)
            {
                m_registry.deleteLogicalPath(notification.getName());
            }
            else if (notification instanceof IRenameNotification)
            {
                interestedContainers.addAll(
                        m_registry.renameLogicalPath(
                                ((IRenameNotification) notification).getName(),
                                ((IRenameNotification) notification).getNewName()));
                renameNotifications.add(notification);
            }
        }

        return interestedContainers;
    }

  	/**
      * Publish the specified folder meta-attributes in the directory service.
      * Folder meta-attributes are attributes that are guaranteed to be present in 
      * all the folders.  
      * @param attributeNames the names of the folder meta-attributes as String objects
      * @throws MFException thrown if the operation failed
      */

  	public void defineFolderMetaAttributes(String[] attributeNames) throws MFException{

	    validateStarted();
        validateActive();
        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

  		m_ds.defineFolderMetaAttributes(attributeNames);
  	}

  	
  	/**
      * Returns the names of all the attributes published in the directory service using 
      * defineFolderMetaAttributes(String[] attributeNames).
      * @return a String[] array of the folder meta-attributes names
      * @throws MFException thrown if the operation failed
      */

  	public String[] getDefinedFolderMetaAttributes() throws MFException{

        validateStarted();
        validateActive();

        String[]  attributes = m_ds.getDefinedFolderMetaAttributes();

        configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

        return attributes;
  	}

  	
    /**
      * Publish the specified element meta-attributes in the directory service.
      * Element meta-attributes are attributes that are guaranteed to be present in 
      * all the elements.  
      * @param attributeNames the names of the element meta-attributes as String objects
      * @throws MFException thrown if the operation failed
      */

  	public void defineElementMetaAttributes(String[] attributeNames) throws MFException{

  		validateStarted();
  		validateActive();

        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

  		m_ds.defineElementMetaAttributes(attributeNames);
  	}


  	/**
      * Returns the names of all the attributes published in the directory service using 
      * defineElementMetaAttributes(String[] attributeNames).
      * @return a String[] array of the element meta-attributes names
      * @throws MFException thrown if the operation failed
      */

  	public String[] getDefinedElementMetaAttributes() throws MFException{

		validateStarted();
		validateActive();

		String[] attributes = m_ds.getDefinedElementMetaAttributes();

        configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

		return attributes;
  	}


    /**
     * Renames the element or folder at oldPath to newPath after checking the
     * permissions of the caller.
     * 
     * @param oldPath the old path
     * @param newPath the new path
     * @throws MFException thrown if the rename failed
     */
  	public void rename(String oldPath, String newPath) throws MFException
  	{

		validateStarted();
        validateActive();

  		SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);

  		checks.renameCheck(oldPath, newPath);

  		m_ds.rename(oldPath, newPath);
  	}

	
	/**
	 * Renames the oldPath to newPath.
	 *
	 * @param oldPath the old name of the folder
	 * @param newPath new name of the folder
	 * @exception MFException if an error occurs
	 */
	public void renameFolder(String oldPath, String newPath) throws MFException {

		validateStarted();
        validateActive();
	  		
  		m_ds.renameFolder(oldPath, newPath);
	}

   /**
	* Renames the oldPath to newPath.
	* 
	* No permission checks are made.
	* @param oldPath the old name of the file
	* @param newPath new name of the file
	* @exception MFException if an error occurs
	**/
 	public void renameFile(String oldPath, String newPath) throws MFException
 	{
 		validateStarted();
 		validateActive();
  		
  		m_ds.renameFile(oldPath, newPath);
 	}
 	
    /**
     * Creates the folder at the specified path.
     * 
     * @param folderPath a path including the name of the folder to create
     * @throws MFException thrown if the folder could not be created
     */
    public void createFolder(String folderPath) throws MFException {
        validateStarted();
        validateActive();

        (new SharedPermissionChecks(getContext(), m_ds)).createFolderCheck(folderPath, false);  

        m_ds.createFolder(folderPath);
    }

    
	/**
	 * "mkdir -p" style operation. 
	 * 
	 * @param folderPath  a String representing the path of the folder to create.
	 * @param existingOk  if false an exception is thrown when any folder along the folderPath is already existing 
	 * @throws MFException if operation fails for any reason
	 */
	public void createFolder(String folderPath, Boolean existingOk) throws MFException 
	{
		validateStarted();
    	validateActive();

    	(new SharedPermissionChecks(getContext(), m_ds)).createFolderCheck(folderPath, existingOk);
		
		m_ds.createFolder(folderPath, (existingOk).booleanValue());
	}

	/** 
     * Copy Files (fromPath, toPath) after checking read permissions on the source
     * and write permissions on the destination. <i>Note that if there was a problem during the 
     * copy, only some files may have ended up being copied.</i>
     *
     * @param fromPath a String representing the path of the folder containing elements to be copied.
     * @param toPath   a String representing the path of the folder to copy files into.
     * @throws MFException if the operation fails for any reason
     */
	public void copyFiles(String fromPath, String toPath) throws MFException
	{
		// make sure the directory service is started and active
		
		validateStarted();
		validateActive();

		try
		{
		    ExtendedSonicFSFileSystem extendedFS = new ExtendedSonicFSFileSystem(m_ds, null, null);
		    
		    // use the extended FS utilities to verify that we have permissions on
		    // both fromPath and toPath (including final ancestor).
		    // 
		    
		    // fromPath needs read access (also need read access of subfolders/elements)
		    // toPath access depends
		    //   if toPath is a file we need delete permission on it and write access on its parent
		    //   if toPath is a folder we need write access to it
		    //   if toPath does not exist we only need write access to its parent
		    //
		    String fromPathCanonical = extendedFS.getCanonical(fromPath);
		    String toPathCanonical = extendedFS.getCanonical(toPath);
		    String toPathParent = toPathCanonical.equals("/") ? null : extendedFS.getParent(toPathCanonical);
		    
		    SonicFSFile fromFile = extendedFS.getFileDetails(fromPathCanonical);
		    SonicFSFile toFile = extendedFS.getFileDetails(toPathCanonical);
		    SonicFSFile toPathParentFile = null;
		    if (toPathParent != null)
		    {
		        toPathParentFile = extendedFS.getFileDetails(toPathParent);
		    }
		    
		    if (fromFile != null)
		    {
                SonicFSFile[] listDetails = extendedFS.deepListDetails(fromPathCanonical);

                for (int i = 0; i < listDetails.length; i ++)
                {
                    SonicFSFile descendant = listDetails[i];
                    String descendantFullPath = descendant.getFullName();
                    if (descendant.isDirectory() && !descendantFullPath.endsWith(MF_DIR_SEPARATOR_STRING))
                    {
                        descendantFullPath += MF_DIR_SEPARATOR_STRING;
                    }
                    
                    this.configurePermissionReadCheck(descendantFullPath, null, true);
                }
		    }
		    
		    if (toFile != null)
		    {
		        // if the given path already points to a file, we need write permission on the parent of this file
		        // and we need delete permission on the file itself (overwriting)
		        if (toFile.isFile())
		        {
		            this.configurePermissionDeleteCheck(toPathCanonical, null, true);
		            this.configurePermissionWriteCheck(toPathParent, null, true);
		        }
		        else
		        {
		            String toPathChecking = toPathCanonical;
		            if (!toPathChecking.endsWith(MF_DIR_SEPARATOR_STRING))
		            {
		                toPathChecking += MF_DIR_SEPARATOR_STRING;
		            }
		
		            this.configurePermissionWriteCheck(toPathChecking, null, true);
                }
		    }
		    else if (toPathParentFile != null)
		    {
		        String toPathParentChecking = toPathParent;
                if (!toPathParentChecking.endsWith(MF_DIR_SEPARATOR_STRING))
                {
                    toPathParentChecking += MF_DIR_SEPARATOR_STRING;
                }
                
                this.configurePermissionWriteCheck(toPathParentChecking, null, true);
            }
		}
		catch (Exception e)
		{
		    // re-throw any exception as an MFException
		    throw new MFException(e.toString());
		}
		
		
		// do the actual copy.
		try
		{
			m_ds.copyFiles(fromPath, toPath);
		}
		catch (DirectoryServiceException dse)
		{
		    throw new MFException(dse.toString());
		}
	}
	

   /**
     * Deletes the folder at the specified path after checking the permissions of the caller.
     * 
     * @param folderPath a path including the name of the folder to delete
     * @throws MFException thrown if the folder could not be deleted
     */

    public void deleteFolder(String folderPath) throws MFException 
    {
        validateStarted();
        validateActive();

        (new SharedPermissionChecks(getContext(), m_ds)).deleteFolderCheck(folderPath);

        m_ds.deleteFolder(folderPath);
    }


    /**
     * Lists the folders at the specified path after checking read permission on it.
     * 
     * @param folderPath a path including the name of the folder to list
     * @return HashMap[] a list containing a HashMap for each entry with its info in it
     * @throws MFException thrown if the folder could not be listed
     */
    
    public HashMap[] listFolders(String folderPath) throws MFException 
    {
        validateStarted();
        validateActive();

        HashMap[] folders = m_ds.listFolders(folderPath);

        String folderPathChecking = folderPath;
        if (!folderPathChecking.endsWith(MF_DIR_SEPARATOR_STRING))
        {
            folderPathChecking += MF_DIR_SEPARATOR_STRING;
        }
        
        configurePermissionReadCheck(folderPathChecking, null, true);

        return folders;
    }


}
