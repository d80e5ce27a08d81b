/*
 * Adapts a JMS ConnectorClient to the IRemoteMBeanServer interface so callers can open a
 * connection and invoke operations on remote MBeans, while nearly every other MBean server
 * operation throws IllegalAccessError. connect builds a fresh ConnectorClient from the stored
 * timeouts and trace mask. It also wires in a listener that relays failure, reconnect and
 * disconnect events to the registered IConnectionListener, and it records the address only once
 * the connection succeeds. invoke needs a prior successful connect and sends each call through the
 * client, and disconnect closes the client so connect can be called again with the same address.
 * Timeout and trace setters keep values in fields and push them into any live client, so setting
 * them before or after connect has the same effect.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.jmx.client.CommunicationException;
import com.bradetec.mf.jmx.client.IConnectionListener;
import com.bradetec.mf.jmx.client.IExceptionListener;
import com.bradetec.mf.jmx.client.IOrphanedReplyListener;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;

import java.io.IOException;
import java.lang.reflect.Method;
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
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

final class LaunchConnector implements IRemoteMBeanServer
{


    /**
     * Null whenever there is no live client: before connect, after a failed connect and after
     * disconnect. testConnector and isConnected rely on this to detect the unconnected state.
     */
    protected ConnectorClient       m_connector;
    private IContainerIdentity      m_containerIdentity;    
    /**
     * When true, invoke asks isConnected first and throws CommunicationException if the client
     * reports no connection, instead of sending the request.
     */
    private boolean                 m_failWhenDisconnected = false;
    /**
     * Set only after connect fully succeeds and never cleared by disconnect, so once one connect
     * has worked, every later connect must pass an equal address.
     */
    private JMSConnectorAddress     m_address;
    private String                  m_serverIdentity;
    /**
     * Defaults copied into each new client by connect. The setters keep the connect and request
     * timeouts at 10000 or more and the socket timeout at 0 or more.
     */
    private long                    m_connectTimeout = 10000;
    private long                    m_socketConnectTimeout = 5000;
    private long                    m_requestTimeout = 30000;
    private int                     m_traceMask = 0;
    /**
     * Target of the events relayed by the adapter listener built in connect. While it is null,
     * those events are dropped.
     */
    private IConnectionListener     m_connectionListener;
    private ILogger                  m_logger;
    
    /**
     * Normal construction path: no client exists yet, and connect later creates one from this
     * container identity.
     */
    LaunchConnector (IContainerIdentity containerIdentity, ILogger logger)
    {
        m_containerIdentity = containerIdentity;
        m_logger = logger;
    }
    
    /**
     * Wraps an existing client, which counts as already connected. connect on such an instance
     * throws IllegalStateException, and logMessage does nothing because no logger is set.
     */
    LaunchConnector(ConnectorClient connectorClient)
    {
        m_connector = connectorClient;
    }
    
    public synchronized String connect(JMSConnectorAddress address) {
        // Uses timeout 0 and skips the node-name check; what 0 means is decided by
        // ConnectorClient.connect.
        return connect (address, 0, false);
    }
    
    public synchronized String connect(JMSConnectorAddress address, long timeout, boolean validateNodeName) 
    {
        // The first connect accepts any address. After one has succeeded, only an equal address is
        // accepted, even after disconnect.
        if (m_address != null && !address.equals (m_address))
        {
            throw new IllegalArgumentException(
                    "Cannot connect with a different address.");
        
        }

        // A second connect without an intervening disconnect fails here before any new client is
        // built.
        if (m_connector != null)
        {
            throw new IllegalStateException("Already connected");
        }

        // Always create a new connector client here
        m_connector = new ConnectorClient (m_containerIdentity);
        // Copying the current field values into the new client is what makes setter calls made
        // before connect take effect.
        m_connector.setRequestTimeout (m_requestTimeout);
        m_connector.setConnectTimeout(m_connectTimeout);
        m_connector.setSocketConnectTimeout(m_socketConnectTimeout);  
        m_connector.setTraceMask (m_traceMask);     
                
        String managementNode = address.getManagementNode();
        // A null or empty management node leaves the client's own default in place.
        if (managementNode != null && managementNode.length() > 0)
        {
            m_connector.setManagementNode(managementNode);
        }
        
        // Adapter from the comm-layer listener interface to the JMX-client one. Each event is
        // forwarded only if a listener is registered at the moment it fires.
        m_connector.setConnectionListener(new com.bradetec.mf.comm.IConnectionListener() 
        {
            public String lrn;
            
            public void onFailure(Exception e)
            {
                if (m_connectionListener != null)
                {
                    m_connectionListener.onFailure(e);
                }
            }

            
            public void onReconnect(String localRoutingNode)
            {
                // The node name is kept in a field of the anonymous listener so the relay thread
                // below can read it.
                lrn = localRoutingNode;
                // The relay runs on its own daemon thread, so the client's calling thread returns
                // at once while the relay waits for the instance lock held by any running
                // synchronized call.
                Thread reconnectHandler = new Thread("LaunchConnectorClient - Reconnect Handler")
                {
                    public void run()
                    {
                        // Synchronize this thread so that we don't
                        // invoke callbacks during other API calls
                        synchronized (LaunchConnector.this)
                        {
                            if (m_connectionListener != null)
                            {
                                m_connectionListener.onReconnect(lrn);
                            }
                        }
                    }
                };
                
                reconnectHandler.setDaemon(true);
                reconnectHandler.start();
            }

            
            // Unlike reconnect, disconnect is relayed on the client's own thread, which blocks
            // until the instance lock is free.
            public void onDisconnect()
            {
                // Synchronize so we don't invoke callback during another API call
                synchronized (LaunchConnector.this)
                {
                    if (m_connectionListener != null)
                    {
                        m_connectionListener.onDisconnect();
                    }
                }
            }
        });

        try
        {
            // Any exception from the client, checked or not, is handled alike below.
            m_connector.connect(address.getEnv(), timeout);        
        }
        catch (Exception e)
        {
            // The failed client is closed and dropped, and m_address stays as it was, so connect
            // can be retried.
            if (m_connector != null)
            {
                // Make sure we cleanup partially created client
                m_connector.close();
                m_connector = null;
            }

            // The JMX runtime exception carries only the message at first; the original exception
            // is attached as its cause by the reflective initCause call.
            JMRuntimeException jmre = new JMRuntimeException(e.getMessage());  

            // If the reflective lookup or call fails, the exception is still thrown, just without
            // a cause.
            try
            {                
                // Set the underlying exception as the cause via reflection
                java.lang.reflect.Method method = jmre.getClass().getMethod(
                        "initCause", new Class[] { Throwable.class });
    
                method.invoke(jmre, new Object[] { e });
            }
            catch (Exception e2)
            {
                // Ignore; the message is already set
            }
            
            throw jmre;
        }
        
        // Example: configured node "A" while the client reports it is routed through "B". The
        // client is closed, the field is reset and a JMRuntimeException naming both nodes is
        // thrown.
        if (validateNodeName)
        {
            if (!m_connector.getLocalRoutingNodeName().equals(managementNode))
            {
                String message = "Configured management node [" + managementNode + "] does not match " +
                        "connected node [" + m_connector.getLocalRoutingNodeName() + "]";
                
                if (m_connector != null)
                {
                    // Make sure we cleanup partially created client
                    m_connector.close();
                    m_connector = null;
                }
                
                throw new JMRuntimeException(message);
            }            
        }
        
        // Reached only after every check passes, so a failed or mismatched connect never fixes the
        // address.
        m_address = address;
        m_serverIdentity = address.getServerIdentity();
        // The returned identity comes from the address, not from the remote side.
        return m_serverIdentity;
    } 

    
    public IExceptionListener getExceptionListener()
    {
        // Always null, matching the setter, which keeps nothing.
        return null;
    }    

    
    public synchronized void setExceptionListener(IExceptionListener listener)
    {
        // Exception listeners are not supported; the listener is ignored
    }
        
    
    public IConnectionListener getConnectionListener()
    {
        return m_connectionListener;
    }

    
    /**
     * Synchronized so that swapping the listener cannot interleave with a relayed reconnect or
     * disconnect callback, which hold the same lock.
     */
    public synchronized void setConnectionListener(IConnectionListener listener)
    {
        m_connectionListener = listener;
    }

    
    public IOrphanedReplyListener getOrphanedReplyListener()
    {
        // Orphaned-reply listeners are not supported; both the getter and the setter throw
        // IllegalAccessError.
        throw new IllegalAccessError();
    }

    
    public synchronized void setOrphanedReplyListener(IOrphanedReplyListener listener)
    {
        throw new IllegalAccessError();
    }

    
    public synchronized void disconnect()
    {
        // Does nothing when there is no client, so repeated calls are harmless.
        if (m_connector == null)
        {
            return;
        }

        m_connector.closePending();
        m_connector.close();
        // Clearing only the client, not m_address, lets connect run again, but only with the
        // address first used.
        m_connector = null;
    }
    
    // Re-setter routine, set timeout 
    public void setRequestTimeout(long timeout)
    {
        // Example: 5000 is stored as 10000, while 45000 is kept. The value also goes to any live
        // client and to clients made by later connects.
        m_requestTimeout = (timeout >= 10000) ? timeout : 10000;
        if (m_connector != null)
        {
            m_connector.setRequestTimeout(m_requestTimeout);
        }
    }

    // Getter routine, get timeout
    public long getRequestTimeout()
    {
        return m_requestTimeout;
    }
    
    // Sets whether invoke failing when not connected 
    public void setFailWhenDisconnected (boolean failWhenDisconnected)
    {
        m_failWhenDisconnected = failWhenDisconnected;
    }
    
    // Gets whether invoke failing when not connected
    public boolean getFailWhenDisconnected ()
    {
        return m_failWhenDisconnected;
    }
        
    /**
     * This and the MBean server operations that follow throw IllegalAccessError; invoke is the
     * only remote MBean operation this class carries out.
     */
    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException
    {
        throw new IllegalAccessError();
    }

    
    public ObjectInstance createMBean(
           String className, ObjectName name, Object params[], String signature[])
        throws ReflectionException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException
    {
        throw new IllegalAccessError();
    }	
        
    public ObjectInstance createMBean(
        String className, ObjectName name, ObjectName loaderName )
            throws ReflectionException, InstanceAlreadyExistsException,
                MBeanRegistrationException, MBeanException,
                NotCompliantMBeanException, InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }
    
            
    public ObjectInstance createMBean(
           String className, ObjectName name, ObjectName loaderName, Object params[], String signature[])
               throws ReflectionException, InstanceAlreadyExistsException,
                   MBeanRegistrationException, MBeanException,
                   NotCompliantMBeanException, InstanceNotFoundException
    {
            throw new IllegalAccessError();
    }

    
    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
                InstanceNotFoundException, ReflectionException
    {
        throw new IllegalAccessError();
    }
    
        
    public AttributeList getAttributes(ObjectName name, String attributes[])
            throws InstanceNotFoundException, ReflectionException
    {
        throw new IllegalAccessError();
    }
            
        
    public String getDefaultDomain()
    {
        throw new IllegalAccessError();
    }
        
        
    public Integer getMBeanCount()
    {
        throw new IllegalAccessError();
    }
        
            
    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
                ReflectionException
    {
        throw new IllegalAccessError();
    }
            
        
    public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }


    public Object invoke(ObjectName name, String operationName, 
                         Object params[], String signature[]) 
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // A null loader leaves the thread's context class loader untouched.
        return invoke ( name, operationName, params, signature, null );
    }    
    
    public Object invoke(ObjectName name, String operationName, 
                         Object params[], String signature[], ClassLoader loader) 
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // A null argument throws RuntimeOperationsException wrapping an IllegalArgumentException
        // that names the parameter, before any connection check runs.
        checkNotNull("objectName", name);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        
        // With no client this throws IllegalStateException. With a client that has lost its
        // connection, the next check throws only when m_failWhenDisconnected is set; otherwise the
        // request is attempted anyway.
        testConnector();
        testFailWhenDisconnected();
        
        Object returnValue = null;
        ClassLoader existingContextLoader = null;
        try
        {
                // The caller's loader is installed as the thread context loader for the duration
                // of the call, and the finally block restores the previous one even when the call
                // throws.
                if ( loader != null ) 
                {
                        existingContextLoader = Thread.currentThread().getContextClassLoader();
                        Thread.currentThread().setContextClassLoader( loader );
                }
            // use the special "mf" service address for the connector client
            returnValue = m_connector.invoke ("mf", name.getDomain(), 
                                              name.getCanonicalName(), operationName, params,
                                              signature);
        }
                catch (MBeanException mbe)
                {
                        // The three checked JMX exceptions declared by invoke pass through
                        // unchanged.
                        throw mbe;
                }
                catch (InstanceNotFoundException infe)
                {
                        throw infe;
                }
                catch (ReflectionException re)
                {
                        throw re;
                }
                catch (Exception e)
                {
            // Unchecked exceptions are rethrown as they are. Any other checked exception becomes a
            // CommunicationException with the message "Failed invoke".
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException)e;
            }
            else
            {
                throw CommunicationException.create(e, "Failed invoke");
            }
                }
                finally
                {
                        if ( loader != null )
                        {
                                Thread.currentThread().setContextClassLoader ( existingContextLoader );
                        }
                }
        
        return returnValue;
    }
        

    public boolean isConnected()
    {
        // No client means not connected, without asking anything.
        if (m_connector == null)
        {
            return false;
        }
        
        try
        {
            return m_connector.isConnected();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    public boolean isInstanceOf(ObjectName name, String className)
        throws InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }
    

    public boolean isRegistered(ObjectName name)
    {
        throw new IllegalAccessError();
    }

    public Set queryMBeans(ObjectName name, QueryExp query)
    {
        throw new IllegalAccessError();
    }
    
            
    public Set queryNames(ObjectName name, QueryExp query)
    {
        throw new IllegalAccessError();
    }
    
    public void setAttribute(ObjectName name, Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException,
        ReflectionException
    {
        throw new IllegalAccessError();    
    }
        
        
    public AttributeList setAttributes(
        ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException
    {
        throw new IllegalAccessError();    
    }

            
    public void unregisterMBean(ObjectName name)
            throws InstanceNotFoundException, MBeanRegistrationException
    {
        throw new IllegalAccessError();
    }
        

    public void addNotificationListener( 
        ObjectName name, NotificationListener listener, 
        NotificationFilter filter, Object handback )
            throws InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }

        
    public void addNotificationListener( 
        ObjectName name, NotificationListener listener, 
        NotificationFilter filter, Object handback, Long timeout )
            throws InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }

    
    public void removeNotificationListener( 
        ObjectName name, NotificationListener listener )
            throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new IllegalAccessError();
    }
            

    public void removeNotificationListener( 
        ObjectName name, NotificationListener listener, 
        NotificationFilter filter, Object handback )
            throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new IllegalAccessError();
    }


    public void setTraceMask(int maskValue)
    {
        // The mask is stored as given, without range checks, for both the live client and future
        // ones.
        m_traceMask = maskValue;
        if (m_connector != null)
        {
            m_connector.setTraceMask(maskValue);
        }
    }


    public int getTraceMask()
    {
        return m_traceMask;
    }

    public void setConnectTimeout(long connectTimeout)
    {
        // Example: 3000 is raised to 10000, while 15000 is kept as is.
        m_connectTimeout = (connectTimeout >= 10000) ? connectTimeout : 10000;
        if (m_connector != null)
        {
            m_connector.setConnectTimeout(m_connectTimeout);
        }
    }


    public long getConnectTimeout()
    {
        return m_connectTimeout;
    }

    public void setSocketConnectTimeout (long socketConnectTimeout)
    {
        // Example: -1 is stored as 0, while 0 and positive values are kept.
        m_socketConnectTimeout = (socketConnectTimeout >= 0) ? socketConnectTimeout : 0;
        if (m_connector != null)
        {
            m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
        }
    }


    public long getSocketConnectTimeout ()
    {
        return m_socketConnectTimeout;
    }    

    public void logMessage(String message, int severityLevel)
    {
        // Logging is skipped when no logger was supplied, as with the ConnectorClient constructor.
        if (m_logger != null)
        {
            m_logger.logMessage(message, severityLevel);
        }    
    }

    public void logMessage(String message, Throwable exception, 
                           int severityLevel)
    {
        if (m_logger != null)
        {
            m_logger.logMessage(message, exception, severityLevel);
        }        
    }

    private void checkNotNull(String paramName, Object object)
    {
        if (object == null)
        {
            IllegalArgumentException e = new IllegalArgumentException (paramName
                    + " must not be null");

            // Wrapping in RuntimeOperationsException follows the JMX convention for rejected
            // arguments, and the parameter name stays in the nested message.
            throw new RuntimeOperationsException(e);
        }
    }

    /**
     * Used by invoke to reject calls made before connect or after disconnect.
     */
    private void testConnector()
    {
        if (m_connector == null)
        {
            throw new IllegalStateException("Not connected");
        }
    }

    private void testFailWhenDisconnected()
    {
        // isConnected is consulted only when the flag is set, so with the default false this check
        // never throws.
        if (m_failWhenDisconnected && !isConnected())
        {
            throw CommunicationException.create("Not currently connected");
        }
    }

    /**
     * These remaining MBean server operations also throw IllegalAccessError rather than contacting
     * the remote side.
     */
    public String[] getDomains() throws IOException
    {
        throw new IllegalAccessError();
    }
    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback) throws InstanceNotFoundException
    {
        throw new IllegalAccessError();
    }
    public void removeNotificationListener(ObjectName name,
            ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new IllegalAccessError();
    }
    public void removeNotificationListener(ObjectName name,
            ObjectName listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException
    {
        throw new IllegalAccessError();
    }
}
