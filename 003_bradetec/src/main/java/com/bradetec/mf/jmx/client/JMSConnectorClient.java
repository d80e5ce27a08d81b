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
 * Client-side IRemoteMBeanServer that forwards MBean server calls as "jmx" invocations over a
 * ConnectorClient. Local notification listeners are represented remotely by delegates, and one
 * thread per MBean periodically renews their subscriptions.
 */
public class JMSConnectorClient implements IRemoteMBeanServer
{
    /**
     * The underlying comm layer client connector
     */
    protected ConnectorClient m_connector;

    /**
     * Configurable exception and connection listeners
     */
    private IExceptionListener m_exceptionListener;
    private IConnectionListener m_connectionListener;
    
    /**
     * Indicates that the connector is being closed.  Used to filter exceptions
     */
    private volatile boolean m_isClosing = false;
    
    /**
     * Keys of notification listener renewal failures that have already been reported.
     */
    private HashSet m_renewalFailures = new HashSet();

    /**
     * The container identity of the remote server
     */
    private String m_serverIdentity;
    
    /**
     * When true, calls that check it throw CommunicationException immediately while not connected.
     */
    private boolean m_failWhenDisconnected = false;

    /**
     * Map of (HashMap<NotificationListener, NotificationListenerDelegate>) to an MBean name String (ObjectName.canonicalName()) 
     * for notification delivery to local notification listeners
     */
    private HashMap m_mBeanToLocalListeners = new HashMap();
    
    /**
     * Thread references for notification subscription renewal threads
     */
    private HashMap m_mBeanToSubscriptionRenewalThreads = new HashMap();

    /**
     * Notification source usages, keyed by MBean name String (ObjectName.getCanonicalName())
     */
    private HashMap m_notificationSourceUsages = new HashMap();

    /**
     * A static reference to the method used to set up a notification subscription
     */
    private static final String ADD_NOTIFICATION_LISTENER_METHOD_NAME = "addNotificationListener";

    /**
     * The compound handback id delimiter. This character is considered reserved in strings passed as non-local handbacks.
     */
    static final char COMPOUND_HANDBACK_ID_DELIMITER = '\b';

    private long m_requestTimeout = ConnectorClient.REQUEST_TIMEOUT_DEFAULT;
    /**
     * Kept in milliseconds, like the renewal interval below.
     */
    private long m_notificationSubscriptionTimeout = DurableConnector.DURABLE_SUBSCRIPTION_TTL;
    private long m_notificationSubscriptionRenewalInterval = 30000; /* 30 seconds */
    private long m_connectTimeout;
    private long m_socketConnectTimeout;
    private boolean m_useOnewaySubscriptionRequests = false;

    /** Empty parameters and signature for remote invocations */
    private static final Object[] EMPTY_PARAMS_ARRAY = new Object[]{};
    private static final String[] EMPTY_SIGNATURE_ARRAY = new String[]{};

    /** Common parameter types */
    private static final String OBJECT_CLASSNAME = Object.class.getName();
    private static final String STRING_CLASSNAME = String.class.getName();
    private static final String OBJECT_ARRAY_CLASSNAME = Object[].class.getName();
    private static final String STRING_ARRAY_CLASSNAME = String[].class.getName();
    private static final String LONG_CLASSNAME = Long.class.getName();
    private static final String OBJECTNAME_CLASSNAME = ObjectName.class.getName();
    private static final String ATTRIBUTE_CLASSNAME = Attribute.class.getName();
    private static final String ATTRIBUTELIST_CLASSNAME = AttributeList.class.getName();
    private static final String NOTIFICATIONLISTENER_CLASSNAME = NotificationListener.class.getName();
    private static final String NOTIFICATIONFILTER_CLASSNAME = NotificationFilter.class.getName();
    private static final String QUERYEXP_CLASSNAME = QueryExp.class.getName();
    /**
     * Used to remove the single subscription that matches a filter and handback.
     */
    private static final String[] ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE = 
        new String[] { OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME, NOTIFICATIONFILTER_CLASSNAME, OBJECT_CLASSNAME };
    /**
     * Used for add, and carries the subscription timeout as a Long.
     */
    private static final String[] ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE = 
        new String[] { OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME, NOTIFICATIONFILTER_CLASSNAME, OBJECT_CLASSNAME, LONG_CLASSNAME };

    
    /**
     * Binds this connector to a target JMS server.<br>
     * <br>
     * This version of connect passes zero as the idle parameter.
     * @param address the connector address used to connect
     * @return the identity of the remote server (or <code>null</code>)
     * @throws IllegalArgumentException if the connector is already anchored and the new address is different.
     * @throws IllegalStateException if the client is already connected (and was not disconnected cleanly)
     * @throws JMRuntimeException if the connection attempt failed
     */
    public synchronized String connect(JMSConnectorAddress address)
    {
        return connect(address, 0);
    }
    
