/*
 * Acts as a client-side MBean server that forwards JMX calls over a ConnectorClient message
 * connection, addressing each one with the "jmx" service, a routing namespace and usually the
 * target's canonical name. connect must succeed before most calls, since they check that the
 * connector exists and may also refuse when the link is down; disconnect removes listener
 * subscriptions and closes the connector. Remote notification listeners are kept in a two-level
 * map from MBean canonical name to local listener to NotificationListenerDelegate, and a per-MBean
 * SubscriptionRenewalThread renews each subscription's lease at a set interval. The connector's
 * connection callbacks stop these threads on disconnect and restart them on reconnect, and that
 * shared state is guarded by synchronizing on the outer listener map. Remote exceptions of the
 * declared JMX types pass through unchanged, runtime exceptions are rethrown, and other checked
 * failures are wrapped by CommunicationException.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.util.ObjectNameHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * Instances start unconnected; timeout fields set before connect are copied into each new
 * ConnectorClient, and the timeout setters also push changes into a live one.
 */
public class JMSConnectorClient implements IRemoteMBeanServer {

    /**
     * Volatile because renewal threads and renewSubscription read it without holding the client
     * monitor; set by disconnect and cleared only by a successful connect.
     */
    private volatile boolean m_isClosing = false;

    /**
     * Null before connect, after a failed connect and after disconnect; testConnector turns calls
     * made in those states into IllegalStateException.
     */
    protected ConnectorClient m_connector;
    /**
     * When true, calls that run testFailWhenDisconnected throw CommunicationException as soon as
     * isConnected reports false, instead of sending to the connector.
     */
    private boolean m_failWhenDisconnected = false;
    /**
     * Kept after disconnect, so any later connect must pass an address equal to this one.
     */
    private JMSConnectorAddress m_address;
    /**
     * Taken from the address on connect; used as the namespace for server-wide calls and as the
     * fallback in getMFNamespace, and testOperationSupported refuses server-wide calls while it is
     * null.
     */
    private String m_serverIdentity;
    /**
     * Maps an MBean canonical name to a HashMap from each local NotificationListener to its
     * NotificationListenerDelegate; this map object is also the monitor that guards the
     * renewal-thread map below.
     */
    private HashMap m_mBeanToLocalListeners = new HashMap();
    /**
     * One renewal thread per MBean canonical name; a thread keeps running only while it is a value
     * in this map, so removing or clearing entries is how threads are told to stop.
     */
    private HashMap<String, SubscriptionRenewalThread> m_mBeanToSubscriptionRenewalThreads =
        new HashMap<String, SubscriptionRenewalThread>();

    /**
     * Entries are only removed in the code here, when an MBean loses its last listener; guarded by
     * its own monitor.
     */
    private HashMap m_notificationSourceUsages = new HashMap();
    /**
     * Keys of renewal failures already reported to the connection listener, built by
     * renewSubscription from hash codes; a key leaves the set when that subscription next renews
     * without error, so a later failure is reported again.
     */
    private HashSet m_renewalFailures = new HashSet();
    /**
     * One flag shared by every renewal thread: setting it under a thread's lock object and calling
     * notifyAll ends that thread's wait early, and each renewal pass resets it to false before
     * waiting.
     */
    private boolean m_needsRenewal;

    /**
     * Stays 0 until setConnectTimeout is called, which raises smaller values to
     * ConnectorClient.CONNECT_TIMEOUT_MINIMUM.
     */
    private long m_connectTimeout;
    private long m_socketConnectTimeout;
    /**
     * Milliseconds; copied into each new connector on connect.
     */
    private long m_requestTimeout = ConnectorClient.REQUEST_TIMEOUT_DEFAULT;
    /**
     * Lease length in milliseconds sent with each addNotificationListener request; the public
     * setter takes seconds.
     */
    private long m_notificationSubscriptionTimeout = DurableConnector.DURABLE_SUBSCRIPTION_TTL;
    /**
     * 300 × 100 = 30000 ms, which the seconds-based getter reports as 30; renewal threads wait
     * this long between passes, and a value of zero or less makes them wait only for a wake-up.
     */
    private long m_notificationSubscriptionRenewalInterval = 300L * 100;
    /**
     * When true, subscription sends use invokeOneway instead of invoke.
     */
    private boolean m_useOnewaySubscriptionRequests = false;

    private static final String ADD_NOTIFICATION_LISTENER_METHOD_NAME = "addNotificationListener";
    /**
     * Separates the parts of the compound handback id built by buildCompoundHandbackID; the
     * character is a backspace.
     */
    static final char COMPOUND_HANDBACK_ID_DELIMITER = '\b';

    /**
     * Shared empty arguments for calls that take no parameters.
     */
    private static final Object[] EMPTY_PARAMS_ARRAY = new Object[] {};
    private static final String[] EMPTY_SIGNATURE_ARRAY = new String[] {};

    /**
     * Class-name strings used as remote call signatures; each names the declared parameter type,
     * not the runtime type of the argument sent.
     */
    private static final String OBJECT_CLASSNAME =
        java.lang.Object.class.getName();
    private static final String STRING_CLASSNAME =
        java.lang.String.class.getName();
    private static final String OBJECT_ARRAY_CLASSNAME =
        java.lang.Object[].class.getName();
    private static final String STRING_ARRAY_CLASSNAME =
        java.lang.String[].class.getName();
    private static final String LONG_CLASSNAME =
        java.lang.Long.class.getName();

    private static final String OBJECTNAME_CLASSNAME =
        javax.management.ObjectName.class.getName();
    private static final String ATTRIBUTE_CLASSNAME =
        javax.management.Attribute.class.getName();
    private static final String ATTRIBUTELIST_CLASSNAME =
        javax.management.AttributeList.class.getName();
    private static final String NOTIFICATIONLISTENER_CLASSNAME =
        javax.management.NotificationListener.class.getName();
    private static final String NOTIFICATIONFILTER_CLASSNAME =
        javax.management.NotificationFilter.class.getName();
    private static final String QUERYEXP_CLASSNAME =
        javax.management.QueryExp.class.getName();

    /**
     * Signature of the four-argument remove sent by the filter-and-handback
     * removeNotificationListener.
     */
    private static final String[] ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE =
        new String[] {
            OBJECTNAME_CLASSNAME,
            NOTIFICATIONLISTENER_CLASSNAME,
            NOTIFICATIONFILTER_CLASSNAME,
            OBJECT_CLASSNAME};

    /**
     * Signature of the add sent by renewSubscription, whose fifth argument is the lease timeout as
     * a Long.
     */
    private static final String[]
        ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE = new String[] {
            OBJECTNAME_CLASSNAME,
            NOTIFICATIONLISTENER_CLASSNAME,
            NOTIFICATIONFILTER_CLASSNAME,
            OBJECT_CLASSNAME,
            LONG_CLASSNAME};

