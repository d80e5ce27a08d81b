/*
 * Declares the configuration for a collection of components, together with the notification
 * monitors, monitored metrics and forwarded notifications that apply to them. Components and
 * monitors are maps of sub-beans keyed by string. Metric names and notification names are lists of
 * Strings addressed by index, and the three list interfaces declare the same five methods. A
 * component pairs a runtime id with a reference to a configuration bean. A monitor pairs an
 * interval with low and high thresholds and its own notification list. Every method declares
 * MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;

public interface IAbstractComponentCollectionBean extends IMgmtBeanBase {
    /**
     * Holds String items addressed by int index; IAbstractMetricListType and
     * IAbstractNotifListType declare the same five operations.
     */
    interface IAbstractNotifList extends IMgmtListBase {
        String getListItem(int index)
            throws MgmtException;

        void addListItem(String value)
            throws MgmtException;

        void insertListItem(int index, String value)
            throws MgmtException;

        void deleteListItem(int index)
            throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException;
    }

    interface IAbstractMetricListType extends IMgmtListBase {
        String getListItem(int index)
            throws MgmtException;

        void addListItem(String value)
            throws MgmtException;

        void insertListItem(int index, String value)
            throws MgmtException;

        void deleteListItem(int index)
            throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException;
    }

    /**
     * Monitors are keyed by name. createMonitor takes no name, so the name is supplied when the
     * monitor is passed to addMonitor, and getMonitor and deleteMonitor use that key.
     */
    interface IAbstractMonitorsSet extends IMgmtMapBase {
        IComponentCollectionBean.IMonitorType getMonitor(String name)
            throws MgmtException;

        IComponentCollectionBean.IMonitorType createMonitor()
            throws MgmtException;


        void addMonitor(String name, IComponentCollectionBean.IMonitorType monitor)
            throws MgmtException;

        void deleteMonitor(String name)
            throws MgmtException;

        IMgmtAttributeMetaData getMonitorMetaData()
            throws MgmtException;
    }

    /**
     * Has the same map shape as the monitors set, but its methods are named getEntry, createEntry,
     * addEntry and deleteEntry, and its values are IComponent.
     */
    interface IAbstractComponentsSet extends IMgmtMapBase {
        IComponentCollectionBean.IComponent getEntry(String name)
            throws MgmtException;

        IComponentCollectionBean.IComponent createEntry()
            throws MgmtException;


        void addEntry(String name, IComponentCollectionBean.IComponent entry)
            throws MgmtException;

        void deleteEntry(String name)
            throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException;
    }

    /**
     * componentRuntimeId is a String that is set directly, while configRef accepts any
     * IMgmtBeanBase, so a component is not tied to one bean type.
     */
    interface IAbstractComponent extends IMgmtSubBeanBase {
        String getComponentRuntimeId()
            throws MgmtException;

        void setComponentRuntimeId(String componentRuntimeId)
            throws MgmtException;

        IMgmtAttributeMetaData getComponentRuntimeIdMetaData()
            throws MgmtException;

        IMgmtBeanBase getConfigRef()
            throws MgmtException;

        void setConfigRef(IMgmtBeanBase configRef)
            throws MgmtException;

        IMgmtAttributeMetaData getConfigRefMetaData()
            throws MgmtException;
    }

    /**
     * Settings for one monitor: intervalSeconds, a notification list that has only a getter, and
     * low and high int thresholds.
     */
    interface IAbstractMonitorType extends IMgmtSubBeanBase {
        int getIntervalSeconds()
            throws MgmtException;

        void setIntervalSeconds(int intervalSeconds)
            throws MgmtException;

        IMgmtAttributeMetaData getIntervalSecondsMetaData()
            throws MgmtException;

        IComponentCollectionBean.INotifList getMonitorNotifications()
            throws MgmtException;

        IMgmtAttributeMetaData getMonitorNotificationsMetaData()
            throws MgmtException;

        int getLowThreshold()
            throws MgmtException;

        /**
         * Overload that takes an int id; both forms of each threshold getter return int.
         */
        int getLowThreshold(int id)
            throws MgmtException;

        void setLowThreshold(int lowThreshold)
            throws MgmtException;

        IMgmtAttributeMetaData getLowThresholdMetaData()
            throws MgmtException;

        int getHighThreshold()
            throws MgmtException;

        int getHighThreshold(int id)
            throws MgmtException;

        void setHighThreshold(int highThreshold)
            throws MgmtException;

        IMgmtAttributeMetaData getHighThresholdMetaData()
            throws MgmtException;
    }

    interface IAbstractNotifListType extends IMgmtListBase {
        String getListItem(int index)
            throws MgmtException;

        void addListItem(String value)
            throws MgmtException;

        void insertListItem(int index, String value)
            throws MgmtException;

        void deleteListItem(int index)
            throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException;
    }

    /**
     * Forwarded notifications use INotifListType, which is a separate type from the INotifList
     * inside each monitor. A list can be built with createForwardNotifications and then installed
     * with setForwardNotifications.
     */
    IComponentCollectionBean.INotifListType getForwardNotifications()
        throws MgmtException;

    void setForwardNotifications(IComponentCollectionBean.INotifListType forwardNotifications)
        throws MgmtException;

    IComponentCollectionBean.INotifListType createForwardNotifications()
        throws MgmtException;

    IMgmtAttributeMetaData getForwardNotificationsMetaData()
        throws MgmtException;

    /**
     * Components has only a getter and a metadata accessor, so the whole set cannot be replaced
     * through this interface.
     */
    IComponentCollectionBean.IComponentsSet getComponents()
        throws MgmtException;

    IMgmtAttributeMetaData getComponentsMetaData()
        throws MgmtException;

    /**
     * An int whose name gives the unit as seconds, like intervalSeconds on each monitor.
     */
    int getMetricsRefreshIntervalSeconds()
        throws MgmtException;

    void setMetricsRefreshIntervalSeconds(int metricsRefreshIntervalSeconds)
        throws MgmtException;

    IMgmtAttributeMetaData getMetricsRefreshIntervalSecondsMetaData()
        throws MgmtException;

    /**
     * Follows the create-then-set pattern: createNotificationMonitors returns the IMonitorsSet
     * type that setNotificationMonitors takes.
     */
    IComponentCollectionBean.IMonitorsSet getNotificationMonitors()
        throws MgmtException;

    void setNotificationMonitors(IComponentCollectionBean.IMonitorsSet notificationMonitors)
        throws MgmtException;

    IComponentCollectionBean.IMonitorsSet createNotificationMonitors()
        throws MgmtException;

    IMgmtAttributeMetaData getNotificationMonitorsMetaData()
        throws MgmtException;

    /**
     * Metric names are held as a String list addressed by index, which can be replaced through
     * createMonitorMetrics and setMonitorMetrics.
     */
    IComponentCollectionBean.IMetricListType getMonitorMetrics()
        throws MgmtException;

    void setMonitorMetrics(IComponentCollectionBean.IMetricListType monitorMetrics)
        throws MgmtException;

    IComponentCollectionBean.IMetricListType createMonitorMetrics()
        throws MgmtException;

    IMgmtAttributeMetaData getMonitorMetricsMetaData()
        throws MgmtException;
}
