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
import java.lang.reflect.Method;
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

import progress.message.client.api.IPasswordExpired;
import progress.message.client.api.ISecurityGeneralException;
import progress.message.client.api.ISecurityPolicyViolation;
import progress.message.client.api.IUnauthorizedClient;
import progress.message.jclient.Constants;
import progress.message.jclient.api.ITopicConnectionFactory;
import progress.message.jclient.api.factory.FactoryClassesCache;

/**
 * This class implements a client interface to the SonicMQ Message
 * Flow Framework's messaging services. It provides mechanisms to 
 * invoke subjects and listeners on framework components. Note that
 * this class does not actually perform the invocation but rather 
 * provides the client side interface to it and uses a Message Flow
 * framework component to actually perform the invocation.
 *
 */
public class ConnectorClient implements IConnectorClient, IDurableConnectorConsumer, MessageListener
{
    /**
     * Debug switches; only DEBUG_TRACE_CONNECTION_STATE can be turned on at run time, through
     * initialize().
     */
    private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
    private static boolean DEBUG_TRACE_REQUEST = false;
    private static boolean DEBUG_TRACE_INVOCATION = false;
    private static boolean DEBUG_TRACE_RETRY_CALLBACK = false;

    /**
     * When the override property is set, setRequestTimeout is ignored and every invoke uses
     * m_requestTimeout, whatever timeout the caller passes.
     */
    private static String REQUEST_TIMEOUT_OVERRIDE_PROPERTY = "bradetec.mf.requestTimeoutOverride";
    private static String REQUEST_TIMEOUT_OVERRIDE = null;
    
    /** Trace mask; bit 0x20 traces exceptions, bit 0x1 adds details */
    protected int m_traceMask;
    
    /** Flag indicating whether container connections should be logged */
    protected boolean m_logConnectionMessages = false;

    /** Domain name identifying the management domain of container.*/
     protected String m_domainName;
    
    /** Name used to uniquely identify this container.*/
     protected String m_containerName;
    
    /**
     * Routing node used as the "node::" topic prefix and sent in requests as
     * MY_MGMT_NODE_PROPERTY; with null, no prefix is added unless the target's container name
     * names a node.
     */
    protected String m_managementNode;

    /** Request timeout in milliseconds. */
    protected long m_requestTimeout = REQUEST_TIMEOUT_DEFAULT;
    
    /** TopicConnection connect timeout in milliseconds. */
    protected long m_connectTimeout = CONNECT_TIMEOUT_DEFAULT;
    
    /**
     * Applied to the durable connector only once, right after connect() creates it, so set it
     * before connect().
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    /**
     * When false, connect() subscribes without a subscription name.
     */
    private boolean m_isDurable = true;
    /** TopicConnection socket connect time out in milliseconds. */
    protected long m_socketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;
    /**
     * Subject subscribed to for replies and notifications; for a container client it holds a '*'
     * level, so it differs from the reply-to subject.
     */
    private String m_directedSubscriptionSubject;
    /**
     * Sent in each request as the reply subject, prefixed by "node::" when a local routing node is
     * known.
     */
    private String m_directedReplyToSubject;
    /**
     * Same unique ID as the subject but with '/' in place of '.'.
     */
    private String m_subscriptionName;
    /**
     * Added to the caller's properties as "ConnectID" on connect().
     */
    private String m_connectID;
    /**
     * Role put into the topic name by the invoke overloads that take no role, and by every
     * invokeOneway.
     */
    private String m_defaultRole;
    
    /** Table of registered notification listeners to make sure they can be unregistered. */
    private Hashtable m_notificationListeners = new Hashtable();
    /** DurableConnector instance used for communicating with MF container. */
    protected DurableConnector m_durableConnector;

    protected ConnectionStateManager m_stateManager;
    
    /** Subscription object for receiving replies and notifications. */
    protected IConsumer m_subscription;
    /** Currently active requests, reply messages are filed here. */
 	protected HashMap m_activeRequests = new HashMap();

    /** Registered listener for receiving exceptions withe connection.*/
    protected IExceptionListener m_exceptionListener;
    /**
     * Told of reconnects, disconnects and failures; may be null.
     */
    protected IConnectionListener m_connectionListener;
    protected IOrphanedReplyListener m_orphanedReplyListener;
    /** Flag indicating if this ConnectorClient is in a Container. */
    protected boolean m_inContainer = false;
    /**
     * Created in connect(); until then the ping interval and fault tolerance settings are only
     * stored and reach the factory at connect time.
     */
    private ITopicConnectionFactory m_connectionFactory;
    /**
     * At most one callback at a time; registerRetryCallback rejects a second one.
     */
    private IRetryCallback m_retryCallback = null;
    /**
     * Guards the RetryCallbackManager fields, and is the monitor that threads waiting for a
     * callback decision wait on.
     */
    private Object m_requestLock = new Object();
    /**
     * Created anew on each registration and dropped on deregistration, so waiter counts never
     * carry over between callbacks.
     */
    private RetryCallbackManager m_retryCallbackManager = null;
    
    /**
     * The package-private constructors replace these two factories with others; they are only used
     * in connect().
     */
    private IDurableConnectorFactory m_durableConnectorFactory = new DurableConnectorFactory();
    private ITopicConnectionFactoryFactory m_topicConnectionFactoryFactory = new TopicConnectionFactoryFactory();
       
    /**
     * Static, so the request timeout is logged once per process, not once per client.
     */
    private static boolean m_debugRequestTimeout = false;
    private static boolean m_requestTimeoutPrinted = false;
    
    // this is to prevent that we perform lookups that we know will fail (and eventually time out)
    private static final ClassLoader m_loader = ConnectorClient.class.getClassLoader();
    
    /** The default request timeout in milliseconds. */
    public static final long REQUEST_TIMEOUT_DEFAULT = getRequestDefaultTimeOut();
    
    /**
     * A compile-time constant, so getRequestDefaultTimeOut can use it during static initialization
     * even though it is declared after REQUEST_TIMEOUT_DEFAULT.
     */
    public static final String REQUEST_TIMEOUT_DEFAULT_PROPERTY="bradetec.mf.requestTimeoutDefault";
    
    /** The minimum request timeout in milliseconds. */
    public static final long REQUEST_TIMEOUT_MINIMUM = 10000; // 10 seconds
    
    /** The default connect timeout in milliseconds. */
    public static final long CONNECT_TIMEOUT_DEFAULT = 10000; // 10 seconds
    
    /** The minimum connect timeout in milliseconds. */
    public static final long CONNECT_TIMEOUT_MINIMUM = 10000; // 10 seconds
    
    /** The default socket connect timeout in milliseconds. */
    public static final long SOCKET_CONNECT_TIMEOUT_DEFAULT = 5000; // 5 seconds
    
    /** The minimum socket connect timeout in milliseconds. */
    public static final long SOCKET_CONNECT_TIMEOUT_MINIMUM = 0; // no min enforced.

    /** Root of unique address values for all containers and clients. */
    public static final String MF_SUBJECT_ROOT = "SonicMQ.mf.";
    
    /** Prefix used for pseudo container IDs. */
    public static final String MF_CONNECTID_PREFIX = "SonicMQ/mf/";
    
    /**
     * Well-known service names; the _ID forms below prefix them with "ID=".
     */
    public final static String MF_DIRECTORY_SERVICE_STR = "DIRECTORY SERVICE";
    public final static String MF_AGENT_MANAGER_STR = "AGENT MANAGER";
    
    public final static String MF_DIRECTORY_SERVICE_ID = "ID=" + MF_DIRECTORY_SERVICE_STR;
    public final static String MF_AGENT_MANAGER_ID = "ID=" + MF_AGENT_MANAGER_STR;
    
    /**
     * Expected length of the array used to represent a pending request. This
     * array contains: 
     * <ul>
     *  <li> the request ID (used as a key) </li>
     * 	<li> the reply Message (null while the request is pending)</li>
     *  <li> the current attempt count (1-based count of request attempts)</li>
     *  <li> the target component (instance ID string or null for all)</li>
     * </ul>
     */
    private static final int REQUEST_ARRAY_LENGTH = 4;
    
    /**
     * Index into request array used to store the reply Message for the pending
     * request.
     */
    public static final int REQUEST_REPLY_MESSAGE_INDEX = 3;
    
    /**
     * Index into request array used to store the request attempt count for a
     * pending request.
     */
    public static final int REQUEST_ATTEMPT_COUNT_INDEX = 2;
    
    /**
     * Index into request array used to store the request target for a
     * pending request.
     */
    public static final int REQUEST_TARGET_INDEX = 1;
    
    /**
     * Index into request array used to store the request ID for a pending
     * request.
     */
    public static final int REQUEST_ID_INDEX = 0;
    
    public static final int MAX_REQUEST_ATTEMPT_COUNT = 3;

    /** JMS header property names for message fields. */
    
    /** Prefix used on the JMS header property names for all Message 
     * Flow fields and properties.
     */
    protected static final String JMS_PROPERTY_PREFIX = "JMS_SonicMQ_mf_";
    
    /** Message Flow communications type. */
    public static final String JMS_COMMS_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "comms_type";
    
    /**
     * Holds one of the *_CONTENT_TYPE shorts below; onMessage dispatches on it.
     */
    public static final String JMS_CONTENT_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "content_type";
    
    // content types for the payload of a JMS message sent to/from the mgr node
    public static final short NOTIFICATION_CONTENT_TYPE = 0;				
    /**
     * onMessage handles 0 as a notification and 2 as a reply, and only logs 1.
     */
    public static final short REQUEST_CONTENT_TYPE = 1;
    public static final short REPLY_CONTENT_TYPE = 2;
    
    /** Reply subject (JMSReplyTo). */
    public static final String JMS_REPLY_TO_PROPERTY = JMS_PROPERTY_PREFIX + "reply_subject";
    
    /** The management node that I live in. */
    public static final String MY_MGMT_NODE_PROPERTY = JMS_PROPERTY_PREFIX + "my_mgmt_node";
    
    /** Indicates whether invocation request is oneway or not. */
    public static final String JMS_ONEWAY_REQUEST_PROPERTY = JMS_PROPERTY_PREFIX + "oneway_request";
    
    /** Identity of notification listener. */
    public static final String JMS_LISTENER_ID_PROPERTY = JMS_PROPERTY_PREFIX + "listener_ID";
    
    /** Target of request. */
    public static final String JMS_REQUEST_TARGET_PROPERTY = JMS_PROPERTY_PREFIX + "target";
    
    /** Reference to request operation. */
    public static final String JMS_REQUEST_OPERATION_PROPERTY = JMS_PROPERTY_PREFIX + "operation";
    
    /** Receive timeout. */
    public static final String JMS_REQUEST_TIMEOUT_PROPERTY = JMS_PROPERTY_PREFIX + "timeout";

    /** Request received time. */
    public static final String JMS_REQUEST_RECEIVED_PROPERTY = JMS_PROPERTY_PREFIX + "received";

    /** Request replied to time. */
    public static final String JMS_REQUEST_REPLIED_PROPERTY = JMS_PROPERTY_PREFIX + "replied";
    
    /** String newline, used for creating trace buffers. */
    public static final String NEWLINE = System.getProperty("line.separator");

