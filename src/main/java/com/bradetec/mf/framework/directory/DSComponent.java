/*
 * Runs a configuration directory service as a container component and relays configuration changes
 * to the containers that subscribed to them. Most public operations check validateStarted and
 * validateActive, call m_ds, and apply a configure-permission check (read 1, write 4, delete 16)
 * on the logical path or the root; list results drop entries the caller may not read. Element
 * changes flow from m_ds into DSListener, which batches them per subscribing container and queues
 * one sender per container. With fault tolerance, a StateManager with controllers and a
 * DSStateHandler thread start or stop the service as storage replication reports changes. Calls
 * run init, start, stop, destroy.
 */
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
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mx.util.IEmptyArray;
import java.lang.reflect.Method;
import java.util.Hashtable;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.JMSConnectorServer;
import com.bradetec.mf.framework.util.StateManager;
import java.util.HashSet;
import javax.jms.JMSException;
import progress.message.client.EUserAlreadyConnected;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.framework.agent.ClassLoaderFactory;
import com.bradetec.mf.framework.directory.impl.ExtendedSonicFSFileSystem;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.util.URLUtility;
import com.bradetec.mx.config.util.SonicFSFile;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;
import com.bradetec.mx.config.impl.Util;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.framework.directory.impl.DiskFileDSHandler;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.constants.IDirectoryServiceConstants;

/**
 * The <code>DSComponent</code> is the Directory Service's interface to the runtime.
 * It relays configuration changes in the configuration store to the subscribers.
 */
