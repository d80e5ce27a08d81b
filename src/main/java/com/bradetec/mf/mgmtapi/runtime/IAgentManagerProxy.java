package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IState;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * The Management API for the Agent Manager.
 */
public interface IAgentManagerProxy
{

    /* Attributes */
  
    /**
     * Retrieves the maximum size for the polling thread pool.
     * @return Maximize polling thread pool size
     */
    public Integer getMaxPollingThreads();
    
    /**
     * Retrieves the minimum size for the polling thread pool.
     * @return Minimum polling thread pool size
     */
    public Integer getMinPollingThreads();
    
    /**
     * Retrieves the maximum time interval to collect metric data, in seconds.
     * @return Metrics collection interval, in seconds
     */
    public Integer getMetricsCollectionInterval();
    
    /**
     * Sets the maximum time interval to collect metric data, in seconds.
     * @param interval Metrics collection interval, in seconds
     */
    public void setMetricsCollectionInterval(Integer interval);
    
    /**
     * Retrieves whether repeat metric alerts are enabled. Repeat metric alerts send metric alerts every
     * time a threshold is exceeded during a metric collection interval. Normally, only one metric alert
     * is sent for each metric when the metric exceeds a threshold during a collection interval.
     * @return True if repeat metric alerts are enabled; otherwise false
     */
    public Boolean getRepeatMetricAlerts();
    
    /**
     * Sets whether repeat metric alerts are enabled. Repeat metric alerts send metric alerts every
     * time a threshold is exceeded during a metric collection interval. Normally, only one metric alert
     * is sent for each metric when the metric exceeds a threshold during a collection interval. Enabling
     * repeat metric alerts can cause heavy alert traffic across the payload channel.
     * @param repeat True to enable repeat metric alerts; false to disable it
     */
    public void setRepeatMetricAlerts(Boolean repeat);
    
    /**
     * Retrieves the maximize time interval to refresh metric data, in seconds.
     * @return Refresh metrics interval, in seconds
     */
    public Integer getMetricsRefreshInterval();
    
    /**
     * Sets the maximum time interval to refresh metric data, in seconds.
     * @param interval Refresh metrics interval, in seconds
     */
    public void setMetricsRefreshInterval(Integer interval);
    
    /**
     * Retrieves the current state of the container.
     * @return Current container state
     */
    public Short getState();
    
    /**
     * Retrieves the current state of the container as a string.
     * @return Current container state as a string
     */
    public String getStateString();

    /**
     * Retrieves the classname of the container.
     * @return Container classname
     */
    public String getClassname();

    /**
     * Retrieves the classpath of the container.
     * @return Container classpath
     */
    public String getClasspath();

    /**
     * Retrieves the current error level as a string.
     * @return Current error level as a string
     */
    public String getLastErrorLevelString();

    /**
     * Retrieves the current log level.
     * @return Current log level
     */
    public Integer getTraceMask();
    
    /**
     * Retrieves the enabled log trace levels as a string
     * @return Enabled log trace levels
     */
    public String getTraceMaskValues();

    /**
     * Retrieves the current error message.
     * @return Current error message
     */
    public String getLastError();
    
    /**
     * Retrieves the version of the agent manager
     * @return agent manager version
     */
    public String getReleaseVersion();

    /**
     * Retrieves the current error level.
     * @return Current error level
     */
    public Integer getLastErrorLevel();

    
    /**
     * Sets the log level. This currently requires a reload to take effect.
     * @param traceMask Log level
     */
    public void setTraceMask(Integer traceMask);

    /**
     * Retrieves the container uptime in seconds.
     * @return Container uptime in seconds
     */
    public Long getUptime();

    /**
     * Retrieves the size of the Framework log file.
     * @return Size of the Framework log file in bytes
     */
    public Long getLogFileSize();
    
    /**
     * Retrieves the log file's rollover threshold in bytes.
     * @return Log file's rollover threshold in bytes
     */
    public Long getLogFileSizeThreshold();
    
    /**
     * Sets the log file's rollover threshold in bytes.  This currently requires
     * a reload to take effect.
     * @param sizeThreshold Log file's rollover threshold in bytes
     */
    public void setLogFileSizeThreshold(Long sizeThreshold);

