package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.MgmtMsgTooBigException;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUserAlreadyConnected;
import progress.message.jclient.Connection;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.TopicConnection;
import progress.message.jimpl.Topic;

/**
 * A JMS based implementation of a durable connection facility. 
 * 
 */
public final class DurableConnector
{
	private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
	
	private static final boolean DEBUG_TRACE_PUBLISH = false;
	private static final boolean DEBUG_TRACE_SUBSCRIBE = false;

	// configuration properties
	private IDurableConnectorConsumer m_consumer;
	private String m_consumerType;
	
	// the managed JMS connection (and its session, publisher and subscriptions)
	private ConnectionProxy m_connectionProxy;
	
	// this is the (single) thread that maintains the JMS connection
	private ConnectThread m_connectThread;
	
	private long m_lastPublishTime = System.currentTimeMillis();
	
	// flag to indicate that a shutdown has begun
	private boolean m_isCleanupPending = false;
	
	// the last connection exception encountered
	private Exception m_lastConnectionException;
	
	// flag for tracking whether or not a log message
	// has already been issued for reconnection attempts
	private boolean m_connectionRetryLogged = false;
	
	// delivery mode for connection
	private int m_deliveryMode = DeliveryMode.PERSISTENT;
	
	// Only non-null if an exception occurred that should cause the connector to abort future
	// attempts; since the connection is created asynchronously, the failure is kept here
	// and rethrown by a later publish
	private JMSException m_permanentFailureException;
	
	private ConnectionStateManager m_stateManager;
	
	private MessageSizeValidator m_msgSizeValidator;
	
	/**
	 * Value, in milliseconds, of the Time-To-Live (TTL) that will be specified for durable subscriptions
	 */
	public final static long DURABLE_SUBSCRIPTION_TTL;
	private final static long DURABLE_SUBSCRIPTION_TTL_DEFAULT = 7200000;
	private final static String DURABLE_SUBSCRIPTION_TTL_PROPERTY = "bradetec.mf.durableSubscriptionTTL";

	static
	{
		String ttl = System.getProperty(DURABLE_SUBSCRIPTION_TTL_PROPERTY);
		
		// The property is in milliseconds, so "3600000" gives one hour and the default 7200000
		// gives two hours. A non-numeric value makes Long.parseLong throw during class
		// initialisation.
		DURABLE_SUBSCRIPTION_TTL = ttl == null ? DURABLE_SUBSCRIPTION_TTL_DEFAULT : Long.parseLong(ttl);
	}
	
	
	
	private final static String SKIP_INITIAL_CONNECT_PROPERTY = "bradetec.mf.skipInitialConnect";
	
	/**
	 * A JMS based implementation of a durable connection facility.  The <code>connectTimeout</code>
	 * allows the connection manager to throttle the calling thread that was responsible for creating
	 * the connection until a connection is established (or retry attempt is in progress) or until the
	 * <code>connectTimeout</code> value, in milliseconds, transpires.  When a <code>connectTimeout</code>
	 * value is 0 indefinite block will occur until a connection is established (or retry attempt is in progress). 
	 * 
	 * @param consumer -  the consumer (typically implemented by the owner)
	 * @param consumerType - a description of the type of consumer, used in various log messages
	 * @param connectTimeout -  a value, in milliseconds, to wait until unblocking block on until a future connection establishment is in progress 
	 * @throws InterruptedException  if the connection initial attempt is abandoned
	 */
	public DurableConnector(IDurableConnectorConsumer consumer, String consumerType, long connectTimeout) 
		throws InterruptedException
	{
		long startTime = System.currentTimeMillis();
		
		// check to see if debug tracing is requested on the client side
		String enableTracing = System.getProperty("enableDurableConnectorConnectionTracing");
		// Only the exact value "true" (any case) turns tracing on. The flag is static, so once
		// enabled it stays on for every connector in the JVM.
		if (enableTracing != null  &&  enableTracing.equalsIgnoreCase("true"))
			DEBUG_TRACE_CONNECTION_STATE = true;
		
		m_consumer = consumer;
		m_consumerType = consumerType;
		m_msgSizeValidator = new MessageSizeValidator(m_consumer);
		m_stateManager = new ConnectionStateManager();
		m_stateManager.registerStateListener(new ConnectionStateListener(), "ConnectorClient");
		
		TopicConnection conn = null;
		
		try {
			// Any value other than "false" (case-insensitive) skips the first connect, leaving the
			// connect thread to make every attempt.
			if (System.getProperty(SKIP_INITIAL_CONNECT_PROPERTY, "false").toLowerCase().equals("false"))
				conn = initialConnect();
		}
		catch(BadParamConnectionException e) {
			// A bad-parameter failure is not retried. It is converted to an unchecked exception so
			// the constructor fails, and the broker cause is kept as the linked exception.
			MFRuntimeException rte = new MFRuntimeException(e.getMessage());
			if (e.getLinkedException() != null)
				rte.setLinkedException(e.getLinkedException());
			throw rte;
		}
		catch(JMSException e) {
			if (DEBUG_TRACE_CONNECTION_STATE) {
				System.out.println("DurableConnector: JMSException thrown during attempt to establish initial connection: " +
					e.getMessage());
			}
			// Other JMS failures only log. The connector is still built with a null connection,
			// and the connect thread keeps retrying.
			logFailure(e);
		}
		
		// note the conn may not be set (i.e., null) in the case of connection failure to the JMS server;
		// however, the object should still be created such that the connect thread can perform expected
		// duties--the setupContext() will be responsible for doing proper initialization when the next
		// successful reconnect attempt is achieved
		m_connectionProxy = new ConnectionProxy(conn);
		
		if (conn != null) {
			try {
				m_connectionProxy.setupContext(conn);
			}
			catch (JMSException e) {
				if (DEBUG_TRACE_CONNECTION_STATE) {
					System.out.println("JMSException thrown during initial attempt to establish " +
						"connection context, je = " + e.getMessage());
				}
				
				// the failure is permanent; do not start the connect thread
				m_permanentFailureException = e;
				// The proxy is cleaned before rethrowing. The connect thread has not been created
				// yet, so nothing else would close the half-built connection.
				m_connectionProxy.cleanup();
				RuntimeException rte = new RuntimeException(
					"JMSException encountered while trying to establish initial connection context");
				rte.initCause(e);
				throw rte;
			}
		}
		
		// start the connector thread
		m_connectThread = new ConnectThread(m_connectionProxy);
		
		
		// synchronized on the connect thread (not on this) so that the thread can signal the
		// end of its first connect attempt
		synchronized (m_connectThread)
		{
			// The thread is started while its monitor is held. Its first notifyAll cannot happen
			// before the wait below, so the signal is not lost.
			m_connectThread.start();
			
			// Only a ConnectorClient consumer whose initial connect produced no connection waits
			// for the background attempt. Every other caller returns immediately.
			if (m_consumer.getClass().equals(ConnectorClient.class)  &&  conn == null)
			{
				// Wait for the connector thread to finish its first connect attempt
				// (or for the connect timeout to elapse).
				try
				{
					if (connectTimeout == 0) {
						// wait(0) blocks until notified, which matches a connectTimeout of 0
						// meaning block indefinitely.
						m_connectThread.wait(connectTimeout);
					}
					else {
						// The time spent in initialConnect is charged against the timeout. For
						// example, a timeout of 5000 ms with 1200 ms already used leaves 3800 ms
						// to wait; if nothing is left, no wait happens.
						long leftToWait = connectTimeout - (System.currentTimeMillis() - startTime);
						
						if (leftToWait > 0) 
							m_connectThread.wait(leftToWait);
					}
				}
				catch (InterruptedException e)
				{
					// the calling thread was interrupted while waiting for the initial connect
					cleanup();
					throw new MFConnectAbortedException("Connect attempt to management broker interrupted.");
				}
			}
		}
	}
	
