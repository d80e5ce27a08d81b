/*
 * Monitors one configured collection of components: it polls their metrics on a schedule, forwards
 * and counts their notifications, and tracks which broker components are in an active replication
 * state. The constructor reads the collection's configuration element and fills the shared sets,
 * and handleElementChange() later applies configuration deltas to the same sets under the instance
 * lock. Three self-rescheduling tasks run through the framework scheduler: run() polls fast
 * components, SlowCollector polls components that failed a fast poll and promotes them back on
 * success, and BrokerStatusCollector refreshes the broker state sets that both polls consult. An
 * InfoGetter thread fetches each component's MBean and metric infos so that placeholder infos for
 * monitored metrics and forwarded notifications can be replaced. cleanup() stops the work, and the
 * tasks check m_isClosing before rescheduling.
 */
package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.monitor.offload.AnalyticsOffloadException;
import com.bradetec.mf.framework.monitor.storage.StorageException;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * The run() of this class is the fast metrics poll; the framework schedules this instance
 * directly, which is why cleanup() cancels it with cancelTask(this).
 */
final class CollectionMonitor implements Runnable
{
    /**
     * Name of the configuration element this monitor follows; handleElementChange() ignores
     * changes to any element with a different name.
     */
    private String m_collectionConfigID;
    private IFrameworkComponentContext m_frameworkContext;
    
    /**
     * Owner that supplies the shared notification manager, notification forwarder, offloader,
     * store, trace mask and save flags used throughout this class and its inner tasks.
     */
    private CollectionsMonitor m_parent;

    /**
     * Fast poll period in milliseconds, set only by setMetricsRefreshInterval() and never below
     * 5000.
     */
    private long m_metricsRefreshInterval;
    /**
     * Epoch milliseconds of the most recently scheduled fast poll; 0 means the next scheduling
     * starts immediately instead of advancing by intervals.
     */
    private long m_lastRequestedPollTime;
    
    // The set of components that belong to this collection
    // This includes slow components. We look for changes to the COMPONENTS
    // attribute and update this list of components in handleChangeComponentsAttr()
    private HashSet m_components = new HashSet();
    
    // The set of components that are assumed to be slow
    private HashSet m_slowComponents = new HashSet();
    
    // The list of requested forwarded notifications.
    // We look for changes to the FORWARD_NOTIFICATIONS notification
    // attribute and update this list of notifications in handleChangeForwardNotificationsAttr()
    private HashSet m_forwardNotifications = new HashSet();
    
    // The set of configured notification monitors.
    // We look for changes to the NOTIFICATION_MONITORS attribute.
    private HashMap m_notificationMonitors = new HashMap();

    // The set of requested metrics to monitor.
    // We look for changes to the MONITOR_METRICS attribute
    // and update this list.
    private HashSet m_monitorMetrics = new HashSet();
    
    // Task to periodically check status of Brokers
    private BrokerStatusCollector m_brStatusCollector;
    
    // The set of components that have broker runtime paths
    private HashSet m_brokerComponents = new HashSet();
    
    // The set of components that are currently in active state.
    // This includes ACTIVE, STANDALONE and ACTIVE_SYNC state brokers.
    // This is updated at a fixed interval periodically by the BrokerStatusCollector task.
    private HashSet m_activeComponents = new HashSet();
    
    // The set of broker components that are currently in any other state.
    // This is updated at a fixed interval periodically by the BrokerStatusCollector task.
    private HashSet m_inactiveComponents = new HashSet();

    // Metrics infos and notification infos obtained from the components of this collection.
    private Hashtable m_metricInfos = new Hashtable();
    /**
     * Both tables are filled by InfoGetter: m_metricInfos is keyed by metric identity, and this
     * one by the notification's types joined with '.', so a forwarded type string can be looked up
     * directly in getForwardedNotificationsInfo().
     */
    private Hashtable m_notificationInfos = new Hashtable();
    // We also maintain a vector of remaining unqueried components.
    private Vector m_componentsWithoutInfos = new Vector();
    // The thread querying component's infos - there should only be one of these running.
    // This is actually an instance of InfoGetter below
    private InfoGetter m_infoGetterThread;
    
    // The forwarded notifications whose infos have not been obtained from a component yet,
    // and the infos of all forwarded notifications, returned by getForwardedNotificationsInfo()
    private HashSet m_unknownNotificationInfos = new HashSet();
    /**
     * Holds a placeholder info for each forwarded type from addForwardNotification();
     * getForwardedNotificationsInfo() swaps in the component's own info once it is known.
     */
    private HashMap m_forwardNotificationInfos = new HashMap();

    /**
     * Monitored metric identities whose info has not yet been matched against m_metricInfos;
     * filled by handleChangeMonitorMetricsAttr() and drained by
     * updateMonitoredMetricInfosAndInstances().
     */
    private HashSet m_unknownMetricInfos = new HashSet();

    // Infos of the monitored metrics, keyed by metric name
    private HashMap m_monitoredMetricInfos = new HashMap();
    
    // Instance names of the monitored metrics, keyed by metric name.
    // This is used by getInstanceMetricNames()
    private HashMap m_metricInstances = new HashMap();
    
    private boolean m_enterpriseMessageRequiredLogged = false;

    /**
     * Description given to placeholder metric and notification infos until a component supplies
     * the real info.
     */
    public static final String DEFAULT_DESCRIPTION = "<unknown>";

    // Broker replication states
    public static final int WAITING = 1;
    /**
     * Replication state codes compared with the answers of getReplicationState; STANDALONE, ACTIVE
     * and ACTIVE_SYNC count as active, and every other value, WAITING and the standby states
     * included, counts as inactive.
     */
    public static final int STANDALONE = 2;
    public static final int ACTIVE = 3;
    public static final int STANDBY = 4;
    public static final int ACTIVE_SYNC = 5;
    public static final int STANDBY_SYNC = 6;    
    
    /**
     * A component is treated as a broker when its CONFIG_REF element name contains either of these
     * path fragments.
     */
    public static final String MQ_BROKER = "/mq/brokers/";
    public static final String MQ_BACKUPBROKER = "/mq/backupbrokers/";

    /**
     * Broker status polls run every slow interval times this factor: with the default slow
     * interval that is 60000 ms * 2 = 120000 ms.
     */
    public static final int METRICS_DAMP_FACTOR = 2;
    
    /**
     * Notification type of the threshold notifications built by configNotification().
     */
    public static final String THRESHOLD_NOTIFICATION_TYPE = "Threshold";

    /**
     * Passed as the timeout argument of the collective getMetricsData invoke used by both the fast
     * and the slow poll.
     */
    public static final long GET_METRICS_TIMEOUT = 30 * 1000;
    /**
     * Slow poll period in milliseconds; it is added to epoch millisecond times when the slow poll
     * is rescheduled.
     */
    public static final long SLOW_POLL_INTERVAL = 60 * 1000;
    
    /**
     * Lower bound in seconds for METRICS_REFRESH_INTERVAL_SECONDS; smaller values are logged and
     * replaced by the 60-second default.
     */
    public static final int MIN_METRICS_REFRESH_INTERVAL = 5;
    public static final Integer DEFAULT_METRICS_REFRESH_INTERVAL = new Integer(60);
    
    /**
     * Set by cleanup(); the poll tasks, the notification monitors and the InfoGetter loop check it
     * before working or rescheduling.
     */
    private boolean m_isClosing = false;
    private SlowCollector m_slowCollector;
    /**
     * Epoch milliseconds of the latest scheduled slow poll, advanced by
     * updateLastRequestPollTime().
     */
    private long m_lastRequestedSlowPollTime;
    
    /**
     * Epoch milliseconds of the latest scheduled broker status poll; 0 makes the next scheduling
     * start now.
     */
    private long m_lastReqStatusPollTime;
    /**
     * Slow poll period in milliseconds; it is also the base of the broker status period through
     * METRICS_DAMP_FACTOR.
     */
    private long m_metricsSlowRefreshInterval = SLOW_POLL_INTERVAL;
    
    /**
     * Typed empty arrays are passed to toArray so the results can be cast to IMetricInfo[] and
     * MBeanNotificationInfo[].
     */
    private static final IMetricInfo[] EMPTY_METRIC_INFO_ARRAY = new IMetricInfo[0];
    private static final MBeanNotificationInfo[] EMPTY_NOTIFICATION_INFO_ARRAY = new MBeanNotificationInfo[0];
    /**
     * Parameter type names for invoking getMetricsData with an IMetricIdentity[] and a Boolean;
     * they match the two-element argument arrays built in the poll tasks.
     */
    private static final String[] GET_METRICS_DATA_SIGNATURE = 
    { IMetricIdentity[].class.getName(), Boolean.class.getName() };
    /**
     * Parameter type names for invoking enableMetrics with a single IMetricIdentity[] argument.
     */
    private static final String[] ENABLE_METRICS_SIGNATURE = 
    { IMetricIdentity[].class.getName() };

    //
    //*********INITIALIZATION******************************************************
    //
    
