/*
 * Runs the domain-wide agent manager as a framework component: it keeps a CurrentDomainState of
 * every configured container, updates it from system state notifications and configuration
 * changes, and answers collective state queries from it. Collective invoke and set-attribute
 * requests turn a collection configuration into target canonical names, drop targets that fail the
 * permissions check, send the requests out and merge the results into one ICollectiveOpStatus. At
 * init it reads its role from configuration. A non-fault-tolerant instance registers globally and
 * starts its monitor in start(), while a primary or backup instance runs a fault tolerance state
 * manager whose controllers register, unregister and start or stop monitoring. A background thread
 * repeats the uniqueness call until uniquenessCheck answers, and duplicate instances shut the
 * container down.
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
import java.rmi.dgc.VMID;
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
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The agent manager component tracks the runtime state of the domain's containers
 * and performs operations on container and component collections.
 */

public final class AgentManager extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, INotificationHandler, IGlobalComponentListener {
    /**
     * When true, getContainerState and handleSystemStateNotification print a line to standard
     * output for each call; nothing in this class changes it.
     */
    private static boolean DEBUG=false;

    private String m_configID; // configID of this Agent Manager
    private String m_primaryConfigID; // configID of the Primary Agent Manager (this AM's own configID if it is not a backup)
    
    /**
     * Created in init and fed by handleSystemNotification; setTraceMask turns on its debug output
     * when the forwarded-notifications trace bit is set.
     */
    private NotificationForwarder m_stateNotificationForwarder;
                
    public static final String STARTUP_NOTIFICATION_TYPE = "Startup";
    public static final String UNREACHABLE_NOTIFICATION_TYPE = "Unreachable";
    public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";

    public static final String BACKUP_AGENT_MANAGER_TYPE = "MF_BACKUP_AGENT_MANAGER";
    public static final String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";
    public static final String PRIMARY_CONFIG_ELEMENT_REF_ATTR = "PRIMARY_AM_CONFIG_ELEMENT_REF";
    public static final String BACKUP_CONFIG_ELEMENT_REF_ATTR = "BACKUP_AM_CONFIG_ELEMENT_REF";

    /**
     * Obtained from the container in init; internalSetAttributes schedules one invoker task on it
     * per target.
     */
    private ITaskScheduler m_taskScheduler;
    
    /**
     * Runtime state of all containers under "/containers", built in init and read by every
     * getCollectiveState overload; destroy sets it to null.
     */
    private CurrentDomainState m_domainState;
    /**
     * Non-null only while monitoring runs: a non-fault-tolerant instance creates it in start(), a
     * fault-tolerant one in ToActiveStateController, and stopDomainStateMonitor clears it. Callers
     * check it for null before use.
     */
    private DomainStateMonitor m_stateMonitor;
    
    private static final String LOGFAILURE_NOTIFICATION_TYPE = "Failure";
    private static final String LOGTHRESHOLD_NOTIFICATION_TYPE = "Threshold";

    private IPermissionsManager m_permissionsManager;

    private IMetricsRegistrar m_metricsRegistrar;
    
    /**
     * Appended to the superclass values by getTraceMaskValues; each number matches one of the
     * TRACE_ bit constants below, in decimal (16 is 0x10 and so on).
     */
    private static final String MANAGER_TRACE_MASK_VALUES =
        "16=status polling,32=container unreachable,64=forwarded notifications,128=fault detection";
            
    public static final int TRACE_STATUS_POLLING = 0x10;
    public static final int TRACE_CONTAINER_UNREACHABLE = 0x20;
    public static final int TRACE_FORWARDED_NOTIFICATIONS = 0x40;
    public static final int TRACE_FAULT_DETECTION = 0x80;
        
    /**
     * The role stays at this default unless readConfiguration finds a backup reference or a backup
     * element type; comparing against it sets m_isNotFaultTolerant.
     */
    private static final String FAULT_TOLERANCE_ROLE_DEFAULT = "";
    private static final String FAULT_TOLERANCE_ROLE_PRIMARY = "PRIMARY";
    private static final String FAULT_TOLERANCE_ROLE_BACKUP = "BACKUP";
    
    /**
     * Fresh UID for each makeGlobalComponentUniquenessCall; uniquenessCheck compares the callID it
     * receives with it to find a second instance in the same container.
     */
    private String m_uniqunessCallID;
    /**
     * Background thread that repeats the uniqueness call until m_uniquenessCallReceived becomes
     * true.
     */
    private Thread m_uniquenessCheckThread;
    /**
     * Set to true by uniquenessCheck under m_uniquenessCheckLockObj; the checker thread reads it
     * to end its loop.
     */
    private boolean m_uniquenessCallReceived;
	/**
	 * Makes uniquenessCheck send its acknowledgement at most once; later checks return right after
	 * waking the checker thread.
	 */
	private boolean m_responseSent;
	private IConnectorServer m_connectorServer;
	
	/**
	 * Monitor shared by the checker thread, which waits on it for up to 3 seconds per round, and
	 * uniquenessCheck, which sets the received flag and calls notifyAll on it.
	 */
	private Object m_uniquenessCheckLockObj = new Object();
	
    /**
     * Links this component's trace mask to the SDF tracing framework; created and registered in
     * the constructor, before init runs.
     */
    private SdfMFTracingIntegration m_SdfMFTracingIntegration;

    /**
     * True when readConfiguration leaves the role at its default, meaning no primary or backup;
     * init, start, destroy, validateActive and globalComponentAlreadyExists all branch on it.
     */
    private boolean m_isNotFaultTolerant;

    /**
     * Set together with m_isBackup and m_isNotFaultTolerant in readConfiguration; at most one of
     * the three is true. Package-visible so code in the same package can read the role.
     */
    boolean m_isPrimary;
    boolean m_isBackup;
    /**
     * Exposed as the AllowFailover attribute; setAllowFailover only accepts changes on a
     * fault-tolerant instance.
     */
    private boolean m_allowFailover = true;
    /**
     * Cleared at the start of ToActiveStateController.changeState and set by
     * globalComponentAlreadyExists when the state is 3; if it is set after global registration,
     * the transition is abandoned with a RecoverableStateChangeException.
     */
    private boolean m_abortFailover = false;
    private String m_faultToleranceRole = FAULT_TOLERANCE_ROLE_DEFAULT;
    /**
     * Milliseconds, from FAULT_DETECTION_INTERVAL seconds (default 5, so 5000). Used as the fault
     * detector test interval, the default suspension time and part of the lease duration.
     */
    private long m_faultDetectionInterval;
    /**
     * Non-fault-tolerant instances get a manager fixed at state 0 with no controllers;
     * fault-tolerant ones start at state 1 with controllers for the 1, 2 and 3 transitions.
     * validateActive requires state 2.
     */
    private IStateManager m_faultToleranceStateManager;
    /**
     * The JVM identifier sent with lease and release requests so the directory service can tell
     * which instance holds the lock.
     */
    private String m_vmID = new VMID().toString();
    /**
     * Runs only on fault-tolerant instances; started in init, closed in destroy, and suspended or
     * resumed by suspendActiveRole.
     */
    private FaultDetector m_faultDetector;
    
    /**
     * Created in init before readConfiguration, which calls its configure method; all log
     * attributes and operations delegate to it.
     */
    private CentralizedLogger m_centralizedLogger;
    
    public static final long LATENCY_LEASE_LOCK = 5000;    // 5 second lease allowance for latency

    public static final long LEASE_REQUEST_TIMEOUT_MIN = 10000;    // min 10 sec for timeout
    
    
    /**
     * Parameter types of the directory service leaseLock call, in the same order as the arguments
     * leaseLock sends: global ID, VM ID and lease seconds.
     */
    private static final String[] LEASELOCK_SIGNATURE = {String.class.getName(),String.class.getName(),Integer.class.getName()};

    /**
     * Filled once by the static initializer below and turned into arrays by getAttributeInfos,
     * getOperationInfos and getNotificationInfos; they describe the MBean interface that the
     * public getters, setters and operations implement.
     */
    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();
    
    /**
     * Describes the CompositeData returned by getLogExtractAndLogFileSize, with the items named in
     * LOG_COMPOSITE_TYPE_ITEM_NAMES; it stays null if building the type fails in the static block.
     */
    static CompositeType LOG_COMPOSITE_TYPE;
    static String[] LOG_COMPOSITE_TYPE_ITEM_NAMES;
    