    /**
     * Retrieves the log file's max number of hours between rollover.
     * @return Log file's max number of hours between rollover
     */
    public Integer getLogFileRolloverTimeInterval();

    /**
     * Sets the log file's max number of hours between rollover.  This currently requires
     * a reload to take effect.
     * @param timeInterval Log file's max number of hours between rollover
     */
    public void setLogFileRolloverTimeInterval(Integer timeInterval);

    /**
     * Retrieves the log file's max file size in bytes before it rolls over.
     * @return Log file's max file size in bytes before rolling over
     */
    public Long getLogFileRolloverSizeThreshold();

    /**
     * Sets the log file's max file size in bytes before it rolls over. This currently requires
     * a reload to take effect.
     * @param sizeThreshold Log file's max file size in bytes before rolling over
     */
    public void setLogFileRolloverSizeThreshold(Long sizeThreshold);

    /**
     * Retrieves the name of the log file.
     * @return Name of the log file
     */
    public String getLogFile();
    
    /**
     * Sets the name of the log file.  This currently requires
     * a reload to take effect.
     * @param logFile Name of the log file to write
     */
    public void setLogFile(String logFile);
    /**
     * Indicates whether or not allow the failover of the associated local services
     * @return True if allow the failover of the associated local services; otherwise false
     */
    public Boolean getAllowFailover();

    /**
     * Indicates whether or not allow the failover of the associated local services
     * @param allowFailover True to allow the failover of the associated local services; otherwise false
     */
    public void setAllowFailover(Boolean allowFailover);

    /**
     * Retrieves the current Fault-Tolerant State of the container.
     * @return Current Fault-Tolerant State of the container
     */
    public Short getFaultTolerantState();

    /**
     * Retrieves the current Fault-Tolerant State of the container as a string.
     * @return Current Fault-Tolerant State of the container as a string
     */
    public String getFaultTolerantStateString();

    /**
     * Retrieves the current active role of the container in a cluster..
     * @return Current active role of the container in a cluster
     */
    public String getFaultToleranceRole();
    
	/**
	 * Retrieves the configuration ID of the manageMed container.
	 * @return Configuration ID of the manageMed container
	 */
	public String getConfigID();

   /**
     * Clears the current Framework log file (deletes its contents).
     */
    public void clearLogFile();
    
    /**
     *  Saves the current Framework log file.
     */
    public void saveLogFile(String saveName);
    
    /**
     * Retrieves a portion of the current Framework log file.
     * The beginning and/or end of the log in between the specified
     * timestamps will be returned. Specifying null start and endtime
     * values will result in the entire log being returned. Specifying an
     * endtime of 0 will result in the log being returned from the
     * specified starttime to the end of the log.
     * @param startTime Timestamp in milliseconds to extract or beginning of log if null
     * @param endTime Timestamp in milliseconds to stop extracting.  If null or 0, end of the log will be used.
     * @return Portion of the Framework log file
     */
   public String getLogExtract(Long startTime, Long endTime);
    
    /**
     * Retrieves a portion of the current Framework log file and the total log file size
     * The beginning and/or end of the log in between the specified
     * timestamps will be returned. Specifying null start and endtime
     * values will result in the entire log being returned. Specifying an
     * endtime of 0 will result in the log being returned from the
     * specified starttime to the end of the log.
     * @param startTime Timestamp in milliseconds to extract or beginning of log if null
     * @param endTime Timestamp in milliseconds to stop extracting.  If null or 0, end of the log will be used.
     * @return CompositeData which holds a part of log file and the log file's total size
     */
    public CompositeData getLogExtractAndLogFileSize(Long startTime, Long endTime);
 
    /**
     * Retrieves the attribute values for a list of attribute names.
     * @param An array of attribute names to be retrieved
     * @return The list of attribute names and their values
     */
    public AttributeList getAttributes(String[] attrNames);

    /**
     * Sets the attribute values.
     * @param An <CODE>AtrributeList</CODE> containing the attribute names and their values
     * @return The list of attribute names and their values that successfully were set 
     */
    public AttributeList setAttributes(AttributeList attrList);

	/**
     * Clears the current error.
     */
    public void clearError();


