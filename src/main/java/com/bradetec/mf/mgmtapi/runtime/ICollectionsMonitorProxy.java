package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;

import javax.management.AttributeList;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * The Management API for the Collections Monitor.
 */
public interface ICollectionsMonitorProxy
{

    /* Attributes */
  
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
     * Retrieves whether or not notifications are stored in history.
     * @return True if notifications are stored in history; otherwise false
     */
    public Boolean getSaveMonitoredNotifications();
    
    /**
      * Sets whether or not notifications are stored in history.
      * @param save True to store notifications in history; otherwise false
      */
    public void setSaveMonitoredNotifications(Boolean save);
    
    /**
     * Retrieves whether or not threshold notifications are stored in history.
     * @return True if threshold notifications are stored in history; otherwise false
     */
    public Boolean getSaveThresholdNotifications();
    
    /**
     * Sets whether or not threshold notifications are stored in history.
     * @param save True to store threshold notifications in history; otherwise false
     */
    public void setSaveThresholdNotifications(Boolean save);
    
    /**
     * Retrieves whether repeat metric alerts are enabled.
     * Repeat metric alerts send metric alerts every
     * time a threshold is exceeded during a metric collection interval.
     * Normally, only one metric alert is sent for each metric when 
     * the metric exceeds a threshold during a collection interval.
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
     * Retrieves the version of the collection monitor.
     * @return collection monitor version
     */
    public String getReleaseVersion();

    /**
     * Retrieves the current error level as a string..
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
     * Retrieves the configuration ID of the container.
     * @return Configuration ID of the container
     */
    public String getConfigID();
    
    /**
     * Retrieves the amount of time in hours to store metric and notification data in history.
     * @return Amount of time in hours to store metric and notification data in history
     */
    public Integer getHistoryDurationHours();
    
    /**
     * Sets the amount of time in hours to store metric and notification data in history. A value of 0
     * indicates that no history is stored in the collections monitor.
     * @param hours Amount of time in hours to store metric and notification data in history
     */
    public void setHistoryDurationHours(Integer hours);
    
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
     * Adds and enables one or more metrics to be monitored. The updated metric data will be available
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
     * @return An array of IMetricInfo objects representing all of the metrics that can be added to a collections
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
     * Retrieves a list of the forwarded notifications from a collection 
     * and their notification types.
     * 
     * @param collectionName Name of component in collection to monitor
     * @return An array of forwarded notifications types in a collection
     */
    public MBeanNotificationInfo[] getForwardedNotificationsInfo(String collectionName);

   /**
     * Clears the metric statistics for container.
     */
    public void resetMetrics();
    
    /**
     * Retrieves all history of stored notifications for the specified components.
     * If null is specified for startTime, oldest stored time of the specified collection 
     * in history will be used as the start time. If null or 0 is specified for 
     * endTime, the current time of the manageMed system will be used as the end time.
     * @param components Name of components in collection to return notifications for or
     * null for all components in collection
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return Stored notification data for the specified components and time range
     */
    public IMonitoredNotifications getStoredNotifications(String[] components, Long startTime, Long endTime);

    /**
     * Retrieves all history of stored metrics for the specified components and their instances.
     * If null is specified for startTime, oldest stored time of the specified collection 
     * in history will be used as the start time. If null or 0 is specified for 
     * endTime, the current time of the manageMed system will be used as the end time.
     * @param components Name of components in collection to return metrics for
     * or null for all components in collection
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return Stored metric history data for the specified collection components and time range
     */
    public IMonitoredMetrics getStoredMetrics(String[] components, Long startTime, Long endTime);

    /**
     * Retrieves all threshold notification history for all collections.
     * If null is specified for startTime, oldest stored time of the specified collection 
     * in history will be used as the start time. If null or 0 is specified for 
     * endTime, the current time of the manageMed system will be used as the end time.
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return Stored threshold notification history for all collections and specified time range
     */
    public INotification[] getThresholdNotificationHistory(Long startTime, Long endTime);

    /**
     * Retrieves a list of unique instance names for a component.
     * @param collectionName Name of the collection with the component to monitor
     * @param metric Metric Identity for retrieving metric history for a component
     * @return An array of unique instance names for a component
     */
    public String[] getInstanceMetricNames(String collectionName, IMetricIdentity metric);

    /**
     * Retrieves the stored metric history for the specified collection and component.
     * If startTime or endTime are null, this method returns metric history for all
     * available time in history.
     * 
     * @param collectionName  Name of the collection with the component to monitor
     * @param metrics One or more unique metric ids; null for all metrics or 
     * specific instance name for a specific instance history
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return    Stored metric history data for the specified collection and time range
     */
    public IMetricsData getMetricHistory(String collectionName, IMetricIdentity[] metrics, Long startTime, Long endTime);

