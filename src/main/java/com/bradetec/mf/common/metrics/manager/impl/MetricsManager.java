/*
 * Keeps the metric registry of one component: statistics are registered under identities resolved
 * against a fixed table of metric infos, a daemon timer refreshes every registered statistic at
 * the refresh interval, and default analyzers turn a statistic into a value and timestamp on
 * request. Enabled metric patterns and enabled alerts are held apart from registrations; alerts
 * are expanded into per-instance alerts, kept in an active or idle set, and checked after each
 * refresh to send notifications through the component context. init must run before anything
 * starts the timer, and cleanup stops it and makes registering and enabling no-ops. A static
 * diagnostics provider dumps and traces all tracked instances.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the IMetricsManager and IMetricsRegistrar interfaces.
 * It manages metric values and their alerts. It may be accessed through
 * these interfaces or through this class directly
 *
 */
public class MetricsManager implements IMetricsManager, IMetricsRegistrar {
    
    ////////////////////////////////////////////////////////////////////////////
    // SDFTrace fields
    ////////////////////////////////////////////////////////////////////////////
	
    private static final int SDF_TRACE_NOTHING = 0;
    
    /**
     * verbose tracing (more frequent registration count traces)
     */
    private static final int SDF_TRACE_VERBOSE = 0x01;

    /** 
     * trace registration counts every 500 unregistrations
     * (every 100 with the verbose bit set)
     */
    private static final int SDF_TRACE_REGISTRATION_COUNTS = 0x02;

    /**
	 * Component-level diagnosticsManager id for statistics (update) dumps.
	 */
    private static final String SDF_DOIID_STATISTICS = "Statistics";
    /**
	 * Component-level diagnosticsManager id for metrics dumps.
	 */
    private static final String SDF_DOIID_METRICS = "Metrics";

    
    // static tracemasks - trace levels for Statistics and Metrics
    public static int m_sdfStatisticsTraceMask = SDF_TRACE_NOTHING; // 0
    /**
     * Both masks are static, so they are shared by every instance in the class loader, and they
     * are changed only through the diagnostics provider; traceMetricRegistrations reads this one,
     * traceStatisticRegistrations the statistics mask.
     */
    public static int m_sdfMetricsTraceMask = SDF_TRACE_NOTHING; // 0
    
    // initialize to -1, so the internal TimeKeeper statistic is not counted
    private long m_statisticRegistrations = -1;
    /**
     * These counters are never reset and are read only by the diagnostics traces, where the
     * unregistration counts drive the every-500 or every-100 test.
     */
    private long m_statisticUnregistrations = 0;
    private long m_metricRegistrations = 0;
    private long m_metricUnregistrations = 0;
    
    /**
     * Holds every instance built with trackInstance true until its cleanup runs; appendStateDump
     * walks a clone of this set.
     */
    private static HashSet m_metricsManagers = new HashSet(); // current MetricsManager instances
    private static IDiagnosticsManager m_diagnosticsManager; // Component-level diagnosticsManager
    /**
     * The one provider shared by all instances; the unregistration paths call its trace hooks,
     * which return at once unless the matching mask has bit 0x02 set and a tracer is open.
     */
    private static MetricsManagerDiagnostics m_metricsManagerDiagnostics; // trace hooks
    
    ////////////////////////////////////////////////////////////////////////////
    // DEBUG fields
    ////////////////////////////////////////////////////////////////////////////
    
    private static boolean DEBUG_CONFIG = false; //Configuration settings
    /**
     * These switches only add System.out output; none of them changes the state the manager keeps.
     */
    private static boolean DEBUG_METRICS = false; //Metric registration details
    private static boolean DEBUG_STATS = false; //Statistic refreshing details
    private static boolean DEBUG_ALERTS = false; //Alert activation details
    private static boolean DEBUG_AGENT = false; // include the Agent in statistic debug output
    
    ////////////////////////////////////////////////////////////////////////////
    // IMetricsManager fields
    ////////////////////////////////////////////////////////////////////////////

    private static String METRICID_NONNULL = "Metric identity cannot be null";
    private static String STATISTIC_NONNULL = "Statistic cannot be null";

    /**
     * Set once by init; sendAlertNotification creates and sends notifications through it and
     * throws IllegalStateException while it is still null.
     */
    private IComponentContext m_mfContext;
    private String m_componentName = "";
    private boolean m_isAgent; //for DEBUG_AGENT
    /**
     * Once true it stays true: registrations, enabling, resets and refresher runs then return
     * early or return empty results.
     */
    private boolean m_isClosing = false; //set to true when cleanup(); called

    //key = IMetricIdentity, value = IMetricInfo
    protected HashMap m_metricInfos = new HashMap();
    
    //key = IMetricIdentity, value = RegisteredMetric
    protected HashMap m_activeMetrics = new HashMap();
    
    //list of IStatistic
    protected HashSet m_statistics = new HashSet();
    
    //list of IMetricIdentity enabled for collection
    protected HashSet m_enabledMetricsPatterns = new HashSet();
    
    //key = IMetricIdentity, value = set of IAlert
    protected HashMap m_enabledAlerts = new HashMap();
    
    //list of {IAlerts} of the currently enabled instances at the current time
    protected HashSet m_activeAlerts = new HashSet();

    //list of child {IAlerts} moved out of m_activeAlerts
    protected HashSet m_idleAlerts = new HashSet();
    
    // Provides unique hash value for the next metric that is registered.
    protected long m_currentMetricId = 0;
    
    // Holds Alert Notification attributes
    private Map m_alertNotificationAttributes = null;
    /**
     * Both values come from registerAlertNotificationProperties; the attribute map is kept as the
     * caller passed it, so later changes by the caller show up in later notifications.
     */
    private short m_alertNotificationCategory = 0;
    
    //The most recent collection time during refresh or reset.
    //Used as the currency time stamp for the MetricsData instances.
    protected long m_currencyTimestamp;
    
    /**
     * The statistic which keeps track of the time spent collecting
     * and evaluating values during each refresh.
     */
    protected HistoricalStatistic m_elapsedCollectionTimeStatistic;

    //Used to calculate the value for the time spent collecting and
    //evaluating values during each refresh
    protected IMetricAnalyzer m_elapsedCollectionTimeAnalyzer;

    //Timer used to execute refresh collection at specified intervals.
    protected Timer m_intervalTimer;

    //The allowable range for the timer refresh interval
    protected static final long MIN_REFRESH_INTERVAL = 5 * 1000; //5 seconds
    /**
     * Both bounds are inclusive: checkValidRefreshInterval rejects only values strictly outside 5
     * 000 to 900 000 ms.
     */
    protected static final long MAX_REFRESH_INTERVAL = 15 * 60 * 1000; //15 minutes

    //The allowable range for the timer collection interval for history
    protected static final long MIN_COLLECTION_INTERVAL = 60 * 1000; //1 minute
    /**
     * Inclusive range of 60 000 to 86 400 000 ms, enforced by checkValidCollectionInterval.
     */
    protected static final long MAX_COLLECTION_INTERVAL = 24 * 60 * 60 * 1000; //1 day

    //Limit of the collection interval to refresh interval ratio
    protected static final int MAX_HISTORY_VALUES = 250;

    /**
     * Defaults used until a setter changes them; every change passes
     * validateRefreshAndCollectionInterval first and then restarts the timer.
     */
    protected long m_refreshInterval = 20 * 1000; //refresh at 20 seconds
    protected long m_collectionInterval = 10 * 60 * 1000; //history back 10 minutes

    /**
     * Passed to Alert.check for every active alert at each refresh; changed through
     * setRepeatMetricAlerts and takes effect at the next refresh.
     */
    protected boolean m_repeatAlerts = false;

    /**
     * Field initializers run in declaration order, so this uses the two defaults above: 600 000 /
     * 20 000 = 30. Every interval setter recomputes it, and startRefreshing and registerStatistic
     * pass it to historical statistics as their capacity.
     */
    protected int m_numHistoricalValues =
        (int)(m_collectionInterval / m_refreshInterval); //How many historic values can we store
                                                         //in any IHistoricalStatistics during the
                                                         //collection interval?

    protected static final IMetricInfo[] EMPTY_INFO_ARRAY = new IMetricInfo[0];
    /**
     * Shared empty arrays handed to toArray so each returned array has the right element type.
     */
    protected static final IMetric[] EMPTY_METRIC_ARRAY = new IMetric[0];
    protected static final IAlert[] EMPTY_ALERT_ARRAY = new IAlert[0];
    
    //one default analyzer per value type 0..13
    protected IMetricAnalyzer[] m_defaultAnalyzers = new IMetricAnalyzer[14];
    
    //Static initializer to create the MetricsManagerDiagnostics for this MetricsManager.
    static {	
    	// Runs once per class load, so every instance shares one diagnostics provider, and it is
    	// registered before any instance exists.
    	m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
    	m_metricsManagerDiagnostics = new MetricsManagerDiagnostics();
    	m_metricsManagerDiagnostics.register();
    }

    /**
     * Create a new instance using the complete set of known metric infos.  This
     * immutable list is used to validate metric identities during requests from
     * the IMetricsManager and returned by getMetricsInfo.
     * @param metricInfos an array of all metric infos for the agent or
     * component using this manager.
     */
    public MetricsManager(IMetricInfo[] metricInfos) {        
        // Tracks the instance for diagnostics dumps by default.
        this(metricInfos, true);
    }
    
