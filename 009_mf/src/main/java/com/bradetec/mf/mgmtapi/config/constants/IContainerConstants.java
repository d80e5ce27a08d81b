package com.bradetec.mf.mgmtapi.config.constants;

/**
 * This interface specifies constants associated with Container configuration objects.
 */
public interface IContainerConstants
{
    /** Data structure type of a Container configuration object. */
    public static final String DS_TYPE                    = "MF_CONTAINER";

    /** Data structure current version of a Container configuration object. */
    public static final String DS_C_VERSION               = "102";

    /** 
     * Data structure past version of a Container configuration object.
     */
    public static final String DS_P_VERSION               = "7.5";

    /**
     * Attribute specifying the path and filename of the Java binary from which to launch the agent embedded in the 
     * Container.
     */
    public static final String JVM_HOME_ATTR              = "JVM_HOME";

    /**
     * Attribute specifying the maximum number of threads the agent embedded in a Container should use.
     */
    public static final String MAX_THREADS_ATTR           = "MAX_THREADS";

    /**
     * Value specifying the default maximum number of threads, which is 50 threads.
     */
    public static final int    MAX_THREADS_DEFAULT        = 50;

    /**
     * Attribute specifying the monitoring configuration data object to be used for Containers.
     */
    public static final String MONITORING_ATTR            = "MONITORING";
    
    /**
     * Attribute specifying the duration, in seconds, at which a deployed component within a 
     * Container is considered stalled during startup.  In other words, if a deployed 
     * component has not reported a valid running status after startup, before the amount 
     * of seconds specified by this property have elapsed, it is considered stalled.  This property 
     * only applies to the time immediately following the startup of a Container on which this 
     * component is deployed.
     */
    public static final String STATUS_POLL_TIMEOUT_ATTR = "STATUS_POLL_TIMEOUT";

    /**
     * Value specifying the default duration, in seconds, at which a deployed component within a 
     * Container is considered stalled during startup and which is 30 seconds.
     */
    public static final int STATUS_POLL_TIMEOUT_DEFAULT = 30;
    
    /**
     * Attribute specifying the duration, in seconds, at which a running component within a 
     * Container is considered stalled during normal, runtime operation.  In other words, if 
     * a running component has not reported a valid running status before the amount 
     * of seconds specified by this property have elapsed, it is considered stalled.  This property 
     * only applies to the time after a Container has started up and a deployed component has 
     * reported a valid running status.  It is erroneous to set this interval to a value lower 
     * than timeout specified by STATUS_POLL_TIMEOUT.
     */
    public static final String STATUS_POLL_INTERVAL_ATTR = "STATUS_POLL_INTERVAL";

    /**
     * Value specifying the default duration, in seconds, at which a running component within a 
     * Container is considered stalled at runtime.  The default value is 60 seconds.
     */
    public static final int STATUS_POLL_INTERVAL_DEFAULT = 60;

    /**
     * Attribute specifying the working directory for the JVM within which a Container's agent and 
     * deployed components are launched.
     */
    public static final String WORKING_DIRECTORY_ATTR     = "WORKING_DIRECTORY";

    /** 
     * Attribute specifying the Cache of this host. In the configuration data structure,
     * this is identified by "logicalName".
     */
    public static final String CACHE_ATTR = "CACHE";        

    /** 
     * Attribute specifying the password used to establish a secure contact with 
     * a container.  For security reasons, this password is not stored in the 
     * configuration file, but it is optionally set at install time using an “install file”, 
     * and directly using a programmatic interface.  At any rate, this password 
     * need not be known to the person deploying the system, but must be known 
     * to a management API user that wishes to establish a secure connection 
     * to a container.
     */
    public static final String PASSWORD_ATTR = "PASSWORD";
    
    /**
     * Attribute specifying the cache directory for a container (and the agent running within it).
     */
    public static final String CACHE_DIRECTORY_ATTR = "CACHE_DIRECTORY";
    
    /**
     * Default value specifying the cache directory for a container (and the agent running within it).
     */
    public static final String CACHE_DIRECTORY_DEFAULT = ".";
    
