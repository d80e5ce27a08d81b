/*
 * Keeps one topic connection to the management broker open for a connector client, and publishes
 * and subscribes over whatever connection is current. The constructor tries a first connect itself
 * and then starts a daemon ConnectThread. Whenever the shared "ConnectorClient" state is 0, or is
 * 2 with no publisher, that thread connects and has ConnectionProxy build a session, a publisher
 * and the recorded subscriptions, then waits to be notified. ConnectionProxy owns the live
 * connection objects and guards them with the DurableConnector monitor. When the connection fails,
 * its exception callback moves the state back to 0, tears the context down and wakes the thread.
 * publish retries against the current publisher until its keep-alive deadline passes, and cleanup
 * stops the thread and closes the connection.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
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
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jimpl.Topic;

/**
 * Maintains the management connection to the broker, re-establishing it in
 * the background when it is lost, and provides publish and subscribe
 * operations over that connection.
 */
public final class DurableConnector
{
    //	control tracing related to connection state transitions
    private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
    //	flag to control whether we trace during publish operation
    private static final boolean DEBUG_TRACE_PUBLISH = false;
    private static final boolean DEBUG_TRACE_SUBSCRIBE = false;

    //	reference to the connector client to whom we are reporting the results of
    //	connection attempts
    private ConnectorClient m_connectorClient;

    //	the name for the broker instance to whom we are connected
    private String m_localRoutingNodeName;

    //	reference to the proxy that we use to mediate between the underlying
    //	connection to the broker as well as publish/reconnect/subscribe operations
    private ConnectionProxy m_connectionProxy;
    //	thread to control the life cycle of the connection...
    private ConnectThread m_connectThread;

    /**
     * Set to the current time after each publish that reaches the broker without an exception. It
     * starts at construction time, so before any publish it holds when this connector was built.
     */
    private long m_lastPublishTime = System.currentTimeMillis();
    /**
     * Set by cleanupPending() and cleanup(), and nothing in this class resets it. Once it is true,
     * publish drops messages instead of retrying, and logFailure and onException stop logging.
     * ConnectThread also stops retrying after a failed connect, and the reconnect, failure and
     * disconnect handler threads skip their client callbacks.
     */
    private boolean m_isCleanupPending = false;
    /**
     * The last failure recorded by logFailure, after any linked exception has been unwrapped.
     * Comparing against it decides whether a new failure is logged in full or treated as a repeat.
     * A successful connect sets it back to null, so the next failure is logged in full again.
     */
    private Exception m_lastConnectionException;
    /**
     * Whether the "...connect failed, retrying..." line has been written for the current run of
     * failures. Repeats only log their own retry line while this is true, and a successful connect
     * clears it.
     */
    private boolean m_connectionRetryLogged = false;
    /**
     * Delivery mode passed on every publish and also set on each publisher that setupContext
     * builds; it defaults to persistent.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    /**
     * Holds a JMSException from a context setup that will not be retried. That is the
     * constructor's setup failure, a duplicate identity or unauthorized client, or a
     * non-illegal-state failure with no linked cause. publish throws it when it finds no
     * publisher, so callers stop waiting for a reconnect that will not come.
     */
    private JMSException m_permanentFailureException;

    /**
     * Shared connection state; every read and change in this class uses the key "ConnectorClient".
     * The code moves it from 0 to 1 before a connect attempt, from 1 to 2 after success, and back
     * to 0 on failure or loss. isConnected treats only 2 as connected.
     */
    private ConnectionStateManager m_stateManager;

