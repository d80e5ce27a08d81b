/*
 * Runs a monitoring component that keeps one CollectionMonitor per configured component
 * collection, records their metrics and notifications in a history store, and answers management
 * queries over that history. init reads configuration and picks the storage backend: a
 * directory-based store or a JDBC store, and no store at all when an analytics offloader is
 * deployed. start opens storage, creates the collection monitors and schedules the notification
 * subscription; stop removes the monitors and closes the offloader and store. Configuration
 * changes arrive through handleElementChange and go either to this component's own settings or to
 * the matching collection monitor. Storage and offload callbacks feed optional self-monitoring
 * statistics held in static fields, which enableMetrics and disableMetrics switch on and off.
 */
package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.impl.MetricsData;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IEnterpriseAware;
import com.bradetec.mf.common.runtime.IEnterpriseStateAccess;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.MonitoredMetrics;
import com.bradetec.mf.common.runtime.impl.MonitoredNotifications;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.monitor.offload.AnalyticsOffloader;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.fs.FSStorage;
import com.bradetec.mf.framework.monitor.storage.jdbc.JDBCStorage;
import com.bradetec.mf.framework.util.NotificationForwarder;
import com.bradetec.mf.mgmtapi.runtime.ICollectionsMonitorProxy;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

public final class CollectionsMonitor extends AbstractFrameworkComponent implements INotificationHandler, IOffloadListener, IHistoryStorageListener, IEnterpriseAware
{

    //////////////
    // INSTANCE //
    //////////////
    
    private String              m_configID;
    /**
     * Set in init from the context after super.init; its component name names the storage and its
     * canonical name is the single threshold notification source.
     */
    ICanonicalName              m_componentName;
    /**
     * History store, left null when an offloader is deployed; every query method checks for null
     * and returns an empty result in that case.
     */
    IHistoryStorage             m_store;
    /**
     * Non-null only when AnalyticsOffloader reports itself deployed at init; when set, no history
     * store is created.
     */
    AnalyticsOffloader          m_offloader;
    /**
     * Created in init; its debug flag follows the forwarded-notifications trace bit each time the
     * trace mask is set.
     */
    NotificationForwarder       m_notificationForwarder;
    /**
     * Created in init before any configured subscription interval is applied, because
     * setNotificationSubscriptionRenewalInterval calls straight into it.
     */
    NotificationManager         m_notificationManager;
    /**
     * Copied to the store only in init, so a later setMaxStorageSize call changes this field and
     * not the open store.
     */
    private long                m_maxStorageSize;
    /**
     * Maps a collection's configuration element name to its CollectionMonitor; entries change only
     * through the synchronized addCollectionMonitor and removeCollectionMonitor.
     */
    private HashMap             m_collectionMonitors = new HashMap();
    /**
     * Returned by initMetricsManagement at the end of init; enableMetrics and disableMetrics
     * register and unregister statistics through it.
     */
    private IMetricsRegistrar   m_metricsRegistrar;
    /**
     * Created in start; a null value means trace masks set through setTraceMask are not passed on
     * to the SDF side.
     */
    private SdfMFTracingIntegration m_SdfMFTracingIntegration;
    
    // Configurable attributes:
    private Integer m_historyDurationHours = new Integer( 48 ); // 2 Days.
    /**
     * Package-visible flags set from configuration and by the management setters; deleting the
     * attribute resets them to true.
     */
    boolean         m_saveMonitoredNotifications = true;
    boolean         m_saveThresholdNotifications = true;
    
    // Constants:
    public final static String THRESHOLD_NOTIFICATION_TYPE = "Threshold";
    /**
     * One dotted type string, CATEGORY_TEXT[0] + '.' + SUBCATEGORY_TEXT[2] + '.Threshold', used as
     * the type filter for threshold history queries.
     */
    public final static String[] THRESHOLD_NOTIFICATION_TYPES = new String[]
    {
        INotification.CATEGORY_TEXT[ 0 ]
        + '.'
        + INotification.SUBCATEGORY_TEXT[ 2 ]
        + '.'
        + THRESHOLD_NOTIFICATION_TYPE
    };

    // Array of Threshold Notification Sources - initialized by init() method
    private final String[] m_thresholdNotificationSources = new String[1];

    /**
     * Injected through setEnterpriseStateAccess; isEnterprise reads it directly.
     */
    private IEnterpriseStateAccess m_enterpriseStateAccessor;

    /**
     * Each decimal key equals one of the TRACE_ constants below, for example 16 is 0x10 and 4096
     * is 0x1000; getTraceMaskValues appends this list to the base class's list.
     */
    private final static String MONITOR_TRACE_MASK_VALUES =
    "16=received notifications,32=forwarded notifications,64=storage failure details,128=metric poll timeouts,256=metric enabling,512=monitoring request failures,1024=storage activity,2048=metric polling,4096=offload failure details";
    
    // Specific debug levels.
    public final static int TRACE_RECEIVED_NOTIFICATIONS = 0x00000010;
    /**
     * Bits tested with a bitwise AND against m_traceMask; a mask of 0x30, for example, turns on
     * both received and forwarded notification debugging.
     */
    public final static int TRACE_FORWARDED_NOTIFICATIONS = 0x00000020;
    public final static int TRACE_STORAGE_FAILURES = 0x00000040;
    public final static int TRACE_METRIC_POLL_TIMEOUTS = 0x00000080;
    public final static int TRACE_METRIC_ENABLING = 0x00000100;
    public final static int TRACE_REQUEST_FAILURES = 0x00000200;
    public final static int TRACE_STORAGE_ACTIVITY = 0x00000400;
    public final static int TRACE_METRIC_POLLING = 0x00000800;
    public final static int TRACE_OFFLOAD_FAILURES = 0x00001000;
    
    // Some useful zero-length arrays.
    private static final INotification[]         EMPTY_NOTIFICATION_ARRAY       = new INotification[ 0 ];
    /**
     * Typed zero-length arrays passed to toArray so the list conversions return correctly typed
     * arrays.
     */
    private static final IHistoricalMetric[]     EMPTY_HISTORICAL_METRIC_ARRAY  = new IHistoricalMetric[ 0 ];
    private static final IAggregateMetric[] EMPTY_AGGREGATE_METRIC_ARRAY  = new IAggregateMetric[ 0 ];
    private static final Reference[] EMPTY_REFERENCE_ARRAY = new Reference[0];
    
    /**
     * Public identities for the monitor's own statistics; enableMetrics matches on the proxy
     * interface's identities, while disableMetrics compares the four latency and per-second ones
     * against these constants.
     */
    public final static IMetricIdentity STORAGE_METRICS_STOREDPERMINUTE_METRIC = 
        MetricsFactory.createMetricIdentity( new String[] { "storage", "metrics", "StoredPerMinute" } );
    /**
     * The statistic fields are static, so they are shared by every instance of the class; null
     * means the metric is disabled, and each update site reads the field into a local before the
     * null check.
     */
    private static IStatistic             m_metricsStoredPerMinute;
    public final static IMetricIdentity STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC = 
        MetricsFactory.createMetricIdentity( new String[] { "storage", "notifications", "StoredPerMinute" } );
    private static IStatistic             m_notificationsStoredPerMinute;
    /**
     *  Latency is the time between a metric's currency timestamp and the time
     *  the metric is stored or offloaded by this monitor.
     */
    public final static IMetricIdentity MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID =
        MetricsFactory.createMetricIdentity( new String[] {"monitor", "metrics", "AverageMetricLatency"} );
    /**
     * Averaged over the collection interval; enableMetrics creates it in the mode that also tracks
     * update counts.
     */
    private static IStatistic m_averageMetricLatencyStatistic;

    public final static IMetricIdentity MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID =
        MetricsFactory.createMetricIdentity( new String[] {"monitor", "metrics", "MinMetricLatency"} );
    /**
     * Starts from an initial value of 60,000 ms when enabled, and each stored or offloaded
     * metric's latency is fed into it.
     */
    private static IStatistic m_minMetricLatencyStatistic;

    public final static IMetricIdentity MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID =
        MetricsFactory.createMetricIdentity( new String[] {"monitor", "metrics", "MaxMetricLatency"} );
    /**
     * Starts from an initial value of 0 when enabled, and each stored or offloaded metric's
     * latency is fed into it.
     */
    private static IStatistic m_maxMetricLatencyStatistic;

    public final static IMetricIdentity MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID =
        MetricsFactory.createMetricIdentity( new String[] {"monitor", "metrics", "MetricsPerSecond"} );
    /**
     * Incremented by 1 for every metric stored or offloaded.
     */
    private static IStatistic m_metricsReceivedPerSecond;

    public final static IMetricIdentity MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID =
        MetricsFactory.createMetricIdentity( new String[] {"monitor", "notifications", "NotificationsPerSecond"} );
    /**
     * Incremented by 1 for every notification stored or offloaded.
     */
    private static IStatistic m_notificationsReceivedPerSecond;

    
    /////////////////////////
    // FRAMEWORK INTERFACE //
    /////////////////////////
    
    /**
     *  The MBean attribute descriptions for CollectionsMonitor.
     */
    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();

    /**
     *  The MBean operation descriptions for CollectionsMonitor.
     */
    private static final ArrayList OPERATION_INFOS = new ArrayList();

    /**
     *  The MBean notification descriptions for CollectionsMonitor.
     */
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();

    // Approximate size limit (in bytes) of the data returned by a single stored metrics/notifications retrieval.
    private static final int MAX_RETRIEVAL_LIMIT = 1048576;

