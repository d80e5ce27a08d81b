package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.impl.Metric;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.impl.MetricInfo;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MetricsManager object responsible for managing and accessing metrics data.
 */
public class MetricsManager implements IMetricsManager, IMetricsRegistrar {

    static private final int SDF_TRACE_NOTHING = 0x0;
    static private final int SDF_TRACE_VERBOSE = 0x1;
    static private final int SDF_TRACE_REGISTRATION_COUNTS = 0x2;
    
    static private final String SDF_DOIID_STATISTICS = "Statistics";
    static private final String SDF_DOIID_METRICS = "Metrics";

    static public int m_sdfStatisticsTraceMask = SDF_TRACE_NOTHING;
    static public int m_sdfMetricsTraceMask = SDF_TRACE_NOTHING;    
    
    // tracing counters
    private long m_statisticRegistrations = -1; // remove TimeKeeper statistic
    private long m_statisticUnregistrations = 0;
    private long m_metricRegistrations = 0;
    private long m_metricUnregistrations = 0;    
    
    static private HashSet m_metricsManagers = new HashSet(); 

    static private IDiagnosticsManager m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
    static private MetricsManagerDiagnostics m_metricsManagerDiagnostics = new MetricsManagerDiagnostics();  

    static {
        m_metricsManagerDiagnostics.register();
    }
    
    // turn on debug traces
    private static boolean DEBUG_CONFIG = false;
    private static boolean DEBUG_METRICS = false;
    private static boolean DEBUG_STATS = false;
    private static boolean DEBUG_ALERTS = false;
    private static boolean DEBUG_AGENT = false;
    
    private static String METRICID_NONNULL = "Metric identity cannot be null";
    private static String STATISTIC_NONNULL = "Statistic cannot be null";
    
    private IComponentContext m_mfContext;
    private String m_componentName = "";
    private boolean m_isAgent;
    private boolean m_isClosing = false;
    
    // returns MetricInfo objects indexed by metric identity
    protected HashMap/* <MetricIdentity, MetricInfo> */m_metricInfos;

    // maps metric identity to registered metric
    protected HashMap/* <MetricIdentity, RegisteredMetric> */m_activeMetrics;

    // set of registered statistic providers
    protected HashSet/*<IStatistic>*/ m_statistics;

    // set of enabled metric identities
    protected HashSet/* <MetricIdentity> */m_enabledMetricsPatterns;

    // maps metric identities to list of alerts
    protected HashMap/* <MetricIdentity, Set<Alert>> */m_enabledAlerts;

    // set of active alerts
    protected HashSet/* <Alert> */m_activeAlerts;

    // the monotonically increasing id value for the next metric that
    // registers
    protected long m_currentMetricId = 0;

    // alert notification attributes
    private Map m_alertNotificationAttributes = null;
    private short m_alertNotificationCategory = 0;

    protected long m_currencyTimestamp;
    
    protected HistoricalStatistic m_elapsedCollectionTimeStatistic;    
    protected IMetricAnalyzer m_elapsedCollectionTimeAnalyzer;

    // elapsed collection time timer
    protected Timer m_intervalTimer;

    // minimum supported refresh interval
    protected static final long MIN_REFRESH_INTERVAL = 5000;

    // maximum supported refresh interval
    protected static final long MAX_REFRESH_INTERVAL = 15 * 60000;

    // minimum supported collection interval
    protected static final long MIN_COLLECTION_INTERVAL = 60000;

    // maximum supported collection interval
    protected static final long MAX_COLLECTION_INTERVAL = 24 * 60 * 60000;

    // maximum number of historical values supported
    protected static final int MAX_HISTORY_VALUES = 250;

    // current refresh interval in milliseconds
    protected long m_refreshInterval = 20000;

    // current collection interval in milliseconds
    protected long m_collectionInterval = 600000;

    // flag indicating if the alerts repeat or not - default false
    protected boolean m_repeatAlerts = false;

    // the number of historical statistic values
    protected int m_numHistoricalValues = (int) (m_collectionInterval / m_refreshInterval);

    // the EMPTY array of metric info objects
    protected static final IMetricInfo[] EMPTY_INFO_ARRAY = new IMetricInfo[0];

    // the EMPTY array of metrics
    protected static final IMetric[] EMPTY_METRIC_ARRAY = new IMetric[0];

    // the EMPTY array of alerts
    protected static final IAlert[] EMPTY_ALERT_ARRAY = new IAlert[0];

    // the array of metric analyzers
    protected IMetricAnalyzer[] m_defaultAnalyzers = new IMetricAnalyzer[14];


    /**
     * Construct a new metrics manager from the specified array of MetricInfo
     * objects.
     * 
     * @throws NullPointerException
     *             if the metricInfos parameter is null.
     */
    public MetricsManager(IMetricInfo[] metricInfos) {
        m_metricInfos = new HashMap();
        m_activeMetrics = new HashMap();
        m_statistics = new HashSet();

        m_enabledMetricsPatterns = new HashSet();
        m_enabledAlerts = new HashMap();
        m_activeAlerts = new HashSet();

        // register the metric infos; non-dynamic metrics are always enabled
        int i;
        // A null array throws NullPointerException. For duplicate identities, the last info wins.
        for (i = 0; i < metricInfos.length; i++) {
            if(DEBUG_CONFIG) { System.out.println("MetricsManager " + metricInfos[i]); }
            m_metricInfos.put(metricInfos[i].getMetricIdentity(), metricInfos[i]);
            // Non-dynamic metrics are enabled here once and cannot be disabled later.
            if(!metricInfos[i].isDynamic()) {
                // cannot filter out these metrics
                m_enabledMetricsPatterns.add(metricInfos[i].getMetricIdentity());
            }
        }

        // track the manager for tracing & analysis
        m_metricsManagers.add(this);        
    }


    /**
     * Perform MetricsManager initialization.
     */
    public synchronized void init(IComponentContext context) {

        // init may run once per manager. The context also gates alert notifications.
        if (m_mfContext != null) {
            throw new IllegalStateException("Context already set");
        }
        m_mfContext = context;

        // save off the component name
        m_componentName = m_mfContext.getComponentName().getComponentName();

        // remember if we are in the generic agent component
        m_isAgent = m_componentName.equals("AGENT");

        // create an analyzer for computing the elapsed collection time
        m_elapsedCollectionTimeAnalyzer = getMetricAnalyzer((short) 2);

        // create a historical statistic to track the elapsed collection
        // times
        m_elapsedCollectionTimeStatistic = new HistoricalSampledStatistic(
                (short) 0, true, false, new IStatisticProvider[] { new IStatisticProvider() {
                    // synchronized on metric manager
                    public void updateStatistic(ISampledStatistic statistic) {
                        // get the current time in milliseconds
                        statistic.updateValue(System.currentTimeMillis());
                    }

                    // On a reset, the provider stores the current time as a new baseline sample.
                    public void resetStatistic(ISampledStatistic statistic) {
                        // get the current time in milliseconds
                        statistic.updateValue(System.currentTimeMillis());
                    }
                } });

        // support a name for tracing the statistic
        m_elapsedCollectionTimeStatistic.m_name = "TimeKeeper";

        // register the statistic
        registerStatistic(m_elapsedCollectionTimeStatistic);
    }


    /**
     * Release all Metric Manager resources.
     */
    public synchronized void cleanup() {
        // Removed from the static set first, so a concurrent state dump no longer lists a manager
        // being torn down.
        m_metricsManagers.remove(this);
        // Once set, register, enable and refresh paths return early, and the refresher task exits
        // on its next run.
        m_isClosing = true;

        // After cancel, no further MetricRefresher runs are started by this timer.
        if (m_intervalTimer != null) m_intervalTimer.cancel();

        m_activeMetrics.clear();
        m_statistics.clear();
        m_enabledMetricsPatterns.clear();
        m_enabledAlerts.clear();
        m_activeAlerts.clear();

        // The caller's map is cleared in place; registerAlertNotificationProperties stores the
        // reference without copying.
        if (m_alertNotificationAttributes != null) m_alertNotificationAttributes.clear();
    }


    /**
     * Set the alert notification category and additional attributes. Any
     * additional attributes provided will be treated as custom or service
     * specific attributes.
     * 
     * @param category
     *            the alert category
     * @param additionalAttributes
     *            a map of custom or service specific notification attributes
     */
    public void registerAlertNotificationProperties(short category, Map additionalAttributes) {
        m_alertNotificationCategory = category;
        // The map reference is kept as given. Later changes by the caller show up in subsequent
        // notifications.
        m_alertNotificationAttributes = additionalAttributes;
    }


    /**
     * Return the total count of registered statistics - including the elapsed
     * collection time statistic.
     * 
     * @return the number of registered statistics
     */
    public int getStatisticCount() {
        return m_statistics.size();
    }


    /**
     * Get the metric info objects for all enabled metrics. This should also
     * return "inactive" metric info objects - metrics that are enabled but not
     * yet registered.
     * 
     * @return array of enabled metric info objects.
     */
    public IMetricInfo[] getMetricsInfo() {
        return internalGetMetricsInfo(false);
    }


