/*
 * Keeps a catalog of metric definitions, the enabled metric identities and patterns, the metrics
 * registered with a statistic and an analyzer, and the enabled and active threshold alerts. All of
 * this sits behind the instance monitor, and m_activeAlerts also has its own lock. init must run
 * first: it binds the component context and creates the TimeKeeper statistic that startRefreshing
 * stamps. The first registerMetric, resetMetrics or interval change starts a daemon Timer whose
 * MetricRefresher calls refresh() once per refresh interval; refresh stamps m_currencyTimestamp,
 * drives statistic providers, refreshes each statistic, then checks active alerts and sends a
 * notification when one trips. Readers build IMetricsData snapshots by running each registration's
 * analyzer, and cleanup sets a closing flag that turns timer ticks and most mutators into no-ops.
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
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MetricsManager implementation class
 * 
 */
public class MetricsManager implements IMetricsManager, IMetricsRegistrar
{
   /**
    * Tracing switches that print to System.out; they are static and shared by every manager in the
    * JVM.
    */
   private static boolean      DEBUG_CONFIG         = false;
   /**
    * Guards the per-tick and per-evaluation tracing; every such print is also combined with
    * DEBUG_AGENT or a non-agent component.
    */
   private static boolean      DEBUG_STATS          = false;
   private static boolean      DEBUG_ALERTS         = false;
   /**
    * When false, stats tracing is suppressed for a component whose name is exactly "AGENT" (see
    * m_isAgent), even if DEBUG_STATS is on.
    */
   private static boolean      DEBUG_AGENT          = false; 

   /**
    * Shared message for the IllegalArgumentException thrown when a required metric identity is
    * null.
    */
   private static String       METRICID_NONNULL     = "Metric identity cannot be null";
   
   /**
    * Set exactly once by init; a second init throws. sendAlertNotification needs it to build and
    * send notifications.
    */
   private IComponentContext   m_mfContext;
   /**
    * Stays empty until init runs and is used only in trace output.
    */
   private String              m_componentName      = "";
   /**
    * True only when the context's component name equals "AGENT"; it changes nothing except which
    * trace lines print.
    */
   private boolean             m_isAgent;
   /**
    * Set by cleanup and never reset in this class, so after cleanup timer ticks return at once and
    * registration, enabling and restarting do nothing.
    */
   private boolean             m_isClosing          = false;

   /* Metric identity as key to value IMetricInfo */
   protected HashMap           m_metricInfos        = new HashMap( );

   /* List of iMetricIdentity as key to value RegisteredMetric */
   protected HashMap           m_activeMetrics      = new HashMap( );

   /**
    * Every statistic refreshed on each tick: those behind registered metrics plus the TimeKeeper
    * statistic from init. Membership follows the statistic's equals and hashCode.
    */
   protected HashSet           m_statistics         = new HashSet( );
   /* tracks usage of historical statistics; the int[] stored is used as follows:
    * pos 0 = the usage count of the statistic
    */
   protected HashMap           m_historicalStatisticUsage  = new HashMap( );
   
   /* Set of Metric Identities */
   protected HashSet           m_enabledMetricsPatterns     = new HashSet( );

   /* Map of metric identity pattern as key to set of Alerts */
   protected HashMap           m_enabledAlerts      = new HashMap( );

   /* Set of active IAlert objects */
   protected HashSet           m_activeAlerts        = new HashSet( );
   
   /* current metric collection id */
   protected long              m_currentMetricId     = 0L;
   
   /**
    * Extra attributes copied onto every alert notification. The caller's map is kept by reference,
    * so cleanup clears that same map object.
    */
   private Map                 m_alertNotificationAttributes = null;
   /**
    * Log category passed to createNotification for every alert; it stays 0 until
    * registerAlertNotificationProperties sets it.
    */
   private short               m_alertNotificationCategory = 0;

   /** Timestamp for latest sampling of metrics */
   protected long              m_currencyTimestamp;
   
   /**
    * The TimeKeeper statistic created in init. Its provider stores the current time on every
    * refresh and reset, and startRefreshing stamps it whenever the timer restarts.
    */
   protected HistoricalStatistic    m_elapsedCollectionTimeStatistic;
   /**
    * Analyzer for value type 2 (a Total in getMetricAnalyzer's switch), applied to the TimeKeeper
    * statistic by getElapsedCollectionTime().
    */
   protected IMetricAnalyzer        m_elapsedCollectionTimeAnalyzer;
   /**
    * Null until the first startRefreshing; registerMetric and registerStatistic read null as "not
    * yet refreshing". Each restart cancels this timer and replaces it with a new daemon Timer.
    */
   protected Timer             m_intervalTimer;

   /** Rate and PeakRate analyzers bound to this manager, indexed by value type */
   private final IMetricAnalyzer [] m_rateAnalyzers = new IMetricAnalyzer [ DEFAULT_ANALYZERS.length ];

   /**
    * Range for setRefreshInterval, in milliseconds: 5,000 to 900,000 inclusive.
    */
   protected static final long MIN_REFRESH_INTERVAL       = 5000;       // 5 seconds
   protected static final long MAX_REFRESH_INTERVAL       = 900000;     // 15 minutes
   /**
    * Range for setCollectionInterval, in milliseconds: 60,000 to 86,400,000 inclusive.
    */
   protected static final long MIN_COLLECTION_INTERVAL    = 60000;      // 1 minute
   protected static final long MAX_COLLECTION_INTERVAL    = 86400000;   // 24 hours
   /**
    * Upper bound on collection interval divided by refresh interval. Both ranges together would
    * allow 86,400,000 / 5,000 = 17,280, so the setters also check this ratio.
    */
   protected static final int  MAX_HISTORY_VALUES         = 250;     // 250 values
   
   /** 
    * Interval in milliseconds between calls to start refreshing 
    */
   protected long              m_refreshInterval         = 20000;     // 20 seconds
   
   /** Interval in milliseconds that metrics are being collected */
   protected long              m_collectionInterval      = 600000;     // 10 minutes
   
   /** 
    * Max number of values to keep for historical statistics 
    * this member is only used at startup or when refresh or collection intervals change
    */
   protected int               m_numHistoricalValues     = (int)(m_collectionInterval/m_refreshInterval);


   /** Array of Metric Info objects */
   protected static final IMetricInfo []       EMPTY_INFO_ARRAY    = new IMetricInfo [ 0 ];
   /**
    * Zero-length arrays passed to toArray so the result has the right element type.
    */
   protected static final IMetric []           EMPTY_METRIC_ARRAY  = new IMetric [ 0 ];
   protected static final IAlert []             EMPTY_ALERT_ARRAY   = new IAlert [ 0 ];

   /**
    * Its length of 14 bounds the valid value types 0 to 13 in getMetricAnalyzer and also sizes the
    * per-manager m_rateAnalyzers. Only slots 0 to 5 are filled here; slots 6 to 13 stay null
    * because those analyzers are cached per manager.
    */
   protected static final IMetricAnalyzer []   DEFAULT_ANALYZERS   = new IMetricAnalyzer [ 14 ]; 

