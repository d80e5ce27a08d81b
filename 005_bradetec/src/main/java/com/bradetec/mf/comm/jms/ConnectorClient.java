/*
 * Provides request/reply calls and directed notifications over JMS topics. invoke() serializes an
 * operation call into a BytesMessage and publishes it to a topic built from the target's canonical
 * name. It then blocks on a per-request array until onMessage() finds the reply by correlation ID
 * and drops it into that array. The shared m_activeRequests map links the calling thread with the
 * delivery thread, and close() empties it and wakes every waiter. connect() must run once,
 * creating the factory and DurableConnector, before any invoke. An optional retry callback
 * decides, once for all concurrently failing invokes, whether to retry or cancel.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IConnectorClient;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.IOrphanedReplyListener;
import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.jclient.Constants;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Acts as its own JMS MessageListener for the directed subscription, so every reply and directed
 * notification for this client enters through onMessage().
 */
public class ConnectorClient implements IConnectorClient, IDurableConnectorConsumer, MessageListener
{
	// Debug related variables.
	private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
	/**
	 * Tracing switches; unlike the connection-state flag, nothing in this class sets these, so
	 * they stay false unless changed in code.
	 */
	private static boolean DEBUG_TRACE_REQUEST = false;
	private static boolean DEBUG_TRACE_INVOCATION = false;
	private static boolean DEBUG_TRACE_RETRY_CALLBACK = false;
	
	private static String REQUEST_TIMEOUT_OVERRIDE_PROPERTY = "bradetec.mf.requestTimeoutOverride";
	/**
	 * When the override system property is present, the static block also copies it into
	 * REQUEST_TIMEOUT_DEFAULT, setRequestTimeout() ignores callers, and each invoke uses
	 * m_requestTimeout instead of its per-call timeout.
	 */
	private static String REQUEST_TIMEOUT_OVERRIDE = null;
	
	
	/**
	 * Bit 0x20 enables logging of marshalling, publish, reply and dispatch failures with stack
	 * traces; bit 0x01 adds target and operation to the final timeout log. setTraceMask() clamps
	 * negatives to 0.
	 */
	protected int			    m_traceMask;				// controls tracing of connection status, etc.
	protected boolean	        m_logConnectionMessages		// if set, logs status of connection attempts
                                         = false;								
	//---------------------------------------------------------------------------------
	// targeted publish/subscribe-related configuration vars (directed routing)
	// - set m_directedSubscriptionSubject to subscription subject of listener 
	// - set m_directedReplyToSubject to replyTo subject
	protected String		m_domainName;
	protected String	    m_containerName;
	/**
	 * When set, every request carries it in the my_mgmt_node property, and getNodePrefix() uses it
	 * as the routing prefix when the container name supplies no node after '@'.
	 */
	protected String		m_managementNode;			// optional routing node for targeting requests
	
	/**
	 * Instance initializers run at construction, after the static block, so this picks up a
	 * default or override taken from system properties.
	 */
	protected long m_requestTimeout = REQUEST_TIMEOUT_DEFAULT;
	protected long m_connectTimeout = CONNECT_TIMEOUT_DEFAULT;
	/**
	 * Handed to the DurableConnector once, right after connect() creates it, so it must be set
	 * before connecting.
	 */
	private int m_deliveryMode = DeliveryMode.PERSISTENT;
	/**
	 * Read only by connect(); changing it afterwards does not alter the existing subscription.
	 */
	private boolean m_isDurable = true;
    protected long m_socketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;
	
	/**
	 * Filled by the constructors; connect() subscribes to this subject with m_subscriptionName as
	 * the durable name.
	 */
	private String						m_directedSubscriptionSubject;
	private String						m_directedReplyToSubject;
	private String						m_subscriptionName;
	/**
	 * connect() writes this into the caller's URL map under the ConnectID key before building the
	 * factory.
	 */
	private String						m_connectID;
    private String 						m_defaultRole;
    
	/**
	 * Keyed by the listener's hashCode boxed as an Integer; handleDirectedNotification() looks up
	 * the listener_ID message property as that same key. A second listener with an equal hash
	 * replaces the first entry.
	 */
	private Hashtable 					m_notificationListeners = new Hashtable();

	protected DurableConnector			m_durableConnector;
	protected ConnectionStateManager	m_stateManager;

	protected IConsumer					m_subscription;								// subscription for directed notifications to this client
	/**
	 * Guarded by synchronizing on the map itself; each stored request array is separately the
	 * monitor its invoking thread waits on and onMessage() notifies.
	 */
	protected HashMap					m_activeRequests= new HashMap();	// maps requestID to its request array

	// Application listeners
	protected IExceptionListener		m_exceptionListener;
	protected IConnectionListener		m_connectionListener;
	protected IOrphanedReplyListener    m_orphanedReplyListener;
		
	protected boolean					m_inContainer = false;			// true if client executing in MF container process
	/**
	 * Created in connect(); setRequestTimeout() and setConnectTimeout() push changes into it only
	 * once it exists, and performCallback() reads its connection URLs.
	 */
	private TopicConnectionFactory 		m_connectionFactory;
    
    /**
     * At most one retry callback at a time; m_requestLock guards the RetryCallbackManager's waiter
     * count and chosen action, which all invoking threads share.
     */
    private IRetryCallback                 m_retryCallback = null;
    private Object                         m_requestLock = new Object();
    private RetryCallbackManager           m_retryCallbackManager = null;
    
    /**
     * Static, so the timeout in use is logged once per class load across all instances, and only
     * when the debug.request.timeout property is true.
     */
    private static boolean m_debugRequestTimeout = false;
    private static boolean m_requestTimeoutPrinted = false;

    
	/**
	 * Compared in unpackResponse() with the thread's context class loader to decide whether a
	 * loader-aware object stream is needed.
	 */
	private static final ClassLoader	m_loader;
	static
	{
		m_loader = ConnectorClient.class.getClassLoader();	
	}

	//----------------------------------------------------------------------------
	// ∞ MF timeouts/waiting constants
	//----------------------------------------------------------------------------	
	
	public static long REQUEST_TIMEOUT_DEFAULT = 30000l;
	public static String REQUEST_TIMEOUT_DEFAULT_PROPERTY = "bradetec.mf.requestTimeoutDefault";
	
	public static final long REQUEST_TIMEOUT_MINIMUM = 10000l;
	public static final long CONNECT_TIMEOUT_DEFAULT = 10000l;
	public static final long CONNECT_TIMEOUT_MINIMUM = 10000l;
    public static final long SOCKET_CONNECT_TIMEOUT_DEFAULT = 0l; // 0 means block indefinitely
	public static final long SOCKET_CONNECT_TIMEOUT_MINIMUM = 0l;


	//----------------------------------------------------------------------------
	// ∞ general constants
	//----------------------------------------------------------------------------	

	// topic-related
	public static final String			MF_SUBJECT_ROOT = "SonicMQ.mf.";
	public static final String			MF_CONNECTID_PREFIX = "SonicMQ/mf/";
	public static final String			MF_DIRECTORY_SERVICE_STR = "DIRECTORY SERVICE";	
	public static final String			MF_AGENT_MANAGER_STR = "AGENT MANAGER";	
	public static final String			MF_DIRECTORY_SERVICE_ID = "ID=" + MF_DIRECTORY_SERVICE_STR;
	public static final String			MF_AGENT_MANAGER_ID = "ID=" + MF_AGENT_MANAGER_STR;
	
	// Indexes into array see: buildRequestArray
	private static final int			REQUEST_ARRAY_LENGTH = 4;
	public static final int				REQUEST_ID_INDEX = 0;			// "String requestID"
	public static final int				REQUEST_TARGET_INDEX = 1;		// "Object target"
	public static final int				REQUEST_ATTEMPT_COUNT_INDEX = 2;// "short attemptCount"
	public static final int				REQUEST_REPLY_MESSAGE_INDEX = 3;// "BytesMessage replyMsg"
	public static final int				MAX_REQUEST_ATTEMPT_COUNT = 3;
	

	//----------------------------------------------------------------------------
	// ∞ JMS message-related constants
	//----------------------------------------------------------------------------

	protected static final String		JMS_PROPERTY_PREFIX = "JMS_SonicMQ_mf_";

	public static final String			JMS_COMMS_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "comms_type";
		
	// message property: indicates content type of message
	public static final String			JMS_CONTENT_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "content_type";
	/**
	 * Values of the content_type property that onMessage() switches on to dispatch notifications,
	 * requests and replies.
	 */
	public static final short			NOTIFICATION_CONTENT_TYPE = 0;
	public static final short			REQUEST_CONTENT_TYPE = 1;
	public static final short			REPLY_CONTENT_TYPE = 2;
	
	// message property: pub/sub subject for reply (targetted routing)
	public static final String			JMS_REPLY_TO_PROPERTY = JMS_PROPERTY_PREFIX + "reply_subject";

	//targeted forwarding
	public static final String			MY_MGMT_NODE_PROPERTY = JMS_PROPERTY_PREFIX + "my_mgmt_node";

    // message property: boolean value indicating whether the request is oneway
    public static final String			JMS_ONEWAY_REQUEST_PROPERTY = JMS_PROPERTY_PREFIX + "oneway_request";
    
	// message property: integer identifying notification listener
	public static final String			JMS_LISTENER_ID_PROPERTY = JMS_PROPERTY_PREFIX + "listener_ID";
	