    /**
     * Binds this connector to a target JMS server.
     * 
     * @param address the connector address used to connect
     * @param millisIdle value passed on to the underlying connector's connect
     * @return the identity of the remote server (or <code>null</code>)
     * @throws IllegalArgumentException if the connector is already anchored and the new address is different.
     * @throws IllegalStateException if the client is already connected (and was not disconnected cleanly)
     * @throws JMRuntimeException if the connection attempt failed
     */
    public synchronized String connect(JMSConnectorAddress address, long millisIdle)
    {
        // Once connected, the client is anchored to its address. m_address is set only after a
        // successful connect and is kept after disconnect(), so a reconnect must use an equal
        // address.
        if (m_address != null && !address.equals(m_address))
            throw new IllegalArgumentException("Cannot connect with a different address.");
        
        // disconnect() nulls m_connector, so connecting again after a clean disconnect is allowed.
        if (m_connector != null)
            throw new IllegalStateException("Already connected");

        m_isClosing = false;
        m_connector = new ConnectorClient("JMXCLIENT");
        m_connector.setRequestTimeout(m_requestTimeout);
        m_connector.setConnectTimeout(m_connectTimeout);
        m_connector.setSocketConnectTimeout(m_socketConnectTimeout);

        String managementNode = address.getManagementNode();
        // A null or empty management node leaves the connector's own setting unchanged.
        if (managementNode != null && managementNode.length() > 0)
            m_connector.setManagementNode(managementNode);
        
        // use the comm layer's connection listener to be notified when the connector disconnects/reconnects
        m_connector.setConnectionListener(new com.bradetec.mf.comm.IConnectionListener()
        {
            public String lrn;
            
            public void onFailure(Exception e)
            {
                // The listener fields are copied into locals so that a concurrent set to null
                // between the check and the call cannot cause a NullPointerException.
                IConnectionListener cl = m_connectionListener;
                if (cl != null)
                    cl.onFailure(e);
                
                // forward failure events to the optional exception listener
                IExceptionListener el = m_exceptionListener;
                if (el != null)
                    el.onException(e);
            }
            
            public void onReconnect(String reconnectLrn)
            {
                // save identity on the incoming thread so it is available to the new thread
                lrn = reconnectLrn;

                // The reconnect work runs on its own daemon thread so that the comm-layer thread
                // delivering the event never waits for this client's monitor.
                Thread thread = new Thread("JMSConnectorClient - Reconnect Handler")
                {
                    public void run()
                    {
                        synchronized (JMSConnectorClient.this)
                        {
                            // onDisconnect cleared the thread map, so this starts a new thread for
                            // every MBean that still has local listeners. Each thread renews about
                            // 1 second after reconnecting instead of after the full interval.
                            restartSubscriptionRenewalThreads();
                            IConnectionListener cl = m_connectionListener;
                            if (cl != null)
                                cl.onReconnect(lrn);
                        }
                    }
                };
                thread.setDaemon(true);
                thread.start();
            }
            
            public void onDisconnect()
            {
                synchronized (JMSConnectorClient.this)
                {
                    // Stops the renewal threads by interrupt. They are started again by
                    // onReconnect, not by any renewal thread.
                    stopSubscriptionRenewalThreads();
                    IConnectionListener cl = m_connectionListener;
                    if (cl != null)
                        cl.onDisconnect();
                }
            }
        });

        try
        {
            // connect to the target
            m_connector.connect(address.getEnv(), millisIdle);
        }

        catch (Exception e)
        {
            // clean up our connector
            if (m_connector != null)
            {
                m_connector.close();
                m_connector = null;
            }
            
            // report failure
            JMRuntimeException jre = new JMRuntimeException(e.getMessage());

            // attach the cause reflectively
            try
            {
                // Attaches the original exception as the cause. If that fails, the exception is
                // thrown with only the message.
                Method initCauseMethod = jre.getClass().getMethod("initCause", new Class[] { Throwable.class });
                initCauseMethod.invoke(jre, new Object[] { e});
            }
            catch(Exception exception)
            {
                // ignore errors
            }
            throw jre;
        }

        // mark this client as anchored: we only connect to the same server
        m_address = address;

        // save server's identity (or null)
        m_serverIdentity = address.getServerIdentity();
        return m_serverIdentity;
    }
    
    public IExceptionListener getExceptionListener()
    {
        return m_exceptionListener;
    }
    
    public synchronized void setExceptionListener(IExceptionListener listener)
    {
        m_exceptionListener = listener;
    }
    
    public IConnectionListener getConnectionListener()
    {
        return m_connectionListener;
    }

    public synchronized void setConnectionListener(IConnectionListener listener)
    {
        m_connectionListener = listener;
    }
    
    public IOrphanedReplyListener getOrphanedReplyListener()
    {
        // Requires a successful connect(), since these calls go straight to m_connector.
        return (IOrphanedReplyListener) m_connector.getOrphanedReplyListener();
    }
    
    public synchronized void setOrphanedReplyListener(IOrphanedReplyListener listener)
    {
        m_connector.setOrphanedReplyListener(listener);
    }
    
    /**
     * Releases a connection to the target JMS server.  If the remote connector is in pending mode,
     * it will indicate that this client is gone (so that proxies can be discarded) and the pending
     * flag will be cleared.
     */
    public synchronized void disconnect()
    {
        // may be called more than once: just return if not connected
        if (m_connector == null)
            return;

        // Set before any cleanup so that renewal threads stop and remove/renew failures are
        // silenced while the connection is torn down.
        m_isClosing = true;
        
        // tell the connector that we are done with pending notifications
        m_connector.closePending();
        
        // clean up the listener registrations
        synchronized (m_mBeanToLocalListeners)
        {
            // Iterates over copies of the keys so the maps can be cleared after the loop.
            String[] mBeans = (String[])m_mBeanToLocalListeners.keySet().toArray(new String[]{});
            for(int i = 0; i < mBeans.length; i++)
            {
                HashMap listeners = (HashMap)m_mBeanToLocalListeners.get(mBeans[i]);
                NotificationListener[] nls = (NotificationListener[])listeners.keySet().toArray(new NotificationListener[]{});
                for(int j = 0; j < nls.length; j++)
                {
                    NotificationListenerDelegate delegate = (NotificationListenerDelegate)listeners.get(nls[j]);
                    
                    // try to terminate the remote registration (server could be dead)
                    try
                    {
                        ObjectName objectName = new ObjectName(mBeans[i]);
                        // The two-argument removeNotificationListener drops every remote
                        // subscription made through this delegate. It is oneway and its failures
                        // are ignored, because the server may already be unreachable.
                        m_connector.invokeOneway("jmx", getMFNamespace(objectName), mBeans[i], 
                                 "removeNotificationListener", new Object[] { objectName, delegate }, new String[] { OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME}, m_requestTimeout);
                    }
                    catch(Exception e)
                    {
                        // ignore
                    }
                    delegate.close();
                }
            }
            m_mBeanToLocalListeners.clear();
            
            // stop all subscription renewal threads
            Iterator i = m_mBeanToSubscriptionRenewalThreads.values().iterator();
            while(i.hasNext())
            {
                Thread thread = (Thread)i.next();
                // Wakes the renewal thread early. It cannot continue until this lock is released,
                // and by then m_isClosing is set and the map is cleared, so it returns false.
                synchronized(thread)
                {
                    // wake the control thread
                    thread.notify();
                }
            }
            m_mBeanToSubscriptionRenewalThreads.clear();
        }

        // now close
        m_connector.close();
        m_connector = null;
    }

