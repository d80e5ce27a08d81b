/*
 * Exposes the configuration attributes of a container management bean as typed getters and
 * setters, each forwarding to the inherited attribute helpers of MgmtBeanBase under a fixed string
 * key. Scalar attributes go through the integer, long, string, boolean and reference helpers.
 * Structured attributes come back as new wrapper objects from ContainerBean, built from the
 * calling bean, the attribute key and a flag that read paths set to false and create paths set to
 * true; the matching setter then stores a wrapper under the key. The nested static classes repeat
 * this one level down: sub-bean types carry their own keys, and map types hold child entries under
 * caller-chosen names. Keys that may be absent have a second getter that falls back to a caller
 * default.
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
 * Declares no fields, so every accessor below goes to the inherited helpers rather than to local
 * state. Although it implements IContainerConstants, each accessor spells its key as a string
 * literal, so a key is tied to its attribute only by the same literal appearing in its getter,
 * setter and metadata method; renaming a key means editing every one of them.
 */
public abstract class AbstractContainerBean extends MgmtBeanBase implements IContainerBean, IContainerConstants {
    public AbstractContainerBean(MgmtBeanFactory beanFactory) {
        // The factory is handed only to the base constructor; this class keeps no reference of its
        // own and does no further setup.
        super(beanFactory);
    }

    /*
     * MAX_THREADS attribute
     */
    public int getMaxThreads() throws MgmtException {
        // Reads MAX_THREADS through the integer helper. There is no default-value overload for
        // this key, so whatever the helper throws for an absent or unreadable value reaches the
        // caller unchanged.
        return getIntegerAttribute("MAX_THREADS");
    }

    /**
     * Nothing here rejects negative values or compares the value with MIN_THREADS; any such limit
     * would have to come from the base helper or from the metadata that getMaxThreadsMetaData
     * returns.
     */
    public void setMaxThreads(int value) throws MgmtException {
        setIntegerAttribute("MAX_THREADS", value);
    }

    /**
     * The metadata lookup uses the same literal as the getter and setter; if the three spellings
     * drift apart, the metadata would describe a different key from the one being read and
     * written.
     */
    public IMgmtAttributeMetaData getMaxThreadsMetaData() throws MgmtException {
        return getAttributeMetaData("MAX_THREADS");
    }

    /*
     * JVM_HOME attribute
     */
    public String getJvmHome() throws MgmtException {
        // Plain form: an absent JVM_HOME is not replaced by a default here; the overload below is
        // the one that supplies a fallback.
        return getStringAttribute("JVM_HOME");
    }

