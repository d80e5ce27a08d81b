package com.bradetec.mf.framework.directory;
import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.util.MFLogger;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Directory service framework component; it also acts as class loader utility, logger and
 * fault-tolerant DS endpoint.
 */
public class DSComponent extends AbstractFrameworkComponent
									implements IGlobalFrameworkComponent, com.bradetec.mf.common.ILogger, IClassLoaderUtility,
									IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{

	/**
	 * Bridges the component's trace mask to the "sonic.mf.ds" tracing facility and pushes runtime
	 * level changes back to the component.
	 */
	private class SdfMFTracingIntegration extends AbstractMFComponentTracing
	{
		/**
		 * Stays false until updateTraceLevel runs at least once.
		 */
		private boolean m_updateTraceLevelWasCalled = false;

		SdfMFTracingIntegration()
		{
			// Uses the outer component's mask values, so the outer instance must be able to supply
			// them before this integration object is built.
			super ( "sonic.mf.ds", DSComponent.this.getTraceMaskValues() );
			setTraceMask ();
		}

		private void setTraceMask ()
		{
			// Seeds the tracing integration with the component's current mask so both start in
			// agreement.
			setTraceMask ( new Integer ( DSComponent.this.m_traceMask ) );

        }

		boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }

		@Override
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
        {
            // The superclass applies the new level first, so getCurrentMask() below already
            // returns the updated mask.
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            // Records that a runtime trace update happened; read through wasUpdated().
            m_updateTraceLevelWasCalled = true;

            //
            // set API tracing
            //
            DSComponent.this.setTraceMask(getCurrentMask(), true);
        }
	}


    public static final String GLOBAL_ID = "DIRECTORY SERVICE";

    public static final String READER_ROLE = "READER";

    /**
     * Subscription lifetime in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000 ms, i.e. three hours.
     */
    public static final long SUBSCRIPTION_DURATION = 3 * 60 * 60 * 1000L;
    
    private static final String DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
    
    /**
     * Shared zero-length result, returned instead of allocating a new empty array each time.
     */
    private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];

    public static final String DS_STARTUP_ELEMENT = "/_MFSystem/dsStartup";
    public static final String DS_RENAMING_ELEMENT = "/_MFSystem/dsRenaming";
    private static IDirElement m_dsStartupElement;
    
    /** record of the DS methods that throw an error */
    private static String methodsWithErrors;
    
    /**
     * Signature for lease lock operation
     */
    private final static String[] LEASE_LOCK_SIGNATURE;

    /**
     * Signature for release lock operation
     */
    private final static String[] RELEASE_LOCK_SIGNATURE;
    
    // change notification types
    public static final String CHANGE_NOTIFICATION_TYPE = "Change";
    public static final String FSCHANGE_NOTIFICATION_TYPE = "FSChange";
    public static final String NAMING_NOTIFICATION_TYPE = "Naming";
    public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
    public static final String REVERT_TO_STANDBY_NOTIFICATION_TYPE = "RevertToStandby";
    public static final String CONFIGURE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ConfigurePermissionDenied";
    
    // fault-tolerance properties
    public static final String FAULT_TOLERANCE_ROLE_DEFAULT = "";
    public static final String FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
    public static final String FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP";
    
    public static final String MF_DIR_SEPARATOR_STRING;
    public static final String MFCONTEXT_ROOT_DIR = "/_MFContext";
    public static final String HIERARCHICAL_TYPES_PATH = "/mx/hierarchicalTypes/";
    
    
    // startup state constants
    private short m_startState;
    /**
     * Startup states run from starting (0) to started (1) or restarted (2); failed is 3.
     */
    private static final short STARTUP_STATE_STARTING = 0;
    private static final short STARTUP_STATE_STARTED = 1;
    private static final short STARTUP_STATE_RESTARTED = 2;
    private static final short STARTUP_STATE_FAILED = 3;
    
    // fault-tolerance start state constants
    public static final boolean AUTOMATIC_DUAL_ACTIVE_RESOLUTION_DEFAULT = false;
    public static final boolean BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;
    private static boolean m_startActive;
    
    private ContainerImpl m_containerImpl;
    
    private String m_id;

    private String m_hostDir;
    private String m_domainName;
    private String m_encryptionPassword;
    private String m_hostDirDepricated;

    private DSStateHandler m_replicationStateHandler;
    
    /**
     * Starts as the empty default role; PRIMARY and BACKUP are the other values defined above.
     */
    private String m_faultToleranceRole = FAULT_TOLERANCE_ROLE_DEFAULT;
    private String m_partnerRole        = FAULT_TOLERANCE_ROLE_DEFAULT;
    private String m_FTpartnerAddress;
    private int    m_replicationRetryInterval;
    private int    m_replicationPingInterval;
    private int    m_replicationFailureDetectionTimeout;
    private int    m_maxReplicationLogSize;
    private int    m_replicationTimeout;
    private boolean m_dualActiveResolution;
    private boolean m_backupFailoverReadOnly;

    private HashMap[] m_replConnections;
    private HashMap m_replSSLParams;

    private String m_uniqunessCallID;
    private boolean m_dsStarted;
    /**
     * Unlike m_dsStarted, this is only ever initialised to false here, marking whether the DS has
     * come up at any point.
     */
    private boolean m_dsStartedAtLeasetOnce = false;
    private IDirectoryService m_ds;
    private Storage m_dsStorage;
    private Thread m_uniquenessCheckThread;
    private boolean m_uniquenessCallReceived;
    private boolean m_responseSent;

    private SubscriptionRegistry m_registry;
    private INotificationConsumer m_consumer;
    
    /**
     * Taken from the parent of the loader that loaded this class; the cast fails at construction
     * if that parent is not a URLClassLoader.
     */
    private URLClassLoader m_sharedLoader = (URLClassLoader) DSComponent.class.getClassLoader().getParent();
    private DistributedLockManager m_lockManager;
    
    //component state manager
    private IStateManager m_faultToleranceStateManager;
    
    private boolean m_isNotFaultTolerant;
    private boolean m_isPrimary;
    
    private boolean m_isBackup;

    // fault-tolerant DS control
    private boolean m_allowFailover = true;
    
    /**
     * Monitor used to serialise shutdown work.
     */
    private Object m_shutdownLock = new Object();

	private SdfMFTracingIntegration m_SdfMFTracingIntegration;
	private MFLogger m_pseLogger;
	/**
	 * Monitor guarding the uniqueness check state such as m_uniquenessCallReceived and
	 * m_responseSent.
	 */
	private Object m_uniquenessCheckLockObj = new Object();

    private static final ArrayList ATTRIBUTE_INFOS;
    private static final ArrayList OPERATION_INFOS;
    private static final ArrayList NOTIFICATION_INFOS;


}
