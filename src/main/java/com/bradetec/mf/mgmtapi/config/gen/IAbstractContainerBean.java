package com.bradetec.mf.mgmtapi.config.gen;

/**
 * Contains properties that define the parameters of the container 
 * and configurable behavior.
 */
public interface IAbstractContainerBean
    extends com.bradetec.ma.mgmtapi.config.IMgmtBeanBase
{

    /**
     * Returns <code>JVMHOME</code> MBeanAttribute value. 
     * JVM installation directory
     */
    String getJvmHome()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>JVMHOME</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * JVM installation directory
     */
    String getJvmHome(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>JVMHOME</code> MBeanAttribute value. 
     * JVM installation directory
     */
    void setJvmHome(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns JVMHOME attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJvmHomeMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>MAXTHREADS</code> MBeanAttribute value. 
     * Maximum number of threads used by container for executing operations. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    int getMaxThreads()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>MAXTHREADS</code> MBeanAttribute value. 
     * Maximum number of threads used by container for executing operations. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    void setMaxThreads(int newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns MAXTHREADS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxThreadsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>MONITORING</code> MBeanAttribute value. 
     * Monitoring service properties 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IMonitoringType getMonitoring()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns MONITORING attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMonitoringMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>WORKINGDIR</code> MBeanAttribute value. 
     * Working directory for the container process
     */
    String getWorkingDirectory()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>WORKINGDIR</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Working directory for the container process
     */
    String getWorkingDirectory(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>WORKINGDIR</code> MBeanAttribute value. 
     * Working directory for the container process
     */
    void setWorkingDirectory(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns WORKINGDIR attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getWorkingDirectoryMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CACHE</code> MBeanAttribute value. 
     * Cache service properties 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.ICacheType getCache()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CACHE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCacheMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>COMPONENTS</code> MBeanAttribute value. 
     * A set of components to be deployed into the Container
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IComponentsType getComponents()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns COMPONENTS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getComponentsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>COMMANDLINE</code> MBeanAttribute value. 
     * Option that indicates whether container has access to OS command line 
     */
    boolean getCommandLine()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>COMMANDLINE</code> MBeanAttribute value. 
     * Option that indicates whether container has access to OS command line 
     */
    void setCommandLine(boolean newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns COMMANDLINE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCommandLineMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>ARCHIVESEARCHPATH</code> MBeanAttribute value. 
     * Path used to map archive name to file system
     */
    String getArchiveSearchPath()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>ARCHIVESEARCHPATH</code> MBeanAttribute value. 
     * Path used to map archive name to file system
     */
    void setArchiveSearchPath(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns ARCHIVESEARCHPATH attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getArchiveSearchPathMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>TRACEMASK</code> MBeanAttribute value. 
     * Value of a trace mask used for all components within container
     */
    int getTraceMask()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>TRACEMASK</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Value of a trace mask used for all components within container
     */
    int getTraceMask(int sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>TRACEMASK</code> MBeanAttribute value. 
     * Value of a trace mask used for all components within container
     */
    void setTraceMask(int newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns TRACEMASK attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTraceMaskMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>NOTIFICATIONDISPATCHQUEUESIZE</code> MBeanAttribute value. 
     * The number of notifications that the container's notification service can retain. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    int getNotificationDispatchQueueSize()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>NOTIFICATIONDISPATCHQUEUESIZE</code> MBeanAttribute value. 
     * The number of notifications that the container's notification service can retain. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    void setNotificationDispatchQueueSize(int newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns NOTIFICATIONDISPATCHQUEUESIZE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>ARCHIVENAME</code> MBeanAttribute value. 
     * Archive name that contains all necessary jars and resources. 
     */
    String getArchiveName()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>ARCHIVENAME</code> MBeanAttribute value. 
     * Archive name that contains all necessary jars and resources. 
     */
    void setArchiveName(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns ARCHIVENAME attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getArchiveNameMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>METRICS</code> MBeanAttribute value. 
     * Metrics that container will collect. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType getMetrics()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>METRICS</code> MBeanAttribute value. 
     * Metrics that container will collect. 
     */
    void setMetrics(com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Creates new METRICS MBeanAttribute value. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType createMetrics()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns METRICS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMetricsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CLASSPATH</code> MBeanAttribute value. 
     * Extended class-path to be used by the container
     */
    String getClasspath()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CLASSPATH</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Extended class-path to be used by the container
     */
    String getClasspath(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>CLASSPATH</code> MBeanAttribute value. 
     * Extended class-path to be used by the container
     */
    void setClasspath(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CLASSPATH attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getClasspathMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CONTAINERNATIVELIBRARYPATH</code> MBeanAttribute value. 
     * Used to specify the native library path for the container
     */
    String getContainerNativeLibraryPath()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CONTAINERNATIVELIBRARYPATH</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Used to specify the native library path for the container
     */
    String getContainerNativeLibraryPath(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>CONTAINERNATIVELIBRARYPATH</code> MBeanAttribute value. 
     * Used to specify the native library path for the container
     */
    void setContainerNativeLibraryPath(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CONTAINERNATIVELIBRARYPATH attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>SYSTEMPROPERTIES</code> MBeanAttribute value. 
     * Set of system properties to be set on Container JVM startup 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType getSystemProperties()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>SYSTEMPROPERTIES</code> MBeanAttribute value. 
     * Set of system properties to be set on Container JVM startup 
     */
    void setSystemProperties(com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Creates new SYSTEMPROPERTIES MBeanAttribute value. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType createSystemProperties()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns SYSTEMPROPERTIES attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSystemPropertiesMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>DOMAINNAME</code> MBeanAttribute value. 
     * Domain name of the container instance 
     */
    String getDomainName()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>DOMAINNAME</code> MBeanAttribute value. 
     * Domain name of the container instance 
     */
    void setDomainName(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns DOMAINNAME attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDomainNameMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>EXTENSIONS</code> MBeanAttribute value. 
     * List of extensions to be installed into this Container instance. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType getExtensions()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>EXTENSIONS</code> MBeanAttribute value. 
     * List of extensions to be installed into this Container instance. 
     */
    void setExtensions(com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Creates new EXTENSIONS MBeanAttribute value. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType createExtensions()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns EXTENSIONS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>LOGTOCONSOLE</code> MBeanAttribute value. 
     * Flag to indicate if the container log information, such as errors, 
     * to standard output. 
     */
    boolean getLogToConsole()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>LOGTOCONSOLE</code> MBeanAttribute value. 
     * Flag to indicate if the container log information, such as errors, 
     * to standard output. 
     */
    void setLogToConsole(boolean newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns LOGTOCONSOLE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogToConsoleMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>LOGFILE</code> MBeanAttribute value. 
     * Name of the file used for logging. 
     */
    String getLogFile()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>LOGFILE</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Name of the file used for logging. 
     */
    String getLogFile(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>LOGFILE</code> MBeanAttribute value. 
     * Name of the file used for logging. 
     */
    void setLogFile(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns LOGFILE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogFileMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>LOGFILESIZETHRESHOLD</code> MBeanAttribute value. 
     * Container logging file size limit (in bytes) as soon as it reaches this
     * size a new log file is created. 
     */
    long getLogFileSizeThreshold()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>LOGFILESIZETHRESHOLD</code> MBeanAttribute value. 
     * Container logging file size limit (in bytes) as soon as it reaches this
     * size a new log file is created. 
     */
    void setLogFileSizeThreshold(long newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns LOGFILESIZETHRESHOLD attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>JVMARGUMENTS</code> MBeanAttribute value. 
     * JVM arguments to be passed into container JVM on startup. 
     */
    String getJvmArguments()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>JVMARGUMENTS</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * JVM arguments to be passed into container JVM on startup. 
     */
    String getJvmArguments(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>JVMARGUMENTS</code> MBeanAttribute value. 
     * JVM arguments to be passed into container JVM on startup. 
     */
    void setJvmArguments(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns JVMARGUMENTS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJvmArgumentsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>MANAGEMENTAUDITCONFIG</code> MBeanAttribute value. 
     * Location of the configuration file for management auditing. 
     */
    String getManagementAuditConfig()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>MANAGEMENTAUDITCONFIG</code> MBeanAttribute value. 
     * @param sFactoryDeafult returned if value is not set. 
     * Location of the configuration file for management auditing. 
     */
    String getManagementAuditConfig(String sFactoryDeafult)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>MANAGEMENTAUDITCONFIG</code> MBeanAttribute value. 
     * Location of the configuration file for management auditing. 
     */
    void setManagementAuditConfig(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns MANAGEMENTAUDITCONFIG attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getManagementAuditConfigMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>DIRECTORYSERVICEPINGINTERVAL</code> MBeanAttribute value. 
     * The period of time at which container service must check the 
     * connection to a directory service and reconnect as necessary. 
     */
    int getDirectoryServicePingInterval()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>DIRECTORYSERVICEPINGINTERVAL</code> MBeanAttribute value. 
     * The period of time at which container service must check the 
     * connection to a directory service and reconnect as necessary. 
     */
    void setDirectoryServicePingInterval(int newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns DIRECTORYSERVICEPINGINTERVAL attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>FAULTTOLERANCEPARAMETERS</code> MBeanAttribute value. 
     * Parameters used by container's fault tolerance service. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType getFaultToleranceParameters()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>FAULTTOLERANCEPARAMETERS</code> MBeanAttribute value. 
     * Parameters used by container's fault tolerance service. 
     */
    void setFaultToleranceParameters(com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Creates new FAULTTOLERANCEPARAMETERS MBeanAttribute value. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType createFaultToleranceParameters()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns FAULTTOLERANCEPARAMETERS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultToleranceParametersMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>MINTHREADS</code> MBeanAttribute value. 
     * Minimum number of threads used by container for executing operations. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    int getMinThreads()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>MINTHREADS</code> MBeanAttribute value. 
     * Minimum number of threads used by container for executing operations. 
     * This value is not applicable in some containers (such as the Client container). 
     */
    void setMinThreads(int newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns MINTHREADS attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMinThreadsMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>LOGTOFILE</code> MBeanAttribute value. 
     * Flag that indicates if log information must 
     * be streamed to a file. Used for logging exceptions and error messages. 
     */
    boolean getLogToFile()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>LOGTOFILE</code> MBeanAttribute value. 
     * Flag that indicates if log information must 
     * be streamed to a file. Used for logging exceptions and error messages. 
     */
    void setLogToFile(boolean newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns LOGTOFILE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogToFileMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CONNECTION</code> MBeanAttribute value. 
     * Property presents connection endpoints and credentials for
     * accessing directory service. 
     */
    com.bradetec.mf.mgmtapi.config.IContainerBean.IConnectionType getConnection()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CONNECTION attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectionMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CLASSNAME</code> MBeanAttribute value. 
     * Name of the actual ContainerBean implementation 
     */
    String getClassname()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CLASSNAME attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getClassnameMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>CONTAINERNAME</code> MBeanAttribute value. 
     * Container name that should be used either in 
     * Directory service registration or as JVM instance name during 
     * container startup 
     */
    String getContainerName()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>CONTAINERNAME</code> MBeanAttribute value. 
     * Container name that should be used either in 
     * Directory service registration or as JVM instance name during 
     * container startup 
     */
    void setContainerName(String newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns CONTAINERNAME attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getContainerNameMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns <code>HOSTSDIRECTORYSERVICE</code> MBeanAttribute value. 
     * An indication, that this container instance also runs 
     * directory service 
     */
    boolean getHostsDirectoryService()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Sets <code>HOSTSDIRECTORYSERVICE</code> MBeanAttribute value. 
     * An indication, that this container instance also runs 
     * directory service 
     */
    void setHostsDirectoryService(boolean newVal)
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;
    /**
     * Returns HOSTSDIRECTORYSERVICE attribute meta data. 
     */
    com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHostsDirectoryServiceMetaData()
        throws com.bradetec.ma.mgmtapi.config.MgmtException
        ;

    /**
     * Contains startup parameters related to a particular managed component. 
     */
    public interface IAbstractStartupParams
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>AUTOSTART</code> MBeanAttribute value. 
         * Flag to indicate whether the component should activate 
         * automatically when container starts.  
         * Default value is 'true'. 
         */
        boolean getAutoStart()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>AUTOSTART</code> MBeanAttribute value. 
         * Flag to indicate whether the component should activate 
         * automatically when container starts.  
         * Default value is 'true'. 
         */
        void setAutoStart(boolean newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns AUTOSTART attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAutoStartMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>NATIVELIBRARIES</code> MBeanAttribute value. 
         * Libraries to be loaded for native components.  
         * Needs to be specified only for isolated deployments. 
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType getNativeLibraries()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>NATIVELIBRARIES</code> MBeanAttribute value. 
         * Libraries to be loaded for native components.  
         * Needs to be specified only for isolated deployments. 
         */
        void setNativeLibraries(com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates new NATIVELIBRARIES MBeanAttribute value. 
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType createNativeLibraries()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns NATIVELIBRARIES attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNativeLibrariesMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>CONFIGREF</code> MBeanAttribute value. 
         * Reference to appropriate configuration to be used 
         * for component. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getConfigRef()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>CONFIGREF</code> MBeanAttribute value. 
         * Reference to appropriate configuration to be used 
         * for component. 
         */
        void setConfigRef(com.bradetec.ma.mgmtapi.config.IMgmtBeanBase newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns CONFIGREF attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConfigRefMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>TRACEMASK</code> MBeanAttribute value. 
         * Trace mask value that should be used 
         * for the component.  
         * If specified, the value of the parameter overrides any values specified 
         * on container level. 
         */
        int getTraceMask()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>TRACEMASK</code> MBeanAttribute value. 
         * Trace mask value that should be used 
         * for the component.  
         * If specified, the value of the parameter overrides any values specified 
         * on container level. 
         */
        void setTraceMask(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns TRACEMASK attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTraceMaskMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>DEPLOYMENTPARAMETERS</code> MBeanAttribute value. 
         * Set of simple name-value pairs that Container 
         * implementations may use in order to configure some featured.
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet getDeploymentParameters()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>DEPLOYMENTPARAMETERS</code> MBeanAttribute value. 
         * Set of simple name-value pairs that Container 
         * implementations may use in order to configure some featured.
         */
        void setDeploymentParameters(com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates new DEPLOYMENTPARAMETERS MBeanAttribute value. 
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet createDeploymentParameters()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns DEPLOYMENTPARAMETERS attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDeploymentParametersMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Contains configuration details for library.
     */
    public interface IAbstractLibraryParams
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>NATIVELIBRARYPATH</code> MBeanAttribute value. 
         * Used to specify native library path (in case the library is native) 
         */
        String getNativeLibraryPath()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>NATIVELIBRARYPATH</code> MBeanAttribute value. 
         * Used to specify native library path (in case the library is native) 
         */
        void setNativeLibraryPath(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns NATIVELIBRARYPATH attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNativeLibraryPathMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Contains a list of Extension Beans that define installed extensions.
     */
    public interface IAbstractExtensionsType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {

        /**
         * Returns Map entry with a given key.
         * Component match extension with a given key.  
         * @param sKey element key to get
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType getEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates MapEntry to be added to ExtensionsType.
         * Component match extension with a given key.  
         * Note the MgmtBean is not persistent and will not be added to collection unless addEntry is called
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType createEntry()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Adds an entry into ExtensionsType.
         * Component match extension with a given key.  
         * @param	sKey element key to add
         * @param	newEntry element to add
         */
        void addEntry(String sKey, com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType newEntry)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Deletes entry in ExtensionsType.
         * Component match extension with a given key.  
         * @param sKey key of map entry to be deleted
         */
        void deleteEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns map entry attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Property presents connection endpoints and credentials for
     * accessing directory service.
     */
    public interface IAbstractConnectionType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>SOCKETCONNECTTIMEOUT</code> MBeanAttribute value. 
         * Socket connect timeout 
         */
        int getSocketConnectTimeout()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>SOCKETCONNECTTIMEOUT</code> MBeanAttribute value. 
         * Socket connect timeout 
         */
        void setSocketConnectTimeout(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns SOCKETCONNECTTIMEOUT attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSocketConnectTimeoutMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>LOADBALANCING</code> MBeanAttribute value. 
         * Load balance request between multiple servers 
         */
        boolean getLoadBalancing()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>LOADBALANCING</code> MBeanAttribute value. 
         * Load balance request between multiple servers 
         */
        void setLoadBalancing(boolean newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns LOADBALANCING attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLoadBalancingMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>REQUESTTIMEOUT</code> MBeanAttribute value. 
         * Timeout in seconds for the request
         */
        int getRequestTimeout()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>REQUESTTIMEOUT</code> MBeanAttribute value. 
         * Timeout in seconds for the request
         */
        void setRequestTimeout(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns REQUESTTIMEOUT attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getRequestTimeoutMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>CONNECTIONURLS</code> MBeanAttribute value. 
         * Connection URLs 
         */
        String getConnectionURLs()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>CONNECTIONURLS</code> MBeanAttribute value. 
         * Connection URLs 
         */
        void setConnectionURLs(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns CONNECTIONURLS attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectionURLsMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>DEFAULTUSER</code> MBeanAttribute value. 
         * Default user to authenticate at the directory server. 
         */
        String getDefaultUser()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>DEFAULTUSER</code> MBeanAttribute value. 
         * @param sFactoryDeafult returned if value is not set. 
         * Default user to authenticate at the directory server. 
         */
        String getDefaultUser(String sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>DEFAULTUSER</code> MBeanAttribute value. 
         * Default user to authenticate at the directory server. 
         */
        void setDefaultUser(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns DEFAULTUSER attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDefaultUserMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>DEFAULTPASSWORD</code> MBeanAttribute value. 
         * Password corresponding to DefaultUser used in authentication
         */
        String getDefaultPassword()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>DEFAULTPASSWORD</code> MBeanAttribute value. 
         * @param sFactoryDeafult returned if value is not set. 
         * Password corresponding to DefaultUser used in authentication
         */
        String getDefaultPassword(String sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>DEFAULTPASSWORD</code> MBeanAttribute value. 
         * Password corresponding to DefaultUser used in authentication
         */
        void setDefaultPassword(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns DEFAULTPASSWORD attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDefaultPasswordMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>CONNECTTIMEOUT</code> MBeanAttribute value. 
         * Connection timeout in seconds. 
         */
        int getConnectTimeout()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>CONNECTTIMEOUT</code> MBeanAttribute value. 
         * Connection timeout in seconds. 
         */
        void setConnectTimeout(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns CONNECTTIMEOUT attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectTimeoutMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>MANAGEMENTNODE</code> MBeanAttribute value. 
         * Management node to connect to domain through. 
         */
        String getManagementNode()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>MANAGEMENTNODE</code> MBeanAttribute value. 
         * @param sFactoryDeafult returned if value is not set. 
         * Management node to connect to domain through. 
         */
        String getManagementNode(String sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>MANAGEMENTNODE</code> MBeanAttribute value. 
         * Management node to connect to domain through. 
         */
        void setManagementNode(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns MANAGEMENTNODE attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getManagementNodeMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Status polling settings for the container's monitoring service, reached through
     * getMonitoring() on the container bean. The container bean has a getter but no setter or
     * create method for MONITORING, so callers always change these values through the sub-bean it
     * returns rather than by replacing it. The two int attributes, STATUSPOLLTIMEOUT and
     * STATUSPOLLINTERVAL, each have a getter, a setter and a metadata accessor. Neither has an
     * overload that takes a fallback value, so callers cannot supply their own default here. The
     * declarations give no unit or allowed range, so check the attribute metadata before assuming
     * seconds or rejecting zero. Every accessor can throw MgmtException.
     */
    public interface IAbstractMonitoringType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>STATUSPOLLTIMEOUT</code> MBeanAttribute value. 
         */
        int getStatusPollTimeout()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>STATUSPOLLTIMEOUT</code> MBeanAttribute value. 
         */
        void setStatusPollTimeout(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns STATUSPOLLTIMEOUT attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStatusPollTimeoutMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>STATUSPOLLINTERVAL</code> MBeanAttribute value. 
         */
        int getStatusPollInterval()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>STATUSPOLLINTERVAL</code> MBeanAttribute value. 
         */
        void setStatusPollInterval(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns STATUSPOLLINTERVAL attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStatusPollIntervalMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Keyed map of component startup entries, returned by getComponents() on the container bean.
     * Each value is an IStartupParams under a String key. The container bean has no setter or
     * create method for COMPONENTS, so components are only added or removed through this map. An
     * entry made by createEntry() is detached and is not stored until addEntry() is called with a
     * key. Setting values on an entry that was never added has no effect on the saved
     * configuration. What addEntry() does with a key that is already present, and what
     * deleteEntry() does with a missing key, is up to the implementation. getEntryMetaData()
     * describes the entry type as a whole, not one key. Every method can throw MgmtException.
     */
    public interface IAbstractComponentsType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {

        /**
         * Returns Map entry with a given key.
         * @param sKey element key to get
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams getEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates MapEntry to be added to ComponentsType.
         * Note the MgmtBean is not persistent and will not be added to collection unless addEntry is called
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams createEntry()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Adds an entry into ComponentsType.
         * @param	sKey element key to add
         * @param	newEntry element to add
         */
        void addEntry(String sKey, com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams newEntry)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Deletes entry in ComponentsType.
         * @param sKey key of map entry to be deleted
         */
        void deleteEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns map entry attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Metrics collection timing for the container, in seconds. REFRESHINTERVAL controls how often
     * the metrics list is refreshed, and COLLECTIONINTERVAL controls how often metrics are
     * collected. For example, with a collection interval of 30 and a refresh interval of 300,
     * values are collected ten times for each refresh of the list. The container bean offers
     * getMetrics(), setMetrics() and createMetrics(), so this sub-bean can be replaced as a whole.
     * A new one from createMetrics() takes effect on the container only once it is passed to
     * setMetrics(). Both intervals are plain ints with no fallback overload. Every accessor can
     * throw MgmtException.
     */
    public interface IAbstractMetricsCollectionType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>REFRESHINTERVAL</code> MBeanAttribute value. 
         * interval in seconds when the metrics list is refreshed
         */
        int getRefreshInterval()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>REFRESHINTERVAL</code> MBeanAttribute value. 
         * interval in seconds when the metrics list is refreshed
         */
        void setRefreshInterval(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns REFRESHINTERVAL attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getRefreshIntervalMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>COLLECTIONINTERVAL</code> MBeanAttribute value. 
         * interval in seconds when the metrics are collected
         */
        int getCollectionInterval()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>COLLECTIONINTERVAL</code> MBeanAttribute value. 
         * interval in seconds when the metrics are collected
         */
        void setCollectionInterval(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns COLLECTIONINTERVAL attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCollectionIntervalMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Cache service settings for the container, reached only through getCache(). The container
     * bean has no setter or create method for CACHE, so changes are made on the returned sub-bean.
     * MAXIMUMDATAMEMORY is an int in megabytes and counts data only, not structures such as hash
     * tables. Data beyond that limit is written to disk. PERSISTENTBLOBCACHESIZE is a long and is
     * the only numeric attribute here with a fallback overload, getPersistentBlobCacheSize(long).
     * That value is returned when the attribute is not set. CACHEDIRECTORY is the configured base
     * directory, and a unique instance identifier is appended to it when the container is
     * instantiated. The stored value is therefore not the exact path that is used at run time.
     * PASSWORD also has a fallback overload taking a String. Every accessor can throw
     * MgmtException.
     */
    public interface IAbstractCacheType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>PASSWORD</code> MBeanAttribute value. 
         * Password for the container 
         */
        String getPassword()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>PASSWORD</code> MBeanAttribute value. 
         * @param sFactoryDeafult returned if value is not set. 
         * Password for the container 
         */
        String getPassword(String sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>PASSWORD</code> MBeanAttribute value. 
         * Password for the container 
         */
        void setPassword(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns PASSWORD attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getPasswordMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>CACHEDIRECTORY</code> MBeanAttribute value. 
         * Host directory for cache files on the file system. 
         * During Container instantiation, an instance of XAM appends unique 
         * instance identifier to the value. 
         */
        String getCacheDirectory()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>CACHEDIRECTORY</code> MBeanAttribute value. 
         * Host directory for cache files on the file system. 
         * During Container instantiation, an instance of XAM appends unique 
         * instance identifier to the value. 
         */
        void setCacheDirectory(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns CACHEDIRECTORY attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCacheDirectoryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>PERSISTENTBLOBCACHESIZE</code> MBeanAttribute value. 
         * Maximum size of on disk padding for persistent blob cache. 
         * Amount of padding beyond required size for persistent blobs. 
         */
        long getPersistentBlobCacheSize()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>PERSISTENTBLOBCACHESIZE</code> MBeanAttribute value. 
         * @param sFactoryDeafult returned if value is not set. 
         * Maximum size of on disk padding for persistent blob cache. 
         * Amount of padding beyond required size for persistent blobs. 
         */
        long getPersistentBlobCacheSize(long sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>PERSISTENTBLOBCACHESIZE</code> MBeanAttribute value. 
         * Maximum size of on disk padding for persistent blob cache. 
         * Amount of padding beyond required size for persistent blobs. 
         */
        void setPersistentBlobCacheSize(long newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns PERSISTENTBLOBCACHESIZE attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>MAXIMUMDATAMEMORY</code> MBeanAttribute value. 
         * Maximum amount of memory (in Mb) used 
         * for data. It does not include memory used for structure, like hash 
         * tables. Any data exceeding this limit is written to the disk. 
         */
        int getMaximumDataMemory()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>MAXIMUMDATAMEMORY</code> MBeanAttribute value. 
         * Maximum amount of memory (in Mb) used 
         * for data. It does not include memory used for structure, like hash 
         * tables. Any data exceeding this limit is written to the disk. 
         */
        void setMaximumDataMemory(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns MAXIMUMDATAMEMORY attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaximumDataMemoryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * A set of simple name-value pairs that Container 
     * implementations may use in order to configure some featured.
     */
    public interface IAbstractDeploymentParametersSet
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {

        /**
         * Returns Map entry with a given key.
         * @param sKey element key to get
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType getEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates MapEntry to be added to DeploymentParametersSet.
         * Note the MgmtBean is not persistent and will not be added to collection unless addEntry is called
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType createEntry()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Adds an entry into DeploymentParametersSet.
         * @param	sKey element key to add
         * @param	newEntry element to add
         */
        void addEntry(String sKey, com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType newEntry)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Deletes entry in DeploymentParametersSet.
         * @param sKey key of map entry to be deleted
         */
        void deleteEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns map entry attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Libraries to be loaded for native components.  
     * Needs to be specified only for isolated deployments.
     */
    public interface IAbstractLibrariesType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {

        /**
         * Returns Map entry with a given key.
         * @param sKey element key to get
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams getEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Creates MapEntry to be added to LibrariesType.
         * Note the MgmtBean is not persistent and will not be added to collection unless addEntry is called
         */
        com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams createEntry()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Adds an entry into LibrariesType.
         * @param	sKey element key to add
         * @param	newEntry element to add
         */
        void addEntry(String sKey, com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams newEntry)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Deletes entry in LibrariesType.
         * @param sKey key of map entry to be deleted
         */
        void deleteEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns map entry attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * One extension entry held in the extensions map, keyed by a String in
     * IAbstractExtensionsType. EXTENSIONACTIVE controls whether the extension is activated.
     * EXTENSIONCONFIGREF refers to a separate configuration bean that holds the extension's
     * properties, and it is passed as an IMgmtBeanBase reference rather than an embedded value. An
     * entry from the map's createEntry() is not stored until addEntry() is called. Changing these
     * attributes on an entry that was never added does not change the container's extension list.
     * Every accessor can throw MgmtException.
     */
    public interface IAbstractExtensionType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>EXTENSIONACTIVE</code> MBeanAttribute value. 
         * whether the extension should be activated 
         */
        boolean getExtensionActive()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>EXTENSIONACTIVE</code> MBeanAttribute value. 
         * whether the extension should be activated 
         */
        void setExtensionActive(boolean newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns EXTENSIONACTIVE attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionActiveMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns <code>EXTENSIONCONFIGREF</code> MBeanAttribute value. 
         * Reference to appropriate configuration with
         * extension properties specified. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getExtensionConfigRef()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>EXTENSIONCONFIGREF</code> MBeanAttribute value. 
         * Reference to appropriate configuration with
         * extension properties specified. 
         */
        void setExtensionConfigRef(com.bradetec.ma.mgmtapi.config.IMgmtBeanBase newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns EXTENSIONCONFIGREF attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionConfigRefMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * contains deployment parameters configuration details
     */
    public interface IAbstractDeploymentParameterType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns <code>VALUE</code> MBeanAttribute value. 
         * Value of a parameter. Cannot be empty. 
         */
        String getValue()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets <code>VALUE</code> MBeanAttribute value. 
         * Value of a parameter. Cannot be empty. 
         */
        void setValue(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns VALUE attribute meta data. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getValueMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Parameters used by container's fault tolerance service.
     */
    public interface IAbstractFaultToleranceType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {

        /**
         * Returns the fault tolerance peer reference.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getFaultTolerancePeerRef()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns the fault tolerance peer reference.
         * @param sFactoryDeafult returned if value is not set. 
         */
        com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getFaultTolerancePeerRef(com.bradetec.ma.mgmtapi.config.IMgmtBeanBase sFactoryDeafult)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets the fault tolerance peer reference.
         */
        void setFaultTolerancePeerRef(com.bradetec.ma.mgmtapi.config.IMgmtBeanBase newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns fault tolerance peer reference attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns the fault tolerance role.
         */
        String getFaultToleranceRole()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets the fault tolerance role.
         */
        void setFaultToleranceRole(String newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns fault tolerance role attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultToleranceRoleMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns the fault detection timeout.
         */
        int getFaultDetectionTimeout()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets the fault detection timeout.
         */
        void setFaultDetectionTimeout(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns fault detection timeout attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns the fault detection interval.
         */
        int getFaultDetectionInterval()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets the fault detection interval.
         */
        void setFaultDetectionInterval(int newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns fault detection interval attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultDetectionIntervalMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns whether the container starts active.
         */
        boolean getStartActive()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Sets whether the container starts active.
         */
        void setStartActive(boolean newVal)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns start active attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStartActiveMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }

    /**
     * Set of system properties to be set on Container JVM startup.
     */
    public interface IAbstractSystemPropertiesType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {

        /**
         * Returns Map entry with a given key.
         * @param sKey element key to get
         */
        String getEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Adds an entry into SystemPropertiesType.
         * @param	sKey element key to add
         * @param	newEntry element to add
         */
        void addEntry(String sKey, String newEntry)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Deletes entry in SystemPropertiesType.
         * @param sKey key of map entry to be deleted
         */
        void deleteEntry(String sKey)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
        /**
         * Returns map entry attribute meta data.
         */
        com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()
            throws com.bradetec.ma.mgmtapi.config.MgmtException
            ;
    }
    /**
     * Connection to the central management broker. 
     */
    public interface IAbstractCentralConnectionType
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {
    }

    /**
     * Map of the metrics enabled at startup. 
     */
    public interface IAbstractEnabledMetricsType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {
    }

    /**
     * Map of the alerts enabled at startup. 
     */
    public interface IAbstractEnabledAlertsType
        extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
    {
    }

    /**
     * Thresholds of an enabled alert. 
     */
    public interface IAbstractEnabledAlertParams
        extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
    {
    }
}
