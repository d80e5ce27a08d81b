package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.TaskScheduler;

import java.lang.reflect.Array;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.xerces.impl.dv.util.Base64;

/**
 * Management component that controls/processes/manages auditing
 */
public class AuditManager implements IAuditManager
{
	// debug/tracing flag
	private static final boolean DEBUG = (System.getProperty("bradetec.mf.debugFGS") != null);
	// Extended management operation auditing property, in the form
	// name|item,item,...;name|item,...
	private static final String EXTENDED_AUDIT_BEHAVIOR_PROPERTY = "bradetec.mf.auditExt";
	
	/**
	 * Filled once at class load from the bradetec.mf.auditExt system property and only read
	 * afterwards. For example, "D:ID=X|reset,ACTION" maps "D:ID=X" to [reset, ACTION]. Items may
	 * be operation names or the impact names ACTION, ACTION_INFO, INFO or UNKNOWN.
	 */
	private static final HashMap<String,ArrayList<String>> EXTENDED_AUDIT_BEHAVIOR_MAP = new HashMap<String,ArrayList<String>>();
	
	private static final String DOMAIN_CONFIG_ID = "/domain/domain";
	
	private static final String CONFIGURE_LOGGER = "sonicmf.audit.configure";
	private static final String MANAGE_LOGGER = "sonicmf.audit.manage";
	
	private IFrameworkComponentContext m_context;
	private MBeanServer m_mBeanServer;
	private String m_containerConfigID;
	private boolean m_auditConfigureEvents = false;
	private boolean m_auditManageEvents = false;
	private boolean m_enableCentralizedAudit = false;
	private static final int MAX_EVENT_QUEUE_SIZE = 250; // max. number of events to hold per logger
	private ArrayList<Runnable> m_configureEventQueue = new ArrayList<Runnable>();
	private ArrayList<Runnable> m_manageEventQueue = new ArrayList<Runnable>();
	private Thread m_configureEventLogger; // a dedicated thread for configure events
	private Thread m_manageEventLogger; // a dedicated thread for manage events
	private String m_defaultAuditConfig;
	private String m_localAuditConfig;
	private String m_lastAuditConfig = "";
	
	private static final String[] CONFIGURE_ACTIONS = { "create", "update", "delete", "rename" };
	public static final int CREATE_ACTION = 0;
	public static final int UPDATE_ACTION = 1;
	public static final int DELETE_ACTION = 2;
	public static final int RENAME_ACTION = 3;
	
	private static final String ANONYMOUS_USER = "anonymous";
	
	private String m_agentManager;
	private static final String RECORD_AUDIT_EVENT_OPERATION_NAME = "recordAuditEvent";
	private static final String [] RECORD_AUDIT_EVENT_OPERATION_SIGNATURE = { 
		String.class.getName(),
		String.class.getName(), 
		String.class.getName()
		};
	
	private final SimpleDateFormat m_dateTimeFormatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	
	static
	{
		//set up the audit extension property for manipulating 
		// audit behaviour for management operations
		String auditExt = System.getProperty(EXTENDED_AUDIT_BEHAVIOR_PROPERTY);
		
		if (auditExt != null)
		{
			// separate the name audit behaviour list pairs
			StringTokenizer nameAuditingPairs = new StringTokenizer(auditExt,";");
			while (nameAuditingPairs.hasMoreTokens())
			{
				// Now parse the name-audit behaviour list into a map
				StringTokenizer nameAuditingPair = new StringTokenizer(nameAuditingPairs.nextToken(),"|");
				
				// Get the narrowed object name for the management target object
				//
				String name = nameAuditingPair.hasMoreTokens() ? nameAuditingPair.nextToken() : "";
				// Names and item lists of length zero are skipped, so they add no map entry.
				if (name.length() > 0 )
				{
					// and if found get the list of management APIs that should be audited
					String auditingString = nameAuditingPair.hasMoreTokens() ? nameAuditingPair.nextToken() : "";
					
					if (auditingString.length() > 0 )
					{
						// have a non-zero length string of instruction values
						// loop through the instruction values putting them into an arraylist
						ArrayList<String> auditableItems = new ArrayList<String>();
						
						StringTokenizer auditingItems = new StringTokenizer(auditingString,",");
						
						while (auditingItems.hasMoreTokens())
						{
							String str = auditingItems.nextToken();
							auditableItems.add(str);
						}
						
						// put the instruction value list into the map for the object name
						EXTENDED_AUDIT_BEHAVIOR_MAP.put(name,auditableItems);
					}
				}
			}
		}
	}
	