    /* fault tolerance system property, if 'true' it will disable fault tolerance on the client 
    * runtime side of the universe
    *
    */
   private static boolean DISABLE_FT_CLIENT = false;
   /**
    * Only the exact lower-case value "true" disables fault tolerance; unlike the localhost
    * property, case matters here.
    */
   private static String DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";
   
   /* Flow to disk setting for the connection factory; the ON setting is used if
    * not defined or not a known value.
       **/
   private static String FLOW_TO_DISK;
   /**
    * Must parse as an int equal to one of the FLOW_TO_DISK_* constants; other ints fall back to
    * ON, and a non-numeric value makes connect() throw NumberFormatException.
    */
   private static String FLOW_TO_DISK_PROPERTY = "bradetec.mf.flowToDisk";
   
   /* DirectoryService/Agent affinity related property.
    * replaceIPAddressOrHostNameWithLocalHost <true|false#      
       **/
   private static boolean REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = false;
   /**
    * Compared ignoring case; when true, fixupURLs writes hosts that resolve to this machine's
    * address as "localhost".
    */
   private static String REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY = "bradetec.mf.replaceIPAddressOrHostNameWithLocalHost";
   
   /* If 'true', synchronous requests that time out are retried forever. */
   private static boolean INFINITE_RETRY = false;
   /**
    * Only the exact value "true" enables it; invoke then restarts the whole request, with a new
    * ID, after each final timeout.
    */
   private static String INFINITE_RETRY_PROPERTY = "bradetec.mf.infiniteRetry";
   /**
    * All these properties are read once, at class load; changing them later has no effect.
    */
   static
   {
      String s = System.getProperty(DISABLE_FT_CLIENT_PROPERTY,"false");
      DISABLE_FT_CLIENT = (s != null && s.equals("true")) ? true : false;
      
      // initialize to null val - will use default if null
      FLOW_TO_DISK = System.getProperty(FLOW_TO_DISK_PROPERTY);
      
      s = System.getProperty(REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY,"false");
      REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = s.equalsIgnoreCase("true");
      
      s = System.getProperty(INFINITE_RETRY_PROPERTY,"false");
      INFINITE_RETRY = (s != null && s.equals("true")) ? true : false;
      
       // Only whether it is set matters here; its numeric value was already read by
       // getRequestDefaultTimeOut.
       REQUEST_TIMEOUT_OVERRIDE = System.getProperty(REQUEST_TIMEOUT_OVERRIDE_PROPERTY);
       
       // Parsed as a Boolean, so only "true" in any case turns the logging on.
       String d = System.getProperty("debug.request.timeout");
       if ( d != null )
       	m_debugRequestTimeout = (new Boolean(d)).booleanValue();
   }
 
   /**
    * Computes the default REQUEST_TIMEOUT for synchronous invocations performed
    * by the MF runtime
    * 
    * This value is, in order of precedence:
    * 
    * the request timeout override, if defined
    * the default request timeout, if defined
    * else it's a hard default set within MF = 30 seconds
    * 
    * @return long request default timeout 
    */
   private static long getRequestDefaultTimeOut()
   {
   	   // Runs while REQUEST_TIMEOUT_DEFAULT is initialized, before the static block, so it reads
   	   // both properties itself; REQUEST_TIMEOUT_OVERRIDE is still null then.
   	   long reqTimeout = -1;
   	   // No minimum is applied here; only setRequestTimeout clamps to REQUEST_TIMEOUT_MINIMUM.
   	   final String tmp = System.getProperty(REQUEST_TIMEOUT_DEFAULT_PROPERTY);
   	   // A non-numeric value in either property throws NumberFormatException during class
   	   // initialization.
   	   final String overrideTimeOut = System.getProperty(REQUEST_TIMEOUT_OVERRIDE_PROPERTY);
   	   
   	   // first check that they haven't defined an override timeout
   	   if (overrideTimeOut != null)
   	   	reqTimeout = new Long(overrideTimeOut).longValue();
   	   // now check if they've defined a default timeout
   	   else if (tmp != null)
   	   	reqTimeout = new Long(tmp).longValue();
       // handle default case = { hard coded default }
   	   else
   	     reqTimeout = (10 * 3000);
   	   
       // Without either property this is 10 * 3000 = 30000 ms.
       return reqTimeout;
   }
   
   /**
    * Constructor.
    * 
    * @param clientType the type of client
    */
    public ConnectorClient(String clientType)
    {
       // Kept when the local address cannot be found; any failure of the lookup is swallowed.
       String ipID = "0_0_0_0"; // we don't know our IP address
       try {
     	  ipID = InetAddress.getLocalHost().getHostAddress().replace('.','_');
       }
       catch (Throwable t){}
       String uniqueID = clientType + '.' + ipID + '.' +  new UID().toString();

       // services communicate with each other through a "well-known" subject
       m_directedSubscriptionSubject = MF_SUBJECT_ROOT + uniqueID;
       // Outside a container, replies come back on the same subject this client subscribes to.
       m_directedReplyToSubject = m_directedSubscriptionSubject;
       
       // E.g. clientType MC gives MC/192_168_1_5/ followed by the UID, for the subscription name
       // and the connect ID.
       uniqueID = uniqueID.replace('.','/');
       m_subscriptionName = uniqueID;
       initialize(uniqueID);
       
       m_defaultRole = clientType;
    }
    
    ConnectorClient(IDurableConnectorFactory durableConnectorFactory,
    		        ITopicConnectionFactoryFactory topicConnectionFactoryFactory,
    		        String clientType)
    {
    	// The public constructor runs first; the factories are only swapped in afterwards, which
    	// is enough because connect() is their only user.
    	this(clientType);
        m_durableConnectorFactory = durableConnectorFactory;
    	m_topicConnectionFactoryFactory = topicConnectionFactoryFactory;
    }
    
    /**
     * Constructor for a connector that lives in the given container.
     * 
     * @param containerIdentity the identity of the container to be in
     * 
     */
    public ConnectorClient(IContainerIdentity containerIdentity) {
    	m_domainName = containerIdentity.getDomainName();
    	m_containerName = containerIdentity.getContainerName();

        String uniqueID = m_domainName + '.' + m_containerName;
        // E.g. domain D and container C give SonicMQ.mf.*.D.C; the '*' level lets one subscription
        // cover subjects that differ only in that part.
        m_directedSubscriptionSubject = MF_SUBJECT_ROOT + '*' + '.' + uniqueID;
        m_directedReplyToSubject = MF_SUBJECT_ROOT + '.' + uniqueID;
        // Subscription name and connect ID use D/C here.
        uniqueID = m_domainName + '/' + m_containerName;
        
        m_subscriptionName = uniqueID;
        initialize(uniqueID);
     
        m_defaultRole = "MFCLIENT";
    }
    
    ConnectorClient(IDurableConnectorFactory durableConnectorFactory,
	        ITopicConnectionFactoryFactory topicConnectionFactoryFactory,
	        IContainerIdentity containerIdentity)
    {
    	this(containerIdentity);
    	m_durableConnectorFactory = durableConnectorFactory;
    	m_topicConnectionFactoryFactory = topicConnectionFactoryFactory;
    }
    
    /**
     * Reads the logging/tracing settings and builds the connect ID.
     */
    private void initialize(String uniqueID) {
       // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
       m_logConnectionMessages = Boolean.getBoolean("bradetec.mf.logConnectionMessages");
       
        // to enable/disable default trace logging
       final String tr = System.getProperty("enableConnectorClientConnectionTracing");
       // The flag is static: once any client turns it on, it stays on for every instance.
       if( tr != null && tr.equalsIgnoreCase("true"))
       		DEBUG_TRACE_CONNECTION_STATE = true;

        // E.g. SonicMQ/mf/D/C for a container client.
        m_connectID = MF_CONNECTID_PREFIX + uniqueID;
    }
    
    /**
     * This method returns the timeout value for synchronous invocations
     * performed by the MF runtime.
     *  
     * @return the request time-out in milliseconds.
     */
    public long getRequestTimeout()
    {
        return m_requestTimeout;
    }
    
    /**
     * This method sets the timeout to use when working with synchronous invocations
     * performed by the MF runtime.
     *  
     * @param milliseconds the request time-out in milliseconds.
     */
    public void setRequestTimeout(long milliseconds)
    {
    	// With the override property set this call does nothing, and the default read at class
    	// load stays in force.
    	if( REQUEST_TIMEOUT_OVERRIDE == null )  	
    	{
    		// E.g. 4000 becomes 10000; 45000 is kept.
    		m_requestTimeout = (milliseconds >= REQUEST_TIMEOUT_MINIMUM) ? milliseconds :
                        REQUEST_TIMEOUT_MINIMUM;
    		setPingInterval();
    	}     	
     }
    
    private void setPingInterval() {
    	//ping interval is 90% of the request timeout in seconds, at least 20 seconds
    	int pingInterval = (int)(((getRequestTimeout() * 9) / (1000)) / 10);
        if(pingInterval < 20)
        	pingInterval = 20;
        
    	// Before connect() there is no factory; connect() applies the interval then.
    	if(this.m_connectionFactory != null){
    		this.m_connectionFactory.setPingInterval(pingInterval);
    	}
    }        
    
    /**
     * This method returns the default TopicConnection connect timeout value.
     *  
     * @return the number of milliseconds to wait for a connection.
     */
    public long getConnectTimeout()
    {
        return m_connectTimeout;
    }
    
    /**
     * This method sets the default timeout to use when waiting for a 
     * underlying TopicConnection object to connect.
     *  
     * @param milliseconds the number of milliseconds to wait for a connection.
     */
    public void setConnectTimeout(long milliseconds)
    {
        // E.g. 4000 becomes 10000; the factory receives whole seconds, so 15500 becomes 15.
        m_connectTimeout = (milliseconds >= CONNECT_TIMEOUT_MINIMUM) ? milliseconds :
                        CONNECT_TIMEOUT_MINIMUM;
        // Failures updating an existing factory are ignored; the new value still applies to later
        // overall timeouts.
        try {
	        if (m_connectionFactory != null) {
	            
	            setSonicMQFaultTolerance(m_connectionFactory);
	        }
        } catch (Exception e) {
        }
    }
    
    /**
     * This method is for internal use only. It sets the delivery mode of the 
     * underlying TopicConnection connection.
     * 
     * @param deliveryMode the tye of delivery (PERSISTENT, NON_PERSISTENT)
     */
    public void setDeliveryMode(int deliveryMode)
    {
    	m_deliveryMode = deliveryMode;
    }

    /**
     * This method is for internal use only. It sets whether the underlying TopicConnection
     * is durable.
     * 
     * @param durable "true" - the TopicConnection will be durable.
     */
    public void setDurable(boolean durable)
    {
    	m_isDurable = durable;
    }
    
    /**
     * This method returns (in milliseconds) the socket connection time-out value
     * originally supplied to this object.  
     * 
     * @return the socket connection time-out value (in milliseconds).
     */
    public long getSocketConnectTimeout()
    {
        return m_socketConnectTimeout;
    }
    
