package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IContainerState;

import java.util.Properties;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * The Management API for the Agent
 */
public interface IAgentProxy
{
    /* Attributes */

    /**
     * Retrieves the Agent hostname.
     * @return Agent hostname
     */
    public String getHostname();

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
     * Sets whether or not container logs to stdout
     * 
     * @param logToConsole if true, turn on logging
     *        otherwise, turn logging off
     */
    
    public void setLogToConsole(Boolean logToConsole);
    
    /**
     * Retrieves whether or not container logs to stdout
     * 
     */
    public Boolean getLogToConsole();
    
    /**
     * Sets whether or not container logs to log file
     * 
     * @param logToFile if true, start logging to file
     * if false, stop logging to file
     */
    
    public void setLogToFile(Boolean logToFile);
    
    /**
     * Retrieves whether or not container logs to log file
     * 
     */
    public Boolean getLogToFile();
    
    
    /**
     * Retrieves the current log level.
     * @return Current log level
     */
    public Integer getTraceMask();
    
     /**
      * Sets the log level.  This currently requires
      * a reload to take effect.
      * @param traceMask Log level
      */
   public void setTraceMask(Integer traceMask);

    /**
     * Retrieves the enabled log trace levels as a string
     * @return Enabled log trace levels
     */
    public String getTraceMaskValues();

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
     * Retrieves the current error message.
     * @return Current error message
     */
    public String getLastError();

    /**
     * Retrieves the current error level.
     * @return Current error level
     */
    public Integer getLastErrorLevel();

    /**
     * Retrieves the current error level as a string.
     * @return Current error level as a string
     */
    public String getLastErrorLevelString();

    /**
    * Retrieves the maximum number of threads available to the
    * container.
    *
    * @return The maximum number of threads in the thread pool
    */
    public Integer getMaxThreads();

    /**
    * Retrieves the minimum number of threads available to the
    * container.
    *
    * @return The minimum number of threads in the thread pool
    */
    public Integer getMinThreads();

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
     * time a threshold is exceeded during a metric collection interval.
     * @return True if repeat metric alerts are enabled; otherwise false
     */
    public Boolean getRepeatMetricAlerts();

    /**
     * Sets whether repeat metric alerts are enabled. Repeat metric alerts send metric alerts every
     * time a threshold is exceeded during a metric collection interval.
     * @param repeat True to enable repeat metric alerts; false to disable it
     */
    public void setRepeatMetricAlerts(Boolean repeat);

    /**
     * Retrieves the maximum time interval to refresh metric data, in seconds.
     * @return Refresh metrics interval, in seconds
     */
    public Integer getMetricsRefreshInterval();

    /**
     * Sets the maximum time interval to refresh metric data, in seconds.
     * @param interval Refresh metrics interval, in seconds
     */
    public void setMetricsRefreshInterval(Integer interval);

    /**
     * Retrieves the version of the container.
     * @return Current container version
     */
    public String getReleaseVersion();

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
     * Sets the name of the log file.
     * @param logFile Name to set as the log file
     */
    public void setLogFile(String logFile);

    /**
     * Set the agent to output a command line (or start script) instead of starting up.
     * @param cmdline true to perform as just described.
     */
    public void setCommandLine(Boolean cmdline);

    /**
     *  Returns whether or not to output a command line instead of starting up.
     *
     * @return Will the Container output just it's command line
     */
    public Boolean getCommandLine();

    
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
     * Retrieves the state of the container.
     * @return State of the container
     */
    public IContainerState getContainerState();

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
     * Diagnoses the container's components.
     * @param component Component to be diagnosed
     * @return A diagnostics summary for the container's component
     */
    public String diagnose(String component);

    /**
     * Pings the container.
     * @param arg Optional arguments
     * @return Diagnostic ping result from the container
     */
    public String ping(String arg);

    /**
     *Updates/reloads a particular component without restarting the manageMed Container.
     */
    public void reloadComponent(String component);

    /**
     * Performs a Graceful Shutdown of the Container.  The current session
     * will be immediately terminated; the container will terminate after the
     * connection stop timeout has elapsed.
     */
    public void shutdown();

    /**
     * Performs a Restart of the Container.  The Stub and the Container's
     * SingleServerManager will remain intact during Restart.  The operation
     * will not complete in the original session.
     */
    public void restart();

    /**
     * Performs a cleanRestart of the Container.  The current session will be
     * immediately terminated, and all components (including stub and single
     * server manager) will be erased.
     */
    public void cleanRestart();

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
     * Returns System properties for remote agent JVM
     */
    public Properties getJVMProperties();
    
    /**
     * Download all associated ActiveArchives to Agent ACTIVE_ARCHIVES_FOLDER
     */
    public void downloadArchives();
    