	// request-related properties
	public static final String			JMS_REQUEST_TARGET_PROPERTY = JMS_PROPERTY_PREFIX + "target";
	public static final String			JMS_REQUEST_OPERATION_PROPERTY = JMS_PROPERTY_PREFIX + "operation";
	public static final String			JMS_REQUEST_TIMEOUT_PROPERTY = JMS_PROPERTY_PREFIX + "timeout";
	public static final String			JMS_REQUEST_RECEIVED_PROPERTY = JMS_PROPERTY_PREFIX + "received";
	public static final String			JMS_REQUEST_REPLIED_PROPERTY = JMS_PROPERTY_PREFIX + "replied";
	
	private static SimpleDateFormat		SIMPLE_DATE_FORMAT;	// for logging
	public static final String			NEWLINE;
	
	/**
	 * Set only when the property equals "true" exactly (case-sensitive); it then skips the
	 * reflective fault-tolerance setup of the connection factory.
	 */
	private static boolean				DISABLE_FT_CLIENT;
	private static String			    DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";

	
	/**
	 * Parsed in setConnectionFactoryProperties(); a number not equal to one of the provider's
	 * three flow-to-disk constants falls back to on.
	 */
	private static String				FLOW_TO_DISK;
	private static String				FLOW_TO_DISK_PROPERTY = "bradetec.mf.flowToDisk";

	
	private static boolean				REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST;
	private static String				REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY = "bradetec.mf.replaceIPAddressOrHostNameWithLocalHost";

	/**
	 * When true, invoke() starts over with a fresh request after any InvokeTimeoutException
	 * instead of throwing it to the caller.
	 */
	private static boolean				INFINITE_RETRY;
	private static String				INFINITE_RETRY_PROPERTY = "bradetec.mf.infiniteRetry";

		
	static
	{
		// A numeric property that does not parse throws NumberFormatException here, which fails
		// class initialization for every later use of this class.
		SIMPLE_DATE_FORMAT = new SimpleDateFormat();
		SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
        
        // For example a value of 60000 makes each new client default to a 60 second request
        // timeout, unless the override property below replaces it.
        String props = System.getProperty(REQUEST_TIMEOUT_DEFAULT_PROPERTY);
        if (props != null)
        {
            REQUEST_TIMEOUT_DEFAULT = (new Long(props)).longValue();            
        }
        
        
        // Matched case-sensitively, like the infinite-retry flag, whereas the
        // localhost-replacement flag below ignores case.
        String disableFtClient = System.getProperty(DISABLE_FT_CLIENT_PROPERTY, "false");
        DISABLE_FT_CLIENT = ((disableFtClient != null) && disableFtClient.equals("true"));
				        
        FLOW_TO_DISK = System.getProperty(FLOW_TO_DISK_PROPERTY);     
                       
        String replace = System.getProperty(REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY, "false");        
        REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = replace.equalsIgnoreCase("true");    

        String retry = System.getProperty(INFINITE_RETRY_PROPERTY, "false");
        INFINITE_RETRY = ((retry != null) && retry.equals("true"));
        
		// Read after the default property, so when both are set the override value wins.
		REQUEST_TIMEOUT_OVERRIDE = System.getProperty(REQUEST_TIMEOUT_OVERRIDE_PROPERTY);
		if (REQUEST_TIMEOUT_OVERRIDE != null)
			REQUEST_TIMEOUT_DEFAULT = (new Long(REQUEST_TIMEOUT_OVERRIDE)).longValue();		
		String debug = System.getProperty("debug.request.timeout");
		// Parsed with Boolean semantics, so only "true" in any letter case turns it on.
		if (debug != null)
			m_debugRequestTimeout = (new Boolean(debug)).booleanValue();

		NEWLINE = System.getProperty("line.separator");
	}	


	//----------------------------------------------------------------------------
	// ∞ constructors
	//----------------------------------------------------------------------------

	/**
	 * Symbolic constructor used to define the name of the connector client based
	 * on the role of the client, the local host address and a unique ID.  In addition,
	 * the &quot;<i>default role</i>&quot; of the client is defined, which is used to
	 * identify which type of component will be used to satisfy an
	 * <code><b>invoke()</b></code> request when the caller does not explicitly
	 * provide that information.
	 * 
	 * @param defaultRole the underlying role of the connector client, and the default role
	 *        used when servicing <code><b>invoke()</b></code> requests
	 */
	public ConnectorClient(String defaultRole)
	{
		String str = "0_0_0_0";
		try { str = InetAddress.getLocalHost().getHostAddress().replace('.', '_'); }
		catch (Throwable t) { }
		
		// For example role R gives R.10_1_2_3.<uid>; the UID keeps each instance's subject
		// distinct on this host.
		String name = defaultRole + '.' + str + '.' + new UID().toString();	
		m_directedSubscriptionSubject = MF_SUBJECT_ROOT + name;
		m_directedReplyToSubject = m_directedSubscriptionSubject;	
		// Dots become slashes for the durable subscription name and, through initialize(), for the
		// connect ID.
		name = name.replace('.', '/');
		m_subscriptionName = name;		
		// initialize() does not read m_defaultRole, so assigning the role afterwards is harmless.
		initialize(name);
		m_defaultRole = defaultRole;
	}

	/**
	 * Symbolic constructor used to define the name of the connector client based on
	 * container identification info, and to define the default role as <code>MFCLIENT</code>.
	 * 
	 */
	public ConnectorClient(IContainerIdentity containerID)
	{
		m_domainName = containerID.getDomainName();
		m_containerName = containerID.getContainerName();
		
		String dotted = m_domainName + '.' + m_containerName;	
		// The subscription subject has a '*' segment where invoke() places the role in request
		// topics, while the reply-to subject leaves empty segments there instead.
		m_directedSubscriptionSubject = MF_SUBJECT_ROOT + "*." + dotted;
		m_directedReplyToSubject = MF_SUBJECT_ROOT + ".." + dotted;		
		dotted = m_domainName + '/' + m_containerName;
		m_subscriptionName = dotted;
		initialize(dotted);
		m_defaultRole = "MFCLIENT";
	}	
	
	/**
	 * Private initialization method used to eliminate redundant code found in
	 * existing constructors.
	 * @param subscriptionName
	 */
	private void initialize(String subscriptionName)
	{
		// True only when the named system property equals "true", ignoring case.
		m_logConnectionMessages = Boolean.getBoolean("bradetec.mf.logConnectionMessages");
		String enableConnectorClientConnectionTracing = System.getProperty("enableConnectorClientConnectionTracing");
		if (enableConnectorClientConnectionTracing != null && enableConnectorClientConnectionTracing.equalsIgnoreCase("true"))
		{
			// This flag is static, so once any instance sees the property, connection tracing
			// stays on for all instances.
			DEBUG_TRACE_CONNECTION_STATE = true;
		}
		// The same name forms the durable subscription name and this connect ID, so two clients
		// built with equal names share both.
		m_connectID = MF_CONNECTID_PREFIX + subscriptionName;
	}
	
	//----------------------------------------------------------------------------
	// ∞ accessors and mutators
	//----------------------------------------------------------------------------
        
    public long getRequestTimeout()
    {
    	return m_requestTimeout;
    }
    
    public void setRequestTimeout(long timeout)
    {
        // While the override property is set, the call is ignored entirely, including the ping
        // interval update.
        if (REQUEST_TIMEOUT_OVERRIDE == null)
        {
        	// For example 5000 is raised to the 10000 ms minimum, while 45000 is kept.
        	m_requestTimeout = (timeout < REQUEST_TIMEOUT_MINIMUM ? REQUEST_TIMEOUT_MINIMUM : timeout); 
    		setPingInterval();
        }
    }

	private void setPingInterval()
	{
		// Pick a value for the connection factory PingInterval property that is
		// just a little bit less than the request timeout in milliseconds.
		// Since ping interval is in seconds, perform conversion by dividing by 1000.
		// Do some arithmetic (in the right precedence order!) to get a little less than that value.
		// Start out with 9, multiply by request timeout, divide by 10000. Example: Instead of
		// 9000/1000 (9 seconds), we get (9*9000)/10000, which works out to 8 seconds, which is just a tad
		// less than 9000 ms. 
		int pingInterval = (int)(9 * getRequestTimeout() / (10 * 1000));
		// With the 30000 ms default this yields 9*30000/10000 = 27 seconds; any request timeout of
		// 22222 ms or less gives under 20 and is clamped to 20.
		if (pingInterval < 20)
			pingInterval = 20;
        
		// Before connect() there is no factory; connect() calls this again after creating it, so
		// the value is applied then.
		if (m_connectionFactory != null)
			m_connectionFactory.setPingInterval(pingInterval);        
	}

    public long getConnectTimeout()
    {
    	return m_connectTimeout;
    }
    
    public void setConnectTimeout(long timeout)
    {
    	// Raised to a 10000 ms minimum; fault-tolerance settings on an existing factory are
    	// refreshed, and any reflection failure there is swallowed.
    	m_connectTimeout = (timeout < CONNECT_TIMEOUT_MINIMUM ? CONNECT_TIMEOUT_MINIMUM : timeout); 

		try
		{
			if (m_connectionFactory != null)
				setSonicMQFaultTolerance(m_connectionFactory);
		}
		catch (Exception ignored) {}
    }
        
	public void setDeliveryMode(int deliveryMode)
	{
		this.m_deliveryMode = deliveryMode;
	}

	public void setDurable(boolean durable)
	{
		this.m_isDurable = durable;
	}
	