	public void setDeliveryMode(int mode)
	{
		m_deliveryMode = mode;
	}
	
	/**
	 * Should be called only when a shutdown is in progress (or about to occur); marks the connector
	 * so that further connection failures are no longer reported.
	 */
	public void cleanupPending()
	{
		m_isCleanupPending = true;
	}
	
	public void cleanup()
	{
		cleanupPending();

		if (m_connectThread != null)
			m_connectThread.cleanup();
		
		if (m_connectionProxy != null)
			m_connectionProxy.cleanup();
	}
	
	/**
	 * Provides a way for a caller to publish a JMS message to a specified subject.
	 * 
	 * @param subject the subject to which the message is to be published
	 * @param msg the JMS message to publish
	 * @param timeout a non-zero value that represents the maximum number of milliseconds to attempt
	 *				publishing to the JMS connection before throwing InvokeTimeoutException
	 * @param deliveryLimit the length of time, in milliseconds, that the underlying JMS
	 * 				implementation will wait to perform a delivery before dropping the 
	 *				message; time 0 means the message never expires 
	 * @throws JMSException if a JMS method invocation encounters a problem 
	 * @throws MgmtMsgTooBigException if message content exceeded the absolute limit (or the BrokerContext-coded limit)
	 */
	public void publish(String subject, Message message, long timeout, long deliveryLimit, Object[] customMetricArr) throws JMSException, MgmtMsgTooBigException
	{
		Object unused = null;
		// This is the deadline for the whole retry loop. With a timeout of 0 it has already passed
		// on the first check, so the call times out before publishing.
		long quitTryingTime = System.currentTimeMillis() + timeout;

		while (true)
		{
			TopicPublisher pub = null;
			
			try
			{
				pub = m_connectionProxy.getTopicPublisher(); 
				
				if (System.currentTimeMillis() >= quitTryingTime)
				{
					// A null publisher means no context is set up. The comms variant reports a
					// missing connection, and the plain variant reports a connection that did not
					// accept the message in time.
					throw (pub == null) ? (new InvokeTimeoutCommsException(subject))
						: (new InvokeTimeoutException(subject));
				}
				
				// ... update the reply subject value if there is one provided
				
				String replyTo = message.getStringProperty("JMS_SonicMQ_mf_reply_subject");
				
				if (replyTo != null)
				{
					// Anything up to and including the first "::" is replaced by the local routing
					// node name. For example, "nodeA::reply.x" becomes "<local>::reply.x". Without
					// "::", idx is -1, the offset is 0, and the whole string is kept.
					int idx = replyTo.indexOf("::");
					
					// prefix with the local routing node name
					
					StringBuffer replyToRNName = new StringBuffer();
					replyToRNName.append(m_localRoutingNodeName).append("::").append(replyTo.substring(idx + (idx == -1 ? 1 : 2)));
					
					message.setStringProperty("JMS_SonicMQ_mf_reply_subject", replyToRNName.toString());
				}
				
				// Size is validated before publishing, so an oversized message fails with
				// MgmtMsgTooBigException and is not retried.
				m_msgSizeValidator.validate(message, subject);
				
				// skip publishing once slot 3 of the caller's array has been set
				synchronized (customMetricArr) 
				{
					if (customMetricArr[3] != null)
						return;
				}
				
				// The publisher is shared by all callers of this connector, so sends on it are
				// serialised.
				synchronized (pub)
				{
					Topic topic = new Topic(subject, true);
					
					pub.publish(topic, message, 
							m_deliveryMode, pub.getPriority(), deliveryLimit);
				}
				
				// The timestamp is recorded only after a publish succeeds.
				m_lastPublishTime = System.currentTimeMillis();
				break;
			}
			catch (JMSException ex)
			{
				// handle unauthorized access here rather than give notifications
				if (ex.getLinkedException() instanceof EUnauthorizedClient)
					throw ex;
				
				if (m_isCleanupPending)
					break;
				
				// report the failure to the connection proxy
				if (m_connectionProxy != null)
					m_connectionProxy.onException(ex);
				
				// brief pause before retrying
				synchronized (this)
				{
					try
					{
						// The 250 ms pause releases this monitor while waiting. It also returns
						// early if the connect thread notifies on this monitor.
						wait(250);
					}
					catch (InterruptedException e)
					{
						// ignored
					}
				}
				
				if (m_isCleanupPending)
					break;
			}
			catch (NullPointerException npe)
			{
				// the publisher (or proxy) may be cleared by a concurrent reconnect
				
				if (m_permanentFailureException != null)
					throw m_permanentFailureException;
				
				if (m_isCleanupPending)
					break;
				
				// brief pause before retrying
				synchronized (this)
				{
					try
					{
						wait(250);
					}
					catch (InterruptedException e)
					{
						// ignored
					}
				}
				
				if (m_isCleanupPending)
					break;
			}
		}
	}
	
	/**
	 * Provides a way for a caller to subscribe and receive messages for a specific subject
	 * and filter
	 * 
	 * @param subject the subject to listen for
	 * @param subscriptionName the name for the subscription
	 * @param listener MessageListener to be invoked when a message is received
	 * @param componentListener listener that is notified when the durable subscription is
	 * 							already in use by another component
	 * @return an instance of an object of type <code>Subscription</code>, which implements the <code>IConsumer</code> interface
	 * @throws JMSException if unable to establish a subscription using a JMS connection
	 */
	public IConsumer subscribe(String subject, String subscriptionName,  
		MessageListener listener, IGlobalComponentListener componentListener) throws JMSException
	{
		Subscription sub = new Subscription(subject, subscriptionName, listener, componentListener);

		if (m_connectionProxy != null)
			m_connectionProxy.subscribe(sub);
		
		return sub;
	}
	
	/**
	 * Returns the thread that maintains the connection.
	 *
	 */
	Thread getConnectThread()
	{
		return m_connectThread;
	}
	
	private String m_localRoutingNodeName;
	
	/**
	 * Get the routing node name of the current connection.
	 * 
	 * @return null unless the connection is established
	 */
	String getLocalRoutingNodeName()
	{
		String path = null;
		
		// The routing node name is exposed only in state 2, the state isConnected treats as
		// connected.
		switch (m_stateManager.getState("ConnectorClient")) {
			case 2 :
				path = m_localRoutingNodeName;
				break;
			default :
				// do nothing (i.e., return null)
		}
		
		return path;
	}
	