    /**
     * Sets the default invocation timeout in millis. If set to less than 10000 (10 seconds), it will be
     * set to 10000.
     * @param millis the default timeout in millis
     */
    public void setRequestTimeout(long millis)
    {
        // Values below 10000 are raised to it; for example, 5000 becomes 10000. The value also
        // applies to an already open connector.
        m_requestTimeout = (millis >= 10000) ? millis : 10000;
        if (m_connector != null)
            m_connector.setRequestTimeout(m_requestTimeout);
    }

    /**
     * Gets the default invocation timeout in millis.
     * @return the default timeout in millis (guaranteed to be at least 10000)
     */
    public long getRequestTimeout()
    {
        return m_requestTimeout;
    }

    /**
     * Sets the durable subscription timeout for notification subscriptions in seconds.
     * @param seconds the default timeout in seconds
     */
    public void setNotificationSubscriptionTimeout(long seconds)
    {
        // Stored in milliseconds: 90 seconds becomes 90000. The getter divides back, so a stored
        // 1500 ms reads as 1.
        m_notificationSubscriptionTimeout = seconds * 1000;
    }

    /**
     * Gets the durable subscription timeout for notification subscriptions in seconds.
     * @return the default subscription timeout for notification subscriptions in seconds
     */
    public long getNotificationSubscriptionTimeout()
    {
        return m_notificationSubscriptionTimeout / 1000;
    }

    /**
     * Sets the notification subscription refresh interval in seconds.
     * @param seconds the default subscription refresh interval in seconds
     */
    public void setNotificationSubscriptionRenewalInterval(long seconds)
    {
        // Stored in milliseconds, for example 30 seconds becomes 30000. It is read by the renewal
        // threads at each wait, so a change applies from their next wait.
        m_notificationSubscriptionRenewalInterval = seconds * 1000;
    }

    /**
     * Gets the notification subscription refresh interval in seconds.
     * @return the interval between subscription refreshes for notification subscriptions in seconds
     */
    public long getNotificationSubscriptionRenewalInterval()
    {
        return m_notificationSubscriptionRenewalInterval / 1000;
    }

    public void setFailWhenDisconnected(boolean fail) 
    {
        m_failWhenDisconnected = fail;
    }

    public boolean getFailWhenDisconnected() 
    {
        return m_failWhenDisconnected;
    }
    
