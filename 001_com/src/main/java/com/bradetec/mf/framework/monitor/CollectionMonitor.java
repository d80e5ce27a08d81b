/*
 * Monitors one configured collection of components for a parent CollectionsMonitor: it polls
 * members for metrics, hands the results to the parent's offloader or store, forwards selected
 * notification types, and counts monitored notifications against thresholds. Three polling tasks
 * run on the framework context's scheduler: run() polls fast members, SlowCollector polls members
 * relegated after a failed poll and promotes them back on success, and BrokerStatusCollector sorts
 * broker members into active and inactive sets that both polls exclude. Each polling task
 * reschedules itself while m_isClosing is false and m_monitorMetrics is non-empty. An InfoGetter
 * thread fetches each new member's MBean and metric infos in the background, and those caches
 * replace the placeholder infos reported by getMonitoredMetricsInfo() and
 * getForwardedNotificationsInfo(). Configuration changes arrive through handleElementChange() and
 * are diffed against the current state, and cleanup() ends the monitor.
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
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * Monitors a single collection: periodically polls the collection's components for
 * metrics, forwards and counts their notifications, and stores or offloads the results.
 * Components that fail to respond to a metrics poll are moved to a slower poll cycle.
 */

final class CollectionMonitor implements Runnable
{
    /**
     * Identity name of the collection's configuration element. handleElementChange() ignores
     * changes to any other element, and every re-read of COMPONENTS, FORWARD_NOTIFICATIONS and
     * MONITOR_METRICS fetches this element.
     */
    private String                     m_collectionConfigID;
    private IFrameworkComponentContext m_frameworkContext;
    /**
     * Owner that provides the shared notification manager and forwarder, the offloader or store,
     * the trace mask bits and the save flags read throughout this class.
     */
    private CollectionsMonitor         m_parent;

    /**
     * Derived in setMetricsRefreshInterval() from the configured seconds; for example, 60 seconds
     * becomes 60000. scheduleMetricsPoll() steps m_lastRequestedPollTime forward by this amount.
     */
    private long                       m_metricsRefreshInterval;  // milliseconds
    /**
     * Time of the latest fast poll that was scheduled. A value of 0 means no poll has been
     * scheduled yet, so the next scheduleMetricsPoll() starts at the current time instead of
     * stepping forward. handleChangeMonitorMetricsAttr() resets it to 0 when polling restarts.
     */
    private long                       m_lastRequestedPollTime;

    /**
     * Runtime IDs of the members currently in the collection. The fast poll takes this set minus
     * the slow and inactive sets.
     */
    private HashSet m_components        = new HashSet();
    /**
     * Filled by relegateFastComponent() after a failed fast poll. Entries are drained by
     * promoteSlowComponent() after a successful slow poll, or by removeComponent().
     */
    private HashSet m_slowComponents    = new HashSet(); // Components which do not respond -- use slow collection
    /**
     * Notification types, as dot-separated strings, that are forwarded through the parent's
     * notification forwarder for each member. addComponent() and removeComponent() register and
     * unregister handlers for the whole set at once.
     */
    private HashSet m_forwardNotifications = new HashSet();
    /**
     * Maps a monitor name from NOTIFICATION_MONITORS to its NotificationMonitor. Each monitor owns
     * its own scheduled task and notification handlers.
     */
    private HashMap m_notificationMonitors = new HashMap();
    /**
     * IMetricIdentity set built from MONITOR_METRICS. handleChangeMonitorMetricsAttr() replaces it
     * wholesale rather than editing it. While it is empty, the three schedule methods schedule
     * nothing, which stops polling.
     */
    private HashSet m_monitorMetrics    = new HashSet();

    /**
     * Task that sorts broker members into m_activeComponents and m_inactiveComponents. It is
     * created in the constructor before the first scheduleBrokerStatePoll() call hands it to the
     * scheduler.
     */
    private BrokerStatusCollector  m_brStatusCollector;

    /**
     * Members whose CONFIG_REF element name contains MQ_BROKER or MQ_BACKUPBROKER. Only these are
     * asked for their replication state.
     */
    private HashSet m_brokerComponents  = new HashSet();

    // cached broker/backup broker information for quick lookup
    private HashSet     m_activeComponents   = new HashSet();
    /**
     * Brokers whose last reported replication state was not STANDALONE, ACTIVE or ACTIVE_SYNC;
     * both metrics polls leave them out. The set is replaced as a whole on each broker status
     * round that has brokers to ask.
     */
    private HashSet     m_inactiveComponents = new HashSet();
    
    // component infos (excluding metric instances) are cached in these tables
    // IMetricIdentity, IMetricInfo pair
    private Hashtable   m_metricInfos  = new Hashtable();
    // notification type string, MBeanNotificationInfo pair
    private Hashtable   m_notificationInfos = new Hashtable();

    /**
     * Members whose MBean and metric infos have not been fetched yet. InfoGetter works through
     * this list and removes each entry it succeeds on. Being a Vector, its individual get, remove
     * and size calls are synchronized on the list itself.
     */
    private Vector      m_componentsWithoutInfos = new Vector();

    /**
     * The running InfoGetter, or null when none is running. getComponentInfos() starts one when
     * this is null, and the thread sets it back to null before it exits.
     */
    private InfoGetter  m_infoGetterThread;

    // notification types whose info has not yet been advertised by a component
    // (a placeholder info is created by the collection monitor in the meantime)
    private HashSet m_unknownNotificationInfos = new HashSet();
    /**
     * Maps a forwarded notification type to its MBeanNotificationInfo. The value is a placeholder
     * from addForwardNotification() until getForwardedNotificationsInfo() finds an advertised info
     * under the same key.
     */
    private HashMap m_forwardNotificationInfos = new HashMap();
    // IMetricIdentity
    private HashSet m_unknownMetricInfos      = new HashSet();
    /**
     * Maps a monitored metric name to its IMetricInfo, which is either advertised by a member or a
     * placeholder. It is cleared after each MONITOR_METRICS change and rebuilt lazily on the next
     * read.
     */
    private HashMap m_monitoredMetricInfos    = new HashMap();
    /**
     * Maps a known metric's name to the set of instance names, taken from the last name component,
     * of monitored identities found to be instances of it.
     */
    private HashMap m_metricInstances         = new HashMap();
    
    /**
     * Set once the enterprise-required message has been logged, so that later metric and
     * notification saves skip that message.
     */
    private boolean m_enterpriseMessageRequiredLogged = false;

    /**
     * Description given to placeholder metric infos created for metrics that no member has
     * advertised.
     */
    public static final String DEFAULT_DESCRIPTION        = "<unknown>";

    /**
     * Replication state values compared against the Integer returned by a broker's
     * getReplicationState operation. Only STANDALONE, ACTIVE and ACTIVE_SYNC count as active.
     */
    public static final int WAITING = 1;
    public static final int STANDALONE = 2;
    public static final int ACTIVE = 3;
    public static final int STANDBY = 4;
    public static final int ACTIVE_SYNC = 5;
    public static final int STANDBY_SYNC = 6;
    /**
     * Substrings looked for in a member's CONFIG_REF element name to decide whether it is a broker
     * that is polled for replication state.
     */
    public static final String MQ_BROKER = "/mq/brokers/";
    public static final String MQ_BACKUPBROKER = "/mq/backupbrokers/";
    
    public static final int                       METRICS_DAMP_FACTOR   = 2;
    /**
     * Type string of the notifications that NotificationMonitor.run() sends when a count crosses a
     * threshold.
     */
    public static final String                    THRESHOLD_NOTIFICATION_TYPE = "Threshold";
    /**
     * Timeout passed to the collective getMetricsData invocation in both the fast and slow polls;
     * 30000 ms is 30 seconds.
     */
    public static final long                      GET_METRICS_TIMEOUT = 30000;   // millis
    /**
     * Starting value of m_metricsSlowRefreshInterval. It gives 60000 ms, one minute, between slow
     * polls, and twice that, two minutes, between broker status polls.
     */
    public static final long                      SLOW_POLL_INTERVAL  = 1000*60*1;
    /**
     * Lower bound, in seconds, for METRICS_REFRESH_INTERVAL_SECONDS. Smaller values fall back to
     * DEFAULT_METRICS_REFRESH_INTERVAL (60 seconds), which also applies when the attribute is
     * absent.
     */
    public static final int                       MIN_METRICS_REFRESH_INTERVAL = 5;        // seconds
    public static final Integer                   DEFAULT_METRICS_REFRESH_INTERVAL = new Integer(60);  // seconds

    /**
     * Set by cleanup(). The polling tasks, the notification monitors and the InfoGetter check it,
     * so that runs already in progress stop working and do not reschedule themselves.
     */
    private boolean                               m_isClosing = false;

    private SlowCollector               m_slowCollector;
    /**
     * Time of the last scheduled slow poll and broker status poll respectively. A value of 0 makes
     * the matching schedule method start at the current time.
     */
    private long                        m_lastRequestedSlowPollTime;
    private long                        m_lastReqStatusPollTime;
    private long                        m_metricsSlowRefreshInterval = SLOW_POLL_INTERVAL;  // milliseconds

    /**
     * Typed empty arrays passed to toArray() so the results come back as IMetricInfo[] and
     * MBeanNotificationInfo[].
     */
    private static final IMetricInfo[]
        EMPTY_METRIC_INFO_ARRAY         = new IMetricInfo[0];
    private static final MBeanNotificationInfo[]
        EMPTY_NOTIFICATION_INFO_ARRAY   = new MBeanNotificationInfo[0];
    /**
     * Parameter signatures for the reflective getMetricsData(IMetricIdentity[], Boolean) and
     * enableMetrics(IMetricIdentity[]) invocations on members.
     */
    private static final String[] GET_METRICS_DATA_SIGNATURE =
        new String[] { IMetricIdentity[].class.getName(), Boolean.class.getName() };

    private static final String[] ENABLE_METRICS_SIGNATURE =
        new String[] { IMetricIdentity[].class.getName() };
    