    static {
    	// Populate AttributeInfos
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultToleranceRole", String.class.getName(), "The fault tolerant role of the AM (primary or backup) or null if not fault tolerant.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(), "The current fault tolerant state of this Agent Manager.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultTolerantStateString", String.class.getName(), "The description of the current fault tolerant state of this Agent Manager.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("AllowFailover", Boolean.class.getName(), "When this Agent Manager is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.", true, true, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("MaxPollingThreads", Integer.class.getName(), "The maximum number of threads that the Agent Manager can create to poll containers for their state.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("MinPollingThreads", Integer.class.getName(), "The minimum number of threads that the Agent Manager will cache for reuse to poll containers for their state.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFile", String.class.getName(), "The directory pathname of the centralized log file. Defaults to {<domain>.log} in the container's working directory.", true, true, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileSize", Long.class.getName(), "The number of bytes written to the centralized log file. This value gets reset to 0 when the log is cleared or archived.", true, false, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileSizeThreshold", Long.class.getName(), "Once size of the the centralized log file reaches this threshold or for each time the size exceeds this threshold by a further 10%, the Agent Manager will send a warning notification.", true, true, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileRolloverSizeThreshold", Long.class.getName(), "If the current centralized log file size equals or exceeds this threshold at midnight, then the Agent Manager will roll over the old contents to an archive file and create a new empty centralized log file.", true, true, false));
    	ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("logFileRolloverTimeInterval",Integer.class.getName(), "Time interval to rollover the log file contents.",true,true,false));
    	

    	// Populate OperationInfos
        MBeanParameterInfo[] mbParamInfos = null;
        
        // The parameter array is rebuilt before each operation info because each
        // MBeanOperationInfo takes its own signature; the order of entries must match the public
        // method parameters.
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("configID", String.class.getName(), "The path to the component collection configuration (either storage or logical)."),
            new MBeanParameterInfo("operationName", String.class.getName(), "The name of the operation to invoke on each of the containers/components in the collection."),
            new MBeanParameterInfo("operationParams", Object[].class.getName(), "The parameters to the operation."),
            new MBeanParameterInfo("operationSignature", String[].class.getName(), "The signature of the operation."),
            new MBeanParameterInfo("sync", Boolean.class.getName(), "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
            new MBeanParameterInfo("timeout", Long.class.getName(), "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("invoke", "Invokes an operation on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. The return object is an aggregation of return values and/or exceptions wrapped in a <a href=\"../../common/runtime/ICollectiveOpStatus.html\">ICollectiveOpStatus</a>. Returns null if asynchronous execution is requested.", mbParamInfos, Object.class.getName(), MBeanOperationInfo.ACTION_INFO));
        
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("configID", String.class.getName(), "The path to the component collection configuration (either storage or logical)."),
            new MBeanParameterInfo("attributeName", String.class.getName(), "The name of the attribute."),
            new MBeanParameterInfo("attributeValue", Object.class.getName(), "The value of the attribute."),
            new MBeanParameterInfo("sync", Boolean.class.getName(), "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
            new MBeanParameterInfo("timeout", Long.class.getName(), "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("setAttribute", "Sets an attribute on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. Returns null if asynchronous execution is requested.", mbParamInfos, ICollectiveOpStatus.class.getName(), MBeanOperationInfo.ACTION));
        
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("configID", String.class.getName(), "The path to the component collection configuration (either storage or logical)."),
            new MBeanParameterInfo("attributeNames", String[].class.getName(), "The names of the attributes."),
            new MBeanParameterInfo("attributeValues", Object[].class.getName(), "The values of the attributes."),
            new MBeanParameterInfo("sync", Boolean.class.getName(), "If false, aynchronously invoke the operation on the collection and return null, otherwise build and return a collective result."),
            new MBeanParameterInfo("timeout", Long.class.getName(), "The time in milliseconds to wait for all responses to be received. The value should be greater than the request timeout value. The value is ignored if asynchronous execution is specified.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("setAttributes", "Sets attributes on the given component collection. If synchronous execution is requested, returns the return values or exceptions of the individual requests to member of the collection. Returns null if asynchronous execution is requested.", mbParamInfos, ICollectiveOpStatus.class.getName(), MBeanOperationInfo.ACTION));
        
        // getCollectiveState is listed three times, once per overload: no arguments, a
        // configuration ID, and an array of runtime IDs.
        OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState", "Gets the runtime state of the whole domain as recorded by the Agent Manager. Returns an array of IContainerState instances.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, IState[].class.getName(), MBeanOperationInfo.INFO));
        
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("configID", String.class.getName(), "The configuration ID of the collection for which the status is being sought. Returns an array of IContainerState or IComponentState instances that describe the state of the given collection. If an item in the collection no longer represents a known runtime identity then no runtime status will be provided in the returned array.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState", "Gets the runtime state of the given collection as recorded by the Agent Manager.", mbParamInfos, IState[].class.getName(), MBeanOperationInfo.INFO));
        
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("runtimeIds", String[].class.getName(), "The list of the containers runtime identities for which the status is being sought.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("getCollectiveState", "Gets the runtime state for the given list of containers as recorded by the Agent Manager. Returns an array of IContainerState instances.", mbParamInfos, IState[].class.getName(), MBeanOperationInfo.INFO));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("seconds", Integer.class.getName(), "The minimum time the active role will be suspended.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("suspendActiveRole", "Relinquish the current active role to the the standby. For an active AM, this operation attempts to relinquish the active role to the current standby. The active AM will wait up to the given number of seconds for a standby to takeover the active role; if a standby does not takeover the active role in this period, the AM will continue its active role.", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));
        
        OPERATION_INFOS.add(new MBeanOperationInfo("clearLogFile", "Clear the centralized log file.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("filename", String.class.getName(), "A valid filename (including path) to save the centralized log file to.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("saveLogFile", "Saves the contents of the centralized log file to the given file name.", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));
        
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("fromPosition", Long.class.getName(),"The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
            new MBeanParameterInfo("readLength", Long.class.getName(),"The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.")
        };
        OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtract", "Reads the requested bytes from the centralized log file and returns them as a String.", mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO));

        // The same fromPosition and readLength signature is built again and used for
        // getLogExtractAndLogFileSize below.
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("fromPosition", Long.class.getName(),"The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
            new MBeanParameterInfo("readLength", Long.class.getName(),"The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.")
        };

        // An OpenDataException here only prints a stack trace, so the operation info below is
        // still added even if LOG_COMPOSITE_TYPE stays null.
        try {
            LOG_COMPOSITE_TYPE_ITEM_NAMES = new String[]  {"LogExtract", "LogFileSize"};
            LOG_COMPOSITE_TYPE = new CompositeType("LogExtract", "An extract from and the length of the centralized log", 
                      LOG_COMPOSITE_TYPE_ITEM_NAMES, 
                      new String[] {"Log extract String", "Total log size"},
                      new OpenType[] {SimpleType.STRING, SimpleType.LONG});
        } catch (OpenDataException e) {
            e.printStackTrace();
        }
        OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtractAndLogFileSize", 
        		"Reads the requested bytes from the centralized log file and returns them as a String encapsulated with the current log size. The current log size is the "+
        		"size of the current log file plus the sum of all available prior versions. When evaluating log output to be read, the current log file and previous versions "+
        		"(due to rollover activity) will be effectively viewed as a single file.", mbParamInfos, CompositeData.class.getName(), MBeanOperationInfo.INFO));
        // The rollover operation is only listed when the container runs in QA mode, although
        // attemptLogFileRollover is public in either case.
        if (IContainer.QA_MODE) {
            OPERATION_INFOS.add(new MBeanOperationInfo("attemptLogFileRollover", "Attempt a centralized log file rollover (QA mode only).", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));
        	
        }
        

        // Populate NotificationInfos
        String[] notifTypes = null;
        
        // Each notification type is a three-part array: category text, subcategory text and event
        // name. The log failure and threshold notifications use the second subcategory.
        notifTypes = new String[]{INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[0], STARTUP_NOTIFICATION_TYPE};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Agent/Container startup completed."));

        notifTypes = new String[]{INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[0], UNREACHABLE_NOTIFICATION_TYPE};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Container unreachable."));

        notifTypes = new String[]{INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[0], FAILOVER_NOTIFICATION_TYPE};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Standby service has failed over to become the active service."));

        notifTypes = new String[]{INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[1], LOGFAILURE_NOTIFICATION_TYPE};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Failure to write to the centralized log file."));

