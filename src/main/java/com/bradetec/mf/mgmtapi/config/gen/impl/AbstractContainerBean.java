/*
 * Exposes a container's configuration as typed Java accessors over a string-keyed attribute store
 * inherited from MgmtBeanBase. Scalar getters and setters pass a fixed key string to the inherited
 * typed helpers for integer, long, string, boolean and reference values. For some keys, an
 * overload takes a default that is returned when the lookup throws AttributeNotFoundException.
 * Nested settings are reached through static inner classes: single records extend MgmtSubBeanBase,
 * keyed collections extend MgmtMapBase, and each is built from a parent, a name and a create flag.
 * Get methods wrap a child with create set to false, create methods pass true, and set methods
 * store a child under its key through the inherited setAttribute.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.constants.IContainerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;

/**
 * The class is abstract, so it is never instantiated directly. Every accessor names its attribute
 * with a literal key, and the getter, setter and metadata method for one attribute must all use
 * the same string. A key that differs in any of them would read, write or describe a different
 * attribute.
 */
public abstract class AbstractContainerBean extends MgmtBeanBase implements IContainerConstants, IContainerBean
{
    /**
    * Constructor
    * @param factory, factory that created this object
    */
    public AbstractContainerBean(MgmtBeanFactory factory)
    {
        // The factory goes straight to MgmtBeanBase, which owns the attribute store that all the
        // accessors below read and write. This class keeps no fields of its own.
        super(factory);
    }

    /* *************************************************************************
     * Bean's attributes
     * *************************************************************************
     */

    public int getMaxThreads() throws MgmtException
    {
        // The int comes from the inherited integer helper. Unlike TRACE_MASK, MAX_THREADS has no
        // overload that takes a default, so a caller gets whatever the helper does when the key is
        // absent.
        return getIntegerAttribute("MAX_THREADS");
    }

    /**
     * The value goes to the store unchanged. Nothing here compares it with MIN_THREADS or checks
     * its sign, so any such range rule has to be enforced elsewhere.
     */
    public void setMaxThreads(int value) throws MgmtException
    {
        setIntegerAttribute("MAX_THREADS", value);
    }