   // CONSTRUCTOR
   /**
    * Constructor
    */
   public MetricsManager(IMetricInfo [] myMetricInfo)
   {
      // Every definition is indexed by its identity. A null array throws NullPointerException, and
      // a later entry with an equal identity replaces an earlier one in m_metricInfos.
      for (int n=0; n<myMetricInfo.length; n++)
      {
         if (DEBUG_CONFIG)
            System.out.println("MetricsManager " + myMetricInfo[n]);
         m_metricInfos.put(myMetricInfo[n].getMetricIdentity(), myMetricInfo[n]);
         
         // Non-dynamic metrics start enabled. internalDisableMetrics removes only dynamic entries,
         // so these stay enabled until cleanup clears everything.
         if(!myMetricInfo[n].isDynamic())
         {
            m_enabledMetricsPatterns.add(myMetricInfo[n].getMetricIdentity());
         }
      }
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#init(com.bradetec.mf.common.IComponentContext)
    */
   public synchronized void init(IComponentContext mfContext)
   {
      // init is one-shot: a second call throws even with the same context, so the TimeKeeper
      // statistic is never created twice.
      if(m_mfContext != null)
      {
         throw new IllegalStateException("Context already set");
      }
      
      m_mfContext = mfContext;
      m_componentName = m_mfContext.getComponentName().getComponentName();
      // Exact, case-sensitive comparison; only this flag decides whether DEBUG_AGENT governs
      // tracing.
      m_isAgent = m_componentName.equals("AGENT");

      // setup elapsed-time statistic for computing collection interval
      m_elapsedCollectionTimeAnalyzer = this.getMetricAnalyzer((short) 2);
      
      // Over the manager's life this sampled statistic holds the time at each refresh tick and
      // reset. getElapsedCollectionTime reads it through the value-type-2 analyzer and through
      // getLastValues.
      m_elapsedCollectionTimeStatistic = new HistoricalSampledStatistic((short) 0, true, false,
         new IStatisticProvider[]{ new IStatisticProvider( )
               {
                  public void updateStatistic(ISampledStatistic stat)
                  {
                     stat.updateValue(System.currentTimeMillis( ));
                  }
       
                  public void resetStatistic(ISampledStatistic stat)
                  {
                     stat.updateValue(System.currentTimeMillis( ));
                  }
               }});
      
      // The name is assigned straight to the field.
      m_elapsedCollectionTimeStatistic.m_name = "TimeKeeper";
      // Once in m_statistics, refresh() updates it on every tick and startRefreshing resizes its
      // history. If cleanup already ran, registerStatistic returns early and the statistic is left
      // out.
      this.registerStatistic(m_elapsedCollectionTimeStatistic);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#cleanup()
    */
   public synchronized void cleanup()
   {
      // Set before the timer is cancelled. A MetricRefresher waiting for the manager monitor sees
      // the flag when it gets the lock and returns without refreshing.
      m_isClosing = true;

      // kill timer tasks and timers
      if (m_intervalTimer != null)
      {
         // cancel stops future runs of the Timer. m_intervalTimer keeps the cancelled timer, and
         // startRefreshing returns early from now on, so nothing replaces it.
         m_intervalTimer.cancel();
      }
      
      // m_metricInfos is not cleared, so definitions stay readable through getMetricsInfo and
      // getMetricInfo after cleanup.
      m_activeMetrics.clear();
      m_statistics.clear();
      m_historicalStatisticUsage.clear();
      m_enabledMetricsPatterns.clear();
      m_enabledAlerts.clear();
      m_activeAlerts.clear();
      if(m_alertNotificationAttributes != null)
         m_alertNotificationAttributes.clear();
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerAlertNotificationProperties(short, java.util.Map)
    */
   public void registerAlertNotificationProperties(short logCategory, Map attributes)
   {
      // Not synchronized; each call replaces the category and attribute map used by later alert
      // notifications.
      m_alertNotificationCategory = logCategory;
      m_alertNotificationAttributes = attributes;
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getMetricsInfo	()
    */
   public IMetricInfo [] getMetricsInfo()
   {
      // Hidden definitions are left out; getAllMetricsInfo is the variant that includes them.
      return internalGetMetricsInfo(false);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[], java.lang.Boolean)
    */
   public synchronized IMetricsData getMetricsData(
      IMetricIdentity metricIds[],
      Boolean triggeredAlerts)
   {
      // Identities that are not registered are skipped. triggeredAlerts must not be null, because
      // internalGetMetricsData calls booleanValue on it.
      return internalGetMetricsData(metricIds, triggeredAlerts, false);
   }
   
   /**
    * getActiveMetrics enumerates the currently active or "sampled" metrics
    * @param metricIds List of metric identities to return.
    * @return Array of metric identities that have been sampled.
    */
   public synchronized IMetricIdentity [] getActiveMetrics(IMetricIdentity metricIds [])
   {
      // Hidden metrics are left out; getAllActiveMetrics includes them. Each returned identity is
      // stamped with its registration sequence number.
      return internalGetActiveMetrics(metricIds, false);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#resetMetrics()
    */
   public synchronized void resetMetrics()
   {
      if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
      {
         System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] *** MetricsManager.resetMetrics");
      }      

      // After cleanup no statistic is reset and the timer is not restarted.
      if (m_isClosing)
      {
         return;
      }
      
      // Iterates every registered statistic, including the TimeKeeper statistic.
      Iterator statistics = m_statistics.iterator();
      while(statistics.hasNext())
      {
         IStatistic stat = (IStatistic)statistics.next();
         // reset all statistics 
         stat.reset();
         
         // Sampled statistics are reset, then each of their providers reseeds them; for the
         // TimeKeeper this writes the current time.
         if(stat instanceof ISampledStatistic)
         {
            final IStatisticProvider[] providers = ((ISampledStatistic) stat).getStatisticProviders();
            for(int n=0; n<providers.length; n++)
            {
               providers[n].resetStatistic((ISampledStatistic)stat);
            }

         }
      }
      
      // Restarting re-sizes historical statistics and schedules a fresh timer whose first tick
      // runs at once, so rates start from the reset values.
      this.startRefreshing();
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   public synchronized IMetricIdentity [] getEnabledMetrics(IMetricIdentity [] identityList)
   {
      return internalGetEnabledMetrics(identityList, false);
   }

   /**
    * 
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#isInstanceEnabled(com.bradetec.mf.common.metrics.IMetricIdentity)
    */
   public synchronized boolean isInstanceEnabled( IMetricIdentity instance )
   {
      // A null instance is rejected before any pattern is tried.
      if (instance == null)
      {
         throw new IllegalArgumentException( METRICID_NONNULL );
      }
      
      // Copies the enabled set into an array before matching. The result is true as soon as the
      // instance falls under any stored identity or pattern, such as the name + ".*" entries added
      // by internalEnableMetrics.
      IMetricIdentity [] identities = (IMetricIdentity [])m_enabledMetricsPatterns.toArray( IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY );
      for (int i = 0; i < identities.length; i++)
      {
         if (instance.isInstanceOf( identities[i] ))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getEnabledAlerts()
    */
   synchronized public IAlert[] getEnabledAlerts(IMetricIdentity [] identityList)
   {
      // Returns the alert definitions as enabled, not the per-instance copies in m_activeAlerts;
      // getActiveAlerts returns those.
      List tempAlerts = new ArrayList();

      for(Iterator keyIterator = m_enabledAlerts.keySet().iterator(); keyIterator.hasNext();)
      {
         IMetricIdentity identity = (IMetricIdentity)keyIterator.next();
         boolean acceptAlert = false;
         // Keeps a key when it falls under any entry of identityList. Several matches set the same
         // flag, so each key's alerts are added only once.
         if (identityList != null)
         {
            for (int n = 0; n < identityList.length; n++)
            {
               if (identity.isInstanceOf(identityList[n]))
               {
                  acceptAlert = true;
               }
            }
         }
         else
         {
            // A null filter accepts every key.
            acceptAlert = true; // takin 'em all!
         }
         
         if (!acceptAlert)
         {
            continue;
         }
         Set alerts = (Set)m_enabledAlerts.get(identity);
         if(alerts != null)
         {
            for(Iterator alertIterator = alerts.iterator(); alertIterator.hasNext();)
            {
               tempAlerts.add(alertIterator.next());
            }
         }
      }

      // Only for tracing; it prints the active alerts under their own lock while the manager
      // monitor is held, the same lock order refresh uses.
      if (DEBUG_ALERTS)
      {
         System.out.println("[" +  m_componentName + "] Active Alerts:");
         synchronized (m_activeAlerts)
         {
            for (Iterator itr = m_activeAlerts.iterator(); itr.hasNext();)
            {
               IAlert a = (IAlert) itr.next();
               System.out.println(a);
            }
         }
      }

      
      return (IAlert[])tempAlerts.toArray(EMPTY_ALERT_ARRAY);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getActiveAlerts()
    */
   public IAlert[] getActiveAlerts()
   {
      // Not synchronized on the manager: the copy is taken under m_activeAlerts' own lock, so the
      // caller gets a snapshot that later activations do not change.
      List tempAlerts = new ArrayList();
      synchronized (m_activeAlerts)
      {
         Iterator activeAlertsIterator = m_activeAlerts.iterator();
         while(activeAlertsIterator.hasNext())
         {
            tempAlerts.add(activeAlertsIterator.next());
         }
      }
      return (IAlert[])tempAlerts.toArray(EMPTY_ALERT_ARRAY);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#enableAlerts	()
    */
   synchronized public IAlert[] enableAlerts(IAlert[] alerts)
   {
      // A null list is rejected even after cleanup; after cleanup a non-null list enables nothing
      // and returns an empty array.
      if(alerts == null)
      {
         throw new IllegalArgumentException("List of alerts cannot be null");
      }
      if (m_isClosing)
      {
         return EMPTY_ALERT_ARRAY;
      }

      ArrayList tempAlerts = new ArrayList();
      
      for(int index=0; index<alerts.length; index++)
      {
         // Alerts are processed one by one; a rejected alert is skipped and left out of the
         // returned array.
         IMetricIdentity id = alerts[index].getMetricIdentity();
         // The metric is unknown when neither its own identity nor its parent's resolves through
         // getMetricInfo.
         IMetricIdentity parentId = getMetricNodeId(id);
         if (parentId == null)
         {
            continue; // metric is unknown
         }

         // should not allow direct enabling of instance patterns
         if( isInstancePattern( id ) )
         {
            // Instance patterns are names whose last component contains "*" under an instance
            // metric; see isInstancePattern.
            continue;
         }
         
         // Non-null here because getMetricNodeId already resolved this identity. An alert whose
         // threshold direction the definition does not support is skipped.
         IMetricInfo info = getMetricInfo(id);
         // Can't do anything if the threshold type is not supported
         if((alerts[index].isHighThreshold() && !info.supportsHighThresholdAlerts()) ||
            (!alerts[index].isHighThreshold() && !info.supportsLowThresholdAlerts()))
         {
            continue;
         }

         // Enabled alerts are keyed by the exact identity given, which may be a plain metric, an
         // instance-metric parent or one instance of it.
         Set alertSet = (Set)m_enabledAlerts.get(id);
         if(alertSet == null)
         {
            alertSet = new HashSet();
            // A new set is stored before matching so later alerts for the same identity join it.
            m_enabledAlerts.put(id, alertSet);
         }
         
         // check existing set to see if it's already there 
         IAlert instance = matchAlert(alertSet, alerts[index]);
         // An alert equal to one already enabled is not added or activated again, but it is still
         // reported as enabled.
         if(instance == null)
         {
            alertSet.add(alerts[index]);
            
            // True for an instance-metric parent and for each of its instances. Copies are created
            // for every registered identity that falls under id, and metrics registered later get
            // theirs in registerMetric.
            if (info.isInstanceMetric())
            {
               IMetricIdentity [] instances = getActiveInstanceMetrics( new IMetricIdentity [] { id } );
               for (int i = 0; i < instances.length; i++)
               {
                  activateAlert(MetricsFactory.createAlert(
                        instances[i],
                        alerts[index].isHighThreshold(),
                        alerts[index].getThresholdValue()
                        ));
               }
            }
            else
            {
               // A plain metric's alert object is activated as given, even if the metric is not
               // registered yet; refresh skips it until the metric is registered.
               activateAlert(alerts[index]);
            }
         }
         // Both new and already enabled alerts are returned, so the result lists every accepted
         // alert.
         tempAlerts.add(alerts[index]);
      }
      return (IAlert[])tempAlerts.toArray(EMPTY_ALERT_ARRAY);
   }
   
   /**
    * Duplicate suppression uses matchAlert's equals check, so an equal alert created again on
    * re-registration is not added twice. Callers already hold the manager monitor, giving the same
    * manager-then-alerts lock order as refresh.
    */
   private void activateAlert(IAlert alert)
   {
      synchronized (m_activeAlerts)
      {
         if(matchAlert(m_activeAlerts, alert) == null)
         {
            if (DEBUG_ALERTS)
            {
               System.out.println("[" + m_componentName + "] Activating " + alert );
            }
            m_activeAlerts.add(alert);
         }
      }
   }
   
   /**
    * Every active alert that is an instance of the given one is removed, so disabling a parent
    * alert also drops all its per-instance copies. Active alerts are cast to Alert, so each must
    * be of that class.
    */
   private void deactivateAlert(IAlert alert)
   {
      synchronized (m_activeAlerts)
      {
         for (Iterator itr = m_activeAlerts.iterator(); itr.hasNext();)
         {
            IAlert active = (IAlert) itr.next();
            if (((Alert)active).isInstanceOf( alert ))
            {
               if (DEBUG_ALERTS)
               {
                  System.out.println("[" + m_componentName + "] deactivating " + active );
               }
               
               // Removal goes through the iterator so the set can be changed while it is being
               // walked.
               itr.remove();
            }
         }
      }
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#disableAlerts	()
    */
   synchronized  public IAlert[] disableAlerts(IAlert[] alerts)
   {
      // Unknown identities and instance patterns are skipped the same way enableAlerts skips them.
      if(alerts == null)
      {
         throw new IllegalArgumentException("List of alerts cannot be null");
      }
      ArrayList tempAlerts = new ArrayList();

      for(int index=0; index<alerts.length; index++)
      {
         IMetricIdentity id = alerts[index].getMetricIdentity();
         IMetricIdentity parentId = getMetricNodeId(id);
         if (parentId == null)
         {
            continue; // metric is unknown
         }

         // should not allow direct disabling of instance patterns
         if( isInstancePattern( id ) )
         {
            continue;
         }

         // Only the set keyed by the exact identity is searched, so an alert enabled on a parent
         // has to be disabled through that parent.
         Set alertSet = (Set)m_enabledAlerts.get(id);
         if(alertSet != null)
         {
            // handle any instantiated alerts
            IAlert instance = matchAlert(alertSet, alerts[index]);
            // matchAlert returns the stored element, so the set removes the object it actually
            // holds.
            if(instance != null)
            {
               if (DEBUG_ALERTS)
               {
                  System.out.println("[" + m_componentName + "] Disabling alert " + instance );
               }
               alertSet.remove(instance);
               // Also removes the per-instance copies created from this definition.
               deactivateAlert(instance);
            }
            
            // Dropping the empty set matters: getEnabledAlerts would list the key, and
            // registerMetric would find an empty set instead of falling back to the parent's
            // alerts.
            if(alertSet.size() == 0)
            {
               m_enabledAlerts.remove(id);
            }
         }
      }
      return (IAlert[])tempAlerts.toArray(EMPTY_ALERT_ARRAY);
   }

   /**
    * Same as enableMetrics but hidden definitions may also be enabled.
    */
   synchronized public IMetricIdentity[] enableAllMetrics(IMetricIdentity [] metricIdentityPatterns)
   {
      return internalEnableMetrics(metricIdentityPatterns, true);
   }
   

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#disableAllMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   public synchronized IMetricIdentity[] disableAllMetrics( IMetricIdentity[] metricIdentityPatterns )
   {
      // Same as disableMetrics; the flag makes no difference, because internalDisableMetrics never
      // reads includeHidden.
      return internalDisableMetrics(metricIdentityPatterns, true);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getAllMetricsInfo()
    */
   public IMetricInfo[] getAllMetricsInfo()
   {
      // Returns every definition, hidden ones included, straight from the map's values.
      return internalGetMetricsInfo(true);
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getAllEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   public synchronized IMetricIdentity[] getAllEnabledMetrics( IMetricIdentity[] identityList )
   {
      // With a null list this returns the enabled set as stored.
      return internalGetEnabledMetrics(identityList, true);
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getAllActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   public synchronized IMetricIdentity[] getAllActiveMetrics( IMetricIdentity[] identityList )
   {
      // Hidden metrics are included; identities are stamped the same way as in getActiveMetrics.
      return internalGetActiveMetrics(identityList, true);
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getAllMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[], java.lang.Boolean)
    */
   public synchronized IMetricsData getAllMetricsData(IMetricIdentity[] metricIdentityPatterns, Boolean withAlerts)
   {
      // Like getMetricsData, but it is not the hidden-filtering flag that changes anything:
      // internalGetMetricsData ignores includeHidden.
      return internalGetMetricsData(metricIdentityPatterns, withAlerts, true);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getAllMetricsData()
    */
   public synchronized IMetricsData getAllMetricsData()
   {
      // Evaluates every registration with no triggered-alert info.
      return internalGetMetricsData(m_activeMetrics.values());
   }

   /**
    * @param metricIdentities the parents to look for
    * @return the active metric instances of the given instance metric parents
    */
   private IMetricIdentity[] getActiveInstanceMetrics(IMetricIdentity[] metricIdentities)
   {
      // Its only caller, enableAlerts, has already rejected unknown identities, so getMetricInfo
      // does not return null here.
      ArrayList ids = new ArrayList();
      
      for (int i = 0; i < metricIdentities.length; i++)
      {
         IMetricInfo metricInfo = getMetricInfo( metricIdentities[i] );
   
         // Identities whose definition is not an instance metric add nothing.
         if( metricInfo.isInstanceMetric() )
         {
            for (Iterator itr = m_activeMetrics.keySet().iterator(); itr.hasNext();)
            {
               IMetricIdentity identity = (IMetricIdentity) itr.next();
               // Collects each registered identity that falls under the given one; for a parent
               // "A.B" this is every registered instance such as "A.B.x".
               if(identity.isInstanceOf(metricIdentities[i]))
               {
                  ids.add(identity);
               }
            }
         }
      }
      
      return (IMetricIdentity[])ids.toArray(IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY);
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerMetric(com.bradetec.mf.common.metrics.IMetricIdentity, com.bradetec.mf.common.metrics.manager.IStatistic)
    */
   public void registerMetric(IMetricIdentity metricIdentity, IStatistic statistic)
   {
      // Unknown identities fail with NullPointerException on info, because getMetricInfo returns
      // null for them.
      if(metricIdentity == null)
      {
         throw new IllegalArgumentException(METRICID_NONNULL);
      }
      
      IMetricInfo info = getMetricInfo(metricIdentity);

      if( info.isInstanceMetric() && info.getMetricIdentity().equals( metricIdentity ) )
      {
         throw new IllegalArgumentException( "Cannot register an instance metric parent" );
      }
      
      // The default analyzer comes from the definition's value type; types outside 0 to 13 throw
      // in getMetricAnalyzer.
      IMetricAnalyzer analyzer = getMetricAnalyzer(info.getValueType());
      registerMetric(metricIdentity, analyzer, statistic);

   }
   
   


   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerMetric(com.bradetec.mf.common.metrics.IMetricIdentity, com.bradetec.mf.common.metrics.manager.IMetricAnalyzer, com.bradetec.mf.common.metrics.manager.IStatistic)
    */
   synchronized public void registerMetric(IMetricIdentity metricIdentity, IMetricAnalyzer analyzer, IStatistic stat)
   {
      // Tracing happens before validation, so even rejected registrations are printed.
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Registering metric " + metricIdentity + " for statistic = " + stat + " with analyzer = " + analyzer );
      }

      if(metricIdentity == null)
      {
         throw new IllegalArgumentException(METRICID_NONNULL);
      }
      IMetricInfo info = getMetricInfo(metricIdentity);
      // An instance metric is registered only under a child identity, such as "A.B.x" resolving to
      // the definition "A.B" through getMetricInfo's parent lookup.
      if( info.isInstanceMetric() && info.getMetricIdentity().equals( metricIdentity ) )
      {
         throw new IllegalArgumentException( "Cannot register an instance metric parent" );
      }
      
      // A non-instance metric is registered only under its exact defined identity; a child name
      // that would reach it through the parent lookup is rejected.
      if( !info.isInstanceMetric() && !info.getMetricIdentity().equals( metricIdentity ) )
      {
         throw new IllegalArgumentException( "Cannot register a metric parent" );
      }
      // After cleanup the call returns without registering, but only after validation, so invalid
      // identities still throw.
      if (m_isClosing)
      {
         return;
      }

      // metric has already been registered
      if( m_activeMetrics.get(metricIdentity) != null )
      {
         // Registering again leaves the first statistic and analyzer in place; the new ones are
         // ignored.
         return;
      }
      
      // The statistic joins m_statistics before the metric becomes active, both under the monitor,
      // so the next tick already refreshes it.
      registerStatistic(stat);
            
      // Sequence numbers start at 1 for the first registration and are never reused; they are
      // later stamped onto returned identities as their hash.
      m_currentMetricId++;
      m_activeMetrics.put(metricIdentity, new RegisteredMetric(metricIdentity, stat, analyzer, m_currentMetricId));
      
      // fall back to the alerts enabled on the parent metric
      Set alerts = (Set)m_enabledAlerts.get(metricIdentity);
      if(alerts == null)
      {
         // Alerts enabled on the exact identity win; only when none exist are the parent node's
         // alerts used. For a plain metric the node id is the identity itself, so both lookups
         // read the same key.
         alerts = (Set)m_enabledAlerts.get(getMetricNodeId(metricIdentity));
      }
      if(alerts != null)
      {
         for(Iterator itr = alerts.iterator(); itr.hasNext();)
         {
            // create an alert for this metric instance
            IAlert alert = (IAlert)itr.next();
            // Each enabled definition becomes a fresh alert bound to this identity with the same
            // threshold direction and value.
            IAlert newAlert = MetricsFactory.createAlert(
                  metricIdentity,
                  alert.isHighThreshold(),
                  alert.getThresholdValue()
               );
            // An alert equal to one already active, for example one activated earlier by
            // enableAlerts, is not added again.
            activateAlert( newAlert );
         }
      }
      
      // if it's the first time registering then start refreshing
      if (m_intervalTimer == null && !m_isClosing)
      {
         // Only the first registration starts the timer; later ones join the running cycle because
         // refresh walks m_statistics on every tick.
         startRefreshing();
      }
      
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#registerStatistic(com.bradetec.mf.common.metrics.manager.IStatistic)
    */
   synchronized public void registerStatistic(IStatistic stat)
   {
      // Statistics are deduplicated by equals and hashCode, so a statistic shared by several
      // metrics is refreshed once per tick.
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Registering statistic " + stat );
      }
      if (m_isClosing)
      {
         return;
      }
      if(!m_statistics.contains(stat))
      {
         if (DEBUG_CONFIG)
         {
            System.out.println("[" + m_componentName + "] Adding statistic " + stat );
         }
         m_statistics.add(stat);
         // Starts as null and gets an array only for historical statistics.
         int[] usage = null;
         
         if(stat instanceof IHistoricalStatistic)
         {
            // count the registrations using this historical statistic
            usage = (int[])m_historicalStatisticUsage.get(stat);
            if(usage == null)
            {
               // A new counter starts at 0 and is incremented to 1 below.
               usage = new int[1];
               usage[0] = 0;
               // check for refreshing before adding m_numHistoricalValues to stat
               if(m_intervalTimer != null)
               {
                  ((IHistoricalStatistic)stat).setNumValues(m_numHistoricalValues);
               }
            }
            // The counter object is mutated in place and stored back under the statistic as key.
            usage[0]++;
            m_historicalStatisticUsage.put(stat, usage);
         }

      }
      else
      {
         if (DEBUG_CONFIG)
         {
            System.out.println("[" + m_componentName + "] Statistic " + stat + " already registered" );
         }
      }
   }
	
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#unregisterStatistic(com.bradetec.mf.common.metrics.manager.IStatistic)
    */
   synchronized public void unregisterStatistic(IStatistic stat)
   {
      // Unknown statistics are ignored apart from tracing.
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Unregistering statistic " + stat );
      }
      if(m_statistics.contains(stat))
      {
         // make sure there are no active metrics using it
         boolean statUsed = false;
         // Registrations are compared by hashCode of their statistic, and the scan stops at the
         // first one found.
         for(Iterator itr = m_activeMetrics.values().iterator(); itr.hasNext(); )
         {
            RegisteredMetric entry = (RegisteredMetric)itr.next();
            if(entry.getStatistic().hashCode() == stat.hashCode())
            {
               statUsed = true;
               break;
            }
         }
         
         // remove any unused statistics 
         if(!statUsed)
         {            
            // Once removed, refresh and startRefreshing no longer touch the statistic.
            m_statistics.remove(stat);
            if (DEBUG_CONFIG)
            {
               System.out.println("[" + m_componentName + "] Removing statistic " + stat );
            }           
            if(stat instanceof IHistoricalStatistic)
            {
               // The counter exists because registerStatistic created one when it added this
               // historical statistic. A count of 1 removes the entry; a higher count is
               // decremented.
               int[] usage = (int[])m_historicalStatisticUsage.get(stat);
               if (usage[0] == 1)
               {
                  m_historicalStatisticUsage.remove(stat);
               }
               else
               {
                  usage[0]--;
                  m_historicalStatisticUsage.put(stat, usage);
               }
            }
         }
         else
         {
            // A statistic still used by an active metric stays registered and keeps being
            // refreshed.
            if (DEBUG_CONFIG)
            {
               System.out.println("[" + m_componentName + "] Statistic " + stat + " still in use" );
            }
            // is active -- so don't remove
         }
      }
      else
      {
         if (DEBUG_CONFIG)
         {
            System.out.println("[" + m_componentName + "] Statistic " + stat + " not registered" );
         }
      }
   }

   /**
    * Returns the defined identity that owns this one: the parent for an instance such as "A.B.x",
    * the identity itself for a plain metric, or null when unknown.
    */
   private IMetricIdentity getMetricNodeId(IMetricIdentity metricIdentity)
   {
      IMetricInfo metricInfo = getMetricInfo(metricIdentity);
      if (metricInfo == null)
         return null;
      else
         return metricInfo.getMetricIdentity();
   }
   
   /**
    * Example: for "A.B.x" under instance metric "A.B" this returns "x". Parents, plain metrics and
    * unknown identities give null.
    */
   private String getInstanceName(IMetricIdentity metricIdentity)
   {
      IMetricInfo metricInfo = getMetricInfo(metricIdentity);
      
      if( metricInfo != null && metricInfo.isInstanceMetric() && !metricIdentity.equals(metricInfo.getMetricIdentity() ) )
      {
         String [] names = metricIdentity.getNameComponents( );
         return names[names.length-1];
      }
      else
         return null;
   }
   
   private boolean isInstancePattern(IMetricIdentity metricIdentity )
   {
      String instance = getInstanceName( metricIdentity );
      if( instance == null )
         return false;
      
      // "A.B.*" under instance metric "A.B" has instance "*" and counts as a pattern; "A.B.x" does
      // not.
      return ( instance.indexOf("*") >= 0 );
   }


   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   synchronized public IMetricIdentity [] enableMetrics(IMetricIdentity [] metricIdentityPatterns)
   {
      // Hidden definitions are skipped; enableAllMetrics includes them.
      return internalEnableMetrics(metricIdentityPatterns, false);
   }

   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[])
    */
   synchronized public IMetricIdentity [] disableMetrics(IMetricIdentity [] metricIdentityPatterns )
   {
      // Shares internalDisableMetrics with disableAllMetrics.
      return internalDisableMetrics(metricIdentityPatterns, false);
   }

   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#unregisterMetric(com.bradetec.mf.common.metrics.IMetricIdentity)
    */
   synchronized public void unregisterMetric(IMetricIdentity metricIdentity)
   {
      // getMetricInfo returns null for an unknown identity, and the info.isInstanceMetric call
      // then throws NullPointerException.
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Unregistering metric " + metricIdentity );
      }
      IMetricInfo info = getMetricInfo(metricIdentity);
      if( info.isInstanceMetric() && info.getMetricIdentity().equals( metricIdentity ) )
      {
         throw new IllegalArgumentException( "Cannot unregister an instance metric parent" );
      }

      // handle dynamic metrics only
      if( !info.isDynamic() )
      {
         // Non-dynamic metrics stay registered; in this class only cleanup removes them.
         return;
      }

      // A dynamic metric that is not registered needs no cleanup.
      RegisteredMetric regStat = (RegisteredMetric)m_activeMetrics.get(metricIdentity);
      if(regStat == null)
      {
         // Past this point the identity leaves m_activeMetrics before unregisterStatistic runs, so
         // this registration no longer counts as a use of its statistic. The statistic is then
         // dropped unless another active metric shares it, and finally every active alert for this
         // exact identity is removed.
         return; // not active
      }

      // remove from active metrics
      m_activeMetrics.remove(metricIdentity);      
      
      // remove associated statistic 
      unregisterStatistic(regStat.getStatistic());

      // see if there are outstanding alerts and remove them!      
      deactivateAlerts(metricIdentity);
   }

   
   /**
    * Unlike deactivateAlert, this matches alerts by exact identity equality, so only alerts bound
    * to this one registration are removed.
    */
   private void deactivateAlerts(IMetricIdentity metricIdentity)
   {
      synchronized (m_activeAlerts)
      {
         // remove associated alert - could be multiple
         for(Iterator itr = m_activeAlerts.iterator(); itr.hasNext();)
         {
            IAlert alert = (IAlert)itr.next();
            if(metricIdentity.equals(alert.getMetricIdentity()))
            {
               itr.remove();
            }
         }
      }
   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getRefreshInterval()
    */
   public long getRefreshInterval()
   {
      // Read without the manager monitor.
      return m_refreshInterval;
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#setRefreshInterval()
    */
   synchronized public void setRefreshInterval(long newValue)
                                                          throws MFException
   {
      // Example: 4,999 is rejected, while 5,000 and 900,000 are accepted.
      if (newValue < MIN_REFRESH_INTERVAL)
      {
         throw new MFException( "Refresh interval cannot be < " + MIN_REFRESH_INTERVAL + " milliseconds." );
      }

      if( newValue > MAX_REFRESH_INTERVAL)
      {
         throw new MFException( "Refresh interval cannot be > " + MAX_REFRESH_INTERVAL + " milliseconds." );
      }

      // The check uses the new refresh interval. If the ratio exceeds MAX_HISTORY_VALUES, both
      // intervals are reset to 20000 and 600000 before the exception is thrown.
      int numSamples = (int)(m_collectionInterval / newValue);
      // Worked example: with a collection interval of 86,400,000, a new refresh of 300,000 gives
      // 288 > 250 and fails; 600,000 gives 144 and passes.
      if(numSamples > MAX_HISTORY_VALUES)
      {
         m_refreshInterval= 20000;
         m_collectionInterval = 600000;
         
         throw new MFException( "Collection interval divided by Refresh interval cannot be > " + MAX_HISTORY_VALUES + "." );
      }
      
      // Setting the current value again changes nothing and does not restart the timer.
      if(newValue != m_refreshInterval)
      {
         m_refreshInterval = newValue;
         // Example: 600,000 / 30,000 = 20 historical values; integer division drops any remainder.
         m_numHistoricalValues = (int)(m_collectionInterval/m_refreshInterval);
         
         if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
         {
            System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] *** MetricsManager.setRefreshInterval = " + m_refreshInterval);
         }      
         
         // After cleanup the new interval is stored but the timer is not restarted.
         if (m_isClosing)
         {
            return;
         }
         
         // Restarting re-sizes every historical statistic to the new count and reschedules the
         // ticks at the new rate.
         startRefreshing();
      }

   }

   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getCollectionInterval()
    */
   public long getCollectionInterval()
   {
      return m_collectionInterval;
   }
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#setCollectionInterval()
    */
   synchronized public void setCollectionInterval(long newValue)
                                                         throws MFException
   {
      // Example: 59,999 is rejected; 60,000 and 86,400,000 are accepted.
      if (newValue < MIN_COLLECTION_INTERVAL)
      {
         throw new MFException( "Collection interval cannot be < " + MIN_COLLECTION_INTERVAL + " milliseconds." );
      }
      
      if( newValue > MAX_COLLECTION_INTERVAL )
      {
         throw new MFException( "Collection interval cannot be > " + MAX_COLLECTION_INTERVAL + " milliseconds." );
      }

      // The ratio check uses the new collection interval. If the ratio exceeds
      // MAX_HISTORY_VALUES, the intervals fall back to 20000/600000 (30 values) and the call
      // fails.
      int numSamples = (int)(newValue / m_refreshInterval);
      // Worked example: with refresh at 20,000, a collection interval of 6,000,000 gives 300 > 250
      // and fails; 5,000,000 gives 250 and passes.
      if(numSamples > MAX_HISTORY_VALUES)
      {
         m_refreshInterval= 20000;
         m_collectionInterval = 600000;
         
         throw new MFException( "Collection interval divided by Refresh interval cannot be > " + MAX_HISTORY_VALUES + "." );
      }

      // An unchanged value skips the restart.
      if (newValue != m_collectionInterval)
      {
         m_collectionInterval = newValue;
         // Example: 1,200,000 / 20,000 = 60 values per historical statistic after the restart.
         m_numHistoricalValues = (int)(m_collectionInterval/m_refreshInterval);
         if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
         {
            System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] *** MetricsManager.setCollectionInterval = " + m_collectionInterval);
         }      
         
         if (m_isClosing)
         {
            return;
         }

         // The restart applies the new history size and a fresh schedule.
         startRefreshing();
      }
   }

   /**
    * Returns the elapsed time of the current collection cycle.
    * @return the elapsed collection time in milliseconds
    */
   synchronized long getElapsedCollectionTime()
   {
      // The analyzer returns value at index 0 and timestamp at index 1, the layout
      // internalGetMetricsData also relies on.
      long[] elapsedTime = m_elapsedCollectionTimeAnalyzer.evaluateValue(m_elapsedCollectionTimeStatistic);
      if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
      {
         System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] " + "ElapsedCollectionTime = " + elapsedTime[0] + " timestamp = " + elapsedTime[1] );
      }
      return elapsedTime[0];
   }
   
   /**
    * returns the sum of the most recent values of Elapsed Collection CycleTime
    * @param numValues
    * @return the sum of numValues most recent Collection CycleTime values
    */
   long getElapsedCollectionTime(final int numValues)
   {
      // The values array is fetched under the monitor but summed outside it.
      long[] values = null;
      synchronized (this)
      {
         values = m_elapsedCollectionTimeStatistic.getLastValues();
      }
      
      // no values collected yet
      if(values == null)
      {
         // Before any values exist, null maps to 0.
         return 0;
      }
      
      // Example: 10 stored values and numValues 30 sum all 10; a zero or negative numValues sums
      // nothing and returns 0.
      int maxValues = (values.length < numValues)?values.length:numValues;
      
      long sumOfValues = 0;
      for(int i=0; i<maxValues; i++)
      {
         sumOfValues += values[i];
      }
      
      return sumOfValues;
   }
   
   
   /**
    * @see com.bradetec.mf.common.metrics.manager.IMetricsManager#getCurrencyTimestamp()
    */
   public long getCurrencyTimestamp()
   {
      // Set at the start of each refresh and read here without the manager monitor.
      return m_currencyTimestamp;
   }

   /* (non-Javadoc)
    * @see com.bradetec.mf.common.metrics.manager.IMetricsRegistrar#getMetricAnalyzer(short)
    */
   public IMetricAnalyzer getMetricAnalyzer(short valueType)
   {
      // Only the upper bound is checked; a negative type fails on the array index below.
      if( valueType >= DEFAULT_ANALYZERS.length )
      {
         throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + valueType + ']');
      }
      // Analyzers that do not depend on a manager are cached in a static array shared by all
      // managers. The Rate and PeakRate analyzers (types 6 to 13) refer to this manager, so they
      // are cached per manager. Each cache is read and filled under its own lock.
      IMetricAnalyzer [] cache = (valueType >= 6) ? m_rateAnalyzers : DEFAULT_ANALYZERS;
      // The lookup and the store each take the cache lock; the analyzer itself is built outside
      // the lock.
      IMetricAnalyzer analyzer;
      synchronized (cache)
      {
         analyzer = cache[ valueType ];
      }
      
      // Two threads may both build an analyzer for the same type. The second locked block keeps
      // whichever was stored first and returns that one to both.
      if (analyzer == null)
      {
         if (DEBUG_CONFIG)
         {
            System.out.println("[" + m_componentName + "] Creating analyzer for value type: " + valueType );
         }
         switch(valueType)
         {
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
               // Types 6/7, 8/9, 10/11 and 12/13 pair a Rate with a PeakRate that receive the same
               // long argument; the pairs differ only in that value.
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
               throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + valueType + ']');
         }
         synchronized (cache)
         {
            // First store wins; a later builder discards its own instance and returns the cached
            // one.
            if (cache[ valueType ] == null)
            {
               cache[ valueType ] = analyzer;
            }
            analyzer = cache[ valueType ];
         }
      }
      return analyzer;
   }
   
   private void sendAlertNotification(IAlert alert, long measurement)
   {
      // Called from refresh with the manager monitor and m_activeAlerts lock held.
      IMetricIdentity tripIdentity = alert.getMetricIdentity();
      // For an instance alert the notification is named after the parent definition, and the
      // instance name goes in the "Instance" attribute.
      String metricName = getMetricNodeId(tripIdentity).getName();
      String units = getMetricInfo(tripIdentity).getUnits();
      String instance = getInstanceName(tripIdentity);
      long threshold = alert.getThresholdValue();
      boolean highAlert = alert.isHighThreshold();

      if (DEBUG_ALERTS)
      {
         System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "]  **** sendAlertNotification for metric = " + metricName + " instance = " + instance + " Units = " + units + (highAlert?" High":" Low") + " Threshold = " + threshold + " value = " + measurement );
      }

      
      // Without init there is no context to send through, so the call fails here.
      if (m_mfContext == null)
      {
         throw new IllegalStateException("Context not set");
      }
      INotification notification = m_mfContext.createNotification(m_alertNotificationCategory,
                                                                 INotification.SUBCATEGORY_TEXT[ 4 ],
                                                                 metricName,
                                                                 3 );
      // After the standard threshold, value, direction and units attributes, any caller-registered
      // attributes are added.
      notification.setLogType((short) 0);
      notification.setAttribute("Threshold", new Long(threshold) );
      notification.setAttribute("Value", new Long(measurement));
      notification.setAttribute("ThresholdType", (highAlert)?"high":"low");
      notification.setAttribute( "Units", units);
      if( instance != null )
         notification.setAttribute( "Instance", instance);

      if(m_alertNotificationAttributes != null && !m_alertNotificationAttributes.isEmpty())
      {
         for(Iterator keyIterator = m_alertNotificationAttributes.keySet().iterator(); keyIterator.hasNext();)
         {
            String key = (String)keyIterator.next();
            // These are set after the standard attributes, in the key order of the caller's map.
            notification.setAttribute(key, m_alertNotificationAttributes.get(key));
         }
      }
      
      // Sent synchronously on the timer thread while the locks are held.
      m_mfContext.sendNotification(notification);      
   }

   /**
    * refresh the collection information in the registered IStatistic providers 
    * and start the timer task for collecting the data
    */
   protected synchronized void startRefreshing()
   {
      // After cleanup no new timer is ever created.
      if (m_isClosing)
      {
         return;
      }
      if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
      {
         System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Start refreshing" );
      }
      // register the correct number of values for all statistics 
      Iterator statistics = m_statistics.iterator();

      // Every historical statistic, including the TimeKeeper, is sized to m_numHistoricalValues:
      // 30 with the defaults of 600,000 / 20,000.
      while(statistics.hasNext())
      {
         IStatistic stat = (IStatistic)statistics.next();
         if(stat instanceof IHistoricalStatistic)
         {
            ((IHistoricalStatistic)stat).setNumValues(m_numHistoricalValues);
         }
      }
      
      // clear existing timer as we are starting over
      if(m_intervalTimer != null)
      {
         // The old timer stops; a run already waiting for the monitor is not stopped by cancel.
         m_intervalTimer.cancel();
      }

      // Daemon thread, so the timer does not keep the JVM alive.
      m_intervalTimer = new Timer(true);
      // reset the elapsed collection statistic as we are starting over
      m_elapsedCollectionTimeStatistic.updateValue(System.currentTimeMillis());
      // now start refreshing
      MetricRefresher metricRefresher = new MetricRefresher( this );
      // The first tick runs immediately. Fixed-rate scheduling runs missed ticks back to back, and
      // MetricRefresher measures that lateness.
      m_intervalTimer.scheduleAtFixedRate(metricRefresher, 0, m_refreshInterval);
   }
    
   /**
    * see if metric should be shown
    * @param metricIdentity
    * @return true if hidden and should not be displayed, else false
    */
   private boolean isHiddenMetric(IMetricIdentity metricIdentity)
   {
      // Unknown identities count as visible. The cast means every stored definition must be a
      // MetricInfo.
      MetricInfo info = (MetricInfo)getMetricInfo(metricIdentity);
      if( info == null )
      {
         return false;
      }
      return info.isHidden();
   }
   
   /**
    * getMetricsInfo returns a list of metric metrics registered 
    * and defined in this collector
    * @return Array of metric info objects
    */
   private IMetricInfo [] internalGetMetricsInfo( boolean includeHidden )
   {
      if( includeHidden )
      {
         return (IMetricInfo[])m_metricInfos.values().toArray(EMPTY_INFO_ARRAY);
      }
      
      // don't add hidden metrics
      ArrayList metrics = new ArrayList();
      for (Iterator itr = m_metricInfos.values().iterator(); itr.hasNext();)
      {
         IMetricInfo info = (IMetricInfo) itr.next();
         // Filtering relies on the cast to MetricInfo for isHidden.
         if (!((MetricInfo)info).isHidden())
         {
            metrics.add( info );
         }
      }
      
      return (IMetricInfo[]) metrics.toArray( EMPTY_INFO_ARRAY );
   }

   /**
    * getEnabledMetrics returns a list of metric identities enabled 
    * and defined in this collector
    * @return Array of metric identities
    */
   private IMetricIdentity [] internalGetEnabledMetrics( IMetricIdentity [] identityList, boolean includeHidden )
   {
      // Fast path returning the raw enabled set, patterns included, without the hidden check.
      if( identityList == null && includeHidden)
      {
         return (IMetricIdentity[])m_enabledMetricsPatterns.toArray( IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY );
      }
      
      ArrayList tempEnabledMetrics = new ArrayList();
      for(Iterator metricIDIterator = m_enabledMetricsPatterns.iterator(); metricIDIterator.hasNext();)
      {
         IMetricIdentity mid = (IMetricIdentity)metricIDIterator.next();
         
         // skip hidden metrics if needed
         if( isHiddenMetric(mid) && !includeHidden)
         {
            continue;
         }
         
         // With no filter, every visible enabled entry is returned.
         if( identityList == null )
         {
            tempEnabledMetrics.add( mid );
         }
         else
         {
            // No break: an entry matching several filter identities is added once per match, so
            // the result can hold duplicates.
            for( int i = 0; i < identityList.length; i++ )
            {
               if( mid.isInstanceOf( identityList[i] ) )
               {
                  tempEnabledMetrics.add( mid );
               }
            }
         }
      }
      
      return (IMetricIdentity[])tempEnabledMetrics.toArray(IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY);
   }
   
   /**
    * getActiveMetrics enumerates the currently active or "sampled" metrics
    * @param identityList List of metric identities to return.
    * @param includeHidden true is hidden metrics should also be returned
    * @return Array of metric identities that have been sampled.
    */
   private IMetricIdentity [] internalGetActiveMetrics( IMetricIdentity [] identityList, boolean includeHidden )
   {
      ArrayList tempEnabledMetrics = new ArrayList();
      for (Iterator itr = m_activeMetrics.keySet().iterator(); itr.hasNext();)
      {
         IMetricIdentity metricIdentity = (IMetricIdentity) itr.next();
         // Every registered identity resolves, because registerMetric validated it against a
         // definition.
         MetricInfo info = (MetricInfo)getMetricInfo( metricIdentity );
         
         if( !includeHidden && info.isHidden() )
         {
            continue;
         }

         RegisteredMetric metric = (RegisteredMetric)m_activeMetrics.get( metricIdentity );
         if( metric != null )
         {
            MetricIdentity temp = (MetricIdentity)metricIdentity;
            // The identity stored as the map key is itself stamped with its registration sequence
            // number before it is returned.
            temp.setHash( metric.getHash() );
         }
         
         if( identityList == null )
         {
            tempEnabledMetrics.add( metricIdentity );
         }
         else
         {
            // As in internalGetEnabledMetrics, several matching filter entries add the identity
            // more than once.
            for( int i = 0; i < identityList.length; i++ )
            {
               if( metricIdentity.isInstanceOf( identityList[i] ) )
               {
                  tempEnabledMetrics.add( metricIdentity );
               }
            }
         }
      }
      return (IMetricIdentity[])tempEnabledMetrics.toArray(IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY);
   }

   private IMetricIdentity[] internalEnableMetrics(IMetricIdentity[] metricIdentityPatterns, boolean includeHidden)
   {
      if( metricIdentityPatterns == null )
      {
         throw new IllegalArgumentException("List of metric identities cannot be null");
      }
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Enabling metrics:" );
         for (int i = 0; i < metricIdentityPatterns.length; i++)
         {
            System.out.println( " - " + metricIdentityPatterns[i] );
         }
      }
      
      // After cleanup nothing is enabled.
      if (m_isClosing)
      {
         return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
      }
      
      HashSet enableList = new HashSet();
      // Every definition is checked against every pattern. The result lists defined identities
      // that gained a new enabled entry, not the patterns themselves.
      for( Iterator itr = m_metricInfos.values().iterator(); itr.hasNext(); )
      {
         IMetricInfo metricInfo = (IMetricInfo)itr.next();
         MetricInfo info = (MetricInfo)metricInfo;
         
         // skip hidden metrics if needed
         if( info.isHidden() && !includeHidden)
         {
            continue;
         }
         
         IMetricIdentity metricIdentity = metricInfo.getMetricIdentity();            
         
         for(int index=0; index<metricIdentityPatterns.length; index++)
         {
            
            // First case: the definition falls under the pattern.
            if( metricIdentity.isInstanceOf( metricIdentityPatterns[index] ) )
            {
               IMetricIdentity mid = metricIdentity;
               
               // For an instance metric the stored entry is name + ".*", so isInstanceEnabled
               // accepts every instance; "A.B" is stored as "A.B.*".
               if( metricInfo.isInstanceMetric() )
               {
                  //make this into a pattern
                  mid = MetricsFactory.createMetricIdentity( metricIdentity.getName() + ".*" );
               }

               // Entries already enabled are not reported again.
               if( !m_enabledMetricsPatterns.contains( mid ) )
               {
                  m_enabledMetricsPatterns.add( mid );
                  if( !enableList.contains( metricIdentity ) )
                  {
                     enableList.add( metricIdentity );
                  }
               }
               
            }
            else if( metricIdentityPatterns[index].isInstanceOf( metricIdentity ) )
            {
               // Second case: the pattern falls under the definition, such as "A.B.x" or "A.B.*"
               // under instance metric "A.B". It is stored as given, and only instance metrics
               // accept such patterns.
               if( metricInfo.isInstanceMetric() )
               {
                  if( !m_enabledMetricsPatterns.contains( metricIdentityPatterns[index] ) )
                  {
                     m_enabledMetricsPatterns.add( metricIdentityPatterns[index] );
                     if( !enableList.contains( metricIdentity ) )
                     {
                        enableList.add( metricIdentity );
                     }
                  }
               }
            }
            
         }
      }
      
      // The HashSet means each defined identity appears at most once in the result.
      IMetricIdentity [] identityList = (IMetricIdentity [])enableList.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
      
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Enable list for component " + identityList.length );
         for (int i = 0; i < identityList.length; i++)
         {
            System.out.println( " - " + identityList[i] );
         }
      }
      
      return identityList;
   }

   private IMetricIdentity[] internalDisableMetrics(IMetricIdentity[] metricIdentityPatterns, boolean includeHidden)
   {
      // includeHidden is never read, so hidden and visible entries are handled alike.
      if( metricIdentityPatterns == null )
      {
         throw new IllegalArgumentException("List of metric identities cannot be null");
      }
      if (DEBUG_CONFIG)
      {
         for (int i = 0; i < metricIdentityPatterns.length; i++)
         {
            System.out.println( " - " + metricIdentityPatterns[i] );
         }
      }
      
      HashSet disableList = new HashSet();
      
      
      for(int index=0; index<metricIdentityPatterns.length; index++)
      {
         // Null when the identity resolves to no definition, either directly or through its
         // parent.
         IMetricInfo info = getMetricInfo(metricIdentityPatterns[index]);

         // Unknown identities and exact instance-metric parents are treated as patterns. Each
         // enabled entry under them is removed if its definition is dynamic, and that definition
         // is reported.
         if( info == null || ( info.isInstanceMetric() && info.getMetricIdentity().equals(metricIdentityPatterns[index]) )  )
         {
            // handle patterns only
            Iterator itr = m_enabledMetricsPatterns.iterator();
            while ( itr.hasNext() )
            {
               IMetricIdentity mid = (IMetricIdentity)itr.next();

               if (mid.isInstanceOf( metricIdentityPatterns[index]))
               {
                  // Entries in the enabled set come from definitions or from patterns under
                  // instance metrics, so each resolves through getMetricInfo.
                  IMetricInfo enabledInfo = getMetricInfo(mid);
                  if (enabledInfo.isDynamic())
                  {
                     // Iterator removal keeps the walk over m_enabledMetricsPatterns valid.
                     itr.remove();
                     disableList.add( enabledInfo.getMetricIdentity() );
                  }
               }
               
            }
         }
         else
         {
            // A specific known identity is removed only if its definition is dynamic; non-dynamic
            // ones stay enabled.
            if( info.isDynamic() )
            {
               // Removal is by equality with the given identity, while the report names the owning
               // definition.
               m_enabledMetricsPatterns.remove( metricIdentityPatterns[index] ); // else it was disabled already
               disableList.add( info.getMetricIdentity() );
            }
         }
         
      }
      
      IMetricIdentity [] identityList = (IMetricIdentity [])disableList.toArray(IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY);
      
      if (DEBUG_CONFIG)
      {
         System.out.println("[" + m_componentName + "] Disable list for component " + identityList.length );
         for (int i = 0; i < identityList.length; i++)
         {
            System.out.println( " - " + identityList[i] );
         }
      }

      return identityList;
   }

   // skips hidden metrics unless includeHidden is set
   private IMetricIdentity[] internalEvaluateEnableMetrics(IMetricIdentity[] metricIdentityPatterns, boolean includeHidden)
   {
      HashSet enableList = new HashSet();
      for( Iterator itr = m_metricInfos.values().iterator(); itr.hasNext(); )
      {
         IMetricInfo metricInfo = (IMetricInfo)itr.next();
         // skip hidden metrics if needed
         if( ((MetricInfo)metricInfo).isHidden() && !includeHidden)
         {
            continue;
         }
         
         IMetricIdentity metricIdentity = metricInfo.getMetricIdentity();            
         
         if( metricIdentityPatterns == null )
         {
            if( !m_enabledMetricsPatterns.contains( metricIdentity ) )
            {
               enableList.add( metricIdentity );
            }
         }
         else
         {
            for(int index=0; index<metricIdentityPatterns.length; index++)
            {
               if( metricIdentity.isInstanceOf( metricIdentityPatterns[index] ) ||
                     (metricIdentityPatterns[index].isInstanceOf( metricIdentity ) && isInstancePattern( metricIdentityPatterns[index] ))
                )
                  
               {
                  
                  if( !m_enabledMetricsPatterns.contains( metricIdentity ) )
                  {
                     enableList.add( metricIdentityPatterns[index] );
                  }
               }
            }
         }
      }
      
      IMetricIdentity [] identityList = (IMetricIdentity [])enableList.toArray(IEmptyArray.EMPTY_METRIC_IDENTITY_ARRAY);
      return identityList;
   }

   
   private IMetricsData internalGetMetricsData(IMetricIdentity metricIds[], Boolean triggeredAlerts, boolean includeHidden)
   {
      Collection collection;
      
      // A HashSet collapses repeated identities, and identities that are not registered are
      // dropped.
      if (metricIds != null)
      {
         collection = new HashSet();
         for(int n=0; n<metricIds.length; n++)
         {
            Object activeRegistration = m_activeMetrics.get(metricIds[n]);
            if(activeRegistration != null)
            {
               collection.add(activeRegistration);
            }
         }
      }
      else
      {
         // get 'em all
         collection = m_activeMetrics.values();
      }
      
      IMetricsData metricsData = internalGetMetricsData(collection);
      // Throws NullPointerException when the flag is null.
      if(!triggeredAlerts.booleanValue())
      {
         return metricsData;
      }
      return updateTriggeredAlerts(metricsData);
   }

   /**
    * adds triggered alert info to any IMetrics found in the IMetricsData
    * @param metricsData
    * @return IMetricsData with updated alerts if any were found -- else the original is returned
    */
   private IMetricsData updateTriggeredAlerts(IMetricsData metricsData)
   {
      IMetric [] metrics = metricsData.getMetrics();
      // A null metrics array is passed back unchanged.
      if(metrics == null)
      {
         return metricsData;
      }
      
      List triggeredAlerts = new ArrayList();
      synchronized (m_activeAlerts)
      {
         // Only alerts whose last check left them exceeded are attached. Each active alert is cast
         // to Alert.
         for(Iterator itr = m_activeAlerts.iterator(); itr.hasNext();)
         {
            Alert alert = (Alert)itr.next();
            if(alert.isExceeded())
            {
               triggeredAlerts.add(alert);
            }
         }
      }
      
      // Without exceeded alerts the original object is returned, as documented.
      if(triggeredAlerts.size() == 0)
      {
         return metricsData;
      }
      
      for(int index=0; index<metrics.length; index++)
      {
         ArrayList metricAlerts = null;
         for(Iterator itrAlert = triggeredAlerts.iterator(); itrAlert.hasNext();)
         {
            IAlert ta = (IAlert)itrAlert.next();
            // Alerts attach to a metric only when their identities are equal, so an instance copy
            // attaches to its instance and not to the parent.
            if(ta.getMetricIdentity().equals(metrics[index].getMetricIdentity()))
            {
               if(metricAlerts == null)
               {
                  metricAlerts = new ArrayList();
               }
               metricAlerts.add(ta);
            }
         }
         // setTriggeredAlerts is reached through a cast, so the factory must produce Metric
         // objects.
         if(metricAlerts != null)
         {
            ((Metric)metrics[index]).setTriggeredAlerts((IAlert[])metricAlerts.toArray(EMPTY_ALERT_ARRAY));
         }
      }
      
      // The metrics array, with its alerts now set, is wrapped in a new data object that keeps the
      // original currency timestamp.
      return MetricsFactory.createMetricsData(metrics, metricsData.getCurrencyTimestamp());
   }

   /**
    * getMetricsData method gets metric data as of the last update from the statistics
    * @param registeredMetrics the registered metrics to evaluate
    * @return metrics data with the retrieved metrics
    */
   private IMetricsData internalGetMetricsData( Collection registeredMetrics )
   {
      // Makes at most two passes over the registrations, building one IMetric per registration
      // from its analyzer.
      ArrayList tempMetrics = new ArrayList();
      long[] results = null;
      long maxSampleTime = Long.MIN_VALUE;
      long minSampleTime = Long.MAX_VALUE;
      short tryCount = 0;
      final short MAX_TRIES = 2;
      
      retry:
      while (tryCount < MAX_TRIES)
      {
         tempMetrics.clear();
         maxSampleTime = Long.MIN_VALUE;
         minSampleTime = Long.MAX_VALUE;
         Iterator itr = registeredMetrics.iterator();
         
         // save timestamp at the beginning of data assimilation
         // if the timestamp is different now
         // then an array access occurred in the middle of updating the metric data
         long beforeTimestamp = m_currencyTimestamp;
         // since the sampling is staggered, if the currency timestamp is greater than one sampling increment
         // it means we didn't get them all
         long timestampCutoff = m_currencyTimestamp + m_refreshInterval; 
         
         // The timestamp at index 1 of each result drives both the restart check and the combined
         // timestamp.
         while (itr.hasNext())
         {
            RegisteredMetric metric = (RegisteredMetric)itr.next();
            // Each returned identity carries its registration sequence number.
            IMetricIdentity metricIdentity = metric.getMetricIdentity();
            ((MetricIdentity)metricIdentity).setHash(metric.getHash());
            // access the array
            results = metric.evaluate();

            // A sample stamped later than the cutoff was refreshed after this pass began, so the
            // snapshot mixes two refresh cycles. The whole pass restarts with an empty
            // tempMetrics; the last pass is not restarted.
            if ( results[1] > timestampCutoff && tryCount < MAX_TRIES - 1 )
            {
               // we didn't get in there fast enough to update all the metrics' most recent values
               tryCount++;
               // retry grabbing all the values again
               continue retry;
            }
            
            // Tracks the oldest and newest sample times of the pass that is kept.
            if (results[1] < minSampleTime)
            {
               minSampleTime = results[1];
            }
            if (results[1] > maxSampleTime)
            {
               maxSampleTime = results[1];
            }

            tempMetrics.add(MetricsFactory.createMetric(
               metricIdentity,
               results[0],
               results[1]));
         }
         // An unchanged currency timestamp ends the loop with this pass. Otherwise tryCount moves
         // to 2 and the loop exits with the second pass's results.
         if(beforeTimestamp == m_currencyTimestamp)
         {
            // m_currencyTimestamp doesn't change
            // it means we didn't interfere with the update -> we're done
            // so no need to retry as we know we have a good snapshot in the array
            break;
         }
         
         // retry grabbing the metrics as they could be being sampled while we were accessing them!
         tryCount++;
      }

      // Midpoint of the sample times, such as 1,000 and 1,200 giving 1,100. For an empty
      // collection the sentinels give (Long.MIN_VALUE + Long.MAX_VALUE) / 2 = 0.
      long mostRecentTimestamp = (maxSampleTime + minSampleTime)/2;
      return MetricsFactory.createMetricsData(
         (IMetric[])tempMetrics.toArray(EMPTY_METRIC_ARRAY),
         mostRecentTimestamp);
   }

   /**
    * @param alerts
    * @param alert
    * @return the IAlert from the list requested
    */
   private IAlert matchAlert(Set alerts, IAlert alert)
   {
      // Linear scan by equals that returns the stored element instead of the argument, or null
      // when nothing matches.
      IAlert result = null;
      Iterator it = alerts.iterator();
      while (it.hasNext())
      {
         IAlert existing = (IAlert) it.next();
         if (alert.equals(existing))
         {
            result = existing;
            break;
         }
      }
      
      return result;
   }

   /**
    * Exact lookup first. Failing that, one trailing name component is dropped and the result is
    * accepted only if it is an instance metric: "A.B.x" finds "A.B", but "A.B.x.y" tries only
    * "A.B.x".
    */
   public IMetricInfo getMetricInfo( IMetricIdentity metricIdentity )
   {
      if (metricIdentity == null)
         return null;
      
      IMetricInfo metricInfo = (IMetricInfo)m_metricInfos.get( metricIdentity );
      if (metricInfo == null)
      {
         // try parent metric instead
         String [] nameComponents = metricIdentity.getNameComponents( );
         // A single-component name has no parent to try.
         if( nameComponents.length == 1 )
         {
            return null; // don't find parent
         }
         String [] parentComponents = new String[nameComponents.length-1];
         // Builds the parent name from every component but the last.
         System.arraycopy(nameComponents, 0, parentComponents, 0, parentComponents.length);

         
         IMetricIdentity parent = MetricsFactory.createMetricIdentity( parentComponents );
         metricInfo = (IMetricInfo)m_metricInfos.get( parent );
         
         // only instance metrics can match on parent name
         if (metricInfo == null || !metricInfo.isInstanceMetric())
         {
            return null;
         }
      }
      return metricInfo;
   }

   
   /**
    * Runs on the timer thread under the manager monitor, so registration, enabling and reads never
    * interleave with a tick.
    */
   synchronized private void refresh()
   {
      if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
      {
         System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] Refreshing ..." );
      }
      // Stamped before any statistic updates, so internalGetMetricsData can compare sample times
      // against it.
      m_currencyTimestamp = System.currentTimeMillis();

      Iterator statistics = m_statistics.iterator();

      while(statistics.hasNext())
      {
         IStatistic statistic = (IStatistic)statistics.next();

         // Providers push new samples first, then statistic.refresh runs, so each statistic
         // refreshes with this tick's data.
         if(statistic instanceof ISampledStatistic)
         {
            final IStatisticProvider[] providers = ((ISampledStatistic) statistic).getStatisticProviders();
            for(int n=0; n<providers.length; n++)
            {
               providers[n].updateStatistic((ISampledStatistic)statistic);
            }
         }
         
         statistic.refresh();
      }

      if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
      {
         m_elapsedCollectionTimeStatistic.printValues();
      }

      // Alerts are checked after all statistics refresh, so every check sees this tick's values.
      synchronized(m_activeAlerts)
      {
         for(Iterator alertIterator = m_activeAlerts.iterator(); alertIterator.hasNext();)
         {
            Alert activeAlert = (Alert)alertIterator.next();
            IMetricIdentity tripIdentity = activeAlert.getMetricIdentity();
   
            // Alerts whose identity is not registered, such as a plain metric enabled before
            // registration, are skipped on this tick.
            RegisteredMetric metric = (RegisteredMetric)m_activeMetrics.get(tripIdentity);
            if(metric != null)
            {
                  long [] result = metric.evaluate();
                  if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
                  {
                     System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] Checking " + activeAlert + " with value = " + result[0] + " timeStamp = " + result[1] + " Statistic = " + metric.getStatistic( ).getCurrentValue( ) );
                  }
                  // A true check result produces one notification carrying the evaluated value.
                  if (activeAlert.check(result[0]))
                  {
                        sendAlertNotification(activeAlert, result[0]);
                  }  
            }
         }
      }
   }
	
	


   /**
    * Non-static so evaluate can reach the manager's tracing state and TimeKeeper statistic; it
    * binds one identity to its statistic, analyzer and sequence number.
    */
   private class RegisteredMetric
   {
      private IMetricIdentity m_metricId;
      private IStatistic m_statistic;
      private IMetricAnalyzer m_analyzer;
      /**
       * The registration sequence number from m_currentMetricId, stamped onto identities returned
       * to callers.
       */
      private long m_hash;
      
      RegisteredMetric(IMetricIdentity metricId, IStatistic stat, IMetricAnalyzer analyzer, long hash)
      {
         m_metricId = metricId;
         m_statistic = stat;
         m_analyzer = analyzer;
         m_hash = hash;
      }

      IMetricIdentity getMetricIdentity()
      {
         return m_metricId;
      }
      
		/**
		 * Returns the statistic.
		 * @return Statistic
		 */
		IStatistic getStatistic()
		{
			return m_statistic;
		}

      /**
       * Returns the IMetricAnalyzer.
       * @return IMetricAnalyzer
       */
      IMetricAnalyzer getAnalyzer()
      {
         return m_analyzer;
      }
      
      long getHash()
      {
         return m_hash;
      }

      /**
       * Returns the analyzer's pair: value at index 0 and sample timestamp at index 1.
       */
      long[] evaluate()
      {
         if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
         {
            System.out.println( System.currentTimeMillis( ) + " [" + m_componentName + "] Evaluating " + m_metricId + " with analyzer " + m_analyzer );
            if (m_statistic instanceof HistoricalStatistic)
            {
               ((HistoricalStatistic)m_statistic).printValues();
               m_elapsedCollectionTimeStatistic.printValues();
            }
         }
         // Evaluation only reads the statistic; it does not refresh it.
         long [] results = m_analyzer.evaluateValue(m_statistic);
         if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent))
         {
            System.out.println( "[" + m_componentName + "]" + " Id = " + m_metricId + " Value = " + results[0] + " Time = " + results[1] );
         }
         return results;
      }

   }

   /**
    * Static nested task holding an explicit manager reference; startRefreshing creates a new one
    * for each timer.
    */
   private static class MetricRefresher extends TimerTask 
   {
      /**
       * the manager whose metrics are refreshed
       */
      private final MetricsManager metricsManager;

      private MetricRefresher( final MetricsManager metricsManager )
      {
         this.metricsManager = metricsManager;
      }

      public void run()
      {
         // Locks the same monitor as the synchronized methods, so a tick waits for any
         // registration or read in progress.
         synchronized( this.metricsManager )
         {
            // A tick that got the lock after cleanup does nothing.
            if (this.metricsManager.m_isClosing)
            {
               return;
            }

            long nowTime = System.currentTimeMillis( );
            // scheduledExecutionTime is when this run was due; under fixed-rate catch-up, now
            // minus that value is the lateness.
            long scheduledTime = super.scheduledExecutionTime( );
            if (MetricsManager.DEBUG_STATS && (MetricsManager.DEBUG_AGENT || !this.metricsManager.m_isAgent))
            {
               System.out.println( nowTime + " [" + this.metricsManager.m_componentName + "] MetricsManager$MetricRefresher: scheduled=" + scheduledTime + " late= " + (nowTime - scheduledTime) );
            }
            
            // if the time it took is greater than the collection interval
            // then we're REALLY LATE and need to start over!
            // since there is so much history information that is time based
            // and we must start over
            if (nowTime-scheduledTime > this.metricsManager.m_collectionInterval)
            {
               if (MetricsManager.DEBUG_STATS && (MetricsManager.DEBUG_AGENT || !this.metricsManager.m_isAgent))
               {
                  System.out.println( nowTime + " [" + this.metricsManager.m_componentName + "] MetricsManager$MetricRefresher: Start Over! " );
               }

               // Example: with a 600,000 collection interval, a run 700,000 late restarts the
               // cycle. startRefreshing cancels this timer and schedules a fresh one; the monitor
               // is reentrant, so the call from here is allowed.
               this.metricsManager.startRefreshing();
               return;
            }

            // An on-time or moderately late run performs one normal refresh.
            this.metricsManager.refresh();
         }
      }
   };

   
}
