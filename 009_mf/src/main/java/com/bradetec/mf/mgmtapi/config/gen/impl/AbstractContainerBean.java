/*
 * Gives typed read, write and metadata access to a container's management configuration on top of
 * the generic attribute store of MgmtBeanBase. Each property maps to one fixed attribute key
 * string, and every accessor hands that key to a matching base method such as getStringAttribute,
 * setIntegerAttribute or getAttributeMetaData. Structured settings are exposed as nested wrapper
 * objects, built on each call with their parent bean and their key as namespace. Map-like settings
 * extend MgmtMapBase and address their entries by a caller-supplied index. For some attributes an
 * overload with a default value turns a missing attribute into that value instead of an exception.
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
 * Abstract, so it is only ever used through a subclass. No field is declared here: all state lives
 * behind the MgmtBeanBase attribute methods, and each accessor is a one-line call to them with a
 * key literal that must match the stored attribute name exactly.
 */
public abstract class AbstractContainerBean extends MgmtBeanBase
    implements IContainerConstants, IContainerBean
{
    /**
     * The factory is passed straight to MgmtBeanBase; nothing else is set up here, so the bean is
     * usable as soon as the base constructor returns.
     */
    public AbstractContainerBean ( MgmtBeanFactory factory )
    {
        super ( factory );
    }

    /**
     * The plain getter adds no handling of its own. A missing JVM_HOME surfaces as whatever
     * exception getStringAttribute throws, which can be AttributeNotFoundException, since the
     * overload below catches that type.
     */
    public String getJvmHome () throws MgmtException
    {
        return getStringAttribute ( "JVM_HOME" );
    }

    /**
     * Only AttributeNotFoundException is caught, so any other MgmtException from the store still
     * reaches the caller. Example: with no JVM_HOME stored, getJvmHome("/opt/jvm") returns
     * "/opt/jvm"; with JVM_HOME stored as "/usr/java", it returns "/usr/java" and ignores the
     * argument.
     */
    public String getJvmHome ( String defaultValue ) throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "JVM_HOME" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Writes go through setStringAttribute under the same key the getters read, so renaming the
     * literal in one place but not the other would split reads from writes.
     */
    public void setJvmHome ( String value ) throws MgmtException
    {
        setStringAttribute ( "JVM_HOME", value );
    }

    /**
     * Metadata is looked up by the same key string as the value, so every *MetaData method is tied
     * to its getter by that literal alone.
     */
    public IMgmtAttributeMetaData getJvmHomeMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "JVM_HOME" );
    }

    /**
     * The value comes back as a primitive int, so there is no null case: an absent attribute can
     * only show up as an exception from getIntegerAttribute. No default-value overload exists for
     * this key.
     */
    public int getMaxThreads () throws MgmtException
    {
        return getIntegerAttribute ( "MAX_THREADS" );
    }

    public void setMaxThreads ( int value ) throws MgmtException
    {
        setIntegerAttribute ( "MAX_THREADS", value );
    }

    public IMgmtAttributeMetaData getMaxThreadsMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "MAX_THREADS" );
    }

    /**
     * A new wrapper is built on every call, so two calls return two distinct objects over the same
     * MONITORING namespace. The false flag is what separates this from a create call. No setter or
     * create method exists for this attribute.
     */
    public IMonitoringType getMonitoring () throws MgmtException
    {
        return new ContainerBean.MonitoringType ( this, "MONITORING", false );
    }

    /**
     * Returns the metadata of the MONITORING attribute as a whole, not of the fields inside the
     * sub-bean; those have their own metadata methods on the wrapper type.
     */
    public IMgmtAttributeMetaData getMonitoringMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "MONITORING" );
    }

    public String getWorkingDirectory () throws MgmtException
    {
        return getStringAttribute ( "WORKING_DIRECTORY" );
    }

    public String getWorkingDirectory ( String defaultValue )
        throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "WORKING_DIRECTORY" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setWorkingDirectory ( String value ) throws MgmtException
    {
        setStringAttribute ( "WORKING_DIRECTORY", value );
    }

    public IMgmtAttributeMetaData getWorkingDirectoryMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "WORKING_DIRECTORY" );
    }

    /**
     * Like getMonitoring, this builds a fresh wrapper each time with the false flag, and the
     * container offers no setter or create method for CACHE.
     */
    public ICacheType getCache () throws MgmtException
    {
        return new ContainerBean.CacheType ( this, "CACHE", false );
    }

    public IMgmtAttributeMetaData getCacheMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "CACHE" );
    }

    /**
     * COMPONENTS is a map-like sub-bean whose entries are reached by index through the returned
     * wrapper. This getter is the only way to reach it, since no setter or create method exists
     * for it.
     */
    public IComponentsType getComponents () throws MgmtException
    {
        return new ContainerBean.ComponentsType ( this, "COMPONENTS", false );
    }

    public IMgmtAttributeMetaData getComponentsMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "COMPONENTS" );
    }

    /**
     * Boolean properties keep the get prefix rather than is. The result is primitive, so a missing
     * attribute can only appear as an exception.
     */
    public boolean getCommandLine () throws MgmtException
    {
        return getBooleanAttribute ( "COMMAND_LINE" );
    }

    public void setCommandLine ( boolean value ) throws MgmtException
    {
        setBooleanAttribute ( "COMMAND_LINE", value );
    }

    public IMgmtAttributeMetaData getCommandLineMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "COMMAND_LINE" );
    }

    /**
     * Unlike the other path-like strings, this key has no default-value overload, so callers must
     * handle a missing attribute themselves.
     */
    public String getArchiveSearchPath () throws MgmtException
    {
        return getStringAttribute ( "ARCHIVE_SEARCH_PATH" );
    }

    public void setArchiveSearchPath ( String value ) throws MgmtException
    {
        setStringAttribute ( "ARCHIVE_SEARCH_PATH", value );
    }

    public IMgmtAttributeMetaData getArchiveSearchPathMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "ARCHIVE_SEARCH_PATH" );
    }

    public int getTraceMask () throws MgmtException
    {
        return getIntegerAttribute ( "TRACE_MASK" );
    }

    /**
     * The int form of the default pattern. Example: with TRACE_MASK absent, getTraceMask(0)
     * returns 0; with TRACE_MASK stored as 7, it returns 7. Failures other than
     * AttributeNotFoundException still propagate.
     */
    public int getTraceMask ( int defaultValue ) throws MgmtException
    {
        int result;
        try
        {
            result = getIntegerAttribute ( "TRACE_MASK" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setTraceMask ( int value ) throws MgmtException
    {
        setIntegerAttribute ( "TRACE_MASK", value );
    }

    public IMgmtAttributeMetaData getTraceMaskMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "TRACE_MASK" );
    }

    /**
     * Integer key with no default overload, read and written under the same literal as the setter
     * and metadata methods below.
     */
    public int getNotificationDispatchQueueSize () throws MgmtException
    {
        return getIntegerAttribute ( "NOTIFICATION_DISPATCH_QUEUE_SIZE" );
    }

    public void setNotificationDispatchQueueSize ( int value )
        throws MgmtException
    {
        setIntegerAttribute ( "NOTIFICATION_DISPATCH_QUEUE_SIZE", value );
    }

    public IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "NOTIFICATION_DISPATCH_QUEUE_SIZE" );
    }

    /**
     * Plain string accessor with no default overload, unlike CLASSPATH or LOG_FILE.
     */
    public String getArchiveName () throws MgmtException
    {
        return getStringAttribute ( "ARCHIVE_NAME" );
    }

    public void setArchiveName ( String value ) throws MgmtException
    {
        setStringAttribute ( "ARCHIVE_NAME", value );
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "ARCHIVE_NAME" );
    }

    /**
     * Wraps METRICS with the false flag; repeated calls give separate wrapper objects over the
     * same namespace.
     */
    public IMetricsCollectionType getMetrics () throws MgmtException
    {
        return new ContainerBean.MetricsCollectionType ( this, "METRICS", false );
    }

    /**
     * Unlike scalar setters, this stores the whole sub-bean object under METRICS through the base
     * class setAttribute rather than a typed setter.
     */
    public void setMetrics ( IMetricsCollectionType value )
        throws MgmtException
    {
        super.setAttribute ( "METRICS", value );
    }

    /**
     * Differs from getMetrics only in passing true as the flag; what that flag does is decided
     * inside the sub-bean base constructor, not here.
     */
    public IMetricsCollectionType createMetrics () throws MgmtException
    {
        return new ContainerBean.MetricsCollectionType ( this, "METRICS", true );
    }

    public IMgmtAttributeMetaData getMetricsMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "METRICS" );
    }

    public String getClasspath () throws MgmtException
    {
        return getStringAttribute ( "CLASSPATH" );
    }

    /**
     * Same default pattern as getJvmHome: only a missing CLASSPATH yields defaultValue, and a
     * stored value always wins over the argument.
     */
    public String getClasspath ( String defaultValue ) throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "CLASSPATH" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setClasspath ( String value ) throws MgmtException
    {
        setStringAttribute ( "CLASSPATH", value );
    }

    public IMgmtAttributeMetaData getClasspathMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "CLASSPATH" );
    }

    /**
     * String read of CONTAINER_NATIVE_LIBRARY_PATH. This is separate from NATIVE_LIBRARY_PATH,
     * which is read from each library entry further down.
     */
    public String getContainerNativeLibraryPath () throws MgmtException
    {
        return getStringAttribute ( "CONTAINER_NATIVE_LIBRARY_PATH" );
    }

    /**
     * Catches only AttributeNotFoundException, so a caller passing null as the default gets null
     * back when the attribute is absent.
     */
    public String getContainerNativeLibraryPath ( String defaultValue )
        throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "CONTAINER_NATIVE_LIBRARY_PATH" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setContainerNativeLibraryPath ( String value )
        throws MgmtException
    {
        setStringAttribute ( "CONTAINER_NATIVE_LIBRARY_PATH", value );
    }

    public IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "CONTAINER_NATIVE_LIBRARY_PATH" );
    }

    /**
     * SYSTEM_PROPERTIES is a map of string entries; the wrapper is rebuilt on each call with the
     * false flag.
     */
    public ISystemPropertiesType getSystemProperties () throws MgmtException
    {
        return new ContainerBean.SystemPropertiesType ( this, "SYSTEM_PROPERTIES", false );
    }

    /**
     * Stores the supplied map object as a whole under SYSTEM_PROPERTIES through the base class
     * setAttribute.
     */
    public void setSystemProperties ( ISystemPropertiesType value )
        throws MgmtException
    {
        super.setAttribute ( "SYSTEM_PROPERTIES", value );
    }

    /**
     * Same constructor as the getter but with the flag set to true; this is the only difference
     * between the two calls.
     */
    public ISystemPropertiesType createSystemProperties () throws MgmtException
    {
        return new ContainerBean.SystemPropertiesType ( this, "SYSTEM_PROPERTIES", true );
    }

    public IMgmtAttributeMetaData getSystemPropertiesMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "SYSTEM_PROPERTIES" );
    }

    public String getDomainName () throws MgmtException
    {
        return getStringAttribute ( "DOMAIN_NAME" );
    }

    public void setDomainName ( String value ) throws MgmtException
    {
        setStringAttribute ( "DOMAIN_NAME", value );
    }

    public IMgmtAttributeMetaData getDomainNameMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "DOMAIN_NAME" );
    }

    /**
     * Map of extension entries, each entry wrapped on demand; this getter passes false and
     * createExtensions passes true.
     */
    public IExtensionsType getExtensions () throws MgmtException
    {
        return new ContainerBean.ExtensionsType ( this, "EXTENSIONS", false );
    }

    /**
     * Replaces the EXTENSIONS attribute with the given map object through the generic base class
     * setter.
     */
    public void setExtensions ( IExtensionsType value ) throws MgmtException
    {
        super.setAttribute ( "EXTENSIONS", value );
    }

    public IExtensionsType createExtensions () throws MgmtException
    {
        return new ContainerBean.ExtensionsType ( this, "EXTENSIONS", true );
    }

    public IMgmtAttributeMetaData getExtensionsMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "EXTENSIONS" );
    }

    /**
     * Console logging and file logging are two independent boolean keys; nothing in this class
     * ties LOG_TO_CONSOLE to LOG_TO_FILE.
     */
    public boolean getLogToConsole () throws MgmtException
    {
        return getBooleanAttribute ( "LOG_TO_CONSOLE" );
    }

    public void setLogToConsole ( boolean value ) throws MgmtException
    {
        setBooleanAttribute ( "LOG_TO_CONSOLE", value );
    }

    public IMgmtAttributeMetaData getLogToConsoleMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "LOG_TO_CONSOLE" );
    }

    public String getLogFile () throws MgmtException
    {
        return getStringAttribute ( "LOG_FILE" );
    }

    /**
     * Default overload for LOG_FILE; a stored value takes priority and only a missing attribute
     * falls back to the argument.
     */
    public String getLogFile ( String defaultValue ) throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "LOG_FILE" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setLogFile ( String value ) throws MgmtException
    {
        setStringAttribute ( "LOG_FILE", value );
    }

    public IMgmtAttributeMetaData getLogFileMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "LOG_FILE" );
    }

    /**
     * The only long-typed key on the container bean, read through getLongAttribute; no default
     * overload exists for it.
     */
    public long getLogFileSizeThreshold () throws MgmtException
    {
        return getLongAttribute ( "LOG_FILE_SIZE_THRESHOLD" );
    }

    public void setLogFileSizeThreshold ( long value ) throws MgmtException
    {
        setLongAttribute ( "LOG_FILE_SIZE_THRESHOLD", value );
    }

    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "LOG_FILE_SIZE_THRESHOLD" );
    }

    public String getJvmArguments () throws MgmtException
    {
        return getStringAttribute ( "JVM_ARGUMENTS" );
    }

    /**
     * JVM_ARGUMENTS is handled as one string; no splitting or joining happens here.
     */
    public String getJvmArguments ( String defaultValue )
        throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "JVM_ARGUMENTS" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setJvmArguments ( String value ) throws MgmtException
    {
        setStringAttribute ( "JVM_ARGUMENTS", value );
    }

    public IMgmtAttributeMetaData getJvmArgumentsMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "JVM_ARGUMENTS" );
    }

    public String getManagementAuditConfig () throws MgmtException
    {
        return getStringAttribute ( "MANAGEMENT_AUDIT_CONFIG" );
    }

    /**
     * Same fallback rule as the other default overloads: AttributeNotFoundException gives
     * defaultValue, and any other MgmtException propagates.
     */
    public String getManagementAuditConfig ( String defaultValue )
        throws MgmtException
    {
        String result;
        try
        {
            result = getStringAttribute ( "MANAGEMENT_AUDIT_CONFIG" );
        }
        catch ( AttributeNotFoundException ex )
        {
            result = defaultValue;
        }

        return result;
    }

    public void setManagementAuditConfig ( String value )
        throws MgmtException
    {
        setStringAttribute ( "MANAGEMENT_AUDIT_CONFIG", value );
    }

    public IMgmtAttributeMetaData getManagementAuditConfigMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "MANAGEMENT_AUDIT_CONFIG" );
    }

    /**
     * Integer key read and written as stored; no range or unit is checked in this class.
     */
    public int getDirectoryServicePingInterval () throws MgmtException
    {
        return getIntegerAttribute ( "DIRECTORY_SERVICE_PING_INTERVAL" );
    }

    public void setDirectoryServicePingInterval ( int value )
        throws MgmtException
    {
        setIntegerAttribute ( "DIRECTORY_SERVICE_PING_INTERVAL", value );
    }

    public IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "DIRECTORY_SERVICE_PING_INTERVAL" );
    }

    /**
     * Builds the fault-tolerance wrapper for FAULT_TOLERANCE_PARAMETERS with the false flag; the
     * call spans two source lines but has the same shape as the other sub-bean getters.
     */
    public IFaultToleranceType getFaultToleranceParameters ()
        throws MgmtException
    {
        return new ContainerBean.FaultToleranceType ( this, "FAULT_TOLERANCE_PARAMETERS",
            false );
    }

    /**
     * Stores the given fault-tolerance sub-bean as the value of FAULT_TOLERANCE_PARAMETERS through
     * the base class setAttribute.
     */
    public void setFaultToleranceParameters ( IFaultToleranceType value )
        throws MgmtException
    {
        super.setAttribute ( "FAULT_TOLERANCE_PARAMETERS", value );
    }

    /**
     * Create variant of the getter above, differing only in the true flag.
     */
    public IFaultToleranceType createFaultToleranceParameters ()
        throws MgmtException
    {
        return new ContainerBean.FaultToleranceType ( this, "FAULT_TOLERANCE_PARAMETERS",
            true );
    }

    public IMgmtAttributeMetaData getFaultToleranceParametersMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "FAULT_TOLERANCE_PARAMETERS" );
    }

    /**
     * MIN_THREADS and MAX_THREADS are set independently; this class never compares them, so
     * keeping min no greater than max is left to callers or the store.
     */
    public int getMinThreads () throws MgmtException
    {
        return getIntegerAttribute ( "MIN_THREADS" );
    }

    public void setMinThreads ( int value ) throws MgmtException
    {
        setIntegerAttribute ( "MIN_THREADS", value );
    }

    public IMgmtAttributeMetaData getMinThreadsMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "MIN_THREADS" );
    }

    public boolean getLogToFile () throws MgmtException
    {
        return getBooleanAttribute ( "LOG_TO_FILE" );
    }

    public void setLogToFile ( boolean value ) throws MgmtException
    {
        setBooleanAttribute ( "LOG_TO_FILE", value );
    }

    public IMgmtAttributeMetaData getLogToFileMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "LOG_TO_FILE" );
    }

    /**
     * CONNECTION is reachable only through this getter; no setter or create method exists for it.
     */
    public IConnectionType getConnection () throws MgmtException
    {
        return new ContainerBean.ConnectionType ( this, "CONNECTION", false );
    }

    public IMgmtAttributeMetaData getConnectionMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "CONNECTION" );
    }

    /**
     * CLASSNAME has a getter and metadata but no setter here, so this class offers no way to
     * change it.
     */
    public String getClassname () throws MgmtException
    {
        return getStringAttribute ( "CLASSNAME" );
    }

    public IMgmtAttributeMetaData getClassnameMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "CLASSNAME" );
    }

    /**
     * CONTAINER_NAME is a plain string attribute with a setter, unlike CLASSNAME above.
     */
    public String getContainerName () throws MgmtException
    {
        return getStringAttribute ( "CONTAINER_NAME" );
    }

    public void setContainerName ( String value ) throws MgmtException
    {
        setStringAttribute ( "CONTAINER_NAME", value );
    }

    public IMgmtAttributeMetaData getContainerNameMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "CONTAINER_NAME" );
    }

    /**
     * Boolean key with getter, setter and metadata; a missing value can only show up as an
     * exception from getBooleanAttribute.
     */
    public boolean getHostsDirectoryService () throws MgmtException
    {
        return getBooleanAttribute ( "HOSTS_DIRECTORY_SERVICE" );
    }

    public void setHostsDirectoryService ( boolean value )
        throws MgmtException
    {
        setBooleanAttribute ( "HOSTS_DIRECTORY_SERVICE", value );
    }

    public IMgmtAttributeMetaData getHostsDirectoryServiceMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "HOSTS_DIRECTORY_SERVICE" );
    }

    // sub bean: MonitoringType
    public static class AbstractMonitoringType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractMonitoringType
    {
        /**
         * Sub-bean for the MONITORING attribute. The parent and namespace tell the base class
         * where this bean's attributes live; the container passes itself and "MONITORING".
         */
        public AbstractMonitoringType ( IMgmtBase parent, String sNS,
                                        boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Reads STATUS_POLL_TIMEOUT through the sub-bean, so it is resolved under the namespace
         * given to the constructor rather than on the container directly.
         */
        public int getStatusPollTimeout () throws MgmtException
        {
            return getIntegerAttribute ( "STATUS_POLL_TIMEOUT" );
        }

        public void setStatusPollTimeout ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "STATUS_POLL_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getStatusPollTimeoutMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "STATUS_POLL_TIMEOUT" );
        }

        /**
         * The poll interval and poll timeout are separate integer keys; this class does not
         * compare one with the other.
         */
        public int getStatusPollInterval () throws MgmtException
        {
            return getIntegerAttribute ( "STATUS_POLL_INTERVAL" );
        }

        public void setStatusPollInterval ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "STATUS_POLL_INTERVAL", value );
        }

        public IMgmtAttributeMetaData getStatusPollIntervalMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "STATUS_POLL_INTERVAL" );
        }
    }

    // sub bean: CacheType
    public static class AbstractCacheType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractCacheType
    {
        /**
         * Sub-bean for CACHE, built by the container's getCache with the false flag.
         */
        public AbstractCacheType ( IMgmtBase parent, String sNS,
                                   boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        public String getPassword () throws MgmtException
        {
            return getStringAttribute ( "PASSWORD" );
        }

        /**
         * Default overload for PASSWORD in the same shape as the container's string defaults; only
         * a missing attribute yields the argument.
         */
        public String getPassword ( String defaultValue ) throws MgmtException
        {
            String result;
            try
            {
                result = getStringAttribute ( "PASSWORD" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        public void setPassword ( String value ) throws MgmtException
        {
            setStringAttribute ( "PASSWORD", value );
        }

        public IMgmtAttributeMetaData getPasswordMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "PASSWORD" );
        }

        /**
         * CACHE_DIRECTORY has no default overload, so a missing value reaches the caller as an
         * exception.
         */
        public String getCacheDirectory () throws MgmtException
        {
            return getStringAttribute ( "CACHE_DIRECTORY" );
        }

        public void setCacheDirectory ( String value ) throws MgmtException
        {
            setStringAttribute ( "CACHE_DIRECTORY", value );
        }

        public IMgmtAttributeMetaData getCacheDirectoryMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "CACHE_DIRECTORY" );
        }

        public long getPersistentBlobCacheSize () throws MgmtException
        {
            return getLongAttribute ( "PERSISTENT_BLOB_CACHE_SIZE" );
        }

        /**
         * Long form of the default pattern. Example: with the key absent,
         * getPersistentBlobCacheSize(0L) returns 0; with it stored as 1048576, it returns 1048576.
         */
        public long getPersistentBlobCacheSize ( long defaultValue )
            throws MgmtException
        {
            long result;
            try
            {
                result = getLongAttribute ( "PERSISTENT_BLOB_CACHE_SIZE" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        public void setPersistentBlobCacheSize ( long value )
            throws MgmtException
        {
            setLongAttribute ( "PERSISTENT_BLOB_CACHE_SIZE", value );
        }

        public IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "PERSISTENT_BLOB_CACHE_SIZE" );
        }

        /**
         * MAXIMUM_DATA_MEMORY is an int while the blob cache size above is a long; the two widths
         * come from the typed base calls used here.
         */
        public int getMaximumDataMemory () throws MgmtException
        {
            return getIntegerAttribute ( "MAXIMUM_DATA_MEMORY" );
        }

        public void setMaximumDataMemory ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "MAXIMUM_DATA_MEMORY", value );
        }

        public IMgmtAttributeMetaData getMaximumDataMemoryMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "MAXIMUM_DATA_MEMORY" );
        }
    }

    // sub bean: ComponentsType
    public static class AbstractComponentsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractComponentsType
    {
        /**
         * Map sub-bean for COMPONENTS. Each entry is a StartupParams sub-bean whose namespace is
         * the entry's index.
         */
        public AbstractComponentsType ( IMgmtBase parent, String sNS,
                                        boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Does not query the map first; it wraps idx as a StartupParams namespace, so whether idx
         * exists is only found out when that wrapper is used.
         */
        public IStartupParams getEntry ( String idx ) throws MgmtException
        {
            return new ContainerBean.StartupParams ( this, idx, false );
        }

        /**
         * New entries are created under the literal namespace "entry" rather than a caller index;
         * the caller then passes the result to addEntry with the index it wants.
         */
        public IStartupParams createEntry () throws MgmtException
        {
            return new ContainerBean.StartupParams ( this, "entry", true );
        }

        /**
         * Delegates to MgmtMapBase.add with the given index; any handling of a duplicate index is
         * up to that base method.
         */
        public void addEntry ( String idx, IStartupParams value )
            throws MgmtException
        {
            super.add ( idx, value );
        }

        /**
         * Removal goes through MgmtMapBase.delete; the wrapper objects handed out earlier are not
         * tracked or updated here.
         */
        public void deleteEntry ( String idx ) throws MgmtException
        {
            super.delete ( idx );
        }

        /**
         * Metadata is read for the literal "entry", the same name createEntry uses, so it
         * describes entries in general rather than one index.
         */
        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "entry" );
        }
    }

    // sub bean: MetricsCollectionType
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractMetricsCollectionType
    {
        /**
         * Sub-bean for METRICS; the container can fetch it, replace it and create it.
         */
        public AbstractMetricsCollectionType ( IMgmtBase parent, String sNS,
                                               boolean doCreate )
            throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * The refresh and collection intervals are separate int keys with no relation enforced in
         * this class.
         */
        public int getRefreshInterval () throws MgmtException
        {
            return getIntegerAttribute ( "REFRESH_INTERVAL" );
        }

        public void setRefreshInterval ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "REFRESH_INTERVAL", value );
        }

        public IMgmtAttributeMetaData getRefreshIntervalMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "REFRESH_INTERVAL" );
        }

        public int getCollectionInterval () throws MgmtException
        {
            return getIntegerAttribute ( "COLLECTION_INTERVAL" );
        }

        public void setCollectionInterval ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "COLLECTION_INTERVAL", value );
        }

        public IMgmtAttributeMetaData getCollectionIntervalMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "COLLECTION_INTERVAL" );
        }
    }

    // sub bean: SystemPropertiesType
    public static class AbstractSystemPropertiesType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractSystemPropertiesType
    {
        /**
         * Map sub-bean for SYSTEM_PROPERTIES; unlike the other maps, its entries are plain strings
         * rather than nested sub-beans.
         */
        public AbstractSystemPropertiesType ( IMgmtBase parent, String sNS,
                                              boolean doCreate )
            throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Reads the value stored under idx and casts it to String, so a stored value of any other
         * type throws ClassCastException here.
         */
        public String getEntry ( String idx ) throws MgmtException
        {
            return (String) super.getAttribute ( idx );
        }

        /**
         * Adds the string under idx through MgmtMapBase.add; no wrapper object is involved,
         * because the values are plain strings.
         */
        public void addEntry ( String idx, String value )
            throws MgmtException
        {
            super.add ( idx, value );
        }

        /**
         * Removes the entry under idx through the base class delete.
         */
        public void deleteEntry ( String idx ) throws MgmtException
        {
            super.delete ( idx );
        }

        /**
         * Uses the literal "entry" as the metadata key, matching the other map types.
         */
        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "entry" );
        }
    }

    // sub bean: ExtensionsType
    public static class AbstractExtensionsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractExtensionsType
    {
        /**
         * Map sub-bean for EXTENSIONS; each index resolves to an ExtensionType sub-bean.
         */
        public AbstractExtensionsType ( IMgmtBase parent, String sNS,
                                        boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Builds the wrapper for idx without checking that it exists; this works the same way as
         * getEntry on the components map.
         */
        public IExtensionType getEntry ( String idx ) throws MgmtException
        {
            return new ContainerBean.ExtensionType ( this, idx, false );
        }

        /**
         * Creates an extension entry under the fixed "entry" namespace with the true flag; the
         * caller still chooses the real index through addEntry.
         */
        public IExtensionType createEntry () throws MgmtException
        {
            return new ContainerBean.ExtensionType ( this, "entry", true );
        }

        /**
         * Stores the given extension sub-bean under idx via MgmtMapBase.add.
         */
        public void addEntry ( String idx, IExtensionType value )
            throws MgmtException
        {
            super.add ( idx, value );
        }

        public void deleteEntry ( String idx ) throws MgmtException
        {
            super.delete ( idx );
        }

        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "entry" );
        }
    }

    // sub bean: FaultToleranceType
    public static class AbstractFaultToleranceType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractFaultToleranceType
    {
        /**
         * Sub-bean for FAULT_TOLERANCE_PARAMETERS, holding a peer reference, a role string,
         * detection timing and a start flag.
         */
        public AbstractFaultToleranceType ( IMgmtBase parent, String sNS,
                                            boolean doCreate )
            throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Reference attributes come back as an IMgmtBeanBase through getReferenceAttribute rather
         * than as a string, so the caller gets the referenced bean itself.
         */
        public IMgmtBeanBase getFaultTolerancePeerRef () throws MgmtException
        {
            return getReferenceAttribute ( "FAULT_TOLERANCE_PEER_REF" );
        }

        /**
         * Default overload for the reference: only AttributeNotFoundException falls back to
         * defaultValue, and passing null makes a missing peer come back as null.
         */
        public IMgmtBeanBase getFaultTolerancePeerRef ( IMgmtBeanBase defaultValue )
            throws MgmtException
        {
            IMgmtBeanBase result;
            try
            {
                result = getReferenceAttribute ( "FAULT_TOLERANCE_PEER_REF" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        /**
         * Stores the peer as a reference through setReferenceAttribute, the write counterpart of
         * the reference read above.
         */
        public void setFaultTolerancePeerRef ( IMgmtBeanBase value )
            throws MgmtException
        {
            setReferenceAttribute ( "FAULT_TOLERANCE_PEER_REF", value );
        }

        public IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "FAULT_TOLERANCE_PEER_REF" );
        }

        /**
         * The role is a free string; this class does not check its value.
         */
        public String getFaultToleranceRole () throws MgmtException
        {
            return getStringAttribute ( "FAULT_TOLERANCE_ROLE" );
        }

        public void setFaultToleranceRole ( String value )
            throws MgmtException
        {
            setStringAttribute ( "FAULT_TOLERANCE_ROLE", value );
        }

        public IMgmtAttributeMetaData getFaultToleranceRoleMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "FAULT_TOLERANCE_ROLE" );
        }

        /**
         * The detection timeout and detection interval are independent int keys, with no check
         * between them here.
         */
        public int getFaultDetectionTimeout () throws MgmtException
        {
            return getIntegerAttribute ( "FAULT_DETECTION_TIMEOUT" );
        }

        public void setFaultDetectionTimeout ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "FAULT_DETECTION_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "FAULT_DETECTION_TIMEOUT" );
        }

        public int getFaultDetectionInterval () throws MgmtException
        {
            return getIntegerAttribute ( "FAULT_DETECTION_INTERVAL" );
        }

        public void setFaultDetectionInterval ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "FAULT_DETECTION_INTERVAL", value );
        }

        public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "FAULT_DETECTION_INTERVAL" );
        }

        /**
         * START_ACTIVE is a boolean read through the sub-bean with no default overload.
         */
        public boolean getStartActive () throws MgmtException
        {
            return getBooleanAttribute ( "START_ACTIVE" );
        }

        public void setStartActive ( boolean value ) throws MgmtException
        {
            setBooleanAttribute ( "START_ACTIVE", value );
        }

        public IMgmtAttributeMetaData getStartActiveMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "START_ACTIVE" );
        }
    }

    // sub bean: ConnectionType
    public static class AbstractConnectionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractConnectionType
    {
        /**
         * Sub-bean for CONNECTION. Several of its keys are mixed case ("LoadBalancing",
         * "ConnectionURLs", "DefaultUser", "DefaultPassword"), and they must be kept exactly as
         * spelled for lookups to match.
         */
        public AbstractConnectionType ( IMgmtBase parent, String sNS,
                                        boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * SOCKET_CONNECT_TIMEOUT and CONNECT_TIMEOUT further down are two distinct keys, each read
         * independently.
         */
        public int getSocketConnectTimeout () throws MgmtException
        {
            return getIntegerAttribute ( "SOCKET_CONNECT_TIMEOUT" );
        }

        public void setSocketConnectTimeout ( int value )
            throws MgmtException
        {
            setIntegerAttribute ( "SOCKET_CONNECT_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getSocketConnectTimeoutMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "SOCKET_CONNECT_TIMEOUT" );
        }

        /**
         * Mixed-case key, unlike the upper-case keys around it; changing its case here would make
         * it a different attribute name.
         */
        public boolean getLoadBalancing () throws MgmtException
        {
            return getBooleanAttribute ( "LoadBalancing" );
        }

        public void setLoadBalancing ( boolean value )
            throws MgmtException
        {
            setBooleanAttribute ( "LoadBalancing", value );
        }

        public IMgmtAttributeMetaData getLoadBalancingMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "LoadBalancing" );
        }

        public int getRequestTimeout () throws MgmtException
        {
            return getIntegerAttribute ( "REQUEST_TIMEOUT" );
        }

        public void setRequestTimeout ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "REQUEST_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getRequestTimeoutMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "REQUEST_TIMEOUT" );
        }

        /**
         * ConnectionURLs is handled as one string; any list structure inside it is not parsed in
         * this class.
         */
        public String getConnectionURLs () throws MgmtException
        {
            return getStringAttribute ( "ConnectionURLs" );
        }

        public void setConnectionURLs ( String value ) throws MgmtException
        {
            setStringAttribute ( "ConnectionURLs", value );
        }

        public IMgmtAttributeMetaData getConnectionURLsMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "ConnectionURLs" );
        }

        public String getDefaultUser () throws MgmtException
        {
            return getStringAttribute ( "DefaultUser" );
        }

        /**
         * Default overload on the mixed-case DefaultUser key; a missing attribute returns the
         * argument and other errors propagate.
         */
        public String getDefaultUser ( String defaultValue )
            throws MgmtException
        {
            String result;
            try
            {
                result = getStringAttribute ( "DefaultUser" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        public void setDefaultUser ( String value ) throws MgmtException
        {
            setStringAttribute ( "DefaultUser", value );
        }

        public IMgmtAttributeMetaData getDefaultUserMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "DefaultUser" );
        }

        public String getDefaultPassword () throws MgmtException
        {
            return getStringAttribute ( "DefaultPassword" );
        }

        /**
         * Same fallback pattern for DefaultPassword; a stored value always takes precedence over
         * defaultValue.
         */
        public String getDefaultPassword ( String defaultValue )
            throws MgmtException
        {
            String result;
            try
            {
                result = getStringAttribute ( "DefaultPassword" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        public void setDefaultPassword ( String value ) throws MgmtException
        {
            setStringAttribute ( "DefaultPassword", value );
        }

        public IMgmtAttributeMetaData getDefaultPasswordMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "DefaultPassword" );
        }

        public int getConnectTimeout () throws MgmtException
        {
            return getIntegerAttribute ( "CONNECT_TIMEOUT" );
        }

        public void setConnectTimeout ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "CONNECT_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getConnectTimeoutMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "CONNECT_TIMEOUT" );
        }

        public String getManagementNode () throws MgmtException
        {
            return getStringAttribute ( "MANAGEMENT_NODE" );
        }

        /**
         * Default overload for MANAGEMENT_NODE; only AttributeNotFoundException is turned into the
         * default value.
         */
        public String getManagementNode ( String defaultValue )
            throws MgmtException
        {
            String result;
            try
            {
                result = getStringAttribute ( "MANAGEMENT_NODE" );
            }
            catch ( AttributeNotFoundException ex )
            {
                result = defaultValue;
            }

            return result;
        }

        public void setManagementNode ( String value ) throws MgmtException
        {
            setStringAttribute ( "MANAGEMENT_NODE", value );
        }

        public IMgmtAttributeMetaData getManagementNodeMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "MANAGEMENT_NODE" );
        }
    }

    // sub bean: StartupParams
    public static class AbstractStartupParams extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractStartupParams
    {
        /**
         * Sub-bean for one COMPONENTS entry, built by the components map with its index as
         * namespace, or with "entry" when it is created.
         */
        public AbstractStartupParams ( IMgmtBase parent, String sNS,
                                       boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        public boolean getAutoStart () throws MgmtException
        {
            return getBooleanAttribute ( "AUTO_START" );
        }

        public void setAutoStart ( boolean value ) throws MgmtException
        {
            setBooleanAttribute ( "AUTO_START", value );
        }

        public IMgmtAttributeMetaData getAutoStartMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "AUTO_START" );
        }

        /**
         * Nested map of native libraries under this entry; like the container's sub-bean getters,
         * it returns a new wrapper on each call.
         */
        public ILibrariesType getNativeLibraries () throws MgmtException
        {
            return new ContainerBean.LibrariesType ( this, "NATIVE_LIBRARIES",
                false );
        }

        /**
         * Replaces this entry's NATIVE_LIBRARIES map through the base class setAttribute.
         */
        public void setNativeLibraries ( ILibrariesType value )
            throws MgmtException
        {
            super.setAttribute ( "NATIVE_LIBRARIES", value );
        }

        /**
         * Create variant for the libraries map, differing from the getter only in the true flag.
         */
        public ILibrariesType createNativeLibraries () throws MgmtException
        {
            return new ContainerBean.LibrariesType ( this, "NATIVE_LIBRARIES",
                true );
        }

        public IMgmtAttributeMetaData getNativeLibrariesMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "NATIVE_LIBRARIES" );
        }

        /**
         * CONFIG_REF is a reference attribute, so it returns the referenced bean rather than a
         * name; no default overload exists for it.
         */
        public IMgmtBeanBase getConfigRef () throws MgmtException
        {
            return getReferenceAttribute ( "CONFIG_REF" );
        }

        public void setConfigRef ( IMgmtBeanBase value )
            throws MgmtException
        {
            setReferenceAttribute ( "CONFIG_REF", value );
        }

        public IMgmtAttributeMetaData getConfigRefMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "CONFIG_REF" );
        }

        /**
         * Same key name as the container-level TRACE_MASK, but read through this entry's sub-bean
         * rather than the container bean; there is no default overload here.
         */
        public int getTraceMask () throws MgmtException
        {
            return getIntegerAttribute ( "TRACE_MASK" );
        }

        public void setTraceMask ( int value ) throws MgmtException
        {
            setIntegerAttribute ( "TRACE_MASK", value );
        }

        public IMgmtAttributeMetaData getTraceMaskMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "TRACE_MASK" );
        }

        /**
         * Nested map of deployment parameters for this entry, wrapped fresh on each call with the
         * false flag.
         */
        public IDeploymentParametersSet getDeploymentParameters ()
            throws MgmtException
        {
            return new ContainerBean.DeploymentParametersSet ( this, "DEPLOYMENT_PARAMETERS",
                false );
        }

        /**
         * Stores the given parameter set under DEPLOYMENT_PARAMETERS through the base class
         * setAttribute.
         */
        public void setDeploymentParameters ( IDeploymentParametersSet value )
            throws MgmtException
        {
            super.setAttribute ( "DEPLOYMENT_PARAMETERS", value );
        }

        /**
         * Create variant for the deployment parameter set, differing only in the true flag.
         */
        public IDeploymentParametersSet createDeploymentParameters ()
            throws MgmtException
        {
            return new ContainerBean.DeploymentParametersSet ( this, "DEPLOYMENT_PARAMETERS",
                true );
        }

        public IMgmtAttributeMetaData getDeploymentParametersMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "DEPLOYMENT_PARAMETERS" );
        }
    }

    // sub bean: ExtensionType
    public static class AbstractExtensionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractExtensionType
    {
        /**
         * Sub-bean for one EXTENSIONS entry, holding an active flag and a reference to its
         * configuration bean.
         */
        public AbstractExtensionType ( IMgmtBase parent, String sNS,
                                       boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        public boolean getExtensionActive () throws MgmtException
        {
            return getBooleanAttribute ( "EXTENSION_ACTIVE" );
        }

        public void setExtensionActive ( boolean value ) throws MgmtException
        {
            setBooleanAttribute ( "EXTENSION_ACTIVE", value );
        }

        public IMgmtAttributeMetaData getExtensionActiveMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "EXTENSION_ACTIVE" );
        }

        /**
         * Returns the referenced configuration bean through getReferenceAttribute; a missing
         * reference surfaces as an exception, since there is no default overload.
         */
        public IMgmtBeanBase getExtensionConfigRef () throws MgmtException
        {
            return getReferenceAttribute ( "EXTENSION_CONFIG_REF" );
        }

        public void setExtensionConfigRef ( IMgmtBeanBase value )
            throws MgmtException
        {
            setReferenceAttribute ( "EXTENSION_CONFIG_REF", value );
        }

        public IMgmtAttributeMetaData getExtensionConfigRefMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "EXTENSION_CONFIG_REF" );
        }
    }

    // sub bean: LibrariesType
    public static class AbstractLibrariesType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractLibrariesType
    {
        /**
         * Map sub-bean for NATIVE_LIBRARIES inside a StartupParams entry; each index resolves to a
         * LibraryParams sub-bean.
         */
        public AbstractLibrariesType ( IMgmtBase parent, String sNS,
                                       boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Wraps idx as a LibraryParams namespace without first checking the map.
         */
        public ILibraryParams getEntry ( String idx ) throws MgmtException
        {
            return new ContainerBean.LibraryParams ( this, idx, false );
        }

        /**
         * New library entries use the fixed "entry" namespace with the true flag until they are
         * added under a real index.
         */
        public ILibraryParams createEntry () throws MgmtException
        {
            return new ContainerBean.LibraryParams ( this, "entry", true );
        }

        /**
         * Adds the library entry under idx through MgmtMapBase.add.
         */
        public void addEntry ( String idx, ILibraryParams value )
            throws MgmtException
        {
            super.add ( idx, value );
        }

        public void deleteEntry ( String idx ) throws MgmtException
        {
            super.delete ( idx );
        }

        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "entry" );
        }
    }

    // sub bean: DeploymentParametersSet
    public static class AbstractDeploymentParametersSet extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractDeploymentParametersSet
    {
        /**
         * Map sub-bean for DEPLOYMENT_PARAMETERS; each index resolves to a DeploymentParameterType
         * holding a single string value.
         */
        public AbstractDeploymentParametersSet ( IMgmtBase parent, String sNS,
                                                 boolean doCreate )
            throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Builds the parameter wrapper for idx without a presence check; errors for an unknown
         * index appear only when its VALUE is read.
         */
        public IDeploymentParameterType getEntry ( String idx )
            throws MgmtException
        {
            return new ContainerBean.DeploymentParameterType ( this, idx, false );
        }

        /**
         * Creates a parameter entry in the "entry" namespace with the true flag, to be stored
         * later through addEntry.
         */
        public IDeploymentParameterType createEntry () throws MgmtException
        {
            return new ContainerBean.DeploymentParameterType ( this, "entry", true );
        }

        public void addEntry ( String idx, IDeploymentParameterType value )
            throws MgmtException
        {
            super.add ( idx, value );
        }

        public void deleteEntry ( String idx ) throws MgmtException
        {
            super.delete ( idx );
        }

        public IMgmtAttributeMetaData getEntryMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "entry" );
        }
    }

    // sub bean: LibraryParams
    public static class AbstractLibraryParams extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractLibraryParams
    {
        /**
         * Sub-bean for one native library entry; it carries a single string key,
         * NATIVE_LIBRARY_PATH.
         */
        public AbstractLibraryParams ( IMgmtBase parent, String sNS,
                                       boolean doCreate ) throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Has no default overload, unlike the container-level CONTAINER_NATIVE_LIBRARY_PATH, so a
         * missing path reaches the caller as an exception.
         */
        public String getNativeLibraryPath () throws MgmtException
        {
            return getStringAttribute ( "NATIVE_LIBRARY_PATH" );
        }

        public void setNativeLibraryPath ( String value ) throws MgmtException
        {
            setStringAttribute ( "NATIVE_LIBRARY_PATH", value );
        }

        public IMgmtAttributeMetaData getNativeLibraryPathMetaData ()
            throws MgmtException
        {
            return getAttributeMetaData ( "NATIVE_LIBRARY_PATH" );
        }
    }

    // sub bean: DeploymentParameterType
    public static class AbstractDeploymentParameterType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractDeploymentParameterType
    {
        /**
         * Sub-bean for one deployment parameter; its only attribute is VALUE, read and written as
         * a string.
         */
        public AbstractDeploymentParameterType ( IMgmtBase parent, String sNS,
                                                 boolean doCreate )
            throws MgmtException
        {
            super ( parent, sNS, doCreate );
        }

        /**
         * Returns the parameter's VALUE string; the parameter's name is the map index the wrapper
         * was built with, not an attribute here.
         */
        public String getValue () throws MgmtException
        {
            return getStringAttribute ( "VALUE" );
        }

        public void setValue ( String value ) throws MgmtException
        {
            setStringAttribute ( "VALUE", value );
        }

        public IMgmtAttributeMetaData getValueMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "VALUE" );
        }
    }
}