    /**
     * Receives failure, reconnect, disconnect and renewal-failure events; called from connector
     * callback threads and renewal threads.
     */
    private IConnectionListener m_connectionListener;
    /**
     * Told about connection failures only, after the connection listener.
     */
    private IExceptionListener m_exceptionListener;

    /**
     * Makes no connection; connect must be called before calls that reach the server.
     */
    public JMSConnectorClient() {
    }

    /**
     * Passes 0L as the timeout, which goes unchanged to ConnectorClient.connect.
     */
    public synchronized String connect(JMSConnectorAddress address) {
        return connect(address, 0L);
    }

    /**
     * Builds a fresh ConnectorClient, applies stored settings, wires the connection callbacks and
     * connects, then returns the address's server identity. Synchronized on the client, the same
     * monitor the reconnect handler and onDisconnect take.
     */
    public synchronized String connect(JMSConnectorAddress address, long timeout) {
        // Once an address has been used it sticks, even after disconnect, so connecting with a
        // different address fails.
        if (m_address != null && !address.equals(m_address))
            throw new IllegalArgumentException("Cannot connect with a different address.");

        // A second connect without disconnect is refused, so one client owns at most one
        // ConnectorClient.
        if (m_connector != null)
            throw new IllegalStateException("Already connected");

        // Each connect builds a new connector, so the stored settings below must be applied again
        // every time.
        m_connector = new ConnectorClient("JMXCLIENT");

        // Set the request timeout to the value which is specified before the
        // connection was established.
        m_connector.setRequestTimeout(m_requestTimeout);

        // Set the connect timeout at connect operation.
        m_connector.setConnectTimeout(m_connectTimeout);

        // Set the socket connect timeout at connect operation.
		m_connector.setSocketConnectTimeout(m_socketConnectTimeout);

        String managementNode = address.getManagementNode();
        // A null or empty management node leaves the connector's own setting as it is.
        if (managementNode != null && managementNode.length() > 0) {
            m_connector.setManagementNode(managementNode);
        }

        // Bridges connector events to this client: failures go to both listeners, disconnects stop
        // renewal threads and reconnects restart them.
        m_connector.setConnectionListener(
            new com.bradetec.mf.comm.IConnectionListener() {

                // Holds the routing node of the latest reconnect so the handler thread can pass it
                // to the connection listener.
                String lrn;

                // Runs on the connector's thread and takes no client monitor.
                public void onFailure(Exception e) {
                    if (m_connectionListener != null) {
                        m_connectionListener.onFailure(e);
                    }
                    if (m_exceptionListener != null) {
                        m_exceptionListener.onException(e);
                    }
                }
                
                // Work moves to a daemon thread, so this callback returns at once while the
                // handler waits for the client monitor that connect or disconnect may be holding.
                public void onReconnect(String localRoutingNode) {
                    lrn = localRoutingNode;
                    Thread reconnectHandler = new Thread("JMSConnectorClient - Reconnect Handler") {
                        public void run() {
                            // Holding the client monitor keeps the restart from overlapping
                            // connect, disconnect or onDisconnect;
                            // restartSubscriptionRenewalThreads then takes the listener-map
                            // monitor inside it.
                            synchronized (JMSConnectorClient.this) {
                                restartSubscriptionRenewalThreads();
                                if (m_connectionListener != null) {
                                    m_connectionListener.onReconnect(lrn);
                                }
                            }
                        }
                    };
                    reconnectHandler.setDaemon(true);
                    reconnectHandler.start();
                }
                // Unlike onReconnect, this runs on the calling thread and blocks until the client
                // monitor is free.
                public void onDisconnect() {
                    synchronized (JMSConnectorClient.this) {
                        // Interrupts and forgets every renewal thread; listener registrations
                        // stay, so a later reconnect can restart threads for them.
                        stopSubscriptionRenewalThreads();
                        if (m_connectionListener != null) {
                            m_connectionListener.onDisconnect();
                        }
                    }
                }
            });

        // On failure the half-built connector is closed and dropped, so the client can try connect
        // again.
        try {
            m_connector.connect(address.getEnv(), timeout);
        }
        catch (Exception e) {
            if (m_connector != null) {
                m_connector.close();
				m_connector = null;
            }
            // use JMRuntimeException so compilation on J2SE 1.3 succeeds
            // note that its constructor takes only a String and therefore loses the cause exception
            JMRuntimeException jmre = new JMRuntimeException(e.getMessage());
            // initCause is looked up and called reflectively; if that fails the exception still
            // carries the message but not the cause.
            try {
                // attempt to configure cause exception
                // this method exists only on J2SE 1.4 or higher
                Method method = jmre.getClass().getMethod("initCause",
                	new Class[]{java.lang.Throwable.class});
                method.invoke(jmre,new Object[]{e});
            }
            catch(Exception ex1) {
                // ignore exception
            }
            throw jmre;
        }

        // Reached only after a successful connect, so a failed attempt leaves any earlier closing
        // state and address untouched.
        m_isClosing = false;
        m_address = address;
        m_serverIdentity = address.getServerIdentity();

        return m_serverIdentity;
    }

    public IExceptionListener getExceptionListener() {
        return m_exceptionListener;
    }
    
    public synchronized void setExceptionListener(IExceptionListener listener) {
    	m_exceptionListener = listener;
    }

    public IConnectionListener getConnectionListener() {
        return m_connectionListener;
    }

    public synchronized void setConnectionListener(IConnectionListener listener) {
        m_connectionListener = listener;
    }

    /**
     * Needs a connector; before connect or after disconnect m_connector is null.
     */
    public IOrphanedReplyListener getOrphanedReplyListener() {
        return (IOrphanedReplyListener)m_connector.getOrphanedReplyListener();
    }

    /**
     * Goes straight to the current connector and is not kept for the next connect, which builds a
     * new one.
     */
    public synchronized void setOrphanedReplyListener(IOrphanedReplyListener listener) {
        m_connector.setOrphanedReplyListener(listener);
    }