    CollectionMonitor(String configID, IFrameworkComponentContext frameworkContext, CollectionsMonitor parent)
    {
        m_collectionConfigID = configID;
        m_frameworkContext = frameworkContext;
        m_parent = parent;

        // The order of the steps below matters: forwarded types are registered before components
        // so that addComponent() attaches forwarding handlers for them, and components come before
        // notification monitors so each new monitor attaches its handlers to every component
        // already known.
        IElement collectionElement = frameworkContext.getConfiguration(configID, true);
        IAttributeSet collectionAttributes = collectionElement.getAttributes();
        
        // Get forwarded notifications
        IAttributeList forwardNotifications = (IAttributeList)collectionAttributes.getAttribute("FORWARD_NOTIFICATIONS");
        if(forwardNotifications != null)
        {
            // Each item must have at least three dot-separated parts, because
            // addForwardNotification() splits it into three pieces with a StringTokenizer.
            for(int i = forwardNotifications.getCount() - 1; i >= 0; i--)
            {
                addForwardNotification((String)forwardNotifications.getItem(i));
            }
        }
        
        // Get components
        IAttributeSet componentSet = (IAttributeSet)collectionAttributes.getAttribute("COMPONENTS");
        if(componentSet != null)
        {
            // Each entry is one component's attribute set; COMPONENT_RUNTIME_ID gives the runtime
            // name used everywhere else, and the CONFIG_REF element name decides broker
            // membership.
            Iterator iterator = componentSet.getAttributes().values().iterator();
            while(iterator.hasNext())
            {
                IAttributeSet componentAttrs = (IAttributeSet)iterator.next();
                String compName = (String)componentAttrs.getAttribute("COMPONENT_RUNTIME_ID");
                String compType = ((Reference)componentAttrs.getAttribute("CONFIG_REF")).getElementName();
                if( compType.contains(MQ_BROKER) || 
                    compType.contains(MQ_BACKUPBROKER) )
                {
                    m_brokerComponents.add(compName);
                }
                // m_monitorMetrics is still empty here, so addComponent() enables no metrics; the
                // first poll then reports every requested metric as missing for the component and
                // enables them at that point.
                addComponent(compName);
            }
        }

        // Get notification monitors
        IAttributeSet notificationMonitorSet = (IAttributeSet)collectionAttributes.getAttribute("NOTIFICATION_MONITORS");
        if(notificationMonitorSet != null)
        {
            // Each key is a monitor name and each value that monitor's attribute set with
            // thresholds, interval and monitored notification types.
            HashMap notificationMonitors = notificationMonitorSet.getAttributes();
            Iterator iterator = notificationMonitors.keySet().iterator();
            while(iterator.hasNext())
            {
                String name = (String)iterator.next();
                addNotificationMonitor(name, (IAttributeSet)notificationMonitors.get(name));
            }
        }

        // Both collector tasks must exist before the scheduling below, since the schedule methods
        // hand these objects to the framework scheduler.
        m_slowCollector = new SlowCollector();

        m_brStatusCollector = new BrokerStatusCollector();

        // The three chains are scheduled under the lock, so no configuration change can run
        // between them. The monitored set is still empty here, so this schedules nothing; the
        // metrics are loaded below and handleChangeMonitorMetricsAttr() starts each chain once.
        synchronized(this)
        {
            // Schedule first/recurring tasks of metrics collectors
            scheduleBrokerStatePoll();
            scheduleMetricsPoll();
            scheduleMetricsSlowPoll();
        }
        // Get monitored metrics
        setMetricsRefreshInterval((Integer)collectionAttributes.getAttribute("METRICS_REFRESH_INTERVAL_SECONDS"));
        // Runs after the refresh interval is set; it loads MONITOR_METRICS into m_monitorMetrics
        // and, because the previous metric count is zero, starts the broker, fast and slow chains
        // when at least one metric is configured.
        handleChangeMonitorMetricsAttr();
    }
    
    /**
     * Converts seconds to milliseconds with a fallback: null gives 60000, 3 is logged and gives
     * 60000, and 10 gives 10000. The new value only affects schedules computed afterwards; an
     * already scheduled poll keeps its time.
     */
    private synchronized void setMetricsRefreshInterval(Integer interval)
    {
        if(interval == null)
        {
            interval = DEFAULT_METRICS_REFRESH_INTERVAL;
        }
        if(interval.intValue() < MIN_METRICS_REFRESH_INTERVAL)
        {
            m_frameworkContext.logMessage(
                            "Invalid metrics refresh interval [" + interval +
                            "] for collection [" + m_collectionConfigID +
                            "], defaulting to " + DEFAULT_METRICS_REFRESH_INTERVAL +
                             " seconds",
                            3);
            interval = DEFAULT_METRICS_REFRESH_INTERVAL;
        }
        m_metricsRefreshInterval = interval.intValue() * 1000;
    }
    