	public long getSocketConnectTimeout()
	{
		return m_socketConnectTimeout;
	}
    public void setSocketConnectTimeout(long m_socketConnectTimeout)
	{
		// Zero or negative means the 0 default, which blocks indefinitely; positive values below
		// 2000 are raised, so 500 becomes 2000.
		if (m_socketConnectTimeout <= 0)
		{
			this.m_socketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;
		}
		else
		{
			this.m_socketConnectTimeout = (m_socketConnectTimeout < 2000 ? 2000 : m_socketConnectTimeout); 
		}
	}    
	
    public void setManagementNode(String node)
    {
        this.m_managementNode = node;
    }	
    
	//----------------------------------------------------------------------------
	// ∞ IConnectorClient implementation
	//----------------------------------------------------------------------------

    public void connect(Map url, long timeout) throws Exception
	{        
    	// A client connects at most once: close() never resets m_durableConnector, so a second
    	// call throws even after closing.
    	if (m_durableConnector != null)
    		throw new IllegalStateException("Cannot attempt to connect same connector more than once");
        
        // The connect ID goes into the caller's own map, and the factory is then configured from a
        // copy of it.
        url.put("ConnectID", m_connectID);
        
        HashMap urlCopy = new HashMap(url);
		m_connectionFactory = new TopicConnectionFactory();                        
		setConnectionFactoryProperties(m_connectionFactory, urlCopy);	

        
        
        try
        {            
			// The connector receives this client and the timeout; isConnected() is checked
			// afterwards to learn whether it connected in time.
			m_durableConnector = new DurableConnector(this, "Management", timeout);
			m_durableConnector.setDeliveryMode(this.m_deliveryMode);
        }
        catch (MFConnectAbortedException mfcae)
    	{    		
    		if (m_durableConnector != null)
    			m_durableConnector.cleanup();
            throw mfcae;
    	}
        catch (MFSecurityException mfse)
        {
        	if (m_durableConnector != null)
        		m_durableConnector.cleanup();
        	// Security failures are reported to both listeners before being rethrown, whereas an
        	// aborted connect is only cleaned up and rethrown.
        	if (m_connectionListener != null)
        	{
        		m_connectionListener.onFailure(mfse);
        	}
			if (m_exceptionListener != null)
			{
				m_exceptionListener.onException(mfse);
			}
			throw mfse;
        }
        
        // Thread.interrupted() clears the flag, so it is set again; connect then returns without
        // subscribing and leaves the connector in place.
        if (Thread.interrupted())
        {
        	Thread.currentThread().interrupt();
        	return;
        }
        
        // With a timeout of 0 or less no connected check is made here, and the subscribe below
        // runs regardless.
        if (timeout > 0 && !m_durableConnector.isConnected())
        {
			m_durableConnector.cleanup();
        	throw new ConnectTimeoutException("Timeout occured while attempting to connect");
        }

        try
        {
	    	// A durable subscription identity is composed of 2 things: the name and client ID. 
	    	// The clientID is typically assigned to the connection by the administrator.
	    	// Its sole purpose is to uniquely identify a subscriber within the system. 
	    	// not to route delivery. 
	        if (DEBUG_TRACE_CONNECTION_STATE)
	        	System.out.println("ConnectorClient.connect: subscription subject = " + m_directedSubscriptionSubject + ", subscription name = " + m_subscriptionName);

	        // If durability is enabled, then set subscription name to fixed name. Otherwise set it to null 
	        // (which means a non-durable subscription)
	        String subscriptionName = m_isDurable ? m_subscriptionName : null;
			// This client is passed as the listener, so all traffic on the directed subject
			// reaches onMessage().
			m_subscription = m_durableConnector.subscribe(m_directedSubscriptionSubject, subscriptionName, this, null);
	        
			if (DEBUG_TRACE_CONNECTION_STATE)
				System.out.println("ConnectorClient.connect: connection successfully established, m_subscription = " + m_subscription);

	     } 
         catch (JMSException e)
         {
            m_durableConnector.cleanup();
            Exception le = e.getLinkedException();

            // Provider security exceptions linked to the JMSException become MFSecurityException;
            // any other JMSException is rethrown unchanged after cleanup.
            if ((le != null) &&
                (le instanceof ESecurityPolicyViolation || 
                 le instanceof ESecurityGeneralException  ||  
                 le instanceof EPasswordExpired ||
                 le instanceof EUnauthorizedClient))
            {
                MFSecurityException mfse = new MFSecurityException("Authentication failure");
                mfse.setLinkedException(le);
                throw mfse;
            }
            else
            {
                JMSException jme = e;
                throw jme;
            }
         }
	}
    
	public boolean isConnected()
	{
		if (m_durableConnector == null)
			return false;
		else
		{
			// Any NullPointerException from the connector is reported as not connected instead of
			// propagating to the caller.
			try
			{
				return m_durableConnector.isConnected();
			}
			catch (NullPointerException npe) 
			{
				return false;
			}
		}
	}

    public IExceptionListener getExceptionListener()
    {
        return m_exceptionListener;
    }

    public void setExceptionListener(IExceptionListener listener)
    {
        m_exceptionListener = listener;
    }

    public IConnectionListener getConnectionListener()
    {
    	return m_connectionListener;
    }

	public void setConnectionListener(IConnectionListener listener)
	{
		m_connectionListener = listener;
	}

	public IOrphanedReplyListener getOrphanedReplyListener()
	{
		return m_orphanedReplyListener;
	}

	public void setOrphanedReplyListener(IOrphanedReplyListener listener)
	{
		m_orphanedReplyListener = listener;
	}

    public synchronized void registerRetryCallback(IRetryCallback callback)
    {
        // Only one callback may be registered; it must be deregistered before another can be set.
        if (m_retryCallback != null)
            throw new IllegalArgumentException("Retry callback already registered; only a single callback " +
                                               "may be registered");

        m_retryCallback = callback;
        // A fresh manager starts with no waiters and action -1, meaning no decision has been made
        // yet.
        m_retryCallbackManager = new RetryCallbackManager();
         
        if (DEBUG_TRACE_RETRY_CALLBACK)
            System.out.println("ConnectorClient.registerRetryCallback: m_retryCallback = " + 
                                m_retryCallback);
    }
    
    public synchronized void deregisterRetryCallback()
    {
        // Requests already inside testRetryCallback keep their local references to the previous
        // manager and lock, so dropping these fields does not disturb them.
        m_retryCallback = null;
        m_retryCallbackManager = null;
         
        if (DEBUG_TRACE_RETRY_CALLBACK)
            System.out.println("ConnectorClient.deregisterRetryCallback: m_retryCallback = " + m_retryCallback);
    }

	public void closePending()
	{
		// Only asks the connector to clean up pending work; listeners, active requests and the
		// retry callback are left untouched.
		if (m_durableConnector != null)
			m_durableConnector.cleanupPending();
	}
    /**
     * Closes this connector client.  This method should be called any time the underlying
	 * connector client will no longer be used.
	 */
	public void close()
	{        
		// Order matters: the connector is shut first, then waiters are woken, then retry-callback
		// waiters are cancelled.
		if (m_durableConnector != null)
			m_durableConnector.cleanup();

		m_notificationListeners.clear();
	
		synchronized(m_activeRequests)
		{
            // Waking each request monitor lets a waiting invoke() see no reply and treat it as a
            // failed attempt; clearing the map makes any later reply orphaned.
            Iterator i = m_activeRequests.values().iterator();
            while (i.hasNext())
            {
                Object active = (Object)i.next();
                synchronized(active)
                {
                    active.notifyAll();
                }
            }
            
            m_activeRequests.clear();       // let GC deal with the Objects
        }

        synchronized(this)
        {
            // Locks this object like register and deregister do, so the callback cannot change
            // during this block.
            if (m_retryCallback != null)
            {
                synchronized(m_requestLock)
                {
                    // Waiters block in testRetryCallback while the action is -1; setting 0 and
                    // notifying makes each of them report its request cycle as complete.
                    if (m_retryCallbackManager.waiters > 0)
                    {                    
                        // force termination of any requests waiting for callback (0 = cancel)
                        m_retryCallbackManager.callbackAction = 0;            
                        m_requestLock.notifyAll();
                    }
                }

                deregisterRetryCallback();
            }
        }
	}  
	
	public IConsumer addDirectedNotificationListener(INotificationListener listener)
	{
		// The returned delegate's close() removes this registration again; routing relies on
		// senders using the listener's hashCode as the listener ID.
		NotificationListenerDelegate nld = new NotificationListenerDelegate(listener);
		m_notificationListeners.put(listener.hashCode(), nld);
		return nld;	
	}
	
	public Object invoke(String commsType, String cName, String target, String requestName, Object[] args, String[] argTypes) 
		throws InvokeTimeoutException, Exception
	{
		// Uses the default role and the client-wide request timeout.
		return invoke(commsType, cName, target, requestName, args, argTypes, m_defaultRole, m_requestTimeout);
	}

	public Object invoke(String commsType, String cName, String target, String requestName, Object[] args, 
						 String[] mbrArgTypeClassNames, long timeout) 
		throws InvokeTimeoutException, Exception
	{
    	return (invoke(commsType, cName, target, requestName, args, mbrArgTypeClassNames, m_defaultRole, timeout));
	}

	public Object invoke(String commsType, String cName, String target, String requestName, Object[] args, String[] argTypes, String role)
		throws InvokeTimeoutException, Exception
	{
		return (invoke(commsType, cName, target, requestName, args, argTypes, role, m_requestTimeout));
	}

