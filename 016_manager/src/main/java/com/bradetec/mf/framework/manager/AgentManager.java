/*
 * Keeps a domain-wide record of container runtime state, runs operations and attribute writes
 * across collections of containers or components, and fronts a centralized log. System
 * notifications reach handleSystemStateNotification, which updates a CurrentDomainState and asks
 * the DomainStateMonitor to poll the affected container. Configuration changes reach the same
 * structures through handleElementChange. With a primary or backup role, a StateManager moves the
 * instance between standby (1), active (2) and waiting standby (3); the controllers that init
 * registers add the roleless global registration and start the monitor only on becoming active. A
 * directory service lease and a repeating uniqueness call guard against a second active instance,
 * and init must run before start or any operation because both rely on the objects it builds.
 */
package com.bradetec.mf.framework.manager;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.util.NotificationForwarder;
import com.bradetec.mf.framework.util.StateManager;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.io.IOException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.SimpleType;

/**
 * Registered with the container as a global framework component. It also handles MF notifications
 * and receives callbacks when its global ID is already taken, which globalComponentAlreadyExists
 * turns into aborts or a state change.
 */
public final class AgentManager 
	extends AbstractFrameworkComponent 
	implements IGlobalFrameworkComponent, INotificationHandler, IGlobalComponentListener {


    /**
     * When true, getContainerState and handleSystemStateNotification print a trace line to
     * standard output; nothing in this class changes it.
     */
    private static boolean DEBUG = false;

    private String m_configID;			// own (primary or backup) config id
    private String m_primaryConfigID;	// primary config id (own id unless backup)
    /**
     * Built in init; it passes state notifications from other sources on to local containers, and
     * its debug flag follows the forwarded-notifications trace bit in setTraceMask.
     */
    private NotificationForwarder m_stateNotificationForwarder;
    
    
    /**
     * Event names used both by the send methods below and by the notification metadata built in
     * the static block.
     */
    public static final String STARTUP_NOTIFICATION_TYPE = "Startup";
    public static final String UNREACHABLE_NOTIFICATION_TYPE = "Unreachable";
	public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";

    /**
     * Element type that makes readConfiguration treat this instance as a backup and take its
     * runtime settings from the referenced primary element.
     */
    public static final String BACKUP_AGENT_MANAGER_TYPE = "MF_BACKUP_AGENT_MANAGER";
    /**
     * Attribute set holding the cross references between primary and backup elements;
     * readConfiguration reads one reference from it in each role.
     */
    public static final String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";


    public static final String PRIMARY_CONFIG_ELEMENT_REF_ATTR = "PRIMARY_AM_CONFIG_ELEMENT_REF";
    public static final String BACKUP_CONFIG_ELEMENT_REF_ATTR = "BACKUP_AM_CONFIG_ELEMENT_REF";
    
    private ITaskScheduler m_taskScheduler;						// task scheduler.
    
    /**
     * Last known state of every configured container. init builds it from the /containers
     * configurations, notifications and container element changes update it, and destroy nulls it.
     */
    private CurrentDomainState m_domainState;
    /**
     * Container poller; it exists only while this instance is active, or from start onward when
     * not fault tolerant, and is null otherwise, which is why most uses check it first.
     */
    private DomainStateMonitor m_stateMonitor;
    
    private final static String LOGFAILURE_NOTIFICATION_TYPE = "Failure";
	private final static String LOGTHRESHOLD_NOTIFICATION_TYPE = "Threshold";
	
	private IPermissionsManager m_permissionsManager;
	private IMetricsRegistrar m_metricsRegistrar;
	
	
    /**
     * Appended to the inherited trace descriptions by getTraceMaskValues; each number matches one
     * of the TRACE_ constants below.
     */
    private static final String MANAGER_TRACE_MASK_VALUES =
    "16=status polling,32=container unreachable,64=forwarded notifications,128=fault detection";
    
	public static final int TRACE_STATUS_POLLING        = 0x10;
	public static final int TRACE_CONTAINER_UNREACHABLE = 0x20;
	public static final int TRACE_FORWARDED_NOTIFICATIONS = 0x40;
	public static final int TRACE_FAULT_DETECTION = 0x80;
    
	// fault tolerance role values
    private static final String FAULT_TOLERANCE_ROLE_DEFAULT = "";
    private static final String FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
    private static final String FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP";
    
    /**
     * Fresh random ID sent with each uniqueness call, so uniquenessCheck can tell its own echo
     * from a call made by a different instance in the same container.
     */
    private String m_uniqunessCallID;
    private Thread m_uniquenessCheckThread;
    /**
     * Set by uniquenessCheck while holding m_uniquenessCheckLockObj; it ends the retry loop of the
     * checker thread.
     */
    private boolean m_uniquenessCallReceived;
    /**
     * Makes the answering uniqueness call in a conflict happen once; later callbacks return early.
     */
    private boolean m_responseSent;
    private Object m_uniquenessCheckLockObj = new Object();
    private IConnectorServer m_connectorServer;
    
    private SdfMFTracingIntegration 	m_SdfMFTracingIntegration;
    
    /**
     * Set in readConfiguration from m_faultToleranceRole: an empty role means not fault tolerant,
     * and exactly one of these three flags ends up true.
     */
    private boolean 				  	m_isNotFaultTolerant;
    boolean 				  	m_isPrimary;
    boolean 				  	m_isBackup;
	/**
	 * Exposed as the AllowFailover attribute and starts true; setAllowFailover refuses changes
	 * when not fault tolerant.
	 */
	private boolean 	m_allowFailover = true;
	/**
	 * Set by globalComponentAlreadyExists while in waiting standby and cleared at the start of
	 * ToActiveStateController.changeState; a value of true found after registering turns the
	 * takeover into a RecoverableStateChangeException.
	 */
	private boolean 	m_abortFailover = false;
	private String 		m_faultToleranceRole = "";
	/**
	 * Milliseconds, from FAULT_DETECTION_INTERVAL in seconds (default 5). It sets the fault
	 * detector's test interval, the default suspension time and part of the lease length in
	 * leaseLock.
	 */
	private long 		m_faultDetectionInterval;
	private IStateManager m_faultToleranceStateManager;
    /**
     * Identifies this JVM to the directory service lease, so that leaseLock and releaseLock name
     * the same holder.
     */
    private String 		m_vmID = new java.rmi.dgc.VMID().toString();
	private FaultDetector m_faultDetector;
	private CentralizedLogger m_centralizedLogger;
	
    /**
     * Extra milliseconds added to the lease length in leaseLock.
     */
    public final static long LATENCY_LEASE_LOCK = 5000L;
    /**
     * Lower bound in milliseconds for getLeaseRequestTimeout.
     */
    public final static long LEASE_REQUEST_TIMEOUT_MIN = 10000L;
	/**
	 * Argument types of the directory service leaseLock call: global ID, VMID and lease length in
	 * whole seconds.
	 */
	private static final String[] LEASELOCK_SIGNATURE = {
		String.class.getName(), String.class.getName(), Integer.class.getName() };


	/**
	 * Filled once in the static block; getAttributeInfos, getOperationInfos and
	 * getNotificationInfos copy them into typed arrays.
	 */
	private static final java.util.ArrayList ATTRIBUTE_INFOS = new java.util.ArrayList();
	private static final java.util.ArrayList OPERATION_INFOS = new java.util.ArrayList();
	private static final java.util.ArrayList NOTIFICATION_INFOS = new java.util.ArrayList();

	/**
	 * Two-item open type (extract string, total size) used for getLogExtractAndLogFileSize
	 * results; it stays null if building it fails in the static block.
	 */
	private static javax.management.openmbean.CompositeType LOG_COMPOSITE_TYPE;
	private static String [] LOG_COMPOSITE_TYPE_ITEM_NAMES;

	static {
		// attributes
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "FaultToleranceRole", String.class.getName(),
		  "The fault tolerant role of the AM (primary or backup) or null if not fault tolerant.",
		  true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "FaultTolerantState", Short.class.getName(),
		  "The current fault tolerant state of this Agent Manager.",
		  true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "FaultTolerantStateString", String.class.getName(),
		  "The description of the current fault tolerant state of this Agent Manager.",
		  true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "AllowFailover", Boolean.class.getName(),
		  "When this Agent Manager is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.",
		  true, true, false));
		// The polling thread bounds report the running monitor's values, or the configured ones
		// when no monitor exists (see getMaxPollingThreads).
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "MaxPollingThreads", Integer.class.getName(),
		  "The maximum number of threads that the Agent Manager can create to poll containers for their state.",
			true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "MinPollingThreads", Integer.class.getName(),
		  "The minimum number of threads that the Agent Manager will cache for reuse to poll containers for their state.", 
			true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "LogFile", String.class.getName(),
		  "The directory pathname of the centralized log file. Defaults to {<domain>.log} in the container's working directory.",
			true, true, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "LogFileSize", Long.class.getName(),
		  "The number of bytes written to the centralized log file. This value gets reset to 0 when the log is cleared or archived.", 
			true, false, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "LogFileSizeThreshold", Long.class.getName(),
		  "Once size of the the centralized log file reaches this threshold or for each time the size exceeds this threshold by a further 10%, the Agent Manager will send a warning notification.", 
			true, true, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "LogFileRolloverSizeThreshold", Long.class.getName(),
		  "If the current centralized log file size equals or exceeds this threshold at midnight, then the Agent Manager will roll over the old contents to an archive file and create a new empty centralized log file.", 
			true, true, false));
		ATTRIBUTE_INFOS.add(new MBeanAttributeInfo(
		  "logFileRolloverTimeInterval", Integer.class.getName(),
		  "Time interval to rollover the log file contents.", 
			true, true, false));
			
		// operations
		javax.management.MBeanParameterInfo[] mbParamInfos = null;
		// Each operation gets its own parameter array. The sync and timeout parameters follow what
		// invoke and internalSetAttributes implement: async returns early, and the timeout bounds
		// the synchronous wait.
		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("configID", String.class.getName(),
			  "The path to the component collection configuration (either storage or logical)."),
			new javax.management.MBeanParameterInfo("operationName", String.class.getName(),
			  "The name of the operation to invoke on each of the containers/components in the collection."),
			new javax.management.MBeanParameterInfo("operationParams", Object[].class.getName(),
			  "The parameters to the operation."),
			new javax.management.MBeanParameterInfo("operationSignature", String[].class.getName(),
			  "The signature of the operation."),
			new javax.management.MBeanParameterInfo("sync", Boolean.class.getName(),
			  "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
			new javax.management.MBeanParameterInfo("timeout", Long.class.getName(),
			  "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("invoke",
			"Invokes an operation on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. The return object is an aggregation of return values and/or exceptions wrapped in a <a href=\"../../common/runtime/ICollectiveOpStatus.html\">ICollectiveOpStatus</a>. Returns null if asynchronous execution is requested.",
			mbParamInfos, Object.class.getName(), javax.management.MBeanOperationInfo.ACTION_INFO));

		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("configID", String.class.getName(),
			  "The path to the component collection configuration (either storage or logical)."),
			new javax.management.MBeanParameterInfo("attributeName", String.class.getName(),
			  "The name of the attribute."),
			new javax.management.MBeanParameterInfo("attributeValue", Object.class.getName(),
			  "The value of the attribute."),
			new javax.management.MBeanParameterInfo("sync", Boolean.class.getName(),
			  "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
			new javax.management.MBeanParameterInfo("timeout", Long.class.getName(),
			  "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("setAttribute",
			"Sets an attribute on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. Returns null if asynchronous execution is requested.",
			mbParamInfos, ICollectiveOpStatus.class.getName(), javax.management.MBeanOperationInfo.ACTION));

		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("configID", String.class.getName(),
			  "The path to the component collection configuration (either storage or logical)."),
			new javax.management.MBeanParameterInfo("attributeNames", String[].class.getName(),
			  "The names of the attributes."),
			new javax.management.MBeanParameterInfo("attributeValues", Object[].class.getName(),
			  "The values of the attributes."),
			new javax.management.MBeanParameterInfo("sync", Boolean.class.getName(),
			  "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
			new javax.management.MBeanParameterInfo("timeout", Long.class.getName(),
			  "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("setAttributes",
			"Sets attributes on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. Returns null if asynchronous execution is requested.",
			mbParamInfos, ICollectiveOpStatus.class.getName(), javax.management.MBeanOperationInfo.ACTION));
		
		// Three getCollectiveState overloads are declared: the whole domain, one collection by
		// configuration ID, and a list of container runtime IDs.
		OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState",
			"Gets the runtime state of the whole domain as recorded by the Agent Manager. Returns an array of IContainerState instances.",
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, IState[].class.getName(), javax.management.MBeanOperationInfo.INFO));

		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("configID", String.class.getName(),
			  "The configuration ID of the collection for which the status is being sought. Returns an array of IContainerState or IComponentState instances that describe the state of the given collection. If an item in the collection no longer represents a known runtime identity then no runtime status will be provided in the returned array.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState",
			"Gets the runtime state of the given collection as recorded by the Agent Manager.",
			mbParamInfos, IState[].class.getName(), javax.management.MBeanOperationInfo.INFO));

		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("runtimeIds", String[].class.getName(),
			  "The list of the containers runtime identities for which the status is being sought.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState",
			"Gets the runtime state for the given list of containers as recorded by the Agent Manager. Returns an array of IContainerState instances.",
			mbParamInfos, IState[].class.getName(), javax.management.MBeanOperationInfo.INFO));
					
		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("seconds", Integer.class.getName(),
			 "The minimum time the active role will be suspended.")
		};
		OPERATION_INFOS.add(new MBeanOperationInfo("suspendActiveRole",
			"Relinquish the current active role to the the standby. For an active AM, this operation attempts to relinquish the active role to the current standby. The active AM will wait up to the given number of seconds for a standby to takeover the active role; if a standby does not takeover the active role in this period, the AM will continue its active role.",
			mbParamInfos, Void.class.getName(), javax.management.MBeanOperationInfo.ACTION));
		
		OPERATION_INFOS.add(new MBeanOperationInfo("clearLogFile",
			"Clear the centralized log file.",
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), javax.management.MBeanOperationInfo.ACTION));
			
		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("filename", String.class.getName(),
			  "A valid filename (including path) to save the centralized log file to.")
		};			
		OPERATION_INFOS.add(new MBeanOperationInfo("saveLogFile",
			"Saves the contents of the centralized log file to the given file name.",
			mbParamInfos, Void.class.getName(), javax.management.MBeanOperationInfo.ACTION));
		
		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("fromPosition", Long.class.getName(),
			  "The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
			new javax.management.MBeanParameterInfo("readLength", Long.class.getName(),
			  "The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.") };			
		OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtract",
			"Reads the requested bytes from the centralized log file and returns them as a String.",
			mbParamInfos, String.class.getName(), javax.management.MBeanOperationInfo.INFO));
			
		// Same parameters as getLogExtract. After the composite type is built, this array
		// describes getLogExtractAndLogFileSize.
		mbParamInfos = new javax.management.MBeanParameterInfo[] {
			new javax.management.MBeanParameterInfo("fromPosition", Long.class.getName(),
			  "The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
			new javax.management.MBeanParameterInfo("readLength", Long.class.getName(),
			  "The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.") };			
			// A failure here is only printed, so the class still loads, with LOG_COMPOSITE_TYPE
			// left null.
			try{	
				LOG_COMPOSITE_TYPE_ITEM_NAMES = new String[] { "LogExtract", "LogFileSize" };

				LOG_COMPOSITE_TYPE = new javax.management.openmbean.CompositeType(
				"LogExtract", "An extract from and the length of the centralized log", LOG_COMPOSITE_TYPE_ITEM_NAMES, 
					new String[] { "Log extract String", "Total log size" }, 
					new javax.management.openmbean.OpenType[] {SimpleType.STRING, SimpleType.LONG});
			} catch (javax.management.openmbean.OpenDataException e)
				{e.printStackTrace();}
			
			
		OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtractAndLogFileSize",
			"Reads the requested bytes from the centralized log file and returns them as a String encapsulated with the current log size." +
			" The current log size is the size of the current log file plus the sum of all available prior versions." +
			" When evaluating log output to be read, the current log file and previous versions (due to rollover activity) will be effectively viewed as a single file.",
			mbParamInfos, javax.management.openmbean.CompositeData.class.getName(), javax.management.MBeanOperationInfo.INFO));

		// If this is in QA mode, add the attemptLogFileRollover() operation
		if (IContainer.QA_MODE)
		{
			// Only declared in QA mode; the attemptLogFileRollover method itself exists in every
			// mode.
			OPERATION_INFOS.add(new MBeanOperationInfo("attemptLogFileRollover",
				"Attempt a centralized log file rollover (QA mode only).",
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), javax.management.MBeanOperationInfo.ACTION));
		}	
			
		// notifications
		String[] notifTypes = null;
		// Each entry lists category text, subcategory text and event type. The first three use
		// subcategory 0, which handleSystemNotification processes; the log failure and threshold
		// entries use subcategory 1.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			STARTUP_NOTIFICATION_TYPE };
		NOTIFICATION_INFOS.add(new javax.management.MBeanNotificationInfo(notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Agent/Container startup completed."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			UNREACHABLE_NOTIFICATION_TYPE };
		NOTIFICATION_INFOS.add(new javax.management.MBeanNotificationInfo(notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Container unreachable."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			FAILOVER_NOTIFICATION_TYPE };
		NOTIFICATION_INFOS.add(new javax.management.MBeanNotificationInfo(notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Standby service has failed over to become the active service."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[1],
			LOGFAILURE_NOTIFICATION_TYPE };
		 NOTIFICATION_INFOS.add(new javax.management.MBeanNotificationInfo(notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Failure to write to the centralized log file."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[1],
			LOGTHRESHOLD_NOTIFICATION_TYPE };
		 NOTIFICATION_INFOS.add(new javax.management.MBeanNotificationInfo(notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"The size of the current centralized log has reached or exceeded (by a 10% increment) the configured threshold."));
	}


	/**
	 * Registers the tracing bridge before init. setTraceMask checks the forwarder for null, so a
	 * trace update arriving through the bridge before init only changes the inherited mask.
	 */
	public AgentManager() {
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
	}

    /**
     * Starts a background thread that repeats the framework's global uniqueness call every 3
     * seconds until uniquenessCheck reports a response. Each call carries the fault tolerant role,
     * or null when not fault tolerant.
     */
    private void makeGlobalComponentUniquenessCall() {
        
        // A new UID each time lets uniquenessCheck detect another instance in the same container,
        // because that instance's calls carry a different ID.
        m_uniqunessCallID = new UID().toString();
        
        m_uniquenessCheckThread = new Thread("AGENT MANAGER - Uniqueness Checker") {
            public void run() {
                while (!m_uniquenessCallReceived) {
                    try {
                        m_frameworkContext.makeGlobalComponentUniquenessCall(getGlobalID(),
                                m_uniqunessCallID,
								m_isNotFaultTolerant ? null : m_faultToleranceRole);
                    } catch (Exception e) {
                        // A failing call ends the thread by throwing, so no further retries are
                        // made after it.
                        throw createMFRuntimeException(e);                        
                    }
                    
                    // Checked again before waiting, so a response that arrived during the call
                    // does not cost another 3-second wait.
                    if (m_uniquenessCallReceived) {
                        return;
                    }
                    
                    // we should try again later
                    try {				
                        // uniquenessCheck notifies this same lock, so the wait ends early once a
                        // response arrives; an interrupt just starts the next round.
                        synchronized (m_uniquenessCheckLockObj) {
                            m_uniquenessCheckLockObj.wait(3000);
                        }
                    } catch (InterruptedException ie) {
                        // do nothing here
                    }
                    
                }
            }
        };
            
        m_uniquenessCheckThread.start();
    }
    
    
    /**
     * Callback for a uniqueness call. The first callback wakes the checker thread. A call from
     * another container means the domain has two instances: this one logs, waits 3 s, answers once
     * with its own call and shuts its container down. A call from this container with a foreign
     * call ID means two instances here, which also shuts down.
     */
    public void uniquenessCheck(String containerID, String callID) {
        String thisContainerName = super.m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
        
        // Set and notified under the same lock the checker thread waits on, so the wakeup cannot
        // be missed between its check and its wait.
        synchronized (m_uniquenessCheckLockObj) {
            m_uniquenessCallReceived = true;
            m_uniquenessCheckLockObj.notifyAll();
        }
        
        // Once the answering call has been sent, later callbacks do nothing, which stops the
        // exchange from repeating.
        if (m_responseSent) {
            return;
        }
        
        if (!containerID.equals(thisContainerName)) {
            // domain has two active Agent Managers
            String errMsg = "Domain has 2 active Agent Manager instances (both will be shutdown to allow configuration resolution):"
                + "\n\n\tOne is in this container : " + thisContainerName 
                + '\n' + '\t' + "The other is in container: " + containerID;
            
            super.m_context.logMessage(errMsg, 1);
            
            
            try {
                // The answering call sends this instance's container ID to the other instance, so
                // that instance also takes the cross-container branch and shuts down.
                Thread.sleep(3000);
                
                super.m_frameworkContext.makeGlobalComponentUniquenessCall(getGlobalID(), m_uniqunessCallID,
						m_isNotFaultTolerant ? null : m_faultToleranceRole);
                m_responseSent = true;
            } catch (Exception e) {
                throw createMFRuntimeException(e);
            }
            
            // do a proper orderly shutdown
            super.m_container.shutdown(6);
        }
        
        // Also tested after the cross-container branch; an instance's own echo carries
        // m_uniqunessCallID and passes.
        if (!callID.equals(m_uniqunessCallID)) {
            super.m_context.logMessage("There are two active Agent Manager instances in this container.",
                               1);
            
                // do a proper orderly shutdown
            super.m_container.shutdown(6);
        }
    }
    
    
    /**
     * Returns the global component id.
     */
     public String getGlobalID() {
        // Fixed key for the global registration, the uniqueness calls, the lease lock owner and
        // the removals in destroy.
        return "AGENT MANAGER";
    }
	
	
	/**
	 * Setup order matters here. readConfiguration sets the role flags that the registration and
	 * state machine setup rely on, and the framework references must exist before the tasks and
	 * controllers that use them later.
	 */
	public void init(IComponentContext context) {
		super.init(context);
        
		// these are used outside the init method
        m_connectorServer = super.m_frameworkContext.getContainer().getConnectorServer();
        m_permissionsManager = super.m_frameworkContext.getPermissionsManager();
		
		// Created before readConfiguration, because readConfiguration ends by calling its
		// configure method.
		m_centralizedLogger = new CentralizedLogger(context);
        //read configuration
        readConfiguration(context);
        
        // Passes the inherited mask through this class's override, so the tracing bridge receives
        // it too.
        setTraceMask(super.getTraceMask());
        
        m_stateNotificationForwarder = new NotificationForwarder(super.m_frameworkContext);

		// Seeds the domain record from every configuration under /containers; later element
		// changes add or remove entries.
		m_domainState = new CurrentDomainState(
				(IElement[])context.getConfigurations("/containers", true));
        
       
        // Retrieve the task scheduler from the Container. This is used to distribute invoke requests
        m_taskScheduler = super.m_container.getTaskScheduler();
        
        //add support for all components on the container
        try {
            // Without a role, both the roleless and the PRIMARY registrations are taken here. With
            // a role, only that role is registered; the roleless registration is added by
            // ToActiveStateController and dropped by FromActiveStateController.
            if (m_isNotFaultTolerant) {
				super.m_container.addGlobalComponentSupport(getGlobalID(), null, this);
				super.m_container.addGlobalComponentSupport(getGlobalID(), FAULT_TOLERANCE_ROLE_PRIMARY, this);
			} else {
                super.m_context.logMessage(IContainer.NEWLINE + IContainer.NEWLINE
                        + '\t' + "Fault tolerant role \"" + m_faultToleranceRole + "\"."
                        + IContainer.NEWLINE,
                        4);
				super.m_container.addGlobalComponentSupport(getGlobalID(), m_faultToleranceRole, this);
			}
        } catch (Exception e) {
            String msgPrefix = m_isNotFaultTolerant ? "" : '[' + m_faultToleranceRole + "] ";
            m_context.logMessage(msgPrefix + "Failed communications initialization, trace follows...",
                                 e, 1);
            // If registration fails the component cannot be reached, so the container is shut down
            // instead of running without it.
            super.m_container.shutdown(9);
        }
        
        // Fault Tolerance (states: 0 not fault tolerant, 1 standby, 2 active, 3 waiting standby)
        if (m_isNotFaultTolerant) {
            // A non-fault-tolerant instance stays at state 0 with no listener or controllers;
            // validateActive lets it through because of the flag checked first there.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES,
					(short) 0);
        } else {
            // Fault tolerant instances start in standby (1) and change state only through the
            // transitions registered below.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES,
					(short) 1);
            super.m_context.logMessage("Initial state: \"" + IFaultTolerantState.STATE_TEXT[1] + '"',
                                       3);
			// Controllers are registered per transition: 1→2 and 3→2 use ToActiveStateController,
			// 2→1 and 2→3 use FromActiveStateController, and 1→3 uses
			// WaitingStandbyStateController. No other transition has a controller here.
			m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
            IStateController controller = null;
            controller = new ToActiveStateController();
			m_faultToleranceStateManager.registerStateController(controller,
				(short) 1, (short) 2, null);
			m_faultToleranceStateManager.registerStateController(controller,
				(short) 3, (short) 2, null);
            controller = new FromActiveStateController();
			m_faultToleranceStateManager.registerStateController(controller,
				(short) 2, (short) 1, null);
			m_faultToleranceStateManager.registerStateController(controller,
				(short) 2, (short) 3, null);
			controller = new WaitingStandbyStateController();
			m_faultToleranceStateManager.registerStateController(controller,
				(short) 1, (short) 3, null);
			startFaultDetector();
		}
        
        // Started for every role, after the global registration and the state machine are in
        // place.
        makeGlobalComponentUniquenessCall();
        
        // Register any metrics
        IMetricInfo[] domainStateMonitorMetricsInfo = DomainStateMonitor.getMetricsInfo();
        // Only the domain state monitor's metrics are registered, from a copy of its info array.
        // The registrar returned is then passed to the monitor class through a static call, before
        // any monitor instance exists.
        IMetricInfo[] infos = new IMetricInfo[domainStateMonitorMetricsInfo.length];
        System.arraycopy(domainStateMonitorMetricsInfo, 0, infos, 0, domainStateMonitorMetricsInfo.length);
        m_metricsRegistrar = super.m_context.initMetricsManagement(infos);
        
        // Register the metric registrar with the state monitor
        DomainStateMonitor.initMetrics(m_metricsRegistrar);
    }
    
    
	/**
	 * toArray with an empty typed array returns a new array of the right element type on each
	 * call.
	 */
	public MBeanAttributeInfo[] getAttributeInfos() {
		return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
	}

	public MBeanOperationInfo[] getOperationInfos() {
		return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
	}

	public javax.management.MBeanNotificationInfo[] getNotificationInfos() {
		return (javax.management.MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
	}
    
    
    /**
     * Start the Agent Manager
     */
    public synchronized void start() {
       // Returns at once when the inherited state is 3, leaving the monitor and the inherited
       // start untouched.
       if (super.m_state == 3) {
            return;
        }
	   // A fault tolerant instance starts its monitor only when ToActiveStateController runs,
	   // never here.
	   if (m_isNotFaultTolerant) {
		   startDomainStateMonitor();
	   }
       super.start();
    }
    
    
    /**
     * Stop the Agent Manager
     */
    public synchronized void stop() {
        // Returns at once when the inherited state is 1. Otherwise the monitor, if any, is cleaned
        // up before the inherited stop.
        if (super.m_state == 1) {
            return;
        }
        
        stopDomainStateMonitor();
        super.stop();
    }
    
    
    
    /**
     * Enable the specified metrics.
     * 
     * @param ids identities of metrics to enable
     */
    public synchronized void enableMetrics(IMetricIdentity[] ids) {
        DomainStateMonitor.enableMetrics(ids);
    }
    
    
    /**
     * Disables the specified metrics.
     * 
     * @param ids identities of metrics to disable
     */
    public synchronized void disableMetrics(IMetricIdentity[] ids) {
        DomainStateMonitor.disableMetrics(ids);
    }
    

    /**
     * Removes the roleless registration in every mode and then the role-specific one. A fault
     * tolerant instance also stops its detector and, if active, gives up its lease. The logger is
     * closed before the inherited destroy.
     */
    public void destroy() {
        //destroy support for all components on the container
       super.m_container.removeGlobalComponentSupport(getGlobalID(), null);
	   if (m_isNotFaultTolerant) {
		   super.m_container.removeGlobalComponentSupport(getGlobalID(), FAULT_TOLERANCE_ROLE_PRIMARY);
		} else {
            super.m_container.removeGlobalComponentSupport(getGlobalID(), m_faultToleranceRole);
            stopFaultDetector();
			// Only the active role took the lease through the transition path, so a release is
			// scheduled only then; releaseLock returns without waiting.
			if (m_faultToleranceStateManager.getState(null) == 2) { // active
                releaseLock();
            }
        }
        
        m_domainState = null;
		  
		if(m_centralizedLogger != null)
			m_centralizedLogger.close();

        
        super.destroy();
    }
    
    
    /**
     * Routes a configuration change by element name: this instance's primary element, the domain
     * element, which triggers a logging reconfiguration, or any element under /containers/. Other
     * changes are ignored.
     */
    public synchronized void handleElementChange(IElementChange elementChange) {
        
        IElementIdentity id = elementChange.getElement().getIdentity();
        String configID = id.getName();
        
        // Deal with changes that pertain to Agent Manager first
        if (configID.equals(m_primaryConfigID)) {
            // A backup compares against the primary's ID, because its runtime settings come from
            // the primary element.
            handleAgentManagerElementChange(elementChange);            
        } else if (configID.equals("/domain/domain")) {
			configureCentralizedLogging();
        } else if (configID.startsWith("/containers/")) {

            handleContainerElementChange(elementChange);
        }
    }





    /**
     * Only change type 1 carries attribute deltas. Modified and new names go through the same
     * handler, and deleted names reset their settings to defaults.
     */
    private void handleAgentManagerElementChange(IElementChange elementChange){
        // Deal with Agent Manager runtime modification
        if (elementChange.getChangeType()==1) { // element changed
            IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();
            IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();
            String[] mods;
            mods = attrs.getModifiedAttributesNames();
            handleChangeAgentManagerAttrs(mods, attrs);                
            mods = attrs.getNewAttributesNames();
            handleChangeAgentManagerAttrs(mods, attrs);                
            mods = attrs.getDeletedAttributesNames();
            handleDeletedAgentManagerAttrs(mods);  
        }
    }

    /**
     * Collects new MIN_POLL_THREADS and MAX_POLL_THREADS values from the delta and applies them to
     * the running monitor. Any exception is logged, never rethrown.
     */
    private void handleChangeAgentManagerAttrs(String[] attributeNames, IDeltaAttributeSet modifiedAttrs){
        try{
            Integer newMinThreads = null;
            Integer newMaxThreads = null;
            int i;
            
            for (i=0; i<attributeNames.length; i++) {
                if (attributeNames[i].equals("MIN_POLL_THREADS")) {
                    newMinThreads = (Integer)modifiedAttrs.getNewValue("MIN_POLL_THREADS");                  
                }
                if (attributeNames[i].equals("MAX_POLL_THREADS")) {
                    newMaxThreads = (Integer)modifiedAttrs.getNewValue("MAX_POLL_THREADS");                  
                }
            }
            
            // When both values change, the bounds are first reset to 0 and 50, then max is set
            // before min. Example: going from min 10/max 20 to min 30/max 40 runs min 0, max 50,
            // max 40, min 30.
            if ((newMaxThreads != null) && (newMinThreads != null)) {
                // reset to 0 so we are sure it will get set
                m_stateMonitor.setMinThreads((short)0);
                // reset to default so
                m_stateMonitor.setMaxThreads((short)50);
                m_stateMonitor.setMaxThreads(newMaxThreads.shortValue());
                m_stateMonitor.setMinThreads(newMinThreads.shortValue());                        
            } else {                  
                if (newMaxThreads != null) {
                    m_stateMonitor.setMaxThreads(newMaxThreads.shortValue());                        
                }
                if (newMinThreads != null) {
                    m_stateMonitor.setMinThreads(newMinThreads.shortValue());                        
                }
            }
        } catch (Exception e){
            super.m_context.logMessage("Error modifying Agent Manager runtime from configuration change, trace follows...", e, 2);
        }
    }

    /**
     * Restores the defaults used elsewhere in this class for each deleted attribute: 0 and 50
     * polling threads, and for metrics a 20000 ms refresh interval, a 600000 ms collection
     * interval and no repeated alerts. Each branch skips a missing target.
     */
    private void handleDeletedAgentManagerAttrs(String [] attributeNames){
        try{
            for (int i=0; i<attributeNames.length; i++) {
                if (attributeNames[i].equals("MIN_POLL_THREADS") && m_stateMonitor != null) {
                    m_stateMonitor.setMinThreads((short)0);                  
                }
                if (attributeNames[i].equals("MAX_POLL_THREADS") && m_stateMonitor != null) {
                    m_stateMonitor.setMaxThreads((short)50);                  
                }
                if (attributeNames[i].equals("REFRESH_INTERVAL") && m_metricsRegistrar != null) {
                	m_metricsRegistrar.setRefreshInterval(20000L);
				}
                if (attributeNames[i].equals("COLLECTION_INTERVAL") && m_metricsRegistrar != null) {
                	m_metricsRegistrar.setCollectionInterval(600000L);
                }
                if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS") && m_metricsRegistrar != null) {
                	m_metricsRegistrar.setRepeatMetricAlerts(false);
                }
            }
        } catch (Exception e){
            super.m_context.logMessage("Error modifying Agent Manager runtime from configuration change [deletion]", e, 1);
        }
    }


    /**
     * Base descriptions followed by this class's four bits, separated by a comma.
     */
    public String getTraceMaskValues() {
        return super.getTraceMaskValues() + ',' + MANAGER_TRACE_MASK_VALUES;
    }

    /**
     * Public entry; the update counts as coming from outside the tracing bridge.
     */
    public void setTraceMask(Integer traceMask) {
        setTraceMask(traceMask, false);
    }

    /**
     * After the bridge has delivered an update, updates from other paths are ignored, so the
     * bridge's setting wins. Otherwise the mask is mirrored into the bridge. The forwarder's debug
     * output then follows bit 0x40 of the resulting mask.
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF) {

        if (!fromSDF)
        {
            if (m_SdfMFTracingIntegration.wasUpdated())
                return;

            m_SdfMFTracingIntegration.setTraceMask(traceMask);
        }

        super.setTraceMask(traceMask);

        if (m_stateNotificationForwarder != null)
        {
            m_stateNotificationForwarder.setDebug((m_traceMask & TRACE_FORWARDED_NOTIFICATIONS) > 0);
        }
    }

    /**
     * Resolves the collection and maps each member to its agent or component name. Members the
     * permissions manager denies are dropped, and the rest are invoked through the framework.
     * Synchronous results are merged into the permission result when one exists; otherwise the
     * framework's status, or null for async calls, is returned.
     */
    public ICollectiveOpStatus invoke(String configID, String operationName,
									  Object[] operationParams,
									  String[] signature,
									  Boolean sync,
									  Long timeout) throws MFException {
        // Both checks run before any configuration lookup; a fault tolerant instance that is not
        // active throws MFServiceNotActiveException.
        super.validateOnline();
		validateActive();
		configID = getStorageIDForCollection(configID);

		final boolean isSync = sync.booleanValue();


		// Get the components / ObjectNames of the target list
		HashMap ids = getCollectionIDs(configID, true);

		// We need to get the list of DEFINITE components this operation should be invoked on
		Collection canonicalNames = new HashSet(ids.keySet());
		
		// Create object names of the target list
		ObjectName[] objectNames = new ObjectName[canonicalNames.size()];
		// A malformed name throws before its slot is assigned but after index has moved on, so
		// that slot stays null in the array given to the permission check.
		int index = 0;
		Iterator namesIterator = canonicalNames.iterator();
		while (namesIterator.hasNext()) {
			CanonicalName nextName = (CanonicalName) namesIterator.next();
			try {
				objectNames[index++] = new ObjectName(nextName.getCanonicalName());
			} catch (MalformedObjectNameException e) {
				// We shouldn't run into this scenario
				// a bogus ObjectName will cause failure to invoke on the
				// target name. 
				e.printStackTrace();
			}
		} // while
		
		// The result may be null. When present, entries that carry a throwable mark denied targets
		// and are matched back by component name.
		CollectiveOpStatus permissionsManagerResults = m_permissionsManager.managePermissionCheck(objectNames, operationName);
		
		// Remove invocation targets which have a permission exception
		// if we changed the permission manager to use a Set of object names,
		// we could use Set.removeAll() to eliminate those with permission denied

		if (permissionsManagerResults!= null) {
			// Each denied entry removes at most one target whose canonical name string equals the
			// entry's component name.
			for (int i=0;i<permissionsManagerResults.getCount();i++){
				if (permissionsManagerResults.getThrowable(i)!=null){
					// A permission exception was found for this target so remove it
					Iterator iterator = canonicalNames.iterator();
					while (iterator.hasNext()) {
						CanonicalName canonicalName = (CanonicalName)iterator.next();
						if (canonicalName.getCanonicalName().equals(permissionsManagerResults.getComponentName(i))){
								iterator.remove();
								break;
						}
					}
				}
			}
		}

		// All targets had permission issues	
        if (canonicalNames.isEmpty()) {
            // When every target is denied, nothing is invoked and the denials are the whole
            // result.
            return permissionsManagerResults;
        }

		// Get the filtered names and proceed with invoke
		String[] remainingTargets = new String[canonicalNames.size()];

		Iterator iterator = canonicalNames.iterator();
		for (int i = 0; i < remainingTargets.length; i++) {
			remainingTargets[i] = ((CanonicalName)iterator.next()).getCanonicalName();
		}

		ICollectiveOpStatus componentResults;
		// exception handling.
		// This should handle only Exceptions thrown by requesting an invocation and waiting for the collective results --
		// we don't want to handle exceptions thrown by the invocation on the object
		try{
			componentResults = super.m_frameworkContext.invoke(remainingTargets,
				operationName,
				operationParams,
                signature,
                sync.booleanValue(),
                timeout.longValue());
            
			// Add results together
			// PermissionsManagerResults may not contain results for all components -- make sure neither is null
			if (permissionsManagerResults != null) {
				// Each component outcome is appended to the permission result, so the caller gets
				// denials and outcomes in one status. Asynchronous calls return only the denials.
				if (isSync && (componentResults != null)) {
					for (int i=0;i<componentResults.getCount();i++){
						permissionsManagerResults.addResult(componentResults.getComponentName(i),
														componentResults.getReturnValue(i),
														componentResults.getThrowable(i));
					}
				}
				return permissionsManagerResults;
			}

        } catch (Exception e) {
            // MFExceptions pass through unchanged; any other failure is wrapped with the operation
            // and collection named in the message.
            if (e instanceof MFException) {
                throw (MFException)e;
            } else {
				MFException exception = new MFException(
					"Failed invoke [" + operationName + "] on collection: " + configID);
				exception.setLinkedException(e);
				throw exception;
			}
        }
        
        // Reached only when there is no permission result: synchronous calls return the
        // framework's status and asynchronous ones return null.
        return isSync ? componentResults : null;
    }


	/**
	 * Normalizes a collection ID to its storage form. An ID that already maps to a logical name is
	 * kept. Otherwise a filesystem lookup turns a logical ID into its element's storage name, and
	 * an ID matching neither is returned unchanged.
	 */
	private String getStorageIDForCollection(String configID){
		// convert the id to a storage config id (from logical)
		String logical = m_frameworkContext.storageToLogical(configID);

		if (logical != null) {
			// passed in config id was a storage config id
			return configID;
		} else {
			// may be filesystem collection or storage id
			IElement element = m_frameworkContext.getFSConfiguration(configID, false);
			if (element != null) {
				// filesystem collection
				return element.getIdentity().getName();
			} else {
				// storage collection id
				return configID;
			}
		}
	}
    
    
    /**
     * The single pair is wrapped in arrays. Passing false makes internalSetAttributes drop each
     * target's return value, so only failures show in the status.
     */
    public ICollectiveOpStatus setAttribute(String configID, String attributeName,
						 Object attributeValue,
						 Boolean sync,
						 Long timeout) throws MFException {
        super.validateOnline();
        validateActive();
        return internalSetAttributes(false, configID, new String[] {attributeName},
				new Object[] {attributeValue}, sync, timeout);
    }
    
    
    public ICollectiveOpStatus setAttributes(String configID, String[] attributeNames,
						  Object[] attributeValues,
						  Boolean sync,
						  Long timeout) throws MFException {
        super.validateOnline();
		validateActive();
        // Passing true keeps each target's return value in the resulting status.
        return internalSetAttributes(true, configID, attributeNames, attributeValues, sync, timeout);
    }
    

	/**
	 * Returns the recorded state without polling any container.
	 */
	public IState[] getCollectiveState() {
        super.validateOnline();
        validateActive();
		return m_domainState.getDomainState();
	}

	/**
	 * Output follows the order of the requested IDs. IDs with no recorded container are skipped,
	 * and a repeated ID yields a repeated entry.
	 */
	public IState[] getCollectiveState(String[] runtimeID) {
        super.validateOnline();
        validateActive();
		ArrayList states = new ArrayList();
		IContainerState[] domainState = m_domainState.getDomainState();
		for (int i = 0; i < runtimeID.length; i++) {
			for (int j = 0; j < domainState.length; j++) {
				if (domainState[j].getRuntimeIdentity().getCanonicalName().equals(runtimeID[i])) {
					states.add(domainState[j]);
					break;
				}
			}
		}
		IState[] runtimeStates = new IState[states.size()];
		return (IState[])states.toArray(runtimeStates);
	}


	/**
	 * Looks each collection member up first as a container, then as a component within the
	 * container named by its domain and container parts. A member with no record gets a synthetic
	 * state 0 built from its configuration element name, so the result has one entry per member.
	 */
	public IState[] getCollectiveState(String configID) throws MFException {
        super.validateOnline();
        validateActive();
		HashMap ids = getCollectionIDs(configID, false);
		IContainerState[] domainState = m_domainState.getDomainState();
		ArrayList collectiveState = new ArrayList();
		Iterator iterator = ids.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			CanonicalName canonicalName = (CanonicalName)entry.getKey();
			// Example: a member named D.C:ID=X gives containerID D.C, and X is then searched among
			// that container's component states.
			String containerID = canonicalName.getDomainName() + '.' + canonicalName.getContainerName();
            
			Object o = null;
			for (int j = 0; j < domainState.length; j++) {
				if (domainState[j].getRuntimeIdentity().getCanonicalName().equals(
						canonicalName.getCanonicalName())) {
					o = domainState[j];
					break;
				} else
					if (domainState[j].getRuntimeIdentity().getCanonicalName().equals(
							containerID)) {

						IComponentState[] componentStates =
                            ((IContainerState)domainState[j]).getComponentStates();
						for (int k = 0; k < componentStates.length; k++) {
							if (componentStates[k].getRuntimeIdentity().getCanonicalName().equals(
									canonicalName.getCanonicalName())) {
								o = componentStates[k];
								break;
							}
						}
						// Stops scanning at the owning container whether or not the component was
						// found there.
						break;
					}
			}
			if (o == null) {
				IElementIdentity elementID = new ElementIdentity((String)entry.getValue(), null, null);

                // no known runtime state: report an unknown (0) state
                if (canonicalName.getComponentName().length() == 0) {
                    // An empty component name marks a container member, which gets a
                    // ContainerState rather than a ComponentState.
                    o = new ContainerState(canonicalName, elementID);
                    ((com.bradetec.mf.common.runtime.impl.ContainerState)o).setState((short)0);                    
                } else {
                    o = new ComponentState(canonicalName, elementID, 
                                           (short)0, null, 0, null);
                }
			}

			collectiveState.add(o);
		}
		IState[] runtimeStates = new IState[collectiveState.size()];
		return (IState[])collectiveState.toArray(runtimeStates);
	}


	/**
	 * Only an active instance may suspend. The work runs as a scheduled task: it tells the fault
	 * detector to suspend, sleeps in 2.5 s steps until the wait has passed, then resumes the
	 * detector unless the container is closing.
	 */
	public void suspendActiveRole(final Integer waitSeconds) throws MFException {
		 
		 short currentState = m_faultToleranceStateManager.getState(null);
		 if (currentState != 2)
			 throw new MFException("Cannot suspend \"" + IFaultTolerantState.STATE_TEXT[2]
				 + "\" state when Agent Manager is in a \""
				 + IFaultTolerantState.STATE_TEXT[currentState] + "\" state.");

		 Runnable suspender = new Runnable() {
			 public void run() {
				 long waitTime;
				 // Example: null or 0 waits one fault detection interval, 5000 ms by default. A
				 // value of 12 waits 12000 ms, which takes five 2.5 s sleeps because the loop
				 // exits only once 12500 ms exceeds 12000.
				 if (waitSeconds == null || waitSeconds.intValue() == 0)
					 waitTime = m_faultDetectionInterval;
				 else
					 waitTime = waitSeconds.intValue() * 1000;
				 long startTime = System.currentTimeMillis();
				 if (m_faultDetector != null) {
					 AgentManager.this.m_context.logMessage(
						 "Suspending \"" + IFaultTolerantState.STATE_TEXT[2] + "\" state for "
							 + waitSeconds + " seconds...", 2);
					 m_faultDetector.suspendActiveState();
					 do {
						 try { Thread.sleep(2500); } catch (InterruptedException ie) {}
						 // A closing container ends the task without resuming the detector.
						 if (AgentManager.this.getContext().getContainer().isClosing())
							 return;
					 } while ((System.currentTimeMillis() - startTime) <= waitTime);
					 // Checked again because stopFaultDetector can clear the field during the
					 // wait.
					 if (m_faultDetector != null) {
						 AgentManager.this.m_context.logMessage("...suspension complete",
							 3);
						 m_faultDetector.resumeAfterSuspend();
					 }
				 }
			 }
		 };
         super.m_context.scheduleTask(suspender, new Date());
	}
	

	public String getFaultToleranceRole() {
		return m_faultToleranceRole;
	}

    /**
     * Boxes the manager's current state: 0 when not fault tolerant, otherwise 1, 2 or 3 as set up
     * in init.
     */
    public Short getFaultTolerantState() {
        return new Short(m_faultToleranceStateManager.getState(null));
    }

    public String getFaultTolerantStateString() {
        return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)];
    }


	/**
	 * null signals that the attribute does not apply to a non-fault-tolerant instance.
	 */
	public Boolean getAllowFailover() {
		return m_isNotFaultTolerant ? null : new Boolean(m_allowFailover);
	}
    
    /**
     * Only an actual change is stored. The log line is skipped while active, and a re-enable logs
     * at a different level from a disable.
     */
    public void setAllowFailover(Boolean allowFailover) {
		if (m_isNotFaultTolerant) {
			throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant AgentManager");
		}
		boolean allow = allowFailover.booleanValue();
		if (allow != m_allowFailover) {
			if (m_faultToleranceStateManager.getState(null) != 2) {
				super.m_context.logMessage("Failover "
					+ (allow ? "reenabled" : "disabled"),
					(allow ? 3 : 2));
			}
			m_allowFailover = allow;
        }
    }
    
    /**
     * Reports the running monitor's value when there is one. Otherwise it reads the configuration,
     * using the primary element for a backup, and falls back to 50, the same default restored when
     * the attribute is deleted.
     */
    public Integer getMaxPollingThreads() {
        if (m_stateMonitor != null) {
            return new Integer(m_stateMonitor.getMaxThreads());
        }
        IElement amElement;
        if (m_isBackup){
            amElement = m_context.getConfiguration(m_primaryConfigID, true);
        } else {
            amElement = m_context.getConfiguration(true);
        }
        IAttributeSet amAttributes = amElement.getAttributes();
        Integer maxPollThreads = (Integer) amAttributes.getAttribute("MAX_POLL_THREADS");  
        if (maxPollThreads == null) {
            maxPollThreads = new Integer(50);
        }      
        return maxPollThreads;
    }

    /**
     * Same lookup as getMaxPollingThreads, with 0 as the fallback, matching the value restored on
     * deletion.
     */
    public Integer getMinPollingThreads() {
        if (m_stateMonitor != null) {
            return new Integer(m_stateMonitor.getMinThreads());
        }
        
        IElement amElement;
        if (m_isBackup){
            amElement = m_context.getConfiguration(m_primaryConfigID, true);
        } else {
            amElement = m_context.getConfiguration(true);
        }
        IAttributeSet amAttributes = amElement.getAttributes();
        Integer minPollThreads = (Integer) amAttributes.getAttribute("MIN_POLL_THREADS");  
        if (minPollThreads == null) {
            minPollThreads = new Integer(0);
        }
        return minPollThreads;                
    }


    /**
     * Handle notifications.
     * 
     * @param notification MF notification 
     * @see com.bradetec.mf.framework.INotificationHandler#handleNotification(INotification)
     */
    public void handleNotification(INotification notification) { 
		// Only category 0 is handled; notifications in any other category are ignored.
		if (notification.getCategory() == 0) { // system category
            handleSystemNotification(notification);
        }
    }


	  public String getLogFile() {
		  return m_centralizedLogger.getLogFile();
	  }

	  public void setLogFile(String path) throws Exception {
		  m_centralizedLogger.setLogFile(path);
	  }

	  public Long getLogFileSize() {
		  return new Long(m_centralizedLogger.length());
	  }

	  public Long getLogFileSizeThreshold() {
          return m_centralizedLogger.getLogFileSizeThreshold();
      }

	  public void setLogFileSizeThreshold(Long thresholdSize) {
          m_centralizedLogger.setLogFileSizeThreshold(thresholdSize);
      }

	  public Long getLogFileRolloverSizeThreshold() {
          return m_centralizedLogger.getLogFileRolloverSizeThreshold();
      }

	  public void setLogFileRolloverSizeThreshold(Long thresholdSize) {
		  m_centralizedLogger.setLogFileRolloverSizeThreshold(thresholdSize);
      }
	  
	  public Integer getLogFileRolloverTimeInterval() {
          return m_centralizedLogger.getLogFileRolloverTimeInterval();
	  }

	  public void setLogFileRolloverTimeInterval(Integer logFileRolloverTimeInterval) {
	      m_centralizedLogger.setLogFileRolloverTimeInterval(logFileRolloverTimeInterval);
      }

      /**
       * clearLogFile, saveLogFile, configureCentralizedLogging and logMessage synchronize on this
       * instance, so they do not interleave with each other.
       */
      public synchronized void clearLogFile() {
          m_centralizedLogger.clearLogFile();
      }

      public synchronized void saveLogFile(String path) {
          m_centralizedLogger.saveLogFile(path);
      }


      /**
       * Exposed as an MBean operation only in QA mode.
       */
      public void attemptLogFileRollover() throws IOException {
          m_centralizedLogger.attemptLogFileRollover();
      }

	  public String getLogExtract(Long fromPosition, Long readLength) {
          return m_centralizedLogger.getLogExtract(fromPosition, readLength);
	  }

	  public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength) {
          return m_centralizedLogger.getLogExtractAndLogFileSize(fromPosition, readLength);
	  }
    
    public synchronized void logMessage(String message) {
        m_centralizedLogger.logMessage(message);
    }

	
	/**
	 * Events whose source is in this component's own container are skipped; the rest are recorded
	 * through the framework's audit manager.
	 */
	public void recordAuditEvent(String source, String logger, String message) {
		if (new CanonicalName(source).getContainerName().equals(m_context.getComponentName().getContainerName()))
			return;		// don't record events for own container
		super.m_frameworkContext.getAuditManager().recordEvent(logger, message);
	}


    /**
     * Polls a container.
     * 
     * @param container name of the container
     * @param timeout in ms.
     * @return status of the container
     * @throws Exception invocation caused exception
     */
    IContainerState getContainerState(String container, long timeout) throws Exception {
        if (DEBUG) {
            System.out.println("AgentManager.getContainerState: " + container);
        }
        // Counts retries; at most one retry is made.
        int i = 0;
        while (true) {
            long checkTime = System.currentTimeMillis();
            try {
                // Calls getContainerState on the container's agent, named <container>:ID=AGENT,
                // and waits up to the given timeout.
                return (IContainerState)super.m_frameworkContext.invoke(container + ":ID=AGENT", "getContainerState",
                        IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY, true, timeout);
            } catch (Exception e) {
                // Example: a poll starting at t=1000 times out. If the recorded state for that
                // container has a timestamp after 1000, because a notification arrived meanwhile,
                // it polls once more. Otherwise, or on any other exception or a second timeout, an
                // Unreachable notification is sent and the exception rethrown.
                if (i < 1 && (e instanceof InvokeTimeoutException)) {
                    ++i;
                    // retry once if the container reported its state since this check began
                    ContainerState containerState = m_domainState.getContainerState(container);
                    if (containerState.getTimeStamp() > checkTime) {
                        continue;
                    }                    
                } 
                sendContainerUnreachableNotification(container, checkTime);
                throw e;
            } 
        }
    }

	/**
	 * Sent by the state listener on the move from waiting standby to active; it carries this
	 * instance's role as an attribute.
	 */
	void sendFailoverNotification() {
		INotification notification = m_context.createNotification(
			(short) 0, INotification.SUBCATEGORY_TEXT[0],
			FAILOVER_NOTIFICATION_TYPE, 2);
		notification.setLogType((short) 1);
		notification.setAttribute("FaultToleranceRole", m_faultToleranceRole);
		super.m_context.sendNotification(notification);
	}


    private MFRuntimeException createMFRuntimeException(Exception e) {
        // Need mechanism to create an MFRuntimeException with a linked exception
        return new MFRuntimeException(e.toString());
    }


	/**
	* Informs this AgentManager of a change in a container state.
	* Forwards the notification to all other containers if required.
	* @param notification system notification
	*/
	private void handleSystemNotification(INotification notification) {
		// Only subcategory 0 is processed. The domain record is updated before forwarding, so it
		// already reflects the change when local containers receive it.
		if (notification.getSubCategory().equals(
				INotification.SUBCATEGORY_TEXT[0])) {
			handleSystemStateNotification(notification);
			// forward notifications to the local containers
			if (!notification.getSourceIdentity().getCanonicalName().equals(
					super.m_frameworkContext.getComponentName().getCanonicalName()) &&
					!notification.getEventName().equals(STARTUP_NOTIFICATION_TYPE)) {
				// This instance's own notifications and Startup events are not forwarded.
				m_stateNotificationForwarder.handleNotification(notification);
			}
		}
	}


    /**
     * Maps one state notification to an update of the domain record. Startup and Load mark the
     * container 3 and schedule a poll; Shutdown and a named child failure mark it 1. Unload
     * removes one component, two component state events update one component, and container state
     * reports go to the monitor.
     */
    private void handleSystemStateNotification(INotification notification) {
        String event = notification.getEventName();
        String type = notification.getType();
        long timestamp = notification.getTimeStamp();
        IComponentIdentity source = notification.getSourceIdentity();
        // Container key in domain.container form, built from the notification's source.
        String sourceContainer = source.getDomainName() + '.' + source.getContainerName();
        
        if (DEBUG) {
            System.out.println("AgentManager.handleSystemStateNotification: " + 
                               source.getCanonicalName() + " -> " + event);
        } 
        
        if (event.equals(STARTUP_NOTIFICATION_TYPE)) {
			// do not update domain state with agent manager notification
            IComponentIdentity id =  super.m_frameworkContext.getComponentName();
            // Startup notifications whose source is this component are ignored; the notification
            // re-sent below uses this component's own context.
            if (source.getCanonicalName().equals(id.getCanonicalName())) {
                return;
            }

            // A poll is scheduled only when the update reports a change. The Startup notification
            // is re-sent either way, naming the source container.
            if (m_domainState.updateContainerState(sourceContainer,
                    (short) 3, timestamp)) {
                refreshContainerState(sourceContainer);
            }
            
            sendStartupNotification(sourceContainer);

        } else {
            // Container events are matched by full notification type, while component state
            // changes are matched by event name against IComponentState.STATE_TEXT.
            if (type.equals("system.state.Shutdown")) {
                m_domainState.updateContainerState(sourceContainer,
                        (short) 1, timestamp);
            
            } else if (type.equals("system.state.Load")) {
                m_domainState.updateContainerState(sourceContainer,
                        (short) 3, timestamp);
            
                refreshContainerState(sourceContainer);
            
            } else if (type.equals("system.state.Unload")) {
                String componentID = (String)notification.getAttributes().get(
                        "ID");
            
                m_domainState.removeComponentState(sourceContainer, componentID, timestamp);
            
            } else if (event.equals(IComponentState.STATE_TEXT[3])) {
                String lastError = (String)notification.getAttributes().get(
                        "LastError");
                Integer lastErrorLevel = new Integer((String)notification.getAttributes().get(
                        "LastErrorLevel"));
            
                if (m_domainState.updateComponentState(sourceContainer, source.getComponentName(),
                        (short) 3, lastError, lastErrorLevel, timestamp)) {
                    refreshContainerState(sourceContainer);
                }
            
            } else if (event.equals(IComponentState.STATE_TEXT[1])) {
                String lastError = (String)notification.getAttributes().get(
                        "LastError");
                Integer lastErrorLevel = new Integer((String)notification.getAttributes().get(
                        "LastErrorLevel"));
            
                if (m_domainState.updateComponentState(sourceContainer, source.getComponentName(),
                        (short) 1, lastError, lastErrorLevel, timestamp)) {
                    refreshContainerState(sourceContainer);
                }
            
            } else if (type.equals("system.state.ContainerState")) {
                IContainerState containerState =
                    (IContainerState)notification.getAttributes().get("ContainerState");
            
                // Full container state reports go to the monitor along with the notification's
                // timestamp.
                m_stateMonitor.handleContainerStateNotification(containerState, timestamp);
            
            } else if (type.equals("system.state.Failure")) {
			
                HashMap attributes = notification.getAttributes();
            
                // The failing child container, when the notification names one, is marked 1.
                String childContainer = (String)attributes.get("Container");
            
                if (childContainer != null) {
                    m_domainState.updateContainerState(
                            childContainer, (short) 1, timestamp);
                }
            }
        }
    }


    /**
     * Schedules the container's state to be immediately polled by the 
     * <code>DomainStateMonitor</code>.
     * 
     * @param container container canonical name
     */
    private void refreshContainerState(String container) {
        // Does nothing while no monitor exists, as on a standby; the container is then polled only
        // once a monitor runs.
        if (m_stateMonitor != null) {
            m_stateMonitor.schedule(container);
        }
    }


    /**
     * A created container element, unless it is a template, is added and polled; a deleted one is
     * removed. Both then force a full monitor reschedule. A delta element with change type 1 has
     * its new and modified attributes applied through handleChangeContainerAttrs.
     */
    private void handleContainerElementChange(IElementChange elementChange) {
        
        if (elementChange.getElement() instanceof IElement) {
            IElement configuration = (IElement)elementChange.getElement();
            
            switch (elementChange.getChangeType()) {
                case 0: // element created
                    // don't action container whose runtime should not yet exist
                    if (((IDirElement)configuration).isTemplate()) {
                        return;
                    }
                    m_domainState.addContainer(configuration);
                    IContainerIdentity containerID = new ContainerIdentity(configuration);
                    // Example: domain D and container C give the name D.C with an empty component
                    // part, the form the monitor schedules by.
                    CanonicalName canonicalName = new CanonicalName(containerID.getDomainName(),
                                                                    containerID.getContainerName(),
                                                                    "");
                    refreshContainerState(canonicalName.getCanonicalName());
                    break;
                    
                case 2: // element deleted
                    m_domainState.removeContainer(configuration.getIdentity().getName());
                    break;
                    
                default:
                    return;// no rescheduling will happen
            }
            
            if (m_stateMonitor != null) {
                m_stateMonitor.reschedule();
            }
        } else if (elementChange.getElement() instanceof IDeltaElement) {        
            IDeltaElement delta = (IDeltaElement)elementChange.getElement();
            String configID = delta.getIdentity().getName();
            // Reads the current full element, so container identity can be derived from it in
            // handleChangeContainerAttrs.
            IElement configuration = super.m_context.getConfiguration(configID, true);
            
            switch (elementChange.getChangeType()) {
                case 1: // element changed
                    IDeltaAttributeSet attrs = (IDeltaAttributeSet)delta.getDeltaAttributes();
                    String[] mods;
                    mods = attrs.getModifiedAttributesNames();
                    handleChangeContainerAttrs(mods, attrs, configuration);                
                    mods = attrs.getNewAttributesNames();
                    handleChangeContainerAttrs(mods, attrs, configuration);               
                    mods = attrs.getDeletedAttributesNames();
                    break;
                    
                default:
                    return;// no rescheduling will happen
            }
        }
    }
    

    /**
     * A changed MONITORING flag reschedules just that container. A changed CONTAINER_NAME replaces
     * the container's record and forces a full reschedule.
     */
    private void handleChangeContainerAttrs(String[] mods, IDeltaAttributeSet attrs,
                                            IElement configuration) {
        for (int i = 0; i < mods.length; i++) {
            if (mods[i].equals("MONITORING")) {
                // only reschedule according to container monitoring flag being changed
                // if monitor still exists. If container now being turned off, the
                // monitor will, at some point in the future, check for this state set
                // on monitor container itself
                if (m_stateMonitor != null) {
                    IContainerIdentity containerID = new ContainerIdentity(configuration);
                    CanonicalName canonicalName = new CanonicalName(containerID.getDomainName(),
                                                                    containerID.getContainerName(),
                                                                    "");
                    m_stateMonitor.reschedule(canonicalName.getCanonicalName());
                }
            } else if (mods[i].equals("CONTAINER_NAME")) {
                    // probably a rare case
                    m_domainState.removeContainer(configuration.getIdentity().getName());
                    m_domainState.addContainer(configuration);
                    // we need to do a full reschedule here
                    if (m_stateMonitor != null) {
                        m_stateMonitor.reschedule();
                    }
            }
        }
    }


    /**
     * Announces that a container finished starting, passing its name as the Container attribute.
     */
    private void sendStartupNotification(String container) {
        INotification notification = m_context.createNotification((short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                STARTUP_NOTIFICATION_TYPE,
                3);
        notification.setLogType((short) 0);
        
        notification.setAttribute("Container", container);
        
		super.m_context.sendNotification(notification);
    }
    

    /**
     * Logs only when trace bit 0x20 is set, but always sends the notification with the container
     * and the time the failed check began.
     */
    private void sendContainerUnreachableNotification(String container, long checkTime) {
        if ((super.m_traceMask & TRACE_CONTAINER_UNREACHABLE) > 0) {
            super.m_context.logMessage("Container unreachable: " + container,
                    7);
        }
        
        INotification notification = m_context.createNotification((short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                UNREACHABLE_NOTIFICATION_TYPE, 1);
        notification.setLogType((short) 1);
        notification.setAttribute("Container", container);
        
        notification.setAttribute("CheckTime", new Date(checkTime));
		super.m_context.sendNotification(notification);
    }

    
    /**
     * Builds a map from each member's canonical name to its configuration element name. A null or
     * empty ID throws MFRuntimeException and an unknown one throws MFException. When
     * appendAgentIDs is true, container members get :ID=AGENT appended, so runtime ID D.C becomes
     * D.C:ID=AGENT; component collections never get it.
     */
    private HashMap getCollectionIDs(String configID, boolean appendAgentIDs) throws MFException {
        if (configID == null || configID.length() == 0) {
            throw new MFRuntimeException("Bad config identity: " + configID);
        }
        
        IElement collectionConfig = super.m_context.getConfiguration(configID, true);
        if (collectionConfig == null) {
            throw new MFException("Unknown collection: " + configID);
        }
        
        // Any type other than MF_CONTAINER_COLLECTION is read as a component collection, using
        // COMPONENTS and COMPONENT_RUNTIME_ID.
        boolean isContainerCollection = isContainerCollection(collectionConfig);
        if (!isContainerCollection) {
            appendAgentIDs = false;
        }
        IAttributeSet attributes = collectionConfig.getAttributes();
        IAttributeSet idSet = (IAttributeSet)attributes.getAttribute(
            isContainerCollection ? "CONTAINERS" : "COMPONENTS");
        HashMap ids = new HashMap();
        Iterator iterator = idSet.getAttributes().values().iterator();
        while (iterator.hasNext()) {
            IAttributeSet attrs = (IAttributeSet)iterator.next();
            String runtimeID = (String)attrs.getAttribute(
                    isContainerCollection ? "CONTAINER_RUNTIME_ID" :
                        "COMPONENT_RUNTIME_ID");
            CanonicalName canonicalName = null;
            if (isContainerCollection && appendAgentIDs) {
                canonicalName = new CanonicalName(runtimeID + ":ID=" + "AGENT");
            } else {
                canonicalName = new CanonicalName(runtimeID);
            }
            Reference configRef = (Reference)attrs.getAttribute(
                    isContainerCollection ? "CONFIG_REF" : "CONFIG_REF");
            ids.put(canonicalName, configRef.getElementName());
        }
        
        return ids;
    }

    
	static boolean isContainerCollection(IElement collectionConfig) {
		return collectionConfig.getIdentity().getType()
			.equals("MF_CONTAINER_COLLECTION");
    }

	static boolean isComponentCollection(IElement collectionConfig) {
		return collectionConfig.getIdentity().getType()
			.equals("MF_COMPONENT_COLLECTION");
	}


    /**
     * Sets the attributes on each permitted member as a separate task on the container's task
     * scheduler. In sync mode, results collect in a Hashtable keyed by canonical name string as
     * {value, exception} pairs while the caller waits on it. Members with no result by the
     * deadline get an InvokeTimeoutException, and the pairs are appended to the permission result
     * or to a new status.
     */
    private ICollectiveOpStatus internalSetAttributes(final boolean reportAttributes,
						   String configID, 
						   final String[] attributeNames,
						   final Object[] attributeValues,
						   Boolean sync, Long timeout)
						   throws MFException {

            // Taken before any lookup, so the timeout covers the whole call, not just the wait.
            final long startTime = System.currentTimeMillis();

			configID = getStorageIDForCollection(configID);

            // Create components from the target list
            final HashMap ids = getCollectionIDs(configID, true);

			// We need to get the list of DEFINITE components this operation should be invoked on
			Collection canonicalNames = new HashSet(ids.keySet());

			final boolean isSync = sync.booleanValue();
			// No table in async mode; each task tests for null and discards its outcome.
			final Hashtable results = isSync ? new Hashtable(ids.size()) : null;

			
			IPermissionsManager permissionsManager = super.m_frameworkContext.getPermissionsManager();
			
			// Create object names of the target list
			ObjectName[] objectNames = new ObjectName[canonicalNames.size()];
			int index = 0;
			Iterator namesIterator = canonicalNames.iterator();
			while (namesIterator.hasNext()) {
				CanonicalName nextName = (CanonicalName) namesIterator.next();
				try {
					objectNames[index++] = new ObjectName(nextName.getCanonicalName());
				} catch (MalformedObjectNameException e) {
					// We shouldn't run into this scenario
					// a bogus ObjectName will cause failure to invoke on the
					// target name. 
					e.printStackTrace();
				}
			} // while
			
			// Checked under the fixed operation name setAttributes for both the single and
			// multi-attribute paths.
			CollectiveOpStatus permissionsManagerResults = permissionsManager.managePermissionCheck(objectNames,
				"setAttributes");
			
			// Remove invocation targets which have a permission exception
			// if we changed the permission manager to use a Set of object names,
			// we could use Set.removeAll() to eliminate those with permission denied

			if (permissionsManagerResults!= null) {
				for (int i=0;i<permissionsManagerResults.getCount();i++){
					if (permissionsManagerResults.getThrowable(i)!=null){
						// A permission exception was found for this target so remove it
						Iterator iterator = canonicalNames.iterator();
						while (iterator.hasNext()) {
							CanonicalName canonicalName = (CanonicalName)iterator.next();
							if (canonicalName.getCanonicalName().equals(permissionsManagerResults.getComponentName(i))){
									iterator.remove();
									break;
							}
						}
					}
				}
			}


            Iterator iterator = canonicalNames.iterator();
            while (iterator.hasNext()) {
                final String canonicalName = ((CanonicalName)iterator.next()).getCanonicalName();
                // Each task captures one target name. An exception becomes the second slot of that
                // target's pair.
                Runnable invoker = new Runnable() {
                    public void run() {
                        Object rtnValue = null;
                        Exception ex = null;
                    
                        try {
                            rtnValue = m_frameworkContext.setAttributes(canonicalName,
                                                                        attributeNames,
                                                                        attributeValues,
                                                                        isSync);
                            // Drops the return value for setAttribute, so its status reports only
                            // failures.
                            rtnValue = reportAttributes ? rtnValue : null;

                        } catch (Exception e) {
                            ex = e;
                        }
                    
                        // no results are collected for asynchronous requests
                        if (results == null) {
                            return;
                        }
                        
                        // The waiter is notified only when the last expected result arrives,
                        // counted against the targets left after the permission check.
                        synchronized (results) {
                            if (ex != null) {
                                results.put(canonicalName, new Object[] { null, ex });
                            } else if (isSync) {
                                results.put(canonicalName, new Object[] { rtnValue, null });
                            }
                        
                            // only call notifyAll() when all responses are received
                            if (isSync && (results.size() == canonicalNames.size())) {
                                results.notifyAll();
                            }
                        }
                    }
                };
                
                m_taskScheduler.scheduleTask(invoker, false);
            }
            
            // set the results and wait given timeout for responses
            if (!isSync) {
                // Asynchronous calls return only the permission result, which may be null.
                return permissionsManagerResults;
            }
            
            // wait for timeout to get results
            synchronized (results) {
                try {
                    // A timeout of zero or less waits with no limit until every target left after
                    // the permission check has a result.
                    if (timeout.longValue() <= 0) {
                        // no timeout - wait for all results
                        while (results.size() < canonicalNames.size()) {
                            results.wait();
                        }
                    } else {
                        // Example: with timeout 5000 and 1200 ms already spent, it waits up to
                        // 3800 ms. After each wake the remaining time is recomputed, until it
                        // reaches 0 or every result is in.
                        long waitTime = timeout.longValue()
                            - (System.currentTimeMillis() - startTime);
                        while (waitTime > 0 && results.size() < canonicalNames.size()) {
                            results.wait(waitTime);
                            waitTime = timeout.longValue()
                                - (System.currentTimeMillis() - startTime);
                        }
                    }
                } catch (InterruptedException ie) {
                    // do nothing
                }
                
                // fill in all timed out requests
                iterator = canonicalNames.iterator();
                // Runs while still holding the table's lock, so tasks finishing now block until
                // the timeout entries are in place.
                while (iterator.hasNext()) {
                    String canonicalName = ((CanonicalName)iterator.next()).getCanonicalName();
                    Object result = results.get(canonicalName);
                    if (result == null) {
                        results.put(canonicalName,
                                new Object[] {
                                null,
                                        new InvokeTimeoutException("Request timeout.")
                            });
                    }
                }
            }
            
            Object[] entries = results.entrySet().toArray();
            
            CollectiveOpStatus collectiveOpStatus = null;
			// If the permissions manager result is not null, return that object instead
			if (permissionsManagerResults == null) {
				collectiveOpStatus = new CollectiveOpStatus(entries.length);
				permissionsManagerResults = collectiveOpStatus;
			}
			// Denials from the permission check stay in the returned status alongside these
			// entries.
			for (int i = 0; i < entries.length; i++) {
                Map.Entry entry = (Map.Entry)entries[i];
                Object[] result = (Object[])entry.getValue();
                ( permissionsManagerResults).addResult((String)entry.getKey(),
                                       result[0],
                                       (Throwable)result[1]);
            }
            return permissionsManagerResults;    
    }
    
    
    /**
     * Works out the role and the primary configuration. A BACKUP_CONFIG_ELEMENT_REF_ATTR reference
     * makes this element the primary. An element of BACKUP_AGENT_MANAGER_TYPE is a backup, must
     * reference its primary, and takes its settings from it. If neither applies, the role stays
     * empty.
     */
    private void readConfiguration(IComponentContext context) {
        Object tmp = null;

        // read primary or backup AgentManager element
		IElement amElement = context.getConfiguration(true);

		// read configuration ID attribute
		m_configID = amElement.getIdentity().getName();

        // read Agent Manager
        IAttributeSet amAttributes = amElement.getAttributes();

        // a reference to a backup configuration makes this the primary
        IAttributeSet references = (IAttributeSet)amAttributes.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTR);
        if (references != null) {
            Reference backupRef =
                (Reference)references.getAttribute(BACKUP_CONFIG_ELEMENT_REF_ATTR);
            if (backupRef != null) {
				m_faultToleranceRole = FAULT_TOLERANCE_ROLE_PRIMARY;
            }
        }

		// figure out primary config element
		if (amElement.getIdentity().getType().equals(BACKUP_AGENT_MANAGER_TYPE)) {
			// Tested after the primary check, so the backup type wins if both apply.
			m_faultToleranceRole = FAULT_TOLERANCE_ROLE_BACKUP;

			// read references
			IAttributeSet backupRefs = (IAttributeSet)amAttributes.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTR);
			if (backupRefs == null) {
                throw new MFRuntimeException("Backup Agent Manager configuration " 
                        + m_configID + " does not reference a primary configuration");
			}

			// read primary config reference
			Reference primaryRef = (Reference)backupRefs.getAttribute(PRIMARY_CONFIG_ELEMENT_REF_ATTR);
			if (primaryRef == null) {
				throw new MFRuntimeException("Backup Agent Manager configuration "
					+ m_configID + " does not reference a primary configuration");
			}

			// store configuration
			m_primaryConfigID = primaryRef.getElementName();
            IElement primaryEl = context.getConfiguration(m_primaryConfigID, true);
			amAttributes = primaryEl.getAttributes();
		} else {
			m_primaryConfigID = m_configID;
		}

		m_isNotFaultTolerant = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_DEFAULT);
		m_isPrimary = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_PRIMARY);
		m_isBackup = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_BACKUP);

		tmp = amAttributes.getAttribute("FAULT_DETECTION_INTERVAL");
		// Example: FAULT_DETECTION_INTERVAL 8 gives 8000 ms; an absent value gives 5000 ms.
		m_faultDetectionInterval = (tmp == null ?
			5 : ((Integer)tmp).intValue()) * 1000;

		// Needs m_centralizedLogger, which init creates before calling this method.
		m_centralizedLogger.configure();
    }


	private synchronized void configureCentralizedLogging() {
		m_centralizedLogger.configure();
	}
    

    /**
     * Creates a daemon monitor, applies the configured thread bounds (from the primary element on
     * a backup) and starts it. If reading the configuration fails, the monitor keeps its own
     * defaults.
     */
    private void startDomainStateMonitor() {
        m_stateMonitor = new DomainStateMonitor(this, m_domainState, super.m_context);
        m_stateMonitor.setDaemon(true);
        
        try {
			IElement amElement;
			if (m_isBackup) {
				amElement = m_context.getConfiguration(m_primaryConfigID, true);
			} else {
				amElement = m_context.getConfiguration(true);
			}
			IAttributeSet amAttributes = amElement.getAttributes();
            if (amAttributes != null) {
                
				Integer minThreads = (Integer)amAttributes.getAttribute(
					"MIN_POLL_THREADS");
				Integer maxThreads = (Integer)amAttributes.getAttribute(
					"MAX_POLL_THREADS");
            
				if (maxThreads != null) {
					// Max is applied before min, the same order handleChangeAgentManagerAttrs
					// uses.
					m_stateMonitor.setMaxThreads(maxThreads.shortValue());
				}
				if (minThreads != null) {
					m_stateMonitor.setMinThreads(minThreads.shortValue());
				}
            }
        } catch (Exception e) {
            // do nothing
        }
        
        m_stateMonitor.start();
    }


    /**
     * Clears the field so refreshContainerState, the attribute getters and later stops see no
     * monitor.
     */
    private void stopDomainStateMonitor() {
        if (m_stateMonitor != null) {
            m_stateMonitor.cleanup();
            m_stateMonitor = null;
        }
    }

    /**
     * Called from init only for fault tolerant instances; stopFaultDetector in destroy undoes it.
     */
    private void startFaultDetector() {
		m_faultDetector = new FaultDetector(this);
		m_faultDetector.setTestInterval(m_faultDetectionInterval);
		m_faultDetector.start();
    }

	private void stopFaultDetector() {
		 if (m_faultDetector != null) {
			 m_faultDetector.close();
			 m_faultDetector = null;
		 }
    }


	IStateManager getFaultToleranceStateManager() {
		return m_faultToleranceStateManager;
    }

	IFrameworkComponentContext getContext() {
		return super.m_frameworkContext;
	}


	/**
	 * Runs for 1→2 and 3→2. It takes the roleless global registration. If
	 * globalComponentAlreadyExists sets m_abortFailover meanwhile, the registration is undone and
	 * a RecoverableStateChangeException cancels the move; otherwise the domain state monitor
	 * starts.
	 */
	public class ToActiveStateController implements IStateController {
		public boolean changeState()
			throws NonRecoverableStateChangeException, RecoverableStateChangeException {
			// Cleared first, so an abort left from an earlier attempt cannot cancel this one.
			m_abortFailover = false;
			String msgPrefix = '[' + m_faultToleranceRole + "] ";
            try {
                m_container.addGlobalComponentSupport(getGlobalID(),
													  null,
													  AgentManager.this);
            } catch (Exception e) {
                m_container.removeGlobalComponentSupport(getGlobalID(), null);
                m_context.logMessage(msgPrefix + "Failed communications initialization," +
					" trace follows...", e, 1);
                m_container.shutdown(9);
			}
			if (m_abortFailover) {
				m_container.removeGlobalComponentSupport(getGlobalID(), null);
				String message = msgPrefix + "Failover aborted: an active Agent Manager already exists";
				m_context.logMessage(message, 1);
				throw new RecoverableStateChangeException(message);
			}
			startDomainStateMonitor();
			return true;
		}
    }

	/**
	 * Runs for 2→1 and 2→3. It schedules the lease release, drops the roleless registration and
	 * stops the monitor, returning at once.
	 */
	public class FromActiveStateController implements IStateController {
		// non-blocking
        public boolean changeState() {
            releaseLock();
            m_container.removeGlobalComponentSupport(getGlobalID(), null);
            stopDomainStateMonitor();
			return true;
		}
	}

	/**
	 * The 1→3 move has no side effects, so it always succeeds.
	 */
	public class WaitingStandbyStateController implements IStateController {
        // non-blocking
		public boolean changeState() {
			return true;
		}
	}

	/**
	 * Logs each transition. Only 3→2, a failover from waiting standby, also sends the Failover
	 * notification.
	 */
	public class StateListener implements IStateListener {
		public void stateChanging(short currentState, short intendedState) {}

		// states: 1 standby, 2 active, 3 waiting standby
		public void stateChanged(short previousState, short currentState) {
			switch (previousState) {
			case 1:
				switch (currentState) {
				case 2:
				case 3:
					m_context.logMessage(
						"Transition to state: \""
							+ IFaultTolerantState.STATE_TEXT[currentState] + '"',
						3);
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (currentState) {
				case 1:
					m_context.logMessage(
						"Transition to state: \""
							+ IFaultTolerantState.STATE_TEXT[currentState] + '"',
						3);
					break;
				case 3:
					m_context.logMessage(
						"Reverting to state: \""
							+ IFaultTolerantState.STATE_TEXT[currentState] + '"',
						3);
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (currentState) {
				case 1:
					m_context.logMessage(
						"Reverting to state: \""
							+ IFaultTolerantState.STATE_TEXT[currentState] + '"',
						2);
					break;
				case 2:
					m_context.logMessage(
						"Failover to state: \""
							+ IFaultTolerantState.STATE_TEXT[currentState] + '"',
						2);
					sendFailoverNotification();
					break;
				default:
					break;
				}
				break;
			default:
				break;
            }
        }

		/**
		 * Logged when a requested transition does not complete, for example when
		 * ToActiveStateController throws after an abort.
		 */
		public void stateChangeFailed(short currentState, short intendedState) {
			m_context.logMessage(
				"Failed to change from "
					+ IFaultTolerantState.STATE_TEXT[currentState] + " to "
					+ IFaultTolerantState.STATE_TEXT[intendedState],
				3);
        }
    }


    /**
     * Links this component's trace mask with the tracing base class under a fixed name and this
     * component's mask descriptions. After an update arrives through it, setTraceMask ignores
     * updates from other paths.
     */
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing {

        private boolean m_updateTraceLevelWasCalled = false;

        SdfMFTracingIntegration() {
            super("sonic.mf.am", AgentManager.this.getTraceMaskValues());
            // Seeds the bridge with the mask current when the component is constructed.
            setTraceMask();
        }

        private void setTraceMask() {
            setTraceMask(new Integer(AgentManager.this.m_traceMask));
        }

        boolean wasUpdated() {
            return m_updateTraceLevelWasCalled;
        }

        /**
         * Called when the trace level is updated through SDF.
         * @param   doiIDNotUsed  unused
         * @param   parameters  operation parameters
         * @param   buffer  output buffer
         */
        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters,
                                     StringBuffer buffer) {

            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            m_updateTraceLevelWasCalled = true;
            // Passing true skips the wasUpdated check and the write back into this bridge.
            AgentManager.this.setTraceMask(getCurrentMask(), true);
        }

    }
    
    /**
     * A non-fault-tolerant instance always passes; a fault tolerant one must be in state 2.
     */
    private void validateActive() {
        if (!m_isNotFaultTolerant
            && (m_faultToleranceStateManager.getState(null) != 2)) {
            throw new MFServiceNotActiveException('['
                                                  + m_faultToleranceRole
                                                  + "] "
                                                  + "Agent Manager not active");
        }
    }
    
    /**
     * Asks the directory service for a lease owned by this VMID. Example: 5000 ms detection, 5000
     * ms latency, 10000 ms connect timeout and a 15000 ms request timeout give 35000 ms, sent as
     * 35 seconds. The call itself waits up to the lease request timeout.
     */
    boolean leaseLock() throws Exception {
        long connectTimout = m_connectorServer.getConnectTimeout();
        long leaseRequestTimeout = getLeaseRequestTimeout();
        long leaseDuration = m_faultDetectionInterval + LATENCY_LEASE_LOCK
                            + connectTimout + leaseRequestTimeout;
        return ((Boolean)getContext().invoke(getDSTarget(), "leaseLock",
                new Object [] { getGlobalID(), getVMID(), new Integer((int)(leaseDuration/1000)) },
                LEASELOCK_SIGNATURE, true, leaseRequestTimeout)).booleanValue();
    }
    
    long getLeaseRequestTimeout() {
        // The cast applies before the shift, so this is a quarter of the request timeout. Example:
        // 60000 gives 15000, above the floor; 30000 gives 7500, so 10000 is used.
        int requestTimeout = (int)m_connectorServer.getRequestTimeout() >> 2;
        long leaseRequestTimeout = (requestTimeout > LEASE_REQUEST_TIMEOUT_MIN)
                                   ? (long)requestTimeout
                                   : LEASE_REQUEST_TIMEOUT_MIN;
        return leaseRequestTimeout;
    }
    
    /**
     * Runs as a scheduled task, so the calling transition or destroy does not wait on the
     * directory service; the invoke is given a timeout of 0.
     */
    void releaseLock() {
        Runnable lockReleaser = new Runnable() {
            public void run() {
                try {
                    String [] SIGNATURE = {String.class.getName(),String.class.getName()};
                    getContext().invoke(getDSTarget(), "releaseLock", new Object [] {getGlobalID(),
                                        getVMID()}, SIGNATURE, true, 0L);
                } catch(Exception e) { /*do nothing, lease will eventually time out*/ }
            }
        };
        super.m_context.scheduleTask(lockReleaser, new Date());
    }

    /**
     * Example: domain D gives D.DIRECTORY SERVICE:ID=DIRECTORY SERVICE.
     */
    private String getDSTarget() {
        StringBuffer target = new StringBuffer();
        target.append(getContext().getComponentName().getDomainName()).append('.');
        target.append("DIRECTORY SERVICE");
        target.append(':').append("ID=").append("DIRECTORY SERVICE");
        return target.toString();
    }
    
    private String getVMID() {
        return m_vmID;
    }


    /**
     * Handles a report that the global ID is taken elsewhere. A non-fault-tolerant instance or a
     * same-role conflict aborts the container, and a waiting standby marks its pending failover
     * for abort. Otherwise the instance asks to move from active (2) to waiting standby (3), and
     * aborts if that request fails.
     */
    public void globalComponentAlreadyExists(String name) {
		if (m_isNotFaultTolerant) {
			m_context.logMessage(
				"A non-fault tolerant or \""
					+ FAULT_TOLERANCE_ROLE_PRIMARY
					+ "\" Agent Manager appears to be running elsewhere;"
					+ " it must be shutdown prior to starting this container"
					+ " hosting the \"" + FAULT_TOLERANCE_ROLE_PRIMARY + "\" Agent Manager",
				1);
			abortContainer();
		} else if (name.startsWith('[' + m_faultToleranceRole + ']')) {
			// The reported name starts with this instance's role in brackets, so another instance
			// holds the same role.
			m_context.logMessage(
				"A \""
					+ m_faultToleranceRole + "\" Agent Manager appears to be running elsewhere;"
					+ " it must be shutdown prior to starting this container"
					+ " hosting the \"" + m_faultToleranceRole + "\" Agent Manager",
				1);
			abortContainer();
		} else if (m_faultToleranceStateManager.getState(null) == 3) {
			// waiting standby: abort the pending failover
			m_abortFailover = true;
		} else {
			m_context.logMessage(
				"An \"Active\" Agent Manager appears to be running elsewhere",
				2);
			try {
				m_faultToleranceStateManager.requestStateChange(
					(short) 2, (short) 3, null);
			} catch(MFException ex) {
				m_context.logMessage(
					"Failed to revert to \"Standby\"; shutting down this container for manual resolution",
					1);
				abortContainer();
			}
		}
	}
	
	/**
	 * Logs, then shuts the container down with the same argument the uniqueness conflicts use.
	 */
	private void abortContainer() {
		m_context.logMessage("Aborting container", 1);
		m_frameworkContext.getContainer().shutdown(6);
	}

} 	// end AgentManager