    /**
     * Retrieves all history of stored notifications for a specified application and its components.
     * If null is specified for startTime, oldest stored time of the specified collection 
     * in history will be used as the start time. If null or 0 is specified for 
     * endTime, the current time of the manageMed system will be used as the end time.
     * @param collectionName  Name of the collection with the component to monitor
     * @param components Name of components in collection to return notifications for
     * or null for all components in collection
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return Stored notification data for the specified application, components, and time range
     */
    public INotification[] getNotificationHistory(String collectionName, String[] components, Long startTime, Long endTime);
    
    /**
     * Retrieves a list of monitored collections.
     * @return A list of monitored collections
     */
    public String[] getMonitoredCollections();
    
    /**
     * Retrieves a list of monitored metrics for all collections.
     * @param collectionName component name of a collection
     * @return a list of monitored metrics for all collections
     */
    public IMetricInfo[] getMonitoredMetricsInfo(String collectionName);
    
    /**
     * Clears the history data of collections monitor immediately.
     */
    public void clearHistory();

    /**
     * Retrieves the aggregate metric data for a component in a collection.
     * @param collectionName Name of the collection to retrieve aggregate data from
     * @param metrics One or more unique metric ids. Only used in host/group aggregation.
     * @param startTime  UTC time to start time range, -1 for local Agent clock time
     * @param endTime    UTC time to end time range, -1 for local Agent clock time
     * @return An IAggregateMetricsData object representing the aggregate of all 
     * hosts and groups belonging to a collection or an IMetricsData array if requesting 
     * aggregate data for all instances of a specified metric component name
     */
    public IAggregateMetricsData getAggregateMetricsData(String collectionName, IMetricIdentity[] metrics, Long startTime, Long endTime);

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
     * Performs a Graceful Stop of the Container. The next operation
     * that will be required is either a start or reload.
     */
    public void stop();

     /* used for JMX notifications */
    public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
    /**
     * State notification strings here use the same literals as the agent, agent manager and
     * directory proxies.
     */
    public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
    /**
     * "system.monitor.Threshold" is the type used for threshold events.
     * getThresholdNotificationHistory and setSaveThresholdNotifications refer to these threshold
     * notifications.
     */
    public static final String SYSTEM_MONITOR_THRESHOLD_NOTIFICATION_ID = "system.monitor.Threshold";
    public static final String APPLICATION_ALERT_MONITOR_NOTIFICATIONS_NOTIFICATIONSPERSECOND_NOTIFICATION_ID = "application.alert.storage.notifications.NotificationsPerSecond";
    public static final String APPLICATION_ALERT_MONITOR_NOTIFICATIONS_METRICSPERSECOND_NOTIFICATION_ID = "application.alert.storage.notifications.MetricsPerSecond";
    public static final String APPLICATION_ALERT_MONITOR_NOTIFICATIONS_MAXMETRICLATENCY_NOTIFICATION_ID = "application.alert.storage.notifications.MaxMetricLatency";
    public static final String APPLICATION_ALERT_MONITOR_NOTIFICATIONS_AVERAGEMETRICLATENCY_NOTIFICATION_ID = "application.alert.storage.notifications.AverageMetricLatency";
    /**
     * "application.alert." + "storage.notifications.StoredPerMinute" matches the metric identity
     * path on line 1665.
     */
    public static final String APPLICATION_ALERT_STORAGE_NOTIFICATIONS_STOREDPERMINUTE_NOTIFICATION_ID = "application.alert.storage.notifications.StoredPerMinute";
    /**
     * This matches the identity on line 1666 by the same "application.alert." + path rule.
     */
    public static final String APPLICATION_ALERT_STORAGE_METRICS_STOREDPERMINUTE_NOTIFICATION_ID = "application.alert.storage.metrics.StoredPerMinute";
    /**
     * The collections monitor's metrics use the "monitor" and "storage" categories rather than
     * "system". Scoped queries for "system" metrics therefore do not return them.
     */
    public static final IMetricIdentity MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"monitor", "notifications", "NotificationsPerSecond"});
    public static final IMetricIdentity MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"monitor", "metrics", "MetricsPerSecond"});
    /**
     * The three latency identities, Average, Max and Min, share the "monitor.metrics" path and
     * differ only in the final segment.
     */
    public static final IMetricIdentity MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"monitor", "metrics", "AverageMetricLatency"});
    public static final IMetricIdentity MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"monitor", "metrics", "MaxMetricLatency"});
    public static final IMetricIdentity MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"monitor", "metrics", "MinMetricLatency"});
    /**
     * The storage rates are per minute, while the monitor rates on lines 1660 and 1661 are per
     * second.
     */
    public static final IMetricIdentity STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"storage", "notifications", "StoredPerMinute"});
    public static final IMetricIdentity STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"storage", "metrics", "StoredPerMinute"});
 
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