	// 1) build a request message with a unique requestID (correlation ID) and the marshalled arguments
	// 2) build requestArr object via buildRequestArray(target, requestID)
	// 3) requestArr maintains status of current request cycle as well as reply
	// 4) update m_activeRequests map with {requestID, requestArr} details
	// 5) publish request and wait on requestArr for the reply
	// 6) onMessage() finds correct requestArr object via reply's requestID and notifies it
	// 7) unblocked thread looks in requestArr for reply: success or failure?
	public Object invoke(String commsType, String cName, String target, String requestName, Object[] args,
						 String[] argTypes, String role, long timeout) 
		throws InvokeTimeoutException, Exception
	{
		// Only the INFINITE_RETRY handler below continues this loop; every other path returns or
		// throws. Each pass builds a new request with a new correlation ID.
		while (true)
		{
			boolean cycleComplete = false;
			long overallTimeout;

	        long dbgInvkStart = 0, dbgInvkBld = 0, dbgInvkSnd = 0, dbgInvkRcv = 0;
	        if (DEBUG_TRACE_INVOCATION) dbgInvkStart = System.currentTimeMillis();
	        if (DEBUG_TRACE_INVOCATION) dbgInvkRcv = dbgInvkSnd = dbgInvkBld = System.currentTimeMillis();

			BytesMessage request = null;
			BytesMessage reply = null;
			String requestID = null;
			Object response = null;
	        Object requestArr[] = null;
			
			// if per call timeout not set, fall to default
			if ((timeout <= 0) || (REQUEST_TIMEOUT_OVERRIDE != null))
			    timeout = m_requestTimeout;
			
			// Log the request timeout in use once, to help identify when and from
			// what source invoke() is being called.
			if (m_debugRequestTimeout && ! m_requestTimeoutPrinted)
			{
				boolean tmpOldState = m_logConnectionMessages;
				m_logConnectionMessages = true;
				logMessage("ConnectorClient.invoke target == " + target + " using request timeout " + timeout, 3);
				m_requestTimeoutPrinted = true;
				m_logConnectionMessages = tmpOldState;
			}
			
			// A timeout of 0 or less, or any timeout while the override property is set, was
			// replaced by m_requestTimeout above. This deadline is fixed once; while disconnected
			// it adds m_connectTimeout, so 30000 + 10000 = 40000 ms.
			overallTimeout = determineOverallTimeoutValue(timeout);

			try
			{
		        // will throw Exception if element cannot be marshalled
				try { request = buildRequestMessage(commsType, target, requestName, args, argTypes);        }
		        catch (Exception e)
		        {
		        	if ((m_traceMask & 0x20) > 0)
		        		logMessage("Failed to marshal request, trace follows...", e, 7);
		        	throw e;
		        }
		        catch (Error e)
		        {
		        	if ((m_traceMask & 0x20) > 0)
		        		logMessage("Failed to marshal request, trace follows...", e, 7);
		        	throw e;
		        }

				requestID = request.getJMSCorrelationID();
				
				if (DEBUG_TRACE_INVOCATION)
					System.out.println("ConnectorClient.invoke: requestID = " + requestID);
				
				// create requestArr and initialize status members, add entry to m_activeRequests
				requestArr = buildRequestArray(target, requestID);
				synchronized(m_activeRequests)
				{
					m_activeRequests.put(requestID, requestArr);
				}
				if (DEBUG_TRACE_INVOCATION)
					System.out.println("ConnectorClient.invoke: added active request entry for requestID: " + requestID);
				
				// retry until timeout, or as long as the retry callback allows
				long localTimeout = 0;
				long startTime = System.currentTimeMillis();

				CanonicalName cn = new CanonicalName(cName);
	            
				// For example a container name c1@nodeA gives the prefix nodeA:: followed by the
				// subject root, role, domain and container joined by dots.
				String topic = getNodePrefix(cn) + MF_SUBJECT_ROOT + role + '.' + cn.getDomainName() + '.' + cn.getContainerName();
				
				do
				{
					synchronized(requestArr)
					{
						// Cleared before each attempt; the correlation ID is the same for all
						// attempts, so a reply to any attempt ends the wait.
						requestArr[REQUEST_REPLY_MESSAGE_INDEX] = null;
					}					
	
					if (DEBUG_TRACE_RETRY_CALLBACK)
						System.out.println("ConnectorClient.invoke: m_retryCallback = " + m_retryCallback);
						
					// The overall deadline applies only without a retry callback; with one
					// registered, only a cancel decision from the callback ends the retries.
					if ((m_retryCallback == null) && (System.currentTimeMillis() > (startTime + overallTimeout)))
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Timeout of synchronous invoke occurred while trying to establish " + 
										"management connection, target - " + requestName + "()", 
										7);
	
						cleanupRequestArray(requestArr);
						throw 
							new InvokeTimeoutException("Request timed out while trying to establish " + 
														"management connection, target - " + requestName + "()");
					}
							
					try
					{
						// Apply local timeout value to request
						localTimeout = determineOverallTimeoutValue(timeout);
						if (DEBUG_TRACE_INVOCATION)
							System.out.println("ConnectorClient.invoke: operationName = " + requestName + ", role = " + role);
						request.setLongProperty(JMS_REQUEST_TIMEOUT_PROPERTY, localTimeout);
						
						if (DEBUG_TRACE_INVOCATION)
							System.out.println("topic=" + topic + ", target=" + target + ", operationName=" + requestName + 
											   ", replyTo=" + getReplyTo());
	
						if (DEBUG_TRACE_INVOCATION)
							dbgInvkBld = System.currentTimeMillis();

                        
                        // The connector receives both the per-attempt and the caller's timeout
                        // along with the request array.
                        m_durableConnector.publish(topic, request, localTimeout, timeout, requestArr);
                        
                        if (DEBUG_TRACE_INVOCATION)
		                    dbgInvkSnd = System.currentTimeMillis();
						
						if (DEBUG_TRACE_INVOCATION)
							System.out.println("ConnectorClient.invoke: published request to topicName: " + topic);
					}
					catch (InvokeTimeoutException ite)
					{
						// retry, if connection broken, wait until ready
						cycleComplete = handleRequestAttemptFailure(target, requestName, ite, cn);
                        if (DEBUG_TRACE_INVOCATION)
                            System.out.println("ConnectorClient.invoke: request cycle complete = " + cycleComplete);
						// A publish timeout counts as a failed attempt; without a retry callback
						// it ends the cycle, and the exception is rebuilt with target and
						// operation while keeping the comms subtype.
						if (cycleComplete)
						{
							if (ite instanceof InvokeTimeoutCommsException)
								throw new InvokeTimeoutCommsException(target + " - " + requestName + "()");
							else
								throw new InvokeTimeoutException(target + " - " + requestName + "()");								
						}
						
						// In a do-while, continue jumps to the !cycleComplete test, which holds
						// here, so another attempt starts.
						continue;
					}
					catch (JMSException jmse)
					{
						// The same security mapping as in connect() applies, reported as an
						// authorization failure.
						Exception jle = jmse.getLinkedException();
						
	                    if (DEBUG_TRACE_INVOCATION)
	                    	jle.printStackTrace();
						
						if ((jle != null) &&
							(jle instanceof ESecurityPolicyViolation || 
							 jle instanceof ESecurityGeneralException  ||  
							 jle instanceof EPasswordExpired ||
							 jle instanceof EUnauthorizedClient))
						{
							MFSecurityException mfse = new MFSecurityException("Authorization failure");
							mfse.setLinkedException(jle);
							throw mfse;
						}
						else
							throw jmse;
					}
					catch (Exception e)
					{
						if (DEBUG_TRACE_INVOCATION)
	                    	e.printStackTrace();
						throw e;
					}
					catch (Error e)
					{
						if (DEBUG_TRACE_INVOCATION)
	                    	e.printStackTrace();
						throw e;
					}
					
					reply = null;
					try
					{
		                if (DEBUG_TRACE_INVOCATION)
			                System.out.println("ConnectorClient.invoke: preparing to wait for reply to requestID: " + requestID);
						// The reply may already be stored if onMessage() ran between publish and
						// here; checking under the array's monitor keeps that notify from being
						// missed.
						synchronized(requestArr)
						{
							// don't bother waiting if reply has already arrived
							if (requestArr[REQUEST_REPLY_MESSAGE_INDEX] == null)
								requestArr.wait(localTimeout);
		
							reply = (BytesMessage)requestArr[REQUEST_REPLY_MESSAGE_INDEX];
						}
		
						if (DEBUG_TRACE_INVOCATION)
							dbgInvkRcv = System.currentTimeMillis();
		
						// timeout if no reply from server
						if (reply == null)
						{
				            if (DEBUG_TRACE_INVOCATION)
					            System.out.println("ConnectorClient.invoke: timeout for requestID: " + requestID);

                            // A null reply means the wait ended by timeout or by a wake from
                            // close(). The connector is read into a local before checking it.
                            DurableConnector d = m_durableConnector;
                            String info = target + " - " + requestName + "()";
                            InvokeTimeoutException e_;
                            // The type tells the callback and the caller whether the link was up:
                            // InvokeTimeoutCommsException is used when the connector is missing or
                            // not connected.
                            if( d != null && d.isConnected() )
                                e_ = new InvokeTimeoutException( info );
                            else
                                e_ = new InvokeTimeoutCommsException( info );

							cycleComplete = handleRequestAttemptFailure(target, requestName, e_, cn );
			
							if (cycleComplete)
							{
								if ((m_traceMask & 0x20) > 0)
								{
									StringBuffer logMsg = new StringBuffer("Timeout of synchronous invoke occurred");
									if ((m_traceMask & 1) > 0)
									{
										logMsg.append(", details...");
										logMsg.append("\n\ttarget = ").append(target);
										logMsg.append("\n\trequest = ").append(requestName);
									}
									logMessage(logMsg.toString(), 7);
								}
	
                                throw e_;
							}
			
							continue;
						}
					}
					catch (InterruptedException ie) 
					{
	                    if (DEBUG_TRACE_INVOCATION)
		                    System.out.println("ConnectorClient.invoke: InterruptedException thrown while waiting for reply...");
	                    // The interrupt flag is restored before rethrowing, and the finally below
	                    // still removes the active request.
	                    Thread.currentThread().interrupt();
	                    throw ie;
					}
					
					try
					{
						// unmarshal response (could be an Exception)
						response = unpackResponse(reply);
					}
					catch (Exception e)
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Failed to unmarshal reply, trace follows...", e, 7);
						throw e;
					}
					catch (Error e)
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Failed to unmarshal reply, trace follows...", e, 7);
						throw e;
					}
			
