package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ICollectionsMonitorProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Proxy for interacting with a <code>collectionsMonitor</code> managed object.  Every call is
 * forwarded through the connector; any failure is wrapped in a <code>ProxyRuntimeException</code>.
 */
public final class CollectionsMonitorProxy extends AbstractProxy implements ICollectionsMonitorProxy {

    //===============================================================
    // Construction
    //===============================================================

    /**
     * Creates a facade to an invocable managed object.
     *
     * @param connector  the connection through which the managed object is accessed.
     * @param objectName  the name of the managed object whose operations
     *         or attributes are to be accessed using this proxy.
     */
    public CollectionsMonitorProxy(JMSConnectorClient connector, ObjectName objectName) {
        // Both values are kept by the superclass as m_connector and m_objectName, and every call
        // below goes through them; nothing here checks them for null.
        super(connector, objectName);
    }

    //===============================================================
    // Public Methods
    //===============================================================

    /**
     * Returns the values of multiple attributes of the managed bean.
     *
     * @param attributes  the names of the attributes to retrieve.
     * @return an <code>AttributeList</code> holding the values of the managed bean's
     *     attributes.
     */
    @Override
    public AttributeList getAttributes(String[] attributes) {
        try {
            // The returned list may hold fewer entries than requested names, because attributes
            // that cannot be read are left out rather than reported one by one.
            return m_connector.getAttributes(m_objectName, attributes);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Sets the values of multiple attributes of the managed bean.
     *
     * @param attributes  the new attribute values.
     * @return an <code>AttributeList</code> object holding the new values of the
     *     attributes after the call is complete.
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        try {
            // The returned list holds only the attributes that were actually set, so callers
            // should compare it with the input to detect partial failure.
            return m_connector.setAttributes(m_objectName, attributes);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }
    }

    //===============================================================
    // Methods for management of the MBean.
    //===============================================================

    /**
     * Gets the name of the class that provides the functionality of the monitor.
     *
     * @return the name of the class that provides the functionality of the monitor.
     */
    @Override
    public String getClassname() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "Classname");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the classpath of the monitor.
     *
     * @return the classpath of the monitor.
     */
    @Override
    public String getClasspath() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "Classpath");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the identification string of the configuration.
     *
     * @return the identification string of the configuration.
     */
    @Override
    public String getConfigID() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "ConfigID");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the number of hours of history kept by the monitor.
     *
     * @return the number of hours of history kept by the monitor.
     */
    @Override
    public Integer getHistoryDurationHours() {
        try {
            // The getter returns the boxed Integer without unboxing, so a null attribute value
            // reaches the caller as null and not as a NullPointerException.
            return (Integer) m_connector.getAttribute(m_objectName, "HistoryDurationHours");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets the number of hours of history kept by the monitor.
     *
     * @param value  the number of hours of history kept by the monitor.
     */
    @Override
    public void setHistoryDurationHours(Integer value) {
        try {
            // Casting to Object selects the Attribute(String, Object) constructor explicitly. A
            // null value is passed on unchanged, and the remote side decides whether to accept it.
            Attribute attr = new Attribute("HistoryDurationHours", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the last error that occurred in the monitor.
     *
     * @return the last error that occurred in the monitor.
     */
    @Override
    public String getLastError() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "LastError");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the severity level of the last error that occurred in the monitor.
     *
     * @return the severity level of the last error that occurred in the monitor.
     */
    @Override
    public Integer getLastErrorLevel() {
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "LastErrorLevel");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the severity level of the last error that occurred in the monitor as a string.
     *
     * @return the severity level of the last error that occurred in the monitor.
     */
    @Override
    public String getLastErrorLevelString() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "LastErrorLevelString");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the interval between attempts by the monitor to collect metrics.
     *
     * @return the interval between attempts by the monitor to collect metrics.
     */
    @Override
    public Integer getMetricsCollectionInterval() {
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets the interval between attempts by the monitor to collect metrics.
     *
     * @param value  the interval between attempts by the monitor to collect metrics.
     */
    @Override
    public void setMetricsCollectionInterval(Integer value) {
        try {
            // The attribute name must match the remote attribute exactly, including case, or the
            // set fails and is wrapped.
            Attribute attr = new Attribute("MetricsCollectionInterval", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the interval between refreshes of metric values in the monitor.
     *
     * @return the interval between refreshes of metric values in the monitor.
     */
    @Override
    public Integer getMetricsRefreshInterval() {
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets the interval between refreshes of metric values in the monitor.
     *
     * @param value  the interval between refreshes of metric values in the monitor.
     */
    @Override
    public void setMetricsRefreshInterval(Integer value) {
        try {
            Attribute attr = new Attribute("MetricsRefreshInterval", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the release version of the monitor.
     *
     * @return the release version of the monitor.
     */
    @Override
    public String getReleaseVersion() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "ReleaseVersion");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets whether metric alerts are repeated.
     *
     * @return whether metric alerts are repeated.
     */
    @Override
    public Boolean getRepeatMetricAlerts() {
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets whether metric alerts are repeated.
     *
     * @param value  whether metric alerts are repeated.
     */
    @Override
    public void setRepeatMetricAlerts(Boolean value) {
        try {
            Attribute attr = new Attribute("RepeatMetricAlerts", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets whether monitored notifications are saved.
     *
     * @return whether monitored notifications are saved.
     */
    @Override
    public Boolean getSaveMonitoredNotifications() {
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "SaveMonitoredNotifications");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets whether monitored notifications are saved.
     *
     * @param value  whether monitored notifications are saved.
     */
    @Override
    public void setSaveMonitoredNotifications(Boolean value) {
        try {
            Attribute attr = new Attribute("SaveMonitoredNotifications", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets whether threshold notifications are saved.
     *
     * @return whether threshold notifications are saved.
     */
    @Override
    public Boolean getSaveThresholdNotifications() {
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "SaveThresholdNotifications");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets whether threshold notifications are saved.
     *
     * @param value  whether threshold notifications are saved.
     */
    @Override
    public void setSaveThresholdNotifications(Boolean value) {
        try {
            Attribute attr = new Attribute("SaveThresholdNotifications", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the state of the monitor.
     *
     * @return the state of the monitor.
     */
    @Override
    public Short getState() {
        try {
            // The State attribute is read as a Short; if the remote side ever reports another
            // numeric type, the cast fails and is wrapped in ProxyRuntimeException.
            return (Short) m_connector.getAttribute(m_objectName, "State");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the state of the object as a string.
     *
     * @return the state of the object as a string.
     */
    @Override
    public String getStateString() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "StateString");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the trace mask of the monitor.
     *
     * @return the trace mask of the monitor.
     */
    @Override
    public Integer getTraceMask() {
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "TraceMask");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Sets the trace mask of the monitor.
     *
     * @param value  the trace mask of the monitor.
     */
    @Override
    public void setTraceMask(Integer value) {
        try {
            Attribute attr = new Attribute("TraceMask", (Object) value);
            m_connector.setAttribute(m_objectName, attr);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the possible trace mask values in a string format.
     *
     * @return the possible trace mask values in a string format.
     */
    @Override
    public String getTraceMaskValues() {
        try {
            return (String) m_connector.getAttribute(m_objectName, "TraceMaskValues");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets how long the monitor has been running.
     *
     * @return how long the monitor has been running.
     */
    @Override
    public Long getUptime() {
        try {
            // Uptime is cast to Long, so the remote attribute must be exposed as a long value.
            return (Long) m_connector.getAttribute(m_objectName, "Uptime");

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Clears the last error of the monitor.
     */
    @Override
    public void clearError() {
        try {
            // No-argument operations still pass empty arrays for both args and sig so the remote
            // lookup matches the zero-parameter form.
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "clearError", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Clears the history stored on the monitor.
     */
    @Override
    public void clearHistory() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "clearHistory", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Disables each of the specified alerts.
     *
     * @param alerts  specifies the alerts to be disabled.
     */
    @Override
    public void disableAlerts(IAlert[] alerts) {
        try {
            Object[] args = new Object[]{alerts};
            // The signature entry is the JVM binary name of an IAlert array, "[L" plus the class
            // name plus ";", and must match the remote operation's parameter type exactly, because
            // the operation is looked up by both name and signature.
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IAlert;"};
            m_connector.invoke(m_objectName, "disableAlerts", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Disables each of the specified metrics.
     *
     * @param metricIDs  specifies the metrics to be disabled.
     */
    @Override
    public void disableMetrics(IMetricIdentity[] metricIDs) {
        try {
            Object[] args = new Object[]{metricIDs};
            // This is the JVM binary name of an IMetricIdentity array; writing the plain class
            // name instead would select a different overload, or none at all.
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            m_connector.invoke(m_objectName, "disableMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Enables each of the specified alerts.
     *
     * @param alerts  specifies the alerts to be enabled.
     */
    @Override
    public void enableAlerts(IAlert[] alerts) {
        try {
            Object[] args = new Object[]{alerts};
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IAlert;"};
            m_connector.invoke(m_objectName, "enableAlerts", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Enables each of the specified metrics.
     *
     * @param metricIDs  specifies the metrics to be enabled.
     */
    @Override
    public void enableMetrics(IMetricIdentity[] metricIDs) {
        try {
            Object[] args = new Object[]{metricIDs};
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            m_connector.invoke(m_objectName, "enableMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the identities of the active metrics among the specified metrics.
     *
     * @param metricIDs  specifies the metrics of interest.
     * @return an array of IMetricIdentity objects.
     */
    @Override
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metricIDs) {
        try {
            Object[] args = new Object[]{metricIDs};
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            // The result is cast to an IMetricIdentity array; it may be a subset of the identities
            // passed in.
            return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getActiveMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets aggregate metric values for the specified metrics.
     *
     * @param collectionID  specifies the collection of interest.
     * @param metricIDs  specifies the metrics for which values are to be retrieved.
     * @param latest  the latest timestamp of metric values to consider.
     * @param range  the lookback period used together with the latest timestamp.
     * @return the aggregate metric values.
     */
    @Override
    public IAggregateMetricsData getAggregateMetricsData(String collectionID, IMetricIdentity[] metricIDs, Long latest, Long range) {
        try {
            Object[] args = new Object[]{collectionID, metricIDs, latest, range};
            // Signature entries must stay in the same order and count as the values in args. The
            // two Long parameters are boxed types, so the strings name java.lang.Long and not the
            // primitive "long".
            String[] sig = new String[]{
                                    "java.lang.String",
                                    "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;",
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            // The cast is inside the try, so a reply of an unexpected type surfaces as a
            // ProxyRuntimeException wrapping a ClassCastException. A null reply passes through the
            // cast as null.
            return (IAggregateMetricsData) m_connector.invoke(m_objectName, "getAggregateMetricsData", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the enabled alerts for the specified metrics.
     *
     * @param metricIDsToCheck  the metrics to be checked.
     * @return an array of IAlert objects.
     */
    @Override
    public IAlert[] getEnabledAlerts(IMetricIdentity[] metricIDsToCheck) {
        try {
            Object[] args = new Object[]{metricIDsToCheck};
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            // Any failure, including a checked JMX or connection exception, leaves this method
            // only as the unchecked ProxyRuntimeException.
            return (IAlert[]) m_connector.invoke(m_objectName, "getEnabledAlerts", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the enabled metrics among the specified metrics.
     *
     * @param metricIDs  the metrics to be checked.
     * @return an array of IMetricIdentity objects.
     */
    @Override
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metricIDs) {
        try {
            Object[] args = new Object[]{metricIDs};
            String[] sig = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
            return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getEnabledMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets information about each of the notification types forwarded for the specified collection.
     *
     * @param configId  identifies the collection whose forwarded notifications are of interest.
     * @return an array of MBeanNotificationInfo objects.
     */
    @Override
    public MBeanNotificationInfo[] getForwardedNotificationsInfo(String configId) {
        try {
            Object[] args = new Object[]{configId};
            String[] sig = new String[]{"java.lang.String"};
            // The operation takes a single String, declared as "java.lang.String" to match args.
            return (MBeanNotificationInfo[]) m_connector.invoke(m_objectName, "getForwardedNotificationsInfo", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the names of the instance metrics for a collection.
     *
     * @param collectionID  specifies the collection of interest.
     * @param metricID  specifies the metric of interest.
     * @return an array of instance names.
     */
    @Override
    public String[] getInstanceMetricNames(String collectionID, IMetricIdentity metricID) {
        try {
            Object[] args = new Object[]{collectionID, metricID};
            // The second parameter is a single identity, not an array, so its signature entry has
            // no "[L...;" wrapping, unlike the other metric operations.
            String[] sig = new String[]{"java.lang.String", "com.bradetec.mf.common.metrics.IMetricIdentity"};
            return (String[]) m_connector.invoke(m_objectName, "getInstanceMetricNames", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets historical metric values.
     *
     * @param collectionID  specifies the collection whose metrics are of interest.
     * @param metricIDs  specifies the metrics for which history is to be retrieved.
     * @param latest  the latest timestamp of metric values to consider.
     * @param range  the earliest timestamp of metric values to consider.
     * @return values of the specified metrics for the requested timestamps.
     */
    @Override
    public IMetricsData getMetricHistory(String collectionID, IMetricIdentity[] metricIDs, Long latest, Long range) {
        try {
            Object[] args = new Object[]{collectionID, metricIDs, latest, range};
            // This signature must keep the String, IMetricIdentity array, Long, Long order used in
            // args; swapping latest and range would still match the signature but pass the values
            // in the wrong places.
            String[] sig = new String[]{
                                    "java.lang.String",
                                    "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;",
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            return (IMetricsData) m_connector.invoke(m_objectName, "getMetricHistory", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets metric values, optionally with the alerts they triggered.
     *
     * @param metricIDs  the metrics whose values are to be returned.
     * @param triggeredOnly  whether triggered alerts are to be returned.
     * @return the metric values.
     */
    @Override
    public IMetricsData getMetricsData(IMetricIdentity[] metricIDs, Boolean triggeredOnly) {
        try {
            Object[] args = new Object[]{metricIDs, triggeredOnly};
            // The flag is declared as java.lang.Boolean to match the boxed value in args; a
            // primitive "boolean" entry would not match the remote operation.
            String[] sig = new String[]{
                                    "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;",
                                    "java.lang.Boolean"
                                    };
            return (IMetricsData) m_connector.invoke(m_objectName, "getMetricsData", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets information about the metrics available from the monitor.
     *
     * @return an array of IMetricInfo objects.
     */
    @Override
    public IMetricInfo[] getMetricsInfo() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMetricsInfo", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets the collections currently being monitored.
     *
     * @return an array of collection names.
     */
    @Override
    public String[] getMonitoredCollections() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            return (String[]) m_connector.invoke(m_objectName, "getMonitoredCollections", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets information about the monitored metrics of the specified collection.
     *
     * @param collectionID  specifies the collection of interest.
     * @return an array of IMetricInfo objects.
     */
    @Override
    public IMetricInfo[] getMonitoredMetricsInfo(String collectionID) {
        try {
            Object[] args = new Object[]{collectionID};
            String[] sig = new String[]{"java.lang.String"};
            return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMonitoredMetricsInfo", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets historical notifications.
     *
     * @param collectionID  the collection whose notifications are of interest.
     * @param notificationClasses  the notification types of interest.
     * @param latest  the latest timestamp of notifications to consider.
     * @param range  the earliest timestamp of notifications to consider.
     * @return the notifications matching the stated scopes and time range.
     */
    @Override
    public INotification[] getNotificationHistory(String collectionID, String[] notificationClasses, Long latest, Long range) {
        try {
            Object[] args = new Object[]{collectionID, notificationClasses, latest, range};
            // A String array is written as "[Ljava.lang.String;" in JMX signatures.
            String[] sig = new String[]{
                                    "java.lang.String",
                                    "[Ljava.lang.String;",
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            return (INotification[]) m_connector.invoke(m_objectName, "getNotificationHistory", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets stored metric values.
     *
     * @param collectionIDs  collections whose metrics are of interest.
     * @param latest  the timestamp of the last received metrics.
     * @param range  the lookback period to consider.
     * @return the stored metric values.
     */
    @Override
    public IMonitoredMetrics getStoredMetrics(String[] collectionIDs, Long latest, Long range) {
        try {
            Object[] args = new Object[]{collectionIDs, latest, range};
            // The first entry describes the collectionIDs array and must stay first to line up
            // with args.
            String[] sig = new String[]{
                                    "[Ljava.lang.String;",
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            return (IMonitoredMetrics) m_connector.invoke(m_objectName, "getStoredMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets stored notifications.
     *
     * @param collectionIDs  collections whose notifications are of interest.
     * @param latest  the timestamp of the last received notifications.
     * @param range  the lookback period to consider.
     * @return the stored notifications.
     */
    @Override
    public IMonitoredNotifications getStoredNotifications(String[] collectionIDs, Long latest, Long range) {
        try {
            Object[] args = new Object[]{collectionIDs, latest, range};
            // Same signature shape as getStoredMetrics; the two must be changed together only if
            // the remote operations change together.
            String[] sig = new String[]{
                                    "[Ljava.lang.String;",
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            return (IMonitoredNotifications) m_connector.invoke(m_objectName, "getStoredNotifications", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Gets historical threshold notifications.
     *
     * @param latest  the latest timestamp of notifications to consider.
     * @param range  the earliest timestamp of notifications to consider.
     * @return the notifications within the stated time range.
     */
    @Override
    public INotification[] getThresholdNotificationHistory(Long latest, Long range) {
        try {
            Object[] args = new Object[]{latest, range};
            // Both timestamps are sent boxed, so null values can be passed through as they are and
            // are not unboxed here.
            String[] sig = new String[]{
                                    "java.lang.Long",
                                    "java.lang.Long"
                                    };
            return (INotification[]) m_connector.invoke(m_objectName, "getThresholdNotificationHistory", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Reloads the monitor.
     */
    @Override
    public void reload() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "reload", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Resets the metric values of the monitor.
     */
    @Override
    public void resetMetrics() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "resetMetrics", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Starts the monitor.
     */
    @Override
    public void start() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "start", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Stops the monitor.
     */
    @Override
    public void stop() {
        try {
            Object[] args = new Object[]{};
            String[] sig = new String[]{};
            m_connector.invoke(m_objectName, "stop", args, sig);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Registers the specified listener for notifications from the MBean
     * specified when this object was constructed.
     *
     * @param listener  the listener to which notifications are sent.
     * @param filter  the filter to be used in selecting notifications to be delivered.
     * @param handback  a value that is to be passed to this listener when notifications
     *     are sent to it.
     */
    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        try {
            // The listener is registered for this proxy's object name only. The same listener
            // instance must later be passed to removeNotificationListener to undo the
            // registration.
            m_connector.addNotificationListener(m_objectName, listener, filter, handback);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }

    /**
     * Removes the specified listener for notifications from the MBean
     * specified when this object was constructed.
     *
     * @param listener  the listener to be removed.
     */
    @Override
    public void removeNotificationListener(NotificationListener listener) {
        try {
            // This overload removes every registration of the listener on this object, whatever
            // filter and handback it was added with.
            m_connector.removeNotificationListener(m_objectName, listener);

        } catch (Exception ex) {
            // Wrap any exception and rethrow.
            throw new ProxyRuntimeException(ex);
        }

    }
}
