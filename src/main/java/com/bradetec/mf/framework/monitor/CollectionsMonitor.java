/*
 * Gathers metrics and notifications from the configured component collections and either keeps
 * them in a history store (file system or JDBC) or passes them to an analytics offloader when one
 * is deployed. It keeps one CollectionMonitor per collection, keyed by collection configuration
 * ID. init reads configuration and chooses the storage. start opens storage, matches the
 * collection map to the COLLECTIONS list and schedules a notification subscription that waits for
 * container boot; stop removes every collection monitor and closes storage. The management
 * operations listed in the static MBean metadata read history, aggregates and size-limited batches
 * from the store, while store and offload callbacks feed optional self-statistics that exist only
 * after enableMetrics creates them.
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
import com.bradetec.mf.mgmtapi.config.constants.ICollectionsMonitorConstants;
import com.bradetec.mf.mgmtapi.runtime.ICollectionsMonitorProxy;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * A component responsible for gathering the metrics of the monitored collections
 * and storing and/or forwarding them.
 * <p>
 * It shall also be capable of forwarding notifications from components.
 * <p>
 * This component is also able to store the notifications published by the components
 * within its collections, either in file system or in JDBC storage.
 */
public final class CollectionsMonitor extends AbstractFrameworkComponent implements INotificationHandler, IOffloadListener, IHistoryStorageListener, IEnterpriseAware 
{
    /**
     * Name of this monitor's own configuration element; handleElementChange compares incoming
     * change names against it to tell its own changes from changes to monitored collections.
     */
    private String m_configID;
    ICanonicalName m_componentName;
    /**
     * Stays null when an offloader is deployed, and every history or query method then returns an
     * empty result instead of touching storage.
     */
    IHistoryStorage m_store;
    /**
     * Set only when the offloader singleton reports itself deployed during init; otherwise null,
     * and start, stop and destroy skip it.
     */
    AnalyticsOffloader m_offloader;
    NotificationForwarder m_notificationForwarder;
    NotificationManager m_notificationManager;
    /**
     * Handed to the store only when init creates a file-system store; a later setMaxStorageSize
     * changes the field but not an existing store.
     */
    private long m_maxStorageSize;
    /**
     * Maps collection configuration ID to its CollectionMonitor; it is changed only through the
     * synchronized add/remove helpers and the clear in stop.
     */
    private HashMap m_collectionMonitors = new HashMap();
    private IMetricsRegistrar m_metricsRegistrar;
    private SdfMFTracingIntegration m_SdfMFTracingIntegration;    
            
    /**
     * Converted to milliseconds and pushed to the store only in start, so a change takes effect on
     * the store at the next start.
     */
    private Integer m_historyDurationHours = ICollectionsMonitorConstants.HISTORY_DURATION_HOURS_DEFAULT;
    boolean m_saveMonitoredNotifications = true;
    boolean m_saveThresholdNotifications = true;
    
    public final static String THRESHOLD_NOTIFICATION_TYPE = "Threshold";
    
    /**
     * A single canonical type string made by joining category, subcategory and "Threshold" with
     * dots; it is the type filter in getThresholdNotificationHistory and matches the three parts
     * declared in NOTIFICATION_INFOS.
     */
    public final static String[] THRESHOLD_NOTIFICATION_TYPES =
    	{
    		INotification.CATEGORY_TEXT[0] + 
    		'.' + 
    		INotification.SUBCATEGORY_TEXT[2] +
            '.' +
            THRESHOLD_NOTIFICATION_TYPE
    	};
    
    /**
     * One-element source filter, filled in init with this component's canonical name, so threshold
     * history only returns notifications whose source is this monitor itself.
     */
    private final String[] m_thresholdNotificationSources = new String[1];

    /**
     * Injected through setEnterpriseStateAccess; isEnterprise dereferences it, so that setter must
     * run before isEnterprise is called.
     */
    private IEnterpriseStateAccess m_enterpriseStateAccessor;

    /**
     * Value=label pairs appended to the base component's list in getTraceMaskValues; each number
     * equals one of the TRACE_ bit constants below, so masks can be combined, e.g. 16 + 32 = 48
     * traces received and forwarded notifications.
     */
    private static final String MONITOR_TRACE_MASK_VALUES =
		"16=received notifications," +
		"32=forwarded notifications," +
		"64=storage failure details," +
		"128=metric poll timeouts," +
		"256=metric enabling," +
		"512=monitoring request failures," +
		"1024=storage activity," +
		"2048=metric polling," +
		"4096=offload failure details";

    
		/**
     * Trace flag indicating trace of notifications received.
     */
    public final static int TRACE_RECEIVED_NOTIFICATIONS = 16;
	
	/**
     * Trace flag indicating trace of notifications forwarded.
     */
    public final static int TRACE_FORWARDED_NOTIFICATIONS = 32;
    
    /**
	 * Trace mask indicating logging/ignoring of storage failures
	 */
	public final static int TRACE_STORAGE_FAILURES = 64;

	/**
	 * Trace mask indicating logging/ignoring of metric poll timeouts
	 */
	public final static int TRACE_METRIC_POLL_TIMEOUTS = 128;

	/**
	 * Trace mask indicating logging/ignoring of enabling/disabling of metrics
	 */
	public final static int TRACE_METRIC_ENABLING = 256;

	/**
	 * Trace mask indicating logging/ignoring of metric/notification request failures
	 */
	public final static int TRACE_REQUEST_FAILURES = 512;

	/**
	 * Trace mask indicating logging/ignoring of storage activity
	 */
	public final static int TRACE_STORAGE_ACTIVITY = 1024;
    
    /**
	 * Trace mask indicating logging/ignoring of metric polling messages
	 */
	public final static int TRACE_METRIC_POLLING = 2048;

    /**
	 * Trace mask indicating logging/ignoring of offloading exceptions
	 */
	public final static int TRACE_OFFLOAD_FAILURES = 4096;
    
    /**
     * Typed zero-length arrays given to toArray so the returned arrays have the right runtime
     * element type for the casts that follow.
     */
    private final static INotification[] EMPTY_NOTIFICATION_ARRAY = new INotification[0];
    private final static IHistoricalMetric[] EMPTY_HISTORICAL_METRIC_ARRAY = new IHistoricalMetric[0];
    private final static IAggregateMetric[] EMPTY_AGGREGATE_METRIC_ARRAY = new IAggregateMetric[0];
    private final static Reference[] EMPTY_REFERENCE_ARRAY = new Reference[0];

    /**
     * Defines the total number of metrics stored per minute.
     */
    public static final IMetricIdentity STORAGE_METRICS_STOREDPERMINUTE_METRIC = 
    	MetricsFactory.createMetricIdentity(new String[]{ "storage", "metrics" ,"StoredPerMinute"});
    /**
     * Statistic fields are static, so they are shared by every instance; each stays null until
     * enableMetrics creates it, and the update helpers skip null ones.
     */
    private static IStatistic m_metricsStoredPerMinute;
    
    /**
     * Defines the total number of notifications stored per minute.
     */
    public static final IMetricIdentity STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC = 
    	MetricsFactory.createMetricIdentity(new String[]{ "storage", "notifications" ,"StoredPerMinute"});
    private static IStatistic m_notificationsStoredPerMinute;
    
    /**
     * Latency and rate identities declared here are the ones disableMetrics compares against,
     * while enableMetrics matches the identities defined on ICollectionsMonitorProxy.
     */
    public static final IMetricIdentity MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID =
	MetricsFactory.createMetricIdentity(new String[]{ "monitor", "metrics", "AverageMetricLatency" });
    private static IStatistic m_averageMetricLatencyStatistic = null;

    public static final IMetricIdentity MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID =
	MetricsFactory.createMetricIdentity(new String[]{ "monitor", "metrics", "MinMetricLatency" });
    private static IStatistic m_minMetricLatencyStatistic = null;

    public static final IMetricIdentity MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID =
	MetricsFactory.createMetricIdentity(new String[]{ "monitor", "metrics", "MaxMetricLatency" });
    private static IStatistic m_maxMetricLatencyStatistic = null;

  	public static final IMetricIdentity MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID =
	MetricsFactory.createMetricIdentity(new String[]{ "monitor", "metrics", "MetricsPerSecond" });
    private static IStatistic m_metricsReceivedPerSecond = null;

  	public static final IMetricIdentity MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID =
	MetricsFactory.createMetricIdentity(new String[]{ "monitor", "notifications", "NotificationsPerSecond" });
    private static IStatistic m_notificationsReceivedPerSecond = null;
    
  /**
   * Filled once by the static initializer and copied into fresh arrays by the three get...Infos
   * methods.
   */
  private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();