    CollectionMonitor(String configID, 
                      IFrameworkComponentContext frameworkContext,
                      CollectionsMonitor parent)
    {
        m_collectionConfigID = configID;
        m_frameworkContext   = frameworkContext;
        m_parent             = parent;

        // Reads the collection's configuration once. Each section below is optional, but when
        // COMPONENTS is present, each of its members needs a COMPONENT_RUNTIME_ID and a CONFIG_REF
        // Reference.
        IElement collectionElement         = frameworkContext.getConfiguration(configID, true);
        IAttributeSet collectionAttributes = collectionElement.getAttributes();

        // Forward notification types are added before the members. That way addComponent()
        // registers handlers for all of them, while addForwardNotification() itself only covers
        // members already present, of which there are none yet.
        IAttributeList forwardNotifications = (IAttributeList)
                collectionAttributes.getAttribute("FORWARD_NOTIFICATIONS");
        if (forwardNotifications != null)
        {
            for (int i = forwardNotifications.getCount() - 1; i >= 0; i--)
            {
                addForwardNotification((String)forwardNotifications.getItem(i));
            }
        }

        IAttributeSet componentSet = (IAttributeSet)
             collectionAttributes.getAttribute("COMPONENTS");
        if (componentSet != null)
        {
             // Each value in COMPONENTS is one member's attribute set. Brokers are recorded before
             // addComponent() so that the broker status poll knows them.
             for (Iterator iterator = componentSet.getAttributes().values().iterator();
                 iterator.hasNext();)
             {
                 IAttributeSet componentAttrs = (IAttributeSet)iterator.next();

                 String compName = (String) componentAttrs.getAttribute("COMPONENT_RUNTIME_ID");
                 String compType = ((Reference) componentAttrs.getAttribute("CONFIG_REF")).getElementName();
                 if(compType.contains(MQ_BROKER) || compType.contains(MQ_BACKUPBROKER))
                 {
                     m_brokerComponents.add(compName);
                 }
                 addComponent(compName);
             }
        }

        // Notification monitors come after the members, so each monitor's constructor registers
        // its handlers on the members already added.
        IAttributeSet notificationMonitorSet = (IAttributeSet)
                collectionAttributes.getAttribute("NOTIFICATION_MONITORS");
        if (notificationMonitorSet != null)
        {
            HashMap notificationMonitors = notificationMonitorSet.getAttributes();
            for (Iterator iterator = notificationMonitors.keySet().iterator(); iterator.hasNext();)
            {
                String name = (String)iterator.next();
                addNotificationMonitor(name, (IAttributeSet)notificationMonitors.get(name));
            }
        }

        // Both helper tasks must exist before the schedule calls below, which hand them to the
        // scheduler.
        m_slowCollector = new SlowCollector();
        
        m_brStatusCollector = new BrokerStatusCollector();

        // The three polls are scheduled under the lock so that a concurrent configuration change
        // cannot interleave with setting the initial poll times. The set is still empty here, so
        // this schedules nothing; handleChangeMonitorMetricsAttr() below starts each poll once.
        synchronized(this)
        {
            scheduleBrokerStatePoll();
            scheduleMetricsPoll();
            scheduleMetricsSlowPoll();
        }

        // The refresh interval is set before MONITOR_METRICS is loaded. The first fast poll runs
        // at once, and later ones are spaced by this interval.
        setMetricsRefreshInterval((Integer)
                collectionAttributes.getAttribute("METRICS_REFRESH_INTERVAL_SECONDS"));

        // Loads MONITOR_METRICS. Since the set starts empty, this schedules the polls if any
        // metrics are configured.
        handleChangeMonitorMetricsAttr();
    }

    /**
     * Converts a seconds value into m_metricsRefreshInterval. Null means the default of 60, and
     * anything below 5 is logged and also replaced by 60. For example, 3 gives 60000 ms and 10
     * gives 10000 ms. The new value takes effect from the next scheduleMetricsPoll() step; an
     * already scheduled poll keeps its time.
     */
    private synchronized void setMetricsRefreshInterval(Integer interval)
    {
        if (interval == null)
        {
            interval = DEFAULT_METRICS_REFRESH_INTERVAL;
        }
        if (interval.intValue() < MIN_METRICS_REFRESH_INTERVAL)
        {
            m_frameworkContext.logMessage("Invalid metrics refresh interval [" + interval +
                                          "] for collection [" + m_collectionConfigID + "], defaulting to " +
                                          DEFAULT_METRICS_REFRESH_INTERVAL + " seconds", 3);
            interval = DEFAULT_METRICS_REFRESH_INTERVAL;
        }

        m_metricsRefreshInterval = interval.intValue() * 1000;
    }