        notifTypes = new String[]{INotification.CATEGORY_TEXT[0], INotification.SUBCATEGORY_TEXT[1], LOGTHRESHOLD_NOTIFICATION_TYPE};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "The size of the current centralized log has reached or exceeded (by a 10% increment) the configured threshold."));
    }
    
    /**
     * Constructs an agent manager instance.
     */
    public AgentManager() {
        // Registration happens during construction, so the tracing integration reads
        // getTraceMaskValues and m_traceMask before init has run.
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
    }

    /**
     * Starts a thread that repeatedly makes the global component uniqueness call
     * until this instance receives the uniqueness check.
     */
    private void makeGlobalComponentUniquenessCall() {

    	// A new call ID for each run, so a uniqueness response carrying a different ID shows that
    	// another instance in this container made the call.
    	m_uniqunessCallID = new UID().toString();
    	
        // Each round makes the uniqueness call, with the role set to null for a non-fault-tolerant
        // instance. It then waits up to 3000 ms for uniquenessCheck to notify, and repeats until
        // the received flag is set. A failed call throws a runtime exception, which ends the
        // thread.
        m_uniquenessCheckThread = new Thread("AGENT MANAGER - Uniqueness Checker")
        {	public void run() {
                  while ( !m_uniquenessCallReceived ) {
                      try {
                          // ask for uniqueness of the Global Component
                          m_frameworkContext.makeGlobalComponentUniquenessCall("AGENT MANAGER", m_uniqunessCallID,m_isNotFaultTolerant ? null: m_faultToleranceRole);
                      } catch ( Exception e ) {
                          throw createMFRuntimeException(e);
                      }
                      // Checked again right after the call because the response can arrive during
                      // the call itself, before the wait begins.
                      if (m_uniquenessCallReceived) {
                    	  return;
                      }
            	      // Loop only while we haven't received the uniqueness call from ourselves
                      try {
                          // The wait is bounded so that a missed notifyAll only delays the next
                          // round by 3 seconds instead of blocking the thread forever.
                          synchronized (m_uniquenessCheckLockObj) {
                              m_uniquenessCheckLockObj.wait(3000);  //just in case we never receive the call
                          }
                      } catch (InterruptedException e) { }
                  } // loop checking uniqueness check response
	      }
        };
        // Started at the end of init, after global component support has been registered, so that
        // the response can reach this instance.
        m_uniquenessCheckThread.start();
    }

    /**
     * Callback for a uniqueness response. A containerID other than this container means another
     * agent manager exists elsewhere; a callID other than m_uniqunessCallID means a second
     * instance exists in this container. Either case shuts the container down.
     */
    public void uniquenessCheck( String containerID, String callID  ) {

        // Canonical container name of this container, compared with the containerID reported by
        // the response.
        String thisContainerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
       
        // The flag is set and waiters are woken before anything else, so the checker thread stops
        // repeating calls even if this method goes on to shut the container down.
        synchronized (m_uniquenessCheckLockObj) {
    	    m_uniquenessCallReceived = true;
    	    m_uniquenessCheckLockObj.notifyAll();
    	}
        // After an acknowledgement has been sent once, later responses only wake the checker and
        // do nothing else.
        if ( m_responseSent ) {
        	return;
        }

        //first check if there are 2 or more instances in the domain
        if ( !containerID.equals(thisContainerName) ) {
        	// Both instances shut down. The message explains this so the duplicate configuration
        	// can be resolved manually.
        	String errMsg =
        	  "Domain has 2 active Agent Manager instances (both will be shutdown to allow configuration resolution):\n\n"+ 
              "\tOne is in this container : "+ thisContainerName + "\n"+
              "\tThe other is in container: "+ containerID;
        	
        	m_context.logMessage(errMsg, 1);
            
            // Waits 3 seconds, then makes the uniqueness call once more so that the other instance
            // also receives a response and can detect the duplicate before this container shuts
            // down.
            try {
            	Thread.sleep(3000);
                // and then acknowledge the uniqueness check response
                m_frameworkContext.makeGlobalComponentUniquenessCall("AGENT MANAGER", m_uniqunessCallID, m_isNotFaultTolerant ? null: m_faultToleranceRole);
                m_responseSent = true;
            } catch ( Exception e ) {
                throw createMFRuntimeException(e);
            }
            m_container.shutdown(6);
        }
        
        // check if there are multiple instances of the Agent Manager in the same container
    	if ((callID.equals(m_uniqunessCallID) == false)) {
    		// more than one instance here...
    		m_context.logMessage("There are two active Agent Manager instances in this container.", 1);
    		// A response carrying someone else's call ID with this container's name means two
    		// instances run in the same container.
    		m_container.shutdown(6);
    	}
    }

    /**
     * The fixed global ID used for every global component registration, uniqueness call and
     * directory service lock request.
     */
    public String getGlobalID() {
        return "AGENT MANAGER";
    }

    /**
     * Initializes the service.  The service is responsible for ensuring that
     * it's initialization is self consistent.  This method is called
     * immediately after this object is instantiated.
     *
     * @param context The service context for this component.
     */
    public void init(IComponentContext context) {
        // The superclass init must run first because the framework context, container and
        // component context used below come from it.
        super.init(context);

        // The connector server supplies the connect and request timeouts that leaseLock and
        // getLeaseRequestTimeout use.
        m_connectorServer = m_frameworkContext.getContainer().getConnectorServer();
        m_permissionsManager = m_frameworkContext.getPermissionsManager();
        
        // Must exist before readConfiguration, which ends by calling
        // m_centralizedLogger.configure().
        m_centralizedLogger = new CentralizedLogger(context);
        
        // Sets the role flags, the primary configuration ID and the fault detection interval;
        // everything below that branches on the role depends on this call.
        readConfiguration(context);

        // Reapplies the current mask through this class's override so the SDF integration and the
        // notification forwarder see it; the forwarder is still null here, so only its later
        // creation is affected.
        setTraceMask(super.getTraceMask());

        m_stateNotificationForwarder = new NotificationForwarder( m_frameworkContext );
        
        // Seeds the domain state with every configuration under "/containers", the same prefix
        // handleElementChange uses to route later container changes.
        m_domainState = new CurrentDomainState(context.getConfigurations("/containers", true));
        
        m_taskScheduler = m_container.getTaskScheduler();
        
        try {
            // add support for this global agent to interact.
        	if (m_isNotFaultTolerant) {
        		// A non-fault-tolerant instance answers under both the null role and the PRIMARY
        		// role. A fault-tolerant one registers only its own role here; the null-role
        		// registration is added when it becomes active.
        		m_container.addGlobalComponentSupport(getGlobalID(), null, this);
        		// also register under the PRIMARY role
        		m_container.addGlobalComponentSupport(getGlobalID(), FAULT_TOLERANCE_ROLE_PRIMARY, this);
        	} else {
    	        m_context.logMessage(IContainer.NEWLINE+IContainer.NEWLINE+"\tFault tolerant role \""+
    	        		m_faultToleranceRole+"\"."+IContainer.NEWLINE, 4);
    	        m_container.addGlobalComponentSupport(getGlobalID(), m_faultToleranceRole, this);
        	}
        } catch ( Exception e ) {
        	// Any registration failure is logged with the role prefix, if there is one, and shuts
        	// the container down.
        	String msgPrefix = 	m_isNotFaultTolerant ? "": "[" + m_faultToleranceRole + "] ";	
            m_context.logMessage(msgPrefix+"Failed communications initialization, trace follows...", e, 1);
            m_container.shutdown(9);
        }

        // State 0 with no controllers means a non-fault-tolerant instance never changes
        // fault-tolerant state, and validateActive skips the check for it.
        if (m_isNotFaultTolerant) {
            // no fault tolerant state changes if not fault tolerant
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short) 0);
        } else {
            // Fault-tolerant instances start in state 1. Transitions into 2 (from 1 or 3) register
            // globally and start monitoring, transitions out of 2 release the lock and stop
            // monitoring, and 1 to 3 needs no work.
            m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short) 1);
            m_context.logMessage("Initial state: \""+IFaultTolerantState.STATE_TEXT[1]+"\"", 3);
            m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
            IStateController controller = null;
            
            // add state change controllers
            {
                controller = new ToActiveStateController();
                m_faultToleranceStateManager.registerStateController(controller, (short) 1, (short) 2, null);
                m_faultToleranceStateManager.registerStateController(controller, (short) 3, (short) 2, null);
                
                controller = new FromActiveStateController();
                m_faultToleranceStateManager.registerStateController(controller, (short) 2, (short) 1, null);
                m_faultToleranceStateManager.registerStateController(controller, (short) 2, (short) 3, null);
            
                controller = new WaitingStandbyStateController();
                m_faultToleranceStateManager.registerStateController(controller, (short) 1, (short) 3, null);
            }
            
            // start fault detection
            startFaultDetector();
        } // is fault-tolerant instance

        // start making uniqueness calls
        makeGlobalComponentUniquenessCall();
        
        //initialize metrics
        IMetricInfo[] domainStateMonitorMetricsInfo = DomainStateMonitor.getMetricsInfo();
        // The monitor's metric infos are copied into a fresh array before being handed to
        // initMetricsManagement; the registrar it returns is passed back to DomainStateMonitor and
        // used to reset intervals when configuration attributes are deleted.
        IMetricInfo[] infos   =   new   IMetricInfo[domainStateMonitorMetricsInfo.length];   
        System.arraycopy(domainStateMonitorMetricsInfo,   0,   infos,   0,   domainStateMonitorMetricsInfo.length);
        m_metricsRegistrar = m_context.initMetricsManagement(infos);
        DomainStateMonitor.initMetrics(m_metricsRegistrar);
    }  
    
    /**
     * Passing the typed empty array makes toArray return an MBeanAttributeInfo array, so the cast
     * succeeds; the two getters below work the same way.
     */
    public MBeanAttributeInfo[] getAttributeInfos() {
    	return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
    }

    public MBeanOperationInfo[] getOperationInfos() {
    	return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }

    public MBeanNotificationInfo[] getNotificationInfos() {
    	return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }
    
    /**
     * Start the component.
     */
    public synchronized void start() {

        if ( m_state ==  3 ) {
    		// already started
    		return;
    	}
    	// Only a non-fault-tolerant instance starts monitoring here; a fault-tolerant one starts
    	// it through ToActiveStateController when it reaches state 2.
    	if (m_isNotFaultTolerant) {
            startDomainStateMonitor();
    	}
        super.start();
    }
    
    /**
     * Stop the component.
     */
    public synchronized void stop() {
        if ( m_state ==  1 ) {
    		// already stopped
    		return;
    	}
        // Stopping is unconditional because stopDomainStateMonitor does nothing when no monitor is
        // running.
        stopDomainStateMonitor();
        super.stop();
    }
    
    /**
     * begins firing events for the metrics associated with the given array of metric identifiers
     * @param ids the array of metric identifiers for the metrics to enable
     */
    
	public synchronized void enableMetrics(IMetricIdentity[] ids) {
		// Enabling and disabling metrics goes through static DomainStateMonitor methods, so they
		// work whether or not a monitor instance exists.
		DomainStateMonitor.enableMetrics(ids);
	}
    
	/**
	 *  stops firing events for the metrics associated with the given array of metric identifiers
	 * @param ids the array of metric identifiers for the metrics to disable
	 */
    public synchronized void disableMetrics(IMetricIdentity[] ids) {
    	DomainStateMonitor.disableMetrics(ids);
    }
    

    /**
     * Destroy the component.
     *
     * De-register the global component support and close the centralized log.
     */
    public void destroy() {
    	// The null-role registration is removed on every path: non-fault-tolerant instances always
    	// hold it, and fault-tolerant ones hold it only while active.
    	m_container.removeGlobalComponentSupport(getGlobalID(), null);
    	if (m_isNotFaultTolerant) {
            // remove support for the PRIMARY role as well
        	m_container.removeGlobalComponentSupport(getGlobalID(), FAULT_TOLERANCE_ROLE_PRIMARY);
    	} else {
    		m_container.removeGlobalComponentSupport(getGlobalID(), m_faultToleranceRole);
    		stopFaultDetector();
    		
            // Only an instance in state 2 gives up its lock; releaseLock schedules this
            // asynchronously, so destroy does not wait for the directory service.
            if (m_faultToleranceStateManager.getState(null) == 2) {
            	releaseLock();
            }
    	}
    	// Cleared before the logger is closed; any later call that reads the domain state fails
    	// from here on.
    	m_domainState = null;
        
        if ( m_centralizedLogger != null ) {
            m_centralizedLogger.close();
        }
    	
        super.destroy();
    }
    
    /**
     * Sends each configuration change to a handler by element name: the primary agent manager
     * configuration (which a backup also watches), the domain element that controls centralized
     * logging, or any container configuration.
     */
    public synchronized void handleElementChange(IElementChange elementChange){
    	IElementIdentity id = elementChange.getElement().getIdentity();
        String configID = id.getName();
        // m_primaryConfigID equals m_configID unless this is a backup, so a backup responds to
        // changes made to the primary's settings.
        if ( configID.equals(m_primaryConfigID) ) {
            handleAgentManagerElementChange(elementChange);
        } else if ( configID.equals("/domain/domain") ) {
            configureCentralizedLogging();
        } else if ( configID.startsWith("/containers/") ) {
            handleContainerElementChange(elementChange);
    	}
    }

    
    private void handleAgentManagerElementChange( IElementChange elementChange ) {
    	// Only change type 1 carries a delta. Modified and newly added attributes share one
    	// handler, while deleted ones restore defaults.
    	if(elementChange.getChangeType() == 1 ) {
            IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();    
            IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();
            String[] mods = attrs.getModifiedAttributesNames();
            handleChangeAgentManagerAttrs(mods, attrs);
            mods = attrs.getNewAttributesNames();
            handleChangeAgentManagerAttrs(mods, attrs);
            mods = attrs.getDeletedAttributesNames();
            handleDeletedAgentManagerAttrs(mods);
        }
    }
       
    /**
     * Applies new MIN_POLL_THREADS and MAX_POLL_THREADS values to the running monitor. Any
     * exception, including a bad cast of the new value, is logged and not thrown.
     */
    private void handleChangeAgentManagerAttrs(String[] attributeNames, IDeltaAttributeSet modifiedAttrs){
        try{	        	
        	Integer newMinThreads = null;
        	Integer newMaxThreads = null; 
        	// Collects both values first so the order in which they are applied can depend on
        	// whether one or both changed.
        	for(int i =0; i < attributeNames.length; i++){
        		
        		if (attributeNames[i].equals("MIN_POLL_THREADS")){
        			newMinThreads = (Integer)modifiedAttrs.getNewValue("MIN_POLL_THREADS");
        		}
        		if (attributeNames[i].equals("MAX_POLL_THREADS")){
        			newMaxThreads = (Integer)modifiedAttrs.getNewValue("MAX_POLL_THREADS");
        		}              
        	}
        	
        	// if both min and max threads are changed, first reset min to zero and max to the default,
        	// then apply the new max and min values
        	if (newMaxThreads != null && newMinThreads != null)
        	{
        		// When both change, the bounds are first reset to 0 and 50 so that neither setter
        		// sees the old opposite bound. For example, old min 20 with new max 10 and min 5
        		// goes 0, 50, 10, 5 instead of setting max 10 while min is still 20.
        		m_stateMonitor.setMinThreads((short)0);
        		m_stateMonitor.setMaxThreads((short)50);
        		m_stateMonitor.setMaxThreads(newMaxThreads.shortValue());
        		m_stateMonitor.setMinThreads(newMinThreads.shortValue());
        	}
        	else
        	{
        		if (newMaxThreads != null) {
        			m_stateMonitor.setMaxThreads(newMaxThreads.shortValue());
        		}
        		if (newMinThreads != null) {
        			m_stateMonitor.setMinThreads(newMinThreads.shortValue());
        		}
        	}
        }catch(Exception e){
        	m_context.logMessage("Error modifying Agent Manager runtime from configuration change, trace follows...", e, 2);
        }
    }
    
    /**
     * Each deleted attribute falls back to a fixed default: min threads 0, max threads 50, refresh
     * interval 20000 ms, collection interval 600000 ms, repeat alerts off. The null checks skip
     * targets that do not exist yet.
     */
    private void handleDeletedAgentManagerAttrs(String[] attributeNames){
        try{
        	for( int i = 0; i < attributeNames.length; i++ ){
        		if (attributeNames[i].equals("MIN_POLL_THREADS") && m_stateMonitor != null) {
        			m_stateMonitor.setMinThreads((short)0);
        		}
        		if (attributeNames[i].equals("MAX_POLL_THREADS") && m_stateMonitor != null) {
        			m_stateMonitor.setMaxThreads((short)50);
        		}
        		// The metrics registrar only exists after init has finished, so deletions seen
        		// earlier are skipped.
        		if (attributeNames[i].equals("REFRESH_INTERVAL") && m_metricsRegistrar != null) {
        			m_metricsRegistrar.setRefreshInterval(20000L);
        		}
        		if (attributeNames[i].equals("COLLECTION_INTERVAL")&& m_metricsRegistrar != null) {
        			m_metricsRegistrar.setCollectionInterval(600000L);
        		}
        		if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS")&& m_metricsRegistrar != null) {
        			m_metricsRegistrar.setRepeatMetricAlerts(false);
        		}
        	}
        }catch(Exception e){
        	m_context.logMessage("Error modifying Agent Manager runtime from configuration change [deletion]", e, 1);
        }
    }
    
    
    /**
     * Lists the superclass values followed by this manager's own bit values, separated by a comma,
     * for tools that display trace options.
     */
    public String getTraceMaskValues(){
    	// the overall list: the super class values plus the values specific to this manager
    	return super.getTraceMaskValues()+","+MANAGER_TRACE_MASK_VALUES;
    }
    
    public void setTraceMask(Integer traceMask){
		// needs to be the overall superset of trace masks not just that of the specific manager.  i.e. the stuff which
		// is common and the manager specific trace mask values.
		setTraceMask(traceMask, false);
    }

    /**
     * fromSDF tells apart masks coming from the SDF tracing callback and masks coming from the
     * component framework, so a change is not sent back to the side it came from.
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF){
        
		// Once SDF has updated the level, masks from the framework side are ignored entirely, so
		// the SDF setting takes precedence for the rest of the component's life.
		if( !fromSDF ) 
		{	if ( m_SdfMFTracingIntegration.wasUpdated()) {
				return;
			}
			m_SdfMFTracingIntegration.setTraceMask( traceMask );
		}
		
		// The superclass stores the mask in m_traceMask, which the forwarder check below and
		// sendContainerUnreachableNotification read.
		super.setTraceMask(traceMask);
        
        // The forwarder does not exist during the constructor and early init. Example: mask 0x50
        // gives 0x50 & 0x40 = 0x40, so forwarder debug is on.
        if ( m_stateNotificationForwarder != null ) {
            m_stateNotificationForwarder.setDebug( (m_traceMask & TRACE_FORWARDED_NOTIFICATIONS) > 0 );
        }
    }
    

	/**
	 * Invokes an operation on the given component collection. If synchronous execution is requested, returns the return values or
	 * exceptions of the individual requests to member of the collection. The return object is an aggregation of return values
	 * and/or exceptions wrapped in a <a href="../../common/runtime/ICollectiveOpStatus.html">ICollectiveOpStatus</a>. Returns <b>null</b> if asynchronous execution is requested.
	 * 
	 * @param configID The path to the component collection configuration (either storage or logical).
	 * @param operationName The name of the operation to invoke on each of the containers/components in the collection.
	 * @param operationParams The parameters to the operation.
	 * @param signature The signature of the operation.
	 * @param sync If <b>false</b>, aynchronously invoke the operation on the collection and return <b>null</b>, otherwise build and
	 *        return a collective result.
	 * @param timeout The time in milliseconds to wait for all responses to be received. The value should be greater than the request
	 *        timeout value. The value is ignored if asynchronous execution is specified.
	 * @return an <a href="../../common/runtime/ICollectiveOpStatus.html">ICollectiveOpStatus</a> instance
	 * @throws MFException if the collection is unknown or the invocation fails
	 * 
	 * NOTES: <br> 
	 * <br> Permission management check will be done against the absolute storage name arrived at after the logical to storage name mapping.
     */
    public ICollectiveOpStatus invoke(
        String configID, String operationName, Object[] operationParams, String[] signature, Boolean sync,
        Long timeout)
        throws MFException 
    {
        // Fails unless the component is online and, for a fault-tolerant instance, in state 2.
        super.validateOnline();
        validateActive();
        
        // Permission checks and target lookup use the storage name resolved here, as the NOTES
        // above require.
        configID=getStorageIDForCollection(configID);
        boolean isSync = sync.booleanValue();
        
        // Get a map of the collection IDs (map key is a CanonicalName of the component, value is the name of the component's configuration) 
        // against which to make the requested invocation.
        HashMap ids = getCollectionIDs(configID, true);
        // we may need to change the ids Map so keep a reference to it's keyset in a new Collection
        Collection canonicalNames = new HashSet(ids.keySet());
        

        // perform permissions checks on these resolved ids based on the storage name before handing them over 
        // to the framework level invoke
        ObjectName[] objectNames = new ObjectName[canonicalNames.size()];
        {	
	        // Builds one ObjectName per canonical name. A malformed name only prints a stack trace
	        // and leaves its slot in the array null.
	        Iterator namesIterator = canonicalNames.iterator();
	        int index=0;
	        while (namesIterator.hasNext()) {
	        	try {
	        		String canonicalName = ((CanonicalName)namesIterator.next()).getCanonicalName();
	
	        		objectNames[index++] = new ObjectName(canonicalName);
	        	} catch (MalformedObjectNameException e) {
	        		e.printStackTrace();
	        	}
	        }
        }
        
        // The permissions manager returns a status that holds a throwable for each denied target,
        // or null; the denied targets are then dropped from the working set.
        CollectiveOpStatus permissionsManagerResults = m_permissionsManager.managePermissionCheck(objectNames, operationName);
        
        
        // remove any entries for which the permissions check had failed
        if (permissionsManagerResults != null) {
        	// For each denied entry, the target with the same canonical name is removed from the
        	// working copy, so the framework invoke never reaches it.
        	for ( int i = 0; i < permissionsManagerResults.getCount(); i++) {
        		if (permissionsManagerResults.getThrowable(i) != null) {
        			// remove from the canonical Names the one which failed permissionsCheck.
        			for (Iterator iterator = canonicalNames.iterator(); iterator.hasNext();) {
        				CanonicalName canonicalName = (CanonicalName)iterator.next();
        				
						if (canonicalName.getCanonicalName().equals(permissionsManagerResults.getComponentName(i))) {
							// remove from the list that needs to be acted on.
							iterator.remove();
							break;
						}
					}
        		}
        	}
        }
        
        //if canonicalNames is empty, do not pass on to the framework.
        if ( canonicalNames.isEmpty() ) {
        	// Everything was denied or the collection is empty, so the permission results,
        	// possibly null, are the whole answer.
        	return permissionsManagerResults;
        }
        
        // we need to resolve the names for just the remaining set of names here
        String[] remainingTargets = new String[canonicalNames.size()];	        
        {
        	//remaining target names
        	Iterator iterator = canonicalNames.iterator();
        	for ( int i = 0; i < remainingTargets.length; i++ ) {
        		remainingTargets[i] = ((CanonicalName)iterator.next()).getCanonicalName();
        	}
        }
        
        ICollectiveOpStatus componentResults = null;

        try {
			// The framework call receives only the permitted targets, in the order of the HashSet
			// iteration.
			componentResults = m_frameworkContext.invoke(remainingTargets, operationName, operationParams, signature, sync.booleanValue(), timeout.longValue());

			// When permission results exist they become the combined status: the framework's
			// per-target results are appended to them in synchronous mode, and the same object is
			// returned even in asynchronous mode.
			if (permissionsManagerResults != null) {	
				if (isSync && componentResults != null) {
					// add the component results to the failed permissions checks
					for (int i = 0; i < componentResults.getCount(); i++) {
						permissionsManagerResults.addResult(componentResults.getComponentName(i), componentResults.getReturnValue(i), componentResults.getThrowable(i));
					}
				}

				return permissionsManagerResults;
			}

			// Without permission results, an asynchronous call returns null as documented,
			// whatever the framework returned.
			return isSync? componentResults: null;
		} catch (Exception e) {
			// MFExceptions pass through unchanged; any other exception is wrapped with the
			// operation and collection in the message and linked as the cause.
			if ( e instanceof MFException ) {
				throw (MFException)e;
			}
			MFException exception = new MFException("Failed invoke ["+operationName+"] on collection: "+configID);
			exception.setLinkedException(e);
			throw exception;
		}
    }


    
    
    /**
	 * Get the storage name for the corresponding logical id. If the id is not
	 * a key to the storage name then the name is returned back to the caller.
	 * @param name either a logical id or a storage name
	 * @return the storage name, or the given name if it cannot be resolved
	 */
	private String getStorageIDForCollection(String name) {
		
		// A non-null mapping means the name is already known as a storage name and is returned as
		// it is.
		String logicalToStorageMapping = m_frameworkContext.storageToLogical(name);
		
		if ( logicalToStorageMapping != null ) {
			return name;
		} else {
			// Otherwise the name is treated as a logical path: if the file system configuration
			// exists, its element name is the storage ID; if not, the input is returned and the
			// lookup in getCollectionIDs decides whether it is valid.
			IElement subRootElement = m_frameworkContext.getFSConfiguration(name,false);
			if ( subRootElement != null ) {
				return subRootElement.getIdentity().getName();
			} else {
				return name;
			}
		}
	}



    public ICollectiveOpStatus setAttribute(String configID, String attributeName, Object attributeValue, Boolean sync, Long timeout)
        throws MFException 
    {
        super.validateOnline();
        validateActive();
        // Passes reportAttributes false, so per-target return values are reported as null and only
        // failures carry information.
        return internalSetAttributes(false, configID, new String[]{attributeName}, new Object[]{attributeValue}, sync, timeout);
    }

    public ICollectiveOpStatus setAttributes(String configID, String[] attributeNames, Object[] attributeValues, Boolean sync, Long timeout)
        throws MFException 
    {
        super.validateOnline();
        validateActive();
        // Passes reportAttributes true so each target's return value appears in the collective
        // status.
        return internalSetAttributes(true, configID, attributeNames, attributeValues, sync, timeout);
    }
    
    public IState[] getCollectiveState() {
        super.validateOnline();
        validateActive();
        // Returns the domain state as CurrentDomainState builds it, with no filtering.
        return m_domainState.getDomainState();
    }
    
    public IState[] getCollectiveState(String[] runtimeID) {
        super.validateOnline();
        validateActive();
        ArrayList states = new ArrayList();
        IState[] containerStates = m_domainState.getDomainState();
        // The output follows the order of runtimeID. Unknown IDs are skipped, and a repeated ID
        // yields the same state twice.
        for ( int i = 0; i < runtimeID.length; i++ ) {
            for ( int j = 0; j < containerStates.length; j++ ) {
                if ( containerStates[j].getRuntimeIdentity().getCanonicalName().equals(runtimeID[i]) ) {
                    states.add(containerStates[j]);
                    break;
                }
            }
        }
        // The array is sized to the matches, so the result can be shorter than the input.
        IState[] runtimeStates = new IState[states.size()];
        return (IState[])states.toArray(runtimeStates);
    }
    

    /**
     * Unlike invoke, this takes configID as given, without storage-name resolution, and uses plain
     * runtime IDs without the agent suffix, since the names are compared with recorded state.
     */
    public IState[] getCollectiveState(String configID) throws MFException {
        super.validateOnline();
        validateActive();
        
        // Get a map of the collection IDs (map key is a CanonicalName of the component, value is the name of the component's configuration) 
        HashMap ids = getCollectionIDs(configID, false);
        
        // get the domain state
        IState[] containerStates = m_domainState.getDomainState();

        // collate the runtime state
        ArrayList collectiveState = new ArrayList();
        // Every collection member yields exactly one state: the recorded one if found, otherwise a
        // placeholder with state 0.
        for (Iterator iterator = ids.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            CanonicalName canonicalName = (CanonicalName)entry.getKey();
            // Canonical container names have the form domain.container, matching the runtime
            // identity of container states; for example, a component named Dom.C1:ID=X belongs to
            // container Dom.C1.
            String containerID = canonicalName.getDomainName() + "." + canonicalName.getContainerName();
            IState state = null;
            
            // find the runtime state if its available
            for ( int j = 0; j < containerStates.length; j++ ) {
                // A direct match means a container member. A match on the owning container means a
                // component member, so only that container's component states are searched, and
                // the outer loop stops either way.
                if ( containerStates[j].getRuntimeIdentity().getCanonicalName().equals(canonicalName.getCanonicalName()) ) {
                    state = containerStates[j];
                    break;
                } else if ( containerStates[j].getRuntimeIdentity().getCanonicalName().equals(containerID) ) {
                    // must be a component collection, search the components for the state of this component.
                    IComponentState[] componentStates = ((IContainerState)containerStates[j]).getComponentStates();
                    for ( int k = 0; k < componentStates.length; k++ ) {
                        if ( componentStates[k].getRuntimeIdentity().getCanonicalName().equals(canonicalName.getCanonicalName()) ) {
                            state = componentStates[k];
                            break;
                        }
                    }
                    break;
                }
            } // for containers

            // build the state object
            if ( state == null ) {
                // Members with no recorded state get an identity made from their configuration
                // name. An empty component name marks a container member, any other name a
                // component member.
                IElementIdentity elementID = new ElementIdentity((String)entry.getValue(), null, null);
                if ( canonicalName.getComponentName().length() == 0 ) {
                    // its a container collection member
                    state = new ContainerState(canonicalName, elementID);
                    ((ContainerState)state).setState((short) 0);
                } else {
                    // its a component collection member
                    state = new ComponentState(canonicalName, elementID, (short) 0, null, 0);
                }
            }
            
            collectiveState.add(state);
            
        } // for collective ids

        // copy out to correct array type
        IState[] runtimeStates = new IState[collectiveState.size()];
        return (IState[])collectiveState.toArray(runtimeStates);
    }
    
    
    public void suspendActiveRole(Integer waitSeconds) throws MFException {
        // Suspension only makes sense in state 2; any other state is reported using its text from
        // STATE_TEXT.
        short currentState = m_faultToleranceStateManager.getState(null);
        if ( currentState != 2 ) {
            throw new MFException( "Cannot suspend \""+IFaultTolerantState.STATE_TEXT[2]+
                    "\" state when Agent Manager is in a \""+IFaultTolerantState.STATE_TEXT[currentState]+"\" state.");
        } else {
            // Runs on a scheduled task so the MBean call returns at once while the fault detector
            // stays suspended for the wait period.
            Runnable suspender = new Runnable() {
                public void run() {
                    long waitTime;
                    // A non-zero waitSeconds becomes milliseconds, so 30 gives 30000; null or 0
                    // falls back to the fault detection interval.
                    if ( waitSeconds != null && waitSeconds.intValue() != 0 ) {
                        waitTime = waitSeconds.intValue()*1000;
                    } else {
                        waitTime = m_faultDetectionInterval;
                    }
                    long startTime = System.currentTimeMillis();
                    if ( m_faultDetector != null ) {
                        m_context.logMessage("Suspending \""+IFaultTolerantState.STATE_TEXT[2]+
                                "\" state for "+waitSeconds+" seconds...", 2);
                        m_faultDetector.suspendActiveState();
                        // Polls every 2.5 s and only checks elapsed time after each sleep, so the
                        // suspension lasts at least waitTime, rounded up to the next 2.5 s step.
                        do {
                            try {Thread.sleep(2500);} catch ( InterruptedException e ) {}
                            // If the container begins closing, the task returns without resuming
                            // the detector.
                            if ( getContext().getContainer().isClosing() ) {
                                return;
                            }
                        }while ( (System.currentTimeMillis() - startTime) <= waitTime );
                        // The detector is checked again because destroy can set it to null during
                        // the wait.
                        if ( m_faultDetector != null ) {
                            m_context.logMessage("...suspension complete", 3);
                            m_faultDetector.resumeAfterSuspend();
                        }
                    }
                }
            };
            // Scheduled to run now through the component context rather than on the agent
            // manager's task scheduler.
            m_context.scheduleTask(suspender, new Date());
        }
    }
    
    
    /*******************************************************************************
     *  Start of attribute getters and setters 
     *******************************************************************************/
    public String getFaultToleranceRole() {
        return m_faultToleranceRole;
    }

    /**
     * Returns the raw state number; non-fault-tolerant instances always report 0.
     */
    public Short getFaultTolerantState() {
        return new Short(m_faultToleranceStateManager.getState(null));
    }

    /**
     * The number indexes IFaultTolerantState.STATE_TEXT directly.
     */
    public String getFaultTolerantStateString() {
        return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)];
    }

    public Boolean getAllowFailover() {
        // Null tells a client the attribute does not apply to a non-fault-tolerant instance.
        return m_isNotFaultTolerant ? null: new Boolean(m_allowFailover);
    }
    public void setAllowFailover(Boolean allowFailover) {
        // Only fault-tolerant instances accept the setting; on others the call throws instead of
        // storing it.
        if (m_isNotFaultTolerant) {
            throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant AgentManager");
        }
        boolean allow = allowFailover.booleanValue();
        if ( allow != m_allowFailover ) {
            // Changes are logged only when not in state 2; an unchanged value is neither logged
            // nor stored.
            if ( m_faultToleranceStateManager.getState(null) != 2 ) {
                m_context.logMessage("Failover "+(allow ? "reenabled":"disabled"), (allow ? 3 : 2));
            }
            m_allowFailover = allow;
        }
    }

    /**
     * A running monitor reports its live value; otherwise the configured value is read, with the
     * same default of 50 that a deleted attribute restores.
     */
    public Integer getMaxPollingThreads() {
        if ( m_stateMonitor != null ) {
            return new Integer(m_stateMonitor.getMaxThreads());
        } else {
            IElement amElement;
            // A backup reads the primary's configuration because that is where readConfiguration
            // takes its settings from.
            if(m_isBackup){
                amElement = m_context.getConfiguration(m_primaryConfigID, true);
            } else {
                amElement = m_context.getConfiguration(true);
            }
            IAttributeSet amAttributes = amElement.getAttributes();
            Integer maxPollThreads = (Integer)amAttributes.getAttribute("MAX_POLL_THREADS");
            // A missing attribute gives the default; getMinPollingThreads below works the same way
            // with a default of 0.
            if(maxPollThreads == null){
              maxPollThreads = new Integer(50);    
            }
            return maxPollThreads;
        }
    }
    public Integer getMinPollingThreads() {
        if ( m_stateMonitor != null ) {
            return new Integer(m_stateMonitor.getMinThreads());
        } else {
            IElement amElement;
            if(m_isBackup){
                amElement = m_context.getConfiguration(m_primaryConfigID, true);
            } else {
                amElement = m_context.getConfiguration(true);
            }
            IAttributeSet amAttributes = amElement.getAttributes();
            Integer minPollThreads = (Integer)amAttributes.getAttribute("MIN_POLL_THREADS");
            if(minPollThreads == null){
                minPollThreads = new Integer(0);    
            }       
            return minPollThreads;
        }
    }

    public void handleNotification(INotification notification){
        // Only category 0 (system) notifications are processed; all others are ignored.
        if( notification.getCategory() == 0 ) {
            handleSystemNotification( notification );
        }
    }

    
    /*******************************************************************************
     *  Start of centralised log handling
     *******************************************************************************/
    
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
    
    public Integer getLogFileRolloverTimeInterval(){
    	return m_centralizedLogger.getLogFileRolloverTimeInterval();
    }
    
    public void setLogFileRolloverTimeInterval(Integer logFileRolloverTimeInterval){
    	m_centralizedLogger.setLogFileRolloverTimeInterval(logFileRolloverTimeInterval);
    }
   
     /**
      * The log file operations here are synchronized on this component, so clearing, saving and
      * appending messages do not overlap.
      */
     public synchronized void clearLogFile() {
         m_centralizedLogger.clearLogFile();
     }
     public synchronized void saveLogFile(String path) {
         m_centralizedLogger.saveLogFile(path);
     }   
     public void attemptLogFileRollover() throws IOException {
         m_centralizedLogger.attemptLogFileRollover();
     }
     public String getLogExtract(Long fromPosition, Long readLength) {
         return m_centralizedLogger.getLogExtract(fromPosition, readLength);
     }
     
     /**
      * Returns CompositeData built by the logger, which is expected to match LOG_COMPOSITE_TYPE.
      */
     public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength) {
         return m_centralizedLogger.getLogExtractAndLogFileSize(fromPosition, readLength);
     }
     
    public synchronized void logMessage( String message ) {
        m_centralizedLogger.logMessage(message);
    }

    public void recordAuditEvent( String source, String logger, String message ) {
        // Events whose source is this agent manager's own container are skipped; all others are
        // passed to the audit manager with the logger name and message.
        if (new CanonicalName(source).getContainerName().equals( m_context.getComponentName().getContainerName() ) ) {
            // ignore audit requests coming from this container
            return;
        }
        m_frameworkContext.getAuditManager().recordEvent(logger, message);
    }
    
    /*******************************************************************************
     *  End of centralised log handling
     *******************************************************************************/
    
    
    /******************************************************************************
     * Only private or package accessible methods from here down
     *****************************************************************************/
    
    
    
    /**
     * Get the current state of the given container with a MF timeout.
     * @param container the canonical name of the container for which the state is being queried
     * @param timeout the request timeout
     * @exception Exception if an error occurred during the remote invocation
     */
    IContainerState getContainerState(String container, long timeout) throws Exception {
        if ( DEBUG ) System.out.println("AgentManager.getContainerState: "+container);
                    
        // Counts timeout retries: at most one retry is allowed.
        int i = 0;
        while (true) {
            // Taken before each attempt so the timeout handler can tell whether the domain state
            // received an update while the call was waiting.
            long checkTime = System.currentTimeMillis();
            try {
                IContainerState containerState = (IContainerState)m_frameworkContext.invoke(
                    container+":ID=AGENT", "getContainerState",
                    IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY,
                    true, timeout
                );
                
                // all ok
                return containerState;

            } catch ( Exception e ) {
                // check if there has been a state update while we were waiting
                if ( i < 1 && e instanceof InvokeTimeoutException ) {
                    // On the first timeout, if the recorded state's timestamp is later than
                    // checkTime, the container answered by notification, so the call is tried once
                    // more. A second failure, or any other exception, sends the unreachable
                    // notification and rethrows.
                    i++;
                    ContainerState containerState = m_domainState.getContainerState(container);
                    if ( containerState.getTimeStamp() > checkTime ) {
                        // update received, try again...
                        continue;
                    }
                }
                // container is unreachable, send a notification
                sendContainerUnreachableNotification(container, checkTime);
                // rethrow error
                throw e;
            }
        }
    }
    
    
    /**
     * Sent by StateListener when moving from state 3 to state 2, with this instance's role
     * attached.
     */
    void sendFailoverNotification() {
        INotification notification = m_context.createNotification(
            (short) 0, INotification.SUBCATEGORY_TEXT[0],
            FAILOVER_NOTIFICATION_TYPE, 2
        );
        notification.setLogType((short) 1);
        notification.setAttribute("FaultToleranceRole", m_faultToleranceRole);
        m_context.sendNotification(notification);
    }
    
    /**
     * Only the exception's string form is kept; the original exception is not linked.
     */
    private MFRuntimeException createMFRuntimeException(Exception e){
        return new MFRuntimeException(e.toString());
    }
    
    private void handleSystemNotification( INotification notification ) {
        // Only the first subcategory, holding state notifications, is handled. State is updated
        // before forwarding, so forwarded notifications describe state that has already been
        // recorded.
        if ( notification.getSubCategory().equals( INotification.SUBCATEGORY_TEXT[0] ) ) {
            
            handleSystemStateNotification(notification);
            
            // if the source of the notification is not this component and is not a container startup, forward the notification.
            if ( !notification.getSourceIdentity().getCanonicalName().equals( m_frameworkContext.getComponentName().getCanonicalName()) && 
                 !notification.getEventName().equals(STARTUP_NOTIFICATION_TYPE) ) {
                // Notifications this component sent itself and container startups are not
                // forwarded; a startup is sent again as this component's own startup notification
                // instead.
                m_stateNotificationForwarder.handleNotification(notification);
            }
        }
    }
    
    /**
     * Updates the domain state from one system state notification and, where the change needs
     * fresh detail, schedules a poll of the source container. The checks run in order and at most
     * one branch applies.
     */
    private void handleSystemStateNotification( INotification notification ) {
        // works out the identity of the container that originated the notification.
        String event = notification.getEventName();
        String type = notification.getType();
        long timestamp = notification.getTimeStamp();
        IComponentIdentity source = notification.getSourceIdentity();
        // Builds the domain.container name that the domain state uses as its key, from the
        // notification's source.
        String sourceContainer = source.getDomainName() + "." + source.getContainerName();

        if ( DEBUG ) System.out.println("AgentManager.handleSystemStateNotification: "+source.getCanonicalName()+" -> "+event);
        
        // Startup is checked by event name before the type checks below; the agent manager's own
        // startups return early.
        if ( event.equals(STARTUP_NOTIFICATION_TYPE) ) {
            // do not consider my own startup notifications
            if ( source.getCanonicalName().equals(m_frameworkContext.getComponentName().getCanonicalName()) ) {
            	return;
            }
            // the container has come up, poll it for it's state
            if ( m_domainState.updateContainerState(sourceContainer, (short) 3, timestamp) ) {
                // A poll is scheduled only when updateContainerState returns true; the startup
                // notification is sent in either case.
                refreshContainerState(sourceContainer);
            }
            // send our own startup notification for the container
            sendStartupNotification(sourceContainer);
            
        } else if ( type.equals("system.state.Shutdown") ) {
            // container is shutting down, update state
            m_domainState.updateContainerState(sourceContainer, (short) 1, timestamp);
            
        } else if ( type.equals("system.state.Load") ) {
            // a component has been loaded, poll the container for state
            m_domainState.updateContainerState(sourceContainer, (short) 3, timestamp);
            refreshContainerState(sourceContainer);
            
        } else if ( type.equals("system.state.Unload") ) {
            // a component has been unloaded, remove it from the state matrix if it's there
            String componentID = (String)notification.getAttributes().get("ID");
            // The component's ID attribute names what to remove from the container's recorded
            // state.
            m_domainState.removeComponentState(sourceContainer, componentID, timestamp);
            
        } else if ( event.equals(IComponentState.STATE_TEXT[3]) ) {
            // a component has failed
            String lastError = (String)notification.getAttributes().get("LastError");
            // LastErrorLevel arrives as a String and is parsed into an Integer before being
            // recorded with the failure.
            Integer lastErrorLevel = new Integer((String)notification.getAttributes().get("LastErrorLevel"));
            if ( m_domainState.updateComponentState(sourceContainer, source.getComponentName(), (short) 3, lastError, lastErrorLevel, timestamp) ) {
                refreshContainerState(sourceContainer);
            }
            
        } else if ( event.equals(IComponentState.STATE_TEXT[1]) ) {
            // a component has stopped
            String lastError = (String)notification.getAttributes().get("LastError");
            Integer lastErrorLevel = new Integer((String)notification.getAttributes().get("LastErrorLevel"));
            if ( m_domainState.updateComponentState(sourceContainer, source.getComponentName(), (short) 1, lastError, lastErrorLevel, timestamp) ) {
                refreshContainerState(sourceContainer);
                    }
            
        } else if ( type.equals("system.state.ContainerState") ) {
            // use an update to verify or correct state of a container whose state can or may have changed
            IContainerState containerState = (IContainerState)notification.getAttributes().get("ContainerState");
            // Full container state snapshots go to the monitor, which reconciles them with the
            // recorded state.
            m_stateMonitor.handleContainerStateNotification(containerState, timestamp);

        } else if ( type.equals("system.state.Failure") ) {
            // a container has failed, mark it as down
            HashMap attributes = notification.getAttributes();
            // The failure names the failed child container in its attributes; with no Container
            // attribute nothing changes.
            String childContainer = (String)attributes.get("Container");
            if ( childContainer != null ) {
                m_domainState.updateContainerState(childContainer, (short) 1, timestamp);
            }
        }
    }

    /**
     * Polls are only scheduled while a monitor is running, which on a fault-tolerant instance
     * means in state 2.
     */
    private void refreshContainerState( String container ) {
        if ( m_stateMonitor != null ) {
            m_stateMonitor.schedule(container);
        }
    }

    private void handleContainerElementChange( IElementChange elementChange ) {
        // Whole elements arrive for change types 0 and 2, and delta elements for type 1.
        if ( elementChange.getElement() instanceof IElement ) {
            IElement configuration = (IElement)elementChange.getElement();
            switch ( elementChange.getChangeType() ) {
                case 0:
                    // Template container configurations describe no running container and are not
                    // added to the domain state.
                    if ( ((IDirElement)configuration).isTemplate() ) {
                        return;
                        }
                    m_domainState.addContainer(configuration);
                    IContainerIdentity containerID = new ContainerIdentity(configuration);
                    // The container's canonical name (domain.container, with an empty component
                    // part) is what the monitor schedules and polls.
                    CanonicalName canonicalName = new CanonicalName(containerID.getDomainName(), containerID.getContainerName(), "");
                    refreshContainerState(canonicalName.getCanonicalName());
                break;
                case 2:
                    m_domainState.removeContainer(configuration.getIdentity().getName());
                break;
                default:
                    return;
            }
            // if adding or remove, ensure that the state monitor reschedules...
            if ( m_stateMonitor != null ) {
                // Only reached after an add or remove; all other change types return above.
                m_stateMonitor.reschedule();
            }
        } else if ( elementChange.getElement() instanceof IDeltaElement ) {
            IDeltaElement delta = (IDeltaElement)elementChange.getElement();
            String configID = delta.getIdentity().getName();
            // The full current element is fetched because attribute handlers need the whole
            // configuration to rebuild the container identity.
            IElement configuration = m_context.getConfiguration(configID, true);
            switch ( elementChange.getChangeType() ) {
                // Modified and new attribute names are handled the same way; deleted attributes
                // are read but no action is taken on them.
                case 1:
                    IDeltaAttributeSet attrs = (IDeltaAttributeSet)delta.getDeltaAttributes();
                    String[] mods = attrs.getModifiedAttributesNames();
                    handleChangeContainerAttrs(mods, attrs, configuration);
                    mods = attrs.getNewAttributesNames();
                    handleChangeContainerAttrs(mods, attrs, configuration);
                    mods = attrs.getDeletedAttributesNames();
                break;
                default:
                    // ignore
                return;
            }
        }
    }

    private void handleChangeContainerAttrs(String[] mods, IDeltaAttributeSet attrs, IElement configuration) {
        for (int i = 0; i < mods.length; i++) {
            // A change to MONITORING reschedules only this container; a CONTAINER_NAME change
            // removes and re-adds the container under its new identity and reschedules all
            // containers.
            if ( mods[i].equals( "MONITORING" ) ) {
                if ( m_stateMonitor != null ) {
                    // reschedule monitoring of the changed container
                    IContainerIdentity containerID = new ContainerIdentity(configuration);
                    CanonicalName canonicalName = new CanonicalName(containerID.getDomainName(), containerID.getContainerName(), "");
                    m_stateMonitor.reschedule(canonicalName.getCanonicalName());                    
                }
            } else if ( mods[i].equals( "CONTAINER_NAME" ) ) {
                m_domainState.removeContainer(configuration.getIdentity().getName());
                m_domainState.addContainer(configuration);
                if ( m_stateMonitor != null ) {
                    m_stateMonitor.reschedule();
                }
            }
        }//for
    }
    
    /**
     * Reported for another container that has started, after handleSystemStateNotification has
     * updated its state.
     */
    private void sendStartupNotification( String container ) {
        INotification notification = m_context.createNotification(
            (short) 0, INotification.SUBCATEGORY_TEXT[0],
            STARTUP_NOTIFICATION_TYPE, 3
        );
        notification.setLogType((short) 0);
        notification.setAttribute("Container", container);
        m_context.sendNotification(notification);
    }
    
    private void sendContainerUnreachableNotification(String container, long checkTime) {
        // The log line appears only with trace bit 0x20; the notification is sent whether or not
        // the bit is set.
        if ( (m_traceMask&TRACE_CONTAINER_UNREACHABLE) > 0 ) {
            m_context.logMessage("Container unreachable: "+container, 7);
        }
        INotification notification = m_context.createNotification(
            (short) 0, INotification.SUBCATEGORY_TEXT[0],
            UNREACHABLE_NOTIFICATION_TYPE, 1
        );
        notification.setLogType((short) 1);
        notification.setAttribute("Container", container);
        notification.setAttribute("CheckTime", new Date(checkTime));
        m_context.sendNotification(notification);
    }

    /**
     * Get the container (or component collection) identites referenced by the collection configID
     * of type container or component collection.
     */
    private HashMap getCollectionIDs(String configID, boolean appendAgentIDs) throws MFException {
        // Get the collection elements
        if ( configID == null || configID.length() == 0 ) {
            throw new MFRuntimeException("Bad config identity: "+configID);
        }
        
        // A null result means the path names no collection, reported as MFException; an empty or
        // null ID throws a runtime exception above.
        IElement collectionConfig = m_context.getConfiguration(configID, true);
        if ( collectionConfig == null ) {
            throw new MFException("Unknown collection: "+configID);
		}

        // Only container collections get the agent suffix, because the framework invokes
        // operations on each container's agent component.
        boolean isContainerCollection = isContainerCollection(collectionConfig);
        
        if ( !isContainerCollection ) {
            appendAgentIDs = false;
		}

        IAttributeSet attributes = collectionConfig.getAttributes();
        // Container collections list members under CONTAINERS with CONTAINER_RUNTIME_ID, component
        // collections under COMPONENTS with COMPONENT_RUNTIME_ID; both use CONFIG_REF.
        IAttributeSet idSet = (IAttributeSet)attributes.getAttribute(isContainerCollection ? "CONTAINERS" : "COMPONENTS");
        HashMap ids = new HashMap();
        for ( Iterator iterator = idSet.getAttributes().values().iterator(); iterator.hasNext(); ) {
            IAttributeSet attrs = (IAttributeSet)iterator.next();
            String runtimeID = (String)attrs.getAttribute(isContainerCollection ? "CONTAINER_RUNTIME_ID" : "COMPONENT_RUNTIME_ID");
            CanonicalName canonicalName = null;
            // With appendAgentIDs, container runtime ID Dom.C1 becomes Dom.C1:ID=AGENT; without
            // it, the runtime ID is used as it is.
            if ( isContainerCollection && appendAgentIDs ) {
                canonicalName = new CanonicalName(runtimeID+":ID="+"AGENT");
            } else {
                canonicalName = new CanonicalName(runtimeID);
            }
            Reference configRef = (Reference)attrs.getAttribute(isContainerCollection ? "CONFIG_REF" : "CONFIG_REF");
            // Keys are CanonicalName objects, so two members with the same runtime ID collapse
            // into one entry, and the last configuration name read wins.
            ids.put(canonicalName, configRef.getElementName());
        } // for
        
        return ids;
    }

    
    /**
     * A collection is a container collection only if its element type is MF_CONTAINER_COLLECTION;
     * any other type is handled as a component collection.
     */
    static boolean isContainerCollection(IElement collectionConfig) {
        return collectionConfig.getIdentity().getType().equals("MF_CONTAINER_COLLECTION") ? true : false;
    }
    
    static boolean isComponentCollection(IElement collectionConfig) {
        return collectionConfig.getIdentity().getType().equals("MF_COMPONENT_COLLECTION") ? true : false;
    }
    
    private ICollectiveOpStatus internalSetAttributes(
        final boolean reportAttributes, String configID, 
        final String[] attributeNames, final Object[] attributeValues, 
        Boolean sync, Long timeout) throws MFException 
    {
        // The timeout covers the whole operation, including name resolution and permission checks,
        // because the remaining wait is measured from this time.
        long startTime = System.currentTimeMillis();        
        configID=getStorageIDForCollection(configID);
                
        // Get a map of the collection IDs (map key is a CanonicalName of the component, value is the name of the component's configuration) 
        // against which to make the requested invocation.
        HashMap ids = getCollectionIDs(configID, true);
       
        // A separate set of keys, so denied targets can be removed without changing the ids map;
        // completion checks later compare against this set's size.
        Collection canonicalNames = new HashSet(ids.keySet());        

        final boolean isSync = sync.booleanValue();
        // Results are collected only in synchronous mode. The table is keyed by canonical name
        // string and holds two-element arrays {return value, exception}.
        final Hashtable results = isSync ? new Hashtable(ids.size()) : null;

        //perform permissionsCheck before handing it over to the framework
        final IPermissionsManager permissionsManager = m_frameworkContext.getPermissionsManager();

        ObjectName[] objectNames = new ObjectName[canonicalNames.size()];
        {	
	        Iterator namesIterator = canonicalNames.iterator();
	        int index=0;
	        while (namesIterator.hasNext()) {
	        	try {
	        		String canonicalName = ((CanonicalName)namesIterator.next()).getCanonicalName();
	
	        		objectNames[index++] = new ObjectName(canonicalName);
	        	} catch (MalformedObjectNameException e) {
	        		e.printStackTrace();
	        	}
	        }
        }
        
        // Checked under the operation name setAttributes for both setAttribute and setAttributes
        // calls.
        CollectiveOpStatus permissionsManagerResults = permissionsManager.managePermissionCheck(objectNames, "setAttributes");
        
        
        // remove any failed permissionsCheck entries before we pass it on to framework layer
        if (permissionsManagerResults != null) {
        	for ( int i = 0; i < permissionsManagerResults.getCount(); i++) {
        		if (permissionsManagerResults.getThrowable(i) != null) {
        			// remove from the canonical Names the one which failed permissionsCheck.
        			for (Iterator iterator = canonicalNames.iterator(); iterator.hasNext();) {
        				CanonicalName canonicalName = (CanonicalName)iterator.next();
        				
						if (canonicalName.getCanonicalName().equals(permissionsManagerResults.getComponentName(i))) {
							// remove from the list that needs to be acted on.
							iterator.remove();
							break;
						}
					}
        		}
        	}
        }
        
        // invoke request on all the containers
        for ( Iterator iterator = canonicalNames.iterator(); iterator.hasNext(); ) {
            final String canonicalName = ((CanonicalName)iterator.next()).getCanonicalName();
            
            // One task per permitted target; each stores its outcome under the shared results lock
            // and wakes the waiting caller once every target has answered.
            Runnable invoker = new Runnable() {
                public void run() {
                    Object rtnValue = null;
                    Exception ex = null;
                    try {
                        rtnValue = m_frameworkContext.setAttributes(canonicalName, attributeNames, attributeValues, isSync);
                        // setAttribute drops the return value here, so a successful
                        // single-attribute call records null.
                        rtnValue = reportAttributes ? rtnValue: null;

                    } catch ( Exception e ) {
                        ex = e;
                    }
                    
                    // no results are collected for asynchronous requests
                    if ( results == null ) {
                        // Asynchronous invokers record nothing because nobody waits for them.
                        return;
                    }
                    
                    synchronized (results) {
                        if ( ex != null ) {
                        results.put(canonicalName, new Object[]{null,ex});
                        } else if ( isSync ) {
                            results.put(canonicalName, new Object[]{rtnValue,null});
                        }

                        // Completion is measured against the targets remaining after the
                        // permission check. A timeout of 0 or less waits with no limit.
                        if ( isSync && results.size() == canonicalNames.size() ) {
                            // all results are in, wake up the invoker
                            results.notifyAll();
                        }
                    }
                }
            };
            // Tasks run on the agent manager's scheduler, so targets are updated in parallel and
            // not one after another.
            m_taskScheduler.scheduleTask(invoker, false);
        } // for

        // In asynchronous mode the caller only receives the permission check results, which are
        // null when nothing was denied.
        if ( !isSync ) {
            // if not synch then return the permission check results
            return permissionsManagerResults;
        }

        // wait for responses
        synchronized (results) {
            try {
                // A timeout of 0 or less loops until every target has answered, with no time
                // limit.
                if ( timeout.longValue() <= 0 ) {
                    while ( results.size() < canonicalNames.size() ) {
                        results.wait();
                }
                } else {
                    // wait until all results are in or the timeout expires
                    long waitTime = timeout.longValue()-(System.currentTimeMillis() - startTime);
                    // Each wake-up recomputes the remaining time from startTime. Example: timeout
                    // 5000 with 1200 ms spent gives a wait of 3800, and the loop ends when time
                    // runs out or all results are in.
                    while ( waitTime > 0 && results.size() < canonicalNames.size() ) {
                        results.wait(waitTime);
                        waitTime = timeout.longValue()-(System.currentTimeMillis() - startTime);
                    }
                }
            } catch ( InterruptedException ie ) {
            }
            
            // add the timeouts for the outstanding containers
            for (Iterator iterator = canonicalNames.iterator(); iterator.hasNext(); ) {
                // After the wait, including one cut short by an interrupt, every target without a
                // result is recorded as an InvokeTimeoutException, so each permitted target
                // appears exactly once.
                String canonicalName = ((CanonicalName)iterator.next()).getCanonicalName();
                Object result = results.get(canonicalName);
                if ( result == null ) {
                    results.put(canonicalName, new Object[]{null,new InvokeTimeoutException("Request timeout.")});
                }
                
            }
        }
        // A snapshot of the entries is taken after the synchronized block; invokers finishing late
        // can still write to the table but do not change this array.
        Object[] entries = results.entrySet().toArray();
        
        
        // CollectiveOpStatus includes failed permissions checks
        CollectiveOpStatus collectiveOpStatus = permissionsManagerResults == null ?
        		new CollectiveOpStatus(entries.length) :
        		permissionsManagerResults;
        		
        // Results are appended to the permission results when those exist, so denied and attempted
        // targets appear in one status.
        for ( int i = 0; i < entries.length; i++ ) {
            Map.Entry entry = (Map.Entry)entries[i];
            Object[] result = (Object[])entry.getValue();
            collectiveOpStatus.addResult((String)entry.getKey(), result[0], (Throwable)result[1]);
        }
        return collectiveOpStatus;
    }
    
    
    private void readConfiguration( IComponentContext context ) {
        
        Object tmp = null;
        
        // get this agent manager's configuration
        IElement amElement = context.getConfiguration(true);
        // The agent manager's own element name, used as the primary configuration ID unless this
        // is a backup.
        m_configID = amElement.getIdentity().getName();

        // get fault tolerance role
        IAttributeSet amAttributes = amElement.getAttributes();
        IAttributeSet references = (IAttributeSet)amAttributes.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTR);
        // A primary is recognized by its reference to a backup configuration; without one the role
        // stays at the default.
        if ( references != null ) {
            Reference backupRef = (Reference)references.getAttribute(BACKUP_CONFIG_ELEMENT_REF_ATTR);
            if ( backupRef != null ) {
                m_faultToleranceRole = FAULT_TOLERANCE_ROLE_PRIMARY;
            }
        }

        // The backup element type overrides any role set above and requires a reference to a
        // primary. All further settings are read from the primary's attributes, so both instances
        // run with the same settings.
        if ( amElement.getIdentity().getType().equals(BACKUP_AGENT_MANAGER_TYPE) ) {
            // if configured as a backup, get the primary agent manager's configuration
            m_faultToleranceRole = FAULT_TOLERANCE_ROLE_BACKUP;
            IAttributeSet backupRefs = (IAttributeSet)amAttributes.getAttribute(CONFIG_ELEMENT_REFERENCES_ATTR);
            if ( backupRefs == null ) {
                throw new MFRuntimeException("Backup Agent Manager configuration "+m_configID+" does not reference a primary configuration");
            }
            Reference primaryRef = (Reference)backupRefs.getAttribute(PRIMARY_CONFIG_ELEMENT_REF_ATTR);
            if ( primaryRef == null ) {
                throw new MFRuntimeException("Backup Agent Manager configuration "+m_configID+" does not reference a primary configuration");
            }
            m_primaryConfigID = primaryRef.getElementName();
            IElement primaryEl = context.getConfiguration(m_primaryConfigID, true);
            // From here on amAttributes holds the primary's attributes, so
            // FAULT_DETECTION_INTERVAL below comes from the primary.
            amAttributes = primaryEl.getAttributes();
        } else {
            // if primary, use it's configuration
            m_primaryConfigID = m_configID;
        }

        // The role is final at this point, and exactly one of the three flags ends up true.
        m_isNotFaultTolerant = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_DEFAULT);
        m_isPrimary = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_PRIMARY);
        m_isBackup = m_faultToleranceRole.equals(FAULT_TOLERANCE_ROLE_BACKUP);
        
        // get fault tolerance settings
        tmp = amAttributes.getAttribute("FAULT_DETECTION_INTERVAL");
        // Seconds converted to milliseconds; a missing attribute means 5 seconds (5000 ms), and 3
        // gives 3000.
        m_faultDetectionInterval = (tmp == null ? 5 : ((Integer)tmp).intValue()) * 1000;
        
        // get centralised logging settings
        m_centralizedLogger.configure();
    }

    
    /**
     * Called for changes to the domain element; synchronized like the other log operations so
     * reconfiguration does not run during a write.
     */
    private synchronized void configureCentralizedLogging() {
        m_centralizedLogger.configure();
    }
    
    private void startDomainStateMonitor() {
        // take the thread count values from the configuration before the monitor starts
        m_stateMonitor = new DomainStateMonitor(this,m_domainState,m_context);
        // Marked as a daemon so it does not keep the JVM alive.
        m_stateMonitor.setDaemon(true);

        // Thread limits are applied before the thread starts: max first, then min, each only if
        // configured; any error here is swallowed and the monitor starts with its own defaults.
        try{
            IElement amElement;
            if(m_isBackup){
                amElement = m_context.getConfiguration(m_primaryConfigID, true);
            } else {
                amElement = m_context.getConfiguration(true);
            }
    
            IAttributeSet amAttributes = amElement.getAttributes();
            if(amAttributes != null){
                Integer minThreads = (Integer)amAttributes.getAttribute("MIN_POLL_THREADS");
                Integer maxThreads = (Integer)amAttributes.getAttribute("MAX_POLL_THREADS");
                if(maxThreads != null){
                    m_stateMonitor.setMaxThreads(maxThreads.shortValue());
                }
                if(minThreads != null){
                    m_stateMonitor.setMinThreads(minThreads.shortValue());
                }
            }
        }catch(Exception e){}

        // Started only after the thread counts are set, so polling starts with the configured
        // limits.
        m_stateMonitor.start();        
    }
    
    private void stopDomainStateMonitor() {
        if ( m_stateMonitor != null ) {
            // Setting the field to null lets refreshContainerState and the attribute getters know
            // that no monitor is running.
            m_stateMonitor.cleanup();
            m_stateMonitor = null;
        }
    }
    
    private void startFaultDetector() {
        // start the fault detector
        m_faultDetector = new FaultDetector(this);
        // The interval must be set before start so the first test uses the configured value.
        m_faultDetector.setTestInterval(m_faultDetectionInterval);
        m_faultDetector.start();
    }

    private void stopFaultDetector() {
        if ( m_faultDetector != null ) {
            m_faultDetector.close();
            m_faultDetector = null;
        }
    }
    
    /**
     * Package-visible so other classes in this package, such as the fault detector, can read the
     * state and request transitions.
     */
    IStateManager getFaultToleranceStateManager() {
        return m_faultToleranceStateManager;
    }
    
    IFrameworkComponentContext getContext() {
        return m_frameworkContext;
    }
        
    
    // Fault tolerance state monitoring
    
    public class ToActiveStateController implements IStateController {
        /**
         * Runs for the 1 to 2 and 3 to 2 transitions. It registers under the null role, abandons
         * the change if another active instance was reported meanwhile, and otherwise starts
         * monitoring.
         */
        public boolean changeState() throws NonRecoverableStateChangeException, RecoverableStateChangeException {
            // Cleared before registering, because registration can trigger
            // globalComponentAlreadyExists, which sets the flag while the state is still 3.
            m_abortFailover = false;

        	String msgPrefix = "[" + m_faultToleranceRole + "] ";
            // add support for this global agent to interact.
            try {
                // Registers this instance under the null role so clients can reach it as the
                // active agent manager; a failure undoes the registration and shuts the container
                // down.
                m_container.addGlobalComponentSupport(getGlobalID(), null, AgentManager.this);
            } catch ( Exception e ) {
                // failed, revert state change
            	m_container.removeGlobalComponentSupport(getGlobalID(), null);
                m_context.logMessage(msgPrefix+"Failed communications initialization, trace follows...", e, 1);
                m_container.shutdown(9);
            }

        	// If another active instance was reported during registration, the registration is
        	// undone and a recoverable exception leaves the state manager in its previous state.
        	if (m_abortFailover) {
        		m_container.removeGlobalComponentSupport(getGlobalID(), null);
                String message = msgPrefix+"Failover aborted: an active Agent Manager already exists";
        		m_context.logMessage(message, 1);
        		throw new RecoverableStateChangeException(message);
        	}

            // start the monitor
            startDomainStateMonitor();
            // Returning true lets the state manager complete the move to state 2.
            return true;
        }
    }
    
    
    public class FromActiveStateController implements IStateController {
        public boolean changeState() {
        	// Runs for 2 to 1 and 2 to 3. The lock is released first, then the null-role
        	// registration is removed, then monitoring stops, so this instance no longer answers
        	// as the active agent manager.
        	releaseLock();
        	m_container.removeGlobalComponentSupport(getGlobalID(), null);
            stopDomainStateMonitor();
            return true;
        }
    }
    
    
    public class WaitingStandbyStateController implements IStateController {
        /**
         * The 1 to 3 transition needs no work, so it always succeeds.
         */
        public boolean changeState() {
            return true;
        }
    }

    public class StateListener implements IStateListener {
        public void stateChanging(short currentState, short intendedState) {
        }
        
        /**
         * Only logs transitions. The 3 to 2 change is reported as a failover and also sends the
         * failover notification; pairs not listed are ignored.
         */
        public void stateChanged(short previousState, short currentState) {
            switch ( previousState ) {
                case 1:
                    switch ( currentState ) {
                        case 2: 
                        case 3:
                            m_context.logMessage("Transition to state: \""+IFaultTolerantState.STATE_TEXT[currentState]+'"', 3);
                        break;
                    }
                break;
                case 2:
                    switch ( currentState ) {
                        case 1:
                            m_context.logMessage("Transition to state: \""+IFaultTolerantState.STATE_TEXT[currentState]+'"', 3);
                        break;
                        case 3:
                            m_context.logMessage("Reverting to state: \""+IFaultTolerantState.STATE_TEXT[currentState]+'"', 3);
                        break;
                    }
                break;
                case 3:
                    switch ( currentState ) {
                        case 1: 
                            m_context.logMessage("Reverting to state: \""+IFaultTolerantState.STATE_TEXT[currentState]+'"', 2);
                        break;
                        case 2:
                            m_context.logMessage("Failover to state: \""+IFaultTolerantState.STATE_TEXT[currentState]+'"', 2);
                            sendFailoverNotification();
                        break;
                    }
                break;

            }
        }
        
        /**
         * Logged when a controller refuses a transition, for example when ToActiveStateController
         * aborts because another active instance exists.
         */
        public void stateChangeFailed(short currentState, short intendedState) {
             m_context.logMessage(
                "Failed to change from "+IFaultTolerantState.STATE_TEXT[currentState]+
                " to "+IFaultTolerantState.STATE_TEXT[intendedState], 3
            );
        }
    }
    


    /**
     * Links the SDF tracing framework to this component's trace mask under the name sonic.mf.am,
     * in both directions.
     */
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing {
        /**
         * Once true, AgentManager.setTraceMask ignores masks from the component framework.
         */
        private boolean m_updateTraceLevelWasCalled = false;
        SdfMFTracingIntegration() {
            // Reads the outer getTraceMaskValues during AgentManager's constructor, before init
            // has run.
            super( "sonic.mf.am", AgentManager.this.getTraceMaskValues());
            setTraceMask();
        }

        private void setTraceMask() {
            setTraceMask( new Integer(AgentManager.this.m_traceMask) );
        }
        
        /**
         * Read by AgentManager.setTraceMask to decide whether framework-side masks still apply.
         */
        boolean wasUpdated() {
            return m_updateTraceLevelWasCalled;
        }
		/**
		 * After the SDF update runs, the flag is set and the resulting mask is applied with
		 * fromSDF true, so it is not sent back to SDF.
		 */
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer) {
			super.updateTraceLevel(doiIDNotUsed,parameters, buffer);
			m_updateTraceLevelWasCalled = true;
			AgentManager.this.setTraceMask(getCurrentMask(), true);
        }
    }
    
    /**
     * Validate active state
     */
    private void validateActive() {
        // validations...
        if ( !m_isNotFaultTolerant ) {
            // Fault-tolerant instances only serve requests in state 2; a standby throws
            // MFServiceNotActiveException tagged with its role.
            if ( m_faultToleranceStateManager.getState(null) != 2 ) {
                throw new MFServiceNotActiveException("["+m_faultToleranceRole+"] Agent Manager not active");
            }
        }        
    }
    
    
    /**
     * Asks the directory service for the global lock and returns whether it was granted; any
     * invocation failure propagates to the caller.
     */
    boolean leaseLock() throws Exception {
        // set the lease including timeout and latency 
        long connectTimout = m_connectorServer.getConnectTimeout();
        // Also used as the timeout of the lease call itself.
        long leaseRequestTimeout = getLeaseRequestTimeout();
        
    	// calculate the lease time to be supplied with the lease
    	long leaseDuration = m_faultDetectionInterval + LATENCY_LEASE_LOCK + connectTimout + leaseRequestTimeout; 
        
        // The duration goes over in whole seconds. Example: interval 5000, latency 5000, connect
        // timeout 10000 and lease timeout 15000 give 35000 ms, sent as 35.
        Boolean result = (Boolean)getContext().invoke(getDSTarget(), "leaseLock",
                        new Object[]{getGlobalID(),getVMID(),new Integer((int)(leaseDuration/1000))}, 
        				LEASELOCK_SIGNATURE, true, leaseRequestTimeout);

        //this may throw MFException or another exception, we let it go up the call stack.
        return result.booleanValue();    // leased or NOT leased
    }


    /** 
     * Calculate and return the timeout value of the lease lock request, based on the
     * connector server's request timeout.
     * @return the lease request timeout in milliseconds
     */
    long getLeaseRequestTimeout() {
        // a quarter of the request timeout, but no less than the minimum
        int requestTimeout = ((int)m_connectorServer.getRequestTimeout())>>2;
        // A request timeout of 60000 gives 15000, which is above the minimum; 30000 gives 7500,
        // which is raised to 10000.
        long leaseRequestTimeout = requestTimeout > LEASE_REQUEST_TIMEOUT_MIN ? requestTimeout: LEASE_REQUEST_TIMEOUT_MIN;
        
        return leaseRequestTimeout;
    }


    /**
     * Releases the lock on a scheduled task so state transitions and destroy do not wait on the
     * directory service.
     */
    void releaseLock()  {
    	
    	// release the lock asynchronously in a separate task, without timeout
        Runnable lockReleaser = new Runnable() {
            public void run() {
                try {
                    String[] SIGNATURE = {String.class.getName(), String.class.getName()};
                    // A timeout of 0 is passed, and any failure is ignored.
                    getContext().invoke(getDSTarget(), "releaseLock", new Object[]{getGlobalID(), getVMID()}, SIGNATURE, true, 0);
                } catch (Exception e) {}
            }
        };
        // Scheduled to run immediately through the component context.
        m_context.scheduleTask(lockReleaser,new Date());
    }


    /**
     * Builds the directory service target in this agent manager's domain; for domain D it yields
     * D.DIRECTORY SERVICE:ID=DIRECTORY SERVICE.
     */
    private String getDSTarget() {
        StringBuffer target = new StringBuffer();
        
        // use invoke with target to interact with DS instance...
        target.append(getContext().getComponentName().getDomainName());
        target.append('.');
        target.append("DIRECTORY SERVICE");
        target.append(':').append("ID=").append("DIRECTORY SERVICE");
        return target.toString();
    }

    
    /**
     * Identifies this JVM's instance to the directory service in both lease and release calls.
     */
    private String getVMID() {
        return m_vmID;
    }

    /**
     * Called when a global registration clashes with an existing one. Non-fault-tolerant instances
     * and same-role clashes abort the container; otherwise a failover in progress is abandoned, or
     * this instance steps down to state 3.
     */
    public void globalComponentAlreadyExists(String name) {
        // A non-fault-tolerant instance registers under both null and PRIMARY, so any clash means
        // another primary or non-fault-tolerant instance is running.
        if ( m_isNotFaultTolerant ) {
            m_context.logMessage(
                "A non-fault tolerant or \""+FAULT_TOLERANCE_ROLE_PRIMARY+"\" Agent Manager appears to be running elsewhere; " +
                "it must be shutdown prior to starting this container hosting the \""+FAULT_TOLERANCE_ROLE_PRIMARY+"\" Agent Manager",
                1
            );
            abortContainer();
        } else if ( name.startsWith('['+m_faultToleranceRole+']') ) {
            // The clashing name carries this instance's role in brackets, so another instance with
            // the same role exists and this container is stopped.
            m_context.logMessage(
                "A \""+m_faultToleranceRole+"\" Agent Manager appears to be running elsewhere; " +
                "it must be shutdown prior to starting this container hosting the \""+m_faultToleranceRole+"\" Agent Manager",
                1
            );
            abortContainer();
        } else {
            // In state 3, a transition to active may be in progress; setting the flag makes
            // ToActiveStateController abandon it after registration.
            if ( m_faultToleranceStateManager.getState(null) == 3 ) {
                // another active Agent Manager exists, abort the failover in progress
                m_abortFailover = true;
            } else {
                m_context.logMessage("An \"Active\" Agent Manager appears to be running elsewhere", 2);
                try {
                    // Otherwise this instance asks to move from 2 to 3; if that request throws,
                    // the container is shut down so the conflict can be resolved manually.
                    m_faultToleranceStateManager.requestStateChange((short) 2, (short) 3, null);
                } catch ( MFException ex ) {
                    m_context.logMessage("Failed to revert to \"Standby\"; shutting down this container for manual resolution", 1);
                    abortContainer();
                }
            }
        }
    }

    /**
     * Logs before shutting down so the reason is recorded ahead of the container's own shutdown
     * messages.
     */
    private void abortContainer() {
        m_context.logMessage("Aborting container", 1);
        m_frameworkContext.getContainer().shutdown(6);
    }
    
}