    /**
     * Schedules the next fast poll of this instance. Returning on an empty metric set ends the
     * self-rescheduling chain that run() drives, and handleChangeMonitorMetricsAttr() restarts it
     * when metrics are configured again.
     */
    private void scheduleMetricsPoll()
    {
        // Don't start collecting metrics if none are ever requested
        synchronized(this)
        {
            if(m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        m_lastRequestedPollTime = updateLastRequestPollTime(m_lastRequestedPollTime, m_metricsRefreshInterval);
        
        m_frameworkContext.scheduleTask(this, new Date(m_lastRequestedPollTime));
    }
    
    /**
     * Follows the same empty-set rule as the metric polls, so broker states are tracked only while
     * metrics are requested. Example with the 120000 ms period, last = 1000 and now = 250000: the
     * time steps through 121000 and 241000 to 361000, which is used.
     */
    private void scheduleBrokerStatePoll()
    {
        // Don't start status collecting if no metrics are ever requested
        synchronized(this)
        {
            if(m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        // On the first poll start now, otherwise advance by whole intervals
        // until the next poll time lies in the future
        if(m_lastReqStatusPollTime > 0)
        {
            do
            {
                m_lastReqStatusPollTime += m_metricsSlowRefreshInterval * METRICS_DAMP_FACTOR;
            }
            while(m_lastReqStatusPollTime <= System.currentTimeMillis());
        }
        else
        {
            m_lastReqStatusPollTime = System.currentTimeMillis();
        }
        
        m_frameworkContext.scheduleTask(m_brStatusCollector, new Date(m_lastReqStatusPollTime));
    }
    
    /**
     * Schedules SlowCollector on the slow interval with the same catch-up rule as the fast poll.
     */
    private void scheduleMetricsSlowPoll()
    {
        // Don't start collecting metrics if none are ever requested
        synchronized(this)
        {
            if(m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        m_lastRequestedSlowPollTime = updateLastRequestPollTime(m_lastRequestedSlowPollTime, m_metricsSlowRefreshInterval);      
        m_frameworkContext.scheduleTask(m_slowCollector, new Date(m_lastRequestedSlowPollTime));
    }
    
    /**
     * Returns the next poll time in epoch milliseconds. A zero previous time gives now; otherwise
     * whole intervals are added until the result lies in the future, so missed polls are skipped
     * instead of run back to back. Example: previous 1000, interval 60000, now 200000 gives 61000,
     * 121000, 181000 and then 241000. Callers pass intervals of at least 5000 ms, which keeps the
     * loop finite.
     */
    private long updateLastRequestPollTime(long m_lastRequestedPollTimeParam, long m_metricsRefreshInterval) 
    {
        long m_lastRequestedPollTime = m_lastRequestedPollTimeParam;
        
        // On the first poll start now, otherwise advance by whole intervals
        // until the next poll time lies in the future
        if(m_lastRequestedPollTime > 0)
        {
            do
            {
                m_lastRequestedPollTime += m_metricsRefreshInterval;
            }
            while(m_lastRequestedPollTime <= System.currentTimeMillis());
        }
        else
        {
            m_lastRequestedPollTime = System.currentTimeMillis();
        }
        return m_lastRequestedPollTime;
    }

    // Called from parent when a collection monitor is to be destroyed
    synchronized void cleanup()      
    {
        // Setting the flag first makes a task that is already running skip its reschedule. The
        // broker status task is not cancelled here; its next run sees the flag and returns without
        // rescheduling.
        m_isClosing = true;
        m_frameworkContext.cancelTask(this);
        m_frameworkContext.cancelTask(m_slowCollector);
        
        // Unsubscribe from notification forwarding for all forwarded notifications
        String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        String[] notifications = (String[])m_forwardNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        // Detaches the forwarder for every forwarded type from each component, the reverse of what
        // addComponent() and addForwardNotification() registered.
        for (int i = 0; i < components.length; i++)
        {
            m_parent.m_notificationManager.removeNotificationHandler
                (components[i], notifications, m_parent.m_notificationForwarder);
        }
        
        // Clean up the threshold monitors
        String[] mons = (String[])m_notificationMonitors.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        // Names are copied to an array first because removeNotificationMonitor() removes entries
        // from the map; each removal cancels that monitor's scheduled check and its handlers.
        for (int i = 0; i < mons.length; i++)
        {
            removeNotificationMonitor(mons[i]);
        }
        
        // Set to "clean" state
        m_components.clear();
        // Only membership and subscription sets are reset; the info tables and m_monitorMetrics
        // keep their contents, and the InfoGetter loop stops on m_isClosing instead.
        m_brokerComponents.clear();
        m_activeComponents.clear();
        m_inactiveComponents.clear();
        m_slowComponents.clear();
        m_forwardNotifications.clear();
        m_notificationMonitors.clear();
    }

    //
    //*********COMPONENTS**********************************************************
    //

    synchronized String[] getCollectionComponents()
    {
        // Returns a copy, so callers can iterate it while configuration changes edit the set.
        return (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * The fast set is all components minus slow ones minus inactive brokers. Example: components
     * {A, B, C}, slow {B}, inactive {C} gives {A}. A broker whose state query failed is in neither
     * broker set, so it is still polled here.
     */
    synchronized String[] getFastCollectionComponents()
    {
        // Make a copy since we're going to modify the set
        Set fast = (Set)m_components.clone();
        // Remove all the slow components
        fast.removeAll(m_slowComponents);
        // Remove the inactive components
        fast.removeAll(m_inactiveComponents);
        return (String[])fast.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * Slow components minus inactive brokers; a slow broker that is inactive is therefore polled
     * by neither task until a status poll finds it active again.
     */
    synchronized String[] getSlowCollectionComponents()
    {
        // Make a copy since we modify the set
        Set slow = (Set)m_slowComponents.clone();
        // Remove the inactive components
        slow.removeAll(m_inactiveComponents);
        return (String[])slow.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * Holds the lock while resolving infos so the returned array reflects one consistent pass;
     * metrics that are still unmatched appear with placeholder infos.
     */
    synchronized IMetricInfo[] getMonitoredMetricsInfo()
    {
        // Get descriptions for any new metrics: if we have any unknown
        // metric infos, try to look them up
        updateMonitoredMetricInfosAndInstances();
        // Return whatever we have
        return (IMetricInfo[])m_monitoredMetricInfos.values().toArray(EMPTY_METRIC_INFO_ARRAY);
    }
    
    /**
     * Returns the last name components recorded for instances of the metric named by id; a name
     * with no recorded instances gives an empty array.
     */
    String[] getInstanceMetricNames(IMetricIdentity id)
    {
        // Get the list of metrics instances that are monitored for specific metrics
        // Be sure our list is up to date
        updateMonitoredMetricInfosAndInstances();
        // Return the instances of the given metric, else an empty array
        HashSet set = (HashSet)m_metricInstances.get(id.getName());
        if(set == null || set.isEmpty())
        {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        return (String[])set.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * Runs on every info query and retries each unknown metric, so infos that InfoGetter obtains
     * later are picked up on the next call.
     */
    private synchronized void updateMonitoredMetricInfosAndInstances()
    {
        // Match each monitored metric whose info is still unknown against the
        // metric infos obtained from the components. An exact match stores the info,
        // an instance match stores the info and records the instance name.
        // Metrics that remain unmatched get a placeholder info.
        
        IMetricIdentity[] unknowns = (IMetricIdentity[])m_unknownMetricInfos.
            toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        for (int i = 0; i < unknowns.length; i++)
        {
            String unknownName = unknowns[i].getName();
            Iterator infos = m_metricInfos.values().iterator();
            while(infos.hasNext())
            {
                IMetricInfo info = (IMetricInfo)infos.next();
                IMetricIdentity id = info.getMetricIdentity();

                String name = id.getName();
                // Exact match: the configured metric is defined by a component, so its info is
                // stored under its own name and it is no longer unknown.
                if(unknownName.equals(name))
                {
                    m_monitoredMetricInfos.put(name, info);
                    m_unknownMetricInfos.remove(unknowns[i]);
                    break;
                }
                // Otherwise only component metrics of which the unknown identity is an instance
                // are considered; all other infos are skipped.
                if(!unknowns[i].isInstanceOf(id))
                {
                    continue;
                }
                // The unknown metric is an instance of this metric
                m_monitoredMetricInfos.put(name, info);
                // The info is filed under the defining metric's name, not the instance's name, and
                // the instance's last name component is added to that metric's set in
                // m_metricInstances.
                String[] nameComponents = unknowns[i].getNameComponents();
                HashSet instanceNames = (HashSet)m_metricInstances.get(name);
                if(instanceNames == null)
                {
                    instanceNames = new HashSet();
                    m_metricInstances.put(name, instanceNames);
                }
                // Record the last name component as the instance name
                instanceNames.add(nameComponents[nameComponents.length - 1]);
                m_unknownMetricInfos.remove(unknowns[i]);
                // Drop any placeholder info stored under the instance's name
                m_monitoredMetricInfos.remove(unknownName);
                break;
            }
            // Skip metrics that have been matched
            if(!m_unknownMetricInfos.contains(unknowns[i]))
            {
                continue;
            }
            		
            // Store a placeholder info for a metric that is still unmatched
            if(!m_monitoredMetricInfos.containsKey(unknownName))
            {
                // The placeholder is added only once; the metric stays in m_unknownMetricInfos, so
                // a later call can still replace the placeholder with a real info.
                IMetricInfo dummy = MetricsFactory.createMetricInfo(
                		unknowns[i], (short)0, 
					DEFAULT_DESCRIPTION, 
					null, 
					false, 
					false);
                m_monitoredMetricInfos.put(unknownName, dummy);
            }
        }
    }
    
    /**
     * Each unknown forwarded type is looked up directly in m_notificationInfos, so it resolves
     * only after InfoGetter has queried a component that declares that dot-joined type; until then
     * the placeholder is returned.
     */
    synchronized MBeanNotificationInfo[] getForwardedNotificationsInfo()
    {
        // Replace the placeholder infos of forwarded notifications with
        // the infos obtained from the components, where available
        
        String[] unknownNotificationInfos = (String[])m_unknownNotificationInfos.
            toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < unknownNotificationInfos.length; i++)
        {
            MBeanNotificationInfo info = (MBeanNotificationInfo)m_notificationInfos.get(unknownNotificationInfos[i]);
            if(info != null)
            {
                m_forwardNotificationInfos.put(unknownNotificationInfos[i], info);
                m_unknownNotificationInfos.remove(unknownNotificationInfos[i]);
            }
            // if info is still null, try again on a later call
        }
        
        return (MBeanNotificationInfo[])m_forwardNotificationInfos.
            values().toArray(EMPTY_NOTIFICATION_INFO_ARRAY);
    }
    
    /**
     * Starts the InfoGetter when none is running, otherwise wakes it from its retry wait so a
     * newly queued component is tried at once. The thread clears m_infoGetterThread under the
     * instance lock when its queue is empty, so a later call starts a fresh one.
     */
    private void getComponentInfos()
    {
        if(m_componentsWithoutInfos.isEmpty()) { return; }
        
        if(m_infoGetterThread == null)
        {
            m_infoGetterThread = new InfoGetter();
            m_infoGetterThread.start();
        }
        else
        {
            synchronized(m_infoGetterThread.getInforGetterLockObj())
            {
                m_infoGetterThread.getInforGetterLockObj().notifyAll();
            }
        }
    }

    /**
     * Signals that a component answered but returned no management or metric information; the
     * message is passed to logWarning().
     */
    private static class InfoGetterFailure extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InfoGetterFailure(String message)
        {
            super(message);
        }
    }

    // Thread that runs until it has obtained the infos of all
    // components in this collection
    private class InfoGetter extends Thread
    {
        /**
         * Milliseconds to wait before retrying when at most one component is left; it doubles
         * after each wait: 4000, 8000, 16000, up to 256000.
         */
        long retryWait = 4000;
        Random random = new Random();
        /**
         * Monitor object for the retry wait; getComponentInfos() calls notifyAll on it to cut the
         * wait short.
         */
        Object infoGetterLockObj = new Object(); 

        private InfoGetter()
        {
            super("CM InfoGetter");
        }
        
        @Override
        public void run()
        {
            // Each pass queries one component; the loop ends when the queue is empty, the thread
            // is interrupted, its wait is interrupted or the collection is closing.
            while(!interrupted() && !m_isClosing)
            {
                String componentID = null;
                
                synchronized(CollectionMonitor.this)
                {
                    // Clearing m_infoGetterThread under the instance lock lets the next
                    // getComponentInfos() start a new thread for components added later.
                    if(m_componentsWithoutInfos.isEmpty())
                    {
                        m_infoGetterThread = null;
                        return;
                    }
                                    
                    // Pick a random component to query
                    int posn = 0;
                    try
                    {
                        // nextInt() may be negative, so the remainder lies in -(size-1) to size-1
                        // and Math.abs maps it into 0 to size-1; for example -7 % 3 = -1 gives
                        // index 1.
                        posn = Math.abs(random.nextInt() % m_componentsWithoutInfos.size());
                    }
                    catch (Exception e) {}
                    componentID = (String)m_componentsWithoutInfos.get(posn);
                    // Drop null entries
                    if(componentID == null)
                    {
                        m_componentsWithoutInfos.remove(posn);
                        continue;
                    }
                }
                
                // The remote calls run outside the instance lock, so polls and configuration
                // changes are not blocked meanwhile; the removal uses the Vector's own
                // synchronized method. A component is removed only after success, so a failed one
                // stays queued and may be picked again.
                try
                {
                    // Attempt to get the information.
                    getComponentManagementInfo(componentID);
                    m_componentsWithoutInfos.remove(componentID);
                    // If we have more, get at it immediately
                    if(!m_componentsWithoutInfos.isEmpty())
                    {
                        // When the queue becomes empty after a success, control falls through to
                        // the wait below, and the thread exits on the next pass.
                        continue;
                    }
                }
                catch (InvokeTimeoutException ite)
                {
                    // Timeouts are not logged
                }
                catch (InfoGetterFailure igf)
                {
                    logWarning(componentID, igf.getMessage(), null);
                }
                catch (Exception e)
                {
                    logWarning(componentID, null, e);
                }

                // With more than one component left, try another one right away
                if(m_componentsWithoutInfos.size() > 1)
                {
                    continue;
                }
                    
                // Otherwise wait before retrying, unless woken up by a new component
                synchronized(infoGetterLockObj)
                {
                    try
                    {
                        // Waits up to retryWait ms; a notifyAll from getComponentInfos() ends the
                        // wait early.
                        infoGetterLockObj.wait(retryWait);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during the wait ends the thread and clears the reference so
                        // a later request can start a new one.
                        m_infoGetterThread = null;
                        return;
                    }
                }
                
                // Doubling stops once retryWait reaches 256000 ms, which 4000 reaches after six
                // doublings.
                if(retryWait < 256000)
                {
                    retryWait += retryWait;
                }
            }
        }
        
        /**
         * Logs only when the component is in another container or this container has finished
         * booting, so failures against components of the same container during boot stay silent.
         * The error text and the stack trace are added only when TRACE_REQUEST_FAILURES is set.
         */
        private void logWarning(String componentID, String error, Exception e)
        {
            ICanonicalName cmName = m_frameworkContext.getComponentName();
            ICanonicalName componentName = new CanonicalName(componentID);
            if(!cmName.getContainerName().equals(componentName.getContainerName()) ||
               m_frameworkContext.getContainer().isBooted())
            {
                boolean traceRequestFailures = (m_parent.m_traceMask & CollectionsMonitor.TRACE_REQUEST_FAILURES) > 0;
                StringBuilder sb = new StringBuilder();
                sb.append("Failed to obtain management information for component [").
                    append(componentID).append("]");
                if(traceRequestFailures && error != null)
                {
                    sb.append(": ").append(error);
                }
                sb.append(", retry will be initiated later");
                if(traceRequestFailures && e != null)
                {
                    m_frameworkContext.logMessage(sb.toString(), e, 2);
                }
                else
                {
                    m_frameworkContext.logMessage(sb.toString(), 2);
                }
            }
        }

        /**
         * Calls getMetricsInfo only if the MBean lists an operation with that name; a component
         * without it contributes no metric infos instead of failing. A null answer becomes
         * InfoGetterFailure, so the component stays queued and is retried.
         */
        private IMetricInfo[] getMetricInfo(String componentID,
                                            MBeanOperationInfo[] operationInfos)
            throws InvokeTimeoutException, Exception
        {
            for(MBeanOperationInfo info:operationInfos )
            {
                if("getMetricsInfo".equals(info.getName()))
                {
                    IMetricInfo[] metricInfos =
                        (IMetricInfo[])m_frameworkContext.invoke(
                                componentID, "getMetricsInfo",
                                IEmptyArray.EMPTY_OBJECT_ARRAY,
                                IEmptyArray.EMPTY_STRING_ARRAY,
                                true, 0);
    
                    if (metricInfos == null )
                    {
                        throw new InfoGetterFailure("metrics information not available");
                    }
                    return metricInfos;
                }
            }

            return EMPTY_METRIC_INFO_ARRAY;
        }
        
        /**
         * Asks the component for its MBeanInfo and then its metric infos; both tables are written
         * only after both calls succeed, so a failure leaves them untouched for that component.
         */
        private void getComponentManagementInfo(String componentID)
            throws InvokeTimeoutException, Exception
        {
            MBeanInfo mBeanInfo =
                (MBeanInfo)m_frameworkContext.invoke(
                    componentID, "getMBeanInfo",
                    IEmptyArray.EMPTY_OBJECT_ARRAY,
                    IEmptyArray.EMPTY_STRING_ARRAY,
                    true, 0);
            
            if(mBeanInfo == null)
            {
                throw new InfoGetterFailure("management bean information not available");
            }
            
            // Save the NOTIFICATION and METRICS information
            MBeanNotificationInfo[] notificationInfos = mBeanInfo.getNotifications();

            IMetricInfo[] metricInfos = getMetricInfo(componentID, mBeanInfo.getOperations());
            
            for (MBeanNotificationInfo info : notificationInfos)
            {
                String[] notificationTypes = info.getNotifTypes();
                // Key the info by its dot-joined notification type
                StringBuffer sb = new StringBuffer(notificationTypes[0]);
                if(notificationTypes.length > 1)
                {
                    for(int j = 1; j < notificationTypes.length; j++)
                    {
                        sb.append('.').append(notificationTypes[j]);
                    }
                }
                m_notificationInfos.put(sb.toString(), info);
            }
            
            for (IMetricInfo info : metricInfos)
            {
                // Keyed by identity, so one entry exists per metric across all components, and the
                // last component queried wins.
                m_metricInfos.put(info.getMetricIdentity(), info);
            }
        }

        public Object getInforGetterLockObj()
        {
            return infoGetterLockObj;
        }
    }
    
    //
    //*********METRICS POLL********************************************************
    //
    
    public void run()
    {
        // Returns without rescheduling once cleanup() has run, which ends the fast poll chain.
        if(m_isClosing) { return; }
        
        // A copy of the fast components is taken before the remote call; components relegated or
        // promoted during this poll take effect on the next one.
        String[] components = getFastCollectionComponents();
        if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLLING) > 0)
        {
            m_frameworkContext.logMessage("Starting metrics poll on collection [" +
                                          m_collectionConfigID + "] for [" +
                                          components.length + "] components...",
                                          7);
        }
        
        IMetricIdentity[] metrics = null;
        ICollectiveOpStatus results;
        
        synchronized(this)
        {
            // The metric list is copied because handleChangeMonitorMetricsAttr() replaces
            // m_monitorMetrics with a new set object.
            metrics = (IMetricIdentity[])m_monitorMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
            results = null;
        }
        
        try
        {
            if(components != null && components.length > 0)
            {
                // One collective invoke asks every fast component for the requested metrics with
                // Boolean.FALSE as second argument; per-component outcomes come back in results,
                // while a failure of the whole call is logged below and leaves results null.
                results = m_frameworkContext.invoke(
                                components, "getMetricsData",
                                new Object[] { metrics, Boolean.FALSE },
                                GET_METRICS_DATA_SIGNATURE, true,
                                GET_METRICS_TIMEOUT
                );
            }
        }
        catch(Exception e)
        {
            m_frameworkContext.logMessage(
                            "Failed to poll for metrics on collection [" +
                            m_collectionConfigID + ']',
                            2);
        }
        
        if(results != null)
        {
            // Index i selects the component name, success flag, return value and throwable of the
            // same component in results.
            for(int i = results.getCount() - 1; i >= 0; i--)
            {
                String component = results.getComponentName(i);
                if(results.operationIsSuccessful(i))
                {
                    // Store the retrieved metrics data
                    IMetricsData resultMetrics = (IMetricsData)results.getReturnValue(i);
                    if(resultMetrics != null && component != null)
                    {
                        // storeMetrics() returns the requested metrics the component did not
                        // report; the enableMetrics overload taking the set first skips the remote
                        // call when that set is empty.
                        HashSet missingMetrics = storeMetrics(component, resultMetrics);
                        enableMetrics(missingMetrics, component);
                    }
                }
                else
                {
                    // Mark this component as "slow"
                    Throwable throwable = results.getThrowable(i);
                    boolean relegate = false;
                    
                    // Every failure kind, whether a timeout, a missing getMetricsData method or
                    // another error, relegates the component; they differ only in what is logged
                    // and at which trace setting.
                    if(throwable instanceof InvokeTimeoutException)
                    {
                        if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLL_TIMEOUTS) > 0)
                        {   
                            m_frameworkContext.logMessage(
                                            "Timeout of poll for metrics on component [" +
                                            component + ']',
                                            7);
                        }
                        // Move it to the slow collector; a successful slow poll promotes it again
                        relegate = true;
                    }
                    else if(throwable instanceof NoSuchMethodException)
                    {
                        if((m_parent.m_traceMask & CollectionsMonitor.TRACE_REQUEST_FAILURES) > 0)
                        {
                            m_frameworkContext.logMessage(
                                            "Failed to poll for metrics on component [" +
                                            component + "]: component does not provide any metrics",
                                            7);
                        }
                        relegate = true;
                    }
                    else
                    {
                        // Other failures are logged only for components in another container or
                        // after this container has booted, the same rule logWarning() applies.
                        ICanonicalName cmName = m_frameworkContext.getComponentName();
                        ICanonicalName componentName = new CanonicalName(component);
                        if(!cmName.getContainerName().equals(componentName.getContainerName()) ||
                           m_frameworkContext.getContainer().isBooted())
                        {
                            m_frameworkContext.logMessage(
                                            "Failed to poll for metrics on component [" +
                                            component + "]",
                                            2);
                            // Only generate trace for it if the trace is at a level
                            // indicating that we want details about why these requests failed.
                            if((m_parent.m_traceMask & CollectionsMonitor.TRACE_REQUEST_FAILURES) > 0)
                            {
                                m_frameworkContext.logMessage(
                                        "...trace follows...",
                                        throwable, 7);
                            }
                        }
                        relegate = true;
                    }
                    
                    if(relegate) { relegateFastComponent(component); }
                }
            }
        }
        if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLLING) > 0)
        {
            m_frameworkContext.logMessage("...finished metrics poll on collection [" +
                                          m_collectionConfigID + "] for [" +
                                          components.length + "] components...",
                                          7);
        }
        
        // Rescheduling happens after the work, so a long poll delays the next one, and the
        // catch-up rule skips slots that already passed instead of queueing them.
        if (!m_isClosing)
        {
            scheduleMetricsPoll();
        }
    }
    
    /**
     * Starts from a copy of the requested metrics and removes each one that some returned metric
     * matches through isMatchWithMissingMetric(); the leftover set is returned even when offload
     * or storage fails, so enabling still happens. Example: requested {m1, m2} with data matching
     * only m1 returns {m2}.
     */
    private HashSet storeMetrics(String component, IMetricsData metricsData)
    {
        HashSet missingMetrics = null;
        synchronized(this)
        {
            missingMetrics = (HashSet)m_monitorMetrics.clone();
        }
        
        IMetric[] metrics = metricsData.getMetrics();
        
        // Remove the returned metrics from the missing set, then
        // offload the metrics data, or store it if there is no offloader
        try
        {
            for(int i = 0; i < metrics.length; i ++)
            {
                // Matches are collected first and removed afterwards, because removing from
                // missingMetrics while its iterator walks it would throw
                // ConcurrentModificationException.
                Iterator it = missingMetrics.iterator();
                ArrayList al = new ArrayList();
                
                while(it.hasNext())
                {
                    IMetricIdentity mid = (IMetricIdentity) it.next();
                    if(isMatchWithMissingMetric(mid, metrics[i].getMetricIdentity()))
                    {
                        al.add(mid);
                    }
                }

                it = al.iterator();
                while(it.hasNext())
                {
                    missingMetrics.remove(it.next());
                }
            }
            
            // The offloader takes precedence; the store is used only when no offloader is set, and
            // with neither the data is not kept.
            if(m_parent != null && m_parent.m_offloader != null)
            {
                m_parent.m_offloader.offloadMetrics(metrics, component);
            }
            else if(m_parent != null && m_parent.m_store != null)
            {
                m_parent.m_store.storeMetrics(metrics, component);
            }
        }
        catch (AnalyticsOffloadException aoe)
        {
            // Offload and storage failures are logged with the stack trace when the matching trace
            // bit is set, otherwise as a short message; neither reaches the caller.
            if(m_parent != null && (m_parent.m_traceMask & CollectionsMonitor.TRACE_OFFLOAD_FAILURES) > 0)
            {
                m_frameworkContext.logMessage("Failed to offload metrics, trace follows...", aoe, 
                    7);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to offload metrics", 2);
            }
        }
        catch (StorageException se)
        {
            if(m_parent != null && (m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
            {
                m_frameworkContext.logMessage("Failed to store metrics, trace follows...", se, 
                    7);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to store metrics", 2);
            }
        }
        
        return missingMetrics;
    }
    
    // Checks whether the evaluated metric is an instance enabled by the missing metric,
    // taking the missing metric's parent name as the metric definition
    static boolean isMatchWithMissingMetric(IMetricIdentity missingMetricId,IMetricIdentity metricNameToEvaluate)
    {
        boolean isMatch = false;
        // if one of the arguments is null then don't do anything; just return
        if((missingMetricId != null) && (metricNameToEvaluate != null))
        {
            // Identities with fewer than two name components have no parent name and never match.
            // Example: components {a, b, c} give the parent name a.b.
            String[] nameComponents = missingMetricId.getNameComponents();
            if (nameComponents.length < 2)
                return false;
            
            String[] midComponents = Arrays.copyOf(missingMetricId.getNameComponents(), missingMetricId.getNameComponents().length-1); 
            StringBuilder queueCountBuilder = new StringBuilder();
            queueCountBuilder.append(midComponents[0]);
            for(int i=1;i<midComponents.length;i++)
            {
                queueCountBuilder.append(".").append(midComponents[i]);
            }

            // A throwaway MetricsManager is built around a single info for the parent name with
            // both boolean flags true, the missing metric's absolute name is enabled in it, and
            // the manager then decides whether the evaluated identity is an enabled instance. A
            // new manager is built on every call.
            @SuppressWarnings("deprecation")
            IMetricInfo[] info = new IMetricInfo[]{ MetricsFactory.createMetricInfo(MetricsFactory.createMetricIdentity(queueCountBuilder.toString()),(short)0, "", null, true, true) };
            MetricsManager metricsManager = new MetricsManager(info, false);
            
            IMetricIdentity[] ids2 = new IMetricIdentity[] {MetricsFactory.createMetricIdentity(missingMetricId.getAbsoluteName())};
            metricsManager.enableMetrics(ids2);
            
            if(metricsManager.isInstanceEnabled(metricNameToEvaluate))
            {
               isMatch = true; 
            }
        }
        return isMatch;
    }
    
    /**
     * Sends the whole set in one enableMetrics invoke with 0 as the last argument; any exception
     * is logged, with its trace only when TRACE_METRIC_ENABLING is set, and is not passed to the
     * caller.
     */
    private void enableMetrics(String component, HashSet enableMetrics)
    {
        try
        {
            IMetricIdentity[] metrics = 
                (IMetricIdentity[])enableMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
            // With TRACE_METRIC_ENABLING set, each metric name is logged on its own tab-indented
            // line before the call.
            if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_ENABLING) > 0)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("Enabling metrics on component [" + component + "], metrics:");
                for(int i = 0; i < metrics.length; i ++)
                {
                    msg.append(IContainer.NEWLINE).append('\t').append(metrics[i].getName());
                }
                m_frameworkContext.logMessage(msg.toString(), 7);
            }
            
            m_frameworkContext.invoke(component, "enableMetrics", new Object[]{metrics},
                                      ENABLE_METRICS_SIGNATURE, true, 0);
        }
        catch(Exception e)
        {
            if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_ENABLING) > 0)
            {
                m_frameworkContext.logMessage("Failed to enable metrics on component [" +
                                              component + ", trace follows...",
                                              e, 2);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to enable metrics on component [" +
                                              component + ']', 2);
            }
        }
    }

    //
    //*********CONFIGURATION CHANGING**********************************************
    //
    
    synchronized void handleElementChange(IElementChange elementChange)
    {
        // Only changes to this collection's own element are applied. The method holds the instance
        // lock for the whole update, so the synchronized readers of the sets wait until the full
        // delta has been applied.
        String configID = elementChange.getElement().getIdentity().getName();
        if(!configID.equals(m_collectionConfigID))
        {
            return;
        }
        
        try
        {
            // Only modifications are handled
            if(elementChange.getChangeType() == 1)
            {
                // New, modified and deleted attribute names are handled in that order; any
                // Throwable is caught below and logged with its trace.
                IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();
                IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();
                handleNewCollectionAttrs(attrs.getNewAttributesNames(), attrs);
                handleModifiedCollectionAttrs(attrs.getModifiedAttributesNames(), attrs);
                handleDeletedCollectionAttrs(attrs.getDeletedAttributesNames());
            }
        }
        catch(Throwable e)
        {
            m_frameworkContext.logMessage(
                            "Error handling configuration change, trace follows...",
                            e, 2);
        }
    }
    
    /**
     * For a newly added NOTIFICATION_MONITORS attribute the new value is a full attribute set, so
     * every monitor in it is created.
     */
    private void handleNewCollectionAttrs(String[] names, IDeltaAttributeSet attrs)
        throws Exception
    {
        for(int i = 0; i < names.length; i++)
        {
            handleFirstAttrs(attrs, i, names);
            if(names[i].equals("NOTIFICATION_MONITORS"))
            {
                handleNewNotificationMonitorsAttrs((IAttributeSet)attrs.getNewValue("NOTIFICATION_MONITORS"));
            }
            handleMonitorAttrs(i, names);
        }
    }

    /**
     * For a modified NOTIFICATION_MONITORS attribute the new value is itself a delta set, applied
     * monitor by monitor in handleChangeNotificationMonitorsAttrs().
     */
    private void handleModifiedCollectionAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception
    {
        for(int i = 0; i < names.length; i++)
        {
            handleFirstAttrs(attrs, i, names);
            if(names[i].equals("NOTIFICATION_MONITORS"))
            {
                handleChangeNotificationMonitorsAttrs((IDeltaAttributeSet)attrs.getNewValue("NOTIFICATION_MONITORS"));
            }
            handleMonitorAttrs(i, names);
        }
    }

    /**
     * MONITOR_METRICS rereads the whole list from the current configuration instead of using the
     * delta value.
     */
    private void handleMonitorAttrs(int i, String[] names)
    {
        if(names[i].equals("MONITOR_METRICS"))
        {
            handleChangeMonitorMetricsAttr();
        }
    }
    
    /**
     * METRICS_REFRESH_INTERVAL_SECONDS takes the delta's new value, while COMPONENTS and
     * FORWARD_NOTIFICATIONS reread the full current configuration and diff it against the sets in
     * memory.
     */
    private void handleFirstAttrs(IDeltaAttributeSet attrs, int i, String[] names)
        throws NotModifiedAttException
    {
        if(names[i].equals("METRICS_REFRESH_INTERVAL_SECONDS"))
        {
            setMetricsRefreshInterval((Integer)attrs.getNewValue("METRICS_REFRESH_INTERVAL_SECONDS"));
        }
        if(names[i].equals("COMPONENTS"))
        {
            handleChangeComponentsAttr();
        }
        if(names[i].equals("FORWARD_NOTIFICATIONS"))
        {
            handleChangeForwardNotificationsAttr();
        }
    }

    /**
     * Only the refresh interval reacts to deletion, falling back to the 60-second default;
     * deleting other attributes leaves the current state as it is.
     */
    private void handleDeletedCollectionAttrs(String[] names)
    {
        for(int i = 0; i < names.length; i++)
        {
            if(names[i].equals("METRICS_REFRESH_INTERVAL_SECONDS"))
            {
                setMetricsRefreshInterval(null);
            }
        }
    }

    /**
     * Rereads the whole COMPONENTS set and diffs it against m_components, so the change is applied
     * by name whatever the delta lists.
     */
    private void handleChangeComponentsAttr()
    {
        IElement collectionElement = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs = collectionElement.getAttributes();
        
        ArrayList componentList = new ArrayList();
        
        // Get a list of components in the collection
        IAttributeSet componentSet = (IAttributeSet)collectionAttrs.getAttribute("COMPONENTS");
        // Reached only for a new or modified COMPONENTS attribute, so the set is present in the
        // configuration.
        Iterator iterator = componentSet.getAttributes().values().iterator();
        while(iterator.hasNext())
        {
            IAttributeSet componentAttrs = (IAttributeSet)iterator.next();
            String compName = (String)componentAttrs.getAttribute("COMPONENT_RUNTIME_ID");
            com.bradetec.mf.common.config.Reference ref  = (Reference)componentAttrs.getAttribute("CONFIG_REF");
            String compType = ref.getElementName();
            if( compType.contains( MQ_BROKER ) || 
                compType.contains( MQ_BACKUPBROKER ) )
            {
                // Broker membership is added for every listed broker each time; the set ignores
                // repeats, and deleted brokers are removed in the loop below.
                m_brokerComponents.add( compName );
            }
            componentList.add(compName);
        }
        
        String[] components = (String[])componentList.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        
        String[] monitoredComponents = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        
        // Walk through the list of new components and trim out the deleted components
        ArrayList deletedComponents = new ArrayList();
        // processNotifications() is a generic list diff: deletedComponents receives old names
        // missing from the new list, and the returned list holds new names not yet monitored.
        ArrayList newComponents = processNotifications(deletedComponents, monitoredComponents, components);
        // A one-element array is reused for each subscribe and unsubscribe call.
        String[] componentIDs = new String[1];
        
        // For all deleted components
        for(int i = deletedComponents.size() - 1; i >= 0; i--)
        {
            // ... remove them from our list of components and unsubscribe from them
            componentIDs[0] = (String)deletedComponents.get(i);
            m_brokerComponents.remove( componentIDs[0] );
            removeComponent(componentIDs[0]);
            // The component is dropped from all local sets and handlers before it is unsubscribed
            // from the notification manager.
            m_parent.m_notificationManager.unsubscribe(componentIDs);
        }
        
        // For all new components
        for(int i = newComponents.size() - 1; i >= 0; i--)
        {
            // ... start collection metrics from it and add it to our list of components
            componentIDs[0] = (String)newComponents.get(i);
            addComponent(componentIDs[0]);
            // addComponent() registers handlers and queues info fetching before subscribe is
            // called for the new component.
            m_parent.m_notificationManager.subscribe(componentIDs);
        }
    }

    /**
     * Adds a component to each per-component structure: membership, the info queue, forwarding
     * handlers for the forwarded types and the handlers of each notification monitor, then starts
     * or wakes the InfoGetter and enables the monitored metrics on it. Adding a name that is
     * already present queues it for infos a second time.
     */
    private synchronized void addComponent(String componentID)
    {
        m_components.add(componentID);
        // Queue it for getting its metrics and notification infos
        m_componentsWithoutInfos.add(componentID);
        // Register for forwarded notifications
        String[] notifications = (String[])m_forwardNotifications.
        toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        m_parent.m_notificationManager.addNotificationHandler
        (componentID, notifications, m_parent.m_notificationForwarder);
        // Get the filters for this component
        Iterator iterator = m_notificationMonitors.values().iterator();
        while(iterator.hasNext())
        {
            NotificationMonitor monitor = (NotificationMonitor)iterator.next();
            monitor.addComponent(componentID);
        }
        // Get its Info
        getComponentInfos();
        enableMetrics(m_monitorMetrics, componentID);
    }
    /**
     * Skips the remote call when no metrics are requested; the parameter shadows the field of the
     * same name and is whatever set the caller passes.
     */
    private void enableMetrics(HashSet m_monitorMetrics, String componentID) {
        // Enable the monitored metrics on this component, if there are any
        if(!m_monitorMetrics.isEmpty())
        {
            enableMetrics(componentID, m_monitorMetrics);
        }
    }

    /**
     * Undoes addComponent() for one name; the broker set is left to the caller, and the active and
     * inactive sets are replaced by the next broker status poll.
     */
    private synchronized void removeComponent(String componentID)
    {
        m_components.remove(componentID);
        m_slowComponents.remove(componentID);
        m_componentsWithoutInfos.remove(componentID);
        // Remove forwarded notifications from it
        String[] notifications = (String[])m_forwardNotifications.
            toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        m_parent.m_notificationManager.removeNotificationHandler
            (componentID, notifications, m_parent.m_notificationForwarder);
        // Get the filters for this component
        Iterator iterator = m_notificationMonitors.values().iterator();
        while(iterator.hasNext())
        {
            NotificationMonitor monitor = (NotificationMonitor)iterator.next();
            monitor.removeComponent(componentID);
        }
    }
    
    /**
     * Diffs the configured FORWARD_NOTIFICATIONS list against m_forwardNotifications, removes
     * forwarding for dropped types, adds it for new ones, and calls subscribe for all current
     * components after each change.
     */
    private void handleChangeForwardNotificationsAttr()
    {   
        IElement collectionElement = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs = collectionElement.getAttributes();

        // Get a list of forwarded notifications
        IAttributeList notificationList = (IAttributeList)collectionAttrs.getAttribute("FORWARD_NOTIFICATIONS");
        // Reached only when FORWARD_NOTIFICATIONS is new or modified, so the list is present in
        // the configuration.
        String[] notifications = (String[])notificationList.getItems().toArray(IEmptyArray.EMPTY_STRING_ARRAY);

        String[] forwardedNotifications = null;
        synchronized(this)
        {
            forwardedNotifications = (String[])m_forwardNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        }
        
        // Walk through the list of new notifications and trim out the deleted notifications
        ArrayList deletedNotifications = new ArrayList();
        ArrayList newNotifications = processNotifications(deletedNotifications, forwardedNotifications, notifications);
        String[] componentIDs = getCollectionComponents();
        
        // For all deleted notifications
        for(int i = deletedNotifications.size() - 1; i >= 0; i--)
        {
            // ... stop forwarding them
            removeForwardNotification((String)deletedNotifications.get(i));
            m_parent.m_notificationManager.subscribe(componentIDs);
        }
        
        // For all new notifications
        for(int i = newNotifications.size() - 1; i >= 0; i--)
        {
            // ... start forwarding them
            addForwardNotification((String)newNotifications.get(i));
            m_parent.m_notificationManager.subscribe(componentIDs);
        }
    }

    /**
     * Compares two string arrays with equals: names in forwardedNotifications but not in
     * notifications go into deletedNotifications, and names in notifications but not in
     * forwardedNotifications are returned. Example: old {A, B} and new {B, C} give deleted [A] and
     * return [C]. Both passes are nested scans, costing old length times new length.
     */
    private ArrayList processNotifications(ArrayList deletedNotifications,
                                           String[] forwardedNotifications,
                                           String[] notifications)
    {
        // Walk through the list of new notifications and trim out the deleted notifications
        boolean isLocated;
        for(int i = 0; i < forwardedNotifications.length; i++)
        {
            isLocated = false;
            for(int j = 0; j < notifications.length; j++)
            {
                if(notifications[j].equals(forwardedNotifications[i]))
                {
                    isLocated = true;
                    break;
                }
            }
            if(!isLocated)
            {
                deletedNotifications.add(forwardedNotifications[i]);
            }
        }
        
        // Walk through the list of new components and trim out the existing components too
        ArrayList newNotifications = new ArrayList();
        for(int newIndex = 0; newIndex < notifications.length; newIndex++)
        {
            isLocated = false;
            for(int j = 0; j < forwardedNotifications.length; j++)
            {
                if(notifications[newIndex].equals(forwardedNotifications[j]))
                {
                    isLocated = true;
                    break;
                }
            }
            if(!isLocated)
            {
                newNotifications.add(notifications[newIndex]);
            }
        }
        return newNotifications;
    }

    /**
     * Registers a forwarded type: a placeholder MBeanNotificationInfo is stored, the type is
     * marked unknown until a component's info replaces it, and the forwarder is attached for that
     * type on each current component.
     */
    private synchronized void addForwardNotification(String notificationType)
    {
        m_forwardNotifications.add(notificationType);
        // Splits the type into three parts: the first two '.'-separated tokens, then the rest.
        // nextToken with a tab delimiter returns the remainder with its leading '.', which
        // substring(1) removes, so x.y.z.w gives {x, y, z.w}. A type with fewer than three parts
        // makes the tokenizer throw NoSuchElementException after the type was already added to
        // m_forwardNotifications.
        StringTokenizer st = new StringTokenizer(notificationType, ".");
        String[] notifTypes = new String[3];
        notifTypes[0] = st.nextToken();
        notifTypes[1] = st.nextToken();
        notifTypes[2] = st.nextToken("\t").substring(1);
        MBeanNotificationInfo info = new MBeanNotificationInfo(
                        notifTypes, "com.bradetec.mf.jmx.client.MFNotification", DEFAULT_DESCRIPTION);
        m_forwardNotificationInfos.put(notificationType, info);
        m_unknownNotificationInfos.add(notificationType);
        String[] componentIDs = (String[])m_components.
            toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for(int i = 0; i < componentIDs.length; i++)
        {
            m_parent.m_notificationManager.addNotificationHandler
                (componentIDs[i], new String[] { notificationType }, m_parent.m_notificationForwarder);
        }
    }

    /**
     * Reverses addForwardNotification(): the type and its info are forgotten and the forwarder for
     * that type is detached from each current component.
     */
    private synchronized void removeForwardNotification(String notificationType)
    {
        m_forwardNotifications.remove(notificationType);
        m_forwardNotificationInfos.remove(notificationType);
        m_unknownNotificationInfos.remove(notificationType);
        String[] componentIDs = (String[])m_components.
            toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for(int i = 0; i < componentIDs.length; i++)
        {
            m_parent.m_notificationManager.removeNotificationHandler
                (componentIDs[i], new String[] { notificationType }, m_parent.m_notificationForwarder);
        }
    }

    /**
     * Applies a delta of the NOTIFICATION_MONITORS set: new monitors are created, modified ones
     * receive their own attribute delta and deleted ones are cleaned up.
     */
    private void handleChangeNotificationMonitorsAttrs(IDeltaAttributeSet attrs) throws Exception
    {
        handleNewNotificationMonitorsAttrs(attrs.getNewAttributesNames(), attrs);
        handleModifiedNotificationMonitorsAttrs(attrs.getModifiedAttributesNames(), attrs);
        handleDeletedNotificationMonitorsAttrs(attrs.getDeletedAttributesNames());
    }
    
    /**
     * Overload for a wholly new NOTIFICATION_MONITORS attribute: each entry of the full set
     * becomes a monitor.
     */
    private void handleNewNotificationMonitorsAttrs(IAttributeSet attrs) throws Exception
    {
        Iterator iterator = attrs.getAttributes().entrySet().iterator();
        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String name = (String)entry.getKey();
            IAttributeSet monitorAttrs = (IAttributeSet)entry.getValue();
            addNotificationMonitor(name, monitorAttrs);
        }
    }
    