    /**
     * Attribute specifying the size in bytes of the container's persistent cache file.
     */
    public static final String PERSISTENT_BLOB_CACHE_SIZE_ATTR = "PERSISTENT_BLOB_CACHE_SIZE";
    
    /**
     * Attribute specifying the maximum size of data blocks sent to a container's cache.  If larger
     * blobs are being sent to a container, these data blocks are sent in chunks.
     */
    public static final String MAXIMUM_DATA_MEMORY_ATTR = "MAXIMUM_DATA_MEMORY";

    /**
     * Default value of MAXIMUM_DATA_MEMORY used if none is specified.
     */
    public static final int MAXIMUM_DATA_MEMORY_DEFAULT = 10000000;

    /** 
     * Attribute specifying the collection of deployable components associated with a Container.
     */
    public static final String COMPONENTS_ATTR             = "COMPONENTS"; 
    
    /**
     * Component reference node identifier.
     */
    public static final String ENTRY_ATTR                  = "entry";
    
    /** 
     * Attribute specifying whether a Container should automatically start all the deployable 
     * components assigned to it when the Container is initially started, or whether components 
     * should be started manually following Container startup.  
     * This flag is not used if components are turned off during launch.  In that case all 
     * components are not started.
     */
    public static final String AUTO_START_ATTR        = "AUTO_START"; 
    
    /** 
     * Value specifying the default value for AUTO_START_ATTR.
     */
    public static final boolean AUTO_START_DEFAULT        = true; 
    
    /**
     * Attribute specifying the collection of native libraries associated with a Container.
     */
    public static final String NATIVE_LIBRARIES_ATTR       = "NATIVE_LIBRARIES";
    
    /**
     * Attribute specifying the directory containing native libraries associated with a 
     * Container.
     */
    public static final String NATIVE_LIBRARY_PATH_ATTR    = "NATIVE_LIBRARY_PATH"; 


    /** 
     * Attribute specifying the name of the Container configuration data associated with a 
     * Container.
     */
    public static final String CONFIG_REF_ATTR             = "CONFIG_REF"; 
    
    /**
     * Attribute specifying the trace mask to be used in the embedded agent.
     */
    public static final String TRACE_MASK_ATTR             = "TRACE_MASK"; 
    
    /**
     * Default value specifying the trace mask (no tracing) used in the embedded agent.
     */
    public static final int TRACE_MASK_DEFAULT             = 0;

    /**
     * Attribute specifying the collection of immutable deployment parameters for a Container.  
     * The parameters are contained in the VALUE_ATTR attributes of entries contained in the set 
     * defined by this attribute.
     */
    public static final String DEPLOYMENT_PARAMETERS_ATTR  = "DEPLOYMENT_PARAMETERS";

    /**
     * Attribute used in child entries of DEPLOYMENT_PARAMETERS_ATTR to
     * entries that specify the value of a parameter.
     */
    public static final String VALUE_ATTR                  = "VALUE";  

    /**
     * Attribute specifying whether an implicitly deployed Container or embedded agent should be 
     * launched as a stand-alone JVM, or using a factored launching mechanism, whereby the agent 
     * is hosted by an existing MF component, such as the Broker.  This flag defaults to false.
     */
    public static final String COMMAND_LINE_ATTR           = "COMMAND_LINE";
    
    /**
     * Default value specifying whether a Container should be launched within an fspLauncher or 
     * from the command line.  This default value is false.
     */
    public static final boolean COMMAND_LINE_DEFAULT           = false;

    /** 
     * Attribute specifying a set of directories to search for SAR files implicitly deployed 
     * within a Container.
     */
    public static final String ARCHIVE_SEARCH_PATH_ATTR    = "ARCHIVE_SEARCH_PATH"; 

    /** 
     * Attribute specifying the SAR file name associated with a service archive.
     */
    public static final String ARCHIVE_NAME_ATTR           = "ARCHIVE_NAME";  