					// A remote not-active reply is handled like a timeout, so a retry callback can
					// choose to try again, possibly after the client fails over.
					if (response instanceof MFServiceNotActiveException)
					{
	                    if (DEBUG_TRACE_INVOCATION)
		                    System.out.println("ConnectorClient.invoke: received MFServiceNotActiveException while " + 
	                                "publishing service request, set up for next FT attempt, requestID: " + requestID);

						cycleComplete = handleRequestAttemptFailure(target, requestName, (MFServiceNotActiveException)response, cn );
					
						if (cycleComplete)
							throw new MFServiceNotActiveException("Requested service not in active state, target: " + target);					

						continue;
					}
					else if (response instanceof Error)
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Error thrown during attempted operation, trace follows...", (Error)response, 7);
						throw (Error)response;
					}
					else if (response instanceof Exception)
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Exception thrown during attempted operation, trace follows...", (Exception)response, 7);
						throw (Exception)response;
					}
					// successful reply received...
					if (DEBUG_TRACE_INVOCATION)
						System.out.println("ConnectorClient.invoke: successfully received proper response to request, requestID: " + requestID);
					// Marks success so the do-while ends; the finally then drops the active
					// request before the response is returned.
					cycleComplete = true;
					break;
				}
				while (!cycleComplete);
			}
	        catch (InvokeTimeoutException e)
	        {
	            // Catches timeouts from both the deadline check and exhausted attempts; with
	            // infinite retry the finally runs first, then the outer loop starts over.
	            if (INFINITE_RETRY)
	            {
	                logMessage("Request failure, retrying...", 2);
	                continue;
	            }
	            throw e;
	        }
			finally
			{
				synchronized(m_activeRequests)
				{
					// Removes by requestID, which is still null if building the message failed;
					// nulling the array's slots releases the reply message.
					cleanupRequestArray((Object[])m_activeRequests.remove(requestID));
				}
			}

			if (DEBUG_TRACE_INVOCATION)
	        {
	            long dbgInvkEnd = System.currentTimeMillis();
	            System.out.println(
	            	"Invoke request for operation " + requestName + ".\n" +
	            	"\ttook " + (dbgInvkEnd - dbgInvkStart) + " ms.\n" +
	            	"\tbuilding the request took " + (dbgInvkBld - dbgInvkStart) + " ms.\n" +
	            	"\tsending the request took " + (dbgInvkSnd - dbgInvkBld) + " ms.\n" +
	            	"\treceiving the reply took " + (dbgInvkRcv - dbgInvkSnd) + " ms.\n" +
	            	"\tunpacking the reply took " + (dbgInvkEnd - dbgInvkRcv) + " ms.");
	        }
			return (response);
		}
    }

	public void invokeOneway(String commsType, String cName, String target, String requestName, Object[] args, 
								String[] argTypes, Long timeout) 
		throws InvokeTimeoutException, Exception
    {
        // The boxed timeout is unboxed here, so passing null throws NullPointerException.
        invokeOneway(commsType, cName, target, requestName, args, argTypes, timeout.longValue());
    }

    public void invokeOneway(String commsType, String cName, String target, String requestName, Object[] args, 
								String[] argTypes, long timeout) 
		throws InvokeTimeoutException, Exception
      {
        // The same value is used as the reply-delivery wait timeout.
        invokeOneway(commsType, cName, target, requestName, args, argTypes, timeout, timeout);
      }

    public void invokeOneway(String commsType, String cName, String target, String requestName, Object[] args,
    							String[] argTypes, long timeout, long replyDeliveryWaitTimeout) throws InvokeTimeoutException, Exception
    {
        // Unlike invoke(), only a timeout of exactly 0 falls back to m_requestTimeout below;
        // negative values are published as given, and the request is sent once, with no retries
        // and no wait for a reply.
        BytesMessage request = null;
        Object requestArr[] = null;
            
        CanonicalName cn = new CanonicalName(cName);
        String topicName = getNodePrefix (cn) + MF_SUBJECT_ROOT + m_defaultRole + '.' + cn.getDomainName() + '.' + cn.getContainerName();
        // This array is never placed in m_activeRequests, so any reply to a oneway request would
        // be treated as orphaned; its ID slot holds "2", the text of REPLY_CONTENT_TYPE.
        requestArr = buildRequestArray(target, REPLY_CONTENT_TYPE+"");
        
		// if per call timeout not set, fall to default
		if ((timeout == 0) || (REQUEST_TIMEOUT_OVERRIDE != null))
		    timeout = m_requestTimeout;
		
		// Log the request timeout in use once, to help identify when and from
		// what source invoke() is being called.
		if (m_debugRequestTimeout && ! m_requestTimeoutPrinted)
		{
			boolean tmpOldState = m_logConnectionMessages;
			m_logConnectionMessages = true;
			logMessage("ConnectorClient.invoke target == " + target + " using request timeout " + timeout, 3);
			m_requestTimeoutPrinted = true;
			m_logConnectionMessages = tmpOldState;
		}

        try
        {
		    request = buildRequestMessage(commsType, target, requestName, args, argTypes);  
            request.setBooleanProperty(ConnectorClient.JMS_ONEWAY_REQUEST_PROPERTY, true);
        }
        catch (Throwable e)
        {
        	if ((m_traceMask & 0x20) > 0)
        		logMessage("Failed to marshal (oneway) request, trace follows...", e, 7);
            // Any marshalling failure, Errors included, becomes a plain Exception whose message
            // omits the cause; the cause appears only in the trace log.
            throw new Exception("Failed to marshal (oneway) request.");
        }

	    try
		{
            // The comms subtype is caught first because it extends InvokeTimeoutException; both
            // are rebuilt naming the canonical name and operation.
            m_durableConnector.publish(topicName, request, timeout, replyDeliveryWaitTimeout, requestArr);
        }
        catch (InvokeTimeoutCommsException ite)
            { throw new InvokeTimeoutCommsException(cn + " : " + requestName + "()"); }
        catch (InvokeTimeoutException ite)
            { throw new InvokeTimeoutException(cn + " : " + requestName + "()"); }
        catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to publish (oneway) request, trace follows...", e,
								7);
            throw new Exception("Failed to publish (oneway) request: " + e);
		}
    }

    public void dumpRequestArray(Object[] requestArr)
    {
        System.out.println("ConnectorClient.dumpRequestArray: ");
        System.out.println("ConnectorClient.dumpRequestArray: requestID = " + requestArr[REQUEST_ID_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: reply message = " + requestArr[REQUEST_REPLY_MESSAGE_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: target = " + requestArr[REQUEST_TARGET_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: request attempt count = " + requestArr[REQUEST_ATTEMPT_COUNT_INDEX]);
    }
	
	private void cleanupRequestArray(Object[] requestArr)
	{
		// A null array is ignored, which happens when the request entry was already removed or
		// never added.
		if (requestArr != null)
		{
			for (int i = 0; i < requestArr.length; i++)
				requestArr[i] = null;	
		}
	}
	
	public int getTraceMask()
	{
		return m_traceMask;
	}
	
	public void setTraceMask(int mask)
	{
		m_traceMask = mask;
		if (m_traceMask < 0)
			m_traceMask = 0;
	}


	public String getLocalRoutingNodeName()
	{
		String str = null;
		
		// The connector's answer is preferred; the container name is consulted only when it gives
		// none.
		if (m_durableConnector != null)
			str = m_durableConnector.getLocalRoutingNodeName();
		
		if (str == null)
		{
			if (m_containerName == null)
				return null;

			// For example "ctr@node1" gives "node1"; a name beginning with '@', or ending right
			// after it, yields null.
			int index = m_containerName.indexOf('@');
			if (index > 0)
			{
				index += 1;
				if (index < m_containerName.length())
					str = m_containerName.substring(index);
			}
		}
		
		return str;
	}
	
	public String getReplyTo()
	{
		StringBuffer replyTo = new StringBuffer();
		String str = getLocalRoutingNodeName();
		if (str != null)
		{
			// For example node1:: followed by the reply subject; without a routing node the bare
			// subject is sent.
			replyTo.append(str).append("::");
		}
		replyTo.append(m_directedReplyToSubject);
		return replyTo.toString();
	}
	
	public static String getPseudoContainerID(String physicalID, String alias)
	{
		StringBuffer buf = new StringBuffer();
		// For example alias "a" and id "d.c" give "[a]d.c"; a null alias returns the id unchanged.
		if (alias != null)
			buf.append('[').append(alias).append(']');
		buf.append(physicalID);
		return buf.toString();
	}
	
	// converts String[] args to bytes, stores bytes as single message part
	protected BytesMessage buildRequestMessage(String commsType, String target, String requestName, Object[] args, String[] argTypes) 
		throws Exception
	{
		BytesMessage message = null;
	    String requestID;

	    // A new UID per message doubles as the correlation ID that handleReplyMessage() matches
	    // against m_activeRequests.
	    requestID = (new UID()).toString();
		// Built directly on the provider's BytesMessage class rather than through a session.
		message = new progress.message.jimpl.BytesMessage();
		message.setJMSCorrelationID(requestID);
		
        if (m_managementNode != null)
            message.setStringProperty(MY_MGMT_NODE_PROPERTY, m_managementNode);

		message.setStringProperty(JMS_REPLY_TO_PROPERTY, getReplyTo());
		message.setStringProperty(JMS_COMMS_TYPE_PROPERTY, commsType);
		message.setShortProperty(JMS_CONTENT_TYPE_PROPERTY, REQUEST_CONTENT_TYPE);
		message.setStringProperty(JMS_REQUEST_TARGET_PROPERTY, target);
		message.setStringProperty(JMS_REQUEST_OPERATION_PROPERTY, requestName);
		
		if (DEBUG_TRACE_INVOCATION)
			System.out.println("ConnectorClient.buildInvokeRequest: replyTo = " + message.getStringProperty(JMS_REPLY_TO_PROPERTY) + 
			   ", MY_MGMT_NODE = " + message.getStringProperty(MY_MGMT_NODE_PROPERTY) + 
			   ", target = " + message.getStringProperty(JMS_REQUEST_TARGET_PROPERTY) + 
			   ", operation = " + message.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY) +
			   " for requestID = " + requestID);						   						   						   			 						   			
			
		// The argument type names are serialized ahead of the arguments, so the
		// receiving side knows the real signature of the requested operation.
		if (argTypes.length == 0)
		{
			// no objects to marshal to bytes, just write true (empty) into message
			message.writeBoolean(true);
		}
		else
		{
			// argTypes must be non-null, since its length is read; when it is empty, args are not
			// written and the receiver sees only the leading true flag. Otherwise the body is
			// false, an int byte count, then one serialized stream holding argTypes followed by
			// args.
			message.writeBoolean(false);
			ByteArrayOutputStream bs = new ByteArrayOutputStream(5 * 1024);
			synchronized(bs)
			{
				ObjectOutputStream oos = new ObjectOutputStream(bs);
				oos.writeObject(argTypes);
				oos.writeObject(args);
				oos.flush();
				
				// The count is taken after flush so it covers every serialized byte buffered so
				// far.
				message.writeInt(bs.size());
				message.writeBytes(bs.toByteArray());
				oos.close();
			}
		}
		
		return (message);
	}
	
    protected String getNodePrefix(CanonicalName cn)
        {
		// A node after '@' in the container name, as in "c1@nodeA", wins over m_managementNode.
		String msgPrfx = cn.getContainerName();
        int i = msgPrfx.indexOf('@');
		if (i > 0)
            {
			i++;
			if (i < msgPrfx.length())
                return msgPrfx.substring(i) + "::";
            }

        // The management node is used only when the container name supplies no node.
        if (m_managementNode != null)
            return m_managementNode + "::";
        else
            return "";
        }

	public void logMessage(String msg, int msgLevel)
	{
		// Nothing is printed unless connection logging was enabled by system property or
		// temporarily by invoke's one-time timeout log.
		if (m_logConnectionMessages)
		{
			StringBuffer logMsg = new StringBuffer();
			logMsg.append('[').append(SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))).append("]");
			// msgLevel indexes Level.LEVEL_TEXT, so it must lie within that array; the callers
			// here pass 2, 3 and 7.
			logMsg.append(" (").append(Level.LEVEL_TEXT[msgLevel]).append(") ");
			logMsg.append(msg);

			System.err.println(logMsg.toString());
			System.err.flush();
		}
	}

	public void logMessage(String msg, Throwable t, int msgLevel)
	{
		// Builds the full text with stack trace even when logging is off; the inner logMessage()
		// decides whether anything is printed.
		StringBuffer entireMsg = new StringBuffer(msg);
		entireMsg.append(NEWLINE);
		ByteArrayOutputStream bs = new ByteArrayOutputStream(128);
		synchronized(bs)
		{
			PrintWriter pw = new PrintWriter(bs, true);
			printStackTrace(t, pw);
			byte[] buf = bs.toByteArray();
			try { bs.close(); } catch (IOException ignored) {}
			// new String(buf) decodes with the platform default charset, the same one the
			// PrintWriter used to encode.
			entireMsg.append(new String(buf));
		}
		logMessage(entireMsg.toString(), msgLevel);
	}

	public synchronized TopicConnectionFactory getConnectionFactory()
	{
		return m_connectionFactory;
	}
	
	public synchronized boolean isInContainer()
	{
		return m_inContainer;
	}
	
	private void setSonicMQFaultTolerance(TopicConnectionFactory connectionFactory)
		throws RuntimeException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
	{
		// The setters are called reflectively, so a factory class lacking any of them throws
		// NoSuchMethodException out to the caller.
		if (! DISABLE_FT_CLIENT)
		{
			Boolean value = Boolean.TRUE;

			TopicConnectionFactory.class.getMethod("setFaultTolerant", value.getClass()).invoke(connectionFactory, value);
			
			// For example a 10000 ms connect timeout sets both the reconnect and the initial
			// connect timeout to 10 seconds.
			Integer timeoutSeconds = new Integer((int)m_connectTimeout / 1000);
			TopicConnectionFactory.class.getMethod("setFaultTolerantReconnectTimeout", timeoutSeconds.getClass()).invoke(connectionFactory, timeoutSeconds);
			TopicConnectionFactory.class.getMethod("setInitialConnectTimeout", timeoutSeconds.getClass()).invoke(connectionFactory, timeoutSeconds);
		}
	}	
	
	private void setConnectionFactoryProperties(TopicConnectionFactory connectionFactory, Map url)
		throws NoSuchMethodException, NoSuchFieldException, InvocationTargetException, IllegalAccessException
    {       
    	// A negative value is ignored; a non-numeric one throws NumberFormatException out of
    	// connect().
    	String monitorInt = System.getProperty("monitorInterval");
    	if (monitorInt != null)
    	{
    		int monitor = Integer.parseInt(monitorInt);
    		if (monitor >= 0)
    			connectionFactory.setMonitorInterval(monitor);
    	}
                   
        Boolean value = Boolean.TRUE;
        // Set before the URL map is applied, so a LoadBalancing entry in the map can override it.
        connectionFactory.setLoadBalancing(value);
        
		// iterate, set property names, values
		for (Iterator i = url.entrySet().iterator(); i.hasNext(); )
		{
			// Each entry becomes a reflective call set<Key>(value) typed by the value's runtime
			// class, so ConnectionURLs with a String calls setConnectionURLs(String).
			Map.Entry entry = (Map.Entry) i.next();
			
			try
			{
				String key = (String)entry.getKey();
				Object val = entry.getValue();
				if (key.equals("ConnectionURLs"))
					val = fixupURLs((String) val);
				// Keys beginning with LoadBalancing or EnableCompression map to the factory's
				// Boolean-suffixed setters, so their values must be Boolean objects.
				if (key.startsWith("LoadBalancing"))
					key = "LoadBalancingBoolean";
                if (key.startsWith("EnableCompression"))
                    key = "EnableCompressionBoolean";
				connectionFactory.getClass().getMethod("set" + key, val.getClass()).invoke(connectionFactory, val);
			}
			catch (NoSuchMethodException nsme)
			{
				// Rethrown naming the key and the value's class, so a misspelled key or a wrong
				// value type shows clearly.
				throw new NoSuchMethodException
				("The TopicConnectionFactory class does not have a '" +
				(String)entry.getKey() + "' " + ((Object)entry.getValue()).getClass().getName() + " property."
				);
			}
		}
		
		// override some field settings for TopicConnectionFactory
		connectionFactory.setSequential(true);
		// Applied after the map loop, so these settings and the timeouts below win over any
		// same-named entries in the URL map.
		connectionFactory.setPersistentDelivery(true);

		connectionFactory.setInitialConnectTimeout((int)m_connectTimeout / 1000);
		// Unlike the initial connect timeout above, this value is passed without dividing by 1000.
		connectionFactory.setSocketConnectTimeout((int)m_socketConnectTimeout);	
		// m_connectionFactory was assigned before this method ran, so the ping interval reaches
		// the factory now.
		setPingInterval();

		setSonicMQFaultTolerance(connectionFactory);
				
		// get FlowToDisk property
		Field fld1 = Constants.class.getField("FLOW_TO_DISK_ON");
		// The provider's flow-to-disk constants are read by name; if any is absent,
		// NoSuchFieldException ends connect().
		int flow_to_disk_on = fld1.getInt(null);
		fld1 = Constants.class.getField("FLOW_TO_DISK_OFF");
		int flow_to_disk_off = fld1.getInt(null);
		fld1 = Constants.class.getField("FLOW_TO_DISK_USE_BROKER_SETTING");
		int flow_to_disk_use_broker_setting = fld1.getInt(null);
		int flow_to_disk = flow_to_disk_on;
		if (FLOW_TO_DISK != null)
		{
			// A number matching none of the three constants falls back to on; a non-numeric value
			// throws NumberFormatException.
			flow_to_disk = Integer.parseInt(FLOW_TO_DISK);
			if  (flow_to_disk != flow_to_disk_on && 
				flow_to_disk != flow_to_disk_off &&
				flow_to_disk != flow_to_disk_use_broker_setting    )
			{
				flow_to_disk = flow_to_disk_on;
			}
		}
		connectionFactory.setFlowToDisk(flow_to_disk);
		
	}
	
	/**
	 * Needs m_durableConnector, so it is only usable after connect(); invoke() calls it once per
	 * call and once per attempt.
	 */
	public long determineOverallTimeoutValue(long timeout)
	{
		if (! m_durableConnector.isConnected())
			return (timeout + m_connectTimeout);
		
		return timeout; // leave m_timeout untouched -- do not alter value
    }
    
    public Object[] buildRequestArray(String target, String requestID)

    {

        if (DEBUG_TRACE_REQUEST)

            System.out.println("ConnectorClient.buildRequestArr: target = " + target + ", requestID: " +

                                requestID);

        

        // index 0 - requestID, index 1 - target, index 2 - # attempts,

        // index 3 - reply message

        Object requestArr[] = new Object[REQUEST_ARRAY_LENGTH];

        requestArr[REQUEST_ID_INDEX] = requestID;

        requestArr[REQUEST_REPLY_MESSAGE_INDEX] = null;

        requestArr[REQUEST_TARGET_INDEX] = target;

        // The attempt-count slot starts as Short 1, the value of REQUEST_CONTENT_TYPE; the array
        // is returned without being registered, which the caller does.
        requestArr[REQUEST_ATTEMPT_COUNT_INDEX] = new Short(REQUEST_CONTENT_TYPE);

        

        return (requestArr);

    }

        

    /**
     * Returns true when the current request cycle must end: always without a callback, otherwise
     * as the shared callback decision says.
     */
    private boolean handleRequestAttemptFailure(String target,

                                                String reqName,

                                                MFRuntimeException mfe,

                                                CanonicalName cn )

        throws InvokeTimeoutException, RuntimeException

        {

        boolean requestCycleComplete = false;

        

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.handleRequestAttemptFailure: m_retryCallback = " + 

                                m_retryCallback);

        

        if (m_retryCallback == null)

        {

            requestCycleComplete = true;

        }

        else

        {

            requestCycleComplete = testRetryCallback( cn, reqName, mfe );

        }

        

        return (requestCycleComplete);

    }

    

    /**
     * Returns true when the shared decision is cancel (0) and false for any other decided or unset
     * action.
     */
    private boolean testRetryCallback(CanonicalName cn,

                                        String reqName,

                                        Exception mfsee)

        throws InvokeTimeoutException, RuntimeException

        {

        // The first invoke() to come in tests the retryCallback while all

        // other invoke() callers wait until the 1st invoke finishes

        // its callback test, and then act on the same callback action.

        

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.testRetryCallback: cName = " + cn.getCanonicalName());              

        

        boolean bRet = false;

        

        // local copies, as close() may deregister the callback while requests are waiting

        Object m_requestLock = this.m_requestLock;

        RetryCallbackManager m_retryCallbackManager = this.m_retryCallbackManager;

        

        // -------------------------------------------------------------------

        // detect, wait for, and handle callback requests

        boolean firstRequest = false;

        try

        {

    

            // count number of invoke() calls currently waiting on this

            // mutex

            synchronized(m_requestLock)

            {

                // Only the thread that raises the count to 1 runs the callback; threads arriving
                // before the count drops back to 0 reuse its decision.
                m_retryCallbackManager.waiters++;

                

                // flag first entry to waiters

                if (m_retryCallbackManager.waiters == 1)

                    firstRequest = true;

            }

            

            if (firstRequest)

            {

                // 0 = cancel the request, used if the callback fails
                short action = 0;
                try {
                    // If performCallback throws, including for an out-of-range action, the finally
                    // still publishes 0 so the waiters cancel, and the exception propagates to
                    // invoke().
                    action = performCallback(cn, mfsee);
                } finally {

                

                synchronized(m_requestLock)

                {

                    m_retryCallbackManager.callbackAction = action;

                    

                    // awake all waiters, who will decide if callback allowed a cycle of requests

                    m_requestLock.notifyAll();

                }
                }

            }

            else // subsequent requests

            {

                synchronized(m_requestLock)

                {

                    // if 1st is still checking callback, wait for action to be set

                    if (m_retryCallbackManager.callbackAction == -1)

                    {

                        // Waits once, only while no action is set; an interrupt is swallowed, and
                        // the thread then reads the current action, where a still-unset -1 counts
                        // as retry.
                        try

                        {

                            m_requestLock.wait();

                        }

                        catch (InterruptedException e)

                        {

                            if (DEBUG_TRACE_RETRY_CALLBACK)

                                System.out.println("ConnectorClient.testRetryCallback: InterruptedException ignored");              

                        }

                    }

                }                        

            }

            

        }

        finally

        {

            synchronized(m_requestLock)

            {

                // the request cycle is complete when the callback cancelled the request (0)

                try

                {

                    // Any action other than 0, such as 1 for retry, returns false, and invoke()
                    // starts another attempt.
                    bRet = (m_retryCallbackManager.callbackAction == 0);

                    if (DEBUG_TRACE_RETRY_CALLBACK)

                        System.out.println("ConnectorClient.testRetryCallback: callbackAction = " + 

                            m_retryCallbackManager.callbackAction + ", requestCycleComplete = " + bRet);                

                }

                finally

                {

                    // The last thread out resets the action to -1 so the next wave of failures
                    // runs the callback again.
                    m_retryCallbackManager.waiters--;

                    if (m_retryCallbackManager.waiters == 0)

                        m_retryCallbackManager.callbackAction = -1;

                }

            }

        }

        return bRet;

    }

    

    /**
     * Runs the registered callback on the first failing thread only and validates its answer.
     */
    private short performCallback(CanonicalName cn, Exception mfsee)

    {

        // allowed actions: 0 = cancel, 1 = retry

        short[] returnValList = {0, 1};

        short retryAction = -1;

        

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.performCallback: cName = " + cn.getCanonicalName());

        

        // Reads the factory's current URL list, so connect() must have created the factory first.
        String urls = getConnectionFactory().getConnectionURLs();

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.performCallback: current connection URLs = " + urls);

        

        // If the container name ends with the component name, only the container name is passed;
        // otherwise the full canonical name is.
        String serviceName = (cn.getContainerName()).endsWith(cn.getComponentName()) ?

                             cn.getContainerName() : cn.getCanonicalName();

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.performCallback: formulated targetName = " + serviceName);

        

        retryAction = m_retryCallback.onRequestFailure(serviceName, urls, mfsee, returnValList);

        if (DEBUG_TRACE_RETRY_CALLBACK)

            System.out.println("ConnectorClient.handleCallback: returned action = " + retryAction);

        

        // The callback is offered {0, 1}; a return outside 0 to 2 throws, which testRetryCallback
        // turns into a cancel.
        if (! (retryAction >= 0 && retryAction <= 2))

            throw new RuntimeException("Invalid action specified for retry of failed request: request will be cancelled.");

        

        return retryAction;

    }

    

	private void printStackTrace(Throwable t, PrintWriter p)
	{
		t.printStackTrace(p);
		// Also prints the wrapped exception, since a reflective call hides the real failure inside
		// InvocationTargetException.
		if (t instanceof InvocationTargetException)
			printStackTrace(((InvocationTargetException)t).getTargetException(), p);				
	}