    /**
     * Returns at once when not connected. Order matters: mark closing, set the connector pending
     * close, send a one-way removal for every listener, wake the renewal threads, then close the
     * connector.
     */
    public synchronized void disconnect() {
        if (m_connector == null)
            return;

        // Once disconnect has run, this flag stays true until the next successful connect. Until
        // then, renewals stop and errors from removing listeners are swallowed.
        m_isClosing = true;
        // closePending comes before the listener removals, which are still sent through this
        // connector.
        m_connector.closePending();

        // Listener and renewal-thread maps share this monitor, so no listener can be added and no
        // thread started while they are emptied.
        synchronized (m_mBeanToLocalListeners) {
            Iterator i = m_mBeanToLocalListeners.keySet().iterator();
            while (i.hasNext()) {
                String componentCanonicalName = (String) i.next();
                HashMap listenerDelegateMap =
                    (HashMap) m_mBeanToLocalListeners.get(
                        componentCanonicalName);
                Iterator j = listenerDelegateMap.keySet().iterator();
                while (j.hasNext()) {
                    NotificationListener listener =
                        (NotificationListener) j.next();
                    NotificationListenerDelegate delegate =
                        (NotificationListenerDelegate)
                            listenerDelegateMap.get(listener);
                    try {
                        // The ObjectName is rebuilt from the stored canonical string for the
                        // removal call.
                        ObjectName objectName =
                            new ObjectName(componentCanonicalName);
                        // Errors from each removal are caught and ignored so one failure cannot
                        // stop cleanup of the others.
                        m_connector.invokeOneway(
                            "jmx",
                            getMFNamespace(objectName),
                            componentCanonicalName,
                            "removeNotificationListener",
                            new Object[] {objectName, delegate},
                            new String[] {
                                OBJECTNAME_CLASSNAME,
                                NOTIFICATIONLISTENER_CLASSNAME},
                            m_requestTimeout);
                    }
                    catch (Exception e) {}
                    // The delegate is closed whether or not the removal was sent.
                    delegate.close();
                }
            }
            m_mBeanToLocalListeners.clear();

            // Woken threads see m_isClosing set and return false, ending their loops.
            Iterator<SubscriptionRenewalThread> threads =
                m_mBeanToSubscriptionRenewalThreads.values().iterator();
            while (threads.hasNext()) {
                SubscriptionRenewalThread thread = threads.next();
                synchronized (thread.getThreadLockObject()) {
                    m_needsRenewal = true;
                    thread.getThreadLockObject().notifyAll();
                }
            }
            // After this, a thread that wakes late also finds its entry gone and stops.
            m_mBeanToSubscriptionRenewalThreads.clear();
        }

        m_connector.close();
        m_connector = null;
    }

    /**
     * Values below ConnectorClient.REQUEST_TIMEOUT_MINIMUM are raised to it. A live connector gets
     * the new value at once; otherwise the next connect applies it.
     */
    public void setRequestTimeout(long milliseconds) {
        m_requestTimeout = (milliseconds >= ConnectorClient.REQUEST_TIMEOUT_MINIMUM) ?
            milliseconds : ConnectorClient.REQUEST_TIMEOUT_MINIMUM;
        if (m_connector != null)
            m_connector.setRequestTimeout(m_requestTimeout);
    }

    public long getRequestTimeout() {
        return m_requestTimeout;
    }

    /**
     * Seconds in, milliseconds stored: 90 becomes 90000. Affects subscriptions added or renewed
     * afterwards.
     */
    public void setNotificationSubscriptionTimeout(long seconds) {
        m_notificationSubscriptionTimeout = seconds * 1000;
    }

    /**
     * Integer division drops any sub-second remainder of the stored milliseconds.
     */
    public long getNotificationSubscriptionTimeout() {
        return m_notificationSubscriptionTimeout / 1000;
    }

    /**
     * Seconds in, milliseconds stored: 60 gives 60000 ms. Running threads use it from their next
     * wait, since each pass reads the field again.
     */
    public void setNotificationSubscriptionRenewalInterval(long interval) {
        m_notificationSubscriptionRenewalInterval = interval * 1000;
    }

    public long getNotificationSubscriptionRenewalInterval() {
        return m_notificationSubscriptionRenewalInterval/1000;
    }

  	/**
  	 * Read by testFailWhenDisconnected on each checked call, so it can be changed at any time.
  	 */
  	public void setFailWhenDisconnected(boolean failWhenDisconnected) {
  		m_failWhenDisconnected = failWhenDisconnected; 
  	}
  	
  	public boolean getFailWhenDisconnected() {
  		return m_failWhenDisconnected;
  	}
  	

    /**
     * Same as the four-argument form with no constructor arguments.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName)
    throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException {

        return createMBean(className, objectName, EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
    }


    /**
     * Sent to the server as a whole: the server-identity namespace with a null target name.
     */
    public ObjectInstance createMBean(
        String className,
        ObjectName objectName,
        Object[] params,
        String[] signature)
    throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException {

        // checkNullObjects also runs runTests, so a client without a server identity refuses this
        // with JMRuntimeException.
        checkNullObjects(className, objectName, params, signature);

        ObjectInstance returnValue = null;
        try {
            returnValue = (ObjectInstance)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "createMBean",
                new Object[]{className, objectName, params, signature},
                new String[]{
                    STRING_CLASSNAME,
                    OBJECTNAME_CLASSNAME,
                    OBJECT_ARRAY_CLASSNAME,
                    STRING_ARRAY_CLASSNAME}
            );
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(InstanceAlreadyExistsException iaee) {
            throw iaee;
        }
        catch(MBeanRegistrationException mre) {
            throw mre;
        }
        catch(MBeanException mbe) {
            throw mbe;
        }
        catch(NotCompliantMBeanException ncme) {
            throw ncme;
        }
        catch(Exception e) {

            // Runtime exceptions pass through as they are; any other checked exception is wrapped
            // by CommunicationException.create with the operation label.
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed createMBean");
        }

        return returnValue;
    }


    /**
     * Same as the five-argument loader form with no constructor arguments.
     */
    public ObjectInstance createMBean(
        String className,
        ObjectName objectName,
        ObjectName loaderName)
    throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException,
        InstanceNotFoundException {

        return createMBean(className, objectName, loaderName, EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
    }


    /**
     * The loader name travels as a second ObjectName argument, matching the signature's two
     * OBJECTNAME entries.
     */
    public ObjectInstance createMBean(
        String className,
        ObjectName objectName,
        ObjectName loaderName,
        Object[] params,
        String[] signature)
    throws
        ReflectionException,
        InstanceAlreadyExistsException,
        MBeanRegistrationException,
        MBeanException,
        NotCompliantMBeanException,
        InstanceNotFoundException {

        checkNullObjects(className, objectName, params, signature);

        ObjectInstance returnValue = null;
        try {
            returnValue = (ObjectInstance)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "createMBean",
                new Object[]{className, objectName, loaderName, params, signature},
                new String[]{
                    STRING_CLASSNAME,
                    OBJECTNAME_CLASSNAME,
                    OBJECTNAME_CLASSNAME,
                    OBJECT_ARRAY_CLASSNAME,
                    STRING_ARRAY_CLASSNAME}
            );
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(InstanceAlreadyExistsException iaee) {
            throw iaee;
        }
        catch(MBeanRegistrationException mre) {
            throw mre;
        }
        catch(MBeanException mbe) {
            throw mbe;
        }
        catch(NotCompliantMBeanException ncme) {
            throw ncme;
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed createMBean");
        }

        return returnValue;
    }


    /**
     * Besides the null checks, requires a server identity, a connector and, when that option is
     * on, a live connection.
     */
    private void checkNullObjects(
        String className,
        ObjectName objectName,
        Object[] params,
        String[] signature) {
        checkNotNull("className", className);
        checkNotNull("objectName", objectName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        runTests();
    }


    /**
     * Routed to the namespace found in objectName, falling back to the server identity, and
     * addressed to its canonical name.
     */
    public Object getAttribute(ObjectName objectName, String attribute)
    throws
        MBeanException,
        AttributeNotFoundException,
        InstanceNotFoundException,
        ReflectionException {

        // Arguments are checked before connection state, so a null argument gives
        // RuntimeOperationsException even when not connected.
        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);
        testConnector();
        testFailWhenDisconnected();

        Object returnValue = null;
        try {
            returnValue = m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "getAttribute",
                new Object[]{objectName, attribute},
                new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME}
            );
        }
         catch(MBeanException mbe) {
            throw mbe;
        }
        catch(AttributeNotFoundException anfe) {
            throw anfe;
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getAttribute");
        }