    /**
     * Convenience constructor to turn on/off tracking metrics manager instances
     * 
     * @param metricInfos an array of all metric infos for the agent or
     * component using this manager.
     * @param trackInstance turn on/off tracking this metrics manager instance
     * (used by the diagnostics subsystem, default true)
     */
    public MetricsManager(IMetricInfo[] metricInfos, boolean trackInstance) {
        // A null array throws NullPointerException here, and an identity listed twice keeps the
        // later info because put overwrites the first.
        for (int i=0; i<metricInfos.length; i++){
            if (DEBUG_CONFIG) System.out.println("MetricsManager " + metricInfos[i]);
            m_metricInfos.put(metricInfos[i].getMetricIdentity(), metricInfos[i]);
            // Non-dynamic metrics are enabled from the start while dynamic ones wait for
            // enableMetrics; internalDisableMetrics never removes a non-dynamic identity, so these
            // stay enabled.
            if (!metricInfos[i].isDynamic())
                m_enabledMetricsPatterns.add(metricInfos[i].getMetricIdentity());
        }
        // Only tracked instances appear in state dumps; cleanup removes the entry again.
        if (trackInstance)
            m_metricsManagers.add(this); // for SDFTrace
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#init(IComponentContext)
     */
    public synchronized void init(IComponentContext mfContext) {
    	// A second call is rejected, so the TimeKeeper statistic is created and registered at most
    	// once.
    	if (m_mfContext != null)
    		throw new IllegalStateException("Context already set");

    	m_mfContext = mfContext;
    	
        m_componentName = m_mfContext.getComponentName().getComponentName();
        // Only decides which debug output is printed when DEBUG_AGENT is off.
        m_isAgent = m_componentName.equals("AGENT");
        
        // Value type 2 maps to the Total analyzer in getMetricAnalyzer; getElapsedCollectionTime
        // applies it to the TimeKeeper values.
        m_elapsedCollectionTimeAnalyzer = this.getMetricAnalyzer
            ((short) 2);
        // The TimeKeeper statistic stores the current time in milliseconds whenever refresh or
        // resetMetrics drives its provider, and startRefreshing feeds it one more value just
        // before scheduling.
        m_elapsedCollectionTimeStatistic = new HistoricalSampledStatistic
            ((short) 0,
             true,
             false,
             new IStatisticProvider []{ new IStatisticProvider() { 
                 public void updateStatistic(ISampledStatistic stat) {
                     stat.updateValue(System.currentTimeMillis());
                 }
                 public void resetStatistic(ISampledStatistic stat) {
                     stat.updateValue(System.currentTimeMillis());
                 }}});
        m_elapsedCollectionTimeStatistic.m_name = "TimeKeeper"; // for Tracer
        // Registering it moves m_statisticRegistrations from -1 to 0, so traced counts leave it
        // out. It has to exist before registerMetric, resetMetrics or an interval setter runs,
        // since startRefreshing writes to it.
        this.registerStatistic(m_elapsedCollectionTimeStatistic);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#cleanup()
     */
    public synchronized void cleanup() {
        m_metricsManagers.remove(this); // for SDFTrace
        // Set before the timer is cancelled, so a refresher task already waiting for the manager
        // lock finds it true and returns without refreshing.
        m_isClosing = true; //this will block new registrations and new reference gets
        this.intervalTimerCancel();
        m_activeMetrics.clear();
        m_statistics.clear();
        m_enabledMetricsPatterns.clear();
        m_enabledAlerts.clear();
        m_activeAlerts.clear();
        // This is the map passed to registerAlertNotificationProperties, so clearing it here also
        // empties the caller's map.
        if (m_alertNotificationAttributes != null) {
            m_alertNotificationAttributes.clear();
        }
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#registerAlertNotificationProperties(short, java.util.Map)
     */
    public void registerAlertNotificationProperties(short category, Map attributes) {
        // No lock is taken; sendAlertNotification reads both values during refresh.
        m_alertNotificationCategory = category;
        m_alertNotificationAttributes = attributes;
    }

    public int getStatisticCount() {
        // Counts the internal TimeKeeper statistic as well once init has run.
        return m_statistics.size();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getMetricsInfo()
     */
    public IMetricInfo[] getMetricsInfo() {
        // Infos flagged hidden are left out; getAllMetricsInfo includes them. No lock is taken,
        // and m_metricInfos is written only by the constructor in this class.
        return this.internalGetMetricsInfo(false);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[], java.lang.Boolean)
     */
    public synchronized IMetricsData getMetricsData(IMetricIdentity[] ids,
                                                    Boolean getTriggeredAlerts)
    {
        // getTriggeredAlerts is unboxed in internalGetMetricsData, so it must not be null.
        return this.internalGetMetricsData(ids, getTriggeredAlerts);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
     */
    public synchronized IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids) {
        // Hidden metrics are skipped; getAllActiveMetrics includes them.
        return this.internalGetActiveMetrics(ids, false);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#resetMetrics()
     */
    public synchronized void resetMetrics() {
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
            System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.resetMetrics");
        
        // After cleanup nothing is reset. Otherwise each statistic is reset before its providers
        // re-seed it, so a provider's reset value is not wiped by statistic.reset.
        if (m_isClosing) return;
        
        Iterator iterator = m_statistics.iterator();
        while (iterator.hasNext()) {
            IStatistic statistic = (IStatistic) iterator.next();
            statistic.reset();
            if (statistic instanceof ISampledStatistic) {
                IStatisticProvider[] providers =
                    ((ISampledStatistic)statistic).getStatisticProviders();
                for (int i=0;i<providers.length;i++)
                    providers[i].resetStatistic((ISampledStatistic)statistic);
            }
        }
        
        // Restarting resizes the historical statistics and runs the first refresh at once instead
        // of waiting for the old schedule.
        this.startRefreshing();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
     */
    public synchronized IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids) {
        // Hidden enabled patterns are left out; getAllEnabledMetrics includes them.
        return this.internalGetEnabledMetrics(ids, false);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#isInstanceEnabled(com.bradetec.mf.common.metrics.IMetricIdentity)
     */
    public synchronized boolean isInstanceEnabled(IMetricIdentity id) {
        if (id == null)
            throw new IllegalArgumentException(METRICID_NONNULL);
        
        // Patterns are copied to an array before matching and a null entry is skipped; with no
        // enabled patterns the result is false.
        IMetricIdentity[] idPatterns =
            (IMetricIdentity[])m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        for (int i=0;i<idPatterns.length;i++) {
            if ((idPatterns[i] != null) && id.isInstanceOf(idPatterns[i])) {
                return true;
            }
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getEnabledAlerts(com.bradetec.mf.common.metrics.IMetricIdentity[])
     */
    public synchronized IAlert[] getEnabledAlerts(IMetricIdentity[] ids) {
        // Each key of m_enabledAlerts is tested with isInstanceOf against every requested id, and
        // null ids selects every key. A key matching several ids is still added once, since check
        // only records that one matched.
        ArrayList retAlerts = new ArrayList();
        Iterator it = m_enabledAlerts.keySet().iterator();
        while(it.hasNext()) {
            IMetricIdentity id = (IMetricIdentity)it.next();
            boolean check = false;
            if (ids == null) {
                check = true;
            }
            else {
                for(int i=0;i<ids.length;i++) {
                    if (id.isInstanceOf(ids[i]))
                        check = true;
                }
            }
            if (check) {
                Set alerts = (Set)m_enabledAlerts.get(id);
                if (alerts != null) {
                    Iterator it1 = alerts.iterator();
                    while(it1.hasNext())
                        retAlerts.add(it1.next());
                }
            }
        }
        // Debug listing only, taken under the m_activeAlerts monitor that the activation,
        // deactivation and refresh code also use.
        if (DEBUG_ALERTS) {
            System.out.println("[" + m_componentName + "] Active Alerts:");
            synchronized(m_activeAlerts) {
                Iterator it1 = m_activeAlerts.iterator();
                while(it1.hasNext())
                    System.out.println((IAlert)it1.next());
            }
        }
            
        return (IAlert[])retAlerts.toArray(EMPTY_ALERT_ARRAY);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getActiveAlerts()
     */
    public IAlert[] getActiveAlerts() {
        // Not synchronized on the manager: the copy is taken under the m_activeAlerts monitor
        // only, so the returned array is a snapshot that later activations do not change.
        ArrayList retAlerts = new ArrayList();
        synchronized(m_activeAlerts) {
            Iterator it = m_activeAlerts.iterator();
            while(it.hasNext())
                retAlerts.add(it.next());
        }
        return (IAlert[])retAlerts.toArray(EMPTY_ALERT_ARRAY);
    }


    /**
     * Records alert among those enabled for its identity and activates it; the identity must
     * resolve to a metric info, which every caller checks first. For an instance-metric identity,
     * one alert per matching active instance, with the same direction and threshold, is activated
     * instead of the alert itself.
     */
    private void enableAlert(IAlert alert) {
        IMetricIdentity id = alert.getMetricIdentity();
        IMetricInfo info = getMetricInfo(id);
        
        Set alerts = (Set)m_enabledAlerts.get(id);
        // The set for an identity is created on first use, and disableAlert removes it once it is
        // empty.
        if (alerts == null) {
            alerts = new HashSet();
            m_enabledAlerts.put(id, alerts);
            if (DEBUG_ALERTS)
                System.out.println("[" + m_componentName + "] Enabling alert " + id);
        }
        
        // matchAlert compares with equals, so an alert already enabled is neither added again nor
        // reactivated.
        if (matchAlert(alerts, alert) == null) {
            alerts.add(alert);
            if (info.isInstanceMetric()) {
                IMetricIdentity[] instances = getActiveInstanceMetrics(new IMetricIdentity[] {id});
                for (int c=0;c<instances.length;c++) {
                    IAlert childAlert = MetricsFactory.createAlert(instances[c],
                                                                   alert.isHighThreshold(),
                                                                   alert.getThresholdValue());
                    activateAlertAndPrintDebugMessage(childAlert);
                }
            }
            else {
                activateAlertAndPrintDebugMessage(alert);
            }
        }
    }
    
    /**
     * Activation comes first and is a no-op for an alert already active, so the debug line is
     * printed either way.
     */
    private void activateAlertAndPrintDebugMessage(IAlert childAlert) {
        activateAlert(childAlert);

        if (DEBUG_ALERTS)
        	System.out.println("[" + m_componentName + "] Activating alert " + childAlert);
    }

    /**
     * Expands a pattern alert into one alert per active, non-hidden metric that is an instance of
     * its identity, with the same direction and threshold. The LinkedHashSet drops alerts that
     * compare equal while keeping discovery order; an empty array means no matching metric is
     * active yet.
     */
    private IAlert[] getAlertsForInstancePattern(IAlert alert) {
        Set alertsToProcess = new LinkedHashSet();
        IMetricIdentity[] activeMetrics = internalGetActiveMetrics(new IMetricIdentity[] {alert.getMetricIdentity()}, false);
        for (int i=0;i<activeMetrics.length;i++) {
            alertsToProcess.add(MetricsFactory.createAlert(activeMetrics[i],
                                                           alert.isHighThreshold(),
                                                           alert.getThresholdValue()));
        }
        return (IAlert [])alertsToProcess.toArray(EMPTY_ALERT_ARRAY);
    }

    /**
     * Collects the active alerts that Alert.isInstanceOf matches against the pattern alert. It
     * works on the snapshot from getActiveAlerts, so callers can change the live set while walking
     * the result.
     */
    private IAlert[] getActiveAlertsForInstancePattern(IAlert alert) {
        Set alertsToProcess = new LinkedHashSet();
        IAlert[] activeAlerts = getActiveAlerts();
        for (int i=0;i<activeAlerts.length;i++) {
            if (((Alert)activeAlerts[i]).isInstanceOf(alert))
                alertsToProcess.add(activeAlerts[i]);
        }
        return (IAlert [])alertsToProcess.toArray(EMPTY_ALERT_ARRAY);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#enableAlerts(com.bradetec.mf.common.metrics.IAlert[])
     */
    public synchronized IAlert[] enableAlerts(IAlert[] enableAlerts) {
        if (enableAlerts == null)
            throw new IllegalArgumentException("List of alerts cannot be null");
        
        // After cleanup nothing is enabled and an empty array is returned.
        if (m_isClosing) return EMPTY_ALERT_ARRAY;
        
        ArrayList retEnabled = new ArrayList();
        for (int i=0;i<enableAlerts.length;i++) {
            IMetricIdentity id = enableAlerts[i].getMetricIdentity();
            // An identity that resolves to no metric info is skipped silently and left out of the
            // result.
            if (getMetricNodeId(id) == null)
                //the metric is not registered or configured
                continue;
            
            IMetricInfo info = getMetricInfo(id);
            
            // The alert direction must be supported by the metric info; an unsupported high or low
            // alert is dropped without error.
            if (enableAlerts[i].isHighThreshold() && !info.supportsHighThresholdAlerts())
                continue;
            else if (!enableAlerts[i].isHighThreshold() && !info.supportsLowThresholdAlerts())
                continue;
            
            // A pattern is enabled only through the alerts created for its currently active
            // instances; the pattern alert itself is not stored, so an instance registered later
            // gets no alert from it.
            if (isInstancePattern(id)) {
                IAlert[] alertsToProcess = getAlertsForInstancePattern(enableAlerts[i]);
                for (int j=0;j<alertsToProcess.length;j++) {
                    enableAlert(alertsToProcess[j]);
                }
                
                //if the instance alerts were created, we can consider the pattern enabled
                if (alertsToProcess.length > 0) {
                    retEnabled.add(enableAlerts[i]);
                }
            }
            else {
                // A concrete or parent identity is reported as enabled even when the same alert
                // was already enabled.
                enableAlert(enableAlerts[i]);
                retEnabled.add(enableAlerts[i]);
            }
        }
        return (IAlert[])retEnabled.toArray(EMPTY_ALERT_ARRAY);
    }

    /**
     * Adds alert to the active set unless an equal alert is already there. An alert without a
     * parent first moves the child alerts of the same metric identity to m_idleAlerts, and refresh
     * only checks alerts in the active set.
     */
    private void activateAlert(IAlert alert) {
        synchronized(m_activeAlerts) {
            if (matchAlert(m_activeAlerts, alert) == null) {
            	if (DEBUG_ALERTS)
            		System.out.println("[" + m_componentName + "] Activating " + alert);

                if (alert.getParent() == null) {
                    //Move child alerts with the same metric identity from m_activeAlerts to m_idleAlerts
                    Iterator alertIterator = m_activeAlerts.iterator();
                    populateActiveAlerts(alertIterator, alert, m_idleAlerts);
                }
                m_activeAlerts.add(alert);
            }
        }
    }
    
    /**
     * Removes every active alert that Alert.isInstanceOf matches against alert, which for a
     * pattern can be several. For an alert without a parent, the children parked in m_idleAlerts
     * for the same identity are moved back, reversing what activateAlert did.
     */
    private void deactivateAlert(IAlert alert) {
        synchronized(m_activeAlerts) {
            Iterator it = m_activeAlerts.iterator();
            while(it.hasNext()) {
                IAlert match = (IAlert)it.next();
                if (((Alert)match).isInstanceOf(alert)) {
                	if (DEBUG_ALERTS)
                		System.out.println("[" + m_componentName + "] deactivating " + match);

                	it.remove();
                }
            }
            if (alert.getParent() == null) {
                //Move child alerts with the same metric identity from m_idleAlerts back to m_activeAlerts
                Iterator iterator = m_idleAlerts.iterator();
                populateActiveAlerts(iterator, alert, m_activeAlerts);
            }
        }
    }
    
    /**
     * Moves each alert from the iterated set into the given set when it has a parent and the same
     * metric identity as alert; the parameter named m_activeAlerts is the destination and may be
     * the idle set. Removal goes through the iterator, so it must come from the source set.
     */
    private void populateActiveAlerts(Iterator iterator, IAlert alert, HashSet m_activeAlerts) {
        while (iterator.hasNext()) {
            IAlert match = (IAlert)iterator.next();
            //Does the match have the same MetricIdentity as the alert?
        	if (match.sameMetricIdentity(alert.getMetricIdentity())) {
        		if (match.getParent() != null) {
        		    m_activeAlerts.add(match);
                    iterator.remove();
        		}
        	}
        }
    }

    /**
     * Finds the enabled alert equal to alert under its exact identity, removes that stored
     * instance and deactivates it. When nothing matches, the only effect is that an empty set for
     * the identity is dropped from m_enabledAlerts.
     */
    private void disableAlert(IAlert alert) {
        IMetricIdentity id = alert.getMetricIdentity();
        Set alerts = (Set)m_enabledAlerts.get(id);
        if (alerts != null) {
            IAlert match = matchAlert(alerts, alert);
            if (match != null) {
            	if (DEBUG_ALERTS)
            		System.out.println("[" + m_componentName + "] Disabling alert " + match);

            	alerts.remove(match);
                deactivateAlert(match);
            }

            if (alerts.isEmpty())
                m_enabledAlerts.remove(id);
        }
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#disableAlerts(com.bradetec.mf.common.metrics.IAlert[])
     */
    public synchronized IAlert[] disableAlerts(IAlert[] disableAlerts) {
        if (disableAlerts == null)
            throw new IllegalArgumentException("List of alerts cannot be null");

        ArrayList retDisabled = new ArrayList();
        for (int i=0;i<disableAlerts.length;i++) {
            IMetricIdentity id = disableAlerts[i].getMetricIdentity();
            // Alerts whose identity resolves to no metric info are skipped and not returned;
            // unlike enableAlerts, this also runs after cleanup.
            if (this.getMetricNodeId(id) != null) {
                if (this.isInstancePattern(id)) {
                    // For a pattern, only the currently active alerts it matches are disabled, and
                    // the pattern is reported only if at least one was found.
                    IAlert[] alertsToProcess = this.getActiveAlertsForInstancePattern(disableAlerts[i]);
                    for (int j=0;j<alertsToProcess.length;j++) {
                        disableAlert(alertsToProcess[j]);
                    }
                    if (alertsToProcess.length > 0) {
                        retDisabled.add(disableAlerts[i]);
                    }
                }
                else {
                    // A non-pattern alert is reported as disabled even when it was not enabled.
                    disableAlert(disableAlerts[i]);
                    retDisabled.add(disableAlerts[i]);
                }
            }
        }
        return (IAlert[])retDisabled.toArray(EMPTY_ALERT_ARRAY);
    }

    /**
     * Disables the enabled metrics not in metricIds, then enables metricIds.
     * Returns {disabled, newly enabled}.
     */
    public synchronized IMetricIdentity[][] replaceEnabledMetrics(IMetricIdentity[] metricIds) {
        IMetricIdentity[][] result = new IMetricIdentity[2][];
        
        // first disable
        IMetricIdentity[] enabledMetricIds = getEnabledMetrics(null);
        // getEnabledMetrics skips hidden patterns, so hidden enabled metrics are never disabled
        // here.
        if (enabledMetricIds.length > 0) {
            ArrayList disableMetricIdList = new ArrayList();

            for (int i=0;i<enabledMetricIds.length;i++) {
                boolean disable = true;
                // A null metricIds disables every listed pattern; matching uses equals, so a
                // pattern is kept only when the same identity is passed again.
                for (int j=0;(metricIds != null) && (j<metricIds.length);j++) {
                    if (enabledMetricIds[i].equals(metricIds[j])) {
                        disable = false;
                        break;
                    }
                }
                if (disable) {
                    disableMetricIdList.add(enabledMetricIds[i]);
                }
            }
            
            // disableMetrics leaves non-dynamic metrics enabled, so result[0] can be shorter than
            // the list built here.
            result[0] = disableMetrics((IMetricIdentity[])disableMetricIdList.toArray(new IMetricIdentity[disableMetricIdList.size()]));
        }
        else {
            result[0] = IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        }
        
        // then enable
        result[1] = (metricIds == null) ? IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY : enableMetrics(metricIds);
        
        // result[1] holds only the defined identities newly enabled by enableMetrics, not those
        // already enabled.
        return result;
    }
    
    /**
     * Disables the enabled alerts not in alerts, then enables alerts.
     */
    public synchronized IAlert[] replaceEnabledAlerts(IAlert[] alerts) {
        // Same two steps as replaceEnabledMetrics but for alerts: every enabled alert not equal to
        // one in alerts is disabled first, and the result of that disabling is discarded.
        IAlert[] enabledAlerts = getEnabledAlerts(null);
        if (enabledAlerts.length > 0) {
            ArrayList disableAlertList = new ArrayList();

            for (int i=0;i<enabledAlerts.length;i++) {
                boolean disable = true;
                
                for (int j=0;(alerts != null) && (j<alerts.length);j++) {
                    if (enabledAlerts[i].equals(alerts[j])) {
                        disable = false;
                        break;
                    }
                }
                
                if (disable) {
                    disableAlertList.add(enabledAlerts[i]);
                }
            }
            
            disableAlerts((IAlert[])disableAlertList.toArray(new IAlert[disableAlertList.size()]));
        }
        
        // Only the result of enabling is returned; a null alerts disables everything and returns
        // an empty array.
        return ((alerts == null) ? EMPTY_ALERT_ARRAY : enableAlerts(alerts));
    }
    
    /**
     * The All variants include hidden metric infos and otherwise behave like their counterparts
     * without All.
     */
    public synchronized IMetricIdentity[] enableAllMetrics(IMetricIdentity[] ids) {
        return internalEnableMetrics(ids, true);
    }
    
    public synchronized IMetricIdentity[] disableAllMetrics(IMetricIdentity[] ids) {
        return internalDisableMetrics(ids);
    }

    public IMetricInfo[] getAllMetricsInfo() {
        return internalGetMetricsInfo(true);
    }

    public synchronized IMetricIdentity[] getAllEnabledMetrics(IMetricIdentity[] ids) {
        return internalGetEnabledMetrics(ids, true);
    }
    
    public synchronized IMetricIdentity[] getAllActiveMetrics(IMetricIdentity[] ids) {
        return internalGetActiveMetrics(ids, true);
    }

    public synchronized IMetricsData getAllMetricsData(IMetricIdentity[] ids, Boolean returnTriggeredAlerts) {
        return internalGetMetricsData(ids, returnTriggeredAlerts);
    }
    
    /**
     * Evaluates every registered metric and attaches no triggered alerts.
     */
    public synchronized IMetricsData getAllMetricsData() {
        return internalGetMetricsData(m_activeMetrics.values());
    }

    /**
     * Returns the active identities that are instances of each requested id whose metric info is
     * an instance metric; other ids add nothing. Every id must resolve to a metric info, and an
     * active identity matching several ids appears once per match.
     */
    private IMetricIdentity[] getActiveInstanceMetrics(IMetricIdentity[] ids) {
        ArrayList ret = new ArrayList();
        for (int i=0;i<ids.length;i++) {
            IMetricInfo info = getMetricInfo(ids[i]);
            if( info.isInstanceMetric()) {
                Iterator it = m_activeMetrics.keySet().iterator();
                while(it.hasNext()) {
                    IMetricIdentity match = (IMetricIdentity)it.next();
                    if (match.isInstanceOf(ids[i]))
                        ret.add(match);
                }
            }
        }
        return (IMetricIdentity[])ret.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerMetric
     * (com.bradetec.mf.common.metrics.IMetricIdentity, com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public void registerMetric(IMetricIdentity id, IStatistic statistic) {
        if (id == null)
            throw new IllegalArgumentException(METRICID_NONNULL);
        if (statistic == null)
            throw new IllegalArgumentException(STATISTIC_NONNULL);
        
        // The identity must resolve to a metric info, itself or an instance-metric parent one
        // level up; otherwise the next line throws NullPointerException.
        IMetricInfo info = getMetricInfo(id);

        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id))
            throw new IllegalArgumentException("Cannot register an instance metric parent");

        // The default analyzer follows the info's value type; a type above 13 makes
        // getMetricAnalyzer throw IllegalArgumentException.
        IMetricAnalyzer analyzer = this.getMetricAnalyzer(info.getValueType());

        this.registerMetric(id, analyzer, statistic);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#
     * registerMetric(com.bradetec.mf.common.metrics.IMetricIdentity, 
     * com.bradetec.mf.common.metrics.manager.IMetricAnalyzer,
     * com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public synchronized void registerMetric(IMetricIdentity id,
                                            IMetricAnalyzer analyzer,
                                            IStatistic statistic) {
        if (DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println("[" + m_componentName + "] Registering metric "
                    + id + " for statistic = " + statistic
                    + " with analyzer = " + analyzer);
        }
        if (id == null)
            throw new IllegalArgumentException(METRICID_NONNULL);
        if (statistic == null)
            throw new IllegalArgumentException(STATISTIC_NONNULL);
        
        IMetricInfo info = getMetricInfo(id);

        // Instance metrics accept only child identities and non-instance metrics only their exact
        // defined identity; anything else is rejected here.
        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id))
            throw new IllegalArgumentException("Cannot register an instance metric parent");
        else if(!info.isInstanceMetric() && !info.getMetricIdentity().equals(id))
            throw new IllegalArgumentException("Cannot register a metric parent");
        
        if (m_isClosing) return;		//locking should prevent this

        // Registering again with the same statistic object is a no-op; with a different object the
        // old registration is unregistered first, so its statistic can be dropped and its alerts
        // deactivated before the new entry goes in.
        RegisteredMetric existingMetric = (RegisteredMetric)m_activeMetrics.get(id);
        if (existingMetric != null) {
            IStatistic existingStatistic = existingMetric.getStatistic();
            if (statistic == existingStatistic) {
                if (DEBUG_CONFIG || DEBUG_METRICS) {
                    System.out.println("[" + m_componentName + "] Metric "
                            + id + " already registered with statistic = "
                            + statistic + " - returning");
                }
                return;
            }
            else {
                if (DEBUG_CONFIG || DEBUG_METRICS) {
                    System.out.println("[" + m_componentName + "] Metric "
                            + id + " already registered, but with statistic = "
                            + existingStatistic + " - unregistering existing metric");
                }
                unregisterMetric(id, existingStatistic);
            }
        }
            
        // The statistic is added before the metric entry; one statistic shared by several metrics
        // is stored once.
        registerStatistic(statistic);

        
        // The counter is pre-incremented, so the first metric gets 1; this value is the hash later
        // stamped onto the identity by the metrics data and active-metric queries.
        m_activeMetrics.put(id, new RegisteredMetric(id, statistic, analyzer, ++m_currentMetricId));
        m_metricRegistrations++;
        
        //Check to see if this metric has any enabledAlerts
        Set alerts = (Set)m_enabledAlerts.get(id);
        // Alerts enabled on the exact identity are used first, and only when there are none are
        // those enabled on the defined parent identity used. Each enabled alert is passed as
        // parent to a new alert for this identity, which is then activated.
        if (alerts == null)
            alerts = (Set)m_enabledAlerts.get(this.getMetricNodeId(id));
        if (alerts != null) {
            Iterator it = alerts.iterator();
            while(it.hasNext()) {
                IAlert parent = (IAlert)it.next();
                //Create an instance alert for the parent
                IAlert alert = MetricsFactory.createAlertWithParent(id, parent);
                activateAlert(alert);
            }
        }

        // The first registration starts the timer; later ones leave the running schedule alone.
        if (m_intervalTimer == null && !m_isClosing)
            startRefreshing();
    }
    
    /**
     * Adds a statistic to the set that refresh and resetMetrics drive, counting it once. While the
     * timer runs, a historical statistic gets its capacity at once; before that, startRefreshing
     * sets it.
     */
    public synchronized void registerStatistic(IStatistic stat) {
        if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Registering statistic " + stat);

        if (stat == null)
            throw new IllegalArgumentException(STATISTIC_NONNULL);
        
        if (m_isClosing) return; //locking should prevent this

        if (!m_statistics.contains(stat)) {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Adding statistic " + stat);
            m_statistics.add(stat);
            m_statisticRegistrations++;
            if (stat instanceof IHistoricalStatistic) {
                if (m_intervalTimer != null)
                    ((IHistoricalStatistic)stat).setNumValues(m_numHistoricalValues);
            }
        }
        else {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " already registered");
        }
    }

    /**
     * Drops the statistic only when no active metric still holds the same object, so a statistic
     * shared by several metrics survives until the last of them is unregistered. unregisterMetric
     * removes its own entry before calling this, so that entry does not keep the statistic alive.
     */
    public synchronized void unregisterStatistic(IStatistic stat) {
        if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Unregistering statistic " + stat);

        if (stat == null)
            throw new IllegalArgumentException(STATISTIC_NONNULL);

        if (m_statistics.contains(stat)) {
            boolean found = false;
            Iterator it = m_activeMetrics.values().iterator();
            while (it.hasNext()) {
                if ((((RegisteredMetric)it.next()).getStatistic()) == stat) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                m_statistics.remove(stat);
                m_statisticUnregistrations++;
                
                // Called after the count is raised, so the trace fires on the 500th, 1000th and
                // later multiples, or every 100th in verbose mode.
                m_metricsManagerDiagnostics.traceStatisticRegistrations(this);
                	
                if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Removing statistic " + stat);
            }
            else {
                if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " still in use");
            }
        }
        else {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " not registered");
        }
    }

    /**
     * Maps an identity to the identity of the metric info it resolves to: itself for a defined
     * metric, the parent for an instance child, or null when unknown. Callers use null to skip
     * unknown identities.
     */
    private IMetricIdentity getMetricNodeId(IMetricIdentity id) {
        IMetricInfo info = getMetricInfo(id);
        if (info == null)
            return null;
        return info.getMetricIdentity();
    }

    /**
     * Returns the last name component of an identity that resolves to an instance-metric parent
     * but is not that parent: for {a, b, x} under the instance metric {a, b} this is "x". Defined
     * and unknown identities give null.
     */
    private String getInstanceName(IMetricIdentity id) {
        IMetricInfo info = getMetricInfo(id);
        if ((info != null) && info.isInstanceMetric() &&
            !id.equals(info.getMetricIdentity())) {
            String[] components = id.getNameComponents();
            return components[components.length - 1];
        }
        else
            return null;
    }
    
    /**
     * True only for an instance child whose instance name holds a wildcard accepted by
     * containsWildcard; defined and unknown identities are never patterns.
     */
    private boolean isInstancePattern(IMetricIdentity id) {
        String instanceName = getInstanceName(id);
        if (instanceName == null)
            return false;

        return containsWildcard(instanceName);
    }
    
    /**
     * A '*' counts as a wildcard unless it is the star of a ".*" sequence. For "x.*" the star sits
     * at 2, the search for ".*" from 1 finds it at 1, and 1 + 1 = 2 marks an exception, so the
     * result is false. For "x*" the search from 0 gives -1, and -1 + 1 != 1, so true.
     */
    private boolean containsWildcard(String name) {
        String wildcard = "*";
        int index = name.indexOf(wildcard);
        if (index == -1)
            return false;
        
        String[] exceptionStrings = {".*"};
        // Holds the offset of '*' inside each exception string, 1 for ".*", used to step back from
        // a found star to where that string would start; a star at index 0 gives a negative start
        // and is always a wildcard.
        int[] wildcardPos = new int[exceptionStrings.length];
        for(int i=0; i < exceptionStrings.length; i++) {
            wildcardPos[i] = exceptionStrings[i].indexOf(wildcard);
            if (wildcardPos[i] == -1)
                return true;
        };

        StringBuffer buf = new StringBuffer(name);
        
        boolean isExceptionString = false;
        
        while(index != -1) {
            isExceptionString = false;
            
            for(int i=0; i < wildcardPos.length; i++) {
                int fromIndex = index - wildcardPos[i];
                if (fromIndex >= 0) {
                    int exceptionIndex = buf.indexOf(exceptionStrings[i], fromIndex);
                    
                    if (exceptionIndex + wildcardPos[i] == index) {
                        isExceptionString = true;
                        break;
                    }
                }
            }
            
            if (!isExceptionString)
                return true;
            
            // Moves to the next star after the current one; when none is left index becomes -1 and
            // the loop ends.
            if ((index != -1) && (index < buf.length()))
                index = buf.indexOf(wildcard, index + 1);
        };
        
        // Reached only when every star was part of an exception string, so index is -1 here and
        // the result is false.
        return !((index == -1) || isExceptionString);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
     */
    public synchronized IMetricIdentity[] enableMetrics(IMetricIdentity[] ids) {
        // Hidden metric infos are not enabled through this method; enableAllMetrics includes them.
        return internalEnableMetrics(ids, false);
    }
    
    /* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
	 */
	public synchronized IMetricIdentity[] disableMetrics(IMetricIdentity[] ids) {
	    return internalDisableMetrics(ids);
	}

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#unregisterMetric(com.bradetec.mf.common.metrics.IMetricIdentity)
     */
    public void unregisterMetric(IMetricIdentity id) {
        // A null statistic removes the registration whatever statistic it holds.
        unregisterMetric(id, null);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#unregisterMetric(com.bradetec.mf.common.metrics.IMetricIdentity, com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public synchronized void unregisterMetric(IMetricIdentity id, IStatistic statistic) {
        if (DEBUG_CONFIG || DEBUG_METRICS) {
            if (statistic==null)
                System.out.println("[" + m_componentName + "] Unregistering metric " + id);
            else
                System.out.println("[" + m_componentName + "] Unregistering metric " + id
                        + ", statistic " + statistic);
        }
        // The identity must resolve to a metric info, or the next line throws
        // NullPointerException.
        IMetricInfo info = getMetricInfo(id);

        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id))
            throw new IllegalArgumentException("Cannot unregister an instance metric parent");

        // Non-dynamic metrics cannot be unregistered; the call returns and the registration stays
        // in place.
        if (!info.isDynamic())
            return;

        RegisteredMetric metricDetails = (RegisteredMetric)m_activeMetrics.get(id);

        if (metricDetails == null)
            return;
        
        IStatistic registeredStatistic = metricDetails.getStatistic();

        // A non-null statistic must be the same object as the registered one, so an owner whose
        // registration was replaced by another statistic does not remove the newer one.
        if (statistic == null || statistic == registeredStatistic) {
            m_activeMetrics.remove(id);
            m_metricUnregistrations++;
            
            m_metricsManagerDiagnostics.traceMetricRegistrations(this);
            
            // Runs after the entry is removed, so the metric's own registration no longer counts
            // as a user of the statistic. Alerts then leave only the active set; they stay
            // enabled, and registerMetric activates new alerts from them if the identity is
            // registered again.
            this.unregisterStatistic(registeredStatistic);
            deactivateAlerts(id);
        }
        else if (DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println("[" + m_componentName + "] Unregister skipped for metric " + id +
                               ", statistic parameter does not match currently registered statistic");
        }
    }
    
    
    /**
     * Removes the active alerts whose identity equals metricId exactly; idle alerts and the
     * enabled-alert sets are left unchanged.
     */
    private void deactivateAlerts(IMetricIdentity metricId) {
        synchronized(m_activeAlerts) {
            Iterator it = m_activeAlerts.iterator();
            while(it.hasNext()) {
                IAlert alert = (IAlert)it.next();
                if (metricId.equals(alert.getMetricIdentity()))
                    it.remove();
            }
        }
    }

    /**
     * The bounds are inclusive: 5 000 and 900 000 pass, 4 999 fails.
     */
    private void checkValidRefreshInterval(long refreshInterval) throws MFException {
        if ((refreshInterval < MIN_REFRESH_INTERVAL ) ||
            ((refreshInterval > MAX_REFRESH_INTERVAL))) {

            throw new MFException("Refresh interval=[" + refreshInterval +
                                  "] cannot be < " + MIN_REFRESH_INTERVAL +
                                  " or >" + MAX_REFRESH_INTERVAL +
                                  " milliseconds.");
        }
    }

    /**
     * Same inclusive test for the collection interval, from 60 000 to 86 400 000 ms.
     */
    private void checkValidCollectionInterval(long collectionInterval) throws MFException {
        if ((collectionInterval < MIN_COLLECTION_INTERVAL ) ||
            ((collectionInterval > MAX_COLLECTION_INTERVAL))) {

            throw new MFException("Collection interval=[" + collectionInterval +
                                  "] cannot be < " + MIN_COLLECTION_INTERVAL +
                                  " or >" + MAX_COLLECTION_INTERVAL +
                                  " milliseconds.");
        }
    }

    /**
     * The ratio is how many historical values each statistic would keep, using integer division:
     * 600 000 / 5 000 = 120 passes, 1 800 000 / 5 000 = 360 fails because it exceeds 250.
     */
    private void checkValidIntervalRatio(long refreshInterval, long collectionInterval) throws MFException {
        if ((int)(collectionInterval / refreshInterval) > MAX_HISTORY_VALUES) {
            m_refreshInterval = 20 * 1000;
            m_collectionInterval = 10 * 60 * 1000;
            
            throw new MFException("Collection interval divided by Refresh interval" +
                                  " cannot be > " + MAX_HISTORY_VALUES + ".");
        }
    }

    /**
     * The range checks run before the ratio check, so the ratio never divides by a refresh
     * interval below 5 000 ms.
     */
    private void validateRefreshAndCollectionInterval(long refreshInterval, long collectionInterval) throws MFException {
        checkValidRefreshInterval(refreshInterval);
        checkValidCollectionInterval(collectionInterval);
        checkValidIntervalRatio(refreshInterval, collectionInterval);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getRefreshInterval()
     */
    public long getRefreshInterval() {
        return m_refreshInterval;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#setRefreshInterval(long)
     */
    public synchronized void setRefreshInterval(long refreshInterval) throws MFException {
        // Checked against the current collection interval, so a refresh value that would push the
        // ratio above 250 is rejected; setRefreshAndCollectionInterval changes both together when
        // that is needed.
        validateRefreshAndCollectionInterval(refreshInterval, m_collectionInterval);

        // An unchanged value does nothing, so the schedule is not restarted.
        if (refreshInterval != m_refreshInterval) {
            m_refreshInterval = refreshInterval;
            m_numHistoricalValues = (int)(m_collectionInterval / m_refreshInterval);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setRefreshInterval = " + refreshInterval);
            // After cleanup the new values are kept but no timer is started.
            if (m_isClosing) return;
            startRefreshing();
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getCollectionInterval()
     */
    public long getCollectionInterval() {
        return m_collectionInterval;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#setCollectionInterval(long)
     */
    public synchronized void setCollectionInterval(long collectionInterval) throws MFException {
        // Checked against the current refresh interval: with a refresh of 5 000 ms, a collection
        // of 1 800 000 ms gives 360 values and is rejected.
        validateRefreshAndCollectionInterval(m_refreshInterval, collectionInterval);

        if (collectionInterval != m_collectionInterval) {
            m_collectionInterval = collectionInterval;
            m_numHistoricalValues = (int)(m_collectionInterval / m_refreshInterval);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setCollectionInterval = " + collectionInterval);
            if (m_isClosing) return;
            startRefreshing();
        }
        
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#
     * setRefreshAndCollectionInterval(long, long)
     */
    public synchronized void setRefreshAndCollectionInterval
        (long refreshInterval, long collectionInterval) throws MFException {

        // Both values are checked together, so moves that fail one at a time can pass: from 20 s /
        // 10 min to 60 s / 4 h, setting the collection first gives 14 400 000 / 20 000 = 720 and
        // is rejected, while together 14 400 000 / 60 000 = 240 passes.
        validateRefreshAndCollectionInterval(refreshInterval, collectionInterval);

        if (refreshInterval != m_refreshInterval ||
            collectionInterval != m_collectionInterval) {
            m_refreshInterval = refreshInterval;
            m_collectionInterval = collectionInterval;
            m_numHistoricalValues = (int)(m_collectionInterval / m_refreshInterval);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setRefreshAndCollectionInterval(" + refreshInterval + "," + collectionInterval + ")");
            if (m_isClosing) return;
            startRefreshing();
        }
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getRepeatMetricAlerts()
     */
    public synchronized boolean getRepeatMetricAlerts() {
        return m_repeatAlerts;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#setRepeatMetricAlerts(boolean)
     */
    public synchronized void setRepeatMetricAlerts(boolean repeatMetricAlerts) throws MFException {
        // Takes effect at the next refresh, where it is passed to every alert check.
        m_repeatAlerts = repeatMetricAlerts;
    }

    /**
     * For use in performance measurements.
     */
    synchronized long getElapsedCollectionTime() {
        // The Total analyzer returns {value, timestamp}; only the value is returned.
        long [] values = m_elapsedCollectionTimeAnalyzer
            .evaluateValue(m_elapsedCollectionTimeStatistic);
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
            System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] ElapsedCollectionTime = " + values[0] + " timestamp = " + values[1]);
        return values[0];
    }

    /**
     * For use in performance measurements.
     */
    long getElapsedCollectionTime(int maxCycles) {
        long [] values;
        // Only fetching the values takes the lock; summing runs outside it.
        synchronized(this) { values = m_elapsedCollectionTimeStatistic.getLastValues(); }
        // With no values yet the result is 0. maxCycles caps how many leading entries are summed:
        // with five values and maxCycles 3 only the first three count, and 0 or less gives 0.
        if (values == null)
            return 0;
        int len = values.length;
        if (maxCycles < len) len = maxCycles;
        long ret = 0;
        for (int i=0; i < len; i++) ret += values[i];
        return ret;
    }

    /**
     * Returns time when the statistics were last refreshed or reset.
     */
    public long getCurrencyTimestamp() {
        // Set at the start of each refresh and read here without the lock.
        return m_currencyTimestamp;
    }

    /**
     * Returns the default metric analyzer for the specified metric info value type.
     * Will return a new IMetricAnalyzer instance if none is available and
     * one can be created.
     * @param valueType the value type as defined by IMetricInfo.
     * @return the metric analyzer to use for converting the statistic to a metric value.
     * @throws IllegalArgumentException if there is no metric analyzer for the
     * specified value type.
     * @see IMetricInfo
     */
    public IMetricAnalyzer getMetricAnalyzer(short valueType) {
        // Only types up to 13 pass this test; a negative type passes it and then fails on the
        // array index below with ArrayIndexOutOfBoundsException.
        if (valueType >= m_defaultAnalyzers.length) {
            throw new IllegalArgumentException(
                "No default metric analyzer is available for the value type: [type="
                + valueType + ']');
        }
        else {
            // Analyzers are created on first request and cached per type, so every metric of one
            // value type shares a single instance.
            IMetricAnalyzer analyzer = m_defaultAnalyzers[valueType];
            if (analyzer == null) {
            	if (DEBUG_CONFIG)
            		System.out.println("[" + m_componentName + "] Creating analyzer for value type: " + valueType);

                switch(valueType) {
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
                    // Rate and PeakRate get this manager and the unit length in milliseconds: 100,
                    // 1 000, 60 000 or 3 600 000, paired by type.
                    analyzer = new Rate(this, 100L); // per 100 ms
                    break;
                case 7:
                    analyzer = new PeakRate(this, 100L); // per 100 ms
                    break;
                case 8:
                    analyzer = new Rate(this, 1000L); // per second
                    break;
                case 9:
                    analyzer = new PeakRate(this, 1000L); // per second
                    break;
                case 10:
                    analyzer = new Rate(this, 60000L); // per minute
                    break;
                case 11:
                    analyzer = new PeakRate(this, 60000L); // per minute
                    break;
                case 12:
                    analyzer = new Rate(this, 3600000L); // per hour
                    break;
                case 13:
                    analyzer = new PeakRate(this, 3600000L); // per hour
                    break;
                default:
                    throw new IllegalArgumentException(
                        "No default metric analyzer is available for the value type: [type="
                        + valueType + ']');
                }
                m_defaultAnalyzers[valueType] = analyzer;
            }
            return analyzer;
        }
    }
    
    /**
     * Builds one notification for a triggered alert with the value from this refresh. The metric
     * name comes from the defined identity, and the instance name is added only for instance
     * children.
     */
    private void sendAlertNotification(IAlert alert, long value) {
        IMetricIdentity metricId = alert.getMetricIdentity();
        // getMetricNodeId cannot be null here, because alerts are sent only for active metrics and
        // registration needs a resolvable identity.
        String metricName = getMetricNodeId(metricId).getName();
        String units = getMetricInfo(metricId).getUnits();
        String instance = getInstanceName(metricId);
        long threshold = alert.getThresholdValue();
        boolean isHighThreshold = alert.isHighThreshold();
        GregorianCalendar initialAlertTime = ((Alert)alert).getInitialAlertTime();
        
        if ( DEBUG_ALERTS ) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "]  **** sendAlertNotification for metric = " + metricName +
                " instance = " + instance + " Units = " + units + (isHighThreshold ? " High" : " Low") + " Threshold = " + threshold + " value = " + value );

        if (m_mfContext == null)
        	throw new IllegalStateException( "Context not set" );
        // The category comes from registerAlertNotificationProperties and is 0 until that is
        // called; subcategory index 4 and severity 3 are fixed.
        INotification notification =
           m_mfContext.createNotification( m_alertNotificationCategory, // category
                                           INotification.SUBCATEGORY_TEXT[4], // text
                                           metricName, // text message
                                           3 // severity
                                           );
        notification.setLogType((short) 0); // log type
        notification.setAttribute("Threshold", new Long(threshold)); // Long
        notification.setAttribute("Value", new Long(value)); // Long
        notification.setAttribute("InitialAlert", initialAlertTime); // GregorianCalendar
        notification.setAttribute("Repeat", ((Alert)alert).isRepeat());
        notification.setAttribute("ThresholdType", isHighThreshold ? "high" : "low");
        notification.setAttribute("Units", units);
        if (instance != null)
        notification.setAttribute("Instance", instance);
        // Caller attributes are applied after the fixed ones, so a key that repeats a fixed name
        // such as "Units" is set again with the caller's value.
        if (m_alertNotificationAttributes != null && !m_alertNotificationAttributes.isEmpty()) {
            Iterator it = m_alertNotificationAttributes.keySet().iterator();
            while (it.hasNext()) {
                String attr = (String)it.next();
                notification.setAttribute(attr, m_alertNotificationAttributes.get(attr));
            }
        }
        m_mfContext.sendNotification(notification);
    }

    /**
     * Timer task for one schedule; each run holds the manager lock, so it never overlaps
     * registrations, queries or another run.
     */
    private class MetricRefresher extends TimerTask {
        public void run() {
            synchronized(MetricsManager.this) {
                if (m_isClosing) return;
                
                long currentTime = System.currentTimeMillis();
                long scheduledTime = super.scheduledExecutionTime();
                if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                    System.out.println(currentTime + " [" + m_componentName + "] MetricsManager$MetricRefresher: scheduled=" +
                            scheduledTime + " late= " + (currentTime - scheduledTime));
                
                // scheduleAtFixedRate runs late executions back to back; a run more than a
                // collection interval late rebuilds the schedule instead of refreshing. With 20 s
                // / 10 min, a run 11 minutes late restarts, one 30 s late just refreshes.
                if (currentTime - scheduledTime > m_collectionInterval) {
                    if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                        System.out.println(currentTime + " [" + m_componentName + "] MetricsManager$MetricRefresher: Start Over! ");
                    // Cancelling the timer from inside its own task lets this run finish and stops
                    // all further runs of the old schedule.
                    startRefreshing();
                }
                else {
                    refresh();
                }
            }
        }
    }
    
    /**
     * Starts automatic statistic refreshing. Refresher runs at intervals specified
     * by setRefreshInterval and historical values are retained over a collection
     * period set by setCollectionInterval.
     */
    protected synchronized void startRefreshing() {
        if (m_isClosing) return;
            
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
            System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Start refreshing");
        // Every historical statistic is resized to the current m_numHistoricalValues before the
        // new schedule starts.
        Iterator iterator = m_statistics.iterator();
        while (iterator.hasNext()) {
            IStatistic statistic = (IStatistic)iterator.next();
            if (statistic instanceof IHistoricalStatistic) {
                ((IHistoricalStatistic)statistic).setNumValues(m_numHistoricalValues);
            }
        }
        // The old timer and all its tasks are cancelled first, so only one schedule runs per
        // manager.
        this.intervalTimerCancel();
        m_intervalTimer = new Timer(true); // timer thread is a daemon thread
        // first collection at 0 time offset from now to set m_elapsedCollectionTimeStatistic
        m_elapsedCollectionTimeStatistic.updateValue(System.currentTimeMillis());
        // The first run is due at once, then every m_refreshInterval milliseconds.
        m_intervalTimer.scheduleAtFixedRate(new MetricRefresher(), 0, m_refreshInterval);
    }
    
    private void intervalTimerCancel() {
        if (m_intervalTimer != null)
            m_intervalTimer.cancel();
    }
    
    /**
     * Unknown identities count as visible; the info must be a MetricInfo, since the hidden flag is
     * read through that class.
     */
    private boolean isHiddenMetric( IMetricIdentity id ) {
    	IMetricInfo info = getMetricInfo(id);
    	if (info == null)
    		return false;

    	return ((MetricInfo) info).isHidden();
    }

    /**
     * With includeAll every info is returned; otherwise hidden infos are left out. Every info must
     * be a MetricInfo for the cast to succeed.
     */
    private IMetricInfo[] internalGetMetricsInfo(boolean includeAll) {
        if(includeAll) {
            return (IMetricInfo[])m_metricInfos.values().toArray(EMPTY_INFO_ARRAY);
        }
        else
        {
            ArrayList metricInfos = new ArrayList();
            Iterator iterator = m_metricInfos.values().iterator();
            while (iterator.hasNext()) {
                IMetricInfo info = (IMetricInfo)iterator.next();
                if (!((MetricInfo)info).isHidden()) {
                    metricInfos.add(info);
                }
            }
            return (IMetricInfo[])metricInfos.toArray(EMPTY_INFO_ARRAY);
        }
    }
    
    /**
     * The shortcut returns every pattern only when ids is null and hidden patterns are wanted.
     * Otherwise each pattern is dropped if it is hidden and not wanted, then matched against ids.
     */
    private IMetricIdentity[] internalGetEnabledMetrics(IMetricIdentity[] ids, boolean showHidden) {
        if((ids == null) && showHidden) {
            return (IMetricIdentity[])m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        }
        ArrayList retPatterns = new ArrayList();
        Iterator it = m_enabledMetricsPatterns.iterator();
        while(it.hasNext()) {
            IMetricIdentity pat = (IMetricIdentity)it.next();
            
            if (isHiddenMetric( pat ) && !showHidden) continue;

            populateMetricIdentityList(ids, retPatterns, pat);
        }
        return (IMetricIdentity[])retPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    
    /**
     * Lists registered identities, skipping hidden ones unless includeAll, and stamps each
     * identity object with its registration hash before filtering, so the returned identities
     * carry it. Every registered identity must resolve to a MetricInfo.
     */
    private IMetricIdentity[] internalGetActiveMetrics(IMetricIdentity[] ids, boolean includeAll) {
        ArrayList retActive = new ArrayList();
        Iterator iterator = m_activeMetrics.keySet().iterator();
        while(iterator.hasNext()) {
            IMetricIdentity id = (IMetricIdentity)iterator.next();
            IMetricInfo info = getMetricInfo(id);
            if (!includeAll && ((MetricInfo)info).isHidden())
                continue;
            
            RegisteredMetric details =
                (RegisteredMetric)m_activeMetrics.get(id);
            if (details != null)
                ((MetricIdentity)id).setHash(details.getHash());

            populateMetricIdentityList(ids, retActive, id);
        }
        return (IMetricIdentity[])retActive.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }

    /**
     * Adds id once when ids is null; otherwise once for each entry of ids it is an instance of, so
     * a match against two entries adds it twice.
     */
    private void populateMetricIdentityList(IMetricIdentity[] ids, ArrayList retActive, IMetricIdentity id) {
        if (ids == null) {
            retActive.add(id);
        }
        else {
        	for (int i=0;i<ids.length;i++) {
        	    if (id.isInstanceOf(ids[i])) {
        	        retActive.add(id);
        	    }
        	}
		}
    }

    /**
     * Walks every defined metric info against every requested identity and returns the defined
     * identities of metrics that gained an enabled pattern. Hidden infos are skipped unless
     * includeHidden; the input array must not be null.
     */
    private IMetricIdentity[] internalEnableMetrics(IMetricIdentity[] inputMetricIds, boolean includeHidden) {
        checkIds(inputMetricIds);

        if (DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println("[" + m_componentName + "] Enabling metrics:");
            printMetricIdentities(inputMetricIds);
        }

        if (m_isClosing) return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        
        HashSet retNewlyEnabled = new HashSet();
        
        Iterator iterator = m_metricInfos.values().iterator();
        while( iterator.hasNext() ) {
            IMetricInfo definedInfo = (IMetricInfo ) iterator.next();
            
            if (((MetricInfo)definedInfo).isHidden() && !includeHidden)
                continue;
            
            IMetricIdentity definedIdNode = definedInfo.getMetricIdentity();
            for (int i=0;i<inputMetricIds.length;i++) {
                //Two cases:
                //1. defined metric is an instance of the input metric
                //2. input metric is an instance pattern for the defined metric
                //(i.e. enable instance metrics for defined metric that match
                //input metric name pattern).

                //Case1:
                if (definedIdNode.isInstanceOf(inputMetricIds[i])) {
                    // Instance-metric parents are never added as patterns in this case; only
                    // non-instance metrics not yet enabled are.
                    if (!definedInfo.isInstanceMetric() &&
                        !m_enabledMetricsPatterns.contains(definedIdNode)) {
                        m_enabledMetricsPatterns.add(definedIdNode);
                        if( !retNewlyEnabled.contains( definedIdNode ) )
                            retNewlyEnabled.add( definedIdNode );
                    }
                }
                //Case2:
                else if (inputMetricIds[i].isInstanceOf(definedIdNode)) {
                    // Instance patterns may add only one name level below the defined parent: a
                    // parent with two components accepts a three-component identity, while a
                    // four-component one throws IllegalArgumentException.
                    if (definedInfo.isInstanceMetric())
                    {
                        // instance names may only be one level below the defined metric
                        if (definedInfo.getMetricIdentity().getNameComponents().length < inputMetricIds[i].getNameComponents().length - 1)
                        	throw new IllegalArgumentException( "Invalid metric identity: " + inputMetricIds[i] + " (instance names containing '.' should be escaped with '%')" );
                        
                        // The input identity itself is stored as the pattern, but the parent's
                        // defined identity is what gets returned.
                        if( !m_enabledMetricsPatterns.contains( inputMetricIds[i] ) )
                        {
                            m_enabledMetricsPatterns.add(inputMetricIds[i]);
                            if( !retNewlyEnabled.contains( definedIdNode ) )
                                retNewlyEnabled.add( definedIdNode );
                        }
                    }
                }
            }   
        }
        
        // The order of the returned array follows the HashSet and is not defined.
        IMetricIdentity[] retNewlyEnabledIds = (IMetricIdentity[])
            retNewlyEnabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);

        if (DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println( "[" + m_componentName + "] Enable list for component " + retNewlyEnabledIds.length );
            printMetricIdentities(retNewlyEnabledIds);
        }

        return retNewlyEnabledIds;
    }

    private IMetricIdentity[] internalDisableMetrics(IMetricIdentity[] ids) {
        checkIds(ids);        

        if (DEBUG_CONFIG || DEBUG_METRICS)
            printMetricIdentities(ids);

        //returns the list of metrics which should have their statistics disabled
        HashSet disabled = new HashSet();
        
        //For an instance metric parent, disable its enabled alerts.
        //For an instance pattern, remove the matching enabled dynamic patterns.
        //For a defined dynamic metric, remove it from the enabled patterns.
        for (int i=0;i<ids.length;i++) {
            // An identity that resolves to no metric info is treated as a pattern over the enabled
            // patterns.
            IMetricInfo info = this.getMetricInfo(ids[i]);
            
            // Disabling an instance-metric parent disables the alerts enabled on it and on
            // identities that are instances of it, but leaves its enabled instance patterns in
            // place.
            if ((info != null) &&
                info.isInstanceMetric() &&
                info.getMetricIdentity().equals(ids[i])) {
                //instance alert case
                disableAlerts(getEnabledAlerts(new IMetricIdentity[] {ids[i]}));
            }
            else if (info == null) {
                //instance metric pattern case
                Iterator iterator = m_enabledMetricsPatterns.iterator();
                while( iterator.hasNext() ) {
                    IMetricIdentity enabledID = (IMetricIdentity)iterator.next();
                    
                    // Only matches whose info is dynamic are removed; the returned identity is the
                    // defined one they resolve to.
                    if( enabledID.isInstanceOf(ids[i]) ) {
                        IMetricInfo enabledInfo = getMetricInfo(enabledID);
                        if (enabledInfo.isDynamic()) {
                            //Remove the pattern from the list of enabled patterns
                            iterator.remove();
                            disabled.add(enabledInfo.getMetricIdentity());
                        }
                    }
                }
            }
            else if (info.isDynamic()) {
                //a defined non-instance metric
                m_enabledMetricsPatterns.remove(ids[i]);
                // Instance identities whose parent is dynamic also end here: the exact pattern is
                // removed and the parent identity is returned. Non-dynamic metrics fall through
                // every branch and stay enabled.
                disabled.add(info.getMetricIdentity());
            }
        }
        
        IMetricIdentity[] retIds = (IMetricIdentity[])disabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);        

        if (DEBUG_CONFIG || DEBUG_METRICS) {
            System.out.println("[" + m_componentName + "] Disable list for component " + retIds.length);
            printMetricIdentities(retIds);
        }

        return retIds;
    }
    
    private void checkIds(IMetricIdentity[] ids) {
        if(ids==null)
            throw new IllegalArgumentException("List of metric identities cannot be null");
    }

    private void printMetricIdentities(IMetricIdentity[] ids ) {
        for(int i=0;i<ids.length;i++) {
            System.out.println(" - " + ids[i]);
        }
    }


    /**
     * Selects registered metrics for the requested identities: exact registrations first, and for
     * an unregistered pattern every active instance it matches. Unknown or unregistered
     * non-pattern ids are dropped silently, and the HashSet keeps a metric selected twice only
     * once.
     */
    private IMetricsData internalGetMetricsData(IMetricIdentity[] ids, Boolean includeTriggeredAlerts) {
        Collection registeredMetrics;
        
        if (ids != null) {
        	registeredMetrics = new HashSet();
        	for (int i=0;i<ids.length;i++) {
        	    //The array of registered metrics will only contain the requested enabled metrics
        	    Object rm = m_activeMetrics.get(ids[i]);
        	    if (rm != null)
        	        registeredMetrics.add(rm);
        	    else if (isInstancePattern( ids[i] ) ) {
        	        Iterator it = m_activeMetrics.keySet().iterator();
        	        while(it.hasNext()) {
        	            IMetricIdentity activeMetricID = (IMetricIdentity)it.next();
        	            if (activeMetricID.isInstanceOf(ids[i])) {
        	                rm = m_activeMetrics.get(activeMetricID);
                            registeredMetrics.add(rm);
        	            }
        	        }
        	    }
        	}
        }
        else {
            // With null ids the live values view is passed on; it is iterated while the caller
            // holds the manager lock.
            registeredMetrics = m_activeMetrics.values();		//collect all the metrics
        }

        IMetricsData data = internalGetMetricsData(registeredMetrics);
        // Unboxing a null Boolean here throws NullPointerException.
        if (!includeTriggeredAlerts)
            return data;
        
        return updateTriggeredAlerts(data);
    }
    
    /**
     * Attaches to each metric the active alerts on the same identity that report isExceeded, then
     * wraps the metrics in new data with the original currency timestamp. When no alert is
     * exceeded the data is returned as it is.
     */
    private IMetricsData updateTriggeredAlerts(IMetricsData data)
    {
        // The metric objects are changed in place through setTriggeredAlerts, so the returned data
        // shares them with data.
        IMetric[] metrics = data.getMetrics();

        if( metrics == null )
            return data;

        List exceededAlerts = new ArrayList();
        synchronized(m_activeAlerts) {
            Iterator it = m_activeAlerts.iterator();
            while(it.hasNext()) {
                Alert al = (Alert)it.next();
                if (al.isExceeded()) {
                    exceededAlerts.add(al);
                }
            }
        }
            
        if (exceededAlerts.isEmpty()) {
            return data;
        }

        for( int i=0; i<metrics.length; i++) 
        {
            ArrayList triggeredAls = null;
            Iterator it = exceededAlerts.iterator();
            while (it.hasNext()) {
                IAlert al = (IAlert ) it.next();
                if( al.getMetricIdentity().equals(metrics[i].getMetricIdentity()) ) {
                    if( triggeredAls == null)
                        triggeredAls = new ArrayList();

                    triggeredAls.add(al);
                }
            }
            
            if( triggeredAls != null ) 
            {
                ((Metric)metrics[i]).setTriggeredAlerts(
                        (IAlert[])triggeredAls.toArray(EMPTY_ALERT_ARRAY));
            }
        }
        
        return MetricsFactory.createMetricsData(metrics, data.getCurrencyTimestamp());
    }

    /**
     * Evaluates each registered metric through its analyzer and builds metrics data whose currency
     * timestamp is the midpoint of the earliest and latest value timestamps.
     */
    private IMetricsData internalGetMetricsData( Collection registeredMetrics )
    {
        ArrayList metrics = new ArrayList();
        long currencyTimestamp = 0;
        long minCurrencyTimestamp = Long.MAX_VALUE;
        long maxCurrencyTimestamp = Long.MIN_VALUE;
        short retryCount = 0;
        // Each pass evaluates every registered metric. A pass is abandoned and the outer loop
        // starts again when a value is stamped after the next refresh time, or when
        // m_currencyTimestamp changed while the pass ran. retryCount caps this at two passes, so
        // the call always ends even if the condition keeps holding. Each pass starts with an empty
        // list, and the last pass is not abandoned.
        retry:
        while (retryCount < 2) 
        {
            metrics.clear();
            minCurrencyTimestamp = Long.MAX_VALUE;
            maxCurrencyTimestamp = Long.MIN_VALUE;
            Iterator iterator = registeredMetrics.iterator();
            currencyTimestamp = m_currencyTimestamp;
            long nextRefreshTime = m_currencyTimestamp + m_refreshInterval;
            while (iterator.hasNext()) {
                RegisteredMetric enabledMetricDetails = (RegisteredMetric)iterator.next();
                IMetricIdentity id =
                    enabledMetricDetails.getMetricIdentity();            

                ((MetricIdentity)id).setHash(
                                enabledMetricDetails.getHash());

                // Each evaluation returns {value, timestamp}; the identity object has already been
                // stamped with its registration hash.
                long[] value = null;
                value = enabledMetricDetails.evaluate();
                if (value[1] > nextRefreshTime && retryCount < 1) {
                    retryCount++;
                    continue retry; //start the pass over: a refresh happened during evaluation
                }
                if (value[1] < minCurrencyTimestamp)
                    minCurrencyTimestamp = value[1];
                if (value[1] > maxCurrencyTimestamp)
                    maxCurrencyTimestamp = value[1];
                metrics.add(MetricsFactory.createMetric( id,
                                                        value[0],
                                                        value[1]));
            }
            if (m_currencyTimestamp == currencyTimestamp)
                break; // exit outer loop: done if refresh did not happen
            retryCount++;
        }
        // Example: timestamps 1 000 and 1 040 give 1 020. With no metrics the extremes stay at
        // Long.MAX_VALUE and Long.MIN_VALUE, whose sum is -1, so the division gives 0.
        currencyTimestamp = (minCurrencyTimestamp + maxCurrencyTimestamp)/2;
        return MetricsFactory.createMetricsData((IMetric[])metrics.toArray(EMPTY_METRIC_ARRAY),
                                                currencyTimestamp);
    }

    /**
     * Returns the stored alert equal to alert, not the argument, so callers act on the instance
     * held in the set; null when none matches.
     */
    private IAlert matchAlert(Set set, IAlert alert) {
        IAlert ret = null;
        Iterator it = set.iterator();
        while(it.hasNext()) {
            IAlert match = (IAlert)it.next();
            if (alert.equals(match)) {
                ret = match;
                break;
            }
        }
        return ret;
    }

    /*
     * Matches at metricIdentity level not at identity and threshold
     */
    private IAlert matchMetricIdentity (Set set, IAlert alert) {
        // Returns the first alert with the same metric identity whatever its threshold; with
        // several matches, which one comes first depends on the set's iteration order.
        IAlert ret = null;
        Iterator it = set.iterator();
        while(it.hasNext()) {
            IAlert match = (IAlert) it.next();
            if (alert.sameMetricIdentity( match.getMetricIdentity() ) ) {
                ret = match;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Resolves an identity directly, or else through its parent one level up, which counts only if
     * it is an instance metric. For {a, b, x} the lookup tries {a, b, x}, then {a, b}; a
     * one-component identity gets no second try, and {a, b, x, y} is never resolved through {a,
     * b}.
     */
    public IMetricInfo getMetricInfo(IMetricIdentity idParam) {    
    	IMetricIdentity id = idParam;
    	if (id == null)
    		return null;
    	
        IMetricInfo info = (IMetricInfo) m_metricInfos.get(id);
        if (info == null) { //look up the parent if the id is an instance of the parent
            String[] nameComponents = id.getNameComponents();
            //instance children are looked up one level below their parent
            if (nameComponents.length == 1)
                return null;
            
            String[] parentNameComponents = new String[nameComponents.length - 1];
            System.arraycopy(nameComponents, 0, parentNameComponents, 0, parentNameComponents.length);

            // The parent identity is built anew, so the map lookup relies on the identity's equals
            // and hashCode rather than object identity.
            id = MetricsFactory.createMetricIdentity(parentNameComponents);
            info = (IMetricInfo)m_metricInfos.get(id);

            if( info == null || !info.isInstanceMetric() ) {
              return null; //still not found
            }
        }
        return info;
    }

    /**
     * Refreshes all registered statistics and sends notifications
     * for triggered active alerts.
     */
    private synchronized void refresh()
    {
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
            System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Refreshing ...");
        
        // Taken before any statistic is refreshed; internalGetMetricsData compares against it to
        // notice a refresh during a pass.
        m_currencyTimestamp = System.currentTimeMillis();

        // Walking a copy lets code reached from a provider register or unregister statistics
        // during the loop without breaking the iteration.
        Object [] statistics = m_statistics.toArray(); //snapshot of the registered statistics
        for (int i=0; i < statistics.length; i++) {
            IStatistic statistic = (IStatistic)statistics[i];
            // Providers push new samples into a sampled statistic before its refresh runs, the
            // same order resetMetrics uses for reset.
            if (statistic instanceof ISampledStatistic) {
                IStatisticProvider[] providers =
                    ((ISampledStatistic)statistic).getStatisticProviders();
                for (int j=0;j<providers.length;j++)
                    providers[j].updateStatistic((ISampledStatistic)statistic);
            }
            statistic.refresh();
        }
        
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
            m_elapsedCollectionTimeStatistic.printValues();
        
        synchronized(m_activeAlerts) {
            // Alert checks run only when some alert is active; each active metric is then checked
            // against every active alert with an equal identity.
            if (!m_activeAlerts.isEmpty()) {
                Iterator activeMetrics = m_activeMetrics.entrySet().iterator();

                while(activeMetrics.hasNext()) {
                    Map.Entry activeMetric = (Map.Entry)activeMetrics.next();
                    IMetricIdentity id = (IMetricIdentity)activeMetric.getKey();
            
                    Alert highAlert = null;
                    Alert lowAlert = null;

                    Iterator activeAlerts = m_activeAlerts.iterator();;

                    long[] value = null;
                    
                    while(activeAlerts.hasNext()) {
                        Alert alert = (Alert)activeAlerts.next();
                        if (alert.getMetricIdentity().equals(id)) {
                            // The metric is evaluated lazily, at most once per refresh, and only
                            // when some alert refers to it.
                            if (value == null)
                                value = ((RegisteredMetric)activeMetric.getValue()).evaluate();
                            
                            // Among triggered high alerts the largest threshold wins, among low
                            // alerts the smallest. Example: high thresholds 100 and 200 both
                            // triggered by a value of 250 send only the 200 alert.
                            if (alert.check(value[0], m_repeatAlerts)) {
                                if (alert.isHighThreshold()) {
                                    if (highAlert == null ||
                                        highAlert.getThresholdValue() < alert.getThresholdValue()) {
                                        highAlert = alert;
                                    }
                                }
                                else {
                                    if (lowAlert == null ||
                                        lowAlert.getThresholdValue() > alert.getThresholdValue()) {
                                        lowAlert = alert;
                                    }
                                }
                            }
                        }
                    }
            
                    // At most one high and one low notification are sent per metric per refresh.
                    if (highAlert != null) {
                        sendAlertNotification(highAlert, value[0]);
                    }
                    
                    if (lowAlert != null) {
                        sendAlertNotification(lowAlert, value[0]);
                    }
                }
            }
        }
    }
    
    //utility class that is a container for active metric details
    private class RegisteredMetric {
        /**
         * An inner, non-static class, so evaluate can read the manager's debug state and
         * TimeKeeper statistic; all four fields are final, and registering again replaces the
         * whole entry.
         */
        private final IMetricIdentity m_metricId;
        private final IStatistic m_statistic;
        private final IMetricAnalyzer m_analyzer;
        private final long m_hash;

        RegisteredMetric(final IMetricIdentity id,
                         final IStatistic stat,
                         final IMetricAnalyzer ana,
                         final long hash)
        {
            m_metricId = id;
            m_statistic = stat;
            m_analyzer = ana;
            m_hash = hash;
        }

        IMetricIdentity getMetricIdentity() {
            return m_metricId;
        }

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
         * Returns the analyzer's pair for the held statistic; callers read index 0 as the value
         * and index 1 as its timestamp.
         */
        long[] evaluate() {
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) {
                if (m_statistic instanceof HistoricalStatistic) {
                    ((HistoricalStatistic)m_statistic).printValues();
                    m_elapsedCollectionTimeStatistic.printValues();
                }
            }
            long [] value = m_analyzer.evaluateValue(m_statistic);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                System.out.println("[" + m_componentName + "] Id = " + m_metricId
                             + " Value = " + value[0] + " Time = " + value[1]);
            return value;
        }
    }
    
	////////////////////////////////////////////////////////////////////////////
	// SDFTrace (diagnostics provider for MetricsManagers)
	//
	// Two debug statistics sets: "Statistics" and "Metrics"
	////////////////////////////////////////////////////////////////////////////
    private static class MetricsManagerDiagnostics extends AbstractDiagnosticsProvider {
        ////////////////////////////////////////////////////////////////////////
        // fields
        ////////////////////////////////////////////////////////////////////////
        
        private static String [] OPERATIONS;
        
        /**
         * Parameter descriptions per operation; of these maps only the updateTraceLevel one gets
         * entries, and PARAM_DESCRIPTOR maps each operation name to its map.
         */
        private static HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap PARAM_DESCRIPTOR = new HashMap();
        private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();
        
        /**
         * Help text returned by describe; it lists the two trace bits the masks use.
         */
        String description = "Use this subsystem to help diagnose the Kestrel metrics management subsystem." + NEWLINE + NEWLINE +
        	"The diagnosis includes tracing of statistics and their metric usage." + NEWLINE +
        	"Two diagnosed object instances are used to distinguish between statistics (\"Statistics\") and metrics (\"Metrics\")." + NEWLINE +
        	"Tracing can be configured so to provide various levels of verbosity. The various trace options are:" + NEWLINE +
        	" 1 - verbose : provide more detailed or frequent tracing." + NEWLINE +
            " 2 - registration counts : for every 500 (100 with verbose bit set) unregistrations dumps registration counts" + NEWLINE +
        	NEWLINE + "Examples:" + NEWLINE +
			"  sonic.mf.metrics updateTraceLevel doiID=Statistics integerTraceLevel=2" + NEWLINE +
        	"  sonic.mf.metrics dumpState" + NEWLINE;
        
		////////////////////////////////////////////////////////////////////////
		// static initializers
		////////////////////////////////////////////////////////////////////////
        
        static {
            // describeParameters(updateTraceLevel)
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("doiID", "values: \"Statistics\", \"Metrics\"");
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel", "bits: 1 - verbose, 2 - registration counts");

            // The keys of PARAM_DESCRIPTOR become the operation list through toOpnameArray, so an
            // operation appears only once it has an entry here.
            PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);
            
            // setOperations
            OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
        }
        
		////////////////////////////////////////////////////////////////////////
		// implementation
		////////////////////////////////////////////////////////////////////////
        
        MetricsManagerDiagnostics() {
            // The subsystem name given here is what showTraceLevel and the trace messages print.
            super("sonic.mf.metrics");
        }
        
        public String describe() {
            return this.description;
        }
        
        public String[] getOperations() {
            return OPERATIONS;
        }
        
        public HashMap describeParameters(String operationName) {
            // Returns null for an operation name that is not listed.
            return (HashMap)PARAM_DESCRIPTOR.get(operationName);
        }
        
        public String[] getDOInstances() {
        	// The two diagnosed object ids accepted by the trace-level operations.
        	return new String [] {MetricsManager.SDF_DOIID_STATISTICS, MetricsManager.SDF_DOIID_METRICS};
        }
            
        public void updateTraceLevel(String doiID,
            HashMap parameters, StringBuffer buffer) {

            try {
            	// An id other than these two changes neither mask. The other mask is passed along
            	// so parseTraceLevel keeps the shared tracer open while that mask still needs it.
            	if (doiID.equals(MetricsManager.SDF_DOIID_STATISTICS))
            		m_sdfStatisticsTraceMask = this.parseTraceLevel(doiID, parameters, buffer, m_sdfStatisticsTraceMask, m_sdfMetricsTraceMask);
            	if (doiID.equals(MetricsManager.SDF_DOIID_METRICS))
            		m_sdfMetricsTraceMask = this.parseTraceLevel(doiID, parameters, buffer, m_sdfMetricsTraceMask, m_sdfStatisticsTraceMask);
            }
            catch (Exception e) {
                // A non-numeric level makes parseInt throw; the error is reported in buffer and
                // the mask keeps its old value.
                e.printStackTrace();
                buffer.append(e.toString());
            }
        }
        
        public void showTraceLevel(String doiID,
            HashMap parametersIgnored, StringBuffer buffer) {

        	// An unknown id appends nothing.
        	if (doiID.equals(MetricsManager.SDF_DOIID_STATISTICS))
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfStatisticsTraceMask);
        	if (doiID.equals(MetricsManager.SDF_DOIID_METRICS))
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfMetricsTraceMask);
        }
        
        public void appendStateDump(String doiID,
            HashMap parametersIgnored, StringBuffer buffer) {

            IStateWriter writer = null;
            try {

                // The writer is closed in finally on both paths; on failure only the error message
                // is appended and no file path is reported.
                writer = m_diagnosticsContext.getStateWriter();
                
                // A clone of the static instance set is walked, so managers added or removed
                // during the dump do not disturb the loop.
                Iterator metricsManagers = ((HashSet)m_metricsManagers.clone()).iterator();
                while (metricsManagers.hasNext()) {
                    MetricsManager metricsManager = (MetricsManager) metricsManagers.next();
                    this.dumpMetricsManager(writer, metricsManager);
                }
            }
            catch (Exception e) {
                buffer.append("Failed to use state file: " + e);
                return;
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }

            if (writer != null) {
                buffer.append("Dump of \"").append(super.m_subsystemName).append("\" written to ")
                    .append(writer.getFilePath());
            }
        }

        /**
         * Two spaces per level: an offset of 3 gives six spaces, and zero or less gives an empty
         * string.
         */
        private String createIndent(int offset) {
            String indent = "";
            for (int i = 0; i < offset; ++i) {
                indent += "  ";
            }
            return indent;
        }

        /**
         * Writes one manager's block: a time line, its component name, its active metrics with
         * each statistic's hash code, then its statistics. Both lists are read under the manager's
         * lock, so its synchronized methods cannot change them mid-dump.
         */
        private void dumpMetricsManager(IStateWriter writer, MetricsManager metricsManager) throws Exception {

            writer.write(new Date().toString());
			writer.write(NEWLINE);

            writer.write("+ <metrics manager> " + metricsManager.m_componentName);
			writer.write(NEWLINE);
            
            // active metrics and the statistics they use
            HashSet usedStatistics = new HashSet();
            synchronized(metricsManager) {
                writer.write("  + <active metrics>  (count=" + metricsManager.m_activeMetrics.size() + ")");
    			if (metricsManager.m_activeMetrics.size() == 0) {
    				writer.write(NEWLINE);
                    writer.write("    - <none>");
    			}
                else {
                    for (Iterator activeMetrics = metricsManager.m_activeMetrics.values().iterator(); activeMetrics.hasNext(); ) {
                    	RegisteredMetric registeredMetric = (RegisteredMetric) activeMetrics.next();
        				writer.write(NEWLINE);
                        writer.write("    - " + registeredMetric.m_metricId.getName() + " (statistic="
                                + registeredMetric.m_statistic.hashCode() + ")");
                        // Collected so the statistics list can mark the statistics no active
                        // metric uses.
                        usedStatistics.add(registeredMetric.m_statistic);
                    }
                }

            	writer.write(NEWLINE);

                // the TimeKeeper statistic is not counted or listed
                writer.write("  + <statistics>  (count=" + (metricsManager.m_statistics.size() - 1) + ")");
    			// A size of 1 means only the TimeKeeper statistic is registered, which the count
    			// above already leaves out.
    			if (metricsManager.m_statistics.size() == 1) {
    				writer.write(NEWLINE);
                    writer.write("    - <none>");
    			}
    			else {
                    for (Iterator statistics = metricsManager.m_statistics.iterator(); statistics.hasNext(); ) {
                    	IStatistic statistic = (IStatistic) statistics.next();
                    	
                    	if (statistic == metricsManager.m_elapsedCollectionTimeStatistic) {
                    		continue;
                    	}
                    	
        				writer.write(NEWLINE);

                    	String type = statistic.getClass().getName();
                    	// Keeps the simple class name; with no dot, lastIndexOf gives -1 and the
                    	// whole name is kept.
                    	type = type.substring(type.lastIndexOf('.') + 1);
                        writer.write("    - " + statistic.hashCode());
                        // statistics not used by any active metric are marked with '*'
                        if (!usedStatistics.contains(statistic)) {
                            writer.write("*");
                        }
                        writer.write(" (type=" + type + ")");
                    }
    			}
            }

			writer.write(NEWLINE);

		}

        /**
         * Returns the new mask and opens or closes the tracer shared by both ids; a missing level
         * counts as 0.
         */
        private int parseTraceLevel(String doiID, HashMap parameters, StringBuffer buffer,
                int currentTraceMask, int otherTraceMask) throws Exception {

            String traceLevel = (String) parameters.get("integerTraceLevel");
            
            if (traceLevel == null) {
                traceLevel = new String("0");
            }
            
            int traceMask = Integer.parseInt(traceLevel);
            
            // The tracer is closed only when this mask goes from set to 0 and the other mask is
            // already 0, since both ids write to the same tracer.
            if (traceMask == MetricsManager.SDF_TRACE_NOTHING && currentTraceMask > 0 &&
            		otherTraceMask == MetricsManager.SDF_TRACE_NOTHING && super.m_tracer != null) {
                super.m_tracer.close();
                super.m_tracer = null;
            }
            
            // Any positive mask opens the tracer if needed, reports its file and writes a start
            // line; a negative value is returned as the mask without opening it.
            if (traceMask > 0) {
                
				if (super.m_tracer == null) {
					super.m_tracer = super.m_diagnosticsContext.getTracer();
				}
                
                buffer.append("Trace file for \"").append(super.m_subsystemName).append("\" [").append(doiID)
                    .append("] is \"").append(super.m_tracer.getFilePath()).append("\"");
                
                super.m_tracer.trace("Start tracing " + super.m_subsystemName + '.' + doiID + " with tracing level " + traceLevel, false);
            }
            
            return traceMask;
        }
        
		////////////////////////////////////////////////////////////////////////
		// MetricsManagerDiagnostics runtime tracing hooks
		////////////////////////////////////////////////////////////////////////
        
        private void traceStatisticRegistrations(MetricsManager metricsManager) {
        	// Returns at once unless the registration-counts bit is set and a tracer is open. The
        	// manager lock is reentrant, so this synchronized block does not block the
        	// unregisterStatistic call that already holds it.
        	if ((m_sdfStatisticsTraceMask & MetricsManager.SDF_TRACE_REGISTRATION_COUNTS) == 0) {
        		return;
        	}
			ITracer tracer = m_tracer;
			if (tracer == null) {
				return;
			}
			synchronized(metricsManager) {
			    // Without the verbose bit the 500th and 1000th unregistrations trace; with it, the
			    // 100th, 200th and so on.
			    int factor = ((m_sdfStatisticsTraceMask & MetricsManager.SDF_TRACE_VERBOSE) == 0 ? 500 : 100);
				if (metricsManager.m_statisticUnregistrations % factor == 0) {
					StringBuffer sb =  new StringBuffer();
					sb.append("<statistic registrations> " + metricsManager.m_componentName);
					sb.append(" registrations=").append(metricsManager.m_statisticRegistrations);
					sb.append(", unregistrations=").append(metricsManager.m_statisticUnregistrations);
					this.traceSb(sb, tracer);
				}
			}
        }

        /**
         * Same test as traceStatisticRegistrations, using the metrics mask and metric counters;
         * unregisterMetric calls it right after its count rises.
         */
        private void traceMetricRegistrations(MetricsManager metricsManager) {
        	if ((m_sdfMetricsTraceMask & MetricsManager.SDF_TRACE_REGISTRATION_COUNTS) == 0) {
        		return;
        	}
			ITracer tracer = m_tracer;
			if (tracer == null) {
				return;
			}
			synchronized(metricsManager) {
                int factor = ((m_sdfMetricsTraceMask & MetricsManager.SDF_TRACE_VERBOSE) == 0 ? 500 : 100);
				if (metricsManager.m_metricUnregistrations % factor == 0) {
					StringBuffer sb =  new StringBuffer();
					sb.append("<metric registrations> " + metricsManager.m_componentName);
					sb.append(" registrations=").append(metricsManager.m_metricRegistrations);
					sb.append(", unregistrations=").append(metricsManager.m_metricUnregistrations);
					this.traceSb(sb, tracer);
				}
			}
        }
        
        /**
         * An IOException from the tracer is printed and swallowed, so a tracing failure never
         * interrupts a registration change.
         */
        private void traceSb(StringBuffer sb, ITracer tracer) {
			try {
				tracer.trace(sb.toString(), false);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
    }
    
}