    /**
     * Only AttributeNotFoundException is caught. For example, getJvmHome("fallback") returns
     * "fallback" when JVM_HOME is not found, returns the stored string when it is, and lets any
     * other exception from the helper propagate to the caller.
     */
    public String getJvmHome(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("JVM_HOME");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    /**
     * The final modifier only stops this method from reassigning its parameter; the string is
     * passed to the helper as given.
     */
    public void setJvmHome(final String value) throws MgmtException {
        setStringAttribute("JVM_HOME", value);
    }

    public IMgmtAttributeMetaData getJvmHomeMetaData() throws MgmtException {
        return getAttributeMetaData("JVM_HOME");
    }

    /*
     * MONITORING attribute
     */
    public IContainerBean.IMonitoringType getMonitoring() throws MgmtException {
        // Each call builds a new ContainerBean.MonitoringType over this bean with the flag false,
        // the value every read path in this class passes, so two calls return two distinct wrapper
        // objects. MONITORING has no setter or create method here, so its values are read and
        // changed only through the returned wrapper.
        return new ContainerBean.MonitoringType(this, "MONITORING", false);
    }

    public IMgmtAttributeMetaData getMonitoringMetaData() throws MgmtException {
        return getAttributeMetaData("MONITORING");
    }

    /*
     * CACHE attribute
     */
    public IContainerBean.ICacheType getCache() throws MgmtException {
        // Same shape as getMonitoring: a new ContainerBean.CacheType is built on each call with
        // the flag false, and because CACHE has no setter or create method, its settings are
        // edited only through the returned wrapper.
        return new ContainerBean.CacheType(this, "CACHE", false);
    }

    public IMgmtAttributeMetaData getCacheMetaData() throws MgmtException {
        return getAttributeMetaData("CACHE");
    }

    /*
     * COMPONENTS attribute
     */
    public IContainerBean.IComponentsType getComponents() throws MgmtException {
        // Returns a new ContainerBean.ComponentsType map wrapper on each call. COMPONENTS has no
        // setter or create method, so entries are added and removed through the returned map
        // object rather than by replacing the attribute.
        return new ContainerBean.ComponentsType(this, "COMPONENTS", false);
    }

    public IMgmtAttributeMetaData getComponentsMetaData() throws MgmtException {
        return getAttributeMetaData("COMPONENTS");
    }

    /*
     * COMMAND_LINE attribute
     */
    public boolean getCommandLine() throws MgmtException {
        // Reads COMMAND_LINE through the boolean helper; with no default-value overload, an absent
        // key surfaces as the helper's exception rather than as false.
        return getBooleanAttribute("COMMAND_LINE");
    }

    public void setCommandLine(boolean value) throws MgmtException {
        setBooleanAttribute("COMMAND_LINE", value);
    }

    public IMgmtAttributeMetaData getCommandLineMetaData() throws MgmtException {
        return getAttributeMetaData("COMMAND_LINE");
    }

    /*
     * ARCHIVE_SEARCH_PATH attribute
     */
    public String getArchiveSearchPath() throws MgmtException {
        // The search path is kept as one string; this class does not split it into separate
        // directories.
        return getStringAttribute("ARCHIVE_SEARCH_PATH");
    }

    public void setArchiveSearchPath(String value) throws MgmtException {
        setStringAttribute("ARCHIVE_SEARCH_PATH", value);
    }

    public IMgmtAttributeMetaData getArchiveSearchPathMetaData() throws MgmtException {
        return getAttributeMetaData("ARCHIVE_SEARCH_PATH");
    }

    /*
     * TRACE_MASK attribute
     */
    public int getTraceMask() throws MgmtException {
        // Plain form of TRACE_MASK: a missing value is not replaced by a default, so callers that
        // can tolerate absence should use the overload that takes a default.
        return getIntegerAttribute("TRACE_MASK");
    }

    /**
     * Worked case: getTraceMask(0) returns 0 when TRACE_MASK is not found; if the stored value is
     * 5, it returns 5 and ignores the argument. Any MgmtException other than
     * AttributeNotFoundException still propagates.
     */
    public int getTraceMask(int defaultValue) throws MgmtException {
        try {
            return getIntegerAttribute("TRACE_MASK");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    /**
     * Writes through the integer helper; the value is stored as given, with no masking or range
     * check in this method.
     */
    public void setTraceMask(final int value) throws MgmtException {
        setIntegerAttribute("TRACE_MASK", value);
    }

    public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException {
        return getAttributeMetaData("TRACE_MASK");
    }

    /*
     * ARCHIVE_NAME attribute
     */
    public String getArchiveName() throws MgmtException {
        // ARCHIVE_NAME is read and written as an opaque string; nothing here relates it to
        // ARCHIVE_SEARCH_PATH or the other archive-name keys.
        return getStringAttribute("ARCHIVE_NAME");
    }

    public void setArchiveName(String value) throws MgmtException {
        setStringAttribute("ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException {
        return getAttributeMetaData("ARCHIVE_NAME");
    }

    /*
     * ACTIONAL_SDK_ARCHIVE_NAME attribute
     */
    public String getActionalSdkArchiveName() throws MgmtException {
        // A separate key from ARCHIVE_NAME, with no default-value overload, so an absent value
        // reaches the caller as the helper's exception.
        return getStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    public void setActionalSdkArchiveName(String value) throws MgmtException {
        setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalSdkArchiveNameMetaData() throws MgmtException {
        return getAttributeMetaData("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    /*
     * ACTIONAL_PLUGMAKER_ARCHIVE_NAME attribute
     */
    public String getActionalPlugmakerArchiveName() throws MgmtException {
        // Like the other archive-name keys, read as a plain string under its own literal, with no
        // fallback overload.
        return getStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    public void setActionalPlugmakerArchiveName(String value) throws MgmtException {
        setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalPlugmakerArchiveNameMetaData() throws MgmtException {
        return getAttributeMetaData("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    /*
     * CLASSPATH attribute
     */
    public String getClasspath() throws MgmtException {
        // CLASSPATH is kept as one string; this class does not split or check its entries.
        return getStringAttribute("CLASSPATH");
    }

    /**
     * Returns the caller's default only when the helper raises AttributeNotFoundException; for
     * example getClasspath("") yields "" for an unset CLASSPATH, while a stored value is always
     * returned in preference.
     */
    public String getClasspath(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("CLASSPATH");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    public void setClasspath(String value) throws MgmtException {
        setStringAttribute("CLASSPATH", value);
    }

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException {
        return getAttributeMetaData("CLASSPATH");
    }

    /*
     * METRICS attribute
     */
    public IContainerBean.IMetricsCollectionType getMetrics() throws MgmtException {
        // Builds a new ContainerBean.MetricsCollectionType with the flag false on every call, so
        // callers holding the result keep their own wrapper rather than a shared instance.
        return new ContainerBean.MetricsCollectionType(this, "METRICS", false);
    }

    /**
     * Unlike the scalar setters, this stores the wrapper object itself through super.setAttribute
     * under METRICS instead of going through a typed helper.
     */
    public void setMetrics(IContainerBean.IMetricsCollectionType value) throws MgmtException {
        super.setAttribute("METRICS", value);
    }

    /**
     * createMetrics and setMetrics pair up: this yields a wrapper built with the flag true, and
     * nothing in this method stores it under METRICS; storing a wrapper is done by setMetrics.
     */
    public IContainerBean.IMetricsCollectionType createMetrics() throws MgmtException {
        return new ContainerBean.MetricsCollectionType(this, "METRICS", true);
    }

    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException {
        return getAttributeMetaData("METRICS");
    }

    /*
     * CONTAINER_NATIVE_LIBRARY_PATH attribute
     */
    public String getContainerNativeLibraryPath() throws MgmtException {
        // Plain form: a missing CONTAINER_NATIVE_LIBRARY_PATH is reported by the helper rather
        // than replaced.
        return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    /**
     * Falls back to the argument only on AttributeNotFoundException; a stored empty string is
     * returned as stored, not swapped for the default.
     */
    public String getContainerNativeLibraryPath(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    public void setContainerNativeLibraryPath(String value) throws MgmtException {
        setStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH", value);
    }

    public IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData() throws MgmtException {
        return getAttributeMetaData("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    /*
     * SYSTEM_PROPERTIES attribute
     */
    public IContainerBean.ISystemPropertiesType getSystemProperties() throws MgmtException {
        // Each call wraps SYSTEM_PROPERTIES in a new ContainerBean.SystemPropertiesType with the
        // flag false; the map holds name-to-string entries, as the nested
        // AbstractSystemPropertiesType shows.
        return new ContainerBean.SystemPropertiesType(this, "SYSTEM_PROPERTIES", false);
    }

    /**
     * Stores the whole map wrapper under SYSTEM_PROPERTIES through super.setAttribute; to change a
     * single property, callers can use the map returned by getSystemProperties instead.
     */
    public void setSystemProperties(IContainerBean.ISystemPropertiesType value) throws MgmtException {
        super.setAttribute("SYSTEM_PROPERTIES", value);
    }

    /**
     * Returns a wrapper built with the flag true; it is stored under SYSTEM_PROPERTIES only when
     * passed to setSystemProperties.
     */
    public IContainerBean.ISystemPropertiesType createSystemProperties() throws MgmtException {
        return new ContainerBean.SystemPropertiesType(this, "SYSTEM_PROPERTIES", true);
    }

    public IMgmtAttributeMetaData getSystemPropertiesMetaData() throws MgmtException {
        return getAttributeMetaData("SYSTEM_PROPERTIES");
    }

    /*
     * ENABLED_METRICS attribute
     */
    public IContainerBean.IEnabledMetricsType getEnabledMetrics() throws MgmtException {
        // The same key also exists on each COMPONENTS entry (see AbstractStartupParams). The two
        // stay apart because each wrapper is built with the bean that calls it, here the container
        // itself, as its parent.
        return new ContainerBean.EnabledMetricsType(this, "ENABLED_METRICS", false);
    }

    /**
     * Stores the map wrapper under ENABLED_METRICS through super.setAttribute, replacing the
     * attribute as a whole rather than merging entries.
     */
    public void setEnabledMetrics(IContainerBean.IEnabledMetricsType value) throws MgmtException {
        super.setAttribute("ENABLED_METRICS", value);
    }

    /**
     * Built with the flag true; pair it with setEnabledMetrics to store it under the container's
     * ENABLED_METRICS key.
     */
    public IContainerBean.IEnabledMetricsType createEnabledMetrics() throws MgmtException {
        return new ContainerBean.EnabledMetricsType(this, "ENABLED_METRICS", true);
    }

    public IMgmtAttributeMetaData getEnabledMetricsMetaData() throws MgmtException {
        return getAttributeMetaData("ENABLED_METRICS");
    }

    /*
     * ENABLED_ALERTS attribute
     */
    public IContainerBean.IEnabledAlertsType getEnabledAlerts() throws MgmtException {
        // Container-level ENABLED_ALERTS; each COMPONENTS entry has its own attribute of the same
        // name, built with that entry as its parent.
        return new ContainerBean.EnabledAlertsType(this, "ENABLED_ALERTS", false);
    }

    /**
     * Stores the alert map wrapper under ENABLED_ALERTS through super.setAttribute.
     */
    public void setEnabledAlerts(IContainerBean.IEnabledAlertsType value) throws MgmtException {
        super.setAttribute("ENABLED_ALERTS", value);
    }

    /**
     * Built with the flag true; it is stored under ENABLED_ALERTS only through setEnabledAlerts.
     */
    public IContainerBean.IEnabledAlertsType createEnabledAlerts() throws MgmtException {
        return new ContainerBean.EnabledAlertsType(this, "ENABLED_ALERTS", true);
    }

    public IMgmtAttributeMetaData getEnabledAlertsMetaData() throws MgmtException {
        return getAttributeMetaData("ENABLED_ALERTS");
    }

    /*
     * EXTENSIONS attribute
     */
    public IContainerBean.IExtensionsType getExtensions() throws MgmtException {
        // Each call builds a new ContainerBean.ExtensionsType with the flag false; entries are
        // looked up by name through the returned map.
        return new ContainerBean.ExtensionsType(this, "EXTENSIONS", false);
    }

    /**
     * Stores the extensions map wrapper through super.setAttribute, as the other structured
     * setters do.
     */
    public void setExtensions(IContainerBean.IExtensionsType value) throws MgmtException {
        super.setAttribute("EXTENSIONS", value);
    }

    /**
     * Built with the flag true; storing it under EXTENSIONS is done by setExtensions.
     */
    public IContainerBean.IExtensionsType createExtensions() throws MgmtException {
        return new ContainerBean.ExtensionsType(this, "EXTENSIONS", true);
    }

    public IMgmtAttributeMetaData getExtensionsMetaData() throws MgmtException {
        return getAttributeMetaData("EXTENSIONS");
    }

    /*
     * DOMAIN_NAME attribute
     */
    public String getDomainName() throws MgmtException {
        // Read and written as a plain string with no fallback overload, so callers must handle the
        // helper's exception when DOMAIN_NAME is unset.
        return getStringAttribute("DOMAIN_NAME");
    }

    public void setDomainName(String value) throws MgmtException {
        setStringAttribute("DOMAIN_NAME", value);
    }

    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException {
        return getAttributeMetaData("DOMAIN_NAME");
    }

    /*
     * LOG_FILE_SIZE_THRESHOLD attribute
     */
    public long getLogFileSizeThreshold() throws MgmtException {
        // Goes through the long helper rather than the integer one, so thresholds beyond the int
        // range can be held; the unit is not defined in this class.
        return getLongAttribute("LOG_FILE_SIZE_THRESHOLD");
    }

    /**
     * Stored as a long with no check here against LOG_FILE_ROLLOVER_SIZE_THRESHOLD or against zero
     * and negative values.
     */
    public void setLogFileSizeThreshold(long value) throws MgmtException {
        setLongAttribute("LOG_FILE_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData() throws MgmtException {
        return getAttributeMetaData("LOG_FILE_SIZE_THRESHOLD");
    }

    /*
     * LOG_FILE_ROLLOVER_SIZE_THRESHOLD attribute
     */
    public long getLogFileRolloverSizeThreshold() throws MgmtException {
        // A separate key from LOG_FILE_SIZE_THRESHOLD; nothing in this class enforces any ordering
        // between the two values.
        return getLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    /**
     * Writes through the long helper; the value is stored as passed.
     */
    public void setLogFileRolloverSizeThreshold(long value) throws MgmtException {
        setLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData() throws MgmtException {
        return getAttributeMetaData("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    /*
     * LOG_FILE attribute
     */
    public String getLogFile() throws MgmtException {
        // Plain form: an unset LOG_FILE reaches the caller as the helper's exception.
        return getStringAttribute("LOG_FILE");
    }

    /**
     * Returns the argument only when LOG_FILE is not found; for example getLogFile("out.log")
     * gives "out.log" for an unset key and the stored name otherwise.
     */
    public String getLogFile(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("LOG_FILE");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    public void setLogFile(String value) throws MgmtException {
        setStringAttribute("LOG_FILE", value);
    }

    public IMgmtAttributeMetaData getLogFileMetaData() throws MgmtException {
        return getAttributeMetaData("LOG_FILE");
    }

    /*
     * LOG_TO_CONSOLE attribute
     */
    public boolean getLogToConsole() throws MgmtException {
        // LOG_TO_CONSOLE is independent of LOG_TO_FILE here; both flags may be true or both false,
        // as nothing in this class links them.
        return getBooleanAttribute("LOG_TO_CONSOLE");
    }

    public void setLogToConsole(boolean value) throws MgmtException {
        setBooleanAttribute("LOG_TO_CONSOLE", value);
    }

    public IMgmtAttributeMetaData getLogToConsoleMetaData() throws MgmtException {
        return getAttributeMetaData("LOG_TO_CONSOLE");
    }

    /*
     * JVM_ARGUMENTS attribute
     */
    public String getJvmArguments() throws MgmtException {
        // The JVM arguments are held as one string and not split into tokens by this class.
        return getStringAttribute("JVM_ARGUMENTS");
    }

    /**
     * Falls back to the argument only on AttributeNotFoundException, so a missing JVM_ARGUMENTS
     * key can be treated as "no extra arguments" by passing an empty default.
     */
    public String getJvmArguments(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("JVM_ARGUMENTS");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    /**
     * As in setJvmHome, final only fixes the parameter inside this method; the string goes to the
     * helper unchanged.
     */
    public void setJvmArguments(final String value) throws MgmtException {
        setStringAttribute("JVM_ARGUMENTS", value);
    }

    public IMgmtAttributeMetaData getJvmArgumentsMetaData() throws MgmtException {
        return getAttributeMetaData("JVM_ARGUMENTS");
    }

    /*
     * MANAGEMENT_AUDIT_CONFIG attribute
     */
    public String getManagementAuditConfig() throws MgmtException {
        // Plain form of MANAGEMENT_AUDIT_CONFIG, returned as an uninterpreted string.
        return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
    }

    /**
     * Returns the caller's default when the key is not found and rethrows every other
     * MgmtException, matching the other default-value overloads.
     */
    public String getManagementAuditConfig(String defaultValue) throws MgmtException {
        try {
            return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    public void setManagementAuditConfig(String value) throws MgmtException {
        setStringAttribute("MANAGEMENT_AUDIT_CONFIG", value);
    }

    public IMgmtAttributeMetaData getManagementAuditConfigMetaData() throws MgmtException {
        return getAttributeMetaData("MANAGEMENT_AUDIT_CONFIG");
    }

    /*
     * DIRECTORY_SERVICE_PING_INTERVAL attribute
     */
    public int getDirectoryServicePingInterval() throws MgmtException {
        // Read as an int with no default overload; the unit of the interval is not fixed by this
        // class.
        return getIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    /**
     * No lower bound is applied here, so zero or a negative interval is passed to the helper as
     * given.
     */
    public void setDirectoryServicePingInterval(int value) throws MgmtException {
        setIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL", value);
    }

    public IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    /*
     * CENTRAL_CONNECTION attribute
     */
    public IContainerBean.ICentralConnectionType getCentralConnection() throws MgmtException {
        // Each call builds a new ContainerBean.CentralConnectionType over this bean with the flag
        // false; its keys are those of AbstractCentralConnectionType.
        return new ContainerBean.CentralConnectionType(this, "CENTRAL_CONNECTION", false);
    }

    /**
     * Stores the connection wrapper under CENTRAL_CONNECTION through super.setAttribute, replacing
     * the whole sub-bean value.
     */
    public void setCentralConnection(IContainerBean.ICentralConnectionType value) throws MgmtException {
        super.setAttribute("CENTRAL_CONNECTION", value);
    }

    /**
     * Built with the flag true; pass it to setCentralConnection to store it.
     */
    public IContainerBean.ICentralConnectionType createCentralConnection() throws MgmtException {
        return new ContainerBean.CentralConnectionType(this, "CENTRAL_CONNECTION", true);
    }

    public IMgmtAttributeMetaData getCentralConnectionMetaData() throws MgmtException {
        return getAttributeMetaData("CENTRAL_CONNECTION");
    }

    /*
     * FAULT_TOLERANCE_PARAMETERS attribute
     */
    public IContainerBean.IFaultToleranceType getFaultToleranceParameters() throws MgmtException {
        // Note that the key is FAULT_TOLERANCE_PARAMETERS while the wrapper type is
        // FaultToleranceType; the literal, not the type name, is what the base looks up.
        return new ContainerBean.FaultToleranceType(this, "FAULT_TOLERANCE_PARAMETERS", false);
    }

    /**
     * Stores the fault-tolerance wrapper under FAULT_TOLERANCE_PARAMETERS through
     * super.setAttribute.
     */
    public void setFaultToleranceParameters(IContainerBean.IFaultToleranceType value) throws MgmtException {
        super.setAttribute("FAULT_TOLERANCE_PARAMETERS", value);
    }

    /**
     * Built with the flag true; storing it is done by setFaultToleranceParameters.
     */
    public IContainerBean.IFaultToleranceType createFaultToleranceParameters() throws MgmtException {
        return new ContainerBean.FaultToleranceType(this, "FAULT_TOLERANCE_PARAMETERS", true);
    }

    public IMgmtAttributeMetaData getFaultToleranceParametersMetaData() throws MgmtException {
        return getAttributeMetaData("FAULT_TOLERANCE_PARAMETERS");
    }

    /*
     * MIN_THREADS attribute
     */
    public int getMinThreads() throws MgmtException {
        // Read through the integer helper; no relation to MAX_THREADS is checked in either
        // direction.
        return getIntegerAttribute("MIN_THREADS");
    }

    public void setMinThreads(int value) throws MgmtException {
        setIntegerAttribute("MIN_THREADS", value);
    }

    public IMgmtAttributeMetaData getMinThreadsMetaData() throws MgmtException {
        return getAttributeMetaData("MIN_THREADS");
    }

    /*
     * CONNECTION attribute
     */
    public IContainerBean.IConnectionType getConnection() throws MgmtException {
        // CONNECTION is read-only at this level: no setter or create method exists, so its
        // settings change only through the returned ContainerBean.ConnectionType wrapper.
        return new ContainerBean.ConnectionType(this, "CONNECTION", false);
    }

    public IMgmtAttributeMetaData getConnectionMetaData() throws MgmtException {
        return getAttributeMetaData("CONNECTION");
    }

    /*
     * LOG_TO_FILE attribute
     */
    public boolean getLogToFile() throws MgmtException {
        // A separate flag from LOG_TO_CONSOLE and from LOG_FILE; setting it does not touch either
        // of those keys here.
        return getBooleanAttribute("LOG_TO_FILE");
    }

    public void setLogToFile(boolean value) throws MgmtException {
        setBooleanAttribute("LOG_TO_FILE", value);
    }

    public IMgmtAttributeMetaData getLogToFileMetaData() throws MgmtException {
        return getAttributeMetaData("LOG_TO_FILE");
    }

    /*
     * CLASSNAME attribute (read-only)
     */
    public String getClassname() throws MgmtException {
        // CLASSNAME has only this getter and its metadata method, so this class offers no way to
        // change it.
        return getStringAttribute("CLASSNAME");
    }

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException {
        return getAttributeMetaData("CLASSNAME");
    }

    /*
     * CONTAINER_NAME attribute
     */
    public String getContainerName() throws MgmtException {
        // Read with no fallback overload, so callers get the helper's exception when
        // CONTAINER_NAME is unset.
        return getStringAttribute("CONTAINER_NAME");
    }

    public void setContainerName(String value) throws MgmtException {
        setStringAttribute("CONTAINER_NAME", value);
    }

    public IMgmtAttributeMetaData getContainerNameMetaData() throws MgmtException {
        return getAttributeMetaData("CONTAINER_NAME");
    }

    /*
     * ENABLE_CENTRALIZED_LOGGING attribute
     */
    public boolean getEnableCentralizedLogging() throws MgmtException {
        // Boolean flag read and written under its own key; it does not touch the LOG_TO_FILE or
        // LOG_TO_CONSOLE flags.
        return getBooleanAttribute("ENABLE_CENTRALIZED_LOGGING");
    }

    public void setEnableCentralizedLogging(boolean value) throws MgmtException {
        setBooleanAttribute("ENABLE_CENTRALIZED_LOGGING", value);
    }

    public IMgmtAttributeMetaData getEnableCentralizedLoggingMetaData() throws MgmtException {
        return getAttributeMetaData("ENABLE_CENTRALIZED_LOGGING");
    }

    /*
     * ACTIONAL_LOG_INTERCEPTOR attribute
     */
    public boolean getActionalLogInterceptor() throws MgmtException {
        // Plain form: an absent ACTIONAL_LOG_INTERCEPTOR key is not read as false; the helper's
        // exception reaches the caller.
        return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
    }

    /**
     * Worked case: getActionalLogInterceptor(false) returns false when the key is not found and
     * the stored flag otherwise; only AttributeNotFoundException is turned into the default.
     */
    public boolean getActionalLogInterceptor(boolean defaultValue) throws MgmtException {
        try {
            return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
        } catch(AttributeNotFoundException e) {
            return defaultValue;
        }            
    }

    public void setActionalLogInterceptor(boolean value) throws MgmtException {
        setBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR", value);
    }

    public IMgmtAttributeMetaData getActionalLogInterceptorMetaData() throws MgmtException {
        return getAttributeMetaData("ACTIONAL_LOG_INTERCEPTOR");
    }

    /*
     * HOSTS_DIRECTORY_SERVICE attribute
     */
    public boolean getHostsDirectoryService() throws MgmtException {
        // Boolean flag with no default overload; the plain getter is the only read path.
        return getBooleanAttribute("HOSTS_DIRECTORY_SERVICE");
    }

    public void setHostsDirectoryService(boolean value) throws MgmtException {
        setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", value);
    }

    public IMgmtAttributeMetaData getHostsDirectoryServiceMetaData() throws MgmtException {
        return getAttributeMetaData("HOSTS_DIRECTORY_SERVICE");
    }

    /*
     * NOTIFICATION_DISPATCH_QUEUE_SIZE attribute
     */
    public int getNotificationDispatchQueueSize() throws MgmtException {
        // Integer size with no default overload; no lower or upper bound is applied here.
        return getIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }

    /**
     * The size is stored as given; zero or negative values are not rejected in this method.
     */
    public void setNotificationDispatchQueueSize(int value) throws MgmtException {
        setIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE", value);
    }

    public IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData() throws MgmtException {
        return getAttributeMetaData("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }

    /*
     * nested type for MONITORING attribute
     */

    public static class AbstractMonitoringType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractMonitoringType {
    
        /**
         * All three arguments go straight to MgmtSubBeanBase; the attributes below are then read
         * and written on this sub-bean, not on the container that created it.
         */
        public AbstractMonitoringType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * STATUS_POLL_TIMEOUT attribute
         */
        public int getStatusPollTimeout() throws MgmtException {
            // STATUS_POLL_TIMEOUT is resolved within this monitoring sub-bean, so the same literal
            // under another parent would be a different value.
            return getIntegerAttribute("STATUS_POLL_TIMEOUT");
        }

        public void setStatusPollTimeout(int value) throws MgmtException {
            setIntegerAttribute("STATUS_POLL_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getStatusPollTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("STATUS_POLL_TIMEOUT");
        }

        /*
         * STATUS_POLL_INTERVAL attribute
         */
        public int getStatusPollInterval() throws MgmtException {
            // Separate key from STATUS_POLL_TIMEOUT; nothing here requires the interval to exceed
            // the timeout.
            return getIntegerAttribute("STATUS_POLL_INTERVAL");
        }

        public void setStatusPollInterval(int value) throws MgmtException {
            setIntegerAttribute("STATUS_POLL_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getStatusPollIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("STATUS_POLL_INTERVAL");
        }

    }

    /*
     * nested type for CACHE attribute
     */

    public static class AbstractCacheType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractCacheType {
    
        /**
         * Constructor arguments are passed unchanged to MgmtSubBeanBase, so the cache keys below
         * belong to whatever parent and bean name the caller supplies.
         */
        public AbstractCacheType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * PASSWORD attribute
         */
        public String getPassword() throws MgmtException {
            // Plain form: an unset PASSWORD reaches the caller as the helper's exception.
            return getStringAttribute("PASSWORD");
        }

        /**
         * Returns the caller's default only when PASSWORD is not found; other failures propagate.
         */
        public String getPassword(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("PASSWORD");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setPassword(String value) throws MgmtException {
            setStringAttribute("PASSWORD", value);
        }

        public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("PASSWORD");
        }

        /*
         * CACHE_DIRECTORY attribute
         */
        public String getCacheDirectory() throws MgmtException {
            // CACHE_DIRECTORY is held as a string; this class neither checks nor creates the
            // directory.
            return getStringAttribute("CACHE_DIRECTORY");
        }

        public void setCacheDirectory(String value) throws MgmtException {
            setStringAttribute("CACHE_DIRECTORY", value);
        }

        public IMgmtAttributeMetaData getCacheDirectoryMetaData() throws MgmtException {
            return getAttributeMetaData("CACHE_DIRECTORY");
        }

        /*
         * PERSISTENT_BLOB_CACHE_SIZE attribute
         */
        public long getPersistentBlobCacheSize() throws MgmtException {
            // Uses the long helper, unlike MAXIMUM_DATA_MEMORY in this same class, which uses the
            // integer one.
            return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
        }

        /**
         * Worked case: getPersistentBlobCacheSize(0L) returns 0 when the key is not found, and the
         * stored long otherwise.
         */
        public long getPersistentBlobCacheSize(long defaultValue) throws MgmtException {
            try {
                return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setPersistentBlobCacheSize(long value) throws MgmtException {
            setLongAttribute("PERSISTENT_BLOB_CACHE_SIZE", value);
        }

        public IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData() throws MgmtException {
            return getAttributeMetaData("PERSISTENT_BLOB_CACHE_SIZE");
        }

        /*
         * MAXIMUM_DATA_MEMORY attribute
         */
        public int getMaximumDataMemory() throws MgmtException {
            // Held as an int, so values beyond Integer.MAX_VALUE cannot be passed through this
            // setter pair, unlike the long-valued blob cache size.
            return getIntegerAttribute("MAXIMUM_DATA_MEMORY");
        }

        public void setMaximumDataMemory(int value) throws MgmtException {
            setIntegerAttribute("MAXIMUM_DATA_MEMORY", value);
        }

        public IMgmtAttributeMetaData getMaximumDataMemoryMetaData() throws MgmtException {
            return getAttributeMetaData("MAXIMUM_DATA_MEMORY");
        }

    }

    /*
     * nested Map type for COMPONENTS attribute
     */

    public static class AbstractComponentsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractComponentsType {
    
        /**
         * Map wrapper over MgmtMapBase; the parent, bean name and flag are handed to the base
         * without change.
         */
        public AbstractComponentsType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * Wraps the named entry in a new ContainerBean.StartupParams with the flag false. This
         * method does not check whether the name exists; whether the constructor or a later read
         * reports a missing entry depends on the base classes.
         */
        public IContainerBean.IStartupParams getEntry(String name) throws MgmtException {
            return new ContainerBean.StartupParams(this, name, false);
        }

        /**
         * The new entry is built under the literal name "entry", not a caller-chosen name; the
         * name it is stored under is the one given to addEntry. For example createEntry() followed
         * by addEntry("web", e) files e under "web".
         */
        public IContainerBean.IStartupParams createEntry() throws MgmtException {
            return new ContainerBean.StartupParams(this, "entry", true);
        }

        /**
         * Hands the name and wrapper to MgmtMapBase.add; how an existing entry with the same name
         * is handled is decided there.
         */
        public void addEntry(String name,IContainerBean.IStartupParams value) throws MgmtException {
            super.add(name, value);
        }

        /**
         * Delegates removal by name to MgmtMapBase.delete; the outcome for an unknown name is up
         * to the base.
         */
        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        /**
         * Metadata is looked up under "entry" for every element, so all entries of the map share
         * one description regardless of their names.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested type for METRICS attribute
     */

    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractMetricsCollectionType {
    
        /**
         * Sub-bean for METRICS; its three keys are read relative to the parent and bean name given
         * here.
         */
        public AbstractMetricsCollectionType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * REFRESH_INTERVAL attribute
         */
        public int getRefreshInterval() throws MgmtException {
            // Integer interval with no default overload; nothing here compares it with
            // COLLECTION_INTERVAL.
            return getIntegerAttribute("REFRESH_INTERVAL");
        }

        public void setRefreshInterval(int value) throws MgmtException {
            setIntegerAttribute("REFRESH_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("REFRESH_INTERVAL");
        }

        /*
         * REPEAT_ALERT_NOTIFICATIONS attribute
         */
        public boolean getRepeatAlertNotifications() throws MgmtException {
            // Boolean flag read under this sub-bean; an absent value reaches the caller as the
            // helper's exception.
            return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }

        public void setRepeatAlertNotifications(boolean value) throws MgmtException {
            setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
        }

        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException {
            return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
        }

        /*
         * COLLECTION_INTERVAL attribute
         */
        public int getCollectionInterval() throws MgmtException {
            // Separate key from REFRESH_INTERVAL; both are plain ints stored as passed.
            return getIntegerAttribute("COLLECTION_INTERVAL");
        }

        public void setCollectionInterval(int value) throws MgmtException {
            setIntegerAttribute("COLLECTION_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("COLLECTION_INTERVAL");
        }

    }

    /*
     * nested Map type for SYSTEM_PROPERTIES attribute
     */

    public static class AbstractSystemPropertiesType extends MgmtMapBase implements IAbstractContainerBean.IAbstractSystemPropertiesType {
    
        /**
         * String-valued map: unlike the sub-bean maps, it has no createEntry, since values are
         * plain strings rather than wrappers.
         */
        public AbstractSystemPropertiesType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * The raw value from getAttribute is cast to String; a stored value of another type would
         * raise a ClassCastException here rather than a MgmtException.
         */
        public String getEntry(String name) throws MgmtException {
            return (String) super.getAttribute(name);
        }

        /**
         * Adds a name-to-string pair through MgmtMapBase.add; the value is stored as given.
         */
        public void addEntry(String name,String value) throws MgmtException {
            super.add(name, value);
        }

        /**
         * Removal by name through MgmtMapBase.delete.
         */
        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        /**
         * Every property shares the metadata stored under "entry", not a description per property
         * name.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested Map type for ENABLED_METRICS attribute
     */

    public static class AbstractEnabledMetricsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractEnabledMetricsType {
    
        /**
         * Same string-valued map shape as AbstractSystemPropertiesType, holding the
         * ENABLED_METRICS entries.
         */
        public AbstractEnabledMetricsType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * Casts the stored value to String, so a non-string entry fails with a ClassCastException
         * at this line.
         */
        public String getEntry(String name) throws MgmtException {
            return (String) super.getAttribute(name);
        }

        /**
         * Stores the metric name and its string value through MgmtMapBase.add.
         */
        public void addEntry(String name,String value) throws MgmtException {
            super.add(name, value);
        }

        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        /**
         * One shared metadata record under "entry" applies to every metric in the map.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested Map type for EXTENSIONS attribute
     */

    public static class AbstractExtensionsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractExtensionsType {
    
        /**
         * Map whose entries are ContainerBean.ExtensionType sub-beans keyed by name.
         */
        public AbstractExtensionsType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * Builds a new wrapper with the given name and the flag false on each call, with this map
         * as its parent.
         */
        public IContainerBean.IExtensionType getEntry(String name) throws MgmtException {
            return new ContainerBean.ExtensionType(this, name, false);
        }

        /**
         * Uses the placeholder name "entry" and the flag true; the entry takes its real name when
         * passed to addEntry.
         */
        public IContainerBean.IExtensionType createEntry() throws MgmtException {
            return new ContainerBean.ExtensionType(this, "entry", true);
        }

        /**
         * Stores the wrapper under the caller's name through MgmtMapBase.add.
         */
        public void addEntry(String name,IContainerBean.IExtensionType value) throws MgmtException {
            super.add(name, value);
        }

        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested type for CENTRAL_CONNECTION attribute
     */

    public static class AbstractCentralConnectionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractCentralConnectionType {
    
        /**
         * Connection settings sub-bean; AbstractConnectionType extends it, so every key below is
         * also answered by a CONNECTION wrapper built on that subclass.
         */
        public AbstractCentralConnectionType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * SOCKET_CONNECT_TIMEOUT attribute
         */
        public int getSocketConnectTimeout() throws MgmtException {
            // Separate key from CONNECT_TIMEOUT; both are ints stored as passed, with no ordering
            // enforced.
            return getIntegerAttribute("SOCKET_CONNECT_TIMEOUT");
        }

        public void setSocketConnectTimeout(int value) throws MgmtException {
            setIntegerAttribute("SOCKET_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getSocketConnectTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("SOCKET_CONNECT_TIMEOUT");
        }

        /*
         * LoadBalancing attribute
         */
        public boolean getLoadBalancing() throws MgmtException {
            // Unlike most keys, this literal is mixed case; keep the same spelling in the getter,
            // setter and metadata method.
            return getBooleanAttribute("LoadBalancing");
        }

        public void setLoadBalancing(boolean value) throws MgmtException {
            setBooleanAttribute("LoadBalancing", value);
        }

        public IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException {
            return getAttributeMetaData("LoadBalancing");
        }

        /*
         * REQUEST_TIMEOUT attribute
         */
        public int getRequestTimeout() throws MgmtException {
            // Integer with no default overload; zero and negative values are not rejected here.
            return getIntegerAttribute("REQUEST_TIMEOUT");
        }

        public void setRequestTimeout(int value) throws MgmtException {
            setIntegerAttribute("REQUEST_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getRequestTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("REQUEST_TIMEOUT");
        }

        /*
         * ConnectionURLs attribute
         */
        public String getConnectionURLs() throws MgmtException {
            // All URLs are held in one string; this class does not split or validate them.
            return getStringAttribute("ConnectionURLs");
        }

        public void setConnectionURLs(String value) throws MgmtException {
            setStringAttribute("ConnectionURLs", value);
        }

        public IMgmtAttributeMetaData getConnectionURLsMetaData() throws MgmtException {
            return getAttributeMetaData("ConnectionURLs");
        }

        /*
         * DefaultPassword attribute
         */
        public String getDefaultPassword() throws MgmtException {
            // Mixed-case key, read with no fallback in this form.
            return getStringAttribute("DefaultPassword");
        }

        /**
         * Returns the argument only when DefaultPassword is not found; other failures propagate.
         */
        public String getDefaultPassword(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("DefaultPassword");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setDefaultPassword(String value) throws MgmtException {
            setStringAttribute("DefaultPassword", value);
        }

        public IMgmtAttributeMetaData getDefaultPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("DefaultPassword");
        }

        /*
         * DefaultUser attribute
         */
        public String getDefaultUser() throws MgmtException {
            // Mixed-case key; the plain form lets a missing value surface as the helper's
            // exception.
            return getStringAttribute("DefaultUser");
        }

        /**
         * Falls back to the argument only on AttributeNotFoundException, e.g. getDefaultUser("")
         * yields "" for an unset key.
         */
        public String getDefaultUser(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("DefaultUser");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setDefaultUser(String value) throws MgmtException {
            setStringAttribute("DefaultUser", value);
        }

        public IMgmtAttributeMetaData getDefaultUserMetaData() throws MgmtException {
            return getAttributeMetaData("DefaultUser");
        }

        /*
         * CONNECT_TIMEOUT attribute
         */
        public int getConnectTimeout() throws MgmtException {
            // Separate from SOCKET_CONNECT_TIMEOUT; each has its own key and no relation is
            // checked here.
            return getIntegerAttribute("CONNECT_TIMEOUT");
        }

        public void setConnectTimeout(int value) throws MgmtException {
            setIntegerAttribute("CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getConnectTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("CONNECT_TIMEOUT");
        }

    }

    /*
     * nested type for FAULT_TOLERANCE_PARAMETERS attribute
     */

    public static class AbstractFaultToleranceType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractFaultToleranceType {
    
        /**
         * Fault-tolerance sub-bean; its keys are resolved under the parent and bean name given
         * here, and include one reference to another bean.
         */
        public AbstractFaultToleranceType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * FAULT_TOLERANCE_PEER_REF attribute
         */
        public IMgmtBeanBase getFaultTolerancePeerRef() throws MgmtException {
            // Uses the reference helper, so the result is another bean as IMgmtBeanBase rather
            // than a scalar; a missing reference raises the helper's exception.
            return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
        }

        /**
         * Returns the caller's bean, which may be null, when FAULT_TOLERANCE_PEER_REF is not
         * found; other exceptions propagate.
         */
        public IMgmtBeanBase getFaultTolerancePeerRef(IMgmtBeanBase defaultValue) throws MgmtException {
            try {
                return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }
        }

        /**
         * Stores the given bean through the reference helper under FAULT_TOLERANCE_PEER_REF.
         */
        public void setFaultTolerancePeerRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("FAULT_TOLERANCE_PEER_REF", (IMgmtBeanBase)value);
        }

        public IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData() throws MgmtException {
            return getAttributeMetaData("FAULT_TOLERANCE_PEER_REF");
        }

        /*
         * FAULT_DETECTION_TIMEOUT attribute
         */
        public int getFaultDetectionTimeout() throws MgmtException {
            // Integer timeout; no relation to FAULT_DETECTION_INTERVAL is enforced here.
            return getIntegerAttribute("FAULT_DETECTION_TIMEOUT");
        }

        public void setFaultDetectionTimeout(int value) throws MgmtException {
            setIntegerAttribute("FAULT_DETECTION_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("FAULT_DETECTION_TIMEOUT");
        }

        /*
         * FAULT_TOLERANCE_ROLE attribute
         */
        public String getFaultToleranceRole() throws MgmtException {
            // The role is an uninterpreted string; no list of allowed values is checked in this
            // class.
            return getStringAttribute("FAULT_TOLERANCE_ROLE");
        }

        public void setFaultToleranceRole(String value) throws MgmtException {
            setStringAttribute("FAULT_TOLERANCE_ROLE", value);
        }

        public IMgmtAttributeMetaData getFaultToleranceRoleMetaData() throws MgmtException {
            return getAttributeMetaData("FAULT_TOLERANCE_ROLE");
        }

        /*
         * START_ACTIVE attribute
         */
        public boolean getStartActive() throws MgmtException {
            // Boolean flag with no default overload.
            return getBooleanAttribute("START_ACTIVE");
        }

        public void setStartActive(boolean value) throws MgmtException {
            setBooleanAttribute("START_ACTIVE", value);
        }

        public IMgmtAttributeMetaData getStartActiveMetaData() throws MgmtException {
            return getAttributeMetaData("START_ACTIVE");
        }

        /*
         * FAULT_DETECTION_INTERVAL attribute
         */
        public int getFaultDetectionInterval() throws MgmtException {
            // Integer interval stored as passed, with no bound applied here.
            return getIntegerAttribute("FAULT_DETECTION_INTERVAL");
        }

        public void setFaultDetectionInterval(int value) throws MgmtException {
            setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
        }

        /*
         * FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT attribute
         */
        public int getFailureDetectionSocketConnectTimeout() throws MgmtException {
            // A separate key from the central connection's SOCKET_CONNECT_TIMEOUT; the two are
            // stored independently.
            return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
        }

        /**
         * Returns the argument only when the key is not found; a stored value always wins.
         */
        public int getFailureDetectionSocketConnectTimeout(int defaultValue) throws MgmtException {
            try {
                return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setFailureDetectionSocketConnectTimeout(int value) throws MgmtException {
            setIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionSocketConnectTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
        }

        /*
         * FAILURE_DETECTION_DEFAULT_USER attribute
         */
        public String getFailureDetectionDefaultUser() throws MgmtException {
            // Plain form: an unset value is reported by the helper, not replaced.
            return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
        }

        /**
         * Falls back to the argument only on AttributeNotFoundException.
         */
        public String getFailureDetectionDefaultUser(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setFailureDetectionDefaultUser(String value) throws MgmtException {
            setStringAttribute("FAILURE_DETECTION_DEFAULT_USER", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionDefaultUserMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_USER");
        }

        /*
         * FAILURE_DETECTION_CONNECTIONURLS attribute
         */
        public String getFailureDetectionConnectionurls() throws MgmtException {
            // URLs held as one string, not parsed here.
            return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
        }

        /**
         * Returns the caller's default only for a missing key, as the other fallback overloads do.
         */
        public String getFailureDetectionConnectionurls(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setFailureDetectionConnectionurls(String value) throws MgmtException {
            setStringAttribute("FAILURE_DETECTION_CONNECTIONURLS", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionConnectionurlsMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_CONNECTIONURLS");
        }

        /*
         * FAILURE_DETECTION_CONNECT_TIMEOUT attribute
         */
        public int getFailureDetectionConnectTimeout() throws MgmtException {
            // Separate from FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT; each is read under its own
            // literal.
            return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
        }

        /**
         * Worked case: getFailureDetectionConnectTimeout(30) yields 30 for a missing key and the
         * stored int otherwise.
         */
        public int getFailureDetectionConnectTimeout(int defaultValue) throws MgmtException {
            try {
                return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setFailureDetectionConnectTimeout(int value) throws MgmtException {
            setIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionConnectTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_CONNECT_TIMEOUT");
        }

        /*
         * FAILURE_DETECTION_DEFAULT_PASSWORD attribute
         */
        public String getFailureDetectionDefaultPassword() throws MgmtException {
            // Plain form: a missing key reaches the caller as the helper's exception.
            return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
        }

        /**
         * Returns the argument only on AttributeNotFoundException; any other MgmtException
         * propagates.
         */
        public String getFailureDetectionDefaultPassword(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setFailureDetectionDefaultPassword(String value) throws MgmtException {
            setStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionDefaultPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_PASSWORD");
        }

    }

    /*
     * nested type for CONNECTION attribute
     */

    public static class AbstractConnectionType extends AbstractCentralConnectionType implements IAbstractContainerBean.IAbstractConnectionType {
    
        /**
         * Extends AbstractCentralConnectionType rather than MgmtSubBeanBase, so an instance
         * answers all of that class's keys under its own bean name and adds MANAGEMENT_NODE.
         */
        public AbstractConnectionType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * MANAGEMENT_NODE attribute
         */
        public String getManagementNode() throws MgmtException {
            // Plain form: no fallback for an unset MANAGEMENT_NODE.
            return getStringAttribute("MANAGEMENT_NODE");
        }

        /**
         * Returns the argument only when MANAGEMENT_NODE is not found.
         */
        public String getManagementNode(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("MANAGEMENT_NODE");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setManagementNode(String value) throws MgmtException {
            setStringAttribute("MANAGEMENT_NODE", value);
        }

        public IMgmtAttributeMetaData getManagementNodeMetaData() throws MgmtException {
            return getAttributeMetaData("MANAGEMENT_NODE");
        }

    }

    /*
     * nested type for entry attribute
     */

    public static class AbstractStartupParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractStartupParams {
    
        /**
         * Entries of the COMPONENTS map are built as ContainerBean.StartupParams with the map as
         * parent; the keys below then belong to that one entry.
         */
        public AbstractStartupParams(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * NATIVE_LIBRARIES attribute
         */
        public IContainerBean.ILibrariesType getNativeLibraries() throws MgmtException {
            // Passes this entry as the parent, so each component has its own NATIVE_LIBRARIES map
            // separate from every other entry.
            return new ContainerBean.LibrariesType(this, "NATIVE_LIBRARIES", false);
        }

        /**
         * Replaces this entry's NATIVE_LIBRARIES map as a whole through super.setAttribute.
         */
        public void setNativeLibraries(IContainerBean.ILibrariesType value) throws MgmtException {
            super.setAttribute("NATIVE_LIBRARIES", value);
        }

        /**
         * Built with the flag true; it is stored under this entry only through setNativeLibraries.
         */
        public IContainerBean.ILibrariesType createNativeLibraries() throws MgmtException {
            return new ContainerBean.LibrariesType(this, "NATIVE_LIBRARIES", true);
        }

        public IMgmtAttributeMetaData getNativeLibrariesMetaData() throws MgmtException {
            return getAttributeMetaData("NATIVE_LIBRARIES");
        }

        /*
         * AUTO_START attribute
         */
        public boolean getAutoStart() throws MgmtException {
            // Per-entry boolean flag with no default overload.
            return getBooleanAttribute("AUTO_START");
        }

        public void setAutoStart(boolean value) throws MgmtException {
            setBooleanAttribute("AUTO_START", value);
        }

        public IMgmtAttributeMetaData getAutoStartMetaData() throws MgmtException {
            return getAttributeMetaData("AUTO_START");
        }

        /*
         * TRACE_MASK attribute
         */
        public int getTraceMask() throws MgmtException {
            // Distinct from the container-level TRACE_MASK, since it is read on this entry, and
            // unlike that one it has no default overload.
            return getIntegerAttribute("TRACE_MASK");
        }

        public void setTraceMask(int value) throws MgmtException {
            setIntegerAttribute("TRACE_MASK", value);
        }

        public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException {
            return getAttributeMetaData("TRACE_MASK");
        }

        /*
         * CONFIG_REF attribute
         */
        public IMgmtBeanBase getConfigRef() throws MgmtException {
            // Reference to another bean read through the reference helper; no fallback form exists
            // for this key.
            return getReferenceAttribute("CONFIG_REF");
        }

        /**
         * Stores the given bean as this entry's CONFIG_REF through the reference helper.
         */
        public void setConfigRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("CONFIG_REF", (IMgmtBeanBase)value);
        }

        public IMgmtAttributeMetaData getConfigRefMetaData() throws MgmtException {
            return getAttributeMetaData("CONFIG_REF");
        }

        /*
         * DEPLOYMENT_PARAMETERS attribute
         */
        public IContainerBean.IDeploymentParametersSet getDeploymentParameters() throws MgmtException {
            // New ContainerBean.DeploymentParametersSet wrapper on each call, with this entry as
            // parent.
            return new ContainerBean.DeploymentParametersSet(this, "DEPLOYMENT_PARAMETERS", false);
        }

        /**
         * Replaces this entry's whole DEPLOYMENT_PARAMETERS map through super.setAttribute.
         */
        public void setDeploymentParameters(IContainerBean.IDeploymentParametersSet value) throws MgmtException {
            super.setAttribute("DEPLOYMENT_PARAMETERS", value);
        }

        /**
         * Built with the flag true; pass it to setDeploymentParameters to store it.
         */
        public IContainerBean.IDeploymentParametersSet createDeploymentParameters() throws MgmtException {
            return new ContainerBean.DeploymentParametersSet(this, "DEPLOYMENT_PARAMETERS", true);
        }

        public IMgmtAttributeMetaData getDeploymentParametersMetaData() throws MgmtException {
            return getAttributeMetaData("DEPLOYMENT_PARAMETERS");
        }

        /*
         * ENABLED_ALERTS attribute
         */
        public IContainerBean.IEnabledAlertsType getEnabledAlerts() throws MgmtException {
            // This entry's own ENABLED_ALERTS, kept apart from the container's attribute of the
            // same name by the parent passed in.
            return new ContainerBean.EnabledAlertsType(this, "ENABLED_ALERTS", false);
        }

        /**
         * Replaces this entry's alert map as a whole through super.setAttribute.
         */
        public void setEnabledAlerts(IContainerBean.IEnabledAlertsType value) throws MgmtException {
            super.setAttribute("ENABLED_ALERTS", value);
        }

        /**
         * Built with the flag true; stored only through setEnabledAlerts.
         */
        public IContainerBean.IEnabledAlertsType createEnabledAlerts() throws MgmtException {
            return new ContainerBean.EnabledAlertsType(this, "ENABLED_ALERTS", true);
        }

        public IMgmtAttributeMetaData getEnabledAlertsMetaData() throws MgmtException {
            return getAttributeMetaData("ENABLED_ALERTS");
        }

        /*
         * ENABLED_METRICS attribute
         */
        public IContainerBean.IEnabledMetricsType getEnabledMetrics() throws MgmtException {
            // This entry's own ENABLED_METRICS, separate from the container-level map of the same
            // key.
            return new ContainerBean.EnabledMetricsType(this, "ENABLED_METRICS", false);
        }

        /**
         * Replaces this entry's metric map as a whole through super.setAttribute.
         */
        public void setEnabledMetrics(IContainerBean.IEnabledMetricsType value) throws MgmtException {
            super.setAttribute("ENABLED_METRICS", value);
        }

        /**
         * Built with the flag true; stored only through setEnabledMetrics.
         */
        public IContainerBean.IEnabledMetricsType createEnabledMetrics() throws MgmtException {
            return new ContainerBean.EnabledMetricsType(this, "ENABLED_METRICS", true);
        }

        public IMgmtAttributeMetaData getEnabledMetricsMetaData() throws MgmtException {
            return getAttributeMetaData("ENABLED_METRICS");
        }

    }

    /*
     * nested Map type for ENABLED_ALERTS attribute
     */

    public static class AbstractEnabledAlertsType extends MgmtMapBase implements IAbstractContainerBean.IAbstractEnabledAlertsType {
    
        /**
         * Map of alert entries, each a ContainerBean.EnabledAlertParams sub-bean keyed by alert
         * name.
         */
        public AbstractEnabledAlertsType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * New wrapper on each call, named by the argument and flagged false, with this map as
         * parent.
         */
        public IContainerBean.IEnabledAlertParams getEntry(String name) throws MgmtException {
            return new ContainerBean.EnabledAlertParams(this, name, false);
        }

        /**
         * Placeholder name "entry" with the flag true; the entry is filed under its real name by
         * addEntry.
         */
        public IContainerBean.IEnabledAlertParams createEntry() throws MgmtException {
            return new ContainerBean.EnabledAlertParams(this, "entry", true);
        }

        /**
         * Stores the alert wrapper under the caller's name through MgmtMapBase.add.
         */
        public void addEntry(String name,IContainerBean.IEnabledAlertParams value) throws MgmtException {
            super.add(name, value);
        }

        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested type for entry attribute
     */

    public static class AbstractEnabledAlertParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractEnabledAlertParams {
    
        /**
         * Alert entry sub-bean with a low and a high threshold key, resolved under the name the
         * map gave it.
         */
        public AbstractEnabledAlertParams(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * LOW_THRESHOLDS attribute
         */
        public String getLowThresholds() throws MgmtException {
            // Thresholds are kept as strings; this class does not parse them into numbers.
            return getStringAttribute("LOW_THRESHOLDS");
        }

        /**
         * Falls back to the argument only on AttributeNotFoundException.
         */
        public String getLowThresholds(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("LOW_THRESHOLDS");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setLowThresholds(String value) throws MgmtException {
            setStringAttribute("LOW_THRESHOLDS", value);
        }

        public IMgmtAttributeMetaData getLowThresholdsMetaData() throws MgmtException {
            return getAttributeMetaData("LOW_THRESHOLDS");
        }

        /*
         * HIGH_THRESHOLDS attribute
         */
        public String getHighThresholds() throws MgmtException {
            // Separate key from LOW_THRESHOLDS; nothing here checks that the high value exceeds
            // the low one.
            return getStringAttribute("HIGH_THRESHOLDS");
        }

        /**
         * Returns the argument only when HIGH_THRESHOLDS is not found.
         */
        public String getHighThresholds(String defaultValue) throws MgmtException {
            try {
                return getStringAttribute("HIGH_THRESHOLDS");
            } catch(AttributeNotFoundException e) {
                return defaultValue;
            }            
        }

        public void setHighThresholds(String value) throws MgmtException {
            setStringAttribute("HIGH_THRESHOLDS", value);
        }

        public IMgmtAttributeMetaData getHighThresholdsMetaData() throws MgmtException {
            return getAttributeMetaData("HIGH_THRESHOLDS");
        }

    }

    /*
     * nested type for entry attribute
     */

    public static class AbstractExtensionType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractExtensionType {
    
        /**
         * Extension entry sub-bean, holding an on/off flag and a reference to the extension's
         * configuration bean.
         */
        public AbstractExtensionType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * EXTENSION_ACTIVE attribute
         */
        public boolean getExtensionActive() throws MgmtException {
            // Boolean flag per extension entry, with no default overload.
            return getBooleanAttribute("EXTENSION_ACTIVE");
        }

        public void setExtensionActive(boolean value) throws MgmtException {
            setBooleanAttribute("EXTENSION_ACTIVE", value);
        }

        public IMgmtAttributeMetaData getExtensionActiveMetaData() throws MgmtException {
            return getAttributeMetaData("EXTENSION_ACTIVE");
        }

        /*
         * EXTENSION_CONFIG_REF attribute
         */
        public IMgmtBeanBase getExtensionConfigRef() throws MgmtException {
            // Reads the configuration bean through the reference helper; a missing reference
            // reaches the caller as the helper's exception.
            return getReferenceAttribute("EXTENSION_CONFIG_REF");
        }

        /**
         * Stores the given bean as EXTENSION_CONFIG_REF through the reference helper.
         */
        public void setExtensionConfigRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("EXTENSION_CONFIG_REF", (IMgmtBeanBase)value);
        }

        public IMgmtAttributeMetaData getExtensionConfigRefMetaData() throws MgmtException {
            return getAttributeMetaData("EXTENSION_CONFIG_REF");
        }

    }

    /*
     * nested Map type for NATIVE_LIBRARIES attribute
     */

    public static class AbstractLibrariesType extends MgmtMapBase implements IAbstractContainerBean.IAbstractLibrariesType {
    
        /**
         * Map of native-library entries, each a ContainerBean.LibraryParams sub-bean keyed by
         * name.
         */
        public AbstractLibrariesType(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * New wrapper on each call with the given name and the flag false.
         */
        public IContainerBean.ILibraryParams getEntry(String name) throws MgmtException {
            return new ContainerBean.LibraryParams(this, name, false);
        }

        /**
         * Placeholder name "entry" with the flag true; addEntry supplies the real name.
         */
        public IContainerBean.ILibraryParams createEntry() throws MgmtException {
            return new ContainerBean.LibraryParams(this, "entry", true);
        }

        /**
         * Files the library wrapper under the caller's name through MgmtMapBase.add.
         */
        public void addEntry(String name,IContainerBean.ILibraryParams value) throws MgmtException {
            super.add(name, value);
        }

        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested Map type for DEPLOYMENT_PARAMETERS attribute
     */

    public static class AbstractDeploymentParametersSet extends MgmtMapBase implements IAbstractContainerBean.IAbstractDeploymentParametersSet {
    
        /**
         * Despite the name, this extends MgmtMapBase like the other maps, so parameters are
         * reached by name through the same get, create, add and delete calls.
         */
        public AbstractDeploymentParametersSet(IMgmtBase parent,String beanName, boolean parentIsNew) 
            throws MgmtException {
            super(parent,beanName, parentIsNew);
        }

        /**
         * Wraps the named parameter in a new ContainerBean.DeploymentParameterType with the flag
         * false.
         */
        public IContainerBean.IDeploymentParameterType getEntry(String name) throws MgmtException {
            return new ContainerBean.DeploymentParameterType(this, name, false);
        }

        /**
         * Placeholder name "entry" with the flag true; the parameter takes its real name from
         * addEntry.
         */
        public IContainerBean.IDeploymentParameterType createEntry() throws MgmtException {
            return new ContainerBean.DeploymentParameterType(this, "entry", true);
        }

        /**
         * Stores the parameter wrapper under the caller's name through MgmtMapBase.add.
         */
        public void addEntry(String name,IContainerBean.IDeploymentParameterType value) throws MgmtException {
            super.add(name, value);
        }

        public void deleteEntry(String name) throws MgmtException {
            super.delete(name);
        }
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException {
            return getAttributeMetaData("entry");
        }

    }

    /*
     * nested type for entry attribute
     */

    public static class AbstractLibraryParams extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractLibraryParams {
    
        /**
         * Library entry sub-bean with a single path key.
         */
        public AbstractLibraryParams(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * NATIVE_LIBRARY_PATH attribute
         */
        public String getNativeLibraryPath() throws MgmtException {
            // The path is an uninterpreted string with no default overload.
            return getStringAttribute("NATIVE_LIBRARY_PATH");
        }

        public void setNativeLibraryPath(String value) throws MgmtException {
            setStringAttribute("NATIVE_LIBRARY_PATH", value);
        }

        public IMgmtAttributeMetaData getNativeLibraryPathMetaData() throws MgmtException {
            return getAttributeMetaData("NATIVE_LIBRARY_PATH");
        }

    }

    /*
     * nested type for entry attribute
     */

    public static class AbstractDeploymentParameterType extends MgmtSubBeanBase implements IAbstractContainerBean.IAbstractDeploymentParameterType {
    
        /**
         * Deployment-parameter entry with a single VALUE key, resolved under the name the map gave
         * it.
         */
        public AbstractDeploymentParameterType(IMgmtBase parent, String beanName, boolean parentIsNew)
            throws MgmtException {
            super(parent, beanName, parentIsNew);
        }

        /*
         * VALUE attribute
         */
        public String getValue() throws MgmtException {
            // Returns the parameter's value as a string; an unset VALUE raises the helper's
            // exception, since there is no fallback form.
            return getStringAttribute("VALUE");
        }

        public void setValue(String value) throws MgmtException {
            setStringAttribute("VALUE", value);
        }

        public IMgmtAttributeMetaData getValueMetaData() throws MgmtException {
            return getAttributeMetaData("VALUE");
        }

    }

}