    /**
     * The metadata lookup uses the same key as the getter and setter. That shared key is what ties
     * the description to the value it describes.
     */
    public IMgmtAttributeMetaData getMaxThreadsMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_THREADS");
    }

    public String getJvmHome() throws MgmtException
    {
        return getStringAttribute("JVM_HOME");
    }

    /**
     * This overload catches only AttributeNotFoundException. Any other failure from the helper
     * still reaches the caller. For example, if JVM_HOME is absent, getJvmHome("/usr/java")
     * returns "/usr/java"; if it is present, the stored string is returned and the argument is
     * ignored.
     */
    public String getJvmHome(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("JVM_HOME");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    /**
     * A null or empty value is passed on as given; this method adds no validation.
     */
    public void setJvmHome(String value) throws MgmtException
    {
        setStringAttribute("JVM_HOME", value);
    }

    public IMgmtAttributeMetaData getJvmHomeMetaData() throws MgmtException
    {
        return getAttributeMetaData("JVM_HOME");
    }

    public String getWorkingDirectory() throws MgmtException
    {
        return getStringAttribute("WORKING_DIRECTORY");
    }

    /**
     * This follows the same fallback rule as getJvmHome(String). Only the missing-attribute
     * exception is turned into the caller's default.
     */
    public String getWorkingDirectory(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("WORKING_DIRECTORY");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setWorkingDirectory(String value) throws MgmtException
    {
        setStringAttribute("WORKING_DIRECTORY", value);
    }

    public IMgmtAttributeMetaData getWorkingDirectoryMetaData() throws MgmtException
    {
        return getAttributeMetaData("WORKING_DIRECTORY");
    }

    public IMonitoringType getMonitoring() throws MgmtException
    {
        // Each call builds a new ContainerBean.MonitoringType wrapper around this bean, with
        // create set to false. Two calls therefore return two distinct objects for the same
        // MONITORING attribute. There is no set or create method for this key in this class.
        return new ContainerBean.MonitoringType( this, "MONITORING", false);
    }

    public IMgmtAttributeMetaData getMonitoringMetaData() throws MgmtException
    {
        return getAttributeMetaData("MONITORING");
    }

    public ICacheType getCache() throws MgmtException
    {
        // A new CACHE wrapper is built with create set to false on every call. Like MONITORING,
        // this attribute is only read through a wrapper here and has no set or create method.
        return new ContainerBean.CacheType( this, "CACHE", false);
    }

    public IMgmtAttributeMetaData getCacheMetaData() throws MgmtException
    {
        return getAttributeMetaData("CACHE");
    }

    public IComponentsType getComponents() throws MgmtException
    {
        // The wrapper returned here is a keyed collection, since AbstractComponentsType extends
        // MgmtMapBase. Its entries are startup-parameter records looked up by name.
        return new ContainerBean.ComponentsType( this, "COMPONENTS", false);
    }

    public IMgmtAttributeMetaData getComponentsMetaData() throws MgmtException
    {
        return getAttributeMetaData("COMPONENTS");
    }

    public boolean getCommandLine() throws MgmtException
    {
        // The boolean comes from the inherited boolean helper. There is no default-taking overload
        // for COMMAND_LINE.
        return getBooleanAttribute("COMMAND_LINE");
    }

    public void setCommandLine(boolean value) throws MgmtException
    {
        setBooleanAttribute("COMMAND_LINE", value);
    }

    public IMgmtAttributeMetaData getCommandLineMetaData() throws MgmtException
    {
        return getAttributeMetaData("COMMAND_LINE");
    }

    public String getArchiveSearchPath() throws MgmtException
    {
        // ARCHIVE_SEARCH_PATH is returned as one string; this class does not split it into parts.
        return getStringAttribute("ARCHIVE_SEARCH_PATH");
    }

    public void setArchiveSearchPath(String value) throws MgmtException
    {
        setStringAttribute("ARCHIVE_SEARCH_PATH", value);
    }

    public IMgmtAttributeMetaData getArchiveSearchPathMetaData() throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_SEARCH_PATH");
    }

    public int getTraceMask() throws MgmtException
    {
        return getIntegerAttribute("TRACE_MASK");
    }

    /**
     * This is the int form of the default pattern. For example, getTraceMask(0) returns 0 when
     * TRACE_MASK is missing, and returns the stored mask otherwise. The same key also appears on
     * AbstractStartupParams, where it is read from that entry's own store rather than from this
     * bean.
     */
    public int getTraceMask(int defValue) throws MgmtException
    {
        try{
            return getIntegerAttribute("TRACE_MASK");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setTraceMask(int value) throws MgmtException
    {
        setIntegerAttribute("TRACE_MASK", value);
    }

    public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException
    {
        return getAttributeMetaData("TRACE_MASK");
    }

    public String getArchiveName() throws MgmtException
    {
        // ARCHIVE_NAME is read with no default overload, unlike CLASSPATH or JVM_HOME.
        return getStringAttribute("ARCHIVE_NAME");
    }

    public void setArchiveName(String value) throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
    }

    public String getActionalSdkArchiveName() throws MgmtException
    {
        // This key and ACTIONAL_PLUGMAKER_ARCHIVE_NAME below are separate string attributes with
        // separate setters. Neither is derived from ARCHIVE_NAME.
        return getStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    public void setActionalSdkArchiveName(String value) throws MgmtException
    {
        setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalSdkArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    public String getActionalPlugmakerArchiveName() throws MgmtException
    {
        return getStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    public void setActionalPlugmakerArchiveName(String value) throws MgmtException
    {
        setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalPlugmakerArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    public String getClasspath() throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
    }

    /**
     * This method falls back to defValue only when CLASSPATH is missing. A stored empty string is
     * returned as it is, not replaced.
     */
    public String getClasspath(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("CLASSPATH");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setClasspath(String value) throws MgmtException
    {
        setStringAttribute("CLASSPATH", value);
    }

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
    }

    public IMetricsCollectionType getMetrics() throws MgmtException
    {
        // The get form passes create set to false, so it addresses the METRICS child that the
        // store already holds. In contrast, createMetrics passes true.
        return new ContainerBean.MetricsCollectionType( this, "METRICS", false);
    }

    public void setMetrics( IMetricsCollectionType newMetrics) throws MgmtException
    {
        // A wrapper, such as one from createMetrics, is attached under METRICS through the
        // inherited setAttribute, which replaces whatever the key held from this class's point of
        // view.
        super.setAttribute("METRICS", newMetrics);
    }

    public IMetricsCollectionType createMetrics() throws MgmtException
    {
        // Passing create set to true is the only difference from getMetrics. A new record built
        // this way can be filled through its setters and then given to setMetrics.
        return new ContainerBean.MetricsCollectionType( this, "METRICS", true);
    }

    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
    {
        return getAttributeMetaData("METRICS");
    }

    public String getContainerNativeLibraryPath() throws MgmtException
    {
        // This native library path is a single container-level string. The per-component
        // NATIVE_LIBRARIES collection lives in AbstractStartupParams.
        return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    public String getContainerNativeLibraryPath(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setContainerNativeLibraryPath(String value) throws MgmtException
    {
        setStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH", value);
    }

    public IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    public ISystemPropertiesType getSystemProperties() throws MgmtException
    {
        // The wrapper is a string-valued map, so its entries are read as plain strings rather than
        // sub-beans.
        return new ContainerBean.SystemPropertiesType( this, "SYSTEM_PROPERTIES", false);
    }

    public void setSystemProperties( ISystemPropertiesType newSystemProperties) throws MgmtException
    {
        // The whole SYSTEM_PROPERTIES map is stored at once. Individual entries are changed
        // through the map's addEntry and deleteEntry methods instead.
        super.setAttribute("SYSTEM_PROPERTIES", newSystemProperties);
    }

    public ISystemPropertiesType createSystemProperties() throws MgmtException
    {
        // The create flag is true here, so a new map can be built and then stored with
        // setSystemProperties.
        return new ContainerBean.SystemPropertiesType( this, "SYSTEM_PROPERTIES", true);
    }

    public IMgmtAttributeMetaData getSystemPropertiesMetaData() throws MgmtException
    {
        return getAttributeMetaData("SYSTEM_PROPERTIES");
    }

    public IEnabledMetricsType getEnabledMetrics() throws MgmtException
    {
        // This ENABLED_METRICS wrapper has this container as its parent. AbstractStartupParams has
        // its own ENABLED_METRICS with the startup entry as its parent, so the two collections are
        // separate.
        return new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", false);
    }

    public void setEnabledMetrics( IEnabledMetricsType newEnabledMetrics) throws MgmtException
    {
        super.setAttribute("ENABLED_METRICS", newEnabledMetrics);
    }

    public IEnabledMetricsType createEnabledMetrics() throws MgmtException
    {
        // This follows the same create-then-set pattern as the other collection attributes: the
        // create flag is true, and the result is attached through setEnabledMetrics.
        return new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", true);
    }

    public IMgmtAttributeMetaData getEnabledMetricsMetaData() throws MgmtException
    {
        return getAttributeMetaData("ENABLED_METRICS");
    }

    public IEnabledAlertsType getEnabledAlerts() throws MgmtException
    {
        // The wrapper's entries are EnabledAlertParams records holding threshold strings. Each
        // startup entry has its own ENABLED_ALERTS, separate from this one.
        return new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", false);
    }

    public void setEnabledAlerts( IEnabledAlertsType newEnabledAlerts) throws MgmtException
    {
        // The wrapper replaces the container-level ENABLED_ALERTS collection as a whole.
        super.setAttribute("ENABLED_ALERTS", newEnabledAlerts);
    }

    public IEnabledAlertsType createEnabledAlerts() throws MgmtException
    {
        return new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", true);
    }

    public IMgmtAttributeMetaData getEnabledAlertsMetaData() throws MgmtException
    {
        return getAttributeMetaData("ENABLED_ALERTS");
    }

    public IExtensionsType getExtensions() throws MgmtException
    {
        // Each entry of this map is an ExtensionType record, which has an active flag and a
        // configuration reference.
        return new ContainerBean.ExtensionsType( this, "EXTENSIONS", false);
    }

    public void setExtensions( IExtensionsType newExtensions) throws MgmtException
    {
        super.setAttribute("EXTENSIONS", newExtensions);
    }

    public IExtensionsType createExtensions() throws MgmtException
    {
        // The create flag is true, as in the other create methods. The new map is only stored once
        // it is passed to setExtensions.
        return new ContainerBean.ExtensionsType( this, "EXTENSIONS", true);
    }

    public IMgmtAttributeMetaData getExtensionsMetaData() throws MgmtException
    {
        return getAttributeMetaData("EXTENSIONS");
    }

    public String getDomainName() throws MgmtException
    {
        // DOMAIN_NAME is read with no default overload.
        return getStringAttribute("DOMAIN_NAME");
    }

    public void setDomainName(String value) throws MgmtException
    {
        setStringAttribute("DOMAIN_NAME", value);
    }

    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DOMAIN_NAME");
    }

    public long getLogFileSizeThreshold() throws MgmtException
    {
        // The value is a long, read through the long helper, unlike most numeric keys here, which
        // are int.
        return getLongAttribute("LOG_FILE_SIZE_THRESHOLD");
    }

    public void setLogFileSizeThreshold(long value) throws MgmtException
    {
        setLongAttribute("LOG_FILE_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_SIZE_THRESHOLD");
    }

    public long getLogFileRolloverSizeThreshold() throws MgmtException
    {
        // The rollover size threshold is kept as its own long value. Nothing in this class relates
        // it to LOG_FILE_SIZE_THRESHOLD.
        return getLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    public void setLogFileRolloverSizeThreshold(long value) throws MgmtException
    {
        setLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    public int getLogFileRolloverTimeInterval() throws MgmtException
    {
        // The rollover time interval is an int, while the two size thresholds above are longs.
        return getIntegerAttribute("LOG_FILE_ROLLOVER_TIME_INTERVAL");
    }

    public void setLogFileRolloverTimeInterval(int value) throws MgmtException
    {
        setIntegerAttribute("LOG_FILE_ROLLOVER_TIME_INTERVAL", value);
    }

    public IMgmtAttributeMetaData getLogFileRolloverTimeIntervalMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_ROLLOVER_TIME_INTERVAL");
    }

    public String getLogFile() throws MgmtException
    {
        return getStringAttribute("LOG_FILE");
    }

    /**
     * This follows the same fallback as the other string defaults. Only a missing LOG_FILE yields
     * defValue.
     */
    public String getLogFile(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("LOG_FILE");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setLogFile(String value) throws MgmtException
    {
        setStringAttribute("LOG_FILE", value);
    }

    public IMgmtAttributeMetaData getLogFileMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE");
    }

    public boolean getLogToConsole() throws MgmtException
    {
        // LOG_TO_CONSOLE and LOG_TO_FILE are independent booleans, and this class lets both be
        // true or both be false.
        return getBooleanAttribute("LOG_TO_CONSOLE");
    }

    public void setLogToConsole(boolean value) throws MgmtException
    {
        setBooleanAttribute("LOG_TO_CONSOLE", value);
    }

    public IMgmtAttributeMetaData getLogToConsoleMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_TO_CONSOLE");
    }

    public String getJvmArguments() throws MgmtException
    {
        return getStringAttribute("JVM_ARGUMENTS");
    }

    /**
     * The JVM arguments are returned as one string. For example, if the key is absent,
     * getJvmArguments("") returns the empty string passed in.
     */
    public String getJvmArguments(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("JVM_ARGUMENTS");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setJvmArguments(String value) throws MgmtException
    {
        setStringAttribute("JVM_ARGUMENTS", value);
    }

    public IMgmtAttributeMetaData getJvmArgumentsMetaData() throws MgmtException
    {
        return getAttributeMetaData("JVM_ARGUMENTS");
    }

    public String getManagementAuditConfig() throws MgmtException
    {
        return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
    }

    /**
     * This has the same missing-attribute fallback as the other string defaults. Other exceptions
     * still propagate.
     */
    public String getManagementAuditConfig(String defValue) throws MgmtException
    {
        try{
            return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setManagementAuditConfig(String value) throws MgmtException
    {
        setStringAttribute("MANAGEMENT_AUDIT_CONFIG", value);
    }

    public IMgmtAttributeMetaData getManagementAuditConfigMetaData() throws MgmtException
    {
        return getAttributeMetaData("MANAGEMENT_AUDIT_CONFIG");
    }

    public int getDirectoryServicePingInterval() throws MgmtException
    {
        // The ping interval is stored as an int. This class does not check its range.
        return getIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    public void setDirectoryServicePingInterval(int value) throws MgmtException
    {
        setIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL", value);
    }

    public IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    public ICentralConnectionType getCentralConnection() throws MgmtException
    {
        // The central connection record has timeouts, URLs and default credentials. It is reached
        // only through this wrapper, and a new wrapper is built with create set to false on each
        // call.
        return new ContainerBean.CentralConnectionType( this, "CENTRAL_CONNECTION", false);
    }

    public void setCentralConnection( ICentralConnectionType newCentralConnection) throws MgmtException
    {
        // The connection record is replaced as a whole under CENTRAL_CONNECTION.
        super.setAttribute("CENTRAL_CONNECTION", newCentralConnection);
    }

    public ICentralConnectionType createCentralConnection() throws MgmtException
    {
        return new ContainerBean.CentralConnectionType( this, "CENTRAL_CONNECTION", true);
    }

    public IMgmtAttributeMetaData getCentralConnectionMetaData() throws MgmtException
    {
        return getAttributeMetaData("CENTRAL_CONNECTION");
    }

    public IFaultToleranceType getFaultToleranceParameters() throws MgmtException
    {
        // The property name and the key differ in form: the methods say FaultToleranceParameters,
        // and the key is FAULT_TOLERANCE_PARAMETERS. Both must stay in step with the interface and
        // the store respectively.
        return new ContainerBean.FaultToleranceType( this, "FAULT_TOLERANCE_PARAMETERS", false);
    }

    public void setFaultToleranceParameters( IFaultToleranceType newFaultToleranceParameters) throws MgmtException
    {
        super.setAttribute("FAULT_TOLERANCE_PARAMETERS", newFaultToleranceParameters);
    }

    public IFaultToleranceType createFaultToleranceParameters() throws MgmtException
    {
        // The create flag is true, and the result is attached with setFaultToleranceParameters.
        return new ContainerBean.FaultToleranceType( this, "FAULT_TOLERANCE_PARAMETERS", true);
    }

    public IMgmtAttributeMetaData getFaultToleranceParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("FAULT_TOLERANCE_PARAMETERS");
    }

    public int getMinThreads() throws MgmtException
    {
        // MIN_THREADS is stored independently of MAX_THREADS. Nothing here requires the minimum to
        // be less than or equal to the maximum.
        return getIntegerAttribute("MIN_THREADS");
    }

    public void setMinThreads(int value) throws MgmtException
    {
        setIntegerAttribute("MIN_THREADS", value);
    }

    public IMgmtAttributeMetaData getMinThreadsMetaData() throws MgmtException
    {
        return getAttributeMetaData("MIN_THREADS");
    }

    public IConnectionType getConnection() throws MgmtException
    {
        // The wrapper type extends the central-connection accessors with a MANAGEMENT_NODE key.
        // Like MONITORING, CONNECTION has no set or create method in this class.
        return new ContainerBean.ConnectionType( this, "CONNECTION", false);
    }

    public IMgmtAttributeMetaData getConnectionMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONNECTION");
    }

    public boolean getLogToFile() throws MgmtException
    {
        return getBooleanAttribute("LOG_TO_FILE");
    }

    public void setLogToFile(boolean value) throws MgmtException
    {
        setBooleanAttribute("LOG_TO_FILE", value);
    }

    public IMgmtAttributeMetaData getLogToFileMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOG_TO_FILE");
    }

    public String getClassname() throws MgmtException
    {
        // CLASSNAME is read-only here: there is a getter and a metadata method but no setter.
        return getStringAttribute("CLASSNAME");
    }

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
    }

    public String getContainerName() throws MgmtException
    {
        // The container name is a plain string attribute with no default overload.
        return getStringAttribute("CONTAINER_NAME");
    }

    public void setContainerName(String value) throws MgmtException
    {
        setStringAttribute("CONTAINER_NAME", value);
    }

    public IMgmtAttributeMetaData getContainerNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONTAINER_NAME");
    }

    public boolean getEnableCentralizedLogging() throws MgmtException
    {
        return getBooleanAttribute("ENABLE_CENTRALIZED_LOGGING");
    }

    public void setEnableCentralizedLogging(boolean value) throws MgmtException
    {
        setBooleanAttribute("ENABLE_CENTRALIZED_LOGGING", value);
    }

    public IMgmtAttributeMetaData getEnableCentralizedLoggingMetaData() throws MgmtException
    {
        return getAttributeMetaData("ENABLE_CENTRALIZED_LOGGING");
    }

    public boolean getActionalLogInterceptor() throws MgmtException
    {
        return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
    }

    /**
     * This is the boolean default form. For example, getActionalLogInterceptor(false) returns
     * false when the key is missing, and returns the stored flag otherwise.
     */
    public boolean getActionalLogInterceptor(boolean defValue) throws MgmtException
    {
        try{
            return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
        }catch(AttributeNotFoundException e)
        {
            return defValue;
        }
    }

    public void setActionalLogInterceptor(boolean value) throws MgmtException
    {
        setBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR", value);
    }

    public IMgmtAttributeMetaData getActionalLogInterceptorMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_LOG_INTERCEPTOR");
    }

    public boolean getHostsDirectoryService() throws MgmtException
    {
        // HOSTS_DIRECTORY_SERVICE is a flag only. DIRECTORY_SERVICE_PING_INTERVAL is a separate
        // int attribute.
        return getBooleanAttribute("HOSTS_DIRECTORY_SERVICE");
    }

    public void setHostsDirectoryService(boolean value) throws MgmtException
    {
        setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", value);
    }

    public IMgmtAttributeMetaData getHostsDirectoryServiceMetaData() throws MgmtException
    {
        return getAttributeMetaData("HOSTS_DIRECTORY_SERVICE");
    }

    public int getNotificationDispatchQueueSize() throws MgmtException
    {
        // The queue size is an int. Zero or negative values are stored as given.
        return getIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }

    public void setNotificationDispatchQueueSize(int value) throws MgmtException
    {
        setIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE", value);
    }

    public IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }


    /* *************************************************************************
     * abstract inner types
     * *************************************************************************
     */
    
    public static class AbstractMonitoringType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractMonitoringType
	{
		/**
		 * The parent is the owning bean, and name is the key under which this record sits there.
		 * The create flag chooses between wrapping an existing child (false) and building a new
		 * one (true).
		 */
		public AbstractMonitoringType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public int getStatusPollTimeout() throws MgmtException
		{
			// The getter reads from this sub-bean's own store, not from the container's.
			return getIntegerAttribute("STATUS_POLL_TIMEOUT");
		}

		public void setStatusPollTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("STATUS_POLL_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getStatusPollTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("STATUS_POLL_TIMEOUT");
		}

		public int getStatusPollInterval() throws MgmtException
		{
			// The poll interval and the poll timeout are separate ints. This class does not order
			// one against the other.
			return getIntegerAttribute("STATUS_POLL_INTERVAL");
		}

		public void setStatusPollInterval(int value) throws MgmtException
		{
			setIntegerAttribute("STATUS_POLL_INTERVAL", value);
		}

		public IMgmtAttributeMetaData getStatusPollIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("STATUS_POLL_INTERVAL");
		}
	}
	
    /**
     * The cache settings form one record: a password, a directory, a persistent blob size and a
     * data memory limit.
     */
    public static class AbstractCacheType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractCacheType
	{
		public AbstractCacheType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getPassword() throws MgmtException
		{
			return getStringAttribute("PASSWORD");
		}

		/**
		 * This follows the same rule as the container's string defaults: only
		 * AttributeNotFoundException is swapped for defValue.
		 */
		public String getPassword(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("PASSWORD");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setPassword(String value) throws MgmtException
		{
			setStringAttribute("PASSWORD", value);
		}

		public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException
		{
			return getAttributeMetaData("PASSWORD");
		}

		public String getCacheDirectory() throws MgmtException
		{
			return getStringAttribute("CACHE_DIRECTORY");
		}

		public void setCacheDirectory(String value) throws MgmtException
		{
			setStringAttribute("CACHE_DIRECTORY", value);
		}

		public IMgmtAttributeMetaData getCacheDirectoryMetaData() throws MgmtException
		{
			return getAttributeMetaData("CACHE_DIRECTORY");
		}

		public long getPersistentBlobCacheSize() throws MgmtException
		{
			return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
		}

		/**
		 * This is the long form of the default pattern. For example,
		 * getPersistentBlobCacheSize(0L) returns 0 when the key is absent.
		 */
		public long getPersistentBlobCacheSize(long defValue) throws MgmtException
		{
	        try{
	            return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setPersistentBlobCacheSize(long value) throws MgmtException
		{
			setLongAttribute("PERSISTENT_BLOB_CACHE_SIZE", value);
		}

		public IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData() throws MgmtException
		{
			return getAttributeMetaData("PERSISTENT_BLOB_CACHE_SIZE");
		}

		public int getMaximumDataMemory() throws MgmtException
		{
			// MAXIMUM_DATA_MEMORY is read as an int, while PERSISTENT_BLOB_CACHE_SIZE is a long. A
			// caller switching between them must mind the narrower range.
			return getIntegerAttribute("MAXIMUM_DATA_MEMORY");
		}

		public void setMaximumDataMemory(int value) throws MgmtException
		{
			setIntegerAttribute("MAXIMUM_DATA_MEMORY", value);
		}

		public IMgmtAttributeMetaData getMaximumDataMemoryMetaData() throws MgmtException
		{
			return getAttributeMetaData("MAXIMUM_DATA_MEMORY");
		}
	}
	
    /**
     * This is a keyed collection of StartupParams records. Lookups, additions and deletions all go
     * through the MgmtMapBase methods with the entry name as the key.
     */
    public static class AbstractComponentsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractComponentsType
	{
		public AbstractComponentsType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public IStartupParams getEntry( String name) throws MgmtException
		{
			// A wrapper is built for the named entry with create set to false. Each call yields a
			// new object, even for the same name.
			return new ContainerBean.StartupParams( this, name, false);
		}

		public IStartupParams createEntry() throws MgmtException
		{
			// Every new entry is built under the placeholder name "entry". The caller then gives
			// it its real name through addEntry.
			return new ContainerBean.StartupParams( this, "entry", true);
		}

		public void addEntry( String name, IStartupParams toAdd) throws MgmtException
		{
			// The name given here, not the placeholder used by createEntry, becomes the entry's
			// key in the map.
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			// The entry is removed by the same key that was given to addEntry.
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			// The metadata is looked up under "entry" rather than a specific name, so one
			// description covers all entries of this map.
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * This record holds the metrics settings: a refresh interval, a collection interval and a flag
     * for repeating alert notifications.
     */
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractMetricsCollectionType
	{
		public AbstractMetricsCollectionType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public int getRefreshInterval() throws MgmtException
		{
			// The refresh and collection intervals are separate int keys. This class does not
			// relate them.
			return getIntegerAttribute("REFRESH_INTERVAL");
		}

		public void setRefreshInterval(int value) throws MgmtException
		{
			setIntegerAttribute("REFRESH_INTERVAL", value);
		}

		public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("REFRESH_INTERVAL");
		}

		public boolean getRepeatAlertNotifications() throws MgmtException
		{
			// REPEAT_ALERT_NOTIFICATIONS is stored here in the metrics record, not in the alert
			// maps.
			return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
		}

		public void setRepeatAlertNotifications(boolean value) throws MgmtException
		{
			setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
		}

		public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException
		{
			return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
		}

		public int getCollectionInterval() throws MgmtException
		{
			return getIntegerAttribute("COLLECTION_INTERVAL");
		}

		public void setCollectionInterval(int value) throws MgmtException
		{
			setIntegerAttribute("COLLECTION_INTERVAL", value);
		}

		public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("COLLECTION_INTERVAL");
		}
	}
	
    /**
     * This is a map whose values are plain strings, so it has no createEntry: values are added
     * directly as strings.
     */
    public static class AbstractSystemPropertiesType extends MgmtMapBase implements IAbstractContainerBean.IAbstractSystemPropertiesType
	{
		public AbstractSystemPropertiesType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getEntry( String name) throws MgmtException
		{
			// The stored value is cast to String. A value of any other type would raise
			// ClassCastException here instead of returning.
			return (String)super.getAttribute( name);
		}

		public void addEntry( String name, String toAdd) throws MgmtException
		{
			// The name becomes the property's key, and toAdd is stored as its string value.
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * This has the same string-valued shape as AbstractSystemPropertiesType. getEntry casts the
     * stored value to String.
     */
    public static class AbstractEnabledMetricsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractEnabledMetricsType
	{
		public AbstractEnabledMetricsType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getEntry( String name) throws MgmtException
		{
			// A non-String value under this name would fail at the cast.
			return (String)super.getAttribute( name);
		}

		public void addEntry( String name, String toAdd) throws MgmtException
		{
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * This map holds ExtensionType records and follows the same create, add and delete pattern as
     * the components map.
     */
    public static class AbstractExtensionsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractExtensionsType
	{
		public AbstractExtensionsType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public IExtensionType getEntry( String name) throws MgmtException
		{
			// A wrapper is built for an existing named extension, with create set to false.
			return new ContainerBean.ExtensionType( this, name, false);
		}

		public IExtensionType createEntry() throws MgmtException
		{
			// The new record uses the placeholder name "entry" until addEntry stores it under a
			// real key.
			return new ContainerBean.ExtensionType( this, "entry", true);
		}

		public void addEntry( String name, IExtensionType toAdd) throws MgmtException
		{
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	    /**
	     * This record holds connection parameters, and AbstractConnectionType extends it. Any
	     * accessor added here is therefore also available on the CONNECTION wrapper.
	     */
	    public static class AbstractCentralConnectionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractCentralConnectionType
	{
		public AbstractCentralConnectionType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public int getSocketConnectTimeout() throws MgmtException
		{
			// SOCKET_CONNECT_TIMEOUT and CONNECT_TIMEOUT below are distinct keys read
			// independently.
			return getIntegerAttribute("SOCKET_CONNECT_TIMEOUT");
		}

		public void setSocketConnectTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("SOCKET_CONNECT_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getSocketConnectTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("SOCKET_CONNECT_TIMEOUT");
		}

		public boolean getLoadBalancing() throws MgmtException
		{
			// Unlike most keys in this file, LoadBalancing, ConnectionURLs, DefaultPassword and
			// DefaultUser are mixed case. They are passed exactly as written, so their spelling
			// must match in the getter, setter and metadata method.
			return getBooleanAttribute("LoadBalancing");
		}

		public void setLoadBalancing(boolean value) throws MgmtException
		{
			setBooleanAttribute("LoadBalancing", value);
		}

		public IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException
		{
			return getAttributeMetaData("LoadBalancing");
		}

		public int getRequestTimeout() throws MgmtException
		{
			return getIntegerAttribute("REQUEST_TIMEOUT");
		}

		public void setRequestTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("REQUEST_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getRequestTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("REQUEST_TIMEOUT");
		}

		public String getConnectionURLs() throws MgmtException
		{
			// The URLs are returned as one string. No parsing or splitting happens in this class.
			return getStringAttribute("ConnectionURLs");
		}

		public void setConnectionURLs(String value) throws MgmtException
		{
			setStringAttribute("ConnectionURLs", value);
		}

		public IMgmtAttributeMetaData getConnectionURLsMetaData() throws MgmtException
		{
			return getAttributeMetaData("ConnectionURLs");
		}

		public String getDefaultPassword() throws MgmtException
		{
			return getStringAttribute("DefaultPassword");
		}

		/**
		 * This follows the same missing-attribute fallback as elsewhere. A stored value, even an
		 * empty one, is returned unchanged.
		 */
		public String getDefaultPassword(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("DefaultPassword");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setDefaultPassword(String value) throws MgmtException
		{
			setStringAttribute("DefaultPassword", value);
		}

		public IMgmtAttributeMetaData getDefaultPasswordMetaData() throws MgmtException
		{
			return getAttributeMetaData("DefaultPassword");
		}

		public String getDefaultUser() throws MgmtException
		{
			return getStringAttribute("DefaultUser");
		}

		/**
		 * The default is used only when DefaultUser is absent. Other exceptions still reach the
		 * caller.
		 */
		public String getDefaultUser(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("DefaultUser");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setDefaultUser(String value) throws MgmtException
		{
			setStringAttribute("DefaultUser", value);
		}

		public IMgmtAttributeMetaData getDefaultUserMetaData() throws MgmtException
		{
			return getAttributeMetaData("DefaultUser");
		}

		public int getConnectTimeout() throws MgmtException
		{
			return getIntegerAttribute("CONNECT_TIMEOUT");
		}

		public void setConnectTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("CONNECT_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getConnectTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("CONNECT_TIMEOUT");
		}
	}
	
    /**
     * This record holds the fault-tolerance settings: a peer reference, a role, a start-active
     * flag, detection timing, and a separate group of failure-detection connection settings.
     */
    public static class AbstractFaultToleranceType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractFaultToleranceType
	{
		public AbstractFaultToleranceType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public IMgmtBeanBase getFaultTolerancePeerRef() throws MgmtException
		{
			// The peer is a reference attribute and comes back as an IMgmtBeanBase rather than a
			// name string.
			return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
		}

		public IMgmtBeanBase getFaultTolerancePeerRef(IMgmtBeanBase defValue) throws MgmtException
		{
	        // This is the reference form of the default pattern. A missing peer yields defValue,
	        // which may itself be null if the caller passes null.
	        try
	        {
	            return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
	    }
		
		public void setFaultTolerancePeerRef(IMgmtBeanBase value) throws MgmtException
		{
			// The reference is stored through the inherited reference helper rather than as a
			// string.
			setReferenceAttribute("FAULT_TOLERANCE_PEER_REF", value);
		}

		public IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAULT_TOLERANCE_PEER_REF");
		}

		public int getFaultDetectionTimeout() throws MgmtException
		{
			return getIntegerAttribute("FAULT_DETECTION_TIMEOUT");
		}

		public void setFaultDetectionTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("FAULT_DETECTION_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAULT_DETECTION_TIMEOUT");
		}

		public String getFaultToleranceRole() throws MgmtException
		{
			// The role is a free string. This class does not restrict it to a set of values.
			return getStringAttribute("FAULT_TOLERANCE_ROLE");
		}

		public void setFaultToleranceRole(String value) throws MgmtException
		{
			setStringAttribute("FAULT_TOLERANCE_ROLE", value);
		}

		public IMgmtAttributeMetaData getFaultToleranceRoleMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAULT_TOLERANCE_ROLE");
		}

		public boolean getStartActive() throws MgmtException
		{
			return getBooleanAttribute("START_ACTIVE");
		}

		public void setStartActive(boolean value) throws MgmtException
		{
			setBooleanAttribute("START_ACTIVE", value);
		}

		public IMgmtAttributeMetaData getStartActiveMetaData() throws MgmtException
		{
			return getAttributeMetaData("START_ACTIVE");
		}

		public int getFaultDetectionInterval() throws MgmtException
		{
			return getIntegerAttribute("FAULT_DETECTION_INTERVAL");
		}

		public void setFaultDetectionInterval(int value) throws MgmtException
		{
			setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
		}

		public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
		}

		public int getFailureDetectionSocketConnectTimeout() throws MgmtException
		{
			return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
		}

		/**
		 * The failure-detection timeouts are separate from the central connection's timeouts and
		 * have their own defaults. For example, getFailureDetectionSocketConnectTimeout(30)
		 * returns 30 when the key is missing.
		 */
		public int getFailureDetectionSocketConnectTimeout(int defValue) throws MgmtException
		{
	        try{
	            return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setFailureDetectionSocketConnectTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getFailureDetectionSocketConnectTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
		}

		public String getFailureDetectionDefaultUser() throws MgmtException
		{
			return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
		}

		/**
		 * The failure-detection user and password are separate keys from DefaultUser and
		 * DefaultPassword in the central connection.
		 */
		public String getFailureDetectionDefaultUser(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setFailureDetectionDefaultUser(String value) throws MgmtException
		{
			setStringAttribute("FAILURE_DETECTION_DEFAULT_USER", value);
		}

		public IMgmtAttributeMetaData getFailureDetectionDefaultUserMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_USER");
		}

		public String getFailureDetectionConnectionurls() throws MgmtException
		{
			return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
		}

		/**
		 * The key ends in CONNECTIONURLS, unlike ConnectionURLs in the central connection, and the
		 * method name uses Connectionurls. Both are kept as they stand.
		 */
		public String getFailureDetectionConnectionurls(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setFailureDetectionConnectionurls(String value) throws MgmtException
		{
			setStringAttribute("FAILURE_DETECTION_CONNECTIONURLS", value);
		}

		public IMgmtAttributeMetaData getFailureDetectionConnectionurlsMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECTION_CONNECTIONURLS");
		}

		public int getFailureDetectionConnectTimeout() throws MgmtException
		{
			return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
		}

		public int getFailureDetectionConnectTimeout(int defValue) throws MgmtException
		{
	        try{
	            return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setFailureDetectionConnectTimeout(int value) throws MgmtException
		{
			setIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT", value);
		}

		public IMgmtAttributeMetaData getFailureDetectionConnectTimeoutMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECTION_CONNECT_TIMEOUT");
		}

		public String getFailureDetectionDefaultPassword() throws MgmtException
		{
			return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
		}

		public String getFailureDetectionDefaultPassword(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setFailureDetectionDefaultPassword(String value) throws MgmtException
		{
			setStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD", value);
		}

		public IMgmtAttributeMetaData getFailureDetectionDefaultPasswordMetaData() throws MgmtException
		{
			return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_PASSWORD");
		}
	}
	
    /**
     * This record inherits every central-connection accessor from AbstractCentralConnectionType
     * and adds only MANAGEMENT_NODE.
     */
    public static class AbstractConnectionType extends AbstractCentralConnectionType implements IAbstractContainerBean.IAbstractConnectionType
	{
		public AbstractConnectionType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getManagementNode() throws MgmtException
		{
			return getStringAttribute("MANAGEMENT_NODE");
		}

		/**
		 * The default form returns defValue only when MANAGEMENT_NODE is absent.
		 */
		public String getManagementNode(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("MANAGEMENT_NODE");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setManagementNode(String value) throws MgmtException
		{
			setStringAttribute("MANAGEMENT_NODE", value);
		}

		public IMgmtAttributeMetaData getManagementNodeMetaData() throws MgmtException
		{
			return getAttributeMetaData("MANAGEMENT_NODE");
		}
	}
	
    /**
     * This is one entry of the components map. It holds native libraries, an auto-start flag, a
     * trace mask, a configuration reference, deployment parameters, and its own alert and metric
     * maps.
     */
    public static class AbstractStartupParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractStartupParams
	{
		public AbstractStartupParams( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public ILibrariesType getNativeLibraries() throws MgmtException
		{
			// The native libraries are a map of LibraryParams records, with this startup entry as
			// the parent.
			return new ContainerBean.LibrariesType( this, "NATIVE_LIBRARIES", false);
		}

		public void setNativeLibraries( ILibrariesType newNativeLibraries) throws MgmtException
		{
			super.setAttribute("NATIVE_LIBRARIES", newNativeLibraries);
		}

		public ILibrariesType createNativeLibraries() throws MgmtException
		{
			// The create flag is true, and the new map is attached with setNativeLibraries.
			return new ContainerBean.LibrariesType( this, "NATIVE_LIBRARIES", true);
		}

		public IMgmtAttributeMetaData getNativeLibrariesMetaData() throws MgmtException
		{
			return getAttributeMetaData("NATIVE_LIBRARIES");
		}

		public boolean getAutoStart() throws MgmtException
		{
			return getBooleanAttribute("AUTO_START");
		}

		public void setAutoStart(boolean value) throws MgmtException
		{
			setBooleanAttribute("AUTO_START", value);
		}

		public IMgmtAttributeMetaData getAutoStartMetaData() throws MgmtException
		{
			return getAttributeMetaData("AUTO_START");
		}

		public int getTraceMask() throws MgmtException
		{
			// This TRACE_MASK is read from the startup entry's own store, separately from the
			// container-level TRACE_MASK. It has no default overload.
			return getIntegerAttribute("TRACE_MASK");
		}

		public void setTraceMask(int value) throws MgmtException
		{
			setIntegerAttribute("TRACE_MASK", value);
		}

		public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException
		{
			return getAttributeMetaData("TRACE_MASK");
		}

		public IMgmtBeanBase getConfigRef() throws MgmtException
		{
			// The configuration is held as a reference, so it is returned as an IMgmtBeanBase.
			return getReferenceAttribute("CONFIG_REF");
		}

		public void setConfigRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("CONFIG_REF", value);
		}

		public IMgmtAttributeMetaData getConfigRefMetaData() throws MgmtException
		{
			return getAttributeMetaData("CONFIG_REF");
		}

		public IDeploymentParametersSet getDeploymentParameters() throws MgmtException
		{
			// The deployment parameters form a keyed set of DeploymentParameterType records, each
			// holding one VALUE string.
			return new ContainerBean.DeploymentParametersSet( this, "DEPLOYMENT_PARAMETERS", false);
		}

		public void setDeploymentParameters( IDeploymentParametersSet newDeploymentParameters) throws MgmtException
		{
			super.setAttribute("DEPLOYMENT_PARAMETERS", newDeploymentParameters);
		}

		public IDeploymentParametersSet createDeploymentParameters() throws MgmtException
		{
			// A new set is built with create set to true, to be attached through
			// setDeploymentParameters.
			return new ContainerBean.DeploymentParametersSet( this, "DEPLOYMENT_PARAMETERS", true);
		}

		public IMgmtAttributeMetaData getDeploymentParametersMetaData() throws MgmtException
		{
			return getAttributeMetaData("DEPLOYMENT_PARAMETERS");
		}

		public IEnabledAlertsType getEnabledAlerts() throws MgmtException
		{
			// This map belongs to the startup entry, because this entry is passed as the parent.
			// It is distinct from the container's ENABLED_ALERTS.
			return new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", false);
		}

		public void setEnabledAlerts( IEnabledAlertsType newEnabledAlerts) throws MgmtException
		{
			super.setAttribute("ENABLED_ALERTS", newEnabledAlerts);
		}

		public IEnabledAlertsType createEnabledAlerts() throws MgmtException
		{
			return new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", true);
		}

		public IMgmtAttributeMetaData getEnabledAlertsMetaData() throws MgmtException
		{
			return getAttributeMetaData("ENABLED_ALERTS");
		}

		public IEnabledMetricsType getEnabledMetrics() throws MgmtException
		{
			// The same applies to ENABLED_METRICS: this entry is the parent here, not the
			// container.
			return new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", false);
		}

		public void setEnabledMetrics( IEnabledMetricsType newEnabledMetrics) throws MgmtException
		{
			super.setAttribute("ENABLED_METRICS", newEnabledMetrics);
		}

		public IEnabledMetricsType createEnabledMetrics() throws MgmtException
		{
			return new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", true);
		}

		public IMgmtAttributeMetaData getEnabledMetricsMetaData() throws MgmtException
		{
			return getAttributeMetaData("ENABLED_METRICS");
		}
	}
	
    /**
     * This map holds EnabledAlertParams records, each with low and high threshold strings.
     */
    public static class AbstractEnabledAlertsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractEnabledAlertsType
	{
		public AbstractEnabledAlertsType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public IEnabledAlertParams getEntry( String name) throws MgmtException
		{
			return new ContainerBean.EnabledAlertParams( this, name, false);
		}

		public IEnabledAlertParams createEntry() throws MgmtException
		{
			// The new record is named "entry" until addEntry gives it its key.
			return new ContainerBean.EnabledAlertParams( this, "entry", true);
		}

		public void addEntry( String name, IEnabledAlertParams toAdd) throws MgmtException
		{
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * Each alert entry keeps its thresholds as strings, and this class does not parse them.
     * Comparing low and high is left to whatever reads them.
     */
    public static class AbstractEnabledAlertParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractEnabledAlertParams
	{
		public AbstractEnabledAlertParams( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getLowThresholds() throws MgmtException
		{
			return getStringAttribute("LOW_THRESHOLDS");
		}

		/**
		 * Only a missing LOW_THRESHOLDS yields defValue; the stored string is returned otherwise.
		 */
		public String getLowThresholds(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("LOW_THRESHOLDS");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setLowThresholds(String value) throws MgmtException
		{
			setStringAttribute("LOW_THRESHOLDS", value);
		}

		public IMgmtAttributeMetaData getLowThresholdsMetaData() throws MgmtException
		{
			return getAttributeMetaData("LOW_THRESHOLDS");
		}

		public String getHighThresholds() throws MgmtException
		{
			return getStringAttribute("HIGH_THRESHOLDS");
		}

		/**
		 * This follows the same fallback for HIGH_THRESHOLDS. The two thresholds are read
		 * independently.
		 */
		public String getHighThresholds(String defValue) throws MgmtException
		{
	        try{
	            return getStringAttribute("HIGH_THRESHOLDS");
	        }catch(AttributeNotFoundException e)
	        {
	            return defValue;
	        }
		}
		
		public void setHighThresholds(String value) throws MgmtException
		{
			setStringAttribute("HIGH_THRESHOLDS", value);
		}

		public IMgmtAttributeMetaData getHighThresholdsMetaData() throws MgmtException
		{
			return getAttributeMetaData("HIGH_THRESHOLDS");
		}
	}
	
    /**
     * Each extension is a record with an active flag and a reference to its configuration bean.
     */
    public static class AbstractExtensionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractExtensionType
	{
		public AbstractExtensionType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public boolean getExtensionActive() throws MgmtException
		{
			return getBooleanAttribute("EXTENSION_ACTIVE");
		}

		public void setExtensionActive(boolean value) throws MgmtException
		{
			setBooleanAttribute("EXTENSION_ACTIVE", value);
		}

		public IMgmtAttributeMetaData getExtensionActiveMetaData() throws MgmtException
		{
			return getAttributeMetaData("EXTENSION_ACTIVE");
		}

		public IMgmtBeanBase getExtensionConfigRef() throws MgmtException
		{
			// The configuration is returned as a reference, not a name. There is no default
			// overload, unlike the fault-tolerance peer reference.
			return getReferenceAttribute("EXTENSION_CONFIG_REF");
		}

		public void setExtensionConfigRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("EXTENSION_CONFIG_REF", value);
		}

		public IMgmtAttributeMetaData getExtensionConfigRefMetaData() throws MgmtException
		{
			return getAttributeMetaData("EXTENSION_CONFIG_REF");
		}
	}
	
    /**
     * This map of LibraryParams records follows the same get, create, add and delete pattern as
     * the other record maps.
     */
    public static class AbstractLibrariesType extends MgmtMapBase implements IAbstractContainerBean.IAbstractLibrariesType
	{
		public AbstractLibrariesType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public ILibraryParams getEntry( String name) throws MgmtException
		{
			return new ContainerBean.LibraryParams( this, name, false);
		}

		public ILibraryParams createEntry() throws MgmtException
		{
			return new ContainerBean.LibraryParams( this, "entry", true);
		}

		public void addEntry( String name, ILibraryParams toAdd) throws MgmtException
		{
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * The deployment parameters are held in a MgmtMapBase despite the Set in the class name, so
     * entries are addressed by name.
     */
    public static class AbstractDeploymentParametersSet extends MgmtMapBase implements IAbstractContainerBean.IAbstractDeploymentParametersSet
	{
		public AbstractDeploymentParametersSet( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		/**
		 * A wrapper is built for the named parameter with create set to false.
		 */
		public IDeploymentParameterType getEntry( String name) throws MgmtException
		{
			return new ContainerBean.DeploymentParameterType( this, name, false);
		}

		public IDeploymentParameterType createEntry() throws MgmtException
		{
			return new ContainerBean.DeploymentParameterType( this, "entry", true);
		}

		public void addEntry( String name, IDeploymentParameterType toAdd) throws MgmtException
		{
			super.add( name, toAdd);
		}

		public void deleteEntry( String key) throws MgmtException
		{
			super.delete( key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			return getAttributeMetaData("entry");
		}
	}
	
    /**
     * Each library entry holds a single NATIVE_LIBRARY_PATH string.
     */
    public static class AbstractLibraryParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractLibraryParams
	{
		public AbstractLibraryParams( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getNativeLibraryPath() throws MgmtException
		{
			return getStringAttribute("NATIVE_LIBRARY_PATH");
		}

		public void setNativeLibraryPath(String value) throws MgmtException
		{
			setStringAttribute("NATIVE_LIBRARY_PATH", value);
		}

		public IMgmtAttributeMetaData getNativeLibraryPathMetaData() throws MgmtException
		{
			return getAttributeMetaData("NATIVE_LIBRARY_PATH");
		}
	}
	
    /**
     * Each deployment parameter holds one string under VALUE. Its name is the key it was added
     * under in the enclosing set.
     */
    public static class AbstractDeploymentParameterType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractDeploymentParameterType
	{
		public AbstractDeploymentParameterType( IMgmtBase parent, String name, boolean create) throws MgmtException
		{
			super( parent, name, create);
		}

		public String getValue() throws MgmtException
		{
			// VALUE has no default overload, so a missing value is handled by the inherited helper
			// rather than here.
			return getStringAttribute("VALUE");
		}

		public void setValue(String value) throws MgmtException
		{
			setStringAttribute("VALUE", value);
		}

		public IMgmtAttributeMetaData getValueMetaData() throws MgmtException
		{
			return getAttributeMetaData("VALUE");
		}
	}
	
}