    /**
     * This method sets the desired socket connection wait time-out (in milliseconds) to 
     * the supplied value.  This value should reflect the max amount of time a client
     * should wait while awaiting for a reply from the container during a connection attempt.
     * The default is 5000 msecs, the minimum time-out period is 2000 msecs.  Positive values below
     * the minimum will set the value to the minimum; values of zero or less set it to zero.
     * 
     * @param milliseconds the maximum time to block for a connection.
     */
    public void setSocketConnectTimeout(long milliseconds)
    {
    	// Zero or negative becomes 0; 1 to 1999 become 2000.
    	if (milliseconds <= 0 )
    		m_socketConnectTimeout = 0;
    	else
    		m_socketConnectTimeout = (milliseconds >= 2000 )? milliseconds : 2000;
    }

    /**
     * This method sets the management node name for this connector. If this
     * value is null then we assume we are connected to a node without routing.</p>
     *  
     * @param node the name of the management node that this ConnectorClient will use
     */
    public void setManagementNode(String node) {
    	m_managementNode = node;
    }

    /*
     * tell the connector to connect to the processor the properties contain all information needed
     * to make connection
     * (non-Javadoc)
     * @see com.bradetec.mf.comm.IConnectorClient#connect(java.util.Map, long)
     */
    public void connect(
    	Map properties,
    	long timeout)
		throws Exception
    {
    	// Once the durable connector exists this client cannot connect again, even after close()
    	// or a connect timeout; use a new ConnectorClient.
    	if (m_durableConnector != null) 
    		throw new IllegalStateException
    		    ("Cannot attempt to connect same connector more than once");

    	// This changes the caller's map, and the copy below then includes the ConnectID.
    	properties.put("ConnectID", m_connectID);

        // The copy is what the factory setters see; later changes to the caller's map do not reach
        // them.
        Map factoryProperties = new HashMap(properties);
        m_connectionFactory = m_topicConnectionFactoryFactory.createConnectionFactory();
        // Every map key must match a public setter taking the value's exact class, or connect()
        // fails with NoSuchMethodException.
        setConnectionFactoryProperties(m_connectionFactory,factoryProperties);

		// Create self-healing connector
        try 
        {
       		// Security failures are reported to the connection and exception listeners before
       		// being rethrown; an aborted connect is only rethrown.
       		m_durableConnector = m_durableConnectorFactory.
       		         createDurableConnector(this, "Management",timeout);
       		m_durableConnector.setDeliveryMode(m_deliveryMode);
        } catch (MFConnectAbortedException cae) {
            
            durableConnectorCleanup();
            throw cae;
        } catch (MFSecurityException se) {
        	                
            durableConnectorCleanup();
            handleFailureException(se);
            throw se;
        } 
            
        // Thread.interrupted() clears the flag, so it is set again; connect() then returns without
        // subscribing and without throwing.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
        } else if (timeout > 0 && !m_durableConnector.isConnected()) {
        	// durableConnector has encountered an error during the connection process
        	m_durableConnector.cleanup();
            throw new ConnectTimeoutException("Timeout occured while attempting to connect");
        } else {
        	// Reached when connected, or when timeout is 0 or less whether connected or not.
        	try {
                if(DEBUG_TRACE_CONNECTION_STATE) {
                    System.out.println("ConnectorClient.connect: subscription subject = " + 
            		   m_directedSubscriptionSubject + ", subscription name = " + m_subscriptionName);                	
                }
	           	// Replies and notifications for this client arrive in onMessage through this
	           	// subscription.
	           	m_subscription =
                    m_durableConnector.subscribe(
                            m_directedSubscriptionSubject,
                            m_isDurable? m_subscriptionName : null,
                            this,
                            null);
                if(DEBUG_TRACE_CONNECTION_STATE) {
                    System.out.println("ConnectorClient.connect: connection successfully established, m_subscription = " + 
                    		m_subscription);                	
                }
        	} catch (JMSException e) {
        		durableConnectorCleanup();
        		// Broker security errors linked to the JMS exception become MFSecurityException;
        		// any other JMS failure is rethrown as it is.
        		Exception le = e.getLinkedException();
        		if ((le != null) && ((le instanceof ISecurityPolicyViolation) ||
        				(le instanceof ISecurityGeneralException) ||
        				(le instanceof IPasswordExpired) ||
        				(le instanceof IUnauthorizedClient))) {
        			MFSecurityException se = new MFSecurityException("Authentication failure");
                    se.setLinkedException(le);               
                    throw se;
        		}
                throw e;
          }
        }
	}

    public boolean isConnected() {
        if (m_durableConnector == null) {
            return false;
        }

        try {
            return m_durableConnector.isConnected();
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    /**
     * This method returns the listener that the caller has specified to 
     * process exceptions that occur while waiting for the response to a 
     * synchronous requests.
     * 
     * @return the registered exception listener.
     */
    public IExceptionListener getExceptionListener()
    {
        return m_exceptionListener;
    }
    
    /**
     * This method sets the listener to be used for process exceptions that occur when
     * waiting for responses to synchronous requests.
     * 
     * @param listener the notification listener.
     */
    public final void setExceptionListener(IExceptionListener listener)
    {
        m_exceptionListener = listener;
    }
    
    public IConnectionListener getConnectionListener()
    {
        return m_connectionListener;
    }
    
    public final void setConnectionListener(IConnectionListener listener)
    {
        m_connectionListener = listener;
    }
    
    /**
     * This method returns an IOrphanedReplyListener
     */
    public IOrphanedReplyListener getOrphanedReplyListener() {
        return m_orphanedReplyListener;
    }
    
    /**
     * This method sets an IOrphanedReplyListener on the ConnectorClient to 
     * receive orphaned reply messages that it is unable to match to a pending
     * invoke() on.
     */
    public void setOrphanedReplyListener(IOrphanedReplyListener listener) {
        m_orphanedReplyListener = listener;
    }

    /**
     * Registers the specified retry callback for this connector. When the
     * connection is lost, or a timeout occurs, the callback specified will
     * be invoked. No retry of the "current" operation will occur until a
     * valid return action is yielded from the callback. If an invalid return
     * action is yielded, the currently executing or specified operation will
     * immediately abort, and the connection state will not change.
     * 
     * @param rcb the action callback for a retry
     * 
     * @throws IllegalArgumentException
     *             thrown if a callback has already been registered; only a
     *             single callback may be registered at a time.
     */
    public synchronized void registerRetryCallback(IRetryCallback rcb) {
        // Call deregisterRetryCallback first to replace a callback.
        if (m_retryCallback != null) {
            throw new IllegalArgumentException("Retry callback already registered; only a single callback may be registered");
        }
        m_retryCallback = rcb;
        // A fresh manager starts with no waiters and no decided action (-1).
        m_retryCallbackManager = new RetryCallbackManager();
        if( DEBUG_TRACE_RETRY_CALLBACK )
        	System.out.println("ConnectorClient.registerRetryCallback: m_retryCallback = " + m_retryCallback);
    }

    /**
     * Deregisters any currently registered retry callback. If there is no
     * callback currently registered, this method has no effect.
     * 
     */
    public synchronized void deregisterRetryCallback() {
        // Clearing these does not wake threads already waiting in testRetryCallback; close() sets
        // the cancel action and wakes them before calling this.
        m_retryCallback = null;
        m_retryCallbackManager = null;
        if( DEBUG_TRACE_RETRY_CALLBACK )
        	System.out.println("ConnectorClient.deregisterRetryCallback: m_retryCallback = " + m_retryCallback);
    }

    /**
     * This method sets a flag on the client that tells it to stop
     * attempting to reconnect.
     */
    public void closePending() {
        // Does nothing before connect().
        if (m_durableConnector != null) {
        	m_durableConnector.cleanupPending();
        }
    }
    
    /**
     * This method closes down the connection, unblocks all outstanding
     * requests, releases any thread waiting on the retry callback and
     * deregisters the callback.
     * 
     */
    public void close() {
        durableConnectorCleanup();
        
        m_notificationListeners.clear();
        
        // unblock all pending requests
		synchronized (m_activeRequests)
		{
            // Woken invoke threads find no reply and go through their timeout handling.
            Iterator iterator = m_activeRequests.values().iterator();
            while (iterator.hasNext()) {
             	Object[] requestArray = (Object[]) iterator.next();
              	synchronized (requestArray) {
               		requestArray.notifyAll();
              	}
            }
            // Once cleared, late replies to these requests find no entry and go to the orphaned
            // reply listener.
            m_activeRequests.clear();
		}
        synchronized( this )
        {
            // check to see if we have a callback thread waiting..if so, notify it to terminate
            if( m_retryCallback != null )
            {
                synchronized (m_requestLock) {
                    // Only waiting threads need the action; 0 makes each of them end its request
                    // as cancelled.
                    if( m_retryCallbackManager.waiters > 0 )
                    {
                        // 0 = cancel the request
                        m_retryCallbackManager.callbackAction = 0;
                        m_requestLock.notifyAll();
                    }
                }
                // This monitor is already held, and deregisterRetryCallback synchronizes on the
                // same object, so the call re-enters it.
                deregisterRetryCallback(); 
            }
               
        }
    }
    
    /**
     * Leaves m_durableConnector set, so connect() still refuses a second call.
     */
    private void durableConnectorCleanup() {
    	if (m_durableConnector != null) {
    		m_durableConnector.cleanup();
    	}
    }
    
    /**
     * This method registers an INotificationListener to receive notifications that 
     * have been directed specifically to this client.
     * 
     * @param listener the notification listener to use for receiving messages.
     * 
     * @return a handle to the resulting subscription.
     *
     */
    public IConsumer addDirectedNotificationListener(INotificationListener listener)
    {
        NotificationListenerDelegate delegate = new NotificationListenerDelegate(listener);
        // Keyed by the hash code boxed as Integer, matching the int listener ID read in
        // handleDirectedNotification; listeners with equal hash codes replace each other.
        m_notificationListeners.put(listener.hashCode(), delegate);

        // Closing the returned delegate removes this registration.
        return delegate;
    }
    
    /**
     * This method generates a synchronous invocation on the specified
     * request, using the default role and request timeout.
     * 
     * @param commsType the type of communications being used. 
     * (@see com.bradetec.mf.comm.jms.JMSCommunications)
     * @param namespace the canonical name of the target component
     * @param target the target of the request
     * @param operationName the name of the request
     * @param params the parameters associated with the request
     * @param signature the types of values expected
     * 
     * @return the result of the request
     */
	public Object invoke(
		String commsType,
		String namespace,
		String target,
		String operationName,
		Object[] params,
		String[] signature) throws Exception {
		
		return invoke(commsType,namespace, target,operationName,params,signature,
							m_defaultRole,m_requestTimeout );
	}
	
    /**
     * This method generates a synchronous invocation on the specified
     * request, using the default role.
     * 
     * @param commsType the type of communications being used. 
     * (@see com.bradetec.mf.comm.jms.JMSCommunications)
     * @param namespace the canonical name of the target component
     * @param target the target of the request
     * @param operationName the name of the request
     * @param params the parameters associated with the request
     * @param signature the types of values expected
     * @param  requestTimeout, timeout for this particular invocation
     * 
     * @return the result of the request
     */
    public Object invoke(
            String commsType,
            String namespace,
            String target,
            String operationName,
            Object[] params,
            String[] signature,
            long requestTimeout) throws Exception {
            
            return invoke(commsType,namespace, target,operationName,params,signature,
            				m_defaultRole, requestTimeout);
    }
    
    /**
     * This method generates a synchronous invocation on the specified
     * request, using the default request timeout.
     * 
     * @param commsType the type of communications being used. 
     * (@see com.bradetec.mf.comm.jms.JMSCommunications)
     * @param namespace the canonical name of the target component
     * @param target the target of the request
     * @param operationName the name of the request
     * @param params the parameters associated with the request
     * @param signature the types of values expected
     * @param role the role used in the publish topic
     * 
     * @return the result of the request
     */
    public Object invoke(
            String commsType,
            String namespace,
            String target,
            String operationName,
            Object[] params,
            String[] signature,
            String role) throws Exception {
            
            return invoke(commsType,namespace, target,operationName,params,signature,
            				role, m_requestTimeout);
    }
    
    /**
     * This method generates a synchronous invocation on the specified
     * request.
     * 
     * @param commsType 
     * 		the type of communications being used 
     * 		(@see com.bradetec.mf.comm.jms.JMSCommunications)
     * @param namespace 
     * 		the canonical name of the target component
     * @param target 
     * 		the target of the request
     * @param operationName 
     * 		the name of the request
     * @param params 
     * 		the parameters associated with the request
     * @param signature 
     * 		the types of values expected
     * @param role 
     * 		the role used in the publish topic
     * @param specifiedTimeout 
     * 		the request timeout, or 0 or less for the default
     * 
     * @return the result of the request
     * @throws Exception 
     */
 	public Object invoke(
		String commsType,
        String namespace,
        String target,
		String operationName,
		Object params[],
		String signature[],
		String role,
		long specifiedTimeout)  throws Exception
    {
     // the whole request is started over when INFINITE_RETRY is set and it times out
     while (true)
     {

    	// Each pass of this outer loop is one complete request with a new request ID; it only
    	// repeats when INFINITE_RETRY catches a final timeout.
    	long invokeStart = 0;
    	long invokeRequestBuilt = 0;
    	long invokeRequestSent = 0;
    	long invokeReplyReceived = 0;
	
        // -------------------------------------------------------------------
        //   b u i l d   a n d   p u b l i s h   r e q u e s t   m e s s a g e
        // -------------------------------------------------------------------
    	
    	if( DEBUG_TRACE_INVOCATION )
        {
            // Timestamps are only taken when invocation tracing is on, and are printed after a
            // successful reply.
            invokeStart = System.currentTimeMillis();
            invokeReplyReceived = invokeStart;
            invokeRequestSent = invokeStart;
    		invokeRequestBuilt = invokeStart;
        }

    	BytesMessage requestMessage = null;
        Object[] requestArray = null;
        String requestID = null;
    	Object returnValue = null;
        long timeout;
    	
        // E.g. 0 or -5 uses m_requestTimeout; 45000 is used as is, with no minimum applied.
        if (specifiedTimeout <= 0 )
        	timeout = m_requestTimeout;
        else 
           timeout = specifiedTimeout;      
            
        // if the REQUEST_TIMEOUT_OVERRIDE property is defined, the timeout
        // specified in the call is ignored
        if( REQUEST_TIMEOUT_OVERRIDE != null )
        	timeout = m_requestTimeout;
        
        // Only logs, at most once per process, when debug.request.timeout is set.
        updateConnectionMessagesTimeOutPeriod( target, timeout );	
        
        // get the overall timeout value depending on whether or not the durable connector
        // is currently connected or waiting to reconnect (in which case the timeout becomes
        // the user specified value PLUS the connection reconnect timeout)        
        final long overallTimeout = determineOverallTimeoutValue(timeout);

        try
        {
			// Build the generalized request message
	        try {
	            // A marshalling failure is rethrown before anything is registered; the finally
	            // block then finds no entry under a null ID.
	            requestMessage = buildRequestMessage(commsType, target, operationName, params, signature);
	        } catch (Exception e) {
	            // Bit 0x20 of the trace mask gates every failure trace in this class.
	            if ((m_traceMask & 0x20) > 0)
	            {
	                logMessage("Failed to marshal request, trace follows...", e, 7);
	            }
	            throw e;
	        } catch (Error e) {
	            if ((m_traceMask & 0x20) > 0)
	            {
	                logMessage("Failed to marshal request, trace follows...", e, 7);
	            }
	            throw e;
	        }

           // The correlation ID set in buildRequestMessage is what handleReplyMessage matches
           // replies by.
           requestID = requestMessage.getJMSCorrelationID();						// cache for unblocking in onMessage()
		   if( DEBUG_TRACE_INVOCATION )
		       System.out.println("ConnectorClient.invoke: requestID = " + requestID);
	        
	
			// Add this request to the active requests.
			requestArray = buildRequestArray(target, requestID);
			
			// if the containers goes away... all active requests need to return an exception to the client
			synchronized (m_activeRequests) {
	            // Registered before publishing, so a reply that arrives before the wait starts is
	            // still filed in the array.
	            m_activeRequests.put(requestID, requestArray);
			}
			if( DEBUG_TRACE_INVOCATION )
			    System.out.println("ConnectorClient.invoke: added active request entry for requestID: " + requestID);
            
			// provide thoughout the scope of the entire request cycle including retries
			boolean requestCycleComplete = false;
			long requestAttemptTimeout = 0;
			// Taken once, so the overall timeout counts from the first attempt across all retries.
			long requestAttemptStartTime = System.currentTimeMillis();
		    // the publish topic is made up of the node prefix, the role and the target's domain and container
		    CanonicalName cName = new CanonicalName(namespace);
		    // E.g. container C@N2 in domain D with role R gives N2::SonicMQ.mf.R.D.C@N2.
		    final String topicName = getNodePrefix(cName) + MF_SUBJECT_ROOT + role + '.' + cName.getDomainName() + '.' + cName.getContainerName();	
	        // Retries reuse the same message and request ID, so a reply to an earlier attempt that
	        // arrives during a later wait completes the request.
	        while( !requestCycleComplete )
	        {
	        	// reset the reply message field in the array
        		synchronized(requestArray){
        			// Cleared at the start of every attempt, so only a reply filed after this
        			// point ends the wait below.
        			requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
        		}
        		
	        	if( DEBUG_TRACE_RETRY_CALLBACK )
	                System.out.println("ConnectorClient.invoke: m_retryCallback = " + m_retryCallback);
				
	        	// without a retry callback, give up once the overall timeout since the
	        	// first attempt has passed
	        	if (( m_retryCallback == null ) &&  (System.currentTimeMillis() > ( requestAttemptStartTime + overallTimeout ) ))
                {
        			 if ((m_traceMask & 0x20) > 0)
        			 {
                        logMessage("Timeout of synchronous invoke occurred while trying to establish management connection, target - " + 
                        		operationName + "()" , 7);
        			 }
        			 
                     requestCycleComplete = true;
                     cleanupRequestArray(requestArray);
                     // Thrown inside the outer try, so INFINITE_RETRY can still restart the whole
                     // request.
                     throw new InvokeTimeoutException("Request timed out while trying to establish management connection, target - " + 
                    		 operationName + "()");
                }
        		        
        		// now we're ready to set up the request details and publish it
        		try {

                    // because we need to do some calculations based on "how much time we've used up", we must
                    // recompute the request attempt timeout period
                    requestAttemptTimeout = determineOverallTimeoutValue(timeout);

                    if( DEBUG_TRACE_INVOCATION )
                    	System.out.println("ConnectorClient.invoke: operationName = " + operationName + ", role = " + role);
                	
                	// The receiver sees this per-attempt value, not the caller's timeout; it grows
                	// by the connect timeout while disconnected.
                	requestMessage.setLongProperty(JMS_REQUEST_TIMEOUT_PROPERTY, requestAttemptTimeout);
        			if( DEBUG_TRACE_INVOCATION )
                		System.out.println("topic=" + topicName + ", target=" + target + ", operationName=" + operationName + ", replyTo=" + getReplyTo());
                                        
	                if( DEBUG_TRACE_INVOCATION )
	                    invokeRequestBuilt = System.currentTimeMillis();
        			// Also passes the plain timeout and the request array; the two timeouts differ
        			// only while disconnected.
        			m_durableConnector.publish(topicName,requestMessage, requestAttemptTimeout, timeout, requestArray);
        			if( DEBUG_TRACE_INVOCATION ) 
        			    invokeRequestSent = System.currentTimeMillis();

        			if( DEBUG_TRACE_INVOCATION )
        			    System.out.println("ConnectorClient.invoke: published request to topicName: " + topicName);
        				
        		// the publish of the request timed out 
        		} catch (InvokeTimeoutException e) {
        			// True means give up: no retry callback is registered, or the callback chose 0
        			// (cancel).
        			requestCycleComplete = handleRequestAttemptFailure(target,operationName,e,cName);
            		if( DEBUG_TRACE_INVOCATION )
            		    System.out.println("ConnectorClient.invoke: request cycle complete = " + requestCycleComplete);
        			// --------------------------------------
        			// c a n    n o t    s e n d    r e q u e s t
        			// --------------------------------------
        			if( requestCycleComplete )
        			{
	                	// A new exception without the original message; only the comms subtype is
	                	// kept.
	                	throw (e instanceof InvokeTimeoutCommsException)?
	                            new InvokeTimeoutCommsException(target + " - " + operationName + "()"):
	                            new InvokeTimeoutException(target + " - " + operationName + "()");
        			}
        			// With a retry callback the overall timeout check above is skipped, so only
        			// the callback's choice ends the cycle.
        			continue;
        		} catch ( JMSException e ) {
                    requestCycleComplete = true;
        		    Exception le = e.getLinkedException();
        		    
                    if (DEBUG_TRACE_INVOCATION) 
                    	le.printStackTrace();
                    
        		    // Security problems linked to the JMS exception become MFSecurityException;
        		    // the request is not retried.
        		    if ((le != null) && ((le instanceof ISecurityPolicyViolation) ||
                            (le instanceof ISecurityGeneralException) ||
                            (le instanceof IPasswordExpired) ||
                            (le instanceof IUnauthorizedClient))) {
        		        MFSecurityException se = new MFSecurityException("Authorization failure");
                        se.setLinkedException(le);        
                        throw se;
        		    }
        		    throw e;
        		} catch (Exception e) {
                    if (DEBUG_TRACE_INVOCATION) 
                    	e.printStackTrace();
                    throw e;
        		} catch (Error e) {
                    if (DEBUG_TRACE_INVOCATION) 
                    	e.printStackTrace();
                    throw e;
        		}
        		
                BytesMessage replyMessage = null;

	        	// we have successfully written the request, now await reply_______________________________________________
		        try {
                    if( DEBUG_TRACE_INVOCATION )
                        System.out.println("ConnectorClient.invoke: preparing to wait for reply to requestID: " + requestID);
                    // The null check and the wait happen under the array lock that
                    // handleReplyMessage files under, so a reply filed just before the wait is not
                    // missed.
                    synchronized (requestArray) {
                        if(requestArray[REQUEST_REPLY_MESSAGE_INDEX] == null)
		                    requestArray.wait(requestAttemptTimeout);
		                replyMessage = (BytesMessage) requestArray[REQUEST_REPLY_MESSAGE_INDEX];
		            }
                    if( DEBUG_TRACE_INVOCATION )
			            invokeReplyReceived = System.currentTimeMillis();
        			if (replyMessage == null) {
                        if (DEBUG_TRACE_INVOCATION)
                        	System.out.println("ConnectorClient.invoke: timeout for requestID: " + requestID);
                        
                        // extra sanity check on the correct type of the InvokerTimeoutException
        			    DurableConnector connector = m_durableConnector;
        			    final String message = target + " - " + operationName + "()";
        			    // If the connector is not connected when the wait ends, the request may
        			    // never have arrived; the comms subtype lets callers tell that apart.
        			    final InvokeTimeoutException ite = (connector != null && connector.isConnected())?
        			            new InvokeTimeoutException(message) :
                                new InvokeTimeoutCommsException(message);;
                        requestCycleComplete = handleRequestAttemptFailure(target, 
                        												   operationName, 
                        												   ite, 
                        												   cName);

	                    // throw the timeout exception if no retry callback exists or if the retry callback specifies canceling this invocation
                        if (requestCycleComplete) {
                            if ((m_traceMask & 0x20) > 0) {
                                StringBuffer msg = new StringBuffer("Timeout of synchronous invoke occurred"); 
                                // Bit 0x1 adds the target and operation to the trace.
                                if ((m_traceMask & 1) > 0) {
                                    msg.append(", details...");
                                    msg.append("\n\ttarget = ").append(target);
                                    msg.append("\n\trequest = ").append(operationName);
                                }
                                logMessage(msg.toString(), 7);
                            }

	                    	throw ite;
	                    }
                        continue;
        			}
		        } catch (InterruptedException e) {
                    if (DEBUG_TRACE_INVOCATION)
                    	System.out.println("ConnectorClient.invoke: InterruptedException thrown while waiting for reply...");
                    // wait() clears the interrupt status when it throws, so it is restored; the
                    // finally block still removes the request.
                    Thread.currentThread().interrupt();
                    throw e;
		        }
		        
		        // unpack the response
		        try {
		            // A reply whose leading boolean is true unpacks to null, which counts as a
		            // successful null result.
		            returnValue = unpackResponse(replyMessage);
		        } catch (Exception e) {
		            requestCycleComplete = true;
		            if ((m_traceMask & 0x20) > 0)
		            {
		                logMessage("Failed to unmarshal reply, trace follows...", e, 7);
		            }
		            throw e;
		        } catch (Error e) {
		            requestCycleComplete = true;
		            if ((m_traceMask & 0x20) > 0)
		            {
		                logMessage("Failed to unmarshal reply, trace follows...", e, 7);
		            }
		            throw e;
		        }
                // With a retry callback that chooses to retry, the same request is sent again.
                if( returnValue instanceof MFServiceNotActiveException )
                {
                    if( DEBUG_TRACE_INVOCATION )
                        System.out.println("ConnectorClient.invoke: received MFServiceNotActiveException while publishing service request" + 
                        		", set up for next FT attempt" +
                        		", requestID: " + requestID);

                    requestCycleComplete = handleRequestAttemptFailure(target, 
							   						 				   operationName, 
							   						 				   (MFServiceNotActiveException)returnValue, 
							   						 				   cName);

                    // throw the service not active exception if no retry callback exists or if the retry callback specifies canceling this invocation
				    if( requestCycleComplete ) 
					    throw new MFServiceNotActiveException("Requested service not in active state, target: " + target);
				    else continue;
                }

                // Errors and exceptions from the remote operation arrive as the reply value and
                // are rethrown here unchanged.
                if( returnValue instanceof Error) 
                {
                    requestCycleComplete = true;
                    if ((m_traceMask & 0x20) > 0)
                    {
                        logMessage("Error thrown during attempted operation, trace follows...", (Throwable)returnValue, 7);
                    }
                    throw (Error)returnValue;
                }
                
                if( returnValue instanceof Exception )
                {
                	requestCycleComplete = true;
                	if ((m_traceMask & 0x20) > 0)
		            {
		                logMessage("Exception thrown during attempted operation, trace follows...", (Throwable)returnValue, 7);
					}
					throw (Exception)returnValue;
                }
                    
                if( DEBUG_TRACE_INVOCATION )
                    System.out.println("ConnectorClient.invoke: successfully received proper response to request, requestID: " + requestID);
		        requestCycleComplete = true;
	        	
	        }	        
			    
        } catch (InvokeTimeoutException e) {
        	// The finally block below runs before the continue, so the old request ID is removed
        	// before the new request is built.
        	if( INFINITE_RETRY )
        	{
        		logMessage("Request failure, retrying...", 2);
        		continue;    // retry forever
        	}
        	else
        		throw e;
        } finally {
			// Runs on every exit, whether success, throw or retry, so no request ID stays in the
			// map.
			synchronized (m_activeRequests) {
				requestArray = (Object[])m_activeRequests.remove(requestID);
				// need to clear out the entry so as to allow the GC
				cleanupRequestArray(requestArray);
            }
        }
        if( DEBUG_TRACE_INVOCATION )
        {
		    long invokeDone = System.currentTimeMillis();
		    System.out.println("Invoke request for operation " + operationName + ".\n\ttook " + 
		    		(invokeDone - invokeStart) + " ms.\n\tbuilding the request took " +
		    		(invokeRequestBuilt - invokeStart) + " ms.\n\tsending the request took " +
		    		(invokeRequestSent - invokeRequestBuilt) + " ms.\n\treceiving the reply took " + 
		    		(invokeReplyReceived - invokeRequestSent) + " ms.\n\tunpacking the reply took " + 
		    		(invokeDone - invokeReplyReceived) + " ms.");
        }
        return returnValue;
     }
    }
 	
    public void invokeOneway(
        String commsType,
        String namespace,
        String target,
        String operationName,
        Object params[],
        String signature[],
        Long requestTimeout) throws InvokeTimeoutException, Exception
    {
        // A null Long throws NullPointerException here.
        long timeout = requestTimeout.longValue();
        invokeOneway(commsType, namespace, target, operationName, params, signature, timeout);
    }
    
    public void invokeOneway(
        String commsType,
        String namespace,
        String target,
        String operationName,
        Object[] params,
        String[] signature,
        long requestTimeout) throws InvokeTimeoutException, Exception
    {
        // messageTTL defaults to the request timeout.
        invokeOneway(commsType, namespace, target, operationName, params, signature, requestTimeout, requestTimeout);
    }
    
    public void invokeOneway(
            String commsType,
            String namespace,
            String target,
            String operationName,
            Object[] params,
            String[] signature,
            long requestTimeout,
            long messageTTL) throws InvokeTimeoutException, Exception
    {
        BytesMessage requestMessage = null;
        String requestID = null;
        Object[] requestArray = null;           
    
        CanonicalName cName = new CanonicalName(namespace);
        // Always uses the default role, unlike invoke.
        final String topicName = getNodePrefix(cName) + MF_SUBJECT_ROOT + m_defaultRole + '.' + cName.getDomainName() + '.' + cName.getContainerName();
            
        // All oneway requests share this fixed ID; the array is never put in m_activeRequests, so
        // no reply is matched to it.
        requestID = "2"; 
        requestArray = buildRequestArray(target, requestID);
        
        // Here only 0, not a negative value, selects m_requestTimeout.
        if ((requestTimeout == 0) || (REQUEST_TIMEOUT_OVERRIDE != null)) {
            requestTimeout = m_requestTimeout;
        }
        updateConnectionMessagesTimeOutPeriod( target, requestTimeout );

        // build oneway request message
        try {
        	requestMessage = buildRequestMessage(commsType, target, operationName, params, signature);
            // Marks the request as oneway for the receiver.
            requestMessage.setBooleanProperty(JMS_ONEWAY_REQUEST_PROPERTY, true);
        } catch (Throwable e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to marshal (oneway) request, trace follows...", e, 7);
            }
            // Any marshalling failure, Errors included, becomes a plain Exception without the
            // cause attached.
            throw new Exception("Failed to marshal (oneway) request.");
        }

        try {
        	m_durableConnector.publish(topicName, requestMessage, requestTimeout, messageTTL, requestArray);
        } catch (InvokeTimeoutCommsException e) {
        	// The comms subtype is caught before its parent; both are rebuilt from the canonical
        	// name and operation.
        	throw new InvokeTimeoutCommsException(cName + " : " + operationName + "()");
        } catch (InvokeTimeoutException e) {
        	throw new InvokeTimeoutException(cName + " : " + operationName + "()");
        } catch (Throwable e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to publish (oneway) request, trace follows...", e, 7);
            }
            throw new Exception("Failed to publish (oneway) request: " + e);
        }
    }
 	
    /**
	 * When the "debug.request.timeout" system property is set, this method logs
	 * the request timeout in use, once per process.
	 * 
	 * @param target 
	 * 		the target of the request
	 * @param timeout 
	 * 		the timeout 
	 * 	 */
	private void updateConnectionMessagesTimeOutPeriod( final String target, final long timeout )
	{
		if( m_debugRequestTimeout && !m_requestTimeoutPrinted )
		{
			// logMessage prints only when connection logging is on, so it is forced on for this
			// one message and then restored.
			final boolean log = m_logConnectionMessages;
			m_logConnectionMessages = true;
			logMessage("ConnectorClient.invoke target == " + target + " using request timeout " + timeout, 3);
			m_requestTimeoutPrinted = true;
			m_logConnectionMessages = log;
		}
	}
    
    public void dumpRequestArray(Object[] requestArray) 
    {
        System.out.println("ConnectorClient.dumpRequestArray: ");
        System.out.println("ConnectorClient.dumpRequestArray: requestID = " + requestArray[REQUEST_ID_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: reply message = " + requestArray[REQUEST_REPLY_MESSAGE_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: target = " + requestArray[REQUEST_TARGET_INDEX]);
        System.out.println("ConnectorClient.dumpRequestArray: request attempt count = " + requestArray[REQUEST_ATTEMPT_COUNT_INDEX]);
    }
    
    private void cleanupRequestArray(Object[] requestArray) {
    	if( requestArray != null ) {
             // Emptying also clears the reply slot, so a thread still holding the array sees null
             // there.
             for( int i=0; i<requestArray.length; i++ )
             	requestArray[i] = null;
    	}
    }
    
    /**
     * This method returns the trace mask value for
     * this connection.
     * 
     * @return the trace mask value.
     */
    public int getTraceMask()
    {
        return m_traceMask;
    }

    /**
     * This method sets the trace mask for this connection; negative
     * values are treated as 0.
     */
    public void setTraceMask(int traceMask)
    {
        m_traceMask = traceMask;
        if (m_traceMask < 0) {
            m_traceMask = 0;
        }
    }

    /**
     * This method returns the name of the routing node 
     * this container instance lives in, taken from the connector or,
     * failing that, from the part of the container name after '@'.
     * 
     * @return the routing node name, or null if missing
     */
    public String getLocalRoutingNodeName()
    {
        String node = null;
        if (m_durableConnector != null)
        {
            // The connector's value wins; the container name is only a fallback.
            node = m_durableConnector.getLocalRoutingNodeName();
        }
        if (node == null && m_containerName != null)
        {
        	int index = m_containerName.indexOf('@');
            // E.g. "C@N2" gives "N2"; "@N2" (index 0) and "C@" (nothing after '@') give null.
            if (index > 0 && ++index < m_containerName.length())
            {
                node = m_containerName.substring(index);
            }
        }
        return node;
    }
    
    /**
     * This method returns true if this is a connector associated with
     * an enterprise enabled connection.
     * 
     * @return true if enterprise enabled, else false
     */
    public boolean isConnectionEnterpriseEnabled()
    {
    	if (m_durableConnector != null)
        {
    		return m_durableConnector.isConnectionEnterpriseEnabled();
        }
    	return false;
    }
    
    /**
     * This method returns the topic that this connector will provide
     * as the ReplyTo topic when a recipient of a JMS Message using 
     * this connector is asked to reply. If a local routing node is known,
     * the topic is prefixed with "node::".
     * 
     * @return the replyTo topic
     */
    public String getReplyTo()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	String localRoutingNodeName = getLocalRoutingNodeName();
    	
    	if (localRoutingNodeName != null)
        {
    		// E.g. node N1 gives N1:: followed by the reply subject; computed whenever a request
    		// message is built.
    		sb.append(localRoutingNodeName).append("::");
        }
    	sb.append(m_directedReplyToSubject);
    	return sb.toString();
    }

    /**
     * This method is for internal use only. It builds a pseudo container
     * ID of the form "[instanceID]globalID", or just the global ID if no
     * instance ID is given.
     * 
     * @param globalID the global ID
     * @param instanceID the instance ID, may be null
     * 
     * @return a String containing the built pseudo container ID
     */
    public static String getPseudoContainerID(String globalID, String instanceID)
    {
        StringBuffer pseudoContainerID = new StringBuffer();
        if (instanceID != null) {
	        pseudoContainerID.append('[');
	        pseudoContainerID.append(instanceID);
	        pseudoContainerID.append(']');
        }
        // E.g. ("G", "I") gives "[I]G"; ("G", null) gives "G".
        pseudoContainerID.append(globalID);

        return pseudoContainerID.toString();
    }
    
    // ------------------------------------------------------------------------
    //   m e s s a g e   c o n s t r u c t i o n   m e t h o d s
    // ------------------------------------------------------------------------

    /**
     * This method builds a BytesMessage containing a Message Flow request
     * targeted at the specified target. 
     * 
     * @param commsType the type of communications being used
     * @param target the intended recipient of the request
     * @param operationName name of the request to be sent
     * @param params array of values representing the request parameters
     * @param signature array of strings specifying the request parameters' types
     */
    protected BytesMessage buildRequestMessage(
        String commsType,
        String target,
        String operationName,
        Object[] params,
        String[] signature) throws Exception {
        BytesMessage requestMessage = null;
        // New UID per message; it becomes the correlation ID that replies are matched by.
        String requestID = new UID().toString();

        requestMessage = (BytesMessage)FactoryClassesCache.getBytesMessageObjectFactory().createInstance();
        
        requestMessage.setJMSCorrelationID(requestID);
        if (m_managementNode != null) {
        	requestMessage.setStringProperty(MY_MGMT_NODE_PROPERTY, m_managementNode);
        }
        requestMessage.setStringProperty(JMS_REPLY_TO_PROPERTY, getReplyTo());
        requestMessage.setStringProperty(JMS_COMMS_TYPE_PROPERTY, commsType);
        requestMessage.setShortProperty(JMS_CONTENT_TYPE_PROPERTY, REQUEST_CONTENT_TYPE);	// request content
        requestMessage.setStringProperty(JMS_REQUEST_TARGET_PROPERTY, target);
        requestMessage.setStringProperty(JMS_REQUEST_OPERATION_PROPERTY, operationName);
        
        if( DEBUG_TRACE_INVOCATION )
        	System.out.println("ConnectorClient.buildInvokeRequest: replyTo = " + requestMessage.getStringProperty(JMS_REPLY_TO_PROPERTY) + 
        			", MY_MGMT_NODE = " + requestMessage.getStringProperty(MY_MGMT_NODE_PROPERTY) +
			  	    ", target = " + requestMessage.getStringProperty(JMS_REQUEST_TARGET_PROPERTY) +
			  	    ", operation = " + requestMessage.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY) + " for requestID = " + requestID );

        // Payload: a boolean "no signature", then, only if there is a signature, an int length and
        // that many bytes holding the serialized signature and params arrays; with an empty
        // signature the params are not sent at all.
        requestMessage.writeBoolean(signature.length == 0);
        if (signature.length > 0) {
            // 5 * 1024 = 5120 bytes initially; the buffer grows as needed.
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(1024 * 5);
            synchronized (arrayOut) {
                ObjectOutputStream out = new ObjectOutputStream(arrayOut);
                out.writeObject(signature);
                out.writeObject(params);
                // Flushed before size(), so the length written covers every serialized byte.
                out.flush();
                requestMessage.writeInt(arrayOut.size());
                requestMessage.writeBytes(arrayOut.toByteArray());
                out.close();
            }
        }      
        return requestMessage;
    }
    
    /**
     * This method is for internal use only. It is used for determining the
     * routing node prefix used to reach the specified target.
     * 
     * @param cName the canonical name of the target
     * 
     * @return a String containing the node prefix ("node::"), or an empty string
     */
    protected String getNodePrefix(CanonicalName cName)
    {
    	String targetContainer = cName.getContainerName();
    	
        int index = targetContainer.indexOf('@');
        // A node named in the target's container name wins over m_managementNode; e.g. "C@N2"
        // gives "N2::".
        if (index > 0 && ++index < targetContainer.length())
        {
            return targetContainer.substring(index) + "::";
        }
        if(m_managementNode != null){
        	return m_managementNode + "::";
        }
        else
        	return "";
    }
    
    // ------------------------------------------------------------------------
    //   l o g g i n g   m e t h o d s
    // ------------------------------------------------------------------------
    
    /**
     * This method logs a timestamped message with the given severity
     * to standard error, if connection messages are being logged.
     */
	public void logMessage(String message, int severityLevel) 
	{
		// Nothing is written unless connection messages are enabled, whatever the severity.
		if (m_logConnectionMessages)
		{
    		StringBuffer timestampedMessage = new StringBuffer();
    		timestampedMessage.append('[');
    		timestampedMessage.append(DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis())));
    		timestampedMessage.append(']');
    		timestampedMessage.append(" (");
    		// severityLevel indexes Level.LEVEL_TEXT directly; a value outside its bounds throws.
    		timestampedMessage.append(Level.LEVEL_TEXT[severityLevel]);
    		timestampedMessage.append(") ");
    		timestampedMessage.append(message);
    		System.err.println(timestampedMessage.toString());
    		// required to ensure that it doesn't get lost if the container crashes
    		System.err.flush();
		}
	}
	
    /**
     * This method is a service to log containment messages
     * usually from an exception.
     */
	public void logMessage(String message, Throwable exception, int severityLevel) 
	{
        StringBuffer buffer = new StringBuffer(message);
        buffer.append(NEWLINE);
 	    ByteArrayOutputStream out = new ByteArrayOutputStream(128);
 	    synchronized(out) {
		        PrintWriter writer = new PrintWriter(out, true);
	            printStackTrace(exception, writer);
		        byte[] data = out.toByteArray();
		        try {
		    	    out.close();
		        } catch (IOException e) {
		        }
		        // new String(data) uses the platform default charset, the same one the PrintWriter
		        // wrote with.
		        buffer.append(new String(data));
	    }
        logMessage(buffer.toString(), severityLevel);
	}
   
	
	public synchronized ITopicConnectionFactory getConnectionFactory()
	{
	   return m_connectionFactory;	
	}
	
	
	public synchronized boolean isInContainer()
	{
	   return m_inContainer;	
	}
	
	private void setSonicMQFaultTolerance(ITopicConnectionFactory tcFactory)
	{
		// always set to true if !DISABLE_FT_CLIENT
		if (!ConnectorClient.DISABLE_FT_CLIENT) {
			tcFactory.setFaultTolerant(Boolean.TRUE);
			// E.g. a 10000 ms connect timeout gives 10 seconds for both the reconnect and the
			// initial connect timeout.
			Integer timeout = (int)m_connectTimeout /1000;
			tcFactory.setFaultTolerantReconnectTimeout(timeout);
			tcFactory.setInitialConnectTimeout(timeout);
		}
	}
	
	/**
	 * @param factory
	 * @param factoryProperties
	 * @throws NoSuchMethodException
	 * @throws NoSuchFieldException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */    
	private void setConnectionFactoryProperties(
            ITopicConnectionFactory factory, 
            Map factoryProperties)
	                            throws NoSuchMethodException, NoSuchFieldException,
	                            InvocationTargetException, IllegalAccessException {
        
        // A non-numeric monitorInterval throws NumberFormatException out of connect(); negative
        // values are ignored.
        String bcc = System.getProperty("monitorInterval");
        
        if (bcc != null)
        {
            int val = Integer.parseInt(bcc);
             
            if (val >= 0)
            {
                factory.setMonitorInterval(val);
            }
            
        }

        Method setter = null;
        // On unless a LoadBalancing property below turns it off, since the caller's properties are
        // applied afterwards.
        factory.setLoadBalancing(true);
    	Iterator iterator = factoryProperties.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry entry = (Map.Entry) iterator.next();
    		try {
                String name = (String) entry.getKey();
                Object value = entry.getValue();
                // Only ConnectionURLs values are rewritten, and they must be Strings.
                if (name.equals("ConnectionURLs")) {
                    value = fixupURLs((String)value);
                }
                // Any key starting with LoadBalancing maps to the setLoadBalancingBoolean setter.
                if (name.startsWith("LoadBalancing")) {
                	name = "LoadBalancingBoolean";
                }
                if (name.startsWith("EnableCompression")) {
                	name = "EnableCompressionBoolean";
                }
    			// getMethod needs the exact parameter class: an Integer value only finds a setter
    			// declared with Integer, not int.
    			setter = factory.getClass().getMethod
    			     ("set"+name, new Class[] {value.getClass()});
    			setter.invoke(factory, new Object[] {value});
    		} catch (NoSuchMethodException e) {
                // The rethrown exception names the key and value class; exceptions thrown by a
                // setter itself propagate as InvocationTargetException.
                throw new NoSuchMethodException(
    			   "The TopicConnectionFactory class does not have a '" + 
    			   (String) entry.getKey() + "' " +
    			   entry.getValue().getClass().getName() + 
    			   " property.");
    		}
    	}
    	// Applied after the caller's properties, so these values replace any the map set.
    	factory.setSequential(true);
        factory.setPersistentDelivery(true);
        // Whole seconds, e.g. 10000 ms gives 10.
        factory.setInitialConnectTimeout
            ((int)m_connectTimeout/1000);
    	factory.setSocketConnectTimeout
    	    ((int)m_socketConnectTimeout);
    
    	// Uses the request timeout as it was set before connect().
    	setPingInterval();
        
    	// Sets the connect timeouts again when fault tolerance is enabled.
    	setSonicMQFaultTolerance(factory);
    	
        // FLOW_TO_DISK
        
    	// base case will use the ON setting
        Field flowToDiskOn = Constants.class.getField("FLOW_TO_DISK_ON");
        // Looked up by name at run time; a client library without these fields makes connect()
        // fail with NoSuchFieldException.
        Field flowToDiskOff = Constants.class.getField("FLOW_TO_DISK_OFF");
        Field flowToDiskUseBrokerSetting = Constants.class.getField("FLOW_TO_DISK_USE_BROKER_SETTING");
        
        // Integer values
        int onVal = flowToDiskOn.getInt(null);
        int offVal = flowToDiskOff.getInt(null);
        int useBrokerVal = flowToDiskUseBrokerSetting.getInt(null);

        int flowToDiskVal = onVal;
        if( FLOW_TO_DISK != null ) {
	       	// A value equal to one of the three constants is kept; any other int falls back to ON.
	       	flowToDiskVal = Integer.parseInt(FLOW_TO_DISK);
	       	// check if we got back an expected value
	        if( flowToDiskVal != onVal && flowToDiskVal != offVal  && flowToDiskVal != useBrokerVal ) 
	        	flowToDiskVal = onVal;
        }
    	
        factory.setFlowToDisk( flowToDiskVal );
	}


	/**
	 * This method returns the requestTimeout if this
	 * ConnectorClient instance is connected, otherwise
	 * it returns the sum of the requestTimeout and the 
	 * ConnectorClient's connectTimeout value  
	 * 
	 * @param requestTimeout the request timeout
	 * @return long requestTimeout if connected, else requestTimeout +
	 * connectTimeout
	 */
	public long determineOverallTimeoutValue(long requestTimeout)
	{
	    // Needs a connector: called before connect() this throws NullPointerException. E.g. 30000
	    // ms plus a 10000 ms connect timeout gives 40000 while disconnected.
	    if (m_durableConnector.isConnected())
	    {
	    	// connected, timeout is simply the request timeout
	    	return requestTimeout;
	    }
	    // in attempt to connect, add on the connect timeout
	    return (requestTimeout + m_connectTimeout);
	}
	
	
	/**
	 * This method constructs an array to hold the request ID, target,
     * attempt count and reply of a pending request.
     * 
     * @param target
     * @param requestID
     * @return the request array
     */
    public Object[] buildRequestArray(String target, String requestID)
    {
        if( DEBUG_TRACE_REQUEST )
            System.out.println("ConnectorClient.buildRequestArr: target = " + target + ", requestID: " + requestID);

    	// request arrays are used to hold data for pending requests
        Object[] requestArray = new Object[REQUEST_ARRAY_LENGTH];
        // Slot positions come from the *_INDEX constants: ID 0, target 1, attempt count 2, reply
        // 3.
        requestArray[REQUEST_ID_INDEX] = requestID;
        requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
        requestArray[REQUEST_TARGET_INDEX] = target;
        requestArray[REQUEST_ATTEMPT_COUNT_INDEX] = (short)1; // one-based counter
        
        return requestArray;
    }

	private boolean handleRequestAttemptFailure(
			String target, 
			String operationName, 
			MFRuntimeException e,
			CanonicalName cName)
			throws InvokeTimeoutException, RuntimeException
	{
		// Returns true to stop: always when no callback is registered, else when the callback's
		// action is 0.
		boolean requestCycleComplete = false;

    	if( DEBUG_TRACE_RETRY_CALLBACK )
            System.out.println("ConnectorClient.handleRequestAttemptFailure: m_retryCallback = " + m_retryCallback);
    	
		// get out right now if we don't define a retry callback 
		if( m_retryCallback == null )
        	requestCycleComplete = true;
        else
        	requestCycleComplete = testRetryCallback(cName, operationName, e);
    	
		return requestCycleComplete;
	}
    
	
	/**
	 * This method performs the necessary synchronization for using retry callbacks.
	 * The first failing thread performs the callback; all other failing threads
	 * wait for its result.
	 * 
	 * @return boolean true if the specifed request is to be considered complete,
	 *                 false otherwise
	 */
	private boolean testRetryCallback(
	    CanonicalName cName,
	    String operationName,
	    Exception e)
	    	throws InvokeTimeoutException, RuntimeException
	{
        boolean requestCycleComplete = false;
	    
	    if( DEBUG_TRACE_RETRY_CALLBACK )
	    	System.out.println("ConnectorClient.testRetryCallback: cName = " + cName.getCanonicalName());
	    
	    // Captured once, so a deregistration during this call does not swap the manager under this
	    // thread.
	    Object lock = m_requestLock;
	    RetryCallbackManager manager = m_retryCallbackManager;
	    
	    boolean performCallback = false;
	    try
	    {
	        // add self as waiter for retry callback processing to complete
	    	// or attempting callback if you are the first in the door
            synchronized( lock ) {
                // if you are the first (waiters == 1 after adding yourself)
                // you will be performing the retry callback
                manager.waiters++;
                
                // Only the first failing thread calls the callback; threads failing meanwhile
                // share its decision instead of each asking again.
                if( manager.waiters == 1 )
                    performCallback = true;
            }

            if( performCallback )
            {
            	// 0 = cancel the request, used if the callback fails
            	short callbackAction = 0;
            	try {
            		// Called without the lock, so other threads can register as waiters while it
            		// runs; if it throws, the action stays 0 and every waiter cancels.
            		callbackAction = performCallback(cName, e);
            	} finally {
            	
        		synchronized( lock ) {
       				manager.callbackAction = callbackAction;
        			// blocked threads will resume checking manager.action in a later loop of whatever sync block they are in
	                lock.notifyAll();
        		}
            	}
            }
            else
            {
            	// wait for the callback thread to notify all of the proper action to take
            	synchronized( lock ) {
                    // -1 = no action decided yet
                    while( manager.callbackAction == -1 )
                    {
                        try
                        {
                            // Interrupts are ignored and the wait resumes until an action is set,
                            // by the callback thread or by close().
                            lock.wait();
                        }
                        catch( InterruptedException e1 )
                        {     
                    	    if( DEBUG_TRACE_RETRY_CALLBACK )
                    	        System.out.println("ConnectorClient.testRetryCallback: InterruptedException ignored");
                        }
                    }
                }
            }    	    
	    }
	    finally
	    {
            // Any action other than 0 means retry; the last thread out resets the action to -1 so
            // the next failure asks the callback again, while a thread arriving before that reuses
            // the current decision.
            synchronized( lock ) {
            	try
            	{
	            	// 0 = cancel the request
	            	requestCycleComplete = (manager.callbackAction == 0);
	                if( DEBUG_TRACE_RETRY_CALLBACK )
	                    System.out.println("ConnectorClient.testRetryCallback: callbackAction = " + manager.callbackAction +
	                    		", requestCycleComplete = " + requestCycleComplete);
            	}
            	finally
                {
	                // remove self from wait list
	                manager.waiters--;

	                // if we were the last to leave, reset the callback action flag to "no action"
	                if( manager.waiters == 0 )
	                    manager.callbackAction = -1;
                } 	
            }
	    }
	    
	    return requestCycleComplete;
    }

    private short performCallback(
        CanonicalName cName,
        Exception e)
    {
        short[] acceptableReturnValues = null;

        if( DEBUG_TRACE_RETRY_CALLBACK )
            System.out.println("ConnectorClient.performCallback: cName = " + cName.getCanonicalName());

        // The callback is offered 0 (cancel) and 1, which testRetryCallback treats as retry.
        acceptableReturnValues = new short[]
            { 0, 1 };

        // Needs the factory that connect() creates.
        String currentConnectionURLs = getConnectionFactory().getConnectionURLs();

        if( DEBUG_TRACE_RETRY_CALLBACK )
            System.out.println("ConnectorClient.performCallback: current connection URLs = " + currentConnectionURLs);

        String targetName = cName.getContainerName().endsWith(cName.getComponentName())?
        					    cName.getContainerName() :
        					    cName.getCanonicalName();
        
        if( DEBUG_TRACE_RETRY_CALLBACK )
            System.out.println("ConnectorClient.performCallback: formulated targetName = " + targetName);
        
        // do not hold a synchronize as the call to onRequestFailure could take
        // an unreasonably long time to complete, preventing all other requests from
        // performing with the connection
        short callbackAction =
            m_retryCallback.onRequestFailure(
                    targetName,
                    currentConnectionURLs,
                    e,
                    acceptableReturnValues);

        if( DEBUG_TRACE_RETRY_CALLBACK )
            System.out.println("ConnectorClient.handleCallback: returned action = " + callbackAction);

        // Values outside 0 to 2 throw; testRetryCallback then sets the action to 0, cancelling
        // every waiting request.
        if( (callbackAction < 0) || (callbackAction > 2) )
        {
            throw new RuntimeException("Invalid action specified for retry of failed request: request will be cancelled.");
        }

        return callbackAction;
    }
    
    private void printStackTrace(Throwable exception, PrintWriter writer)
    {
        exception.printStackTrace(writer);
        // Also prints the target of a reflective call failure, recursively.
        if (exception instanceof InvocationTargetException)
        {
            printStackTrace(((InvocationTargetException)exception).getTargetException(), writer);
        }
    }
    

    /**
     * This method is used to receive directed replies
     * and directed notifications.
     * 
     * @param message ... the message received
     */
  	public void onMessage(Message message)
    {
        if( DEBUG_TRACE_REQUEST )
            System.out.println("ConnectorClient.onMessage: reply received...");
	    // if the message is redelivered then discard it( treat it as a 
		// duplicate of an earlier message)
		if( isRedelivered(message))
        {
			return;
		}
		
		try {
		    // Every failure, a missing content type included, is caught here, so onMessage never
		    // throws to the JMS provider.
		    short contentType = message.getShortProperty(JMS_CONTENT_TYPE_PROPERTY); 
		        
		    switch (contentType) {
		        case NOTIFICATION_CONTENT_TYPE: {
                    if (DEBUG_TRACE_REQUEST)
                    	System.out.println("ConnectorClient.onMessage: reply received, DirectedNotification...");
		            handleDirectedNotification(message);
                    break;
                }
		        case REQUEST_CONTENT_TYPE: {
		            logMessage("Request content type " + message.getJMSDestination().toString(), 2);
                    break;
                }
		        case REPLY_CONTENT_TYPE: {
		            if (DEBUG_TRACE_REQUEST) 
		            	System.out.println("ConnectorClient.onMessage: reply received, BytesMessage...");
		            // Replies are assumed to be BytesMessages; any other type fails the cast and
		            // is only traced.
		            handleReplyMessage((BytesMessage)message);
                    break;
                }
		        default: {
                    if (DEBUG_TRACE_REQUEST)
                    	System.out.println("ConnectorClient.onMessage: reply received, unknown content type...");
		            logMessage("Unknown message content type: " + contentType, 2);
                    break;
                }
		    }
		} catch (Throwable e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to identify message content type, trace follows", e, 7);
            }
		}
    }
  	
    /**
     * If the redelivered flag in the JMS Message header is set, then
     * mark this as a duplicate of an earlier message and discard it.
     * @param message
     * @return true if redelivered or the flag cannot be read
     */
  	protected boolean isRedelivered(Message message)
  	{
  	    try {
  	        return message.getJMSRedelivered();
  	    } catch (JMSException e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Bad MF JMS message redelivered (dropping message), trace follows...", e, 7);
            }
            return true;
  	    }
  	} // end of isRedelivered()

    /**
     * This method files a reply with its pending request and wakes the
     * waiting thread; replies without a pending request are passed to the
     * orphaned reply listener, if any.
     */
    private void handleReplyMessage(BytesMessage message)
    {
        String requestID = null;
        
        try {
            requestID = message.getJMSCorrelationID();
            Object[] requestArray = null;
            // Looked up under the map lock, but the reply is filed under the array's own lock,
            // which invoke waits on.
            synchronized (m_activeRequests) {
				requestArray = (Object[])m_activeRequests.get(requestID);
	        
	            if( DEBUG_TRACE_REQUEST )
	            	System.out.println("ConnectorClient.handleReplyMessage: requestArray = " + Arrays.toString(requestArray) +
            		" for requestID:" +  requestID);
	            
	            // can't locate corresponding active request, so:
	            //    1) check to see if we have an IOrphanedReplyListener
	            //    2) if so, send the message to it
	            if (requestArray == null) {
					// Orphaned replies are dropped when no listener is set.
					IOrphanedReplyListener listener = m_orphanedReplyListener;
					if (listener != null) {
				        handleOrphanedReplyMessage(listener, message);
				    }
					return;
	            }
			}
			synchronized (requestArray) {
                // record reply and notify waiting thread of reply
				requestArray[REQUEST_REPLY_MESSAGE_INDEX] = message;
				// unblock the invoking thread
				requestArray.notifyAll();
			}
            if( DEBUG_TRACE_REQUEST )
            	System.out.println("ConnectorClient.handleReplyMessage: notified waiter of requestArray object...");
        } catch (JMSException e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to identify reply ID, trace follows...", e, 7);
            }
        } catch (Throwable e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to handle reply, trace follows...", e, 7);
            }
        }
    }
    
    /**
     * This method is used to unpack the response included in the 
     * specified Message.
     * 
     * @param replyMessage the message containing the response to unpack
     */
	private Object unpackResponse(BytesMessage replyMessage) throws Exception
	{
        Object returnValue = null;
        
        // A leading boolean of true means no payload and a null result.
        if ((replyMessage != null) && (!replyMessage.readBoolean()))
        {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			ObjectInputStream in = null;
            // The int length sizes the buffer; the bytes then hold one serialized object.
            byte[] bytes = new byte[replyMessage.readInt()];
            replyMessage.readBytes(bytes);
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(bytes);
            synchronized (arrayIn) {
		        // outside a container, with a context class loader other than our own,
		        // resolve classes through the context class loader
                if ((m_containerName == null) && (loader != null) && (loader != m_loader)) {
                    in = new LoaderInputStream(arrayIn, loader);
                } else {
			        in = new ObjectInputStream(arrayIn);
			    }
		        returnValue = in.readObject();
            }
		}
		return returnValue;
	} // end of unpackResponse()
    
	/**
	 * This method handles the event of receiving a reply that does not match
	 * any pending request. 
	 * 
	 * @param listener the listener to send the converted reply to
	 * @param replyMessage the reply message to process and pass on to the 
     * 			listener
	 */
	private void handleOrphanedReplyMessage(IOrphanedReplyListener listener, BytesMessage replyMessage)
	{
        String target	 		 = null;
        String operationName	 = null;
        long requestReceived = 0;
        long requestReplied = 0;
		Object returnValue 		 = null;
        
		// because the reply may be orphaned, we need a tolerant solution to unpacking
		// the headers
		try {
			target 			= replyMessage.getStringProperty(JMS_REQUEST_TARGET_PROPERTY);
			operationName 	= replyMessage.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY);
	        requestReceived  = replyMessage.getLongProperty(JMS_REQUEST_RECEIVED_PROPERTY);
	        requestReplied  = replyMessage.getLongProperty(JMS_REQUEST_REPLIED_PROPERTY);
			returnValue 	= unpackResponse(replyMessage);
	        
		} catch (Exception e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to unmarshal orphaned reply, trace follows...", e, 7);
            }
		}
		
        // If unpacking failed, the listener still gets onSuccess, with whatever headers were read
        // and a null value.
        if (returnValue instanceof Exception )
        {
            // The received and replied times are passed as the listener's timeSent and timeRec.
            listener.onFailure(target, operationName, (Exception)returnValue, requestReceived, requestReplied);
        }
        else
        {
            listener.onSuccess(target, operationName, returnValue, requestReceived, requestReplied);
        }
	} // end of handleOrphanedReplyMessage()
	
    /**
     * This method passes a directed notification to the delegate of the
     * listener identified in the message.
     */
    private void handleDirectedNotification( Message message)
    {
        try {
        	// An unknown listener ID gives a null delegate; the resulting exception is caught and
        	// the notification dropped.
        	Integer listenerHash = message.getIntProperty(JMS_LISTENER_ID_PROPERTY);
        	NotificationListenerDelegate delegate = (NotificationListenerDelegate)m_notificationListeners.get(listenerHash);
        	delegate.onMessage(message);
        } catch (Throwable e) {
            if ((m_traceMask & 0x20) > 0)
            {
                logMessage("Failed to identify notification listener (dropping notification), trace follows...", e, 7);
            }
        }
	} // end of handleDirectedNotification()
    
    public void onFailure(Exception e) 
    {
        // Closes first, so waiting requests are released before any listener hears of the failure.
        close();
        handleFailureException(e);
    }
    
    private void handleFailureException(Exception e) {
        // Connection listener first, then exception listener; either may be null.
        if (m_connectionListener != null)
        {
            m_connectionListener.onFailure(e);
        }
        if (m_exceptionListener != null)
        {
            m_exceptionListener.onException(e);
        }
    }        
	
    public void onReconnect(String localRoutingNode)
    {
        // report installed listeners
        if (m_connectionListener != null)
        {
    	    m_connectionListener.onReconnect(localRoutingNode);
        }
    } // end of onReconnect()

    
	public void onDisconnect()
	{
    	// report installed listeners
        if (m_connectionListener != null)
        {
    	    m_connectionListener.onDisconnect();
        }
	} // end of onDisconnect()
    
    private String fixupURLs( String urls )
    {
    	StringBuffer sb = new StringBuffer();
    	StringTokenizer st = new StringTokenizer(urls, ", ");
    	
    	InetAddress localAddr = null;
    	
    	try {
    		localAddr = InetAddress.getLocalHost();
    		InetAddress.getByName("localhost");
    	} catch (UnknownHostException e) {
    		localAddr = null;
    	}
    	
    	int i = 0;
    	while (st.hasMoreTokens())
        {
    		if (i > 0) { sb.append(','); }
            String url = st.nextToken();
            String host = "";
            // The scheme, if any, is copied unchanged; the host is the text up to the next ':'.
            int index = url.indexOf("://");
            if (index > -1) {
            	sb.append(url.substring(0,(index + 3)));
            	url = url.substring(index + 3);
            }
            index = url.indexOf(":");
            if (index < 0) {
            	host = url;
            } else {
            	host = url.substring(0, index);
            }
            if( REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST )
            {
            	try {
            		// Only an address equal to InetAddress.getLocalHost() is replaced; hosts that
            		// cannot be resolved are kept as written.
            		if (localAddr != null && localAddr.equals(InetAddress.getByName(host))) {
            			host = "localhost";
            		}
            	} catch (UnknownHostException e) {}
            }
           	sb.append(host);
            if (index > -1) {
            	// The port and anything after it are appended unchanged.
            	sb.append(url.substring(index));
            }
            i++;
        }
    	return sb.toString();
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // inner classes
    //
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Class that delegates the onMessage callback to a notification listener.
     */
    private class NotificationListenerDelegate
        implements MessageListener, IConsumer
    {
        INotificationListener listener;
    
        private NotificationListenerDelegate(INotificationListener listener)
        {
            this.listener = listener;
        }
    
        public void onMessage(Message message)
        {
            try {
                BytesMessage notificationMessage = (BytesMessage)message;
                // Payload: an int length, then bytes holding the serialized notification and then
                // its handback.
                byte[] bytes = new byte[notificationMessage.readInt()];
                notificationMessage.readBytes(bytes);
                ByteArrayInputStream arrayIn = new ByteArrayInputStream(bytes);
                synchronized (arrayIn) {
                    ObjectInputStream in = new ObjectInputStream(arrayIn);
                    final INotification notification = (INotification)in.readObject();
                    // Each notification is handled on its own new thread, off the JMS delivery
                    // thread; order between notifications is not kept.
                    final Object handback = in.readObject();
                    (new Thread() {
                        public void run() {
                            listener.handleNotification(notification, handback);
                        }
                    }).start();
                    in.close();
                }
            } catch (Throwable e) {
                if ((m_traceMask & 0x20) > 0)
                {
                    logMessage("Failed to read notification, trace follows...", e, 7);
                }
            }
        }
        
        /**
         * Removes whatever delegate is under this hash code, even one registered by another
         * listener with an equal hash.
         */
        public void close() {
            // delegates are registered under the listener's hash code
            m_notificationListeners.remove(listener.hashCode());
        }
    }
    
    /**
     * One formatter per thread, since SimpleDateFormat keeps state between calls.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL =  new ThreadLocal<SimpleDateFormat>() {
    	@Override
    	protected SimpleDateFormat initialValue() {
    		return new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    	};  	
    };

    
    /**
     * Used by the package-private constructors; the defaults below create the real
     * DurableConnector and connection factory.
     */
    interface IDurableConnectorFactory
    {
    	DurableConnector createDurableConnector(IDurableConnectorConsumer consumer,
    			                                String connectorName,
    			                                long timeout) throws InterruptedException;
    }

    private class DurableConnectorFactory implements IDurableConnectorFactory
    {
        public DurableConnector createDurableConnector(IDurableConnectorConsumer consumer,
                String connectorName,
                long timeout) throws InterruptedException
        {
            return new DurableConnector(consumer, connectorName,timeout);
        }
    }

    interface ITopicConnectionFactoryFactory
    {
    	ITopicConnectionFactory createConnectionFactory() throws JMSException;
    }

    private class TopicConnectionFactoryFactory implements ITopicConnectionFactoryFactory
    {
        public ITopicConnectionFactory createConnectionFactory() throws JMSException
        {
            return
            (ITopicConnectionFactory)FactoryClassesCache.getTopicConnectionFactoryObjectFactory().createInstance();
        }
    }
    
    /**
     * waiters counts threads inside testRetryCallback; callbackAction is -1 until decided, 0 for
     * cancel, any other valid value for retry. Both are only touched under m_requestLock.
     */
    private final class RetryCallbackManager {
        private int waiters = 0;
        // -1 = no action decided yet
        private short callbackAction = -1;
    }
}
