package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtListBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IComponentCollectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean;

/**
 * This class implements the IComponentCollectionBean interface.
 */
public abstract class AbstractComponentCollectionBean extends MgmtBeanBase
    implements IComponentCollectionConstants , IComponentCollectionBean
{

    /**
     * The constructor for the class
     *
     * @param bf the bean factory that created this bean
     */
    public AbstractComponentCollectionBean(MgmtBeanFactory bf)
    {
        super(bf);
    }

    /**
     * get the FORWARD_NOTIFICATIONS attribute
     * @return the FORWARD_NOTIFICATIONS attribute
     */
    public INotifListType getForwardNotifications()
        throws MgmtException
    {
        // The false flag wraps the existing FORWARD_NOTIFICATIONS value rather than creating one;
        // a new wrapper is built on every call, so callers should not rely on getting the same
        // instance twice.
        ComponentCollectionBean.NotifListType newList = new ComponentCollectionBean.NotifListType(this,
                                              "FORWARD_NOTIFICATIONS",
                                              false);

        return newList;
    }

    /**
     * set the FORWARD_NOTIFICATIONS attribute
     * @param forward_notifications the FORWARD_NOTIFICATIONS attribute
     */
    public void setForwardNotifications(INotifListType forward_notifications)
        throws MgmtException
    {
        // Stores the given list object under FORWARD_NOTIFICATIONS; a list from
        // createForwardNotifications takes effect only once it is set here.
        super.setAttribute("FORWARD_NOTIFICATIONS", forward_notifications);
    }


    /**
     * create a new instance of the FORWARD_NOTIFICATIONS attribute
     * @return the created FORWARD_NOTIFICATIONS attribute
     */
    public INotifListType createForwardNotifications()
        throws MgmtException
    {
        // The true flag asks the list base to create a fresh FORWARD_NOTIFICATIONS list; it is not
        // stored on this bean until it is passed to setForwardNotifications.
        ComponentCollectionBean.NotifListType newList = new ComponentCollectionBean.NotifListType(this,
                                              "FORWARD_NOTIFICATIONS",
                                              true);

        return newList;
    }

    /**
     * get metadata for the FORWARD_NOTIFICATIONS attribute
     * @return the FORWARD_NOTIFICATIONS metadata
     */
    public IMgmtAttributeMetaData getForwardNotificationsMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("FORWARD_NOTIFICATIONS");
    }

    /**
     * get the COMPONENTS attribute
     * @return the COMPONENTS attribute
     */
    public IComponentsSet getComponents()
        throws MgmtException
    {
        // Wraps the existing COMPONENTS map with create set to false; this bean has no setter or
        // create method for COMPONENTS, so entries change only through the returned set.
        ComponentCollectionBean.ComponentsSet st = new ComponentCollectionBean.ComponentsSet(this,
                                                       "COMPONENTS",
                                                       false);

        return st;
    }


    /**
     * get metadata for COMPONENTS attribute
     * @return metadata for COMPONENTS attribute
     */
    public IMgmtAttributeMetaData getComponentsMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("COMPONENTS");
    }

    /**
     * get the METRICS_REFRESH_INTERVAL_SECONDS attribute
     * @return the METRICS_REFRESH_INTERVAL_SECONDS attribute
     */
    public int getMetricsRefreshIntervalSeconds()
        throws MgmtException
    {
        // Reads METRICS_REFRESH_INTERVAL_SECONDS as an int; this getter has no default-value
        // overload, so any lookup failure reaches the caller as a MgmtException.
        return getIntegerAttribute("METRICS_REFRESH_INTERVAL_SECONDS");
    }

    /**
     * set the METRICS_REFRESH_INTERVAL_SECONDS attribute
     * @param metrics_refresh_interval_seconds the METRICS_REFRESH_INTERVAL_SECONDS attribute
     */
    public void setMetricsRefreshIntervalSeconds(int metrics_refresh_interval_seconds)
        throws MgmtException
    {
        setIntegerAttribute("METRICS_REFRESH_INTERVAL_SECONDS", metrics_refresh_interval_seconds);
    }


    /**
     * get metadata for the METRICS_REFRESH_INTERVAL_SECONDS attribute
     * @return the METRICS_REFRESH_INTERVAL_SECONDS metadata
     */
    public IMgmtAttributeMetaData getMetricsRefreshIntervalSecondsMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("METRICS_REFRESH_INTERVAL_SECONDS");
    }

    /**
     * get the NOTIFICATION_MONITORS attribute
     * @return the NOTIFICATION_MONITORS attribute
     */
    public IMonitorsSet getNotificationMonitors()
        throws MgmtException
    {
        // Wraps the existing NOTIFICATION_MONITORS map without creating it; each call returns a
        // new wrapper over the same attribute.
        ComponentCollectionBean.MonitorsSet st = new ComponentCollectionBean.MonitorsSet(this,
                                                       "NOTIFICATION_MONITORS",
                                                       false);

        return st;
    }


    /**
     * set the NOTIFICATION_MONITORS attribute
     * @param notification_monitors the NOTIFICATION_MONITORS attribute
     */
    public void setNotificationMonitors(IMonitorsSet notification_monitors)
        throws MgmtException
    {
        super.setAttribute("NOTIFICATION_MONITORS", notification_monitors);
    }


    /**
     * create a new instance of the NOTIFICATION_MONITORS attribute
     * @return the created NOTIFICATION_MONITORS attribute
     */
    public IMonitorsSet createNotificationMonitors()
        throws MgmtException
    {
        // Creates a new, unattached NOTIFICATION_MONITORS map; it must be passed to
        // setNotificationMonitors to replace the stored value.
        ComponentCollectionBean.MonitorsSet newSet = new ComponentCollectionBean.MonitorsSet(this,
                                              "NOTIFICATION_MONITORS",
                                              true);

        return newSet;
    }

    /**
     * get metadata for the NOTIFICATION_MONITORS attribute
     * @return the NOTIFICATION_MONITORS metadata
     */
    public IMgmtAttributeMetaData getNotificationMonitorsMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("NOTIFICATION_MONITORS");
    }

    /**
     * get the MONITOR_METRICS attribute
     * @return the MONITOR_METRICS attribute
     */
    public IMetricListType getMonitorMetrics()
        throws MgmtException
    {
        // Wraps the existing MONITOR_METRICS list with create set to false; a new list comes only
        // from createMonitorMetrics.
        ComponentCollectionBean.MetricListType newList = new ComponentCollectionBean.MetricListType(this,
                                              "MONITOR_METRICS",
                                              false);

        return newList;
    }

    /**
     * set the MONITOR_METRICS attribute
     * @param monitor_metrics the MONITOR_METRICS attribute
     */
    public void setMonitorMetrics(IMetricListType monitor_metrics)
        throws MgmtException
    {
        super.setAttribute("MONITOR_METRICS", monitor_metrics);
    }


    /**
     * create a new instance of the MONITOR_METRICS attribute
     * @return the created MONITOR_METRICS attribute
     */
    public IMetricListType createMonitorMetrics()
        throws MgmtException
    {
        // Creates a new MONITOR_METRICS list that is stored only once it is passed to
        // setMonitorMetrics.
        ComponentCollectionBean.MetricListType newList = new ComponentCollectionBean.MetricListType(this,
                                              "MONITOR_METRICS",
                                              true);

        return newList;
    }

    /**
     * get metadata for the MONITOR_METRICS attribute
     * @return the MONITOR_METRICS metadata
     */
    public IMgmtAttributeMetaData getMonitorMetricsMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("MONITOR_METRICS");
    }


    /**
     * A list of strings
     */
    public static class AbstractNotifListType extends MgmtListBase
            implements IAbstractComponentCollectionBean.IAbstractNotifListType {
        /**
         * The constructor
         * @param base the base
         * @param name the name
         * @param create the create flag
         * @exception MgmtException create failed
         */
        public AbstractNotifListType(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the list item
         *
         * @param index the index
         *
         * @return the value found at that location
         */
        public String getListItem(int index)
            throws MgmtException
        {
            // List items are addressed as attributes named by their decimal index, so index 0
            // reads the attribute "0"; the cast assumes every stored item is a String.
            return (String)super.getAttribute(Integer.toString(index));
        }

        /**
         * add to the end of the list
         *
         * @param value the object to add
         */
        public void addListItem(String value)
                throws MgmtException
        {
            super.add(value);
        }

        /**
         * insert into the list
         *
         * @param index the index
         * @param value the value to insert
         */
        public void insertListItem(int index, String value)
            throws MgmtException
        {
            // Inserts at the given position through the list base, which handles the shift of the
            // later items.
            super.insert(index,value);
        }

        /**
         * delete from the list
         *
         * @param index the index
         */
        public void deleteListItem(int index)
            throws MgmtException
        {
            super.delete(index);
        }

        /**
         * get metadata for listItem
         *
         * @return metadata listItem
         */
        public IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException
        {
            // Every item in the list shares one item metadata entry named "listItem", not one per
            // index.
            return getAttributeMetaData("listItem");
        }

    }

    /**
     * Sets of Components
     */
    public static class AbstractComponentsSet extends MgmtMapBase
            implements IAbstractComponentCollectionBean.IAbstractComponentsSet {
        /**
         * The constructor
         *
         * @param base the base
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException create failed
         */
        public AbstractComponentsSet(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get an entry
         *
         * @param key the key for lookup
         * @return the entry at that key
         */
        public IComponent getEntry(String key)
            throws MgmtException
        {
            // The lookup key becomes the sub-bean's attribute name, and create is false, so it
            // reads an existing entry rather than adding one.
            return new ComponentCollectionBean.Component(this, key, false);
        }

        /**
         * create an entry
         *
         * @return the created entry
         */
        public IComponent createEntry()
            throws MgmtException
        {
            // The new entry gets the fixed name "entry" as a placeholder; it gets its real key
            // only when passed to addEntry.
            return new ComponentCollectionBean.Component(this, "entry", true);
        }

        /**
         * add an entry to the set
         *
         * @param key the key for the entry
         * @param addValue the entry to add
         */
        public void addEntry(String key, IComponent addValue)
            throws MgmtException
        {
            // Adds the component under the given key; entries from createEntry are held here only
            // after this call.
            super.add(key, addValue);
        }

        /**
         * delete an entry from the set
         *
         * @param key the key for the entry
         */
        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        /**
         * get metadata for entry bean
         *
         * @return metadata for entry bean
         */
        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            // All entries share the metadata named "entry", the same name createEntry uses.
            return getAttributeMetaData("entry");
        }
    }
    /**
     * A map of Monitors
     */
    public static class AbstractMonitorsSet extends MgmtMapBase
            implements IAbstractComponentCollectionBean.IAbstractMonitorsSet {
        /**
         * The constructor
         *
         * @param base the base
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException create failed
         */
        public AbstractMonitorsSet(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get an entry
         *
         * @param key the key for lookup
         * @return the entry at that key
         */
        public IMonitorType getMonitor(String key)
            throws MgmtException
        {
            // The key names the existing monitor sub-bean; create is false, so nothing is added to
            // the map here.
            return new ComponentCollectionBean.MonitorType(this, key, false);
        }

        /**
         * create an entry
         *
         * @return the created entry
         */
        public IMonitorType createMonitor()
            throws MgmtException
        {
            // Uses the fixed name "monitor" until the result is added with addMonitor under a real
            // key.
            return new ComponentCollectionBean.MonitorType(this, "monitor", true);
        }

        /**
         * add an entry to the set
         *
         * @param key the key for the entry
         * @param addValue the entry to add
         */
        public void addMonitor(String key, IMonitorType addValue)
            throws MgmtException
        {
            super.add(key, addValue);
        }

        /**
         * delete an entry from the set
         *
         * @param key the key for the entry
         */
        public void deleteMonitor(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        /**
         * get metadata for entry bean
         *
         * @return metadata for entry bean
         */
        public IMgmtAttributeMetaData getMonitorMetaData()
            throws MgmtException
        {
            // All monitors share the "monitor" metadata, matching the name used by createMonitor.
            return getAttributeMetaData("monitor");
        }
    }

    /**
     * A list of strings
     */
    public static class AbstractMetricListType extends MgmtListBase
            implements IAbstractComponentCollectionBean.IAbstractMetricListType {
        /**
         * The constructor
         * @param base the base
         * @param name the name
         * @param create the create flag
         * @exception MgmtException create failed
         */
        public AbstractMetricListType(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the list item
         *
         * @param index the index
         *
         * @return the value found at that location
         */
        public String getListItem(int index)
            throws MgmtException
        {
            // Items are attributes named by their decimal index, for example "2" for the third
            // item, and each is cast to String.
            return (String)super.getAttribute(Integer.toString(index));
        }

        /**
         * add to the end of the list
         *
         * @param value the object to add
         */
        public void addListItem(String value)
                throws MgmtException
        {
            super.add(value);
        }

        /**
         * insert into the list
         *
         * @param index the index
         * @param value the value to insert
         */
        public void insertListItem(int index, String value)
            throws MgmtException
        {
            super.insert(index,value);
        }

        /**
         * delete from the list
         *
         * @param index the index
         */
        public void deleteListItem(int index)
            throws MgmtException
        {
            super.delete(index);
        }

        /**
         * get metadata for listItem
         *
         * @return metadata listItem
         */
        public IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("listItem");
        }

    }

    /**
     * Component substruct bean
     */
    public static class AbstractComponent extends MgmtSubBeanBase
            implements IAbstractComponentCollectionBean.IAbstractComponent {
        /**
         * The constructor
         * @param base the bean to set the attribute on
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException cannot create field
         */
        public AbstractComponent(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the COMPONENT_RUNTIME_ID attribute
         *
         * @return the COMPONENT_RUNTIME_ID attribute
         */
        public String getComponentRuntimeId()
            throws MgmtException
        {
            // Stored as a plain string; this class has no default-value overload, so a missing
            // value surfaces as a MgmtException.
            return getStringAttribute("COMPONENT_RUNTIME_ID");
        }

        /**
         * set the COMPONENT_RUNTIME_ID attribute
         *
         * @param componentRuntimeId the COMPONENT_RUNTIME_ID attribute
         */
        public void setComponentRuntimeId(String componentRuntimeId)
            throws MgmtException
        {
            setStringAttribute("COMPONENT_RUNTIME_ID", componentRuntimeId);
        }


        /**
         * get metadata for the COMPONENT_RUNTIME_ID attribute
         *
         * @return the COMPONENT_RUNTIME_ID metadata
         */
        public IMgmtAttributeMetaData getComponentRuntimeIdMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("COMPONENT_RUNTIME_ID");
        }

        /**
         * get the CONFIG_REF attribute
         *
         * @return the CONFIG_REF attribute
         */
        public IMgmtBeanBase getConfigRef()
            throws MgmtException
        {
            // CONFIG_REF holds a reference to another bean, not a copy of it, and is read and
            // written with the reference accessors.
            return getReferenceAttribute("CONFIG_REF");
        }

        /**
         * set the CONFIG_REF attribute
         *
         * @param configRef the CONFIG_REF attribute
         */
        public void setConfigRef(IMgmtBeanBase configRef)
            throws MgmtException
        {
            setReferenceAttribute("CONFIG_REF", configRef);
        }


        /**
         * get metadata for the CONFIG_REF attribute
         *
         * @return the CONFIG_REF metadata
         */
        public IMgmtAttributeMetaData getConfigRefMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("CONFIG_REF");
        }

    }


    /**
     * A notification monitor.
     */
    public static class AbstractMonitorType extends MgmtSubBeanBase
            implements IAbstractComponentCollectionBean.IAbstractMonitorType  {
        /**
         * The constructor
         *
         * @param base the base
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException create failed
         */
        public AbstractMonitorType(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the INTERVAL_SECONDS attribute
         *
         * @return the INTERVAL_SECONDS attribute
         */
        public int getIntervalSeconds()
            throws MgmtException
        {
            return getIntegerAttribute("INTERVAL_SECONDS");
        }

        /**
         * set the INTERVAL_SECONDS attribute
         *
         * @param intervalSeconds the INTERVAL_SECONDS attribute
         */
        public void setIntervalSeconds(int intervalSeconds)
            throws MgmtException
        {
            setIntegerAttribute("INTERVAL_SECONDS", intervalSeconds);
        }


        /**
         * get metadata for the INTERVAL_SECONDS attribute
         *
         * @return the INTERVAL_SECONDS metadata
         */
        public IMgmtAttributeMetaData getIntervalSecondsMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("INTERVAL_SECONDS");
        }

        /**
         * get the MONITOR_NOTIFICATIONS attribute
         *
         * @return the MONITOR_NOTIFICATIONS attribute
         */
        public INotifList getMonitorNotifications()
            throws MgmtException
        {
            // Wraps the existing MONITOR_NOTIFICATIONS list; this monitor type has no create or
            // set method for it, so items change only through the returned list.
            ComponentCollectionBean.NotifList newList = new ComponentCollectionBean.NotifList(this,
                                                  "MONITOR_NOTIFICATIONS",
                                                  false);

            return newList;
        }

        /**
         * get metadata for the MONITOR_NOTIFICATIONS attribute
         *
         * @return the MONITOR_NOTIFICATIONS metadata
         */
        public IMgmtAttributeMetaData getMonitorNotificationsMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("MONITOR_NOTIFICATIONS");
        }

        /**
         * get the LOW_THRESHOLD attribute
         * @exception AttributeNotFoundException when the attribute is not currently defined
         * @return the LOW_THRESHOLD attribute
         */
        public int getLowThreshold()
            throws MgmtException
        {
            // Throws AttributeNotFoundException when LOW_THRESHOLD is unset; use the overload
            // below to fall back to a default value instead.
            return getIntegerAttribute("LOW_THRESHOLD");
        }

        /**
         * get the LOW_THRESHOLD attribute
         * @param defaultValue returned when the attribute is not defined
         * @return the LOW_THRESHOLD attribute
         */
        public int getLowThreshold(int defaultValue)
            throws MgmtException
        {
            try {
                return getIntegerAttribute("LOW_THRESHOLD");
            }
            catch (AttributeNotFoundException e0) {
                return defaultValue;
            }
        }

        /**
         * set the LOW_THRESHOLD attribute
         * @param lowThreshold the LOW_THRESHOLD attribute
         */
        public void setLowThreshold(int lowThreshold)
            throws MgmtException
        {
            setIntegerAttribute("LOW_THRESHOLD", lowThreshold);
        }

        /**
         * get metadata for the LOW_THRESHOLD attribute
         * @return the LOW_THRESHOLD metadata
         */
        public IMgmtAttributeMetaData getLowThresholdMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("LOW_THRESHOLD");
        }

        /**
         * get the HIGH_THRESHOLD attribute
         * @exception AttributeNotFoundException when the attribute is not currently defined
         * @return the HIGH_THRESHOLD attribute
         */
        public int getHighThreshold()
            throws MgmtException
        {
            // Throws AttributeNotFoundException when HIGH_THRESHOLD is unset; no ordering against
            // LOW_THRESHOLD is checked here.
            return getIntegerAttribute("HIGH_THRESHOLD");
        }

        /**
         * get the HIGH_THRESHOLD attribute
         * @param defaultValue returned when the attribute is not defined
         * @return the HIGH_THRESHOLD attribute
         */
        public int getHighThreshold(int defaultValue)
            throws MgmtException
        {
            try {
                return getIntegerAttribute("HIGH_THRESHOLD");
            }
            catch (AttributeNotFoundException e0) {
                return defaultValue;
            }
        }

        /**
         * set the HIGH_THRESHOLD attribute
         * @param highThreshold the HIGH_THRESHOLD attribute
         */
        public void setHighThreshold(int highThreshold)
            throws MgmtException
        {
            setIntegerAttribute("HIGH_THRESHOLD", highThreshold);
        }

        /**
         * get metadata for the HIGH_THRESHOLD attribute
         * @return the HIGH_THRESHOLD metadata
         */
        public IMgmtAttributeMetaData getHighThresholdMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("HIGH_THRESHOLD");
        }

    }



    /**
     * A list of strings
     */
    public static class AbstractNotifList extends MgmtListBase
            implements IAbstractComponentCollectionBean.IAbstractNotifList {
        /**
         * The constructor
         * @param base the bean to set the attribute on
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException cannot create field
         */
        public AbstractNotifList(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the list item
         *
         * @param index the index
         *
         * @return the value found at that location
         */
        public String getListItem(int index)
            throws MgmtException
        {
            // Items are addressed by their index as a string attribute name and cast to String.
            return (String)super.getAttribute(Integer.toString(index));
        }

        /**
         * add to the end of the list
         *
         * @param value the object to add
         */
        public void addListItem(String value)
                throws MgmtException
        {
            super.add(value);
        }

        /**
         * insert into the list
         *
         * @param index the index
         * @param value the value to insert
         */
        public void insertListItem(int index, String value)
            throws MgmtException
        {
            super.insert(index,value);
        }

        /**
         * delete from the list
         *
         * @param index the index
         */
        public void deleteListItem(int index)
            throws MgmtException
        {
            super.delete(index);
        }

        /**
         * get metadata for listItem
         *
         * @return metadata listItem
         */
        public IMgmtAttributeMetaData getListItemMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("listItem");
        }

    }

}