    private void handleNewNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception
    {
        for(int i = 0; i < names.length; i++)
        {
            addNotificationMonitor(names[i], (IAttributeSet)attrs.getNewValue(names[i]));
        }
    }

    /**
     * Names without a registered monitor are skipped; a registered monitor applies its own delta
     * in its handleElementChange().
     */
    private void handleModifiedNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception
    {
        for(int i = 0; i < names.length; i++)
        {
            NotificationMonitor monitor = null;
            synchronized(this)
            {
                monitor = (NotificationMonitor)m_notificationMonitors.get(names[i]);   
            }
            if(monitor != null)
            {
                monitor.handleElementChange((IDeltaAttributeSet)attrs.getNewValue(names[i]));
            }
        }
    }

    private void handleDeletedNotificationMonitorsAttrs(String[] names)
    {
        for(int i = 0; i < names.length; i++)
        {
            removeNotificationMonitor(names[i]);
        }
    }

    /**
     * Builds a monitor from the thresholds, interval and MONITOR_NOTIFICATIONS; its constructor
     * schedules the first count check and attaches handlers to the current components.
     * MONITOR_NOTIFICATIONS and INTERVAL_SECONDS must be present, since the list is read and the
     * interval unboxed without null checks.
     */
    private synchronized void addNotificationMonitor(String name, IAttributeSet attrs)
    {
        Integer highThreshold = (Integer)attrs.getAttribute("HIGH_THRESHOLD");
        Integer lowThreshold = (Integer)attrs.getAttribute("LOW_THRESHOLD");
        Integer intervalSeconds = (Integer)attrs.getAttribute("INTERVAL_SECONDS");
     
        IAttributeList monitorNotifications = (IAttributeList)attrs.getAttribute("MONITOR_NOTIFICATIONS");
        String[] types = new String[monitorNotifications.getCount()];
        for(int i = 0; i < types.length; i++)
        {
            types[i] = (String)monitorNotifications.getItem(i);
        }
        
        NotificationMonitor notificationMonitor =
            new NotificationMonitor(name, highThreshold, lowThreshold, intervalSeconds, types);
        m_notificationMonitors.put(name, notificationMonitor);
    }