    /**
     * Creates a Durable Connector
     *
     * @param connectorClient connector Client to own this
     * @param connectionFactory connection factory for the connection
     * @param connectTimeout connect timeout
     * @param stateManager connection state manager
     * @throws InterruptedException
     */
    public DurableConnector(
        ConnectorClient connectorClient,
        TopicConnectionFactory connectionFactory,
        long connectTimeout,
        ConnectionStateManager stateManager) throws InterruptedException
    {

        // Start time for the connect timeout, so that the wait below covers only the time left
        // after the first connect attempt.
        final long start = System.currentTimeMillis();

        //	get debug parm flag for connection tracing
        String connectionTraceParm =
            System.getProperty("enableDurableConnectorConnectionTracing");
        // The flag is static, so setting the property to "true" in any letter case turns on
        // connection tracing for every instance built afterwards in this JVM. Nothing here
        // switches it back off.
        if (connectionTraceParm != null && connectionTraceParm.equalsIgnoreCase("true"))
        {
            DEBUG_TRACE_CONNECTION_STATE = true;
        }
        m_connectorClient = connectorClient;
        m_stateManager = stateManager;

        // Stays null if initialConnect fails with an ordinary JMSException. That failure is only
        // logged, and the background thread then makes the connection instead.
        TopicConnection connection = null;
        try
        {
            // protected by the internal ConnectThread handler code
            connection = this.initialConnect();
        } catch (BadParamConnectionException e)
        {
            // A bad-parameter failure becomes an unchecked MFRuntimeException with the same
            // message and linked cause. Construction fails, and no thread is started.
            MFRuntimeException re = new MFRuntimeException(e.getMessage());
            if (e.getLinkedException() != null)
            {
                re.setLinkedException(e.getLinkedException());
            }
            throw re;
        } catch (JMSException e)
        {
            if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector: JMSException thrown during attempt to establish initial connection: "
                        + e.getMessage());
            }
            // Recording this failure means that identical failures from the later background
            // retries are logged as repeats, not in full.
            logFailure(e);
        }
        // The proxy is created even with a null connection, so subscribe calls can record
        // subscriptions now; they are built when the background thread sets up the context.
        m_connectionProxy = new ConnectionProxy(connection);
        if (connection != null)
        {
            try
            {
                // Builds the session, publisher and any recorded subscriptions on the new
                // connection. A failure here is not retried: the exception is stored for publish,
                // the proxy is torn down, and construction fails before the thread starts.
                m_connectionProxy.setupContext(connection);
            } catch (JMSException e)
            {
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "JMSException thrown during initial attempt to establish connection context, je = "
                            + e.getMessage());
                }
                m_permanentFailureException = e;
                m_connectionProxy.cleanup();
                throw new RuntimeException(
                    "JMSException encountered while trying to establish initial connection context, e: "
                        + e.getMessage());
            }
        }

        // The thread checks whether the proxy already has a connection: with none it begins by
        // connecting, otherwise it goes straight to watching the existing one.
        m_connectThread = new ConnectThread(m_connectionProxy);
        // The thread's monitor is taken before start(), so the thread cannot reach its notifyAll
        // until wait() below releases the monitor. Without this, a fast background connect could
        // notify before anyone waits, and the constructor would sit out the whole timeout.
        synchronized (m_connectThread)
        {
            m_connectThread.start();
            // Only a client whose class is exactly ConnectorClient, not a subclass, blocks here
            // for the background connect, and only when the first connect failed. Every other
            // caller returns at once while the thread works.
            if (m_connectorClient.getClass().equals(ConnectorClient.class))
                if (connection == null)
                {
                    try
                    {
                        // A zero timeout waits with no limit until the thread notifies. Otherwise
                        // only the time left is waited: with connectTimeout 5000 and 1200 ms
                        // already spent, the wait is 3800 ms, and after 5000 ms or more there is
                        // no wait. Either way the constructor returns without checking whether the
                        // connect succeeded.
                        if (connectTimeout == 0)
                        {
                            m_connectThread.wait(connectTimeout);
                        } else
                        {
                            long timeout =
                                connectTimeout - (System.currentTimeMillis() - start);
                            if (timeout > 0)
                            {
                                m_connectThread.wait(timeout);
                            }
                        }
                    } catch (InterruptedException e)
                    {
                        // An interrupt during the wait stops the thread and closes the proxy
                        // before the abort exception leaves the constructor.
                        cleanup();
                        throw new MFConnectAbortedException(
                            "Connect attempt to management broker interrupted.");
                    }
                }
        }
    }

    /**
     * Set the delivery mode used when publishing over this connector.
     *
     * @param mode delivery mode e.g. DeliveryMode.PERSISTENT
     */
    public void setDeliveryMode(int mode)
    {
        // Takes effect on the next publish call. Any publisher built by a later setupContext also
        // gets this mode as its default.
        m_deliveryMode = mode;
    }

    /**
     * indicate that a cleanup will (should) occur.
     */
    public void cleanupPending()
    {
        m_isCleanupPending = true;
    }

    /**
     * cleanup the underlying connection and threads
     */
    public void cleanup()
    {
        // The flag is raised first, so failures caused by the shutdown below are neither logged
        // nor reported to the client, and any publish still retrying drops its message.
        cleanupPending();

        if (m_connectThread != null)
        {
            // Stops the background loop: this wakes the thread, waits up to two seconds for it to
            // end, then interrupts it if it is still alive.
            m_connectThread.cleanup();
        }

        if (m_connectionProxy != null)
        {
            // Closes the connection and stops the proxy from taking new subscriptions; the
            // thread's own exit path does the same proxy cleanup.
            m_connectionProxy.cleanup();
        }
    }

    /**
     * Publish a JMS message to the specified java-styled subject.
     *
     * @param subject destination subject.
     * @param msg message to publish.
     * @param keepAlive period of time (in ms) to ignore connection errors.
     * @param timeToLive message time-to-live (in ms).
     * @throws JMSException if a fatal connection error occurs or the durable
     *                      publish period is exceeded.
     */
    public void publish(
        final String subject,
        final Message msg,
        final long keepAlive,
        final long timeToLive,
        final Object[] pubToken)
        throws JMSException
    {
        // Read again on every pass, because a reconnect replaces it. Its value on the last pass
        // decides which timeout exception is thrown after the loop.
        TopicPublisher publisher = null;
        // Deadline for the retry loop. keepAlive must be positive for any publish to be attempted,
        // since with 0 the deadline is normally already reached at the first check.
        final long stopTime = System.currentTimeMillis() + keepAlive;
        boolean breakOut = false;
        long currTime = 0;

        while (true)
        {
            // Yields before each attempt, including the first, giving other threads such as the
            // connect thread a chance to run between retries.
            Thread.yield();
            try
            {
                // The proxy's current publisher, which is null while disconnected. A null is not
                // checked here; it leads to a NullPointerException below, which the second catch
                // handles.
                publisher = m_connectionProxy.getTopicPublisher();
                currTime = System.currentTimeMillis();
                // The deadline is tested after the publisher is read, so the timeout exception
                // reports whether a publisher existed on the final pass.
                if (!(currTime < stopTime))
                {
                    //	time to break out of the outer loop...
                    breakOut = true;
                    break;
                }
                // The reply subject is rewritten to carry this connector's routing node: the part
                // after the first "::" is prefixed with the node name and "::", or the whole value
                // if there is no "::". For "nodeA::reply.x", indexOf gives 5, sep becomes 7, and
                // the result is the local node name plus "::reply.x". For "reply.x", sep goes from
                // -1 to 0. The rewrite runs on every pass, so a retry after a reconnect picks up
                // the new node name without stacking prefixes.
                String replySubject = msg.getStringProperty("JMS_SonicMQ_mf_reply_subject");
                if (replySubject != null)
                {
                    int sep = replySubject.indexOf("::");
                    if (sep == -1)
                    {
                        sep++;
                    } else
                    {
                        sep = sep + 2;
                    }
                    msg.setStringProperty(
                        "JMS_SonicMQ_mf_reply_subject",
                        m_localRoutingNodeName + "::" + replySubject.substring(sep));
                }

                // check whether producer has been cancelled
                synchronized (pubToken)
                {
                    // The caller's token array is locked while its fourth element is read. A
                    // non-null value there means the producer was cancelled, and publish returns
                    // without sending and without raising an exception.
                    if (pubToken[3] != null)
                    {
                        return; // producer stopped
                    }
                }

                
                // Concurrent publish calls share one publisher, so their sends are serialised on
                // it. A null publisher makes entering this block throw the NullPointerException
                // that is caught below.
                synchronized (publisher)
                {
                    // The publisher has no destination of its own, so a topic is built from the
                    // subject on each call. The priority is the publisher's default, and the
                    // delivery mode is read from the field at send time.
                    publisher.publish(
                             new Topic(subject), msg, m_deliveryMode, 
                             publisher.getPriority(), timeToLive);
                }

                m_lastPublishTime = System.currentTimeMillis();
                return;
            } catch (JMSException e)
            {
                // if our login was rejected, then we should just let this
                // message go on its way
                Exception le = e.getLinkedException();
                // An unauthorized-client cause ends the retries at once and goes to the caller.
                // Any other JMS failure is treated as a lost connection.
                if (le instanceof EUnauthorizedClient)
                {
                    throw e;
                }
                // drop message if client's cleanup was requested
                if (m_isCleanupPending)
                {
                    // The loop ends here without setting breakOut, so publish returns normally and
                    // the caller gets no exception for the dropped message.
                    break;
                }

                if (m_connectionProxy != null)
                {
                    // Reports the failure through the same path as the connection's exception
                    // listener: the state may move back to 0, the context may be torn down and the
                    // connect thread is woken. Unless the proxy already has no connection, the
                    // client is notified as well, so a publish that keeps failing triggers those
                    // callbacks on every retry.
                    m_connectionProxy.onException(e);
                }
                // Pauses up to 250 ms before retrying. ConnectThread calls notifyAll on this
                // connector after each context setup and whenever it finds no setup needed, which
                // ends the pause early.
                synchronized (this)
                {
                    try
                    {
                        wait(250);
                    } catch (InterruptedException e1)
                    {
                    }
                }
                // Checked again after the pause, because cleanup may have started while this
                // thread was waiting.
                if (m_isCleanupPending)
                {
                    break;
                }
                continue;
            } catch (NullPointerException npe)
            {
                //	null pointer exception can be thrown by the system
                //	if an attempt is made to use the topic publisher
                //	while it is null...this could be because a non-recoverable
                //	change of state ocurred and we simply haven't seen the
                //	exception in time, so let's check if we have an 'internal'
                //	permanent failure exception saved...
                if (m_permanentFailureException != null)
                {
                    //	ok, we need to throw this one out the door to the
                    //	caller
                    throw m_permanentFailureException;
                } else
                {
                    //	we didn't detect a permanent failure exception,
                    //	so proceed as if we weren't able to acquire another
                    //	reference to the publisher...
                    // drop message if client's cleanup was requested
                    if (m_isCleanupPending)
                    {
                        break;
                    }
                    // Same 250 ms pause as for a JMS failure, but onException is not called here,
                    // because there is no JMS exception to report.
                    synchronized (this)
                    {
                        try
                        {
                            wait(250);
                        } catch (InterruptedException e1)
                        {
                        }
                    }
                    if (m_isCleanupPending)
                    {
                        break;
                    }
                    continue;
                }
            }
        }; // while (true)

        // Only the deadline check sets breakOut; a loop left because of cleanup skips this and
        // returns normally. InvokeTimeoutCommsException means no publisher was available on the
        // last pass, and InvokeTimeoutException means one was.
        if (breakOut)
        {
            if (publisher == null)
            {
                throw new InvokeTimeoutCommsException(subject);
            } else
            {
                throw new InvokeTimeoutException(subject);
            }
        }
    }

    public IConsumer subscribe(
        String topic,
        String subscriptionName,
        MessageListener listener,
        IGlobalComponentListener globalComponentListener)
        throws JMSException
    {
        // The topic string is parsed here, so a bad topic fails with MFRuntimeException before
        // anything is registered.
        Subscription subscription =
            new Subscription(topic, subscriptionName, listener, globalComponentListener);

        // add to list of subscriptions for reconnect/stop/start purposes
        if (m_connectionProxy != null)
        {
            // The proxy records the subscription only while it is active, that is, not after
            // cleanup. It builds the subscriber at once if a session exists; otherwise
            // setupContext builds it after the next connect. The Subscription is returned either
            // way, and its close() removes it again.
            m_connectionProxy.subscribe(subscription);
        }
        return subscription;
    }

    Thread getConnectThread()
    {
        return m_connectThread;
    }

    /**
     *  Retrieve the name of the local node in the meshed broker cluster to which
     *  the management connection is established. If the manage connection is not
     *  established at the time this method called, <B>null</B> is returned.
     */
    String getLocalRoutingNodeName()
    {
        String name = null;
        // Only state 2 yields the name. The name field is not cleared on disconnect, so this state
        // check is what keeps a stale value from being returned.
        switch (m_stateManager.getState("ConnectorClient"))
        {
            case 2 :
                {
                    name = m_localRoutingNodeName;
                    break;
                }
        }
        return name;
    }

	/**
	 *  Check whether user is currently connected to our broker
	 */
	boolean isConnected()
	{
		// Reads the shared state only. A connection in state 2 whose context has not yet been
		// built, so it has no publisher, still counts as connected here.
		if( (  m_stateManager.getState(
				"ConnectorClient" ) )
			== 2 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Decides whether a connection failure is new or a repeat and logs it accordingly. It runs
     * under this connector's monitor, so the last-failure pair stays consistent between threads. A
     * failure is new if there is no previous one, if its class name differs, or if its message is
     * non-null and differs. For example, network failures with messages "a" then "b" count as new,
     * while a null-message failure after one of the same class is a repeat. The result is true for
     * a new failure.
     */
    private synchronized boolean logFailure(Exception e)
    {
        if (e instanceof JMSException)
        {
            // The linked cause, when present, is what gets compared and logged, so different JMS
            // wrappers around the same cause still count as repeats.
            Exception ee = ((JMSException) e).getLinkedException();
            if (ee != null)
            {
                e = ee;
            }
        }

        Exception oe = m_lastConnectionException;
        boolean m_isConnectionRetryLogged = m_connectionRetryLogged;

        boolean isNewError = false;
        if (oe == null)
        {
            isNewError = true;
        } else if (!e.getClass().getName().equals(oe.getClass().getName()))
        {
            isNewError = true;
        } else if (e.getMessage() != null && !e.getMessage().equals(oe.getMessage()))
        {
            isNewError = true;
        }
        // With cleanup pending, nothing is logged and the remembered failure is left as it was, so
        // the result is false even for a new error.
        if (m_isCleanupPending == true)
        {
            return false;
        }                            // cleanup in progress; don't log

        if (isNewError)
        {
            // we're logging a new connection exception.
            if ((m_connectorClient.m_traceMask
                & 0x40) > 0)
            {
                // With trace bit 0x40 set, the whole exception is logged with its trace; otherwise
                // a one-line summary is built.
                m_connectorClient.logMessage(
                    "Management connect failure, trace follows...",
                    e,
                    7);
            } else
            {
                // Unknown-host and network failures add only their message. Any other exception
                // adds toString(), which also names its class.
                StringBuffer sb = new StringBuffer("Management connect failure: ");
                if (e instanceof EUnknownBrokerHost)
                {
                    sb.append(e.getMessage());
                } else if (e instanceof ENetworkFailure)
                {
                    sb.append(e.getMessage());
                } else
                {
                    sb.append(e.toString());
                }
                m_connectorClient.logMessage(sb.toString(), 2);
            }
            // Marks that a retry line was written, so the repeats that follow may log their own
            // retry line.
            m_isConnectionRetryLogged = true;
            m_connectorClient.logMessage("...connect failed, retrying...", 3);
        } else
        {
            // we're logging a recurring exception.
            if (m_isConnectionRetryLogged)
            {
                // Repeats stay silent unless a retry line was written for this run and trace bit
                // 0x40 is set, so a broker that stays down adds at most one line per repeat, and
                // only when tracing.
                if ((m_connectorClient.getTraceMask()
                    & 0x40)
                    > 0)
                {
                    m_connectorClient.logMessage(
                        "...connect retry failed, retrying...",
                        7);
                }
            }
        }
        // Reached only when no cleanup is pending, so the stored failure is the latest one that
        // was compared and logged.
        m_lastConnectionException = e;
        m_connectionRetryLogged = m_isConnectionRetryLogged;
        return isNewError;
    }

    private void unsubscribe(Subscription subscription)
    {
        // Reads the proxy field once and swallows every error, so Subscription.close() never
        // throws.
        ConnectionProxy connProx = m_connectionProxy;
        if (connProx != null)
        {
            try
            {
                connProx.unsubscribe(subscription);
            } catch (Throwable e)
            {
            }
        }
    }

    public Connection getMFConnection()
    {
        // The proxy's current connection: null while disconnected or after cleanup, and a
        // different object after each reconnect.
        return m_connectionProxy.getTopicConnection();
    }

    /**
     * Connect after construction of the surrounding object is complete.
     *
     * @throws JMSException if we encounter a JMS exception
     * @throws BadParamConnectionException if we encounter a bad parameter
     */
    private TopicConnection initialConnect()
        throws JMSException, BadParamConnectionException
    {
        TopicConnection connection = null;

        // The first connect is tried only from state 0; any other state ends in the
        // RuntimeException at the bottom. A refused move to 1 is ignored, and the state is read
        // again after the connect to see what actually happened.
        short currentState = m_stateManager.getState("ConnectorClient");
        if (currentState == 0)
        {
            try
            {
                m_stateManager.requestStateChange(
                    currentState,
                    (short) 1,
                    "ConnectorClient");
            } catch (RecoverableStateChangeException e)
            {
            } catch (NonRecoverableStateChangeException e)
            {
            }
            if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector.initialConnect: "
                        + "just before invoking createTopicConnection, "
                        + "currentState = "
                        + m_stateManager.getState("ConnectorClient"));
            }

            try
            {
                // Uses the client's connection factory, as every later reconnect does.
                connection =
                    m_connectorClient
                        .getConnectionFactory()
                        .createTopicConnection();

                currentState = m_stateManager.getState("ConnectorClient");
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.initialConnect: "
                            + "after createTopicConnection, "
                            + "currentState = "
                            + currentState);
                }// just a small double-check of correctness
                // The state moves to 2 only if it is still 1 after the connect. If another thread
                // changed it meanwhile, a RuntimeException reports the state that was found.
                if (currentState == 1)
                {
                    try
                    {
                        m_stateManager.requestStateChange(
                            currentState,
                            (short) 2,
                            "ConnectorClient");
                        if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println(
                                "DurableConnector.initialConnect: after requesting state change, "
                                    + "current conn State = "
                                    + m_stateManager.getState(
                                        "ConnectorClient"));
                        }// nothing further to do...
                    } catch (RecoverableStateChangeException e)
                    {
                        // nothing further to do...have a drop-through 'catch'
                        // for this b/c it is possible that something went wrong
                        // and we can't change state..i.e. someone else changed
                        // the state
                        if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println(
                                "DurableConnector.initialConnect: there's no way that we should be here...");
                        }
                    } catch (NonRecoverableStateChangeException e)
                    {
                        // this is possible due to someone else modifying the state
                        if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println(
                                "DurableConnector.initialConnect: there's no way that we should be here...");
                        }
                    }
                    // The routing node name and the socket shown in the log come from the broker
                    // client's own connection classes, so the factory must produce connections of
                    // those types or these casts fail.
                    m_localRoutingNodeName =
                        ((progress.message.jclient.Connection) connection).getRoutingNodeName();
                    m_connectorClient.logMessage(
                        "Management connection (re)established ("
                            + ((progress.message.jimpl.Connection) connection)
                                .getZConnection()
                                .getSocket()
                            + ')',
                        3);

                    // A successful connect clears the failure memory, so the next failure is
                    // logged in full and followed by a fresh retry line.
                    m_lastConnectionException = null;
                    m_connectionRetryLogged = false;
                    if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                    {
                        System.out.println(
                            "DurableConnector.initialConnect: before exiting method, "
                                + "currentState = "
                                + m_stateManager.getState(
                                    "ConnectorClient"));
                    }
                } else
                {
                    if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                    {
                        System.out.println("DurableConnector.initialConnect: a RuntimeException before connect attempt...");
                    }
                    throw new RuntimeException(
                        "Unexpected connection state after successful connect attempt; connection state == "
                            + currentState);
                }
            } catch (JMSException e)
            {
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.initialConnect: "
                            + "during createTopicConnection attempt, JMSException thrown, je = "
                            + e.getMessage());
                }
                // Failures are sorted by their linked cause. A cause whose class is in the client
                // library's package, and that is not a parameter-type error, is either a security
                // failure or a transient one. The parameter-type errors are bad subject syntax, a
                // null parameter, a bad user or application id, and an identity already in use.
                // Anything else, including no cause at all, is treated as a bad parameter. For
                // example, a linked java.io.IOException fails the package-name test and becomes a
                // BadParamConnectionException.
                Exception mfE = e.getLinkedException();
                String theExceptionName = "";
                if (mfE != null)
                {
                    theExceptionName = mfE.getClass().getName();
                }
                if (mfE != null
                    && !(mfE instanceof EInvalidSubjectSyntax
                        || mfE instanceof EParameterIsNull
                        || mfE instanceof EInvalidUserId
                        || mfE instanceof EInvalidApplicationId
                        || mfE instanceof EUserAlreadyConnected)
                    && theExceptionName.startsWith("progress.message"))
                {
                    // Security causes put the state back to 0 and end in MFSecurityException. That
                    // exception carries the cause as its linked exception and the state that was
                    // found in its message.
                    if (mfE instanceof ESecurityPolicyViolation
                        || mfE instanceof ESecurityGeneralException
                        || mfE instanceof EPasswordExpired
                        || mfE instanceof EUnauthorizedClient
                        || mfE instanceof EAnonymousConnectionDisallowed)
                    {
						if( DEBUG_TRACE_CONNECTION_STATE ) {
							System.out.println ( "DurableConnector.initialConnect: " +
												 "doubt that we are here..., e = " + mfE );
						}
                        currentState = m_stateManager.getState("ConnectorClient");
                        resetConnectionStateOnException(currentState);

                        try
                        {
                            connection.close();
                        } catch (Throwable t)
                        {
                        }

                        // indicate that we failed due to authentication failure
                        MFSecurityException _e =
                            new MFSecurityException(
                                "Failed to connect to the management broker due to authentication failure; "
                                    + "connection state="
                                    + currentState);
                        _e.setLinkedException(mfE);
                        throw _e;
                    } else
                    {
                        // Other library causes reset the state and rethrow the original exception.
                        // The constructor logs it and leaves the reconnect to the background
                        // thread.
                        resetConnectionStateOnException(
                            m_stateManager.getState("ConnectorClient"));

						if( DEBUG_TRACE_CONNECTION_STATE ) {
							System.out.println ( "DurableConnector.initialConnect: " +
												 "simply rethrowing the exception..." );
						}
                        throw e;
                    }
                } else
                { // assume bad param for now...
                    if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                    {
                        System.out.println(
                            "DurableConnector.initialConnect: reset to initial state, "
                                + "e = "
                                + mfE);
                    }
                    currentState = m_stateManager.getState("ConnectorClient");
                    resetConnectionStateOnException(currentState);

                    try
                    {
                        connection.close();
                    } catch (Throwable t)
                    {
                    }
                    // An identity already in use gets a fixed message. For any other cause, the
                    // message is the cause's text plus the state, for example "bad id; connection
                    // state=0", or just "connection state=0" when that text is null or empty. With
                    // no cause at all it starts with "Unknown connection setup failure; ".
                    if ((mfE instanceof EUserAlreadyConnected))
                    {
                        throw new BadParamConnectionException(
                            "User already connected",
                            mfE);
                    } else
                    {
                        throw new BadParamConnectionException(
                            mfE == null
                                ? "Unknown connection setup failure; "
                                    + "connection state="
                                    + currentState
                                : ((mfE.getMessage() == null
                                    || mfE.getMessage().length() == 0)
                                    ? ""
                                    : mfE.getMessage() + "; ")
                                    + "connection state="
                                    + currentState,
                            mfE);
                    }
                }
            }
        } else
        {
            throw new RuntimeException(
                "Unexpected connection state before connect attempt; connection state == "
                    + currentState);
        }

        // This is reached only after the state moved to 2; every failure path above leaves by an
        // exception.
        return connection;
    }

    /**
     * Attempt to connect after construction of the surrounding object is complete.
     *
     * @throws JMSException if we encounter a JMS exception
     *
     * @throws BadParamConnectionException if we encounter a bad parameter
     */
    private TopicConnection subsequentConnect()
        throws JMSException, BadParamConnectionException
    {
        // Unlike initialConnect, this makes no state changes and does no sorting of errors;
        // createConnection does both around it.
        TopicConnection connection =
            m_connectorClient
                .getConnectionFactory()
                .createTopicConnection();
        // The routing node name is updated as soon as the connection exists, before
        // createConnection checks the state.
        m_localRoutingNodeName = ((progress.message.jclient.Connection) connection).getRoutingNodeName();
        return connection;
    }

    /**
     * Best-effort return of the shared state to 0 after a failed or lost connection. From 1 or 2
     * it asks for 0, and from 0 it asks for 0 again, ignoring every refusal. Any other state, such
     * as 3, raises a RuntimeException, so callers must only reach here in states 0 to 2.
     */
    private void resetConnectionStateOnException(short currentState)
    {
        if (currentState == 1)
        {
            try
            {
                m_stateManager.requestStateChange(
                    currentState,
                    (short) 0,
                    "ConnectorClient");
            } catch (RecoverableStateChangeException e)
            {
                // best effort here..illegal state change or some other factor
                // may have precluded our change...
            } catch (NonRecoverableStateChangeException e)
            {
            }
        } else if (currentState == 2)
        {
            try
            {
                m_stateManager.requestStateChange(
                    currentState,
                    (short) 0,
                    "ConnectorClient");
            } catch (RecoverableStateChangeException e)
            {
            } catch (NonRecoverableStateChangeException e)
            {
            }
        } else if (currentState == 0)
        {
            // above we have detected that we couldn't make a
            // state transition, hence the underlying state
            // should be as we assert
            try
            {
                m_stateManager.requestStateChange(
                    currentState,
                    (short) 0,
                    "ConnectorClient");
            } catch (RecoverableStateChangeException e)
            {
            } catch (NonRecoverableStateChangeException e)
            {
            }
            ; // best effort here..
        } else
        {
            throw new RuntimeException(
                "Unexpected connection state after"
                    + " unsuccessful connect attempt; "
                    + "connection state="
                    + currentState);
        }
    }

    /**
     * Owns the live connection, its session, a publisher with no destination, and a map from each
     * Subscription to a two-slot array {session, subscriber} recording where it was last built.
     * Every change to these happens under the DurableConnector monitor, while the two getters read
     * without it. The class implements both listener interfaces itself, but the connection is
     * handed the wrapper listeners instead. Their active flag lets a replaced or torn-down context
     * ignore late callbacks.
     */
    private final class ConnectionProxy
        implements ExceptionListener, ConnectionStateChangeListener
    {

        private TopicConnection connection;

        private ProxyExceptionListener proxyExceptionListener;
        private ProxyConnectionStateChangeListener proxyConnectionStateChangeListener;

        private TopicSession session;
        private TopicPublisher publisher;
        private HashMap subscriptions = new HashMap();
        /**
         * Cleared by cleanup(); while it is false, subscribe and unsubscribe do nothing.
         * setupContext sets it back to true.
         */
        private boolean isActive = true;

        private ConnectionProxy(TopicConnection connection)
        {
            this.connection = connection;
        }

        public TopicConnection getTopicConnection()
        {
            return connection;
        }

        /**
         * Returns without taking the connector's monitor, so a publish never waits on a setup or
         * reset in progress; the value may be null.
         */
        public TopicPublisher getTopicPublisher()
        {
            TopicPublisher pub = publisher;
            return pub;
        }

        /**
         * Builds a fresh context on the given connection under the connector monitor, first
         * switching off the previous wrapper listeners so the old connection's callbacks no longer
         * reach this proxy. The publisher field is assigned last, so isConnected only turns true
         * once the session, subscriptions and listeners are in place. If any step throws, the
         * field keeps its earlier value, which is null after a reset.
         */
        public void setupContext(TopicConnection connection) throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                if (proxyExceptionListener != null)
                {
                    proxyExceptionListener.active = false;
                }
                if (proxyConnectionStateChangeListener != null)
                {
                    proxyConnectionStateChangeListener.active = false;
                }
                proxyExceptionListener = new ProxyExceptionListener();
                proxyConnectionStateChangeListener = new ProxyConnectionStateChangeListener();
                this.connection = connection;
                // Cleared first, so that if createTopicSession throws, session does not still
                // point at the old connection's session.
                session = null;
                // Non-transacted with DUPS_OK acknowledgement, so the session may deliver a
                // message more than once after a failure, and listeners must tolerate duplicates.
                session =
                    this.connection.createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
                // Runs after session is set, so every recorded subscription, whose stored session
                // now differs, is rebuilt on it. createSubscriptions stops and restarts the
                // connection, and that start() is what begins delivery, because JMS connections
                // are created stopped.
                createSubscriptions();
                // A null destination means publish names the topic for each message.
                TopicPublisher publisher = session.createPublisher(null);
                publisher.setDeliveryMode(m_deliveryMode);

                // The listeners are attached only after the session and subscriptions succeed, so
                // a failed setup leaves no live listener of this proxy on the new connection.
                connection.setExceptionListener(proxyExceptionListener);
                ((progress.message.jclient.Connection) connection).setConnectionStateChangeListener(
                    proxyConnectionStateChangeListener);

                this.publisher = publisher;
                this.isActive = true;
            }
        }

        private void cleanup()
        {
            // Tears the context down, then stops accepting subscription changes; the subscriptions
            // map itself is kept.
            resetForReconnectAttempt();
            isActive = false;
        }

        /**
         * Drops the current context, so publish sees no publisher and the next setupContext starts
         * clean. The recorded subscriptions stay in the map with their stale session and
         * subscriber, so the next createSubscriptions sees a different session and rebuilds each
         * one.
         */
        private void resetForReconnectAttempt()
        {
            synchronized (DurableConnector.this)
            {
                if (proxyExceptionListener != null)
                {
                    proxyExceptionListener.active = false;
                }
                if (proxyConnectionStateChangeListener != null)
                {
                    proxyConnectionStateChangeListener.active = false;
                }

                progress.message.jimpl.Connection conn =
                    (progress.message.jimpl.Connection) connection;
                if (conn != null)
                {
                    // Only when the library's own connection state is below 2 are the connection
                    // stopped, the subscribers closed and the durable names unsubscribed; the
                    // connection is closed in every case. Each step swallows its errors, so one
                    // failure does not block the rest.
                    if (conn.getConnectionState() < 2)
                    {
                        try
                        {
                            conn.stop();
                        } catch (Throwable t)
                        {
                        }

                        Object[] keyset = subscriptions.keySet().toArray();
                        for (int i = 0; i < keyset.length; i++)
                        {
                            Subscription subscription = (Subscription) keyset[i];
                            Object[] objects = (Object[]) subscriptions.get(subscription);

                            TopicSubscriber subscriber = (TopicSubscriber) objects[1];
                            try
                            {
                                subscriber.close();
                            } catch (Throwable e)
                            {
                            }

                            if (subscription.subscriptionName != null)
                            {
                                try
                                {
                                    TopicSession session = (TopicSession) objects[0];
                                    // Unsubscribing the durable name removes the subscription on
                                    // the broker. The next createSubscriptions creates it again
                                    // under the same name.
                                    session.unsubscribe(subscription.subscriptionName);
                                } catch (Throwable e)
                                {
                                }
                            }
                        }
                    }
                    try
                    {
                        conn.close();
                    } catch (Throwable t)
                    {
                    }
                }

                // Clearing these makes getTopicPublisher return null and isConnected false, which
                // is what isConnectAttemptRequired checks in state 2.
                publisher = null;
                session = null;
                connection = null;
            }
        }

        /**
         * Records the subscription with an empty {session, subscriber} pair. An empty pair never
         * matches the current session, so createSubscriptions builds it if a session exists.
         * Subscription does not override equals, so each call adds its own entry.
         */
        private void subscribe(Subscription subscription) throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                if (isActive)
                {
                    subscriptions.put(
                        subscription,
                        new Object[] { null, null });
                    if (session != null)
                    {
                        createSubscriptions();
                    }
                }
            }
        }

        /**
         * While active, removes the entry and closes its subscriber and broker subscription,
         * swallowing any error from either step.
         */
        private void unsubscribe(Subscription subscription)
        {
            synchronized (DurableConnector.this)
            {
                if (isActive)
                {
                    Object[] objects = (Object[]) subscriptions.remove(subscription);
                    if (objects != null)
                    {
                        TopicSubscriber subscriber = (TopicSubscriber) objects[1];
                        try
                        {
                            subscriber.close();
                        } catch (Throwable e)
                        {
                        }
                        try
                        {
                            TopicSession session = (TopicSession) objects[0];
                            session.unsubscribe(subscription.subscriptionName);
                        } catch (Throwable e)
                        {
                        }
                    }
                }
            }
        }

        /**
         * Brings every recorded subscription onto the current session. Entries already built on it
         * are skipped. Stale entries have their old subscriber closed and, if a session exists,
         * are rebuilt with their listener attached: as durable subscribers using
         * DURABLE_SUBSCRIPTION_TTL when they have a name, or as plain subscribers otherwise. The
         * connection is stopped for the rebuild and restarted in finally only if this call stopped
         * it.
         */
        private void createSubscriptions() throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                String subscriptionName = null;
                IGlobalComponentListener globalComponentListener = null;
                boolean isStopped = false;
                try
                {
                    if (session != null)
                    {
                        connection.stop();
                        isStopped = true;
                    }

                    // Iterates over a copy of the entries. The arrays are updated in place, so the
                    // map needs no put.
                    Object[] entries = subscriptions.entrySet().toArray();
                    for (int i = 0; i < entries.length; i++)
                    {
                        Map.Entry entry = (Map.Entry) entries[i];
                        Subscription subscription = (Subscription) entry.getKey();
                        Object[] objects = (Object[]) entry.getValue();

                        TopicSession subscriptionSession = (TopicSession) objects[0];
                        TopicSubscriber subscriber = (TopicSubscriber) objects[1];
                        if (subscriber != null)
                        {
                            // Already built on the current session, so nothing is done. After
                            // every reconnect, entries built on the earlier session fail this test
                            // and are rebuilt.
                            if (subscriptionSession == session)
                            {
                                continue;
                            } // ok.

                            // reconnect...
                            try
                            {
                                subscriber.close();
                            } catch (Throwable e)
                            {
                            }
                        }
                        if (session != null)
                        {
                            subscriptionName = subscription.subscriptionName;
                            globalComponentListener = subscription.globalComponentListener;
                            if (subscription.subscriptionName != null)
                            {
                                try
                                {
                                    subscriber =
                                        ((progress.message.jclient.TopicSession) session)
                                            .createDurableSubscriber(
                                            subscription.topic,
                                            subscription.subscriptionName,
                                            DURABLE_SUBSCRIPTION_TTL);
                                } catch (JMSException e)
                                {
                                    Exception linkedException = e.getLinkedException();
                                    if (linkedException != null
                                        && linkedException instanceof progress.message
                                            .client
                                            .EUserAlreadyConnected
                                        && globalComponentListener != null)
                                    {
                                        // When the durable name's identity is already connected
                                        // and a global-component listener is set, the listener
                                        // receives the second '/'-separated token of the name; for
                                        // "a/comp1/x" it receives "comp1". The name must therefore
                                        // hold at least two tokens.
                                        StringTokenizer tokenizer =
                                            new StringTokenizer(subscriptionName, "/");
                                        tokenizer.nextToken();
                                        globalComponentListener.globalComponentAlreadyExists(
                                            tokenizer.nextToken());
                                        // Empty slots never match a session, so a later
                                        // createSubscriptions call tries this entry again.
                                        objects[0] = null;
                                        objects[1] = null;
                                        continue;
                                    } else
                                    {
                                        throw e;
                                    }
                                }
                            } else
                            {
                                subscriber = session.createSubscriber(subscription.topic);
                            }
                            subscriber.setMessageListener(subscription.listener);
                            objects[0] = session;
                            objects[1] = subscriber;
                        }
                    }
                } catch (JMSSecurityException e)
                {
                    throw e;
                } catch (JMSException e)
                {
                    // For an identity already in use, the name of the last entry reached is logged
                    // together with an abort message before the exception is rethrown.
                    Exception linkedException = e.getLinkedException();
                    if (linkedException != null
                        && linkedException
                            instanceof progress.message.client.EUserAlreadyConnected)
                    {
                        m_connectorClient.logMessage(
                            "Identity already in use: " + subscriptionName,
                            1);
                        m_connectorClient.logMessage(
                            "Aborting container",
                            1);
                        throw e;
                    } else
                    {
                        // Any other JMS error leaves the remaining subscriptions unbuilt and is
                        // rethrown to the caller.
                        throw e;
                    }
                } finally
                {
                    // Restarts only a connection this call stopped; with no session, nothing was
                    // stopped.
                    if (session != null)
                    {
                        if (isStopped)
                        {
                            connection.start();
                        }
                    }
                }
            }
        }

        /**
         * True only when a complete context exists, since setupContext sets the publisher last; a
         * bare connection is not enough.
         */
        private boolean isConnected()
        {
            synchronized (DurableConnector.this)
            {
                return publisher != null;
            }
        }

        /**
         * Handles a connection failure reported either by the wrapper exception listener or by
         * publish. If the proxy already has no connection, it returns at once. Otherwise it logs
         * the drop (unless cleanup is pending), lets updateConnectionState move the state to 0 and
         * tear the context down, and wakes the connect thread. Finally it tells the client:
         * transient causes go to the connection listener's onDisconnect, anything else to
         * onFailure.
         */
        public void onException(JMSException exception)
        {
            synchronized (DurableConnector.this)
            {
                if (connection == null)
                {
                    // exception occurs during cleanUp just ignore it
                    return;
                }
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "ConnectionProxy.onException: JMSException, "
                            + "e = "
                            + exception.getMessage());
                }
                if (m_isCleanupPending == false)
                {
                    Exception linkedException = exception;

                    if (exception.getLinkedException() != null)
                    {
                        linkedException = exception.getLinkedException();
                    }
                    m_connectorClient.logMessage(
                        "Management connection dropped",
                        2);
                    if ((m_connectorClient.m_traceMask
                        & 0x40)
                        > 0)
                    {
                        m_connectorClient.logMessage(
                            "Management connection failure, trace follows...",
                            linkedException,
                            7);
                    }
                    m_connectorClient.logMessage("...trying to reconnect...", 3);
                }

                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.ConnectionProxy.onException: before update, "
                            + "current state = "
                            + m_stateManager.getState(
                                "ConnectorClient"));
                }
                // Runs under the connector monitor, so no setupContext, subscribe or
                // createSubscriptions call can interleave with the teardown.
                updateConnectionState();
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.ConnectionProxy.onException: after update, "
                            + "current state = "
                            + m_stateManager.getState(
                                "ConnectorClient"));
                }
            }

            // The connector monitor is released before the thread's monitor is taken.
            // ConnectThread takes them the other way round (its own monitor, then the connector's
            // inside isConnected), so holding both here in this order could deadlock.
            synchronized (m_connectThread)
            {
                m_connectThread.notify();
            }

            JMSException jme = exception;
            Exception lje = jme.getLinkedException();

            // An IllegalStateException, or a connection-limit, network or IOException cause,
            // counts as a disconnect to recover from. This callback runs on the reporting thread,
            // not on a separate handler thread.
            if ((jme instanceof javax.jms.IllegalStateException)
                || (lje != null
                    && (lje instanceof EConnectionLimitExceeded
                        || lje instanceof ENetworkFailure
                        || lje instanceof IOException)))
            {
                // trigger the retry
                IConnectionListener connectionListener =
                    m_connectorClient.getConnectionListener();
                if (connectionListener != null)
                {
                    connectionListener.onDisconnect();
                }

            } else
            {
                m_connectorClient.onFailure(jme);
            }
        }

        /**
         * When the library reports state 0, the routing node name is read again from the proxy's
         * current connection; other states are ignored.
         */
        public void connectionStateChanged(int currentState)
        {
            if (currentState == 0)
            {
                m_localRoutingNodeName =
                    ((progress.message.jclient.Connection) connection).getRoutingNodeName();
            }
        }

        /**
         * Moves the shared state to 0 from anything other than 0 or 3. Only if the state manager
         * grants that change is the context torn down. In state 0 nothing is torn down here, and
         * state 3 is left alone, so the connect thread does not reconnect.
         */
        private void updateConnectionState()
        {
            short currentConnState = m_stateManager.getState("ConnectorClient");
            if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector.ConnectionProxy.updateConnectionState: "
                        + "currentConnState = "
                        + currentConnState);
            }int finalState = 0;
            switch (currentConnState)
            {
                case 0 :
                case 3 :
                    break; // no need for change.

                default :
                    {
                        // it is likely we will need to check whether the change
                        // has been made, prior to a 'resetForReconnectAttempt'
                        // on this ConnectionProxy, but for now, assume not...
                        try
                        {
                            if (m_stateManager.requestStateChange(
                                currentConnState,
                                (short) 0,
                                "ConnectorClient"))
                            {
                                // Called on m_connectionProxy, which is this same proxy, since the
                                // connector creates only one.
                                m_connectionProxy.resetForReconnectAttempt();
                            }
                        } catch (RecoverableStateChangeException e)
                        {
                            // this shouldn't happen, given the above assumption
                        } catch (NonRecoverableStateChangeException e)
                        {
                            // this shouldn't happen, given the above assumption
                        }
                        break;
                    }
            }
            if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector.ConnectionProxy.updateConnectionState: "
                        + "prior to return, "
                        + "currentConnState = "
                        + m_stateManager.getState("ConnectorClient"));
            }
        }

        /**
         * Forwards exceptions only while active. setupContext and resetForReconnectAttempt switch
         * it off, so late errors from an abandoned connection do not tear down a newer context.
         */
        private class ProxyExceptionListener implements ExceptionListener
        {
            private boolean active = true;

            public void onException(JMSException exception)
            {
                if (active)
                {
                    ConnectionProxy.this.onException(exception);
                }
            }
        }

        /**
         * The same switch, applied to the library's state-change callbacks.
         */
        private class ProxyConnectionStateChangeListener
            implements ConnectionStateChangeListener
        {
            private boolean active = true;

            public void connectionStateChanged(int state)
            {
                if (active)
                {
                    ConnectionProxy.this.connectionStateChanged(state);
                }
            }
        }
    }

    /**
     * Daemon thread that drives reconnection. Each pass connects if needed, sets up the proxy
     * context, and wakes anyone waiting. It then either starts another pass or waits on its own
     * monitor until it is notified. Client callbacks run on short-lived daemon threads, so a slow
     * callback does not hold up this loop.
     */
    private final class ConnectThread extends Thread
    {
        /**
         * Whether the next pass must connect. It is set at construction from whether the first
         * connect succeeded, and afterwards from isConnectAttemptRequired.
         */
        private boolean needsToConnect;
        /**
         * Cleared by cleanup(), and checked at the top of each pass and after each wait.
         */
        private boolean isActive = true;

        private ConnectThread(ConnectionProxy connectionProxy)
        {
            super("Durable Connection");

            if (connectionProxy.getTopicConnection() == null)
            {
                needsToConnect = true;
            } else
            {
                needsToConnect = false;
            }
            // Being a daemon, this thread does not keep the JVM alive if cleanup is never called.
            super.setDaemon(true);
        }


        public void run()
        {
            TopicConnection connection = null;
            ConnectionProxy proxy = null;

        // Runs until cleanup clears isActive or a break ends it. The returns taken on permanent
        // failures leave run directly and skip the proxy cleanup after the loop.
        outerloop : while (stayConnected())
            {

                boolean needToSetupConnectionContext = false;

                if (needsToConnect)
                {
                    needToSetupConnectionContext = true;

                    short currentConnState = m_stateManager.getState("ConnectorClient");
					if( DEBUG_TRACE_CONNECTION_STATE ) {
						System.out.println ( "DurableConnector.ConnectThread.run: " +
											 "currentConnState = " + currentConnState );
					}
                    // Reset on every attempt, so a failed attempt leaves null and leads to the
                    // one-second pause below.
                    connection = null;
                    try
                    {
                        switch (currentConnState)
                        {
                            // Only state 0 starts a connect. createConnection returns null for the
                            // failures it handles itself (illegal state, network failure,
                            // connection limit) and throws for the rest.
                            case 0 :
                                {
								    if( DEBUG_TRACE_CONNECTION_STATE ) {
								    	System.out.println ( "DurableConnector.ConnectThread.run: " +
								    						 "create connection, " +
								    						 "current connection state = " +
								    						 currentConnState );
								    }
                                    connection = createConnection(currentConnState);
                                    proxy = m_connectionProxy;
                                    // Reaching state 2 makes the client's onReconnect run on its
                                    // own thread with the new node name. This also happens when
                                    // the first connection is made here rather than in the
                                    // constructor.
                                    if (m_stateManager.getState(
                                        "ConnectorClient")
                                        == 2)
                                    {
                                        Thread t =
                                            new Thread("Durable Connector - Reconnect Handler") {
                                            public void run()
                                            {
                                                if (m_isCleanupPending)
                                                {
                                                    return;
                                                }
                                                // notify after recovery
                                                m_connectorClient.onReconnect(
                                                    m_localRoutingNodeName);
                                            }
                                        };
                                        t.setDaemon(true);
                                        t.start();
                                    }
                                    break;
                                }

                            default :
                                {
								    if( DEBUG_TRACE_CONNECTION_STATE ) {
								    	System.out.println ( "DurableConnector.ConnectThread.run: " +
								    						 "Unexpected connection state during connect attempt, " +
								    						 "current connection state = " +
								    						 currentConnState );
									}
                                    if ((m_connectorClient.m_traceMask
                                        & 0x80)
                                        > 0)
                                    {
                                        m_connectorClient.logMessage(
                                            "Unexpected connection state during connect attempt, "
                                                + "state="
                                                + currentConnState,
                                            7);
                                    }
                                    throw new RuntimeException(
                                        "Unexpected connection state encountered while "
                                            + "attempting to establish connection in background, "
                                            + "state="
                                            + currentConnState);
                                }
                        }
                    } catch (BadParamConnectionException e)
                    {
                        // A bad-parameter failure is final: the client gets onFailure on a new
                        // thread, skipped if cleanup started meanwhile, and the loop ends with no
                        // further attempts.
                        Thread t =
                            new Thread("Durable Connector - Failure Handler") {
                            public void run()
                            {
                                if (m_isCleanupPending)
                                {
                                    return;
                                }
                                m_connectorClient.onFailure(e);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                        return;
                    } catch (MFSecurityException e1)
                    {
                        // A security failure is final in the same way.
                        Thread t =
                            new Thread(
                                "Durable Connector - Security Failure Handler") {
                            public void run()
                            {
                                if (m_isCleanupPending)
                                {
                                    return;
                                }
                                m_connectorClient.onFailure(e1);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                        return;
                    } catch (JMSException e)
                    {
                        // handleConnectException rethrows these failures without resetting the
                        // state. This reset is what puts it back to 0, which the next pass needs
                        // in order to connect again instead of hitting the unexpected-state
                        // branch. The client is then told it is disconnected, and the loop retries
                        // after the pause, unless cleanup is pending.
                        short currsts = m_stateManager.getState( "ConnectorClient" );
				        if( DEBUG_TRACE_CONNECTION_STATE ) {
				        	System.out.println ( "DurableConnector.ConnectThread.run: " +
				        						 "JMS exception thrown, " +
				        						 "curr connection state = " + currsts + ", " +
				        						 "je = " + e.getMessage() );
				        }
                        //  reset connection state strictly, so that we cannot run
                        //  into a hiatus state...
                        resetConnectionStateOnException( currsts );
					    if( DEBUG_TRACE_CONNECTION_STATE ) {
					    	System.out.println ( "DurableConnector.ConnectThread.run: " +
					    						 "after reset on exception, " +
					    						 "current conn state = " + currsts );
					    }

                        if (m_isCleanupPending) {
                            break outerloop;
                        }
                        
                        Thread t =
                            new Thread("Durable Connector - Disconnect Handler") {
                            public void run()
                            {
                                if (m_isCleanupPending)
                                {
                                    return;
                                }
                                m_connectorClient.onDisconnect();
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    }
				    if( DEBUG_TRACE_CONNECTION_STATE ) {
				    	System.out.println ( "DurableConnector.ConnectThread.run: " +
				    						 "connection = " + connection + ", " +
				    						 "curr conn state = " + m_stateManager.getState( "ConnectorClient" ) + ", " +
				    						 "needToSetProxy = " + needToSetupConnectionContext );
				    }
                    // drop latest attempt
				    if( connection == null ) {
                        try
                        {
                            // No connection on this pass: the thread pauses one second and goes
                            // round again with needsToConnect still true, so retries run about
                            // once a second.
                            Thread.sleep(1000);
                        } catch (InterruptedException e)
                        {
                        }
                        continue outerloop;
				    }
                }

                // Context is set up only on a pass that made a new connection. When the
                // constructor already connected, the first pass goes straight to notifying.
                if (needToSetupConnectionContext)
                {
                    try
                    {
                        // proxy was set in the state-0 branch above and is the connector's single
                        // proxy.
                        proxy.setupContext(connection);
                    } catch (JMSException e)
                    {
				        if( DEBUG_TRACE_CONNECTION_STATE ) {
				        	System.out.println ( "DurableConnector.ConnectThread.run: " +
				        						 "JMSException thrown while trying to " +
				        						 "establish context, " +
				        						 "connection state = " + m_stateManager.getState( "ConnectorClient" ) + ", " +
				        						 "e = " + e.getMessage() );
				        }
                        JMSException je = e;
                        // Setup failures are sorted by their linked cause. An identity in use or
                        // an unauthorized client is final, and other causes are logged and
                        // retried. With no cause, an IllegalStateException is retried and anything
                        // else is final.
                        Exception linkedException = e.getLinkedException();
                        if (linkedException != null)
                        {
                            if( DEBUG_TRACE_CONNECTION_STATE ) {
                            	System.out.println ( "DurableConnector.ConnectThread.run: " +
                            					     "Linked exception message = " +
                            					     linkedException.getMessage() );
                            }

                            // a duplicate identity or an unauthorized client is a
                            // permanent failure: report it and stop reconnecting
                            if ((linkedException
                                instanceof progress.message.client.EUserAlreadyConnected) 
                                || (linkedException
                                		instanceof progress.message.client.EUnauthorizedClient))
                            {
                                if( !(linkedException
                                    instanceof progress.message.client.EUserAlreadyConnected)) {
                                	m_connectorClient.logMessage( "Unauthorized access" , 1 );
                                }
                                final Exception le = linkedException;
                                // Stored before the handler starts, so publish, finding no
                                // publisher, throws this instead of retrying until its deadline.
                                m_permanentFailureException = e;
                                Thread t = new Thread("Durable Connector - Duplicate Handler") {
                                    public void run()
                                    {
                                        m_connectorClient.onFailure(le);
                                    }
                                };
                                t.setDaemon(true);
                                t.start();

                                return;
                            } else
                            {
                                // The new connection is closed and the state reset to 0, so the
                                // next pass can connect. continue skips the one-second pause, so
                                // this retry happens straight away.
                                logFailure(linkedException);
                                try
                                {
                                    connection.close();
                                } catch (Throwable t)
                                {
                                }
                                short currconnstate = m_stateManager.getState( "ConnectorClient" );
                                resetConnectionStateOnException(currconnstate);
                                continue outerloop;
                            }
                        } else
                        {
                            if (je instanceof javax.jms.IllegalStateException)
                            {
                                logFailure(je);
                                try
                                {
                                    connection.close();
                                } catch (Throwable t)
                                {
                                }
                                short currconnstate = m_stateManager.getState( "ConnectorClient" );
                                resetConnectionStateOnException(currconnstate);
                                continue outerloop;
                            } else
                            {
                                // A final failure with no linked cause: it is stored for publish,
                                // then logged and reported to the client from a new thread.
                                m_permanentFailureException = e;

                                final String errMsg = e.getMessage();
                                final JMSException je2 = je;
                                Thread t = new Thread("Durable Connector - Duplicate Handler") {
                                    public void run()
                                    {
                                    	m_connectorClient.logMessage( errMsg , je2 , 1 );
                                        m_connectorClient.onFailure(je2);
                                    }
                                };
                                t.setDaemon(true);
                                t.start();
                                return;
                            }
                        }
                    } finally
                    {
                    	//	notify anyone waiting on the thread and on the connection proxy
                        synchronized (this)
                        {
                            // Runs on every outcome of setupContext, including the returns and
                            // continues above. The waiting constructor and any publish pausing for
                            // 250 ms are therefore woken whether or not setup succeeded.
                            this.notifyAll();
                        }
                        synchronized (DurableConnector.this)
                        {
                            DurableConnector.this.notifyAll();
                        }
                    }
                } else
                {
                    // No setup was needed, but waiters are still woken, for example after the
                    // constructor made the connection itself.
                    synchronized (this)
                    {
                        this.notifyAll();
                    }
                    synchronized (DurableConnector.this)
                    {
                        DurableConnector.this.notifyAll();
                    }
                }

                synchronized (this)
                {
                    try
                    {
                        // Decided while holding this monitor, so a notify from onException or
                        // cleanup cannot slip in between the check and wait().
                        needsToConnect = isConnectAttemptRequired();
                        if (!needsToConnect)
                        {
                            wait();
						    if( DEBUG_TRACE_CONNECTION_STATE ) {
						    	System.out.println ( "DurableConnector.ConnectorThread.run: " +
						    						 "ConnectThread notified, " +
						    						 "current connection state = " +
						    						 m_stateManager.getState( "ConnectorClient" ) );
						    }
                            // After a wake-up the loop either ends, because of cleanup, or
                            // recomputes the need. If still no connect is needed, the next pass
                            // skips connecting and comes back here to wait.
                            if (stayConnected()) {
                                needsToConnect = isConnectAttemptRequired();
                            } else {
                                break;
                            }
                        }
					    if( DEBUG_TRACE_CONNECTION_STATE ) {
					    	System.out.println ( "DurableConnector.ConnectorThread.run: " +
					    						 "lost connection, " +
					    						 "need to reconnect = " + needsToConnect );
					    }
                    } catch (InterruptedException e)
                    {
                        // An interrupt is only logged, when trace bit 0x80 is set. The loop then
                        // goes back to its top, where a cleared isActive ends it.
                        if ((m_connectorClient.m_traceMask
                            & 0x80)
                            > 0)
                        {
                            m_connectorClient.logMessage(
                                "InterruptedException thrown while ConnectThread waiting, "
                                    + "state="
                                    + m_stateManager.getState( "ConnectorClient" ),
                                7);
                        }
					    if( DEBUG_TRACE_CONNECTION_STATE ) {
					    	System.out.println ( "DurableConnector.ConnectorThread.run: " +
					    						 "InterruptedException thrown while ConnectThread waiting, " +
					    						 "state=" + m_stateManager.getState( "ConnectorClient" ) );
					    }
                    }
                }
            }
            if (m_connectionProxy != null)
            {
                // Runs when the loop ends by its own test or a break, closing whatever connection
                // the proxy still holds.
                m_connectionProxy.cleanup();
            }
        }

        /**
         * Moves the state from the given value to 1, connects, then moves it from 1 to 2, logs the
         * socket and clears the failure memory. Handled failures return null: an
         * IllegalStateException, or a network failure or connection limit, after which the state
         * is put back from 1 to 0. Other failures go to handleConnectException, which always
         * throws.
         */
        private TopicConnection createConnection(final short currentConnState)
            throws JMSException
        {
            try
            {
                m_stateManager.requestStateChange(
                    currentConnState,
                    (short) 1,
                    "ConnectorClient");
            } catch (RecoverableStateChangeException e)
            {
            } catch (NonRecoverableStateChangeException e)
            {
            }

            TopicConnection connection = null;

            try
            {
                connection = subsequentConnect();
                short currentState =
                    m_stateManager.getState("ConnectorClient");
                if (currentState == 1)
                {
                    try
                    {
                        m_stateManager.requestStateChange(
                            currentState,
                            (short) 2,
                            "ConnectorClient");
                    } catch (RecoverableStateChangeException e)
                    {
                    } catch (NonRecoverableStateChangeException e)
                    {
                    }
                    m_connectorClient.logMessage(
                        "Management connection (re)established ("
                            + ((progress.message.jimpl.Connection) connection)
                                .getZConnection()
                                .getSocket()
                            + ')',
                        3);

                    m_lastConnectionException = null;
                    m_connectionRetryLogged = false;
                } else
                {
                    throw new RuntimeException(
                        "Unexpected connection state after successful connect attempt; connection state == "
                            + currentState);
                }
            } catch (JMSException e)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.createConnection: "
                            + "JMSException, linked exception....je.msg = "
                            + e.getMessage());
                }
                Exception le = e.getLinkedException();
                if (e instanceof javax.jms.IllegalStateException)
                {
                    handleIllegalStateException( (javax.jms.IllegalStateException) e);
                    return null;
                }
                if (le != null
                    && (le instanceof ENetworkFailure
                        || le instanceof EConnectionLimitExceeded))
                {
                    logFailure(e);
                    try
                    {
                        m_stateManager.requestStateChange(
                            (short) 1,
                            (short) 0,
                            "ConnectorClient");
                    } catch (RecoverableStateChangeException e1)
                    {
                    } catch (NonRecoverableStateChangeException e1)
                    {
                    }
                } else
                {
                    handleConnectException(e);
                }
            }
            return connection;
        }

        /**
         * Uses the same sorting as initialConnect but closes nothing. Security causes become
         * MFSecurityException, and other library causes are rethrown without a state reset. The
         * rest become BadParamConnectionException with a message such as "bad id; connection state
         * = 0".
         */
        private void handleConnectException(JMSException e) throws JMSException
        {
            Exception mfE = e.getLinkedException();
            String theExceptionName = "";
            if (mfE != null)
            {
                theExceptionName = mfE.getClass().getName();
            }
            if (mfE != null
                && !(mfE instanceof EInvalidSubjectSyntax
                    || mfE instanceof EParameterIsNull
                    || mfE instanceof EInvalidUserId
                    || mfE instanceof EInvalidApplicationId
                    || mfE instanceof EUserAlreadyConnected)
                && theExceptionName.startsWith("progress.message"))
            {
                if (mfE instanceof ESecurityPolicyViolation
                    || mfE instanceof ESecurityGeneralException
                    || mfE instanceof EPasswordExpired
                    || mfE instanceof EUnauthorizedClient
                    || mfE instanceof EAnonymousConnectionDisallowed)
                {
                    short currconnstate =
                        m_stateManager.getState("ConnectorClient");
                    resetConnectionStateOnException(currconnstate);
                    MFSecurityException _e =
                        new MFSecurityException(
                            "Failed to connect to the management broker due to authentication failure; "
                                + "connection state="
                                + currconnstate);
                    _e.setLinkedException(mfE);
                    throw _e;
                } else
                {
                    throw e;
                }
            } else
            { // assume bad param for now...
                short currentState = m_stateManager.getState("ConnectorClient");
                resetConnectionStateOnException(currentState);

                throw new BadParamConnectionException(
                    mfE == null
                        ? "Unknown connection setup failure; "
                            + "connection state = "
                            + currentState
                        : mfE.getMessage()
                            + "; "
                            + "connection state = "
                            + currentState,
                    mfE);
            }
        }

        /**
         * Logs the failure and resets the state to 0, so the next pass can connect again; the
         * caller then returns null, and the loop pauses a second.
         */
        private void handleIllegalStateException(javax.jms.IllegalStateException e)
        {
            logFailure(e);

            short currconnstate = m_stateManager.getState( "ConnectorClient" );
            resetConnectionStateOnException(currconnstate);
        }

        private boolean stayConnected()
        {
            return isActive;
        }

        /**
         * Clears isActive and notifies under this thread's monitor, so a run waiting there wakes
         * and leaves the loop. It then waits up to two seconds for the thread to end, and
         * interrupts it if it is still alive, for example during its one-second pause.
         */
        private void cleanup()
        {
            synchronized (this)
            {
                isActive = false;
                this.notifyAll();
            }
            try
            {
                join(2000);
            } catch (InterruptedException e)
            {
                if (DurableConnector.DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println("DurableConnector.ConnectThread.cleanup: InterruptedException thrown while joined...");
                }
            }
            if (isAlive())
            {
                interrupt();
            }
        }

        /**
         * State 0 always needs a connect. State 2 needs one only when the proxy has no publisher.
         * State 3 and any other value need none, so the thread waits.
         */
        private boolean isConnectAttemptRequired()
        {
            boolean isRequired = false;
            short currentState =
                m_stateManager.getState("ConnectorClient");
            switch (currentState)
            {
                case 0 :
                    {
                        isRequired = true;
                        break;
                    }

                case 2 :
                    {
                        // the physical connection to the broker may be up while
                        // no session/publisher is associated with it yet
                        if (!m_connectionProxy.isConnected())
                        {
                            // reconnect to repopulate context obtained
                            isRequired = true;
                        }

                        break;
                    }

                case 3 :
                    {
                        // no operations allowed on connection
                        // don't allow any changes..
                        break;
                    }

                default :
                    // do nothing
                    break;
            }

            return isRequired;
        }
    }

    /**
     * Holds what a subscriber asked for: a parsed topic, an optional durable name, the message
     * listener and an optional global-component listener. The proxy's map uses instances as keys
     * by identity, and close() removes this one along with its broker subscription.
     */
    private final class Subscription implements IConsumer
    {
        javax.jms.Topic topic;
        String subscriptionName;
        private MessageListener listener;
        IGlobalComponentListener globalComponentListener;

        private Subscription(
            String topic,
            String subscriptionName,
            MessageListener listener,
            IGlobalComponentListener globalComponentListener)
        {
            try
            {
                // The topic is parsed eagerly, so a malformed name makes subscribe fail with an
                // MFRuntimeException that links the JMS cause.
                this.topic = new Topic(topic);
            } catch (JMSException e)
            {
                MFRuntimeException re = new MFRuntimeException();
                re.setLinkedException(e);
                throw re;
            }
            this.subscriptionName = subscriptionName;
            this.listener = listener;
            this.globalComponentListener = globalComponentListener;
        }
        public void close()
        {
            unsubscribe(this);
        }
    }

    /*
     * Signals a connection failure caused by bad connection parameters
     */
    private static final class BadParamConnectionException extends JMSException
    {
        /**
         * Marks a connect failure judged to come from bad parameters, so callers can catch it
         * before the general JMSException and treat it as final. The cause is kept as the linked
         * exception.
         */
        private BadParamConnectionException(String message, Exception e)
        {
            super(message);
            super.setLinkedException(e);
        }
    }

    /**
     * Value passed to createDurableSubscriber for every durable subscription that
     * createSubscriptions builds.
     */
    public static final long DURABLE_SUBSCRIPTION_TTL;
    static {
        // Taken from the system property when it is set. A value that is not a valid long makes
        // Long.parseLong throw during class initialisation, and the class then cannot be used. The
        // default is declared below but is a compile-time constant, so it is already available
        // here: 7200000 ms, which is two hours.
        String lDURABLE_SUBSCRIPTION_TTL =
            java.lang.System.getProperty("bradetec.mf.durableSubscriptionTTL");

        DURABLE_SUBSCRIPTION_TTL =
            lDURABLE_SUBSCRIPTION_TTL == null
                ? DurableConnector.DURABLE_SUBSCRIPTION_TTL_DEFAULT
                : Long.parseLong(lDURABLE_SUBSCRIPTION_TTL);
    }

    // property to be able to set the subscription duration.
    private static final long DURABLE_SUBSCRIPTION_TTL_DEFAULT = 7200000;
    private static final String DURABLE_SUBSCRIPTION_TTL_PROPERTY =
        "bradetec.mf.durableSubscriptionTTL";
}
