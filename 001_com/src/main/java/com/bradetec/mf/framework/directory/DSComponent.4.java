package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mx.util.IEmptyArray;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DSComponent 
    extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, com.bradetec.mf.common.ILogger, IClassLoaderUtility, 
                                                  IValidationConstants, IHandlerConstants, IDebuggingMasks,
                                                  IFaultTolerantDS, IGlobalComponentListener
{
    /**
     * DS constants
     */
    private static final String IN_MEMORY_DS_TYPE                           = "MF_DIRECTORY_SERVICE";
    private static final String BACKUP_DS_TYPE                              = "MF_BACKUP_DIRECTORY_SERVICE";
        
    private static final String NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU   = "DIRECTORY SERVICE";
    private static final long   UNIQUENESS_CHECKER_NOTIFICATION_PERIOD      = 3000;
    
    private static final String TCP_PROTOCOL                                = "TCP";
    private static final int    DEFAULT_TCP_PORT                            = 22516;
    
    private static final String DEFAULT_HOST_DIRECTORY                      = ".";
    private static final String DEFAULT_DOMAIN_NAME                         = "Domain1";
    
    private static final String VALIDATION_LIBRARY_PATH                     = "/_MFLibrary/validators";
    private static final String DS_HANDLERS_LIBRARY_PATH                    = "/_MFLibrary/ds_handlers";
    
    private static final String BACKUP_SYSTEM_PROPERTY                      = "bradetec.mf.ds.backup";
    private static final String PRIMARY_SYSTEM_PROPERTY                     = "bradetec.mf.ds.primary";
    
    private static IDirElement m_dsStartupElement;
    
    private ContainerImpl m_containerImpl;
    private String m_id;
    private String m_hostDir;
    private String m_domainName;
    private String m_encryptionPassword;
    private String m_hostDirDepricated; // legacy host directory read from the FILE_SYSTEM_STORAGE attribute set
    private String m_faultToleranceRole = "";
    private String m_partnerRole        = "";
    
    private int m_replicationRetryInterval;
    private int m_replicationPingInterval;
    private int m_replicationFailureDetectionTimeout;
    private int m_maxReplicationLogSize;
    private int m_replicationTimeout;
    private boolean m_dualActiveResolution;
    private boolean m_backupFailoverReadOnly;
    
    private HashMap[] m_replConnections;
    private HashMap m_replSSLParams;
    
    
    private String m_uniqunessCallID;
    private IDirectoryService m_ds;
    private Thread m_uniquenessCheckThread;
    private boolean m_uniquenessCallReceived;
    private boolean m_responseSent;
    
    // control variables
    private boolean m_isNotFaultTolerant;
    private boolean m_isPrimary;
    private boolean m_isBackup;    
    private Object m_shutdownLock   = new Object();
    private Object m_uniquenessCheckLockObj = new Object();
    
    private void readConfiguration(IComponentContext context)
    {
        IElement dsElement                  = context.getConfiguration(true);
        m_id                                = dsElement.getIdentity().getName();
        IAttributeSet dsAttributes          = dsElement.getAttributes();
        
        m_hostDir       = (String)dsAttributes.getAttribute("HOST_DIRECTORY");
        
        // A backup DS keeps its own name and HOST_DIRECTORY but takes every other setting,
        // including replication parameters, from the referenced primary element.
        if(dsElement.getIdentity().getType().equals(BACKUP_DS_TYPE))
        {
            //indicate we're a fault tolerant DS so backup configurations will work.
            m_faultToleranceRole = "BACKUP";
            
            //remap dsAttributes to the primary configuration's attributes.
            IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
            if(references == null)
                throw new MFRuntimeException("Backup DS configuration " + m_id + " does not reference a primary configuration");
            
            Reference primaryRef = (Reference)references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            if(primaryRef == null)
                throw new MFRuntimeException("Backup DS configuration " + m_id + " does not reference a primary configuration");
                        
            IElement primaryEl = context.getConfiguration(primaryRef.getElementName(), true);
            dsAttributes = primaryEl.getAttributes();
        }
        
        // From here on dsAttributes may be the primary's attributes, so a backup shares the
        // primary's domain name and storage settings.
        m_domainName             = (String)dsAttributes.getAttribute("DOMAIN_NAME");
        if(m_domainName == null)
            m_domainName = DEFAULT_DOMAIN_NAME;
        
        IAttributeSet fsStorage  = (IAttributeSet)dsAttributes.getAttribute("FILE_SYSTEM_STORAGE");
        //read the legacy values from the file system storage set.
        if(fsStorage != null)
        {
            m_hostDirDepricated         = (String)fsStorage.getAttribute("HOST_DIRECTORY");
            m_encryptionPassword        = (String)fsStorage.getAttribute("PASSWORD");
        }

        //use the default host directory if none is configured.
        if(m_hostDir == null && m_hostDirDepricated == null)
        {
            m_hostDir = DEFAULT_HOST_DIRECTORY;
        }
                
        // read replication parameter
        readReplicationParameters(dsAttributes, context);
        // The role flags are derived only after readReplicationParameters, because a replication
        // connections reference can promote a role-less DS to PRIMARY; evaluating them earlier
        // would leave such a DS marked non fault tolerant.
        m_isNotFaultTolerant    = m_faultToleranceRole.equals("");        
        m_isPrimary             = m_faultToleranceRole.equals("PRIMARY");
        m_isBackup              = m_faultToleranceRole.equals("BACKUP");
        m_partnerRole           = m_isPrimary ? "BACKUP" : "PRIMARY";

        //validate DS configuration matches boot files if the DS is FT.
        if(!m_isNotFaultTolerant)
        {
            // Only the presence of these system properties matters, not their values.
            boolean bacupAccordingBootFile      = System.getProperty(BACKUP_SYSTEM_PROPERTY) != null;
            boolean primaryAccordingBootFile    = System.getProperty(PRIMARY_SYSTEM_PROPERTY) != null;
                        
            if(!bacupAccordingBootFile && !primaryAccordingBootFile)
            {
                String errorMsg = "Mismatch between the boot files and the configuration: According to the boot files this container does not host the Directory Service or the Directory Service is not Fault Tolerant.";
                shutdown(errorMsg, new Integer(4)); 

            }
            else if(bacupAccordingBootFile != m_isBackup)
            {
                String errorMsg = "Mismatch between the Directory Service boot file and the configuration: The fault tolerance role of the Directory Service according to the boot file is " + (bacupAccordingBootFile ? "BACKUP" : "PRIMARY");
                shutdown(errorMsg, new Integer(4)); 
            }
        }
    }
    
    
    private void readReplicationParameters(IAttributeSet dsAttributes, IComponentContext context)
    {
        IAttributeSet replParams = (IAttributeSet)dsAttributes.getAttribute("REPLICATION_PARAMETERS");        
        
        if (replParams == null)
        {
            IElement tmpEl = ElementFactory.createElement("/tmp", "tmp", "tmp");
            IAttributeSet tmpPrimaryAtts = tmpEl.getAttributes();
            try
            {
                replParams = tmpPrimaryAtts.createAttributeSet("REPLICATION_PARAMETERS");
            } catch (Exception e) 
			{
				//no replication parameters available
			}
        }

		// If createAttributeSet failed above, replParams is still null here and the first
		// getAttribute call throws a NullPointerException.
		Object tmp = null;
		tmp = replParams.getAttribute("RETRY_INTERVAL");
		// Defaults when an attribute is absent: retry 180, ping 30, failure detection 0, log size
		// 80, replication timeout -1, and both booleans false.
		m_replicationRetryInterval = (tmp == null)      ? 180 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("PING_INTERVAL");
		m_replicationPingInterval = (tmp == null)       ? 30 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("FAILURE_DETECTION_TIMEOUT");
		m_replicationFailureDetectionTimeout = (tmp == null) ? 0 :((Integer)tmp).intValue();

		tmp = replParams.getAttribute("MAX_REPLICATION_LOG_SIZE");
		m_maxReplicationLogSize = (tmp == null)             ? 80 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("REPLICATION_TIMEOUT");
		m_replicationTimeout = (tmp == null)                  ? -1 		: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("DUAL_ACTIVE_RESOLUTION");
		m_dualActiveResolution = (tmp == null)             ? false 	: ((Boolean)tmp).booleanValue();
		
		tmp = replParams.getAttribute("BACKUP_FAILOVER_READ_ONLY");
		m_backupFailoverReadOnly = (tmp == null)           ? false  : ((Boolean)tmp).booleanValue();
		
		// Read-only failover on the backup forces dual active resolution on, whatever
		// DUAL_ACTIVE_RESOLUTION says.
		if(m_backupFailoverReadOnly)
		    m_dualActiveResolution = true;                  
		    
		IAttributeSet tmpSet = (IAttributeSet)replParams.getAttribute("SSL_PARAMETERS");
		if (tmpSet != null)
		{
		    m_replSSLParams = (HashMap)tmpSet.getAttributes().clone();
		}
		
		
		//check for replication connections
		
		IAttributeSet references = 
			(IAttributeSet)dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
			
		if(references != null)
		{
            Reference replConnectionsRef = (Reference)references.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");

			if(replConnectionsRef != null)
			{
                //a replication connections reference makes a DS without a role the primary
                if(m_faultToleranceRole.equals(""))
                    m_faultToleranceRole = "PRIMARY";
                
				IElement replConnectionsEl = context.getConfiguration(replConnectionsRef.getElementName(), true);
				if(replConnectionsEl != null)
				{
					IAttributeSet connectionsSet = (IAttributeSet)replConnectionsEl.getAttributes().getAttribute("REPLICATION_CONNECTIONS");
					if(connectionsSet != null)
					{
						HashMap connectionsMap = connectionsSet.getAttributes();
						Collection connCol = connectionsMap.values();
						Iterator connIt = connCol.iterator();
						// The array is sized from the values collection before iterating, so every
						// slot is filled exactly once; iteration order follows the HashMap, not
						// the configuration order.
						m_replConnections = new HashMap[connCol.size()];
						int replConnIndex = 0;
						while(connIt.hasNext())
						{
							IAttributeSet connectionInfo = (IAttributeSet)connIt.next();
							HashMap connectionMap = new HashMap();
				
	                		// Each connection map always carries PROTOCOL, PRIMARY_PORT,
	                		// BACKUP_PORT and WEIGHT (defaulting to TCP, 22516, 22516 and 1); the
	                		// address keys are present only when configured.
	                		Object value = connectionInfo.getAttribute("PROTOCOL");
	                		if(value == null)
	                			value = TCP_PROTOCOL;
	                		connectionMap.put("PROTOCOL", value);
	                		
	                		value = connectionInfo.getAttribute("PRIMARY_ADDR");
	                		if(value != null)
	                			connectionMap.put("PRIMARY_ADDR", value);

	                		value = connectionInfo.getAttribute("PRIMARY_PORT");
	                		if(value == null)
	                			value = new Integer(DEFAULT_TCP_PORT);
	                		connectionMap.put("PRIMARY_PORT", value);
	                		
	                		value = connectionInfo.getAttribute("BACKUP_ADDR");
	                		if(value != null)
	                			connectionMap.put("BACKUP_ADDR", value);
	                		
	                		value = connectionInfo.getAttribute("BACKUP_PORT");
	                		if(value == null)
	                			value = new Integer(DEFAULT_TCP_PORT);
	                		connectionMap.put("BACKUP_PORT", value);
	                		
	                		value = connectionInfo.getAttribute("WEIGHT");
	                		if(value == null)
	                			value = new Integer(1);
	                		connectionMap.put("WEIGHT", value);

	                		
	                		m_replConnections[replConnIndex++] = connectionMap;
						}
					}	
				}
			}
		}

    }
    

    
    // handleElementChange - informs listener of changes to configuration elements
    @Override
    public synchronized void handleElementChange(IElementChange elementChange)
    {
    	// if a DS or replication connection configuration changed, regenerate
    	// the Directory Service boot file now. 
    	String elementType = elementChange.getElement().getIdentity().getType();
    	String elementName = elementChange.getElement().getIdentity().getName();
        if(elementType.equals(BACKUP_DS_TYPE)  || 
    	   elementType.equals(IN_MEMORY_DS_TYPE)       || 
    	   elementType.equals("MF_REPLICATION_CONNECTION") )
        {
        	// The boot file is regenerated before the started and active checks, so it happens
        	// even when the DS is not yet running.
        	m_containerImpl.generateDSBootFile(m_id);
        }


        if(elementType.equals(IN_MEMORY_DS_TYPE))
        {
            try
            {
                IDirElement DSEl = getElement(elementName, Boolean.FALSE);
                IAttributeSet refs = (IAttributeSet)DSEl.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                if(refs != null)
                {
                    Reference replRef = (Reference)refs.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
                    if(replRef != null)
                    {
                        // The result is discarded; the call is made for its effect of fetching the
                        // replication connection element through the context.
                        getContext().getConfiguration(replRef.getElementName(), true);
                    }
                }
            }
            catch (MFException mfE) 
            {
                logMessage("Unable to check for the existance of a replication connection element while handling element change, trace follows...", mfE, 2);
            }
        }
        
        
        try
        {
            validateStarted();
            validateActive();
        }
        catch (DSNotStartedException e)
        {
            return;
        }
        catch (MFServiceNotActiveException e)
        {
            return;
        }

        // Changes to this DS's own element only reload the trace mask; no other setting is applied
        // without a restart.
        if (elementName.equals(m_id))
        {
            // reload configuration that relates to DS from the element
            IElement dsElement  = m_context.getConfiguration(elementName, true);
            setTraceMask(dsElement.getAttributes());

            // only the trace mask is modified dynamically
            return;
        }

        if (m_ds == null)
        {
            // no directory service to notify
            return;
        }
        
        //validator had change
        else if(elementType.equals("MF_VALIDATOR"))
        {
            m_context.logMessage("Load validation information from " + VALIDATION_LIBRARY_PATH + '.', 3);
            // notify DS so it will do what needed to reflect this 
            m_ds.newTriggerValidator();
        }
        //ds handlers changed
        else if(elementType.equals("MF_DS_HANDLER"))
        {
            m_context.logMessage("Load Directory Service handler information from " + DS_HANDLERS_LIBRARY_PATH + '.', 3);
            // notify about trigger change
            m_ds.newDSHandlers();
        }
        else if(elementType.equals("MF_AUTHENTICATION_DOMAIN"))
        {
            // nothing to reload for a removed authentication domain
            if(elementChange.getChangeType() == 2)
                return;

            // notify about auth domain change
            m_ds.newAuthenticationDescriptor(m_context.getConfiguration(elementName, true));
        }
    }
    

    private void makeGlobalComponentUniquenessCall()
    {
        String localHost = null;
        try
        {
            localHost = InetAddress.getLocalHost().toString();
        }
        catch(Exception e) 
        {
            localHost = e.toString();
        }

        // create string in the format is: LOCATION + '|' + DIRECTORY
        StringBuffer sb = new StringBuffer();
        // The ID has the form host|canonical-dir, plus |role for a fault tolerant DS;
        // uniquenessCheck tells the kinds apart by counting exactly three '|' tokens. A host
        // string or path containing '|' would change that count.
        sb.append(localHost).append('|');
        try
        {               
            // If the canonical path cannot be resolved, the ID is left as just "host|" with no
            // directory part.
            sb.append(new File((m_hostDir == null) ? m_hostDirDepricated : m_hostDir, m_context.getComponentName().getDomainName()).getCanonicalPath());
        }
        catch(IOException e){}

        // Uniqueness checks for FT Ds include the peer role        
        if(!m_isNotFaultTolerant)
        {
            sb.append('|').append(m_faultToleranceRole);
        }
        
        m_uniqunessCallID = sb.toString();
        
        m_uniquenessCheckThread = new Thread("DIRECTORY SERVICE - Uniqueness Checker")
        {
            @Override
            public void run()
            {
                // The call is repeated every 3000 ms until any response arrives, since a peer may
                // join after the first broadcast.
                while(!m_uniquenessCallReceived)
                {
                    try
                    {
                        m_frameworkContext.makeGlobalComponentUniquenessCall(NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU, m_uniqunessCallID);
                        if(!m_isNotFaultTolerant)
                        {
                           m_frameworkContext.makeGlobalComponentUniquenessCall(NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU, m_uniqunessCallID, m_faultToleranceRole);
                        }
                    }
                    catch(Exception e)
                    {
                        // Throwing here ends the checker thread, so a single failed call stops all
                        // further uniqueness broadcasts.
                        throw createMFRuntimeException(e);
                    }

                    /*
                     * if uniquenessCallReceived is true there is no need to keep waiting;
                     * the response may have arrived after the call above.
                     */
                    if(m_uniquenessCallReceived)
                    {
                        return;
                    }

                    try
                    {
                        synchronized(m_uniquenessCheckLockObj)
                        {
                            m_uniquenessCheckLockObj.wait(UNIQUENESS_CHECKER_NOTIFICATION_PERIOD);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // just keep running
                    }
                }
            }
        };
        
        m_uniquenessCheckThread.start();        
    }



    @Override
    public void uniquenessCheck(String containerID, String responderID)
    {
        /*
         * A response stops the uniqueness checker thread. If the responder conflicts with
         * this Directory Service, the call is answered once and this container is shut down.
         */
        String thisContainerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
               
        // The flag is set and waiters are notified under the same lock the checker waits on, so
        // the checker cannot miss the wakeup.
        synchronized(m_uniquenessCheckLockObj)
        {
            m_uniquenessCallReceived = true;
            m_uniquenessCheckLockObj.notifyAll();
        }
        
        //if this fires we can disregard further responses and safely return.
        if(m_responseSent)
        {
            return;
        }
        
        // Find out what kind of responder we recieved.
        StringTokenizer st = new StringTokenizer(responderID, "|");
        boolean isFaultTolerantResponder = st.countTokens() == 3;

        StringBuffer errorMessage = new StringBuffer();

        if(m_isNotFaultTolerant)
        { 
            if(isFaultTolerantResponder)
            {
                errorMessage.append("Domain has both fault tolerant and non-fault tolerant Directory Service instances");
            }
            else if(!containerID.equals(thisContainerName))
            {
                errorMessage.append("Domain has two active Directory Service instances");
            }
        }
        else
        {
            // responder is fault tolerant. Dont mind if its in this container
            if(isFaultTolerantResponder)
            {
                if(!containerID.equals(thisContainerName))
                {
                    //check to see if the responder's role matches our own.
                    st.nextToken();
                    st.nextToken();
                    String responderRole = st.nextToken();
                    if(responderRole.equals(m_faultToleranceRole))
                    {
                        errorMessage.append("Domain has two " + responderRole + " Directory Service instances");
                    }
                }
            }
            else
            { 
                errorMessage.append("Domain has both fault tolerant and non-fault tolerant Directory Service instances");
            }
        }
        
        if(errorMessage.length() > 0)
        {
            try
            {
                // The ID is rebroadcast so the conflicting peer also sees this DS and can shut
                // itself down; the sleep gives that message time to go out before this container
                // exits.
                m_frameworkContext.makeGlobalComponentUniquenessCall(NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU, m_uniqunessCallID);
                m_responseSent = true;
                
                Thread.sleep(UNIQUENESS_CHECKER_NOTIFICATION_PERIOD);
            }
            catch(Exception e)
            {
                throw createMFRuntimeException(e);
            }

            errorMessage.append(" (this container will be shutdown to allow configuration resolution):");
            errorMessage.append(IContainer.NEWLINE).append(IContainer.NEWLINE).append('\t');
            errorMessage.append("One is in container      : ").append(thisContainerName);        
            errorMessage.append(IContainer.NEWLINE).append('\t');
            errorMessage.append("The other is in container: ").append(containerID);        
            errorMessage.append(IContainer.NEWLINE);
                    
            // Exit code 5 marks a uniqueness conflict; configuration and startup errors in this
            // class use 4.
            shutdown(errorMessage.toString(), new Integer(5));
        }
    }


    public void shutdown(String errorMessage, Integer exitCode)
    {
        shutdown(errorMessage, null, exitCode);
    }

    @Override
    public void shutdown(String errorMessage, Throwable e, Integer exitCode)
    {
        // The lock together with the isClosing check makes concurrent shutdown requests log and
        // exit only once.
        synchronized(m_shutdownLock)
        {
            if(m_container.isClosing())
            {
                return;
            }
            
            // Without a context the shutdown still proceeds, but nothing is logged.
            if(errorMessage != null && m_context != null)
            {
                if(e == null)
                {
                    m_context.logMessage(errorMessage, 1);
                }
                else
                {
                    m_context.logMessage(errorMessage, e, 1);
                }
            }

            // exitCode must not be null, because it is unboxed here.
            m_container.shutdown(exitCode.intValue());
        }
    }
    


    /**
     * Notify the subscribing containers that the Directory Service is available.
     */
    private void announceDirectoryServiceIsAvailable(boolean isRestart, boolean isGlobalAnnouncement)
    {
        // Collect the subscribers that need to be notified.
        String[] subscribers = null;

        // If we are being asked for a global announcement, we need to visit
        // each container element and notify that.
        if(isGlobalAnnouncement)
        {            
            try
            {
                IDirElement [] elements = m_ds.getAllElements("/containers", false);
                ArrayList containers = new ArrayList();
                for(int i=0; i < elements.length; i++)
                {
                    IAttributeSet attrs = elements[i].getAttributes();
                    String containerName = (String)attrs.getAttribute("CONTAINER_NAME");
                    containers.add(m_domainName + '.' + containerName);
                }
                // If reading the containers fails, shutdown is requested but execution continues,
                // and the announcer is still scheduled with a null subscriber list.
                subscribers = (String[])containers.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
            }
            catch(MFException e)
            {
                shutdown(e.getMessage(), new Integer(4));
            }
        }
        
        // If not a global announcement, we notify the subscribers of the
        // directory service collections
        else
        {
            try
            {
                subscribers = ((IPersistSubscribers)m_ds).getCollectionSubscribers();                
            }
            catch (DirectoryServiceException e)
            {
                shutdown(e.getMessage(), new Integer(4));
            }
        }
        
        final String[] finalContainers = subscribers;

        // create a runable and schedule its execution now
        Runnable announcer = new Runnable()
        {
            @Override
            public void run()
            {
                // Make sure the container is booted... no sense sending
                // notifications of the changed elements if they will not
                // be received.
                waitForContainerBoot();
                // The container may have started closing while this task waited for the boot to
                // finish; nothing is sent in that case.
                if(m_container.isClosing()) return;

                // Bit 0x100 of the trace mask turns on logging of failed notifications.
                boolean debugNotifications = (m_traceMask & 0x100) > 0;

                // for each subscriber send the startup element
                sendChangedElement(m_dsStartupElement, finalContainers, isRestart, debugNotifications);
            }
        };
        
        // Scheduled for the current time, so the announcement runs asynchronously and does not
        // block the caller.
        m_frameworkContext.scheduleTask(announcer, new Date(System.currentTimeMillis()));
    }
    

    /**
     * Waits until the container has booted or is closing.
     */
    private void waitForContainerBoot()
    {
        // The container's monitor is used for waiting; the one-second timeout re-checks the state
        // even if no notify arrives.
        synchronized(m_container)
        {
            try
            {
            	while(!m_container.isBooted() && !m_container.isClosing())
            	{
            		m_container.wait(1000);
        		}
    		}
    		catch (InterruptedException ie)
    		{
				//ignore the exception and continue processing.
        	}
    	}
    }
    
    /**
     * Make the configuration subscriptions we need to validate configuration changes.
     * 
     * At this time we listen to configuration changes in the validators and DS handlers
     * libraries and in the external authentication domain descriptors.
     */
	private void makeConfigChangeSubscriptions()
	{
		try
        {
            m_context.getConfigurations(VALIDATION_LIBRARY_PATH, true);
            m_context.getConfigurations(DS_HANDLERS_LIBRARY_PATH, true);
        }
        catch (Exception e)
        {
            m_context.logMessage(e.toString() + ":  Configuration validation will not be performed.", 3);
        }

        try
        {
            String[] descriptors = m_ds.getExternalDomainsDescriptors();
            // Every descriptor is subscribed with an accept indicator of true.
            boolean[] acceptIndicators = new boolean[descriptors.length];
            for (int i = 0; i < descriptors.length; i++)
            {
                acceptIndicators[i] = true;
            }
            m_context.getConfigurations(descriptors, acceptIndicators);

        }
        catch (Exception e)
        {
            m_context.logMessage(e.toString() + ":  on-the-fly modifications of external authentication connection parameters is not supported.", 3);
        }
	}

    // Sends a changed element to the agent of the target container
    public void sendChangedElement(IBasicElement element, String target, boolean tellThisContainerDSstarted, boolean doDebug)
    {
        try
        {
            // Suspended targets are skipped with only a trace line and are not queued for a later
            // retry.
            if(m_ds.areNotificationsSuspended(target))
            {
                trace(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + element.getIdentity().getName() + "\" modification");
            }
            else
            {
            	CanonicalName cName = new CanonicalName(target);
                // The notification always goes to the AGENT component of the target's container,
                // whatever component the target name identifies.
                CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName(), 
                    													   cName.getContainerName(), 
                    													   "AGENT");
            	
				// The trailing false and 0L arguments are passed to invoke unchanged for every
				// notification.
				m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElement", new Object[]{element}, new String[]{IBasicElement.class.getName()}, false, 0L);
				if((m_traceMask & 1) > 0)
                {
					trace(256, "Notified \"" + target + "\" about \"" + element.getIdentity().getName() + "\" modification");
				}
			}
        }
        // failures to notify a container are only logged when debugging
        catch(Throwable t)
        {
            if(doDebug)
            {
                m_context.logMessage("Failed to send configuration change to container " + target + ", trace follows...", t, 7);
            }
        }
    }
}