    // Approximate size limit (1Mb) of the data returned by a single stored metrics/notifications retrieval
    private static final int MAX_RETRIEVAL_LIMIT = 1048576;
    
    /**
     * Each call builds a new array from the shared list, so callers can change the result without
     * affecting later calls.
     */
    public MBeanAttributeInfo[] getAttributeInfos()
    {
    	return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
    }
    
    public MBeanOperationInfo[] getOperationInfos()
    {
    	return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }
    
    public MBeanNotificationInfo[] getNotificationInfos()
    {
		return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }
    
    /**
     * Builds the JMX description of this component: three read/write attributes backed by the
     * getter/setter pairs below, operations whose names and parameter types mirror the public
     * methods below (for example getStoredMetrics takes String[], Long, Long), and one threshold
     * notification type.
     */
    static
    {
    	//----------------------------------------------------------------
    	// Attributes

		ATTRIBUTE_INFOS.add(
 			new MBeanAttributeInfo(
				"HistoryDurationHours",
				Integer.class.getName(),
				"Duration (hours) for which historical monitoring data will be held.",
				true,   // isReadable
				true,  // isWritable
				false)); // isIs
 
		ATTRIBUTE_INFOS.add(
			new MBeanAttributeInfo(
				"SaveMonitoredNotifications",
				Boolean.class.getName(),
				"Flag indicating if a history of monitored notifications should be maintained.",
				true,   // isReadable
				true,  // isWritable
				false)); // isIs

		ATTRIBUTE_INFOS.add(
			new MBeanAttributeInfo(
				"SaveThresholdNotifications",
				Boolean.class.getName(),
				"Flag indicating if a history of threshold notifications should be maintained.",
				true,   // isReadable
				true,  // isWritable
				false)); // isIs

    	//----------------------------------------------------------------
		// Methods
				    	
    	MBeanParameterInfo[] mbParamInfos = null;    	
    	
		// The only ACTION operation; all the others are declared INFO because they only read
		// state.
		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"clearHistory", 
			"Clears all notification/metric history maintained by this monitor.", 
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
			Void.class.getName(),
			MBeanOperationInfo.ACTION));

		// The parameter array variable is reused; each operation gets a freshly built array, and
		// parameter order must follow the method signature, here latest before earliest.
		mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"latest", 
					Long.class.getName(),
					"The time of the latest threshold notification to be returned."),
				new MBeanParameterInfo(
					"earliest", 
					Long.class.getName(),
					"The time of the earliest threshold notification to be returned.")
			};

    	OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getThresholdNotificationHistory", 
			"Gets recorded notifications for the given collection and notification types, between the given dates. Notifications are returned in date order with most recent first.", 
			mbParamInfos,
			INotification[].class.getName(),
			MBeanOperationInfo.INFO));

		// Four parameters in the same order as getNotificationHistory(String, String[], Long,
		// Long).
		mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection."),
				new MBeanParameterInfo(
					"notificationTypes", 
					String[].class.getName(),
					"The (canonical) notification types of interest."),
				new MBeanParameterInfo(
					"latest", 
					Long.class.getName(),
					"The time of the latest monitored notification to be returned."),
				new MBeanParameterInfo(
					"earliest", 
					Long.class.getName(),
					"The time of the earliest monitored notification to be returned.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getNotificationHistory", 
			"Gets recorded notifications for the given collection and notification types, between the given dates. Notifications are returned in date order with most recent first.", 
			mbParamInfos,
			INotification[].class.getName(),
			MBeanOperationInfo.INFO));

		// Unlike the history operations this one takes an end time and a lookback length, from
		// which getAggregateMetricsData derives the earliest time.
		mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection."),
				new MBeanParameterInfo(
					"metricIDs", 
					IMetricIdentity[].class.getName(),
					"The metric identities for which aggregate data is sought."),
				new MBeanParameterInfo(
					"latestCurrency", 
					Long.class.getName(),
					"The time of the latest metric value to be used to compute the aggregate data.."),
				new MBeanParameterInfo(
					"lookbackPeriod", 
					Long.class.getName(),
					"The period to lookback for metric values.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getAggregateMetricsData", 
			"Gets aggregated metrics for a collection, based from recorded metrics of the given time window.", 
			mbParamInfos,
			IAggregateMetricsData.class.getName(),
			MBeanOperationInfo.INFO));
    	
    	// Describes getStoredMetrics; lastReceivedTimestamp is meant to be the latestTimestamp
    	// returned by the previous call, which the method sets to one past the last returned item.
    	mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionIDs", 
					String[].class.getName(),
					"The configuration ID(s) of the monitored collection(s)."),
				new MBeanParameterInfo(
					"lastReceivedTimestamp", 
					Long.class.getName(),
					"The timestamp of the last retrieved metric, or the timr of the last retrieval attempt."),
				new MBeanParameterInfo(
					"lookbackPeriod", 
					Long.class.getName(),
					"The period to look back for metric values.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
				"getStoredMetrics", 
				"Returns an instance of IMonitoredMetrics containing " +
				"copies of the stored metrics for the specified component " +
				"collection(s), for the given time window, up to a total size of approximately 1Mb, " +
				"and a flag to indicate if there are more metrics to be retrieved.", 
				mbParamInfos,
				IMonitoredMetrics.class.getName(),
				MBeanOperationInfo.INFO));

    	mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionIDs", 
					String[].class.getName(),
					"The configuration ID(s) of the monitored collection(s)."),
				new MBeanParameterInfo(
					"lastReceivedTimestamp", 
					Long.class.getName(),
					"The timestamp of the last retrieved notification, or the time of the last retrieval attempt."),
				new MBeanParameterInfo(
					"lookbackPeriod", 
					Long.class.getName(),
					"The period to look back for notification values.")
			};

		// Same paging contract as getStoredMetrics, applied to notifications.
		OPERATION_INFOS.add(
			new MBeanOperationInfo(
				"getStoredNotifications", 
				"Returns an instance of IMonitoredNotifications containing " +
				"copies of the stored notifications for a collection, " +
				"for the given time window, up to a total size of approximately 1Mb, " +
				"and a flag to indicate if there are more notifications to be retrieved.", 
				mbParamInfos,
				IMonitoredNotifications.class.getName(),
				MBeanOperationInfo.INFO));

    	mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection."),
				new MBeanParameterInfo(
					"metricIDs", 
					IMetricIdentity[].class.getName(),
					"The metric identities of interest."),
				new MBeanParameterInfo(
					"latest", 
					Long.class.getName(),
					"The time of the latest monitored metric value to be returned."),
				new MBeanParameterInfo(
					"earliest", 
					Long.class.getName(),
					"The time of the earliest monitored metric value to be returned.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getMetricHistory", 
			"Gets recorded metrics for the given collection and metrics, between the given dates. Metrics are returned in date order with most recent first.", 
			mbParamInfos,
			IMetricsData.class.getName(),
			MBeanOperationInfo.INFO));

		// Returns the keys of the collection map, i.e. the collections added by
		// updateMonitoredCollections.
		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getMonitoredCollections", 
			"Gets the list of collections being monitored by this monitor.", 
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
			String[].class.getName(),
			MBeanOperationInfo.INFO));

		mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getForwardedNotificationsInfo", 
			"Gets the meta-data for the notifications being forwarded by this monitor.", 
			mbParamInfos,
			MBeanNotificationInfo[].class.getName(),
			MBeanOperationInfo.INFO));

		mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection.")
			};

		OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getMonitoredMetricsInfo", 
			"Gets the meta-data for the metrics being forwarded by this monitor.", 
			mbParamInfos,
			IMetricInfo[].class.getName(),
			MBeanOperationInfo.INFO));

    	mbParamInfos = new MBeanParameterInfo[]
			{
				new MBeanParameterInfo(
					"collectionID", 
					String.class.getName(),
					"The configuration ID to the monitored collection."),
				new MBeanParameterInfo(
					"id", 
					IMetricIdentity.class.getName(),
					"The metric identity for which instance names are sought.")
			};

    	OPERATION_INFOS.add(
			new MBeanOperationInfo(
			"getInstanceMetricNames", 
			"Gets the instance metric names for a monitored metric of a specified collection.", 
			mbParamInfos,
			String[].class.getName(),
			MBeanOperationInfo.INFO));

		//----------------------------------------------------------------
		// Notifications Types

		String[] notifTypes = null;		    	
		
		// The three parts are kept separate here, while THRESHOLD_NOTIFICATION_TYPES joins the
		// same parts with dots.
		notifTypes =
			new String[]
			{
				INotification.CATEGORY_TEXT[0],
				INotification.SUBCATEGORY_TEXT[2],
				THRESHOLD_NOTIFICATION_TYPE
			};

		NOTIFICATION_INFOS.add(
			new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Sent when a notification monitoring threshold has been broken."));
    }

    //==================================================================================
    // IComponent
    //==================================================================================    

    public void init( IComponentContext context )
    {
    	// check for offloader
		AnalyticsOffloader offloadHandler = AnalyticsOffloader.getInstance();
		// The offloader is a process-wide singleton; when it is deployed it replaces the history
		// store entirely (m_store stays null below), and it reports offloaded data back through
		// onMetricsOffloaded and onNotificationOffloaded.
		if (offloadHandler.isDeployed()) {
			m_offloader = offloadHandler;
			m_offloader.init();
            m_offloader.setOffloadListener(this);
		}
        
        // Both helpers are created before the configuration is read, because
        // setNotificationSubscriptionRenewalInterval below calls into m_notificationManager, and
        // before setTraceMask so their debug flags can be set.
        m_notificationForwarder = new NotificationForwarder( (IFrameworkComponentContext)context );    
        
        m_notificationManager = new NotificationManager( (IFrameworkComponentContext)context );
        
        // Every attribute read below is optional; when one is absent the field keeps its declared
        // default.
        IElement cmElement = context.getConfiguration( true );
        m_configID = cmElement.getIdentity().getName();
        
        IAttributeSet cmAttributes = cmElement.getAttributes();
        
        Integer historyDurationHours = (Integer)cmAttributes.getAttribute("HISTORY_DURATION_HOURS");
        if (historyDurationHours != null)
        {
        	setHistoryDurationHours( historyDurationHours );
        }
        
        // The configured value is in seconds; the setter turns it into milliseconds for the
        // notification manager.
        Integer notificationSubscriptionRenewalInterval = (Integer)cmAttributes.getAttribute("NOTIFICATION_SUBSCRIPTION_TIMEOUT");
        if( notificationSubscriptionRenewalInterval != null )
        {
            setNotificationSubscriptionRenewalInterval( notificationSubscriptionRenewalInterval );
        }
        
        Boolean saveMonitoredNotifications = (Boolean)cmAttributes.getAttribute("SAVE_MONITORED_NOTIFICATIONS");
        if (saveMonitoredNotifications != null)
        {
        	setSaveMonitoredNotifications( saveMonitoredNotifications );
        }
        
        Boolean saveThresholdNotifications = (Boolean)cmAttributes.getAttribute("SAVE_THRESHOLD_NOTIFICATIONS");
        if (saveThresholdNotifications != null)
        {
        	setSaveThresholdNotifications( saveThresholdNotifications );
        }
        
        // Defaults to 100 when absent; the value reaches storage only through setMaxStorageSize on
        // a file-system store.
        Long maxStorageSize = (Long)cmAttributes.getAttribute( "MAX_STORAGE_SIZE" );
        maxStorageSize = maxStorageSize != null ? maxStorageSize.longValue() : 100;
        setMaxStorageSize(maxStorageSize);

        // super.init runs before the component name is read, and the storage factories below use
        // m_componentName, so storage can only be built after this point.
        super.init(context);
        
        m_componentName = super.m_context.getComponentName();
        // Fills the single source entry used to filter threshold history to this component's own
        // notifications.
        m_thresholdNotificationSources[0] = m_componentName.getCanonicalName();
        	
    	// 	persistent storage
    	//
		IAttributeSet jdbcStorageAttrs = (IAttributeSet) cmAttributes.getAttribute( "JDBC_HISTORY_STORAGE" );
		// Storage choice: none when offloading; JDBC when a JDBC_HISTORY_STORAGE attribute set is
		// present; otherwise the file system, whose settings may be absent and then default to the
		// current directory. Only the file-system store is given the size limit.
		if (m_offloader == null) {
			if ( jdbcStorageAttrs == null )
			{
				IAttributeSet fsStorageAttrs = (IAttributeSet) cmAttributes.getAttribute( "FS_HISTORY_STORAGE" );				
				m_store = getFSStorage( fsStorageAttrs );
		            
				m_store.setMaxStorageSize(m_maxStorageSize);
				m_store.setHistoryStorageListener(this);
			}
			else
			{
				m_store = getJDBCStorage( jdbcStorageAttrs );
				m_store.setHistoryStorageListener(this);
			}
		}

		// Reapplies the current mask so the forwarder, manager and FSStorage debug flags match it;
		// the tracing integration is still null here because start creates it, so the
		// external-tracing branch is skipped.
		setTraceMask(super.getTraceMask());
    
        // The registrar returned here is what enableMetrics and disableMetrics register against,
        // so metrics cannot be enabled before init.
        m_metricsRegistrar = super.m_context.initMetricsManagement(getMetricsInfo());        
    }
    
    /**
     * Creates and registers a statistic for each recognised identity; identities that match no
     * branch are ignored.
     */
    public synchronized void enableMetrics( IMetricIdentity[] ids )
    {
    	// Local names for the arguments passed to StatisticsFactory: interval mode plus the
    	// history options used below.
    	final boolean INTERVAL_MODE = true;
    	final short NO_HISTORY = 0;
    	final short REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY = 1;
    	final short REFRESHED_VALUES_AND_UPDATE_COUNTS_OVER_COLLECTION_INTERVAL_HISTORY = 2;
    	
        for (int i = 0; i < ids.length; i++)
        {
			// The two stored-per-minute branches create and register a fresh statistic on every
			// call, while the latency and rate branches act only when their field is still null,
			// so enabling those twice keeps the first statistic.
			if (ids[i].equals(ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID))
			{
			    m_metricsStoredPerMinute = 
			        StatisticsFactory.createStatistic((short) 2, INTERVAL_MODE, null, REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
			    m_metricsRegistrar.registerMetric(ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID, m_metricsStoredPerMinute);
			}
			else if (ids[i].equals(ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID))
			{
			    m_notificationsStoredPerMinute = 
			        StatisticsFactory.createStatistic((short) 2, INTERVAL_MODE, null, REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
			    m_metricsRegistrar.registerMetric(ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID, m_notificationsStoredPerMinute);
			}
			else if (ids[i].equals(ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID) &&
				m_averageMetricLatencyStatistic == null)
			{
				m_averageMetricLatencyStatistic =
					createIntervalStatistic(INTERVAL_MODE, REFRESHED_VALUES_AND_UPDATE_COUNTS_OVER_COLLECTION_INTERVAL_HISTORY);
				m_metricsRegistrar.registerMetric(
					ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID,
					m_averageMetricLatencyStatistic);
			}            
			else if (ids[i].equals(ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID) &&
				m_maxMetricLatencyStatistic == null)
			{
				// Created in non-interval mode with a different type code from the interval
				// statistics; it starts at 0 and is fed the same latency values as the min and
				// average statistics.
				m_maxMetricLatencyStatistic = StatisticsFactory.createStatistic(
					(short) 3,
					false,
					(IStatisticProvider[])null,
					REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
	            m_maxMetricLatencyStatistic.setInitialValue(0L);
		    
				m_metricsRegistrar.registerMetric(
					ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID,
					m_maxMetricLatencyStatistic);
			}   
			else if (ids[i].equals(ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID) &&
				m_minMetricLatencyStatistic == null)
			{
				// Starts at 60000; the latencies fed in by updateCollectorMetrics are milliseconds
				// computed from System.currentTimeMillis.
				m_minMetricLatencyStatistic = 
					StatisticsFactory.createStatistic(
						(short) 4,
					false,
					(IStatisticProvider[])null,
					REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
	            m_minMetricLatencyStatistic.setInitialValue(60000L);
		    
				m_metricsRegistrar.registerMetric(
					ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID,
					m_minMetricLatencyStatistic);
			}   
			else if (ids[i].equals(ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID) &&
				m_metricsReceivedPerSecond == null)
			{
				// A counter that updateStatValue increments by 1 for each metric handled, through
				// updateCollectorMetrics.
				m_metricsReceivedPerSecond = createIntervalStatistic(
	                    INTERVAL_MODE,
						REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
	            
				m_metricsRegistrar.registerMetric(
					ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID, m_metricsReceivedPerSecond);
			}   
			else if (ids[i].equals(ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID) &&
				m_notificationsReceivedPerSecond == null)
			{
				m_notificationsReceivedPerSecond = createIntervalStatistic(
	                    INTERVAL_MODE,
						REFRESHED_VALUES_OVER_COLLECTION_INTERVAL_HISTORY);
	            
				m_metricsRegistrar.registerMetric(
					ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
					m_notificationsReceivedPerSecond);
			}            
        }
    }
    
    /**
     * Gives the same result as the direct createStatistic calls in enableMetrics with type code 2
     * and no providers; it is used for the average latency and both per-second rates.
     */
    private IStatistic createIntervalStatistic(
		boolean intervalMode,
        short refreshedValuesOverCollectionIntervalHistory )
	{
	    IStatistic statistic = 
	        StatisticsFactory.createStatistic((short) 2, intervalMode, (IStatisticProvider[])null, refreshedValuesOverCollectionIntervalHistory);
		return statistic;
	}

    /**
     * Unregisters and clears each recognised statistic so later store or offload callbacks skip
     * it; identities that match nothing, or statistics that are already null, are ignored.
     */
    public synchronized void disableMetrics( IMetricIdentity[] ids )
    {
        for (int i = 0; i < ids.length; i++)
        {
			// The stored-per-minute statistics are unregistered by identity alone, while the
			// others go through the helper, which also passes the statistic instance.
			if (ids[i].equals(ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID))
			{
			    m_metricsRegistrar.unregisterMetric(ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID);
			    m_metricsStoredPerMinute = null;
			}
			else if (ids[i].equals(ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID))
			{
			    m_metricsRegistrar.unregisterMetric(ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID);
			    m_notificationsStoredPerMinute = null;
			}

			if (ids[i].equals(MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID) &&
				m_averageMetricLatencyStatistic != null)
			{
				m_averageMetricLatencyStatistic = unregisterMetric(
					MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID, m_averageMetricLatencyStatistic);
			}
			else if (ids[i].equals(MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID) &&
				m_maxMetricLatencyStatistic != null)
			{
				m_maxMetricLatencyStatistic = unregisterMetric(
					MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID, m_maxMetricLatencyStatistic);
			}   
			else if (ids[i].equals(MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID) &&
				m_minMetricLatencyStatistic != null)
			{
				m_minMetricLatencyStatistic = unregisterMetric(
					MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID, m_minMetricLatencyStatistic);
		}
			else if (ids[i].equals(MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID) &&
				m_metricsReceivedPerSecond != null)
			{
				m_metricsReceivedPerSecond = unregisterMetric(
					MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID, m_metricsReceivedPerSecond);
			}   
			else if (ids[i].equals(MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID) &&
				m_notificationsReceivedPerSecond != null)
			{
				m_notificationsReceivedPerSecond = unregisterMetric(
					MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
					m_notificationsReceivedPerSecond);
			}   
        }
    }
    
    /**
     * Always returns null so callers can unregister and clear the field in one assignment.
     */
    private IStatistic unregisterMetric(IMetricIdentity id, IStatistic statistic)
	{
		m_metricsRegistrar.unregisterMetric(id,statistic);
		return null;
	}
    
    /**
     * The directory defaults to "." (the process working directory) unless the DIRECTORY attribute
     * supplies one; the store is named after this component, so init must have set m_componentName
     * first.
     */
    private IHistoryStorage getFSStorage( IAttributeSet fsStorageAttrs )
    {
		String rootDirectory = ".";
		if ( fsStorageAttrs != null )
		{
			String directory = (String) fsStorageAttrs.getAttribute( "DIRECTORY" );
			if (directory != null)
			{
				rootDirectory = directory;
			}
		}
		
		return new FSStorage( rootDirectory, m_componentName.getComponentName(), super.m_context );
    }
    
    /**
     * Every attribute is passed to JDBCStorage as read, so missing ones reach its constructor as
     * null.
     */
    private IHistoryStorage getJDBCStorage( IAttributeSet jdbcStorageAttrs )
    {
    	String driver = (String) jdbcStorageAttrs.getAttribute( "DRIVER" );
    	String url = (String) jdbcStorageAttrs.getAttribute( "URL" );
    	String user = (String) jdbcStorageAttrs.getAttribute( "USER" );
    	String password = (String) jdbcStorageAttrs.getAttribute( "PASSWORD" );
    	
    	String blobSQLType = (String) jdbcStorageAttrs.getAttribute( "BLOB_SQL_TYPE" );
    	String tnfError = (String) jdbcStorageAttrs.getAttribute( "TABLE_NOT_FOUND_ERROR" );
    	String ucError = (String) jdbcStorageAttrs.getAttribute( "UNIQUE_CONSTRAINT_ERROR" );
    	
		return new JDBCStorage( driver, url, user, password, blobSQLType, tnfError, ucError , m_componentName.getComponentName(), super.m_context );
    }
	    
    /**
     * Builds the tracing bridge here rather than in init because its constructor reads the
     * component name and current mask from the initialised context.
     */
    public synchronized void start()
    {
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
    	
    	// state 3 = running
    	if (super.m_state == 3)
    	{
    		return;
    	}

    	// The store is opened only after its expiry is set, so the history duration applies from
    	// the first write.
    	if (m_store != null)
		{
    		// Hours are turned into milliseconds, for example 48 * 3600000 = 172800000. The sum is
    		// computed in long, so large durations do not wrap.
    		m_store.setExpireAfter( m_historyDurationHours.intValue() * 60L * 60 * 1000 );
    		m_store.open();
		}
    	
		if (m_offloader != null) {
			m_offloader.start();
		}
		
		// Builds the collection monitors from configuration before any notification subscription
		// is scheduled.
		updateMonitoredCollections();

    	// The subscription runs on the framework's task scheduler instead of inside start, because
    	// it blocks until the container has booted; it gives up if the container is closing.
    	Runnable subscriber = new Runnable()
    	{
		    public void run()
		    {
		        waitForContainerBoot();
		        if (CollectionsMonitor.super.m_container.isClosing())
		        {
		            return;
		        }
		        
				m_notificationManager.subscribe( null );
		    }	  
    	};
    	
    	// Scheduled for the current time, so the task runs as soon as the scheduler picks it up.
    	super.m_frameworkContext.scheduleTask( subscriber, new Date( System.currentTimeMillis() ) );

    	// The base start runs last, after storage, offloader and collection monitors are ready.
    	super.start();
    }

    /**
     * Does nothing when the component was never initialised; otherwise tears down in order:
     * collection monitors, notification manager, offloader, store.
     */
    public synchronized void stop()
    {
    	// state 1 = uninitialized
    	if (super.m_state == 1)
    	{
    		return;
    	}
    	
    	// Keys are copied into an array first because removeCollectionMonitor removes entries from
    	// the same map, and removing while iterating the live key set would throw
    	// ConcurrentModificationException.
    	Object[] collections = m_collectionMonitors.keySet().toArray();
        
		for ( int i = 0; i < collections.length; i++)
		{
			removeCollectionMonitor( (String)collections[i] );
		}
		
		m_collectionMonitors.clear();
		
        m_notificationManager.cleanup();
        
        if (m_offloader != null) {
            m_offloader.stop();
        }
		
		if (m_store != null) {
			m_store.close();
		}
		super.stop();
    }
        
    /**
     * Drops references and destroys the offloader that init initialised; unlike start and stop
     * this method is not synchronized.
     */
    public void destroy()
    {
		m_notificationManager = null;
		m_store = null;
		if (m_offloader != null) {
			m_offloader.destroy();
			m_offloader = null;
		}
        super.destroy();
    }
     
    //==================================================================================
    // IFrameworkComponent
    //==================================================================================    
    
    public synchronized void handleElementChange( IElementChange elementChange )
    {
    	// Routes each change by element name: this monitor's own element goes to
    	// handleCollectionsMonitorElementChange, a monitored collection to its CollectionMonitor,
    	// and any other element is ignored.
    	String configID = elementChange.getElement().getIdentity().getName();
    	
    	if (configID.equals(m_configID))
    	{
    		handleCollectionsMonitorElementChange(elementChange);
    	}
    	else
    	{
    		CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get(configID);
    		if (monitor != null)
			{
    			monitor.handleElementChange( elementChange );
			}
    	}
    }

    /**
     * Gets CSV list of the trace mask values supported by this component.
     */
    public String getTraceMaskValues()
    {
        // The base list is followed by the monitor's own bits, so a tool reads one combined CSV
        // list.
        return super.getTraceMaskValues() + ',' + MONITOR_TRACE_MASK_VALUES;
    }

    /**
     * Entry point for management and configuration changes, marked as not coming from the external
     * tracing bridge.
     */
    public void setTraceMask( Integer traceMask )
    {
    	setTraceMask(traceMask, false);
    }
    
    /**
     * After the tracing bridge has pushed a level once, masks set through management are ignored;
     * until then they are mirrored into the bridge so both sides agree. The mask is then applied
     * to the base class and split into debug flags, e.g. mask 48 turns on both forwarded (32) and
     * received (16) notification tracing.
     */
    private void setTraceMask( Integer traceMask, boolean fromSDF ){
    	if (!fromSDF && m_SdfMFTracingIntegration != null) {
    		if (m_SdfMFTracingIntegration.wasUpdated()) {
    			return;
    		} else {
    			m_SdfMFTracingIntegration.setTraceMask(traceMask);
    		}
    	}
        super.setTraceMask(traceMask);
        if (m_notificationForwarder != null) 
		{
			m_notificationForwarder.setDebug( ( super.m_traceMask & TRACE_FORWARDED_NOTIFICATIONS ) > 0 );
		}
        if (m_notificationManager != null) {
        	m_notificationManager.setDebug( ( super.m_traceMask & TRACE_RECEIVED_NOTIFICATIONS ) > 0 );
        }
		// FSStorage receives the mask through a static method, so the setting applies to that
		// class as a whole, not to one store.
		FSStorage.setTraceMask( traceMask );
    }
    
    /**
     * Does nothing when offloading, since there is no local history then.
     */
    public void clearHistory()
    {
        if (m_store != null) {
        	m_store.clear();
        }
    }

	/**
	 * Filters by the single threshold type and by this component as the only source; latest and
	 * earliest are unboxed, so a null argument throws NullPointerException.
	 */
	public INotification[] getThresholdNotificationHistory(Long latest, Long earliest) {
		if (m_store == null) {
			return new INotification[0];
		}
		Iterator iterator = m_store.getNotifications(THRESHOLD_NOTIFICATION_TYPES, m_thresholdNotificationSources, latest.longValue(), earliest.longValue());
        return addNotifications(iterator);
	}    
		    
    /**
     * getComponentNames throws IllegalArgumentException for a collection that has no monitor, so
     * unknown IDs fail rather than returning an empty array.
     */
    public INotification[] getNotificationHistory(String collectionID, String[] notificationTypes, Long latest, Long earliest)
    {
    	if (m_store == null) {
    		return new INotification[0];
    	}
    	Iterator iterator = m_store.getNotifications(notificationTypes, getComponentNames(collectionID), latest.longValue(), earliest.longValue());
        return addNotifications(iterator);
    }
	/**
	 * Unwraps each stored holder into its notification and keeps the order the store's iterator
	 * yields.
	 */
	private static INotification[] addNotifications(Iterator iterator) {
		ArrayList list = new ArrayList();
        while( iterator.hasNext() )
        {
        	IEventHolder holder = (IEventHolder)iterator.next();
        	INotification notification = (INotification)holder.getEvent();
        	list.add(notification);
        }
        return (INotification[])list.toArray(EMPTY_NOTIFICATION_ARRAY);
	}
    
    
    /**
	 * 	This method takes in parameters, and returns an array of aggregated data
     * 	based on the metrics created within the given recent time window.
     *
     * 	@param collectionID is the ID of the collection whose component metrics are desired.
     * 	@param metricIDs is the metric identities for which we desire to aggregate metrics.
     * 	@param latestCurrency is the end time of the desired time window.
     * 	@param lookbackPeriod is the length of time going back from the end time of the desired time window.
     * 
     * 	@return an array of aggregated metrics.
	*/
    public IAggregateMetricsData getAggregateMetricsData(String collectionID, IMetricIdentity[] metricIDs, Long latestCurrency, Long lookbackPeriod)
    {
		// With no store, an empty MetricsData is returned instead of aggregates.
		if (m_store == null) {
			return new MetricsData();
		}
    	
    	getComponentNames(collectionID);
    	
    	// The window ends at latestCurrency and reaches back lookbackPeriod, e.g. 1,000,000 and
    	// 60,000 give an earliest time of 940,000.
    	long latest = latestCurrency.longValue();
    	long earliest = latest - lookbackPeriod.longValue();

    	Iterator iterator = m_store.getMetrics(metricIDs, getComponentNames(collectionID), latest, earliest);
    	
    	ArrayList list = addMetrics(iterator);

    	IHistoricalMetric[] recordedMetrics = (IHistoricalMetric[])list.toArray(EMPTY_HISTORICAL_METRIC_ARRAY);
    	
    	ArrayList aggregatedMetrics = new ArrayList();	///List of the aggregated metrics we will return
    	HashMap useableMetrics = new HashMap();
    	HashSet sources = new HashSet();
    	
    	//loop through metricIDs, and for each one, aggregate across the recordedMetrics which have the same metricID.
		for (int i = 0; i < metricIDs.length; i++)
		{
			useableMetrics.clear();
			sources.clear();
			// aggregated data only computes SUM, AVE, MAX and MIN
	        long[] aggregateValues = {0, 0, Long.MIN_VALUE, Long.MAX_VALUE};
	        long aggregateCurrency = 0;
	        int contributerCount = 0;
	        
	        IMetricIdentity aggregatedID = null;
			//find each recordedMetrics that has the same metric identity as the metricIDs[i]
			for (int j=0; j < recordedMetrics.length; j++) {
				IMetricIdentity id = recordedMetrics[j].getMetricIdentity();
				if (id.equals(metricIDs[i])) {
			        String source = recordedMetrics[j].getSource();
					//Make sure only one value used from one component source
					if (sources.contains(source)) {
					    continue;
					}
					sources.add(source);
			        aggregatedID = id;
					long value = recordedMetrics[j].getValue();
			        aggregateValues[0] = aggregateValues[0] + value;		// AGGREGATE_TOTALVALUE
			        aggregateValues[1] = aggregateValues[1] + value;		// AGGREGATE_AVERAGEVALUE
			        if (aggregateValues[2] < value) {
			        	aggregateValues[2] = value;							// AGGREGATE_MAXIMUMVALUE
			        }
			        if (aggregateValues[3] > value) {
			        	aggregateValues[3] = value;							// AGGREGATE_MINIMUMVALUE
			        }	
			        //This computes the average currency
			        double d = (double)aggregateCurrency * (double)contributerCount + (double)recordedMetrics[j].getCurrencyTimestamp();
			        contributerCount++;
			        d = d / (double)contributerCount;
			        aggregateCurrency = Math.round(d);
				}
			}
			//Average the AGGREGATE_AVERAGEVALUE
			if (contributerCount != 0) {
				// Rounded mean of the per-source values, e.g. a sum of 7 from 2 sources gives 3.5,
				// which rounds to 4.
				aggregateValues[1] = Math.round((double)(aggregateValues[1]) / contributerCount );
					                     
				// An aggregate is produced only for identities with at least one matching record;
				// its source array lists exactly the contributing components.
				aggregatedMetrics.add(MetricsFactory.createMetric((String[])sources.toArray(IEmptyArray.EMPTY_STRING_ARRAY), aggregatedID, aggregateValues, aggregateCurrency));
			}
		}

		IAggregateMetric[] metrics = (IAggregateMetric[])aggregatedMetrics.toArray(EMPTY_AGGREGATE_METRIC_ARRAY);
		return MetricsFactory.createMetricsData(metrics, 0);
	}

	/**
	 * Returns one batch of stored notifications for the given collections, starting from the
	 * previous batch's latestTimestamp and stopping at about 1 MiB, with a flag saying whether
	 * more data is waiting.
	 */
	public IMonitoredNotifications getStoredNotifications(final String[] collectionIDs, final Long lastObtainedTimestamp, final Long maxLookbackPeriod) {
		if (m_store == null) {
			return new MonitoredNotifications();
		}
		long currentTime = System.currentTimeMillis();
		long startTime = determineStartTimeForRetrieval(currentTime, lastObtainedTimestamp, maxLookbackPeriod);

		MonitoredNotifications monitoredNotifications = new MonitoredNotifications();
		long deltaTime = currentTime - startTime;
		// A zero or negative window, for example no last timestamp and no lookback period so the
		// start equals now, gives an empty batch stamped with the current time.
		if (deltaTime <= 0) {
			monitoredNotifications.setLatestTimestamp(currentTime);
			monitoredNotifications.setMoreDataToRetrieve(false);
			return monitoredNotifications;
		}
		if (collectionIDs == null || collectionIDs.length == 0) {
			monitoredNotifications.setLatestTimestamp(currentTime);
			monitoredNotifications.setMoreDataToRetrieve(false);
			return monitoredNotifications;
		}
		// Unknown collection IDs are dropped here rather than rejected, so if all are unknown the
		// store is queried with an empty component list.
		Vector compNamesVec = buildComponentVectorFromCollectionIDs(collectionIDs);
		long lastRetrievedTimestamp = currentTime;
		int totalSize = 0, notificationLength;
		boolean additionalDataToReturn = false;
		boolean maxExceeded = false;
		
		// Bounds are passed latest first, then earliest, the same order as the history queries.
		Iterator it = m_store.getNotifications((String[])compNamesVec.toArray(IEmptyArray.EMPTY_STRING_ARRAY), currentTime, startTime);
		if (it != null) {
			while (it.hasNext()) {
				IEventHolder holder = (IEventHolder) it.next();
				INotification notification = (INotification) holder.getEvent();
				long timestamp = holder.getStorageTimestamp();
//				In order to make sure no duplicate notifications are transmitted in subsequent requests out of the format 
//				 	(A, B, ..., Z, Z, Z ...)	(where Z has identical timestamp)
//				we need to check if maxExceeded
				if ( maxExceeded ) {
					if ( timestamp > lastRetrievedTimestamp ) {
						additionalDataToReturn = true;
						break;
					}
				}
				lastRetrievedTimestamp = timestamp;
				monitoredNotifications.addNotification(notification);
				
				// Size is estimated from the byte length of toString in the platform default
				// charset, not from the serialized form.
				notificationLength = (notification.toString()).getBytes().length;
				totalSize += notificationLength;
				if (totalSize >= MAX_RETRIEVAL_LIMIT) {
					maxExceeded = true;
				}
			}
		}
		// One past the last returned timestamp, e.g. 5000 becomes 5001, so a caller that passes it
		// back as lastObtainedTimestamp starts after the items it already has; with no items it is
		// the current time plus one.
		lastRetrievedTimestamp = lastRetrievedTimestamp + 1;
		monitoredNotifications.setLatestTimestamp(lastRetrievedTimestamp);
		monitoredNotifications.setMoreDataToRetrieve(additionalDataToReturn);
		return monitoredNotifications;
	}

	/**
	 * Same paging scheme as getStoredNotifications, applied to stored metrics.
	 */
	public IMonitoredMetrics getStoredMetrics(final String[] collectionIDs, final Long lastObtainedTimestamp, final Long maxLookbackPeriod) {
		if (m_store == null) {
			return new MonitoredMetrics();
		}
		long currentTime = System.currentTimeMillis();
		long startTime = determineStartTimeForRetrieval(currentTime, lastObtainedTimestamp, maxLookbackPeriod);
		
		MonitoredMetrics monitoredMetrics = new MonitoredMetrics();
		long deltaTime = currentTime - startTime;
		if (deltaTime <= 0) {
			monitoredMetrics.setLatestTimestamp(currentTime);
			monitoredMetrics.setMoreDataToRetrieve(false);
			return monitoredMetrics;
		}
		if (collectionIDs == null || collectionIDs.length == 0) {
			monitoredMetrics.setLatestTimestamp(currentTime);
			monitoredMetrics.setMoreDataToRetrieve(false);
			return monitoredMetrics;
		}
		Vector compNamesVec = buildComponentVectorFromCollectionIDs(collectionIDs);
		long lastRetrievedTimestamp = currentTime;
		boolean additionalDataToReturn = false;
		boolean maxExceeded = false;
		int totalSize = 0, metricLength;
		Iterator it = m_store.getMetrics((String[])compNamesVec.toArray(IEmptyArray.EMPTY_STRING_ARRAY), currentTime, startTime);
		if (it != null) {
			while (it.hasNext()) {
				IEventHolder holder = (IEventHolder) it.next();
				IHistoricalMetric metric = (IHistoricalMetric) holder.getEvent();
				long timestamp = holder.getStorageTimestamp();
//				In order to make sure no duplicate metrics are transmitted in subsequent requests out of the format 
//					(A, B, ..., Z, Z, Z ...)	(where Z has identical timestamp)
//				we need to check if maxExceeded
				if ( maxExceeded ) {
					if ( timestamp > lastRetrievedTimestamp ) {
						additionalDataToReturn = true;
						break;
					}
				}
				lastRetrievedTimestamp = timestamp;
				monitoredMetrics.addMetric(metric);
				
				metricLength = (metric.toString()).getBytes().length;
				totalSize += metricLength;
				// Each metric's size also counts the character length of its source name on top of
				// its toString bytes.
				totalSize += metric.getSource().length();
				if (totalSize >= MAX_RETRIEVAL_LIMIT) {
					maxExceeded = true;
				}
			}
		}
		lastRetrievedTimestamp = lastRetrievedTimestamp + 1;
		monitoredMetrics.setLatestTimestamp(lastRetrievedTimestamp);
		monitoredMetrics.setMoreDataToRetrieve(additionalDataToReturn);
		return monitoredMetrics;
	}

	/**
	 * Returns an array containing the MetricsInfo for the monitor' metrics
	 * 
	 * @return an array containing the MetricsInfo for the monitor' metrics
	 */
	public static IMetricInfo[] getMetricsInfo()
	{
		// Seven slots for the seven entries filled below, in the order the index advances; the
		// method is static because init needs the list to set up metrics management.
		IMetricInfo[] infos = new IMetricInfo[7];
		
		final boolean INSTANCE = true;
		String extendedData = null;
		final boolean DYNAMIC = true;
		final boolean LOWALERTS = true;
		final boolean HIGHALERTS = true;
		
		int currentIndex = 0;
		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID,
			(short) 10,
			"Number of monitored metric values stored per minute.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
		LOWALERTS,
		!HIGHALERTS,
		"metrics stored per minute");

		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID,
			(short) 10,
			"Number of monitored notifications stored per minute.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
		LOWALERTS,
		!HIGHALERTS,
		"notifications stored per minute");

		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.MONITOR_METRICS_AVERAGE_METRICLATENCY_METRIC_ID,
			(short) 5,
			"Average latency in metrics reporting over collection interval.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
			LOWALERTS,
			HIGHALERTS,
			"milliseconds");

		// The minimum-latency metric is the only one with both low and high alerts turned off.
		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.MONITOR_METRICS_MIN_METRICLATENCY_METRIC_ID,
			(short) 3,
			"Min latency in metrics reporting over collection interval.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
			false,
			false,
			"millisecond");

		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.MONITOR_METRICS_MAX_METRICLATENCY_METRIC_ID,
			(short) 4,
			"Max latency in metrics reporting over collection interval.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
			LOWALERTS,
			HIGHALERTS,
			"milliseconds");

		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.MONITOR_METRICS_METRICS_PER_SECOND_METRIC_ID,
			(short) 8,
			"Metrics per second over collection interval.",
			extendedData,
			!INSTANCE,
			DYNAMIC,
			LOWALERTS,
			HIGHALERTS,
			"per second");

		infos[currentIndex++] = MetricsFactory.createMetricInfo(
			ICollectionsMonitorProxy.MONITOR_NOTIFICATIONS_NOTIFICATIONS_PER_SECOND_METRIC_ID,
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
	 * Returns every matching stored metric in iterator order, with no size limit, unlike
	 * getStoredMetrics.
	 */
	public IMetricsData getMetricHistory(String collectionID, IMetricIdentity[] metricIDs, Long latest, Long earliest)
	{
		if (m_store == null) {
			return new MetricsData();
		}
		Iterator iterator = m_store.getMetrics(metricIDs, getComponentNames(collectionID), latest.longValue(), earliest.longValue());
		ArrayList list = addMetrics(iterator);

		// The IHistoricalMetric array is cast to IMetric[]; this works only if IHistoricalMetric
		// is an IMetric subtype, since array casts check the runtime element type.
		return MetricsFactory.createMetricsData( (IMetric[]) list.toArray(EMPTY_HISTORICAL_METRIC_ARRAY), 0);
	}

	/**
	 * Unwraps each stored holder into its historical metric, keeping iterator order.
	 */
	private static ArrayList addMetrics(Iterator iterator) {
		ArrayList list = new ArrayList();
		while( iterator.hasNext() )
		{
			IEventHolder holder = (IEventHolder)iterator.next();
			IHistoricalMetric metric = (IHistoricalMetric)holder.getEvent();
			list.add(metric);
		}
		return list;
	}
    
    /**
     * A snapshot of the map keys; later additions or removals do not change the returned array.
     */
    public String[] getMonitoredCollections()
	{
		return (String[]) m_collectionMonitors.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
	}
    /**
     * Assumes the collection is monitored: an unknown ID gives a null monitor and a
     * NullPointerException, unlike getComponentNames, which throws IllegalArgumentException.
     */
    public IMetricInfo[] getMonitoredMetricsInfo(String collectionID) {
		CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get(collectionID);
		return monitor.getMonitoredMetricsInfo();
	}
    
    public String[] getInstanceMetricNames(String collectionID, IMetricIdentity id) {
    	CollectionMonitor monitor 
            = (CollectionMonitor)m_collectionMonitors.get(collectionID);
        return monitor.getInstanceMetricNames(id);
	}
    
    public MBeanNotificationInfo[] getForwardedNotificationsInfo(String collectionID) {
		CollectionMonitor monitor = (CollectionMonitor)m_collectionMonitors.get(collectionID);
		return monitor.getForwardedNotificationsInfo();
	}
    
    public Integer getHistoryDurationHours()
    {
        return m_historyDurationHours;
    }
    
    /**
     * Zero is accepted and negative values throw; the store only picks up the new value when start
     * next calls setExpireAfter.
     */
    public synchronized void setHistoryDurationHours( Integer hours )
    {
		if (hours.intValue() < 0)
		{
			throw new IllegalArgumentException( "History duration (hours) must be >= 0" );
		}
		
        m_historyDurationHours = hours;
    }
    
    /**
     * Seconds become milliseconds, e.g. 30 gives 30000; null is ignored, and m_notificationManager
     * must already exist.
     */
    private synchronized void setNotificationSubscriptionRenewalInterval( Integer interval )
    {
		if( interval != null )
		{
			m_notificationManager.setNotificationSubscriptionRenewalInterval( interval.longValue() * 1000L );
		}
    }

    public Boolean getSaveMonitoredNotifications()
    {
        // A new wrapper is built on every call from the primitive field.
        return new Boolean( m_saveMonitoredNotifications );
    }
    
    public synchronized void setSaveMonitoredNotifications( Boolean save )
    {
        m_saveMonitoredNotifications = save.booleanValue();        
    }
    
    public Boolean getSaveThresholdNotifications()
    {
        return new Boolean( m_saveThresholdNotifications );
    }
    
    public synchronized void setSaveThresholdNotifications( Boolean save )
    {
        m_saveThresholdNotifications = save.booleanValue();        
    }

    /**
     * Reads the field only; the store keeps the limit it received in init.
     */
    public synchronized Long getMaxStorageSize()
	{
		return new Long(m_maxStorageSize);
	}

	public synchronized void setMaxStorageSize(Long maxStorageSize)
	{
		m_maxStorageSize = maxStorageSize.longValue();
	}

    //==================================================================================
	// INotificationHandler
	//==================================================================================
	
	public void handleNotification( INotification notification )
	{   	     
        // All received notifications go to the notification manager, which decides what to store
        // or forward.
        m_notificationManager.handleNotification( notification );
	}
	
	/**
	 * Waits for the container be either closing, or booted.  
	 */
	void waitForContainerBoot()
	{
	    // wait needs the container's monitor to be held; the loop wakes on notify or every second
	    // to recheck, and an interrupt ends the wait early, leaving the caller to check isClosing.
	    synchronized( m_container )
	    {
	        try
	        {
	            while( !super.m_container.isBooted() && !super.m_container.isClosing())
	            {
	                // check container every 1 second to see it has booted
                    super.m_container.wait( 1000 );
	            }
	        }
	        catch( InterruptedException ie )
	        {
	            return;
	        }
	    }
	}
	
	/**
	 * Compares the COLLECTIONS references, by element name, with the current map keys: keys no
	 * longer listed are removed and newly listed names are added, e.g. map {A, B} and config {B,
	 * C} remove A, add C and keep B's existing monitor. Both callers hold this object's lock.
	 */
	private void updateMonitoredCollections()
	{
	    IElement cmElement 			= super.m_context.getConfiguration( true );
        IAttributeSet cmAttributes 	= cmElement.getAttributes();
        IAttributeList collectionsList = (IAttributeList) cmAttributes.getAttribute( "COLLECTIONS" );
        // The collection list is read from the live configuration each time, so this method
        // reflects the latest COLLECTIONS value.
        Reference[] collectionIDs = (Reference[]) collectionsList.getItems().toArray(EMPTY_REFERENCE_ARRAY);
       	String[] monitoredCollections = (String[]) 	m_collectionMonitors.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
		// loop and find deleted, if any
		ArrayList deletedCollections = new ArrayList();
		for (int i=0; i < monitoredCollections.length; i++)
		{
			boolean f_found = false;
			for (int j=0; j < collectionIDs.length; j++ )
			{
				if (collectionIDs[j].getElementName().equals(monitoredCollections[i]))
				{
					f_found = true;
					break;
				}
			}
			if (!f_found) {
				deletedCollections.add(monitoredCollections[i]);
			}
		}
		
		// loop and find new, if any		
		ArrayList newCollections = new ArrayList();
		for (int i=0; i < collectionIDs.length; i++)
		{
			boolean f_found = false;
			for (int j=0; j < monitoredCollections.length; j++ )
			{
				if (collectionIDs[i].getElementName().equals(monitoredCollections[j]))
				{
					f_found = true;
					break;
				}
			}
			if (!f_found) {
				newCollections.add( collectionIDs[i].getElementName() );				
			}
		}

		// delete old, add new
		for(int i = deletedCollections.size() - 1; i >= 0; i--)
		{
			removeCollectionMonitor((String)(deletedCollections.get(i)));
		}
		
		for(int i = newCollections.size() - 1; i >= 0; i--)
		{
			addCollectionMonitor((String)(newCollections.get(i)));
		}			
	}
	
	/**
     * Handle the change for the resource's configuration
     */
    private void handleCollectionsMonitorElementChange( IElementChange elementChange )
    {
	    // change type 1 = changed
	    if ( elementChange.getChangeType() == 1 )
	    {
	        IDeltaElement changeElement = (IDeltaElement)elementChange.getElement();
	        IDeltaAttributeSet attrs = 
	            (IDeltaAttributeSet)changeElement.getDeltaAttributes();
	        String[] mods = attrs.getModifiedAttributesNames();
	        updateRuntimeWithChangedConfig(mods, attrs);
	        mods = attrs.getNewAttributesNames();
	        updateRuntimeWithChangedConfig( mods, attrs  );
	        mods = attrs.getDeletedAttributesNames();
	        updateRuntimeWithDeletedConfig(mods);
	    }
    }
    
    /**
     * One try covers the whole loop, so a failure such as a negative history duration or an
     * unexpected value type logs once and skips the remaining names in that array.
     */
    private void updateRuntimeWithChangedConfig(
	    String[] attributeNames, IDeltaAttributeSet attrs )
	{
	    try
	    {
			for (int i=0; i < attributeNames.length; i++)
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
					setSaveThresholdNotifications( (Boolean)attrs.getNewValue( "SAVE_THRESHOLD_NOTIFICATIONS" ) );
				}
				// A change to COLLECTIONS triggers a full compare of the collection map rather
				// than applying the delta values.
				if (attributeNames[i].compareTo("COLLECTIONS") == 0)
				{
				    updateMonitoredCollections();
				}
                if( attributeNames[i].equals( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) )
				{
                    setNotificationSubscriptionRenewalInterval( (Integer)attrs.getNewValue( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) );
				}
			}
	    }
	    catch ( Exception e )
	    {
	        super.m_context.logMessage( "Error modifying attributes from configuration change", e, 2 );
	    }
	}
    
    /**
	 * Restores the deleted attributes to their defaults
     */
    private void updateRuntimeWithDeletedConfig( String[] attributeNames )
    {
        try
        {
			for (int i=0; i < attributeNames.length; i++)
			{
				if ( attributeNames[i].compareTo( "HISTORY_DURATION_HOURS" ) == 0 )
				{
					setHistoryDurationHours( ICollectionsMonitorConstants.HISTORY_DURATION_HOURS_DEFAULT );
				}
				if ( attributeNames[i].compareTo( "SAVE_MONITORED_NOTIFICATIONS" ) == 0 )
				{
					setSaveMonitoredNotifications( true );
				}
				if ( attributeNames[i].compareTo( "SAVE_THRESHOLD_NOTIFICATIONS" ) == 0 )
				{
					setSaveThresholdNotifications( true );
				}
				if( attributeNames[i].compareTo( "NOTIFICATION_SUBSCRIPTION_TIMEOUT" ) == 0 )
				{
					setNotificationSubscriptionRenewalInterval( new Integer( 30 ) );
				}
			}
        }
        catch ( Exception e )
        {
            super.m_context.logMessage( "Error modifying attributes from configuration change", e, 2 );
        }
    }

    /**
     * Each monitor gets the framework context and this object as its parent; an existing entry
     * under the same ID would be replaced in the map without being cleaned up.
     */
    private synchronized void addCollectionMonitor(String collectionConfigID)
    {
    	CollectionMonitor collectionMonitor = new CollectionMonitor(collectionConfigID, super.m_frameworkContext, this );   
		m_collectionMonitors.put(collectionConfigID, collectionMonitor);
	}
    
	/**
	 * Callers pass only IDs taken from the map's keys; an unknown ID would give null and a
	 * NullPointerException at cleanup.
	 */
	private synchronized void removeCollectionMonitor(String collectionConfigID)
	{
		CollectionMonitor collectionMonitor = (CollectionMonitor) m_collectionMonitors.remove( collectionConfigID );
		collectionMonitor.cleanup();
	}
	
	/**
	 * Throws IllegalArgumentException for an unmonitored collection;
	 * buildComponentVectorFromCollectionIDs catches this to skip unknown IDs.
	 */
	private String[] getComponentNames(String collectionID) {
		CollectionMonitor monitor 
			= (CollectionMonitor)m_collectionMonitors.get(collectionID);
		if (monitor == null) {
			throw new IllegalArgumentException("Unknown collection: collectionID = " + collectionID);
		}
		return monitor.getCollectionComponents();
	}
	
	/**
	 * This private method will determine the minimal timestamp to start performing the retrieval from.
	 * @param endTime this is the current time when the request is processed
	 * @param lastObtainedTimestamp this optional parameter is the timestamp of the last
	 * retrieved data element (or approximation to its timestamp)
	 * @param maxLookbackPeriod this is the limit for the lookback period
	 * @return long representing the determined minimal timestamp to start retrieval from.
	 */
	private long determineStartTimeForRetrieval
		( long endTime, Long lastObtainedTimestamp, Long maxLookbackPeriod ) 
		{
			long startTime = endTime;
			if (lastObtainedTimestamp !=  null) {
				long lastTimestamp = Math.abs(lastObtainedTimestamp.longValue());
				if (lastTimestamp < endTime) {
					if (maxLookbackPeriod != null) {
						long earliestLookbackTime = endTime - Math.abs(maxLookbackPeriod.longValue());
						if (lastTimestamp < earliestLookbackTime) {
							startTime = earliestLookbackTime;
						} else {
							startTime = lastTimestamp;
						}
					} else {
						startTime = lastTimestamp;
					}
				} else {
					startTime = retrieveStartTime( maxLookbackPeriod, startTime, endTime );
				}
			} else {
				startTime = retrieveStartTime( maxLookbackPeriod, startTime, endTime );
			}
			return startTime;
	}
	
	/**
	 * Auxiliary method to redeuce redundancy in code...
	 */
	private long retrieveStartTime( Long maxLookbackPeriod, long startTimeParam, long endTime ){
		long startTime = startTimeParam;
		if (maxLookbackPeriod != null) {
			startTime = endTime - Math.abs(maxLookbackPeriod.longValue());
		}
		return startTime;
	}
	
	/**
	 * This private method will build a temporary vector of components
	 * out of a provided array of collection IDs.
	 * If the array contains any unknown collectionIDs - they will be marked as warnings.
	 * However cases when the provided array of collection IDs is null - will be treated
	 * as a programming mistake and will result in throwing an IllegalArgumentException. 
	 * 
	 * @param collectionIDs will define the collections from which the components are included in the vector
	 * @return vector holding component names of the collections denoted by collectionIDs
	 */
	private Vector buildComponentVectorFromCollectionIDs(final String[] collectionIDs) {
		if (collectionIDs == null) {
			throw new IllegalArgumentException("Illegal input array of collectionIDs: array reference must not be null");
		}
		Vector compNamesVec = new Vector();
		int m = collectionIDs.length;
		for (int i = 0; i < m; i++) {
        	String[] componentNames = null;
			try {
		    	componentNames = getComponentNames(collectionIDs[i]);
			} catch (IllegalArgumentException iae) {
				// Unknown component collection encountered: it is only logged as a warning,
				// and only while the component is running (state 3); otherwise it is skipped silently.
            	if( super.m_state == 3)
            	{
                    super.m_context.logMessage( 
                            "Unknown component collection encountered: collectionID = " 
                            + collectionIDs[i] + " - it will be ignored.", 2 );
            	}
                continue;
			}
			int n = componentNames.length;
			for (int j = 0; j < n; j++) {
				if (!compNamesVec.contains(componentNames[j])) {
					compNamesVec.add(componentNames[j]);
				}
			}
		}
		return compNamesVec;
	}
	
    /**
     * Combined with the component name, spaces turned into underscores, to form the external
     * tracing key, e.g. a component named "Mon 1" gets the prefix followed by "Mon_1".
     */
    private static final String MONITOR_DEBUG_TRACE_PREFIX = "sonic.mf.monitor.";
        
    /**
     * Connects this component to the external tracing framework: the constructor pushes the
     * current mask outward, and updateTraceLevel pushes externally set levels back in through the
     * outer setTraceMask.
     */
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing {
    	private boolean m_updateTraceLevelWasCalled = false;
    	
    	SdfMFTracingIntegration(){
    		super(MONITOR_DEBUG_TRACE_PREFIX + CollectionsMonitor.super.m_context.getComponentName().getComponentName().replace(' ', '_'), CollectionsMonitor.this.getTraceMaskValues());
    		// The inherited trace mask is seeded with the outer component's mask at construction.
    		setTraceMask();
    	}
    	
    	private void setTraceMask(){
    		// The unqualified call resolves to the inherited tracing-base setTraceMask(Integer),
    		// not the outer class's, because Java stops at the innermost class that declares a
    		// method with that name.
    		setTraceMask(new Integer(CollectionsMonitor.this.m_traceMask));
    	}
    	
    	boolean wasUpdated(){
    		return m_updateTraceLevelWasCalled;
    	}  
    	
    	/**
    	 * Setting the flag makes later management-driven setTraceMask calls return early, so after
    	 * the first external update the external tracing owns the mask.
    	 */
    	public void updateTraceLevel(java.lang.String doiIDNotUsed, 
                java.util.HashMap parameters,
                java.lang.StringBuffer buffer){
    		super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
    		m_updateTraceLevelWasCalled = true;
    		
    		// Passes true so the outer method applies the mask without writing it back to this
    		// bridge.
    		CollectionsMonitor.this.setTraceMask(getCurrentMask(), true);
    	}     	
    }
    
    /*METRICS COLLECTOR INTERFACE*/

    public void onMetricStored(IMetric metric)
    { 
	// Storage callback for each stored metric: counts it toward stored-per-minute and feeds the
	// latency and rate statistics.
	updateStatValue(m_metricsStoredPerMinute);
	updateCollectorMetrics(metric);
    }
    
    /**
     * Latency is how long ago the metric's currency timestamp was, e.g. a value stamped 1000 ms
     * ago gives 1000; the same value goes to the min, max and average statistics.
     */
    private void updateCollectorMetrics(IMetric metric)
    {
	long latency = System.currentTimeMillis() - metric.getCurrencyTimestamp();
	// Updating stats
	IStatistic stat = m_minMetricLatencyStatistic;
	if (stat !=null)
	{	
		stat.updateValue(latency);
	}
	stat = m_maxMetricLatencyStatistic;
	if (stat !=null)
	{	
		stat.updateValue(latency);
	}
	stat = m_averageMetricLatencyStatistic;
	if (stat !=null)
	{	
		stat.updateValue(latency);
	}
	
	updateStatValue(m_metricsReceivedPerSecond);
    }

    /**
     * Storage callback for each stored notification: counts it toward both the stored-per-minute
     * and received-per-second statistics.
     */
    public void onNotificationStored(INotification notification)
    {
      updateStatValue(m_notificationsStoredPerMinute);
	  updateStatValue(m_notificationsReceivedPerSecond);
    }
    
    /**
     * Adds 1 to the statistic, or does nothing when that metric is disabled and the field is null.
     */
    private void updateStatValue(IStatistic statistic)
    {
    	IStatistic stat = statistic;
    	if (stat != null)
		{
    		stat.updateValue(1);
		}
    }

    /**
     * Offloaded metrics go through the same latency and rate updates as stored ones, but are not
     * counted as stored.
     */
    public void onMetricsOffloaded(IMetric[] metric)
    {
	    long latency = System.currentTimeMillis();
	    for (int i=0; i<metric.length; i++)
	    {
		    updateCollectorMetrics(metric[i]);
	    }
    }

    /**
     * Offloaded notifications count only toward the received-per-second rate, not toward storage.
     */
    public void onNotificationOffloaded(INotification notification)
    {
      updateStatValue(m_notificationsReceivedPerSecond);
    }
    
    public void setEnterpriseStateAccess(IEnterpriseStateAccess s) {
        m_enterpriseStateAccessor = s ;
    }
    
    /**
     * Delegates to the injected accessor, which must have been set first.
     */
    public boolean isEnterprise() {
        return m_enterpriseStateAccessor.isEnterprise() ;
    }    
}
