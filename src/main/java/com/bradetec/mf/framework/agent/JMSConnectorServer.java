package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.MgmtMsgTooBigException;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.security.PermissionsManager;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

import progress.message.client.EUserAlreadyConnected;

/**
 * Connector server that handles management requests for a container and sends
 * notifications to JMX clients.
 */
public class JMSConnectorServer extends ConnectorClient
    implements MessageListener, IExceptionListener {
    
    // The length of the common prefix used by all management message subjects
    private static final int MF_SUBJECT_ROOT_LENGTH = "SonicMQ.mf.".length();

    // List of request handlers managed by this server. All registered
    // handlers are removed when this server is closed
    private Vector                              m_requestHandlers      = new Vector();
    
    // Subscriptions for getting global component request messages,
    // keyed by pseudo container ID
    private HashMap                             m_globalSubscriptions = new HashMap();

    // The container housing this server
    private ContainerImpl                       m_container;

    // The connector delegate which is associated with this server
    private IConnectorServer                    m_connectorDelegate;
    
    // Task scheduler used to handle requests served by this server
    private TaskScheduler                       m_taskScheduler;

    // Flag that indicates this server is in the process of closing;
    // incoming requests are dropped once it is set
    private boolean                             m_closePending = false;

    // !!!! DEBUG !!!!
    private boolean TRACE = false;
    /**
     * Package visible and not final, and assigned only by the static block below.
     */
    static long NOTIFICATION_TTL;
    // Default time to live for notifications, can be overridden by a system property
    private static final long NOTIFICATION_TTL_DEFAULT = 
        DurableConnector.DURABLE_SUBSCRIPTION_TTL;
    private static final String NOTIFICATION_TTL_PROPERTY = 
        "bradetec.mf.notificationTTL";
    static {
        String notificationTTL = System.getProperty(NOTIFICATION_TTL_PROPERTY);
        // A non-numeric property value throws NumberFormatException from the static initializer,
        // and the class then fails to load. An absent property falls back to the durable
        // subscription TTL.
        NOTIFICATION_TTL = notificationTTL == null ? NOTIFICATION_TTL_DEFAULT :
                                                     Long.parseLong(notificationTTL);
        
    }
    
    /**
     * JMSConnectorServer
     * @param container
     */
    JMSConnectorServer(ContainerImpl container) {
        // The listeners are wired in the constructor, so connection failures reach onException and
        // the container from the start.
        super(container.getContainerIdentity());
        m_container = container;
        m_taskScheduler = (TaskScheduler)m_container.getTaskScheduler();
        super.setExceptionListener(this);
        super.setConnectionListener(m_container);
        // Indicate that this client runs inside the container
        m_inContainer = true;
    }
    
    /**
     * onException 
     * @param exception
     */
    public void onException(Exception exception) {
        if (TRACE) System.out.println("JMSConnectorServer.onException: isConnected = " + isConnected() +
                                      ", exception msg = " + exception.getMessage());
        // Shutdown on any exception unless already closing
        if (!m_container.isClosing()) {
            // A linked EUserAlreadyConnected is taken to mean this container identity is running
            // elsewhere, and the shutdown uses code 13. Every other failure uses 9. Exceptions
            // that arrive while the container is already closing are ignored.
            if (exception instanceof JMSException &&
                ((JMSException) exception).getLinkedException() instanceof EUserAlreadyConnected)
            {
                // Duplicated Container ...
                logMessage('"' + m_container.getContainerIdentity().getCanonicalName() +
                    "\" appears to be running elsewhere", 1);
                m_container.shutdown(13);
            } else {
                logMessage("Permanent management connection failure, trace follows...", exception, 1);
                // Once the container is booted, shutdown goes through the agent. Before that, the
                // container shuts itself down.
                if (m_container.isBooted()) {
                    // Inside agent ... let agent handle shutdown
                    m_container.m_agent.shutdown(9);
                } else {
                    // Before agent has initialized ... shutdown ourselves
                    m_container.shutdown(9);
                }
            }
        }
    }
    
    /**
     * close
     */
    public void close() {
        // Close all global subscriptions
        IConsumer[] globalSubscriptions = 
            (IConsumer[])m_globalSubscriptions.values().toArray(new IConsumer[0]);
        // Global subscriptions, then this container's own subscription, are closed before the
        // connector they were created from, and request handlers are cleared last. Null entries in
        // the table are skipped.
        for (int i = 0; i < globalSubscriptions.length; i++) {
            if (globalSubscriptions[i] != null) globalSubscriptions[i].close();
        }
        
        // Close the JMS subscription for this container
        IConsumer subscription = m_subscription;
        if (subscription != null) subscription.close();
        
        // Close the JMS connector
        super.close();

        // Clear out all our request handlers 
        m_requestHandlers.removeAllElements();
    }
    
    /**
     * closePending
     */
    public void closePending() {
        // Indicate we are closing so that further requests are dropped and
        // no new global subscriptions are attempted
        m_closePending = true;
        // The flag is set before the superclass winds down, so requests that arrive in the
        // meantime are dropped in onMessage and the retry loop in addGlobalComponentSupport stops.
        super.closePending();
    }
    
    /**
     * @return The connection associated with our JMS connector
     */
    Connection getConnection() {
        return m_durableConnector.getConnection();
    }
    
    /**
     * addRequestHandler 
     * @param handler
     * @return handler 
     */
    IConsumer addRequestHandler(ContainerImpl.RequestHandler handler) {
        // The returned delegate is the handler's IConsumer, and closing it removes the handler
        // from this server.
        RequestHandlerDelegate delegate = new RequestHandlerDelegate(handler);
        m_requestHandlers.addElement(delegate);
        return delegate;
    }

    /**
     * Returns a connector server that delegates its timeout settings and
     * connection state to this server.
     * 
     * @return connector server delegate
     */
    IConnectorServer getConnectorServer() {
        synchronized(this) {
            // The delegate is created once, lazily, under this object's lock, and later calls
            // return the same instance. Its methods read and write this server's own settings, so
            // a timeout set through it changes this server.
            if (m_connectorDelegate == null) {
                m_connectorDelegate = 
                    new IConnectorServer() {
                        public long getConnectTimeout() {
                            return JMSConnectorServer.this.getConnectTimeout();
                        }
                        
                        /**
                         * getSocketConnectTimeout 
                         * @return socketConnectTimeout
                         */
                        public long getSocketConnectTimeout() {
                            return JMSConnectorServer.this.getSocketConnectTimeout();
                        }
                        
                        public long getRequestTimeout() {
                            return JMSConnectorServer.this.getRequestTimeout();
                        }
                        
                        public void setConnectTimeout(long timeout) {
                            JMSConnectorServer.this.setConnectTimeout(timeout);
                        }
                       
                        /**
                         * setSocketConnectTimeout 
                         * @param timeout
                         */
                        public void setSocketConnectTimeout(long timeout) {
                            JMSConnectorServer.this.setSocketConnectTimeout(timeout);
                        }
                        
                        public void setRequestTimeout(long timeout) {
                            JMSConnectorServer.this.setRequestTimeout(timeout);
                        }
                        
                        public boolean isConnected() {
                            return JMSConnectorServer.this.isConnected();
                        }
    
                    }; // end of inner class definition
            }        
        } // end of synchronized(this)
        return m_connectorDelegate;
    }
    
    /**
     * removeRequestHandler 
     * @param delegate
     */
    private void removeRequestHandler(RequestHandlerDelegate delegate) {
        m_requestHandlers.removeElement(delegate);
    }

    /**
     * Subscribe to global component requests
     * @param globalID
     * @param instanceID
     * @throws JMSException
     */
    void addGlobalComponentSupport(String globalID, String instanceID, IGlobalComponentListener globalComponentListener) 
        throws JMSException 
    {
        String pseudoContainerID = getPseudoContainerID(globalID, instanceID);
        
        // Get any existing subscription
        IConsumer subscription =
            (IConsumer)m_globalSubscriptions.remove(pseudoContainerID);
        
        // Close existing subscription now so we don't duplicate handling
        if (subscription != null) subscription.close();
            
        // Loop making attempts to create the global component subscription
        // until it succeeds or we are closing; an IllegalStateException
        // causes a retry after a short pause
        while (!m_closePending && !m_container.isClosing()) {
            try {
                // With domain "Dom1" and pseudo ID "PX", the subject is "SonicMQ.mf.*.Dom1.PX" and
                // the durable name is "Dom1/PX". The "*" segment sits where request subjects carry
                // the client type.
                String subject =
                        "SonicMQ.mf.*." + m_domainName + '.' + pseudoContainerID;
                String subscriptionName = m_domainName + '/' + pseudoContainerID;
                subscription =
                    m_durableConnector.subscribe(subject, subscriptionName, this, globalComponentListener);
                break; // no exception, so exit the loop
            } catch (javax.jms.IllegalStateException e) {
                // Only IllegalStateException is retried, after a one-second pause, and an
                // interrupt during the pause is swallowed. Any other JMSException propagates, and
                // by then the previous subscription has already been removed and closed.
                try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                // Retries are logged only when trace bits 0x40 and 1 are both set.
                if ((m_traceMask & 0x40) > 0 &&
                    (m_traceMask & 1) > 0)
                {
                    logMessage("Retrying to create global subscription for '" + globalID + 
                               "' due to... ", e, 7);
                }
            }
        }
        // Nothing is stored in the table once closing has begun.
        if (m_closePending || m_container.isClosing()) return;
        // Add the new subscription to our table
        if (TRACE) System.out.println("JMSConnectorServer.addGlobalComponentSupport: subscription = " + subscription +
                                      ", pseudoContainerID = " + pseudoContainerID + ", instanceID = " + instanceID);
        // Any earlier subscription for this ID was removed and closed above, so this put does not
        // replace a still-open one.
        m_globalSubscriptions.put(pseudoContainerID, subscription);
    }
    
    /**
     * removeGlobalComponentSupport
     * @param globalID
     * @param instanceID
     */
    void removeGlobalComponentSupport(String globalID, String instanceID) {
        String pseudoContainerID = getPseudoContainerID(globalID, instanceID);
        
        // Get any existing subscription
        IConsumer subscription = 
            (IConsumer)m_globalSubscriptions.remove(pseudoContainerID);
            
        // Close down the end point
        if (subscription != null) subscription.close();
    }
    
    /**
     * Send an JMX notification to specified destination JMX client
     *
     * @param commsType comms type set on the outgoing message
     * @param destination to send the notification to
     * @param listenerHash of handback object to allow JMXClient to match up callback with caller of addListener
     * @param notification JMX notification instance to send
     * @param handback object supplied by caller of addNotificationListener
     */
    void sendDirectedNotification(String commsType, String destination, int listenerHash,
                                  Notification notification, Object handback) 
    {
        // Get some/any trace related information out
        boolean isMFNotification = (notification instanceof INotification);
        // Almost all notifications want tracing ... except for the LogMessage notification
        boolean isTraceable = (!isMFNotification || !((INotification)notification).getEventName().equals("LogMessage"));
        int                traceMask = 0;
        ObjectName         source = null;
        CanonicalName      forwarderName = null;
        String             forwardedBy = null;
        AbstractMBean      mBean = null;
        // LogMessage notifications are never traced, so the component lookup for their trace mask
        // is skipped as well.
        if (isTraceable) {
	        // The source is cast to ObjectName before the try below, so a source of another type
	        // throws out of this method instead of being logged.
	        source = (ObjectName)notification.getSource();
	        if (isMFNotification) {
	            forwardedBy = (String)((INotification)notification).getAttributes().get("ForwardedBy");
	        }
	        // A forwarded notification is traced under the forwarding component's mask. An MF
	        // notification that was not forwarded uses the mask of the component named by its
	        // source's ID key.
	        if (forwardedBy != null) {
	            forwarderName = new CanonicalName(forwardedBy);
	            mBean = m_container.getMBeanNonBlocking(forwarderName.getComponentName());
	        } else if (isMFNotification) {
	            mBean = m_container.getMBeanNonBlocking(source.getKeyProperty("ID"));
	        }
	        if (mBean != null) {
	            IComponent component = mBean.m_component;
	            // traceMask stays 0 when no MBean or component is found, which turns off both the
	            // send logging and the failure logging below.
	            if (component != null) traceMask = component.getTraceMask();
	        }
        }

        try {
            // Build the message
            // Use SonicMQ imple message class
            BytesMessage message = new progress.message.jimpl.BytesMessage();
            // Content type 0 marks a notification. onMessage treats only 1 as a request and passes
            // every other type to the superclass.
            message.setStringProperty("JMS_SonicMQ_mf_comms_type", commsType);
            
            // Set up the listener hash
            message.setIntProperty("JMS_SonicMQ_mf_listener_ID", listenerHash);

            // Indicate what is in the message body (currently notification class and handback)
            message.setShortProperty("JMS_SonicMQ_mf_content_type", (short)0);
            
            // Serialize the notification and handback into the message body
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(5120);
            ObjectOutputStream out = new ObjectOutputStream(arrayOut);
            out.writeObject(notification);
            out.writeObject(handback); // can be null
            // ObjectOutputStream buffers data internally, so it must be flushed before
            // arrayOut.size() is read; otherwise the length prefix and the copied bytes would miss
            // the end of the stream.
            out.flush();
            // The body is an int byte count followed by the serialized notification and then the
            // handback, and a reader has to consume them in that order.
            message.writeInt(arrayOut.size());
            message.writeBytes(arrayOut.toByteArray());
            out.close();

            // Build the request routing array for the notification
            String requestID = "3";
            Object[] reqArr = super.buildRequestArray(destination, requestID);
	        // Logged only when trace bits 8 and 1 are both set.
	        if (isTraceable && (traceMask & 8) > 0 && 
	            (traceMask & 1) > 0)
	        {
	            if (forwardedBy == null) {
	                m_container.logMessage(isMFNotification ? source.getKeyProperty("ID") : source.getCanonicalName(),
					                       "Sending notification [" + notification.getType() + "] to JMX client " +
                                           getJMXClientHostAndID(destination), 7);
	            } else {
	                m_container.logMessage(forwarderName.getComponentName(),
	                                       "Forwarding notification [" + notification.getType() + "] to JMX client " + 
					                       getJMXClientHostAndID(destination), 7);
	            }
	        }
        	// Any Throwable from building or publishing is swallowed and logged only when tracing
        	// is on, so callers never see a send failure.
        	m_durableConnector.publish(destination, message, m_requestTimeout, NOTIFICATION_TTL, reqArr);

        } catch (Throwable e) {
	        if (isTraceable && (traceMask & 8) > 0 && 
	            (traceMask & 1) > 0) 
	        {
	            if (forwardedBy == null) {
	                m_container.logMessage(isMFNotification ? source.getKeyProperty("ID") : source.getCanonicalName(),
					                       "Failed to send notification [" + notification.getType() + "] to JMX client " + 
                                            getJMXClientHostAndID(destination) + ", trace follows", e, 7);
	            } else {
	                m_container.logMessage(forwarderName.getComponentName(),
	                                       "Failed to forward notification [" + notification.getType() + "] to JMX client " + 
                                            getJMXClientHostAndID(destination) + ", trace follows", e, 7);
	            }
	        }
        }
    }
    
    /**
     * Extracts host and ID from destination
     * @param destination
     * @return (host=[host], id=[id]) where [host] will have dots instead of underscores
     */
    String getJMXClientHostAndID(String destination) {
        StringBuffer sb = new StringBuffer("(host=");
        //  Expect destination to contain .JMXCLIENT.host.id
        destination = destination.substring(destination.indexOf(".JMXCLIENT.") + 11);
        // ".JMXCLIENT." is 11 characters long. For "SonicMQ.mf.JMXCLIENT.my_host.42" the result is
        // "(host=my.host, id=42)". If no dot follows the host, substring(0, -1) throws.
        int index = destination.indexOf('.');
        sb.append(destination.substring(0, index).replace('_', '.'));
        sb.append(", id=");
        sb.append(destination.substring(index + 1));
        sb.append(')');
        return sb.toString();
    }

    /**
     * Log a message at a specific severity level through the container.
     *
     * @param message Log message to display
     * @param severityLevel severity of the message
     */
    public void logMessage(String message, int severityLevel) {
        m_container.logMessage(null, message, severityLevel);
    }

    /**
     * Log a message & exception at a specific severity level through the container.
     *
     * @param message Log message to display
     * @param exception that was central to problem event
     * @param severityLevel severity of the message
     */
    public void logMessage(String message, Throwable exception, int severityLevel) {
        m_container.logMessage(null, message, exception, severityLevel);
    }
    
    /**
     * Handle the receipt of management messages. Requests are dispatched
     * to the matching request handler on the task scheduler; anything else
     * is passed to the ConnectorClient implementation.
     *
     * @param rpcMessage JMS message needing to be operation on
     */
    public void onMessage(Message rpcMessage) {
        // Messages reported as redelivered are dropped before any other processing.
        if (isRedelivered(rpcMessage)) return;
        
        // Determine whether this is a client request or a response to us
        short contentType;
        try {    
            contentType = rpcMessage.getShortProperty("JMS_SonicMQ_mf_content_type");
        } catch (JMSException e) {
            // Bad message - can't happen!
            logMessage("Bad MF JMS message content type received .. dropping message, trace follows...", e, 2);
            return;
        }
        
        // If this is a request and we are closing down, ignore this message.
        if (m_closePending && (contentType == 1)) return;

        // If its not a client request then do asynch response management
        if (contentType != 1) {
            super.onMessage(rpcMessage);
            return;            
        }
            
        // We now know we are handling one of our own requests, copy our request
        // handlers out to prevent concurrent changes messing
        // us around while we hand out requests to them
        RequestHandlerDelegate[] handlers = null;
        String role = null;
        String userID = null;
        
        // Vector synchronizes its own methods on itself, so holding its lock keeps size() and
        // copyInto() consistent. An add between the two calls would overflow the array, and a
        // removal would leave a null slot.
        synchronized(m_requestHandlers) {
            handlers = new RequestHandlerDelegate[m_requestHandlers.size()];
            if (handlers.length > 0) m_requestHandlers.copyInto(handlers);
        }
        
        // Grab the user associated with this request
        try {
            userID = rpcMessage.getStringProperty("JMSXUserID");
        } catch (JMSException e) {
            // Bad message - can't happen!
            logMessage("Failed to obtain associated UserID .. dropping message, trace follows...", e, 2);
            return;
        }

        String commsType = null;
        try {
            commsType = rpcMessage.getStringProperty("JMS_SonicMQ_mf_comms_type");

            // When permissions checking is enabled, only accept MF requests
            // sent by MF clients
            if ((IContainer.PRE75_SECURITY == false) && 
                (commsType.equals("mf") == true) &&
                (this.m_container.m_agent != null)) 
            {
                IPermissionsManager permissionsManager = m_container.m_agent.getPermissionsManager();
                if (permissionsManager != null &&
                    ((PermissionsManager)permissionsManager).isPermissionsCheckingEnabled() == true)
                {
                    // The destination is cut to the part after "::", so
                    // "x::SonicMQ.mf.JMXCLIENT.h.1" becomes "SonicMQ.mf.JMXCLIENT.h.1". An MF
                    // request on any topic not under "SonicMQ.mf.MFCLIENT." is then refused.
                    String topic = rpcMessage.getJMSDestination().toString();
                    // Strip off anything up to and including "::"
                    int index = topic.indexOf("::");
                    if (index > -1) topic = topic.substring(index + 2);
                    if (topic.startsWith("SonicMQ.mf.MFCLIENT.") == false) {
                        StringBuffer sb = new StringBuffer("Attempted impersonation (");
                        if (userID != null && userID.length() > 0) sb.append("user=").append(userID).append(", ");
                        // Log the intruder
                        StringTokenizer st = new StringTokenizer(topic, ".");
                        // These calls skip "SonicMQ" and "mf", so the third token is the client
                        // type. A topic with fewer than three tokens makes nextToken throw
                        // NoSuchElementException, which is not caught here.
                        st.nextToken(); st.nextToken();
                        sb.append("clientType=").append(st.nextToken());
                        sb.append(") ... dropping management request");
                        logMessage(sb.toString(), 1);
                        return;
                    }
                }
            }
        } catch (JMSException e) {
            // Bad message - can't happen!
            logMessage("Bad MF JMS message comms type received .. dropping message, trace follows...", e, 1);
            return;
        }

        // Grab the Expiration time for possibly failing the dispatch 
        long expirationTime = 0;
        try {
            // If the expiration cannot be read it stays 0, which in JMS means the message never
            // expires.
            expirationTime = rpcMessage.getJMSExpiration();
        } catch (JMSException e) {
        }

        // Grab the name of the destination for setting a
        // role on the receiving task thread.
        try {
            // Grab the name of the destination
            role = rpcMessage.getJMSDestination().toString();
            
            // Strip off the SonicMQ.mf. prefix and everything after the next segment
            role = role.substring(MF_SUBJECT_ROOT_LENGTH);
            // If no dot follows the prefix, StringIndexOutOfBoundsException is thrown, and the
            // catch below does not handle it.
            role = role.substring(0, role.indexOf('.'));
        } catch (JMSException e) {
            // Bad message - can't happen!
            logMessage("Bad MF JMS message destination received .. dropping message, trace follows...", e, 2);
            return;
        }

        // Find the right handler and schedule a task for it
        for (int i = 0; i < handlers.length; i++) {
            // Only the first handler with a matching comms type gets the message. If none matches,
            // the message is dropped silently.
            if (handlers[i].commsType.equals(commsType)) {
                // Found the handler matching this message, now create a task to call onMessage 
                // method for it with this message and an associated role.
                final RequestHandlerDelegate handler = handlers[i];
                final String requestorRole = role;
                final String requestorUserID = userID;
                Runnable invoker = new Runnable() {
                    public void run() {
                        // Set the role and user associated with this message onto the task thread
                        ((TaskScheduler.ExecutionThread)Thread.currentThread()).setRole(requestorRole);
                        ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(requestorUserID);
                        handler.onMessage(rpcMessage);
                    }
                };
                // Pass task to scheduler to dispatch
                m_taskScheduler.scheduleTask(invoker, true, expirationTime);
                break; // for
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    // Inner classes to support consumption of request messages
    /////////////////////////////////////////////////////////////////
                    
    /**
     * Simple container to associate request handlers with concrete
     * subscription details.
     */
    public final class RequestHandlerDelegate implements MessageListener, IConsumer
    {
        ContainerImpl.RequestHandler handler;
        String commsType;

        /**
         * Constructor 
         * @param handler to delegate requests to
         */
        private RequestHandlerDelegate(ContainerImpl.RequestHandler handler) {
            // commsType is read only once, so a handler's comms type stays fixed while it is
            // registered.
            this.handler = handler;
            this.commsType = handler.getHandlerCommsType();
        }

        /**
         * Unmarshals the request, invokes it on the handler and, unless the
         * request is oneway, sends back the result or exception.
         *
         * @param message receieved to be handled
         */
        public void onMessage(Message message) {
            // !!!! DEBUG !!!!!
            long onMessageStart = 0;
            long onMessageBeforeInvoke = 0;
            long onMessageAfterInvoke = 0;
            long onMessageBeforePublish = 0;
            long onMessageAfterPublish = 0;
            if (TRACE) {
                onMessageStart =  System.currentTimeMillis();
                onMessageBeforeInvoke = onMessageStart;
                onMessageAfterInvoke = onMessageStart;
                onMessageBeforePublish = onMessageStart;
                onMessageAfterPublish = onMessageStart;
            }
            // Read elements out of message for use building response message
            String replyToSubject = null;
            boolean isOneway = false;
            long replyTimeout = m_requestTimeout;
            Object result; // Holds the invocation result or the exception to send back
            ObjectName objectName = null;
            String invokeMethod = null;
            String[] signature = null;
            Object[] params = null;
            BytesMessage requestMessage = (BytesMessage)message;
            BytesMessage reply = null;
            try { 
                replyToSubject = requestMessage.getStringProperty("JMS_SonicMQ_mf_reply_subject");
                // Tolerate a missing oneway property
                try {
                    // Under JMS an absent boolean property reads as false, so a missing property
                    // means a two-way request. The NullPointerException catch gives the same
                    // result for a provider that throws instead.
                    isOneway = requestMessage.getBooleanProperty("JMS_SonicMQ_mf_oneway_request");
                } catch (NullPointerException npe) {
                }
                if (!isOneway) {
                    try {
                        // An absent long property raises NumberFormatException under JMS, and
                        // m_requestTimeout then stays in effect.
                        replyTimeout = requestMessage.getLongProperty("JMS_SonicMQ_mf_timeout");
                    } catch (NumberFormatException nfe) { }
                }
                String target = requestMessage.getStringProperty("JMS_SonicMQ_mf_target");
                if (target != null) {
                    // A malformed target fails here and drops the request through the catch below.
                    // A valid name is then mapped to this container's view.
                    objectName = new ObjectName(target);
                    // Translate the object name to the right thing from the perspective of this container
                    objectName = ObjectNameHelper.translateGlobalObjectName(objectName, 
                                    m_container.getContainerIdentity().getContainerName());
                }
                invokeMethod = requestMessage.getStringProperty("JMS_SonicMQ_mf_operation");
	            if ((m_traceMask & 0x10) > 0) {
	                StringBuffer msg = new StringBuffer("Request received from " + replyToSubject);
		            if ((m_traceMask & 1) > 0) {
			            msg.append(", details...");
			            msg.append("\n\ttarget = ").append(objectName == null ? "MBeanServer" : objectName.getCanonicalName());
			            msg.append("\n\trequest = ").append(invokeMethod);
		            }
	                JMSConnectorServer.this.logMessage(msg.toString(), 7);
	            }
            } catch (Throwable e) {
                // Only log the trace when tracing failures
                if ((m_traceMask & 0x20) > 0) {
                    JMSConnectorServer.this.logMessage("Failed to unmarshal request, trace follows...", e, 7);
                    if (e instanceof InvocationTargetException) {
                        logMessage("Target exception follows...", ((InvocationTargetException)e).getTargetException(), 7);
                    }
                } else {
                    JMSConnectorServer.this.logMessage("Failed to unmarshal MF request", 1);
                }
                // No reply is sent when a request cannot be unmarshalled, so a two-way caller gets
                // no answer from this server.
                return;
            }                        
                        
            // Resolve the component targeted by the request, if any, so that its
            // class loader can be used to deserialize invoke parameters
            IComponent component = null;
            if (objectName != null && ObjectNameHelper.isMFComponentName(objectName)) {
                String id = objectName.getKeyProperty("ID");
                AbstractMBean mBean;
                // The lookup repeats while the MBean exists but has no managed component yet. It
                // ends when a component is found or the lookup returns null, and it returns at
                // once if the container is closing.
                while (component == null) {
                    mBean = m_container.getMBean(id);
                    if (m_container.isClosing()) return;
                    if (mBean == null) break;
                    component = mBean.getManagedComponent();
                }
            }

            // Unwrap the message into the arguments and signature for the method
            // call on the container we are calling
            try { 
                // The request body is a boolean that is true when there are no arguments.
                // Otherwise an int byte count follows, then the serialized signature array and
                // then the parameter array.
                if (requestMessage.readBoolean()) {
                    signature = IEmptyArray.EMPTY_STRING_ARRAY;
                    params = IEmptyArray.EMPTY_OBJECT_ARRAY;
                } else {
                    byte[] bytes = new byte[requestMessage.readInt()];
                    requestMessage.readBytes(bytes);
                    ByteArrayInputStream arrayIn = new ByteArrayInputStream(bytes);
                    ObjectInputStream in = null;
                    // Only non-framework components reached through "invoke" get their own class
                    // loader, so parameter classes private to that component can be resolved. All
                    // other requests use a plain ObjectInputStream.
                    if (component != null && !(component instanceof IFrameworkComponent) &&
                        invokeMethod.equals("invoke")) {
                        in = new LoaderInputStream(arrayIn, component.getClass().getClassLoader());
                    } else {
                        in = new ObjectInputStream(arrayIn);
                    }
                    signature = (String[])in.readObject();
                    params = (Object[])in.readObject();
                    in.close();
                }
            } catch (Throwable e) {
                // Only log the trace when tracing failures
                if ((m_traceMask & 0x20) > 0) {
                    JMSConnectorServer.this.logMessage("Failed to unmarshal request, trace follows...", e, 7);
                    if (e instanceof InvocationTargetException) {
                        logMessage("Target exception follows...", ((InvocationTargetException)e).getTargetException(), 7);
                    }
                } else {
                    JMSConnectorServer.this.logMessage("Failed to unmarshal MF request", 1);
                }
                return;
            }
            String operationName = invokeMethod;
            if (params.length > 0) {
                // Translate the object names passed as parameters to the
                // perspective of this container
                for (int i = 0; i < params.length; i++) {
                    // ObjectName parameters are translated like the target, so handlers see names
                    // from this container's perspective.
                    if (params[i] instanceof ObjectName) {
                        params[i] = 
                            ObjectNameHelper.translateGlobalObjectName((ObjectName)params[i], 
                                                m_container.getContainerIdentity().getContainerName());
                    }
                }
            }
            // For "invoke" the second parameter carries the target operation name, which the reply
            // and the failure logs use.
            if (invokeMethod.equals("invoke")) operationName = (String)params[1];
            result = null;
            try {
                // Prepare the reply if one is needed
                if (!isOneway) {
                    // The reply is built before the call, so the received time is stamped ahead of
                    // the invocation, and it and the replied time bracket the handler's work.
                    reply = new progress.message.jimpl.BytesMessage();
                    // Mechanism via which response is associate with caller
                    reply.setJMSCorrelationID(requestMessage.getJMSCorrelationID());
                    reply.setStringProperty("JMS_SonicMQ_mf_comms_type", 
                                            requestMessage.getStringProperty("JMS_SonicMQ_mf_comms_type"));
                    // Set the content type on the outbound message to 2 = response
                    reply.setShortProperty("JMS_SonicMQ_mf_content_type", (short)2);
                    // Set the target for whom this response is for
                    reply.setStringProperty("JMS_SonicMQ_mf_target", objectName == null ? null : objectName.getCanonicalName());
                    // Set the operation name, which for "invoke" is the invoked operation
                    reply.setStringProperty("JMS_SonicMQ_mf_operation", operationName);
                    reply.setLongProperty("JMS_SonicMQ_mf_received", System.currentTimeMillis());
                }
                // !!!! DEBUG !!!! 
                if (TRACE) onMessageBeforeInvoke = System.currentTimeMillis();
                result = handler.invoke(objectName, invokeMethod, params, signature);
                // !!!! DEBUG !!!! 
                if (TRACE) onMessageAfterInvoke = System.currentTimeMillis();
                // A oneway request ends here on success, or at the matching check in the catch on
                // failure, so the null reply is never touched.
                if (isOneway) return;
			} catch (Throwable e) {
                // If App is shutting down don't march on
                if (m_container.isClosing()) return;
                
                if ((m_traceMask & 0x20) > 0) 
                    JMSConnectorServer.this.logMessage("Failed \"" + operationName + "\" on " +
                                                       (objectName == null ? "MBeanServer" : 
                                                                             objectName.getCanonicalName()) +
                                                       ", trace follows...", e, 7);
                // Unfold the exception if an invocation target one to get back actual 
                // target thrown exception
                result = e;
                // Unwraps nested InvocationTargetExceptions down to the innermost non-null target.
                while (result != null && result instanceof InvocationTargetException) {
                    Throwable targetException = ((InvocationTargetException)result).getTargetException();
                    if (targetException != null) result = targetException;
                    else break; // while
                }
                if (result instanceof JMException || result instanceof JMRuntimeException) {
                    // JNDI clients get the cause of the management exception, when it has one
                    if (replyToSubject.indexOf(".JNDICLIENT.") > 0) {
                        if (((Throwable)result).getCause() != null) result = ((Throwable)result).getCause();
                    } else if ((result instanceof RuntimeOperationsException) &&
                               (((RuntimeOperationsException)result).getTargetException() instanceof MFServiceNotActiveException))
                    {
                    	// Respond with just the MFServiceNotActiveException
                    	result = ((RuntimeOperationsException)result).getTargetException();
                    }
                }
                if (isOneway) return;
            }
                 
	        // Oneway requests have returned already, send the reply for the caller
                try {
                    // Record when the reply was sent
                    reply.setLongProperty("JMS_SonicMQ_mf_replied", System.currentTimeMillis());
                    // The reply uses the same layout as requests: true for a null result,
                    // otherwise an int byte count followed by the serialized result or exception.
                    reply.writeBoolean(result == null);
                    if (result != null) {
                        // IBlob results start with a 1005120-byte buffer and others with 5120. The
                        // stream grows in either case, so this only reduces copying while large
                        // blobs are written.
                        int size = (result instanceof IBlob) ? 1005120 : 5120;
                        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(size);
                        ObjectOutputStream out = new ObjectOutputStream(arrayOut);
                        out.writeObject(result);
                        out.flush();
                        reply.writeInt(arrayOut.size());
                        reply.writeBytes(arrayOut.toByteArray());
                        out.close();
                    }
        
                    // Build the request routing array for the reply
                    String requestID = "2";
                    Object[] reqArr = buildRequestArray(replyToSubject, requestID);
                    if ((m_traceMask & 0x10) > 0) {
                        JMSConnectorServer.this.logMessage("Reply sent to " + replyToSubject, 7);
                    }
                    // !!!! DEBUG !!!! 
                    if (TRACE) onMessageBeforePublish = System.currentTimeMillis();
                    // Replies that are too large are replaced by an MFException
                    try {
                        // replyTimeout serves as both the send timeout and the time to live of the
                        // reply.
                        m_durableConnector.publish(replyToSubject, reply, replyTimeout, replyTimeout, reqArr);
                    } catch (MgmtMsgTooBigException mmtbe) {
                        String targetObj = objectName == null ? "MBeanServer" :
                                                                objectName.getCanonicalName();
                        if ((m_traceMask & 0x20) > 0) {
                            JMSConnectorServer.this.logMessage("Reply too large to send for \"" +
                                operationName + "\" on " + targetObj + ", trace follows...",
                                mmtbe, 7);
                        } else {
                            JMSConnectorServer.this.logMessage("Reply too large to send for \"" +
                                operationName + "\" on " + targetObj + ":" +
                                mmtbe.toString(), 1);
                        }
                        MFException returnException = 
                            new MFException("Request to " + targetObj + " for \"" + operationName + 
                                            "\" generated response which exceeded maximum size for management messages");
                        // clearBody drops only the oversized payload. Under JMS the correlation ID
                        // and the other properties set above are kept, so the caller can still
                        // match the MFException reply to its request.
                        reply.clearBody();
                        reply.writeBoolean(false);
                        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(5120);
                        ObjectOutputStream out = new ObjectOutputStream(arrayOut);
                        out.writeObject(returnException);
                        out.flush();
                        reply.writeInt(arrayOut.size());
                        reply.writeBytes(arrayOut.toByteArray());
                        out.close();                    
                        // If this second publish fails, control falls to the outer catch and the
                        // failure is only logged.
                        m_durableConnector.publish(replyToSubject, reply, replyTimeout, replyTimeout, reqArr);
                    }
                    // !!!! DEBUG !!!! 
                    if (TRACE) onMessageAfterPublish = System.currentTimeMillis();
                } catch (Throwable e) {
                    // If App is shutting down don't march on
                    if (m_container.isClosing()) return;
                    if ((m_traceMask & 0x20) > 0) {
                        JMSConnectorServer.this.logMessage("Failed to marshal reply to \"" + operationName +
                                                           "\" on " + 
                                                           (objectName == null ? "MBeanServer" : 
                                                                                 objectName.getCanonicalName()) +
                                                           ", trace follows...", e, 7);
                    } else {
                        JMSConnectorServer.this.logMessage("Failed to marshal reply to \"" + operationName +
                                                           "\" on " + 
                                                           (objectName == null ? "MBeanServer" : 
                                                                                 objectName.getCanonicalName()) +
                                                           ":" + e.toString(), 1);
                    }
                    return;
                }

             // !!!! DEBUG !!!! 
                if (TRACE) {
                    long onMessageFinished = System.currentTimeMillis();
                    System.out.println("Task's onMessage time for " + invokeMethod +
                                       " in thread " + Thread.currentThread().toString() +
                                       "\n\tunmarshall " + (onMessageBeforeInvoke - onMessageStart) +
                                       "\n\tinvoke " + (onMessageAfterInvoke - onMessageBeforeInvoke) +
                                       "\n\tmarshall " + (onMessageBeforePublish - onMessageAfterInvoke) +
                                       "\n\tpublish " + (onMessageAfterPublish - onMessageBeforePublish) +
                                       "\n\ttotal " + (onMessageFinished - onMessageStart));
                }
                
        }
        
        /**
         * Closes the consumer
         */
        public void close() {
            removeRequestHandler(this); 
        }    
    } // end of RequestHandlerDelegate class
    
}