    /**
     * Adds and enables one or more metrics to be monitored. They updated metric data will be available
     * and reported in the next collection.
     * @param metrics One or more unique metric ids to enable
     */
    public void enableMetrics(IMetricIdentity[] metrics);

    /**
     * Disables one or more metrics from being monitored. They will no longer be reported as metric data.
     * @param metrics One or more unique metric ids to disable
     */
    public void disableMetrics(IMetricIdentity[] metrics);

    /**
     * Adds and enables one or more alerts to be enabled on metrics. Alarms are generated and sent when
     * threshold values are exceeded.
     * @param alerts One or more alerts to enable on metrics
     */
    public void enableAlerts(IAlert[] alerts);

    /**
     * Retrieves the enabled alerts for one or more metrics.
     * @param metrics One or more unique metric ids or null for all metrics
     * @return One or more IAlert objects representing all of the enabled metric alerts or null
     */
    public IAlert[] getEnabledAlerts(IMetricIdentity[] metrics);

    /**
     * Disables one or more alerts on metric thresholds. They will no longer generate alarms.
     * @param alerts One or more alerts to disable
     */
    public void disableAlerts(IAlert[] alerts);

    /**
     * Retrieves one or more metrics for an object, scoped by the type of metric (e.g. system or application).
     * @param metrics Scope of the metrics to retrieve; null for all metrics
     * @return One or more metric IDs for the object, or null if none are found
     */
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metrics);

    /**
     * Retrieves one or more of the currently monitored metrics for an object, scoped by the type of metric (e.g. system or application).
     * @param metrics Scope of the metrics to retrieve; null for all metrics
     * @return One or more currently monitored metric IDs for the object, or null if none are found
     */
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metrics);

    /**
     * Retrieves the informational data for one or more metrics.
     * @return An array of IMetricInfo objects representing all of the metrics that can be monitored by the container
     */
    public IMetricInfo[] getMetricsInfo();

    /**
     * Retrieves the enabled metric data for one or more metrics of an object.
     * @param metrics One or more unique metric ids; null for all metrics
     * @param history True to include metric history; otherwise false
     * @return An IMetricsData object representing the metrics of the object
     */
    public IMetricsData getMetricsData(IMetricIdentity[] metrics, Boolean history);

    /**
     * Clears the metric statistics for container and all its children.
     */
    public void resetMetrics();
    
    /**
     * Performs a Graceful Stop of the Container.  All active
     * Metric Collection will be stopped.
     */
    public void stop();
    
    /**
     * Performs a Reload of the Container.  The configuration will 
     * be read from the XML document. Active Metric Collection will
     * be stopped momentarily while the configuration is reloaded.
     */
    public void reload();
    
    /**
     * Performs a Start of the Container.  If the container was
     * stopped and successfully restarted, active Metric collection
     * will automatically be resumed.
     */
    public void start();
    
    /**
     * Suspends the current Active Role of the container. This method will
     * only work if the agent is running in Fault Tolerant mode in a cluster.
     * 
     * @param duration duration in milliseconds to suspend the active service.
     * If the specified duration is 0, the active role will be suspended indefinitely;
     * if the specified duration is negative, the active role will be resumed immediately.
     */
    public void suspendActiveRole(Integer duration);
    
    /** 
     * Performs an invocation to the specified component.
     * A null value for target means that the operation is invoked on the manageMed agent.
     * A null value for signature means a signatureless form of the operation should be used.
     * For example, omit the target to restart the Agent.
     * @param target      The unique id of the component
     * @param operation   The operation name
     * @param params      The operation input parameters
     * @param signature   The operation signature
     * @param timeout     Timeout interval  
     * @return			    The operation's return value or wrapped collective status   
     */
    public Object invoke(String target, 
                         String operation,
				         Object params[],
				         String signature[],
                         Boolean isCollective,
                         Long timeout);

    /** 
     * Sets the specified attribute of the specified component.
     * A null value for target means that the operation is invoked on the manageMed agent.
     * @param target      The unique id of the component
     * @param attribute   The attribute name
     * @param value       The new attribute value
     * @param timeout     Timeout interval  
     * @return			    Wrapped collective status   
     */
    public ICollectiveOpStatus setAttribute(String target, String attribute, Object value, Boolean isCollective, Long timeout);

    /** 
     * Sets the value of specified attributes of the specified component.
     * A null value for target means that the operation is invoked on the manageMed agent.
     * @param target      The unique id of the component
     * @param attributes  A list of attributes' names
     * @param values      A list of attributes' values
     * @param timeout     Timeout interval  
     * @return			    Wrapped collective status   
     */
    public ICollectiveOpStatus setAttributes(String target, String[] attributes, Object[] values, Boolean isCollective, Long timeout);

   
   /**
     * Retrieves the state for a collective by sending an asynchronous
     * state request to all containers within a collective. 
     * @param collective The name of the collective.
     * @return The state of the containers in the specified collective
     */
    public IState[] getCollectiveState(String collective);

    /**
      * Retrieves the state for a collective by sending an asynchronous
      * state request to all containers within a collective. 
      * @param collective The names of the collectives.
      * @return The state of the containers in the specified collectives
      */
     public IState[] getCollectiveState(String[] collective);

    /**
     * Retrieves the state for a collective by sending an asynchronous
     * state request to all containers within a collective.
     * Collective name is inherited from FMF local config 
     * @return The state of the containers in the specified collective
     */
    public IState[] getCollectiveState();

	/* used for JMX notifications */
    public static final String GLOBAL_ID = "AGENT MANAGER";
	/**
	 * Fields declared in an interface are implicitly public, static and final. These values are
	 * therefore fixed when the code is compiled into implementers and callers, and a change needs
	 * both sides rebuilt.
	 */
	public static final String SYSTEM_STATE_STARTUP_NOTIFICATION_ID = "system.state.Startup";
	public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
	public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
	/**
	 * Of the notification types in this interface, "system.state.Unreachable" appears only here.
	 * Subscribers from the other proxies will not receive it.
	 */
	public static final String SYSTEM_STATE_UNREACHABLE_NOTIFICATION_ID = "system.state.Unreachable";
	public static final String SYSTEM_STATE_FAILOVER_NOTIFICATION_ID = "system.state.Failover";
	/**
	 * The log threshold and log failure types use the "system.log." prefix rather than
	 * "system.state.". A prefix filter written for state changes does not catch them.
	 */
	public static final String SYSTEM_LOG_THRESHOLD_NOTIFICATION_ID = "system.log.Threshold";
	public static final String SYSTEM_LOG_FAILURE_NOTIFICATION_ID = "system.log.Failure";
	/**
	 * An alert type is "system.alert." followed by the metric path joined with dots. For example,
	 * {"system", "pollthreads", "CurrentPoolSize"} gives
	 * "system.alert.system.pollthreads.CurrentPoolSize", so this string and the metric identity on
	 * line 665 must change together.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_NOTIFICATION_ID = "system.alert.system.pollthreads.CurrentPoolSize";
	/**
	 * This is built the same way from the PoolWaits identity on line 667: "system.alert." +
	 * "system.pollthreads.PoolWaits".
	 */
	public static final String SYSTEM_ALERT_SYSTEM_POLLTHREADS_POOLWAITS_NOTIFICATION_ID = "system.alert.system.pollthreads.PoolWaits";
    /**
     * MetricsFactory builds the identity from the three path segments when the interface is
     * initialized. The segment order (category, group, name) forms the hierarchy that
     * enableMetrics and getMetricsData scope against.
     */
    public static final IMetricIdentity SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "CurrentPoolSize"});
    /**
     * MaxPoolSize has no matching "system.alert." type declared here, unlike CurrentPoolSize and
     * PoolWaits.
     */
    public static final IMetricIdentity SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "MaxPoolSize"});
    public static final IMetricIdentity SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "PoolWaits"});

    // Standard JMX Management API
	
   /**
	 * Registers an MBeanNotificationListener object with this management object
	 * 
	 * @param listener
	 *            The listener object which will handle the notifications
	 *            emitted by the management object
	 * @param filter
	 *            The filter object. If filter is null, no filtering will be
	 *            performed before handling notifications
	 * @param handback
	 *            The context to be sent to the listener when a notification is
	 *            emitted
	 */
	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback);

	/**
	 * Removes an MBeanNotificationListener object from this management object
	 * 
	 * @param listener
	 *            The listener object which will be removed
	 */
	public void removeNotificationListener(NotificationListener listener);

}