//----------------------------------------------------------------------------
// ∞ JMS MessageListener implementation
//----------------------------------------------------------------------------

	public void onMessage(Message msg)
	{
		// Redelivered messages, and those whose redelivered flag cannot be read, are dropped
		// before dispatch.
		if (DEBUG_TRACE_REQUEST)
			System.out.println("ConnectorClient.onMessage: reply received...");

		// make sure it's not an old Message
		if (isRedelivered(msg))
			return;
		
		try
		{
			// A missing or non-numeric content_type property makes this throw; the outer catch
			// logs it only when bit 0x20 is set.
			short contentType = msg.getShortProperty(JMS_CONTENT_TYPE_PROPERTY);
			switch (contentType)
			{
				case NOTIFICATION_CONTENT_TYPE:
				{
					if (DEBUG_TRACE_REQUEST)
						System.out.println("ConnectorClient.onMessage: reply received, DirectedNotification...");

					handleDirectedNotification(msg);
					break;
				}
				case REQUEST_CONTENT_TYPE:
					// Requests arriving on this client's subject are not served; only their
					// destination is logged.
					logMessage("Request content type " + msg.getJMSDestination().toString(), 2);
					break;
				case REPLY_CONTENT_TYPE:
				{
					if (DEBUG_TRACE_REQUEST)
						System.out.println("ConnectorClient.onMessage: reply received, BytesMessage...");
					
					// Replies must be BytesMessages; any other type fails the cast and is logged
					// by the catch below.
					handleReplyMessage((BytesMessage)msg);
					break;
				}
				default:
				{
					if (DEBUG_TRACE_REQUEST)
						System.out.println("ConnectorClient.onMessage: reply received, unknown content type...");

					logMessage("Unknown message content type: " + contentType, 2);					
				}
			}
		}
		catch (Throwable t)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify message content type, trace follows", t, 7);
		}
	}
	
	protected boolean isRedelivered(Message msg)
	{
		try { return msg.getJMSRedelivered(); }
		catch (JMSException jmse)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Bad MF JMS message redelivered (dropping message), trace follows...", jmse, 7); 
			// An unreadable flag is treated as redelivered, so the message is dropped.
			return true;
		}
	}
	
	private void handleReplyMessage(BytesMessage msg)
	{
		Object[] requestArr = null;
		String replyID = null;
		try 
		{ 
			replyID = msg.getJMSCorrelationID();
			synchronized(m_activeRequests)
			{
                requestArr = (Object[])m_activeRequests.get(replyID);
                
                if (DEBUG_TRACE_REQUEST)
                    System.out.println("ConnectorClient.handleReplyMessage: requestArray = " + 
                        Arrays.toString(requestArr) + " for requestID:" + replyID);

                // No entry means the invoke already finished, timed out, was closed, or was
                // oneway; the orphaned listener, if any, is called while the map lock is held.
                if (requestArr == null)
                {
                    IOrphanedReplyListener orphListener = m_orphanedReplyListener;
                    if (orphListener != null)
                        handleOrphanedReplyMessage(orphListener, msg);
                    return;
                }
            }
						
			// Notification happens outside the map lock, on the request array's own monitor that
			// invoke() waits on.
			synchronized(requestArr)
			{
				// store the reply in the requestArr object, notify request thread 
				// to stop waiting for reply...
                requestArr[REQUEST_REPLY_MESSAGE_INDEX] = msg;
				requestArr.notifyAll();
			}
			if (DEBUG_TRACE_REQUEST)
				System.out.println("ConnectorClient.handleReplyMessage: notified waiter of requestArray object...");					
		}
		catch (JMSException jmse)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify reply ID, trace follows...", jmse, 7);
		}
		catch (Throwable t)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to handle reply, trace follows...", t, 7);
		}
	}

    private Object unpackResponse(BytesMessage msg) throws Exception
    {
        ObjectInputStream ois = null;
        Object retVal = null;
                        
        // The reply body mirrors the request: a true flag for a null result, otherwise an int
        // length and that many bytes holding one serialized object.
        if (msg != null)
        {
        	// reply was null Object 
        	if (msg.readBoolean())
        		return null;
        	
        	// Only clients built with the role constructor, having no container name, use the
        	// context loader, and only when it differs from this class's loader.
        	ClassLoader loader = Thread.currentThread().getContextClassLoader();
        	
        	byte[] buffer = new byte[msg.readInt()];
        	msg.readBytes(buffer);
    		ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
        	synchronized(bs)
        	{
        		// use the context class loader when not constructed from a container identity
        		if ((m_containerName == null) && 
        			(loader != null) && 
        			(loader != m_loader))
        		{
        			ois = new LoaderInputStream(bs, loader);
        		}
        		else
        		{
        			ois = new ObjectInputStream(bs);
        		}
        		retVal = ois.readObject();
        	}
        }
                
        return retVal;   
    }
	
	private void handleOrphanedReplyMessage(IOrphanedReplyListener listener, BytesMessage msg)
	{
		String target = null;
		String operation = null;
		long recv = 0;
		long replied = 0;
		Object response = null;
			
		try
		{
			target = msg.getStringProperty(JMS_REQUEST_TARGET_PROPERTY);
			operation = msg.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY);
			recv = msg.getLongProperty(JMS_REQUEST_RECEIVED_PROPERTY);
			replied = msg.getLongProperty(JMS_REQUEST_REPLIED_PROPERTY);
			response = unpackResponse(msg);
		}
		catch (Exception e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to unmarshal orphaned reply, trace follows...", e, 7);
		}
		
		// If unmarshalling failed, response stays null and onSuccess receives null; a remote Error
		// also goes to onSuccess, since only Exceptions go to onFailure.
		if (response instanceof Exception)
			listener.onFailure(target, operation, (Exception)response, recv, replied);
		else				
			listener.onSuccess(target, operation, response, recv, replied);
	}
	
	private void handleDirectedNotification(Message msg)
	{
		try 
		{ 
			// The int property is boxed to match the hashCode keys from
			// addDirectedNotificationListener(); an unknown ID gives a null delegate, and the
			// resulting exception is only logged.
			Integer listenerID = msg.getIntProperty(JMS_LISTENER_ID_PROPERTY);
			((NotificationListenerDelegate)m_notificationListeners.get(listenerID)).onMessage(msg);	
		}
		catch (Throwable t)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify notification listener (dropping notification), trace follows...", t, 7);			
		}
	}		


    /**
     * close() runs first, waking all pending invokes and cancelling retry-callback waiters, before
     * the listeners learn of the failure.
     */
    public void onFailure(Exception ex)
    {
		// flush pending data/cleanup etc.
        close();
        
        if (m_connectionListener != null)
		{
			m_connectionListener.onFailure(ex);
		}
		if (m_exceptionListener != null)
		{
			m_exceptionListener.onException(ex);
		}
    }

    public void onReconnect(String url)
    {
        if (m_connectionListener != null)
            m_connectionListener.onReconnect(url);
    }

    /**
     * Callback invoked when the connection is lost.
     */
    public void onDisconnect()
    {
        if (m_connectionListener != null)
            m_connectionListener.onDisconnect();
    }
	
	private String fixupURLs( String mfcURL )
	{
		StringBuffer url = new StringBuffer();
		StringTokenizer st = new StringTokenizer( mfcURL, ", " );

		//------------------------------------------
		// for a valid IP addr, no DNS lookup should take place
		InetAddress inetLocal = null;
		try
		{
			// If the local host cannot be resolved, no replacement is attempted for any URL.
			inetLocal = InetAddress.getLocalHost();
			InetAddress.getByName( "localhost" );
		}
		catch( UnknownHostException e )
		{
			inetLocal = null;
		}
		//------------------------------------------

		int addrCount = 0;
		while (st.hasMoreTokens())
		{
			if( addrCount > 0 )
				url.append(',');

			String host = st.nextToken();
			// The scheme prefix up to and including :// is copied through unchanged.
			int delimIndex = host.indexOf("://");
			if( delimIndex > -1 )
			{
				delimIndex += 3;
				url.append(host.substring(0, delimIndex));
				host = host.substring(delimIndex);
			}

			int colonIndex = host.indexOf(":");

			// The host is everything before the first colon; the port part, colon included, is
			// appended back afterwards.
			String hostName = colonIndex < 0 ? host : host.substring(0,colonIndex);
            // check the local machine against the host before replacing it with localhost
			if (REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST)
			{
				if( inetLocal != null )
				{
                    try
                    {
                        // The name is replaced only when it resolves to the same address as the
                        // local host; lookup failures leave it as written.
                        if( inetLocal.equals( InetAddress.getByName( hostName ) ) )
                        {
                            hostName = "localhost";
                        }
                    }
                    catch (UnknownHostException e)
                    {
                    }
				}
			}

			url.append(hostName);
			if (colonIndex > -1)
				url.append(host.substring( colonIndex ));

			addrCount++;
		}

		return url.toString();
	}

	//----------------------------------------------------------------------------------------
	// ∞ NotificationListenerDelegate -- JMS MessageListener takes Message as param -- need to translate
	//----------------------------------------------------------------------------------------
	private class NotificationListenerDelegate implements MessageListener, IConsumer
	{
        INotificationListener listener;
                
        private NotificationListenerDelegate(INotificationListener listener)
        {
            this.listener = listener;
        }
         
    	public void onMessage(Message msg)
    	{
            try
            {
            	BytesMessage buf = (BytesMessage)msg;
            	// Notification body: an int length, then bytes holding two serialized objects, the
            	// notification and a second object handed to the listener with it.
            	byte[] bytes = new byte[buf.readInt()];
            	buf.readBytes(bytes);
        		ByteArrayInputStream bs = new ByteArrayInputStream(bytes);

            	synchronized(bs)
            	{
	                ObjectInputStream ois = new ObjectInputStream(bs);

                    final INotification not = (INotification)ois.readObject();
                    final Object hb = ois.readObject();
     
	                // handle the notification on its own thread so a slow listener
	                // does not block message delivery
	                final INotificationListener listener_ = listener;
	                // A new thread per notification means listeners can run concurrently and out
	                // of arrival order.
	                new Thread()
		            {
	                	public void run()
	                	{
		                    listener_.handleNotification(not, hb);
	                	}
		            }.start();

	                ois.close();
	            }
            }
            catch (Throwable t)
            {
                if ((m_traceMask & 0x20) > 0)
                    logMessage("Failed to read notification, trace follows...", t, 7);
            }
    	}

		/**
		 * Removes the entry only while it still maps to this delegate, so closing a delegate that
		 * a same-hash listener replaced leaves the newer one registered.
		 */
		public void close()
		{
			// delegates are registered under the listener's hash code
			m_notificationListeners.remove(listener.hashCode(), this);
		}
    }

    /**
     * Holds one failure wave's shared state: waiters counts threads inside testRetryCallback, and
     * callbackAction stays -1 until the first thread's callback decides, where 0 cancels and any
     * other value retries.
     */
    private final class RetryCallbackManager
    {
        private int waiters = 0;
        private short callbackAction = -1;
        
        private RetryCallbackManager()
        {}
    }
}
