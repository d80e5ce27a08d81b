/*
 * Declares the management surface of a logger component: bulk and single attribute access, metric
 * and alert control, lifecycle calls and notification listener registration. It also fixes the
 * string IDs of the notifications it can emit and the metric identities they relate to. Most
 * attributes come as getter and setter pairs over boxed types. A getter with no setter is
 * read-only through this interface.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public interface ILoggerProxy
{
    // events
    public static final String APPLICATION_ALERT_LOGGER_METRICS_LOGGEDPERMINUTE_NOTIFICATION_ID = "application.alert.logger.metrics.LoggedPerMinute";
    /**
     * Each alert ID is its metric identity's three name parts joined by dots after an
     * application.alert prefix. For example, logger, metrics, LoggedPerMinute becomes
     * application.alert.logger.metrics.LoggedPerMinute, so a change to one name should be made in
     * both places.
     */
    public static final String APPLICATION_ALERT_LOGGER_NOTIFICATIONS_LOGGEDPERMINUTE_NOTIFICATION_ID = "application.alert.logger.notifications.LoggedPerMinute";
    /**
     * The system state IDs have no matching metric identity here; they name plain Offline and
     * Online notifications.
     */
    public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
    public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
    
    // metrics
    public static final IMetricIdentity LOGGER_METRICS_LOGGEDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[] {"logger", "metrics", "LoggedPerMinute"});
    /**
     * MetricsFactory builds both identities once, when the interface is initialised, each from a
     * three-part name array. The two differ only in their middle part.
     */
    public static final IMetricIdentity LOGGER_NOTIFICATIONS_LOGGEDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[] {"logger", "notifications", "LoggedPerMinute"});
    
// methods

    public AttributeList getAttributes(String[] attrNames);
    public AttributeList setAttributes(AttributeList attrList);

	
    /**
     * Classname, Classpath, ConfigID, LastError, LastErrorLevel, LastErrorLevelString,
     * ReleaseVersion, State, StateString, TraceMaskValues and Uptime have only getters, so callers
     * cannot set them through this interface.
     */
    public String getClassname();
    
    public String getClasspath();
    
    public Integer getCollectionsMonitorPollInterval();
    public void setCollectionsMonitorPollInterval(Integer i);
    
    public String getCollectionsMonitorRuntimeID();
    public void setCollectionsMonitorRuntimeID(String s);
    
    public String[] getComponentCollections();
    public void setComponentCollections(String[] strings);
    
    public String getConfigID();
    
    public String getControlNumber();
    public void setControlNumber(String s);
    
    public Boolean getEvaluationMode();
    public void setEvaluationMode(Boolean b);
    
    public String getLastError();
    
    public Integer getLastErrorLevel();
    
    public String getLastErrorLevelString();
    
    public String getLog4jConfigurationFilePath();
    public void setLog4jConfigurationFilePath(String s);
    
    public String getLogFormat();
    public void setLogFormat(String s);
    
    public String getLogTextDelimiter();
    public void setLogTextDelimiter(String s);
    
    public Integer getMaxLookbackPeriod();
    public void setMaxLookbackPeriod(Integer i);
    
    public Integer getMetricsCollectionInterval();
    public void setMetricsCollectionInterval(Integer i);
    
    public Integer getMetricsRefreshInterval();
    public void setMetricsRefreshInterval(Integer i);
    
    public String getReleaseVersion();
    
    public Boolean getRepeatMetricAlerts();
    public void setRepeatMetricAlerts(Boolean b);
    
    /**
     * Several values come in pairs of a number and a text form: State with StateString,
     * LastErrorLevel with LastErrorLevelString, and TraceMask with TraceMaskValues.
     */
    public Short getState();
    
    public String getStateString();
    
    public Integer getTraceMask();
    public void setTraceMask(Integer i);
    
    public String getTraceMaskValues();
    
    public Long getUptime();
    
    public void addComponentCollectionID(String[] strings);
    
    public void clearError();
    
    public void disableAlerts(IAlert[] alerts);
    
    public void disableMetrics(IMetricIdentity[] metricId);
    
    public void enableAlerts(IAlert[] alerts);
    
    public void enableMetrics(IMetricIdentity[] metricId);
    
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ver);
    
    public IAlert[] getEnabledAlerts(IMetricIdentity[] ver);
    
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ver);
    
    public IMetricsData getMetricsData(IMetricIdentity[] metricId, Boolean b);
    
    public IMetricInfo[] getMetricsInfo();
    
    public void reload();
    
    /**
     * Adding component collection IDs returns nothing, while removing them returns a Boolean
     * result.
     */
    public Boolean removeComponentCollectionID(String[] strings);
    
    public void resetMetrics();
    
    public void start();
    
    public void stop();
    
    
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);
    /**
     * Removal takes only the listener, with no filter or handback to single out one registration.
     */
    public void removeNotificationListener(NotificationListener listener);
}