    /**
     * Schedules run() at the next fast poll time. The first call uses the current time. Later
     * calls add m_metricsRefreshInterval until the time is in the future, so an overrunning poll
     * skips missed slots rather than queueing them. Example: with interval 60000, last 1000 and
     * now 200000, the steps are 61000, 121000, 181000, then 241000, which is scheduled.
     */
    private void scheduleMetricsPoll()
    {
        synchronized(this)
        {
            if (m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        if (m_lastRequestedPollTime > 0L)
        {
            do
            {
                m_lastRequestedPollTime += m_metricsRefreshInterval;
            } while (m_lastRequestedPollTime <= System.currentTimeMillis());
        }
        else
        {
            m_lastRequestedPollTime = System.currentTimeMillis();
        }

        m_frameworkContext.scheduleTask(this, new Date(m_lastRequestedPollTime));
    }
    
    /**
     * Uses the same stepping as scheduleMetricsPoll(), but with twice m_metricsSlowRefreshInterval
     * (120000 ms by default), and schedules m_brStatusCollector. Example: last 0 gives now; last
     * 10000 with now 300000 steps through 130000 and 250000, then schedules 370000.
     */
    private void scheduleBrokerStatePoll()
    {
        synchronized(this)
        {
            if (m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        if (m_lastReqStatusPollTime > 0L)
        {
            do
            {
                m_lastReqStatusPollTime += m_metricsSlowRefreshInterval*2;
            } while(m_lastReqStatusPollTime <= System.currentTimeMillis());
        }
        else
        {
            m_lastReqStatusPollTime = System.currentTimeMillis();
        }

        m_frameworkContext.scheduleTask(m_brStatusCollector, new Date(m_lastReqStatusPollTime));
    }

    /**
     * Schedules m_slowCollector on a fixed grid of m_metricsSlowRefreshInterval steps, skipping
     * slots that have already passed, as scheduleMetricsPoll() does for the fast poll.
     */
    private void scheduleMetricsSlowPoll()
    {
        synchronized (this)
        {
            if (m_monitorMetrics.isEmpty())
            {
                return;
            }
        }

        if (m_lastRequestedSlowPollTime > 0L)
        {
            do
            {
                m_lastRequestedSlowPollTime += m_metricsSlowRefreshInterval;
            } while(m_lastRequestedSlowPollTime <= System.currentTimeMillis());
        }
        else
        {
            m_lastRequestedSlowPollTime = System.currentTimeMillis();
        }

        m_frameworkContext.scheduleTask(m_slowCollector, new Date(m_lastRequestedSlowPollTime));
    }

    /**
     * Shuts this monitor down. m_isClosing is set first so tasks already running see it and do not
     * reschedule, and then the fast and slow tasks are cancelled. Forwarding handlers are removed
     * for each member, each notification monitor is cleaned up and dropped, and the member,
     * broker, active, inactive and slow sets are emptied. The metric caches and m_monitorMetrics
     * are left as they are.
     */
    synchronized void cleanup()
    {
        m_isClosing = true;

        m_frameworkContext.cancelTask(this);
        m_frameworkContext.cancelTask(m_slowCollector);

        // Handlers are removed for the whole forwarded type list per member, matching what
        // addComponent() registered.
        String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        String[] notifications = (String[])m_forwardNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < components.length; i++)
        {
            m_parent.m_notificationManager.removeNotificationHandler(components[i], notifications, m_parent.m_notificationForwarder);
        }

        // The names are copied to an array first because removeNotificationMonitor() removes
        // entries from the map being walked.
        String[] mons = (String[])m_notificationMonitors.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < mons.length; i++)
        {
            removeNotificationMonitor(mons[i]);
        }

        m_components.clear();
        m_brokerComponents.clear();
        m_activeComponents.clear();
        m_inactiveComponents.clear();
        m_slowComponents.clear();
        
        m_forwardNotifications.clear();
        m_notificationMonitors.clear();
    }
    
    /**
     * Snapshot of all member IDs, unaffected by later changes to the set.
     */
    synchronized String[] getCollectionComponents()
    {
        return (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * Members for the fast poll: all members minus the slow and inactive ones. Example: members
     * {A, B, C}, slow {B} and inactive {C} give {A}. The set is cloned so the removals do not
     * touch m_components.
     */
    synchronized String[] getFastCollectionComponents()
    {
        Set fast = (Set)m_components.clone();
        fast.removeAll(m_slowComponents);
        fast.removeAll(m_inactiveComponents);
        return (String[])fast.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * Members for the slow poll: the slow set minus inactive brokers. With slow {B, C} and
     * inactive {C}, this returns {B}.
     */
    synchronized String[] getSlowCollectionComponents()
    {
        Set slow = (Set)m_slowComponents.clone();
        slow.removeAll(m_inactiveComponents);
        return (String[])slow.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }

    /**
     * Resolves any pending placeholder infos against the advertised caches, then returns one info
     * per monitored metric name.
     */
    synchronized IMetricInfo[] getMonitoredMetricsInfo()
    {
        updateMonitoredMetricInfosAndInstances();
        return (IMetricInfo[])m_monitoredMetricInfos.values().toArray(EMPTY_METRIC_INFO_ARRAY);
    }

    /**
     * Returns the instance names recorded for the metric named by id, after the same resolution
     * step. A name with no recorded instances gives an empty array.
     */
    String[] getInstanceMetricNames(IMetricIdentity id)
    {
        updateMonitoredMetricInfosAndInstances();
        HashSet set = (HashSet)m_metricInstances.get(id.getName());
        if (set == null || set.isEmpty())
        {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        else
        {
            return (String[])set.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        }
    }

    /**
     * Tries to resolve each identity in m_unknownMetricInfos against the infos that members have
     * advertised into m_metricInfos. An exact name match stores the advertised info under that
     * name. If the unknown identity is an instance of an advertised one, the parent's info is
     * stored under the parent's name, and the unknown's last name component is added to
     * m_metricInstances. Both cases remove the identity from the unknown set. Otherwise a
     * placeholder is kept and the identity stays unknown, so later calls retry it.
     */
    private synchronized void updateMonitoredMetricInfosAndInstances()
    {
        // Works on an array copy because entries are removed from the set inside the loop.
        IMetricIdentity[] unknowns = (IMetricIdentity[])m_unknownMetricInfos.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        for (int i = 0; i < unknowns.length; i++)
        {
            String unknownName = unknowns[i].getName();
            // check to see if a component has advertised the info
            for (Iterator infos = m_metricInfos.values().iterator(); infos.hasNext();)
            {
                IMetricInfo info = (IMetricInfo)infos.next();
                IMetricIdentity id = info.getMetricIdentity();
                String name = id.getName();
                if (unknownName.equals(name))
                {
                    // info is known
                    m_monitoredMetricInfos.put(name, info);
                    m_unknownMetricInfos.remove(unknowns[i]);
                    break;
                }
                else if (unknowns[i].isInstanceOf(id))
                {
                    // the unknown metric is an instance of a known metric: record the
                    // instance name under the parent metric's info
                    m_monitoredMetricInfos.put(name, info);
                    String[] nameComponents = unknowns[i].getNameComponents();
                    HashSet instanceNames = (HashSet)m_metricInstances.get(name);
                    if (instanceNames == null)
                    {
                        instanceNames = new HashSet();
                        m_metricInstances.put(name, instanceNames);
                    }
                    instanceNames.add(nameComponents[nameComponents.length - 1]);
                    m_unknownMetricInfos.remove(unknowns[i]);
                    // Drops any placeholder stored earlier under the instance's own name, since
                    // the instance is now reported through its parent's info.
                    m_monitoredMetricInfos.remove(unknownName);
                    break;
                }
            }

            // still unknown: create a placeholder metric info
            if (m_unknownMetricInfos.contains(unknowns[i]) && !m_monitoredMetricInfos.containsKey(unknownName))
            {
                // The placeholder has type value 0, DEFAULT_DESCRIPTION and no labels. It is
                // created only when nothing is stored under the name yet, so a placeholder from an
                // earlier call is not replaced.
                IMetricInfo dummy =
                    MetricsFactory.createMetricInfo(unknowns[i],           // MetricIdentity
                                                    (short)0,              // MetricType
                                                    DEFAULT_DESCRIPTION,   // Description
                                                    null,                  // String[] labels
                                                    false,
                                                    false);
                m_monitoredMetricInfos.put(unknownName, dummy);
            }
        }
    }

    /**
     * Swaps each placeholder forwarded-notification info for the one a member has advertised under
     * the same dot-joined key in m_notificationInfos, then returns one info per forwarded type.
     * Types that no member has advertised keep the placeholder built in addForwardNotification().
     */
    synchronized MBeanNotificationInfo[] getForwardedNotificationsInfo()
    {
        String[] unknownNotificationInfos = (String[])m_unknownNotificationInfos.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < unknownNotificationInfos.length; i++)
        {
            MBeanNotificationInfo info = (MBeanNotificationInfo)m_notificationInfos.get(unknownNotificationInfos[i]);
            if (info != null)
            {
                // a component has advertised this info, replace the placeholder
                m_forwardNotificationInfos.put(unknownNotificationInfos[i], info);
                m_unknownNotificationInfos.remove(unknownNotificationInfos[i]);
            }
        }
        return (MBeanNotificationInfo[])m_forwardNotificationInfos.values().toArray(EMPTY_NOTIFICATION_INFO_ARRAY);
    }

    /**
     * Makes sure an InfoGetter is working on m_componentsWithoutInfos. It starts a new thread when
     * none exists, or wakes a waiting one so it retries at once instead of finishing its back-off.
     * addComponent() calls this under this object's lock, and the InfoGetter holds the same lock
     * when it decides to clear m_infoGetterThread and exit. A non-null field seen here therefore
     * belongs to a thread that will still see the newly queued member.
     */
    private void getComponentInfos()
    {
        if (m_componentsWithoutInfos.isEmpty())
        {
            return;
        }

        if (m_infoGetterThread == null)
        {
            m_infoGetterThread = new InfoGetter();
            m_infoGetterThread.start();
        }
        else
        {
            synchronized (m_infoGetterThread.getInforGetterLockObj())
            {
                // wake up the info getter
                m_infoGetterThread.getInforGetterLockObj().notifyAll();
            }
        }
    }

    /**
     * Checked failure raised when a member answers an info request with null.
     * InfoGetter.logWarning() includes its message only when trace bit 0x200 is set.
     */
    private static class InfoGetterFailure extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InfoGetterFailure(String message)
        {
            super(message);
        }
    }

    /**
     * Background thread that fetches MBean and metric infos from members in
     * m_componentsWithoutInfos, picking one member at random per attempt. A success removes the
     * member and moves straight on. A failure moves on to another member while more than one
     * remains; otherwise the thread waits retryWait and then doubles it. The thread ends when the
     * list is empty, the monitor is closing, or it is interrupted.
     */
    private class InfoGetter extends Thread
    {
        long retryWait = 4000; // 4 seconds, then double every miss (max of 256 seconds)
        Random random = new Random();
        /**
         * Object the thread waits on between retries; getComponentInfos() notifies it to cut a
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
            while (!interrupted() && !m_isClosing)
            {
                // find someone to call into
                String componentID = null;
                // The exit check, the random pick and the dropping of null entries happen under
                // the CollectionMonitor lock so they agree with addComponent(). The remote calls
                // below run without that lock.
                synchronized (CollectionMonitor.this)
                {
                    if (m_componentsWithoutInfos.isEmpty())
                    {
                        m_infoGetterThread = null;
                        return;
                    }

                    // select a random member
                    int posn = 0;
                    try
                    {
                        // Math.abs of the remainder keeps posn in the range 0 to size-1. For
                        // example, nextInt() of -7 with 3 entries gives -1, so posn is 1. If the
                        // computation throws, posn stays 0.
                        posn = Math.abs(random.nextInt() % m_componentsWithoutInfos.size());
                    }
                    catch (Exception e) { }
                    componentID = (String)m_componentsWithoutInfos.get(posn);
                    if (componentID == null)
                    {
                        // drop the empty entry and keep trying
                        m_componentsWithoutInfos.remove(posn);
                        continue;
                    }
                }

                try
                {
                    // On success both info caches are filled, the member leaves the list, and the
                    // thread goes straight on to the next member while any remain.
                    getComponentManagementInfo(componentID);
                    m_componentsWithoutInfos.remove(componentID);
                    if (!m_componentsWithoutInfos.isEmpty())
                    {
                        // success - keep going with the rest
                        continue;
                    }
                }
                catch (InvokeTimeoutException e)
                {
                    // ignore this one
                }
                catch (InfoGetterFailure e)
                {
                    logWarning(componentID, e.getMessage(), null);
                }
                catch (Exception e)
                {
                    logWarning(componentID, null, e);
                }

                // With two or more members still missing infos, another random member is tried
                // without waiting. After a success that emptied the list, the thread still waits
                // once, unless woken, before its next check finds the list empty and exits.
                if (m_componentsWithoutInfos.size() > 1)
                {
                    // unsynchronized read; other components may still succeed
                    continue;
                }
                synchronized (infoGetterLockObj)
                {
                    try
                    {
                        // Waiting releases infoGetterLockObj. An interrupt clears
                        // m_infoGetterThread and ends the thread.
                        infoGetterLockObj.wait(retryWait);
                    }
                    catch (InterruptedException e)
                    {
                        m_infoGetterThread = null;
                        return;
                    }
                }
                // Doubles the wait up to 256000 ms: 4000, 8000, 16000 and so on, until 128000
                // becomes 256000, after which the test fails and the wait stays there.
                if (retryWait < 256000)
                {
                    retryWait += retryWait;
                }
            }
        }

        /**
         * Logs a failed info fetch. Members of this container are skipped until the container has
         * booted. The error text and the exception trace are added only when trace bit 0x200 of
         * the parent's mask is set; otherwise a fixed message is logged.
         */
        private void logWarning(String componentID, String error, Exception e)
        {
            // don't log for components in this container until the container has booted
            ICanonicalName cmName        = m_frameworkContext.getComponentName();
            ICanonicalName componentName = new CanonicalName(componentID);
            if (cmName.getContainerName().equals(componentName.getContainerName()) &&
                !m_frameworkContext.getContainer().isBooted())
            {
                return;
            }
            boolean traceRequestFailures = (m_parent.m_traceMask & 0x200) > 0;
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to obtain management information for component [").append(componentID).append("]");
            if (traceRequestFailures && error != null)
            {
                sb.append(": ").append(error);
            }
            sb.append(", retry will be initiated later");
            if (traceRequestFailures && e != null)
            {
                m_frameworkContext.logMessage(sb.toString(), e, 2);
            }
            else
            {
                m_frameworkContext.logMessage(sb.toString(), 2);
            }
        }

        /**
         * Calls getMetricsInfo on the member only if its MBean advertises an operation of that
         * name; otherwise an empty array is returned. A null reply becomes an InfoGetterFailure,
         * so the member stays queued for another try.
         */
        private IMetricInfo[] getMetricInfo(String componentID, MBeanOperationInfo[] operationInfos)
            throws Exception
        {
            for (MBeanOperationInfo info : operationInfos)
            {
                if ("getMetricsInfo".equals(info.getName()))
                {
                    // okay, invoke it
                    IMetricInfo [] metricInfos = (IMetricInfo [])
                            m_frameworkContext.invoke(componentID,
                                                      "getMetricsInfo",
                                                      IEmptyArray.EMPTY_OBJECT_ARRAY,
                                                      IEmptyArray.EMPTY_STRING_ARRAY,
                                                      true,
                                                      0); // default timeout
                    if (metricInfos == null)
                    {
                        throw new InfoGetterFailure("metrics information not available");
                    }
                    else
                    {
                        return metricInfos;
                    }
                }
            }
            return EMPTY_METRIC_INFO_ARRAY;
        }

        /**
         * Fetches the member's MBeanInfo and then its metric infos, and writes into the shared
         * caches only after both calls succeed, so a failed fetch leaves no partial entries from
         * that member. Notification infos are keyed by their types joined with dots, the same form
         * used for forwarded types; metric infos are keyed by IMetricIdentity. Entries from
         * different members with the same key overwrite each other.
         */
        private void getComponentManagementInfo(String componentID) throws Exception
        {
            MBeanInfo mBeanInfo = (MBeanInfo)
                            m_frameworkContext.invoke(componentID,
                                                      "getMBeanInfo",
                                                      IEmptyArray.EMPTY_OBJECT_ARRAY,
                                                      IEmptyArray.EMPTY_STRING_ARRAY,
                                                      true,
                                                      0); // default timeout
            if (mBeanInfo == null)
            {
                throw new InfoGetterFailure("management bean information not available");
            }

            MBeanNotificationInfo[] notificationInfos = mBeanInfo.getNotifications();

            // get metrics info, only if the MBean offers the operation
            IMetricInfo[] metricInfos = getMetricInfo(componentID, mBeanInfo.getOperations());

            for (MBeanNotificationInfo info : notificationInfos)
            {
                // the notification type key is the dot-joined list of notif types
                String[] notificationTypes = info.getNotifTypes();
                // The first type starts the key and each later type is appended after a dot; for
                // example, {"a", "b", "c"} becomes "a.b.c".
                StringBuffer sb = new StringBuffer(notificationTypes[0]);
                if (notificationTypes.length > 1)
                {
                    for (int j = 1; j < notificationTypes.length; j++)
                    {
                        sb.append('.').append(notificationTypes[j]);
                    }
                }
                m_notificationInfos.put(sb.toString(), info);
            }

            for (IMetricInfo info : metricInfos)
            {
                m_metricInfos.put(info.getMetricIdentity(), info);
            }
        }

        public Object getInforGetterLockObj()
        {
            return infoGetterLockObj;
        }
    }

    /**
     * Triggered by scheduler to perform periodic metrics collection cycle.
     */
    @Override
    public void run()
    {
        // Runs one fast poll. It takes the fast member list and the monitored identities, invokes
        // getMetricsData on all those members in one collective call with a 30-second timeout,
        // then walks the per-member results. Successful results are stored, and any monitored
        // metric a member did not return is enabled on it. Failed members are moved to the slow
        // set, and timeouts and missing methods are logged only when the matching trace bit is
        // set. The next poll is then scheduled.
        if (m_isClosing)
        {
            return;
        }

        String[] components = getFastCollectionComponents();

        if ((m_parent.m_traceMask & 0x800) > 0)
        {
            m_frameworkContext.logMessage("Starting metrics poll on collection [" +
                                          m_collectionConfigID + "] for [" + components.length + "] components...",
                                          7);
        }

        IMetricIdentity[] metrics = null;
        ICollectiveOpStatus results;
        synchronized (this)
        {
            // The monitored identities are copied under the lock, so a concurrent MONITOR_METRICS
            // change cannot alter the array passed to the members.
            metrics = (IMetricIdentity[])m_monitorMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
            results = null;
        }
        try
        {
            // With no fast members, no call is made and results stays null, but the next poll is
            // still scheduled.
            if (components != null && components.length > 0)
            {
                results = m_frameworkContext.invoke(components, "getMetricsData",
                                                    new Object[] { metrics, Boolean.FALSE },
                                                    GET_METRICS_DATA_SIGNATURE,
                                                    true,
                                                    GET_METRICS_TIMEOUT);
            }
        }
        catch (Exception e)
        {
            // A failure of the collective call as a whole leaves results null, so no member is
            // relegated this round.
            m_frameworkContext.logMessage("Failed to poll for metrics on collection [" +
                                          m_collectionConfigID + ']', 2);
        }
        if (results != null)
        {
            for (int i = results.getCount() - 1; i >= 0; i--)
            {
                String component = results.getComponentName(i);

                if (results.operationIsSuccessful(i))
                {
                    IMetricsData resultMetrics = (IMetricsData)results.getReturnValue(i);
                    // A success with a null result or no component name is skipped without storing
                    // or enabling anything.
                    if (resultMetrics != null && component != null)
                    {
                        // okay, we got some metrics from this component - store them away!
                        HashSet missingMetrics = storeMetrics(component, resultMetrics);

                        // enable any required metrics that the component did not return
                        if (!missingMetrics.isEmpty())
                        {
                            enableMetrics(component, missingMetrics);
                        }
                    }
                }
                else
                {
                    Throwable throwable = results.getThrowable(i);
                    boolean relegate = false; // all errors bump the component into slow collect
                    if (throwable instanceof InvokeTimeoutException)
                    {
                        // timeouts are only logged when tracing
                        if ((m_parent.m_traceMask & 0x80) > 0)
                        {
                            m_frameworkContext.logMessage("Timeout of poll for metrics on component [" +
                                                          component + ']', 7);
                        }
                        relegate = true;
                    }
                    else if (throwable instanceof NoSuchMethodException)
                    {
                        // only logged when tracing
                        if ((m_parent.m_traceMask & 0x200) > 0)
                        {
                            m_frameworkContext.logMessage("Failed to poll for metrics on component [" +
                                                          component + "]: component does not provide any metrics",
                                                          7);
                        }
                        relegate = true;
                    }
                    else
                    {
                        // don't log for components in this container until the container has booted
                        ICanonicalName cmName        = m_frameworkContext.getComponentName();
                        ICanonicalName componentName = new CanonicalName(component);
                        if (!cmName.getContainerName().equals(componentName.getContainerName()) ||
                            m_frameworkContext.getContainer().isBooted())
                        {
                            m_frameworkContext.logMessage("Failed to poll for metrics on component [" +
                                                          component + "]",
                                                          2);
                            if ((m_parent.m_traceMask & 0x200) > 0)
                            {
                                m_frameworkContext.logMessage("...trace follows...", throwable, 7);
                            }
                        }
                        // Relegation happens whether or not the failure was logged.
                        relegate = true;
                    }
                    if (relegate)
                    {
                        relegateFastComponent(component);
                    }
                }
            }
        }

        if ((m_parent.m_traceMask & 0x800) > 0)
        {
            m_frameworkContext.logMessage("...finished metrics poll on collection [" + m_collectionConfigID +
                                          "] for [" + components.length + "] components...", 7);
        }

        // Checked again because cleanup() may have run during the remote call.
        if (!m_isClosing)
        {
            scheduleMetricsPoll();
        }
    }

    /**
     * Hands one member's metrics to the parent's offloader, or to its store when there is no
     * offloader, and returns the monitored identities that none of the returned metrics matched.
     * Example: with monitored {A, B} and a member returning only A, the result is {B}. Offload or
     * storage failures are logged, and the missing set is still returned.
     */
    private HashSet storeMetrics(String component, IMetricsData metricsData)
    {
        HashSet missingMetrics = null;
        synchronized(this)
        {
            // Starts from a copy of all monitored identities and removes each one that a returned
            // metric matches; the copy leaves m_monitorMetrics untouched.
            missingMetrics = (HashSet)m_monitorMetrics.clone();
        }
        IMetric[] metrics = metricsData.getMetrics();
        try
        {
            for (int i = 0; i < metrics.length; i++)
            {
                Iterator it = missingMetrics.iterator();
                ArrayList al = new ArrayList();
                while(it.hasNext())
                {
                    IMetricIdentity mid = (IMetricIdentity)it.next();
                    // Each monitored identity's absolute name is compiled as a regular expression
                    // and must match the returned metric's whole absolute name. A '.' in it
                    // therefore matches any character, and one identity can be satisfied by
                    // several differently named metrics.
                    Pattern pattern = Pattern.compile(mid.getAbsoluteName());
                    Matcher matcher = pattern.matcher(metrics[i].getMetricIdentity().getAbsoluteName());
                    boolean match = matcher.matches();
                    if(match)
                        al.add(mid);
                }
                it = al.iterator();
                while(it.hasNext())
                    missingMetrics.remove(it.next());
            }
            if(m_parent != null && m_parent.m_offloader != null)
            {
                // The offloader is used only when the parent reports an enterprise installation.
                // Otherwise the metrics are neither offloaded nor stored, and the explanation is
                // logged once.
                if(m_parent.isEnterprise())
                {
                    m_parent.m_offloader.offloadMetrics(metrics, component);
                }
                else if(!m_enterpriseMessageRequiredLogged)
                {
                    m_frameworkContext.logMessage("Analytics offload is not supported and requires Enterprise Sonic Messaging", 1);
                    m_enterpriseMessageRequiredLogged = true;
                }
            }
            else if (m_parent != null && m_parent.m_store != null)
            {
                m_parent.m_store.storeMetrics(metrics, component);
            }
        }
        catch(AnalyticsOffloadException e)
        {
            if (m_parent != null && (m_parent.m_traceMask & 0x1000) > 0)
            {
                m_frameworkContext.logMessage("Failed to offload metrics, trace follows...", e, 7);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to offload metrics", 2);
            }
        }
        catch (StorageException e)
        {
            if (m_parent != null && (m_parent.m_traceMask & 0x40) > 0)
            {
                m_frameworkContext.logMessage("Failed to store metrics, trace follows...", e, 7);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to store metrics", 2);
            }
        }
        return missingMetrics;
    }

    /**
     * Asks the member to enable the given identities through its enableMetrics operation, using
     * the default timeout. Any failure is logged, with the trace when bit 0x100 is set, and is not
     * retried here. A later successful poll that still finds them missing calls this again.
     */
    private void enableMetrics(String component, HashSet enableMetrics)
    {
        try
        {
            IMetricIdentity[] metrics = (IMetricIdentity[])
                                        enableMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);

            if ((m_parent.m_traceMask & 0x100) > 0)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("Enabling metrics on component [" + component + "], metrics:");
                for (int i = 0; i < metrics.length; i++)
                {
                    msg.append(IContainer.NEWLINE).append('\t').append(metrics[i].getName());
                }
                m_frameworkContext.logMessage(msg.toString(), 7);
            }
            
            m_frameworkContext.invoke(component,
                                      "enableMetrics",
                                      new Object[] { metrics },
                                      ENABLE_METRICS_SIGNATURE,
                                      true,
                                      0); // default timeout
        }
        catch (Exception e)
        {
            if ((m_parent.m_traceMask & 0x100) > 0)
            {
                m_frameworkContext.logMessage("Failed to enable metrics on component [" +
                                              component + ", trace follows...", e, 2);
            }
            else
            {
                m_frameworkContext.logMessage("Failed to enable metrics on component [" +
                                              component + ']', 2);
            }
        }
    }

    /**
     * Applies a configuration change for this collection while holding this object's lock for the
     * whole change, so the locked reads in the poll tasks wait until it is done. New attributes
     * are handled first, then modified ones, then deleted ones. Any Throwable is logged and
     * swallowed, and whatever steps already ran stay in effect.
     */
    synchronized void handleElementChange(IElementChange elementChange)
    {
        String configID = elementChange.getElement().getIdentity().getName();
        if (!configID.equals(m_collectionConfigID)) // not this collection
        {
            return;
        }

        try
        {
            // only updates are handled here
            if (elementChange.getChangeType() == 1)
            {
                IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();
                IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();
                handleNewCollectionAttrs(attrs.getNewAttributesNames(), attrs);
                handleModifiedCollectionAttrs(attrs.getModifiedAttributesNames(), attrs);
                handleDeletedCollectionAttrs(attrs.getDeletedAttributesNames());
            }
        }
        catch (Throwable e)
        {
            m_frameworkContext.logMessage("Error handling configuration change, trace follows...", e, 2);
        }
    }

    /**
     * COMPONENTS, FORWARD_NOTIFICATIONS and MONITOR_METRICS are re-read from the current
     * configuration. The interval and a new NOTIFICATION_MONITORS set are taken from the delta's
     * new values.
     */
    private void handleNewCollectionAttrs(String[] names, IDeltaAttributeSet attrs)
        throws Exception
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals("METRICS_REFRESH_INTERVAL_SECONDS"))
            {
                setMetricsRefreshInterval((Integer)attrs.getNewValue("METRICS_REFRESH_INTERVAL_SECONDS"));
            }
            if (names[i].equals("COMPONENTS"))
            {
                handleChangeComponentsAttr();
            }
            if (names[i].equals("FORWARD_NOTIFICATIONS"))
            {
                handleChangeForwardNotificationsAttr();
            }
            if (names[i].equals("NOTIFICATION_MONITORS"))
            {
                handleNewNotificationMonitorsAttrs((IAttributeSet)attrs.getNewValue("NOTIFICATION_MONITORS"));
            }
            if (names[i].equals("MONITOR_METRICS"))
            {
                handleChangeMonitorMetricsAttr();
            }
        }
    }

    /**
     * Same as handleNewCollectionAttrs(), except that a modified NOTIFICATION_MONITORS value is a
     * delta set, which is applied per monitor.
     */
    private void handleModifiedCollectionAttrs(String[] names, IDeltaAttributeSet attrs)
        throws Exception
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals("METRICS_REFRESH_INTERVAL_SECONDS"))
            {
                setMetricsRefreshInterval((Integer)attrs.getNewValue("METRICS_REFRESH_INTERVAL_SECONDS"));
            }
            if (names[i].equals("COMPONENTS"))
            {
                handleChangeComponentsAttr();
            }
            if (names[i].equals("FORWARD_NOTIFICATIONS"))
            {
                handleChangeForwardNotificationsAttr();
            }
            if (names[i].equals("NOTIFICATION_MONITORS"))
            {
                handleChangeNotificationMonitorsAttrs((IDeltaAttributeSet)attrs.getNewValue("NOTIFICATION_MONITORS"));
            }
            if (names[i].equals("MONITOR_METRICS"))
            {
                handleChangeMonitorMetricsAttr();
            }
        }
    }

    /**
     * Only a deleted refresh interval is acted on; it falls back to the default of 60 seconds.
     */
    private void handleDeletedCollectionAttrs(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals("METRICS_REFRESH_INTERVAL_SECONDS"))
            {
                setMetricsRefreshInterval(null); // reset to default
            }
        }
    }

    /**
     * Brings the member set in line with the COMPONENTS section of the current configuration. It
     * builds the configured ID list, marks the brokers among it, and compares it with m_components
     * by linear search in both directions. Members no longer configured are removed and
     * unsubscribed, then new ones are added and subscribed, one ID at a time. Example: monitored
     * {A, B} and configured {B, C} removes A and adds C, leaving B untouched.
     */
    private void handleChangeComponentsAttr()
    {
        IElement collectionElement         = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs      = collectionElement.getAttributes();

        ArrayList componentList = new ArrayList();

        IAttributeSet componentSet = (IAttributeSet)
             collectionAttrs.getAttribute("COMPONENTS");
        for (Iterator iterator = componentSet.getAttributes().values().iterator();
            iterator.hasNext();)
        {
            IAttributeSet componentAttrs = (IAttributeSet)iterator.next();

            String compName = (String)componentAttrs.getAttribute("COMPONENT_RUNTIME_ID");
            String compType = ((Reference) componentAttrs.getAttribute("CONFIG_REF")).getElementName();
            // Brokers are recorded for every configured member, including ones already monitored;
            // the set ignores duplicates.
            if(compType.contains(MQ_BROKER) || compType.contains(MQ_BACKUPBROKER))
            {
                m_brokerComponents.add(compName);
            }
            componentList.add(compName);
        }

        String[] components = (String[]) componentList.toArray(
                IEmptyArray.EMPTY_STRING_ARRAY);

        String[] monitoredComponents  = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);

        ArrayList deletedComponents = new ArrayList();

        for (int i = 0; i < monitoredComponents.length; i++)
        {
            int j = 0;
            for (; j < components.length; j++)
            {
                if (components[j].equals(monitoredComponents[i]))
                {
                    break;
                }
            }
            if (j >= components.length)
            {
                deletedComponents.add(monitoredComponents[i]);
            }
        }

        ArrayList newComponents = new ArrayList();

        for (int i = 0; i < components.length; i++)
        {
            int j = 0;
            for (; j < monitoredComponents.length; j++)
            {
                if (components[i].equals(monitoredComponents[j]))
                {
                    break;
                }
            }
            if (j >= monitoredComponents.length)
            {
                newComponents.add(components[i]);
            }
        }

        // A one-element array, reused for each subscribe and unsubscribe call, so each member is
        // handled separately.
        String[] componentIDs = new String[1]; // handle them one at a time

        // make sure to remove BEFORE you add
        for (int i = deletedComponents.size() - 1; i >= 0; i--)
        {
            componentIDs[0] = (String)deletedComponents.get(i);
            m_brokerComponents.remove(componentIDs[0]);
            removeComponent(componentIDs[0]);
            m_parent.m_notificationManager.unsubscribe(componentIDs);
        }

        for (int i = newComponents.size() - 1; i >= 0; i--)
        {
            componentIDs[0] = (String)newComponents.get(i);
            addComponent(componentIDs[0]);
            // Each added member is subscribed after addComponent() has registered its handlers.
            m_parent.m_notificationManager.subscribe(componentIDs);
        }
    }

    /**
     * Adds a member and wires it up. It queues the member for info fetching and registers the
     * forwarder for the forwarded types. It also registers each notification monitor's handlers
     * and nudges the InfoGetter. When metrics are monitored, it asks the member to enable all of
     * them at once.
     */
    private synchronized void addComponent(String componentID)
    {
        m_components.add(componentID);
        m_componentsWithoutInfos.add(componentID);

        String[] notifications = (String[]) m_forwardNotifications.toArray(
                IEmptyArray.EMPTY_STRING_ARRAY);
        m_parent.m_notificationManager.addNotificationHandler(componentID, notifications, m_parent.m_notificationForwarder);

        for (Iterator iterator = m_notificationMonitors.values().iterator(); iterator.hasNext();)
        {
            NotificationMonitor monitor = (NotificationMonitor)iterator.next();
            monitor.addComponent(componentID);
        }

        getComponentInfos();

        if (!m_monitorMetrics.isEmpty())
        {
            // enable the monitored metrics on the new member
            enableMetrics(componentID, m_monitorMetrics);
        }
    }

    /**
     * Undoes addComponent() for one member. It drops the member from the member, slow and
     * pending-info sets, and unregisters the forwarder and monitor handlers. Broker membership is
     * handled by the caller.
     */
    private synchronized void removeComponent(String componentID)
    {
        m_components.remove(componentID);
        m_slowComponents.remove(componentID);
        m_componentsWithoutInfos.remove(componentID);

        String[] notifications = (String[])m_forwardNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        m_parent.m_notificationManager.removeNotificationHandler(componentID, notifications, m_parent.m_notificationForwarder);

        for (Iterator iterator = m_notificationMonitors.values().iterator(); iterator.hasNext();)
        {
            NotificationMonitor monitor = (NotificationMonitor)iterator.next();
            monitor.removeComponent(componentID);
        }
    }

    /**
     * Brings m_forwardNotifications in line with the configured FORWARD_NOTIFICATIONS list by
     * diffing in both directions. Removed types are unregistered before new ones are registered.
     * The notification manager is asked to subscribe the full member list after each single
     * change. Example: forwarded {T1, T2} and configured {T2, T3} removes T1, subscribes, adds T3,
     * then subscribes again.
     */
    private void handleChangeForwardNotificationsAttr()
    {
        IElement collectionElement         = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs      = collectionElement.getAttributes();

        IAttributeList notificationList = (IAttributeList)
            collectionAttrs.getAttribute("FORWARD_NOTIFICATIONS");
        String[] notifications;

        notifications = (String[]) notificationList.getItems().toArray(
                IEmptyArray.EMPTY_STRING_ARRAY);

        String[] forwardedNotifications;

        synchronized(this)
        {
            forwardedNotifications = (String[]) m_forwardNotifications.toArray(
                    IEmptyArray.EMPTY_STRING_ARRAY);
        }

        ArrayList deletedNotifications = new ArrayList();

        for (int i = 0; i < forwardedNotifications.length; i++)
        {
            int j = 0;
            for (; j < notifications.length; j++)
            {
                if (notifications[j].equals(forwardedNotifications[i]))
                {
                    break;
                }
            }
            if (j >= notifications.length)
            {
                deletedNotifications.add(forwardedNotifications[i]);
            }
        }

        ArrayList newNotifications = new ArrayList();

        for (int i = 0; i < notifications.length; i++)
        {
            int j = 0;
            for (; j < forwardedNotifications.length; j++)
            {
                if (notifications[i].equals(forwardedNotifications[j]))
                {
                    break;
                }
            }
            if (j >= forwardedNotifications.length)
            {
                newNotifications.add(notifications[i]);
            }
        }

        String[] componentIDs = getCollectionComponents();

        // make sure to remove BEFORE you add
        for (int i = deletedNotifications.size() - 1; i >= 0; i--)
        {
            removeForwardNotification((String)deletedNotifications.get(i));
            m_parent.m_notificationManager.subscribe(componentIDs);
        }

        for (int i = newNotifications.size() - 1; i >= 0; i--)
        {
            addForwardNotification((String)newNotifications.get(i));
            m_parent.m_notificationManager.subscribe(componentIDs);
        }
    }

    /**
     * Starts forwarding one type. A placeholder info is built from the type string and marked
     * unknown until a member advertises a real one, and the forwarder is registered for this type
     * on each current member. The first two dot-separated parts become separate notif types, and
     * the rest, with its dots, becomes the third. Example: "a.b.c.d" gives {"a", "b", "c.d"},
     * which joins back to the cache key "a.b.c.d". A string like "a.b", with nothing after the
     * second part, makes StringTokenizer throw NoSuchElementException.
     */
    private synchronized void addForwardNotification(String notificationType)
    {
        m_forwardNotifications.add(notificationType);

        StringTokenizer st = new StringTokenizer(notificationType, ".");
        String[] notifTypes = { st.nextToken(), st.nextToken(), st.nextToken("\t").substring(1) };
        MBeanNotificationInfo info = new MBeanNotificationInfo(notifTypes,
                                                               "com.bradetec.mf.jmx.client.MFNotification",
                                                               "<unknown>");
        m_forwardNotificationInfos.put(notificationType, info);
        m_unknownNotificationInfos.add(notificationType);

        String[] componentIDs = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < componentIDs.length; i++)
        {
            m_parent.m_notificationManager.addNotificationHandler(
                    componentIDs[i], new String[] { notificationType }, m_parent.m_notificationForwarder);
        }
    }

    /**
     * Stops forwarding one type. It forgets the type's info and pending placeholder status, and
     * unregisters the forwarder for it on each current member.
     */
    private synchronized void removeForwardNotification(String notificationType)
    {
        m_forwardNotifications.remove(notificationType);
        m_forwardNotificationInfos.remove(notificationType);
        m_unknownNotificationInfos.remove(notificationType);

        String[] componentIDs = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        for (int i = 0; i < componentIDs.length; i++)
        {
            m_parent.m_notificationManager.removeNotificationHandler(
                    componentIDs[i], new String[] { notificationType }, m_parent.m_notificationForwarder);
        }
    }

    /**
     * Applies a NOTIFICATION_MONITORS delta in this order: new monitors are created, modified ones
     * are passed their own delta, and deleted ones are cleaned up.
     */
    private void handleChangeNotificationMonitorsAttrs(IDeltaAttributeSet attrs)
        throws Exception
    {
        handleNewNotificationMonitorsAttrs(attrs.getNewAttributesNames(), attrs);
        handleModifiedNotificationMonitorsAttrs(attrs.getModifiedAttributesNames(), attrs);
        handleDeletedNotificationMonitorsAttrs(attrs.getDeletedAttributesNames());
    }

    /**
     * Creates a monitor for each entry of a newly added NOTIFICATION_MONITORS set; the map key is
     * the monitor name.
     */
    private void handleNewNotificationMonitorsAttrs(IAttributeSet attrs)
        throws Exception
    {
        for (Iterator iterator = attrs.getAttributes().entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry   entry        = (Map.Entry)iterator.next();
            String       name        = (String)entry.getKey();
            IAttributeSet monitorAttrs = (IAttributeSet)entry.getValue();
            addNotificationMonitor(name, monitorAttrs);
        }
    }

    /**
     * Creates the monitors named in a delta's new list from their full new attribute sets.
     */
    private void handleNewNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
        throws Exception
    {
        for (int i = 0; i < names.length; i++)
        {
            addNotificationMonitor(names[i], (IAttributeSet)attrs.getNewValue(names[i]));
        }
    }

    /**
     * Forwards each monitor's own attribute delta; names with no existing monitor are ignored.
     */
    private void handleModifiedNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
        throws Exception
    {
        for (int i = 0; i < names.length; i++)
        {
            NotificationMonitor monitor = null;
            synchronized(this)
            {
                monitor = (NotificationMonitor)m_notificationMonitors.get(names[i]);
            }
            if (monitor != null)
            {
                monitor.handleElementChange((IDeltaAttributeSet)attrs.getNewValue(names[i]));
            }
        }
    }

    private void handleDeletedNotificationMonitorsAttrs(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            removeNotificationMonitor(names[i]);
        }
    }

    /**
     * Builds a monitor from its attribute set. HIGH_THRESHOLD and LOW_THRESHOLD may be absent,
     * which disables that check. INTERVAL_SECONDS and MONITOR_NOTIFICATIONS must be present
     * because this method and the constructor dereference them. A name already in the map is
     * overwritten with the new monitor.
     */
    private synchronized void addNotificationMonitor(String name, IAttributeSet attrs)
    {
        Integer highThreshold        = (Integer)attrs.getAttribute("HIGH_THRESHOLD");
        Integer lowThreshold         = (Integer)attrs.getAttribute("LOW_THRESHOLD");
        Integer intervalSeconds      = (Integer)attrs.getAttribute("INTERVAL_SECONDS");
        IAttributeList monitorNotifications = (IAttributeList)attrs.getAttribute("MONITOR_NOTIFICATIONS");

        String[] types = new String[monitorNotifications.getCount()];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = (String)monitorNotifications.getItem(i);
        }

        NotificationMonitor notificationMonitor = new NotificationMonitor(
                name, highThreshold, lowThreshold, intervalSeconds, types);
        m_notificationMonitors.put(name, notificationMonitor);
    }

    /**
     * Removes the named monitor and cancels its task and handlers. The name must exist, since the
     * removed value is dereferenced.
     */
    private synchronized void removeNotificationMonitor(String name)
    {
        NotificationMonitor monitor = (NotificationMonitor)m_notificationMonitors.remove(name);
        monitor.cleanup();
    }

    /**
     * Rebuilds m_monitorMetrics from MONITOR_METRICS, and starts the polls when the previous set
     * was empty and the new one is not. Each configured identity is queued in
     * m_unknownMetricInfos, and the resolved-info and instance caches are cleared, so the next
     * read resolves them afresh. Only m_lastRequestedPollTime is reset; the slow and broker
     * schedules step from their old times to the next free slot. A missing or empty list leaves an
     * empty set, after which the schedule methods stop rescheduling the polls.
     */
    private synchronized void handleChangeMonitorMetricsAttr()
    {
        HashSet monitorMetrics = new HashSet();
        IElement collectionElement         = m_frameworkContext.getConfiguration(m_collectionConfigID, true);
        IAttributeSet collectionAttrs      = collectionElement.getAttributes();
        
        m_monitoredMetricInfos.clear();
        m_metricInstances.clear();
        
        IAttributeList metricList = (IAttributeList)
            collectionAttrs.getAttribute("MONITOR_METRICS");
        if (metricList != null)
        {
            for (int i = metricList.getCount() - 1; i >= 0; i--)
            {
                IMetricIdentity metricID = MetricsFactory.createMetricIdentity((String)metricList.getItem(i));
                monitorMetrics.add(metricID);
                m_unknownMetricInfos.add(metricID);
            }
        }

        synchronized(this)
        {
            int previousMetricCount = m_monitorMetrics.size();
            m_monitorMetrics = monitorMetrics; // just overwrite it
            if (previousMetricCount == 0)      // no previous metrics... start polling
            {
                m_lastRequestedPollTime = 0L;  // reset the stored time (same as starting)
                scheduleBrokerStatePoll();
                scheduleMetricsPoll();
                scheduleMetricsSlowPoll();
            }
        }
    }

    /**
     * Counts notifications of the configured types from every member and, once per interval,
     * compares the count with the high and low thresholds, sending a Threshold notification when
     * one is crossed. Each delivered notification is also handed to a scheduled task that saves it
     * when the parent asks for monitored notifications to be saved. notificationLockObj guards
     * count and the changes to the handled types.
     */
    private class NotificationMonitor implements Runnable, INotificationHandler
    {
        String    monitorName;
        Integer   highThreshold;
        Integer   lowThreshold;
        Integer   intervalSeconds;
        /**
         * Types currently registered with the notification manager on each member. It starts empty
         * so that the constructor's updateHandledTypes() call registers all configured types.
         */
        String[] types = IEmptyArray.EMPTY_STRING_ARRAY;

        boolean isClosing = false;
        Object  notificationLockObj = new Object();

        /**
         * Notifications received since the last run(); run() reads it and resets it to 0 under
         * notificationLockObj.
         */
        int  count;
        /**
         * Time of the next scheduled run(). It is advanced by the interval after each run, without
         * catching up missed slots.
         */
        long scheduledTime;

        private NotificationMonitor(String    monitorName,
                                    Integer   highThreshold,
                                    Integer   lowThreshold,
                                    Integer   intervalSeconds,
                                    String[] types)
        {
            this.monitorName     = monitorName;
            this.highThreshold   = highThreshold;
            this.lowThreshold    = lowThreshold;
            this.intervalSeconds = intervalSeconds;

            updateHandledTypes(types);

            // The first check fires one interval from now; for example, 30 seconds gives now plus
            // 30000 ms. intervalSeconds must not be null here.
            scheduledTime = System.currentTimeMillis() + this.intervalSeconds.intValue() * 1000;
            m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
        }

        /**
         * Marks the monitor closed, cancels its task, and unregisters all its handlers by
         * switching to an empty type list. With nothing added, updateHandledTypes() skips its wait
         * and goes straight to removal.
         */
        private void cleanup()
        {
            isClosing = true;
            m_frameworkContext.cancelTask(this);
            updateHandledTypes(IEmptyArray.EMPTY_STRING_ARRAY);
        }

        /**
         * Moves the registered handlers from the current types to replacementTypes. It works out
         * which types to add and which to remove, and registers the additions on each member
         * first. Only when there are both additions and removals does it wait two seconds on
         * notificationLockObj; the wait releases the lock, so notifications already being
         * delivered can still be counted. If the monitor closes during that wait, it returns with
         * types unchanged. Otherwise it unregisters the removed types and replaces types. Example:
         * {A, B} to {B, C} adds C, waits, then removes A.
         */
        private void updateHandledTypes(String[] replacementTypes)
        {
            // sync against notification delivery and triggered time task
            synchronized (notificationLockObj)
            {
                ArrayList addedTypes = new ArrayList();
                for (int i = 0; i < replacementTypes.length; i++)
                {
                    boolean found = false;
                    for (int j = 0; j < types.length; j++)
                    {
                        if (replacementTypes[i].equals(types[j]))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        addedTypes.add(replacementTypes[i]);
                    }
                }

                ArrayList removedTypes = new ArrayList();
                for (int i = 0; i < types.length; i++)
                {
                    boolean found = false;
                    for (int j = 0; j < replacementTypes.length; j++)
                    {
                        if (types[i].equals(replacementTypes[j]))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        removedTypes.add(types[i]);
                    }
                }

                if (!addedTypes.isEmpty())
                {
                    String[] addTypes = (String[])addedTypes.toArray(IEmptyArray.EMPTY_STRING_ARRAY);

                    // don't sync component list
                    String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    for (int j = 0; j < components.length; j++)
                    {
                        m_parent.m_notificationManager.addNotificationHandler(components[j], addTypes, this);
                    }
                }

                if (!addedTypes.isEmpty() && !removedTypes.isEmpty())
                {
                    // wait briefly to let in-progress notifications complete
                    try
                    {
                        long timeout = 2000L;
                        long startTime = System.currentTimeMillis();
                        long waitTime = timeout;
                        // wait() can return early on a notify or spuriously, so the loop waits
                        // again for whatever remains of the 2000 ms. For example, a wake-up after
                        // 500 ms leads to a further wait of about 1500 ms.
                        while (waitTime > 0)
                        {
                            notificationLockObj.wait(waitTime);
                            waitTime = timeout - (System.currentTimeMillis() - startTime);
                        }
                    }
                    catch (Exception e) { }
                    if (m_isClosing || isClosing)
                    {
                        return;
                    }
                }

                if (!removedTypes.isEmpty())
                {
                    String[] removeTypes = (String[])removedTypes.toArray(IEmptyArray.EMPTY_STRING_ARRAY);

                    // don't sync component list
                    String[] components = (String[])m_components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    for (int j = 0; j < components.length; j++)
                    {
                        m_parent.m_notificationManager.removeNotificationHandler(components[j], removeTypes, this);
                    }
                }

                types = replacementTypes;
            }
        }

        /**
         * Called by addComponent() and removeComponent() to register or unregister this monitor
         * for its current types on a single member.
         */
        void addComponent(String componentID)
        {
            m_parent.m_notificationManager.addNotificationHandler(componentID, types, this);
        }

        void removeComponent(String componentID)
        {
            m_parent.m_notificationManager.removeNotificationHandler(componentID, types, this);
        }

        @Override
        public void run()
        {
            // Periodic threshold check. The count is read and reset under the lock, so
            // notifications arriving during the check count toward the next interval. A count
            // above highThreshold or below lowThreshold sends a Threshold notification carrying
            // the collection, the monitor name, the threshold and the actual count; for example,
            // with high 10, a count of 12 sends one with ActualCount "12". A null threshold skips
            // that check.
            if (m_isClosing || isClosing)
            {
                return;
            }

            int lastCount = 0;
            synchronized (notificationLockObj)
            {
                lastCount = count;
                count = 0;
            }

            INotification notification = null;
            if (highThreshold != null && lastCount > highThreshold.intValue())
            {
                notification = m_frameworkContext.createNotification((short)0,
                                                                     INotification.SUBCATEGORY_TEXT[2],
                                                                     THRESHOLD_NOTIFICATION_TYPE,
                                                                     2);
                notification.setLogType((short)1);
                notification.setAttribute("CollectionConfigID", m_collectionConfigID);
                notification.setAttribute("NotificationMonitor", monitorName);
                notification.setAttribute("HighThreshold", highThreshold.toString());
                notification.setAttribute("ActualCount", "" + lastCount);

                m_frameworkContext.sendNotification(notification);
            }
            if (lowThreshold != null && lastCount < lowThreshold.intValue())
            {
                notification = m_frameworkContext.createNotification((short)0,
                                                                     INotification.SUBCATEGORY_TEXT[2],
                                                                     THRESHOLD_NOTIFICATION_TYPE,
                                                                     2);
                notification.setLogType((short)1);
                notification.setAttribute("CollectionConfigID", m_collectionConfigID);
                notification.setAttribute("NotificationMonitor", monitorName);
                notification.setAttribute("LowThreshold", lowThreshold.toString());
                notification.setAttribute("ActualCount", "" + lastCount);

                m_frameworkContext.sendNotification(notification);
            }

            // Saving depends on the parent's saveThresholdNotifications flag. If both thresholds
            // fire, notification refers to the low-threshold one, and that is the one saved.
            if (notification != null && m_parent.m_saveThresholdNotifications)
            {
                try
                {
                    if(m_parent.m_offloader != null)
                    {
                        if(m_parent.isEnterprise())
                        {
                            m_parent.m_offloader.offloadNotification(notification);
                        }
                        else if(!m_enterpriseMessageRequiredLogged)
                        {
                            m_frameworkContext.logMessage("Analytics offload is not supported and requires Enterprise Sonic Messaging", 1);
                            m_enterpriseMessageRequiredLogged = true;
                        }
                    }
                    else if (m_parent.m_store != null)
                    {
                        m_parent.m_store.storeNotification(notification);
                    }
                }
                catch (AnalyticsOffloadException e)
                {
                    if ((m_parent.m_traceMask & 0x1000) > 0)
                    {
                        m_frameworkContext.logMessage("Failed to offload threshold notification, trace follows...", e, 7);
                    }
                    else
                    {
                        m_frameworkContext.logMessage("Failed to offload threshold notification", 2);
                    }
                }
                catch (StorageException e)
                {
                    if ((m_parent.m_traceMask & 0x40) > 0)
                    {
                        m_frameworkContext.logMessage("Failed to store threshold notification, trace follows...", e, 7);
                    }
                    else
                    {
                        m_frameworkContext.logMessage("Failed to store threshold notification", 2);
                    }
                }
            }

            if (!m_isClosing && !isClosing)
            {
                // Steps from the previous scheduled time rather than from now, so runs stay on the
                // original grid. An interval changed by configuration applies from this step
                // onward.
                scheduledTime += intervalSeconds.intValue() * 1000;
                m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
            }
        }

        @Override
        public void handleNotification(INotification notification)
        {
            // Counts the notification under the lock shared with run() and updateHandledTypes().
            // Saving is then deferred to a task scheduled for the current time, so the offloader
            // or store is called from the scheduler rather than from the delivering thread.
            synchronized (notificationLockObj)
            {
                count++;
            }

            final INotification saveNotification = notification;
            Runnable saver = new Runnable()
            {
                @Override
                public void run()
                {
                    // The save flag is read when the task runs, not when the notification arrived.
                    if (m_parent.m_saveMonitoredNotifications)
                    {
                        try
                        {
                            if(m_parent.m_offloader != null)
                            {
                                if(m_parent.isEnterprise())
                                {
                                    m_parent.m_offloader.offloadNotification(saveNotification);
                                }
                                else if(!m_enterpriseMessageRequiredLogged)
                                {
                                    m_frameworkContext.logMessage("Analytics offload is not supported and requires Enterprise Sonic Messaging", 1);
                                    m_enterpriseMessageRequiredLogged = true;
                                }
                            }
                            else if (m_parent.m_store != null)
                            {
                                m_parent.m_store.storeNotification(saveNotification);
                            }
                        }
                        catch (AnalyticsOffloadException e)
                        {
                            if ((m_parent.m_traceMask & 0x1000) > 0)
                            {
                                m_frameworkContext.logMessage("Failed to offload monitored notification, trace follows...", e, 7);
                            }
                            else
                            {
                                m_frameworkContext.logMessage("Failed to offload monitored notification", 2);
                            }
                        }
                        catch (StorageException e)
                        {
                            if ((m_parent.m_traceMask & 0x40) > 0)
                            {
                                m_frameworkContext.logMessage("Failed to store monitored notification, trace follows...", e, 7);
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
         * Applies this monitor's attribute delta in new, modified, deleted order. A changed
         * threshold or interval takes effect at the next run().
         */
        void handleElementChange(IDeltaAttributeSet attrs)
            throws Exception
        {
            handleNewNotificationMonitorsAttrs(attrs.getNewAttributesNames(), attrs);
            handleModifiedNotificationMonitorsAttrs(attrs.getModifiedAttributesNames(), attrs);
            handleDeletedNotificationMonitorsAttrs(attrs.getDeletedAttributesNames());
        }

        /**
         * New attributes: the thresholds and interval are taken from the delta, and a new
         * MONITOR_NOTIFICATIONS list replaces the handled types.
         */
        private void handleNewNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
            throws Exception
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals("HIGH_THRESHOLD"))
                {
                    highThreshold = (Integer)attrs.getNewValue("HIGH_THRESHOLD");
                }
                if (names[i].equals("LOW_THRESHOLD"))
                {
                    lowThreshold = (Integer)attrs.getNewValue("LOW_THRESHOLD");
                }
                if (names[i].equals("INTERVAL_SECONDS"))
                {
                    intervalSeconds = (Integer)attrs.getNewValue("INTERVAL_SECONDS");
                }
                if (names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    IAttributeList attrList = (IAttributeList)attrs.getNewValue(
                            "MONITOR_NOTIFICATIONS");
                    String[] monitorNotifications = (String[])attrList.getItems().toArray(
                            IEmptyArray.EMPTY_STRING_ARRAY);
                    updateHandledTypes(monitorNotifications);
                }
            }
        }

        /**
         * Modified attributes. For MONITOR_NOTIFICATIONS, the new value is either a whole list,
         * used as is, or a list delta applied to a copy of types. Modified indexes are
         * overwritten, deleted indexes are dropped, and new items are appended; the indexes refer
         * to positions in the old list.
         */
        private void handleModifiedNotificationMonitorsAttrs(String[] names, IDeltaAttributeSet attrs)
            throws Exception
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals("HIGH_THRESHOLD"))
                {
                    highThreshold = (Integer)attrs.getNewValue("HIGH_THRESHOLD");
                }
                if (names[i].equals("LOW_THRESHOLD"))
                {
                    lowThreshold = (Integer)attrs.getNewValue("LOW_THRESHOLD");
                }
                if (names[i].equals("INTERVAL_SECONDS"))
                {
                    intervalSeconds = (Integer)attrs.getNewValue("INTERVAL_SECONDS");
                }
                if (names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    Object list = attrs.getNewValue("MONITOR_NOTIFICATIONS");
                    String[] updatedTypes = null;
                    if (list instanceof IAttributeList)
                    {
                        updatedTypes = (String[])((IAttributeList)list).getItems().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                    }
                    else // a IDeltaAttributeList
                    {
                        IDeltaAttributeList deltaList = (IDeltaAttributeList)list;

                        // Example: types {t0, t1, t2} with modified {1: x}, deleted [0] and new
                        // [n] becomes {t0, x, t2}, then {x, t2}, then {x, t2, n}. Deleted entries
                        // are marked null and compacted, so the array shrinks by exactly the
                        // number of deleted indexes.
                        updatedTypes = (String[])types.clone();

                        HashMap modified = deltaList.getModifiedItems();
                        for (Iterator iterator = modified.entrySet().iterator(); iterator.hasNext();)
                        {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            updatedTypes[((Integer)entry.getKey()).intValue()] = (String)entry.getValue();
                        }

                        int[] removedNotifications = deltaList.getDeletedItemNumbers();
                        if (removedNotifications.length > 0)
                        {
                            for (int j = 0; j < removedNotifications.length; j++)
                            {
                                updatedTypes[removedNotifications[j]] = null;
                            }
                            String[] tempTypes = new String[updatedTypes.length - removedNotifications.length];
                            int k = 0;
                            for (int j = 0; j < updatedTypes.length; j++)
                            {
                                if (updatedTypes[j] != null)
                                {
                                    tempTypes[k++] = updatedTypes[j];
                                }
                            }
                            updatedTypes = tempTypes;
                        }

                        Object[] newNotifications = deltaList.getNewItems();
                        if (newNotifications.length > 0)
                        {
                            String[] tempTypes = new String[updatedTypes.length + newNotifications.length];
                            System.arraycopy(updatedTypes, 0, tempTypes, 0, updatedTypes.length);
                            for (int j = 0; j < newNotifications.length; j++)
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
         * Deleted attributes: a removed threshold disables that check, a removed interval falls
         * back to 60 seconds, and a removed MONITOR_NOTIFICATIONS unregisters every handled type.
         */
        private void handleDeletedNotificationMonitorsAttrs(String[] names)
            throws Exception
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals("HIGH_THRESHOLD"))
                {
                    highThreshold = null;
                }
                if (names[i].equals("LOW_THRESHOLD"))
                {
                    lowThreshold = null;
                }
                if (names[i].equals("INTERVAL_SECONDS"))
                {
                    intervalSeconds = new Integer(60);
                }
                if (names[i].equals("MONITOR_NOTIFICATIONS"))
                {
                    updateHandledTypes(IEmptyArray.EMPTY_STRING_ARRAY);
                }
            }
        }

    }

/*
	Scheduled task that periodically polls each broker in the collection for its
	replication state. Brokers that are standalone, active or active-sync are kept
	as active; all others are marked inactive and excluded from metrics polling.
*/
    private class BrokerStatusCollector implements Runnable
    {
        /* Note that this is blocking--a slow MQ broker could lead to skipped poll
        	intervals.
        */
        @Override
        public void run()
        {
            // Asks each broker member for its replication state, one call at a time with the
            // default timeout, and rebuilds both the active and inactive sets from the answers. A
            // broker whose call fails or returns null ends up in neither set, so this round does
            // not hold it back from metrics polling. With no brokers, the sets keep their previous
            // contents. The next round is scheduled while the monitor is open and metrics are
            // monitored.
            if (m_isClosing)
            {
                return;
            }

            if (m_brokerComponents.size() > 0)
            {
                HashSet activeComponents = new HashSet();
                HashSet inActiveComponents = new HashSet();

                // Works on an array copy of the broker set, which handleChangeComponentsAttr() can
                // change while this runs.
                String[] brokerComponents = (String[]) m_brokerComponents.toArray(
                        IEmptyArray.EMPTY_STRING_ARRAY);
                for (int i = 0; i < brokerComponents.length; i++)
                {
                    try
                    {
                        Integer nReplStateObj = (Integer) m_frameworkContext.invoke(brokerComponents[i],
                                                                     "getReplicationState",
                                                                     IEmptyArray.EMPTY_OBJECT_ARRAY,
                                                                     IEmptyArray.EMPTY_STRING_ARRAY,
                                                                     true,
                                                                     0); // Default timeout

                        int nReplState = nReplStateObj.intValue();
                        // Example: a reply of ACTIVE (3) makes the broker active, while STANDBY
                        // (4) or WAITING (1) makes it inactive.
                        if (nReplState == STANDALONE || nReplState == ACTIVE ||
                            nReplState == ACTIVE_SYNC)
                        {
                            activeComponents.add(brokerComponents[i]);
                        }
                        else // waiting or standby - add to inactive
                        {
                            inActiveComponents.add(brokerComponents[i]);
                        }
                        
                    }
                    catch (Exception e)
                    {
                        m_frameworkContext.logMessage("Failed to poll for getReplicationState on component [" +
                            brokerComponents[i] + ']', 2);
                    }
                }
                
                // Each set is swapped out in a single assignment, so readers see a complete set
                // from either this round or the last.
                m_activeComponents = (HashSet) activeComponents.clone();
                m_inactiveComponents = (HashSet) inActiveComponents.clone();
            }

            if (!m_isClosing)
            {
                scheduleBrokerStatePoll();
            }
        }
    }

	/*
		Collection from non-responsive components cannot be allowed to block the main
		collection cycle, so such components are polled on this slower cycle instead.
	*/
    private class SlowCollector implements Runnable
    {
        @Override
        public void run()
        {
            // Same flow as the fast run(), but over getSlowCollectionComponents(). A member whose
            // call succeeds is promoted back to fast polling, even when its result was null. A
            // failed member stays slow and is logged as in the fast poll.
            if (m_isClosing)
            {
                return;
            }

            String[] components = getSlowCollectionComponents();

            if ((m_parent.m_traceMask & 0x800) > 0)
            {
                m_frameworkContext.logMessage("Starting metrics slow poll on collection [" +
                                              m_collectionConfigID + "] for [" + components.length + "] components...",
                                              7);
            }

            IMetricIdentity[] metrics = null;
            ICollectiveOpStatus results;
            synchronized (this)
            {
                metrics = (IMetricIdentity[])m_monitorMetrics.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
                results = null;
            }
            try
            {
                if (components != null && components.length > 0)
                {
                    results = m_frameworkContext.invoke(components, "getMetricsData",
                                                        new Object[] { metrics, Boolean.FALSE },
                                                        GET_METRICS_DATA_SIGNATURE,
                                                        true,
                                                        GET_METRICS_TIMEOUT);
                }
            }
            catch (Exception e)
            {
                m_frameworkContext.logMessage("Failed to slow poll for metrics on collection [" +
                                              m_collectionConfigID + ']', 2);
            }
            if (results != null)
            {
                for (int i = results.getCount() - 1; i >= 0; i--)
                {
                    String component = results.getComponentName(i);

                    if (results.operationIsSuccessful(i))
                    {
                        IMetricsData resultMetrics = (IMetricsData)results.getReturnValue(i);
                        if (resultMetrics != null && component != null)
                        {
                            // okay, we got some metrics from this component - store them away!
                            HashSet missingMetrics = storeMetrics(component, resultMetrics);

                            // enable any required metrics that the component did not return
                            if (!missingMetrics.isEmpty())
                            {
                                enableMetrics(component, missingMetrics);
                            }
                        }

                        // Promotion follows any successful call, so a recovered member is included
                        // from the next fast round onward.
                        promoteSlowComponent(component);
                    }
                    else
                    {
                        Throwable throwable = results.getThrowable(i);
                        if (throwable instanceof InvokeTimeoutException)
                        {
                            // timeouts are only logged when tracing
                            if ((m_parent.m_traceMask & 0x80) > 0)
                            {
                                m_frameworkContext.logMessage("Timeout of slow poll for metrics on component [" +
                                                              component + ']', 7);
                            }
                        }
                        else if (throwable instanceof NoSuchMethodException)
                        {
                            // only logged when tracing
                            if ((m_parent.m_traceMask & 0x200) > 0)
                            {
                                m_frameworkContext.logMessage("Failed to slow poll for metrics on component [" +
                                                              component + "]: component does not provide any metrics",
                                                              7);
                            }
                        }
                        else
                        {
                            // don't log for components in this container until the container has booted
                            ICanonicalName cmName        = m_frameworkContext.getComponentName();
                            ICanonicalName componentName = new CanonicalName(component);
                            if (!cmName.getContainerName().equals(componentName.getContainerName()) ||
                                m_frameworkContext.getContainer().isBooted())
                            {
                                m_frameworkContext.logMessage("Failed to slow poll for metrics on component [" +
                                                              component + "]",
                                                              2);
                                if ((m_parent.m_traceMask & 0x200) > 0)
                                {
                                    m_frameworkContext.logMessage("...trace follows...", throwable, 7);
                                }
                            }
                        }
                    }
                }
            }

            if ((m_parent.m_traceMask & 0x800) > 0)
            {
                m_frameworkContext.logMessage("...finished metrics slow poll on collection [" + m_collectionConfigID +
                                              "] for [" + components.length + "] components...", 7);
            }

            if (!m_isClosing)
            {
                scheduleMetricsSlowPoll();
            }
        }
    }
    
    /**
     * Returns a member to fast polling; removing an ID that is not slow does nothing.
     */
    public synchronized void promoteSlowComponent(String component)
    {
        m_slowComponents.remove(component);
    }

    /**
     * Moves a member to slow polling until a slow poll succeeds for it; adding it twice has no
     * effect.
     */
    public synchronized void relegateFastComponent(String component)
    {
            m_slowComponents.add(component);
    }
}