	/**
	 * Method to answer a question to whether or not this local client is "connected" to a 
	 * known route or not.
	 * 
	 * @return true if a connection to a communications exists, otherwise false
	 */
	public boolean isConnected()
	{
		if (m_stateManager.getState("ConnectorClient") == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * This method helps establish the behavior with which to handle a
	 * connection failure (which is trapped in Exception).  If the exception
	 * has changed since the last <code>logFailure</code> invocation then
	 * a log message is printed to attract user attention.  Though stack
	 * traces are generated, it scales back the user noise level
	 * based on "change".
	 * @return a boolean where true means a log message was issued to the user--has to do with the change of the exception that was encountered 
	 * @param exception  failure that occured (used to determine action)
	 */
	private synchronized boolean logFailure(Exception exception)
	{
		boolean didLog = false;
		
		// The broker's linked cause is compared and logged, because the JMS wrapper is the same
		// across different failures.
		if (exception instanceof JMSException  &&  ((JMSException)exception).getLinkedException() != null)
			exception = ((JMSException)exception).getLinkedException();
		
		// check to see if last failure was  sufficiently different (or first occurance of failure)
		// if so, log it; otherwise, set the dialog error with message indicating the retry
		Exception lastException = m_lastConnectionException;  // local ref for thread safety
		boolean  lastRetryStatus = m_connectionRetryLogged;   // local ref for thread safety
		
		// determine if this failure event is a new failure or some type of retry (by examining
		// exception details)
		if (lastException == null) {
			didLog = true;
		}
		else if (!exception.getClass().getName().equals(
					lastException.getClass().getName()))
			didLog = true;
		else {
			if (exception.getMessage() != null)
				if (!exception.getMessage().equals(lastException.getMessage()))
					didLog = true;
		}
		
		// Once cleanup is pending, nothing is logged and the last-failure record is left
		// unchanged.
		if (m_isCleanupPending)
			return false;
		
		if (didLog) {
			// print detailed stack trace only if able
			if ((m_consumer.getTraceMask() & 0x40) > 0)
				m_consumer.logMessage(m_consumerType + " connect failure, trace follows...", 
					exception, 7);
			else {
				StringBuffer buffer = new StringBuffer(m_consumerType + " connect failure: ");
				if (exception instanceof EUnknownBrokerHost)
					buffer.append(exception.getMessage());
				else if (exception instanceof ENetworkFailure)
					buffer.append(exception.getMessage());
				else {
					buffer.append(exception.toString());
				}
				
				m_consumer.logMessage(buffer.toString(), 2);
			}
			// This records that a retry notice was issued, so later identical failures can print
			// the terse retry line.
			lastRetryStatus = true;
			m_consumer.logMessage("..." + m_consumerType.toLowerCase() + " connect failed, retrying...", 3);
		}
		else {
			// print a "terse" message if the last failure was not issued but was related
			if (lastRetryStatus  &&  ((m_consumer.getTraceMask() & 0x40) > 0))
				m_consumer.logMessage("..." + m_consumerType.toLowerCase() + " connect retry failed, retrying...", 
					7); 
		}
		
		// Every failure replaces the reference used for the next comparison. A successful connect
		// clears it back to null.
		m_lastConnectionException = exception;
		m_connectionRetryLogged = lastRetryStatus;
		
		return didLog;
	}
	
	private void unsubscribe(Subscription subscription) {
		ConnectionProxy connectionProxy = m_connectionProxy;
		
		if (connectionProxy != null) {
			try {
				connectionProxy.unsubscribe(subscription);
			}
			catch (Throwable t) {
				// discard -- unsubscribing is best effort
			}
		}
	}
	
	/**
	 * If the DurableConnector is currently in a "connected" state, returns an instance to
	 * the connection being managed by the connector; otherwise, a null value is returned.
	 * 
	 * @return a reference to the current connection being managed by the connector, if possible. Otherwise a null value is returned
	 */
	public Connection getConnection() {
		return m_connectionProxy.getTopicConnection();
	}
	
	/**
	 * Makes the first connection attempt on the calling thread.
	 */
	private TopicConnection initialConnect() throws JMSException, BadParamConnectionException
	{
		// An initial connect is attempted only from state 0. Any other state falls through to the
		// RuntimeException at the end.
		short currConnState = m_stateManager.getState("ConnectorClient");
		
		if (currConnState == 0) {
			try {
				m_stateManager.requestStateChange(currConnState, (short) 1, "ConnectorClient");
			} catch (RecoverableStateChangeException | NonRecoverableStateChangeException e) {
				// can ignore this exception since binding flag doesn't have to be updated
			}
			
			if (DEBUG_TRACE_CONNECTION_STATE)
				System.out.println("DurableConnector.initialConnect: just before invoking createTopicConnection, currentState = " +
					m_stateManager.getState("ConnectorClient"));
			
			TopicConnection conn = null;
			
			try {
				conn = (TopicConnection) m_consumer.getConnectionFactory().createTopicConnection();
				
				short newConnState = m_stateManager.getState("ConnectorClient");
				
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.initialConnect: after createTopicConnection, currentState = " +
						newConnState);
				
				// State 1 is set just above. Any other state here means the state was changed
				// concurrently during the connect.
				if (newConnState != 1) {
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.initialConnect: a RuntimeException before connect attempt...");
					
					throw new RuntimeException("Unexpected connection state after successful connect attempt; " +
						"connection state == " + newConnState);
				}
				
				try {
					m_stateManager.requestStateChange(newConnState, (short) 2, "ConnectorClient");
					
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.initialConnect: after requesting state change, current conn State = " +
							m_stateManager.getState("ConnectorClient"));
				} catch (RecoverableStateChangeException rsce) {
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.initialConnect: there's no way that we should be here...");
				} catch (NonRecoverableStateChangeException nrce) {
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.initialConnect: there's no way that we should be here...");
				}
				
				// The routing node name is captured now so the reply-subject rewrite in publish
				// and onReconnect can use it.
				m_localRoutingNodeName = conn.getRoutingNodeName();
				
				m_consumer.logMessage(m_consumerType + " connection (re)established (" +
						((progress.message.jimpl.Connection) conn).getZConnection().getSocket().toString() + ')', 3);
				// Clearing these makes the next failure count as new, so it is logged in full.
				m_lastConnectionException = null; // reset when a successful (re)bind completes
				m_connectionRetryLogged = false; // reset when a successful (re)bind completes
				
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.initialConnect: before exiting method, currentState = " +
						m_stateManager.getState("ConnectorClient"));
				
				return conn;
			}
			catch (JMSException je) {
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.initialConnect: during createTopicConnection attempt, JMSException thrown, je = " +
						je.getMessage());
				
				Exception lastEx = je.getLinkedException();
				String exName = "";
				
				if (lastEx != null)
					exName = lastEx.getClass().getName();
				
				// Broker failures split three ways. A bad parameter, a user already connected, or
				// an exception from outside the broker package becomes a
				// BadParamConnectionException. Security failures become MFSecurityException. All
				// others are rethrown as retryable.
				if (lastEx != null  &&  !(lastEx instanceof EInvalidSubjectSyntax)
						&&  !(lastEx instanceof EParameterIsNull)
						&&  !(lastEx instanceof EInvalidUserId)
						&&  !(lastEx instanceof EInvalidApplicationId)
						&&  !(lastEx instanceof EUserAlreadyConnected)
						&&  exName.startsWith("progress.message")) {
					
					if (!(lastEx instanceof ESecurityPolicyViolation)
							&&  !(lastEx instanceof ESecurityGeneralException)
							&&  !(lastEx instanceof EPasswordExpired)
							&&  !(lastEx instanceof EUnauthorizedClient)
							&&  !(lastEx instanceof EAnonymousConnectionDisallowed)) {
						
						// State is reset to 0 before a retryable rethrow, so the connect thread
						// can start again from state 0.
						resetConnectionStateOnException(m_stateManager.getState("ConnectorClient"));
						
						if (DEBUG_TRACE_CONNECTION_STATE)
							System.out.println("DurableConnector.initialConnect: simply rethrowing the exception...");
						
						throw je;
					}
					
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.initialConnect: doubt that we are here..., e = " + lastEx);
					
					short failedConnState = m_stateManager.getState("ConnectorClient");
					
					resetConnectionStateOnException(failedConnState);
					
					try {
						conn.close();
					} catch (Throwable t) {}
					
					MFSecurityException mfse = new MFSecurityException("Failed to connect to the management broker due to authentication " +
							"failure; connection state=" + failedConnState);
					mfse.setLinkedException(lastEx);
					throw mfse;
				}
				
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.initialConnect: reset to initial state, e = " + lastEx);
				
				short failedConnState = m_stateManager.getState("ConnectorClient");
				
				resetConnectionStateOnException(failedConnState);
				
				try {
					conn.close();
				} catch (Throwable t) {}
				
				// A user who is already connected gets a fixed message instead of the broker's
				// text.
				if (lastEx instanceof EUserAlreadyConnected)
					throw new BadParamConnectionException("User already connected", lastEx);
				
				// The message is the cause's text, when non-empty, followed by the state. For
				// example: "bad id; connection state=1".
				throw new BadParamConnectionException(lastEx == null ? "Unknown connection setup failure; " +
						"connection state=" + failedConnState : (lastEx.getMessage() != null && lastEx.getMessage().length() != 0 ?
						lastEx.getMessage() + "; " : "") + "connection state=" + failedConnState, lastEx);
			}
		}
		
		throw new RuntimeException("Unexpected connection state before connect attempt; connection state == " + currConnState);
	}
	
	private TopicConnection subsequentConnect() throws JMSException, BadParamConnectionException
	{
		TopicConnection conn = (TopicConnection) m_consumer.getConnectionFactory().createTopicConnection();
		
		m_localRoutingNodeName = conn.getRoutingNodeName();
		
		return conn;
	}
	
	/**
	 * Returns the connection state to the initial state after a failed connect attempt.
	 */
	private void resetConnectionStateOnException(short currConnState)
	{
		// Only states 0 to 2 can be reset to 0. Any other state is treated as a programming error.
		switch (currConnState) {
			case 0 :
			case 1 :
			case 2 :
				try {
					m_stateManager.requestStateChange(currConnState, (short) 0, "ConnectorClient");
				} catch (RecoverableStateChangeException | NonRecoverableStateChangeException e) {
					// state change failure is tolerated
				}
				break;
			default :
				throw new RuntimeException("Unexpected connection state after unsuccessful connect attempt; " +
					"connection state=" + currConnState);
		}
	}
	
	/**
	 * Implementation of subscription object -- implements the <code>IConsumer</code> interface
	 */
	private final class Subscription implements IConsumer
	{
		javax.jms.Topic topic;
		String subscriptionName;
		private MessageListener listener;
		IGlobalComponentListener globalComponentListener;
		
		private Subscription(String subject, String subscriptionName, 
			MessageListener listener,
			IGlobalComponentListener globalComponentListener)
		{
			try
			{
				// the second argument selects header-oriented subject syntax
				topic = new Topic(subject, true);
			}
			catch (JMSException e)
			{
				MFRuntimeException mfre = new MFRuntimeException();
				mfre.setLinkedException(e);
				throw mfre;
			}
			this.subscriptionName = subscriptionName;
			this.listener = listener;
			this.globalComponentListener = globalComponentListener;
		}
		
		/**
		 * Closes the subscription
		 */
		public void close() 
		{
			DurableConnector.this.unsubscribe(this);
		}
	}
	
	private final class ConnectThread extends Thread
	{
		// whether the thread has to establish a new connection
		private boolean needsToConnect;
		
		private boolean isActive = true;
		
		private ConnectThread(ConnectionProxy connectionProxy)
		{
			// The thread is a daemon, so it never keeps the JVM alive.
			super("Durable Connect [" + DurableConnector.this.m_consumerType + "]");
			
			// a connect attempt is needed only if no connection has been established yet

			if (connectionProxy.getTopicConnection() == null)
				needsToConnect = true;
			else
				needsToConnect = false;
			
			super.setDaemon(true);
		}
		
		
		/**
		 * Performs repeated attempts to establish binding with target during background.
		 * If unable to create binding, or if binding fails, repeatedly retries to
		 * re-establish binding.
		 */
		public void run()
		{
			short currConnState;
			TopicConnection newTopicConnection = null;
			ConnectionProxy useProxy = null;
			
			while(stayConnected()) {
				
				boolean useNewConnectionContext = false;

				if (needsToConnect) {
					useNewConnectionContext = true;
					currConnState = m_stateManager.getState("ConnectorClient");

					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.ConnectThread.run: currentConnState = " + currConnState);
					
					newTopicConnection = null;
					
					try {
						switch (currConnState) {
							case 0 :
								if (DEBUG_TRACE_CONNECTION_STATE)
									System.out.println("DurableConnector.ConnectThread.run: create connection, " +
										"current connection state = " + currConnState);
								
								// createConnection returns null for recoverable failures. The null
								// is handled by the sleep-and-retry below.
								newTopicConnection = createConnection(currConnState);
								useProxy = m_connectionProxy;
								break;
							default :
						
								// no other state should be detected at this point
								if (DEBUG_TRACE_CONNECTION_STATE)
									System.out.println("DurableConnector.ConnectThread.run: Unexpected connection state " +
										"during connect attempt, current connection state = " + currConnState);
								
								if ((m_consumer.getTraceMask() & 0x80) > 0)
									m_consumer.logMessage("Unexpected " + m_consumerType.toLowerCase() + " connection state " +
										"during connect attempt, state=" + currConnState, 7);
								throw new RuntimeException("Unexpected " + m_consumerType.toLowerCase() +
									" connection state encountered while attempting to establish " +
									"connection in background, state=" + currConnState);
						}
					}
					catch (BadParamConnectionException bpe) {
						// the configuration for the connector is likely corrupt--no sense in proceeding
						Thread handler = new Thread("Durable Connector - Failure Handler") {
							public void run() {
								if (m_isCleanupPending)
									return;
								
								m_consumer.onFailure(bpe);
							}
						};
						handler.setDaemon(true);
						handler.start();
						
						return;
					}
					catch (MFSecurityException me) {
						Thread handler = new Thread("Durable Connector - Security Failure Handler") {
							public void run() {
								if (m_isCleanupPending)
									return;
								
								m_consumer.onFailure(me);
							}
						};
						handler.setDaemon(true);
						handler.start();
						
						return;
					}
					catch (JMSException je) {
						currConnState = m_stateManager.getState("ConnectorClient");
						
						if (DEBUG_TRACE_CONNECTION_STATE) {
							System.out.println("DurableConnector.ConnectThread.run: JMS exception thrown, " +
								"curr connection state = " + currConnState + ", je = " + je.getMessage());
						}
						
						resetConnectionStateOnException(currConnState);
						
						if (DEBUG_TRACE_CONNECTION_STATE) {
							System.out.println("DurableConnector.ConnectThread.run: after reset on exception, " +
								"current conn state = " + currConnState);
						}
						
						if (m_isCleanupPending)
							break;
						
						// A retryable failure only notifies the consumer and keeps looping.
						Thread handler = new Thread("Durable Connector - Disconnect Handler") {
							public void run() {
								if (m_isCleanupPending)
									return;

								m_consumer.onDisconnect();
							}
						};
						handler.setDaemon(true);
						handler.start();
					}
					
					if (DEBUG_TRACE_CONNECTION_STATE)
						System.out.println("DurableConnector.ConnectThread.run: connection = " +
							newTopicConnection + ", curr conn state = " + 
							m_stateManager.getState("ConnectorClient") + 
							", needToSetProxy = " + useNewConnectionContext);
					
					if (newTopicConnection == null) {
						try {
							// A one-second pause between failed attempts limits the retry rate to
							// about one per second.
							Thread.sleep(1000); // so we don't get a tight loop failure resolution attempt
						} catch (InterruptedException ie) {
							// ignore
						}
						
						continue;
					}
					
				}
				
				// attempt restoring subscription only if connection context needs to be setup
				
				try {
					// Context setup restores every recorded subscription and the publisher on the
					// new connection.
					if (useNewConnectionContext)
						useProxy.setupContext(newTopicConnection);
				}
				catch (JMSException je) {
					// handle specially if cause was a duplicate exception
					if (DEBUG_TRACE_CONNECTION_STATE) {
						System.out.println("DurableConnector.ConnectThread.run: JMSException thrown " +
							"while trying to establish context, connection state = " +
							m_stateManager.getState("ConnectorClient") +
							", e = " + je.getMessage());
					}
					
					JMSException e = je;  // for use in inner classes
					Exception lastEx = je.getLinkedException();
					if (lastEx != null) {
						if (DEBUG_TRACE_CONNECTION_STATE)
							System.out.println("DurableConnector.ConnectThread.run: Linked exception message = " + lastEx.getMessage());
						
						// A duplicate identity or an unauthorized client is permanent. It is
						// stored so that publish rethrows it, and the thread stops.
						if (lastEx instanceof EUserAlreadyConnected ||
							lastEx instanceof EUnauthorizedClient) {
							
							// Only the unauthorized case is logged here, because a duplicate
							// identity is already logged by createSubscriptions.
							if (!(lastEx instanceof EUserAlreadyConnected)) {
								m_consumer.logMessage(m_consumerType + "connection: Unauthorized access", 1);
							}
							
							// the failure is permanent; report it and stop connecting
							
							m_permanentFailureException = je;
							
							final Exception le = lastEx; // for use in inner class below
							
							Thread handler = new Thread("Durable Connector - Duplicate Handler") {
								public void run() {
									m_consumer.onFailure(le);
								}
							};
							handler.setDaemon(true);
							handler.start();
							
							return;
						}
						else {
							logFailure(lastEx);
							
							try {
								newTopicConnection.close();
							} catch (Throwable t) {}
							
							// if this point is reached then optimistic that failure is recoverable
							currConnState = m_stateManager.getState("ConnectorClient");
							// After a recoverable setup failure, state goes back to 0 and the loop
							// tries a new connection immediately.
							resetConnectionStateOnException(currConnState);
							continue;
						}
					}
					else {
						// IllegalStateException without a linked cause is treated as recoverable.
						// Any other unlinked failure is permanent.
						if (je instanceof javax.jms.IllegalStateException) {
							javax.jms.IllegalStateException lse = (javax.jms.IllegalStateException)je;
							
							logFailure(lse);
							
							try {
								newTopicConnection.close();
							} catch (Throwable t) {}
							
							// if this point is reached then optimistic that failure is recoverable
							currConnState = m_stateManager.getState("ConnectorClient");
							resetConnectionStateOnException(currConnState);
							continue;
						}
						else {
							// the failure is permanent; log it and report it
							m_permanentFailureException = je;
							
							final String errMsg = je.getMessage(); // for use in inner class below
							final Exception ex = je; // for use in inner class below
							
							Thread handler = new Thread("Durable Connector - Duplicate Handler") {
								public void run() {
									m_consumer.logMessage(errMsg, ex, 1);
									m_consumer.onFailure(ex);
								}
							};
							handler.setDaemon(true);
							handler.start();
							
							return;
						}
					}
				}
				finally {
					// Both monitors are notified whatever the outcome of setupContext. The
					// constructor waits on this thread object, and other waiters use the
					// connector's monitor.
					synchronized (this) {
						notifyAll();
					}
					synchronized (DurableConnector.this) {
						DurableConnector.this.notifyAll();
					}
				}
				
				// notify the consumer once the connection is established again
				
				if (m_stateManager.getState("ConnectorClient") == 2) {
					Thread handler = new Thread("Durable Connector - Reconnect Handler") {
						public void run() {
							if (m_isCleanupPending)
								return;
							
							m_consumer.onReconnect(m_localRoutingNodeName);
						}
					};
					handler.setDaemon(true);
					handler.start();
				}
				
				// wait until the connection fails (the exception listener wakes this thread)
				// or the connector is cleaned up
				
				synchronized (DurableConnector.this) {
					try {
						// The check is made while holding the connector's monitor, the same lock
						// that onException takes before notifyAll. A failure signalled before the
						// wait therefore cannot be missed.
						needsToConnect = isConnectAttemptRequired();
						
						if (!needsToConnect) {
							// Waits with no timeout. Only ConnectionProxy.onException or cleanup
							// wakes this thread.
							DurableConnector.this.wait();

							if (DEBUG_TRACE_CONNECTION_STATE)
								System.out.println("DurableConnector.ConnectorThread.run: ConnectThread notified, " + 
									"current connection state = " + 
									m_stateManager.getState("ConnectorClient"));
							
							// cleanup clears isActive before notifying, so a wake-up from cleanup
							// ends the loop here.
							if (!stayConnected())
								break;
							
							needsToConnect = isConnectAttemptRequired();
						}
						
						if (DEBUG_TRACE_CONNECTION_STATE)
							System.out.println("DurableConnector.ConnectorThread.run: lost connection, need to reconnect = " +
								needsToConnect);
					} catch (InterruptedException ie) {
						if ((m_consumer.getTraceMask() & 0x80) > 0)
							m_consumer.logMessage("InterruptedException thrown while " + m_consumerType.toLowerCase() +
								" ConnectThread waiting, state=" + m_stateManager.getState("ConnectorClient"), 
									7);
						
						if (DEBUG_TRACE_CONNECTION_STATE)
							System.out.println("DurableConnector.ConnectorThread.run: InterruptedException thrown " +
								"while ConnectThread waiting, state=" + 
								m_stateManager.getState("ConnectorClient"));
							
					}
				}
			}
			
			if (m_connectionProxy != null)
				m_connectionProxy.cleanup();
		}
		
		private TopicConnection createConnection(short oldState) throws JMSException {
			TopicConnection newConnection = null;

			// move to the binding state for the duration of the connect attempt
			try {
				m_stateManager.requestStateChange(oldState, (short) 1, 
						"ConnectorClient");
			} catch (RecoverableStateChangeException rsce) {
				// can ignore this exception since binding flag doesn't have to be updated
			} catch (NonRecoverableStateChangeException nrce) {
				// can ignore this exception since binding flag doesn't have to be updated
			}				
			
			try {
				newConnection = subsequentConnect();

				short currConnState = m_stateManager.getState("ConnectorClient");
				
				if (currConnState != 1) {
					throw new RuntimeException("Unexpected connection state after successful connect attempt; " +
							"connection state == " + currConnState);
				}
				
				try {
					m_stateManager.requestStateChange(currConnState, (short) 2, 
							"ConnectorClient");
				} catch (RecoverableStateChangeException rsce) {
					// state change failure is tolerated
				} catch (NonRecoverableStateChangeException nrce) {
					// state change failure is tolerated
				}				
				
				m_consumer.logMessage(m_consumerType + " connection (re)established (" +
						((progress.message.jimpl.Connection) newConnection).getZConnection().getSocket().toString() + ')', 3);
				m_lastConnectionException = null; // reset when a successful (re)bind completes
				m_connectionRetryLogged = false; // reset when a successful (re)bind completes
			}
			catch (JMSException je) {
				if (DEBUG_TRACE_CONNECTION_STATE) {
					System.out.println("DurableConnector.createConnection: JMSException, linked exception....je.msg = " +
						je.getMessage());
				}
				
				Exception lastEx = je.getLinkedException();
				
				if (je instanceof javax.jms.IllegalStateException) {
					javax.jms.IllegalStateException lse = (javax.jms.IllegalStateException)je;
					
					handleIllegalStateException(lse);
					
					// A null return makes run() sleep and retry.
					return null; // always ends with null connection setting
				}
				else if (lastEx != null  &&  (lastEx instanceof ENetworkFailure || lastEx instanceof EConnectionLimitExceeded)) {
					// Network failures and connection-limit failures are logged and the state is
					// set from 1 back to 0. The null connection then leads to a retry.
					logFailure(je);
					
					try {
						m_stateManager.requestStateChange((short) 1, 
								(short) 0, "ConnectorClient");
					} catch (RecoverableStateChangeException rsce) {
						// state change failure is tolerated
					} catch (NonRecoverableStateChangeException nrce) {
						// state change failure is tolerated
					}				
					
					return newConnection;
				}
				
				// Either throws or returns normally. If it returns, newConnection is still null,
				// so the caller retries.
				handleConnectException(je);
			}
			
			return newConnection;
		}
		
		private void handleConnectException(JMSException je) throws JMSException {
			Exception lastEx = je.getLinkedException();
			String exName = "";
			
			if (lastEx != null) 
				exName = lastEx.getClass().getName();
			
			// broker failures other than bad parameters: rethrow unless security related
			if (lastEx != null  &&  !(lastEx instanceof EInvalidSubjectSyntax)
					&&  !(lastEx instanceof EParameterIsNull)
					&&  !(lastEx instanceof EInvalidUserId)
					&&  !(lastEx instanceof EInvalidApplicationId)
					&&  !(lastEx instanceof EUserAlreadyConnected)
					&&  exName.startsWith("progress.message")) {
				
				// Security failures are converted so that run() reports them through onFailure and
				// stops.
				if (lastEx instanceof ESecurityPolicyViolation
						||  lastEx instanceof ESecurityGeneralException
						||  lastEx instanceof EPasswordExpired
						||  lastEx instanceof EUnauthorizedClient
						||  lastEx instanceof EAnonymousConnectionDisallowed) {
					
					short currConnState = m_stateManager.getState("ConnectorClient");
					
					resetConnectionStateOnException(currConnState);
					
					MFSecurityException mfse = new MFSecurityException("Failed to connect to the management broker due to authentication " +
							"failure; connection state=" + currConnState);
					mfse.setLinkedException(lastEx);
					throw mfse;
				}
				
				throw je;
			}
			else {
				short currConnState = m_stateManager.getState("ConnectorClient");
				
				resetConnectionStateOnException(currConnState);
				// The message is the cause's text followed by the state. A null cause gives the
				// "Unknown connection setup failure" text instead.
				throw new BadParamConnectionException(lastEx == null ? "Unknown connection setup failure; " +
						"connection state = " + currConnState : lastEx.getMessage() + "; connection state = " +
						currConnState, lastEx);
			}
		}
		
		private void handleIllegalStateException(javax.jms.IllegalStateException lse) {
			logFailure(lse);
			
			// if this point is reached then optimistic that failure is recoverable
			short currConnState = m_stateManager.getState("ConnectorClient");
			resetConnectionStateOnException(currConnState);
		}
		
		private boolean stayConnected() 
		{
			return isActive;
		}
		
		private void cleanup()
		{
			synchronized (this)
			{
				isActive = false;
				notifyAll();
			}

			synchronized (DurableConnector.this)
			{
				DurableConnector.this.notifyAll();
			}
			
			// give the thread a short time to exit on its own before interrupting it
			
			try {
				// Gives the thread up to 2 s to leave on its own before being interrupted.
				join(2000);
			} catch (InterruptedException ie) {
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.ConnectThread.cleanup: InterruptedException thrown while joined...");
			}

			if (isAlive()) {
				// wake up the thread whether it is waiting or blocked in a connect attempt
				interrupt();
			}
		}
		
		private boolean isConnectAttemptRequired() 
		{
			boolean  flag = false;
			short currConnState = m_stateManager.getState("ConnectorClient");
			
			switch (currConnState) {
				case 0 :
					flag = true;
					break;
				case 2 :
					// State 2 with no publisher means the context was never completed, so a new
					// connect is required.
					if (!m_connectionProxy.isConnected())
						flag = true;
					break;
				// State 3 never triggers a connect attempt.
				case 3 :
					flag = false;
					break;
				// Other states, including 1, do not trigger a connect attempt.
				default :
					break;
			}
			
			return flag;
		}
	}
	
	
	private final class ConnectionProxy implements ExceptionListener, ConnectionStateChangeListener
	{
		private TopicConnection connection;
		private ProxyExceptionListener    proxyExceptionListener;
		private ProxyConnectionStateChangeListener proxyConnectionStateChangeListener;
		private TopicSession session;
		private TopicPublisher publisher;
		private HashMap subscriptions = new HashMap();
		private boolean isActive = true;
		
		private ConnectionProxy(TopicConnection conn)
		{
			this.connection = conn;
		}
		
		public TopicConnection getTopicConnection()
		{
			return connection;
		}
		
		public TopicPublisher getTopicPublisher()
		{
			return publisher;
		}
		
		public void setupContext(TopicConnection conn) throws JMSException
		{
			// All context changes hold the connector's monitor, the same lock used by subscribe,
			// unsubscribe and exception handling.
			synchronized (DurableConnector.this)
			{
				// The old listeners are disabled first, so callbacks from the previous connection
				// are ignored from this point on.
				if (proxyExceptionListener != null)
					proxyExceptionListener.deactivate();
				
				if (proxyConnectionStateChangeListener != null)
					proxyConnectionStateChangeListener.active = false;
				
				proxyExceptionListener = new ProxyExceptionListener();
				proxyConnectionStateChangeListener = new ProxyConnectionStateChangeListener();
				
				connection = conn;

				// Because the new session is set before createSubscriptions, that method stops the
				// connection and restarts it in its finally block. This is the point where
				// delivery on the new connection starts.
				session = null;
				session = connection.createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
				
				createSubscriptions(); // the shared session is created so all subscribers use the same session
				
				// A null destination lets each publish name its own topic.
				TopicPublisher pub = session.createPublisher(null);  // ok because target set at message send time
				
				pub.setDeliveryMode(DurableConnector.this.m_deliveryMode);
				
				// the listeners are replaced on every new context so that events from
				// an older connection are ignored
				
				conn.setExceptionListener(proxyExceptionListener);
				( (Connection)conn).setConnectionStateChangeListener(proxyConnectionStateChangeListener);
				
				// The publisher is assigned last. isConnected and publish see a usable context
				// only after the session, subscriptions and listeners are all in place.
				publisher = pub;
				
				isActive = true;
			}
		}

		private void cleanup()
		{
			resetForReconnectAttempt();
			
			isActive = false;
		}
		
		private void resetForReconnectAttempt()
		{
			synchronized (DurableConnector.this)
			{
				if (proxyExceptionListener != null)
					proxyExceptionListener.deactivate();
				
				if (proxyConnectionStateChangeListener != null)
					proxyConnectionStateChangeListener.active = false;
				
				progress.message.jimpl.Connection con = (progress.message.jimpl.Connection)connection;
				
				if (con != null)
				{
					if (con.getConnectionState() < 2)
					{
						try
						{
				   			con.stop();
						}
						catch (Throwable e) {}
						
						// since the connection is probably invalid now cycle through cached subscriptions and close each
						
						Object[] keys = subscriptions.keySet().toArray();
						
						// The keys are copied to an array so the map can be read while the
						// subscribers are closed.
						for (int i = 0; i < keys.length; i++)
						{
							Subscription sub = (Subscription) keys[i];
							Object[] aoSub = (Object[])subscriptions.get(sub);
							
							try
							{
								((TopicSubscriber)aoSub[1]).close();
							}
							catch (Throwable e) {}
							
							// Non-durable subscriptions have no name, so only durable ones are
							// unsubscribed.
							if (sub.subscriptionName != null)
							{
								try
								{
			 						((TopicSession)aoSub[0]).unsubscribe(sub.subscriptionName);
								}
								catch (Throwable e) {}
							}
						}
					}
					
					try
					{
						con.close();  // drop the entire connection and releases resources immediately...
					}
					catch (Throwable e) {}
				}
				
				// Clearing these makes isConnected false and makes publish see a null publisher
				// until the next setupContext.
				publisher = null;
				session = null;
				connection = null;
			}
		}
		
		private void subscribe(Subscription sub) throws JMSException
		{
			synchronized(DurableConnector.this)
			{
				// After cleanup no subscription is recorded or removed.
				if (isActive)
				{
					// a subscribe may be performed before a connection exists so create the containers
					subscriptions.put(sub, new Object[]{null, null});

					if (session != null)
					{
						// Existing entries bound to the current session are skipped, so only the
						// new one is created.
						createSubscriptions(); // create a (single) subscriber for the session
					}
				}
			}
		}
		
		private void unsubscribe(Subscription sub)
		{
			synchronized(DurableConnector.this)
			{
				if (isActive)
				{
					// Unknown or already removed subscriptions give null and are ignored.
					Object[] aoSub = (Object[])subscriptions.remove(sub);
					
					if (aoSub != null)
					{
						// close the subscriber and remove the durable subscription
						
						try
						{
							((TopicSubscriber)aoSub[1]).close();
						}
						catch (Throwable e) {}
						try
						{
							((TopicSession)aoSub[0]).unsubscribe(sub.subscriptionName);
						}
						catch (Throwable e) {}
					}
				}
			}
		}
		
		private void createSubscriptions() throws JMSException
		{
			synchronized(DurableConnector.this)
			{
				String subName = null;
				Object[] aoSub = null;
				boolean isRestart = false;
				
				try
				{
					// pause delivery while the subscribers are (re)created
					if (session != null)
					{
						connection.stop();
						isRestart = true;
					}
					
					Object[] entries = subscriptions.entrySet().toArray();
					
					for (int i = 0; i < entries.length; i++)
					{
						Map.Entry me = (Map.Entry) entries[i];
						Subscription sub = (Subscription) me.getKey();
						aoSub = (Object[])me.getValue();
						TopicSession useSession = (TopicSession) aoSub[0];
						TopicSubscriber topicSubscriber = (TopicSubscriber)aoSub[1];
						
						if (topicSubscriber != null)
						{
							// A subscriber already bound to the current session is kept. One bound
							// to an older session is closed and recreated.
							if (useSession == session)
							{
								continue; // this subscriber already exists, done
							}
							else
							{
								// must close existing subscriber and rebind
								try
								{
									topicSubscriber.close();
								}
								catch (Throwable e)
								{
									// swallow it
								}
							}
						}
						
						if (session != null)
						{
							subName = sub.subscriptionName;
							
							// durable subscriptions are created with DURABLE_SUBSCRIPTION_TTL
							
							IGlobalComponentListener globalComponentListener = sub.globalComponentListener;
							
							// A null subscription name gives a plain subscriber. A name gives a
							// durable one that uses DURABLE_SUBSCRIPTION_TTL.
							if (sub.subscriptionName == null) {
								topicSubscriber = session.createSubscriber(sub.topic);
							}
							else
							{
								try {
									topicSubscriber = ((progress.message.jclient.TopicSession)session).createDurableSubscriber(sub.topic, sub.subscriptionName, DURABLE_SUBSCRIPTION_TTL);
									
								}
								catch (JMSException je) {
									Exception lastEx = je.getLinkedException();
									
									if (lastEx != null  &&  lastEx instanceof EUserAlreadyConnected  &&  globalComponentListener != null) {
										// the component name is the second '/' separated part of the subscription name
										
										StringTokenizer tok = new StringTokenizer(subName, "/");

										// The subscription name must have at least two
										// '/'-separated parts. For example, "tag/comp1/x" reports
										// "comp1". Fewer parts make nextToken throw
										// NoSuchElementException.
										tok.nextToken(); // tag
										String componentName = tok.nextToken();

										globalComponentListener.globalComponentAlreadyExists(componentName);
										
										// can't do anything more since subscription was not established...
										aoSub[0] = null;
										aoSub[1] = null;
										continue;
									}
									
									throw je;
								}
							}
							
							// The listener is attached before the entry is recorded, and delivery
							// begins only when the connection restarts in the finally block.
							topicSubscriber.setMessageListener(sub.listener);
							aoSub[0] = session;
							aoSub[1] = topicSubscriber;
						}
					}
				}
				catch (JMSSecurityException se) {
					// Security failures are rethrown directly, before the generic JMS handling
					// below.
					throw se;
				}
				catch (JMSException je)
				{
					// a duplicate identity is logged; every failure is rethrown
					
					Exception lastEx = je.getLinkedException();
					
					// A duplicate identity aborts. Other failures leave the remaining entries
					// unbound and are rethrown to the caller.
					if (lastEx != null  &&  lastEx instanceof EUserAlreadyConnected){
						m_consumer.logMessage(m_consumerType + "connection: Identity already in use: " + subName, 1);
						m_consumer.logMessage("Aborting container", 1);
						throw je;
					}
					else
						throw je;
				}
				finally
				{
					// The connection is restarted on every path, including failures, but only if
					// this call stopped it.
					if (session != null && isRestart)
					{
						connection.start();
					}
				}
			}
		}
		
		private boolean isConnected()
		{
			boolean connected = true;
			
			synchronized (DurableConnector.this) {
				// A non-null publisher is taken to mean the context is established.
				connected = (publisher == null) ? false : true;
			}
			
			return connected;
		}
		
		private class ProxyExceptionListener implements ExceptionListener {

			// used to avoid locking up when bombarded with failure events
			private final int MAX_LIST_SIZE = 50;

			private volatile boolean m_activeObject = true;
			private ArrayList         m_exceptionList     = new ArrayList();
			
			ProxyExceptionListener(){

				// Each listener owns one daemon thread that delivers events outside the JMS
				// callback. setupContext creates a new listener on every context, and the old
				// thread ends once deactivate wakes it.
				Thread async = new Thread("com.bradetec.mf.comm.jms.ConnectionProxy.ProxyExceptionListener Exception Processor thread") {
					public void run(){
						while(m_activeObject){
							processExceptions();
						}
					}
				};
				async.setDaemon(true);
				async.start();
			}
			
			/** (non-Javadoc)
			 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
			 */
			public void onException(JMSException exception) {
				synchronized(this){
					if (m_activeObject){
						// The connection is captured at the moment the event arrives. This lets
						// the filter in onException(e, con) recognise events that belong to a
						// connection replaced in the meantime.
						m_exceptionList.add(new ConnException(exception, connection));
						
						// The queue is capped at MAX_LIST_SIZE (50) by dropping the oldest entry.
						// A burst of 60 events keeps only the latest 50.
						if (m_exceptionList.size() >= MAX_LIST_SIZE) 
							m_exceptionList.remove(0);
						
						this.notifyAll();
					}
				}
			}
			
			private void processExceptions(){
				Object unused = null;
				ConnException connException;

				synchronized(this){
					while( m_exceptionList.size() == 0)
						// block until exceptions exist to be processed...
					{
						try
						{
							this.wait();
							
							if (m_activeObject)
								continue;
						}
						catch (InterruptedException ie)
						{
							// exit the thread
						}
						
						// Reached only when woken while inactive or when interrupted. Returning
						// lets the run loop see m_activeObject false and end the thread.
						return; // inactive, exit thread
					}
					
					connException = (ConnException) m_exceptionList.remove(0);
				}
				
				// The active flag is checked again after the lock is released. A listener
				// deactivated by setupContext or resetForReconnectAttempt while this event waited
				// will not forward it.
				if ( m_activeObject )
					ConnectionProxy.this.onException(connException.m_exception, connException.m_connectionProducer); 
			}
			
			private synchronized void deactivate(){
				m_activeObject = false;
				
				this.notifyAll();
			}
			
			/**
			 * Deactivating here also releases the processor thread if the listener is dropped
			 * without deactivate being called.
			 */
			public void finalize(){
				deactivate();
			}
		}
		
		private class ConnException{
			private JMSException m_exception;
			private TopicConnection m_connectionProducer;
			
			ConnException(JMSException exception, TopicConnection connectionProducer){
				m_exception  = exception;
				m_connectionProducer = connectionProducer;
			}
		}
		
		private void onException(JMSException e, TopicConnection con)
		{
			synchronized(DurableConnector.this)
			{
				// Exceptions queued against an older connection are dropped here. A late event
				// from a replaced connection therefore cannot reset the state of the current one.
				if (con == null || con != connection)
					return;
				
				onException(e);
			}
		}
		
		
		public void onException(JMSException e)
		{
			synchronized(DurableConnector.this)
			{
				if (connection == null)
					return;
				
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("ConnectionProxy.onException: JMSException, e = " + e.getMessage());
				
				if (!m_isCleanupPending)
				{
					// The broker's linked cause, when present, is the exception shown in the
					// trace.
					Exception le = e;
					
					if (e.getLinkedException() != null)
						le = e.getLinkedException();

					m_consumer.logMessage(m_consumerType + " connection dropped", 2);
					if ((m_consumer.getTraceMask() & 0x40) > 0)
						m_consumer.logMessage(m_consumerType + " connection failure, trace follows...", le, 7);
					m_consumer.logMessage("...trying to reconnect...", 3);
				}

				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.ConnectionProxy.onException: before update, current state = " +
						m_stateManager.getState("ConnectorClient"));
				
				// ensure state is updated to enable future reconnection...
				updateConnectionState();
				
				if (DEBUG_TRACE_CONNECTION_STATE)
					System.out.println("DurableConnector.ConnectionProxy.onException: after update, current state = " +
						m_stateManager.getState("ConnectorClient"));
				
				// wake up background reconnect if needed
				DurableConnector.this.notifyAll();
			}
			
			// This runs outside the monitor, so consumer callbacks are not made while holding the
			// connector's lock.
			Exception le = e.getLinkedException();
			
			// If the exception is not of a type that indicates the loss of a connection but which is instead an
			// unexpected exception then we'd like to trigger the onFailure
			if (!(e instanceof javax.jms.IllegalStateException) && (le == null || (!(le instanceof EConnectionLimitExceeded) && 
					!(le instanceof ENetworkFailure) && !(le instanceof IOException))))
				m_consumer.onFailure(e);			
			else
			{
				// a recoverable connection loss; tell the connection listener, if any
				
				IConnectionListener cl = m_consumer.getConnectionListener();
				
				if (cl != null) {
					cl.onDisconnect();
				}
			}
		}
		
		private class ProxyConnectionStateChangeListener implements ConnectionStateChangeListener
		{
			private boolean active = true;
			
			public void connectionStateChanged(int newState)
			{
				if (active)
					ConnectionProxy.this.connectionStateChanged(newState);
			}
		}
		
		public void connectionStateChanged(int newState)
		{
			// Only state 0 refreshes the routing node name from the current connection.
			if (newState == 0)
			{
				// store the routing node name of the current connection
				m_localRoutingNodeName = ((Connection)connection).getRoutingNodeName();
			}
		}
		
		private void updateConnectionState() { 
			short currConnState = m_stateManager.getState("ConnectorClient");
			
			if (DEBUG_TRACE_CONNECTION_STATE)
				System.out.println("DurableConnector.ConnectionProxy.updateConnectionState: currentConnState = " + currConnState);
			
			boolean reset = false;
			
			// In states 0 and 3 nothing is reset. Otherwise the context is torn down only when the
			// change to 0 is accepted.
			switch (currConnState) {
				case 0 :
				case 3 :
					break;
				default :
					try {
						// the connection failure causes an immediate reset to the
						// initial state needed for a new reconnection attempt 
						if (m_stateManager.requestStateChange(currConnState, 
								(short) 0, "ConnectorClient"))
							m_connectionProxy.resetForReconnectAttempt();
					} catch (RecoverableStateChangeException rsce) {
						// can ignore this exception since binding flag doesn't have to be updated
					} catch (NonRecoverableStateChangeException nrce) {
						// can ignore this exception since binding flag doesn't have to be updated
					}
			}
			
			if (DEBUG_TRACE_CONNECTION_STATE)
				System.out.println("DurableConnector.ConnectionProxy.updateConnectionState: prior to return, currentConnState = " +
					m_stateManager.getState("ConnectorClient"));
		}
	}
	
	private static final class BadParamConnectionException extends JMSException
	{
		private BadParamConnectionException(String msg, Exception ex)
		{
			super(msg);
			// The broker cause is kept as the linked exception so callers can classify the
			// failure.
			super.setLinkedException(ex);
		}
	}
	
	/**
	 * Traces changes of the connection state.
	 */
	public final class ConnectionStateListener implements IStateListener
	{	
		public void stateChanging(short oldState, short newState)
		{
			// Trace bit 0x80 enables state-change logging.
			if ((m_consumer.getTraceMask() & 0x80) > 0)
				m_consumer.logMessage(m_consumerType + " connection state changing from state=" +
						oldState + " to state= " + newState, 7);
		}
		
		public void stateChanged(short oldState, short newState)
		{
			if ((m_consumer.getTraceMask() & 0x80) > 0)
				m_consumer.logMessage(m_consumerType + " connection state successfully changed from state=" +
					oldState + " to state= " + newState, 7);
		}
		
		public void stateChangeFailed(short oldState, short newState)
		{
			if ((m_consumer.getTraceMask() & 0x80) > 0)
				m_consumer.logMessage(m_consumerType + " connection state failed to change from state=" +
						oldState + " to state= " + newState, 7);
		}
	}
}