    /**
     * Builds the MBean attribute, operation and notification metadata once when the class loads;
     * each getter below turns these static lists into a fresh array.
     */
    static
    {
        // Build the attribute metadata
        ATTRIBUTE_INFOS.add(
        new MBeanAttributeInfo(
        "HistoryDurationHours",
        Integer.class.getName(),
        "Duration (hours) for which historical monitoring data will be held.",
        true,   // isReadable
        true,   // isWritable
        false   // isIs
        ));

        // Both notification flags are exposed as read/write Boolean attributes backed by the
        // setters further down.
        ATTRIBUTE_INFOS.add(
        new MBeanAttributeInfo(
        "SaveMonitoredNotifications",
        Boolean.class.getName(),
        "Flag indicating if a history of monitored notifications should be maintained.",
        true,   // isReadable
        true,   // isWritable
        false   // isIs
        ));

        // Backed by getSaveThresholdNotifications and setSaveThresholdNotifications.
        ATTRIBUTE_INFOS.add(
        new MBeanAttributeInfo(
        "SaveThresholdNotifications",
        Boolean.class.getName(),
        "Flag indicating if a history of threshold notifications should be maintained.",
        true,   // isReadable
        true,   // isWritable
        false   // isIs
        ));

        // Build the operation metadata

        MBeanParameterInfo[] mbParamInfos = null;

        // clearHistory takes no parameters and only acts when a history store exists.
        OPERATION_INFOS.add(
           new MBeanOperationInfo(
           "clearHistory",
           "Clears all notification/metric history maintained by this monitor.",   
           IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,   
           Void.class.getName(),
           MBeanOperationInfo.ACTION
           ));
           
           // mbParamInfos is reassigned to a new array before each operation that takes
           // parameters, so no two operations share a parameter array.
           mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "latest",
            Long.class.getName(), 
            "The time of the latest threshold notification to be returned." ),
            new MBeanParameterInfo( 
            "earliest",
            Long.class.getName(), 
            "The time of the earliest threshold notification to be returned." )
        };
        
        // Parameters are latest first, then earliest, matching the argument order of
        // getThresholdNotificationHistory.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getThresholdNotificationHistory",
            "Gets recorded notifications for the given collection and notification types, between the given dates. "
            + "Notifications are returned in date order with most recent first.",   
            mbParamInfos,
            INotification[].class.getName(),
            MBeanOperationInfo.INFO
            ));

        // Parameter order matches getNotificationHistory: collection ID, types, latest, earliest.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "collectionID", 
            String.class.getName(),
            "The configuration ID to the monitored collection." ),
            new MBeanParameterInfo( 
            "notificationTypes",
            String[].class.getName(), 
            "The (canonical) notification types of interest." ),
            new MBeanParameterInfo( 
            "latest",
            Long.class.getName(), 
            "The time of the latest monitored notification to be returned." ),
            new MBeanParameterInfo( 
            "earliest",
            Long.class.getName(), 
            "The time of the earliest monitored notification to be returned." )
        };
        // The collection ID is resolved to its component names; an unknown ID makes the operation
        // throw IllegalArgumentException.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getNotificationHistory",
            "Gets recorded notifications for the given collection and notification types, between the given dates. "
            + "Notifications are returned in date order with most recent first.",   
            mbParamInfos,
            INotification[].class.getName(),
            MBeanOperationInfo.INFO
            ));

        // The window here is given as a latest currency time plus a lookback length, not as two
        // end points.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "collectionID", 
            String.class.getName(),
            "The configuration ID to the monitored collection." ),
            new MBeanParameterInfo( 
            "metricIDs",
            IMetricIdentity[].class.getName(),
            "The metric identities for which aggregate data is sought." ),
            new MBeanParameterInfo( 
            "latestCurrency",
            Long.class.getName(),
            "The time of the latest metric value to be used to compute the aggregate data.." ),
            new MBeanParameterInfo( 
            "lookbackPeriod",
            Long.class.getName(),
            "The period to lookback for metric values." )
        };
        
        // Results come from getAggregateMetricsData, which keeps one value per source and metric.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getAggregateMetricsData",
            "Gets aggregated metrics for a collection, based from recorded metrics of the given time window.",   
            mbParamInfos,
            IAggregateMetricsData.class.getName(),
            MBeanOperationInfo.INFO
            ));
             
        // The time arguments feed determineStartTimeForRetrieval, so either may be null and
        // negative values are made positive.
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo(
            "collectionIDs",
            String[].class.getName(),
            "The configuration ID(s) of the monitored collection(s)." ),
            new MBeanParameterInfo( 
            "lastReceivedTimestamp",
            Long.class.getName(),
            "The timestamp of the last retrieved metric, or the timr of the last retrieval attempt." ),
            new MBeanParameterInfo( 
            "lookbackPeriod",
            Long.class.getName(), 
            "The period to look back for metric values." )
        };

        // The 1Mb limit in the description is MAX_RETRIEVAL_LIMIT, 1,048,576 bytes.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getStoredMetrics",
            "Returns an instance of IMonitoredMetrics containing copies of the stored metrics for the specified " + 
            "component collection(s), for the given time window, up to a total size of approximately 1Mb, and a flag " +
            "to indicate if there are more metrics to be retrieved.",   
            mbParamInfos,
            IMonitoredMetrics.class.getName(),
            MBeanOperationInfo.INFO
            ));
             
         // Same argument shape as getStoredMetrics, applied to notifications.
         mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "collectionIDs",
            String[].class.getName(), "The configuration ID(s) of the monitored collection(s)." ),
            new MBeanParameterInfo( 
            "lastReceivedTimestamp",
            Long.class.getName(),
            "The timestamp of the last retrieved notification, or the time of the last retrieval attempt." ),
            new MBeanParameterInfo( 
            "lookbackPeriod",
            Long.class.getName(), 
            "The period to look back for notification values." )
        };
            
        // Paged like getStoredMetrics, with the size counted from each notification's string form.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getStoredNotifications",
            "Returns an instance of IMonitoredNotifications containing copies of the stored notifications for a " +
            "collection, for the given time window, up to a total size of approximately 1Mb, and a flag " +
            "to indicate if there are more notifications to be retrieved.",   
            mbParamInfos,
            IMonitoredNotifications.class.getName(),
            MBeanOperationInfo.INFO
            ));

        // Parameter order matches getMetricHistory: collection ID, identities, latest, earliest.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "collectionID",
            String.class.getName(), "The configuration ID to the monitored collection." ),
            new MBeanParameterInfo( 
            "metricIDs",
            IMetricIdentity[].class.getName(),
            "The metric identities of interest." ),
            new MBeanParameterInfo( 
            "latest",
            Long.class.getName(),
            "The time of the latest monitored metric value to be returned." ),
            new MBeanParameterInfo( 
            "earliest",
            Long.class.getName(), 
            "The time of the earliest monitored metric value to be returned." )
        };
            
        // Returns IMetricsData built from the stored metrics, with 0 passed as the data set's
        // second argument.
        OPERATION_INFOS.add(
            new MBeanOperationInfo(
            "getMetricHistory",
            "Gets recorded metrics for the given collection and metrics, between the given dates. "
            + "Metrics are returned in date order with most recent first.",   
            mbParamInfos,
            IMetricsData.class.getName(),
            MBeanOperationInfo.INFO
            ));

        // Lists the keys of m_collectionMonitors, in the map's unspecified order.
        OPERATION_INFOS.add(
           new MBeanOperationInfo(
           "getMonitoredCollections",
           "Gets the list of collections being monitored by this monitor.",   
           IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,   
           String[].class.getName(),
           MBeanOperationInfo.INFO
           ));

        // The collection ID must be a key of m_collectionMonitors.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo( 
            "collectionID",
            String.class.getName(),
            "The configuration ID to the monitored collection." )
        };

        // Delegates to the CollectionMonitor for the given collection.
        OPERATION_INFOS.add(
           new MBeanOperationInfo(
           "getForwardedNotificationsInfo",
           "Gets the meta-data for the notifications being forwarded by this monitor.",   
           mbParamInfos,   
           MBeanNotificationInfo[].class.getName(),
           MBeanOperationInfo.INFO
           ));

        // The collection ID must be a key of m_collectionMonitors.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo(
            "collectionID",
            String.class.getName(), "The configuration ID to the monitored collection." )
        };

        // Delegates to the CollectionMonitor for the given collection.
        OPERATION_INFOS.add(
           new MBeanOperationInfo(
           "getMonitoredMetricsInfo",
           "Gets the meta-data for the metrics being forwarded by this monitor.",   
           mbParamInfos,   
           IMetricInfo[].class.getName(),
           MBeanOperationInfo.INFO
           ));

        // Takes a collection ID and one metric identity.
        mbParamInfos =  new MBeanParameterInfo[] {
            new MBeanParameterInfo(
            "collectionID",
            String.class.getName(),
            "The configuration ID to the monitored collection."),
            new MBeanParameterInfo(
            "id",            
            IMetricIdentity.class.getName(),
            "The metric identity for which instance names are sought.")
        };
            
        // Delegates to the CollectionMonitor for the given collection.
        OPERATION_INFOS.add(
           new MBeanOperationInfo(
           "getInstanceMetricNames",
           "Gets the instance metric names for a monitored metric of a specified collection.",
           mbParamInfos,
           String[].class.getName(),
           MBeanOperationInfo.INFO
           ));
        
        // The MBean notification info lists the three type parts as separate strings, while
        // THRESHOLD_NOTIFICATION_TYPES joins the same parts with dots.
        String[] notifTypes = null;
        
        // Build the notification metadata.
        notifTypes = 
            new String[] {
                INotification.CATEGORY_TEXT[ 0 ],
                INotification.SUBCATEGORY_TEXT[ 2 ],
                THRESHOLD_NOTIFICATION_TYPE
        };
    
        // The only notification this component declares is the threshold notification.
        NOTIFICATION_INFOS.add( 
            new MBeanNotificationInfo(
                         notifTypes, "com.bradetec.mf.jmx.client.MFNotification", 
                        "Sent when a notification monitoring threshold has been broken."
                                    ));
    }
    
    /**
     *  Get the MBean attribute descriptions for this object.
     */
    public MBeanAttributeInfo[]
    getAttributeInfos()
    {
        // Passing a zero-length typed array makes toArray allocate a new array, so callers cannot
        // change the static list through the result.
        return (MBeanAttributeInfo[])
                ATTRIBUTE_INFOS.toArray( IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY );
    }

    /**
     *  Get the MBean operation descriptions for this object.
     */
    public MBeanOperationInfo[]
    getOperationInfos()
    {
        // A new array on each call, as for attributes.
        return (MBeanOperationInfo[])
                OPERATION_INFOS.toArray( IEmptyArray.EMPTY_OPERATION_INFO_ARRAY );
    }

    /**
     *  Get the MBean notification descriptions for this object.
     */
    public MBeanNotificationInfo[]
    getNotificationInfos()
    {
        // A new array on each call, as for attributes.
        return (MBeanNotificationInfo[])
                NOTIFICATION_INFOS.toArray( IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY );
    }

    /**
     * Reads the configuration and initializes the monitoring component.
     * @param context the Sonic Management Container context
     */
    public void init(IComponentContext context)
    {
        // The offloader is fetched first so that the storage choice further down can depend on
        // whether it was deployed.
        AnalyticsOffloader offloader = AnalyticsOffloader.getInstance();
        if( offloader.isDeployed() )
        {
            m_offloader = offloader;
            m_offloader.init();
            m_offloader.setOffloadListener(this);
        }

        // Both notification helpers must exist before the configured settings are applied, because
        // setNotificationSubscriptionRenewalInterval calls into the manager.
        m_notificationForwarder = new NotificationForwarder( (IFrameworkComponentContext)context );
        m_notificationManager = new NotificationManager( (IFrameworkComponentContext)context );
        IAttributeSet cmAttributes;

        // Get the configurable settings.
        IElement cmElement = context.getConfiguration( /* useCachedVersion */ true );
        
        // The element name is saved so handleElementChange can tell changes to this component from
        // changes to a collection.
        m_configID = cmElement.getIdentity().getName();
        cmAttributes = cmElement.getAttributes();
        // Absent attributes leave the field defaults (48 hours, both save flags true); a negative
        // duration makes setHistoryDurationHours throw out of init.
        Integer historyDurationHours = (Integer)cmAttributes.getAttribute( "HISTORY_DURATION_HOURS" );
        if ( historyDurationHours != null )
        {
            setHistoryDurationHours( historyDurationHours );
        }
        
        // The configured value is in seconds; the setter multiplies it by 1000 before passing it
        // on.
        Integer notificationSubscriptionRenewalInterval = (Integer)cmAttributes.getAttribute( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" );
        if ( notificationSubscriptionRenewalInterval != null )
        {
            setNotificationSubscriptionRenewalInterval( notificationSubscriptionRenewalInterval );
        }

        Boolean saveMonitoredNotifications = (Boolean)cmAttributes.getAttribute( "SAVE_MONITORED_NOTIFICATIONS" );
        if ( saveMonitoredNotifications != null )
        {
            setSaveMonitoredNotifications( saveMonitoredNotifications );
        }
        
        Boolean saveThresholdNotifications = (Boolean)cmAttributes.getAttribute( "SAVE_THRESHOLD_NOTIFICATIONS" );
        if ( saveThresholdNotifications != null )
        {
            setSaveThresholdNotifications( saveThresholdNotifications );
        }
        
        Long  maxStorageSize = (Long) cmAttributes.getAttribute("MAX_STORAGE_SIZE");
        // With no MAX_STORAGE_SIZE attribute the size defaults to 100; the store receives it a few
        // lines below.
        maxStorageSize = (maxStorageSize != null) ? maxStorageSize.longValue():   100l;
        setMaxStorageSize(maxStorageSize);
        
        // m_context is read from here on, so the component name, trace mask and metrics
        // registration come after this call.
        super.init( context );
        
        m_componentName = m_context.getComponentName();
        
        // Fills the single-element source filter used by getThresholdNotificationHistory.
        m_thresholdNotificationSources[ 0 ] = 
        m_componentName.getCanonicalName();
        
        // A JDBC_HISTORY_STORAGE set selects the JDBC store; otherwise the directory store is
        // used, built from FS_HISTORY_STORAGE or defaults.
        IAttributeSet jdbcStorageAttrs = (IAttributeSet)cmAttributes.getAttribute( "JDBC_HISTORY_STORAGE" );
        if( m_offloader == null )
        {   // If the offloader is being used, then store is not required.
            if( jdbcStorageAttrs == null )
            {
                m_store = getFSStorage( (IAttributeSet)cmAttributes.getAttribute( "FS_HISTORY_STORAGE" ) );
                // Both branches pass the same size limit and register this object for storage
                // callbacks, which drive onMetricStored and onNotificationStored.
                m_store.setMaxStorageSize(m_maxStorageSize);
                m_store.setHistoryStorageListener( this);
            }
            else
            {
                m_store = getJDBCStorage( jdbcStorageAttrs );
                m_store.setMaxStorageSize(m_maxStorageSize);
                m_store.setHistoryStorageListener( this );
            }
        }
        
        // set the debug flag known to the local debug tracing methods
        setTraceMask( super.getTraceMask() );
        // Registers the seven metric descriptions from getMetricsInfo; the returned registrar is
        // needed before enableMetrics can run.
        m_metricsRegistrar = m_context.initMetricsManagement( getMetricsInfo() );
    }
    
    /**
     * For each requested identity, creates the matching statistic and registers it. The two
     * stored-per-minute metrics are recreated and registered again on every request, while the
     * latency and per-second ones are created only when their field is null, so enabling them
     * twice does nothing. Unrecognised identities are ignored.
     */
    public synchronized void enableMetrics(IMetricIdentity[] ids) {
        
        final boolean INTERVAL_MODE = true;
        final short NO_HISTORY = 0;
        final short REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY = 1;
        final short REFRESHED_VALUES_AND_UPDATE_COUNTS_OVER_COLLECTION_INTERVAL_HISTORY = 2;

        for( int i = 0; i < ids.length; i++) {
            
            if( ids[i].equals( ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID ) ) {
                
                // Interval-mode statistic with no providers, using the refreshed-values history
                // mode.
                m_metricsStoredPerMinute = StatisticsFactory.createStatistic(
                    (short) 2,
                    INTERVAL_MODE,
                    null,
                    REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID,
                                                   m_metricsStoredPerMinute);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID ) ) {

                m_notificationsStoredPerMinute = StatisticsFactory.createStatistic(
                    (short) 2,
                    INTERVAL_MODE,
                    null,
                    REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID,
                                                   m_notificationsStoredPerMinute);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID ) &&
                      m_averageMetricLatencyStatistic == null ) {
                // Average latency uses the history mode that also keeps update counts.
                m_averageMetricLatencyStatistic = StatisticsFactory.createStatistic( (short) 2,
                                                                                     INTERVAL_MODE,
                                                                                     (IStatisticProvider[]) null,
                                                                                     REFRESHED_VALUES_AND_UPDATE_COUNTS_OVER_COLLECTION_INTERVAL_HISTORY);
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID,
                                                   m_averageMetricLatencyStatistic);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID ) &&
                     m_maxMetricLatencyStatistic == null ) {
                // Max latency is not interval mode and starts at 0, so the first latency reported
                // replaces the start value only if it is larger.
                m_maxMetricLatencyStatistic = StatisticsFactory.createStatistic( (short) 3,
                                                                                 !INTERVAL_MODE,
                                                                                 (IStatisticProvider[]) null,
                                                                                 REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_maxMetricLatencyStatistic.setInitialValue( Long.valueOf( 0L ) );
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID,
                                                   m_maxMetricLatencyStatistic);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID ) &&
                     m_minMetricLatencyStatistic == null ) {
                // Min latency is not interval mode and starts at 60 * 1000 = 60,000 ms.
                m_minMetricLatencyStatistic = StatisticsFactory.createStatistic( (short) 4,
                                                                                 !INTERVAL_MODE,
                                                                                 (IStatisticProvider[]) null,
                                                                                 REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_minMetricLatencyStatistic.setInitialValue( Long.valueOf( 60 * 1000L ) );
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID,
                                                   m_minMetricLatencyStatistic);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID ) &&
                     m_metricsReceivedPerSecond == null ) {
                // Counts metrics stored or offloaded; updateCollectorMetrics adds 1 per metric.
                m_metricsReceivedPerSecond = StatisticsFactory.createStatistic( (short) 2,
                                                                                INTERVAL_MODE,
                                                                                (IStatisticProvider[]) null,
                                                                                REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID,
                                                   m_metricsReceivedPerSecond);
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID ) &&
                     m_notificationsReceivedPerSecond == null ) {
                // Counts notifications stored or offloaded; both notification callbacks add 1.
                m_notificationsReceivedPerSecond = StatisticsFactory.createStatistic( (short) 2,
                                                                                      INTERVAL_MODE,
                                                                                      (IStatisticProvider[]) null,
                                                                                      REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
                m_metricsRegistrar.registerMetric( ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
                                                   m_notificationsReceivedPerSecond);
            }
        }
    }
    
    /**
     * Unregisters each requested metric and nulls its field, which stops the update sites from
     * feeding it. The stored-per-minute metrics are unregistered by identity alone; the other four
     * are unregistered together with their statistic and only when the field is non-null.
     */
    public synchronized void disableMetrics(IMetricIdentity[] ids) {
        
        for( int i = 0; i < ids.length; i++) {
            
            if( ids[i].equals( ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID ) ) {
                
                m_metricsRegistrar.unregisterMetric( ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID);
                m_metricsStoredPerMinute = null;
            }
            else if( ids[i].equals( ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID ) ) {
                
                m_metricsRegistrar.unregisterMetric( ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID);
                m_notificationsStoredPerMinute = null;
            }
            // This check runs for every identity, including those the two branches above already
            // handled.
            if( ids[i].equals( MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID ) &&
                      m_averageMetricLatencyStatistic != null ) {
                m_metricsRegistrar.unregisterMetric( MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID,
                                                     m_averageMetricLatencyStatistic );
                m_averageMetricLatencyStatistic = null;
            } else if( ids[i].equals( MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID ) &&
                       m_maxMetricLatencyStatistic != null ) {
                m_metricsRegistrar.unregisterMetric( MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID,
                                                     m_maxMetricLatencyStatistic);
                m_maxMetricLatencyStatistic = null;
            } else if( ids[i].equals( MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID ) &&
                       m_minMetricLatencyStatistic != null ) {
                m_metricsRegistrar.unregisterMetric( MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID,
                                                     m_minMetricLatencyStatistic);
                m_minMetricLatencyStatistic = null;
            } else if( ids[i].equals( MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID ) &&
                       m_metricsReceivedPerSecond != null ) {
                m_metricsRegistrar.unregisterMetric( MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID,
                                                     m_metricsReceivedPerSecond);
                m_metricsReceivedPerSecond = null;
            } else if( ids[i].equals( MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID ) &&
                       m_notificationsReceivedPerSecond != null ) {
                m_metricsRegistrar.unregisterMetric( MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
                                                     m_notificationsReceivedPerSecond);
                m_notificationsReceivedPerSecond = null;
            }
        }
    }

    
    /**
     * Uses the DIRECTORY attribute when present, otherwise the current directory "."; the store is
     * named after this component.
     */
    private IHistoryStorage getFSStorage( IAttributeSet fsStorageAttrs )
    {
        String rootDirectory = ".";
        if ( fsStorageAttrs != null )
        {
            String directory = (String)fsStorageAttrs.getAttribute( "DIRECTORY" );
            if ( directory != null )
            {
                rootDirectory = directory;
            }
        }

        // Each component gets its own store named by its component name under the root directory.
        return new FSStorage( rootDirectory, m_componentName.getComponentName(), m_context );
    }

    
    /**
     * Reads the JDBC driver, URL, credentials, blob column SQL type and two database error codes
     * from the attribute set; any absent attribute is passed on as null.
     */
    private IHistoryStorage getJDBCStorage( IAttributeSet jdbcStorageAttrs )
    {
        String driver = (String)jdbcStorageAttrs.getAttribute( "DRIVER" );
        String url = (String)jdbcStorageAttrs.getAttribute( "URL" );
        String user = (String)jdbcStorageAttrs.getAttribute( "USER" );
        String password = (String)jdbcStorageAttrs.getAttribute( "PASSWORD" );
        String blobSQLType = (String)jdbcStorageAttrs.getAttribute( "BLOB_SQL_TYPE" );
        String tnfError = (String)jdbcStorageAttrs.getAttribute( "TABLE_NOT_FOUND_ERROR" );
        String ucError = (String)jdbcStorageAttrs.getAttribute( "UNIQUE_CONSTRAINT_ERROR" );
        
        return new JDBCStorage( driver, 
                                url, 
                                user,
                                password, 
                                blobSQLType, 
                                tnfError, 
                                ucError,
                                m_componentName.getComponentName(), 
                                m_context );
    }

    
    /**
     * Starts the component.
     */
    public synchronized void start()
    {
        //install SDF integration
         m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
         // The SDF integration is created and registered before the state check, so it exists even
         // when start returns early.
         m_SdfMFTracingIntegration.register();

         // When the state is already 3, start returns without opening storage or creating monitors
         // again.
         if (m_state == 3)
        {
            return;
        }
        
        // Open the history store.
        if( m_store != null )
        {
            // Hours are converted to milliseconds. Example: 48 gives 172,800,000. This is long
            // arithmetic, so large durations do not wrap.
            m_store.setExpireAfter( m_historyDurationHours.intValue() * 60L * 60 * 1000 );
            // The expiry is set before open, so the store opens with the current history duration;
            // a duration changed later reaches the store only on the next start.
            m_store.open();
        }
        // Offloader and store are made ready before updateMonitoredCollections creates the
        // collection monitors.
        if( m_offloader != null )
        {
            m_offloader.start();
        }
        
        // Creates a CollectionMonitor for each configured collection; on a first start none exist,
        // so nothing is removed.
        updateMonitoredCollections();
        
        // The notification subscription is done on a scheduled task once the
        // container has booted, rather than synchronously during startup.
        Runnable subscriber = new Runnable(){
            
            // Runs the subscription after the container reports it has booted, and skips it if the
            // container began closing during the wait.
            public void run() {
                waitForContainerBoot();
                if( m_container.isClosing() )
                    return;
                // subscribe is called with null.
                m_notificationManager.subscribe( null );
            }
        };
        
        // Scheduled for the current time, so start, which holds this object's lock, never blocks
        // on waitForContainerBoot.
        m_frameworkContext.scheduleTask( subscriber, new Date( System.currentTimeMillis() ) );
        
        // super.start is called last, after storage, offloading, monitors and the subscription
        // task are set up.
        super.start();
    }
    
    /**
     * Stops the component.
     */
    public synchronized void stop()
    {
        // When the state is 1, stop returns at once.
        if (m_state == 1)
        {
            return;
        }
        
        // Remove all collection monitors.
        Object[] collections = m_collectionMonitors.keySet().toArray();
        // The keys are copied into an array first because removeCollectionMonitor removes entries
        // from the same map during the loop.
        for ( int i = 0; i < collections.length; ++i )
        {
            removeCollectionMonitor( (String)collections[i] );
        }
        // Leaves the map empty even if removal skipped any key.
        m_collectionMonitors.clear();
        
        // Notification cleanup runs after all collection monitors have been cleaned up, and before
        // the offloader and store close.
        m_notificationManager.cleanup();
        
        if( m_offloader != null )
        {
            m_offloader.stop();
        }
        // The store closes last so anything written during the shutdown above can still reach it.
        if( m_store != null )
        {
            m_store.close();
        }
        super.stop();
    }

    /**
     * Cleans resources in preparation for being reinitialized or for this service being garbage collected
     */
    public void destroy()
    {
        // Drops the references to the manager and store; destroy does not close the store itself,
        // which stop does.
        m_notificationManager = null;
        m_store = null;
        // Only the offloader gets an explicit destroy call.
        if( m_offloader != null )
        {
            m_offloader.destroy();
            m_offloader = null;
        }
        super.destroy();
    }

    /**
     * Routes a configuration change by element name: this component's own ID goes to its settings
     * handler, a known collection ID goes to that collection's monitor, and any other ID is
     * ignored.
     */
    public synchronized void handleElementChange(IElementChange elementChange)
    {
        // Handle the change
        String configID = elementChange.getElement().getIdentity().getName();
        if( configID.equals( m_configID ) )
        {   // The CollectionsMonitor.
            handleCollectionsMonitorElementChange( elementChange );
        }
        else
        {   // One of the CollectionMonitors.
            CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get( configID );
            if( monitor != null )
            {
                monitor.handleElementChange( elementChange );
            }
        }
    }

    /**
     * The trace mask values that may be used by this collections monitor.
     * @return the values along with a small descriptor bundled into a single string
     */
    public String getTraceMaskValues()
    {
        // Joins the base class's descriptors and this class's with a comma into one list.
        return( super.getTraceMaskValues()
              + ","
              + MONITOR_TRACE_MASK_VALUES );
    }

    /**
     * Sets and saves the debug flag.
     * @param traceMask the new trace mask
     */
    public void setTraceMask( Integer traceMask )
    {
        // Public entry for management; marks the call as not coming from SDF, so the guard below
        // applies.
        setTraceMask( traceMask, false );
    }
    
    /**
     * Sets the mask here and in the helpers; the fromSDF flag decides whether SDF is told about it
     * and whether an earlier SDF update blocks it.
     */
    private void setTraceMask( Integer traceMask, boolean fromSDF )
    {
    	// During init the integration does not exist yet, so the mask goes straight to the base
    	// class.
    	if(!fromSDF && m_SdfMFTracingIntegration!=null)
    	{
    		// Once SDF has pushed a level through updateTraceLevel, calls from outside are ignored
    		// completely, so the SDF level stays in force.
    		if (m_SdfMFTracingIntegration.wasUpdated())
    			return;
    		
    		// Keeps the SDF side in step with a level set through management.
    		m_SdfMFTracingIntegration.setTraceMask(traceMask);
    	}
        
        // set the trace mask
        super.setTraceMask( traceMask );
        
        // set the debug flag for notification forwarder utility
        if( m_notificationForwarder != null )
        {
            // The forwarder's debug flag follows the forwarded-notifications bit, 0x20.
            m_notificationForwarder.setDebug( ( m_traceMask & TRACE_FORWARDED_NOTIFICATIONS ) > 0 );
        }
        if( m_notificationManager != null )
        {
            // The manager's debug flag follows the received-notifications bit, 0x10.
            m_notificationManager.setDebug( ( m_traceMask & TRACE_RECEIVED_NOTIFICATIONS ) > 0 );
        }
        
        // set the trace mask on the file storage
        FSStorage.setTraceMask( traceMask );
    }


    //////////////////////
    // MANAGEMENT API   //
    //////////////////////

    public void clearHistory()
    {
        // With an offloader and no store, clearing history does nothing.
        if( m_store != null )
        {
            m_store.clear();
        }
    }
    
    /**
     * Reads threshold notifications sent by this component, using the dotted threshold type and
     * this component's canonical name as the only source, over the range from latest to earliest.
     */
    public INotification[] getThresholdNotificationHistory( Long latest, Long earliest )
    {
        if( m_store == null )
        {
            return new INotification[0];
        }
        // Calls longValue on both Long arguments.
        Iterator iterator = m_store.getNotifications( THRESHOLD_NOTIFICATION_TYPES, m_thresholdNotificationSources, latest.longValue(), earliest.longValue() );
        ArrayList list = new ArrayList();
        while( iterator.hasNext() )
        {
            // The store iterator returns IEventHolder wrappers; the notification is the held
            // event.
            IEventHolder holder = (IEventHolder)iterator.next();
            INotification notification = (INotification)holder.getEvent();
            list.add( notification );
        }
        return (INotification[])list.toArray( EMPTY_NOTIFICATION_ARRAY );
    }

    /**
     * Resolves the collection to its component names and passes them, with the requested types and
     * time range, to the store; the holders are unwrapped into a notification array.
     */
    public INotification[] getNotificationHistory( 
        String collectionID, 
        String[] notificationTypes, 
        Long latest, 
        Long earliest )
    {
        if( m_store == null )
        {
            return new INotification[0];
        }
        // getComponentNames throws IllegalArgumentException when the collection is not monitored.
        Iterator iterator = m_store.getNotifications( notificationTypes, getComponentNames( collectionID ), latest.longValue(), earliest.longValue() );
        ArrayList list = new ArrayList();
        while( iterator.hasNext() )
        {
            IEventHolder holder = (IEventHolder)iterator.next();
            INotification notification = (INotification)holder.getEvent();
            list.add( notification );
        }
        return (INotification[])list.toArray( EMPTY_NOTIFICATION_ARRAY );
    }

    /**
     * Computes one aggregate per requested metric identity over the window that ends at
     * latestCurrency and is lookbackPeriod long, using at most one recorded value from each
     * source.
     */
    public IAggregateMetricsData getAggregateMetricsData( 
        String collectionID, 
        IMetricIdentity[] metricIDs,
        Long latestCurrency, 
        Long lookbackPeriod )
    {
        if( m_store == null )
        {
            return new MetricsData();
        }
        // Checks the ID before any time arithmetic or store access takes place.
        getComponentNames( collectionID ); // This will throw IllegalArgumentException if collectionID is unknown.
        
        long latest = latestCurrency.longValue();
        // Example: latestCurrency 10,000 with lookbackPeriod 3,000 gives the window 7,000 to
        // 10,000.
        long earliest = latest - lookbackPeriod.longValue();
        Iterator iterator = m_store.getMetrics( metricIDs, getComponentNames( collectionID ), latest, earliest );
        ArrayList list = new ArrayList();
        while( iterator.hasNext() )
        {
            IEventHolder holder = (IEventHolder)iterator.next();
            IHistoricalMetric metric = (IHistoricalMetric)holder.getEvent();
            list.add( metric );
        }
        IHistoricalMetric[] recordedMetrics = (IHistoricalMetric[])list.toArray( EMPTY_HISTORICAL_METRIC_ARRAY );

        // Aggregate the returned metrics.
        ArrayList aggregatedMetrics = new ArrayList();
        // These two are reused for each requested identity and cleared at the start of each pass.
        HashMap useableMetrics = new HashMap();
        HashSet sources = new HashSet();
        for ( int i = 0; i < metricIDs.length; ++i )
        {
            // Clearing the sources lets the same source contribute again for the next metric
            // identity.
            useableMetrics.clear();
            sources.clear();
            // Slots are sum, sum that later becomes the mean, maximum starting at Long.MIN_VALUE,
            // and minimum starting at Long.MAX_VALUE, so the first value sets both extremes.
            long[] aggregateValues = { 0, 0, Long.MIN_VALUE, Long.MAX_VALUE };
            long aggregateCurrency = 0;
            int contributerCount = 0;
            IMetricIdentity aggregatedID = null;
            for( int j = 0; j < recordedMetrics.length; ++j )
            {
                // Scans every recorded metric for each requested identity, so the work grows with
                // identities times records.
                IMetricIdentity id = recordedMetrics[j].getMetricIdentity();
                if ( id.equals( metricIDs[i] ) )
                {
                    // Only collate one from each source.
                    String source = recordedMetrics[j].getSource();
                    // The first entry the store returns for a source is kept and later entries
                    // from that source are skipped.
                    if ( !sources.contains( source ) )
                    {
                        sources.add( source );
                
                        aggregatedID = id;
                
                        // Example: values 4 and 7 from two sources give sum 11, maximum 7 and
                        // minimum 4.
                        long value = recordedMetrics[j].getValue();
                        aggregateValues[0] += value;
                        aggregateValues[1] += value;
                        if ( aggregateValues[2] < value )
                        {
                            aggregateValues[2] = value;
                        }
                        if ( aggregateValues[3] > value )
                        {
                            aggregateValues[3] = value;
                        }
                        // Running mean of currency timestamps: the old mean times the old count,
                        // plus the new timestamp, over the new count. Example: 1,000 then 2,000
                        // gives 1,000 and then (1,000 + 2,000) / 2 = 1,500.
                        double d = ( ( (double)aggregateCurrency * (double)contributerCount )
                                     + ( recordedMetrics[j].getCurrencyTimestamp() ) );
                        // The pre-increment makes the divisor the new contributor count and
                        // updates that count for the next pass.
                        aggregateCurrency = Math.round( d / (double)( ++contributerCount ) );
                    }
                }
            }
            
            // An identity with no matching records produces no aggregate entry, so it is missing
            // from the result rather than reported as zero.
            if ( contributerCount != 0 )
            {
                // Turns slot 1 into the rounded mean; for 4 and 7, 11 / 2 = 5.5 rounds to 6.
                aggregateValues[1] = Math.round( (double) aggregateValues[1] / (double)contributerCount );
                // The source names come from a HashSet, so their order in the array is
                // unspecified.
                aggregatedMetrics.add( MetricsFactory.createMetric( (String[])sources.toArray( IEmptyArray.EMPTY_STRING_ARRAY ),
                                                                    aggregatedID,
                                                                    aggregateValues,
                                                                    aggregateCurrency ) );
            }
        }
        IAggregateMetric[] metrics = (IAggregateMetric[]) aggregatedMetrics.toArray( EMPTY_AGGREGATE_METRIC_ARRAY );
        // Wraps the aggregates with 0 as the data set's second argument.
        return MetricsFactory.createMetricsData( metrics, 0 );
    }

    /**
     * Returns one page of stored notifications for the listed collections, from the start time
     * found by determineStartTimeForRetrieval up to now, capped at about MAX_RETRIEVAL_LIMIT
     * bytes. The page's latest timestamp is one past the storage time of the last notification
     * returned, and the more-data flag shows whether the page was cut short.
     */
    public IMonitoredNotifications getStoredNotifications( String[] collectionIDs, 
                                                           Long lastObtainedTimestamp,
                                                           Long maxLookbackPeriod )
    {
        // Maintaining the behavior of MetricsData and returning an empty notifications data 
        // structure instead of throwing NPE
        if( m_store == null )
        {
            return new MonitoredNotifications();
        }
        
        // One clock reading serves as the window end, the fallback latest timestamp and the base
        // for the lookback.
        long currentTime = System.currentTimeMillis();
        long startTime = determineStartTimeForRetrieval( currentTime, 
                                                         lastObtainedTimestamp, 
                                                         maxLookbackPeriod );
        MonitoredNotifications monitoredNotifications = new MonitoredNotifications();
        
        // Zero when neither timestamp nor lookback was given, and also when a timestamp at or
        // after now comes with no lookback.
        long deltaTime = currentTime - startTime;
        if ( deltaTime <= 0 )
        {
            // empty time window, nothing to retrieve
            monitoredNotifications.setLatestTimestamp( currentTime );
            monitoredNotifications.setMoreDataToRetrieve( false );
            
            return monitoredNotifications;
        }
        
        // No collections means no query; the page reports now as its latest timestamp.
        if ( collectionIDs == null || 
             collectionIDs.length == 0 )
        {
            monitoredNotifications.setLatestTimestamp( currentTime );
            monitoredNotifications.setMoreDataToRetrieve( false );
            
            return monitoredNotifications;
        }
        
        // Unknown collection IDs are skipped here, so the store can be queried with fewer names
        // than requested, or none.
        Vector compNamesVec = buildComponentVectorFromCollectionIDs( collectionIDs );
        // Stays at the current time if the store returns nothing, which gives currentTime + 1 as
        // the latest timestamp.
        long lastRetrievedTimestamp = currentTime;
        int totalSize = 0;
        boolean additionalDataToReturn = false;
        boolean maxExceeded = false;
        // Queried from now back to startTime by component name only, with no type filter.
        Iterator it = m_store.getNotifications( (String[])compNamesVec.toArray( IEmptyArray.EMPTY_STRING_ARRAY ),
                                                currentTime, 
                                                startTime );
        if( it != null )
        {
            while( it.hasNext() )
            {
                IEventHolder holder = (IEventHolder)it.next();
                INotification notification = (INotification)holder.getEvent();
                // Paging uses the storage time, not the notification's own timestamp.
                long timestamp = holder.getStorageTimestamp(); // Returns the timestamp when the notification was stored.
                
                // Once the size limit is reached, items continue to be added while their storage
                // time does not exceed the last one; the first later storage time stops the loop.
                // Example: the limit is crossed at an item stored at 5,000; further items at 5,000
                // are still added, an item at 5,001 sets the more-data flag, and the page reports
                // 5,001.
                if ( maxExceeded )
                {
                    if ( timestamp > lastRetrievedTimestamp )
                    {
                        // more notifications at the same timestamp as the last confirmed 
                        // returned notification still exist, but are not returned
                        additionalDataToReturn = true;
                        break;
                    }
                }
                
                // Updated before adding, so it always holds the storage time of the last
                // notification in the page.
                lastRetrievedTimestamp = timestamp;
                
                monitoredNotifications.addNotification(notification);
                // The size is the byte length of the string form in the platform's default
                // charset, an estimate of the transferred size.
                int notificationLength = notification.toString().getBytes().length;
                totalSize += notificationLength;
                // 1,048,576 bytes; the notification that crosses the limit is still part of the
                // page.
                if ( totalSize >= MAX_RETRIEVAL_LIMIT )
                {
                    maxExceeded = true;
                }
            } 
        }
        
        // we need to increment the last timestamp because we want notifications after the last request
        lastRetrievedTimestamp++;
        // A caller that passes this value back as lastObtainedTimestamp starts the next page one
        // millisecond after the last storage time returned.
        monitoredNotifications.setLatestTimestamp(lastRetrievedTimestamp);
        
        // False whenever the store ran out before a later storage time appeared after the limit.
        monitoredNotifications.setMoreDataToRetrieve( additionalDataToReturn );
        
        return monitoredNotifications;
    }
    
    /**
     * Same paging scheme as getStoredNotifications, applied to stored metrics: one page up to
     * about MAX_RETRIEVAL_LIMIT bytes, every item sharing the boundary storage time, and a latest
     * timestamp one past the last storage time returned.
     */
    public IMonitoredMetrics getStoredMetrics( String[] collectionIDs, 
                                               Long lastObtainedTimestamp, 
                                               Long maxLookbackPeriod )
    {
        // Maintaining the behavior of MetricsData and returning an empty metrics data 
        // structure instead of throwing NPE
        if( m_store == null )
        {
            return new MonitoredMetrics();
        }
        
        long currentTime = System.currentTimeMillis();
        // See determineStartTimeForRetrieval for how the start time is chosen from the two
        // optional arguments.
        long startTime = determineStartTimeForRetrieval( currentTime, lastObtainedTimestamp, maxLookbackPeriod );
        MonitoredMetrics monitoredMetrics = new MonitoredMetrics();
        
        long deltaTime = currentTime - startTime;
        if ( deltaTime <= 0 )
        {
            // empty time window, nothing to retrieve
            monitoredMetrics.setLatestTimestamp( currentTime );
            monitoredMetrics.setMoreDataToRetrieve( false );
            
            return monitoredMetrics;
        }
        
        // No collections means no query; the page reports now as its latest timestamp.
        if ( collectionIDs == null || collectionIDs.length == 0 )
        {
            // no need to run the query
            monitoredMetrics.setLatestTimestamp( currentTime );
            monitoredMetrics.setMoreDataToRetrieve( false );
            
            return monitoredMetrics;
        }
        
        Vector compNamesVec = buildComponentVectorFromCollectionIDs( collectionIDs );
        long lastRetrievedTimestamp = currentTime;
        int totalSize = 0;
        boolean additionalDataToReturn = false;
        boolean maxExceeded = false;
        // Queried by component name only; every metric identity stored for those components is
        // returned.
        Iterator it = m_store.getMetrics( (String[]) compNamesVec.toArray( IEmptyArray.EMPTY_STRING_ARRAY ),
                                          currentTime, 
                                          startTime );
        if( it != null )
        {
            while( it.hasNext() )
            {
                IEventHolder holder = (IEventHolder)it.next();
                IHistoricalMetric metric = (IHistoricalMetric)holder.getEvent();
                // As with notifications, paging follows the storage time.
                long timestamp = holder.getStorageTimestamp(); // Returns the timestamp when the metric was stored.
                
                // After the limit, items at the boundary storage time are still added, so the next
                // page can start at that time + 1 without skipping any.
                if ( maxExceeded )
                {
                    if ( timestamp > lastRetrievedTimestamp )
                    {
                        // more metrics at the same timestamp as the last confirmed 
                        // returned metric still exist, but are not returned
                        additionalDataToReturn = true;
                        break;
                    }
                }
                
                lastRetrievedTimestamp = timestamp;
                monitoredMetrics.addMetric( metric );
                int metricLength = metric.toString().getBytes().length; 
                totalSize += metricLength;
                // The source name's character count is added on top of the string form's byte
                // length.
                totalSize += metric.getSource().length();
                if ( totalSize >= MAX_RETRIEVAL_LIMIT )
                {
                    maxExceeded = true;
                }
            } 
        }
        
        // we need to increment the last timestamp because we want metrics after the last request
        lastRetrievedTimestamp++;
        // One past the last storage time returned, or currentTime + 1 when nothing was found.
        monitoredMetrics.setLatestTimestamp( lastRetrievedTimestamp );
        
        monitoredMetrics.setMoreDataToRetrieve( additionalDataToReturn );
        
        return monitoredMetrics;
    }

    /**
     * Builds the seven metric descriptions registered in init; the slots follow the order in which
     * the statistics are declared, and every entry is non-instance and dynamic.
     */
    public static IMetricInfo[] getMetricsInfo()
    {
        // The array size must match the number of entries filled below.
        IMetricInfo[] infos = new IMetricInfo[7];
        
        final boolean INSTANCE = true;
        final String extendedData = null;
        final boolean DYNAMIC = true;
        final boolean LOWALERTS = true;
        final boolean HIGHALERTS = true;
        
        // The named boolean locals stand for the flag arguments: instance, dynamic, low alerts,
        // high alerts.
        infos[ 0 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID,
                                                      (short) 10,
                                                      "Number of monitored metric values stored per minute.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      !HIGHALERTS,
                                                      "metrics stored per minute");
        
        infos[ 1 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID,
                                                      (short) 10,
                                                      "Number of monitored notifications stored per minute.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      !HIGHALERTS,
                                                      "notifications stored per minute");
        
        // Latency metrics allow high alerts as well as low ones, except min latency, which allows
        // neither.
        infos[ 2 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID,
                                                      (short) 5,
                                                      "Average latency in metrics reporting over collection interval.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      HIGHALERTS,
                                                      "milliseconds");

        infos[ 3 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID,
                                                      (short) 3,
                                                      "Min latency in metrics reporting over collection interval.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      !LOWALERTS,
                                                      !HIGHALERTS,
                                                      "millisecond");

        infos[ 4 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID,
                                                      (short) 4,
                                                      "Max latency in metrics reporting over collection interval.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      HIGHALERTS,
                                                      "milliseconds");

        infos[ 5 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID,
                                                      (short) 8,
                                                      "Metrics per second over collection interval.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      HIGHALERTS,
                                                      "per second");
        
        infos[ 6 ] = MetricsFactory.createMetricInfo( ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
                                                      (short) 8,
                                                      "Notifications per second over collection interval.",
                                                      extendedData,
                                                      !INSTANCE,
                                                      DYNAMIC,
                                                      LOWALERTS,
                                                      HIGHALERTS,
                                                      "per second");

        return infos;
    }

    /**
     * Returns the stored metric values for the collection's components and the requested
     * identities between latest and earliest, with no aggregation.
     */
    public IMetricsData getMetricHistory( 
        String collectionID, 
        IMetricIdentity[] metricIDs,
        Long latest, 
        Long earliest )
    {
        if( m_store == null )
        {
            return new MetricsData();
        }
        
        // An unknown collection ID throws IllegalArgumentException from getComponentNames.
        Iterator iterator = m_store.getMetrics( metricIDs, getComponentNames( collectionID ), latest.longValue(), earliest.longValue() );
        ArrayList list = new ArrayList();
        while( iterator.hasNext() )
        {
            IEventHolder holder = (IEventHolder)iterator.next();
            IHistoricalMetric metric = (IHistoricalMetric)holder.getEvent();
            list.add( metric );
        }
        // 0L is passed as the data set's second argument, as in getAggregateMetricsData.
        return MetricsFactory.createMetricsData( (IHistoricalMetric[])list.toArray( EMPTY_HISTORICAL_METRIC_ARRAY ), 0L );
    }

    /**
     * A new array of the collection IDs currently in m_collectionMonitors.
     */
    public String[] getMonitoredCollections()
    {
        String[] monitoredCollections = (String[])m_collectionMonitors.keySet().toArray( IEmptyArray.EMPTY_STRING_ARRAY );
        return monitoredCollections;
    }

    /**
     * Looks up the collection's monitor and returns the metric info it reports.
     */
    public IMetricInfo[] getMonitoredMetricsInfo( String collectionID )
    {
        CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get( collectionID );
        return monitor.getMonitoredMetricsInfo();
    }

    /**
     * Looks up the collection's monitor and asks it for the instance names of one metric identity.
     */
    public String[] getInstanceMetricNames( String collectionID,
                                            IMetricIdentity id )
    {
        CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get( collectionID );
        return monitor.getInstanceMetricNames( id );
    }

    /**
     * Looks up the collection's monitor and returns the notification info it forwards.
     */
    public MBeanNotificationInfo[] getForwardedNotificationsInfo( String collectionID )
    {
        CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get( collectionID );
        return monitor.getForwardedNotificationsInfo();
    }
    
    
    /**
     * Returns the stored Integer, which is 48 until configured.
     */
    public Integer getHistoryDurationHours()
    {
        return m_historyDurationHours;
    }

    
    /**
     * Accepts zero or more hours and rejects negative values; the store only receives the value in
     * start.
     */
    public synchronized void setHistoryDurationHours( Integer hours )
    {
        if ( hours.intValue() < 0 )
        {
            throw new IllegalArgumentException( "History duration (hours) must be >= 0" );
        }
        m_historyDurationHours = hours;
    }

    /**
     * Converts seconds to milliseconds, for example 30 to 30,000; a null interval changes nothing.
     */
    private synchronized void setNotificationSubscriptionRenewalInterval( Integer interval )
    {
        if ( interval != null )
        {
            m_notificationManager.setNotificationSubscriptionRenewalInterval( interval.longValue() * 1000 );
        }
    }
    
    /**
     * Returns a new Boolean wrapping the current flag.
     */
    public Boolean getSaveMonitoredNotifications()
    {
        return new Boolean(m_saveMonitoredNotifications);
    }
    
    
    /**
     * A null argument throws from booleanValue; during configuration updates that exception is
     * caught and logged.
     */
    public synchronized void setSaveMonitoredNotifications( Boolean save )
    {
        m_saveMonitoredNotifications = save.booleanValue();
    }
    
    /**
     * Returns a new Boolean wrapping the current flag.
     */
    public Boolean getSaveThresholdNotifications()
    {
        return new Boolean(m_saveThresholdNotifications);
    }
    
    
    public synchronized void setSaveThresholdNotifications( Boolean save )
    {
        m_saveThresholdNotifications = save.booleanValue();
    }

    /**
     * Returns a new Long wrapping the current size.
     */
    public synchronized Long getMaxStorageSize(){
        return new Long(m_maxStorageSize);
    }
    /**
     * Updates only this field; the store receives the size in init.
     */
    public synchronized void setMaxStorageSize(Long maxStorageSize){      
        m_maxStorageSize = maxStorageSize.longValue();  
    }
    
    /**
     * Hands each incoming notification to the notification manager.
     */
    public void handleNotification ( INotification notification ){
        m_notificationManager.handleNotification(notification);
    }
    
    ////////////////
    // UTILITIES  //
    ////////////////
    
    void waitForContainerBoot() {
        
        // Waits on the container's own monitor, the same object any notify on the container would
        // use.
        synchronized( m_container ) {
            
            try {
                // The one-second timeout makes the loop check the booted and closing flags again
                // at least once a second, even without a notify.
                while( !m_container.isBooted() && !m_container.isClosing() ) {
                    // An interrupt ends the wait, and the method returns without checking either
                    // flag again.
                    m_container.wait( 1000 );
                }
            } catch( InterruptedException ie ) {
                // Ignore...
            }
        }
    }
    
    /**
     * Makes the set of collection monitors match the configured COLLECTIONS list by element name:
     * monitors of collections no longer listed are removed, and monitors for newly listed
     * collections are created. Example: monitored {A, B} with configured {B, C} removes A and adds
     * C, and B is left untouched.
     */
    private void updateMonitoredCollections()
    {
        // Reads the cached configuration, the same source init uses.
        IElement cmElement = m_context.getConfiguration( /* useCachedVersion */ true );
        IAttributeSet cmAttributes = cmElement.getAttributes();

        IAttributeList collectionsList = (IAttributeList)cmAttributes.getAttribute( "COLLECTIONS" );
        Reference[] collectionIDs = (Reference[])collectionsList.getItems().toArray( EMPTY_REFERENCE_ARRAY );
        // Snapshot of the current keys, taken before any add or remove changes the map.
        String[] monitoredCollections = (String[])m_collectionMonitors.keySet().toArray( IEmptyArray.EMPTY_STRING_ARRAY );
        
        // Disable monitoring for deleted collections.
        ArrayList deletedCollections = new ArrayList();
        
        // Nested linear scans, so the cost is monitored count times configured count.
        for ( int i = 0 ; i < monitoredCollections.length ; ++i )
        {
            boolean found = false;
            for ( int j = 0 ; j < collectionIDs.length ; ++j )
            {
                if ( collectionIDs[j].getElementName().equals( monitoredCollections[i] ) )
                {
                    found = true;
                    break;
                }
            }
            if ( !found )
            {
                deletedCollections.add( monitoredCollections[i] );
            }
        }       
        
        // Enabling monitoring for new collections.
        ArrayList newCollections = new ArrayList();
        for ( int i = 0 ; i < collectionIDs.length ; ++i )
        {
            boolean found = false;
            for ( int j = 0 ; j < monitoredCollections.length ; ++j )
            {
                if ( collectionIDs[i].getElementName().equals( monitoredCollections[j] ) )
                {
                    found = true;
                    break;
                }
            }
            if ( !found )
            {
                newCollections.add( collectionIDs[i].getElementName() );       
            }
        }

        // Removals run before additions; within each list the reverse order has no effect, since
        // every entry is handled independently.
        for ( int i = deletedCollections.size()-1 ; i >= 0 ; --i )
        {
            removeCollectionMonitor( (String)deletedCollections.get( i ) );
        }
        for ( int i = newCollections.size()-1 ; i >= 0 ; --i )
        {
            addCollectionMonitor( (String)newCollections.get( i ) );
        }
    }
    
    /**
     * Handles only change type 1, an update. Modified and newly added attributes go through the
     * same path that applies new values, and deleted attributes restore the defaults.
     */
    private void handleCollectionsMonitorElementChange(IElementChange elementChange) {
        // change type 1 is an update of the element
        if ( elementChange.getChangeType() == 1 )
        {
            // Check what has changed.
            IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();
            // The element of an update is treated as a delta element so the changed attribute
            // names can be listed.
            IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();
            
            String[] mods = attrs.getModifiedAttributesNames();
            updateRuntimeWithChangedConfig( mods, attrs );
            
            mods = attrs.getNewAttributesNames();
            updateRuntimeWithChangedConfig( mods, attrs );
            
            mods = attrs.getDeletedAttributesNames();
            updateRuntimeWithDeletedConfig( mods );
        }
    }
    
    /**
     * Applies the new value of each recognised attribute name; unrecognised names are ignored. Any
     * exception, such as a negative duration or a missing value, ends the loop, so names later in
     * the array are not applied, and the error is logged at level 2.
     */
    private void updateRuntimeWithChangedConfig( String[] attributeNames, IDeltaAttributeSet attrs )
    {
        try
        {
            // Each name is tested against every attribute with separate if statements, not
            // else-if, so only the matching branch acts.
            for ( int i = 0 ; i < attributeNames.length ; ++i )
            {
                if ( attributeNames[i].compareTo( "HISTORY_DURATION_HOURS" ) == 0 )
                {
                    setHistoryDurationHours( (Integer)attrs.getNewValue( "HISTORY_DURATION_HOURS" ) );
                }
                if ( attributeNames[i].compareTo( "SAVE_MONITORED_NOTIFICATIONS" ) == 0 )
                {
                    setSaveMonitoredNotifications( (Boolean)attrs.getNewValue( "SAVE_MONITORED_NOTIFICATIONS" ) );
                }
                if ( attributeNames[i].compareTo( "SAVE_THRESHOLD_NOTIFICATIONS" ) == 0 )
                {
                    setSaveThresholdNotifications( (Boolean)attrs.getNewValue( "SAVE_THRESHOLD_NOTIFICATIONS" )  );
                }
                if ( attributeNames[i].compareTo( "COLLECTIONS" ) == 0 ) 
                {
                    // A COLLECTIONS change re-reads the whole list from the cached configuration
                    // and does not use the delta value.
                    updateMonitoredCollections();
                }
                if ( attributeNames[i].equals( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) )
                {
                    setNotificationSubscriptionRenewalInterval( (Integer)attrs.getNewValue( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) );
                }
            }
        }
        catch ( Exception e )
        {
            m_context.logMessage( "Error modifying attributes from configuration change", e, 2 );
        }
    }

    /**
     * Restores the defaults for deleted attributes: 48 hours, both save flags true, and a
     * 30-second subscription interval. A deleted COLLECTIONS attribute is not handled here.
     */
    private void updateRuntimeWithDeletedConfig( String[] attributeNames )
    {
        try
        {
            for ( int i = 0 ; i < attributeNames.length ; ++i )
            {
                if ( attributeNames[i].compareTo( "HISTORY_DURATION_HOURS" ) == 0 )
                {
                    // Matches the initial field value of 48 hours.
                    setHistoryDurationHours( 48 );
                }
                if ( attributeNames[i].compareTo( "SAVE_MONITORED_NOTIFICATIONS" ) == 0 )
                {
                    setSaveMonitoredNotifications( true );
                }
                if ( attributeNames[i].compareTo( "SAVE_THRESHOLD_NOTIFICATIONS" ) == 0 )
                {
                    setSaveThresholdNotifications( true );
                }
                if ( attributeNames[i].compareTo( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) == 0 )
                {
                    // 30 seconds, which the setter turns into 30,000 ms.
                    setNotificationSubscriptionRenewalInterval( new Integer(30) );
                }
            }
        }
        catch ( Exception e )
        {
            m_context.logMessage( "Error modifying attributes from configuration change", e, 2 );
        }
    }

    /**
     * Creates a monitor with the framework context and this object as its owner, and stores it
     * under the collection ID, replacing any monitor already stored under that ID.
     */
    private synchronized void addCollectionMonitor( String collectionConfigID )
    {
        CollectionMonitor collectionMonitor = new CollectionMonitor( collectionConfigID, 
                                                                     m_frameworkContext, 
                                                                     this );
        m_collectionMonitors.put( collectionConfigID, collectionMonitor );
    }
    
    /**
     * Removes the collection's monitor from the map, then calls cleanup on the removed monitor.
     */
    private synchronized void removeCollectionMonitor( String collectionConfigID )
    {
        CollectionMonitor collectionMonitor = (CollectionMonitor)m_collectionMonitors.remove( collectionConfigID );
        collectionMonitor.cleanup();
    }
    
    /**
     * Maps a collection ID to its monitor's component names, and throws IllegalArgumentException
     * for an ID that is not monitored; several callers rely on that exception to validate the ID.
     */
    private String[] getComponentNames( String collectionID )
    {
        CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get( collectionID );
        if( monitor == null )
        {
            throw new IllegalArgumentException( "Unknown collection: collectionID = " + collectionID );
        }
        return monitor.getCollectionComponents();
    }
    
    /**
     * Chooses the start of a retrieval window that ends at endTime. Both inputs are optional and
     * made positive first. A last timestamp before endTime is used as is, unless a lookback is
     * given and reaches less far back, in which case endTime minus the lookback is used. Otherwise
     * endTime minus the lookback is used, or endTime itself when there is no lookback.
     */
    private long determineStartTimeForRetrieval( long endTime, Long lastObtainedTimestamp, Long maxLookbackPeriod )
    {
        // Without either input the start equals the end, which callers treat as an empty window.
        long startTime = endTime;
        if ( lastObtainedTimestamp != null )
        {
            long lastTimestamp = Math.abs(lastObtainedTimestamp.longValue());
            // Example with endTime 100,000: last 98,000 and lookback 5,000 give 98,000; last
            // 90,000 and the same lookback give 95,000.
            if ( lastTimestamp < endTime )
            {
                if ( maxLookbackPeriod != null )
                {
                    long earliestLookbackTime = ( endTime - 
                                                  Math.abs(maxLookbackPeriod.longValue()) );
                    // The lookback caps how far back a page may reach, even when the caller's last
                    // timestamp is older.
                    if ( lastTimestamp < earliestLookbackTime )
                    {
                        // the last retrieved timestamp is before the
                        // earliest lookback period so use that instead
                        startTime = earliestLookbackTime;
                    }
                    else
                    {   // We want data from the last retrieved timestamp until now.
                        startTime = lastTimestamp;
                    }
                }
                else
                {
                    // there is no max time, so we'll get all data from the last timestamp
                    startTime = lastTimestamp;
                }
            }
            else if ( maxLookbackPeriod != null )
            {
                // the last retrieved timestamp is not before the current time,
                // so use the max lookback period
                startTime = ( endTime - 
                              Math.abs(maxLookbackPeriod.longValue()) );
            }
        }
        else if ( maxLookbackPeriod != null )
        {
            // Example: no last timestamp, endTime 100,000 and lookback 5,000 give 95,000.
            startTime = ( endTime - 
                          Math.abs(maxLookbackPeriod.longValue()) );
        }
        return startTime;
    }
    
    /**
     * Collects the component names of all given collections into one Vector without duplicates, in
     * the order they are first seen. A null array throws, while unknown collection IDs are
     * skipped.
     */
    private Vector buildComponentVectorFromCollectionIDs( String[] collectionIDs )
    {
        if ( collectionIDs == null )
        {
            throw new IllegalArgumentException( "Illegal input array of collectionIDs: array reference must not be null" );
        }

        Vector compNamesVec = new Vector();
        int count = collectionIDs.length;
        for ( int i = 0 ; i < count ; ++i )
        {
            String[] componentNames = null;
            try
            {
                componentNames = getComponentNames( collectionIDs[i] );
                
                int componentCount = componentNames.length;
                for ( int j = 0 ; j < componentCount ; ++j )
                {
                    // Vector.contains is a linear scan, so a component shared by two collections
                    // is queried only once.
                    if ( !compNamesVec.contains( componentNames[j] ) )
                    {
                        compNamesVec.add( componentNames[j] );
                    }
                }
            }
            catch ( IllegalArgumentException iae )
            {
                // The collections monitor could receive a new monitoring request while in the 
                // process of handling a configuration change for the Collections Monitor which 
                // causes the set of collections to exclude a collection that that could just
                // have been requested for monitoring.  In this timing window, we ignore 
                // the unknown collectionID if we're running.
                if ( m_state == 3 )
                {
                    // The unknown ID is always skipped, and a level-2 message is logged only when
                    // the state is 3.
                    m_context.logMessage( "Unknown component collection encountered: " 
                                          + "collectionID = " + collectionIDs[i]
                                          + " - it will be ignored.", 
                                          2 );
                }
            }
        }

        return compNamesVec;
    }
    
    /**
     * Reads all notifications in the range into a list, then reverses the list when the first
     * entry's timestamp is greater than the second's, so iteration runs from oldest to newest.
     */
    private Iterator getOrderedNotifications( 
        String[] componentNames,
        long latest,
        long earliest )
    {
        ArrayList notificationList = new ArrayList();
        Iterator it = m_store.getNotifications( componentNames, latest, earliest );
        while( it.hasNext() )
        {
            notificationList.add( it.next() );
        }
        // Only the first two entries are compared, so the result is ordered only if the store
        // returns a range that is already sorted one way or the other.
        if ( notificationList.size() > 1 )
        {        
            // Introspect to see if the notifications are in least/most current order.
            INotification first = (INotification)notificationList.get( 0 );
            INotification second = (INotification)notificationList.get( 1 );
            long firstTimestamp = first.getTimeStamp();
            long secondTimestamp = second.getTimeStamp();
            
            if ( firstTimestamp > secondTimestamp )
            {
                Collections.reverse( notificationList );
            }
        }
        
        return notificationList.iterator();
        
    }

    /**
     * Same as getOrderedNotifications, using each metric's currency timestamp for the two-entry
     * comparison.
     */
    private Iterator getOrderedMetrics( 
        String[] componentNames,
        long latest,
        long earliest )
    {
        ArrayList metricList = new ArrayList();
        Iterator it = m_store.getMetrics( componentNames, latest, earliest );
        while( it.hasNext() )
        {
            metricList.add( it.next() );
        }
        if ( metricList.size() > 1 )
        {        
            // Introspect to see if the metrics are in least/most current order.
            IMetric first = (IMetric)metricList.get( 0 );
            IMetric second = (IMetric)metricList.get( 1 );
            long firstTimestamp = first.getCurrencyTimestamp();
            long secondTimestamp = second.getCurrencyTimestamp();
            
            if ( firstTimestamp > secondTimestamp )
            {
                Collections.reverse( metricList );
            }
        }
        
        return metricList.iterator();
    }

    /**
     * Simple class used to hook the SDF tracing levels into the MF Trace Levels
     *
     */
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing
    {
    	
    	/**
    	 * Set once SDF has pushed a trace level; from then on setTraceMask calls from outside are
    	 * ignored.
    	 */
    	private boolean m_updateTraceLevelWasCalled = false;
    	
    	/**
    	 * Named after this component, with spaces in its name replaced by underscores (for example
    	 * "Main Monitor" becomes "Main_Monitor"), and given the full list of trace mask
    	 * descriptors.
    	 */
    	SdfMFTracingIntegration()
    	{
    		super("sonic.mf.monitor." + CollectionsMonitor.this.m_context.getComponentName().getComponentName().replace(' ', '_'), CollectionsMonitor.this.getTraceMaskValues());
    		// Seeds the SDF side with the monitor's current mask, which init has already set.
    		setTraceMask();
    	}
    	
    	/**
    	 * Reads the enclosing monitor's m_traceMask and passes it to the inherited setter.
    	 */
    	private void setTraceMask()
    	{
    		setTraceMask(new Integer(CollectionsMonitor.this.m_traceMask));
    	}


    	/**
    	 * Read by the monitor's setTraceMask to decide whether a non-SDF call may change the mask.
    	 */
    	boolean wasUpdated() { return m_updateTraceLevelWasCalled; }
		
    	/**
         * {@inheritDoc}
         */
    	@Override
        public void updateTraceLevel(final String  doiIDNotUsed,
                                      final HashMap parameters,
                                      final StringBuffer buffer)
        {
            // The base class updates its own level first, so getCurrentMask below returns the new
            // value.
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            m_updateTraceLevelWasCalled = true;
            // Passing true skips the guard in setTraceMask and does not echo the mask back to SDF.
            CollectionsMonitor.this.setTraceMask(getCurrentMask(), true);
        }

    }

    /**
     * Storage callback for each stored metric: adds 1 to the stored-per-minute count, then feeds
     * the latency and per-second statistics.
     */
    public void onMetricStored(IMetric metric)
    {
        IStatistic stat = m_metricsStoredPerMinute;
        if( stat != null )
        {
            stat.updateValue( 1L );
        }
        updateCollectorMetrics(metric);
    }

    /**
     * Reports one metric's latency to the min, max and average statistics and adds 1 to the
     * metrics-per-second count; any statistic whose field is null is skipped.
     */
    private void updateCollectorMetrics(IMetric metric) {

        // Latency is now minus the metric's currency timestamp; example: currency 10,000 and now
        // 10,250 give 250 ms.
        long latency = System.currentTimeMillis() - metric.getCurrencyTimestamp();

        // Each field is read once into a local, so a concurrent disableMetrics setting it to null
        // cannot cause a NullPointerException between the check and the update.
        IStatistic stat = m_minMetricLatencyStatistic;
        if( stat != null )
        {
            stat.updateValue( latency );
        }
        stat = m_maxMetricLatencyStatistic;
        if( stat != null )
        {
            stat.updateValue( latency );
        }
        stat = m_averageMetricLatencyStatistic;
        if(stat != null)
        {
            stat.updateValue(latency);
        }
        stat = m_metricsReceivedPerSecond;
        if( stat != null )
        {
            stat.updateValue( 1L );
        }
    }

    /**
     * Storage callback for each stored notification: adds 1 to both the stored-per-minute and the
     * per-second counts.
     */
    public void onNotificationStored(INotification notification)
    {
        IStatistic stat = m_notificationsStoredPerMinute;
        if( stat != null )
        {
            stat.updateValue( 1L );
        }
        stat = m_notificationsReceivedPerSecond;
        if( stat != null )
        {
            stat.updateValue( 1L );
        }
    }

    /**
     * Offload callback: each offloaded metric goes through the same latency and per-second updates
     * as a stored one, but the stored-per-minute count does not change.
     */
    public void onMetricsOffloaded(IMetric[] metric)
    {
        long receivedTimestamp = System.currentTimeMillis();
        
        for( int i = 0; i < metric.length; i++ )
        {
            updateCollectorMetrics( metric[ i ] );
        }
    }

    /**
     * Offload callback: only the per-second notification count is increased, since nothing is
     * stored.
     */
    public void onNotificationOffloaded(INotification notification)
    {
        IStatistic stat = m_notificationsReceivedPerSecond;
        if( stat != null )
        {
            stat.updateValue( 1L );
        }
    }

    /**
     * Keeps the accessor that isEnterprise delegates to.
     */
    public void setEnterpriseStateAccess(IEnterpriseStateAccess stateAccess)
    {
        m_enterpriseStateAccessor = stateAccess;
    }

    /**
     * Delegates to the accessor set through setEnterpriseStateAccess.
     */
    public boolean isEnterprise()
    {
        return m_enterpriseStateAccessor.isEnterprise();
    }

}