public class DSComponent extends AbstractFrameworkComponent
									implements IGlobalFrameworkComponent, com.bradetec.mf.common.ILogger, IClassLoaderUtility,
									IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{

	/**
	 * Adapter over AbstractMFComponentTracing that keeps its own mask and this component's trace
	 * mask in step, in both directions, for tracing set from outside the configuration.
	 */
	private class SdfMFTracingIntegration extends AbstractMFComponentTracing
	{
		/**
		 * Raised by the first updateTraceLevel call; from then on
		 * DSComponent.setTraceMask(Integer, false) ignores masks coming from configuration, so the
		 * externally set mask is not overwritten.
		 */
		private boolean m_updateTraceLevelWasCalled = false;

		SdfMFTracingIntegration()
		{
			// Registers under a fixed component name with the mask descriptions from
			// getTraceMaskValues, so each bit such as 256 is listed with its meaning.
			super ( "sonic.mf.ds", DSComponent.this.getTraceMaskValues() );
			setTraceMask ();
		}

		private void setTraceMask ()
		{
			// Seeds this object with the component's current mask; at construction time that is
			// whatever mask the superclass holds then.
			setTraceMask ( new Integer ( DSComponent.this.m_traceMask ) );

        }

		boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }

		@Override
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
        {
            // The base class applies the new mask first, so getCurrentMask below returns the
            // updated value.
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            m_updateTraceLevelWasCalled = true;

            //
            // set API tracing
            //
            DSComponent.this.setTraceMask(getCurrentMask(), true);
        }
	}


    /**
     * The same literal is returned by getGlobalID and used as the component name in every
     * addGlobalComponentSupport and removeGlobalComponentSupport call.
     */
    public static final String GLOBAL_ID = "DIRECTORY SERVICE";

    public static final String READER_ROLE = "READER";

    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours; handed to each SubscriptionRegistry created
     * by startDirectoryService.
     */
    public static final long SUBSCRIPTION_DURATION = 3 * 60 * 60 * 1000L;
    
    private static final String DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
    
    /**
     * Typed array given to toArray so the per-subscriber batches come back as IBasicElement[].
     */
    private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];

    /**
     * Storage name of the synthetic element that announceDirectoryServiceIsAvailable sends to
     * containers when the service becomes available.
     */
    public static final String DS_STARTUP_ELEMENT = "/_MFSystem/dsStartup";
    /**
     * Storage name of the synthetic element that carries serialized rename notifications to
     * interested containers.
     */
    public static final String DS_RENAMING_ELEMENT = "/_MFSystem/dsRenaming";
	/**
	 * Built once in the static initializer; the same instance is sent to every subscriber on each
	 * announcement.
	 */
	private static IDirElement m_dsStartupElement = null;
	// names of the operations whose method lookup failed while building the list of operations
	private static String methodsWithErrors = "";
    
	/**
	 * Parameter types for the reflective leaseLock call on the fault tolerant partner: lock name,
	 * key and a duration boxed as Integer.
	 */
	private static final String[] LEASE_LOCK_SIGNATURE = new String[] 
        {String.class.getName(), String.class.getName(), Integer.class.getName() };
    /**
     * Two string parameters, lock name and key, matching the releaseLock signature.
     */
    private static final String[] RELEASE_LOCK_SIGNATURE = new String[] 
        {String.class.getName(), String.class.getName() };
    
    // change notification types
    public static final String CHANGE_NOTIFICATION_TYPE = "Change";
    /**
     * The notification code passes these same strings as literals to createNotification, so a
     * renamed constant would not change what is sent.
     */
    public static final String FSCHANGE_NOTIFICATION_TYPE = "FSChange";
    public static final String NAMING_NOTIFICATION_TYPE = "Naming";
    public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
    public static final String REVERT_TO_STANDBY_NOTIFICATION_TYPE = "RevertToStandby";
    public static final String CONFIGURE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ConfigurePermissionDenied";
    
    // fault-tolerance properties
    public static final String FAULT_TOLERANCE_ROLE_DEFAULT = "";
    /**
     * m_faultToleranceRole is one of these or the empty default; readConfiguration derives
     * m_isNotFaultTolerant, m_isPrimary and m_isBackup from it.
     */
    public static final String FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
    public static final String FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP"; 

	/**
	 * Separator used between the levels of a directory path.
	 */
	public static final String MF_DIR_SEPARATOR_STRING = new String(new char[] {'/'});
    /**
     * configurePermissionCheck and checkPermissions skip permission checks for paths starting with
     * this prefix.
     */
    public static final String MFCONTEXT_ROOT_DIR = "/_MFContext";
    /**
     * readHierarchicalTypes lists the subdirectories of this path, and DSListener reloads the
     * types whenever a changed element's parent starts with it.
     */
    public static final String HIERARCHICAL_TYPES_PATH = "/mx/hierarchicalTypes/";
    
    
    // startup state constants
    private short m_startState;
    private static final short STARTUP_STATE_STARTING = 0;
    private static final short STARTUP_STATE_STARTED = 1;
    /**
     * Returned instead of STARTED once m_dsStartedAtLeasetOnce is set, so announcements tell
     * containers the service restarted.
     */
    private static final short STARTUP_STATE_RESTARTED = 2;
    private static final short STARTUP_STATE_FAILED = 3;
    
    // fault-tolerance start state constants
    public static final boolean AUTOMATIC_DUAL_ACTIVE_RESOLUTION_DEFAULT = false;
    public static final boolean BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;    

    /**
     * Static, so the system property read in the static initializer, or the test file checked in
     * the constructor, decides for every instance; passed to Storage.openStorage.
     */
    private static boolean m_startActive = false;
    
    /**
     * Set through setContainer; handleElementChange dereferences it to regenerate the boot file
     * when a directory service or replication connection element changes.
     */
    private ContainerImpl m_containerImpl;
    
    /**
     * Storage name of this component's own configuration element; handleElementChange compares
     * changed element names against it.
     */
    private String m_id;

    /**
     * HOST_DIRECTORY from the component's own element; falls back to "." only when neither this
     * nor the legacy value is configured.
     */
    private String m_hostDir;
    private String m_domainName;
    private String m_encryptionPassword;
    /**
     * Legacy HOST_DIRECTORY from the FILE_SYSTEM_STORAGE set; used wherever m_hostDir is null.
     */
    private String m_hostDirDepricated;

    /**
     * Created by openStorageForReplication; close is called on it from stop and destroy to end its
     * activator thread.
     */
    private DSStateHandler m_replicationStateHandler;
    
    private String m_faultToleranceRole = FAULT_TOLERANCE_ROLE_DEFAULT;
    /**
     * The opposite role: "BACKUP" when this is the primary, otherwise "PRIMARY"; used to build the
     * partner address and in log text.
     */
    private String m_partnerRole        = FAULT_TOLERANCE_ROLE_DEFAULT;
    /**
     * Canonical address of the partner's directory service component, built once in init by
     * getPartnerAddress.
     */
    private String m_FTpartnerAddress;
    /**
     * These replication values come from REPLICATION_PARAMETERS and are passed unchanged to
     * Storage.openStorage in openStorageForReplication.
     */
    private int    m_replicationRetryInterval;
    private int    m_replicationPingInterval;
    private int    m_replicationFailureDetectionTimeout;
    private int    m_maxReplicationLogSize;
    private int    m_replicationTimeout;
    /**
     * Forced to true when m_backupFailoverReadOnly is true.
     */
    private boolean m_dualActiveResolution;
    private boolean m_backupFailoverReadOnly;

    /**
     * One map per configured replication connection, with protocol, addresses, ports and weight;
     * null when no connections element is referenced.
     */
    private HashMap[] m_replConnections;
    private HashMap m_replSSLParams;

    /**
     * "host|directory" or "host|directory|role", sent repeatedly by the uniqueness checker thread.
     */
    private String m_uniqunessCallID;
    /**
     * True between a successful startDirectoryService and the next stopDirectoryService;
     * stopDirectoryService returns at once while it is false.
     */
    private boolean m_dsStarted;
    /**
     * Never cleared, so any start after the first successful one reports STARTUP_STATE_RESTARTED.
     */
    private boolean m_dsStartedAtLeasetOnce = false;
    private IDirectoryService m_ds;
    private Storage m_dsStorage;
    /**
     * Thread that repeats the uniqueness call until a response arrives; interrupted by
     * stopDirectoryService.
     */
    private Thread m_uniquenessCheckThread;
    /**
     * Set by uniquenessCheck under m_uniquenessCheckLockObj; ends the checker loop.
     */
    private boolean m_uniquenessCallReceived;
    /**
     * Set once this component has answered a conflicting responder; later responses are ignored.
     */
    private boolean m_responseSent;

    /**
     * Subscriber to element and directory name registry, persisted through m_ds; recreated on each
     * start and closed on each stop.
     */
    private SubscriptionRegistry m_registry;
    /**
     * Handle returned by m_ds.subscribeAll; closed first in stopDirectoryService.
     */
    private INotificationConsumer m_consumer;
    
    /**
     * The parent of the classes the directory service loads (handlers, validators): the parent of
     * the loader that loaded this class when that is a URLClassLoader (the shared libraries), else
     * (one class path, whose loader's parent holds only the JDK's platform classes) that loader.
     */
    private ClassLoader m_sharedLoader = DSComponent.class.getClassLoader().getParent() instanceof URLClassLoader
                                         ? DSComponent.class.getClassLoader().getParent() : DSComponent.class.getClassLoader();
    /**
     * Created at the end of init, used by leaseLock and releaseLock, cleaned up in destroy.
     */
    private DistributedLockManager m_lockManager;
    
    //component state manager
    private IStateManager m_faultToleranceStateManager;
    
    /**
     * True when the role is the empty string; a replication connections reference changes the role
     * to PRIMARY before this is computed.
     */
    private boolean m_isNotFaultTolerant;
    private boolean m_isPrimary;
    
    private boolean m_isBackup;

    // fault-tolerant DS control
    private boolean m_allowFailover = true;
    
    /**
     * Serializes shutdown so only one caller at a time checks isClosing and asks the container to
     * exit.
     */
    private Object m_shutdownLock = new Object();

	private SdfMFTracingIntegration m_SdfMFTracingIntegration;
	private MFLogger m_pseLogger;
	/**
	 * Monitor on which the uniqueness checker waits between calls and which uniquenessCheck
	 * notifies.
	 */
	private Object m_uniquenessCheckLockObj = new Object();
    /**
     * List of the MBean attributes
     */
    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    /**
     * List of the MBean operations
     */
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    /**
     * List of the MBean events emitted
     */
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();
	
	/**
	 * Builds the MBean metadata shared by every instance; the methods described through reflection
	 * get their name, parameters and return type from the Java method, the rest are described by
	 * hand.
	 */
	static
	{
		// start as active when -Dsonicsw.mf.DS.startactive=true
        m_startActive = System.getProperty("bradetec.mf.DS.startactive", "false")
                          .equalsIgnoreCase("true");
		//
		// Initialize the attributes
		//
		// Fault Tolerance
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultToleranceRole", String.class.getName(), "The fault tolerant role of the DS (primary or backup) or null if not fault tolerant.", true, false, false) );
		// The flags are readable, writable and is-getter; only AllowFailover is marked writable,
		// matching setAllowFailover.
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(), "The current fault tolerant state of this Directory Service.", true, false, false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultTolerantStateString", String.class.getName(), "The description of the current fault tolerant state of this Directory Service.", true, false, false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("AllowFailover", Boolean.class.getName(), "When this Directory Service is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.", true, true, false) );
		
		//
		// Initialize the operations
		//
        // Getters
        MBeanParameterInfo[] mbParamInfos = null;

		// Hand-built because getDomain has no parameters; INFO marks it as a read-only operation.
		OPERATION_INFOS.add( new MBeanOperationInfo("getDomain", "Gets the domain name for the configuration domain the Directory Service maintains.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String.class.getName(), MBeanOperationInfo.INFO) );
        // One variable holds the result of each getMethod lookup in turn before it is wrapped in
        // an MBeanOperationInfo.
        Method method = null;
        try
		{
        	// EMPTY_CLASS_ARRAY selects the no-argument getView.
        	method = DSComponent.class.getMethod("getView", IEmptyArray.EMPTY_CLASS_ARRAY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// With a Method, the JMX constructor treats the first argument as the description and
		// takes the operation name and signature from the method.
		OPERATION_INFOS.add( new MBeanOperationInfo("getView", method) );

		OPERATION_INFOS.add( new MBeanOperationInfo("getDirectoryServiceVersion", "Gets the Directory Service version.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Integer.class.getName(), MBeanOperationInfo.INFO) );
		OPERATION_INFOS.add( new MBeanOperationInfo("getDirectoryServiceReleaseVersion", "Gets the Directory Service release version.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String.class.getName(), MBeanOperationInfo.INFO) );
		        
        try
		{
        	// setView takes the delta view and returns the resulting view after a root write
        	// check.
        	method = DSComponent.class.getMethod("setView", IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setView", method) );
        
        try
		{
        	method = DSComponent.class.getMethod("setViewGetToken", IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setViewGetToken", method) );
        
        try
		{
        	// Two getBlob overloads are registered under the same name; a client picks one by its
        	// signature, the two-argument one reading from offset 0.
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlob", method) );
				
        try
		{
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class, Integer.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlob", method) );
        
        try
		{
        	// getBlobByLogicalName(String) is the overload without a subscriber, which checks read
        	// permission instead of recording a subscription.
        	method = DSComponent.class.getMethod("getBlobByLogicalName", String.class);
		}
		catch(Exception e)
		{
			// Only some lookups record their failures here; the collected names are printed once
			// the initializer ends.
			methodsWithErrors += ", getBlobByLogicalName";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlobByLogicalName", method) );
					        
		try
		{
        	// The two-argument getElement is the permission-checked overload; the subscriber
        	// overload with two strings is not exposed here.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElement", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("logicalToStorage", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("logicalToStorage", method) );
        
       
		try
		{
        	method = DSComponent.class.getMethod("storageToLogical", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("storageToLogical", method) );
        
        try
		{
        	// Three Boolean-typed parameters select the overload that can also return the
        	// subclassing delta.
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElement", method) );		
		
		try
		{
        	// Lets a caller holding a backup version refetch an element only when it changed.
        	method = DSComponent.class.getMethod("getElementIfUpdated", Long.class, String.class, IElementIdentity.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElementIfUpdated", method) );		
				        
							        
		try
		{
        	// Query-based reads; their implementations drop elements the caller may not read
        	// rather than failing the call.
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElements", method) );
        
		try
		{
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElements", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getIdentity", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getIdentity", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getAllElements", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getAllElements", method) );
						        
		try
		{
        	// Same pruned result as getAllElements, returned as zipped bytes.
        	method = DSComponent.class.getMethod("getAllElementsCompressed", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getAllElementsCompressed", method) );
		        
		try
		{
        	// listAll filters its results only when checkPermissions allows it for the directory.
        	method = DSComponent.class.getMethod("listAll", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listAll", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("listDirectories", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listDirectories", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("listElements", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listElements", method) );
		
		
		try
		{
        	// The detach, delete and unsubclass operations below take an IDeltaView and need
        	// delete or write rights.
        	method = DSComponent.class.getMethod("detachBlob", IDeltaDirElement.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("detachBlob", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("deleteElement", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteElement", method) );

		try
		{
        	method = DSComponent.class.getMethod("unSubclassElement", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("unSubclassElement", method) );
		
		//
		// directory service operations
		//
		try
		{
        	// Directory operations check rights on the root rather than on the named folder.
        	method = DSComponent.class.getMethod("createDirectory", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createDirectory", method) );
						
		             
		try
		{
        	method = DSComponent.class.getMethod("deleteDirectory", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteDirectory", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("deleteDirectory", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteDirectory", method) );
		
		
		try
		{
        	// attachBlob replaces a blob in one call; appendBlob below sends it in pieces with an
        	// offset and a last flag.
        	method = DSComponent.class.getMethod("attachBlob", IBasicElement.class, byte[].class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("attachBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("appendBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("appendBlob", method) );

		try
		{
        	method = DSComponent.class.getMethod("setElement", IBasicElement.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElement", method) );
		
		try
		{
        	// upgrade5to6 performs no permission check in its implementation.
        	method = DSComponent.class.getMethod("upgrade5to6", String.class, String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("upgrade5to6", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("setElementReleaseVersion", String.class, String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElementReleaseVersion", method) );
		
		
		try
		{
        	// setElements checks every write and delete before the single call to
        	// m_ds.setElements.
        	method = DSComponent.class.getMethod("setElements", IBasicElement[].class, String[].class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElements", method) );


		try
		{
        	// Four cloneElement overloads: by storage name or by delta, each with or without
        	// createInstanceTemplate.
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );


		try
		{
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );

		
		try
		{
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );
		
		
		try
		{
        	// subclassElement checks read rights on the source and write rights on the root.
        	method = DSComponent.class.getMethod("subclassElement", IBasicElement.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("subclassElement", method) );
					
				        
        try
		{
        	// Export checks read permission after the XML has been produced.
        	method = DSComponent.class.getMethod("exportElementToXML", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("exportElementToXML", method) );

		try
		{
        	// Exports the boot file content of the named element as a string.
        	method = DSComponent.class.getMethod("exportDSBootFileString", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        OPERATION_INFOS.add( new MBeanOperationInfo("exportDSBootFileString", method) );

        // Hand-built so the parameter carries a name and description for management clients.
        mbParamInfos = new MBeanParameterInfo[] 
            { new MBeanParameterInfo("dirName", String.class.getName(), "The Directory Service directory to export.") };
		OPERATION_INFOS.add( new MBeanOperationInfo("exportDirectoryToXML", "Exports (returns) the given Directory Service directory as an single XML document. Warning: The returned string may be very large.", mbParamInfos, String.class.getName(), MBeanOperationInfo.ACTION ) );
		
		// No parameters; Void's class name stands for a void return.
		OPERATION_INFOS.add( new MBeanOperationInfo("dumpContentsToXML", "Dumps an entire directory into an XML document in the current working directory of the container hosting the DS. The dump file will be named \"dump.<domain name>.<n>.xml\" where <n> is a version number one greater than existing dump files (starting at 0).", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION) );
		mbParamInfos = new MBeanParameterInfo[]	{ new MBeanParameterInfo("XMLDocument", String.class.getName(), "The XML formatted content to be imported.") };
		OPERATION_INFOS.add( new MBeanOperationInfo("importFromXML", "Import a directory or an element from an XML document.", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

		OPERATION_INFOS.add( new MBeanOperationInfo("listExternalDomainWithManagementSPI", "Return list of external domain descriptors that have been configured with Management SPI.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String[].class.getName(), MBeanOperationInfo.INFO) );
		mbParamInfos = new MBeanParameterInfo[]	{ new MBeanParameterInfo("mfDomainDescriptor", String.class.getName(), "The name of the external domain") };
		OPERATION_INFOS.add( new MBeanOperationInfo("reloadExternalAuthenticationDomain", "Reloads the external domain that matches the descriptor passed in.", mbParamInfos, Boolean.class.getName(), MBeanOperationInfo.ACTION) );

		// startBackup takes the target directory and whether an existing copy there may be
		// overwritten.
		mbParamInfos = new MBeanParameterInfo[]	
            { new MBeanParameterInfo("backupDir", String.class.getName(), "The directory to use for the backup")
            , new MBeanParameterInfo("overwrite", Boolean.class.getName(), "Overwrite the existing DS if there is one in the backup directory") };
		OPERATION_INFOS.add( new MBeanOperationInfo("startBackup", "Start the backup process asynchronously", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );
		OPERATION_INFOS.add( new MBeanOperationInfo("getBackupStatus", "Return a BackupStatus object with information about the last backup", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, IBackupStatus.class.getName(), MBeanOperationInfo.INFO) );

        // Locks
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("lockName", String.class.getName(), "The name of the lock to be acquired.")
            , new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock (if acquired) should be held.")
            , new MBeanParameterInfo("leaseDuration", Integer.class.getName(), "The duration the lock lease will remain in effect (cannot be (re)acquired using a different key). After the duration has expired the lock can be acquired under a different key.")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("leaseLock", "Leases the named lock against the given key for the given period. Returns true if the the lock was successfully acquired, false if not.", mbParamInfos, Boolean.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("lockName", String.class.getName(), "The name of the acquired lock.")
            , new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock was acquired.")
            };
        // releaseLock is not replicated to the partner, unlike a successful leaseLock on the
        // active side.
        OPERATION_INFOS.add( new MBeanOperationInfo("releaseLock", "Releases a previously acquired lock (if that lock is still held against the given key).", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );


		//
		// file service operations
		// 
		try
		{
        	// File-service operations address elements by logical path and check permissions on
        	// those paths or their folders.
        	method = DSComponent.class.getMethod("attachFSBlob", IBasicElement.class, byte[].class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", attachFSBlob2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("attachFSBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("appendFSBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("appendFSBlob", method) );
		
		try
		{
        	// cloneFSBlob checks read rights on the source and write rights on the target's parent
        	// folder.
        	method = DSComponent.class.getMethod("cloneFSBlob", String.class, String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSBlob", method) );
		
		try
		{
        	// Four cloneFSElement overloads: by delta or by path, each with or without a template
        	// flag; all use the same shared permission check.
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
					        						        
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement4";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
				
		try
		{
        	// Two createFolder overloads; the one with existingOk creates missing parent folders
        	// as well.
        	method = DSComponent.class.getMethod("createFolder", String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFolder", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("createFolder", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFolder", method) );
		
		try
		{
        	// copyFiles checks read rights on every descendant of the source before copying.
        	method = DSComponent.class.getMethod("copyFiles", String.class, String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", copyFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("copyFiles", method) );
		
						
		try
		{
	
        	// createFSElement runs the shared create check on a one-element array.
        	method = DSComponent.class.getMethod("createFSElement", IDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFSElement", method) );
		
		
		try
		{
        	// Element and folder meta-attribute definitions need write rights on the root.
        	method = DSComponent.class.getMethod("defineElementMetaAttributes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", defineElementMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("defineElementMetaAttributes", method) );
		
						
		try
		{
        	method = DSComponent.class.getMethod("defineFolderMetaAttributes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", defineFolderMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("defineFolderMetaAttributes", method) );
		       	
		try
		{
        	method = DSComponent.class.getMethod("deleteFolder", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", deleteFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteFolder", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("deleteFSElement", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", deleteFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteFSElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("detachFSBlob", IDeltaDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", detachFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("detachFSBlob", method) );
		
           
		try
		{
        	// executeTransaction hands the framework context to m_ds along with the transaction.
        	method = DSComponent.class.getMethod("executeTransaction", IDSTransaction.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", executeTransaction";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("executeTransaction", method) );
		        	
		try
		{
        	method = DSComponent.class.getMethod("getBackReferenceTypes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getBackReferenceTypes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBackReferenceTypes", method) );
        
		try
		{
        	// Creates the container configuration at a logical path when it does not yet exist,
        	// optionally with an activation daemon and a host manager.
        	method = DSComponent.class.getMethod("getCreateContainerConfiguration", String.class, String.class, String.class, Hashtable.class, Hashtable.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getCreateContainerConfiguration";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getCreateContainerConfiguration", method) );
		        
		try
		{
		
        	// getReferences checks read rights on the element path after fetching.
        	method = DSComponent.class.getMethod("getReferences", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getReferences", method) );
				
	    try
		{
	    
        	method = DSComponent.class.getMethod("getDefinedElementMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getDefinedElementMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getDefinedElementMetaAttributes", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getDefinedFolderMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getDefinedFolderMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getDefinedFolderMetaAttributes", method) );
		
		
		try
		{
        	// The single-argument getElementsByLogicalNames is the one without a subscriber, which
        	// drops unreadable elements.
        	method = DSComponent.class.getMethod("getElementsByLogicalNames", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getElementsByLogicalNames ";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElementsByLogicalNames", method) );
		
		
		try
		{
        	// Two getFSBlob overloads; the two-argument one reads from offset 0.
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSBlob", method) );
		

		try
		{
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class, Integer.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSBlob", method) );
		
		
		try
		{
        	// Two getFiles overloads: an explicit list of names, or a folder with a recursion flag
        	// and an extension filter.
        	method = DSComponent.class.getMethod("getFiles", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFiles", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getFiles", String.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFiles", method) );
		
		try
		{
        	// getFSElement checks read rights on the element path after fetching it.
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );

			  
		try
		{
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );
		
					        
		try
		{
        	// Several getFSElements overloads by query, with optional subclassing delta, batch
        	// paging, or by folder path.
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
						

		try
		{
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
					        

		try
		{
        	// The QueryBatch variant returns a new batch built from the readable elements and the
        	// caller's batch.
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class, QueryBatch.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
	
		try
		{
        	method = DSComponent.class.getMethod("getFSElements", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements4";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );

		
		try
		{
        	// getFSIdentity checks read rights on the element's parent folder.
        	method = DSComponent.class.getMethod("getFSIdentity", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSIdentity";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSIdentity", method) );

		
		try
		{
        	method = DSComponent.class.getMethod("getMetaAttributes", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getMetaAttributes", method) );
		       	
		try
		{
        	// listFolders checks read rights on the listed folder itself.
        	method = DSComponent.class.getMethod("listFolders", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFolders";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFolders", method) );
		
		try
		{
        	// listAllFolders keeps the root and each folder whose parent folder is readable.
        	method = DSComponent.class.getMethod("listAllFolders", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listAllFolders";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listAllFolders", method) );
		        	
		try
		{
        	// The one-argument listFSAll lists folders too and applies no extension filter.
        	method = DSComponent.class.getMethod("listFSAll", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSAll";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSAll", method) );
			
		
		
		try
		{
        	method = DSComponent.class.getMethod("listFSAll", String.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSAll";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSAll", method) );
		        										
		try
		{
        	// recursiveList walks subfolders, returning folders and elements according to its two
        	// flags.
        	method = DSComponent.class.getMethod("recursiveList", String.class, Boolean.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", recursiveList";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("recursiveList", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("listFSElements", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSElements";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSElements", method) );
		
		try
		{
        	// Rebuild and reset of back references need both write and delete rights on the root.
        	method = DSComponent.class.getMethod("rebuildBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", rebuildBackReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("rebuildBackReferences", method) );
		
		
		try
		{
        	// repairReferences needs write rights on the root only.
        	method = DSComponent.class.getMethod("repairReferences", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", repairReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("repairReferences", method) );
        
		try
		{
        	// rename and renameFolder use the shared rename check; renameFile performs none.
        	method = DSComponent.class.getMethod("rename", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", rename";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("rename", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("renameFolder", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", renameFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("renameFolder", method) );
		
		
		try
		{           
        	method = DSComponent.class.getMethod("renameFile", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", renameFile";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("renameFile", method) );
		               
		try
		{
        	method = DSComponent.class.getMethod("resetBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", resetBackReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("resetBackReferences", method) );
		

		try
		{
        	// revertToTemplate needs write rights on the element and on its template element.
        	method = DSComponent.class.getMethod("revertToTemplate", String.class, AttributeName[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", revertToTemplate";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("revertToTemplate", method) );
    
       
		try
		{
        	method = DSComponent.class.getMethod("setBackReferenceTypes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setBackReferenceTypes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setBackReferenceTypes", method) );
		
	
		try
		{
        	// Storage hint operations all check write rights on the root.
        	method = DSComponent.class.getMethod("setComplexStorageHint", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setComplexStorageHint";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setComplexStorageHint", method) );
		
		
		try
		{
        	// setMetaAttributes uses the shared meta-attribute check on the path.
        	method = DSComponent.class.getMethod("setMetaAttributes", String.class, HashMap.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setMetaAttributes", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getStorageToLogicalMap", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getStorageToLogicalMap", method) );
	
		try
		{
        	method = DSComponent.class.getMethod("setStorageHint", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setStorageHint1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setStorageHint", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("setStorageHint", String.class, String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setStorageHint2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setStorageHint", method) );
				
		try
		{
        	// subclassFSElement uses the shared check on both the source and the new path.
        	method = DSComponent.class.getMethod("subclassFSElement", IBasicElement.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", subclassFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("subclassFSElement", method) );
		
	
		try
		{
        	// unSubclassFSElement checks only when the element has a super element.
        	method = DSComponent.class.getMethod("unSubclassFSElement", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", unSubclassFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("unSubclassFSElement", method) );
			
	
		try
		{
        	// updateFSElement checks by the delta's identity name.
        	method = DSComponent.class.getMethod("updateFSElement", IDeltaDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", updateFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("updateFSElement", method) );

    	//
		// permissions methods
		// 
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to set permissions on")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            , new MBeanParameterInfo("permissions", IManagementPermission[][].class.getName(), "Permissions to set on the paths")
            };
		OPERATION_INFOS.add( new MBeanOperationInfo("setManagementPermissions", "Set manage or configure permissions to the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to get permissions for")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            };
		OPERATION_INFOS.add( new MBeanOperationInfo("getManagementPermissions", "Return the manage or configure permissions for the paths indicated", mbParamInfos, IManagementPermission[][].class.getName(), MBeanOperationInfo.INFO) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            , new MBeanParameterInfo("principals", String[][].class.getName(), "Principals with permissions to be removed")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("removeManagementPermissions", "Remove manage or configure permissions from the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("removeManagementPermissions", "Remove manage or configure permissions from the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

		OPERATION_INFOS.add( new MBeanOperationInfo("removeAllManagementPermissions", "Remove all management permissions", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION ) );
		// setDefaultManagementPermissions performs no permission check of its own.
		OPERATION_INFOS.add( new MBeanOperationInfo("setDefaultManagementPermissions", "Set default permissions for the Administrators group", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION ) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("forUpdate", Boolean.class.getName(), "Whether the returned element should allow updates to it")
            };
        // forUpdate is passed to m_ds as a Boolean object.
        OPERATION_INFOS.add( new MBeanOperationInfo("getDomainElement", "Return the element containing the domain-wide management security and auditing settings", mbParamInfos, IDirElement.class.getName(), MBeanOperationInfo.INFO) );
        
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("element", IDeltaDirElement.class.getName(), "The element modifications")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("setDomainElement", "Sets the domain-wide security and audit settings", mbParamInfos, IDeltaDirElement.class.getName(), MBeanOperationInfo.INFO) );

        // Change notification control
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which we halt notifications")
            , new MBeanParameterInfo("allowTypes", String[].class.getName(), "The container will continue to receive notifications for changes of this type")
            };
        // The container keeps receiving notifications for element types named in allowTypes.
        OPERATION_INFOS.add( new MBeanOperationInfo("suspendChangeNotifications", "Stops sending change notifications to a container, optionally lets notifications through for element types in allowTypes", mbParamInfos, Void.class.getName(), MBeanOperationInfo.INFO) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which the DS will resume notifications")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("resumeChangeNotifications", "Resumes sending change notifications to a container, used in testing", mbParamInfos, Void.class.getName(), MBeanOperationInfo.INFO) );

        OPERATION_INFOS.add( new MBeanOperationInfo("resumeAllChangeNotifications", "Resumes sending change notifications to all containers, used in testing", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("subscriber", String.class.getName(), "Runtime ID of the container registering notifications")
            , new MBeanParameterInfo("logicalName", String.class.getName(), "Logical name of the configuration which the container is interested in")
            };
        // Implemented by looking up the element by logical name, which records the subscription as
        // a side effect.
        OPERATION_INFOS.add( new MBeanOperationInfo("registerInterestInChanges", "Register the interest of the container in changes to the configuration named by the logical name", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("url", String.class.getName(), "\"sonicrn:///\" URL to be resolved")
            };
        // The URL's fetched content is returned as a string, or an empty string when resolving
        // fails.
        OPERATION_INFOS.add( new MBeanOperationInfo("resolveURL", "Resolve the given \"sonicrn:///\" URL to its full substituted form. For internal (Sonic) use.", mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO) );

		//
		// Initialize the notifications
		//
        String[] notifTypes = null;

        // Each descriptor lists category text, subcategory text and type; these match the
        // arguments passed to createNotification when the "Change" notification is sent.
        notifTypes = new String[]{ INotification.CATEGORY_TEXT[3]
                                 , INotification.SUBCATEGORY_TEXT[3]
                                 , "Change" 
                                 };
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Configuration change(s) propagated by the Directory Services." ) );  

        // Same category and subcategory indexes, 0, as the "Failover" notification built in
        // sendFTStateChange.
        notifTypes = new String[]{ INotification.CATEGORY_TEXT[0]
                                 , INotification.SUBCATEGORY_TEXT[0]
                                 , "Failover" 
                                 };
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Standby service has failed over to become the active service." ) );  

        notifTypes = new String[]{ INotification.CATEGORY_TEXT[0]
                                 , INotification.SUBCATEGORY_TEXT[5]
                                 , "ConfigurePermissionDenied" 
                                 };
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "User has been denied permission to perform a configuration task." ) );  

		//
		// Create the defining tree element
		//
		m_dsStartupElement = ElementFactory.createElement("/_MFSystem/dsStartup", "startup", "2.0");
		if (methodsWithErrors.length() > 0)
		{
			System.out.println("Methods with errors == " + methodsWithErrors);
		}

	}
    
    /**
     * Receives renames and deletes of logical paths from m_ds, registered in startDirectoryService
     * through subscribeNaming.
     */
    private class DSNamingListener implements INamingListener {
        /**
         * Wraps a single notification so both entry points share the list handling.
         */
        public void onNotification(INamingNotification notification) {
            ArrayList notifications = new ArrayList();
            notifications.add(notification);
            onNotifications(notifications);
        }

        public void onNotifications(ArrayList notifications) {
            ArrayList renameNotifications = new ArrayList();
            // Deletes drop their logical paths from the registry; renames move them and yield the
            // containers registered under the old paths, and are also collected in
            // renameNotifications.
            HashSet interestedContainers = updateLogicalRegistry(notifications, renameNotifications);
            // Sent before the JMX notification, and skipped inside sendLogicalRenamings when no
            // container is interested.
            sendLogicalRenamings(renameNotifications, (String[]) interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
            
            // A "Naming" notification carrying the full list, renames and deletes alike, is
            // emitted after the containers were told.
            INotification fsNotification = m_context.createNotification((short) 3, INotification.SUBCATEGORY_TEXT[3], "Naming", 4);
            fsNotification.setLogType((short) 0);
            fsNotification.setAttribute("Elements", notifications);
            m_context.sendNotification(fsNotification);
        }
    }
    
    /**
     * Must be called before handleElementChange sees a directory service or replication connection
     * change, because that path dereferences m_containerImpl.
     */
    public void setContainer(ContainerImpl container)
    {
        m_containerImpl = container;
    }
    
    /**
     * Clears state before creating the tracing integration, which reads the trace mask
     * descriptions and m_traceMask through this instance.
     */
    public DSComponent()
    {
        clearDSState();
        clearDSAccessParameters();
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
        // The test file is consulted only when the system property did not already enable
        // start-active; testStartActive(true) deletes the file once found, so only one
        // construction sees it.
        if (!m_startActive)
        {
            m_startActive = testStartActive(true);
        }
    }
    
    /**
     * Resets the configuration-derived fields; readConfiguration fills them again in init.
     */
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
    
    /**
     * Also called at the end of stopDirectoryService, so a later start creates a fresh registry,
     * consumer and uniqueness flags.
     */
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
    
    /**
     * Appends the directory service bits to the base list, e.g. "<base
     * list>,16=startup,...,2048=fault detection".
     */
    public String getTraceMaskValues()
    {
        return    new StringBuilder()
                                            .append(super.getTraceMaskValues()).append(",")
                                            .append("16=startup,32=updates,64=pass,128=container access,256=configuration notifications,512=validation triggers,1024=all directory service access,2048=fault detection")
                                            .toString();        	
    }
    
    /**
     * A missing TRACE_MASK attribute counts as 0, which sets the mask to 0.
     */
    public void setTraceMask(IAttributeSet dsAtts)
    {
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
     * Order: guard and mirror into the integration (configuration path only), then the base mask,
     * the running directory service if any, and replication tracing.
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF)
    {
        if (!fromSDF)
        {
            // Once the mask was set through the tracing integration, configuration changes no
            // longer override it.
            if (m_SdfMFTracingIntegration.wasUpdated())
            {
                return;
            }
            
            m_SdfMFTracingIntegration.setTraceMask(traceMask);
        }
        
        super.setTraceMask(traceMask);

        // m_ds is null before start and after stop; startDirectoryService reapplies the current
        // mask once m_ds exists.
        if (m_ds != null)
        {
            m_ds.setTraceMask(traceMask);
        }
    
        // Static and process-wide: sets Storage's replication tracing from the fault detection
        // bit.
        setReplicationTracing(traceMask);
    }
    
    /**
     * Package-level accessors for helpers in this package.
     */
    IStateManager getFaultToleranceStateManager()
    {
        return m_faultToleranceStateManager;
    }
    
    IFrameworkComponentContext getContext()
    {
        return m_frameworkContext;
    }      
    
    /**
     * Emits "Failover" when failover is true, else "RevertToStandby", with the current role
     * attached; called from StateListener.
     */
    void sendFTStateChange(boolean failover)
    {
        // The context is null until init, so a call before it sends nothing.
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
    
    /**
     * Depends on m_faultToleranceStateManager, which init creates; before init this throws a
     * NullPointerException.
     */
    public Short getFaultTolerantState()
    {
        return new Short(m_faultToleranceStateManager.getState(null));
    }
    
    /**
     * E.g. STATE_TEXT[state] + "; Copying data (deep synchronization)" while the standby storage
     * is in storage state 5; with no handler or another storage state there is no suffix.
     */
    public String getFaultTolerantStateString()
    {
        String storageState = null;
        if (m_replicationStateHandler != null)
        {
            storageState = m_replicationStateHandler.getStandbyStorageState();
        }
        
        storageState = storageState != null ? "; " +  storageState : "";
        return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)] + storageState;
    }
    
    /**
     * Null for a non-fault tolerant component, so management clients see no value rather than
     * true.
     */
    public Boolean getAllowFailover()
    {
        return m_isNotFaultTolerant ? null : new Boolean(m_allowFailover);
    }
    
    /**
     * Only a change of value does anything; the log line is skipped while the state manager is in
     * state 2, the state validateActive accepts.
     */
    public void setAllowFailover(Boolean allowFailover)
    {
        if (m_isNotFaultTolerant)
        {
            throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant Directory Service");
        }
        
        // Unboxing means a null argument throws a NullPointerException before any state changes.
        boolean allow = allowFailover.booleanValue();
        
        if (allow != m_allowFailover)
        {
            if (m_faultToleranceStateManager.getState(null) != 2)
            {
                // Logged at level 3 when reenabling and level 2 when disabling.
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
        // Each call copies the shared static list into a new array.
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
    
    /**
     * The order matters: readConfiguration sets the role fields that the partner address, global
     * registration and state manager setup all read, and the uniqueness check comes last because
     * its ID uses the host directory and role.
     */
    public void init(IComponentContext context)
    {
        super.init(context);
        // Separate logger for the storage engine, named "pse".
        m_pseLogger = new MFLogger(context, "pse");        
        
        readConfiguration(context);
        
        m_FTpartnerAddress = getPartnerAddress();
        
        try
        {
            // A non-fault tolerant component registers under no role and under "PRIMARY", so a
            // primary started elsewhere is detected as a duplicate.
            if (m_isNotFaultTolerant)
            {
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, this);
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY", this);
            }
            else
            {
                // E.g. two newlines, a tab and Fault tolerant role "BACKUP"., then for a backup a
                // newline, tab and Start active is disabled., then a final newline.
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
                
                // A fault tolerant component registers only under its own role here;
                // ToActiveStateController adds the role-less registration once it becomes active.
                m_container.addGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole, this);
            }
        }
        catch (Exception e)
        {
            // A JMSException may wrap the underlying cause; only EUserAlreadyConnected is treated
            // as an instance already running.
            Exception linkedException = null;
            if(e instanceof JMSException)
                linkedException = ((JMSException)e).getLinkedException();
            // E.g. "[BACKUP] " for a backup, empty for a non-fault tolerant component.
            String msgPrefix = m_isNotFaultTolerant ? "" : '[' + m_faultToleranceRole + "] ";
            
            if (linkedException != null
							&& linkedException instanceof EUserAlreadyConnected)
            {
                m_context.logMessage(msgPrefix
								+ "Failed communications initialization (probably already running)",
								1);
                // Exit code 5 for an already running instance, 9 for any other communications
                // failure.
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
            // A non-fault tolerant component becomes the local directory service at once, and its
            // state manager stays in state 0 since no controllers are registered.
            m_container.setLocalDS(this);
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
            // Fault tolerant components start in state 1 and leave it only when the storage
            // replication handler requests a change.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short) 1);
            IStateController controller = null;


            // One controller instance serves both registrations into state 3.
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
            // The listener logs transitions, sends failover notifications and, on entering state
            // 2, subscribes to configuration changes.
            m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
        }        
        
        
        m_lockManager = new DistributedLockManager(this, m_frameworkContext);
        
        // Starts the background uniqueness checker thread; init returns without waiting for a
        // response.
        makeGlobalComponentUniquenessCall();
    }
    
    /**
     * E.g. for domain "Domain1": "Domain1." + the pseudo container ID of the partner role +
     * ":ID=DIRECTORY SERVICE".
     */
    private String getPartnerAddress()
    {
        StringBuffer partner = new StringBuffer();
        partner.append(getContext().getComponentName().getDomainName());
        partner.append('.');
        partner.append(JMSConnectorServer.getPseudoContainerID("DIRECTORY SERVICE", m_partnerRole));
        partner.append(':').append("ID=").append("DIRECTORY SERVICE");
        
        return partner.toString();
    }
    
    /**
     * Synchronized, and a no-op when m_state is already 3, the value validateStarted requires.
     */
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
                // Opening the storage starts replication; its state handler is what later moves
                // the state manager out of state 1.
                openStorageForReplication();
            }
            catch(Throwable t)
            {
                // The shutdown request asks the container to exit with code 4; execution still
                // continues into the wait loop below.
                m_startState = STARTUP_STATE_FAILED;
                shutdown(t.getMessage(), new Integer(4)); 
            }
            super.start();
            
            synchronized (m_faultToleranceStateManager)
            {
                // Polls once a second while the state manager is still in state 1, returning when
                // the container closes; a failed start keeps re-requesting shutdown, which does
                // nothing once the container is closing.
                while (m_faultToleranceStateManager.getState(null) == 1)
                {
                    try
                    {
                        m_faultToleranceStateManager.wait(1000);
                    }
                    catch (InterruptedException ie)
                    {}
                    
                    if (m_container.isClosing())
                    {
                        return;
                    }
                    
                    if(m_startState == STARTUP_STATE_FAILED)
                    {
                        shutdown(null, new Integer(4)); 
                    }
                }
            } 
          
            // The fault tolerant path never calls startDirectoryService here;
            // ToActiveStateController starts the service when the state manager moves to state 2.
            return;           
        }
        
        // The non-fault tolerant path starts the service synchronously; on failure shutdown is
        // requested but the announcement and subscriptions below still run.
        if (startDirectoryService(m_context) == STARTUP_STATE_FAILED)
        {
            shutdown(null, new Integer(4));
        }
        
        
        // Not a global announcement: only containers recorded as collection subscribers are told.
        announceDirectoryServiceIsAvailable(m_startState == STARTUP_STATE_RESTARTED, false);
        super.start();
        // Called after super.start so the validators, handlers and authentication domains are
        // watched once the component is started.
        makeConfigChangeSubscriptions();
    }
    
    /**
     * Returns early when m_state is 1.
     */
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
            // Closing the handler wakes and ends its activator thread before the service is
            // stopped.
            if (m_replicationStateHandler != null)
            {
                m_replicationStateHandler.close();
            }
            
			// Only an active fault tolerant component, state 2, has the role-less registration, a
			// running service and open storage to release here; a standby keeps its storage open.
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
    
    /**
     * The role-less registration is removed first, even if it was never added;
     * stopDirectoryService is a no-op when the service is not running.
     */
    public void destroy()
    {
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
        
        // Releases the lock manager's resources after the service and storage are closed.
        m_lockManager.cleanup();
        
        
        super.destroy();
    }

	/**
	 * Registered in init for transitions from states 1 and 3 into state 2: starts the service,
	 * takes the role-less registration, becomes the local directory service and announces itself
	 * to every container.
	 */
	public class ToActiveStateController implements IStateController
	{
		public boolean changeState() throws NonRecoverableStateChangeException,
						RecoverableStateChangeException
		{
			// A failed start becomes a NonRecoverableStateChangeException, which
			// DSStateHandler.activateNewState turns into a container exit.
			if (startDirectoryService(m_context) == STARTUP_STATE_FAILED)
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
				// Removes any partial registration before asking the container to exit with code
				// 9.
				m_container.removeGlobalComponentSupport(
						"DIRECTORY SERVICE", null);
				m_context.logMessage("Failed communications initialization, trace follows...", e, 1);
				m_container.shutdown(9);
			}
			m_container.setLocalDS(DSComponent.this);
			// A global announcement, because containers recorded as subscribers may have been
			// subscribed to the partner rather than to this instance.
			announceDirectoryServiceIsAvailable(
					m_startState == STARTUP_STATE_RESTARTED, true);
			return true;
		}
    }
    
    /**
     * Registered for transitions from states 1 and 2 into state 3; undoes what
     * ToActiveStateController set up, in reverse order.
     */
    public class ToStandbyStateController implements IStateController
    {
        public boolean changeState() throws NonRecoverableStateChangeException
        {
            m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
            m_container.setLocalDS(null);
            // force true makes stopDirectoryService call m_ds.close(false) instead of
            // m_ds.close().
            stopDirectoryService(true);
            return true;
        }
    }


    /**
     * Logs fault tolerant transitions and sends failover notifications; the changing and failed
     * callbacks do nothing.
     */
    public class StateListener implements IStateListener
    {
        public void stateChanging(short currentState, short intendedState)
        {}
   
        public void stateChanged(short previousState, short currentState)
        {
            switch (previousState)
            {
                // Leaving the initial state 1 for state 2 or 3 is logged at level 3 without a
                // notification.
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
                
                // Moving from state 2 to 3 is logged at level 2 and reported as "RevertToStandby".
                case 2:
                {
                    if (currentState == 3)
                    {
                        m_context.logMessage("Reverting to state: \"" + IFaultTolerantState.STATE_TEXT[currentState] + '\"', 2);
                        sendFTStateChange(false);
                    }
                    break;
                }
                    
                // Moving from 3 to 2 is a failover: logged at level 2 and reported as "Failover".
                case 3:
                {
                    if (currentState == 2)
                    {                       
                        String stateString = IFaultTolerantState.STATE_TEXT[currentState];
                        // A backup configured with BACKUP_FAILOVER_READ_ONLY runs restricted,
                        // matching the IS_RESTRICTED_BACKUP entry set in startDirectoryService.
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
            
            // Any transition into state 2, including from 1, subscribes to the configuration
            // changes the active service validates.
            if (currentState == 2)
            {
                makeConfigChangeSubscriptions();
            }
            
        }
    
        public void stateChangeFailed(short currentState, short intendedState)
        {}
    }    
    
    /**
     * Returns STARTED on the first success, RESTARTED on later ones and FAILED on any exception,
     * which is logged at level 1; m_startState holds the same value.
     */
    private short startDirectoryService(IComponentContext contex)
    {
        m_startState = STARTUP_STATE_STARTING;
        
        // Read before m_dsStartedAtLeasetOnce is set below, so the first successful start reports
        // STARTED.
        boolean restarted = m_dsStartedAtLeasetOnce;
        
        try
        {       
            // Environment for the factory: storage type, whichever host directories are set, the
            // password only when non-empty, and the restricted flag for a read-only backup.
            Hashtable directoryEnv = new Hashtable();
        
            // PSE storage type configuration
            directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");

            // Both directory keys are passed when both are configured.
            if (m_hostDirDepricated != null)
            {
                directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", m_hostDirDepricated);
            }            
            if (m_hostDir != null)
            {
                directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir);
            }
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
            // The same framework context is passed in two argument positions, once as the context
            // and once for its other role in the factory call.
            m_ds = factory.createDirectoryServiceInContainer(m_domainName, context, this, context);
            // The cast requires m_ds to implement IPersistSubscribers; subscriptions are kept for
            // SUBSCRIPTION_DURATION.
            m_registry = new SubscriptionRegistry(SUBSCRIPTION_DURATION, (IPersistSubscribers)m_ds);
            // DSListener receives every element change and relays it to subscribers; the naming
            // listener handles logical renames and deletes.
            m_consumer = m_ds.subscribeAll(new DSListener());
            m_ds.subscribeNaming(new DSNamingListener());

            // Done before the started flag is set, so a failure here counts as a failed start.
            readHierarchicalTypes();
        }
        
        catch(Exception e)
        {
            m_context.logMessage("Directory Service failure, trace follows...", e, 1);
            m_startState = STARTUP_STATE_FAILED;
            
            return m_startState;
        }
        
        // Reapplies the current mask now that m_ds exists.
        setTraceMask(super.getTraceMask());

        m_dsStarted = true;
        m_dsStartedAtLeasetOnce = true;
        m_startState = restarted ? STARTUP_STATE_RESTARTED : STARTUP_STATE_STARTED;

        return m_startState;
    }    
    
    /**
     * Builds a map whose keys and values are both the element name, used as a set, from each
     * element in each direct subdirectory of the hierarchical types path; elements directly under
     * that path itself are not read.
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
     * Stops a running service once; on a close failure the exception is wrapped in an
     * MFRuntimeException and clearDSState is skipped, so m_ds and m_registry keep their old
     * values.
     */
    private void stopDirectoryService(boolean force)
    {
        if (!m_dsStarted)
        {
            return;
        }
        
        if (m_uniquenessCheckThread != null)
        {
            // The checker's wait catches InterruptedException and loops again, so this only cuts
            // the current wait short.
            m_uniquenessCheckThread.interrupt();
        }
 
        // Cleared before closing, so a second call, for example from destroy after stop, returns
        // at once.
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
    /**
     * DS constants
     */
    private static final String IN_MEMORY_DS_TYPE                           = "MF_DIRECTORY_SERVICE";
    /**
     * Element type of a backup configuration; readConfiguration reads the referenced primary's
     * attributes instead of the backup's own.
     */
    private static final String BACKUP_DS_TYPE                              = "MF_BACKUP_DIRECTORY_SERVICE";
        
    /**
     * The same uniqueness key is used by fault tolerant and non-fault tolerant instances, so
     * either kind answers the other's calls.
     */
    private static final String NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU   = "DIRECTORY SERVICE";
    /**
     * 3000 ms between uniqueness calls, and the pause after answering a conflict before shutdown.
     */
    private static final long   UNIQUENESS_CHECKER_NOTIFICATION_PERIOD      = 3000;
    
    private static final String TCP_PROTOCOL                                = "TCP";
    /**
     * Port used for replication connections that configure none.
     */
    private static final int    DEFAULT_TCP_PORT                            = 22516;
    
    private static final String DEFAULT_HOST_DIRECTORY                      = ".";
    private static final String DEFAULT_DOMAIN_NAME                         = "Domain1";
    
    private static final String VALIDATION_LIBRARY_PATH                     = "/_MFLibrary/validators";
    private static final String DS_HANDLERS_LIBRARY_PATH                    = "/_MFLibrary/ds_handlers";
    
    /**
     * Only whether these properties are set is checked, not their values.
     */
    private static final String BACKUP_SYSTEM_PROPERTY                      = "bradetec.mf.ds.backup";
    private static final String PRIMARY_SYSTEM_PROPERTY                     = "bradetec.mf.ds.primary";
    
    /**
     * Fills the configuration fields and role flags; a backup element is resolved to its primary's
     * attributes, and a mismatch with the boot file properties leads to shutdown with code 4.
     */
    private void readConfiguration(IComponentContext context)
    {
        IElement dsElement                  = context.getConfiguration(true);
        m_id                                = dsElement.getIdentity().getName();
        IAttributeSet dsAttributes          = dsElement.getAttributes();
        
        // Read from the component's own element before the backup redirect below replaces
        // dsAttributes.
        m_hostDir       = (String)dsAttributes.getAttribute("HOST_DIRECTORY");
        
        // Everything read after this comes from the primary's configuration when this is a backup
        // element.
        if(dsElement.getIdentity().getType().equals(BACKUP_DS_TYPE))
        {
            //indicate we're a fault tolerant DS so backup configurations will work.
            m_faultToleranceRole = "BACKUP";
            
            //remap dsAttributes to the primary configuration's attributes.
            IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
            // Thrown out of init, so a backup element without a primary reference does not start.
            if(references == null)
                throw new MFRuntimeException("Backup DS configuration " + m_id + " does not reference a primary configuration");
            
            Reference primaryRef = (Reference)references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            if(primaryRef == null)
                throw new MFRuntimeException("Backup DS configuration " + m_id + " does not reference a primary configuration");
                        
            // Fetched through the context with the same true flag as the component's own
            // configuration.
            IElement primaryEl = context.getConfiguration(primaryRef.getElementName(), true);
            dsAttributes = primaryEl.getAttributes();
        }
        
        // Defaults to "Domain1" when the attribute is absent.
        m_domainName             = (String)dsAttributes.getAttribute("DOMAIN_NAME");
        if(m_domainName == null)
            m_domainName = DEFAULT_DOMAIN_NAME;
        
        // Legacy FILE_SYSTEM_STORAGE set; supplies the deprecated host directory and the
        // encryption password.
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
        // Computed after readReplicationParameters, which may turn an empty role into "PRIMARY".
        m_isNotFaultTolerant    = m_faultToleranceRole.equals("");        
        m_isPrimary             = m_faultToleranceRole.equals("PRIMARY");
        m_isBackup              = m_faultToleranceRole.equals("BACKUP");
        m_partnerRole           = m_isPrimary ? "BACKUP" : "PRIMARY";

        //validate DS configuration matches boot files if the DS is FT.
        if(!m_isNotFaultTolerant)
        {
            // E.g. a BACKUP element with only the primary property set fails the second test below
            // and the message names PRIMARY as the boot file's role.
            boolean bacupAccordingBootFile      = System.getProperty(BACKUP_SYSTEM_PROPERTY) != null;
            boolean primaryAccordingBootFile    = System.getProperty(PRIMARY_SYSTEM_PROPERTY) != null;
                        
            // Neither property means the boot files do not describe a fault tolerant directory
            // service here.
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
    
    
    /**
     * Reads replication parameters with defaults for each missing attribute (30 for ping interval,
     * 0 for failure detection timeout, -1 for replication timeout, false for the flags) and
     * collects replication connections.
     */
    private void readReplicationParameters(IAttributeSet dsAttributes, IComponentContext context)
    {
        IAttributeSet replParams = (IAttributeSet)dsAttributes.getAttribute("REPLICATION_PARAMETERS");        
        
        if (replParams == null)
        {
            // With no parameter set configured, an empty one is created on a throwaway element so
            // each lookup below returns null and takes its default.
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

		Object tmp = null;
		tmp = replParams.getAttribute("RETRY_INTERVAL");
		m_replicationRetryInterval = (tmp == null)      ? IDirectoryServiceConstants.RETRY_INTERVAL_DEFAULT 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("PING_INTERVAL");
		m_replicationPingInterval = (tmp == null)       ? 30 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("FAILURE_DETECTION_TIMEOUT");
		m_replicationFailureDetectionTimeout = (tmp == null) ? 0 :((Integer)tmp).intValue();

		tmp = replParams.getAttribute("MAX_REPLICATION_LOG_SIZE");
		m_maxReplicationLogSize = (tmp == null)             ? IDirectoryServiceConstants.MAX_REPLICATION_LOG_SIZE_DEFAULT 	: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("REPLICATION_TIMEOUT");
		m_replicationTimeout = (tmp == null)                  ? -1 		: ((Integer)tmp).intValue();

		tmp = replParams.getAttribute("DUAL_ACTIVE_RESOLUTION");
		m_dualActiveResolution = (tmp == null)             ? false 	: ((Boolean)tmp).booleanValue();
		
		tmp = replParams.getAttribute("BACKUP_FAILOVER_READ_ONLY");
		m_backupFailoverReadOnly = (tmp == null)           ? false  : ((Boolean)tmp).booleanValue();
		
		// A read-only backup failover forces dual active resolution on, whatever was configured.
		if(m_backupFailoverReadOnly)
		    m_dualActiveResolution = true;                  
		    
		IAttributeSet tmpSet = (IAttributeSet)replParams.getAttribute("SSL_PARAMETERS");
		if (tmpSet != null)
		{
		    // HashMap.clone makes a shallow copy of the SSL attribute map.
		    m_replSSLParams = (HashMap)tmpSet.getAttributes().clone();
		}
		
		
		//check for replication connections
		
		IAttributeSet references = 
			(IAttributeSet)dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
			
		if(references != null)
		{
            Reference replConnectionsRef = (Reference)references.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");

			// A replication connections reference promotes a component without a role to PRIMARY.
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
						// Sized to the number of connections; entries follow the iteration order
						// of the configured map.
						m_replConnections = new HashMap[connCol.size()];
						int replConnIndex = 0;
						while(connIt.hasNext())
						{
							IAttributeSet connectionInfo = (IAttributeSet)connIt.next();
							HashMap connectionMap = new HashMap();
				
	                		// E.g. a connection with only PRIMARY_ADDR set gives PROTOCOL "TCP",
	                		// PRIMARY_ADDR, PRIMARY_PORT 22516, BACKUP_PORT 22516 and WEIGHT 1;
	                		// addresses are added only when present.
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
    	// The name is compared with m_id below to tell this component's own element from others.
    	String elementName = elementChange.getElement().getIdentity().getName();
        if(elementType.equals(BACKUP_DS_TYPE)  || 
    	   elementType.equals(IN_MEMORY_DS_TYPE)       || 
    	   elementType.equals("MF_REPLICATION_CONNECTION") )
        {
        	m_containerImpl.generateDSBootFile(m_id);
        }


        // For an in-memory directory service element, the referenced replication connections
        // element is read through the context; an MFException is logged at level 2 and handling
        // continues.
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
                        getContext().getConfiguration(replRef.getElementName(), true);
                    }
                }
            }
            catch (MFException mfE) 
            {
                logMessage("Unable to check for the existance of a replication connection element while handling element change, trace follows...", mfE, 2);
            }
        }
        
        
        // The rest of the handling runs only on a started and active service; otherwise the change
        // is dropped after the boot file step.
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

        // A change to this component's own element only reloads the trace mask.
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
    

    /**
     * Builds the uniqueness ID, e.g. "<host>|<canonical path of ./Domain1>" for default settings,
     * plus "|PRIMARY" or "|BACKUP" when fault tolerant, then starts a thread that repeats the call
     * until a response arrives.
     */
    private void makeGlobalComponentUniquenessCall()
    {
        String localHost = null;
        try
        {
            localHost = InetAddress.getLocalHost().toString();
        }
        catch(Exception e) 
        {
            // The exception text stands in for the host so the ID can still be built.
            localHost = e.toString();
        }

        // create string in the format is: LOCATION + '|' + DIRECTORY
        StringBuffer sb = new StringBuffer();
        sb.append(localHost).append('|');
        try
        {               
            // Uses the legacy directory when m_hostDir is null; an IOException leaves the
            // directory part empty.
            sb.append(new File((m_hostDir == null) ? m_hostDirDepricated : m_hostDir, m_context.getComponentName().getDomainName()).getCanonicalPath());
        }
        catch(IOException e){}

        // Uniqueness checks for FT Ds include the peer role        
        if(!m_isNotFaultTolerant)
        {
            sb.append('|').append(m_faultToleranceRole);
        }
        
        m_uniqunessCallID = sb.toString();
        
        // Repeats the call every 3 seconds until uniquenessCheck sets m_uniquenessCallReceived; a
        // fault tolerant instance also makes the call with its role. A failing call ends the
        // thread with an MFRuntimeException.
        m_uniquenessCheckThread = new Thread("DIRECTORY SERVICE - Uniqueness Checker")
        {
            @Override
            public void run()
            {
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
                            // Waits at most UNIQUENESS_CHECKER_NOTIFICATION_PERIOD;
                            // uniquenessCheck notifies this monitor to end the wait early.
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



    /**
     * Receives a response to this instance's uniqueness call and decides whether the responder
     * conflicts with it.
     */
    @Override
    public void uniquenessCheck(String containerID, String responderID)
    {
        /*
         * A response stops the uniqueness checker thread. If the responder conflicts with
         * this Directory Service, the call is answered once and this container is shut down.
         */
        String thisContainerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
               
        // Set and notified under the lock so the checker thread, waiting on the same monitor,
        // stops right away.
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
        // Fault tolerant IDs carry a role and have three "|" separated tokens, e.g.
        // "host|dir|BACKUP"; non-fault tolerant IDs have two.
        boolean isFaultTolerantResponder = st.countTokens() == 3;

        StringBuffer errorMessage = new StringBuffer();

        if(m_isNotFaultTolerant)
        { 
            // A non-fault tolerant instance conflicts with any fault tolerant responder, and with
            // another non-fault tolerant one only in a different container.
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
                // A fault tolerant responder in the same container is accepted; in another
                // container it conflicts only when it has the same role.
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
                // Answers once with this instance's own call so the other side sees the conflict
                // too, then waits one period before shutting down with code 5.
                m_frameworkContext.makeGlobalComponentUniquenessCall(NON_FAULT_TOLERANT_DS_UNIQUENESS_CHCEK_IU, m_uniqunessCallID);
                m_responseSent = true;
                
                Thread.sleep(UNIQUENESS_CHECKER_NOTIFICATION_PERIOD);
            }
            catch(Exception e)
            {
                throw createMFRuntimeException(e);
            }

            // E.g. "Domain has two BACKUP Directory Service instances (this container will be
            // shutdown ...):" followed by both container names on their own lines.
            errorMessage.append(" (this container will be shutdown to allow configuration resolution):");
            errorMessage.append(IContainer.NEWLINE).append(IContainer.NEWLINE).append('\t');
            errorMessage.append("One is in container      : ").append(thisContainerName);        
            errorMessage.append(IContainer.NEWLINE).append('\t');
            errorMessage.append("The other is in container: ").append(containerID);        
            errorMessage.append(IContainer.NEWLINE);
                    
            shutdown(errorMessage.toString(), new Integer(5));
        }
    }


    /**
     * Convenience form without a Throwable.
     */
    public void shutdown(String errorMessage, Integer exitCode)
    {
        shutdown(errorMessage, null, exitCode);
    }

    /**
     * Logs at level 1 only when a message and a context exist, then asks the container to exit;
     * once the container is closing, further calls return without logging.
     */
    public void shutdown(String errorMessage, Throwable e, Integer exitCode)
    {
        synchronized(m_shutdownLock)
        {
            if(m_container.isClosing())
            {
                return;
            }
            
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
            // A global announcement targets every container configured under "/containers", named
            // "<domain>.<CONTAINER_NAME>", e.g. "Domain1.container1".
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
                subscribers = (String[])containers.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
            }
            catch(MFException e)
            {
                // A failed listing requests shutdown with code 4.
                shutdown(e.getMessage(), new Integer(4));
            }
        }
        
        // If not a global announcement, we notify the subscribers of the
        // directory service collections
        else
        {
            try
            {
                // Otherwise only the containers recorded as collection subscribers are told.
                subscribers = ((IPersistSubscribers)m_ds).getCollectionSubscribers();                
            }
            catch (DirectoryServiceException e)
            {
                shutdown(e.getMessage(), new Integer(4));
            }
        }
        
        // Final copy so the runnable below can capture it.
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
                if(m_container.isClosing()) return;

                // The debug flag decides whether failed sends are logged.
                boolean debugNotifications = (m_traceMask & TRACE_NOTIFICATIONS) > 0;

                // for each subscriber send the startup element
                sendChangedElement(m_dsStartupElement, finalContainers, isRestart, debugNotifications);
            }
        };
        
        // Scheduled for now on the framework scheduler, so the caller does not wait for the
        // container to boot.
        m_frameworkContext.scheduleTask(announcer, new Date(System.currentTimeMillis()));
    }
    

    /**
     * Waits until the container has booted or is closing.
     */
    private void waitForContainerBoot()
    {
        // Waits on the container's monitor in one-second steps, rechecking boot and closing; an
        // interrupt ends the wait and the caller continues.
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
            // Each library path is fetched separately from the authentication domains, so a
            // failure here does not stop the domain subscriptions below.
            m_context.getConfigurations(VALIDATION_LIBRARY_PATH, true);
            m_context.getConfigurations(DS_HANDLERS_LIBRARY_PATH, true);
        }
        catch (Exception e)
        {
            m_context.logMessage(e.toString() + ":  Configuration validation will not be performed.", 3);
        }

        try
        {
            // One true accept flag per external domain descriptor, in the same order as the
            // descriptors.
            String[] descriptors = m_ds.getExternalDomainsDescriptors();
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
            // Suspended containers are skipped, with a trace under mask 256 naming the container
            // and element.
            if(m_ds.areNotificationsSuspended(target))
            {
                trace(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + element.getIdentity().getName() + "\" modification");
            }
            else
            {
            	// The target is a container's canonical name; the call goes to the AGENT component
            	// of that container in the same domain.
            	CanonicalName cName = new CanonicalName(target);
                CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName(), 
                    													   cName.getContainerName(), 
                    													   "AGENT");
            	
				// false and 0L make this a one-shot non-reliable call with no timeout, as in the
				// leaseLock replication.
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
            // Send failures never propagate; they are logged at level 7 only when doDebug is true.
            if(doDebug)
            {
                m_context.logMessage("Failed to send configuration change to container " + target + ", trace follows...", t, 7);
            }
        }
    }
 
    /**
     * Sends change notifications for the underlying array of elements to the target canonicalName.
     * If notifications are suspended for the target, this method will do nothing.
     * @param elements the elements whose configuration trees have changed
     * @param target the canonicalName of the container to whom the change notificaiton should be sent
     */
    public void sendChangedElements(final IBasicElement[] elements, String target, boolean tellThisContainerDSstarted, boolean doDebug) {
        // Batch form; the whole array goes in one receiveChangedElements call, or not at all when
        // the target is suspended.
        try {
            if (m_ds.areNotificationsSuspended(target)) {
                if ((m_traceMask & TRACE_NOTIFICATIONS) > 0) {
                    for (int i = 0; i < elements.length; i++) {
                        trace(256, "Notifications suspended for \"" + target + "\"; will not notify it about \"" + elements[i].getIdentity().getName() + "\" modification");
                    }
                }
                return;
            }
            CanonicalName cName = new CanonicalName(target);
            CanonicalName remoteAgentName = new CanonicalName(cName.getDomainName() ,cName.getContainerName(), "AGENT");

            // The declared signature is IBasicElement[] whatever the array's runtime type.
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
	// Unlike the IBasicElement[] form, the signature string uses the runtime class of the array
	// passed in.
	try {
    	    if (m_ds.areNotificationsSuspended(target)) {
    		if ((m_traceMask & TRACE_NOTIFICATIONS) > 0) {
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
        // Sends to each target in turn on a single scheduled task; an exception stops the
        // remaining targets for this call without being reported.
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
	// Only validateStarted: a started standby can still answer this.
	validateStarted();

	return m_ds.getDomain();
    }

    public HashMap getStorageToLogicalMap() throws MFException {
	validateStarted();

	HashMap map = m_ds.getStorageToLogicalMap();
	// The root check runs after the map was fetched, so a denial discards a result that was
	// already computed.
	configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
	return map;
    }

    /**
     * Records a subscription for every requested name before the query runs and applies no
     * permission check.
     */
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

    /**
     * Returns the container configuration at a logical path after a read check; when none exists
     * it creates it with optional activation daemon and host manager, fills it from the default
     * parameter tables, saves it and reads it back.
     */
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
			// Base names of the optional paths, e.g. "/Containers/AD1" gives "AD1"; a parse
			// failure leaves the name null.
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
                    // Permission denials pass through unchanged; other MFExceptions are rethrown
                    // and anything else is wrapped with its text.
                    throw denied;
                }
		catch (Exception e) {
                        if (e instanceof MFException) {
                            throw (MFException)e;
                        } else {
                            throw new MFException(e.toString());		    		
                        }
		}	
		// Read back by logical name so the returned element includes the changes just saved.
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

    /**
     * Has no started or active validation; a NullPointerException prints its inputs to standard
     * output and is rethrown.
     */
    public IDirElement[] getElementIfUpdated(Long callerBackupVersion, String elementName, IElementIdentity id) throws MFException {
        trace(128, "getElementIfUpdated");
        try {
            IDirElement[] eArray = m_ds.getElementIfUpdated(callerBackupVersion, elementName, id);
            String logicalName = m_ds.storageToLogical(elementName);
            // The read check runs after the fetch; without a logical name the root is checked with
            // the storage name.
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

    /**
     * Without a subscriber, returns only the non-null elements the caller may read; with a
     * subscriber it checks nothing and records subscriptions, relying on elements[i] matching
     * logicalNames[i].
     */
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
            // E.g. three names where one is missing and one is denied give an array of one
            // element.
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

    /**
     * Called only for the subscription side effect; the element found is discarded.
     */
    public void registerInterestInChanges(String subscriber, String logicalName) throws MFException {
	trace(128, subscriber + ": registerInterestInChanges" + " for " + logicalName);
	getElementByLogicalNameInternal(subscriber, logicalName);
    }

    /**
     * Returns null for an unknown logical name without recording anything; otherwise the
     * subscription is keyed by the archive name when the element has one, else by the requested
     * logical name.
     */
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

    /**
     * The read check uses the blob's element storage name as the original path.
     */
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

	// Handler paths are served directly, with no subscription and no permission check.
	if (m_ds.isHandlerPath(logicalName)) {
	    return m_ds.getBlobByLogicalName(logicalName);
	}
	else {
    	    IElement element = getElementByLogicalNameInternal(subscriber, logicalName);
    	    if (element == null){
        		return null;
    	    }
    	    String archiveName = getArchiveName(element);
    	    // The two-argument getBlob applies the read permission check on the element.
    	    IBlob blob = getBlob(element.getIdentity().getName(), Boolean.FALSE);	    
    	    element = blob.getElement();
            if (archiveName != null) {
                try {
                    // Copies the archive name onto the returned blob's element, which must be an
                    // Element for the cast.
                    Blob.markBlobState((Element)element, archiveName, "ARCHIVE_NAME");
                }
                catch (Exception e) {
                    throw new MFException(e.toString());
                }
            }

    	    return blob;
    	}
    }

    /**
     * Records the subscription and returns the element without a permission check.
     */
    public IDirElement getElement(String subscriber, String elementName) throws MFException {
    	trace(128, subscriber + ": getElement - " + elementName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, elementName);
    	return m_ds.getElement(elementName, false);
    }

    /**
     * Reads first, then checks permission on the logical name, or on the root when there is none.
     */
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
    
    /**
     * The check runs on the given logical path, with the storage name as the original path.
     */
    public String logicalToStorage(String path) throws MFException {
        validateStarted();
        validateActive();
        String storage = m_ds.logicalToStorage(path);
        
        configurePermissionReadCheck(path, storage, true);
        return storage;
    }
    
    /**
     * The check runs on the parent folder with a trailing separator, e.g. "/a/b/elem" checks
     * "/a/b/"; a root parent "/" stays as is.
     */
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
    
    /**
     * Same checks as the two-argument form, with the subclassing delta flag passed on.
     */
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

	// A denied element is dropped from the result; any other failure ends the call.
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

    /**
     * Records the subscription and returns the blob from offset 0 without a permission check.
     */
    public IBlob getBlob(String subscriber, String elementName) throws MFException {
    	trace(128, subscriber + ": getBlob - " + elementName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, elementName);
    	return m_ds.getBlob(elementName, false);
    }

    /**
     * Reads the whole blob, wrapping non-MFException failures, then applies the same read check as
     * getBlob.
     */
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
	// Offset 0 reads the blob from its start.
	return getBlob(elementName, forUpdate, new Integer(0));
    }

    public IBlob getBlob(String elementName, Boolean forUpdate, Integer offset) throws MFException {
	validateStarted();
	validateActive();
	
	IBlob blob = null;
	try {
	    // MFExceptions pass through; any other exception is wrapped with its text.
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

    /**
     * Returns the identity after a read check on its logical parent folder, or on the root when
     * there is no logical name.
     */
    public IIdentity getIdentity(String name) throws MFException {
	validateStarted();
	validateActive();
	IIdentity id = m_ds.getIdentity(name);
	String logicalName = null;

	// A DirectoryServiceException here is treated as having no logical name.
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

    /**
     * Returns the directory's elements, leaving out those the caller may not read.
     */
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
        // getAllElements repeats the validation and does the pruning; only readable elements get
        // zipped.
        IDirElement[] prunedElements = getAllElements(dirName, forUpdate);

        try {
            return ZipUtils.asZippedBytes(prunedElements);
        } catch (IOException e) {
            DirectoryServiceException dsException = new DirectoryServiceException("Failed to compress elements in " + dirName);
            throw dsException;
        }
    }

    /**
     * Records a subscription on the directory and returns all its elements without permission
     * checks.
     */
    public IDirElement[] getAllElements(String subscriber, String dirName) throws MFException {
	trace(128, subscriber + ": getAllElements - " + dirName);
	validateStarted();
	validateActive();
	m_registry.subscribe(subscriber, dirName);
    	return m_ds.getAllElements(dirName, false);
    }
		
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
			// E.g. a replicated duration of -30 becomes 30 here and skips validateActive, so a
			// standby accepts it.
			leaseDuration = new Integer(0-leaseDuration.intValue());
		}
		else
		{
			validateActive();
		}

		// Seconds to milliseconds: 30 becomes 30000.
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
				// The partner receives the duration negated, e.g. -30, which takes the negative
				// path above.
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
    
    /**
     * Records the caller's first four version numbers for compatibility decisions before answering
     * "PONG".
     */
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
        // A null caller backup version counts as 0.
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

        // With null deletedConfs, the element identities are not subscribed either.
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
    
    /**
     * Filters by read permission only when checkPermissions allows it; otherwise returns the full
     * listing unchanged.
     */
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
				// Only element identities get logical names; directory entries are checked on the
				// root without one.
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
						// A root parent is checked as "/", any other parent with a trailing
						// separator, e.g. "/a" becomes "/a/".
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
        // A single root check stands for all the listed directories.
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, dirName, false);
        return ids;
    }
    
    /**
     * Unlike listAll, this prunes whatever checkPermissions would say.
     */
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
            // Detaching a blob needs delete rights, not write rights.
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

    /**
     * Needs write rights on the element and, when it has one, on its super element; the element is
     * read before the checks.
     */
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

    /**
     * The write check is on the root, with the folder name only as the original path.
     */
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
    
    /**
     * No permission check is applied here.
     */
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

    /**
     * Every write and delete is checked before the single m_ds.setElements call, so one denial
     * aborts the whole batch before anything is written; null entries and null arrays are skipped.
     */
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

    /**
     * Needs read rights on the source and write rights on the root for the new name.
     */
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

    /**
     * When the source has no logical name, the root is checked for read with no original path.
     */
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

    /**
     * Fetches the view, then checks read rights on the root.
     */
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
    
    /**
     * The element is exported before the read check, so a denial discards the produced XML.
     */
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

    /**
     * No permission check; the whole directory is returned as one string.
     */
    public String exportDirectoryToXML(String dirName) throws MFException {
        validateStarted();
        validateActive();
        return m_ds.exportDirectoryToXML(dirName);
    }

    /**
     * Writes the dump through m_ds with no permission check.
     */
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

    /**
     * Returns the directory service backup timestamp; the names are traced under mask 1024 only
     * when bit 1 is set.
     */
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

    
    /**
     * Records the caller's version; for a suspended subscriber, a different major, minor or point
     * version returns {null, null, null} and leaves it suspended, while a matching one resumes it.
     * Otherwise returns the two cache arrays and the logical name corrections.
     */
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
        
        // getCacheElements does the started and active validation that this method skips until
        // here.
        IDirElement[][] cacheElements = getCacheElements(subscriber,callerBackupVersion, identities, deletedConfs, dirNames);
        HashMap corrections = null;
        
        // Corrections stay null when the caller sent no logical name map.
        if (logicalNameMap != null) {
            corrections = m_ds.getUpdatedLogicalNames(logicalNameMap);
        }
        
        return new Object[]{cacheElements[0], cacheElements[1], corrections};
        
    }
    /**
     * Subscribes to each identity's name and to each key of deletedConfs.
     */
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
        // Fixed value 4, independent of the release version string.
        return new Integer(4);
	}

    public String getDirectoryServiceReleaseVersion() {
        // No validation; before start m_ds is null.
        return m_ds.getDirectoryServiceReleaseVersion();
    } 

	
   	/**
     * Release a lock previously acquired using <code>acquireLock</code>
     * passing the lock name and the key used as acquireLock parameters. 
     * 
	 * @param lockName the name of the lock
	 * @param key the key that was used to acquire the lock
     * @throws MFException thrown if the lock could not be released
     */
  	public void releaseLock(String lockName, String key) throws MFException {
  	    // Only validateStarted: a standby may release locks.
  	    validateStarted(); 
	    m_lockManager.releaseLock(lockName, key);
  	}

    /**
     * Loads a class from a ";" separated class path, e.g. "a.jar;b.jar" gives two URLs, through a
     * delegating loader whose parent is m_sharedLoader.
     */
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
		// false leaves the class uninitialized until it is first used.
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
        // Messages are dropped while the context is null, before init.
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
        // Logged at level 7 when any bit of mask is set in the current trace mask.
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
        // m_state 3 is the only state accepted as started.
        if ( this.m_state != 3 )
            throw new DSNotStartedException("The Directory Service is not started.");
    }
    
    private void validateActive() 
    {
        // A non-fault tolerant component is always active; a fault tolerant one only in state 2,
        // otherwise the message reads e.g. "[BACKUP] Directory Service not active".
        if (m_isNotFaultTolerant || m_faultToleranceStateManager.getState(null) == 2) 
            return; 
        throw new MFServiceNotActiveException('[' + this.m_faultToleranceRole + "] Directory Service not active"); 
    }
    
    private MFRuntimeException createMFRuntimeException(Exception e)
    {
        // Keeps the original exception as the linked exception and its text as the message.
        MFRuntimeException mfe = new MFRuntimeException(e.toString());
        mfe.setLinkedException(e);
        return mfe;
    }

  	// Listener for directory element changes; relays the modifications
    // to their subscribers.
    private class DSListener implements IArrayElementNotificationListener
    {
        /**
         * Maps each subscriber to its SenderManager; all access is synchronized on this map.
         */
        private 
        HashMap queuedChangeSenders = new HashMap(); 
        
    	/**
    	 * Basic elements skip the directory pass and go straight to per-element batching.
    	 */
    	public void elementsChanged(IBasicElement[] elements)
    	{   		
    		elementsChanged(elements, null);
    	}
    	
        public void elementsChanged(IDirElement[] elements)
        {   		
        	// Directory subscribers get the whole array first; the returned map keeps them from
        	// being notified again per element.
        	HashMap handledDirSubscribers = internalElementsChanged(elements);
    		elementsChanged(elements, handledDirSubscribers);            
        }

        private HashMap internalElementsChanged(
        	final IDirElement[] elements)
        {
        	// Returns null for an empty or null array, which makes the later per-element call
        	// return at once.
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

            // Captured for the runnables, which may run after the mask changes.
            final boolean debugNotifications = (m_traceMask & TRACE_NOTIFICATIONS) > 0; 
            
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
                
                // Final copy per iteration so each runnable sends to its own subscriber.
                final String subscriber = dirSubscribers[i];
                Runnable changeSender = new Runnable() 
                {
					public void run() 
					{ 	                    
	                    sendChangedElements(elements, subscriber, debugNotifications);						
					}                	
                };
                
                // Queued per subscriber so sends to the same container go out in order.
                queueChangeSender(subscriber, changeSender);
            }  
            
            return handledDirSubscribers;
        }
        
        /**
         * Sends the JMX change notification, then groups elements by subscriber and queues
         * batches; when handledDirSubscribers is non-null all elements must share one parent
         * folder.
         */
        private 
        void elementsChanged(final IBasicElement[] elements, HashMap handledDirSubscribers) 
        {
        	if (elements == null || elements.length == 0) 
        	{
        		return;
        	}
        	
            final boolean debugNotifications = (m_traceMask & TRACE_NOTIFICATIONS) > 0; 
            // The JMX notification covers every element, regardless of subscribers.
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
                	// E.g. elements under "/a" and "/b" in one array notification are rejected
                	// after logging at level 1.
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
	                // Folder subscribers are added per element only when the directory pass did
	                // not run.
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

			// Splits each subscriber's elements into batches of about 1 MiB: with five elements
			// estimated at 400 KB each, the first three exceed 1,048,576 and go as one batch, the
			// last two as another.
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
				
				// The size estimate comes from SizedArrayList.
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
                		// An envelope carrying "DRE" pulls the next element into the same batch,
                		// so the two are never sent apart.
                		if (((IEnvelope)updatedElements[i]).getProperty("DRE") != null) 
                		{
                			if (i + 1 < updatedElements.length) 
                			{
                				updateList.add(updatedElements[++i]);
                			}
                		}
                	}
                
                	// Keeps filling while elements remain and the estimate is at most 1,048,576
                	// bytes.
                	if (i + 1 < updatedElements.length 
                		&& updateList.getEstimatedContentSize() <= 1048576)
					{
                		continue;
                	}
                
                	// The runnable keeps this batch; a fresh list is started afterwards when
                	// elements remain.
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

                	// No new list after the last element, as the loop ends.
                	if (i + 1 < updatedElements.length) 
                	{
                		updateList = new SizedArrayList();
                	}
                }
            }
        }
		
		/**
		 * A malformed name throws an Error rather than a checked exception.
		 */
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
		
		/**
		 * The first sender for a subscriber creates and schedules a manager; later ones join its
		 * queue while it drains.
		 */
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

        /**
         * Runs one subscriber's senders one by one, outside the lock.
         */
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
                        // Removing itself under the same lock as queueChangeSender means a new
                        // sender either lands in this queue before the empty check or creates a
                        // new manager.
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

        /**
         * Sends a "Change" notification with the elements; when the file-system interface is in
         * use, also an "FSChange" one with the elements translated to logical names.
         */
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

    // Sends the serialized rename notifications to every interested container.
    private void sendLogicalRenamings(ArrayList notifications, String[] interestedContainers)
    {
        // No interested container means no element is built and nothing is sent.
        if (interestedContainers.length == 0)
            return;

        // Storage name "/_MFSystem/dsRenaming"; the rename list travels in its "notifications"
        // bytes attribute.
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
            // Sent synchronously, one container at a time, with failures logged only when
            // notification tracing is on.
            sendChangedElement(notificationElement, interestedContainers[i], false,(m_traceMask & TRACE_NOTIFICATIONS) > 0);
        }
    }
    
    /**
     * Applies deletes and renames to the subscription registry and returns the union of containers
     * registered under renamed paths.
     */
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
        // Defining meta-attributes needs write rights on the root.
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

        // The read check on the root runs after the names were fetched.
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

  		// A new SharedPermissionChecks is built per call over the context and m_ds.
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
	  		
  		(new SharedPermissionChecks(getContext(), m_ds)).renameCheck(oldPath, newPath);

  		// The same rename check as rename, followed by the folder-specific rename.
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
		
		// Unboxing means a null existingOk throws before the folder is created.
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
		    // The file-system helper here is used only for path and permission checks; the copy
		    // itself goes through m_ds.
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
		    // Null when the destination is the root, which has no parent; e.g. "/b/c" gives "/b".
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
                    // Folders get a trailing separator so they are checked as folders, e.g.
                    // "/a/sub" becomes "/a/sub/".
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

        // Lists first and checks the folder afterwards.
        HashMap[] folders = m_ds.listFolders(folderPath);

        String folderPathChecking = folderPath;
        if (!folderPathChecking.endsWith(MF_DIR_SEPARATOR_STRING))
        {
            folderPathChecking += MF_DIR_SEPARATOR_STRING;
        }
        
        configurePermissionReadCheck(folderPathChecking, null, true);

        return folders;
    }
	
	// ******** FOLDER METHODS *********************
	
	public HashMap[] listAllFolders()
		throws MFException
	{
		// Keeps the root and each folder whose parent is readable, e.g. "/a/b" needs "/a/" and
		// "/a" needs "/".
		validateStarted();
		validateActive();
		HashMap[] allFolders = m_ds.listAllFolders();

		// now test if the user has access to the folder

		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < allFolders.length; i++) {
			HashMap folder = allFolders[i];
			String folderName = (String)folder.get("_FOLDER_NAME");
			if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
				prunedList.add(folder);
				continue;
			}
			EntityName folderEName = null;
			try {
				folderEName = new EntityName(folderName);
			} catch (Exception e) {
				throw new DirectoryServiceException("Unable to check permissions for " + folderName);
			}
			String parentFolder = folderEName.getParent();
			try {
				if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
					configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);
				} else {
					configurePermissionReadCheck(parentFolder + MF_DIR_SEPARATOR_STRING, null, true);
				}
				prunedList.add(folder);
			} catch (ConfigurePermissionDeniedException ce) {
				// ignore this exception and drop folder
			}
		}
		HashMap[] prunedFolders = new HashMap[prunedList.size()];
		prunedList.toArray(prunedFolders);
		return prunedFolders;
	}

	
	public HashMap[] listFSAll(String path) 
		throws MFException
	{
		// Includes folders and applies no extension filter.
		return listFSAll(path, Boolean.valueOf(true), null);
	}	

	public HashMap[] listFSAll(String path, Boolean getFolders, String extension )
		throws MFException
	{
		validateStarted();
		validateActive();
		// Lists first, then checks read rights on the folder with a trailing separator.
		HashMap[] all = m_ds.listFSAll( path, getFolders.booleanValue(), extension );
		
		String checkFolderName = path;
		if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		return all;
	}

	/**
	 * Depth-first listing; a denied top folder yields an empty list, and each recursive call
	 * applies the same check to its subfolder.
	 */
	public ArrayList<HashMap> recursiveList( String path, Boolean getFolders, Boolean getElements, String extension )
			throws MFException
	{
		validateStarted();
		validateActive();
		ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();

		try {
			String checkFolderName = path;
			if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
				checkFolderName += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(checkFolderName, null, true);
		} catch (ConfigurePermissionDeniedException cpde) {
			//If top level folder is access denied, return empty
			return recursiveResult;
		}

		// check to make sure that the path is a folder
		HashMap pathAttributes = getMetaAttributes(path);
		// getMetaAttributes applies its own read check; a path without _FOLDER_NAME is rejected as
		// not a folder.
		if (pathAttributes.get("_FOLDER_NAME") == null) {
			throw new MFException(path + " is not a folder name");
		}
		ArrayList<HashMap> localResult = m_ds.listFSAll(path, true, true, extension);

		Iterator<HashMap> iter = localResult.iterator();
		while (iter.hasNext()) {
			HashMap childMap = iter.next();
			String folderName = (String)childMap.get("_FOLDER_NAME");
			IElementIdentity elementID = (IElementIdentity)childMap.get("_ELEMENT_IDENTITY");
			if (folderName != null) {
				boolean isRealFolder = isRealFolder(childMap);

				// The Boolean flags are unboxed here, so null flags throw a NullPointerException.
				if (getFolders && isRealFolder) {
					recursiveResult.add(childMap);
				}
				// Only real folders are descended into, whether or not folders are being returned.
				if (isRealFolder) {
					recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
				}
			} else {
				if (getElements) {
					recursiveResult.add(childMap);
				}
			}
		}
		return recursiveResult;
	}

	// a folder that also carries a TYPE meta attribute is not a real folder
	private boolean isRealFolder(Map map)
	{
		// Any failure to split the attributes counts as not a real folder, so the entry is neither
		// returned nor descended into.
		try {
			Map res = Util.splitToolMetaAttributes(map);
			if (res.containsKey("_FOLDER_NAME")
					&& res.containsKey("TYPE")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public HashMap[] listFSElements(String folderPath) 
		throws MFException
	{
		validateStarted();
		validateActive();
		// Lists first, then checks read rights on the folder.
		HashMap[] elements = m_ds.listFSElements(folderPath);
		
		String checkFolderName = folderPath;
		if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		return elements;
	}

	/**
     * Set attributes for an element or folder.
     */
	public void setMetaAttributes(String path, HashMap attributes)
		throws MFException
	{
		validateStarted();
		validateActive();
		// The shared meta-attribute check runs before the change.
		new SharedPermissionChecks(getContext(), m_ds).setMetaAttributesCheck(path);
		m_ds.setMetaAttributes(path, attributes);
	}
	
	/**
	 * Returns null with no check when the path does not exist; folders are checked with a trailing
	 * separator, e.g. "/a" becomes "/a/".
	 */
	public HashMap getMetaAttributes(String path)
		throws MFException
	{
		validateStarted();
		validateActive();
		HashMap attrs = m_ds.getMetaAttributes(path);
		if (attrs != null) {
			// if the path is a folder, then make sure it ends with separator
			String checkName;
			if (attrs.get("_FOLDER_NAME") != null && !path.endsWith(MF_DIR_SEPARATOR_STRING)) { 
				checkName = path + MF_DIR_SEPARATOR_STRING;
			} else {
				checkName = path;
			}
			configurePermissionReadCheck(checkName, null, true);
		} 
		return attrs;
	}
	
    public void setStorageHint(String elementType, String directoryPath )
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		// The element type and directory are passed through as given.
		m_ds.setStorageHint(elementType, directoryPath);
    }

    public void setStorageHint(String elementType, String suffix, String directoryPath)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setStorageHint(elementType, suffix, directoryPath);
    }

    public void setComplexStorageHint(String elementType, String directoryPath)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setComplexStorageHint(elementType, directoryPath);
    }

    public void setBackReferenceTypes(String[] types)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		// Changing back-reference types needs both write and delete rights on the root.
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setBackReferenceTypes(types);
    }

	// ********** ELEMENT METHODS *****************************************
	
	public IDirElement[] getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta )
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				// File-system element names are logical paths, so the name itself is the checked
				// path.
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;

	}

	public QueryBatch getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta, QueryBatch qb )
		throws MFException
	{
		validateStarted();
		validateActive();
		// Only the elements of the batch m_ds returns are pruned.
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue(), qb).getElements();
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		// The new batch carries the pruned elements and the caller's batch.
		return new QueryBatch(prunedElements, qb);		
	}

	public IDirElement[] getFSElements( Query query, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue()) ;
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;
	}
	
	public IDirElement getFSElement( String elementPath, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement el = m_ds.getFSElement(elementPath, forUpdate.booleanValue());
		// The check runs after the fetch; a denial discards the element.
		configurePermissionReadCheck(elementPath, null, true);
		return el;
	}

	public IDirElement[] getFSElements( String folderPath, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement[] elements = m_ds.getFSElements(folderPath, forUpdate.booleanValue());
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;
	}

	public IDirElement getFSElement( String elementPath, Boolean forUpdate, Boolean getSubclassingDelta )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement el = m_ds.getFSElement(elementPath, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
		configurePermissionReadCheck(elementPath, null, true);
		return el;
	}
	
	public IElementIdentity getFSIdentity(String elementPath)
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IElementIdentity id = m_ds.getFSIdentity(elementPath);
		// The check runs on the parent folder with a trailing separator; a parse failure becomes a
		// DirectoryServiceException.
		try {
			EntityName eName = new EntityName(elementPath);
			String parent = eName.getParent();
			if (! parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
				parent += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(parent, null, true);
			return id;
		} catch (ConfigException configE) {
			throw new DirectoryServiceException("Unable to check permissions in getFSIdentity for " + elementPath);
		}
	}

	public IElementIdentity deleteFSElement( String elementPath )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// The shared delete check runs before the delete; m_ds returns the deleted element's
		// identity.
		new SharedPermissionChecks(getContext(), m_ds).deleteFSElementCheck(elementPath);
		return m_ds.deleteFSElement(elementPath);
	}

	public INextVersionToken createFSElement( IDirElement element )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// Wraps the single element in an array for the shared create check.
		new SharedPermissionChecks(getContext(), m_ds).createFSElementsCheck(new IDirElement[]{element});
		return m_ds.createFSElement(element);
	}

	public INextVersionToken updateFSElement( IDeltaDirElement element )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).updateFSElementCheck(element.getIdentity().getName());
		return m_ds.updateFSElement(element );
	}

	public IDirElement cloneFSBlob( String elementPath, String newElementPath )
		throws MFException
	{
		validateStarted();
		validateActive();
		// Read rights on the source path and write rights on the new path's parent folder.
		configurePermissionReadCheck(elementPath, elementPath, true);
		EntityName newEName = null;
		try {
			newEName = new EntityName(newElementPath);
		} catch (Exception e) {
			throw new DirectoryServiceException("Unable to check permissions while cloning " + elementPath + e.toString());
		}
		String parentFolder = newEName.getParent();
		if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
			configurePermissionWriteCheck(parentFolder, null, true);
		} else {
			// E.g. new path "/a/b/x" checks "/a/b/"; a root parent is checked as "/".
			configurePermissionWriteCheck(parentFolder + '/', null, true);
		}
		return m_ds.cloneFSBlob(elementPath, newElementPath);
	}

	public IDirElement cloneFSElement( String elementPath, String newElementPath )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// The shared clone check receives both source and target paths.
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(elementPath, newElementPath);
		return m_ds.cloneFSElement(elementPath, newElementPath);
	}
	
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath)
		throws MFException
	{
		validateStarted();
		validateActive();
		// The delta's identity name stands for the source path.
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.cloneFSElement(delta, newElementPath);
	}

	public IDirElement cloneFSElement( String elementPath, String newElementPath, Boolean createTemplate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(elementPath, newElementPath);
		return m_ds.cloneFSElement(elementPath, newElementPath, createTemplate.booleanValue());
	}
	
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath, Boolean createTemplate)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.cloneFSElement(delta, newElementPath, createTemplate.booleanValue());
	}

	public void attachFSBlob( IBasicElement element, byte[] bytes ) 
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// The shared check runs on the element's identity name.
		new SharedPermissionChecks(getContext(), m_ds).attachFSBlobCheck(element.getIdentity().getName());
		m_ds.attachFSBlob(element, bytes);
	}

	public void appendFSBlob( IBasicElement element, byte[] bytes, Integer offset, Boolean last ) 
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).appendFSBlobCheck(element.getIdentity().getName());
		m_ds.appendFSBlob(element, bytes, offset, last);
	}

	public IBlob getFSBlob( String elementPath, Boolean forUpdate )
		throws MFException
	{
		// Offset 0 reads from the start.
		return getFSBlob(elementPath, forUpdate, new Integer(0));
	}

	public IBlob getFSBlob( String elementPath, Boolean forUpdate, Integer offset )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IBlob blob = null;
		try {
			// MFExceptions pass through, others are wrapped with their text; read rights are
			// checked after the fetch.
			blob = m_ds.getFSBlob(elementPath, forUpdate.booleanValue(), offset.intValue());
		} catch (MFException mfE) {
			throw mfE;
		} catch (Exception e) {
			throw new MFException(e.toString());
		}
		configurePermissionReadCheck(elementPath, null, true);
		return blob;
	}
	
    /**
     * Names failing the check for any reason are silently left out; m_ds receives only the
     * remaining ones.
     */
    public IBlob getFiles(String[] fileNames)
    	throws DirectoryServiceException
    {
		validateStarted();
		validateActive(); 
		ArrayList filtered = new ArrayList();
		for (int i = 0; i < fileNames.length; i++) {
			try {
				configurePermissionReadCheck(fileNames[i], fileNames[i], true);
				filtered.add(fileNames[i]);
			} catch (Exception ce) {
				// do nothing
			}
		}
		String[] filteredArray = new String[filtered.size()];
		filtered.toArray(filteredArray);
		return m_ds.getFiles(filteredArray);
    }

    public IBlob getFiles(String folder, Boolean recursive, String extension)
    	throws MFException
    {
		validateStarted();
		validateActive(); 
		ArrayList<HashMap> filesToGet = new ArrayList<HashMap>();
		// Unboxing means a null recursive flag throws here.
		if (! recursive) {
			try {
				String checkFolderName = folder;
				if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
					checkFolderName += MF_DIR_SEPARATOR_STRING;
				}
				configurePermissionReadCheck(checkFolderName, null, true);
			} catch (ConfigurePermissionDeniedException cpde) {
				// A denied folder yields the blob for an empty list of names.
				return getFiles(new String[0]);
			}

			// check to make sure that the folder is a folder
			HashMap folderAttributes = getMetaAttributes(folder);
			if (folderAttributes.get("_FOLDER_NAME") == null) {
				throw new MFException(folder + " is not a folder name");
			}
			// Lists elements only, no folders, filtered by extension.
			filesToGet = m_ds.listFSAll(folder, false, true, extension);
		} else {
		    // recursiveList with getFolders false returns only elements.
		    filesToGet = recursiveList( folder, false, true, extension ); //true=files
		}
		
		String[] filteredArray = new String[filesToGet.size()];
		int arrayIndex = 0;
		Iterator<HashMap> iter = filesToGet.iterator();
		while (iter.hasNext()) {
			HashMap map = iter.next();
			// Each entry's _ELEMENT_IDENTITY name becomes a file name passed to
			// getFiles(String[]), which checks each one again.
			filteredArray[arrayIndex++] = ((IElementIdentity)map.get("_ELEMENT_IDENTITY")).getName();
		}
		return getFiles(filteredArray);
     }

	public void detachFSBlob( IDeltaDirElement delta )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// The shared check uses the delta's identity name.
		new SharedPermissionChecks(getContext(), m_ds).detachFSBlobCheck(delta.getIdentity().getName());
		m_ds.detachFSBlob(delta);
	}
	
	public IDirElement subclassFSElement(IBasicElement delta, String newElementPath)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).subclassFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.subclassFSElement(delta, newElementPath);
	}

    /**
     * Unsubclasses an element from the directory.
     */
    public void unSubclassFSElement( String elementPath)
    	throws MFException
    {
		validateStarted();
		validateActive();
		// Checks apply only when the element exists and has a super element; then both the
		// template and the element need write rights.
		IDirElement el = m_ds.getFSElement(elementPath, false);
		String superName = null;
		if (el != null) {
			superName = el.getSuperElementName();
			if (superName != null) {
				configurePermissionWriteCheck(superName, null, true);
				configurePermissionWriteCheck(elementPath, null, true);
			}
		}
    	m_ds.unSubclassFSElement(elementPath);
    	
    }
    
	// ********** GENERAL METHODS *****************************************
	
	public INextVersionToken executeTransaction( IDSTransaction transaction )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// The framework context is handed to m_ds with the transaction.
		return m_ds.executeTransaction(transaction, getContext());
	}

	public String[] getBackReferenceTypes()
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// No permission check is applied.
		return m_ds.getBackReferenceTypes();
	}

	public AttributeName[] getReferences(String elementPath)
		throws MFException
	{
		validateStarted();
		validateActive(); 
		AttributeName[] names = m_ds.getReferences(elementPath);
		// Checks after fetching the references.
		configurePermissionReadCheck(elementPath, null, true);
		return names;
	}
	
	public void repairReferences(String[] exclusions)
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.repairReferences(exclusions);
	}
	
	public void rebuildBackReferences()
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.rebuildBackReferences();
	}
	
	public void resetBackReferences()
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.resetBackReferences();
	}

	public IDirElement revertToTemplate(String elementName, AttributeName[] attributes)
		throws MFException
	{
		validateStarted();
		validateActive();
		// Checks the element before reading it, and its template afterwards when it has one.
		configurePermissionWriteCheck(elementName, null, true);
		IDirElement el = m_ds.getFSElement(elementName, false);
		String superClass = null;
		if (el != null) {
			superClass = el.getSuperElementName();
		}
		if (superClass != null) {
			configurePermissionWriteCheck(superClass, null, true);
		}
		return m_ds.revertToTemplate(elementName, attributes);
	}

	public IDirElement getDomainElement(Boolean forUpdate)
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement el = m_ds.getDomainElement(forUpdate);
		// The domain element is checked through the root.
		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
		return el;
		
	}

    /**
     * @param dde The Domain Element to set.
     */
    public void setDomainElement(IDeltaDirElement dde) throws MFException
    {
        validateStarted();
        validateActive();
        // Writing the domain element needs write rights on the root.
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.setDomainElement(dde);

    }
    
   public String resolveURL (String url)
   {
       validateStarted();
       validateActive();
       
       try {
           // URL.getContent must yield a String; any other result or failure is logged at level 2
           // and returns "".
           return (String)(new URL(url).getContent());           
       } catch (Exception e )
       {
           m_context.logMessage("Failed request to resolve URL \"" + url + "\",  trace follows...", e, 2);
           return "";
       }
   }

   /**
    * Returns only the domains whose parent folder is readable; without a logical name the root is
    * checked.
    */
   public String[] listExternalDomainWithManagementSPI() throws MFException
   {
       validateStarted();
       validateActive();
       String[] domainList = m_ds.listExternalDomainWithManagementSPI();
       
       // check permissions on listExternalDomainWithMgmtSPI elementPath
       // return only elements on which caller has permissions
       ArrayList prunedDomainList = new ArrayList(); 
       for (int i=0; i < domainList.length; i++) {
           
           String logicalName = m_ds.storageToLogical(domainList[i]);
           try {
               if (logicalName != null) {
                   EntityName en = new EntityName(logicalName);
                   String parentName = en.getParent();
                   if (parentName.equals(MF_DIR_SEPARATOR_STRING)) {
                       configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);
                   } else {
                       configurePermissionReadCheck(parentName+MF_DIR_SEPARATOR_STRING, null, true);
                   }
               } else {
                   configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
               }
               prunedDomainList.add(domainList[i]);
               
           } catch (ConfigException configE) {
               throw new DirectoryServiceException("Unable to check permissions in listExternalDomainWithManagementSPI: " +configE.toString());
           } catch (ConfigurePermissionDeniedException cpde) {
               // silently ignore domain
               continue;
           }

       }
       String[] prunedDomainArray = new String[prunedDomainList.size()];
       prunedDomainList.toArray(prunedDomainArray);
       return prunedDomainArray;
   }
   
   public Boolean reloadExternalAuthenticationDomain (String mfDomainDescriptor) throws MFException 
   {
       validateStarted();
       validateActive();
       // No permission check is applied here.
       return m_ds.reloadExternalAuthenticationDomain(mfDomainDescriptor);
   }

   /**
    * This method creates a container and optionally an ActivationDaemon and HostManager
    */
   private void createContainerWithADandHM(
       String containerMFpath,
       String adMFpath,
       String adName,
       String hmMFpath,
       String hmName ) throws Exception
   {
       // The bean factory works directly against m_ds; nothing is saved until the commit at the
       // end.
       MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
       factory.connect(m_ds);

       // ensure folders exist
       ensureFolderExists ( containerMFpath, factory );
       ensureFolderExists ( adMFpath, factory );
       ensureFolderExists ( hmMFpath, factory );

       IContainerBean container = factory.createContainerBean(containerMFpath);

       // set write permission check on container MFpath
       configurePermissionWriteCheck (containerMFpath, null, true);
       
       if (hmMFpath != null)
       {
           IHostManagerBean hm = null;
           // see if the host manager exists
           try
           {
               // An existing, readable host manager is reused; a denial propagates, and any other
               // lookup failure counts as missing.
               hm = factory.getHostManagerBean(hmMFpath);
               // set read permission check on host manager
               configurePermissionReadCheck(hmMFpath, null, true);
           }
           catch (ConfigurePermissionDeniedException cpde)
           {
                throw cpde;
           }
           catch (Exception e)
           {
               // ignore
           }

           // A missing host manager needs write rights on its path and is created and saved.
           if ( hm == null )
           {
               // set write permission check on host manager
               configurePermissionWriteCheck(hmMFpath, null, true);
               hm = factory.createHostManagerBean(hmMFpath);
               factory.saveHostManagerBean(hm);
           }

           // save hm to container
           IContainerBean.IComponentsType compList = container.getComponents();
           IContainerBean.IStartupParams startParams = compList.createEntry();
           startParams.setAutoStart(true);
           startParams.setConfigRef(hm);
           // Added to the container's components under its base name, set to start automatically.
           compList.addEntry(hmName, startParams);
       }

       // The activation daemon follows the same reuse or create steps as the host manager.
       if (adMFpath != null)
       {
           IActivationDaemonBean daemon = null;
           // see if the daemon already exists
           try
           {
               daemon = factory.getActivationDaemonBean(adMFpath);
               // set read permission check on AD
               configurePermissionReadCheck(adMFpath, null, true);
           }
           catch (ConfigurePermissionDeniedException cpde)
           {
                throw cpde;
           }
           catch (Exception e)
           {
               // ignore
           }

           if ( daemon == null )
           {
               // set write permission check on AD
               configurePermissionWriteCheck(adMFpath, null, true);
               daemon = factory.createActivationDaemonBean(adMFpath);
               factory.saveActivationDaemonBean(daemon);
           }

           // save daemon to container
           IContainerBean.IComponentsType compList = container.getComponents();
           IContainerBean.IStartupParams startParams = compList.createEntry();
           startParams.setAutoStart(true);
           startParams.setConfigRef(daemon);
           compList.addEntry(adName, startParams);
       }

       // save the container
       factory.saveContainerBean(container);

       // Commits all the saved beans together.
       factory.commit();
   }

   /**
    * A null or unparsable path makes EntityName throw, which is ignored like any other failure.
    */
   private void ensureFolderExists(String MFpath, MFMgmtBeanFactory factory)
   {
       try
    {
        String parentPath = new EntityName(MFpath).getParent();
        factory.createFolder(parentPath);
    }
    catch (Exception e)
    {
        // ignore this on the assumption the folder exists
    }
   }
   
   /**
    * Gives direct access to m_ds with no validation or permission checks; null when not started.
    */
   public IDirectoryAdminService getDS(){
       return m_ds;
   }

   //---------------------------------------------------------------------//
   //---------------------------------------------------------------------//
   // Methods that provide backup control and status
   //
   // These wrap the corresponding methods in the Directory Service
   //---------------------------------------------------------------------//
   //---------------------------------------------------------------------//
   public void startBackup(
       String backupDir, 
       Boolean overwrite)
       throws MFException
   {
       validateStarted();
       validateActive();
       // Starts the backup in m_ds and returns; getBackupStatus reports its progress.
       m_ds.startBackup(backupDir, overwrite);

   }
   
   public IBackupStatus getBackupStatus() throws MFException
   {
       validateStarted(); 
       validateActive();      
       return m_ds.getBackupStatus();

   }
   

    /**
     * A non-fault tolerant instance aborts on any existing component; a fault tolerant one only
     * when the existing ID starts with its own role in brackets, e.g. "[BACKUP]".
     */
    @Override
    public void globalComponentAlreadyExists(String existingComponentID)
    {
        if( m_isNotFaultTolerant )
        {
            m_context.logMessage("A non-fault tolerant or \"PRIMARY\" Directory Service appears to be running elsewhere; it must be shutdown prior to starting this container hosting the \"PRIMARY\" Directory Service", 1);
            abortContainer( 5 );
        }
        else
        if( existingComponentID.startsWith( '[' + m_faultToleranceRole + ']' ) )
        {
            // Don't allow this DS to start if another DS with the same fault tolerant role is running...
            m_context.logMessage("A \"" + m_faultToleranceRole + "\" Directory Service appears to be running elsewhere; it must be shutdown prior to starting this container hosting the \"" + m_faultToleranceRole + "\" Directory Service", 1);
            abortContainer( 5 );
        }
    }

    private static void setReplicationTracing(int traceMask)
    {
         // Uses only the fault detection bit of the mask.
         boolean replicationTrace=((traceMask & TRACE_FAULT_DETECTION) > 0);
         Storage.setReplicationTracing(replicationTrace, false);
    }

    void openStorageForReplication()
    {
        // E.g. default host directory "." and domain "Domain1" give "./Domain1/data.odb".
        File domainDir = new File(new File((m_hostDir == null) ? m_hostDirDepricated : m_hostDir), m_domainName);
        File storageDir = new File(domainDir, "data.odb");
        HashMap storageParameters = new HashMap();
        // Storage options and user replication parameters, in the keys the Storage open call
        // reads.
        storageParameters.put("NO_READ_LOCK", Boolean.TRUE);

        // User set parameters
        storageParameters.put("REPLICATION_RETRY_INTERVAL", new Integer(m_replicationRetryInterval));
        storageParameters.put("REPLICATION_PING_INTERVAL", new Integer(m_replicationPingInterval));
        storageParameters.put("REPLICATION_FAILURE_DETECTION_TIMEOUT", new Integer(m_replicationFailureDetectionTimeout));      
        storageParameters.put("MAX_REPLICATION_LOG_SIZE", new Integer(m_maxReplicationLogSize));       
        storageParameters.put("REPLICATION_TIMEOUT", new Integer(m_replicationTimeout));      
        if (m_replSSLParams != null)
            storageParameters.put("REPLICATION_SSL", m_replSSLParams);
        //--------------------------------------------------
        // Prepare tracing (before replication starts), if nessesary
        //--------------------------------------------------
        setReplicationTracing(m_traceMask); 

        // Created before the storage opens so replication state changes reach it from the start.
        m_replicationStateHandler = new DSStateHandler( m_faultToleranceStateManager );
        m_dsStorage = Storage.openStorage( new DSReplicationConroller(), 
                                           m_replicationStateHandler, 
                                           storageDir.getAbsolutePath(), 
                                           storageParameters, 
                                           (m_isBackup ? false : true), 
                                           m_startActive, 
                                           m_dualActiveResolution, 
                                           m_replConnections);
    
    }
    
    /**
     * Tests whether the file named by the "_TEST_DSReplication_startActive" system property exists,
     * optionally deleting it.
     * 
     * @param deleteFile whether to delete the file once found
     */
    private static boolean testStartActive( boolean deleteFile )
    {
       // Returns false when the property is unset or the file does not exist.
       String nameOfFile = System.getProperty("_TEST_DSReplication_startActive");  
       if ( nameOfFile == null )
           return false;
       File file = new File(nameOfFile);
       if ( ! file.exists() )
           return false;
       if ( deleteFile )
           file.delete();
        return true;
    }

    /**
     * Turns storage replication states into requests to the state manager; one daemon thread
     * applies them one at a time.
     */
    private class DSStateHandler extends ReplicationStateHandler 
    {
        private static final int NO_NEW_STATE = 0;
        private static final int TO_ACTIVE = 1;
        private static final int TO_STANDBY = 2;
        private IStateManager m_stateManager;
        /**
         * m_currentState is the last applied request, m_inStateActivation the one being applied,
         * m_newState the pending one; all are TO_ACTIVE, TO_STANDBY or NO_NEW_STATE.
         */
        private int           m_currentState = 0;
        private int           m_inStateActivation = 0;
        private int           m_newState = 0;
        /**
         * Last storage state reported by newState; states 4 and 5 have text in
         * getStandbyStorageState.
         */
        private int           m_storageState = 0;
        private boolean       m_closing = false;
        /**
         * Set when storage goes from 5 to 4, so the next move to 3 is logged as the end of
         * copying.
         */
        private boolean       m_firstPhaseOfDeepSyncDone = false; 

        DSStateHandler( IStateManager stateManager )
        {
            m_stateManager = stateManager;
            // The thread waits for a pending request, stops on close or container shutdown,
            // applies it and records it as current.
            Thread t = new Thread( "DSComponent.DSStateHandler replication state activator " )
            {
               @Override
               public void run()
               {
                   for(;;)
                   {
                       boolean toActive = waitForNewState();
                       if( m_closing || m_container.isClosing() )
                           break;
                           
                       activateNewState( toActive );
                       finishedActivation();
                   }
               }
            };
            // Daemon, so it does not keep the process alive.
            t.setDaemon( true );
            t.start();
        }
        
        String getStandbyStorageState()
        {
            switch( m_storageState )
            {
                case 4:
                    return "Synchronizing";
                    
                case 5:
                    return "Copying data (deep synchronization)";
                    
                default:
                    return null;
           }
        }
        
        /**
         * Called by the replication infrastructure, when the storage replication state changes!
         */
        public void newState( short newState )
        {
            // The end of copying is logged when storage reaches 3 straight from 5, or from 4 after
            // a 5 to 4 step.
            if( m_context != null && (m_firstPhaseOfDeepSyncDone && newState == 3 ||
                                      m_storageState == 5 && 
                                          newState == 3 ) )
               m_context.logMessage( "...completed copying data from " + m_partnerRole, 3);
            
            m_firstPhaseOfDeepSyncDone = m_storageState == 5 && 
            4 == newState; 
           m_storageState = newState;
           
           if( m_closing || m_container.isClosing() )
               return;
               
           if( (m_traceMask & TRACE_FAULT_DETECTION) > 0 )
               m_context.logMessage( "Storage replication state chaned to: " + stateToString(newState), 7 );
               
           // Storage states 1 and 2 count as active; any other state counts as standby.
           stateChanged(newState == 2 || 
                        newState == 1);
        }
        
        public void newMessage( String message, boolean error)
        {
            // Errors are logged at level 2, other messages at level 3.
            if( m_context != null )
                m_context.logMessage( message, (error ? 2 : 3) );
        }
        
        public void shutdownState( String message, Exception e )
        {
            if( e != null )
                m_context.logMessage( message, e, 1 );
            else
                m_context.logMessage( message, 1 );
            int exitCode =  4;
            // Exit code 11 for messages mentioning both "Both" and "unreplicated", otherwise 4.
            if( message != null && 
                message.indexOf("Both" ) != -1 &&
                message.indexOf("unreplicated" ) != -1 )
                exitCode = 11;
            abortContainer( exitCode );    
        }
        
        /**
         * Synchronized because notifyAll needs this object's monitor.
         */
        synchronized void close()
        {
            m_closing = true;
            // Wake up the state activator thread so it can terminate
            this.notifyAll();
        }
        
        private void activateNewState(boolean toActive)
        {
            short oldState = m_stateManager.getState( null );
            try
            {
                // Requests a move from the current state to 2 or 3; the registered controller does
                // the work.
                m_stateManager.requestStateChange( m_stateManager.getState( null ), 
                    toActive ? (short) 2 : (short) 3,
                     null );
                if( !toActive && m_storageState == 5 )
                    m_context.logMessage( "Copying data from " + m_partnerRole + " (deep synchronization)...", 3);
            }
            catch( Exception e )
            {
              boolean shutdown = false;
              // E.g. a NonRecoverableStateChangeException with no cause while in state 3 leads to
              // exit code 14, the restart path; from any other state, or with an I/O cause, the
              // exit code is 4.
              if( oldState == 3 && !(e instanceof IOException) )
               {
                   // Restart the container unless the failure was caused by an I/O error
                   Throwable t = e.getCause();
                   if( t == null || !(t instanceof IOException) )
                       shutdown = true;
              }
                 
              if( shutdown )
              {
                   m_context.logMessage( "The transition to active state failed, recovering by restarting the container...", e,  2);
                   abortContainer( 14 );
              }
              else
              {
                   m_context.logMessage( "The transition to active state failed...", e,  1);                   
                   abortContainer( 4 );
              }
          }
        }

        /**
         * Consumes the pending request; returns false on close, which the activator loop then
         * checks.
         */
        private synchronized boolean waitForNewState()
        {
            while( m_newState == NO_NEW_STATE && !m_closing )
            {
                try{ this.wait(); } catch( InterruptedException e ) { }
            }
            if( m_closing || m_container.isClosing() )
                return false;
            
            // The request moves from pending to in progress.
            m_inStateActivation = m_newState;
            m_newState = NO_NEW_STATE;
            return m_inStateActivation == TO_ACTIVE;
        }
        private synchronized void finishedActivation()
        {
            m_currentState = m_inStateActivation;
            m_inStateActivation = NO_NEW_STATE;
        }

        private synchronized void stateChanged( boolean active )
        {
            // E.g. while applying TO_ACTIVE with TO_STANDBY pending, a new active report clears
            // the pending request, since it no longer differs from the one in progress.
            int inCommingState = active ? TO_ACTIVE : TO_STANDBY;
            if( m_inStateActivation == NO_NEW_STATE && inCommingState != m_currentState )
            {
                // Nothing in progress, so trigger a state change...
                m_newState = inCommingState;
            }
            else
            if( m_newState == NO_NEW_STATE && m_inStateActivation != inCommingState )
            {
                // A state change in progress and in opposite direction, so we need to change back to
                // be aligned with storage eventually...
                m_newState = inCommingState;
            }
            // If m_newState is present in any other condition, it is no longer relevant and should
            // be cleared. What can happen is that the activation thread didn't start as quickly as
            // it should've and try to change the state because the storage changes the state again. 
            else
            if( m_newState != inCommingState )
                m_newState = NO_NEW_STATE;
                    
            this.notifyAll();
        }
    }

    private class DSReplicationConroller extends ReplicationController
    {

        /**
         * The handler object is only created for fault tolerant components, where getAllowFailover
         * is never null.
         */
        public boolean allowedToGetActive()
        {
            return getAllowFailover().booleanValue();
        }

    }
    
    /**
     * Shuts the container down with the given exit code, from a separate thread.
     * 
     * @param exitCode the container's exit code
     */
    private void abortContainer(int exitCode)
    {
        m_context.logMessage("Aborting container", 1);
        // Runs the container shutdown on its own thread, so the caller returns at once.
        Thread shutdownChecker = new Thread("DIRECTORY SERVICE - Shutdown Handler")
        {
           @Override
           public void run()
           {
               m_frameworkContext.getContainer().shutdown( exitCode);
           }
        };        
        // Don't set daemon as we really want it to run!
        shutdownChecker.start();  
    }        
    /**
     * False when permission checking is off or the name is under "/_MFContext"; listAll filters
     * its result only when this returns true.
     */
    private boolean checkPermissions( String elementOrDirName )
    {
        if ( getContext().getPermissionsManager().isPermissionsCheckingEnabled() == false ) 
            return false;

        // Permissions on internal directories are not applied
        return !elementOrDirName.startsWith("/_MFContext");
    }

    public void setManagementPermissions(String[] elementPaths, String methodName, IManagementPermission[][] permissions) throws MFException
    {
        // Returns before validateStarted when checking is off, so m_ds must already exist.
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.setManagementPermissions(elementPaths, methodName, permissions, getContext() );
    }

    public void removeManagementPermissions(String[] elementPaths, String methodName, String[][] principals) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeManagementPermissions(elementPaths, methodName, principals, getContext(), true);
    }

    public void removeManagementPermissions(String[] elementPaths, String methodName) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeManagementPermissions(elementPaths, methodName, getContext(), true);
    }

    public IManagementPermission[][] getManagementPermissions(String[] elementPaths, String methodName) throws MFException
    {
        // An empty 0 by 0 array stands for no permissions when checking is off.
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return new IManagementPermission[0][0];
        validateStarted();
        validateActive();
        return m_ds.getManagementPermissions(elementPaths, methodName, getContext(), true);
    }
    
    public void removeAllManagementPermissions() throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeAllManagementPermissions();
    }

    public void suspendChangeNotifications(String notificationPath, 
            String[] methodNames) throws MFException
    {
        validateStarted();
        validateActive();
        // The notification path is checked for write rights as a logical path.
        configurePermissionWriteCheck(notificationPath, notificationPath, true);
        m_ds.suspendChangeNotifications(notificationPath,methodNames);
    }

    public void resumeChangeNotifications(String notificationPath) throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(notificationPath, notificationPath, true);
        m_ds.resumeChangeNotifications(notificationPath);
    }

    public void resumeAllChangeNotifications() throws MFException
    {
        validateStarted();
        validateActive();
        // Resuming all containers needs write rights on the root.
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.resumeAllChangeNotifications();
    }

    public void setDefaultManagementPermissions() throws MFException
    {
        validateStarted();
        validateActive();
        // No permission check is applied here.
        m_ds.setDefaultManagementPermissions();
    }

    // convenience methods that call configurePermissionCheck
    private void configurePermissionReadCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        // Rights values: 1 for read, 4 for write, 16 for delete.
        configurePermissionCheck(path, originalPath, 1, isLogical);
    }
    private void configurePermissionWriteCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        configurePermissionCheck(path, originalPath, 4, isLogical);
    }
    private void configurePermissionDeleteCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        configurePermissionCheck(path, originalPath, 16, isLogical);
    }

    /*
     * The caller must supply the logical and orginal path.
     * This info helps the method to avoid permissions checks on internal directories.
     */
    private void configurePermissionCheck(String path, String originalPath, int requestedRights, boolean isLogical) throws DirectoryServiceException {
        // avoid permissions checks on _MFContext/__internal dirs
        if (originalPath != null && originalPath.startsWith("/_MFContext") ) return;
        // no permissions checks on paths under the DiskFileDSHandler prefix
        if (path != null && path.startsWith(DiskFileDSHandler.getHandlerName())) return;
        // The path is mapped through m_ds.getPermissionsPath before the permissions manager checks
        // the requested rights; callers catch ConfigurePermissionDeniedException where a denial
        // should only drop an entry.
        if ( getContext().getPermissionsManager().isPermissionsCheckingEnabled() == true ) 
            getContext().getPermissionsManager().configurePermissionCheck( getContext(), m_ds.getPermissionsPath(path), isLogical, requestedRights );
    }


}
