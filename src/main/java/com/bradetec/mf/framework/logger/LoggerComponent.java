package com.bradetec.mf.framework.logger;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mx.util.IEmptyArray;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Framework component that polls a CollectionsMonitor for stored metrics and notifications of its
 * component collections and writes them through log4j in the configured format.
 */
public class LoggerComponent extends AbstractFrameworkComponent
{
	/**
	 * Name of this component's configuration element; handleElementChange ignores changes to any
	 * other element.
	 */
	public String m_configID = null;
	public ICanonicalName m_componentName = null;
	private IMetricsRegistrar m_metricsRegistrar;
		
	private String m_controlCode = null;
	private String m_collectionsMonitorRuntimeID = null;
	private String m_log4jConfigurationFilePath = null;
	private String m_logFormat = null;
	private String m_logTextDelimiter = null;
	private String[] m_componentCollectionIDs = null;
	private int m_collectionsMonitorPollInterval;
	private int m_maxLookbackPeriod;

	/**
	 * Held by the logging thread around each stop() call it makes on the component.
	 */
	private Object m_lock = new Object();
	/**
	 * Set to null by stop() so that the next start() creates a fresh thread, since a Thread object
	 * cannot be started twice.
	 */
	private LoggingThread m_loggingThread = null;
	/**
	 * Checked by the logging thread before and after each wait; once true the thread returns at
	 * its next check.
	 */
	private boolean m_stopping = false;
	
	// Object to synchronize on as necessary when making configuration changes
	private Object m_changeLock = new Object();
	
	/**
	 * These bits sit above those of the base class; getTraceMaskValues appends this text to the
	 * base list.
	 */
	private static final String LOGGER_TRACE_MASK_VALUES = "16=logger failures,"
															+ "32=logger exceptions,"
															+ "64=logger invocations,"
															+ "128=logging cycle";	
	public static final int TRACE_LOGGER_FAILURES = 16;
	public static final int TRACE_LOGGER_EXCEPTIONS = 32;
	public static final int TRACE_LOGGER_INVOCATIONS = 64;
	public static final int TRACE_LOGGING_CYCLE = 128;
	/**
	 * Combined with the other bits to add runtime IDs, timestamps and stack traces to trace
	 * messages.
	 */
	public static final int TRACE_DETAIL = 1;
	
	private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
	private static final ArrayList OPERATION_INFOS = new ArrayList();		
	private static final ArrayList NOTIFICATION_INFOS = new ArrayList();
				
	private IStatistic m_metricsLoggedPerMinuteStatistic;
	private IStatistic m_notificationsLoggedPerMinuteStatistic;

	private static final String PRODUCT_INFORMATION_ATTR = "PRODUCT_INFORMATION";
	private static final String CONTROL_NUMBER_ATTR = "CONTROL_NUMBER";
	private static final String EVALUATION_MODE_ATTR = "EVALUATION_MODE";
	private static final String COLLECTIONS_MONITOR_RUNTIME_ID_ATTR = "COLLECTIONS_MONITOR_RUNTIME_ID";
	private static final String COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR = "COLLECTIONS_MONITOR_POLL_INTERVAL";
	private static final String MAX_LOOKBACK_PERIOD_ATTR = "MAX_LOOKBACK_PERIOD";
	private static final String LOG4J_CONFIGURATION_FILE_PATH_ATTR = "LOG4J_CONFIGURATION_FILE_PATH";
	private static final String COMPONENT_COLLECTIONS_ATTR = "COMPONENT_COLLECTIONS";
	private static final String LOG_FORMAT_ATTR = "LOG_FORMAT";
	private static final String L0G_TEXT_DELIMITER_ATTR = "L0G_TEXT_DELIMITER";
	
	private static final String LOGGER_NOTIFICATION_PREFIX = "sonicmf.notification.";
	private static final String LOGGER_METRIC_PREFIX = "sonicmf.metric.";
		
	private static final String DELIMITED_TEXT_LOG_FORMAT_TYPE = "DELIMITED TEXT";
	private static final String XML_LOG_FORMAT_TYPE = "XML";
	private static final String JAVA_OBJECT_LOG_FORMAT_TYPE = "JAVA OBJECT";
	private static final String LOG_TEXT_DELIMITER_DEFAULT = ",";
	/**
	 * Used when the attribute is absent at startup or deleted later; 30 seconds gives a 30000 ms
	 * wait.
	 */
	private static final int COLLECTIONS_MONITOR_POLL_INTERVAL_DEFAULT = 30; // Seconds to sleep between Collections Monitor polls
	/**
	 * 10 minutes is passed to the CollectionsMonitor as 600000 ms.
	 */
	private static final int MAX_LOOKBACK_PERIOD_DEFAULT = 10; // Number of minutes that notifications/metrics collections will look back for old data
		
	public static final String GET_STORED_METRICS_METHOD_NAME = "getStoredMetrics";
	public static final String GET_STORED_NOTIFICATIONS_METHOD_NAME = "getStoredNotifications";
			
    /**
     * Platform line separator, read once when the class loads.
     */
    public static final String NEWLINE = System.getProperty("line.separator");
    