    /**
     * Registers a remote MBean.
     * @param serverTypeName the fully qualified classname of the MBean
     * @param objectName the ObjectName of the MBean
     * @return the ObjectInstance representing the remote MBean
     * @throws ReflectionException thrown by the remote MBeanServer
     * @throws InstanceAlreadyExistsException remote host declared that MBean already exists
     * @throws MBeanRegistrationException thrown by the remote MBeanServer
     * @throws MBeanException thrown by the remote MBeanServer
     * @throws NotCompliantMBeanException thrown by the remote MBeanServer
     * @throws CommunicationException if the remote invocation fails
     */
    public ObjectInstance createMBean(String serverTypeName, ObjectName objectName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException
    {
        return createMBean(serverTypeName, objectName, EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
    }

    /**
     * Registers a remote MBean with the given parameters.
     * @param serverTypeName the fully qualified classname of the MBean
     * @param objectName the ObjectName of the MBean
     * @param params constructor parameters 
     * @param signature constructor signature
     * @return the ObjectInstance representing the remote MBean
     * @throws ReflectionException thrown by the remote MBeanServer
     * @throws InstanceAlreadyExistsException remote host declared that MBean already exists
     * @throws MBeanRegistrationException thrown by the remote MBeanServer
     * @throws MBeanException thrown by the remote MBeanServer
     * @throws NotCompliantMBeanException thrown by the remote MBeanServer
     * @throws CommunicationException if the remote invocation fails
     */
    public ObjectInstance createMBean(String serverTypeName,
                                      ObjectName objectName, 
                                      Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException
    {
        checkNotNull("className", serverTypeName);
        checkNotNull("objectName", objectName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);

        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            // Server-level operations target the server container identity with no MBean name,
            // unlike per-MBean calls, which use getMFNamespace.
            return (ObjectInstance)m_connector.invoke("jmx",
                                                      m_serverIdentity, 
                                                      null,
                                                      "createMBean", 
                                                      new Object[] { serverTypeName, objectName, params, signature }, 
                                                      new String[] { STRING_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME });
        }
        catch(ReflectionException e)
        {
            // The declared JMX exceptions are rethrown as they are so that the catch-all below
            // does not wrap them.
            throw e;
        }
        catch(InstanceAlreadyExistsException e)
        {
            throw e;
        }
        catch(MBeanRegistrationException e)
        {
            throw e;
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(NotCompliantMBeanException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // RuntimeExceptions, including RuntimeOperationsException from the remote side, pass
            // through unchanged. Any other checked exception not caught above is wrapped in
            // CommunicationException.
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed createMBean");
        }
    }

    /**
     * Registers a remote MBean with a custom loader.
     * @param serverTypeName the fully qualified classname of the MBean
     * @param objectName the ObjectName of the MBean
     * @param loaderName the ObjectName of the MBean to use as a loader
     * @return the ObjectInstance representing the remote MBean
     * @throws ReflectionException thrown by the remote MBeanServer
     * @throws InstanceAlreadyExistsException remote host declared that MBean already exists
     * @throws MBeanRegistrationException thrown by the remote MBeanServer
     * @throws MBeanException thrown by the remote MBeanServer
     * @throws NotCompliantMBeanException thrown by the remote MBeanServer
     * @throws InstanceNotFoundException if the specified loader name is not found
     * @throws CommunicationException if the remote invocation fails
     */
    public ObjectInstance createMBean(String serverTypeName, 
                                      ObjectName objectName, 
                                      ObjectName loaderName)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException
    {
        return createMBean(serverTypeName, objectName, loaderName, 
            EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
    }
    
    
    /**
     * Registers a remote MBean with a custom loader with the specified parameters.
     * @param serverTypeName the fully qualified classname of the MBean
     * @param objectName the ObjectName of the MBean
     * @param loaderName the ObjectName of the MBean to use as a loader
     * @param params constructor parameters 
     * @param signature constructor signature
     * @return the ObjectInstance representing the remote MBean
     * @throws ReflectionException thrown by the remote MBeanServer
     * @throws InstanceAlreadyExistsException remote host declared that MBean already exists
     * @throws MBeanRegistrationException thrown by the remote MBeanServer
     * @throws MBeanException thrown by the remote MBeanServer
     * @throws NotCompliantMBeanException thrown by the remote MBeanServer
     * @throws InstanceNotFoundException if the specified loader name is not found
     * @throws CommunicationException if the remote invocation fails
     */
    public ObjectInstance createMBean(String serverTypeName, 
                                      ObjectName objectName, 
                                      ObjectName loaderName,
                                      Object[] params,
                                      String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException,
               MBeanRegistrationException, MBeanException,
               NotCompliantMBeanException, InstanceNotFoundException
    {
        checkNotNull("className", serverTypeName);
        checkNotNull("objectName", objectName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);

        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (ObjectInstance)m_connector.invoke("jmx",
                                                      m_serverIdentity, 
                                                      null,
                                                      "createMBean", 
                                                      new Object[] { serverTypeName, objectName, loaderName, params, signature }, 
                                                      new String[] { STRING_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME });
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(InstanceAlreadyExistsException e)
        {
            throw e;
        }
        catch(MBeanRegistrationException e)
        {
            throw e;
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(NotCompliantMBeanException e)
        {
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed createMBean");
        }
        
    }

    public Object getAttribute(ObjectName objectName, String attribute)
        throws MBeanException, AttributeNotFoundException,
               InstanceNotFoundException, ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return m_connector.invoke("jmx", 
                                      getMFNamespace(objectName), 
                                      objectName.getCanonicalName(),
                                      "getAttribute", 
                                      new Object[] { objectName, attribute },
                                      new String[] { OBJECTNAME_CLASSNAME, STRING_CLASSNAME });
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(AttributeNotFoundException e)
        {
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getAttribute");
        }
    }

    public AttributeList getAttributes(ObjectName objectName, String[] attributes)
        throws InstanceNotFoundException, ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (AttributeList)m_connector.invoke("jmx",
                                                     getMFNamespace(objectName),
                                                     objectName.getCanonicalName(),
                                                     "getAttributes", 
                                                     new Object[] { objectName, attributes },
                                                     new String[] { OBJECTNAME_CLASSNAME, STRING_ARRAY_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getAttributes");
        }
    }

    public String getDefaultDomain()
    {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (String)m_connector.invoke("jmx", 
                                              m_serverIdentity, 
                                              null, 
                                              "getDefaultDomain",
                                              EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getDefaultDomain");
        }
    }

    public String[] getDomains()
        throws IOException
    {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (String[])m_connector.invoke("jmx", 
                                                m_serverIdentity,
                                                null,
                                                "getDomains", 
                                                EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getDomains");
        }
    }
    
    public Integer getMBeanCount()
    {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (Integer)m_connector.invoke("jmx", 
                                               m_serverIdentity,
                                               null, 
                                               "getMBeanCount",
                                               EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getMBeanCount");
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName objectName)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException
    {
        checkNotNull("objectName", objectName);
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (MBeanInfo)m_connector.invoke("jmx", 
                                                 getMFNamespace(objectName), 
                                                 objectName.getCanonicalName(),
                                                 "getMBeanInfo", 
                                                 new Object[] { objectName },
                                                 new String[] { OBJECTNAME_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(IntrospectionException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getMBeanInfo");
        }
    }

    public ObjectInstance getObjectInstance(ObjectName objectName)
        throws InstanceNotFoundException
    {
        checkNotNull("objectName", objectName);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (ObjectInstance)m_connector.invoke("jmx", 
                                                      getMFNamespace(objectName), 
                                                      null,
                                                      "getObjectInstance", 
                                                      new Object[] { objectName }, 
                                                      new String[] { OBJECTNAME_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed getObjectInstance");
        }
    }
    
    public Object invoke(ObjectName objectName, String operationName, Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // A null ClassLoader selects the overload that leaves the thread's context loader alone
        // and uses the default request timeout.
        return invoke(objectName, operationName, params, signature, null);
    }

    public Object invoke(ObjectName objectName, String operationName, Object[] params,
                         String[] signature, long timeout)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        return invoke(objectName, operationName, params, signature, timeout, null);
    }
    
    /**
     * Sets a context class loader before invoking with the default timeout
     */
    public Object invoke(ObjectName objectName, 
                         final String operationName, 
                         Object[] params,
                         String[] signature, 
                         ClassLoader cl)
        throws InstanceNotFoundException, MBeanException,
               ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        ClassLoader previousClassLoader = null;
        try
        {
            // set the requested class loader as thread context class loader
            if ( cl != null )
            {
                // The caller's context loader is saved and restored in finally, so it comes back
                // even when the invocation throws.
                previousClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(cl);
            }

            return m_connector.invoke("jmx", 
                                      getMFNamespace(objectName), 
                                      objectName.getCanonicalName(),
                                      "invoke", 
                                      new Object[] { objectName, operationName, params, signature },
                                      new String[] { OBJECTNAME_CLASSNAME, STRING_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME });
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed invoke");
        }
        finally
        {
            // restore thread context classloader to previous if asked to set it
            if ( cl != null )
                Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Sets a context class loader before invoking and calls the overloaded method that allows custom
     * timeout values
     */
    public Object invoke(ObjectName objectName, 
                         final String operationName, 
                         Object[] params,
                         String[] signature, 
                         long timeout,
                         ClassLoader cl)
        throws InstanceNotFoundException, MBeanException,
               ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        ClassLoader previousClassLoader = null;
        try
        {
            // set the requested class loader as thread context class loader
            if ( cl != null )
            {
                previousClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(cl);
            }

            return m_connector.invoke("jmx", 
                                      getMFNamespace(objectName), 
                                      objectName.getCanonicalName(),
                                      "invoke", 
                                      new Object[] { objectName, operationName, params, signature },
                                      new String[] { OBJECTNAME_CLASSNAME, STRING_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME },
                                      timeout);
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed invoke");
        }
        finally
        {
            // restore thread context classloader to previous if asked to set it
            if ( cl != null )
                Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }
    
    /**
     * Checks the state of the connector to determine the connection state.
     */
    public boolean isConnected()
    {
        // m_connector is read twice without the lock. If disconnect() nulls it in between, the
        // resulting NullPointerException is reported as not connected.
        if (m_connector == null)
            return false;

        try
        {
            return m_connector.isConnected();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    public boolean isInstanceOf(ObjectName objectName,
                                String serverTypeName)
        throws InstanceNotFoundException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("className", serverTypeName);
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return ((Boolean)m_connector.invoke("jmx", 
                                                getMFNamespace(objectName), 
                                                null, 
                                                "isInstanceOf", 
                                                new Object[] { objectName, serverTypeName }, 
                                                new String[] { OBJECTNAME_CLASSNAME, STRING_CLASSNAME })).booleanValue();
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed isInstanceOf");
        }
    }

    public boolean isRegistered(ObjectName objectName)
    {
        checkNotNull("objectName", objectName);
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return ((Boolean)m_connector.invoke("jmx", 
                                                getMFNamespace(objectName), 
                                                null, 
                                                "isRegistered", 
                                                new Object[] { objectName }, 
                                                new String[] { OBJECTNAME_CLASSNAME })).booleanValue();
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed isRegistered");
        }
    }

    public Set queryMBeans(ObjectName objectNamePattern, QueryExp queryExp)
    {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (Set)m_connector.invoke("jmx", 
                                           m_serverIdentity, 
                                           null, 
                                           "queryMBeans", 
                                           new Object[] { objectNamePattern, queryExp }, 
                                           new String[] { OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME });
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed queryMBeans");
        }
    }

    public Set queryNames(ObjectName objectNamePattern, QueryExp queryExp)
    {
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (Set)m_connector.invoke("jmx", 
                                           m_serverIdentity, 
                                           null, 
                                           "queryNames", 
                                           new Object[] { objectNamePattern, queryExp }, 
                                           new String[] { OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME });
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed queryNames");
        }
    }

    public void setAttribute(ObjectName objectName, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException,
               ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);

        testConnector();
        testFailWhenDisconnected();

        try
        {
            m_connector.invoke("jmx", 
                               getMFNamespace(objectName), 
                               objectName.getCanonicalName(),
                               "setAttribute", 
                               new Object[] { objectName, attribute }, 
                               new String[] { OBJECTNAME_CLASSNAME, ATTRIBUTE_CLASSNAME });
        }
        catch(MBeanException e)
        {
            throw e;
        }
        catch(AttributeNotFoundException e)
        {
            throw e;
        }
        catch(InvalidAttributeValueException e)
        {
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed setAttribute");
        }
    }

    public AttributeList setAttributes(ObjectName objectName, AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);

        testConnector();
        testFailWhenDisconnected();

        Object invocationResult = null;
        try
        {
            return (AttributeList)m_connector.invoke("jmx", 
                                                     getMFNamespace(objectName), 
                                                     objectName.getCanonicalName(),
                                                     "setAttributes", 
                                                     new Object[] { objectName, attributes }, 
                                                     new String[] { OBJECTNAME_CLASSNAME, ATTRIBUTELIST_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(ReflectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed setAttributes");
        }
    }

    public void unregisterMBean(ObjectName objectName)
        throws InstanceNotFoundException, MBeanRegistrationException
    {
        checkNotNull("objectName", objectName);
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();

        try
        {
            m_connector.invoke("jmx", 
                               m_serverIdentity, 
                               null,
                               "unregisterMBean", new Object[] { objectName },
                               new String[] { OBJECTNAME_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            throw e;
        }
        catch(MBeanRegistrationException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed unregisterMBean");
        }
    }

    /***
     * Sets the notification subscription timeout to the 
     * client connector's value before registering.
     */
    public void addNotificationListener(ObjectName objectName, NotificationListener listener, NotificationFilter filter, Object handback)
    throws InstanceNotFoundException
    {
        addNotificationListener(objectName, listener, filter, handback, m_notificationSubscriptionTimeout);
    }

    public void addNotificationListener(ObjectName objectName, 
                                        NotificationListener listener, 
                                        NotificationFilter filter, 
                                        Object handback, long timeout)
        throws InstanceNotFoundException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        // There is no testFailWhenDisconnected() here. The subscription is recorded locally even
        // while disconnected and is registered remotely by a later renewal.
        testConnector();

        String mBeanName = objectName.getCanonicalName();
        synchronized (m_mBeanToLocalListeners)
        {
            HashMap localListenerAssociations = (HashMap)m_mBeanToLocalListeners.get(mBeanName); 
            if (localListenerAssociations == null)
            {
                localListenerAssociations = new HashMap();
                m_mBeanToLocalListeners.put(mBeanName, localListenerAssociations);
            }

            // One delegate exists per (MBean, local listener) pair, and it is reused for every
            // filter/handback pair added for that listener.
            NotificationListenerDelegate delegate = (NotificationListenerDelegate)localListenerAssociations.get(listener);
            if(delegate == null)
            {
                delegate = new NotificationListenerDelegate(m_connector, listener);
                localListenerAssociations.put(listener, delegate);
            }

            // add the client's listener handback to the delegate for local posting
            String localHandbackID = delegate.addSubscription(filter, handback);

            // save the timeout for any outgoing subscriptions from this delegate
            delegate.setNotificationSubscriptionTimeout(timeout);

            // subscribe remotely now, then keep the subscription alive periodically
            renewSubscription(objectName, delegate, filter, localHandbackID, timeout, false);
            // Passing false means the first renewal waits the full interval, since the
            // subscription was just sent above.
            startSubscriptionRenewalThread(objectName, false);
        }
    }
    
    public void addNotificationListener(ObjectName observed, ObjectName listener, 
                                        NotificationFilter filter, Object handback)
        throws InstanceNotFoundException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Callers must be able to hold m_mBeanToLocalListeners. The lock is reentrant, so calls made
     * while already holding it are fine.
     */
    private void startSubscriptionRenewalThread(ObjectName objectName, boolean immediately)
    {
        String mBeanName = objectName.getCanonicalName();

        synchronized(m_mBeanToLocalListeners)
        {
            Thread t = (Thread)m_mBeanToSubscriptionRenewalThreads.get(mBeanName);
            // At most one renewal thread runs per MBean canonical name. Callers must hold
            // m_mBeanToLocalListeners.
            if(t == null)
            {
                t = new SubscriptionRenewalThread(objectName, immediately);
                m_mBeanToSubscriptionRenewalThreads.put(mBeanName, t);
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Runs with the client monitor held, from the reconnect handler thread.
     */
    private void restartSubscriptionRenewalThreads()
    {
        synchronized(m_mBeanToLocalListeners)
        {
            for(Iterator i = m_mBeanToLocalListeners.keySet().iterator(); i.hasNext();)
            {
                try
                {
                    // Keys are canonical names taken from valid ObjectNames, so they parse again.
                    startSubscriptionRenewalThread(new ObjectName((String)i.next()), true);
                }
                catch (MalformedObjectNameException e)
                {
                    // keys are canonical names saved from valid ObjectName objects
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopSubscriptionRenewalThreads()
    {
        synchronized(m_mBeanToLocalListeners)
        {
            for(Iterator i = m_mBeanToSubscriptionRenewalThreads.values().iterator(); i.hasNext();)
            {
                Thread t = (Thread)i.next();
                // Interrupt rather than notify is used here. A thread blocked in wait gets
                // InterruptedException, and a thread mid-renewal sees the flag or its missing map
                // entry.
                t.interrupt();
            }
            
            // Clearing the map makes every thread's containsValue check fail, which ends it.
            m_mBeanToSubscriptionRenewalThreads.clear();
        }
    }

    /**
     * Renewal loop for one MBean. Only its first pass may use the short post-reconnect wait.
     */
    private final class SubscriptionRenewalThread extends Thread
    {
        private ObjectName objectName;
        private boolean renewImmediately;

        private SubscriptionRenewalThread(ObjectName objectName, boolean immediately)
        {
            super("Notification Subscription Renewer - " + objectName.getCanonicalName());
            this.objectName = objectName;
            this.renewImmediately = immediately;
        }

        public void run()
        {
            // Ends as soon as renewSubscriptions returns false, meaning deregistered, interrupted
            // while waiting, closing, or no listeners left.
            while(renewSubscriptions(objectName,  renewImmediately))
            {
                renewImmediately = false;
            }
        }
    }

    // Waits, then renews all subscriptions for the MBean; returns false when the calling renewal thread should stop
    private boolean renewSubscriptions(ObjectName objectName, boolean now)
    {
        // wait for the renewal interval (or briefly if renewing immediately)
        synchronized(Thread.currentThread())
        {
            try
            {
                // stop if this thread is no longer registered
                if(!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()))
                    return false;

                // Waits on this thread's own monitor, which is the object that disconnect() and
                // removeNotificationListener() notify to cut the wait short. After a reconnect the
                // first wait is 1 second rather than the full interval. An interval of 0 makes
                // wait(0) block until notified, and a negative interval makes wait throw
                // IllegalArgumentException.
                Thread.currentThread().wait(now ? 1000 : m_notificationSubscriptionRenewalInterval);
            }
            catch(InterruptedException e)
            {
                return false;
            }
        }
        
        String mBeanName = objectName.getCanonicalName();
        Object[] associationArray = null;
        Object[] subscriptionArray = null;
        HashMap mBeanAssociations;
        synchronized(m_mBeanToLocalListeners)
        {
            if(m_isClosing)
                return false;

            // just in case we got notified while we were waiting...
            if(!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()))
                return false;

            mBeanAssociations = (HashMap)m_mBeanToLocalListeners.get(mBeanName);
            
            // no listeners remain for this MBean
            if(mBeanAssociations == null)
            {
                // The thread deregisters itself when the MBean has no listeners left. A later
                // addNotificationListener for the same MBean then starts a fresh thread, because
                // startSubscriptionRenewalThread only creates one when none is mapped.
                m_mBeanToSubscriptionRenewalThreads.remove(mBeanName);
                return false;
            }
            
            // Takes a snapshot of the entries so that the remote renewal calls below run without
            // holding m_mBeanToLocalListeners. That keeps add and remove calls from blocking
            // behind slow remote invocations.
            associationArray = mBeanAssociations.entrySet().toArray();
        }
        
        // renew outside the sync block
        for(int i = 0; i < associationArray.length; i++)
        {
            Map.Entry listenerAssociation = (Map.Entry)associationArray[i];
            NotificationListener listener = (NotificationListener)listenerAssociation.getKey();
            NotificationListenerDelegate delegate = (NotificationListenerDelegate)listenerAssociation.getValue();

            ArrayList subscriptionRenewalPairs = delegate.getSubscriptionRenewalPairs();
            for(Iterator j = subscriptionRenewalPairs.iterator(); j.hasNext();)
            {
                Object[] subscriptionRenewalPair = (Object[])j.next();
                
                // make sure the control thread is still registered as valid
                if(!m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()))
                    return false;
                
                // let the thread be interrupted by methods that want to regain control (stopSubscriptionRenewalThreads(), for instance)
                if(Thread.currentThread().isInterrupted())
                    return true;
                
                // did disconnect occur?
                if(m_isClosing)
                    return false;

                // did some other function remove this entry while we were in process?
                if(!m_mBeanToLocalListeners.containsKey(mBeanName))
                    return true;
                
                // did some other function remove the NotificationListener (not just its delegate)
                if(!mBeanAssociations.containsKey(listener))
                    continue;
                
                // Renewals always send the client-wide m_notificationSubscriptionTimeout, not the
                // timeout given to the addNotificationListener call that created the subscription.
                // Element 0 of each pair is the remote filter and element 1 is the local handback
                // ID.
                renewSubscription(objectName, delegate, (NotificationFilter)subscriptionRenewalPair[0], (String)subscriptionRenewalPair[1], m_notificationSubscriptionTimeout, true);
            }
        }
        return true;
    }

    // Registers (or re-registers) the subscription remotely; a failure is reported to the connection listener once
    private void renewSubscription(ObjectName objectName, NotificationListenerDelegate delegate, NotificationFilter remoteFilter, String remoteHandbackID, long timeout, boolean reAdding)
    {
        StringBuffer failureIndex = new StringBuffer();
        failureIndex.append(objectName.getCanonicalName().hashCode()).append('.');
        failureIndex.append(delegate.hashCode()).append('.');
        failureIndex.append((remoteFilter == null) ? 0 : remoteFilter.hashCode()).append('.');
        failureIndex.append((remoteHandbackID == null) ? 0 : remoteHandbackID.hashCode());
        
        try
        {
            if(!m_isClosing)
            {
                // Throwing here sends a disconnected state down the same failure-reporting path as
                // a failed remote call.
                if(!m_connector.isConnected())
                    throw new InvokeTimeoutCommsException("Not connected");

                // the target only knows about the stub for the delegate, not the local (real) listener
                Object[] addParams = new Object[]{objectName, delegate, remoteFilter, buildCompoundHandbackID(remoteFilter, remoteHandbackID),new Long(timeout)};
                if(m_useOnewaySubscriptionRequests)
                {
                    // A oneway request gets no reply, so a remote failure to subscribe is not seen
                    // here and is not reported.
                    m_connector.invokeOneway("jmx", 
                            getMFNamespace(objectName), 
                            objectName.getCanonicalName(),
                            ADD_NOTIFICATION_LISTENER_METHOD_NAME, addParams,
                            ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE, 0);
                }
                else
                {
                    m_connector.invoke("jmx", 
                            getMFNamespace(objectName), 
                            objectName.getCanonicalName(),
                            ADD_NOTIFICATION_LISTENER_METHOD_NAME, addParams,
                            ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE, 0);
                }
            }
            // A successful renewal clears the key, so the next failure of the same subscription is
            // reported again. The key is also cleared when the call is skipped because the client
            // is closing.
            m_renewalFailures.remove(failureIndex.toString());
        }
        catch (Exception e)
        {
            // Once disconnect() has begun, failures are expected and are neither recorded nor
            // reported.
            if(m_isClosing)
                return;
            
            // swallow repeated failures of the same kind
            if(!m_renewalFailures.contains(failureIndex.toString()))
            {
                m_renewalFailures.add(failureIndex.toString());
                if(m_connectionListener != null)
                {
                    m_connectionListener.onNotificationListenerRenewalFailure(e);
                }
            }
        }
    }

    private String buildCompoundHandbackID(NotificationFilter remotefilter, String remoteHandbackID)
    {
        StringBuffer compoundHandback = new StringBuffer();
        
        // Format is delimiter, delimiter, filter hash, delimiter, handback ID. For example, a
        // filter with hash 42 and handback ID "7" give "\b\b42\b7", and a null filter gives
        // "\b\b0\b7". The remove call must rebuild exactly this string from the same filter and ID
        // for the server to match the subscription.
        compoundHandback.append(COMPOUND_HANDBACK_ID_DELIMITER);
        compoundHandback.append(COMPOUND_HANDBACK_ID_DELIMITER);

        // append the hashCode of the remote NotificationFilter.
        compoundHandback.append(remotefilter == null ? 0 : remotefilter.hashCode());
        
        // append the remote handback
        compoundHandback.append(COMPOUND_HANDBACK_ID_DELIMITER);
        compoundHandback.append(remoteHandbackID);

        return compoundHandback.toString();
    }
    
    public void registerRetryCallback(IRetryCallback callback)
    {
        // Also requires a successful connect().
        m_connector.registerRetryCallback(callback);
    }

    public void deregisterRetryCallback()
    {
        m_connector.deregisterRetryCallback();
    }
    
    public void removeNotificationListener(ObjectName objectName, NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        testConnector();

        NotificationListenerDelegate delegate = null;
        String mBeanName = objectName.getCanonicalName();
        synchronized (m_mBeanToLocalListeners)
        {
            // wake any renewal thread for this MBean
            Thread t = (Thread)m_mBeanToSubscriptionRenewalThreads.get(mBeanName);
            if(t != null)
            {
                synchronized(t)
                {
                    t.notify();
                }
            }
            
            // get its map of LocalListeners
            HashMap listeners = (HashMap)m_mBeanToLocalListeners.get(mBeanName);
            
            // no listeners registered for this MBean
            if (listeners == null)
                return;
            
            // get the delegate for the specified listener
            delegate = (NotificationListenerDelegate)listeners.remove(listener);

            // the listener wasn't found in the listeners list, so remote removal is unnecessary
            if (delegate == null)
                return;
            
            // no listeners for this particular mBean remaining, so remove the entry to prevent unnecessary subscription renewing
            if (listeners.size() == 0)
            {
                // Removing the entry makes the MBean's renewal thread stop at its next check.
                m_mBeanToLocalListeners.remove(mBeanName);
                synchronized (m_notificationSourceUsages)
                {
                    m_notificationSourceUsages.remove(mBeanName);
                }
            }
        }
        
        // Closed outside the lock, and before the remote removal, so no further notifications
        // reach the local listener.
        delegate.close();

        // unregister the subscription from the remote server
        try
        {
            // The two-argument form removes all remote subscriptions of this delegate, whatever
            // their filter or handback.
            m_connector.invoke("jmx", getMFNamespace(objectName), 
                               objectName.getCanonicalName(), 
                               "removeNotificationListener", 
                               new Object[] { objectName, delegate },
                               new String[] { OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME });
        }
        catch(InstanceNotFoundException e)
        {
            // While closing, failures to remove are swallowed because the connection is going away
            // anyway.
            if (m_isClosing) return;
            throw e;
        }
        catch (ListenerNotFoundException e)
        {
            if (m_isClosing) return;
            throw e;
        }
        catch(Exception e)
        {
            if (m_isClosing) return;
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed removeNotificationListener");
        }
    }
    
    public void removeNotificationListener(ObjectName observed, ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new UnsupportedOperationException();
    }

    
    public void removeNotificationListener(ObjectName objectName, NotificationListener listener,
                                    NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);

        testConnector();

        NotificationListenerDelegate delegate = null;
        String remoteHandbackID = null;
        String mBeanName = objectName.getCanonicalName();
        synchronized (m_mBeanToLocalListeners)
        {
            // wake any renewal thread for this MBean
            Thread t = (Thread)m_mBeanToSubscriptionRenewalThreads.get(mBeanName);
            if(t != null)
            {
                synchronized(t)
                {
                    t.notify();
                }
            }

            HashMap listeners = (HashMap)m_mBeanToLocalListeners.get(mBeanName);
            
            // no listeners registered for this MBean
            if (listeners == null)
                return;
            
            // get the delegate for this local listener
            delegate = (NotificationListenerDelegate)listeners.get(listener);

            // the listener wasn't found in the listeners list, so remote removal is unnecessary
            if (delegate == null)
                return;

            // remove the handback from the table and get its remote id
            remoteHandbackID = delegate.removeSubscription(filter, handback);
            
            // if there are no remaining handbacks, remove the listener as a target for notification messages from this MBean
            if(delegate.getSubscriptionRenewalPairs().size() == 0)
            {
                delegate.close();
                listeners.remove(listener);
            }
            
            // if there are no listeners for this MBean, remove the mapping and prevent unnecessary resubscriptions
            if(listeners.size() == 0)
            {
                m_mBeanToLocalListeners.remove(mBeanName);
                synchronized (m_notificationSourceUsages)
                {
                    m_notificationSourceUsages.remove(mBeanName);
                }
            }
        }

        try
        {
            if(remoteHandbackID != null)
            {
                // remove the remote subscription identified by the filter and compound handback id
                m_connector.invoke("jmx", getMFNamespace(objectName), 
                                   objectName.getCanonicalName(),
                                   "removeNotificationListener", 
                                   new Object[] { objectName, delegate, filter, buildCompoundHandbackID(filter, remoteHandbackID) }, 
                                   ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE);
            }
        }
        catch(InstanceNotFoundException e)
        {
            if (m_isClosing) return;
            throw e;
        }
        catch (ListenerNotFoundException e)
        {
            if (m_isClosing) return;
            throw e;
        }
        catch(Exception e)
        {
            if (m_isClosing) return;
            if ( e instanceof RuntimeException ) throw (RuntimeException)e;
            throw new CommunicationException(e, "Failed removeNotificationListener");
        }
    }

    public void removeNotificationListener(ObjectName observed, ObjectName listener, NotificationFilter filter, Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new UnsupportedOperationException();
    }

    public void setTraceMask(int mask)
    {
        // Also requires a successful connect().
        m_connector.setTraceMask(mask);
    }
    
    public int getTraceMask()
    {
        return m_connector.getTraceMask();
    }
    
    /**
     * Sets the default connect timeout in millis. If set to less than 10000 (10 seconds), it will be
     * set to 10000.
     * @param millis the default timeout in millis
     */
    public void setConnectTimeout(long millis) 
    {
        // Same floor as the request timeout: 3000 becomes 10000. The value reaches an open
        // connector as well.
        m_connectTimeout = (millis >= 10000) ? millis : 10000;
        if (m_connector != null)
            m_connector.setConnectTimeout(m_connectTimeout);
    }

    /**
     * Gets the default connect timeout in millis.
     * @return the default timeout in millis
     */
    public long getConnectTimeout()
    {
        return m_connectTimeout;
    }

    /**
     * Sets the default socket connect timeout in millis. If set to less than 0, it will be
     * set to 0.
     * @param millis the default timeout in millis
     */
    public void setSocketConnectTimeout(long millis) 
    {
        // Negative values become 0; for example, -5 becomes 0.
        m_socketConnectTimeout = (millis >= 0) ? millis : 0;
        if (m_connector != null)
            m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
    }

    /**
     * Gets the default socket connect timeout in millis.
     * @return the default timeout in millis 
     */
    public long getSocketConnectTimeout()
    {
        return m_socketConnectTimeout;
    }

    /**
     * Controls whether or not the JMX client will use oneway comm layer requests
     * when subscribing to JMX notifications.  Default: false.
     * @param use true if addNotificationListener requests from this client will
     * use oneway comm-layer requests, false otherwise
     */
    public void setUseOnewaySubscriptionRequests(boolean use)
    {
        m_useOnewaySubscriptionRequests = use;
    }
    
    /**
     * Indicates whether this client will use oneway comm layer requests in JMX 
     * subscription renewals.
     * @return true if the JMX client will use oneway comm layer requests for
     * JMX notification subscriptions, false otherwise
     */
    public boolean getUseOnewaySubscriptionRequests()
    {
        return m_useOnewaySubscriptionRequests;
    }
    
    private void checkNotNull(String paramName, Object value)
    {
        if (value == null)
        {
            IllegalArgumentException ex = new IllegalArgumentException(paramName + " must not be null");
            // Null arguments are reported as RuntimeOperationsException wrapping
            // IllegalArgumentException, following the JMX MBeanServer convention.
            throw new RuntimeOperationsException(ex);
        }
    }

    // connector address set on successful connect
    private JMSConnectorAddress m_address;

    // Unbound clients may not call server container's MBeanServerDelegate methods 
    private void testOperationSupported() throws JMRuntimeException
    {
        // m_serverIdentity comes from the address at connect time. Without it, calls addressed to
        // the server container as a whole are refused.
        if (m_serverIdentity == null)
            throw new JMRuntimeException("Operation unsupported for unbounded client connector.");
    }
    
    private void testConnector()
    {
        if (m_connector == null)
            throw new IllegalStateException("Not connected");
    }
    
    private void testFailWhenDisconnected()
    {
        // Only when enabled does a disconnected client fail fast here. Otherwise the call is
        // handed to the connector as usual.
        if (m_failWhenDisconnected && ! isConnected())
            throw new CommunicationException("Not currently connected");
    }

    /*
     * Return the container identity for a M-F management operation:
     * the namespace in the object name, if any, otherwise the server identity.
     */
    private String getMFNamespace(ObjectName objectName)
    {
        // An MF namespace in the object name takes precedence. When there is none, the server
        // identity is used, which may itself be null.
        String containerIdentity = ObjectNameHelper.getMFNamespace(objectName); 
        if (containerIdentity == null)
            containerIdentity = m_serverIdentity;
        return containerIdentity;
    }
}