    /** 
     * Attribute specifying a set of key/value pairs associated with metrics for a Container.
     */
    public static final String METRICS_ATTR                = "METRICS";  

    /** 
     * Attribute specifying the interval, in seconds, at which a device is queried for data.
     */
    public static final String REFRESH_INTERVAL_ATTR       = "REFRESH_INTERVAL";

    /** 
     * Default value specifying the interval, in seconds, at which a device is queried for data. 
     * The default value is 20 seconds.
     */
    public static final int REFRESH_INTERVAL_DEFAULT       = 20;

    /** 
     * Attribute specifying the interval, in seconds, at which agent collects historical data.
     */
    public static final String COLLECTION_INTERVAL_ATTR    = "COLLECTION_INTERVAL";

    /** 
     * Default value specifying the interval, in seconds, at which agent collects historical data.
     * The default value is 10 seconds.
     */
    public static final int COLLECTION_INTERVAL_DEFAULT    = 10;

    /**
     * Attribute specifying the Java classpath to be used when launching the agent embedded within 
     * a Container.  This classpath should make available libraries and other Java stuff
     * needed for the agent to communicate with other System Management system components.
     */
    public static final String CLASSPATH_ATTR              = "CLASSPATH";

    /**
     * Attribute specifying the native library path to be used when launching the agent embedded within 
     * a Container.  This library path should make available native libraries and other native stuff
     * needed for the agent to communicate with other System Management System components.
     */
    public static final String CONTAINER_NATIVE_LIBRARY_PATH_ATTR = "CONTAINER_NATIVE_LIBRARY_PATH";

    /**
     * This attribute specifies the set of system properties to be set when launching a Container.
     * These properties take the form name=value.
     */
    public static final String SYSTEM_PROPERTIES_ATTR      = "SYSTEM_PROPERTIES";

    /**
     * Attribute specifying the name of the domain for the directory.  This name is used by
     * the management API and the agent embedded in the directory to allow local-domain 
     * querying/searching of other directories.  It is also embedded in the data 
     * structures that represent the configuration object for the directory, so a 
     * directory can be configured to only load files if those files have the same domain 
     * name as the directory itself.  This allows duplicate SIDs and SDIDs to be
     * present in configuration files for separate containers.
     */ 
    public static final String DOMAIN_NAME_ATTR                  = "DOMAIN_NAME";
    
    /**
     * Attribute specifying the default domain name.
     */
    public static final String DOMAIN_NAME_DEFAULT                  = "Domain1";
    
    /**
     * Attribute specifying the collection of deployment extensions associated with
     * this container.
     */
    public static final String EXTENSIONS_ATTR                   = "EXTENSIONS";
    
    /**
     * Attribute specifying whether a given extension is active and should be enabled.
     */
    public static final String EXTENSION_ACTIVE_ATTR             = "EXTENSION_ACTIVE";
    
    /**
     * Attribute specifying the default value for EXTENSION_ACTIVE_ATTR.
     */
    public static final boolean EXTENSION_ACTIVE_DEFAULT         = false;
    
    /**
     * Attribute specifying the configuration data for the given extension.
     */
    public static final String EXTENSION_CONFIG_REF_ATTR         = "EXTENSION_CONFIG_REF";

    /**
     * Attribute specifying whether the embedded agent should log to the console.
     */
    public static final String LOG_TO_CONSOLE_ATTR             = "LOG_TO_CONSOLE"; 
    
    /**
     * Default value specifying the default value for the LOG_TO_CONSOLE property.
     */
    public static final boolean LOG_TO_CONSOLE_DEFAULT         = true;
    
    /**
     * Attribute specifying the relative path name to be used as the Container's log file.
     */
    public static final String LOG_FILE_ATTR                   = "LOG_FILE"; 

    /**
     * Attribute specifying the threshold for rolling log file size.  When a particular log file 
     * reaches a size equal to this threshold, then the log file is renamed for backup purposes, 
     * and a new log file is created with the name specified for this Container.  Subsequent backup 
     * files have an integer appended that increments for each file rolled.  Only the backup file 
     * with the highest integer is deleted during roll.
     */
    public static final String LOG_FILE_SIZE_THRESHOLD_ATTR    = "LOG_FILE_SIZE_THRESHOLD"; 

