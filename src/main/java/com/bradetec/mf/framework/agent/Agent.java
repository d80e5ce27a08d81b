package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerExitCodes;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.agent.ci.LauncherJARBuilder;
import com.bradetec.mf.framework.security.AuditManager;
import com.bradetec.mf.framework.security.PermissionsManager;
import com.bradetec.mf.framework.util.RollingFileLogger;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mf.mgmtapi.config.constants.IContainerConstants;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public final class Agent extends AbstractFrameworkComponent {

  public static final String FILELOG_SUFFIX = ".log"; 
	
  static final String BRADETEC_HOME = System.getProperty("bradetec.home");
  
  private static final String DOMAIN_CONFIG_ID = "/domain/domain";
  
  private static final boolean m_forceCLI = new Boolean(System.getProperty("bradetec.mf.cli", "false")).booleanValue();
 
  private static final String SET_ENC_PWD_SH_SCRIPT_NAME = "set_encryption_pwd.sh";
  
  private static final String STARTUP_NOTIFICATION_TYPE = "Startup";
  private static final String SHUTDOWN_NOTIFICATION_TYPE = "Shutdown";
  private static final String LOAD_NOTIFICATION_TYPE = "Load";
  private static final String UNLOAD_NOTIFICATION_TYPE = "Unload";
  private static final String CONTAINER_STATE_NOTIFICATION_TYPE = "ContainerState";
  public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
  public static final String MANAGE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ManagePermissionDenied";
  private static final String LOGFAILURE_NOTIFICATION_TYPE = "Failure";
  private static final String LOGTHRESHOLD_NOTIFICATION_TYPE = "Threshold";
  public static final String LOG_MESSAGE_NOTIFICATION_TYPE = "LogMessage";

  private static final String LOG_MESSAGE_OPERATION_NAME = "logMessage";
  private static final String[] LOG_MESSAGE_OPERATION_SIGNATURE = new String[]{
    String.class.getName()
  };	

  private ContainerImpl m_containerImpl;

  private  String m_agentManager;	// identity of Agent Manager
  
  public static final OutputStream m_stdout = System.out;

  private boolean m_commandLineEnabled = false;
  
  private boolean m_logToConsole = true;
  private boolean m_logToFile = true;
  private String m_defaultLogFile = null;
  private String m_logDir = null;
  private long m_logFileThreshold = 16777216;
  private long m_logFileRolloverThreshold = IContainerConstants.LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT;
  private int m_logFileRolloverTimeInterval = IContainerConstants.LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT;
  private long m_logFileSize = 0;
  private Boolean m_centrallyLogMessages = null;
  private boolean m_cliInitialized = false;
	private Boolean m_defaultActionalLogInterceptor = Boolean.FALSE;
	private boolean m_actionalLogInterceptor = m_defaultActionalLogInterceptor.booleanValue();
	private static volatile ConsoleLogger m_consoleLogger = null;
	private static volatile RollingFileLogger m_fileLogger = null;
	
  private TaskScheduler m_taskScheduler;
  private ContainerStateNotifier m_containerStateNotifier;
  private NotificationPublisher m_notificationPublisher;
  
  private Object m_asyncDSUpdateReceiverLock = new Object();
	private ArrayList m_asyncDSUpdateReceivers = new ArrayList();

  private IMetricsRegistrar m_metricsRegistrar; // agent's own metric registrar

  private static final String REPLACE_ENABLED_METRICS_OPERATION_NAME = "replaceEnabledMetrics";
  private static final String[] REPLACE_ENABLED_METRICS_OPERATION_SIGNATURE = new String[]{
    IMetricIdentity[].class.getName()
  };

  private static final String REPLACE_ENABLED_ALERTS_OPERATION_NAME = "replaceEnabledAlerts";
  private static final String[] REPLACE_ENABLED_ALERTS_OPERATION_SIGNATURE = new String[]{
    IAlert[].class.getName()
  };

  private IStatistic m_memoryUsageStatistic;
  private IStatistic m_maxMemoryUsageStatistic;
  private IStatistic m_totalThreadsStatistic;

  private PermissionsManager  m_permissionsManager;
  private AuditManager  m_auditManager;

  private boolean m_initialized = false;

  private String m_configID;
  private long m_initialConfigVersion = -1;
  
  private ICanonicalName m_agentName;

	public static final String AGENT_TRACE_MASK_VALUES = 
		"16=request/reply,32=request/reply failures,64=connection failures,128=connection state changes,,256=notification subscription expirations,512=configuration cache,1024=class loading failures,2048=container FT,4096=container launch,8192=permission denied";
	
  public static final int TRACE_DETAIL = 0x01;
  public static final int TRACE_SUBSCRIPTION_EXPIRATIONS = 0x0100;
  public static final int TRACE_CONFIGURATION_CACHE = 0x0200;
  public static final int TRACE_CLASS_LOADING_FAILURES = 0x0400;
  public static final int TRACE_CONTAINER_FT = 0x0800;
  public static final int TRACE_CONTAINER_LAUNCH = 0x01000;
  public static final int TRACE_PERMISSION_DENIED = 0x02000;
  

  private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
  private static final ArrayList OPERATION_INFOS = new ArrayList();
  private static final ArrayList NOTIFICATION_INFOS = new ArrayList();

  private static CompositeType LOG_COMPOSITE_TYPE;
  private static String[] LOG_COMPOSITE_TYPE_ITEM_NAMES;

  private boolean DEBUG = false;

  private SdfMFTracingIntegration m_SdfMFTracingIntegration = new SdfMFTracingIntegration();

  private HostManager m_hostManager;

  // container.ini properties that are not derived from the container configuration
  private HashSet m_nonConfiguredPropSet;

  private static Object FILE_LOCK_OBJ = new Object();
  private static Object CONSOLE_LOCK_OBJ = new Object();
  
  static {
    Method method = null;
    
    // Attribute Infos
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("CommandLine", Boolean.class.getName(), 
        "Flag indicating if a local command line interface is enabled.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogToConsole", Boolean.class.getName(), 
        "Flag indicating if messages logged via the framework should be sent to the container console.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogToFile", Boolean.class.getName(), 
        "Flag indicating if messages logged via the framework should be sent to the log file.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFile", String.class.getName(), 
        "The directory pathname of the container log file. Defaults to {<domain>.<container>.log} in the container's working directory.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileSize", Long.class.getName(), 
        "The number of bytes written to the container log file. This value gets reset to 0 when the log is cleared or archived.", true, false, false));
        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileSizeThreshold", Long.class.getName(), 
        "Once the size of the container log file reaches this threshold or for each time the size exceeds this threshold by a further 10%, the Agent will send a warning notification.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileRolloverSizeThreshold", Long.class.getName(), 
        "If the current log file size equals or exceeds this threshold at midnight, then the container will roll over the old contents to an archive file and create a new empty container log file.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LogFileRolloverTimeInterval", Integer.class.getName(), 
        "Time interval to rollover the log file contents.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ActionalLogInterceptor", Boolean.class.getName(),
        "Flag indicating if the Sonic Logging Interceptor is enabled.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("MaxThreads", Integer.class.getName(), 
        "The maximum number of threads that the container can create to service transient management tasks.", true, false, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("MinThreads", Integer.class.getName(), 
        "The minimum number of threads that the container will cache for reuse to service transient management tasks.", true, false, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("Hostname", String.class.getName(), 
        "The hostname for the container host machine.", true, false, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultToleranceRole", String.class.getName(), 
        "The fault tolerant role of the container (primary or backup) or null if not fault tolerant.", true, false, false));
        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(), 
        "The current fault tolerant state of this container.", true, false, false));
        ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("FaultTolerantStateString", String.class.getName(), 
        "The description of the current fault tolerant state of this container.", true, false, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("AllowFailover", Boolean.class.getName(), 
        "When this container is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.", true, true, false));
    ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("StartupComplete", Boolean.class.getName(), 
        "Set to true when all components have been loaded and started (if required).", true, false, false));
        
        
    // Operation Infos
    MBeanParameterInfo[] mbParamInfos = null;
    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("instructions", String.class.getName(), 
            "One or more diagnostic instructions - an instruction per line")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("diagnose", 
        "Execute diagnostics instructions", 
        mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO));
    
    mbParamInfos = new MBeanParameterInfo[] {
      new MBeanParameterInfo("pingMessage", String.class.getName(), 
          "Any string.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("ping", 
        "Checks the container for accessibility. Returns the given string.", 
        mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO));

    OPERATION_INFOS.add(new MBeanOperationInfo("getContainerState", 
        "Gets the execution state of the container and its hosted components.", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, IContainerState.class.getName(), MBeanOperationInfo.INFO));

    OPERATION_INFOS.add(new MBeanOperationInfo("shutdown", "Shutdown the Agent/Container.", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));
    OPERATION_INFOS.add(new MBeanOperationInfo("restart", "Restart the Agent/Container (requires support from parent shell/process).", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));
    OPERATION_INFOS.add(new MBeanOperationInfo("cleanRestart", "Restart the Agent/Container after deleting runtime files from the container's working " +
	                 "directory (requires support from parent shell/process).", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("id", String.class.getName(), 
            "The runtime identity of the component within the container to be reloaded.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("reloadComponent", 
        "Asynchronously reload the given component ID.", 
        mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

		OPERATION_INFOS.add(new MBeanOperationInfo("clearLogFile", "Clear the log file.", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("filename", String.class.getName(), 
            "A valid filename (including path) to save the log file to.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("saveLogFile", 
        "Saves the contents of the log file to the given file name.", 
        mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("fromPosition", Long.class.getName(), 
            "The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed " +
			    		"(i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
        new MBeanParameterInfo("readLength", Long.class.getName(), 
            "The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtract", 
        "Reads the requested bytes from the log file and returns them as a String.", 
        mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO));

    mbParamInfos = new MBeanParameterInfo[] {
   			new MBeanParameterInfo("fromPosition", Long.class.getName(), 
            "The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed " +
		    		"(i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
        new MBeanParameterInfo("readLength", Long.class.getName(), 
            "The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed.")
    };
    try {
    	LOG_COMPOSITE_TYPE_ITEM_NAMES = new String[]{"LogExtract", "LogFileSize"};
    	LOG_COMPOSITE_TYPE = new CompositeType("LogExtract", "An extract from and the length of the current container log", LOG_COMPOSITE_TYPE_ITEM_NAMES,
    																				 new String[]{"Log extract String", "Total log size"}, new OpenType[]{SimpleType.STRING, SimpleType.LONG});
    } catch (OpenDataException e) {
    	e.printStackTrace();
    }
    OPERATION_INFOS.add(new MBeanOperationInfo("getLogExtractAndLogFileSize", 
        "Reads the requested bytes from the log file and returns them as a String encapsulated with the current log size. The " +
	        "current log size is the size of the current log file plus the sum of all available prior versions. " +
	        "When evaluating log output to be read, the current log file and previous versions (due to rollover activity) " +
	        "will be effectively viewed as a single file.", 
        mbParamInfos, CompositeData.class.getName(), MBeanOperationInfo.INFO));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("seconds", Integer.class.getName(), 
            "The minimum time the active role will be suspended.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("suspendActiveRole", 
        "Relinquish the current active role to the the standby. " +
        "For an active container, this operation attempts to relinquish the active role to the current " +
        "standby. The active container will wait up to the given number of seconds for a standby to " +
        "takeover the active role; if a standby does not takeover the active role in this period, " +
        "the container will continue its active role.", 
        mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

    OPERATION_INFOS.add(new MBeanOperationInfo("getJVMProperties", "Returns the JVM's system properties.", 
    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Properties.class.getName(), MBeanOperationInfo.INFO));

    OPERATION_INFOS.add(new MBeanOperationInfo("downloadArchives", 
    		"Makes sure all the latest versions of archives used by components of this container are cached in the container's cache.", 
    		IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("archivesRootDSpath", String.class.getName(), 
            "The Directory Service path of the root of the archives - the \"sonicfs://\" prefix can be omitted. " +
	        		"Example: \"/Archives\""),
	      new MBeanParameterInfo("archivesVersion", String.class.getName(), 
            "The version of the archive(s). " +
	        		"Example: \"8.0\".")	        		
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("downloadArchives", 
    		"Makes sure all the archives from the specified Directory Service path and the specified version and used by " +
    		"components of this container are cached in the container's cache.", 
    		mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

    mbParamInfos = new MBeanParameterInfo[] {
        new MBeanParameterInfo("dsFilePath", String.class.getName(), 
            "The Directory Service path of the file.")
    };
    OPERATION_INFOS.add(new MBeanOperationInfo("downloadFile", 
    		"Makes sure the latest version of the specified Directory Service file is cached in the container's cache.", 
    		mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

    if (IContainer.QA_MODE) {
    	
      mbParamInfos = new MBeanParameterInfo[] {
          new MBeanParameterInfo("id", String.class.getName(), 
              "The unique name for the component instance in the container."),
          new MBeanParameterInfo("domainName", String.class.getName(), 
              "Not currently used."),
          new MBeanParameterInfo("configID", String.class.getName(), 
              "The name of the component's configuration (as known by the Directory Service). " +
              "Name is equivalent to that returned by IElementIdentity.getName()."),
          new MBeanParameterInfo("start", Boolean.class.getName(), 
              "If true, the component will be automatically started after it has been " +
              "loaded and initialized."),
          new MBeanParameterInfo("traceMask", Integer.class.getName(), 
              "The initial setting for the components debug mask.")
      };
      OPERATION_INFOS.add(new MBeanOperationInfo("loadComponent", 
          "Load a component to the container.", 
          mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));
 
      mbParamInfos = new MBeanParameterInfo[] {
	      new MBeanParameterInfo("id", String.class.getName(), 
	          "The runtime identity of the component within the container to be unloaded.")
	    };
	    OPERATION_INFOS.add(new MBeanOperationInfo("unloadComponent", 
	        "Unload the given component ID.", 
	        mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));

	    mbParamInfos = new MBeanParameterInfo[] {
	      new MBeanParameterInfo("secondsDelay", Integer.class.getName(), 
	          "The delay (seconds) before termination.")
	    };
	    OPERATION_INFOS.add(new MBeanOperationInfo("terminate", 
		        "Immediately exit the container (QA mode only).", 
		        mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION));
	    
			OPERATION_INFOS.add(new MBeanOperationInfo("attemptLogFileRollover", "Attempt a container log file rollover (QA mode only).", 
        IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION));
    }
        
    // Notification Infos
    String[] notifTypes = null;

    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[0],
        SHUTDOWN_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Agent/Container shutdown initiated."));
    
    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[0],
        LOAD_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Component load completed."));
    
    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[0],
        UNLOAD_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Component unload completed."));
    
    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[1],
        LOGFAILURE_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Failure to write to the container log file."));

    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[1],
        LOGTHRESHOLD_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "The size of the current container log has reached or exceeded (by a 10% increment) the configured threshold."));
    
    notifTypes = new String[] {
      INotification.CATEGORY_TEXT[0],
      INotification.SUBCATEGORY_TEXT[0],
      CONTAINER_STATE_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Update of container state "));
	    
    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[0],
        FAILOVER_NOTIFICATION_TYPE
      };
      NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
          "Standby container has failed over to become the active container."));
      
      notifTypes = new String[] {
          INotification.CATEGORY_TEXT[0],
          INotification.SUBCATEGORY_TEXT[5],
          MANAGE_PERMISSION_DENIED_NOTIFICATION_TYPE
        };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
            "User has been denied permission to perform a management task."));
            
    notifTypes = new String[] {
        INotification.CATEGORY_TEXT[0],
        INotification.SUBCATEGORY_TEXT[1],
        LOG_MESSAGE_NOTIFICATION_TYPE
    };
    NOTIFICATION_INFOS.add(new MBeanNotificationInfo(notifTypes, MFNotification.class.getName(), 
        "Message has been logged to the container log. Note: The following will not generate " +
        "this notification: initial container startup messages, final container shutdown " +
        "messages, trace messages."));

  }

  static void redirectOutput() {
		// Redirect STDOUT/STDERR
		if (System.getProperty("bradetec.mf.teeOutput", "true").equals("true")) {

			OutputStream os = new OutputStream() {
				public synchronized void write(int b) throws IOException {
					if (m_consoleLogger != null) {
						m_consoleLogger.write(b);
					} else
					try {
						m_stdout.write(b);
					} catch (IOException e) {}

					RollingFileLogger fileLogger = m_fileLogger;
					if (fileLogger != null) {
						fileLogger.write(b);
					}
				}

				public synchronized void write(byte[] b, int off, int len) throws IOException {
					final boolean signal = len > 0 && (b[0] == '\b' || b[0] == '\u0007');
					if (m_consoleLogger != null) {
						if (IContainer.QA_MODE) {
							m_consoleLogger.write('*');
						}

						m_consoleLogger.write(b, off, len);
					} else
					try {
						if (IContainer.QA_MODE) {
							m_stdout.write('*');
						}

						m_stdout.write(b, off, len);
					} catch (IOException e) {}

					if (!signal) {
						RollingFileLogger fileLogger = m_fileLogger;
						if (fileLogger != null) {
							if (IContainer.QA_MODE) {
								fileLogger.write('*');
							}

							fileLogger.write(b, off, len);
						}
					}
				}
			};
			PrintStream ps = new PrintStream(os);
			System.setOut(ps);
			System.setErr(ps);
		}
	}


  public Agent() {
  	m_SdfMFTracingIntegration.register();
  }
  
  public IHostManager getHostManager() {
    return m_hostManager;
  }

  /**
   * @see IComponent#getAttributeInfos()
   */
  public MBeanAttributeInfo[] getAttributeInfos() {
    return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
  }

  /**
   * @see IComponent#getOperationInfos()
   */
  public MBeanOperationInfo[] getOperationInfos() {
    return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
  }

  /**
   * @see IComponent#getNotificationInfos()
   */
  public MBeanNotificationInfo[] getNotificationInfos() {
    return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
  }


  /**
   * Set the container reference.
   */
  public void setContainer(ContainerImpl container) {
    m_containerImpl = container;
    m_hostManager = m_containerImpl.getHostManager();
  }

  public void init(IComponentContext context) {
    super.init(context);

		loadNonConfiguredINIList();
		
    if (Boolean.getBoolean("bradetec.mf.DS.startactive")) {
      m_context.logMessage("bradetec.mf.DS.startactive is enabled for this start; resetting it to false in container.ini", 3);
			generateContainerINI();
    }
    
  	m_agentManager = context.getComponentName().getDomainName() + '.' + "AGENT MANAGER" + ":ID=" + "AGENT MANAGER";

    IElement config = context.getConfiguration(true);
    m_configID = config.getIdentity().getName();
    
    IAttributeSet containerAttrs = config.getAttributes();
    
    // get the initial logging setup from the container's configuration
    Boolean logConsole = (Boolean) containerAttrs.getAttribute("LOG_TO_CONSOLE");
    setLogToConsole(logConsole == null ? Boolean.TRUE : logConsole);
    
    String fileName = (String) containerAttrs.getAttribute("LOG_FILE");
    m_defaultLogFile = getContainerName() + ".log";
    try {
      Integer logFileRolloverTimeInterval = (Integer) containerAttrs.getAttribute("LOG_FILE_ROLLOVER_TIME_INTERVAL");
      setLogFileRolloverTimeInterval(logFileRolloverTimeInterval == null ? new Integer(IContainerConstants.LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT) : logFileRolloverTimeInterval);
      setLogFile(fileName == null ? m_defaultLogFile : fileName);
      
      Boolean logToFile = (Boolean) containerAttrs.getAttribute("LOG_TO_FILE");
      setLogToFile(logToFile == null ? Boolean.TRUE : logToFile);
      
      Long logFileThresholdSize = (Long) containerAttrs.getAttribute("LOG_FILE_SIZE_THRESHOLD");
      setLogFileSizeThreshold(logFileThresholdSize == null ? new Long(16777216) : logFileThresholdSize);
      Long logFileRolloverThresholdSize = (Long) containerAttrs.getAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
      setLogFileRolloverSizeThreshold(logFileRolloverThresholdSize == null ? new Long(IContainerConstants.LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT) : logFileRolloverThresholdSize);
	        
      Boolean actionalLogInterceptor = (Boolean) containerAttrs.getAttribute("ACTIONAL_LOG_INTERCEPTOR");
      setActionalLogInterceptor(actionalLogInterceptor == null ? 
      		m_defaultActionalLogInterceptor : actionalLogInterceptor);	// sets back to default, as default state (no sub attrs)
                                                                                // will not translate a delete at runtime
    } catch (Exception e) {
      m_context.logMessage("Failed to setup container log file, trace follows...", e, 1);
    }

    Boolean centrallyLogMessages = (Boolean) containerAttrs.getAttribute("ENABLE_CENTRALIZED_LOGGING");
    Runnable centralLoggingConfigurator = new Runnable() {
      public void run() {
    		if (waitForContainerToBoot()) {
          setCentrallyLogMessages();
    		}
      }
    };
    m_context.scheduleTask(centralLoggingConfigurator, new java.util.Date());

		m_containerImpl.beginLogging();
    
    // get the initial state from the container's configuration by checking 
    // the container configuration for the "COMMAND_LINE" attribute

    Boolean localCLI = (Boolean) containerAttrs.getAttribute("COMMAND_LINE");
    try {
      setCommandLine(localCLI == null ? Boolean.FALSE : localCLI);
    
    } catch (MFException e) {
      m_context.logMessage(e.getMessage(), 2);
    
    }

		m_taskScheduler = (TaskScheduler)m_container.getTaskScheduler();
		m_notificationPublisher = (NotificationPublisher)m_container.getNotificationPublisher();
		
		IMetricInfo[] agentMetricsInfo = getMetricsInfo();
		IMetricInfo[] taskSchedulerMetricsInfo = TaskScheduler.getMetricsInfo();
		IMetricInfo[] notificationPublisherMetricsInfo = NotificationPublisher.getMetricsInfo();

		IMetricInfo[] infos = new IMetricInfo[agentMetricsInfo.length + taskSchedulerMetricsInfo.length + notificationPublisherMetricsInfo.length];
		System.arraycopy(agentMetricsInfo, 0, infos, 0, agentMetricsInfo.length);
		System.arraycopy(taskSchedulerMetricsInfo, 0, infos, agentMetricsInfo.length, taskSchedulerMetricsInfo.length);
		System.arraycopy(notificationPublisherMetricsInfo, 0, infos, agentMetricsInfo.length + taskSchedulerMetricsInfo.length, notificationPublisherMetricsInfo.length);

		m_metricsRegistrar = m_context.initMetricsManagement(infos);
		initMetrics();
		m_taskScheduler.initMetrics(m_metricsRegistrar);
		m_notificationPublisher.initMetrics(m_metricsRegistrar);

    setTraceMask(super.getTraceMask());

    m_agentName = m_context.getComponentName();
    m_initialized = true;
	}

  private void loadNonConfiguredINIList() {  
  	m_nonConfiguredPropSet = new HashSet();
    try {
	  	File iniPropsFile = null;
			if (IContainer.CURRENT_LAUNCHER_VERSION != null) {
	  		File launcherHomeDir = new File(new File(BRADETEC_HOME), IContainer.LAUNCHER_DIR);
				iniPropsFile = new File(new File(launcherHomeDir, "container_templates"), "container_ini.prop");
	 		}
      if (iniPropsFile != null && iniPropsFile.exists()) {
	  		Properties props = ContainerUtil.readProperties(new FileInputStream(iniPropsFile));

	  		Enumeration iniList = props.keys();
				while (iniList.hasMoreElements()) {
					String prop = (String) iniList.nextElement();
					boolean configured = new Boolean(props.getProperty(prop)).booleanValue();
					if (!configured) {
						m_nonConfiguredPropSet.add(prop);
					}
				}
	  	}
		} catch (IOException e) {
      m_context.logMessage("Failed to load container.ini information, trace follows...", e, 2);
		}  		    
  }
  
  public synchronized void start() {
    super.start();
    m_containerStateNotifier = new ContainerStateNotifier(this, m_context);

    Runnable stateNotifierStarter = new Runnable() {
      public void run() {
    		if (waitForContainerToBoot()) {
		      m_containerStateNotifier.start();
    		}
      }
    };
    m_context.scheduleTask(stateNotifierStarter, new java.util.Date());
  }

  public synchronized void stop() {
    if (m_containerStateNotifier != null) {
      m_containerStateNotifier.cleanup();
    }
    m_state = 1;
  }

  public void destroy() {
  }
    
  public synchronized void enableMetrics(IMetricIdentity[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID)) {
        m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID, m_memoryUsageStatistic);
      }
      else if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID)) {
        m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID, m_maxMemoryUsageStatistic);
      }
      else if (ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID)) {
        m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID, m_totalThreadsStatistic);
      }
    }
    m_taskScheduler.enableMetrics(ids);
    
    m_notificationPublisher.enableMetrics(ids);
  }
  
  public synchronized void disableMetrics(IMetricIdentity[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID)) {
        m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID);
      }
      else if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID)) {
        m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID);
      }
      else if (ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID)) {
        m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID);
      }
    }
    m_taskScheduler.disableMetrics(ids);
    
    m_notificationPublisher.disableMetrics(ids);
  }

	public String getHostname() {
  	return MFNotification.HOST;
  }

  public Boolean getStartupComplete() {
    return new Boolean( m_frameworkContext.getContainer().isBooted() );
  }

  public Boolean getCommandLine() {
    return new Boolean(m_commandLineEnabled);
  }
  
  public synchronized void setCommandLine(Boolean enabled)
  throws MFException {

    boolean enableCommandLine = enabled.booleanValue();
    if (!enableCommandLine && m_forceCLI) {
      if (m_commandLineEnabled) {
        throw(new MFException("CLI cannot be disabled"));
      }
      enableCommandLine = true;
    }

    if (m_commandLineEnabled == enableCommandLine) {
      return;
    }
    if (enableCommandLine) {
      if (!m_cliInitialized) {
        try {
          AgentCLI.init(this);
          
        } catch (NoSuchMethodException e) {
          MFException exception = new MFException("Failed to initialize command line");
          exception.setLinkedException(e);
          throw(exception);
        }
      }

			synchronized (m_container) {
	      if (m_container.isBooted()) {
          m_context.logMessage("Command line started", 3);
	      	AgentCLI.readParseExecute();
	      }
	      else {
	        Thread cliStarter = new Thread("AGENT - CLI Reader") {
	          public void run() {
	      			synchronized (m_container) {
	              while (!m_container.isBooted()) {
	              	if (m_container.isClosing()) {
	              		return;
	              	}
	              	
	                try {
	                  m_container.wait(1000L);
	
	                } catch (InterruptedException e) {
	                  return;
	                }
	              }
	              
	            	AgentCLI.readParseExecute();
	      			}
	          }
	        };
	        cliStarter.setDaemon(true);
	        cliStarter.start();
	      }
				m_commandLineEnabled = true;
			}
      
    } else {
      try {
        AgentCLI.cancelReadParseExecute();
        m_commandLineEnabled = false;
        m_context.logMessage("Command line stopped", 3);
        
    	} catch (Throwable e) {
        e.printStackTrace();
      }
   }
  }

  public Boolean getLogToConsole() {
    return new Boolean(m_logToConsole);
  }

  public void setLogToConsole(Boolean enabled) {
    m_logToConsole = enabled.booleanValue();
    if (m_logToConsole) {
      if (m_consoleLogger == null) {
      	synchronized(CONSOLE_LOCK_OBJ) {
	        if (m_consoleLogger == null) {
	          m_consoleLogger = new ConsoleLogger(this, m_stdout);
	          m_containerImpl.addMessageLogger(m_consoleLogger);
	          if (m_initialized) {
	          	m_context.logMessage("(Re)started logging to console", 3);
	          }
	        }
      	}
      }
    }
    else {
      if (m_consoleLogger != null) {
      	m_context.logMessage("Stopped logging to console", 3);
        m_containerImpl.removeMessageLogger(m_consoleLogger);
        m_consoleLogger = null;
      }
    }
  }

  public Boolean getLogToFile() {
    return new Boolean(m_logToFile);
  }

  public void setLogToFile(Boolean enabled)
	throws Exception {

		m_logToFile = enabled.booleanValue();
    if (m_logToFile) {
      if (m_fileLogger == null) {
      	synchronized(FILE_LOCK_OBJ) {
	        if (m_fileLogger == null) {
			      m_fileLogger = new RollingFileLogger(m_context, getLogFile(), m_containerImpl.getContainerIdentity().getCanonicalName(), 
			      	m_logFileRolloverTimeInterval);
	          m_fileLogger.setSizeThreshold(m_logFileThreshold);
	          m_containerImpl.addMessageLogger(m_fileLogger);
	          if (m_initialized) {
	          	m_context.logMessage("(Re)started logging to disk", 3);
		        }
	        }
      	}
      }
    }
    else {
      if (m_fileLogger != null) {
      	m_context.logMessage("Stopped logging to disk", 3);
        m_containerImpl.removeMessageLogger(m_fileLogger);
        m_fileLogger.close();
        m_fileLogger = null;
      }
    }
  }

  public String getLogFile() {
  	return new File(m_logDir).getAbsolutePath();
  }

	public void setLogFile(String path)
	throws Exception {
		if (path == null || path.length() == 0) {
			path = m_defaultLogFile;
		}
			
		String oldFile = m_logDir;
		m_logDir = path;
		if (IContainer.CURRENT_LAUNCHER_VERSION != null && !m_logDir.equals(m_defaultLogFile)) {
			File logLocationFile = new File("log_location");
			logLocationFile.delete();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(logLocationFile, false)), true);
			writer.print(m_logDir);
			writer.close();
		}

		RollingFileLogger fileLogger = m_fileLogger;
	  if (m_logToFile && fileLogger != null) {
			try {
		  	fileLogger.resetLogDirectory(path);
	    } catch (Exception e) {
	      m_logDir = oldFile;
	      throw(e);
	    }
	  }
  }

  public Long getLogFileSize() {
  	RollingFileLogger fileLogger = m_fileLogger;
    return new Long(fileLogger == null ? m_logFileSize : fileLogger.length());
  }

  void setLogFileSize(long size) {
    m_logFileSize = size;
  }

  public Long getLogFileSizeThreshold() {
    return new Long(m_logFileThreshold);
  }

  public void setLogFileSizeThreshold(Long thresholdSize) {

	  RollingFileLogger fileLogger = m_fileLogger;
		if (thresholdSize.longValue() != m_logFileThreshold && fileLogger != null) {
			fileLogger.setSizeThreshold(thresholdSize);
		}
	  
	  m_logFileThreshold = thresholdSize.longValue();
  }

  public Long getLogFileRolloverSizeThreshold() {
    return new Long(m_logFileRolloverThreshold);
  }

  public void setLogFileRolloverSizeThreshold(Long thresholdSize) {

	  RollingFileLogger fileLogger = m_fileLogger;
		if (thresholdSize.longValue() != m_logFileRolloverThreshold && fileLogger != null) {
			fileLogger.setRolloverThreshold(thresholdSize);
		}
	  
		m_logFileRolloverThreshold = thresholdSize.longValue();
  }
  
  public Integer getLogFileRolloverTimeInterval() {
    return new Integer(m_logFileRolloverTimeInterval);
  }

  public void setLogFileRolloverTimeInterval(Integer timeInterval) {

	  RollingFileLogger fileLogger = m_fileLogger;
		if (timeInterval.intValue() != m_logFileRolloverTimeInterval && fileLogger != null) {
			fileLogger.set_LogRolloverTimeInterval(timeInterval);
		}
	  
		m_logFileRolloverTimeInterval = timeInterval.intValue();
  }

  public Boolean getActionalLogInterceptor() {
    return new Boolean(m_actionalLogInterceptor);
  }

  public void setActionalLogInterceptor(Boolean enabled)
  throws Exception {

    m_actionalLogInterceptor = enabled.booleanValue();
    if (m_actionalLogInterceptor) {
    	if (m_context != null) {
        IElement config = m_context.getConfiguration(true);
        IAttributeSet containerAttrs = config.getAttributes();

        IAttributeSet systemProps = (IAttributeSet) containerAttrs.getAttribute("SYSTEM_PROPERTIES");
        Integer maxMsgSize = null;
        Boolean disableLogOutput = null;
        if (systemProps != null && systemProps.getAttributes().entrySet().size() > 0) {
				  String maxMsgProp = (String)systemProps.getAttribute("com.galletro.actional.interceptor.soniclog.maxMsgSize");
				  if (maxMsgProp != null) {
				    try {
					    maxMsgSize = new Integer(maxMsgProp);
				    } catch (NumberFormatException ex) {
				      maxMsgSize = null;
				    }
				  }
				  else {
				    maxMsgSize = null;
				  }
				  
				  disableLogOutput = new Boolean((String)systemProps.getAttribute("com.galletro.actional.interceptor.soniclog.disableLogOutput"));
    		}
    	
			  SonicLogInterceptor.updateLoggingProperty("com.galletro.actional.interceptor.soniclog.maxMsgSize", maxMsgSize);
			  SonicLogInterceptor.updateLoggingProperty("com.galletro.actional.interceptor.soniclog.disableLogOutput", disableLogOutput);
		    m_containerImpl.logMessage(null, "Sonic logging interceptor enabled", 3);
    	}
    }
  }
  
  
  public Integer getMaxThreads() {
    return new Integer(m_taskScheduler.getMaxThreads());
  }

  public Integer getMinThreads() {
    return new Integer(m_taskScheduler.getMinThreads());
  }

  /**
   * Checks the container for accesibility. Returns the given string.
   *
   * @param pingMessage String message to ping the container with.
   * @return String the given message.
   */
  public String ping(String pingMessage) {
  	return pingMessage;
  }
 
  /**
    * Gets the container's state
    */
   public IContainerState getContainerState() throws Exception {
     return m_container.getContainerState();
   }
   
	public void terminate(final Integer secondsDelay) {
		Runnable terminator = new Runnable() {
			public void run() {
				if (m_containerImpl != null) {
					m_containerImpl.logMessage(null, "QA CRASH INITIATED!", 3);
				}
				Runtime.getRuntime().halt(1);
			}
		};
		m_frameworkContext.scheduleTask(terminator, new Date(System.currentTimeMillis() + secondsDelay.intValue()*1000));
	}
	
  public String diagnose(String instructions) {
    return m_containerImpl.diagnose(instructions);
  }
  
  /**
   * Shutdown the container.
   */
  public void shutdown() {
    shutdown(0);
  }

  /**
   * Restart the container.
   */
  public void restart()
  throws MFException {
    boolean allowRestart = Boolean.getBoolean("bradetec.mf.allowRestart");
    if (!allowRestart) {
      throw(new MFException("Restart by container's parent shell/process is not supported"));
    }
  	shutdown(14);
  }
  
  /**
   * Restart the container after deleting the container's runtime files.
   * @throws MFException
   */
  public void cleanRestart()
  throws MFException {
    boolean allowRestart = Boolean.getBoolean("bradetec.mf.allowRestart");
    if (!allowRestart) {
      throw(new MFException("Restart by container's parent shell/process is not supported"));
    }
  	shutdown(14, true);
  }
  
  synchronized void initFineGrainedSecurity() {
  	m_permissionsManager = new PermissionsManager((IFrameworkComponentContext)m_context);
  	m_auditManager = new AuditManager((IFrameworkComponentContext)m_context, m_containerImpl.m_mbeanServer);
  }

  IPermissionsManager getPermissionsManager() {
  	return m_permissionsManager;
  }
  IAuditManager getAuditManager() {
  	return m_auditManager;
  }
  
  /**
   * Shutdown the container.
   */
  void shutdown(int exitCode) {
  	shutdown(exitCode, false);
  }

  void shutdown(final int exitCode, final boolean cleanRestart) {
  	if (m_container.isClosing()) {
  		return;
  	}
  	
    Thread shutdownHandler = new Thread("AGENT - Shutdown Handler") {
      public void run() {
		    m_container.shutdown(exitCode, cleanRestart);
      }
    };
    shutdownHandler.start();
  }
  
  /**
   * This method is used by the framework's ping command to check a 
   * remote container.
   */
  String remotePing(String containerName, long timeout) {
    try {
      String retValue = m_containerImpl.remotePing(containerName, "PING", timeout);
      if(retValue != null && retValue.equals("PING")) {
        return "Ping succeeded.";
      } else {
        return "Ping failed.";
      }
    
    } catch (InvokeTimeoutException e1) {
      return "Destination container unreachable.";
    
    } catch (Exception e) {
      return "Ping failed: " + e.toString();
    }
  }

  /**
   * Reloads the component in this container.
   *
   * @param id Runtime ID of component to reload.
   * @throws Exception 
   */
  public void reloadComponent(String id)
  throws Exception {

    if (id.equals("AGENT") || id.equals("DIRECTORY SERVICE")) {
      throw(new MFException("Cannot reload ID=" + id));
    }
    m_containerImpl.reloadComponent(id);
  }

  /**
   * Read container log file.
   * 
   * @return The String honoring the parameters.
   */
  public String getLogExtract(Long fromPosition, Long readLength) {
		if (fromPosition == null) {
			fromPosition = new Long(-1L);
		}
		if (readLength == null) {
			readLength = new Long(-1L);
		} 

  	RollingFileLogger fileLogger = m_fileLogger;
    if (m_logToFile && fileLogger != null) {
			try {
	    	return new String(fileLogger.read(fromPosition.longValue(), readLength.longValue()));
		  } catch (IOException e) {
    		MFRuntimeException mfe = new MFRuntimeException("Failed to read container log file");
  	    mfe.setLinkedException(e);
  	    throw(mfe);
    	}
    }

    return "<log to file disabled>";
  }

  /**
   * Read the container log file and other details.
   * 
   * @return The String honoring the parameters plus the log size.
   */
  public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength) {

  	RollingFileLogger fileLogger = m_fileLogger;
		if (m_logToFile && fileLogger != null) {
	    try {
	    	Object[] itemValues = {getLogExtract(fromPosition, readLength), 
	    												 new Long(m_logToFile ? m_fileLogger.length() : 0)};
				return new CompositeDataSupport(LOG_COMPOSITE_TYPE, LOG_COMPOSITE_TYPE_ITEM_NAMES, itemValues);
		  } catch (OpenDataException e) {
      	m_context.logMessage("Failed to create container log extract, trace follows...", e, 2);
        return null;
		  }
		}

    try {
    	Object[] itemValues = {"<log to file disabled>", new Long(0)};
			return new CompositeDataSupport(LOG_COMPOSITE_TYPE, LOG_COMPOSITE_TYPE_ITEM_NAMES, itemValues);
		  } catch (OpenDataException e) {
    	m_context.logMessage("Failed to create container log extract, trace follows...", e, 2);
      return null;
		  }
   }

  /**
   * Load a component into this container.
   *
   * @param id Runtime ID of the component to load.
   * @param domainName Name of the domain for the component to load.
   * @param configID The name of the component's configuration (as known by the Directory Service). 
   * @param start If true, the component will be automatically started after it has 
   *        been loaded and initialized.
   * @param traceMask The initial setting for the components debug mask
   * @throws Exception 
   */
  public void loadComponent(String id, String domainName, String configID, Boolean start, Integer traceMask)
  throws Exception {
    m_frameworkContext.loadComponent(id, configID, start.booleanValue(), traceMask.intValue());
  }
  
  /**
   * Unload a component from this container
   * 
   * @param id
   * @throws Exception
   */
  public void unloadComponent(String id) 
  throws Exception {

    if (id.equals("AGENT") || id.equals("DIRECTORY SERVICE")) {
      throw(new MFException("Cannot unload ID=" + id));
    }
    m_frameworkContext.unloadComponent(id);
    m_containerImpl.deleteRuntimeConfiguration(id);
  }

  public void setInitialConfigVersion(long version) {
    if (m_initialConfigVersion > -1) {
      throw(new IllegalStateException("Initial config version already set"));
    }
    m_initialConfigVersion = version;
  }
    
  /**
   * Notifies the container of a configuration change.
   *
   * <p>Waits for the container to boot and applies the change in turn
   * with other configuration updates.</p>
   *
   * @param element the changed element
   */
  public void receiveChangedElement(IBasicElement element) {
		if (waitForContainerToBoot()) {
      if ((m_traceMask & TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & TRACE_DETAIL) > 0) {
        m_container.logMessage(null, "Received 1 configuration update", 7);
      }
	    waitForDSUpdateReceiverTurn();
	    try {
	    	synchronized (m_asyncDSUpdateReceiverLock) {
        	internalReceiveChangedElement(element);
	    	}
	    } finally {
	    	notifyNextDSUpdateReceiver();
	    }
	 	}
  }

  /**
   * Notifies the container of a configuration change.
   *
   * <p>Waits for the container to boot and applies the changes in turn
   * with other configuration updates.
   *
   * @param elements the changed elements
   */
  public void receiveChangedElements(IBasicElement[] elements) {
		if (waitForContainerToBoot()) {
      if ((m_traceMask & TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & TRACE_DETAIL) > 0) {
        m_container.logMessage(null, "Received " + elements.length + " configuration update(s)", 7);
      }
	    waitForDSUpdateReceiverTurn();
	    try {
    		synchronized (m_asyncDSUpdateReceiverLock) {
			    for (int i = 0; i < elements.length; i++) {
			      internalReceiveChangedElement(elements[i]);
					}
	      }
	    } finally {
	    	notifyNextDSUpdateReceiver();
	    }
	 	}
  }

  /**
   * Notifies the container of new configuration.
   *
   * <p>Waits for the container to boot and applies the changes in turn
   * with other configuration updates.
   *
   * @param elements the changed elements
   */
  public void receiveChangedElements(IDirElement[] elements) {
		if (waitForContainerToBoot()) {
      if ((m_traceMask & TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & TRACE_DETAIL) > 0) {
        m_container.logMessage(null, "Received " + elements.length + " new configuration(s)", 7);
      }
	    waitForDSUpdateReceiverTurn();
	    try {
    		synchronized (m_asyncDSUpdateReceiverLock) {
   				m_containerImpl.reportChangedElements(elements);
	      }
	    } finally {
	    	notifyNextDSUpdateReceiver();
	    }
	 	}
  }

  private void internalReceiveChangedElement(IBasicElement element) {
  	m_containerImpl.reportChangedElement(element);
  }

  // queue the calling thread and block until it is first in line
  private void waitForDSUpdateReceiverTurn() {
    synchronized (m_asyncDSUpdateReceivers) {
    	m_asyncDSUpdateReceivers.add(Thread.currentThread());
    	while (m_asyncDSUpdateReceivers.get(0) != Thread.currentThread()) {
    		try {
    			m_asyncDSUpdateReceivers.wait();
    		} catch (InterruptedException e) {
    		}
    	}
  	}
  }

  private void notifyNextDSUpdateReceiver() {
    synchronized (m_asyncDSUpdateReceivers) {
  		m_asyncDSUpdateReceivers.remove(0);
    	m_asyncDSUpdateReceivers.notifyAll();
  	}
  }
  
  private boolean waitForContainerToBoot() {
		synchronized (m_container) {
	    	while (!m_container.isBooted()) {
	    		if (m_container.isClosing()) {
	    			return false;
	    		}
	    		
	      	try {
	      		m_container.wait(1000L);
		      } catch (InterruptedException e) {
		    		return false;
		    	}
	      }
	      
	      return !m_container.isClosing();
		}
  }

  /**
   * Stop a component in this container.
   *
   * @param id Runtime ID of the component to stop.
   * @throws Exception 
   */ 
  public void stopComponent(String id) 
  throws Exception {
    
    if (id.equals("AGENT")) {
      throw(new MFException("Cannot stop ID=" + id));
    }
    
    m_frameworkContext.invoke(
        this.getContainerName() + ':' + "ID=" + id,
        "stop", 
        new Object[]{},
        new String[]{},
        true,
        0);
  }

  /**
   * Start a component in this container.
   *
   * @param id Runtime ID of the component to start.
   * @throws Exception 
   */ 
  public void startComponent(String id) 
  throws Exception {
   
    m_frameworkContext.invoke(
        this.getContainerName() + ':' + "ID=" + id,
        "start",
        new Object[]{},
        new String[]{},
        true,
        0);
  }

  /**
   * Clears the error condition of a component in this container.
   *
   * @param id  Runtime ID of the component to clear the error condition for.
   * @throws Exception 
   */
  public void clearError(String id) 
  throws Exception {
  	
   m_frameworkContext.invoke(
        this.getContainerName() + ':' + "ID=" + id,
        "clearError", 
        new Object[]{},
        new String[]{},
        true,
        0);
  }
  
  /**
   * Clear the log file.
   */
  public void clearLogFile() {

	  RollingFileLogger fileLogger = m_fileLogger;
    if (m_logToFile && fileLogger != null) {
		  try {
		    m_fileLogger.clearLogFile();
		    
	    } catch (IOException e) {
    		MFRuntimeException runtimeException = new MFRuntimeException("Failed to clear container log file");
	    	runtimeException.setLinkedException(e);
	    	throw(runtimeException);
      }
		  m_context.logMessage("Container log file truncated", 3);
    }
  }
  
  /**
   * Copies the container log file to the given file.
   */
  public void saveLogFile(String path) {
  	RollingFileLogger fileLogger = m_fileLogger;
    if (m_logToFile && fileLogger != null) {
		  try {
		    fileLogger.saveLogFile(path);
		    
	    } catch (IOException e) {
    		MFRuntimeException runtimeException = new MFRuntimeException("Failed to save container log file to " + path);
	    	runtimeException.setLinkedException(e);
	    	throw(runtimeException);
      }
		  m_context.logMessage("Container log file copied to " + path, 3);
    }
  }
  
	public void attemptLogFileRollover()
	throws IOException {
		
  	RollingFileLogger fileLogger = m_fileLogger;
  	if (m_logToFile && fileLogger != null) {
			m_context.logMessage("Manual rollover attempt of container log file initiated", 7);
			fileLogger.attemptLogFileRollover();
		}
	}

  public String getFaultToleranceRole() {
    return m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getRole() : "";
  }

  public Short getFaultTolerantState() {
    return new Short(m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getState() : (short) 0);
  }

  public String getFaultTolerantStateString() {
    return IFaultTolerantState.STATE_TEXT[m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getState() : (short) 0];
  }

  public Boolean getAllowFailover() {
    return m_containerImpl.getAllowFailover();
  }

  public void setAllowFailover(Boolean allowFailover) {
    m_containerImpl.setAllowFailover(allowFailover);
  }

  /**
   * Send notification that a standby failed over to take over as the new 
   * active container.
   */
  void sendFailoverNotification() {
    INotification notification = m_context.createNotification(
      (short) 0,
      INotification.SUBCATEGORY_TEXT[0], 
      FAILOVER_NOTIFICATION_TYPE,
      2);
    notification.setLogType((short) 1);
      
    notification.setAttribute("FaultToleranceRole", m_containerImpl.getContainerFT().getRole());
    
    m_context.sendNotification(notification);
  }
 
  public void suspendActiveRole(final Integer waitSeconds) 
  throws MFException {

    short currentState = m_containerImpl.getContainerFT().getState();
    if (currentState != 2) {
      throw(new MFException("Cannot suspend \"" + IFaultTolerantState.STATE_TEXT[2] + "\" state when container is in a \"" + IFaultTolerantState.STATE_TEXT[currentState] + "\" state."));
    }
    Runnable suspender = new Runnable() {
      public void run() {
        long waitTime;
        
        if (waitSeconds == null || waitSeconds.intValue() == 0) {
        	waitTime = m_containerImpl.getContainerFT().getFaultDetectionInterval();
        
        } else {        
        	waitTime = waitSeconds.intValue() * 1000;
        }
        
        long startTime = System.currentTimeMillis();
        PingThread pingThread = m_containerImpl.getPingThread();
        
        if(pingThread != null) {        	
        	m_containerImpl.logMessage(null, "Suspending \"" + IFaultTolerantState.STATE_TEXT[2] + "\" state for " + waitSeconds + " seconds...", 2);
	        pingThread.suspendActiveState();  
	        
	        while(true) {
	          try {
	            Thread.sleep(2500L);
	          } catch (InterruptedException e) {
	          }
	          
	        	if (m_containerImpl.isClosing()) {
            // container is shutting down
            return;
          }
	        	
	        	if ((System.currentTimeMillis() - startTime) > waitTime) {
	        		break;
	        	}
	        }
	        
	        if(pingThread != null) {
          	m_containerImpl.logMessage(null, "...suspension complete", 3);	
          	pingThread.resumeAfterSuspend();
	        }
        } 
      }
    };
    m_context.scheduleTask(suspender, new Date());
  }

	public Properties getJVMProperties() throws MFException {
	  // pass off to HostManager
	  return this.m_hostManager.getJVMProperties();
	}

	public void downloadArchives() throws Exception {
    m_context.logMessage("downloadArchives was called: Updating archives... ", 3);
    m_containerImpl.cacheAllArchivesIfNeeded();
    m_context.logMessage("...archives update is done", 3);
 	}
	public void downloadArchives(String dsArchivePath0, String newVersion) throws Exception {
    
		m_context.logMessage("downloadArchives was called: Updating archives from Directory Service folder \"" + dsArchivePath0 + "\" newVersion \"" + newVersion + "\"", 3);
    
		String dsArchivePath = dsArchivePath0.startsWith("sonicfs:///") ? 
    		dsArchivePath0.substring("sonicfs:///".length()) :
    		dsArchivePath0;

		if (dsArchivePath.charAt( dsArchivePath.length() - 1) != '/') 
		{ dsArchivePath += "/"; }

		m_containerImpl.downloadArchives(dsArchivePath, newVersion);
		m_context.logMessage("...archives update is done", 3);
  }

	
	public void downloadFile(String dsPath) throws Exception {
    m_containerImpl.cacheFileIfNeeded(dsPath, false, true);
    m_context.logMessage("downloadFile updated Directory Service file \"" + dsPath + "\"", 3);
  }

  void sendStartupNotification() {
    INotification notification = m_context.createNotification(
        (short) 0,
        INotification.SUBCATEGORY_TEXT[0], 
        STARTUP_NOTIFICATION_TYPE,
        3);
    notification.setLogType((short) 0);
      
    m_context.sendNotification(notification);
  }
  
  void sendShutdownNotification(int exitCode) {
    INotification notification = m_context.createNotification(
        (short) 0,
        INotification.SUBCATEGORY_TEXT[0], 
        SHUTDOWN_NOTIFICATION_TYPE,
        3);
    notification.setLogType((short) 0);
      
    notification.setAttribute("ExitCode", new Integer(exitCode));
    try {
      notification.setAttribute("ExitCodeString", IContainerExitCodes.EXIT_CODE_TEXTS[exitCode]);
    
    } catch (ArrayIndexOutOfBoundsException e) {
      notification.setAttribute("ExitCodeString", "n/a");
    }
    
    m_context.sendNotification(notification);
  }

  void sendComponentLoadNotification(String id, String configID, String lastError, Integer lastErrorLevel) {
    INotification notification = m_context.createNotification(
        (short) 0,
        INotification.SUBCATEGORY_TEXT[0], 
        LOAD_NOTIFICATION_TYPE,
        3);
    notification.setLogType((short) 0);
      
    notification.setAttribute("ID", id);
    notification.setAttribute("ConfigID", configID);
    notification.setAttribute("LastError", lastError);
    notification.setAttribute("LastErrorLevel", lastErrorLevel);
    
    m_context.sendNotification(notification);
  }

  void sendComponentUnloadNotification(String id) {
    INotification notification = m_context.createNotification(
        (short) 0,
        INotification.SUBCATEGORY_TEXT[0], 
        UNLOAD_NOTIFICATION_TYPE,
        3);
    notification.setLogType((short) 0);
      
    notification.setAttribute("ID", id);
    
    m_context.sendNotification(notification);
  }
  
  void sendLogMessageNotification(String id, String message, int severityLevel){
    INotification notification = m_context.createNotification (
      (short) 0,
      INotification.SUBCATEGORY_TEXT[1],
      LOG_MESSAGE_NOTIFICATION_TYPE,
      severityLevel);
    notification.setLogType((short) 0);
    notification.setAttribute("LogLevel", Level.LEVEL_TEXT[severityLevel]);
    if (id != null) {
      notification.setAttribute("ID",id);
    }
    notification.setAttribute("Message", message);
    m_context.sendNotification(notification);
  }

  void sendLogThresholdNotification(long thresholdSize, long actualSize) {
    INotification notification = m_context.createNotification(
      (short) 0,
      INotification.SUBCATEGORY_TEXT[1],
      LOGTHRESHOLD_NOTIFICATION_TYPE,
      2);
    notification.setLogType((short) 0);
    notification.setAttribute("ThresholdSize", new Long(thresholdSize));
    notification.setAttribute("ActualSize", new Long(actualSize));
    m_context.sendNotification(notification);
  }

  void sendLogFailureNotification(long sizeAtFailure) {
    INotification notification = m_context.createNotification(
      (short) 0,
      INotification.SUBCATEGORY_TEXT[1],
      LOGFAILURE_NOTIFICATION_TYPE,
      1);
    notification.setLogType((short) 2);
    notification.setAttribute("SizeAtFailure", new Long(sizeAtFailure));
    m_context.sendNotification(notification);
  }

  void sendContainerStateNotification() {
    INotification notification = m_context.createNotification(
      (short) 0,
      INotification.SUBCATEGORY_TEXT[0],
      CONTAINER_STATE_NOTIFICATION_TYPE,
      3);
    notification.setLogType((short) 0);

    IContainerState containerState = null;
    try {
      containerState = getContainerState();
    } catch (Exception e) {
      if (DEBUG) {
        System.out.println("Agent.sendContainerStateNotification: error obtaining container state...");
      }
    }

    notification.setAttribute("ContainerState", containerState);
    m_context.sendNotification(notification);
  }

	public synchronized void handleElementChange(final IElementChange elementChange) { 
    synchronized (m_container) {
  		if (!m_container.isBooted()) {
  			Runnable delayedHandler = new Runnable() {
  				public void run() {
					  synchronized (m_container) {
				    	while (!m_container.isBooted()) {
				    		if (m_container.isClosing()) {
				    			return;
				    		}
         				try {
		            	m_container.wait(1000L); // configuration change from DS received during boot
			        	} catch (InterruptedException e) {
			        	}
	            }
  					}
	            handleElementChange(elementChange);
  				}
  			};
  			m_frameworkContext.scheduleTask(delayedHandler, new Date());
  			return;
  		}
    }
  	
  	
  	if (m_container.isClosing()) {
  		return;
  	}

    IElementIdentity id = elementChange.getElement().getIdentity();
    String configID = id.getName();
    
    if (configID.equals(m_configID)) {
      long configVersion = id.getVersion();
      
      if (configVersion < m_initialConfigVersion) {
        return;
      }

      if (elementChange.getChangeType() == 1) {            
        IDeltaElement changeElement = (IDeltaElement) elementChange.getElement();
        IDeltaAttributeSet attrs = (IDeltaAttributeSet) changeElement.getDeltaAttributes();
        String[] mods1 = attrs.getModifiedAttributesNames();

        String[] mods2 = attrs.getNewAttributesNames();
        
        String[] mods3 = attrs.getDeletedAttributesNames();

				boolean shouldGenerateINI = false;
				boolean shouldGenerateDSBoot = false;
				for (int i = 0; i < mods1.length; i++) {
				  if (Container.iniFileAttribute(mods1[i])) {
				  	shouldGenerateINI = true;
				  	break;
				  }
				}
	        for (int i = 0; i < mods2.length; i++) {
					if (Container.iniFileAttribute(mods2[i])) {
					  shouldGenerateINI = true;
					}
					if (mods2[i].equals("HOSTS_DIRECTORY_SERVICE")) {
						shouldGenerateDSBoot = true;
					}
        }
        if (!shouldGenerateINI) {
					for (int i = 0; i < mods3.length; i++) {
					  if (Container.iniFileAttribute(mods3[i])) {
					  	shouldGenerateINI = true;
			          		break;
					  }
			      }
				}
        if (shouldGenerateINI) {
          generateContainerINI();
        }
        if (shouldGenerateDSBoot) {
          generateDSBootFileIfNeeded();
        }

        handleChangeContainerAttrs(mods1, attrs);
        handleChangeContainerAttrs(mods2, attrs);
        handleDeletedContainerAttrs(mods3);
      } 
    }
    
    if (configID.equals(DOMAIN_CONFIG_ID)) {
      setCentrallyLogMessages();
    }

    if (m_permissionsManager != null) {
    	m_permissionsManager.handleElementChange(elementChange);
    }
    if (m_auditManager != null) {
    	m_auditManager.handleElementChange(elementChange);
    }
	}
	
	private void generateContainerINI() {
		File iniFile = new File("container.ini");
		if (!iniFile.exists() || iniFile.isDirectory()) {
			return;
		}

		try {
			String encryptedPwd = getINIPwd();
			Properties oldProps = getINIProps(iniFile, encryptedPwd);

			if (oldProps == null) {
				return;
			}

			File tempIniFile = new File("tmp_container.ini");
			
			if (encryptedPwd != null) {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
	      PrintWriter writer = new PrintWriter(out);
	      generateINIProps(oldProps, writer);

	      String clearPwd = new String(PBE.decrypt(encryptedPwd.getBytes()));
				byte[] encryptedData = PBE.encrypt(out.toByteArray(), clearPwd);
		    RandomAccessFile encFile = new RandomAccessFile(tempIniFile, "rw");
		    encFile.write(encryptedData);
		    encFile.close();
			}
			else {
	      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempIniFile, false)), true);
	      generateINIProps(oldProps, writer);
			}

			if (!iniFile.delete()) {
				throw new IOException("Could not modify " + iniFile.getAbsolutePath());
			}

			tempIniFile.renameTo(iniFile);
			
			m_context.logMessage("Updated " + iniFile.getAbsolutePath(), 3);
		} catch (Exception e) {
      m_context.logMessage("Failed to generate an updated container.ini file, trace follows...", e, 2);
		}
	}

	private void generateDSBootFileIfNeeded() {
	  if (IContainer.CURRENT_LAUNCHER_VERSION == null) {
	    return;
	  }
	  
	  try {
	    String dsElementID = ContainerUtil.extractDSConfigIDFromContainerConfig(m_context.getConfiguration(true));
	    if (dsElementID == null) {
	        return;
	    }
	    
	    m_containerImpl.generateDSBootFile(dsElementID);
	  } catch (Exception e) {
      m_context.logMessage("Failed to generate the \"ds.xml\" file, trace follows...", e, 2);
	  }
	}
	
  /**
   * Writes container INI file. Attempts to preserve ini entries using the values in 
   * oldProps. If an entry is found in containerConfig, then preceding preserved 
   * values are replaced. 
   */
	private void generateINIProps(Properties oldProps, PrintWriter writer)
	throws Exception {
		Properties newProps = new Properties();

    Enumeration propItems = oldProps.keys();
		String oldCachePassword = oldProps.getProperty("CACHE_PASSWORD");
		
		// preserve attributes defined and configured in container.ini
    while (propItems.hasMoreElements()) {
			String key = (String)propItems.nextElement();
      if (m_nonConfiguredPropSet.contains(key.toUpperCase()) ||
					key.regionMatches(true, 0, "SystemProperty.", 0, "SystemProperty.".length())) {
        String propVal = (key.indexOf("bradetec.mf.DS.startactive") == -1) ? oldProps.getProperty(key) : "false";
        newProps.setProperty(key, propVal);
      }
    }
    
    // override default values & update new container.ini
		Container.bootConfigurationToProp(m_context.getConfiguration(true), newProps);
		
		String newCachePassword = newProps.getProperty("CACHE_PASSWORD");
		
    propItems = newProps.keys();
    while (propItems.hasMoreElements()) {
			String key = (String)propItems.nextElement();
			String value = newProps.getProperty(key);
      if (value == null || value.length() == 0) {
        continue;
      }
      writer.println(key + "=" + value);
    }
    writer.close();
    
		if (((oldCachePassword == null && newCachePassword != null) || (oldCachePassword != null && newCachePassword == null))
				|| (oldCachePassword != null && newCachePassword != null && !newCachePassword.equals(oldCachePassword))) {
			requestCacheReset();
		}
	}

  private void requestCacheReset() {
  	try {
  		FileOutputStream fos = new FileOutputStream("reset_cache_file", true);
  		fos.close();
  	
  	} catch (Exception e) {
      m_context.logMessage("Failed to create cache reset file, trace follows...", e, 2);
  	
  	}
  	return;
  }
  
	private String getINIPwd()
	throws IOException {
		File setPwdScript = new File(SET_ENC_PWD_SH_SCRIPT_NAME);
		if (!setPwdScript.exists()) {
			return null;
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(setPwdScript)));
		try {
			reader.readLine();
			String srcLine = reader.readLine();
			if (null == srcLine) {
				return null;
			}
			String pwdProp = "bradetec.mf.password=";
			int pwdIndex = srcLine.indexOf(pwdProp);
			String encryptedPwd = srcLine.substring(pwdIndex + pwdProp.length());
			return encryptedPwd.substring(0, encryptedPwd.length() - 1);
		}
		finally {
			reader.close();
		}
	}
	
	private Properties getINIProps(File iniFile, String encryptedPwd)
	throws Exception {
	  RandomAccessFile raf = new RandomAccessFile(iniFile, "r");
	  byte bytes[] = new byte[(int)raf.length()];
	  raf.read(bytes);
	  raf.close();
	  
	  if (encryptedPwd != null) {
	    bytes = ContainerUtil.decryptBytes(bytes, encryptedPwd);
	  }

    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    return ContainerUtil.readProperties(stream);
	}
	
  public synchronized void handleFileChange(final IFSElementChange fileChange) {
  	if (m_auditManager != null) {
  		m_auditManager.handleFileChange(fileChange);
    }
  }
  
	private class SdfMFTracingIntegration extends AbstractMFComponentTracing {
		private boolean m_updateTraceLevelWasCalled = false;

		SdfMFTracingIntegration() {
			super("sonic.mf.agent", Agent.this.getTraceMaskValues());
			setTraceMask();
		}

		private void setTraceMask() {
			setTraceMask(new Integer(Agent.this.m_traceMask));
		}

		boolean wasUpdated() {
			return m_updateTraceLevelWasCalled;
		}
		
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer) {
			super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
      m_updateTraceLevelWasCalled = true;

			Agent.this.setTraceMask(getCurrentMask(), true);
		}
	}
	
	public String getTraceMaskValues() {
		return super.getTraceMaskValues() + "," + AGENT_TRACE_MASK_VALUES;
	}
	
	public void setTraceMask(Integer traceMask) {
		setTraceMask(traceMask, false);
	}
	
	private void setTraceMask(Integer traceMask, boolean fromSDF) {
		if (!fromSDF) {
			if (m_SdfMFTracingIntegration.wasUpdated()) {
				return;
			}
			
			m_SdfMFTracingIntegration.setTraceMask(traceMask);
		}
		
    super.setTraceMask(traceMask);
    if (m_container != null) {
    	m_containerImpl.setTraceMask(super.getTraceMask());
    }

    if(m_permissionsManager != null) {
      m_permissionsManager.setTraceMask(super.getTraceMask());
    }
  }
	
	
	public String getContainerName() {
		return m_container.getContainerIdentity().getCanonicalName();
	}

	public String getContainerConfigID() {
		return m_container.getContainerIdentity().getConfigIdentity().getName();
	}
	
	void redoCLIPrompt() {
		if (m_commandLineEnabled) {
			AgentCLI.redoPrompt();
		}
	}	

  void crAfterPrompt() {
		AgentCLI.crAfterPrompt();
	}

	Object[] getAttributeValues(String source, String[] attributeNames) 
  throws Exception {
    return m_frameworkContext.getAttributeValues(source, attributeNames);
  }
    
  private void handleChangeContainerAttrs(String[] attributeNames, IDeltaAttributeSet modifiedAttrs) {
    try {
			for (int i = 0; i < attributeNames.length; i++) {
        if (attributeNames[i].equals("TRACE_MASK")) {
          setTraceMask ((Integer) modifiedAttrs.getNewValue("TRACE_MASK"));
        } else if (attributeNames[i].equals("COMMAND_LINE")) {
          setCommandLine ((Boolean) modifiedAttrs.getNewValue("COMMAND_LINE"));
        } else if (attributeNames[i].equals("DIRECTORY_SERVICE_PING_INTERVAL")) {
        	m_containerImpl.setDSPingFrequency((Integer) modifiedAttrs.getNewValue("DIRECTORY_SERVICE_PING_INTERVAL"));
        } else if (attributeNames[i].equals("LOG_TO_CONSOLE")) {
        	setLogToConsole((Boolean) modifiedAttrs.getNewValue("LOG_TO_CONSOLE"));
        } else if (attributeNames[i].equals("LOG_TO_FILE")) {
        	setLogToFile((Boolean) modifiedAttrs.getNewValue("LOG_TO_FILE"));
        } else if (attributeNames[i].equals("LOG_FILE_SIZE_THRESHOLD")) {
        	setLogFileSizeThreshold((Long) modifiedAttrs.getNewValue("LOG_FILE_SIZE_THRESHOLD"));
        } else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_SIZE_THRESHOLD")) {
        	setLogFileRolloverSizeThreshold((Long) modifiedAttrs.getNewValue("LOG_FILE_ROLLOVER_SIZE_THRESHOLD"));
        } else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_TIME_INTERVAL")) {
        	setLogFileRolloverTimeInterval((Integer) modifiedAttrs.getNewValue("LOG_FILE_ROLLOVER_TIME_INTERVAL"));
        } else if (attributeNames[i].equals("LOG_FILE")) {
          setLogFile((String) modifiedAttrs.getNewValue("LOG_FILE"));
        } else if (attributeNames[i].equals("ACTIONAL_LOG_INTERCEPTOR")) {
        	setActionalLogInterceptor((Boolean) modifiedAttrs.getNewValue("ACTIONAL_LOG_INTERCEPTOR"));
        } else if (attributeNames[i].equals("ENABLE_CENTRALIZED_LOGGING")) {
          setCentrallyLogMessages();
        } else if (attributeNames[i].equals("MAX_THREADS")) {
        	m_taskScheduler.setMaxThreads((Integer) modifiedAttrs.getNewValue("MAX_THREADS"));
        } else if (attributeNames[i].equals("MIN_THREADS")) {
        	m_taskScheduler.setMinThreads((Integer) modifiedAttrs.getNewValue("MIN_THREADS"));
        } else if (attributeNames[i].equals("NOTIFICATION_DISPATCH_QUEUE_SIZE")) {
        	m_notificationPublisher.setQueueSize((Integer)modifiedAttrs.getNewValue("NOTIFICATION_DISPATCH_QUEUE_SIZE"));
        }
        else if (attributeNames[i].equals("ARCHIVE_SEARCH_PATH")) {
          m_containerImpl.setSonicArchiveSearchPath((String) modifiedAttrs.getNewValue("ARCHIVE_SEARCH_PATH"));
        }
        else if (attributeNames[i].equals("EXTENSIONS")) {
          handleChangeExtensionsAttr((IDeltaAttributeSet) modifiedAttrs.getNewValue("EXTENSIONS"));
        } else if (attributeNames[i].equals("COMPONENTS")) {
          handleChangeComponentsAttr((IDeltaAttributeSet) modifiedAttrs.getNewValue("COMPONENTS"));
        } else if (attributeNames[i].equals("CONNECTION")) {
          handleChangeConnectionAttr((IDeltaAttributeSet) modifiedAttrs.getNewValue("CONNECTION"));
        } else if (attributeNames[i].equals("MONITORING")) {
          Object newValue = modifiedAttrs.getNewValue("MONITORING");
          if (newValue instanceof IDeltaAttributeSet) {
            handleChangeMonitoringAttr((IDeltaAttributeSet) newValue);
          }
          else {
            handleNewMonitoringAttr((IAttributeSet) newValue);
          }
        } else if (attributeNames[i].equals("ENABLED_METRICS")) {
          resetMetrics("AGENT");
        } else if (attributeNames[i].equals("ENABLED_ALERTS")) {
          resetAlerts("AGENT");
        } else if (attributeNames[i].equals("FAULT_TOLERANCE_PARAMETERS")) {
          if (m_containerImpl.isFTContainer()) {
          	m_containerImpl.getContainerFT().handleChangeFTAttrs((IDeltaAttributeSet) modifiedAttrs.getNewValue("FAULT_TOLERANCE_PARAMETERS"));
          } else {
	          m_containerImpl.logMessage(null, attributeNames[i] + " cannot be added at runtime. ", 2);
          }
        }
			}
    } catch (Exception e) {
      m_context.logMessage("Error modifying Agent runtime from configuration change, trace follows...", e, 2);
    }
  }
  
  private void resetMetrics(String componentID) {
    IAttributeSet mas = getEnabledMetricsOrAlertsFromConfiguration(componentID, "ENABLED_METRICS");
    IMetricIdentity[] enabledMetricIds = mas == null ? null : createMetricIds(mas);
    String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' + "ID=" + componentID;
    try {
      m_containerImpl.invokeLocal(target, REPLACE_ENABLED_METRICS_OPERATION_NAME, new Object[]{enabledMetricIds}, REPLACE_ENABLED_METRICS_OPERATION_SIGNATURE, false);
    } catch (Exception e) {
      m_context.logMessage("Failed to replace enabled metrics for " + "ID=" + componentID + ", trace follows...", e, 1);
    }
  }
  
  private void resetAlerts(String componentID) {
    IAttributeSet aas = getEnabledMetricsOrAlertsFromConfiguration(componentID, "ENABLED_ALERTS");
    IAlert[] enabledAlerts = aas == null ? null : createAlerts(aas);
    String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' + "ID=" + componentID;
    try {
      m_containerImpl.invokeLocal(target, REPLACE_ENABLED_ALERTS_OPERATION_NAME, new Object[]{enabledAlerts}, REPLACE_ENABLED_ALERTS_OPERATION_SIGNATURE, false);
    } catch (Exception e) {
      m_context.logMessage("Failed to replace enabled alerts for " + "ID=" + componentID + ", trace follows...", e, 1);
    }
  }  

  private IAttributeSet getEnabledMetricsOrAlertsFromConfiguration(String componentID, String attributeName) {
    IAttributeSet as = null;
    IElement containerCE = m_context.getConfiguration(true);
    IAttributeSet containerAS = containerCE.getAttributes();
  	if ("AGENT".equals(componentID)) {
      as = (IAttributeSet) containerAS.getAttribute(attributeName);
  	}
  	else {
      IAttributeSet componentAS = (IAttributeSet) containerAS.getAttribute("COMPONENTS");
      HashMap map = componentAS.getAttributes();
      IAttributeSet spas = (IAttributeSet) map.get(componentID);
      if(spas == null) {
        return null;
      }
  		as = (IAttributeSet) spas.getAttribute(attributeName);
  	}
  	return as;
  }
  
  private void handleDeletedContainerAttrs(String[] attributeNames) {
  	try {
			for (int i = 0; i < attributeNames.length; i++) {
        if (attributeNames[i].equals("TRACE_MASK")) {
          setTraceMask (new Integer(0));
        } else if (attributeNames[i].equals("COMMAND_LINE")) {
          setCommandLine (new Boolean(false));
        } else if (attributeNames[i].equals("DIRECTORY_SERVICE_PING_INTERVAL")) {
        	m_containerImpl.setDSPingFrequency(new Integer(30));
        } else if (attributeNames[i].equals("LOG_TO_CONSOLE")) {      
          setLogToConsole(new Boolean(true));
        } else if (attributeNames[i].equals("LOG_TO_FILE")) {
          setLogToFile(new Boolean(true));
        } else if (attributeNames[i].equals("LOG_FILE_SIZE_THRESHOLD")) {
          setLogFileSizeThreshold(new Long(16777216));
        } else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_SIZE_THRESHOLD")) {
          setLogFileRolloverSizeThreshold(new Long(IContainerConstants.LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT));
        } else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_TIME_INTERVAL")) {
        	setLogFileRolloverTimeInterval(new Integer(IContainerConstants.LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT));
        } else if (attributeNames[i].equals("LOG_FILE")) {
          setLogFile(m_defaultLogFile);
        } else if (attributeNames[i].equals("ACTIONAL_LOG_INTERCEPTOR")) {
        	setActionalLogInterceptor(m_defaultActionalLogInterceptor);
        } else if (attributeNames[i].equals("ENABLE_CENTRALIZED_LOGGING")) {
          setCentrallyLogMessages();
        } else if (attributeNames[i].equals("MAX_THREADS")) {
        	m_taskScheduler.setMaxThreads(new Integer(50));
        } else if (attributeNames[i].equals("MIN_THREADS")) {
        	m_taskScheduler.setMinThreads(new Integer(0));
        } else if (attributeNames[i].equals("NOTIFICATION_DISPATCH_QUEUE_SIZE")) {
        	m_notificationPublisher.setQueueSize(IContainerConstants.NOTIFICATION_DISPATCH_QUEUE_SIZE_DEFAULT);
        }else if (attributeNames[i].equals("FAULT_TOLERANCE_PARAMETERS")) {
          m_containerImpl.logMessage(null, "Dynamic removal of " + attributeNames[i] + " is not supported; a container restart is required", 2);
        }
      }
    } catch (Exception e) {
      m_context.logMessage("Error modifying Agent runtime from configuration change", e, 1);
    }
  }    

  private void handleChangeExtensionsAttr(IDeltaAttributeSet attrs)
  throws Exception {
    handleNewExtensionsAttrs(attrs.getNewAttributesNames(), attrs);
    handleModifiedExtensionsAttrs(attrs.getModifiedAttributesNames(), attrs);
    handleDeletedExtensionsAttrs(attrs.getDeletedAttributesNames());
  }
  
  private void handleNewExtensionsAttrs(String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      m_containerImpl.loadConfiguredComponent(names[i], (IAttributeSet) attrs.getNewValue(names[i]), true, false);
    }
  }
  
  private void handleModifiedExtensionsAttrs(String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      IDeltaAttributeSet modifiedAttrs = (IDeltaAttributeSet) attrs.getNewValue(names[i]);
      handleNewExtensionAttrs(names[i], modifiedAttrs.getNewAttributesNames(), modifiedAttrs);
      handleModifiedExtensionAttrs(names[i], modifiedAttrs.getModifiedAttributesNames(), modifiedAttrs);
      handleDeletedExtensionAttrs(names[i], modifiedAttrs.getDeletedAttributesNames());
    }
  }
  
  private void handleDeletedExtensionsAttrs(String[] names)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
    	synchronized (m_container) {
	      if (!m_container.isHostingComponent(names[i])) {
	      	continue;
	      }
    	}
      unloadComponent(names[i]);
      m_containerImpl.deleteRuntimeConfiguration(names[i]);
    }
  }
  
  private void handleNewExtensionAttrs(String id, String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
    	if (names[i].equals("EXTENSION_ACTIVE") && Boolean.FALSE.equals(attrs.getNewValue("EXTENSION_ACTIVE"))) {
        unloadComponent(id);
    	}
    }
  }
  
  private void handleModifiedExtensionAttrs(String id, String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("EXTENSION_CONFIG_REF")) {
        logMessage("Dynamic changes to extension config references unsupported: " + names[i], 2);
      } else if (names[i].equals("EXTENSION_ACTIVE")) {
      	Boolean isActive = (Boolean)attrs.getNewValue("EXTENSION_ACTIVE");
      	if (isActive.booleanValue() && !m_container.isHostingComponent(id)) {
          IAttributeSet extensionsAttrs = (IAttributeSet) m_context.getConfiguration(true).getAttributes().getAttribute("EXTENSIONS");
          m_containerImpl.loadConfiguredComponent(id, (IAttributeSet) extensionsAttrs.getAttribute(id), true, false);
      	} else if (!isActive.booleanValue() && m_container.isHostingComponent(id)) {
      		unloadComponent(id);
      	}
      }
    }
  }
    
  private void handleDeletedExtensionAttrs(String id, String[] names)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("NATIVE_LIBRARIES")) {
        logMessage("Dynamic removal of component native libraries unsupported: " + names[i], 2);     
			} else if (names[i].equals("EXTENSION_ACTIVE") && m_container.isHostingComponent(id)) {
  	    unloadComponent(id);
      }
    }
  }

  private void handleChangeComponentsAttr(IDeltaAttributeSet attrs)
  throws Exception {
    handleNewComponentsAttrs(attrs.getNewAttributesNames(), attrs);
    handleModifiedComponentsAttrs(attrs.getModifiedAttributesNames(), attrs);
    handleDeletedComponentsAttrs(attrs.getDeletedAttributesNames());
  }
  
  private void handleNewComponentsAttrs(String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("DIRECTORY SERVICE")) {
        try {
          boolean done = LauncherJARBuilder.createMFdirectoryJAR();
          if(done) {
	          m_context.logMessage("Added MFdirectory.jar to the launcher lib directory", 3);
          }
        } catch (IOException e) {
	        m_context.logMessage("Failed to add MFdirectory.jar to the launcher lib directory", e, 2);
        }
        
        if (!m_container.isHostingComponent(names[i])) {
          m_context.logMessage("Container must be restarted to load the " + names[i], 2);
        }
        
      } else {
        m_containerImpl.loadConfiguredComponent(names[i], (IAttributeSet) attrs.getNewValue(names[i]), false, false);
      }
    }
  }
  
  private void handleModifiedComponentsAttrs(String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      IDeltaAttributeSet modifiedAttrs = (IDeltaAttributeSet) attrs.getNewValue(names[i]);
      handleNewComponentAttrs(names[i], modifiedAttrs.getNewAttributesNames(), modifiedAttrs);
      handleModifiedComponentAttrs(names[i], modifiedAttrs.getModifiedAttributesNames(), modifiedAttrs);
      handleDeletedComponentAttrs(names[i], modifiedAttrs.getDeletedAttributesNames());
    }
  }
  
  private void handleDeletedComponentsAttrs(String[] names)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
    	synchronized (m_container) {
	      if (!m_container.isHostingComponent(names[i])) {
	      	continue;
	      }
    	}
      if (names[i].equals("DIRECTORY SERVICE")) {
        m_context.logMessage("Container must be restarted to unload the " + names[i], 2);
      } else {
        unloadComponent(names[i]);
        m_containerImpl.deleteRuntimeConfiguration(names[i]);
      }
    }
  }
       
  private void handleNewComponentAttrs(String id, String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("TRACE_MASK")) {
        setTraceMask(id, (Integer) attrs.getNewValue("TRACE_MASK"));
      } else if (names[i].equals("NATIVE_LIBRARIES")) {
        logMessage("Dynamic additions to component native libraries unsupported: " + names[i], 2);  
      } else if (names[i].equals("ENABLED_METRICS")) {
        resetMetrics(id);
      } else if (names[i].equals("ENABLED_ALERTS")) {
        resetAlerts(id);
      }
    }
  }
  
  private void handleModifiedComponentAttrs(String id, String[] names, IDeltaAttributeSet attrs)
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("TRACE_MASK")) {
        setTraceMask(id, (Integer) attrs.getNewValue("TRACE_MASK"));
      } else if (names[i].equals("CONFIG_REF")) {
        logMessage("Dynamic changes to component config references unsupported: " + names[i], 2);
      } else if (names[i].equals("NATIVE_LIBRARIES")) {
        logMessage("Dynamic changes to component native libraries unsupported: " + names[i], 2);
      } else if (names[i].equals("ENABLED_METRICS")) {
        resetMetrics(id);
      } else if (names[i].equals("ENABLED_ALERTS")) {
        resetAlerts(id);
      }
    }
  }
  
  private void handleDeletedComponentAttrs(String id, String[] names) 
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("TRACE_MASK")) {
        setTraceMask(id, new Integer(0));
      } else if (names[i].equals("NATIVE_LIBRARIES")) {
        logMessage("Dynamic removal of component native libraries unsupported: " + names[i], 2);
      }
    }
  }

	private void handleNewMonitoringAttr(IAttributeSet attrs) 
	throws Exception {
    Object notificationInterval = attrs.getAttribute("STATUS_POLL_INTERVAL");
    if (notificationInterval == null) {
      m_containerStateNotifier.setNotificationInterval(48000L);
    } else {
      m_containerStateNotifier.setNotificationInterval(((Integer)notificationInterval).longValue() * 800);
  	}
	}

  private void handleChangeMonitoringAttr(IDeltaAttributeSet attrs) 
  throws Exception {
    handleModifiedMonitoringAttrs(attrs.getNewAttributesNames(), attrs);
    handleModifiedMonitoringAttrs(attrs.getModifiedAttributesNames(), attrs);
    handleDeletedMonitoringAttrs(attrs.getDeletedAttributesNames());
  }
  
  private void handleModifiedMonitoringAttrs(String[] names, IDeltaAttributeSet attrs) 
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("STATUS_POLL_INTERVAL")) {
        m_containerStateNotifier.setNotificationInterval(((Integer) attrs.getNewValue(names[i])).longValue() * 800);
      }
    }
  }
  
  private void handleDeletedMonitoringAttrs(String[] names) 
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("STATUS_POLL_INTERVAL")) {
        m_containerStateNotifier.setNotificationInterval(48000L);
      }
    }
  }

  private void setTraceMask(String id, Integer traceMask)
  throws Exception {
    String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' + "ID=" + id;
    m_frameworkContext.setAttributes(target, new String[] {"TraceMask"}, new Object[] {traceMask}, false);
  }
  
  private void handleChangeConnectionAttr(IDeltaAttributeSet attrs) 
  throws Exception {
    handleModifiedConnectionAttrs(attrs.getNewAttributesNames(), attrs);
    handleModifiedConnectionAttrs(attrs.getModifiedAttributesNames(), attrs);
    handleDeletedConnectionAttrs(attrs.getDeletedAttributesNames());
  }
  
  private void handleModifiedConnectionAttrs(String[] names, IDeltaAttributeSet attrs) 
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("REQUEST_TIMEOUT")) {
        m_container.getConnectorServer().setRequestTimeout(((Integer) attrs.getNewValue(names[i])).intValue() * 1000);
      }
    }
  }
  
  private void handleDeletedConnectionAttrs(String[] names) 
  throws Exception {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("REQUEST_TIMEOUT")) {
        m_container.getConnectorServer().setRequestTimeout(ConnectorClient.REQUEST_TIMEOUT_DEFAULT);
      }
    }
  }

  private IMetricIdentity[] createMetricIds(String[] metricNames) {
    IMetricIdentity[] metricIds = new IMetricIdentity[metricNames.length];
    for (int i = 0; i < metricNames.length; i++) {
      metricIds[i] = MetricsFactory.createMetricIdentity(metricNames[i]);
    }
    return metricIds;
  }
  
  private IMetricIdentity[] createMetricIds(IAttributeSet metricsAS) {
    HashMap metricsMap = metricsAS.getAttributes();
    Iterator iterator = metricsMap.values().iterator();
    ArrayList metricIDList = new ArrayList();
    while(iterator.hasNext()) {
      String metricName = (String)iterator.next();
      IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);
      metricIDList.add(metricID);
    }
    
    return (IMetricIdentity[])metricIDList.toArray(new IMetricIdentity[metricIDList.size()]);
  }
  
  private IAlert[] createAlerts(IAttributeSet alertsAS){
    HashMap alertsMap = alertsAS.getAttributes();
    Iterator itor = alertsMap.values().iterator();
    ArrayList alertsList = new ArrayList();
    while(itor.hasNext()) {
      Object attr = itor.next();
      if(attr instanceof AttributeSet) {
        AttributeSet alertAS = (AttributeSet)attr;
        AttributeName compoundName = alertAS.getCompoundName();
        String metricName = (String)compoundName.getComponent(compoundName.getComponentCount()-1);
        IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);
        
        Object thresholds = alertAS.getAttribute("HIGH_THRESHOLDS");
        if(thresholds instanceof String) {
          IAlert[] alerts = MetricsFactory.createAlerts(metricID,true,(String)thresholds);
          for(int j=0;j<alerts.length;j++) {
            alertsList.add(alerts[j]);
          }
        }
        
        thresholds = alertAS.getAttribute("LOW_THRESHOLDS");
        if(thresholds instanceof String) {
          IAlert[] alerts = MetricsFactory.createAlerts(metricID,false,(String)thresholds);
          for(int j=0;j<alerts.length;j++) {
            alertsList.add(alerts[j]);
          }          
        }
      }
    }
    
    return (IAlert[])alertsList.toArray(new IAlert[alertsList.size()]);
  }

  private void setCentrallyLogMessages() {
  	boolean centrallyLogMessages = getForceCentralizedLogging();
  	if (!centrallyLogMessages) {
      IElement containerConfig = m_context.getConfiguration(true);
      IAttributeSet containerAttributes = containerConfig.getAttributes();
      Boolean enableCentralizedLogging = (Boolean) containerAttributes.getAttribute("ENABLE_CENTRALIZED_LOGGING");
      if (enableCentralizedLogging != null) {
        centrallyLogMessages = enableCentralizedLogging.booleanValue();
      }
  	}

  	boolean currentlyEnabled = m_centrallyLogMessages == null ? false : m_centrallyLogMessages.booleanValue();
    if (centrallyLogMessages) {
      m_centrallyLogMessages = Boolean.TRUE;
      if (!currentlyEnabled) {
      	m_container.logMessage(null, "Centralized logging enabled", 3);
      }
    }
    else {
      if (currentlyEnabled) {
      	m_container.logMessage(null, "Centralized logging disabled", 3);
      }
      m_centrallyLogMessages = Boolean.FALSE;
    }
  }
  
  private boolean getForceCentralizedLogging() {
    IElement domainConfig = m_context.getConfiguration(DOMAIN_CONFIG_ID, true);
    if (domainConfig == null) {
    	return false;
    }

    IAttributeSet domainAttributes = domainConfig.getAttributes();
    Boolean forceCentralizedLogging = (Boolean) domainAttributes.getAttribute("FORCE_CENTRALIZED_LOGGING");
    
    if (forceCentralizedLogging == null) {
    	return false;
    }
    return forceCentralizedLogging.booleanValue();	
  }

	void logMessage(String message, int level) {
	  m_context.logMessage(message, level);
  }

  boolean centrallyLogMessage(String timestampedMessage) {
    if (m_centrallyLogMessages == null) {
      return false;
    }
    
    if (!m_centrallyLogMessages.booleanValue()) {
      return true;
    }

    if (timestampedMessage.startsWith("[")) {
      if (timestampedMessage.indexOf("] ID=") == 18) {
        timestampedMessage = timestampedMessage.replaceFirst("] ID=", "] " + m_agentName.getContainerName() + ".ID=");
      
      } else if (timestampedMessage.indexOf("] (") == 18) {
        timestampedMessage = timestampedMessage.replaceFirst("] \\(", "] " + m_agentName.getContainerName() + " (");
      }
    }
    
    boolean result = false;
    try {
        m_frameworkContext.invoke(
            m_agentManager,
            LOG_MESSAGE_OPERATION_NAME,
            new Object[]{timestampedMessage},
            LOG_MESSAGE_OPERATION_SIGNATURE,
            false,
            0);
        result = true;
        
    } catch (Exception e) {
      m_context.logMessage("Failed to centrally log message, trace follows...", e, 1);
        result = false;
    }
    
    // brief pause after each central log request
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
      // do nothing

    }
    
    return result;
  }
  
  private static IMetricInfo[] getMetricsInfo() {
    IMetricInfo[] infos = new IMetricInfo[3];
    infos[0] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID, (short) 0, "Heap space used by the container and its hosted components.", null, false, true, true, false, "bytes");
    infos[1] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID, (short) 0, "Maximum heap space used by the container and its hosted components since last metrics reset.", null, false, true, false, false, "bytes");
    infos[2] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID, (short) 0, "Total number of threads used by the container and its hosted components.", null, false, true, true, false, "threads");
    return infos;
  }
  
  private void initMetrics() {

    IStatisticProvider[] memoryStatisticProviders = new IStatisticProvider[] {
      new IStatisticProvider() {
        private Runtime runtime = Runtime.getRuntime();
        
        public void updateStatistic(ISampledStatistic statistic) {
          statistic.updateValue(runtime.totalMemory() - runtime.freeMemory());
        }
        
        public void resetStatistic(ISampledStatistic statistic) {}
      }
    };
    m_memoryUsageStatistic = StatisticsFactory.createStatistic((short) 0, false, memoryStatisticProviders, (short) 0);
    m_maxMemoryUsageStatistic = StatisticsFactory.createStatistic((short) 3, false, memoryStatisticProviders, (short) 0);
    
    IStatisticProvider[] threadStatisticProviders = new IStatisticProvider[] {
	      new IStatisticProvider() {
	        private ThreadGroup rootThreadGroup = getRootThreadGroup();
	        
	        public void updateStatistic(ISampledStatistic statistic) {
	          statistic.updateValue(rootThreadGroup.activeCount());
	        }
	        
	        public void resetStatistic(ISampledStatistic statistic) {}
	      }
	    };
    m_totalThreadsStatistic = StatisticsFactory.createStatistic((short) 0, false, threadStatisticProviders, (short) 0);
  }
  
  private ThreadGroup getRootThreadGroup() {
    ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
    while (threadGroup.getParent() != null) {
      threadGroup = threadGroup.getParent();
    }
    return threadGroup;
  }

  long getNotificationInterval() {
    return m_containerStateNotifier == null ? JMSConnectorServer.NOTIFICATION_TTL : m_containerStateNotifier.getNotificationInterval();
	}
}
