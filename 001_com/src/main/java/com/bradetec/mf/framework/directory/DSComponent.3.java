package com.bradetec.mf.framework.directory;
import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.common.util.MFLogger;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mf.framework.agent.JMSConnectorServer;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.mf.framework.util.StateManager;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import progress.message.client.EUserAlreadyConnected;

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent,
							com.bradetec.mf.common.ILogger, IClassLoaderUtility, IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS,
                              IGlobalComponentListener
{
    private short m_startState;
	private static boolean m_startActive;
    private ContainerImpl          m_containerImpl;
    
    private String                 m_id;
    private String                 m_hostDir;  
    private String                 m_domainName;  
    private String					m_encryptionPassword;
    
    private String                 m_hostDirDepricated;
    private DSStateHandler         m_replicationStateHandler;
    private String                 m_faultToleranceRole = "";
    private String                 m_partnerRole = "";
    private String                 m_FTpartnerAddress;
    private boolean                m_backupFailoverReadOnly;
    private String                 m_uniqunessCallID;
    
    private boolean                m_dsStarted;
    private boolean                m_dsStartedAtLeasetOnce = false;
    
    private IDirectoryService      m_ds;    
    private Storage                m_dsStorage;
    private Thread                 m_uniquenessCheckThread;
    private boolean                m_uniquenessCallReceived;
    private boolean                m_responseSent;    
    private SubscriptionRegistry   m_registry;    
    private INotificationConsumer  m_consumer;
    private DistributedLockManager m_lockManager;

	private IStateManager          m_faultToleranceStateManager;
	
    private boolean m_isNotFaultTolerant;
    private boolean m_isBackup;
    private boolean m_allowFailover = true;
    
	private SdfMFTracingIntegration  m_SdfMFTracingIntegration;
    private MFLogger   m_pseLogger;
    
    private static final ArrayList ATTRIBUTE_INFOS;
    private static final ArrayList OPERATION_INFOS;
    private static final ArrayList NOTIFICATION_INFOS;
    
    private class DSNamingListener implements INamingListener {
        public void onNotification(INamingNotification notification) {
            ArrayList notifications = new ArrayList();
            notifications.add(notification);
            onNotifications(notifications);
        }

        /**
         * Updates the logical registry first, so the rename notifications sent next reach the
         * containers it reports as interested. The full batch is then published as one "Naming"
         * notification.
         */
        public void onNotifications(ArrayList notifications) {
            ArrayList renameNotifications = new ArrayList();
            HashSet interestedContainers = updateLogicalRegistry(notifications, renameNotifications);
            sendLogicalRenamings(renameNotifications, (String[]) interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
            
            INotification fsNotification = m_context.createNotification((short) 3, INotification.SUBCATEGORY_TEXT[3], "Naming", 4);
            fsNotification.setLogType((short) 0);
            fsNotification.setAttribute("Elements", notifications);
            m_context.sendNotification(fsNotification);
        }
    }
   
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing
    {
        private boolean m_updateTraceLevelWasCalled = false;
        
        SdfMFTracingIntegration()
        {
            super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
            setTraceMask();
        }
        
        private void setTraceMask()
        {
            setTraceMask(new Integer(DSComponent.this.m_traceMask));
        }
        
        boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }
        
        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
        {
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            m_updateTraceLevelWasCalled = true;
            DSComponent.this.setTraceMask(getCurrentMask(), true);
        } 
    }
    
    public void setContainer(ContainerImpl container)
    {
        m_containerImpl = container;
    }
    
    public DSComponent()
    {
        clearDSState();
        clearDSAccessParameters();
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
        // m_startActive is static, so it is computed once and shared by all instances in the JVM.
        if (!m_startActive)
        {
            m_startActive = testStartActive(true);
        }
    }
    
    private void clearDSAccessParameters()
    {
        m_id = null;
        m_hostDir = null;
        m_domainName = null;
        m_encryptionPassword = null;
        
        m_hostDirDepricated = null;
        m_dsStorage = null;        
        
        m_replicationStateHandler = null;
    }
    
    private void clearDSState()
    {
        m_uniquenessCheckThread = null;
        m_uniqunessCallID = null;
        m_consumer = null;
        m_ds = null;
        m_uniquenessCallReceived = false;
        m_responseSent = false;
        m_dsStarted = false;
        m_registry = null;
    }
    
    public String getTraceMaskValues()
    {
        return    new StringBuilder()
                                            .append(super.getTraceMaskValues()).append(",")
                                            .append("16=startup,32=updates,64=pass,128=container access,256=configuration notifications,512=validation triggers,1024=all directory service access,2048=fault detection")
                                            .toString();        	
    }
    
    public void setTraceMask(IAttributeSet dsAtts)
    {
        // A missing TRACE_MASK attribute means mask 0.
        Integer traceMaskObject = (Integer)dsAtts.getAttribute("TRACE_MASK");
        if(traceMaskObject==null)
            traceMaskObject = new Integer(0);

        setTraceMask(traceMaskObject);
    }
    
    public void setTraceMask(Integer traceMask)
    {
        setTraceMask(traceMask, false);
    }
    
    /**
     * Changes from SDF always apply. Once SDF has set a level, configuration-driven changes
     * (fromSDF false) are ignored, so the SDF setting wins.
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF)
    {
        if (!fromSDF)
        {
            if (m_SdfMFTracingIntegration.wasUpdated())
            {
                return;
            }
            
            m_SdfMFTracingIntegration.setTraceMask(traceMask);
        }
        
        super.setTraceMask(traceMask);

        if (m_ds != null)
        {
            m_ds.setTraceMask(traceMask);
        }
    
        setReplicationTracing(traceMask);
    }
    
    IStateManager getFaultToleranceStateManager()
    {
        return m_faultToleranceStateManager;
    }
    
    IFrameworkComponentContext getContext()
    {
        return m_frameworkContext;
    }      
    
    void sendFTStateChange(boolean failover)
    {
        if (m_context == null)
        {
            return;
        }
        
        INotification notification = m_context.createNotification((short) 0
                            , INotification.SUBCATEGORY_TEXT[0]
                            , failover
                                ? "Failover"
                                : "RevertToStandby"
                            , 2);
        
        notification.setLogType((short) 1);
        notification.setAttribute("FaultToleranceRole", m_faultToleranceRole);
        m_context.sendNotification(notification);
    }

    public String getFaultToleranceRole()
    {
        return m_faultToleranceRole;
    }
    
    public Short getFaultTolerantState()
    {
        return new Short(m_faultToleranceStateManager.getState(null));
    }
    
    public String getFaultTolerantStateString()
    {
        String storageState = null;
        if (m_replicationStateHandler != null)
        {
            storageState = m_replicationStateHandler.getStandbyStorageState();
        }
        
        // The standby storage state is appended as "; <state>" only when a replication handler
        // exists and reports a non-null state.
        storageState = storageState != null ? "; " +  storageState : "";
        return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)] + storageState;
    }
    
    public Boolean getAllowFailover()
    {
        // Returns null for a non fault tolerant DS, where the attribute has no meaning.
        return m_isNotFaultTolerant ? null : new Boolean(m_allowFailover);
    }
    
    public void setAllowFailover(Boolean allowFailover)
    {
        if (m_isNotFaultTolerant)
        {
            throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant Directory Service");
        }
        
        boolean allow = allowFailover.booleanValue();
        
        if (allow != m_allowFailover)
        {
            // State 2 skips the log message, though the flag is still updated.
            if (m_faultToleranceStateManager.getState(null) != 2)
            {
                m_context.logMessage("Failover " + (allow ? "reenabled" : "disabled"), allow ? 3 : 2);
            }
            
            m_allowFailover = allow;
        }
    }  
    
    public String getGlobalID()
    {
        return "DIRECTORY SERVICE";
    }
    
    public MBeanAttributeInfo[] getAttributeInfos()
    {
        return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
    }
    
    public MBeanOperationInfo[] getOperationInfos()
    {
        return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }
    
    public MBeanNotificationInfo[] getNotificationInfos()
    {
        return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }
    
    public void init(IComponentContext context)
    {
        super.init(context);
        m_pseLogger = new MFLogger(context, "pse");        
        
        readConfiguration(context);
        
        m_FTpartnerAddress = getPartnerAddress();
        
        try
        {
            // A non fault tolerant DS registers under both the unqualified name and "PRIMARY". A
            // fault tolerant one registers only under its role here; the unqualified name is added
            // once it becomes active (see ToActiveStateController).
            if (m_isNotFaultTolerant)
            {
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, this);
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY", this);
            }
            else
            {
                StringBuffer sb = new StringBuffer();
                sb.append(IContainer.NEWLINE);
                sb.append(IContainer.NEWLINE);
                
                sb.append('\t');
                sb.append("Fault tolerant role \"").append(m_faultToleranceRole).append("\".");
                
                if (m_isBackup)
                {
                    sb.append(IContainer.NEWLINE);
                    sb.append('\t');
                    sb.append("Start active is ").append(m_startActive ? "enabled." : "disabled.");
                }
                
                sb.append(IContainer.NEWLINE);
                
                m_context.logMessage(sb.toString(), 4);
                
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole, this);
            }
        }
        catch (Exception e)
        {
            Exception linkedException = null;
            if(e instanceof JMSException)
                linkedException = ((JMSException)e).getLinkedException();
            String msgPrefix = m_isNotFaultTolerant ? "" : '[' + m_faultToleranceRole + "] ";
            
            // EUserAlreadyConnected means another instance is already connected under this
            // identity. This leads to shutdown code 5 rather than the generic code 9.
            if (linkedException != null
							&& linkedException instanceof EUserAlreadyConnected)
            {
                m_context.logMessage(msgPrefix
								+ "Failed communications initialization (probably already running)",
								1);
                m_container.shutdown(5);
            }
            else
            {
                m_context.logMessage(msgPrefix
								+ "Failed communications initialization, trace follows...",
								e, 1);
                m_container.shutdown(9);
            }
        }
        
        if (m_isNotFaultTolerant)
        {
            m_container.setLocalDS(this);
            // A non fault tolerant DS starts directly in state 0 and has no registered
            // controllers, so its state never changes.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short) 0);
        }
        else
        {
            //////////////////////////////////////////////////////////////////////////////////////
            //////////////////                                                  //////////////////
            //////////////////              FAULT TOLERANT INITIALIZATION       //////////////////
            //////////////////                                                  //////////////////
            //////////////////////////////////////////////////////////////////////////////////////            
            
            m_context.logMessage("Initial state: \"" + IFaultTolerantState.STATE_TEXT[1] + '\"', 3);
            // A fault tolerant DS starts in state 1 and must move to 2 (active) or 3 (standby)
            // through the controllers registered below.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short) 1);
            IStateController controller = null;


            controller = new ToStandbyStateController();

            // transitions from states 1 and 2 into state 3
            m_faultToleranceStateManager.registerStateController(controller, (short) 1, (short) 3, null);
            m_faultToleranceStateManager.registerStateController(controller, (short) 2, (short) 3, null);
            
			controller = new ToActiveStateController();
			
			// transitions from states 1 and 3 into state 2
			m_faultToleranceStateManager.registerStateController(controller,
							(short) 1,
							(short) 2, null);
			m_faultToleranceStateManager.registerStateController(controller,
							(short) 3,
							(short) 2, null);
            // The listener logs each transition, sends Failover/RevertToStandby notifications, and
            // makes config subscriptions when entering state 2.
            m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
        }        
        
        
        m_lockManager = new DistributedLockManager(this, m_frameworkContext);
        
        // This runs last, after the lock manager and the state manager exist, because the
        // uniqueness check may lead to state transitions.
        makeGlobalComponentUniquenessCall();
    }
    
    private String getPartnerAddress()
    {
        // The address is built as "<domain>.<pseudo container id of the partner role>:ID=DIRECTORY
        // SERVICE". If the partner role is still "" (non fault tolerant), the pseudo id is derived
        // from an empty role.
        StringBuffer partner = new StringBuffer();
        partner.append(getContext().getComponentName().getDomainName());
        partner.append('.');
        partner.append(JMSConnectorServer.getPseudoContainerID("DIRECTORY SERVICE", m_partnerRole));
        partner.append(':').append("ID=").append("DIRECTORY SERVICE");
        
        return partner.toString();
    }
    
    public synchronized void start()
    {
        if (m_state == 3)
        {
            return;
        }
        
        if (!m_isNotFaultTolerant)
        {
            // Open the storage for replication, then wait until the fault tolerant
            // state manager leaves its initial state.
            try
            {
                openStorageForReplication();
            }
            catch(Throwable t)
            {
                // Marking the start as failed lets the wait loop below shut down as well, if
                // control returns here after the shutdown call.
                m_startState = 3;
                shutdown(t.getMessage(), new Integer(4)); 
            }
            // super.start() runs before the wait, so the component counts as started while the
            // fault tolerant role is still being settled.
            super.start();
            
            synchronized (m_faultToleranceStateManager)
            {
                // Block until the fault tolerant state manager leaves state 1, the initial state;
                // the ToActive or ToStandby controller moves it to 2 or 3. The wait is re-checked
                // every second so that container shutdown and a failed start are noticed even if
                // no notify arrives.
                while (m_faultToleranceStateManager.getState(null) == 1)
                {
                    try
                    {
                        // Waiting on the state manager releases its monitor, but start() still
                        // holds this component's lock for the whole wait. Interrupts are
                        // swallowed, and the loop condition is tested again.
                        m_faultToleranceStateManager.wait(1000);
                    }
                    catch (InterruptedException ie)
                    {}
                    
                    if (m_container.isClosing())
                    {
                        return;
                    }
                    
                    // m_startState is set to 3 when opening replication storage fails, or when
                    // startDirectoryService fails during a transition. Either way the component
                    // shuts down rather than keep waiting.
                    if(m_startState == 3)
                    {
                        shutdown(null, new Integer(4)); 
                    }
                }
            } 
          
            return;           
        }
        
        // A return of 3 means the directory service could not be created. Then m_ds stays null and
        // the component shuts down.
        if (startDirectoryService(m_context) == 3)
        {
            shutdown(null, new Integer(4));
        }
        
        
        // The first argument is true only when this is a restart (m_startState 2) after at least
        // one earlier successful start.
        announceDirectoryServiceIsAvailable(m_startState == 2, false);
        super.start();
        // Config change subscriptions are made only after the directory service is running. In
        // fault tolerant mode this happens instead in StateListener when the state reaches 2.
        makeConfigChangeSubscriptions();
    }
    
    public synchronized void stop()
    {
        if (m_state == 1)
        {
            return;
        }
        
        if (m_isNotFaultTolerant)
        {
            stopDirectoryService(false);
        }
        else
        {
            if (m_replicationStateHandler != null)
            {
                m_replicationStateHandler.close();
            }
            
			// Only the active instance (state 2) owns the unqualified global registration and an
			// open directory service. A standby has neither to release.
			if (m_faultToleranceStateManager.getState(null) == 2)
			{
				m_container.removeGlobalComponentSupport(
								"DIRECTORY SERVICE", null);
				stopDirectoryService(false);

				if (m_dsStorage != null)
				{
					m_dsStorage.close();
				}

				m_dsStorage = null;
			}
        }        
        
        super.stop();
    }
    
    public void destroy()
    {
        // The unqualified name is removed first whatever the role, because an active fault
        // tolerant instance also holds it.
        m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
        if (m_isNotFaultTolerant)
        {
            m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY");
        }
        else
        {
            m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole);
            if (m_replicationStateHandler != null)
            {
                m_replicationStateHandler.close();
            }
        }
        
        
        stopDirectoryService(false);
        if (m_dsStorage != null)
        {
            m_dsStorage.close();
        }               
        m_dsStorage = null;
        
        // The lock manager is cleaned up after the directory service is stopped and storage is
        // closed.
        m_lockManager.cleanup();
        
        
        super.destroy();
    }

	/**
	 * Moves the instance to active: it starts the directory service, then claims the unqualified
	 * global name. A startup failure is non-recoverable, so the state manager does not complete
	 * the transition.
	 */
	public class ToActiveStateController implements IStateController
	{
		public boolean changeState() throws NonRecoverableStateChangeException,
						RecoverableStateChangeException
		{
			if (startDirectoryService(m_context) == 3)
			{
				throw new NonRecoverableStateChangeException(
								"Directory Service startup failure");
			}
			try
			{
				m_container.addGlobalComponentSupport(
						"DIRECTORY SERVICE", null,
						DSComponent.this);
			}
			catch (Exception e)
			{
				// The registration is rolled back before shutdown so that no half-registered
				// global name remains.
				m_container.removeGlobalComponentSupport(
						"DIRECTORY SERVICE", null);
				m_context.logMessage("Failed communications initialization, trace follows...", e, 1);
				m_container.shutdown(9);
			}
			m_container.setLocalDS(DSComponent.this);
			announceDirectoryServiceIsAvailable(
					m_startState == 2, true);
			return true;
		}
    }
    
    /**
     * Moves the instance to standby: it gives up the global name and local DS reference, then
     * force-closes the directory service.
     */
    public class ToStandbyStateController implements IStateController
    {
        public boolean changeState() throws NonRecoverableStateChangeException
        {
            m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
            m_container.setLocalDS(null);
            // With force set, m_ds.close(false) is used instead of the plain close().
            stopDirectoryService(true);
            return true;
        }
    }


    public class StateListener implements IStateListener
    {
        public void stateChanging(short currentState, short intendedState)
        {}
   
        public void stateChanged(short previousState, short currentState)
        {
            switch (previousState)
            {
                case 1:
                {
                    switch (currentState)
                    {
                        case 2:
                        case 3:
                        {
                            m_context.logMessage("Transition to state: \"" + IFaultTolerantState.STATE_TEXT[currentState] + '\"', 3);
                            break;
                        }
                    }
                    break;
                }
                
                case 2:
                {
                    if (currentState == 3)
                    {
                        m_context.logMessage("Reverting to state: \"" + IFaultTolerantState.STATE_TEXT[currentState] + '\"', 2);
                        sendFTStateChange(false);
                    }
                    break;
                }
                    
                case 3:
                {
                    if (currentState == 2)
                    {                       
                        String stateString = IFaultTolerantState.STATE_TEXT[currentState];
                        // "(Read Only)" matches the IS_RESTRICTED_BACKUP flag passed to the
                        // factory for a backup that fails over.
                        if (m_backupFailoverReadOnly && m_isBackup)
                        {
                            stateString += " (Read Only)";
                        }
                        m_context.logMessage("Failover to state: \"" + stateString + '\"', 2);
                        sendFTStateChange(true);
                    }
                    break;
                }
            }
            
            // Runs for every transition into state 2, including the first one out of state 1, so
            // an active instance always has config subscriptions.
            if (currentState == 2)
            {
                makeConfigChangeSubscriptions();
            }
            
        }
    
        public void stateChangeFailed(short currentState, short intendedState)
        {}
    }    
    
    /**
     * Returns 3 on failure, 1 on the first successful start, or 2 on a later restart; the same
     * value is stored in m_startState. m_dsStartedAtLeasetOnce is captured before the attempt, so
     * a failed attempt does not count as a start.
     */
    private short startDirectoryService(IComponentContext contex)
    {
        m_startState = 0;
        
        boolean restarted = m_dsStartedAtLeasetOnce;
        
        try
        {       
            Hashtable directoryEnv = new Hashtable();
        
            // PSE storage type configuration
            directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");

            if (m_hostDirDepricated != null)
            {
                directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", m_hostDirDepricated);
            }            
            if (m_hostDir != null)
            {
                directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir);
            }
            // An empty password is treated the same as no password, and no PASSWORD entry is
            // added.
            if (m_encryptionPassword != null && m_encryptionPassword.length() != 0)
            {
                directoryEnv.put("PASSWORD", m_encryptionPassword);
            }
            
            if (m_isBackup && m_backupFailoverReadOnly)
            {
                directoryEnv.put("IS_RESTRICTED_BACKUP", Boolean.TRUE);
            }              

            DirectoryServiceFactory factory = new DirectoryServiceFactory(directoryEnv);

            // DS specific configuration
            IFrameworkComponentContext context = (IFrameworkComponentContext)m_context;
            m_ds = factory.createDirectoryServiceInContainer(m_domainName, context, this, context);
            // 10800000 ms is 3 hours, the interval passed to the subscription registry.
            m_registry = new SubscriptionRegistry(10800000L, (IPersistSubscribers)m_ds);
            m_consumer = m_ds.subscribeAll(new DSListener());
            m_ds.subscribeNaming(new DSNamingListener());

            readHierarchicalTypes();
        }
        
        catch(Exception e)
        {
            m_context.logMessage("Directory Service failure, trace follows...", e, 1);
            m_startState = 3;
            
            return m_startState;
        }
        
        // Reapplies the current mask now that m_ds exists, because setTraceMask only forwards to
        // m_ds when it is non-null.
        setTraceMask(super.getTraceMask());

        m_dsStarted = true;
        m_dsStartedAtLeasetOnce = true;
        m_startState = restarted ? (short) 2 : (short) 1;

        return m_startState;
    }    
    
    /**
     * Collects the element names under every directory below /mx/hierarchicalTypes/ into a map
     * whose keys and values are the same name. Duplicate names collapse into one entry.
     */
    private void readHierarchicalTypes() throws DirectoryServiceException
    {
        HashMap hierarchicalTypes = new HashMap();
        
        IDirIdentity[] dirs = m_ds.listDirectories("/mx/hierarchicalTypes/");
        
        for (int i = 0; i < dirs.length; i++)
        {
            IElement[] types = m_ds.getAllElements(dirs[i].getName(), false);
            
            for(int j = 0; j < types.length; j++)
            {
                IElement type = types[j];
                String elName = type.getIdentity().getName();
                
                hierarchicalTypes.put(elName, elName);
            }
        }
        
        m_ds.setHierarchicalTypes(hierarchicalTypes);
    }
    
    /**
     * Does nothing if the service is not running, so repeated calls from stop, destroy and the
     * standby transition are harmless.
     */
    private void stopDirectoryService(boolean force)
    {
        if (!m_dsStarted)
        {
            return;
        }
        
        if (m_uniquenessCheckThread != null)
        {
            m_uniquenessCheckThread.interrupt();
        }
 
        // The flag is cleared before the close calls. If a close throws, later calls return early
        // and clearDSState is skipped.
        m_dsStarted = false;
        m_consumer.close();
            
        try
        {
            m_registry.close();
        
            if (force)
            {
                m_ds.close(false);
            }
            else
            {
                m_ds.close();
            }
        }
        
        catch (Exception e)
        {
             throw createMFRuntimeException(e);
        }
    
        clearDSState();
    }
}