    /**
     * The name must be registered: an unknown name leaves monitor null and the cleanup() call
     * throws NullPointerException.
     */
    private synchronized void removeNotificationMonitor(String name)
    {
        NotificationMonitor monitor = (NotificationMonitor)m_notificationMonitors.remove(name);
        monitor.cleanup();
    }

    /**
     * Rebuilds the requested metric set from the current MONITOR_METRICS list; each listed metric
     * is also queued as unknown so its info is looked up again, and the cleared infos and
     * instances are rebuilt on the next info query.
     */
    private synchronized void handleChangeMonitorMetricsAttr()
    {
        HashSet monitorMetrics = new HashSet();
        IElement collectionElement = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs = collectionElement.getAttributes();

        // Infos that don't belong can't be used!
        m_monitoredMetricInfos.clear();
        m_metricInstances.clear();
        
        // Get a list of monitored metrics
        IAttributeList metricList = (IAttributeList)collectionAttrs.getAttribute("MONITOR_METRICS");
        
        if(metricList != null)
        {
            for (int i = metricList.getCount() -1; i >= 0; i--)
            {
                IMetricIdentity metricID = 
                    MetricsFactory.createMetricIdentity((String)metricList.getItem(i));
                monitorMetrics.add(metricID);
                // Add everything we're told to monitor into our unknown info set, always!
                m_unknownMetricInfos.add(metricID);
            }
        }

        synchronized(this)
        {
            // A zero count means the poll chains have stopped, or never started, because
            // scheduling returned early on an empty set.
            int previousMetricCount = m_monitorMetrics.size();
            // Store the new set
            m_monitorMetrics = monitorMetrics;
            // Polling stopped while there were no metrics, so restart it
            if(previousMetricCount == 0)
            {
                // Zeroing the fast poll time makes the restarted fast poll run at once; the slow
                // and broker times keep their old values and are moved past now by the usual
                // catch-up rule, or start now if never set.
                m_lastRequestedPollTime = 0;
                // must renable the getReplicationState calls
                scheduleBrokerStatePoll();
                scheduleMetricsPoll();
                scheduleMetricsSlowPoll();
            }
        }
    }
        