	/**
	 * Non-default constructor
	 * @param context
	 * @param mBeanServer
	 */
	public AuditManager(IFrameworkComponentContext context, MBeanServer mBeanServer)
	{
		m_context = context;
		m_mBeanServer = mBeanServer;
		
		// For a domain "Dom" this yields "Dom.AGENT MANAGER:ID=AGENT MANAGER", the target of
		// centralized audit calls.
		m_agentManager = m_context.getComponentName().getDomainName()+"."+
		 "AGENT MANAGER" + ":ID=" +
		 "AGENT MANAGER";
		initAuditManager();
	}
	
	private void initAuditManager()
	{
		IElement configElement = null;
		
		try
		{
			// locate directory service Domain configuration object
			configElement = m_context.getConfiguration(DOMAIN_CONFIG_ID, true);
		}
		catch (MFRuntimeException mfre)
		{
			configElement = null;
		}
		
		if (configElement == null)
	    {
	      // logger has not been setup or cannot be found, just return
	      return;
	    }
		
		IAttributeSet attrs = configElement.getAttributes();
		
		// audit configure events on?
		Boolean b = (Boolean)attrs.getAttribute("AUDIT_CONFIGURE_EVENTS");
		m_auditConfigureEvents = (b == null ? false : b.booleanValue());
		// A logger thread is started only when the flag is on and none is running. This method
		// runs again on each configuration change, so this check keeps one thread per event kind.
		if (m_auditConfigureEvents && m_configureEventLogger == null)
		{
			m_configureEventLogger = new AsyncEventLogger("Configure", m_configureEventQueue);
			m_configureEventLogger.start();
			
			if (m_context.getContainer().isHostingComponent("DIRECTORY SERVICE"))
			{
				m_context.getContainer().logMessage(null, "Auditing of configure events enabled", 4);
			}
		}
		// The thread is stopped only on the on-to-off transition. Leaving the field null lets a
		// later re-enable start a new thread.
		if (!m_auditConfigureEvents && m_configureEventLogger != null)
		{
			m_configureEventLogger.interrupt();
			m_configureEventLogger = null;
			
			if (m_context.getContainer().isHostingComponent("DIRECTORY SERVICE"))
			{
				m_context.getContainer().logMessage(null, "Auditing of configure events disabled", 4);
			}
		}
		
		b = (Boolean)attrs.getAttribute("AUDIT_MANAGE_EVENTS");
		m_auditManageEvents = (b == null ? false : b.booleanValue());
		
		if (m_auditManageEvents && m_manageEventLogger == null)
		{
			m_manageEventLogger = new AsyncEventLogger("Manage", m_manageEventQueue);
			m_manageEventLogger.start();
			m_context.getContainer().logMessage(null, "Auditing of manage events enabled", 4);
		}
		if (!m_auditManageEvents && m_manageEventLogger != null)
		{
			m_manageEventLogger.interrupt();
			m_manageEventLogger = null;
			m_context.getContainer().logMessage(null, "Auditing of manage events disabled", 4);
		}
		
		b = (Boolean)attrs.getAttribute("ENABLE_CENTRALIZED_AUDIT");
		m_enableCentralizedAudit = (b == null ? false : b.booleanValue());
		
		// default management audit configuration file
		m_defaultAuditConfig = (String)attrs.getAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG");
		// An empty attribute is treated the same as an absent one.
		if (m_defaultAuditConfig != null && m_defaultAuditConfig.length() == 0)
		{
			m_defaultAuditConfig = null;
		}
		
		// local management audit configuration file
		IElement containerConfiguration = m_context.getConfiguration(true);
		m_containerConfigID = containerConfiguration.getIdentity().getName();
		attrs = containerConfiguration.getAttributes();
		
		m_localAuditConfig = (String)attrs.getAttribute("MANAGEMENT_AUDIT_CONFIG");
		
		if (m_localAuditConfig != null && m_localAuditConfig.length() == 0)
		{
			m_localAuditConfig = null;
		}
		
		// A container-level file overrides the domain default. Empty strings were already turned
		// into null, so null here means the built-in default.
		String currentAuditConfig = (m_localAuditConfig != null && m_localAuditConfig.length() != 0 ? m_localAuditConfig : m_defaultAuditConfig);
		
		initLog4j(currentAuditConfig);
	}
	