    /**
     * Get the metric data for the specified metrics.
     * 
     * @param ids
     *            may be null in which case data for all active metrics is
     *            provided. metric ids or metric id patterns.
     * @param updateAlerts
     *            force an update of the alert information
     * @return the metrics data. must never return null, but instead return
     *         metrics with metadata objects
     *         (MetricsFactory.createMetricsData(null)).
     */
    public synchronized IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean updateAlerts) {
        return internalGetMetricsData(ids, updateAlerts, false);
    }


    /**
     * Gets the identities of all currently active metrics that match the
     * specified metric identities. Metrics are active if they are both enabled
     * and registered. If metric identities are provided, only the active
     * metrics that match any of those identities are returned.
     * 
     * <p>
     * If ids is null all active metrics are returned.
     * 
     * @param ids
     *            an array of metric identities or possibly patterns or null
     * @return metric identities for active metrics.
     */
    public synchronized IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids) {
        return internalGetActiveMetrics(ids, false);
    }


    /**
     * Request the manager to reset all stored metrics data back to default
     * values. This method should be used if the start time marked by metrics
     * data can be out of sync with the stored data.
     */
    public synchronized void resetMetrics() {
        if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.resetMetrics"); }

        // No reset while closing, which also keeps startRefreshing from creating a new timer.
        if (m_isClosing) { return; }

        Iterator iterator = m_statistics.iterator();
        while (iterator.hasNext()) {
            IStatistic statistic = (IStatistic) iterator.next();
            // reset the statistic
            statistic.reset();
            // call all providers to reset the statistic with the new
            // settings
            if (statistic instanceof ISampledStatistic) {
                IStatisticProvider[] providers = ((ISampledStatistic) statistic).getStatisticProviders();
                for (int i = 0; i < providers.length; i++) {
                    providers[i].resetStatistic((ISampledStatistic) statistic);
                }
            }
        }

        // always reset the collection time
        startRefreshing();
    }


    /**
     * Get an array of all enabled metric identities, which are neither
     * disabled, nor hidden or any enabled metric instances (metric identities
     * containing wildcards are never returned for instance metrics; instead all
     * instance metrics that have wildcards applied to them are returned).
     */
    public synchronized IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids) {
        return internalGetEnabledMetrics(ids, false);
    }
    
    
    /**
     * Returns whether the specific instance metric is enabled. 
     */
    public synchronized boolean isInstanceEnabled(IMetricIdentity metricId) {
        if(metricId == null) { throw new IllegalArgumentException(METRICID_NONNULL); }
        
        // A snapshot array is used; null entries are skipped.
        IMetricIdentity[] ids = (IMetricIdentity[]) m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        
        for(int i = 0; i < ids.length; i++) {
            if(ids[i] != null && metricId.isInstanceOf(ids[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get an array of all enabled alerts that match the specified identities
     * (all enabled alerts if ids is null).
     */
    public synchronized IAlert[] getEnabledAlerts(IMetricIdentity[] ids) {
        ArrayList list = new ArrayList();
        
        // loop over enabled alerts map
        Iterator iterator = m_enabledAlerts.keySet().iterator();
        while (iterator.hasNext()) {
            boolean found = false;
            IMetricIdentity identity = (IMetricIdentity) iterator.next();
            // if user filter or this is an instance metric always
            if (ids == null) {
                found = true;
            } else {
                for(int index = 0; index < ids.length; index++) {
                    if(identity.isInstanceOf(ids[index])) {
                        found = true;
                    }
                }
            }
            if(!found) continue;            

            // get the current set
            Set alerts = (Set)m_enabledAlerts.get(identity);
            if (alerts != null) {
                Iterator i = alerts.iterator();
                while ( i.hasNext() ) {
                    list.add(i.next());
                }
            }
        }

        if(DEBUG_ALERTS) { 
            System.out.println("[" + m_componentName + "] Active Alerts:");
            // m_activeAlerts is also guarded by its own lock, because getActiveAlerts reads it
            // without the manager monitor.
            synchronized(m_activeAlerts) {
                for(Iterator i=m_activeAlerts.iterator(); i.hasNext(); ) {
                    System.out.println((IAlert)i.next());
                }
            }
        }        
    
        return (IAlert[]) list.toArray(EMPTY_ALERT_ARRAY);
    }

 
    /**
     * Get an array of all active alerts. All active alerts will always be
     * enabled.
     */
    public IAlert[] getActiveAlerts() {
        ArrayList list = new ArrayList();

        // Only the inner lock is taken, so this can be called without the manager monitor.
        synchronized(m_activeAlerts) {
            for(Iterator i=m_activeAlerts.iterator(); i.hasNext(); ) {
                list.add(i.next());
            }
        }

        return (IAlert[]) list.toArray(EMPTY_ALERT_ARRAY);
    }


    /**
     * Enable the list of alerts. One and the same alert may be enabled several
     * times and it will only be active once. As soon as one of the enabled
     * alerts matches a registered metric, that alert becomes active and starts
     * processing.
     * 
     * @param alertList
     *            the list of alerts to enable.
     * @return the list of successfully enabled alerts. Non-existing metrics
     *         should be silently ignored.
     */
    public synchronized IAlert[] enableAlerts(IAlert[] alertList) {
        if(alertList == null) { throw new IllegalArgumentException("List of alerts cannot be null"); }
        if (m_isClosing) return EMPTY_ALERT_ARRAY;

        ArrayList successList = new ArrayList();

        int i;
        for (i = 0; i < alertList.length; i++) {

            IMetricIdentity metricId = alertList[i].getMetricIdentity();

            // ignore if this is not a valid metric for enabling alerts on
            // (not
            // an id and not an instance id)
            if (getMetricNodeId(metricId) == null || isInstancePattern(metricId)) continue;

            // find the metric info so we can correctly validate the alert
            IMetricInfo metricInfo = (IMetricInfo) getMetricInfo(metricId);

            // ignore if this alert does not match the type of alerts this
            // metric
            // supports
            if ((alertList[i].isHighThreshold() && !metricInfo.supportsHighThresholdAlerts())
                    || (!alertList[i].isHighThreshold() && !metricInfo.supportsLowThresholdAlerts())) continue;

            // find the current set, if no set exists, create a new one
            Set alerts = (Set) m_enabledAlerts.get(metricId);
            if (alerts == null) {
                alerts = new HashSet();
                m_enabledAlerts.put(metricId, alerts);
                if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] Enabling alert " + metricId); }
            }

            // don't allow a dup enablements
            if (matchAlert(alerts, alertList[i]) == null) {

                // we store the aggregated alert and activate it if it is
                // aggregated
                alerts.add(alertList[i]);

                // activate if the metric is enabled
                if (!metricInfo.isInstanceMetric()) {
                    activateAlert(alertList[i]);
                    if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] Activating alert " + alertList[i]); }
                } else {
                    // an instance metric that is either enabling a wildcard
                    // or instance pattern, or we were turned off and back on.
                    // activate all the active instances
                    IMetricIdentity[] activeInstances = getActiveInstanceMetrics(new IMetricIdentity[] { metricId });
                    for (int j = 0; j < activeInstances.length; j++) {

                        // create the runtime alert
                        IAlert alert = MetricsFactory.createAlert(activeInstances[j], alertList[i]
                                .isHighThreshold(), alertList[i].getThresholdValue());

                        activateAlert(alert);
                        if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] Activating alert " + alert); }
                    }
                }
            }

            // store the alert that was successfully enabled
            successList.add(alertList[i]);
        }

        return (IAlert[]) successList.toArray(EMPTY_ALERT_ARRAY);
    }


    /**
     * internal enable method to ensure symmetric locking, match with "unlocked"
     * disable method.
     */
    private void activateAlert(IAlert alert) {
        synchronized(m_activeAlerts) {
            // Active alerts are deduplicated by equals, so enabling the same alert several times
            // activates it once.
            if(matchAlert(m_activeAlerts, alert) == null) {
                if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] Activating " + alert); }
                m_activeAlerts.add(alert);
            }
        }
    }


    /**
     * internal disable method for correctly deactivating alerts.
     */
    private void deactivateAlert(IAlert alert) {
        synchronized(m_activeAlerts) {
            // manually remove active instances
            Iterator j = m_activeAlerts.iterator();
            while( j.hasNext() ) {
                IAlert currentAlert = (IAlert)j.next();
                // Removes every active alert that is an instance of the disabled one, including
                // per-instance runtime alerts created from it.
                if( ((Alert)currentAlert).isInstanceOf(alert) ) {
                    if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] deactivating " + currentAlert); }
                    j.remove();
                }
            }
        }
    }


    /**
     * Disable the list of alerts. Disabling non-existent metrics will be
     * silently ignored.
     * 
     * @param alertList
     *            the list of metrics to disable.
     * @return an empty array of alerts.
     */
    public synchronized IAlert[] disableAlerts(IAlert[] alertList) {
        if(alertList == null) { throw new IllegalArgumentException("List of alerts cannot be null"); }        
        
        // use a list, although it probably will not be used here, the
        // internal, locked disable alerts may return a list.
        ArrayList successList = new ArrayList();

        for (int i = 0; i < alertList.length; i++) {
            IMetricIdentity id = alertList[i].getMetricIdentity();

            // when this is not built-in identity (in case of replacing)
            // do something that does not change the current state
            if (getMetricNodeId(id) == null || isInstancePattern(id)) continue;

            // find the current list
            Set alerts = (Set) m_enabledAlerts.get(id);

            // if none
            if (alerts != null) {

                // see if it matches one of the active alerts
                IAlert matchedAlert = matchAlert(alerts, alertList[i]);
                if (matchedAlert != null) {
                    if(DEBUG_ALERTS) { System.out.println("[" + m_componentName + "] Disabling alert " + matchedAlert); }
                    // equals is used to find the stored alert, and that stored object is then used
                    // to deactivate matching active alerts.
                    alerts.remove(matchedAlert);
                    deactivateAlert(matchedAlert);
                }

                // if this is now the last one, remove the alert completely
                if (alerts.size() == 0) {
                    m_enabledAlerts.remove(id);
                }

            }

        }
        // Always empty; the disabled alerts are not reported back.
        return (IAlert[]) successList.toArray(EMPTY_ALERT_ARRAY);
    }

    
    /**
     * Replace the previously enabled metric identities with new metric
     * identities. Note that metric IDs are replaced in order such that
     * initially enabled metrics are disabled before new enabled metrics.
     * @param newMetricIds
     *            the list of metrics to replace the old metrics with.
     * @return an array of array, containing the disabled at index [0], and
     *         enabled at index [1].
     */
    public synchronized IMetricIdentity[][] replaceEnabledMetrics(IMetricIdentity[] newMetricIds) {

        // return value built in order
        IMetricIdentity[][] resultIds = new IMetricIdentity[2][];
        
        // first disable all the old metric identities that are currently
        // enabled
        IMetricIdentity[] enabled  = getEnabledMetrics(null);
        if( enabled.length > 0 ) {
            ArrayList disableIds = new ArrayList();
            for( int i=0; i<enabled.length; i++ ) {
                boolean found = true;
                // An old id is kept only if the new list contains an equal id. With a null list
                // every enabled id is disabled.
                for( int j=0; newMetricIds != null && j<newMetricIds.length; j++ ) {
                    if( enabled[i].equals(newMetricIds[j]) ) {
                        found = false;
                        break;
                    }
                }
                if(found) disableIds.add(enabled[i]);
            }
            // Disabling happens before enabling, so ids present in both lists stay enabled
            // throughout.
            resultIds[0] = disableMetrics((IMetricIdentity[])disableIds.toArray(new IMetricIdentity[disableIds.size()]));
        } else {
            resultIds[0] = IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        }

        // then enable the new metrics identities
        resultIds[1] = newMetricIds == null ? IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY : enableMetrics(newMetricIds);

        // return the result values
        return resultIds;
    }


    /**
     * Replace the previously enabled alerts with new alerts. This method
     * behaves in the same was as replaceEnabledMetrics.
     * 
     * @param newAlerts
     *            the list of alerts to replace the old alerts with.
     */
    public synchronized IAlert[] replaceEnabledAlerts(IAlert[] newAlerts) {
        
        // first disable all the old alerts that are currently enabled
        IAlert[] enabled  = getEnabledAlerts(null);
        if( enabled.length > 0 ) {
            ArrayList disableAlerts = new ArrayList();
            for( int i=0; i<enabled.length; i++ ) {
                boolean found = true;
                // An enabled alert equal to one in the new list is kept, so it is neither disabled
                // nor reactivated.
                for( int j=0; newAlerts != null && j<newAlerts.length; j++ ) {
                    if( enabled[i].equals(newAlerts[j]) ) {
                        found = false;
                        break;
                    }
                }
                if(found) disableAlerts.add(enabled[i]);
            }
            // Disabling happens before enabling, so enableAlerts does not find the old sets as
            // duplicates.
            disableAlerts((IAlert[])disableAlerts.toArray(new IAlert[disableAlerts.size()]));
        }


        // then enable the new alerts
        return newAlerts == null ? EMPTY_ALERT_ARRAY : enableAlerts(newAlerts);
    }


    /**
     * Search through all possible metrics in MF Container Service and Agent and
     * enable all metrics that match this value, including hidden metrics.
     * <p>
     * Note: Method always returns an array.
     * 
     * @param ids
     *            metric identities of metrics to enable
     * @return metric identities that were enabled.
     */
    public synchronized IMetricIdentity[] enableAllMetrics(IMetricIdentity[] ids) {
        return internalEnableMetrics(ids, true);
    }


    /**
     * Search through all possible metrics in MF Container Service and Agent and
     * disable all metrics that match this value.
     * <p>
     * Note: Method always returns an array.
     * 
     * @param ids
     *            metric identities of metrics to disable
     * @return metric identities that were disabled
     */
    public synchronized IMetricIdentity[] disableAllMetrics(IMetricIdentity[] ids) {
        return internalDisableMetrics(ids, true);
    }


    /**
     * Returns an array of all metric infos, including hidden metrics.
     * 
     * @return all metric infos.
     */
    public IMetricInfo[] getAllMetricsInfo() {
        return internalGetMetricsInfo(true);
    }


    /**
     * Get an array of all enabled metric identities. When an array of metric
     * identities is passed in, this method returns the identities of all
     * enabled metrics that match those identities.
     */
    public synchronized IMetricIdentity[] getAllEnabledMetrics(IMetricIdentity[] ids) {
        return internalGetEnabledMetrics(ids, true);
    }


    /**
     * Gets the identities of all currently active metrics that match the
     * specified metric identities, including hidden metrics.
     * 
     * @param ids
     *            an array of metric identities or possibly patterns
     * @return the matching active metric identities
     */
    public synchronized IMetricIdentity[] getAllActiveMetrics(IMetricIdentity[] ids) {
        return internalGetActiveMetrics(ids, true);
    }


    /**
     * Get the metric data for the specified metrics, including hidden metrics.
     */
    public synchronized IMetricsData getAllMetricsData(IMetricIdentity[] ids, Boolean updateAlerts) {
        return internalGetMetricsData(ids, updateAlerts, true);
    }


    /**
     * Internal method for getting all metrics from the active metrics map.
     */
    public synchronized IMetricsData getAllMetricsData() {
        return internalGetMetricsData(m_activeMetrics.values());
    }


    /**
     * Gets the identities of all currently active instance metrics that match
     * the specified metric identities.
     * 
     * @param ids
     *            an array of metric identities or possibly patterns
     * @return the matching active instance metric identities
     */
    private IMetricIdentity[] getActiveInstanceMetrics(IMetricIdentity[] ids) {
        ArrayList matchingInstanceIds = new ArrayList();

        // loop through the ids and find the matching instances if
        // instance metrics
        for (int i = 0; i < ids.length; i++) {
            // Only instance metric ids are expanded; getMetricInfo must resolve them, or this
            // throws.
            if (getMetricInfo(ids[i]).isInstanceMetric()) {
                Iterator iter = m_activeMetrics.keySet().iterator();
                while (iter.hasNext()) {
                    IMetricIdentity readOnlyId = (IMetricIdentity) iter.next();
                    // store off matching active instances
                    if (readOnlyId.isInstanceOf(ids[i])) matchingInstanceIds.add(readOnlyId);
                }
            }
        }

        // return values
        return (IMetricIdentity[]) matchingInstanceIds.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }  

    
    /**
     * Register the metric/statistic mapping using the equality test rather than
     * identity to test for duplicate registrations. If the metric id is already
     * registered, this user registered statistic will be overwritten with the
     * new user statistic.
     * 
     * @param metricId
     *            the unique metric identity.
     * @param statistic
     *            the statistic data provider (or implementer of
     *            ISampledStatistic).
     */
    @SuppressWarnings("deprecation")
    public void registerMetric(IMetricIdentity metricId, IStatistic statistic) {
        if(metricId == null) { throw new IllegalArgumentException(METRICID_NONNULL); }
        if(statistic == null) { throw new IllegalArgumentException(STATISTIC_NONNULL); }
        
        // get the metric info so we can check for invalid registrations on
        // instance metric parent
        IMetricInfo metricInfo = getMetricInfo(metricId);
        // An instance metric parent is only a template; values are registered on its instances.
        if(metricInfo.isInstanceMetric() && metricInfo.getMetricIdentity().equals(metricId)) {
            throw new IllegalArgumentException("Cannot register an instance metric parent");
        }
        
        // note that the default behavior is to overwrite any previous user
        // registered statistic for this metric
        registerMetric(metricId,getMetricAnalyzer(metricInfo.getValueType()),statistic);
    }

    
    /**
     * Register the metric/statistic mapping using the equality test rather than
     * identity to test for duplicate registrations. If the metric id is already
     * registered, this user registered statistic will be overwritten with the
     * new user statistic.
     * 
     * @param metricId
     *            the unique metric identity.
     * @param analyzer
     *            the metric analyzer used to analyze the statistic data.
     * @param statistic
     *            the statistic data provider.
     */
    public synchronized void registerMetric(IMetricIdentity metricId,
            IMetricAnalyzer analyzer, IStatistic statistic) {
        
        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Registering metric " + metricId + " for statistic = " + statistic + " with analyzer = " + analyzer); 
        }
        if(metricId == null) { throw new IllegalArgumentException(METRICID_NONNULL); }
        if(statistic == null) { throw new IllegalArgumentException(STATISTIC_NONNULL); }
        
        // get the metric info so we can check for invalid registrations
        IMetricInfo metricInfo = getMetricInfo(metricId);
        if(metricInfo.isInstanceMetric() && metricInfo.getMetricIdentity().equals(metricId)) {
            throw new IllegalArgumentException("Cannot register an instance metric parent");
        }        
        // For a non-instance metric, the identity must equal its info node exactly. Otherwise the
        // id resolved only through a parent lookup.
        if(!(metricInfo.isInstanceMetric() || metricInfo.getMetricIdentity().equals(metricId))) {
            throw new IllegalArgumentException("Cannot register a metric parent");
        }
        // The arguments are validated even while closing, but nothing is registered.
        if(m_isClosing) { return; }

        // check if the metric is already registered - ignore if the statistic
        // was the same.
        RegisteredMetric registeredMetric = (RegisteredMetric)m_activeMetrics.get(metricId);
        if(registeredMetric != null) {
            IStatistic currentStatistic = registeredMetric.getStatistic();
            // Reference comparison is used: re-registering the identical statistic object does
            // nothing.
            if(statistic == currentStatistic) {
                // we are already registered since the objects are identical
                if(DEBUG_CONFIG || DEBUG_METRICS) { 
                    System.out.println("[" + m_componentName + "] Metric " + metricId + 
                        " already registered with statistic = " + statistic + " - returning"); 
                }
                return;
            }
            
            // user registered the same metric identity, but a different
            // statistic - therefore override the previous mapping - DEBUG
            if(DEBUG_CONFIG || DEBUG_METRICS) { 
                System.out.println("[" + m_componentName + "] Metric " + metricId + 
                    " already registered, but with statistic = " + currentStatistic + 
                    " - unregistering existing metric"); 
            }
            // A different statistic replaces the old one. The old registration and its alerts are
            // removed first, and its statistic is dropped if no other metric uses it.
            unregisterMetric(metricId,currentStatistic);
        }
        
        // register the new statistic
        registerStatistic(statistic);
        
        // registered the new metric
        m_activeMetrics.put(metricId, new RegisteredMetric(metricId, statistic, analyzer,++m_currentMetricId));
        m_metricRegistrations++;


        // get the current set of alerts - may be null
        Set alerts = (Set)m_enabledAlerts.get(metricId);
        
        // this user metric was registered since #enableMetricsInternal
        // instantiated it which automatically computes a metric identity
        // with proper full name geometry. create a default RegisteredMetric
        // so we can check for alerts in the next step
        if(alerts == null) {
            // check for the metric instance
            alerts = (Set) m_enabledAlerts.get(getMetricNodeId(metricId));
        }
        
        // activate all alerts
        if (alerts != null) {
            Iterator i = alerts.iterator();
            while ( i.hasNext() ) {
                IAlert alert = (IAlert)i.next();
                
                // activate the new alert
                activateAlert(MetricsFactory.createAlert(metricId, alert.isHighThreshold(), alert.getThresholdValue()));
            }
        }


        // there is no need to refresh since user provides the data we register
        // as active metric already. If this metric is for some reason no
        // longer reporting data, we do not want to clear (reset) other
        // metrics, like the launched user process from scratch...
        if (m_intervalTimer == null && !m_isClosing) {
            // kick off refreshing
            startRefreshing();
        }
    }


    /**
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerStatistic(com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public synchronized void registerStatistic(IStatistic statistic) {
        if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Registering statistic " + statistic); }
        if(statistic == null) { throw new IllegalArgumentException(STATISTIC_NONNULL); }        
        if(m_isClosing) { return; }

        // if the statistic isn't registered, register it.
        if(!m_statistics.contains(statistic)) {
            if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Adding statistic " + statistic); }
            // register the statistic
            m_statistics.add(statistic);
            m_statisticRegistrations++;            
            // make history interval to correspond to collection interval
            if(statistic instanceof IHistoricalStatistic && m_intervalTimer != null) {
                ((IHistoricalStatistic)statistic).setNumValues(m_numHistoricalValues);
            }
        } else {
            if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Statistic " + statistic + " already registered"); }
        }

    }


    /**
     * Called to unregister a statistic
     * 
     * @param statistic
     *            to unregister.
     */
    public synchronized void unregisterStatistic(IStatistic statistic) {
        if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Unregistering statistic " + statistic); }
        if(statistic == null) { throw new IllegalArgumentException(STATISTIC_NONNULL); }

        // unregister the statistic
        if(m_statistics.contains(statistic)) {
            // check if it is still being used by any metrics
            boolean stillInUse = false;
            
            // set of currently registered statistics
            Iterator iterator = m_activeMetrics.values().iterator();
            while (iterator.hasNext()) {
                RegisteredMetric metric = (RegisteredMetric) iterator.next();
                // Reference comparison: a statistic stays registered while any active metric holds
                // that same object.
                if (metric.getStatistic() == statistic) {
                    stillInUse = true;
                    break;
                }
            }
            
            if(!stillInUse) {
                m_statistics.remove(statistic);
                m_statisticUnregistrations++;
                
                m_metricsManagerDiagnostics.traceStatisticRegistrations(this);
                
                if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Removing statistic " + statistic); }
            } else {
                if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Statistic " + statistic + " still in use"); }                
            }
        } else {
            if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Statistic " + statistic + " not registered"); }                
        }
    }
    
 
    // returns the identity of the metric info node for the given identity
    private IMetricIdentity getMetricNodeId(IMetricIdentity id) {
      IMetricInfo info = getMetricInfo(id);
      if (info == null) return null;
        else return info.getMetricIdentity();
    }


    // returns the instance name of an instance metric identity, or null
    private String getInstanceName(IMetricIdentity id) {
      IMetricInfo info = getMetricInfo(id);
      if( info == null || !info.isInstanceMetric() ) return null;
      // The instance metric parent itself has no instance name.
      if( id.equals(info.getMetricIdentity()) ) return null;
        
        // remove the node id from the beginning
        String[] components = id.getNameComponents();
        // The instance name is the last name component of an identity whose parent is an instance
        // metric.
        return components[components.length-1];
    }


    // checks whether the instance name of the identity contains a wildcard
    private boolean isInstancePattern(IMetricIdentity id) {
        
        // return negative if null
        String instanceName = getInstanceName(id);
        if( instanceName == null ) return false;
        
        // check the wildcard(s)
        return containsWildcard(instanceName);
    }


    /**
     * @param match
     *            the instance name to check
     * @return true if the name contains a wildcard that is not part of an
     *         escape sequence
     */
    private boolean containsWildcard(String match) {
        
        // not a wildcard => cache return
        String wildcard = "*";
        int wildcardPos = match.indexOf(wildcard);
        if(wildcardPos == -1) return false;
        
        // A "*" preceded by "." forms the regular expression ".*" and is treated as escaped. Only
        // a bare "*" counts as a wildcard.
        String[] escapeSequences = new String[] { ".*" };
        int[] offsets = new int[escapeSequences.length];
        for( int i=0; i<escapeSequences.length; i++ ) {
            offsets[i] = escapeSequences[i].indexOf(wildcard);
            // If an escape sequence had no "*" in it, it could never escape one, so any "*" is a
            // wildcard.
            if(offsets[i] == -1) return true;
        }

        StringBuffer buffer = new StringBuffer(match);
        boolean wildcardEscaped = false;
        while( wildcardPos != -1 ) {            
            wildcardEscaped = false;
            for( int i=0; i<offsets.length; i++ ) {
                // offsets[i] is the position of "*" inside the sequence; for ".*" it is 1. The
                // code checks whether the sequence starts exactly that many characters before the
                // wildcard.
                int backupIndex = wildcardPos - offsets[i];
                if( backupIndex >= 0 ) {
                    int nextWildcard = buffer.indexOf(escapeSequences[i],backupIndex);
                    // For example, in "a.*" the wildcard is at 2, and ".*" is found at 1; 1 + 1 ==
                    // 2, so it is escaped. In "a*" there is no "." before the star, so true is
                    // returned.
                    if( (nextWildcard+offsets[i]) == wildcardPos ) {
                        wildcardEscaped = true;
                        break;
                    }
                }
            }
            // The first unescaped "*" decides the result; the remaining stars are not examined.
            if( wildcardEscaped == false ) return true;
            if(wildcardPos != -1 && wildcardPos < buffer.length()) {
                // Advances to the next "*". The loop ends when indexOf returns -1, which yields
                // false: every star was escaped.
                wildcardPos = buffer.indexOf(wildcard,wildcardPos+1);
            }
        }
        if(wildcardPos != -1 && wildcardEscaped == false) {
            return true;
        }
        return false;
    }


    /**
     * Enable the list of metrics. This is always an appending operation,
     * returning only the list of successfully enabled metrics. Returned list
     * can be different from the input list since non-existing metrics are
     * ignored and patterns are converted into actual metric identities.
     * 
     * @param ids
     *            the list of metrics to enable. Can contain patterns.
     * @return an array of metric identities that were successfully enabled.
     */
    public synchronized IMetricIdentity[] enableMetrics(IMetricIdentity[] ids) {
        return internalEnableMetrics(ids, false);
    }


    public synchronized IMetricIdentity[] disableMetrics(IMetricIdentity[] ids) {
        return internalDisableMetrics(ids, false);
    }
        

    public void unregisterMetric(IMetricIdentity metricId) {
        unregisterMetric(metricId,null);
    }
       
	
    
    /*
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#unregisterMetric(com.bradetec.mf.common.metrics.manager.IStatistic)
     * The metric is only unregistered if the statistic is null or is the
     * currently registered statistic.
     */
    public synchronized void unregisterMetric(IMetricIdentity metricId, IStatistic statistic) {
        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            if(statistic == null) { 
                System.out.println("[" + m_componentName + "] Unregistering metric " + metricId); 
            } else {
                System.out.println("[" + m_componentName + "] Unregistering metric " + metricId + ", statistic " + statistic); 
            }
        }
        
        // find the metric info so we can correctly remove an active alert and
        // handle the metric manager instance registrations
        IMetricInfo metricInfo = getMetricInfo(metricId);
        // Parent identities are rejected here as well, so the parent can never appear as an active
        // key.
        if(metricInfo.isInstanceMetric() && metricInfo.getMetricIdentity().equals(metricId)) {
            throw new IllegalArgumentException("Cannot unregister an instance metric parent");
        }
        
        // ignore unregistration of static metrics that are not dynamically
        // registered (i.e. statically registered)
        if(!metricInfo.isDynamic()) return;

        // ignore if already unregistered
        RegisteredMetric metric = (RegisteredMetric)m_activeMetrics.get(metricId);
        if(metric == null) return;

        // user provided a statistic for the metric and this statistic
        // ... do the identities of the statistic match?       
        IStatistic currentStatistic = metric.getStatistic();
        // A null statistic unregisters unconditionally. A non-matching statistic leaves the
        // current registration in place, so a stale caller cannot remove a newer registration.
        if(statistic != null && statistic != currentStatistic) {
            if(DEBUG_CONFIG || DEBUG_METRICS) { 
                System.out.println("[" + m_componentName + "] Unregister skipped for metric " + metricId + ", statistic parameter does not match currently registered statistic"); 
            }            
            return;
        }

        // remove the metric
        m_activeMetrics.remove(metricId);
        m_metricUnregistrations++;          
        
        // trace the registration counts
        m_metricsManagerDiagnostics.traceMetricRegistrations(this);       

        // try to unregister the statistic
        unregisterStatistic(currentStatistic);
        
        // deactivate all active alerts
        deactivateAlerts(metricId);
    }


    /**
     * Deactivates alerts for the specified metric.
     * 
     * @param metricId
     *            the metric whose active alerts are removed
     */
    private void deactivateAlerts(IMetricIdentity metricId) {
        synchronized(m_activeAlerts) {
            // IMPROVE: refactor using retainAll(Collection) or removeAll(Collection)
            // currently manually remove active instances.
            Iterator iterator = m_activeAlerts.iterator();
            while(iterator.hasNext()) {
                IAlert alert = (IAlert)iterator.next();
                // Exact identity only: alerts for other instances of the same parent remain
                // active.
                if(metricId.equals(alert.getMetricIdentity())) {
                    iterator.remove();
                }
            }
        }
        
    }


    /**
     * Get the refresh interval in milliseconds.
     * <p>
     * 
     * @return the current refresh interval.
     */
    public long getRefreshInterval() {
        return m_refreshInterval;
    }


    /**
     * Set the refresh interval in milliseconds.
     * 
     * @param milliseconds
     *            the refresh interval in milliseconds.
     * @throws MFException
     *             - when an invalid interval is specified.
     */
    public synchronized void setRefreshInterval(long milliseconds) throws MFException {
        // make sure value is within the valid ranges
        if (milliseconds < MIN_REFRESH_INTERVAL) { 
            throw new MFException("Refresh interval cannot be < " + MIN_REFRESH_INTERVAL + " milliseconds."); 
        }
        if (milliseconds > MAX_REFRESH_INTERVAL) { 
            throw new MFException("Refresh interval cannot be > " + MAX_REFRESH_INTERVAL + " milliseconds."); 
        }

        // make sure the length of the collection interval divided by the
        // refresh interval does not exceed the maximum number of
        // history values.
        if ((int) (m_collectionInterval / milliseconds) > MAX_HISTORY_VALUES) {
            // reset both intervals to their defaults
            m_refreshInterval = 20000;
            m_collectionInterval = 600000;
            throw new MFException("Collection interval divided by " + "Refresh interval cannot be > " + MAX_HISTORY_VALUES + ".");
        }
        
        // something actually changed
        if (milliseconds != m_refreshInterval) {

            // only change state when something changes
            m_refreshInterval = milliseconds;
            // Recomputed before the restart so that startRefreshing() resizes the histories. For
            // example, 600000 / 5000 = 120 values.
            m_numHistoricalValues = (int) (m_collectionInterval / m_refreshInterval);

            if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setRefreshInterval = " + m_refreshInterval); }

            // While closing, the new value is stored but no timer is started.
            if(m_isClosing) return;
            
            // reset the clock
            startRefreshing();
        }
    }


    /**
     * Get the collection interval in milliseconds.
     * <p>
     * 
     * @return the current collection interval.
     */
    public long getCollectionInterval() {
        return m_collectionInterval;
    }


    /**
     * Set the collection interval in milliseconds.
     * 
     * @param milliseconds
     *            the collection interval in milliseconds.
     * @throws MFException
     *             - when an invalid interval is specified.
     */
    public synchronized void setCollectionInterval(long milliseconds) throws MFException {
        // make sure value is within the valid ranges
        if (milliseconds < MIN_COLLECTION_INTERVAL) { 
            throw new MFException("Collection interval cannot be < " + MIN_COLLECTION_INTERVAL + " milliseconds."); 
        }
        if (milliseconds > MAX_COLLECTION_INTERVAL) { 
            throw new MFException("Collection interval cannot be > " + MAX_COLLECTION_INTERVAL + " milliseconds."); 
        }

        // make sure the length of the collection interval divided by the
        // refresh interval does not exceed the maximum number of
        // history values.
        if ((int) (milliseconds / m_refreshInterval) > MAX_HISTORY_VALUES) {
            // reset both intervals to their defaults
            m_refreshInterval = 20000;
            m_collectionInterval = 600000;
            throw new MFException("Collection interval divided by " + "Refresh interval cannot be > " + MAX_HISTORY_VALUES + ".");
        }

        // something actually changed
        if (milliseconds != m_collectionInterval) {

            // only set when something changes
            m_collectionInterval = milliseconds;
            // For example, a 3600000 ms collection interval at the 20000 ms default refresh gives
            // 180 values.
            m_numHistoricalValues = (int) (m_collectionInterval / m_refreshInterval);

            if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setCollectionInterval = " + m_collectionInterval); }

            // While closing, the new value is stored but no timer is started.
            if(m_isClosing) return;            
            
            // reset the clock
            startRefreshing();
        }
    }


    /**
     * Get the repeat metric alerts flag value.
     * <p>
     * 
     * @return the flag value - true to repeat an alert.
     */
    public synchronized boolean getRepeatMetricAlerts() {
        return m_repeatAlerts;
    }


    /**
     * Set the repeat metric alerts flag value.
     * 
     * @param repeat
     *            the flag value - true to repeat an alert.
     * @throws MFException
     *             - when an invalid interval is specified.
     */
    public synchronized void setRepeatMetricAlerts(boolean repeat) throws MFException {
        m_repeatAlerts = repeat;
    }


    /**
     * Returns the elapsed collection time in milliseconds for the last
     * collection interval - or since initialization if the user collection
     * interval has not ended yet. By default the user collection interval is
     * 10 minutes (600000ms).
     */
    synchronized long getElapsedCollectionTime() {
        // evaluateValue returns [value, timestamp]; only the value is returned.
        long[] values = m_elapsedCollectionTimeAnalyzer.evaluateValue(m_elapsedCollectionTimeStatistic);
        if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] ElapsedCollectionTime = " + values[0] + " timestamp = " + values[1]); }        
        return values[0];
    }


    /**
     * Returns the sum of at most the given number of the last values
     * maintained by the elapsed collection time statistic tracker. This may be
     * used to assist in metrics data synchronization process.
     */
    long getElapsedCollectionTime(int maxNumCollectionInterval) {
        long[] values = null;
        synchronized (this) {
            // The array is read under the manager lock and summed outside it.
            values = m_elapsedCollectionTimeStatistic.getLastValues();
        }
        if (values == null) return 0;
        
        // number of values to include
        int numValues = values.length;
        // At most that many leading values are summed. For example, for values {600000, 600000,
        // 590000} and 2, the result is 1200000.
        if (maxNumCollectionInterval < numValues) {
            numValues = maxNumCollectionInterval;
        }
        long sum = 0;
        int i;
        for (i = 0; i < numValues; i++) { 
            sum += values[i]; 
         }
        return sum;
    }


    /**
     * Returns the current timestamp for the metrics data.
     */
    public long getCurrencyTimestamp() {
        return m_currencyTimestamp;
    }


    // returns the cached default analyzer for the value type, creating it on first use
    public IMetricAnalyzer getMetricAnalyzer(short metricValueType) {
        
        // Valid types are 0 to 13, one slot for each cached analyzer.
        if (metricValueType >= m_defaultAnalyzers.length) { 
            throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + metricValueType + ']'); 
        }

        IMetricAnalyzer analyzer =  m_defaultAnalyzers[metricValueType];

        if (analyzer == null) {
            if(DEBUG_CONFIG) { System.out.println("[" + m_componentName + "] Creating analyzer for value type: " + metricValueType);  }

            // create the analyzer
            switch (metricValueType) {

                case 0:
                    analyzer = new Value();
                    break;

                case 1:
                    analyzer = new Count();
                    break;

                case 2:
                    analyzer = new Total();
                    break;

                case 3:
                    analyzer = new Minimum();
                    break;

                case 4:
                    analyzer = new Maximum();
                    break;

                case 5:
                    analyzer = new Average();
                    break;

                case 6:
                    analyzer = new Rate(this, 100L);
                    break;

                case 7:
                    analyzer = new PeakRate(this, 100L);
                    break;

                case 8:
                    analyzer = new Rate(this, 1000L);
                    break;

                case 9:
                    analyzer = new PeakRate(this, 1000L);
                    break;

                case 10:
                    analyzer = new Rate(this, 60000L);
                    break;

                case 11:
                    analyzer = new PeakRate(this, 60000L);
                    break;

                case 12:
                    analyzer = new Rate(this, 3600000L);
                    break;

                case 13:
                    analyzer = new PeakRate(this, 3600000L);
                    break;

                default:
                    throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + metricValueType + ']');
            }

            // cache the analyzer for return calls
            m_defaultAnalyzers[metricValueType] = analyzer;
        }

        return analyzer;
    }


    /**
     * Send an alert notification. This method will look up the metric infos
     * and send a notification with the specified alert attributes. The alert
     * must have been found to be exceeded.
     */
    private void sendAlertNotification(IAlert alert, long value) {
        // extract information
        IMetricIdentity metricId = alert.getMetricIdentity();
        // The alert's metric must resolve to an info here, otherwise this dereference throws.
        String fromProcess = getMetricNodeId(metricId).getName();
        String metricUnits = getMetricInfo(metricId).getUnits();        
        String instanceName = getInstanceName(metricId);
        long threshold = alert.getThresholdValue();
        boolean isHighAlert = alert.isHighThreshold();
        GregorianCalendar firstAlertTime = ((Alert)alert).getInitialAlertTime();

        if(DEBUG_ALERTS) { 
            System.out.println( System.currentTimeMillis() + " [" + m_componentName + "]  **** sendAlertNotification for metric = " + fromProcess + 
                " instance = " + instanceName + " Units = " + metricUnits + " " + (isHighAlert ? "High" : "Low") + " Threshold = " + threshold + " value = " + value ); 
        }
        
        // Only reached from refresh(), so alerts can fire only after init has set the context.
        if (m_mfContext == null) { throw new IllegalStateException("Context not set"); }

        // create the notification and set the relevant data
        INotification n = m_mfContext.createNotification(m_alertNotificationCategory, INotification.SUBCATEGORY_TEXT[4], fromProcess, 3);
        // we only allow audit or simple logging
        n.setLogType((short) 0);
        n.setAttribute("Threshold", new Long(threshold));
        n.setAttribute("Value", new Long(value));
        n.setAttribute("InitialAlert", firstAlertTime);
        n.setAttribute("Repeat", ((Alert)alert).isRepeat());
        n.setAttribute("ThresholdType", isHighAlert ? "high" : "low");
        n.setAttribute("Units", metricUnits);

        // optional instance name
        if(instanceName != null) {
            n.setAttribute("Instance", instanceName);
        }

        // Custom attributes are set last, so a key equal to a standard name such as "Value"
        // overwrites it.
        if (m_alertNotificationAttributes != null && !m_alertNotificationAttributes.isEmpty()) {
            Iterator i = m_alertNotificationAttributes.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Object value2 = m_alertNotificationAttributes.get(key);
                n.setAttribute(key, value2);
            }
        }

        // send the notification
        m_mfContext.sendNotification(n);
    }


    /**
     * Kicks off the refreshing of all the statistics. The method is
     * synchronized so it can be called by different code archs.
     * <p>
     * Currently, the refreshing will occur at a refresh interval set to the
     * specified value. A timer will be used for the refreshing. We will keep
     * refreshing until the reset method is called.
     */
    // NOTE: function must be synchronized.
    protected synchronized void startRefreshing() {
        // No timer is created while closing; cleanup() has already cancelled the last one.
        if(m_isClosing) return;
        
        if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Start refreshing"); }

        // make the history interval to correspond to the refresh interval
        // in order to get an average value per collection interval.
        Iterator iterator = m_statistics.iterator();
        // Every historical statistic is resized to collection / refresh values, so its history
        // spans one collection interval. With the defaults this is 600000 / 20000 = 30 values.
        while (iterator.hasNext()) {
            IStatistic statistic = (IStatistic) iterator.next();
            if(statistic instanceof IHistoricalStatistic) {
                ((IHistoricalStatistic)statistic).setNumValues(m_numHistoricalValues);
            }
        }
        
        // stop an old timer
        if (m_intervalTimer != null) m_intervalTimer.cancel();

        // kick off a new timer
        m_intervalTimer = new Timer(true);

        // update the elapsed collection time statistic with this initial time
        // so we reset the baseline time
        m_elapsedCollectionTimeStatistic.updateValue(System.currentTimeMillis());

        // schedule the task at the fixed rate
        m_intervalTimer.scheduleAtFixedRate(new MetricRefresher(), 0, m_refreshInterval);
    }


    private boolean isHiddenMetric(IMetricIdentity metricId) {
        IMetricInfo metricInfo = getMetricInfo(metricId);
        if(metricInfo == null) return false;
        return ((MetricInfo)metricInfo).isHidden();
    }


    /**
     * @param all
     *            include hidden metric infos
     * @return the metric infos
     */
    private IMetricInfo[] internalGetMetricsInfo(boolean all) {
        if(all) {
            return (IMetricInfo[]) m_metricInfos.values().toArray(EMPTY_INFO_ARRAY);
        }

        // user hidden metrics
        ArrayList list = new ArrayList();
        Iterator iterator = m_metricInfos.values().iterator();
        while (iterator.hasNext()) {
            // skip hidden metrics
            IMetricInfo info = (IMetricInfo)iterator.next();
            // Hidden infos appear only through getAllMetricsInfo.
            if( ((MetricInfo)info).isHidden() ) continue;
            
            // get the identity
            list.add(info);
        }
        return (IMetricInfo[]) list.toArray(EMPTY_INFO_ARRAY);
    }


    /**
     * @param ids
     *            filter identities, or null for all
     * @param all
     *            include hidden metrics
     * @return the matching enabled metric identities
     */
    private IMetricIdentity[] internalGetEnabledMetrics( IMetricIdentity[] ids, 
                                                         boolean all ) {
        
        // return the entire enabled set
        if(ids == null && all) {
            // Only the "all" query returns the raw set, which includes wildcard patterns and
            // hidden ids.
            return (IMetricIdentity[]) m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        }
        
        // user filter
        ArrayList list = new ArrayList();
        Iterator iterator = m_enabledMetricsPatterns.iterator();
        while (iterator.hasNext()) {
            IMetricIdentity id = (IMetricIdentity)iterator.next();
            
            // skip hidden metrics
            if( isHiddenMetric(id) && !all ) continue;            
            
            // get the identity
            if(ids == null)  {
                list.add(id);
            } else {
                for(int i=0; i<ids.length; i++) {
                    // An id is added once for each filter it matches, so overlapping filters can
                    // produce duplicates.
                    if(id.isInstanceOf(ids[i])) {
                        list.add(id);
                    }
                }
            }
        }
        return (IMetricIdentity[]) list.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    
    
    /**
     * @param ids
     *            filter identities, or null for all
     * @param all
     *            include hidden metrics
     * @return the matching active metric identities
     */
    private IMetricIdentity[] internalGetActiveMetrics(IMetricIdentity[] ids, boolean all) {
        
        ArrayList list = new ArrayList();
        Iterator iterator = m_activeMetrics.keySet().iterator();
        while (iterator.hasNext()) {

            IMetricIdentity id = (IMetricIdentity)iterator.next();
            IMetricInfo metricInfo = getMetricInfo(id);
            
            // check user filter
            if( !all && ((MetricInfo)metricInfo).isHidden() ) continue;

            // update the metric identity with the hash 
            // used to uniquely identity it from the registered metric 
            RegisteredMetric metric = (RegisteredMetric) m_activeMetrics.get(id);
            // Active metric keys are mutated in place to carry their registration hash, so callers
            // can tell one registration of an identity from a re-registration.
            if(metric != null) {
                ((MetricIdentity)id).setHash(metric.getHash());                 
            }            
            
            // if identifiers were passed in, add the ones that match
            if(ids == null) {
                list.add(id);
            } else {
                for(int i=0; i<ids.length; i++) {
                    // An id is added once for each filter it matches, so overlapping filters can
                    // produce duplicates.
                    if(id.isInstanceOf(ids[i])) {
                        list.add(id);
                    }
                }
            }
      }
      return (IMetricIdentity[])list.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }


    /**
     * Regular expression based variant of internalEnableMetrics.
     */
    private IMetricIdentity[] new_internalEnableMetrics(IMetricIdentity[] idFilters, boolean all) {
        if(idFilters == null) { throw new IllegalArgumentException("List of metric identities cannot be null"); }        
        if(DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println( "[" + m_componentName + "] Enabling metrics:" );
            for(int i=0; i<idFilters.length; i++) {
                System.out.println( " - " + idFilters[i] );
            }
        }

        // ignore subsequent invocations when closing container
        if (m_isClosing) return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;        
        
        // the returned set
        HashSet enableSet = new HashSet();
        
        for(int j=0; j<idFilters.length; j++) {
            
            // create pattern matchers without input sequence 
            Matcher idFilterMatcher = Pattern.compile(idFilters[j].getAbsoluteName()).matcher("");
            
            // check if we should aggregate this set to a single match
            IMetricIdentity metricParent = null;
            String[] filterComponents = idFilters[j].getNameComponents();
            // With more than two components, a parent identity is derived so that instance filters
            // can match their parent info below.
            if(filterComponents.length > 2) {
                String[] parentComponents;
                if( idFilters[j].getAbsoluteName().endsWith("..*") ) {
                    parentComponents = new String[filterComponents.length-2];
                    System.arraycopy(filterComponents,0,parentComponents,0,filterComponents.length-2);
                } else {
                    parentComponents = new String[filterComponents.length-1];
                    System.arraycopy(filterComponents,0,parentComponents,0,filterComponents.length-1);
                }
                metricParent = new MetricIdentity(parentComponents);
            }
          
            for(Iterator i=m_metricInfos.values().iterator(); i.hasNext(); ) {
                IMetricInfo metricInfo = (IMetricInfo)i.next();
            
                // check all (i.e. hidden) metrics
                if(((MetricInfo)metricInfo).isHidden() && !all) continue;
                
                // metric name that may be instance name
                IMetricIdentity metricId = metricInfo.getMetricIdentity();
                idFilterMatcher.reset(metricId.getAbsoluteName());

                // if we have a match add all matches AND!!! the passed in 
                // instance id
                if( idFilterMatcher.matches() ) {
                    enableSet.add(idFilters[j]);
                    m_enabledMetricsPatterns.add(metricId);
                    
                } else if( idFilterMatcher.lookingAt() ) {
                    // IMPROVE: remove 2nd check for metricInfo.isInstance()
                    // user is trying to enable metric instances
                    // TO DO: special case when we enable everything …
                    if(idFilters[j].getAbsoluteName().endsWith("..*")) {
                        
                        // do they have the same parent?
                        IMetricIdentity filterParent = getMetricParent(idFilters[j]);
                        if( filterParent.isInstanceOf(metricId) && metricInfo.isInstanceMetric() ) {
                            enableSet.add(metricId);
                            m_enabledMetricsPatterns.add(idFilters[j]);
                        } else if( metricId.isInstanceOf(filterParent) ) {
                            // add "usual" matches
                            enableSet.add(metricId);
                            
                            // only used for added instance metrics
                            IMetricIdentity readMatchId;
                            if( metricInfo.isInstanceMetric() ) {
                                readMatchId = MetricsFactory.createMetricIdentity(metricId.getAbsoluteName() + "..*");
                            } else {
                                readMatchId = metricId;
                            }
                            
                            // store internally
                            m_enabledMetricsPatterns.add(readMatchId);
                        }
                    } 
                } else {
                    if(metricParent != null) {
                        // The metric's own name is used as the pattern against the filter's
                        // parent, the reverse of the match above.
                        Matcher metricMatcher = Pattern.compile(metricId.getAbsoluteName()).matcher(metricParent.getAbsoluteName());
                        if(metricMatcher.lookingAt()) {
                            m_enabledMetricsPatterns.add(idFilters[j]);
                            enableSet.add(metricParent);
                        }
                    }  
                } 
            }
        } 
        return (IMetricIdentity[]) enableSet.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    

    /**
     * Returns the parent identity of the given identity, dropping a trailing
     * instance wildcard ("..*") if present.
     */
    private IMetricIdentity getMetricParent(IMetricIdentity metricId) {
        String[] filterComponents = metricId.getNameComponents();
        int length = filterComponents.length;
        String[] parentComponents = null;
        // A trailing empty component followed by "*" is the "..*" instance wildcard, and both
        // components are dropped. Otherwise only the last component is dropped, so a.b..* and
        // a.b.x both give a.b.
        if( length > 2 && filterComponents[length-1].equals("*") && filterComponents[length-2].equals("")) {
            parentComponents = new String[length-2];
            System.arraycopy(filterComponents,0,parentComponents,0,length-2);
        } else {
            parentComponents = new String[length-1];
            System.arraycopy(filterComponents,0,parentComponents,0,length-1);
        }
        return new MetricIdentity(parentComponents);
    }


    /**
     * Keep the old functionality working...
     */
    private IMetricIdentity[] internalEnableMetrics(IMetricIdentity[] ids, boolean all) {
        if(ids == null) { throw new IllegalArgumentException("List of metric identities cannot be null"); }        
        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println( "[" + m_componentName + "] Enabling metrics:" );
            for(int i=0; i<ids.length; i++) {
                System.out.println( " - " + ids[i] );
            }
        }

        // ignore subsequent invocations when closing container
        if (m_isClosing) return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;        
        
        HashSet enableSet = new HashSet();
        
        // we need to do a metric info refresh here
        for(Iterator i=m_metricInfos.values().iterator(); i.hasNext(); ) {
            IMetricInfo metricInfo = (IMetricInfo)i.next();
            
            // check all (i.e. hidden) metrics
            if(((MetricInfo)metricInfo).isHidden() && !all) continue;
                
            IMetricIdentity metricId = metricInfo.getMetricIdentity();
            
            for(int j=0; j<ids.length; j++) {
                // name match or instance identity (or pattern with single 
                // trailing wildcard, in which case the ids have less components
                // than the instance identity...)
                if(metricId.isInstanceOf(ids[j])) {
                    // Instance metric infos are never added here; their instances are enabled
                    // through the branch below. An already-enabled id is not reported again.
                    if(!metricInfo.isInstanceMetric() && !m_enabledMetricsPatterns.contains(metricId)) {
                        m_enabledMetricsPatterns.add(metricId);
                        if(!enableSet.contains(metricId)) {
                            enableSet.add(metricId);
                        }
                    }
                } else if(ids[j].isInstanceOf(metricId) && metricInfo.isInstanceMetric()) {
                    
                    // this is strange. if we did not catch it all this far, then the instance name
                    // should have been badly formed, so lets do some validation to help user.
                    // we cannot allow enabling 
                    String[] infoComponents = metricInfo.getMetricIdentity().getNameComponents();
                    String[] filterComponents = ids[j].getNameComponents();

                    // More than one component beyond the parent means the instance name contained
                    // an unescaped ".". For example, parent "a.b" with filter "a.b.x.y" is
                    // rejected.
                    if( infoComponents.length < filterComponents.length-1 ) {
                        throw new IllegalArgumentException("Invalid metric identity: " + ids[j] + " (instance names containing '.' should be escaped with '%')");
                    }
                    
                    // add the instance
                    if(!m_enabledMetricsPatterns.contains(ids[j])) {
                        // The instance filter itself is stored. The parent metric id is reported,
                        // not the instance.
                        m_enabledMetricsPatterns.add(ids[j]);
                        if(!enableSet.contains(metricId)) {
                            enableSet.add(metricId);
                        }
                    }
                }
            }
        }

        // may be undetermined amount in right order
        IMetricIdentity[] enabled = (IMetricIdentity[]) enableSet.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);

        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Enable list for component " + enabled.length);
            for(int i=0; i<enabled.length; i++) {
                System.out.println(" - " + enabled[i]);
            }
        }

        return enabled;
    }


    /**
     * Alternative disable implementation.
     */
    private IMetricIdentity[] new_internalDisableMetrics(IMetricIdentity[] ids, boolean all) {
        if(ids == null) { throw new IllegalArgumentException("List of metric identities cannot be null"); }
        if(DEBUG_CONFIG || DEBUG_METRICS) {
            for(int i=0; i<ids.length; i++) {
                System.out.println(" - " + ids[i] );
            }
        }
      
        // list of disabled identities in correct order
        HashSet disabled = new HashSet();
        
        for(int i=0; i<ids.length; i++) {
      
            // is this instance metric disable?
            IMetricInfo metricInfo = getMetricInfo(ids[i]);
            // The else branch also handles ids equal to an instance metric parent, not only
            // unknown ids.
            if( metricInfo != null && 
                (!metricInfo.isInstanceMetric() || !metricInfo.getMetricIdentity().equals(ids[i])) ) {

                // return the disabled dynamic metric (string based key lookups)
                if(metricInfo.isDynamic()) {
                    m_enabledMetricsPatterns.remove(ids[i]);
                    disabled.add(metricInfo.getMetricIdentity());
                }
            } else {
                // compiling fails on an invalid pattern
                Pattern.compile(ids[i].getAbsoluteName()).matcher("");
                for(Iterator it = m_enabledMetricsPatterns.iterator(); it.hasNext(); ) {
                    IMetricIdentity identity = (IMetricIdentity)it.next();
                    if(identity.isInstanceOf(ids[i])){
                        IMetricInfo info = getMetricInfo(identity);
                        if(info != null && info.isDynamic()) {
                            it.remove();
                            disabled.add(info.getMetricIdentity());
                        }
                    }
                }
            }
        }
    
        // may be undetermined amount in right order
        IMetricIdentity[] disabledIds = (IMetricIdentity[]) disabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        
        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Disable list for component " + disabledIds.length);
            for(int i=0; i<disabledIds.length; i++) {
                System.out.println(" - " + disabledIds[i]);
            }
        }
        
        return disabledIds;
    }


    /**
     * Method backwards compatible with previous semantics. It tries
     * to do good with regard to handling patterns and instance identities.
     */
    private IMetricIdentity[] internalDisableMetrics(IMetricIdentity[] ids, boolean all) {
        if(ids == null) { throw new IllegalArgumentException("List of metric identities cannot be null"); }
        if(DEBUG_CONFIG || DEBUG_METRICS) {
            for(int i=0; i<ids.length; i++) {
                System.out.println(" - " + ids[i] );
            }
        }
      
        // list of disabled identities in correct order
        HashSet disabled = new HashSet();
        
        for(int i=0; i<ids.length; i++) {
      
            IMetricInfo metricInfo = getMetricInfo(ids[i]);
            
            // disable all alerts for instance metrics
            if(metricInfo != null && metricInfo.isInstanceMetric() && metricInfo.getMetricIdentity().equals(ids[i])) {
                IAlert[] alerts = getEnabledAlerts(new IMetricIdentity[]{ids[i]});
                disableAlerts(alerts);
            } else if(metricInfo == null) {
                for(Iterator it = m_enabledMetricsPatterns.iterator(); it.hasNext(); ) {
                    IMetricIdentity identity = (IMetricIdentity)it.next();
                    if(identity.isInstanceOf(ids[i])){
                        IMetricInfo info = getMetricInfo(identity);
                        if(info.isDynamic()) {
                            it.remove();
                            disabled.add(info.getMetricIdentity());
                        }
                    }
                }
            } else if(metricInfo.isDynamic()) {
                m_enabledMetricsPatterns.remove(ids[i]);
                disabled.add(metricInfo.getMetricIdentity());
            }
        }
    
        // may be undetermined amount in right order
        IMetricIdentity[] disabledIds = (IMetricIdentity[]) disabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        
        if(DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Disable list for component " + disabledIds.length);
            for(int i=0; i<disabledIds.length; i++) {
                System.out.println(" - " + disabledIds[i]);
            }
        }
       
        return disabledIds;
    }


    private IMetricIdentity[] internalEvaluateEnableMetrics(IMetricIdentity[] ids, boolean all) {
        
        // we need to do a metric info refresh here
        // ... this method can be used if this metrics manager is used
        //     in a scenario where no user enabled identities are 
        //     automatically turned back on. this would require some
        //     marker remembering the last fully qualified enabled set
        //     of ids
        HashSet enableSet = new HashSet();
        for(Iterator i=m_metricInfos.values().iterator(); i.hasNext(); ) {
            IMetricInfo metricInfo = (IMetricInfo)i.next();
            
            // check all (i.e. hidden) metrics
            if(((MetricInfo)metricInfo).isHidden() && !all) continue;
                
            IMetricIdentity metricId = metricInfo.getMetricIdentity();
            
            // A null filter selects every info not yet enabled.
            if(ids == null) {
                if(!m_enabledMetricsPatterns.contains(metricId)) {
                    // turn it on
                    enableSet.add(metricId);
                }
            } else {
                for(int j=0; j<ids.length; j++) {
            
                    // name match or instance identity (or pattern)
                    if((metricId.isInstanceOf(ids[j])     || 
                        ids[j].isInstanceOf(metricId) && isInstancePattern(ids[j])) && 
                        !m_enabledMetricsPatterns.contains(metricId)) {
                                    
                        // add pattern to turn on
                        enableSet.add(ids[j]);
                    }
                }
            }
        }
        
        
        return (IMetricIdentity[]) enableSet.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }


    /**
     * Internal method to get all or available metrics.
     */
    private IMetricsData internalGetMetricsData(IMetricIdentity[] ids, Boolean updateAlerts, boolean all) {
        
        // filter metrics (IMPROVE: match against m_metricInfos, and use optimizing 
        // aggregation to batch process valid ids). this may be a second param to 
        // the getMetrics filtering process that is really not necessary if we instead perform
        // the filtering using the optimization...?
        Collection metrics;
        if(ids != null) {
            metrics = new HashSet();
            for(int i=0; i<ids.length; i++) {
                Object active = m_activeMetrics.get(ids[i]);
                if(active != null) {
                    metrics.add(active);
               
                } else {
                    // attempt to aggregate pattern matches, but the m_activeMetric objects
                    // does not provide any way of doing this? aggregated metrics provide
                    // pattern matching capabilities, but not explicitly for this case.
                    String[] filterComponents = ids[i].getNameComponents();
                    int filterLength = filterComponents.length;
                    // The fallback pattern path only applies when the last component ends in "*".
                    // Otherwise an id with no active metric contributes nothing.
                    if(!filterComponents[filterLength-1].endsWith("*")) continue;
                    
                    // lets do this stupidly for now...
                    Iterator it = m_activeMetrics.keySet().iterator();
                    while(it.hasNext()) {
                        IMetricIdentity id = (IMetricIdentity)it.next();
                        String[] idComponents = id.getNameComponents();
                        // Only identities with exactly the filter's component count are
                        // considered. For example, "a.b.*" matches "a.b.x" but not "a.b.x.y".
                        if(idComponents.length > filterLength || filterLength > idComponents.length) continue;
                        
                        boolean match = true;
                        // The last component is not compared, so "x*" acts like "*": any instance
                        // name under the same parent matches.
                        for(int j=0; j<idComponents.length-1; j++) {
                            if(!idComponents[j].equals(filterComponents[j])) {
                                match = false;
                                break;
                            }
                        }
                        
                        if(match) {
                            metrics.add(m_activeMetrics.get(id));
                        }
                    }
                }
            }
        } else {
            // This is a live view of the map; it is safe because the caller holds the manager
            // monitor.
            metrics = m_activeMetrics.values();
        }
        
        // create metrics data
        IMetricsData data = internalGetMetricsData(metrics);

        // remove pattern match code since internalGetMetricsData does this
        // already ...
        if(!updateAlerts.booleanValue()) return data;
     
        return updateTriggeredAlerts(data);
    }


    /**
     * @param data
     *            the metrics data to attach the triggered alerts to
     * @return the metrics data with the triggered alerts set
     */
    private IMetricsData updateTriggeredAlerts(IMetricsData data) {
        // get the metrics
        IMetric[] metrics = data.getMetrics();
        // Without metrics there is nothing to attach alerts to.
        if(metrics == null) return data;

        // fill an array we can copy to with all current active alerts
        List triggeredAlerts = new ArrayList();
      synchronized(m_activeAlerts) {
          Iterator activeIterator = m_activeAlerts.iterator();
          while(activeIterator.hasNext()) {
                Alert alert = (Alert)activeIterator.next();
                if(alert.isExceeded()) {
                    triggeredAlerts.add(alert);
                }
            }
        }
        
        // early exit if there are no triggered alerts
        if(triggeredAlerts.size() == 0) return data;
        
        // set the triggered alerts on every matching metric
        for(int i = 0; i < metrics.length; i++) {
            List aggregatedAlerts = null;
            Iterator alertsIterator = triggeredAlerts.iterator();
            while(alertsIterator.hasNext()) {
                IAlert alert = (IAlert)alertsIterator.next();
                // IMPROVE: use hidden identities
                if(alert.getMetricIdentity().equals(metrics[i].getMetricIdentity())) {
                    // The list is created only on the first match, so metrics without alerts keep
                    // their triggered alerts untouched.
                    if(aggregatedAlerts == null) aggregatedAlerts = new ArrayList();
                    aggregatedAlerts.add(alert);
                }
            }
            // set if not null
            if(aggregatedAlerts != null) {
                // cast the alerts to IAlert[] calling aggregatedAlerts.toArray() 
                // Object[] is returned!
                ((Metric)metrics[i]).setTriggeredAlerts((IAlert[])aggregatedAlerts.toArray(EMPTY_ALERT_ARRAY));
            }
        }

        // A new data object is built over the same metric objects, keeping the original currency
        // timestamp.
        return MetricsFactory.createMetricsData(metrics,data.getCurrencyTimestamp()); 
    }

    /**
     * @param registeredMetrics
     *            the registered metrics to evaluate
     * @return the metrics data
     */
    private IMetricsData internalGetMetricsData(Collection registeredMetrics) {
        // build up list of metrics
        ArrayList metricList = new ArrayList();
        
        // keep track of earliest and last user registration times
        long earliestTimestamp = Long.MAX_VALUE;
        long lastTimestamp = Long.MIN_VALUE;
        long refreshTimestamp;
        
        int attempts = 0;
        long start, end;
        
        //
        // THERE IS HERE AN ASSUMPTION THAT m_refreshInterval MS IS
        // AN APPROPRIATE SCHEDULE INTERVAL… OTHERWISE CHANGE THIS!        
        // THERE MAY BE A LOCKING ISSUE THAT MUST BE <RE>ADDRESSED…
        //
        retry:
        while(attempts < 2) {
            // start each pass with an empty result
            metricList.clear();
            earliestTimestamp = Long.MAX_VALUE;
            lastTimestamp = Long.MIN_VALUE;
            // get a loop copy
            Iterator iterator = registeredMetrics.iterator();
      
            // now we can determine the end, but for statistics not registered
            // using refreshing we have to make sure we do not overflow...
            start = m_currencyTimestamp;
            // end is the latest timestamp accepted in this pass. For example, with start 100000
            // and a 20000 ms interval, end is 120000.
            end = m_currencyTimestamp + m_refreshInterval;
            while( iterator.hasNext() ) {
                RegisteredMetric metric = (RegisteredMetric) iterator.next();
                IMetricIdentity metricId = metric.getMetricIdentity();
                
                // update the metric identity with the hash 
                // used to uniquely identity it from the registered metric 
                ((MetricIdentity)metricId).setHash(metric.getHash());
                
                // evaluate registered metric
                long[] metricData = metric.evaluate();
                // A metric stamped later than one refresh interval past the currency timestamp
                // read at loop start means a refresh ran during this pass. The pass restarts at
                // most once, and the attempt counter bounds the loop. Each pass starts with an
                // empty metricList, and the last pass is not restarted.
                if(metricData[1] > end && attempts < 1) {
                    ++attempts;
                    continue retry;
                }
                
                if(metricData[1] < earliestTimestamp) {
                    earliestTimestamp = metricData[1];
                }
                
                // last ...
                if(metricData[1] > lastTimestamp) {
                    lastTimestamp = metricData[1];
                }
                
                // create metric around this data
                IMetric m = MetricsFactory.createMetric(metricId, metricData[0], metricData[1]);
                metricList.add(m);
            }
            
            // everything was okay, otherwise we should try again
            if( m_currencyTimestamp == start ) {
                break;
            }
            
            // increase attempts
            ++attempts;
        }

        // refreshTimestamp is the average
        refreshTimestamp = (earliestTimestamp+lastTimestamp)/2;
        
        return MetricsFactory.createMetricsData( (IMetric[]) metricList.toArray(EMPTY_METRIC_ARRAY), refreshTimestamp); 
    }


    /**
     * Find the alert that matches this new alert.
     * <p>
     * 
     * @param alerts
     *            the set of active alerts
     * @param alert
     *            the alert to find a match for.
     * @return the matching alert. returns null is no matching alert was found.
     */
    private IAlert matchAlert(Set alerts, IAlert alert) {
        IAlert foundAlert = null;
        Iterator iterator = alerts.iterator();
        while (iterator.hasNext()) {
            IAlert currentAlert = (IAlert) iterator.next();
            // Matching uses equals, not identity.
            if (alert.equals(currentAlert)) {
                foundAlert = currentAlert;
                break;
            }
        }
        return foundAlert;
    }


    /**
     * A helper method to make it easy to use this metrics manager to get
     * metric info
     * <p>
     * 
     * @return the metric info for the passed in identity if defined. otherwise
     *         null is returned.
     */
    public IMetricInfo getMetricInfo(IMetricIdentity identity) {
        if ( identity == null ) return null;
        
        // look for a match
        IMetricInfo metricInfo = (IMetricInfo)m_metricInfos.get(identity);
        
        // search for instance metric ending in null, but maintain semantic meaning
        // of getMetricInfo so that only "left-hand" semantics are used. further 
        // we only perform the instanceof check if we have already determined that
        // there is a potential "parent"
        if( metricInfo == null ) {
            // Fallback for instance identities: the last component is dropped and the parent is
            // looked up. For example, "a.b.inst" resolves to the info for "a.b", but only if that
            // info is an instance metric.
            String[] components = identity.getNameComponents();
            
            // we cannot go any further back, so return...
            if(components.length == 1) return null;
            
            String[] instanceComponents = new String[components.length-1];
            System.arraycopy(components,0,instanceComponents,0,instanceComponents.length);
            
            IMetricIdentity instanceIdentity = MetricsFactory.createMetricIdentity(instanceComponents);
            metricInfo = (IMetricInfo)m_metricInfos.get(instanceIdentity);
            // Only one level is stripped, and a non-instance parent does not count as a match.
            // This keeps lookups to the "left-hand" parent only.
            if( metricInfo == null || !metricInfo.isInstanceMetric() ) {
                return null;
            }
        } 
        return metricInfo;
    }

    
    /**
     * A helper method to make it easy to use this metrics manager to get
     * metric info
     * <p>
     * 
     * @return the metric info for the passed in identity if defined. otherwise
     *         null is returned.
     */
    public IMetricInfo new_getMetricInfo(IMetricIdentity identity) {
        if ( identity == null ) return null;
        
        // look for a match
        IMetricInfo metricInfo = (IMetricInfo)m_metricInfos.get(identity);
        
        // search for instance metric ending in null, but maintain semantic meaning
        // of getMetricInfo so that only "left-hand" semantics are used. further 
        // we only perform the instanceof check if we have already determined that
        // there is a potential "parent"
        if( metricInfo == null ) {
            
            // we cannot go any further back, so return...
            if(identity.getNameComponents().length == 1) return null;
            
            // Parent lookup is based on the absolute name string rather than the name components.
            IMetricIdentity parentMetricID = getParentMetricID(identity);
            
            metricInfo = (IMetricInfo)m_metricInfos.get(parentMetricID);
            if( metricInfo == null || !metricInfo.isInstanceMetric() ) {
                return null;
            }
        } 
        return metricInfo;
    }
    
    
    /**
     * @param identity
     *            the instance metric identity
     * @return the identity of the parent metric
     */
  private synchronized IMetricIdentity getParentMetricID(IMetricIdentity identity) {
    final String delim = ".";
    
    String aName = identity.getAbsoluteName();

    // strip the instance name
    String iName = aName.substring(0, aName.lastIndexOf(delim));
      
    // If there is an instance name that starts with ..* then
    // the name will end with '.' and needs additional parsing.
    while(iName.lastIndexOf(delim) == iName.length()-1) {
        iName = iName.substring(0, iName.lastIndexOf(delim));
    }

    return MetricsFactory.createMetricIdentity(iName);
  }


    /**
     * Refreshes all the statistics and checks the active alerts. This is
     * called by the timer.
     */
    private synchronized void refresh() {
        
        if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Refreshing ..."); }
              
        // get the current system time to make all timestamp's 
        // consistent - including the elapsed collection time statistic
        m_currencyTimestamp = System.currentTimeMillis();         
        
        // clone statistics list
        Object[] stats = m_statistics.toArray();
        int i;
        for(i=0; i<stats.length; i++) {
            IStatistic stat = (IStatistic)stats[i];
           
            // need to call all providers to update this statistic
            if(stat instanceof ISampledStatistic) {
                IStatisticProvider[] providers = ((ISampledStatistic)stat).getStatisticProviders();
                for(int j=0;j<providers.length; j++) {
                    // Every provider pushes its sample into the statistic before refresh() folds
                    // it into the statistic's history.
                    providers[j].updateStatistic((ISampledStatistic)stat);
                }
            }

            // refresh the statistic
            stat.refresh();
        }

        if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { m_elapsedCollectionTimeStatistic.printValues(); }
        
        // check for alert conditions and send notifications
        synchronized(m_activeAlerts) {
            if(m_activeAlerts.size() > 0) {
                RegisteredMetric metric;
       
                Iterator entries = m_activeMetrics.entrySet().iterator();
                while(entries.hasNext()) {
                    Map.Entry entry = (Map.Entry)entries.next();

                    IMetricIdentity metricId = (IMetricIdentity)entry.getKey();
                    IAlert highAlert = null;
                    IAlert lowAlert = null;

                    long[] metricData = null;

                    Iterator j = m_activeAlerts.iterator();
                    while(j.hasNext()) {
                        IAlert currentAlert = (Alert)j.next();

                        if( currentAlert.getMetricIdentity().equals(metricId)) {

                            // The metric is evaluated lazily, at most once per refresh, and only
                            // when at least one alert targets it.
                            if (metricData == null) {
                                // get the current metric value
                                metric = (RegisteredMetric)entry.getValue();
                                metricData = metric.evaluate();
                            }

                            // if the check is true
                            if ( ((Alert)currentAlert).check(metricData[0], m_repeatAlerts) ) {

                                // see if this alert is a high alert
                                if ( currentAlert.isHighThreshold() ) {
                                    // set it if there isn't already a high alert or if the current
                                    // alert is a higher threshold than the already set one
                                    if (highAlert== null || (highAlert.getThresholdValue() < currentAlert.getThresholdValue())) {
                                        highAlert = currentAlert;
                                    }
                                // it's a low alert
                                } else {
                                    // set it if there isn't already a low alert or if the current
                                    // alert is a lower threshold than the already set one
                                    if(lowAlert==null || (lowAlert.getThresholdValue() > currentAlert.getThresholdValue())) {
                                        lowAlert = currentAlert;
                                    }
                                }
                            }// the metric is exceeded
                        }// for every matching metric
                    } // for every alert
                    // by now we have determined that for this entry in the map, a high alert is in
                    // effect and/or a low alert
                    if ( highAlert != null) {
                        // metricData is non-null here, because an alert can only be selected after
                        // the metric was evaluated above.
                        sendAlertNotification(highAlert,metricData[0]);
                    }
                    if ( lowAlert != null) {
                        sendAlertNotification(lowAlert,metricData[0]);                        
                    }
                }// for every metric in the map.
            }
        } 
    }


    /**
     * MetricRefresher class is responsible the refreshing the statistics by
     * executing the refresh method on the MetricManager.
     */
    private class MetricRefresher extends TimerTask {
        /**
         * Scheduled task to refresh all statistics.
         */
        public void run() {
            // Locks the manager so that refresh and restart never interleave with registration,
            // enable or interval changes. All of those are synchronized on the same monitor.
            synchronized (MetricsManager.this) {
                // do nothing if the manager is closing
                if (m_isClosing) return;

                // current time
                long current = System.currentTimeMillis();

                // remember the scheduled execution time
                long scheduled = super.scheduledExecutionTime();

                if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(current + " [" + m_componentName + "] MetricsManager$MetricRefresher: scheduled=" + scheduled + " late= " + (current - scheduled)); }
                
                // check if the process is hung for multiples of the collection interval, if so start over
                if(current - scheduled > m_collectionInterval ) {
                    if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println(current + " [" + m_componentName + "] MetricsManager$MetricRefresher: Start Over! "); }
                    // virgin collection interval "timed-out"
                    startRefreshing();
                  // hanging until here due to external locks
                } else {
                    refresh();
                }
            }
        }
    }
    

    /**
     * RegisteredMetric class represents a single registered metric. An instance
     * of this class is used to retrieve the metric data from the registered
     * statistic prodivder.
     */
    private class RegisteredMetric {
        private IMetricIdentity m_metricId;
        private IStatistic m_statistic;
        private IMetricAnalyzer m_analyzer;
        
        // id that uniquely identifies this metric registration
        private long m_hash;

        /**
         * Create a new RegisteredMetric.
         * 
         * @param metricId
         * @param statistic
         * @param analyzer
         * @param hash
         */
        RegisteredMetric(IMetricIdentity metricId, IStatistic statistic, IMetricAnalyzer analyzer, long hash) {
            m_metricId = metricId;
            m_statistic = statistic;
            m_analyzer = analyzer;            
            m_hash = hash;
        }

        /**
         * Get the unique metric identity.
         * <p>
         * 
         * @return the metric identity
         */
        IMetricIdentity getMetricIdentity() {
            return m_metricId;
        }

        /**
         * Get the statistic data provider.
         * <p>
         * 
         * @return the statistic data provider
         */
        IStatistic getStatistic() {
            return m_statistic;
        }
        
        IMetricAnalyzer getAnalyzer() {
            return m_analyzer;
        }
        
        long getHash() {
            return m_hash;
        }
        
        /**
         * Get the metric data.
         * <p>
         * 
         * @return the metric data
         */
        long[] evaluate() {

        	if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { 
        		if(m_statistic instanceof HistoricalStatistic) {
        			((HistoricalStatistic)m_statistic).printValues();
        			m_elapsedCollectionTimeStatistic.printValues();
        		}
        	}
        	
            // compute the metric using the analyzer
            long[] metricData = m_analyzer.evaluateValue(m_statistic);
            
            if(DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) { System.out.println("[" + m_componentName + "] Id = " + m_metricId + " Value = " + metricData[0] + " Time = " + metricData[1]); }
            
            // now create a metric data array [metric value, timestamp]
            return metricData;
        }       
    }
    
    /**
     * Static diagnostics provider shared by all managers. It registers once per class load and
     * dumps every manager in m_metricsManagers.
     */
    private static class MetricsManagerDiagnostics extends AbstractDiagnosticsProvider {
        
        static private String[] OPERATIONS;
        
        static private HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        static private HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        static private HashMap PARAM_DESCRIPTOR = new HashMap();
        static private HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
        static private HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
        static private HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();

        String description = "Use this subsystem to help diagnose the Sonic MF metrics management subsystem."
                + NEWLINE + NEWLINE
                + "The diagnosis includes tracing of statistics and their metric usage."
                + NEWLINE
                + "Two diagnosed object instances are used to distinguish between statistics (\"Statistics\") and metrics (\"Metrics\")."
                + NEWLINE
                + "Tracing can be configured so to provide various levels of verbosity. The various trace options are:"
                + NEWLINE + " 1 - verbose : provide more detailed or frequent tracing."
                + NEWLINE
                + " 2 - registration counts : for every 500 (100 with verbose bit set) unregistrations dumps registration counts"
                + NEWLINE + NEWLINE + "Examples:"
                + NEWLINE
                + "  sonic.mf.metrics updateTraceLevel doiID=Statistics integerTraceLevel=2"
                + NEWLINE + "  sonic.mf.metrics dumpState" + NEWLINE;


        static{
            {
                UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("doiID", "values: \"" + MetricsManager.SDF_DOIID_STATISTICS + "\", \"" + MetricsManager.SDF_DOIID_METRICS + "\"");
                UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel", "bits: " + SDF_TRACE_VERBOSE + " - verbose, " + SDF_TRACE_REGISTRATION_COUNTS + " - registration counts");

                PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);                
                PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
                PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);
                PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);                
                PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);
                
                // The operation names are the keys of PARAM_DESCRIPTOR.
                OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
            }
        }

        MetricsManagerDiagnostics() {
            super("sonic.mf.metrics");
        }


        public String  describe() {
            return description;
        }


        public String[] getOperations() {
            return OPERATIONS;
        }


        public HashMap describeParameters(String opname) {
            return (HashMap) PARAM_DESCRIPTOR.get(opname);
        }

        public String[] getDOInstances() {
            return new String[] { MetricsManager.SDF_DOIID_STATISTICS, MetricsManager.SDF_DOIID_METRICS };
        }
        

        // doesn't enable tracing for individual components
        public void updateTraceLevel(String doiId, HashMap param, StringBuffer result) {
            try {
                // get the trace level
                if(doiId.equals(SDF_DOIID_STATISTICS)) {
                    // Each mask is parsed with the other as a guard, so the shared tracer stays
                    // open while either object is traced.
                    m_sdfStatisticsTraceMask = parseTraceLevel(doiId, param, result, m_sdfStatisticsTraceMask, m_sdfMetricsTraceMask);
                }
                if(doiId.equals(SDF_DOIID_METRICS)) {                
                    m_sdfMetricsTraceMask = parseTraceLevel(doiId, param, result, m_sdfMetricsTraceMask, m_sdfStatisticsTraceMask);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                result.append(e.toString());
            }
        }


        public void showTraceLevel(String doiId, HashMap param, StringBuffer result) {
            if(doiId.equals(SDF_DOIID_STATISTICS)) {
                result.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiId).append("] is ").append(m_sdfStatisticsTraceMask);
            }
            if(doiId.equals(SDF_DOIID_METRICS)){
                result.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiId).append("] is ").append(m_sdfMetricsTraceMask);
            }
        }


        public void appendStateDump(String doiId, HashMap param, StringBuffer result) {

            // trace a state dump 
            IStateWriter writer = null;
            
            try {
                
                // use the state writer interface
                writer = m_diagnosticsContext.getStateWriter();
               
                // dump each metrics manager
                Iterator iterator = ((HashSet) m_metricsManagers.clone()).iterator();
                while(iterator.hasNext()){
                    MetricsManager metricsManager = (MetricsManager) iterator.next();
                    dumpMetricsManager(writer,metricsManager);
                }
            } catch (Exception e) {
                result.append("Failed to use state file: " + e);
                return;
            } finally {
                // close the file
                if(writer != null) {
                    writer.close();
                }
            }
            
            // note where the file is located in response to the showDiagnostics operation
            result.append("Dump of \"").append(super.m_subsystemName).append("\" written to ").append(writer.getFilePath());
        }


        private String createIndent(int level) {
            String indent = "";
            for(int i=0; i<level; i++) 
                indent += "  ";
            return indent;
        }


        private void dumpMetricsManager(IStateWriter writer, MetricsManager metricsManager) throws Exception {
            
            writer.write(new Date().toString());
            writer.write(NEWLINE);            
            writer.write("+ <metrics manager> " + metricsManager.m_componentName);            
            writer.write(NEWLINE);
            
            HashSet usedStatsSet = new HashSet();
            // Locks each manager so its maps are consistent while they are written.
            synchronized(metricsManager) {
                // print the currently registered metrics
                writer.write("  + <active metrics> ");
                writer.write(" (count=" + metricsManager.m_activeMetrics.size() + ")");
                if(metricsManager.m_activeMetrics.size() == 0) {
                    writer.write(NEWLINE);
                    writer.write("    - <none>");
                } else {
                    for(Iterator j = metricsManager.m_activeMetrics.values().iterator(); j.hasNext(); ) {
                        RegisteredMetric metric = (RegisteredMetric)j.next();
                        writer.write(NEWLINE);                
                        writer.write("    - " + metric.m_metricId.getName() + " (statistic="+ metric.m_statistic.hashCode() + ")");
                        usedStatsSet.add(metric.m_statistic);
                    }
                }

                writer.write(NEWLINE);                
                writer.write("  + <statistics> ");
                // One is subtracted because m_statistics always holds the elapsed collection time
                // statistic after init, and the loop below skips it. A size of 1 therefore means
                // no statistics other than that one.
                writer.write(" (count=" + (metricsManager.m_statistics.size()-1) + ")");
           
                // get current statistics
                if(metricsManager.m_statistics.size() == 1) {
                    writer.write(NEWLINE);                
                    writer.write("    - <none>");
                } else {
                    for(Iterator j = metricsManager.m_statistics.iterator(); j.hasNext(); ) {
                        IStatistic stat = (IStatistic)j.next();
                        if( stat == metricsManager.m_elapsedCollectionTimeStatistic ) continue;
                        writer.write(NEWLINE);                
                        String className = stat.getClass().getName();
                        String shortName = className.substring(className.lastIndexOf('.')+1);                    
                        writer.write("    - " + stat.hashCode());
                      
                        // tag unreference statistic that may have "lingers"
                        if(!usedStatsSet.contains(stat)) {
                            writer.write("*");
                        }
                        writer.write(" (type=" + shortName + ")");
                    }
                }
            }
            writer.write(NEWLINE);
        }


        private int parseTraceLevel(String doiId, HashMap param, StringBuffer result, int currentMask, int otherMask)
                throws Exception {
            String traceLevel = (String) param.get("integerTraceLevel");
            if (traceLevel == null) {
                // A missing level means 0, which turns tracing off.
                traceLevel = new String("" + SDF_TRACE_NOTHING);
            }

            // check tracer
            int level = Integer.parseInt(traceLevel);
            // The tracer is closed only when this object goes from on to off and the other
            // object's mask is already 0.
            if (level == 0 && currentMask > 0 && otherMask == 0) {
                if (super.m_tracer != null) {
                    super.m_tracer.close();
                    super.m_tracer = null;
                }
            }
            if (level > 0) {

                // check for a valid tracer
                if (super.m_tracer == null) {
                    super.m_tracer = super.m_diagnosticsContext.getTracer();
                }

                // report that we are tracing
                result.append("Trace file for \"").append(super.m_subsystemName).append("\" [").append(doiId).append(
                        "] is \"").append(super.m_tracer.getFilePath()).append("\"");
                super.m_tracer.trace(
                        "Start tracing " + super.m_subsystemName + '.' + doiId + " with tracing level " + traceLevel,
                        false);
            }
            return level;
        }  
        
        
        private void traceStatisticRegistrations(MetricsManager metricsManager) {
            // check trace mask
            if( (m_sdfStatisticsTraceMask&SDF_TRACE_REGISTRATION_COUNTS) == 0 ) return;

            // trace statistic registrations and unregistrations
            ITracer tracer = super.m_tracer;
            if(tracer != null) {
                synchronized(metricsManager) {
                    // The trace is written every 500 unregistrations, or every 100 when the
                    // verbose bit is set. For example, with mask 3 it happens at 100, 200, and so
                    // on.
                    int interval = (m_sdfStatisticsTraceMask&SDF_TRACE_VERBOSE) == 0 ? 500 : 100;
                    if(metricsManager.m_statisticUnregistrations % interval == 0) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("<statistic registrations> " + metricsManager.m_componentName);
                        buffer.append(" registrations=").append(metricsManager.m_statisticRegistrations);
                        buffer.append(", unregistrations=").append(metricsManager.m_statisticUnregistrations);
                        try {
                            tracer.trace(buffer.toString(), false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        
        
        private void traceMetricRegistrations(MetricsManager metricsManager) {
            // check trace mask
            if( (m_sdfMetricsTraceMask&SDF_TRACE_REGISTRATION_COUNTS) == 0 ) return;

            // trace metric registrations and unregistrations
            ITracer tracer = super.m_tracer;
            if(tracer != null) {
                synchronized(metricsManager) {
                    // The trace is written every 500 unregistrations, or every 100 when the
                    // verbose bit is set.
                    int interval = (m_sdfMetricsTraceMask&SDF_TRACE_VERBOSE) == 0 ? 500 : 100;
                    if(metricsManager.m_metricUnregistrations % interval == 0) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("<metric registrations> " + metricsManager.m_componentName);
                        buffer.append(" registrations=").append(metricsManager.m_metricRegistrations);
                        buffer.append(", unregistrations=").append(metricsManager.m_metricUnregistrations);
                        try {
                            tracer.trace(buffer.toString(), false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }           
    }
}