    //
    //*********NOTIFICATION MONITOR CLASS******************************************
    //
    
    // Counts the monitored notifications of the collection's components and
    // sends a threshold notification when a count per interval crosses a threshold
    private class NotificationMonitor implements Runnable, INotificationHandler
    {
        /**
         * Configuration of this monitor; a null threshold disables the matching check in run(),
         * and intervalSeconds is the counting window in seconds.
         */
        String monitorName;
        Integer highThreshold;
        Integer lowThreshold;
        Integer intervalSeconds;

        /**
         * Notification types whose handlers are currently attached to the collection's components;
         * replaced only at the end of updateHandledTypes().
         */
        String[] types = IEmptyArray.EMPTY_STRING_ARRAY;
        /**
         * Per-monitor closing flag set by cleanup(); run() and updateHandledTypes() check it
         * together with the collection's m_isClosing.
         */
        boolean isClosing = false;
        /**
         * Guards count and types, and is also the object waited on during a type swap.
         */
        Object notificationLockObj = new Object();

        /**
         * Notifications counted since the last run(), which resets it to zero.
         */
        int count;
        /**
         * Epoch milliseconds of the next scheduled check, advanced by exactly one interval per
         * run.
         */
        long scheduledTime;
        
        private NotificationMonitor(String monitorName,
                                    Integer highThreshold, Integer lowThreshold,
                                    Integer intervalSeconds, String[] types)
        {
            this.monitorName = monitorName;
            this.highThreshold = highThreshold;
            this.lowThreshold = lowThreshold;
            this.intervalSeconds = intervalSeconds;
            
            // Starting from the empty types array, every configured type counts as added, so
            // handlers are attached on all current components and nothing is removed.
            updateHandledTypes(types);

            // The first check comes one interval after creation; intervalSeconds 30 schedules it
            // 30000 ms from now.
            scheduledTime =  System.currentTimeMillis() + (this.intervalSeconds.intValue() * 1000);
            m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
        }
        