	private void initLog4j(String auditConfig)
	{
		// Log4j is left untouched unless at least one kind of auditing is on.
		if (!m_auditConfigureEvents && !m_auditManageEvents)
		{
			return;
		}
		
		if (auditConfig == null)
		{
			// using default log4j configuration
			
			if (m_lastAuditConfig != null)
			{
				// first time for default file => inform user
				m_context.getContainer().logMessage(null, "Default audit destination(s) configuration will be used", 4);
			}
		}
		else
		{
			// using user specified log4j file
			
			if (auditConfig.equals(m_lastAuditConfig))
			{
				return;  // nothing has changed, no need to repeat ourselves....
			}
			
			if (m_lastAuditConfig == null || !auditConfig.equals(m_lastAuditConfig))
			{
				// first time, or has changed => inform user
				m_context.getContainer().logMessage(null, "Audit destination(s) configuration file used: " + auditConfig, 4);
			}
		}
		
		// When the file changes, interest in the previous Sonic file system file is dropped so its
		// changes no longer trigger reinitialisation. Errors here are ignored.
		if (m_lastAuditConfig != null && m_lastAuditConfig.length() > 0 && !m_lastAuditConfig.equals(auditConfig))
		{
			URL url = null;
			
			try
			{
				url = new URL(m_lastAuditConfig);
				if ((url.getProtocol().equals("sonicfs")))
					m_context.unregisterFileChangeInterest(m_lastAuditConfig);
			}
			catch (Throwable t)
			{
				//do nothing, this is just clean up
			}
		}
		
		// Recorded before loading, so handleFileChange and the next call compare against this file
		// even if loading fails.
		m_lastAuditConfig = auditConfig;
		
		// A null or empty name selects the in-memory default properties. This is also where the
		// fallback recursion below ends.
		if (auditConfig == null || auditConfig.length() == 0)
		{
			PropertyConfigurator.configure(createDefaultAuditConfig());
			return;
		}
		
		URL url = null;
		try{
			// A name that is not a valid URL leaves url null. The configure step below then goes
			// to the fallback.
			url = new URL(auditConfig);
		}catch(Throwable t)
		{
			m_context.getContainer().logMessage(null, "Exception occurred while attempting to load log4j configuration file " +
																							auditConfig + ", trace follows...", t, 1);
		}

		if (	(null != url) &&
					("sonicfs".equals(url.getProtocol()))
			)
		{
			// Only files on the Sonic file system ("sonicfs" protocol) are watched for changes.
			// Other URLs are loaded once.
			m_context.registerFileChangeInterest(auditConfig);
		}

		try
		{			
			// The file suffix picks the parser: ".xml" is read as a DOM configuration, and
			// anything else as a properties file.
			if(auditConfig.endsWith(".xml"))
				DOMConfigurator.configure(url);
			else
				PropertyConfigurator.configure(url);
		}
		catch(Throwable t)
		{
			m_context.getContainer().logMessage(null, "Exception occurred while attempting to load log4j configuration file " +
																							auditConfig + ", trace follows...", t, 1);
			
			// Falls back to the default configuration. The recursion is one level deep, because a
			// null argument returns at the default branch.
			initLog4j(null);  // load the default log4j config file!
		}
	}
	
	/**
	 * a configuration change handler for this management component
	 * Re-initializes auditing when the domain or container configuration
	 * attributes change.
	 * 
	 * @param elementChange The configuration change that has occured
	 */
	public synchronized void handleElementChange(IElementChange elementChange)
	{
		IElementIdentity elementIdentity = elementChange.getElement().getIdentity();
		String identity = elementIdentity.getName();
		
		// The prefix match covers the domain element and anything beneath "/domain/domain". The
		// second test matches this container's own configuration.
		if (identity.startsWith(DOMAIN_CONFIG_ID) || elementChange.getElement().getIdentity().getName().equals(m_containerConfigID))
		{
			// change type 1: attribute set change
			if (elementChange.getChangeType() == 1)
			{
				initAuditManager();
			}
		}
	}
	