        return returnValue;
    }

    /**
     * The attribute names array is sent as is; an empty array is not rejected here.
     */
    public AttributeList getAttributes(ObjectName objectName, String[] attributes)
    throws
        InstanceNotFoundException,
        ReflectionException {

        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);
        testConnector();
        testFailWhenDisconnected();

        AttributeList returnValue = null;
        try {
            returnValue = (AttributeList)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "getAttributes",
                new Object[]{objectName, attributes},
                new String[]{OBJECTNAME_CLASSNAME, STRING_ARRAY_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getAttributes");
        }

        return returnValue;
    }

    /**
     * Server-wide call: needs a server identity and is sent to that namespace with no target.
     */
    public String getDefaultDomain() {
        runTests();

        String returnValue = null;
        try {
            returnValue = (String)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "getDefaultDomain",
                EMPTY_PARAMS_ARRAY,
                EMPTY_SIGNATURE_ARRAY
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getDefaultDomain");
        }

        return returnValue;
    }

    public String[] getDomains()
    throws
        IOException {
        runTests();

        String[] returnValue = null;
        try {
            returnValue = (String[])m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "getDomains",
                EMPTY_PARAMS_ARRAY,
                EMPTY_SIGNATURE_ARRAY
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getDomains");
        }

        return returnValue;
    }

    public Integer getMBeanCount() {
        runTests();

        Integer returnValue = null;
        try {
            returnValue = (Integer)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "getMBeanCount",
                EMPTY_PARAMS_ARRAY,
                EMPTY_SIGNATURE_ARRAY
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getMBeanCount");
        }

        return returnValue;
    }

    /**
     * checkObjectName does the same null check and connection tests that getAttribute does inline.
     */
    public MBeanInfo getMBeanInfo(ObjectName objectName)
    throws
        InstanceNotFoundException,
        IntrospectionException,
        ReflectionException {

        checkObjectName(objectName);

        MBeanInfo returnValue = null;
        try {
            returnValue = (MBeanInfo)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "getMBeanInfo",
                new Object[]{objectName},
                new String[]{OBJECTNAME_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(IntrospectionException ie) {
            throw ie;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getMBeanInfo");
        }
        return returnValue;
    }

    /**
     * Routed by the name's namespace but sent with a null target, unlike getMBeanInfo.
     */
    public ObjectInstance getObjectInstance(ObjectName objectName)
    throws
        InstanceNotFoundException {

        checkObjectName(objectName);

        ObjectInstance returnValue = null;
        try {
            returnValue = (ObjectInstance)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                null,
                "getObjectInstance",
                new Object[]{objectName},
                new String[]{OBJECTNAME_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed getObjectInstance");
        }

        return returnValue;
    }

    /**
     * The null literal selects the ClassLoader overload, so no per-call timeout is passed and the
     * context class loader is left as it is.
     */
    public Object invoke(
        ObjectName objectName,
        String operationName,
        Object[] params,
        String[] signature)
    throws
        InstanceNotFoundException,
        MBeanException,
        ReflectionException {

        return invoke( objectName,operationName,params,signature,null);

    }

    /**
     * Passes the per-call timeout on with no class loader.
     */
    public Object invoke(
            ObjectName objectName,
            String operationName,
            Object[] params,
            String[] signature,
            long timeout)
        throws
            InstanceNotFoundException,
            MBeanException,
            ReflectionException {

            return invoke( objectName,operationName,params,signature,timeout,null);

    }
    
    /**
     * When a loader is given it is the thread's context class loader for the length of the remote
     * call.
     */
    public Object invoke(
        ObjectName objectName,
        String operationName,
        Object[] params,
        String[] signature,
        ClassLoader loader)
    throws
        InstanceNotFoundException,
        MBeanException,
        ReflectionException {

        checkNotNull("objectName", objectName);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        testConnector();
        testFailWhenDisconnected();

        Object returnValue = null;
        ClassLoader existingContextLoader = null;
        try {
            if(loader != null) {
                existingContextLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
            }
            returnValue = m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "invoke",
                new Object[]{objectName, operationName, params, signature},
                new String[]{
                    OBJECTNAME_CLASSNAME,
                    STRING_CLASSNAME,
                    OBJECT_ARRAY_CLASSNAME,
                    STRING_ARRAY_CLASSNAME}
            );
        }
        catch(MBeanException mbe) {
            throw mbe;
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed invoke");
        }
        finally {
            // Restored only when it was replaced; existingContextLoader stays null otherwise.
            if(loader != null) {
                Thread.currentThread().setContextClassLoader(existingContextLoader);
            }
        }
        return returnValue;
    }


    /**
     * Same as the loader form above, but hands timeout to the connector's invoke as an extra
     * argument.
     */
    public Object invoke(
            ObjectName objectName,
            String operationName,
            Object[] params,
            String[] signature,
            long timeout,
            ClassLoader loader)
        throws
            InstanceNotFoundException,
            MBeanException,
            ReflectionException {

            checkNotNull("objectName", objectName);
            checkNotNull("operationName", operationName);
            checkNotNull("params", params);
            checkNotNull("signature", signature);
            testConnector();
            testFailWhenDisconnected();
            
            Object returnValue = null;
            ClassLoader existingContextLoader = null;
            try {
                if(loader != null) {
                    existingContextLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(loader);
                }
    
                returnValue = m_connector.invoke(
                    "jmx",
                    getMFNamespace(objectName),
                    objectName.getCanonicalName(),
                    "invoke",
                    new Object[]{objectName, operationName, params, signature},
                    new String[]{
                        OBJECTNAME_CLASSNAME,
                        STRING_CLASSNAME,
                        OBJECT_ARRAY_CLASSNAME,
                        STRING_ARRAY_CLASSNAME},
                        timeout
                );
            }
            catch(MBeanException mbe) {
                throw mbe;
            }
            catch(InstanceNotFoundException infe) {
                throw infe;
            }
            catch(ReflectionException re) {
                throw re;
            }
            catch(Exception e) {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
    
                throw CommunicationException.create(e, "Failed invoke");
            }
            finally {
                if(loader != null) {
                    Thread.currentThread().setContextClassLoader(existingContextLoader);
                }
            }

            return returnValue;
        }

    /**
     * Returns false before connect and after disconnect without asking the connector.
     */
    public boolean isConnected() {
        if (m_connector == null)
            return false;

        try {
            return m_connector.isConnected();
        }
        catch(NullPointerException e) {
            // a connection that breaks abruptly may surface as this exception
            return false;
        }
    }

    /**
     * Routed by namespace with a null target; the reply is unboxed, so the server must return a
     * Boolean.
     */
    public boolean isInstanceOf(ObjectName objectName, String className)
    throws
        InstanceNotFoundException {

        checkNotNull("objectName", objectName);
        checkNotNull("className", className);
        testConnector();
        testFailWhenDisconnected();

        Boolean returnValue = null;
        try {
            returnValue = (Boolean)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                null,
                "isInstanceOf",
                new Object[]{objectName, className},
                new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed isInstanceOf");
        }

        return returnValue.booleanValue();
    }

    /**
     * Routed by namespace with a null target, like isInstanceOf.
     */
    public boolean isRegistered(ObjectName objectName) {

        checkObjectName(objectName);

        Boolean returnValue = null;
        try {
            returnValue = (Boolean)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                null,
                "isRegistered",
                new Object[]{objectName},
                new String[]{OBJECTNAME_CLASSNAME}
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e,"Failed isRegistered");
        }

        return returnValue.booleanValue();
    }

    /**
     * Shared precondition for single-MBean calls: a non-null name, a connector and the optional
     * live-connection check.
     */
    private void checkObjectName(ObjectName objectName) {
        checkNotNull("objectName", objectName);
        testConnector();
        testFailWhenDisconnected();
    }

    /**
     * Server-wide even though objectName may be a pattern; a null objectName or query is passed
     * on, not rejected.
     */
    public Set queryMBeans(ObjectName objectName, QueryExp query) {
        runTests();

        Set returnValue = null;
        try {
            returnValue = (Set)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "queryMBeans",
                new Object[]{objectName, query},
                new String[]{OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME}
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed queryMBeans");
        }

        return returnValue;
    }

    public Set queryNames(ObjectName objectName, QueryExp query) {
        runTests();

        Set returnValue = null;
        try {
            returnValue = (Set)m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "queryNames",
                new Object[]{objectName, query},
                new String[]{OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME}
            );
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed queryNames");
        }

        return returnValue;
    }

    /**
     * The Attribute value travels with the request; the call returns nothing, so success is just
     * the absence of an exception.
     */
    public void setAttribute(ObjectName objectName, Attribute attribute)
    throws
        InstanceNotFoundException,
        AttributeNotFoundException,
        InvalidAttributeValueException,
        MBeanException,
        ReflectionException {

        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);
        testConnector();
        testFailWhenDisconnected();

        try {
            m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "setAttribute",
                new Object[]{objectName, attribute},
                new String[]{OBJECTNAME_CLASSNAME, ATTRIBUTE_CLASSNAME}
            );
        }
        catch(MBeanException mbe) {
            throw mbe;
        }
        catch(AttributeNotFoundException anfe) {
            throw anfe;
        }
        catch(InvalidAttributeValueException iave) {
            throw iave;
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed setAttribute");
        }
    }

    /**
     * Returns the server's list of attributes it set, which may be shorter than the one sent.
     */
    public AttributeList setAttributes(ObjectName objectName, AttributeList attributes)
    throws
        InstanceNotFoundException,
        ReflectionException {

        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);
        testConnector();
        testFailWhenDisconnected();

        AttributeList returnValue = null;
        try {
            returnValue = (AttributeList)m_connector.invoke(
                "jmx",
                getMFNamespace(objectName),
                objectName.getCanonicalName(),
                "setAttributes",
                new Object[]{objectName, attributes},
                new String[]{OBJECTNAME_CLASSNAME, ATTRIBUTELIST_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(ReflectionException re) {
            throw re;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed setAttributes");
        }

        return returnValue;
    }

    /**
     * Unlike other single-MBean calls, sent to the server-identity namespace with no target rather
     * than to the name's own namespace.
     */
    public void unregisterMBean(ObjectName objectName)
    throws
        InstanceNotFoundException,
        MBeanRegistrationException {

        checkNotNull("objectName", objectName);
        // runTests requires a server identity, since the call goes to that namespace.
        runTests();

        try {
            m_connector.invoke(
                "jmx",
                m_serverIdentity,
                null,
                "unregisterMBean",
                new Object[]{objectName},
                new String[]{OBJECTNAME_CLASSNAME}
            );
        }
        catch(InstanceNotFoundException infe) {
            throw infe;
        }
        catch(MBeanRegistrationException mre) {
            throw mre;
        }
        catch(Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e,"Failed unregisterMBean");
        }
    }

    /**
     * Order: server identity, then connector, then live connection; the first failing test decides
     * the exception type.
     */
    private void runTests() {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
    }

    /**
     * Uses the current default lease set through setNotificationSubscriptionTimeout.
     */
    public void addNotificationListener(
        ObjectName objectName,
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
    throws
        InstanceNotFoundException {

        addNotificationListener(
           objectName, listener, filter, handback,
           m_notificationSubscriptionTimeout);
    }

    /**
     * One delegate exists per MBean and local listener pair; each call adds another
     * filter-and-handback subscription to it and sends it to the server at once while holding the
     * listener-map monitor.
     */
    public void addNotificationListener(
            ObjectName objectName,
            NotificationListener listener,
            NotificationFilter filter,
            Object handback,
            long timeout)
        throws
            InstanceNotFoundException {

        // Skips testFailWhenDisconnected, so a listener can be added while the link is down; the
        // first send then fails inside renewSubscription and is reported, not thrown.
        checkObjectNameAndListener(listener, objectName);

        String canonicalName = objectName.getCanonicalName();

        synchronized (m_mBeanToLocalListeners) {
            HashMap localToRemoteListeners =
                (HashMap) m_mBeanToLocalListeners.get(canonicalName);
            // The first listener for this MBean creates its inner map.
            if (localToRemoteListeners == null) {
                localToRemoteListeners = new HashMap();
                m_mBeanToLocalListeners.put(
                    canonicalName,
                    localToRemoteListeners);
            }

            NotificationListenerDelegate delegate =
                (NotificationListenerDelegate)
                    localToRemoteListeners.get(listener);
            // The delegate is built on the current connector.
            if (delegate == null) {
                delegate =
                    new NotificationListenerDelegate(m_connector, listener);
                localToRemoteListeners.put(listener, delegate);
            }

            // The returned id identifies this filter and handback within the delegate and becomes
            // part of the compound id sent to the server.
            String handbackID = delegate.addSubscription(filter, handback);
            // Stored on the delegate, but later renewals send m_notificationSubscriptionTimeout
            // instead.
            delegate.setNotificationSubscriptionTimeout(timeout);
            // Failures here are not thrown to the caller; renewSubscription reports them once
            // through onNotificationListenerRenewalFailure.
            renewSubscription(objectName, delegate, filter, handbackID,timeout);

            // Starts a thread only if this MBean has none; false means its first wait is the full
            // renewal interval.
            startSubscriptionRenewalThread(objectName, false);
        }
    }

    public void addNotificationListener(
        ObjectName name,
        ObjectName listener,
        NotificationFilter filter,
        Object handback)
    throws
        InstanceNotFoundException {
        // Listeners given by ObjectName are not supported by this client.
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the listener-map monitor itself, which callers may already hold; a thread already
     * mapped for the name is left running and renewImmediately is then ignored.
     */
    private void startSubscriptionRenewalThread(
        ObjectName objectName, boolean renewImmediately) {
        String canonicalName = objectName.getCanonicalName();

        synchronized (m_mBeanToLocalListeners) {
            SubscriptionRenewalThread subscriptionRenewalThread =
                m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
            if (subscriptionRenewalThread == null) {
                subscriptionRenewalThread =
                    new SubscriptionRenewalThread(
                        objectName, renewImmediately);
                m_mBeanToSubscriptionRenewalThreads.put(
                    canonicalName, subscriptionRenewalThread);
                // Daemon, so these threads do not keep the JVM alive.
                subscriptionRenewalThread.setDaemon(true);
                subscriptionRenewalThread.start();
            }
        }
    }

    /**
     * Called from the reconnect handler; starts a thread with the short first wait for each MBean
     * that still has listeners and no thread.
     */
    private void restartSubscriptionRenewalThreads() {

        synchronized (m_mBeanToLocalListeners) {
            Iterator iterator = m_mBeanToLocalListeners.keySet().iterator();
            while (iterator.hasNext()) {
                try {
                    ObjectName objectName =
                        new ObjectName((String) iterator.next());
                    startSubscriptionRenewalThread(objectName, true);
                }
                catch (MalformedObjectNameException e) {
                    // A name that fails to parse is printed and skipped; other MBeans still get
                    // threads.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the disconnect handler. It stops all threads related to
     * the notification listener subscription renewals.
     */
    private void stopSubscriptionRenewalThreads() {
        synchronized (m_mBeanToLocalListeners) {
            Iterator<SubscriptionRenewalThread> iterator =
                m_mBeanToSubscriptionRenewalThreads.values().iterator();
            while (iterator.hasNext()) {
                // Interrupting a waiting thread makes wait throw InterruptedException, so
                // renewSubscriptions returns false.
                iterator.next().interrupt();
            }

            // With the map empty, a thread that is mid-renewal fails its containsValue check at
            // the next pair and stops.
            m_mBeanToSubscriptionRenewalThreads.clear();
        }
    }

    /**
     * <p>
     * Called by the subscription renewal thread, this method sleeps for <code>
     * m_notificationSubscriptionRenewalInterval</code> milliseconds then
     * renews all notification listener subscriptions that are related to the
     * MBean passed in as <code>objectName</code>.
     * </p>
     * <p>
     * While the renewals are happening, if the thread is no longer in the list
     * of live threads, stops execution and returns.
     * </p>
     * <p>
     * Returns <code>false</code> if this thread is to be stopped, and
     * <code>true</code> if it is to go around again.</p>
     */
    private boolean renewSubscriptions(
        ObjectName objectName,
        boolean renewImmediately,
        Object threadLockObject) {

        // Holding the thread's own lock object lets removeNotificationListener and disconnect wake
        // it with notifyAll.
        synchronized (threadLockObject) {

            try {
                // A thread no longer in the map stops before it waits at all.
                if (!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread())) {
                    return false;
                }

                // If returning from a disconnect then we renew immediately,
                // otherwise we sleep for the specified amount of time.
                long timeout = renewImmediately ?
                    1000 : m_notificationSubscriptionRenewalInterval;

                // Wait for the configured amount of time, unless interrupted
                // or if it has been specified that this thread should be stopped.
                long startTime = System.currentTimeMillis();
                // Reset here, so only a wake-up that comes after this point cuts the wait short.
                m_needsRenewal = false;
                // An interval of zero or less means no time limit: the thread waits until some
                // caller sets m_needsRenewal.
                if (timeout <= 0) {
                    while (!m_needsRenewal) {
                        threadLockObject.wait();
                    }
                }
                else {
                    // The remaining time is recomputed after each wake-up so unrelated wake-ups do
                    // not stretch the wait: with 30000 ms and a wake-up at 10000 ms, the next wait
                    // is about 20000 ms.
                    for (long waitTime = timeout;waitTime > 0 && !m_needsRenewal;waitTime = timeout - (System.currentTimeMillis() - startTime)) {
                    	threadLockObject.wait(waitTime);
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupt, as sent by stopSubscriptionRenewalThreads, ends the thread.
                return false;
            }
        }

        String canonicalName = objectName.getCanonicalName();
        HashMap localToRemoteListeners = null;
        Object[] entries = null;
        synchronized (m_mBeanToLocalListeners) {

            // State is checked again under the listener-map monitor because it may have changed
            // during the wait.
            if (m_isClosing) {
                return false;
            }

            if (!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread())) {
                return false;
            }

            localToRemoteListeners =
                (HashMap) m_mBeanToLocalListeners.get(canonicalName);

            // If there are no listeners left then just return
            if (localToRemoteListeners == null) {
                // The thread removes its own entry when its MBean has no listeners, so a later
                // addNotificationListener starts a new one.
                m_mBeanToSubscriptionRenewalThreads.remove(canonicalName);
                return false;
            }

            // Entries are copied so the renewals, which are remote calls, run without holding the
            // monitor.
            entries = localToRemoteListeners.entrySet().toArray();
        }

        for (int i = 0; i < entries.length; i++) {
            Map.Entry entry = (Map.Entry) entries[i];

            Object localListener = entry.getKey();
            NotificationListenerDelegate remoteListener =
                (NotificationListenerDelegate) entry.getValue();

            // Each pair holds the filter at index 0 and the handback id at index 1.
            ArrayList subscriptionRenewalPairs =
                remoteListener.getSubscriptionRenewalPairs();
            Iterator iterator = subscriptionRenewalPairs.iterator();

            while (iterator.hasNext()) {

                Object[] subscriptionRenewalPair = (Object[]) iterator.next();

                // If this thread has been killed while renewing subscriptions
                // then just stop renewing.
                if (!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread())) {
                    return false;
                }

                // If this thread has been interrupted while renewing
                // subscriptions then just stop renewing.
                if (Thread.currentThread().isInterrupted()) {
                    // Returning true after an interrupt leads to another pass, which stops either
                    // at the map check or when wait throws on the pending interrupt.
                    return true;
                }

                if (m_isClosing) {
                    return false;
                }

                // If there are no listeners left then just return
                if (!m_mBeanToLocalListeners.containsKey(canonicalName)) {
                    // True here leads to the next pass, which finds no listeners, removes this
                    // thread's entry and stops.
                    return true;
                }

                // If the listener has been removed then skip it
                if (!localToRemoteListeners.containsKey(localListener)) {
                    // A listener removed since the snapshot has each of its pairs skipped one by
                    // one.
                    continue;
                }

                // Renewals send the current default lease, not any per-call timeout given to
                // addNotificationListener.
                renewSubscription(
                    objectName,
                    remoteListener,
                    (NotificationFilter)subscriptionRenewalPair[0],
                    (String)subscriptionRenewalPair[1],
                    m_notificationSubscriptionTimeout);
            }
        }
        return true;
    }

    /**
     * Sends addNotificationListener with the lease; used both for the first subscription and for
     * every renewal, and never throws.
     */
    private void renewSubscription(
            ObjectName objectName,
            NotificationListenerDelegate delegate,
            NotificationFilter filter,
            String handbackID,
            long notificationSubscriptionTimeout) {
        // For the sake of renewal failure tracking we assume that the
        // canonical name, and the delegate, filter and handback ID hash
        // codes will identify a given failure.
        StringBuffer sb = new StringBuffer();
        sb.append(objectName.getCanonicalName().hashCode()).append('.');
        sb.append(delegate.hashCode()).append('.');
        sb.append((filter == null) ? 0 : filter.hashCode()).append('.');
        sb.append((handbackID == null) ? 0 : handbackID.hashCode());

        try {
            // While closing, nothing is sent and the failure key is cleared as if the send had
            // worked.
            if (!m_isClosing) {
	        	// A down connection becomes an exception so it takes the same reporting path as a
	        	// failed call.
	        	if (!m_connector.isConnected()) {
	            	throw new InvokeTimeoutCommsException("Not connected"); 
	        	}
                // The compound handback id, not the raw one, is sent; the filtered remove must
                // send the same form to match.
                Object[] params = new Object[] {
                    objectName,
                    delegate,
                    filter,
                    buildCompoundHandbackID(filter, handbackID),
                    new Long(notificationSubscriptionTimeout)
                };
                if (m_useOnewaySubscriptionRequests) {
                	m_connector.invokeOneway(
                			"jmx",
                			getMFNamespace(objectName),
                			objectName.getCanonicalName(),
                			ADD_NOTIFICATION_LISTENER_METHOD_NAME,
                			params,
                			ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE,
                			0);
                }
                else {
	                m_connector.invoke(
	                        "jmx",
	                        getMFNamespace(objectName),
	                        objectName.getCanonicalName(),
	                        ADD_NOTIFICATION_LISTENER_METHOD_NAME,
	                        params,
	                        ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE,
	                        0);
                }
            }

            // Success clears the key so a future failure of the same subscription is reported
            // again.
            m_renewalFailures.remove(sb.toString());
        }
        catch (Exception e) {
            // If there is a communication failure while renewing then
            // notify the connection listener of the failure.
            // We only notify a particular failure once - in the case
            // where we already notified of the same failure don't notify again.
            // Only notify if we aren't closing.
            if (m_isClosing) {
                return;
            }

            // Repeat failures of one subscription are reported only once until it next succeeds.
            if (m_renewalFailures.contains(sb.toString())) {
                return;
            }

            m_renewalFailures.add(sb.toString());

            // Called on whichever thread is sending, with no client monitor held.
            if (m_connectionListener != null) {
                m_connectionListener.onNotificationListenerRenewalFailure(e);
            }
        }
    }

    /**
     * Two delimiters, the filter hash or 0, a delimiter, then the handback id: a null filter and
     * id "7" give "\b\b0\b7"; a null id is appended as the text "null".
     */
    private String buildCompoundHandbackID(
        NotificationFilter filter, String handbackID) {
        StringBuffer sb = new StringBuffer();
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append((filter == null) ? 0 : filter.hashCode());
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append(handbackID);
        return sb.toString();
    }

    /**
     * Goes straight to the connector, so it needs one; a disconnect discards the connector along
     * with this registration.
     */
    public void registerRetryCallback(IRetryCallback rcb) {
    	m_connector.registerRetryCallback(rcb);
    }

    public void deregisterRetryCallback() {
    	m_connector.deregisterRetryCallback();
    }
    
    /**
     * Removes every subscription of this listener on the MBean: the delegate is dropped and
     * closed, and one two-argument remove is sent.
     */
    public void removeNotificationListener(
        ObjectName objectName,
        NotificationListener listener)
    throws
        InstanceNotFoundException,
        ListenerNotFoundException {

        checkObjectNameAndListener(listener, objectName);

        String canonicalName = objectName.getCanonicalName();
        NotificationListenerDelegate delegate = null;

        synchronized (m_mBeanToLocalListeners) {

            // Trigger the renewal thread so we don't renew a subscription
            // that the client has removed.
            SubscriptionRenewalThread subscriptionRenewalThread =
                m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
            if (subscriptionRenewalThread != null) {
                synchronized (subscriptionRenewalThread.getThreadLockObject()) {
                    m_needsRenewal = true;
                    subscriptionRenewalThread.getThreadLockObject().notifyAll();
                }
            }

            HashMap localToRemoteListeners =
                (HashMap) m_mBeanToLocalListeners.get(canonicalName);

            // An unknown MBean or listener returns quietly; ListenerNotFoundException comes only
            // from the server's reply.
            if (localToRemoteListeners == null) {
                return;
            }

            delegate =
                (NotificationListenerDelegate)
                    localToRemoteListeners.remove(listener);
            if (delegate == null) {
                return;
            }

            // Last listener gone: the MBean entry goes, and its renewal thread removes itself on
            // its next pass.
            if (localToRemoteListeners.isEmpty()) {
                m_mBeanToLocalListeners.remove(canonicalName);
                synchronized (m_notificationSourceUsages) {
                    m_notificationSourceUsages.remove(canonicalName);
                }
            }
        }

        // Closed before the remote call and outside the monitor.
        delegate.close();

        try {
            m_connector.invoke(
                    "jmx",
                    getMFNamespace(objectName),
                    objectName.getCanonicalName(),
                    "removeNotificationListener",
                    new Object[] {objectName, delegate},
                    new String[] {
                        OBJECTNAME_CLASSNAME,
                        NOTIFICATIONLISTENER_CLASSNAME});
        }
        catch (InstanceNotFoundException e) {
            // During or after disconnect, removal failures are ignored.
            if (m_isClosing) {
                return;
            }

            throw e;
        }
        catch (ListenerNotFoundException e) {
            if (m_isClosing) {
                return;
            }

            throw e;
        }
        catch (Exception e) {
            if (m_isClosing) {
                return;
            }
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed removeNotificationListener");
        }
    }

    public void removeNotificationListener(
        ObjectName objectName,
        ObjectName listener)
    throws
        InstanceNotFoundException,
        ListenerNotFoundException {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes one filter-and-handback subscription; the delegate and listener entry go only when
     * it has no subscriptions left.
     */
    public void removeNotificationListener(
        ObjectName objectName,
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
    throws
        InstanceNotFoundException,
        ListenerNotFoundException {

        checkObjectNameAndListener(listener, objectName);

        String canonicalName = objectName.getCanonicalName();
        String handbackID = null;
        NotificationListenerDelegate delegate = null;

        synchronized (m_mBeanToLocalListeners) {

            // Trigger the renewal thread so we don't renew a subscription
            // that the client has removed.
            SubscriptionRenewalThread subscriptionRenewalThread =
                m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
            if (subscriptionRenewalThread != null) {
                synchronized (subscriptionRenewalThread.getThreadLockObject()) {
                    m_needsRenewal = true;
                    subscriptionRenewalThread.getThreadLockObject().notifyAll();
                }
            }

            HashMap localToRemoteListeners =
                (HashMap) m_mBeanToLocalListeners.get(canonicalName);
            if (localToRemoteListeners == null) {
                return;
            }

            delegate =
                (NotificationListenerDelegate)
                    localToRemoteListeners.get(listener);
            if (delegate == null) {
                return;
            }

            // The remote call below is sent only when this returns a non-null id.
            handbackID = delegate.removeSubscription(filter, handback);
            if (delegate.getSubscriptionRenewalPairs().size() == 0) {
                delegate.close();
                localToRemoteListeners.remove(listener);
            }

            if (localToRemoteListeners.isEmpty()) {
                m_mBeanToLocalListeners.remove(canonicalName);
                synchronized (m_notificationSourceUsages) {
                    m_notificationSourceUsages.remove(canonicalName);
                }
            }
        }

        try {
            if (handbackID != null) {
                // Uses the same compound id form that renewSubscription sent when subscribing,
                // built from the same filter and id.
                m_connector.invoke(
                    "jmx",
                    getMFNamespace(objectName),
                    objectName.getCanonicalName(),
                    "removeNotificationListener",
                    new Object[] {
                        objectName,
                        delegate,
                        filter,
                        buildCompoundHandbackID(filter, handbackID)},
                    ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE);
            }
        }
        catch (InstanceNotFoundException e) {
            if (m_isClosing) {
                return;
            }

            throw e;
        }
        catch (ListenerNotFoundException e) {
            if (m_isClosing) {
                return;
            }

            throw e;
        }
        catch (Exception e) {
            if (m_isClosing) {
                return;
            }
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;

            throw CommunicationException.create(e, "Failed removeNotificationListener");
        }
    }

    /**
     * Listener operations need only a connector object; they skip testFailWhenDisconnected and the
     * server-identity check.
     */
    private void checkObjectNameAndListener(
        NotificationListener listener, ObjectName objectName) {
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        testConnector();
    }

    public void removeNotificationListener(
        ObjectName objectName,
        ObjectName listener,
        NotificationFilter filter,
        Object handback)
    throws
        InstanceNotFoundException,
        ListenerNotFoundException {
        throw new UnsupportedOperationException();
    }

    /**
     * Needs a connector; the value is not kept for the next connect.
     */
    public void setTraceMask(int maskValue) {
        m_connector.setTraceMask(maskValue);
    }

    public int getTraceMask() {
        return m_connector.getTraceMask();
    }

    /**
     * Values below CONNECT_TIMEOUT_MINIMUM are raised to it; a live connector gets the value now,
     * otherwise the next connect applies it.
     */
    public void setConnectTimeout(long milliseconds) {
        m_connectTimeout = (milliseconds >= ConnectorClient.CONNECT_TIMEOUT_MINIMUM) ?
                milliseconds : ConnectorClient.CONNECT_TIMEOUT_MINIMUM;
        if (m_connector != null)
            m_connector.setConnectTimeout(m_connectTimeout);
    }

    public long getConnectTimeout() {
        return m_connectTimeout;
    }

    public void setSocketConnectTimeout(long milliseconds) {
        // Negative values become 0.
        m_socketConnectTimeout = (milliseconds >= 0) ?
        		milliseconds : 0;
        if (m_connector != null)
            m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
    }

    public long getSocketConnectTimeout() {
        return m_socketConnectTimeout;
    }

    /**
     * Read by renewSubscription at each send, so the change applies from the next renewal.
     */
    public void setUseOnewaySubscriptionRequests(boolean useOneway) {
    	m_useOnewaySubscriptionRequests = useOneway;
    }
    
    public boolean getUseOnewaySubscriptionRequests() {
    	return m_useOnewaySubscriptionRequests;
    }

    public boolean isEnterpriseEnabled() {
        testConnector();
        testFailWhenDisconnected();
        // Needs a connector and, when that option is on, a live connection.
        return m_connector.isConnectionEnterpriseEnabled();
    }

    /**
     * Wraps an IllegalArgumentException in RuntimeOperationsException, giving messages such as
     * "objectName must not be null".
     */
    private void checkNotNull(String paramName, Object object) {
        if (object == null) {
            IllegalArgumentException e =
                new IllegalArgumentException(paramName + " must not be null");
            throw new RuntimeOperationsException(e);
        }
    }

    /**
     * One per MBean canonical name that has listeners; it loops on renewSubscriptions until that
     * returns false.
     */
    private final class SubscriptionRenewalThread extends Thread {
        private ObjectName objectName;
        private boolean renewImmediately;
        // Per-thread lock object used for waiting between renewals and
        // for waking this thread up.
        private Object threadLockObj = new Object();

        private SubscriptionRenewalThread(
            ObjectName objectName, boolean renewImmediately) {
            super("Notification Subscription Renewer - " +
                objectName.getCanonicalName());
            this.objectName = objectName;
            this.renewImmediately = renewImmediately;
        }

        public void run() {
            while (renewSubscriptions(
                objectName, renewImmediately, threadLockObj)) {
                // Only the first pass uses the one-second wait meant for reconnects.
                renewImmediately = false;
            }
        }

        public Object getThreadLockObject() {
            return threadLockObj;
        }
    }

    private void testOperationSupported() {
        // Raised when the address supplied no server identity, so server-wide calls have no
        // namespace to go to.
        if (m_serverIdentity == null) {
            throw new JMRuntimeException(
                "Operation unsupported for unbounded client connector.");
        }
    }

    private void testConnector() {
        if (m_connector == null) {
            throw new IllegalStateException("Not connected");
        }
    }

    private void testFailWhenDisconnected() {
    	// isConnected is asked only when the option is on.
    	if(m_failWhenDisconnected && !isConnected()) {
    		throw CommunicationException.create("Not currently connected");
    	}
    }
    
    private String getMFNamespace(ObjectName objectName) {
        // When the helper finds no namespace in the name, the server identity is used instead.
        String namespace = ObjectNameHelper.getMFNamespace(objectName);
        if (namespace == null) {
            namespace = m_serverIdentity;
        }
        return namespace;
    }

}