        /**
         * Cancels the scheduled check and detaches every handler by swapping to an empty type
         * list; with nothing added, the 2-second pause is skipped.
         */
        private void cleanup()
        {
            isClosing = true;
            m_frameworkContext.cancelTask(this);
            updateHandledTypes(IEmptyArray.EMPTY_STRING_ARRAY);
        }
        
        /**
         * Moves handler registrations from types to replacementTypes by diff. Example: types {a,
         * b} and replacement {b, c} give added [c] and removed [a], and the handlers for b stay
         * untouched.
         */
        private void updateHandledTypes(String[] replacementTypes)
        {
            synchronized(notificationLockObj)
            {
                // Two steps:
                // 1. anything added?  Go ahead and add!
                // (doing so before removing just in case we get a count while we're
                //  removing!)
                ArrayList addedTypes = new ArrayList();
                for(int i = 0; i < replacementTypes.length; i++)
                {
                    boolean found = false;
                    for(int j = 0; j < types.length; j++)
                    {
                        if(replacementTypes[i].equals(types[j]))
                        {
                            found = true;
                            break;
                        }
                    }
                    if(!found) { addedTypes.add(replacementTypes[i]); }
                }
                //2. Go ahead and drop what is no longer listed
                ArrayList removedTypes = new ArrayList();
                for(int i = 0; i < types.length; i++)
                {
                    boolean found = false;
                    for(int j = 0; j < replacementTypes.length; j++)
                    {
                        if(types[i].equals(replacementTypes[j]))
                        {
                            found = true;
                            break;
                        }
                    }
                    if(!found) { removedTypes.add(types[i]); }
                }
                
                if(!addedTypes.isEmpty())
                {
                    String[] addTypes = (String[])addedTypes.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    // Handlers for the added types only are attached on each current component.
                    String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);

                    for(int j = 0; j < components.length; j++)
                    {
                        m_parent.m_notificationManager.addNotificationHandler
                        (components[j], addTypes, this);
                    }
                }

                // When types were both added and removed, wait a while
                // before removing the handlers for the dropped types
                if(!addedTypes.isEmpty() && !removedTypes.isEmpty())
                {
                    try
                    {
                        // Wait up to 2 seconds in total
                        long timeout = 2 * 1000;
                        long startTime = System.currentTimeMillis();
                        for(long waitTime = timeout; waitTime > 0;
                            waitTime = timeout - (System.currentTimeMillis() - startTime))
                        {
                            // wait() releases notificationLockObj, so handleNotification() can
                            // keep counting during the pause; the loop recomputes the remaining
                            // time, so an early wakeup still leads to about 2 seconds in total.
                            // Exceptions from the wait are swallowed.
                            notificationLockObj.wait(waitTime);
                        }
                    } catch(Exception e) {}
                    // If the monitor or the collection closes during the pause, the method returns
                    // without removing handlers or updating types.
                    if(m_isClosing || isClosing) { return; }
                }
                
                if(!removedTypes.isEmpty())
                {
                    String[] removeTypes = (String[])removedTypes.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);

                    for(int j = 0; j < components.length; j++)
                    {
                        m_parent.m_notificationManager.removeNotificationHandler
                        (components[j], removeTypes, this);
                    }
                }