    /**
     * Downloads a specific archive from the specified url to the target folder.
     * @param sourceURL URL of archive to download
     * @param targetFolder Folder to store downloaded archive
     */
    public void downloadArchives(String sourceURL, String targetFolder);

	/**
     * Downloads a file.
     * @param sourceFile File to download
     * Remote file should be packaged in the ActiveArchive
     */
    public void downloadFile(String sourceFile);

     /* used for JMX notifications */
    public static final String ID = "AGENT";
	/**
	 * Implementing classes and callers share these notification constants. A listener registered
	 * through addNotificationListener receives the emitted type string and compares it with these
	 * values.
	 */
	public static final String SYSTEM_STATE_SHUTDOWN_NOTIFICATION_ID = "system.state.Shutdown";
	/**
	 * "system.state.ContainerState" is declared only by the agent proxy in this package.
	 */
	public static final String SYSTEM_STATE_CONTAINERSTATE_NOTIFICATION_ID = "system.state.ContainerState";
	public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
	/**
	 * Load and Unload form a pair. Listeners tracking component lifecycle usually subscribe to
	 * both strings.
	 */
	public static final String SYSTEM_STATE_LOAD_NOTIFICATION_ID = "system.state.Load";
	public static final String SYSTEM_STATE_UNLOAD_NOTIFICATION_ID = "system.state.Unload";
	public static final String SYSTEM_STATE_FAILOVER_NOTIFICATION_ID = "system.state.Failover";
	public static final String SYSTEM_LOG_THRESHOLD_NOTIFICATION_ID = "system.log.Threshold";
	public static final String SYSTEM_LOG_FAILURE_NOTIFICATION_ID = "system.log.Failure";
	/**
	 * "system.log.LogMessage" shares the "system.log." prefix with Threshold and Failure. A prefix
	 * filter on "system.log." therefore receives all three.
	 */
	public static final String SYSTEM_LOG_LOGMESSAGE_NOTIFICATION_ID = "system.log.LogMessage";
	/**
	 * Security denials use a separate "system.security." prefix, apart from state and log events.
	 */
	public static final String SYSTEM_SECURITY_MANAGEPERMISSIONDENIED_NOTIFICATION_ID = "system.security.ManagePermissionDenied";
	/**
	 * This follows the "system.alert." + metric path rule: {"system", "threads", "CurrentTotal"}
	 * becomes "system.alert.system.threads.CurrentTotal", which pairs it with line 1211.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_THREADS_CURRENTTOTAL_NOTIFICATION_ID = "system.alert.system.threads.CurrentTotal";
	/**
	 * This pairs with the AwaitingDispatch identity on line 1215 by the same prefix rule.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_NOTIFICATION_ID = "system.alert.system.notifications.AwaitingDispatch";
	/**
	 * This pairs with the CurrentUsage memory identity on line 1209.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_MEMORY_CURRENTUSAGE_NOTIFICATION_ID = "system.alert.system.memory.CurrentUsage";
	/**
	 * This pairs with line 1213. Unlike the agent manager's pollthreads metrics, this uses the
	 * "threads" group.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_THREADS_CURRENTPOOLSIZE_NOTIFICATION_ID = "system.alert.system.threads.CurrentPoolSize";
	/**
	 * This pairs with the PoolWaits identity on line 1214.
	 */
	public static final String SYSTEM_ALERT_SYSTEM_THREADS_POOLWAITS_NOTIFICATION_ID = "system.alert.system.threads.PoolWaits";
    /**
     * Each identity is created once, when the interface is initialized, from a category/group/name
     * path. Renaming a segment changes which metric getMetricsData and enableMetrics address.
     */
    public static final IMetricIdentity SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "memory", "CurrentUsage"});
    /**
     * MaxUsage has no alert type declared alongside it.
     */
    public static final IMetricIdentity SYSTEM_MEMORY_MAXUSAGE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "memory", "MaxUsage"});
    public static final IMetricIdentity SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "CurrentTotal"});
    /**
     * MaxPoolSize has no alert type here either, unlike CurrentPoolSize and PoolWaits.
     */
    public static final IMetricIdentity SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "MaxPoolSize"});
    public static final IMetricIdentity SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "CurrentPoolSize"});
    public static final IMetricIdentity SYSTEM_THREADS_POOLWAITS_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "PoolWaits"});
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "AwaitingDispatch"});
    /**
     * The "notifications" group holds three metrics: AwaitingDispatch, MaxAwaitingDispatch and
     * Dropped. Only AwaitingDispatch has an alert type above.
     */
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "MaxAwaitingDispatch"});
    /**
     * Dropped is the last identity in the "notifications" group.
     */
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "Dropped"});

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