    /**
     * Default value for the maximum size of the log file.
     */
    public static final long LOG_FILE_SIZE_THRESHOLD_DEFAULT = 16777216;

    /**
     * Attribute specifying the arguments to be passed to the JVM embedded within the 
     * container
     */    
    public static final String JVM_ARGUMENTS_ATTR             = "JVM_ARGUMENTS";  

    /** 
     * Attribute specifying the configuration element for management auditing for this 
     * container.  In the persisted data structure, this is identified by "logicalName".
     */
    public static final String MANAGEMENT_AUDIT_CONFIG_ATTR             = "MANAGEMENT_AUDIT_CONFIG";   

    /** 
     * Attribute specifying time interval in seconds between ping transport messages
     * from agent to peer Container nodes to ensure connection is still 
     * valid.
     */
    public static final String DIRECTORY_SERVICE_PING_INTERVAL_ATTR     = "DIRECTORY_SERVICE_PING_INTERVAL";
      
    /**
     * Default value used for DIRECTORY_SERVICE_PING_INTERVAL_ATTR
     */
    public static final int  DIRECTORY_SERVICE_PING_INTERVAL_DEFAULT    = 30;

    /**
     * Attribute specifying the collection of fault tolerance parameters.
     */
    public static final String FAULT_TOLERANCE_PARAMETERS_ATTR = "FAULT_TOLERANCE_PARAMETERS";
    
    /**
     * Attribute specifying name of Container that will act as a peer for failover.
     */
    public static final String FAULT_TOLERANCE_PEER_REF_ATTR = "FAULT_TOLERANCE_PEER_REF";
    
    /**
     * Attribute specifying role (PRIMARY, BACKUP, or "") for fault tolerance.
     */
    public static final String FAULT_TOLERANCE_ROLE_ATTR     = "FAULT_TOLERANCE_ROLE";
    
    /**  
     * Attribute specifying default role for fault tolerance peers relationship.  
     */
    public static final String FAULT_TOLERANCE_ROLE_DEFAULT     = "";
    
    /**
     * Attribute specifying role designation for host/collection that is not
     * part of a fault tolerant peers relationship.
     */ 
    public static final String FAULT_TOLERANCE_ROLE_ = "";
    
    /**
     * Attribute specifying role designation for primary hosts.
     */
    public static final String FAULT_TOLERANCE_ROLE_PRIMARY    = "PRIMARY";
    
    /** 
     * Attribute Specifying role designation for backup hosts.
     */
    public static final String FAULT_TOLERANCE_ROLE_BACKUP     = "BACKUP";
   

    /**
     * Attribute specifying time in seconds a peer Container should wait before determining
     * its peer has failed.
     */
    public static final String FAULT_DETECTION_TIMEOUT_ATTR     = "FAULT_DETECTION_TIMEOUT";

    /**
     * Default time in seconds for FAULT_DETECTION_TIMEOUT_ATTR
     */
    public static final int    FAULT_DETECTION_TIMEOUT_DEFAULT  = 10;

    /**
     * Attribute specifying time in seconds between fault detection
     * heartbeat messages sent by host in fault tolerant hosts pair.
     */
    public static final String FAULT_DETECTION_INTERVAL_ATTR   = "FAULT_DETECTION_INTERVAL";

    /**
     * Default time in seconds between fault detection heartbeat
     * messages sent by host in fault tolerant hosts pair.
     */
    public static final int    FAULT_DETECTION_INTERVAL_DEFAULT = 10;

    /**
     * Attribute specifying whether a Container should run in active mode.  Passive or inactive 
     * hosts do not send ping messages and they do not connect to peer hosts.
     */
    public static final String START_ACTIVE_ATTR     = "START_ACTIVE";
    
    /**
     * Default value of START_ACTIVE_ATTR.
     */
    public static final boolean START_ACTIVE_DEFAULT = false;  