	/**
	 * This method is called from the Container when a file within the
	 * context of a Sonic file system has changed.  For example, when
	 * a log4j configuration file is modified.
	 * 
	 * @param fileChange File change event to handle
	 */
	public synchronized void handleFileChange(IFSElementChange fileChange)
	{
		//not much to do, notify user and set-up anew
		if (m_lastAuditConfig == null || m_lastAuditConfig.length() == 0)
		{
			return; //not using a sonic file system log4j config file for auditing
		}
		
		URL url = null;
		
		try
		{
			url = new URL(m_lastAuditConfig);
		}
		catch(Throwable t)
		{
			m_context.getContainer().logMessage(null, "Exception occurred while handling a dynamic configuration change " +
																				m_lastAuditConfig + ", trace follows...", t, 1);
		}
		
		// change type 2: file deleted
		if (fileChange.getChangeType() == 2)
		{
			m_context.getContainer().logMessage(null, "Audit configuration file " + m_lastAuditConfig + " has been deleted; correct before container restart" , 2);
			return;
		}
		
		// Only changes whose logical path equals the path part of the current config URL cause
		// reinitialisation.
		if (url == null || !fileChange.getLogicalPath().equals(url.getPath()))
		{
			return;  //does not apply to log4j config file
		}
		
		initAuditManager();
	}
	private void appendPath(StringBuilder sb, String path, String type)
	{
		// Null or empty paths produce no element at all.
		if (path != null && path.length() > 0)
		{
			sb.append("<audit:path type=\"").append(type).append("\">");
			sb.append(escapeReservedXMLCharacters(path));
			sb.append("</audit:path>");
		}
	}
	@Override
	public void recordConfigureEvent(String[] logicalPaths, 
			String[] storagePaths, 
			int[] actions, 
			String[] details)
	{
		if (!m_auditConfigureEvents)
		{
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		
		addEventElementHeader(sb, "info");
		
		// The four arrays are parallel and are indexed by position in logicalPaths. Each action
		// must be 0 to 3, indexing CONFIGURE_ACTIONS.
		for (int i = 0 ; i < logicalPaths.length; i++)
		{
			sb.append("<audit:configure>");
			
			appendPath(sb, logicalPaths[i], "logical");
			appendPath(sb, storagePaths[i], "storage");
			
			sb.append("<audit:action>").append(CONFIGURE_ACTIONS[actions[i]]).append("</audit:action>");
			sb.append("<audit:details>").append(details[i]).append("</audit:details>");
			sb.append("</audit:configure>");
		}
		
		addEventElementTrailer(sb);
		
		recordEvent(CONFIGURE_LOGGER, true, m_configureEventQueue, sb.toString());
	}
	
	
	@Override
	public void recordConfigurePermissionDeniedEvent(String logicalPath, 
			String storagePath, 
			int requiredPermission)
	{
		if (!m_auditConfigureEvents)
		{
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		
		addEventElementHeader(sb, "warning");
		
		sb.append("<audit:configurePermissionDenied")
			.append(" requiredPermission=\"")
			.append(getConfigurePermissionDescription(requiredPermission))
			.append("\">");
		
		appendPath(sb, logicalPath, "logical");
		appendPath(sb, storagePath, "storage");
		
		sb.append("</audit:configurePermissionDenied>");
		
		addEventElementTrailer(sb);
		
		recordEvent(CONFIGURE_LOGGER, true, m_configureEventQueue, sb.toString());
	}
	
	
	@Override
	public void recordManageEvent(ObjectName objectName, 
			MBeanInfo mBeanInfo,
			String operationName, 
			Object[] params, 
			Object returnValue)
	{
		if (!m_auditManageEvents)
		{
			return;
		}
		if(mBeanInfo == null)
		{
			if(DEBUG)
			{
				System.out.println("AuditManager.recordManageEvent(): Called with MBeanInfo, stack dump follows...");
				Thread.dumpStack();
			}
		}
		if(!isAuditableAction(objectName, mBeanInfo, operationName))
			return;
		
		StringBuilder sb = new StringBuilder();
		
		addEventElementHeader(sb, "info");
		
		sb.append("<audit:manage>");
		
		// A null object name stands for an operation on the MBeanServer itself.
		sb.append("<audit:target>")
			.append(objectName == null ? "[MBeanServer]" : escapeReservedXMLCharacters(objectName.getCanonicalName()))
			.append("</audit:target>");
		
		sb.append("<audit:operation>")
			.append(escapeReservedXMLCharacters(String.valueOf(operationName)))
			.append("</audit:operation>");
		
		// params must be non-null. Each entry is rendered as XML by appendXMLFragment, with its
		// position kept in the index attribute.
		for (int i = 0; i < params.length; i++)
		{
			sb.append("<audit:param index=\"").append(i).append("\">");
			appendXMLFragment(sb, params[i]);
			sb.append("</audit:param>");
		}
		
		// A null return value (including void operations) produces no return element.
		if (returnValue != null)
		{
			sb.append("<audit:return>");
			appendXMLFragment(sb, returnValue);
			sb.append("</audit:return>");
		}
		
		sb.append("</audit:manage>");
		
		addEventElementTrailer(sb);
		
		recordEvent(MANAGE_LOGGER, false, m_manageEventQueue, sb.toString());
	}
	
	
	@Override
	public void recordManagePermissionDeniedEvent(ObjectName objectName, 
			String operationName, 
			int requiredPermission)
	{
		if (!m_auditManageEvents)
		{
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		
		addEventElementHeader(sb, "warning");
		
		sb.append("<audit:managePermissionDenied")
		.append(" requiredPermission=\"")
		.append(getManagePermissionDescription(requiredPermission))
		.append("\">");
		
		sb.append("<audit:target>")
		.append(objectName == null ? "[MBeanServer]" : escapeReservedXMLCharacters(objectName.getCanonicalName()))
		.append("</audit:target>");
		
		sb.append("<audit:operation>")
		.append(escapeReservedXMLCharacters(String.valueOf(operationName)))
		.append("</audit:operation>");
		
		sb.append("</audit:managePermissionDenied>");
		
		addEventElementTrailer(sb);
		
		recordEvent(MANAGE_LOGGER, false, m_manageEventQueue, sb.toString());
	}
	
	private Properties createDefaultAuditConfig()
	{
		// For domain "Dom" and container "C" the files are "Dom.C.configure.audit" and
		// "Dom.C.manage.audit".
		String auditFilePrefix = m_context.getComponentName().getDomainName() +
		'.' +
		m_context.getComponentName().getContainerName() +
		'.';
		
		// Root logger set to DEBUG for ROOT appender
		// Use org.apache.log4j.varia.NullAppender to discards all incoming logging events.
		// For the moment, function audit events have the same level (INFO), so there is no difference with respect
		// to log level. NullAppender is used in order to prevent Root logger to dispatch log
		// to appenders of upper hierarchy.
		Properties props = new Properties();
		// The root logger writes to a NullAppender, so audit events do not spread to appenders
		// outside the two audit loggers.
		props.setProperty("log4j.rootLogger", "DEBUG, ROOT"); 
		props.setProperty("log4j.appender.ROOT", "org.apache.log4j.varia.NullAppender");
		props.setProperty("log4j.appender.ROOT.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.ROOT.layout.ConversionPattern", "%n");
		
		// configure events default setup
		props.setProperty("log4j.logger." + CONFIGURE_LOGGER, "DEBUG, CONFIGURE");
		props.setProperty("log4j.appender.CONFIGURE", "org.apache.log4j.DailyRollingFileAppender");
		props.setProperty("log4j.appender.CONFIGURE.layout", "com.bradetec.mf.framework.security.AuditXMLLayout");
		props.setProperty("log4j.appender.CONFIGURE.layout.PrettyXML", "false");
		props.setProperty("log4j.appender.CONFIGURE.File", auditFilePrefix + "configure.audit");
		props.setProperty("log4j.appender.CONFIGURE.BufferedIO", "false");
		// Files roll daily, and the old file gets a ".yyyy-MM-dd" suffix.
		props.setProperty("log4j.appender.CONFIGURE.DatePattern", "'.'yyyy-MM-dd");
		// Immediate flushing without buffering keeps each record on disk as soon as it is logged.
		props.setProperty("log4j.appender.CONFIGURE.ImmediateFlush", "true");
		props.setProperty("log4j.additivity.CONFIGURE", "true");  
		
		// manage events default setup
		props.setProperty("log4j.logger." + MANAGE_LOGGER, " DEBUG, MANAGE");
		props.setProperty("log4j.appender.MANAGE", "org.apache.log4j.DailyRollingFileAppender");
		props.setProperty("log4j.appender.MANAGE.layout", "com.bradetec.mf.framework.security.AuditXMLLayout");
		props.setProperty("log4j.appender.MANAGE.layout.PrettyXML", "false");
		props.setProperty("log4j.appender.MANAGE.File", auditFilePrefix + "manage.audit");
		props.setProperty("log4j.appender.MANAGE.BufferedIO", "false");
		props.setProperty("log4j.appender.MANAGE.DatePattern", "'.'yyyy-MM-dd");
		props.setProperty("log4j.appender.MANAGE.ImmediateFlush", "true");
		props.setProperty("log4j.additivity.MANAGE", "true");  
		
		return props;
	}
	
	/**
	 * The permission codes are single bits (1, 4, 16, 64). Any other value, including combined
	 * bits, is reported as "Unknown".
	 */
	private String getConfigurePermissionDescription(int requiredPermission)
	{
		switch (requiredPermission)
		{
			case 1: return "Read";
			case 4: return "Write";
			case 16: return "Delete";
			case 64: return "Set permissions";
			default: return "Unknown";
		}
	}
	
	/**
	 * Same scheme as configure permissions, with additional bits 256 and 1024. Any other value is
	 * reported as "Unknown".
	 */
	private String getManagePermissionDescription(int requiredPermission)
	{
		switch (requiredPermission)
		{
			case 1: return "Life cycle control";
			case 4: return "Enable/disable metrics";
			case 64: return "Set attributes";
			case 16: return "Subscribe to notifications";
			case 1024: return "Get information";
			case 256: return "Other actions";
			default: return "Unknown";
		}
	}
	
	private boolean isAuditableAction(ObjectName objectName, MBeanInfo mBeanInfo,String operationName)
	{
		// Operations on the MBeanServer itself are audited only when they are in the checked
		// MBeanServer API set. Extended settings are never consulted for them.
		if(objectName == null)
		{
			//MBeanServer API
			if(CheckedAPI.isMBeanServerAPI(operationName))
				return true;
			else
				return false;
		}
		// Life-cycle, metrics and set-attribute operations are always audited on any target.
		if(CheckedAPI.isLifeCycleAPI(operationName))
			return true;
		if(CheckedAPI.isEnableDisableMetricsAPI(operationName))
			return true;
		if(CheckedAPI.isSetAttributesAPI(operationName))
			return true;
		
		boolean isMFComponent = ObjectNameHelper.isMFComponentName(objectName);
		if(isMFComponent &&
			CheckedAPI.isMBeanActionAPI(mBeanInfo, operationName))
		{
			// we need to filter out all other management components other than DS on management level
			// this remains MBean action audit up to DS to filter out non-configure ones
			// all other components will have auditing on manage operations
			if(!ObjectNameHelper.getMFComponentName(objectName).equals("DIRECTORY SERVICE"))
				return true;
			
			if(CheckedAPI.isCheckedDSAPI(operationName))
				return true;
		}
		//Everything else only on extended audit behaviour (invoke operation)
		
		//Is available option for extended auditing?
		Iterator<Map.Entry<String,ArrayList<String>>> iterator = EXTENDED_AUDIT_BEHAVIOR_MAP.entrySet().iterator();
		
		while (iterator.hasNext())
		{
			Map.Entry<String,ArrayList<String>> entry = iterator.next();
			ObjectName name = null;
			
			try
			{
				name = new ObjectName(entry.getKey());
			}
			catch (MalformedObjectNameException mone)
			{
				m_context.logMessage("Invalid JMX ObjectName specified in " + EXTENDED_AUDIT_BEHAVIOR_PROPERTY + " property, trace follows...", mone, 2);
				continue; // try the next one
			}
			
			ArrayList<String> auditableItems = entry.getValue();
			
			// iterate through all beans matching name
			//
			Iterator mBeanInstances = m_mBeanServer.queryMBeans(name,null).iterator();
			
			while (mBeanInstances.hasNext())
			{
				// get the bean instance
				ObjectInstance mBeanInstance = (ObjectInstance)mBeanInstances.next();
				
				// and match the bean name with object name
				if (mBeanInstance.getObjectName().equals(objectName))
				{
					// matched name, need to test behaviour
					// maybe the method name matches directly?
					if (auditableItems.contains(operationName))
					{
						return true;
					}
					else
					{
						String impact = null;
						
						// Impact can be matched only when MBeanInfo is supplied. Otherwise only a
						// listed operation name can qualify.
						if (mBeanInfo != null)
						{
							MBeanOperationInfo[] operationInfos = mBeanInfo.getOperations();
							for(int i=0; i<operationInfos.length; i++)
							{
								if(operationInfos[i].getName().equals(operationName))
								{
									if (operationInfos[i].getImpact() == MBeanOperationInfo.ACTION)
									{
										impact = "ACTION";
									}
									if (operationInfos[i].getImpact() == MBeanOperationInfo.ACTION_INFO)
									{
										impact = "ACTION_INFO";
									}
									if (operationInfos[i].getImpact() == MBeanOperationInfo.INFO)
									{
										impact = "INFO";
									}
									if (operationInfos[i].getImpact() == MBeanOperationInfo.UNKNOWN)
									{
										impact = "UNKNOWN";
									}
									
									break;
								}
							}
							
							// need to test against the impact string
							if (impact != null && auditableItems.contains(impact))
							{
								return true;
							}
						}
					}
				}
			}
		}
		//if not found return false
		return false;
	}
	
	
	private StringBuilder addEventElementHeader(StringBuilder sb, String level)
	{
		String dateTime = null;
		
		synchronized (m_dateTimeFormatter) { dateTime = m_dateTimeFormatter.format(new Date(System.currentTimeMillis())); }
		
		String user = TaskScheduler.getCurrentUserID();
		
		// Events with no current user are attributed to "anonymous".
		if (user == null || user.length() == 0)
		{
			user = ANONYMOUS_USER;
		}
		
		sb.append("<audit:event");
		sb.append(" dateTime=\"").append(dateTime);
		sb.append("\" level=\"").append(level);
		sb.append("\" user=\"").append(escapeReservedXMLCharacters(user));
		sb.append("\">");
		
		return sb;
	}
	
	
	private StringBuilder addEventElementTrailer(StringBuilder sb)
	{
		sb.append("</audit:event>");
		
		return sb;
	}
	
	
	private void appendXMLFragment(StringBuilder sb, Object object)
	{
		if (object == null)
		{
			sb.append("null");
			return;
		}
		
		// Objects that render themselves are inserted without escaping.
		if (object instanceof IXMLFragment)
		{
			sb.append(((IXMLFragment)object).toXMLFragment());
			return;
		}
		
		if (object instanceof Collection)
		{
			// Collections are rendered the same way as object arrays, as a list of items.
			object = ((Collection)object).toArray();
		}
		
		if (object.getClass().isArray())
		{
			Object[] array = null;
			Class<?> componentType = object.getClass().getComponentType();
			
			// Object arrays are rendered element by element, recursively. byte[] becomes base-64
			// text, and other primitive arrays are reduced to their length and element type.
			if (!componentType.isPrimitive())
			{
				array = (Object[])object;
				
				sb.append("<list>");
				
				for (Object element : array)
				{
					sb.append("<item>");
					appendXMLFragment(sb, element);
					sb.append("</item>");
				}
				
				sb.append("</list>");
			}
			else
			{
				// primitive types - but byte[] is accepted as a base-64 encoded string ...
				
				if (object instanceof byte[])
				{
					sb.append("<bytes>");
					sb.append(Base64.encode((byte[])object));
					sb.append("</bytes>");
				}
				else
				{
					//otherwise, show length and element type of the array
					sb.append("<array length=\"").append(Array.getLength(object));
					sb.append("\" type=\"").append(object.getClass().getComponentType().getName()).append("\"/>");
				}
			}
			
			return;
		}
		
		if (object instanceof Map)
		{
			sb.append("<map>");
			
			Iterator iterator = ((Map)object).entrySet().iterator();
			
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				
				sb.append("<item>");
				
				sb.append("<key>");
				appendXMLFragment(sb, entry.getKey());
				sb.append("</key>");
				
				sb.append("<value>");
				appendXMLFragment(sb, entry.getValue());
				sb.append("</value>");
				
				sb.append("</item>");
			}
			
			sb.append("</map>");
			
			return;
		}
		
		// if we get past any checks, but it's of type Attribute,
		// then we should mimic get attribute audit correctly
		if(object instanceof Attribute)
		{
			// Attributes are rendered with their name and the string form of their value.
			sb.append("<attribute name=\"" + escapeReservedXMLCharacters(String.valueOf(((Attribute)object).getName()))+"\">");
			sb.append(escapeReservedXMLCharacters(String.valueOf(((Attribute)object).getValue())));
			sb.append("</attribute>");
			return;
		}
		
		// invoke toString() on the object and escape XML reserved characters
		sb.append(escapeReservedXMLCharacters(object.toString()));
	}
	
	
	private String escapeReservedXMLCharacters(String string)
	{
		// "&" is replaced first so the ampersands in the entities added afterwards are not escaped
		// again.
		return string.replaceAll("&","&amp;").replaceAll("<","&lt;").
		replaceAll(">","&gt;").replaceAll("'","&apos;").replaceAll("\"","&quot;");
	}
	
	
	@Override
	public void recordEvent(String loggerName, String eventMessage)
	{
		// Logger names other than the configure and manage loggers are ignored.
		if (loggerName.equals(CONFIGURE_LOGGER))
		{
			recordEvent(loggerName, true, m_configureEventQueue, eventMessage);
		}
		else
		{
			if (loggerName.equals(MANAGE_LOGGER))
			{
				recordEvent(loggerName, false, m_manageEventQueue, eventMessage);
			}
				
		}
	}
	
	
	private void recordEvent(final String loggerName, final boolean isConfigureEvent, final ArrayList<Runnable> eventQueue, final String eventMessage)
	{
		// Forwarding to the agent manager runs synchronously on the caller's thread, in addition
		// to local queueing. A failure is only logged, so local auditing still proceeds.
		if (m_enableCentralizedAudit)
		{
			try
			{
				// The arguments must match RECORD_AUDIT_EVENT_OPERATION_SIGNATURE: three Strings
				// in the order component name, logger name, message.
				m_context.invoke(m_agentManager,
						RECORD_AUDIT_EVENT_OPERATION_NAME,
						new Object[] {m_context.getComponentName().getCanonicalName(), loggerName, eventMessage},
						RECORD_AUDIT_EVENT_OPERATION_SIGNATURE,
						false,
						0L);
			}
			catch (Exception e)
			{
				m_context.getContainer().logMessage(null, "Failed to record audit event at Domain Manager, trace follows...", e, 1);
			}
		}
		
		Runnable logTask = new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is read when the task runs, not when it is queued. Events still queued
				// after auditing is switched off are therefore discarded instead of logged.
				if (isConfigureEvent)
				{
					if (!m_auditConfigureEvents)
					{
						return;
					}
				}
				else
				{
					if (!m_auditManageEvents)
					{
						return;
					}
				}
				
				Logger logger = Logger.getLogger(loggerName);
				
				logger.info(eventMessage);
			}
		};
		
		// Producers and the logger thread share this list, and it is the monitor the logger thread
		// waits on. Adding and notifying must both happen under this lock.
		synchronized (eventQueue)
		{
			eventQueue.add(logTask);
			eventQueue.notifyAll();
		}
	}
	
	
	@Override
	public boolean configureAuditingEnabled()
	{
		return m_auditConfigureEvents;
	}
	
	
	/**
	 * A daemon thread that drains one event queue, so audit writes happen off the callers' threads
	 * and do not keep the JVM alive.
	 */
	private final class AsyncEventLogger extends Thread
	{
		private ArrayList<Runnable> eventQueue;
		
		
		private AsyncEventLogger(String type, ArrayList<Runnable> eventQueue)
		{
			super("Async " + type + " Audit Event Logger");
			
			super.setDaemon(true);
			
			this.eventQueue = eventQueue;
		}
		
		
		@Override
		public void run()
		{
			// The loop runs until the thread is interrupted. initAuditManager interrupts it and
			// drops its reference when the matching audit flag turns off.
			while (!interrupted())
			{
				Runnable logTask = null;
				
				synchronized (eventQueue)
				{
					// Before taking a task, the oldest queued events are dropped until at most
					// MAX_EVENT_QUEUE_SIZE (250) remain. This bounds memory when logging falls
					// behind producers, at the cost of losing the oldest audit records.
					while (eventQueue.size() > MAX_EVENT_QUEUE_SIZE)
					{
						eventQueue.remove(0);
					}
					
					if (!eventQueue.isEmpty())
					{
						logTask = eventQueue.remove(0);
					}
				}
				
				if (interrupted())
				{
					return;
				}
				
				if (logTask != null)
				{
					try
					{
						logTask.run();
					}
					catch (Throwable t)
					{
						m_context.getContainer().logMessage(null, "Failed to record audit event, trace follows...", t, 1);
					}
				}
				else
				{
					// no more events to process, stand by
					
					synchronized (eventQueue)
					{
						if (interrupted())
						{
							return;
						}
						else
						{
							// Emptiness is rechecked while holding the queue lock, and wait()
							// releases that lock. A task added by recordEvent after the earlier
							// poll is therefore either seen here or wakes this thread through
							// notifyAll, so no wake-up is lost.
							if (eventQueue.isEmpty())
							{
								try
								{
									// An interrupt from initAuditManager, sent when auditing is
									// switched off, ends the thread here while it is idle.
									eventQueue.wait();
								}
								catch (InterruptedException ie)
								{
									// woken up for shutdown
									return;
								}
							}
						}
					}
				}
			}
		}
	}
}