                // types is replaced last, after both handler changes, so addComponent() and
                // removeComponent() use the new list from here on.
                types = replacementTypes;
            }
        }
        
        /**
         * Attach or detach this monitor on one component for all types currently handled.
         */
        void addComponent(String componentID)
        {
            m_parent.m_notificationManager.addNotificationHandler
                (componentID, types, this);
        }
        void removeComponent(String componentID)
        {
            m_parent.m_notificationManager.removeNotificationHandler
                (componentID, types, this);
        }
        
        /**
         * Counts per window are compared strictly: with highThreshold 10, a count of 11 sends a
         * high notification and 10 does not; with lowThreshold 2, a count of 1 sends a low one.
         * Both can be sent in one run when the thresholds allow it.
         */
        public void run()
        {
            if(m_isClosing || isClosing) { return; }
            
            // Grab the count and zero it simultaneously
            int lastCount = 0;
            synchronized(notificationLockObj)
            {
                lastCount = count;
                count = 0;
            }
            
            INotification notification = null;

            if(highThreshold != null && (lastCount > highThreshold.intValue()))
            {
                notification = configNotification();
                notification.setAttribute("HighThreshold", highThreshold.toString());
                notification.setAttribute("ActualCount", ""+lastCount);
                m_frameworkContext.sendNotification(notification);
            }
            
            if(lowThreshold != null && (lastCount < lowThreshold.intValue()))
            {
                notification = configNotification();
                notification.setAttribute("LowThreshold", lowThreshold.toString());
                notification.setAttribute("ActualCount", ""+lastCount);
                m_frameworkContext.sendNotification(notification);
            }
            
            // Store it if we generated a notification AND we should save notifications
            if(notification != null && m_parent.m_saveThresholdNotifications)
            {
            	// When both notifications were sent, the variable holds the low one, so only that
            	// one is saved.
            	try
            	{
            		// Offload instead of storing directly if applicable
            		if(m_parent.m_offloader != null)
            		{
            			m_parent.m_offloader.offloadNotification(notification);
            		}
            		else if(m_parent.m_store != null)
            		{
            			m_parent.m_store.storeNotification(notification);
            		}
            	}
            	catch (AnalyticsOffloadException aoe)
                {
                	if((m_parent.m_traceMask & CollectionsMonitor.TRACE_OFFLOAD_FAILURES) > 0)
                	{
                    	m_frameworkContext.logMessage("Failed to offload threshold notification, trace follows...", aoe, 
            					7);
                	}
                	else
                	{
                		m_frameworkContext.logMessage("Failed to offload threshold notification", 2);
                	}
                }
                catch (StorageException se)
                {
                	if((m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
                	{
                    	m_frameworkContext.logMessage("Failed to store threshold notification, trace follows...", se, 
            					7);
                	}
                	else
                	{
                		m_frameworkContext.logMessage("Failed to store threshold notification", 2);
                	}
                }
            }
            
            if(!isClosing && !m_isClosing)
            {
                // Advancing scheduledTime by one interval keeps a fixed cadence from the first
                // check instead of from the end of this run; an INTERVAL_SECONDS change only
                // affects the next step.
                scheduledTime += (intervalSeconds.intValue() * 1000);
                m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
            }
        }
        
        /**
         * Builds a threshold notification tagged with the collection config ID and the monitor
         * name; run() adds the threshold and actual count attributes before sending it.
         */
        private INotification configNotification()
        {
            INotification notification = 
                    m_frameworkContext.createNotification((short)0,  
                        INotification.SUBCATEGORY_TEXT[2], 
                        THRESHOLD_NOTIFICATION_TYPE, 2);
            notification.setLogType((short)1);
            
            notification.setAttribute("CollectionConfigID", m_collectionConfigID);
            notification.setAttribute("NotificationMonitor", monitorName);
            
            return notification;
        }
        
        /**
         * Counts each delivered notification under the lock, then hands saving to a one-shot task
         * scheduled for now, so offload or storage work runs outside this handler.
         * m_saveMonitoredNotifications is read when that task runs, not here.
         */
        public void handleNotification(INotification notification)
        {
            synchronized(notificationLockObj)
            {
                count++;
            }

            // Save the notification asynchronously, if monitored notifications are to be saved
            final INotification saveNotification = notification;
            Runnable saver = new Runnable()
            {
                public void run()
                {
                    if(m_parent.m_saveMonitoredNotifications)
                    {
                        try
                        {
                            // Offload instead of storing directly if applicable
                            if(m_parent.m_offloader != null)
                            {
                                m_parent.m_offloader.offloadNotification(saveNotification);
                            }
                            else if(m_parent.m_store != null)
                            {
                                m_parent.m_store.storeNotification(saveNotification);
                            }
                        }
                        catch (AnalyticsOffloadException aoe)
                        {
                            if((m_parent.m_traceMask & CollectionsMonitor.TRACE_OFFLOAD_FAILURES) > 0)
                            {
                                m_frameworkContext.logMessage("Failed to offload monitored notification, trace follows...", aoe, 
                                            7);
                            }
                            else
                            {
                                m_frameworkContext.logMessage("Failed to offload monitored notification", 2);
                            }
                        } 
                        catch (StorageException se)
                        {
                            if((m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
                            {
                                m_frameworkContext.logMessage("Failed to store monitored notification, trace follows...", se, 
                                            7);
                            }
                            else
                            {
                                m_frameworkContext.logMessage("Failed to store monitored notification", 2);
                            }
                        }
                    }
                }
            };
            m_frameworkContext.scheduleTask(saver, new Date());
        }
        
        /**
         * Applies one monitor's attribute delta: new and modified thresholds and interval are
         * taken as given, the type list is rebuilt and swapped in, and deletions fall back to
         * defaults.
         */
        void handleElementChange(IDeltaAttributeSet attrs) throws Exception
        {
            handleNewNotificationMonitorsAttrs(attrs.getNewAttributesNames(), attrs);
            handleModifiedNotificationMonitorsAttrs(attrs.getModifiedAttributesNames(), attrs);
            handleDeletedNotificationMonitorsAttrs(attrs.getDeletedAttributesNames());
        }
        
        /**
         * A newly added MONITOR_NOTIFICATIONS arrives as a full list, which replaces the handled
         * types.
         */
        private void handleNewNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
            throws Exception
        {
            for(int i = 0; i < names.length; i++)
            {
                handleThresholdAttrs(attrs, i, names);
                if(names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    IAttributeList attrList = (IAttributeList)attrs.getNewValue("MONITOR_NOTIFICATIONS");
                    String[] monitorNotifications = 
                        (String[])attrList.getItems().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    updateHandledTypes(monitorNotifications);
                }
            }
        }
        
        private void handleModifiedNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
            throws Exception
        {
            for(int i = 0; i < names.length; i++)
            {
                handleThresholdAttrs(attrs, i, names);
                if(names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    // The new value is either a full list, used as it is, or a delta list applied
                    // by index to a copy of the current types.
                    Object list = attrs.getNewValue("MONITOR_NOTIFICATIONS");
                    String[] updatedTypes = null;
                    if(list instanceof IAttributeList)
                    {
                        updatedTypes = (String[])((IAttributeList)list).getItems().
                            toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    }
                    else
                    {
                        // Delta indexes refer to positions in the current types array. Example:
                        // types [a, b, c], modified {1: x}, deleted [2] and new [d] give [a, x,
                        // c], then [a, x], then [a, x, d].
                        IDeltaAttributeList deltaList = (IDeltaAttributeList)list;
                        updatedTypes = types.clone();

                        // Update the list with modified notifications
                        HashMap modified = deltaList.getModifiedItems();
                        Iterator iterator = modified.entrySet().iterator();
                        while(iterator.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            updatedTypes[((Integer)entry.getKey()).intValue()] = (String)entry.getValue();
                        }

                        // Trim out removed notifications
                        int[] removedNotifications = deltaList.getDeletedItemNumbers();
                        if(removedNotifications.length > 0)
                        {
                            for(int j = 0; j < removedNotifications.length; j++)
                            {
                                // Deleted slots are marked null first and compacted afterwards, so
                                // the remaining indexes stay valid while marking.
                                updatedTypes[removedNotifications[j]] = null;
                            }
                            
                            // The compacted array is sized by the count of deleted indexes, so
                            // those indexes must be distinct for all remaining entries to fit.
                            String[] tempTypes = new String[updatedTypes.length - removedNotifications.length];
                            int k = 0;
                            for(int j = 0; j < updatedTypes.length; j++)
                            {
                                if(updatedTypes[j] != null)
                                {
                                    tempTypes[k++] = updatedTypes[j];
                                }
                            }
                            updatedTypes = tempTypes;
                        }
                        
                        // Add new notifications
                        Object[] newNotifications = deltaList.getNewItems();
                        if(newNotifications.length > 0)
                        {
                            String[] tempTypes = new String[updatedTypes.length + newNotifications.length];
                            System.arraycopy(updatedTypes, 0, tempTypes, 0, updatedTypes.length);
                            for(int j = 0; j < newNotifications.length; j++)
                            {
                                tempTypes[updatedTypes.length + j] = (String)newNotifications[j];
                            }
                            updatedTypes = tempTypes;
                        }
                    }
                    updateHandledTypes(updatedTypes);
                }
            }
        }
        
        /**
         * Threshold and interval changes only replace the fields; run() reads the thresholds on
         * each check and the interval at the next reschedule.
         */
        private void handleThresholdAttrs(IDeltaAttributeSet attrs, int i, String[] names)
            throws NotModifiedAttException
        {
            if(names[i].equals("HIGH_THRESHOLD"))
            {
                highThreshold = (Integer)attrs.getNewValue("HIGH_THRESHOLD");
            }
            if(names[i].equals("LOW_THRESHOLD"))
            {
                lowThreshold = (Integer)attrs.getNewValue("LOW_THRESHOLD");
            }
            if(names[i].equals("INTERVAL_SECONDS"))
            {
                intervalSeconds = (Integer)attrs.getNewValue("INTERVAL_SECONDS");
            }
        }
        
        /**
         * Deleting a threshold disables that check, deleting INTERVAL_SECONDS restores 60 seconds,
         * and deleting MONITOR_NOTIFICATIONS detaches all handlers.
         */
        private void handleDeletedNotificationMonitorsAttrs(String[] names) throws Exception
        {
            for(int i = 0; i < names.length; i++)
            {
                if(names[i].equals("HIGH_THRESHOLD"))
                {
                    highThreshold = null;
                }
                if(names[i].equals("LOW_THRESHOLD"))
                {
                    lowThreshold = null;
                }
                if(names[i].equals("INTERVAL_SECONDS"))
                {
                    intervalSeconds = new Integer(60);
                }
                if(names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    String[] monitorNotifications = IEmptyArray.EMPTY_STRING_ARRAY;
                    updateHandledTypes(monitorNotifications);
                }
            }
        }
    }
    
  //
  //*********STATUS TASK*********************************************
  //
  // Task that periodically checks status of the brokers
  private class BrokerStatusCollector implements Runnable
  {
      /**
       * Queries getReplicationState on each broker component in turn and rebuilds the active and
       * inactive sets from the answers.
       */
      public void run()
      {
          if(m_isClosing) { return; }
           
          
          // With no broker components the sets are left unchanged and only the reschedule happens.
          if( m_brokerComponents.size() > 0 )
          {
              // The sets will contain the list of components belonging to 
              // active states and inactive states
              HashSet activeComponents = new HashSet();
              HashSet inActiveComponents = new HashSet();
                            
              String[] brokerComponents = 
                  (String[])m_brokerComponents.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
              
              
              for (int i = 0; i < brokerComponents.length; i++)
              {
                 try
                 {
                     // A failed call, or a null or non-Integer answer, lands in the catch block,
                     // so that broker is in neither new set and the poll tasks keep polling it.
                     Integer nReplStateObj = (Integer)m_frameworkContext.invoke( brokerComponents[i], 
                                                       "getReplicationState",
                                                       IEmptyArray.EMPTY_OBJECT_ARRAY,
                                                       IEmptyArray.EMPTY_STRING_ARRAY,
                                                       true,
                                                       0 );
                     int nReplState = nReplStateObj.intValue();  
                     
                     // states ACTIVE, STANDALONE and ACTIVE_SYNC are considered as active states
                     if( nReplState == STANDALONE ||
                         nReplState == ACTIVE ||
                         nReplState == ACTIVE_SYNC )
                     {
                         activeComponents.add( brokerComponents[i] );               
                     }
                     else
                     {
                         inActiveComponents.add( brokerComponents[i] );
                     }
                 }
                 catch (Exception e)
                 {
                     
                     m_frameworkContext.logMessage(
                                     "Failed to poll for getReplicationState on component [" +
                                     brokerComponents[i] + ']',
                                     2);
                     
                 }
              }
              
              // Replace the sets with the newly collected ones
              m_activeComponents = (HashSet)activeComponents.clone();
              // Whole new sets are assigned instead of editing the old ones, so the synchronized
              // readers always see one complete poll result.
              m_inactiveComponents = (HashSet)inActiveComponents.clone();
              
          }    
          
          // Rescheduled every slow interval times METRICS_DAMP_FACTOR; scheduleBrokerStatePoll()
          // ends the chain when no metrics are requested.
          if (!m_isClosing)
          {
              scheduleBrokerStatePoll();
          }
      }
  }
  //
  //*********SLOW METRICS POLL***************************************
  //
  // Task that only polls the "slow components"
  
  private class SlowCollector implements Runnable
  {
      /**
       * Same flow as the fast poll but over getSlowCollectionComponents(); a success promotes the
       * component back to fast polling and a failure leaves it slow, logged the same way.
       */
      public void run()
      {
          if(m_isClosing) { return; }
           
          String[] components = getSlowCollectionComponents();
          if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLLING) > 0)
          {
              m_frameworkContext.logMessage("Starting metrics slow poll on collection [" +
                                            m_collectionConfigID + "] for [" +
                                            components.length + "] components...",
                                            7);
          }
          
          IMetricIdentity[] metrics = null;
          ICollectiveOpStatus results;
          synchronized(this)
          {
              metrics = (IMetricIdentity[])m_monitorMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
              results = null;
          }
          try
          {
              if(components != null && components.length > 0)
              {
                  results = m_frameworkContext.invoke(
                                  components, "getMetricsData",
                                  new Object[] { metrics, Boolean.FALSE },
                                  GET_METRICS_DATA_SIGNATURE, true,
                                  GET_METRICS_TIMEOUT
                  );
              }
          }
          catch(Exception e)
          {
              m_frameworkContext.logMessage(
                              "Failed to slow poll for metrics on collection [" +
                              m_collectionConfigID + ']',
                              2);
          }
          if(results != null)
          {
              for(int i = results.getCount() - 1; i >= 0; i--)
              {
                  String component = results.getComponentName(i);
                  if(results.operationIsSuccessful(i))
                  {
                      // Store the retrieved metrics data
                      IMetricsData resultMetrics = (IMetricsData)results.getReturnValue(i);
                      // The component is promoted below even when the returned data or component
                      // name is null.
                      if(resultMetrics != null && component != null)
                      {
                          HashSet missingMetrics = storeMetrics(component, resultMetrics);
                          // Enable any requested metrics that were not returned
                          if(!missingMetrics.isEmpty())
                          {
                              enableMetrics(component, missingMetrics);
                          }
                      }
            
                      // A success moves the component back to the fast poll
                      promoteSlowComponent(component);
                  }
                  else
                  {
                      // The component stays "slow"
                      Throwable throwable = results.getThrowable(i);
                      if(throwable instanceof InvokeTimeoutException)
                      {
                          if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLL_TIMEOUTS) > 0)
                          {   
                              m_frameworkContext.logMessage(
                                              "Timeout of slow poll for metrics on component [" +
                                              component + ']',
                                              7);
                          }
                      }
                      else if(throwable instanceof NoSuchMethodException)
                      {
                          if((m_parent.m_traceMask & CollectionsMonitor.TRACE_REQUEST_FAILURES) > 0)
                          {
                              m_frameworkContext.logMessage(
                                              "Failed to slow poll for metrics on component [" +
                                              component + "]: component does not provide any metrics",
                                              7);
                          }
                      }
                      else
                      {
                          ICanonicalName cmName = m_frameworkContext.getComponentName();
                          ICanonicalName componentName = new CanonicalName(component);
                          if(!cmName.getContainerName().equals(componentName.getContainerName()) ||
                             m_frameworkContext.getContainer().isBooted())
                          {
                              m_frameworkContext.logMessage(
                                              "Failed to slow poll for metrics on component [" +
                                              component + "]",
                                              2);
                              if((m_parent.m_traceMask & CollectionsMonitor.TRACE_REQUEST_FAILURES) > 0)
                              {
                                  m_frameworkContext.logMessage(
                                          "...trace follows...",
                                          throwable, 7);
                              }
                          }
                      }
                  }
              }
          }
          
          if((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLLING) > 0)
          {
              m_frameworkContext.logMessage("...finished metrics slow poll on collection [" +
                                            m_collectionConfigID + "] for [" +
                                            components.length + "] components...",
                                            7);
          }
          if (!m_isClosing)
          {
              // Rescheduled every slow interval with the catch-up rule of
              // updateLastRequestPollTime(), and not at all once no metrics are requested.
              scheduleMetricsSlowPoll();
          }
      }
  }

  /**
   * Called by SlowCollector after a successful slow poll; the component rejoins the fast set on
   * the next fast poll.
   */
  public synchronized void promoteSlowComponent(String component)
  {
      m_slowComponents.remove(component);
  }
  
  /**
   * Called by the fast poll on any failure; adding a component that is already slow changes
   * nothing.
   */
  public synchronized void relegateFastComponent(String component)
  {
      m_slowComponents.add(component);
  }
}