    /**
     * Attribute specifing the minimum number of threads a container starts with.
     */
    public static final String MIN_THREADS_ATTR = "MIN_THREADS";

    /**
     * Default for the minimum number of threads a container starts with.
     */
    public static final int MIN_THREADS_DEFAULT = 0;

    
    /**
     * Attribute specifying whether a container should log to a file.
     */
    public static final String LOG_TO_FILE_ATTR = "LOG_TO_FILE";

    /**
     * Default value for whether a container should log to a file or not.
     */
    public static final boolean LOG_TO_FILE_DEFAULT = true;
    
    /**
     * Attribute specifying connection attributes for Container.
     */
    public static final String CONNECTION_ATTR          = "CONNECTION";

    /**
     * Attribute used to specify connect timeout.
     */
    public static final String SOCKET_CONNECT_TIMEOUT_ATTR  = "SOCKET_CONNECT_TIMEOUT";
    
    /**
     * Attribute used to specify connect timeout default value.
     */
    public static final int SOCKET_CONNECT_TIMEOUT_DEFAULT    = 0;
    
    /**
     * Attribute used to specify load balancing.
     */
    public static final String LOADBALANCING_ATTR     = "LoadBalancing";
    
    /**
     * Attribute used to specify load balancing default value.
     */
    public static final boolean LOADBALANCING_DEFAULT     = true;

    /** Attribute used to specify request timeout.
     */
    public static final String REQUEST_TIMEOUT_ATTR     = "REQUEST_TIMEOUT";

    /**
     * Attribute used to specify request timeout default value.
     */
    public static final int REQUEST_TIMEOUT_DEFAULT     = 30;

    /**
     * Attribute used to specify connection URLs.
     */
    public static final String CONNECTIONURLS_ATTR     = "ConnectionURLs";
    
    /**
     * Default value of CONNECTIONURLS_ATTR.
     */
    public static final String CONNECTIONURLS_DEFAULT     = "tcp://localhost:2506";
    
    /**
     * Attribute used to specify default user.
     */
    public static final String DEFAULTUSER_ATTR     = "DefaultUser";
             
    /**
     * Attribute used to specify default password.
     */
    public static final String DEFAULTPASSWORD_ATTR     = "DefaultPassword";         
    
    /**
     * Attribute used to specify connect timeout.
     */
    public static final String CONNECT_TIMEOUT_ATTR     = "CONNECT_TIMEOUT";
    
    /**
     * Attribute used to specify connect timeout default value.
     */
    public static final int CONNECT_TIMEOUT_DEFAULT     = 10;
    
    
    
    /**
     * Attribute used to specify management node.
     */
    public static final String MANAGEMENT_NODE_ATTR     = "MANAGEMENT_NODE";
   
    /**
     * Attribute used to specify classname.
     */
    public static final String CLASSNAME_ATTR     = "CLASSNAME";
    
    /**
     * Fixed classname.
     */
    public static final String CLASSNAME_FIXED     = "com.bradetec.mf.framework.agent.Agent";
    
    /**
     * Attribute used to specify container name.
     */
    public static final String CONTAINER_NAME_ATTR = "CONTAINER_NAME";
    
    /**
     * Attribute used to specify if a host provides Directory Service.
     */
    public static final String HOSTS_DIRECTORY_SERVICE_ATTR = "HOSTS_DIRECTORY_SERVICE";

    /**
     * Attribute used to specify default value for HOSTS_DIRECTORY_SERVICE_ATTR.
     */
    public static final boolean HOSTS_DIRECTORY_SERVICE_DEFAULT = false;
    
    /**
     * Attribute used to specify size of the queue for notification dispatching.
     */
    public static final String NOTIFICATION_DISPATCH_QUEUE_SIZE_ATTR = "NOTIFICATION_DISPATCH_QUEUE_SIZE";

    /**
     * Attribute used to specify default size of the queue for notification dispatching.
     */
    public static final int    NOTIFICATION_DISPATCH_QUEUE_SIZE_DEFAULT = 100000;
}