	public static final IMetricIdentity METRICS_LOGGED_PER_MINUTE_METRIC_ID =
		MetricsFactory.createMetricIdentity(new String[] { "logger", "metrics", "LoggedPerMinute" });
	public static final IMetricIdentity NOTIFICATIONS_LOGGED_PER_MINUTE_METRIC_ID =
		MetricsFactory.createMetricIdentity(new String[] { "logger", "notifications", "LoggedPerMinute" });

	
	/**
	 * MBean metadata is built once for the class and shared by all instances; the getters copy it
	 * into arrays.
	 */
	static
	{
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "ControlNumber",
													 String.class.getName(),
													 "The LoggerComponent License Control Number [required in order to access Logger functionality].",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "EvaluationMode",
													 Boolean.class.getName(),
													 "Flag that indicates if LoggerComponent is running in evaluation-only mode [limited time use].",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "CollectionsMonitorRuntimeID",
													 String.class.getName(),
													 "The runtime ID of the CollectionsMonitor with which this LoggerComponent instance is associated.",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "CollectionsMonitorPollInterval",
													 Integer.class.getName(),
													 "The amount of time that the LoggerComponent instance will wait between attempts to poll its associated CollectionMonitor for metrics and notifications data.",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "MaxLookbackPeriod",
													 Integer.class.getName(),
													 "The maximum number of threads that the Agent Manager can create to poll containers for their state.",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "Log4jConfigurationFilePath",
													 String.class.getName(),
													 "Path to log4j configuration file.",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "LogFormat",
													 String.class.getName(),
													 "Format used to log data [Delimited Text, XML, or Java Object format].",
													 true, 
													 true,
													 false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "LogTextDelimiter",
													 String.class.getName(),
													 "Character [or text] used to delimit log entries [applicable only when using the Delimited Text log format].",
													 true, 
													 true,
													 false) );		
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo( "ComponentCollections",
													 String[].class.getName(),
													 "IDs of Component Collections in which this LoggerComponent is interested.",
													 true, 
													 true,
													 false) );
		
		// The array variable is reused; each operation info gets its own new parameter array.
		MBeanParameterInfo[] mbParamInfos = null;		
			
		mbParamInfos = new MBeanParameterInfo[] {
			new MBeanParameterInfo("componentCollectionID",
								   String[].class.getName(),
								   "The ID of a Component Collection to be added to the list of Component Collections " +
								   "in which the LoggerComponent is currently interested.")
			};
			
		OPERATION_INFOS.add( new MBeanOperationInfo( "addComponentCollectionID",
													 "Adds a Component Collection ID to the list of Component Collections in which the LoggerComponent is currently interested.",
													 mbParamInfos,
													 Void.class.getName(),
													 MBeanOperationInfo.ACTION) );
			
		mbParamInfos = new MBeanParameterInfo[] {
				new MBeanParameterInfo("componentCollectionID",
									   String[].class.getName(),
								       "The ID of a Component Collection to be removed from the list of Component Collections " +
								   	   "in which the LoggerComponent is currently interested.")
			};
			
		OPERATION_INFOS.add( new MBeanOperationInfo( "removeComponentCollectionID",
													 "Removes a Component Collection ID from the list of Component Collections in which " +
													 "the LoggerComponent is currently interested. A return value of \"false\" indicates " +
													 "that the attempt was unsuccessful [A LoggerComponent must always be configured " +
													 "with at least one Component Collection ID, and an attempt to remove the only remaining " +
													 "ID will fail].",
													 mbParamInfos,
													 Boolean.class.getName(),
													 MBeanOperationInfo.ACTION) );
	}
	

 	/**
	 * Method called during component initialization.
	 * @param context The component context.
	 */
	@Override
	public void init( IComponentContext context )
	{
		// Must run first so that m_context is set before the name and configuration are read.
		super.init(context);
		
		// Set class-level field for Component interface to reference
		// this component's name
		m_componentName = m_context.getComponentName();
		
		// Read in component configuration
		readConfiguration(context);
		
		// Configure log4j environment using the url for the configuration file
		initLog4jEnvironment();
		
		// Apply the current trace mask
		setTraceMask(super.getTraceMask());
						
		// Get the array of metrics configured for the component
		IMetricInfo[] loggerMetricsInfo = getMetricsInfo();
		
		// The registrar must exist before any enableMetrics call can register a statistic.
		m_metricsRegistrar = m_context.initMetricsManagement(loggerMetricsInfo);

		// Set up associated statistics
		initMetrics();
		
		// Initialize polling thread for collections monitor
		m_loggingThread = new LoggingThread();
		// A daemon thread does not keep the JVM alive if the component is never stopped.
		m_loggingThread.setDaemon(true);		
	}


	/**
	 * Method called when the event container has signaled the component to
	 * start.
	 */
	@Override
	public synchronized void start()
	{
		// State 3 is treated as online; a second start() would otherwise start a thread that is
		// already running.
		if (m_state == 3) // already online, nothing to do
		{
			return;
		}
		
		super.start();
				
		// allows re-starting a previously stopped component
		m_stopping = false;			

		// Start the thread that polls the CollectionsMonitor and logs the
		// stored metrics and notifications; a new thread is needed after a stop
		if (m_loggingThread == null)
		{
			m_loggingThread = new LoggingThread();
			m_loggingThread.setDaemon(true);
		}
		m_loggingThread.start();
	}


	/** Method called when the event container has signaled the component to
	 * stop.
	 */
	@Override
	public synchronized void stop()
	{
		// Do nothing if the Logger is already attempting to stop
		if (m_stopping)
		{
			return;
		}
		
		m_stopping = true;

		// Stop the polling thread for the collections monitor
		if (m_loggingThread != null)
		{
			// The thread waits on this object, so notifyAll here ends its poll wait early and it
			// then sees m_stopping.
			synchronized(m_loggingThread.getLoggingThreadLockObj())
			{
				m_loggingThread.getLoggingThreadLockObj().notifyAll();
				// Dropping the reference makes start() build a new thread next time.
				m_loggingThread = null;
			}
		}

		// State 1 is treated as already offline, so the base stop() is not called again.
		if (m_state == 1) // if new state will be unchanged, then don't call super
		{
			return;
		}
		
		super.stop();
	}


	/**
	 * Method called during component destruction; shuts down log4j
	 * before destroying the component.
	 */	
	@Override
	public void destroy()
	{
        // shutdown the LogManager.
        LogManager.shutdown();

		super.destroy();
	}
	
		
	@Override
	public String getTraceMaskValues()
	{
		// Example: a base list "1=detail" becomes "1=detail,16=logger failures,32=logger
		// exceptions,64=logger invocations,128=logging cycle".
		return super.getTraceMaskValues() + "," + LOGGER_TRACE_MASK_VALUES;
	}
	
	@Override
	public void setTraceMask(Integer traceMask)
	{
		super.setTraceMask( traceMask );			
	}		
	
	
	/**
	 * Returns the control number that the LoggerComponent is currently operating under;
	 * null indicates that control number has not yet been set.
	 * 
	 * @return	String representing the LoggerComponent License Control Number
	 */					
	public String getControlNumber()
	{
		return m_controlCode;
	}

	
	/**
	 * Sets the value of the LoggerComponent License Control Number
	 * 
	 * @param controlCode The Control Number
	 */	
	public void setControlNumber(String controlCode)
	{
		m_controlCode = controlCode;
	}
	

	/**
	 * Returns the evaluation-mode Boolean value; always returns false.
	 * 
	 * @return	Boolean flag indicating whether or not the LoggerComponent is operating in
	 * 			evaluation mode.
	 */					
	public Boolean getEvaluationMode()
	{
		// Fixed at false; the EVALUATION_MODE value read from configuration is not stored.
		return Boolean.FALSE;
	}

	
	/**
	 * Returns the runtime ID of the Collections Monitor instance that the Logger is interested in,
	 * with null indicating that the Collections Monitor ID has not yet been set.
	 * 
	 * @return	Runtime ID of Collections Monitor instance
	 */					
	public String getCollectionsMonitorRuntimeID()
	{
		return m_collectionsMonitorRuntimeID;
	}

	
	/**
	 * Sets the runtime id of the Collections Monitor instance that the Logger is interested in
	 * 
	 * @param collectionsMonitorRuntimeID The runtime ID of the Collections Monitor
	 */	
	public void setCollectionsMonitorRuntimeID(String collectionsMonitorRuntimeID)
	{
		m_collectionsMonitorRuntimeID = collectionsMonitorRuntimeID;
	}
	

	/**
	 * Returns the value of m_collectionsMonitorPollInterval
	 * 
	 * @return	The number of seconds for which the LoggingThread should 
	 * 			wait between polls of the Collections Monitor.
	 */
	public Integer getCollectionsMonitorPollInterval()
	{
		return new Integer(m_collectionsMonitorPollInterval);
	}

	
	/**
	 * Sets the number of seconds for which the LoggingThread should 
	 * wait between polls of the Collections Monitor.
	 * 
	 * @param	collectionsMonitorPollInterval Positive integer representing the number
	 * 			of seconds for which the LoggingThread should wait between polls
	 * 			of the Collections Monitor.
	 */
	public void setCollectionsMonitorPollInterval(Integer collectionsMonitorPollInterval)
	{
		// Unboxing a null argument throws NullPointerException. The value is multiplied by 1000 to
		// get the wait in milliseconds, so 0 makes each wait last until the thread is notified.
		m_collectionsMonitorPollInterval = collectionsMonitorPollInterval;
	}


	/**
	 * Returns the value of m_maxLookbackPeriod; used in order to not in any one
	 * polling cycle go back all the way to the beginning of the Collections Monitor's
	 * internal history [containing all metrics and notifications that the Collections
	 * Monitor has persisted].
	 * 
	 * @return	The number of minutes to go back when polling the CM for metrics and
	 * 			notifications data.
	 */
	public Integer getMaxLookbackPeriod()
	{
		return new Integer(m_maxLookbackPeriod);
	}

	
	/**
	 * Sets the number of minutes to go back when polling the CM for metrics and
	 * notifications data.	 
	 * 
	 * @param	maxLookbackPeriod Positive integer representing the number of minutes
	 * 			to go back when polling the CM for metrics and notifications data.
	 */
	public void setMaxLookbackPeriod(Integer maxLookbackPeriod)
	{
		// Converted to milliseconds with int arithmetic in each cycle, so values above 35791
		// minutes overflow.
		m_maxLookbackPeriod = maxLookbackPeriod;
	}
	
	
	/**
	 * Returns the path of the log4j configuration file that the LoggerComponent is
	 * currently operating under; null indicates that the log4j configuration file
	 * path has not yet been set.
	 * 
	 * @return	Path to log4j file
	 */					
	public String getLog4jConfigurationFilePath()
	{
		return m_log4jConfigurationFilePath;
	}

	
	/**
	 * Sets the value of the Log4j Configuration File Path
	 * 
	 * @param log4jConfigurationFilePath The Log4j Configuration File Path
	 */	
	public void setLog4jConfigurationFilePath(String log4jConfigurationFilePath)
	{
		m_log4jConfigurationFilePath = log4jConfigurationFilePath;
	}


	
	/**
	 * Returns the format [either Delimited Text, XML, JavaObject] that the Logger will
	 * use when logging notification/metric data received from the Collections Monitor.
	 * 
	 * @return	String constant representing the Logger's LOG_FORMAT type
	 */					
	public String getLogFormat()
	{
		return m_logFormat;
	}

	
	/**
	 * Sets the format [either Delimited Text, XML, JavaObject] that the Logger will
	 * use when logging notification/metric data received from the Collections Monitor.
	 * 
	 * @param	logFormat The Log Format, either Delimited Text, XML, JavaObject
	 */	
	public void setLogFormat(String logFormat)
	{
		// Values outside the three formats are ignored and the old format stays; a null argument
		// throws NullPointerException. The comparison ignores case, as does getLogFormatter.
		if ( logFormat.equalsIgnoreCase(DELIMITED_TEXT_LOG_FORMAT_TYPE)
			 || logFormat.equalsIgnoreCase(XML_LOG_FORMAT_TYPE)
			 || logFormat.equalsIgnoreCase(JAVA_OBJECT_LOG_FORMAT_TYPE) )
		{
			m_logFormat = logFormat;
		}
	}

	
	/**
	 * Returns the text-based entity [usually a single character such as a comma, but
	 * potentially multiple characters] that the Logger will use to separate data items
	 * when assembling a text string when in DELIMITED TEXT logging mode; null indicates
	 * that the logTextDelimiter field has not yet been set.
	 * 
	 * @return	String representing the delimiter use to separate data items
	 */					
	public String getLogTextDelimiter()
	{
		return m_logTextDelimiter;
	}

	
	/**
	 * Sets the text-based entity [usually a single character such as a comma, but
	 * potentially multiple characters] that the Logger will use to separate data items
	 * when assembling a text string when in DELIMITED TEXT logging mode.
	 * 
	 * @param	logTextDelimiter The text to be used as the logging text delimiter
	 */	
	public void setLogTextDelimiter(String logTextDelimiter)
	{
		m_logTextDelimiter = logTextDelimiter;
	}

	
	/**
	 * Gets the array of Component Collection IDs in which the LoggerComponent is interested.
	 * 
	 * @return	String array of Component Collection IDs defined for the LoggerComponent; null
	 * 			indicates that the component collection IDs attribute has not yet been set.
	 */
	public String[] getComponentCollections()
	{
		return m_componentCollectionIDs;
	}

	
	/**
	 * The array is stored as given, and a later change to it by the caller shows through.
	 */
	public void setComponentCollectionIDs(String[] componentCollectionIDs)
	{
		m_componentCollectionIDs = componentCollectionIDs;
	}

	
	/**
	 * Add an ID to the LoggerComponent's collection of Component Collection IDs.
	 *
	 * @param componentCollectionID The ID to add to the "Component Collections"
	 */
	public void addComponentCollectionName(String componentCollectionID)
	{
		// Throws unless the component is online.
		super.validateOnline();

		// Duplicates are not checked; adding an ID already present stores it twice.
		if (m_componentCollectionIDs == null)
		{
			m_componentCollectionIDs = new String[1];
			m_componentCollectionIDs[0] = componentCollectionID;
		}
		else
		{
			int size = m_componentCollectionIDs.length;
			
			// Set up array with one more space than current list
			String[] updatedComponentCollectionIDs = new String[size + 1];
			
			for (int i=0; i < size; i++)
			{
				updatedComponentCollectionIDs[i] = m_componentCollectionIDs[i];
			}
			
			// Add new collection ID to end of list and store in class-level member
			updatedComponentCollectionIDs[size] = componentCollectionID;
			m_componentCollectionIDs = updatedComponentCollectionIDs;
		}
	}


	/**
	 * Remove an ID from the LoggerComponent's collection of Component Collection IDs.
	 *
	 * @param componentCollectionID The ID to remove from the "Component Collections"
	 */
	public Boolean removeComponentCollectionName(String componentCollectionID)
	{		
		// Throws unless the component is online.
		super.validateOnline();

		if (m_componentCollectionIDs == null)
		{
			return new Boolean(false);
		}
		
		// Cannot safely remove element if it's the only member
		// of the array.
		int size = m_componentCollectionIDs.length;		
		// At least one collection ID must remain, so removing the only ID returns false and leaves
		// the array unchanged. A null entry in the array throws NullPointerException here.
		if ( ( size == 1 ) && ( ( m_componentCollectionIDs[0] ).equals( componentCollectionID ) ) )
		{
			return new Boolean(false);		
		}
		
		boolean status = false;
		
		// Only copy non-matching elements into temp list
		ArrayList tempList = new ArrayList(size);
		for (int i=0; i < size; i++)
		{
			if ( ( m_componentCollectionIDs[i] ).equals( componentCollectionID ) )
			{
				// Mark operation as successful since the matching ID
				// will not be copied into the temp list
				status = true;		
			}
			else
			{
				tempList.add(m_componentCollectionIDs[i]);
			}
		}
		
		// Return false if unable to find matching ID
		if (status == false)
		{
			tempList.clear();
			return new Boolean(false);
		}

		Object[] tempArray = null;
		
		tempArray = tempList.toArray();			
		size = tempArray.length;
			
		// Set up array with one less space than current list
		String[] updatedComponentCollectionIDs = new String[size];
		
		for (int i=0; i < size; i++)
		{
			updatedComponentCollectionIDs[i] = (String)tempArray[i];
		}
		
		// Copy updated list to class-level member
		m_componentCollectionIDs = updatedComponentCollectionIDs;
		
		// Always true here, since the not-found case returned earlier.
		return new Boolean(status);		
	}

	
	/**
	 * The exported operation: adds each of the given IDs.
	 */
	public void addComponentCollectionID(String[] componentCollectionIDs)
	{
		for (int i = 0; i < componentCollectionIDs.length; i++)
		{
			addComponentCollectionName(componentCollectionIDs[i]);
		}
	}


	/**
	 * The exported operation: removes each of the given IDs; false when one of them was not removed.
	 */
	public Boolean removeComponentCollectionID(String[] componentCollectionIDs)
	{
		boolean status = true;
		for (int i = 0; i < componentCollectionIDs.length; i++)
		{
			status &= removeComponentCollectionName(componentCollectionIDs[i]).booleanValue();
		}
		return new Boolean(status);
	}


	/**
	 * Handles updates to configuration, either with add/modify operations or delete operations
	 */
	@Override
	public synchronized void handleElementChange(IElementChange elementChange)
	{
		// Extract updated/added/deleted config element id's name
		String configID = elementChange.getElement().getIdentity().getName();

		// If LoggerComponent's configuration has not been modified, exit out
		if (!configID.equals(m_configID))
		{
			return;
		}
		
	    // Only change type 1 is handled; other change types are ignored.
	    if (elementChange.getChangeType() == 1)
	    {
	        IDeltaElement changeElement = (IDeltaElement) elementChange.getElement();
		    IDeltaAttributeSet attrs = (IDeltaAttributeSet)changeElement.getDeltaAttributes();

		    // Modified and new attributes go through the same path; deletions are handled last, so
		    // a name both set and deleted in one change ends at its default.
		    String[] mods = attrs.getModifiedAttributesNames();
		    handleChangeLoggerAttrs(mods, attrs);
		    mods = attrs.getNewAttributesNames();
		    handleChangeLoggerAttrs(mods, attrs);
		    mods = attrs.getDeletedAttributesNames();
		    handleDeletedLoggerAttrs(mods);
	    }
	}
	
    @Override
    public MBeanAttributeInfo[] getAttributeInfos()
    {
		return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray( IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY );
    }
    
    @Override
    public MBeanOperationInfo[] getOperationInfos()
    {
		return (MBeanOperationInfo[])OPERATION_INFOS.toArray( IEmptyArray.EMPTY_OPERATION_INFO_ARRAY );
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfos()
    {
		return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray( IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY );
    }

    @Override
    public synchronized void enableMetrics( IMetricIdentity[] ids )
    {
		// Statistics are created lazily, because disableMetrics sets them to null.
		for(int i=0; i < ids.length; i++)
		{
			if(ids[i].equals(METRICS_LOGGED_PER_MINUTE_METRIC_ID))
			{
				if (m_metricsLoggedPerMinuteStatistic == null)
				{
					m_metricsLoggedPerMinuteStatistic = StatisticsFactory.createStatistic( 
														(short) 2,
														true,						
														null,						
														(short) 1);
				}
				// Registering again after a disable reuses the existing statistic.
				m_metricsRegistrar.registerMetric(METRICS_LOGGED_PER_MINUTE_METRIC_ID, m_metricsLoggedPerMinuteStatistic);
			}

			if(ids[i].equals(NOTIFICATIONS_LOGGED_PER_MINUTE_METRIC_ID))
			{
				if (m_notificationsLoggedPerMinuteStatistic == null)
				{
					m_notificationsLoggedPerMinuteStatistic = StatisticsFactory.createStatistic( 
														(short) 2,
														true,						
														null,						
														(short) 1);
				}
				m_metricsRegistrar.registerMetric(NOTIFICATIONS_LOGGED_PER_MINUTE_METRIC_ID, m_notificationsLoggedPerMinuteStatistic);
			}
		}
    }

    @Override
    public synchronized void disableMetrics( IMetricIdentity[] ids )
    {
		for(int i=0; i < ids.length; i++)
		{
			if(ids[i].equals(METRICS_LOGGED_PER_MINUTE_METRIC_ID))
			{
				// A null statistic makes updateStatistic skip the update, so counting stops while
				// the metric is disabled.
				m_metricsRegistrar.unregisterMetric(ids[i]);
				m_metricsLoggedPerMinuteStatistic = null;
			}
			if(ids[i].equals(NOTIFICATIONS_LOGGED_PER_MINUTE_METRIC_ID))
			{
				m_metricsRegistrar.unregisterMetric(ids[i]);
				m_notificationsLoggedPerMinuteStatistic = null;
			}
		}
    }	
    
    /**
     * Static so that the metric set is known before any statistic exists; init passes it to
     * initMetricsManagement.
     */
    public static IMetricInfo[] getMetricsInfo()
    {
		IMetricInfo[] infos = new IMetricInfo[2];
		
		infos[0] = MetricsFactory.createMetricInfo(
			LoggerComponent.METRICS_LOGGED_PER_MINUTE_METRIC_ID,
			(short) 10, 
			"Rate at which metrics have been logged.",
			null, 
			false, 
			true, 
			true, 
			false,
			"metrics logged per minute");

		infos[1] = MetricsFactory.createMetricInfo(
			LoggerComponent.NOTIFICATIONS_LOGGED_PER_MINUTE_METRIC_ID,
			(short) 10, 
			"Rate at which notifications have been logged.",
			null, 
			false, 
			true, 
			true, 
			false,
			"notifications logged per minute");

		return infos;
    }

    
    //******************* Private Methods ********************

	/**
	 * Read configuration attributes.
	 */
	private void readConfiguration(IComponentContext context)
	{
		// true to get a read-only version
		IElement loggerElement = context.getConfiguration(true);
		// With no configuration element every field keeps its initial value, including a null
		// log4j path.
		if (loggerElement != null)
		{
			// Extract configuration ID from the configuration element
			m_configID = loggerElement.getIdentity().getName();
			
			// Read all of the configuration attributes
			IAttributeSet loggerAttributes = loggerElement.getAttributes();
	
			// Reads defaults for absent optional attributes; the runtime ID, log4j path and
			// control number stay null when absent.
			readBasicAttributes(loggerAttributes, context);
		}
	}


	/**
	 * A method that reads the basic attributes from an element into member variables.
	 *
	 * @param attributes The IAttributeSet attributes of the logger element
	 */
	private void readBasicAttributes(IAttributeSet attributes, IComponentContext context)
	{
		Object obj = null;

		// read runtime id of collection monitor to connect to
		m_collectionsMonitorRuntimeID = (String) attributes.getAttribute(COLLECTIONS_MONITOR_RUNTIME_ID_ATTR);
		
		// read path for log4j file
		m_log4jConfigurationFilePath = (String)attributes.getAttribute(LOG4J_CONFIGURATION_FILE_PATH_ATTR);
		
		// read polling interval
		obj = attributes.getAttribute(COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR);
		// A non-Integer value throws ClassCastException, which init does not catch.
		m_collectionsMonitorPollInterval = ((obj != null) ? ((Integer)obj).intValue() : COLLECTIONS_MONITOR_POLL_INTERVAL_DEFAULT);
		
		// read max lookback period
		obj = attributes.getAttribute(MAX_LOOKBACK_PERIOD_ATTR);
		m_maxLookbackPeriod = ((obj != null) ? ((Integer)obj).intValue() : MAX_LOOKBACK_PERIOD_DEFAULT);
		
		// log format
		m_logFormat = (String) attributes.getAttribute(LOG_FORMAT_ATTR);
		// Null falls back to delimited text; a value read here is not checked against the three
		// formats as setLogFormat does.
		if (m_logFormat == null)
		{
			m_logFormat = DELIMITED_TEXT_LOG_FORMAT_TYPE;
		}
		
		// log text delimiter
		obj =  attributes.getAttribute(L0G_TEXT_DELIMITER_ATTR);
		m_logTextDelimiter = ((obj != null) ? (String) obj : LOG_TEXT_DELIMITER_DEFAULT);

		// control code [licensing]
		IAttributeSet productInformationAttributes = (IAttributeSet)attributes.getAttribute(PRODUCT_INFORMATION_ATTR);
		if (productInformationAttributes != null)
		{
			m_controlCode = (String)productInformationAttributes.getAttribute(CONTROL_NUMBER_ATTR);
			// Read into a local only; getEvaluationMode never uses it.
			obj = productInformationAttributes.getAttribute(EVALUATION_MODE_ATTR);			
		}	

		// read component collection ID's
        m_componentCollectionIDs = readComponentCollectionIDs();
	}


	/**
	 * A method that reads the names of the component collections referenced by the
	 * logger's configuration.
	 *
	 * @return The Component Collection names referenced by the logger's configuration.
	 */
	private String[] readComponentCollectionIDs() 
	{
        // Get the logger's configuration attributes
		IElement loggerElement = m_context.getConfiguration(true);
        // The configuration is fetched again rather than passed in, so this method can be called
        // on its own after a configuration change.
        IAttributeSet loggerAttributes = loggerElement.getAttributes();

		IAttributeSet componentCollectionsSet = (IAttributeSet)loggerAttributes.getAttribute(COMPONENT_COLLECTIONS_ATTR);

        // Get the references to the component collections
        Object[] ids = componentCollectionsSet.getAttributes().values().toArray();
        String[] componentCollectionIDs = new String[ids.length];

        for (int i = 0; i < ids.length; i++)
        {
            Reference ccRef = (Reference)ids[i];
            String ccCID = ccRef.getElementName();            
            // First, turn the reference into the CC configuration element, then to its name
			IElement configElem = m_context.getConfiguration(ccCID, true);
			String name = configElem.getIdentity().getName();
            
            componentCollectionIDs[i] = name;
         }

        return componentCollectionIDs;
	}
	

	/**
	 * Creates the statistics for the metrics computed by this component.
	 */
	private void initMetrics() 
	{
		// Create statistics for metrics thats will be computed internally
		m_metricsLoggedPerMinuteStatistic = StatisticsFactory.createStatistic( 
													(short) 2,
													true,						
													null,						
													(short) 1);
		// Both statistics exist from startup, even before any enableMetrics call.
		m_notificationsLoggedPerMinuteStatistic = StatisticsFactory.createStatistic( 
													(short) 2,
													true,						
													null,						
													(short) 1);
	}


	/**
	 * Allows the component to see these changes and exercise appropriate
	 * functionality.
	 * 
	 * @param attributeNames
	 *            String[] List of attributes updated.
	 * @param modifiedAttrs
	 *            IDeltaAttributeSet attribute set with updated values in it
	 */
	private void handleChangeLoggerAttrs(String[] attributeNames, IDeltaAttributeSet modifiedAttrs)
	{
		// Any failure is logged and stops the whole update; fields already applied are kept and
		// the rest are skipped.
		try
		{
			// Initialize possibly-unchanged tempory variables
			String collectionsMonitorRuntimeID = null;
			String[] componentCollectionIDs = null;
			Integer collectionsMonitorPollInterval = null;
			Integer maxLookbackPeriod = null;
			String logFormat = null;
			String logTextDelimiter = null;
			
			// Unrecognized names, such as the license attributes, are skipped.
			for (int i=0; i<attributeNames.length; i++)
			{
				if (attributeNames[i].equals(COLLECTIONS_MONITOR_RUNTIME_ID_ATTR))
				{
					collectionsMonitorRuntimeID = (String) modifiedAttrs.getNewValue(COLLECTIONS_MONITOR_RUNTIME_ID_ATTR);
				}
				else if (attributeNames[i].equals(COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR))
				{
					collectionsMonitorPollInterval = (Integer) modifiedAttrs.getNewValue(COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR);
				}
				else if (attributeNames[i].equals(MAX_LOOKBACK_PERIOD_ATTR))
				{
					maxLookbackPeriod = (Integer) modifiedAttrs.getNewValue(MAX_LOOKBACK_PERIOD_ATTR);
				}
				else if (attributeNames[i].equals(LOG_FORMAT_ATTR))
				{
					logFormat = (String) modifiedAttrs.getNewValue(LOG_FORMAT_ATTR);
				}
				else if (attributeNames[i].equals(L0G_TEXT_DELIMITER_ATTR))
				{
					logTextDelimiter = (String) modifiedAttrs.getNewValue(L0G_TEXT_DELIMITER_ATTR);
				}
				else if (attributeNames[i].equals(COMPONENT_COLLECTIONS_ATTR))
				{
					// The whole list is read again from the current configuration, not from the
					// delta.
					componentCollectionIDs = readComponentCollectionIDs();			
				}
			}
			
			// New values are applied together under the lock so that a logging cycle never sees
			// half an update.
			synchronized(m_changeLock)
			{
				// Only overwrite class-level property values if the
				// changed property actually exists in the list of
				// attribute names; otherwise, class-level property
				// keeps its old value.  This prevents the occurrence
				// of null pointer exceptions deriving from setting
				// a property to be null and then having another
				// thread invoke its getter method.
				if (collectionsMonitorRuntimeID != null)
				{
					m_collectionsMonitorRuntimeID = collectionsMonitorRuntimeID;
				}
				if (componentCollectionIDs != null)
				{
					m_componentCollectionIDs = componentCollectionIDs;
				}
				if (collectionsMonitorPollInterval != null)
				{
					m_collectionsMonitorPollInterval = collectionsMonitorPollInterval.intValue();
				}
				if (maxLookbackPeriod != null)
				{
					m_maxLookbackPeriod = maxLookbackPeriod.intValue();
				}
				if (logFormat != null)
				{
					m_logFormat = logFormat;
				}
				if (logTextDelimiter != null)
				{
					m_logTextDelimiter = logTextDelimiter;
				}
			}			
		}
		catch(Exception e)
		{
            // Generic exception...
	        m_context.logMessage("Error modifying LoggerComponent runtime from configuration change, trace follows...", e, 2);
		}
	}
	

	/**
	 * Allows the component to see these changes and exercise appropriate
	 * functionality.
	 * 
	 * @param attributeNames
	 *            String[] List of attributes deleted.
	 */
	private void handleDeletedLoggerAttrs(String[] attributeNames)
	{
		try
		{
			synchronized(m_changeLock)
			{
				// Only the three attributes that have defaults are reset; deleting any other
				// attribute leaves its field unchanged.
				for (int i=0; i<attributeNames.length; i++)
				{
					if (attributeNames[i].equals(COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR))
					{
						m_collectionsMonitorPollInterval = COLLECTIONS_MONITOR_POLL_INTERVAL_DEFAULT;
					}
					else if (attributeNames[i].equals(MAX_LOOKBACK_PERIOD_ATTR))
					{
						m_maxLookbackPeriod = MAX_LOOKBACK_PERIOD_DEFAULT;
					}
					else if (attributeNames[i].equals(L0G_TEXT_DELIMITER_ATTR))
					{
						m_logTextDelimiter = LOG_TEXT_DELIMITER_DEFAULT;
					}
				}
			}		
		}
		catch(Exception e)
		{
            // Generic exception...
	        m_context.logMessage("Error modifying LoggerComponent runtime from configuration change [deletion]", e, 1);
		}
	}
	
	
	/**
	 * Method that sets up the log4j environment for the Logger by loading the
	 * log4j.properties [or log4j.xml] configuration file; logs a message
	 * if the URL cannot be built.
	 */	
	private void initLog4jEnvironment() 
	{
		// Attempt to load log4j properties or XML file
		URL log4jConfigurationFileURL = null;		
		
		try
		{
			// The path must be a URL string with a scheme, such as "file:/..."; a null or
			// malformed path is logged and the URL stays null.
			log4jConfigurationFileURL = new URL(m_log4jConfigurationFilePath);
		}
		catch (Exception e)
		{
            m_context.logMessage(
            	"Exception occurred while attempting to load log4j configuration file " +
            	m_log4jConfigurationFilePath,
            	e, 1);
		}
		
		// The choice goes by suffix only; "log4j.xml" uses DOMConfigurator and every other name
		// uses PropertyConfigurator. A null path throws NullPointerException here.
		if (m_log4jConfigurationFilePath.endsWith("xml"))
		{
			DOMConfigurator.configure(log4jConfigurationFileURL);
		}
		else
		{
			PropertyConfigurator.configure(log4jConfigurationFileURL);
		}		
	}
		

	/**
	 * Inner class whose run() method validates the configured Collections Monitor
	 * [valid runtime ID, ONLINE state, support for the getStoredNotifications method],
	 * then repeatedly waits for the poll interval, retrieves the stored metrics and
	 * notifications for the Logger's component collections from the Collections Monitor
	 * and logs them according to the Logger's configured log format.
	 */	
	private final class LoggingThread extends Thread
	{
		// Boolean flag indicating whether or not the Logger
		// has logged a message indicating that it is waiting
		// for its associated CollectionsMonitor to become ONLINE;
		// used to prevent overabundance of the status messages
		private boolean m_cmWaitingMessageLogged;
		
		// Exception-related fields used to decide whether a
		// repeated failure is logged again
		private Exception m_retrievalFailure;
		private Exception m_metricLogFailure;
		private Exception m_notificationLogFailure;
				
		// Timestamps maintained for retrieval of notifications
		// and metrics.  When the LoggingThread initially runs,
		// these values will be null.  Successive retrievals pass
		// the latest timestamp previously received.
		private Long m_lastMetricRetrievalTimestamp;
		private Long m_lastNotificationRetrievalTimestamp;
		
		// Dedicated lock object for logging thread
		private Object m_loggingThreadLockObj;
	
		// Constants used by the LoggingThread class
		private final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
		private final String[] EMPTY_STRING_ARRAY = new String[0];
		
		private LoggingThread()
		{
			super("LoggingThread");
			
			m_cmWaitingMessageLogged = false;
			m_retrievalFailure = null;
			m_metricLogFailure = null;
			m_notificationLogFailure = null;
			m_lastMetricRetrievalTimestamp = null;
			m_lastNotificationRetrievalTimestamp = null;
			m_loggingThreadLockObj = new Object();
		}
	
		
		/**
		 * Thread for LoggerComponent that performs logger processing, strictly
		 * at the allowance of the Logger runtime's state.
		 */						
		@Override
		public void run()
		{
			// stop() may already have run between start() and this thread starting.
			if (m_stopping)
			{
				return;
			}
					
			// Runtime ID of the CollectionsMonitor currently in use; refreshed
			// from the configuration on every logging cycle
			String cmRuntimeID = m_collectionsMonitorRuntimeID;

			// Validate the CollectionsMonitor that the Logger is interested in			
			if (!performCollectionsMonitorValidation(cmRuntimeID))
			{
				// Any validation failure stops the whole component, not only this thread.
				synchronized(m_lock)
				{
					LoggerComponent.this.stop();
				}
				return;
			}
			else if (!validateCollectionsMonitorVersion(cmRuntimeID))
			{
				// If CM runtime ID is actually that of a valid CM instance but
				// the CM instance doesn't support the method that the Logger needs
				// to use, report the problem as an error condition
				m_context.registerErrorCondition("Invalid CollectionsMonitor Runtime ID specified in LoggerComponent's configuration", 1);

				synchronized(m_lock)
				{
					LoggerComponent.this.stop();
				}
				return;				
			}

			// If all checks to this point have succeeded, proceed into the LoggingThread cycle:
			while (!m_stopping && m_loggingThread == this)
			{
				// Sleep for the poll interval with which the Logger was
				// configured; must wrap in synchronized block before calling wait
				// method on the polling thread's lock object
				try
				{
					synchronized(m_loggingThreadLockObj)
					{
						// Poll interval in seconds times 1000; example: 30 gives 30000 ms. The
						// wait ends early when stop() notifies this lock.
						m_loggingThreadLockObj.wait(m_collectionsMonitorPollInterval * 1000);
						
						// If user has attempted to stop the Logger during the wait,
						// immediately exit out of the logging cycle and the polling thread
						// itself
						if (m_stopping || m_loggingThread != this)
						{
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Exit if the user is attempting to stop the Logger
					if (m_stopping)
					{
						return;
					}
				}

				// Retrieve the updated configuration for the logger; continue using the previous
				// CollectionsMonitorRuntimeID if it has not changed
				String[] componentCollectionIDs = null;
				boolean cmChanged = false;
				
				synchronized(m_changeLock)
				{					
					// Only the array reference is read under the lock, and add/remove replace the
					// array rather than change it in place.
					componentCollectionIDs = m_componentCollectionIDs;

					if (!cmRuntimeID.equals(m_collectionsMonitorRuntimeID))
					{
						cmChanged = true;
						cmRuntimeID = m_collectionsMonitorRuntimeID;
					}
				}
				
				// If dealing with a new Collections Monitor, validate that CM instance as well
				if (cmChanged)
				{
					// A changed runtime ID is fully checked again before any retrieval uses it.
					if (!performCollectionsMonitorValidation(cmRuntimeID))
					{
						synchronized(m_lock)
						{
							LoggerComponent.this.stop();
						}
						return;
					}							
				}
				
				// Retrieve stored metrics and notifications from CM and log them
				// with corresponding log4j formatting
				logStoredMetrics(cmRuntimeID, componentCollectionIDs);
				logStoredNotifications(cmRuntimeID, componentCollectionIDs);									
			}
		}
						
	
		/**
		 * Returns a boolean flag based on the status of the Collections Monitor
		 * with the indicated runtime ID.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	boolean flag, true indicating that the CM is in ONLINE state,
		 * 			false indicating otherwise.
		 */					
		private boolean isCollectionsMonitorOnline(String cmRuntimeID) throws Exception
		{
			boolean online = false;
			
			// Build up runtime IDs and query parameters
			ObjectName cmObjName = new ObjectName(cmRuntimeID);
			String container = cmObjName.getDomain();
			
			// Check online state of Collections Monitor by invoking the getContainerState()
			// method of the Agent in the container hosting the Collections Monitor [taken
			// from the domain of the Collections Monitor's runtime ID]
			ObjectName agentObjName = new ObjectName(container + ":ID=AGENT");
			boolean synchronous = true;

			IContainerState containerState = (IContainerState)
				m_frameworkContext.invoke(agentObjName.getCanonicalName(),
					"getContainerState",
					EMPTY_OBJECT_ARRAY,
					EMPTY_STRING_ARRAY,
					synchronous,
					0L);
				
			// If Agent component method returns null, then that indicates that the
			// associated hosting container is not yet registered in the MBeanServer
			if (containerState == null)
			{
				return false;
			}

            IComponentState[] componentStates = containerState.getComponentStates();

            IComponentState componentState = null;
            
            // Lookup the desired Collections Monitor instance by comparing with each Component's
            // name and assume appropriate state from lookup
            String id = cmObjName.getKeyProperty("ID");            
            for (int i=0; i < componentStates.length; i++)
            {
                if( ( ( (IComponentIdentity) componentStates[i].getRuntimeIdentity() ).getComponentName() ).equals(id) )
                {
                	componentState = componentStates[i];
                	break;
                }
            }            
            // State 3 is the ONLINE state; a monitor not found in the container counts as offline.
            if ( (componentState != null) && (componentState.getState() == 3) )
            {
            	online = true;
            }           
			
			return online;
		}
		
	
		/**
		 * Used for sanity checking; if the Logger cannot make its initial connection to the
		 * CollectionsMonitor, the LoggerComponent will log a status message but remain
		 * in the waitForCMToStart method until the CollectionsMonitor has started.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the specified CM was found and is currently online, false otherwise
		 */					
		private boolean waitForCMToStart(String cmRuntimeID)
		{
			boolean online = false;
			
			// Polling uses the same poll interval and lock as the main loop, so stop() ends this
			// wait too.
			while (!m_stopping)
			{
				try
				{
					online = isCollectionsMonitorOnline(cmRuntimeID);

					if (!online)
					{
						if (!m_cmWaitingMessageLogged)
						{
							m_frameworkContext.logMessage("CollectionsMonitor "
								+ m_collectionsMonitorRuntimeID
								+ " not yet in ONLINE state; LoggerComponent "
								+ m_componentName.getComponentName()
								+ " will continue to attempt to contact the CollectionsMonitor...", 3);
	
							m_cmWaitingMessageLogged = true;
						}
						
						// Sleep for appropriate interval until user has stopped
						// the LoggerComponent or the Collections Monitor has
						// entered its online state
						try
						{
							synchronized(m_loggingThreadLockObj)
							{
								m_loggingThreadLockObj.wait(m_collectionsMonitorPollInterval * 1000);
								
								// If user has attempted to stop the Logger during the wait,
								// immediately exit out of the wait loop and the polling thread
								// itself					
								if (m_stopping)
								{
									break;
								}
							}
						}
						catch(Exception e)
						{
							// Exit if the user is attempting to stop the Logger
							if (m_stopping)
							{
								break;
							}
						}
					}
					else if ( (online) && (m_cmWaitingMessageLogged) )
					{
						m_frameworkContext.logMessage("CollectionsMonitor "
							+ m_collectionsMonitorRuntimeID
							+ " is now ONLINE; LoggerComponent "
							+ m_componentName.getComponentName()
							+ " has connected to the CollectionsMonitor...", 3);
				
						m_cmWaitingMessageLogged = false;
					}
					else
					{
						// Collections Monitor is online
						break;
					}
				}
				catch(Exception e)
				{
					// If LoggerComponent still going, report exception; break in case
					// the getCollectionsMonitorRuntimeID method returns a runtime ID
					// that doesn't have a MBeanServer entry, which would cause an
					// infinite loop of error messages
					if (!m_stopping)
					{
						m_frameworkContext.logMessage("Error contacting CollectionsMonitor [" + cmRuntimeID + "], trace follows...", e, 1);				
					}
					
					// Any exception ends the wait with false, so an ID with no MBeanServer entry
					// does not log the same error forever.
					break;
				}			
			}
			
			// False when the loop ended because of a stop or an exception.
			return online;
		}
	
		
		/**
		 * Centralized method for performing three-stage verification of
		 * a Collections Monitor instance: the runtime ID is present, the
		 * Collections Monitor reaches the ONLINE state and the Collections
		 * Monitor supports the getStoredNotifications method.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the specified CM was found and passes all validation tests, false otherwise
		 */					
		private boolean performCollectionsMonitorValidation(String cmRuntimeID)
		{
			boolean isValid = true;

			// Step 1: Check for valid ID of Collections Monitor instance
			isValid = validateCollectionsMonitorID(cmRuntimeID);
										
			// Step 2: Wait for the Collections Monitor to reach the ONLINE state
			if (isValid)
			{
				isValid = validateCollectionsMonitorOnline(cmRuntimeID);									
			}

			// Step 3: If Collections Monitor is in ONLINE state, check version
			//		   of CM [i.e., check for existence of getStoredNotifications
			//		   method]
			if (isValid)
			{
				isValid = validateCollectionsMonitorVersion(cmRuntimeID);
			}

			return isValid;
		}
		

		/**
		 * Check for valid ID of Collections Monitor instance; used during
		 * performCollectionsMonitorValidation method described above.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the CM runtime ID was present (i.e., non-null value
		 * 			and nonempty [zero length] string, false otherwise
		 */					
		private boolean validateCollectionsMonitorID(String cmRuntimeID)
		{
			boolean isValid = true;

			// Check for valid ID of Collections Monitor instance
			if ( (cmRuntimeID == null) || (cmRuntimeID.equals("")) )
			{
				isValid = false;
		        m_context.logMessage(
		        	"CollectionsMonitor Runtime ID not specified; please update the LoggerComponent's configuration with a valid CollectionsMonitor Runtime ID.",
		        	1);
		        
				m_context.registerErrorCondition("CollectionsMonitor Runtime ID not specified in LoggerComponent's configuration", 1);
			}
			
			return isValid;
		}
		

		/**
		 * Check online state of the CollectionsMonitor; used during
		 * performCollectionsMonitorValidation method described above.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the CM is in the ONLINE state, false otherwise
		 */					
		private boolean validateCollectionsMonitorOnline(String cmRuntimeID)
		{
			boolean cmOnline = waitForCMToStart(cmRuntimeID);
			
			if (!cmOnline)
			{
				// If user has asked the Logger to stop, return false and thus exit out
				// of processing; otherwise, register an error condition
				if (m_stopping)
				{
					return false;
				}
				
				m_context.registerErrorCondition("Error occurred during initial attempt to contact CollectionsMonitor with runtime ID = " + cmRuntimeID, 1);
			}
			
			return cmOnline;
		}

		
		/**
		 * Check the version of the CollectionsMonitor instance by seeing if it
		 * exports the getStoredNotifications method; used during
		 * performCollectionsMonitorValidation method described above.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the CM instance exports the getStoredNotifications method, false otherwise
		 */					
		private boolean validateCollectionsMonitorVersion(String cmRuntimeID)
		{
			boolean isValid = false;
			
			// Check to see if referenced Collection Monitor instance supports the
			// getStoredNotifications method; if the CM doesn't support that method,
			// then it is most likely an earlier version that doesn't have the
			// functionality that the Logger needs
			try
			{					
				Object[] params = new Object[] {
					};
								
				String[] signatures = new String[] {
					};
					
				boolean synchronous = true;
	
				MBeanOperationInfo[] operations = null;

				MBeanInfo info = (MBeanInfo) m_frameworkContext.invoke(cmRuntimeID,
							"getMBeanInfo",
							params,
							signatures,
							synchronous,
							0L);
				// A null MBeanInfo or operations array means the method is not found, and the
				// monitor is invalid.
				if (info != null)
				{
					operations = info.getOperations();
				}
				
				boolean methodFound = false;
				int len = 0;
				if (operations != null)
				{
					len = operations.length;
				}
				for (int i=0; i<len; i++ )
				{
					if (operations[i].getName().equals(
						GET_STORED_NOTIFICATIONS_METHOD_NAME))
					{
						methodFound = true;
						break;
					}
				}
				
				// Valid CollectionsMonitor instance if the get notifications
				// operation is exported by the CM instance
				if (methodFound)
				{
					isValid = true;
				}
			}
			catch(Exception e)
			{
				// The exception is logged only when the exceptions trace bit is set; the result is
				// false either way.
				if ( (m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0 )
				{
					if ( (m_traceMask & TRACE_DETAIL) > 0 )
					{
				        m_context.logMessage(
				        	"Exception while checking CollectionsMonitor for existence of \"getStoredMetricsAndNotificationsData\" method; likely that CollectionsMonitor instance is an older version that does not support this method, CollectionsMonitor runtimeID = " + cmRuntimeID,
				        	e, 7);
			        }
			        else
			        {
				        m_context.logMessage(
				        	"Exception while checking CollectionsMonitor for existence of \"getStoredMetricsAndNotificationsData\" method; likely that CollectionsMonitor instance is an older version that does not support this method.",
				        	e, 7);
					}
				}
			}
	
			// Log invalid CM message if CollectionsMonitor does not have
			// the required method 
			if (!isValid)
			{
                if ( ( (m_traceMask & TRACE_LOGGER_FAILURES) > 0 ) && ( (m_traceMask & TRACE_DETAIL) > 0 ) )
                {
		        	m_context.logMessage(
		        		"Invalid CollectionsMonitor specified for this Logger instance [likely that CollectionsMonitor instance is an older version that does not support \"getStoredMetricsAndNotificationsData\" method], CollectionsMonitor runtimeID = " + cmRuntimeID, 7);
                }
		        
                // Logged at level 1 whenever validation fails, whatever the trace mask.
                m_context.logMessage(
                	"Invalid CollectionsMonitor Runtime ID specified; please update the LoggerComponent's configuration with the Runtime ID of an existing SonicMQ7.0 [or higher] CollectionsMonitor instance.",
                	1);
			}

			return isValid;
		}
			
		
		/**
		 * Sets the flags that appear on the component's log
		 * indicating the status of its attempts [or lack thereof]
		 * to contact its associated CollectionsMonitor instance;
		 * returns true if those flags were set, false if an
		 * exception was thrown internally; used during failed
		 * polling cycles as a means of stopping the Logger if it
		 * cannot contact its CollectionsMonitor.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @return	returns true if the CollectionsMonitor status could be determined / reported,
		 *			false otherwise [indicating an exception]
		 */					
		private boolean setCMStatusMsgFlags(String cmRuntimeID)
		{
			boolean statusMsgLogged = false;

			try
			{
				boolean online = isCollectionsMonitorOnline(cmRuntimeID);
				if (!online)
				{
					if (!m_cmWaitingMessageLogged)
					{
						m_frameworkContext.logMessage(
							"CollectionsMonitor not yet in ONLINE state; LoggerComponent will continue attempts to contact the CollectionsMonitor...",
							3);

						m_cmWaitingMessageLogged = true;
					}
				}
				else if (m_cmWaitingMessageLogged)
				{
					m_frameworkContext.logMessage(
						"CollectionsMonitor now in ONLINE state; LoggerComponent will poll CollectionsMonitor for stored notifications and metrics...",
						3);
						
					m_cmWaitingMessageLogged = false;	
				}
				statusMsgLogged = true;
				// Clears the last failure once the state can be read.
				m_retrievalFailure = null;
			}
			catch (Exception e)
			{
				// Nothing is traced on the first failure, since m_retrievalFailure is still null;
				// the level 1 message below is logged every time.
				if ( ((m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0) && (m_retrievalFailure != null) )
				{
					// Decide from the previous failure whether this exception is logged
					if ( ( (!e.getClass().isInstance(m_retrievalFailure)) ||
						   ( (e.getMessage()).equals(m_retrievalFailure.getMessage()) ) ) )
					{
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							m_context.logMessage(
								"Exception while attempting to repeatedly contact CollectionsMonitor after initial failure, CollectionsMonitor runtimeID = "
								+ cmRuntimeID,
								e, 7);
							m_retrievalFailure = e;
						}
						else
						{
							m_context.logMessage(
								"Exception while attempting to repeatedly contact CollectionsMonitor after initial failure...",
								e, 7);
							m_retrievalFailure = e;
						}
					}												
				}

				m_frameworkContext.logMessage(
					"Error while attempting to contact CollectionsMonitor = "
					+ cmRuntimeID,
					e, 1);
			}
			
			return statusMsgLogged;
		}
		
		
		/**
		 * Retrieves stored metrics from the CollectionsMonitor according
		 * to the criteria set forth in the Logger's list of component
		 * collections and latest timestamp of metrics retrieved.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @param	componentCollectionIDs Component collection IDs specified automatically
		 * 			by reference to Logger's component collections attribute or
		 * 			manually by addComponentCollectionName/removeComponentCollectionName
		 * 			calls.
		 */					
		private void logStoredMetrics(String cmRuntimeID,
									  String[] componentCollectionIDs)
		{
			boolean synchronous;
			Object[] params;
			String[] signatures;			
			boolean getMoreMetrics = true;
			IMonitoredMetrics monitoredMetrics = null;

			while (getMoreMetrics)
			{
				try
				{
					// Read in current lookback value
					long lookback;
					synchronized(m_changeLock)
					{
						// Minutes to milliseconds in int arithmetic before widening; example: 10
						// gives 600000.
						lookback = m_maxLookbackPeriod * 60 * 1000; // default unit is minutes, convert to milliseconds
					}
					
					monitoredMetrics = null;
					// Set up operation parameters: component collections, latest timestamp
					// currently stored for metrics [null on the first retrieval] and the
					// maximum lookback period
					params = new Object[] {
						componentCollectionIDs,
						m_lastMetricRetrievalTimestamp,
						new Long(lookback)
						};
					
					// Update array of operation parameter signatures
					signatures = new String[] {
						"[Ljava.lang.String;",
						"java.lang.Long",
						"java.lang.Long"
						};
	
					// Wait for operation to complete; signal that logger can wait until operation completes
					synchronous = true;

					// getStoredMetrics method on monitored Collections Monitor instance;
					// Get monitored metrics from Collections Monitor that match the logger's set of component collections			
					long cmElapsedTime = System.currentTimeMillis();
					monitoredMetrics = (IMonitoredMetrics) m_frameworkContext.invoke(cmRuntimeID,
						GET_STORED_METRICS_METHOD_NAME,
						params,
						signatures,
						synchronous,
						0L);
					cmElapsedTime = System.currentTimeMillis() - cmElapsedTime;
					long logElapsedTime = System.currentTimeMillis();

					try
					{
						// Pass IMonitoredMetrics array to formatter method
						processRetrievedMetrics(monitoredMetrics);
						logElapsedTime = System.currentTimeMillis() - logElapsedTime;
						
						// Reset failure upon successful call [regardless of how much appears in the log]
						m_metricLogFailure = null;
					}
					catch (Exception e)
					{
						// Properly update timestamp if exception occurs on logging side [i.e., out of disk space]
						if (monitoredMetrics.getMetrics().length > 0)
						{
							m_lastMetricRetrievalTimestamp = new Long(monitoredMetrics.getLatestTimestamp());
						}
						
						if ( (m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0 )
						{
							// Decide from the previous failure whether this exception is logged
							if ( (m_metricLogFailure == null) ||
								 (!e.getClass().isInstance(m_metricLogFailure)) ||
					  			 ( (e.getMessage()).equals(m_metricLogFailure.getMessage()) ) ) 
							{
								if ( (m_traceMask & TRACE_DETAIL) > 0 )
								{
									m_context.logMessage(
										"Failure while logging metric to log4j, trace follows...",
										e, 7);
								}
								else
								{
									m_context.logMessage(
										"Failure while logging metric to log4j",
										7);
								}
							}												

							m_metricLogFailure = e;
						}
						
						getMoreMetrics = false;
						
						// Ends this cycle's metrics; notifications are still tried.
						break;
					}

					// Remember if we should continue the current logging cycle
					getMoreMetrics = monitoredMetrics.hasMoreDataToRetrieve();

					// Write trace to component log here
					if ( (m_traceMask & TRACE_LOGGING_CYCLE) > 0 )
					{
						StringBuffer traceMessage = new StringBuffer("Retrieve and log metrics: ");
						traceMessage.append("retrieve duration (millis)=").append(cmElapsedTime);
						traceMessage.append(", log duration (millis)=").append(logElapsedTime);
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							traceMessage.append(", timestamp1=").append(m_lastMetricRetrievalTimestamp);
							traceMessage.append(", lookback=").append(lookback);
							traceMessage.append(", metric count=").append(monitoredMetrics.getMetrics().length);
							traceMessage.append(", timestamp2=").append(monitoredMetrics.getLatestTimestamp());
							traceMessage.append(", more=").append(getMoreMetrics);
						}
						m_context.logMessage(traceMessage.toString(), 7);
					}

					// Reset m_lastMetricRetrievalTimestamp ONLY if metrics were actually returned
					// and thus do not want to overwrite previous one with that of no data found;
					if (monitoredMetrics.getMetrics().length > 0)
					{
						m_lastMetricRetrievalTimestamp = new Long(monitoredMetrics.getLatestTimestamp());
					}
					
					// Reset retrieval failure if Exception not thrown on this retrieval cycle
					m_retrievalFailure = null;
				}
				catch(Exception e)
				{
					getMoreMetrics = false;
					
					// Exit if the user is attempting to stop the Logger
					if (m_stopping)
					{
						break;
					}

					// If user indicated that trace messages should include
					// exceptions, log the exception to the component log.
					// If setCMStatusMsgFlags cannot determine the status of
					// the CollectionsMonitor, the Logger is stopped.
					if ( ((m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0) &&
						 ( (m_retrievalFailure == null) ||
						   (!e.getClass().isInstance(m_retrievalFailure)) ||
						   ( (e.getMessage()).equals(m_retrievalFailure.getMessage()) ) ) )
					{
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							m_context.logMessage(
								"Exception while attempting to retrieve stored metrics by invoking CollectionsMonitor's \"getStoredMetrics\" method, CollectionsMonitor may not be ONLINE - CollectionsMonitor runtimeID = "
								+ cmRuntimeID,
								e, 7);
						}
						
						m_retrievalFailure = e;
					}

					// Stops the component only when the monitor's state cannot be read; an offline
					// monitor leaves the thread running for the next cycle.
					if (!setCMStatusMsgFlags(cmRuntimeID))
					{
						// Instruct user to check log file for fatal error message
						m_context.registerErrorCondition(
							"Error occurred while attempting to contact CollectionsMonitor = "
							+ cmRuntimeID,
							1);

						synchronized(m_lock)
						{
							LoggerComponent.this.stop();
						}
						
						return;
					}
				}
			} // while loop responsible for repeatedly retrieving discrete chunks of metric data
		}
		
	
		/**
		 * Retrieves stored notifications from the CollectionsMonitor according
		 * to the criteria set forth in the Logger's list of component
		 * collections and latest timestamp of notifications retrieved.
		 *
		 * @param	cmRuntimeID The runtime ID of the Collections
		 * 			Monitor that the LoggerComponent is interested in.
		 * @param	componentCollectionIDs Component collection IDs specified automatically
		 * 			by reference to Logger's component collections attribute or
		 * 			manually by addComponentCollectionName/removeComponentCollectionName
		 * 			calls.
		 */					
		private void logStoredNotifications(String cmRuntimeID,
									  		String[] componentCollectionIDs)
		{
			boolean synchronous;
			Object[] params;
			String[] signatures;
			
			IMonitoredNotifications monitoredNotifications = null;
			boolean getMoreNotifications = true;
			
			while (getMoreNotifications)
			{
				try
				{
					// Read in current lookback value
					long lookback;
					synchronized(m_changeLock)
					{
						// Minutes to milliseconds in int arithmetic before widening; example: 10
						// gives 600000.
						lookback = m_maxLookbackPeriod * 60 * 1000; // default unit is minutes, convert to milliseconds
					}
					
					monitoredNotifications = null;
					// Set up operation parameters: component collections, latest timestamp
					// currently stored for notifications [null on the first retrieval] and
					// the maximum lookback period
					params = new Object[] {
						componentCollectionIDs,
						m_lastNotificationRetrievalTimestamp,
						new Long(lookback)
						};
					
					// Update array of operation parameter signatures
					signatures = new String[] {
						"[Ljava.lang.String;",
						"java.lang.Long",
						"java.lang.Long"
						};
	
					// Wait for operation to complete; signal that logger can wait until operation completes
					synchronous = true;
					
					// getStoredNotifications method on monitored Collections Monitor instance;
					// Get monitored notifications from Collections Monitor that match the logger's set of component collections			
					long cmElapsedTime = System.currentTimeMillis();
					monitoredNotifications = (IMonitoredNotifications) m_frameworkContext.invoke(cmRuntimeID,
						GET_STORED_NOTIFICATIONS_METHOD_NAME,
						params,
						signatures,
						synchronous,
						0L);
					cmElapsedTime = System.currentTimeMillis() - cmElapsedTime;
			        long logElapsedTime = System.currentTimeMillis(); 
					
					try
					{
						// Pass IMonitoredNotifications array to formatter method
						processRetrievedNotifications(monitoredNotifications);
						logElapsedTime = System.currentTimeMillis() - logElapsedTime;
						
						// Reset failure upon successful call [regardless of how much appears in the log]
						m_notificationLogFailure = null;
					}
					catch (Exception e)
					{
						// Properly update timestamp if exception occurs on logging side [i.e., out of disk space]
						if (monitoredNotifications.getNotifications().length > 0)
						{
							m_lastNotificationRetrievalTimestamp = new Long(monitoredNotifications.getLatestTimestamp());
						}
						
						if ( (m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0 )
						{
							// Decide from the previous failure whether this exception is logged
							if ( (m_notificationLogFailure == null) ||
								 (!e.getClass().isInstance(m_notificationLogFailure)) ||
					  			 ( (e.getMessage()).equals(m_notificationLogFailure.getMessage()) ) ) 
							{
								if ( (m_traceMask & TRACE_DETAIL) > 0 )
								{
									m_context.logMessage(
										"Failure while logging notification to log4j, trace follows...",
										e, 7);
								}
								else
								{
									m_context.logMessage(
										"Failure while logging notification to log4j",
										7);
								}
							}												

							m_notificationLogFailure = e;
						}
						
						getMoreNotifications = false;
						
						// Ends notifications for this cycle; the next cycle starts after the poll
						// wait.
						break;
					}

					// Remember if we should continue the current logging cycle
					getMoreNotifications = monitoredNotifications.hasMoreDataToRetrieve();

					// Write trace to component log here
					if ( (m_traceMask & TRACE_LOGGING_CYCLE) > 0 )
					{
						StringBuffer traceMessage = new StringBuffer("Retrieve and log notifications: ");
						traceMessage.append("retrieve duration (millis)=").append(cmElapsedTime);
						traceMessage.append(", log duration (millis)=").append(logElapsedTime);
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							traceMessage.append(", timestamp1=").append(m_lastNotificationRetrievalTimestamp);
							traceMessage.append(", lookback=").append(lookback);
							traceMessage.append(", notification count=").append(monitoredNotifications.getNotifications().length);
							traceMessage.append(", timestamp2=").append(monitoredNotifications.getLatestTimestamp());
							traceMessage.append(", more=").append(getMoreNotifications);
						}
						m_context.logMessage(traceMessage.toString(), 7);
					}
					
					// Reset m_lastNotificationRetrievalTimestamp ONLY if notifications were actually
					// returned and thus do not want to overwrite previous one with that of no data found
					if (monitoredNotifications.getNotifications().length > 0)
					{
						m_lastNotificationRetrievalTimestamp = new Long(monitoredNotifications.getLatestTimestamp());
					}
					
					// Reset retrieval failure if Exception not thrown on this retrieval cycle
					m_retrievalFailure = null;
				}
				catch(Exception e)
				{
					getMoreNotifications = false;
					
					// Exit if the user is attempting to stop the Logger
					if (m_stopping)
					{
						break;
					}

					// If user indicated that trace messages should include
					// exceptions, log the exception to the component log.
					// If setCMStatusMsgFlags cannot determine the status of
					// the CollectionsMonitor, the Logger is stopped.
					if ( ((m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0) &&
						 ( (m_retrievalFailure == null) ||
						   (!e.getClass().isInstance(m_retrievalFailure)) ||
						   ( (e.getMessage()).equals(m_retrievalFailure.getMessage()) ) ) )
					{
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							m_context.logMessage(
								"Exception while attempting to retrieved stored notifications by invoking CollectionsMonitor's \"getStoredNotifications\" method, CollectionsMonitor may not be ONLINE - CollectionsMonitor runtimeID = "
								+ cmRuntimeID,
								e, 7);
						}
						
						m_retrievalFailure = e;
					}

					// Stops the component only when the monitor's state cannot be read.
					if (!setCMStatusMsgFlags(cmRuntimeID))
					{
						// Instruct user to check log file for fatal error message
						m_context.registerErrorCondition(
							"Error occurred while attempting to contact CollectionsMonitor = "
							+ cmRuntimeID,
							1);

						synchronized(m_lock)
						{
							LoggerComponent.this.stop();
						}
						
						return;
					}
				}								
			} // while loop responsible for repeatedly retrieving discrete chunks of notification data
		}
			
		
		/**
		 * Formats the monitored Metrics according to the format
		 * specified in the LoggerComponent's configuration, then
		 * carries out the logging operation on the resulting entries.
		 *
		 * @param	monitoredMetrics Data object that contains an array of IHistoricalMetric objects plus
		 * 			a flag that indicates if more data exists for retrieval
		 */		
		private void processRetrievedMetrics(IMonitoredMetrics monitoredMetrics) throws Exception
		{
			// Format each of the monitored metrics entries
			IHistoricalMetric[] metrics = monitoredMetrics.getMetrics();
			int n = metrics.length;
			
			for (int i=0; i < n; i++)
			{
				logMetric(metrics[i]);
			}
		}
			
		
		/**
		 * Formats the monitored notifications according to the format
		 * specified in the LoggerComponent's configuration, then
		 * carries out the logging operation on the resulting entries.
		 *
		 * @param	monitoredNotifications Data object that contains an array of INotification objects plus
		 * 			a flag that indicates if more data exists for retrieval
		 */		
		private void processRetrievedNotifications(IMonitoredNotifications monitoredNotifications) throws Exception
		{
			// Format each of the monitored notification entries
			INotification[] notifications = monitoredNotifications.getNotifications();
			int n = notifications.length;
			
			for (int i=0; i < n; i++)
			{
				logNotification(notifications[i]);
			}
		}
			
		
		/**
		 * Log a single notification - used by logStoredNotifications().
		 *
		 * @param notification The notification to log
		 */
		private void logNotification(INotification notification)
		{
			try
			{
				// Optional trace of each logging invocation
				if ( (m_traceMask & TRACE_LOGGER_INVOCATIONS) > 0)
				{
					if ( (m_traceMask & TRACE_DETAIL) > 0 )
					{
						long timestamp = notification.getTimeStamp();
						Date timestampDate = new Date(timestamp);
						
						m_context.logMessage(
							"Logging notification with event name: " + notification.getEventName()
							+ ", event type: " + notification.getType()
							+ ", source host: " + notification.getSourceHost()
							+ ", source component: " + ( ( notification.getSourceIdentity() ).getCanonicalName() )
							+ ", and timestamp: " + timestampDate.toString(), 7);
				 	}
					else
					{
						m_context.logMessage("Logging notification...", 7);
					}
				}
								
				Object logEntry = formatNotification(notification);

				// Log formatted data to the log4j logging framework;
				// selectively distribute notifications based on the
				// severity of the notification.
	            int severity = notification.getSeverity();
	            
	            // Logger name is the prefix plus the notification type, so log4j configuration can
	            // route notifications by type.
	            String context = LOGGER_NOTIFICATION_PREFIX + notification.getType();
	            
	            Logger logger = Logger.getLogger(context);

	            // Severity 1 maps to ERROR, 2 to WARN, and any other value to INFO.
	            if (severity == 1)
	            {
	                logger.log(Level.ERROR, logEntry);
				}
				else if (severity == 2)
	            {
	                logger.log(Level.WARN, logEntry);
	            }
				else
				{
	                logger.log(Level.INFO, logEntry);
				}
				
				// Counted only after the log call returns without an exception.
				updateStatistic(m_notificationsLoggedPerMinuteStatistic, 1);
				
				// Reset failure upon successful call [regardless of how much appears in the log]
				m_notificationLogFailure = null;
			}
			catch (RuntimeException e)
			{
				if ( (m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0 )
				{
					// Decide from the previous failure whether this exception is logged
					if ( (m_notificationLogFailure == null) ||
						 (!e.getClass().isInstance(m_notificationLogFailure)) ||
			  			 ( (e.getMessage()).equals(m_notificationLogFailure.getMessage()) ) ) 
					{
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							m_context.logMessage(
								"Failure while logging notification to log4j, trace follows...",
								e, 7);
						}
						else
						{
							m_context.logMessage(
								"Failure while logging notification to log4j",
								e, 7);
						}
					}												

					m_notificationLogFailure = e;
				}
				
				// Rethrown so that the batch loop records the timestamp and ends the cycle.
				throw e;
			}
		}
		
		
		/**
		 * Formats an individual notification based on the LoggerComponent's
		 * log format.
		 * 
		 * @param notification The notification to format
		 * @return	Object representing the notification formated under the hood to supported log4j logging type
		 */
		private Object formatNotification(INotification notification)
		{
			// The formatter is chosen on every call, so a change of format or delimiter applies
			// from the next entry.
			return getLogFormatter().formatNotification(notification);
		}
		
		
		/**
		 * Formats an individual metric based on the LoggerComponent's
		 * log format.
		 * 
		 * @param metric The metric to format
		 * @return	Object representing the metric formated under the hood to supported log4j logging type
		 */
		private Object formatMetric(IHistoricalMetric metric)
		{
			return getLogFormatter().formatHistoricalMetric(metric);
		}
		
		
		/**
		 * Logs a single metric - used by logStoredMetrics().
		 *
		 * @param metric The metric to log
		 */
		private void logMetric(IHistoricalMetric metric)
		{
			try
			{
				// Optional trace of each logging invocation
				if ( (m_traceMask & TRACE_LOGGER_INVOCATIONS) > 0)
				{
					if ( (m_traceMask & TRACE_DETAIL) > 0 )
					{
						m_context.logMessage(
							"Logging metric with metric name: " + ( ( metric.getMetricIdentity() ).getAbsoluteName() )
							+ ", value: " + metric.getValue()
							+ ", source: " + metric.getSource()
							+ ", and timestamp: " + metric.getCurrencyTimestamp(), 7);
				 	}
					else
					{
						m_context.logMessage("Logging metric...", 7);
					}
				}
								
				Object logEntry = formatMetric(metric);
				
				// Convert the canonical source name to a period-delimited name, as needed by log4j 
				String periodDelimitedContext = LOGGER_METRIC_PREFIX + canonicalToLog4jFormat(metric.getSource());
				
				// Log formatted data to the log4j logging framework based on individual metric data source
				Logger logger = Logger.getLogger(periodDelimitedContext);
				// Metrics are always logged at INFO level.
				logger.log(Level.INFO, logEntry);
				
				updateStatistic(m_metricsLoggedPerMinuteStatistic, 1);
				
				// Reset failure upon successful call [regardless of how much appears in the log]
				m_metricLogFailure = null;
			}
			catch (RuntimeException e)
			{
				if ( (m_traceMask & TRACE_LOGGER_EXCEPTIONS) > 0 )
				{
					// Decide from the previous failure whether this exception is logged
					if ( (m_metricLogFailure == null) ||
						 (!e.getClass().isInstance(m_metricLogFailure)) ||
			  			 ( (e.getMessage()).equals(m_metricLogFailure.getMessage()) ) ) 
					{
						if ( (m_traceMask & TRACE_DETAIL) > 0 )
						{
							m_context.logMessage(
								"Failure while logging metric to log4j, trace follows...",
								e, 7);
						}
						else
						{
							m_context.logMessage(
								"Failure while logging metric to log4j",
								e, 7);
						}
					}												

					m_metricLogFailure = e;
				}
				
				// Rethrown so that the batch loop records the timestamp and ends the cycle.
				throw e;
			}
		}
		
		
		/**
		 * Converts a single canonical name String [which uses ":ID=" as separator] to
		 * a "log4j-friendly" string [which uses a period as separator so that the
		 * String can be used in the hierarchy of objects on which loggers are set up]
		 * 
		 * @param	canonicalName String representing a canonical name, such as:
		 * 			
		 * 				a.b.c.d:ID=Agent
		 * 				a.b.c.d.e.f:ID=ABCMetricComputer.[assetID]
		 * 
		 * 			Will be converted to a name that uses periods as delimiters/separators:
		 * 
		 * 				a.b.c.d.Agent
		 * 				a.b.c.d.e.f.ABCMetricComputer.[assetID]
		 * 
		 * @return	Canonical name the uses period [.] characters as delimiters instead of ":ID=", as
		 * 			needed by the log4j mechanism for "hooking" loggers into each other in a hierarchy
		 */
		private String canonicalToLog4jFormat(String canonicalName)
		{
			// The name must contain ":ID="; otherwise colonIndex is -1 and substring throws
			// StringIndexOutOfBoundsException.
			int colonIndex = canonicalName.indexOf(":ID=");
			final String first = canonicalName.substring(0, colonIndex);
			// Skips the four characters of ":ID="; example: "a.b:ID=Agent" gives "a.b" and
			// "Agent", joined as "a.b.Agent".
			final String second = canonicalName.substring(colonIndex + "ID=".length()+1);
			return first + "." + second;
		}

		
		/**
		 * Updates the statistic passed in with the suppilied value.
		 * @param statistic, for example: m_metricsLoggedPerMinuteStatistic
		 * @param value value to update stat with
		 */
		private void updateStatistic(IStatistic statistic, long value)
		{
			// A local copy is checked for null, because disableMetrics can null the field from
			// another thread.
			IStatistic s = statistic;
			
			if( s != null)
			{
				s.updateValue(value);
			}
		}

		
		/**
		 * Returns the object on which the polling thread waits on in between logging cycles,
		 * so that other threads [i.e., stop thread] can notify it that it should exit.
		 *
		 * @return	returns the lock object being used by the polling thread
		 */					
		public Object getLoggingThreadLockObj()
		{
			return m_loggingThreadLockObj;
		}
	}

	
	/**
	 * Chooses the formatter from the current format and delimiter under the change lock. The match
	 * ignores case, and anything other than the delimited text and XML names gets
	 * the passthrough formatter.
	 */
	private LogFormatter getLogFormatter()
	{
		LogFormatter logFormatter = null;
		
		// Format metrics and notifications according to the current
		// LOG_FORMAT and LOG_DELIMITER attribute values, which may be
		// changed by a configuration update... hence the change lock
        synchronized(m_changeLock)
        {
    		if ( (DELIMITED_TEXT_LOG_FORMAT_TYPE).equalsIgnoreCase(m_logFormat) )
    		{
    			logFormatter = DelimitedTextLogFormatter.getInstance(m_logTextDelimiter);
    		}
    		else if ( (XML_LOG_FORMAT_TYPE).equalsIgnoreCase(m_logFormat) )
    		{
    			logFormatter =  XmlLogFormatter.INSTANCE;
    		}
    		else
    		{
    			logFormatter = PassthroughLogFormatter.INSTANCE;
    		}
        }		
        
        return logFormatter;
	}
}
