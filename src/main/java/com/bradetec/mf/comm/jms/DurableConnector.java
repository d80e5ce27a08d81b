/*
 * Keeps one JMS topic connection to a broker alive for a single consumer, publishes management
 * messages on it, and keeps that consumer's topic subscriptions in place across connection losses.
 * The constructor tries an initial connect and wraps the result in a ConnectionProxy, which owns
 * the session, the publisher and the subscription map. It then starts a daemon ConnectThread that
 * connects again whenever the ConnectionStateManager entry "ConnectorClient" falls back to
 * CONNECT. Connection errors pass through a queuing ProxyExceptionListener into
 * ConnectionProxy.onException, which resets that state and wakes the connect thread with notifyAll
 * on the DurableConnector monitor. That monitor guards the proxy's shared fields, and consumer
 * callbacks run on short-lived daemon threads.
 */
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
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.client.api.IAnonymousConnectionDisallowed;
import progress.message.client.api.IConnectionLimitExceeded;
import progress.message.client.api.IInvalidApplicationId;
import progress.message.client.api.IInvalidSubjectSyntax;
import progress.message.client.api.IInvalidUserId;
import progress.message.client.api.INetworkFailure;
import progress.message.client.api.IParameterIsNull;
import progress.message.client.api.IPasswordExpired;
import progress.message.client.api.ISecurityGeneralException;
import progress.message.client.api.ISecurityPolicyViolation;
import progress.message.client.api.IUnauthorizedClient;
import progress.message.client.api.IUnknownBrokerHost;
import progress.message.client.api.IUserAlreadyConnected;
import progress.message.jclient.Connection;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.TopicConnection;
import progress.message.jclient.api.factory.FactoryClassesCache;
import progress.message.jimpl.api.IConnection;

/**
 * Internal utility class that encapsulates connection establishment and
 * (re)connection logic.  Specifically,
 * the <code>DurableConnector</code> is responsible for:
 * establishing, verifying, and (re)establishing connection setup,
 * and handling sending management messages.
 * <P>
 * Instantiate a <code>DurableConnector</code> prior to invoking its
 * <code>publish</code> method; the <code>cleanup()</code>
 * method may be used to shut down a <code>DurableConnector</code>.
 */
public class DurableConnector
{
    /**
     * Dynamic flag for logging of connection state changing events
     */
    private static boolean DEBUG_TRACE_CONNECTION_STATE = false;

    
    /**
     * Flag for logging of (management) message publishing
     */
    private static final boolean DEBUG_TRACE_PUBLISH = false;

    
    /**
     * Flag for logging of (management) message subscription events
     */
    private static final boolean DEBUG_TRACE_SUBSCRIBE = false;
    
    
    /**
     * Encapsulates state and logic for an interested party to a
     * management message subscription.
     */
    private final class Subscription implements IConsumer
    {
        /**
         * Destination for this subscription's subscriber, built once from the topic name in the
         * constructor and reused each time the subscriber is rebuilt on a new session.
         */
        Topic topic;
        /**
         * A null name makes createSubscriptions build a plain subscriber; a non-null name makes it
         * build a durable subscriber with DURABLE_SUBSCRIPTION_TTL, and teardown unsubscribes that
         * name again.
         */
        String subscriptionName;
        /**
         * Attached to every subscriber created for this subscription, so it keeps receiving
         * messages after each reconnect.
         */
        private MessageListener listener;
        /**
         * Told the component name when a durable subscriber cannot be created because its identity
         * is already connected; when null, that case fails the whole rebuild instead.
         */
        IGlobalComponentListener globalComponentListener;


        /**
         * Failures to build the Topic are rethrown as an unchecked MFRuntimeException with the
         * JMSException as cause, so DurableConnector.subscribe can fail with a runtime error
         * before anything is registered.
         */
        private Subscription(
            String topicName,
            String subscriptionName,
            MessageListener listener,
            IGlobalComponentListener globalComponentListener)
        {
            try
            {
                this.topic =
                FactoryClassesCache.getTopicObjectFactory().createInstance(topicName, true);
            }
            catch (JMSException e)
            {
                MFRuntimeException re = new MFRuntimeException();
                re.initCause(e);
                throw re;
            }
            this.subscriptionName = subscriptionName;
            this.listener = listener;
            this.globalComponentListener = globalComponentListener;
        }


        /**
         * Routes through the outer unsubscribe, which swallows every error, so close does not
         * throw; a second close finds no map entry and does nothing.
         */
        public void close()
        {
            DurableConnector.this.unsubscribe(this);
        }
    }


    /**
     * A proxy class for managing the connection's <code>ExceptionListener</code>.
     * This class allows the updating of a connection exception listener
     * in a way that will not violate accepted concurrent action
     * restrictions.
     */
    private final class ConnectionProxy implements ExceptionListener, ConnectionStateChangeListener
    {
        /**
         * Current connection; null before the first successful connect, after
         * resetForReconnectAttempt and after cleanup. ConnectThread's constructor reads it to
         * decide whether the first round must connect.
         */
        private TopicConnection connection;
        /**
         * Exception listener registered on the current connection; each setupContext deactivates
         * the previous one first, so queued events for an old connection are dropped.
         */
        private ProxyExceptionListener proxyExceptionListener;
        /**
         * Deactivated together with the exception listener before a new context is built; its
         * active flag gates forwarding to connectionStateChanged.
         */
        private ProxyConnectionStateChangeListener proxyConnectionStateChangeListener;        
        /**
         * Non-null only while a context exists; subscribe and createSubscriptions treat a non-null
         * session as the sign that subscribers can be built now, and createSubscriptions compares
         * entries against it to spot stale subscribers.
         */
        private TopicSession session;
        /**
         * Non-null publisher is what isConnected checks and what publish needs; it is set last in
         * setupContext, so it appears only after all subscriptions are rebuilt.
         */
        private TopicPublisher publisher;
        /**
         * Maps each Subscription (by identity) to a two-slot Object[]: slot 0 holds the
         * TopicSession its subscriber was built on, slot 1 the TopicSubscriber. {null, null} marks
         * an entry that still has to be built.
         */
        private HashMap subscriptions = new HashMap();
        /**
         * Cleared by cleanup; while false, subscribe and unsubscribe ignore their calls.
         * setupContext sets it back to true.
         */
        private boolean isActive = true;  


        /**
         * The connection may be null when the initial connect failed or was skipped; in that case
         * no context is built until the connect thread succeeds.
         */
        private ConnectionProxy(TopicConnection connection)
        {
            this.connection = connection;
        }


        /**
         * Obtains the underlying <code>TopicConnection</code> for
         * this <code>Durable Connection</code>.
         * <br><b>Note:</b> Event callers should always treat
         * a <code>null</code> value as an indication that
         * a <code>TopicConnection</code> could not be established.
         *
         * @return                                  TopicConnection
         */
        public TopicConnection getTopicConnection()
        {
            return (this.connection);

        }   // end method


        /**
         * Obtains the underlying <code>TopicPublisher</code> for
         * this <code>Durable Connection</code>.
         * <br><b>Note:</b> Event callers should always treat
         * a <code>null</code> value as an indication that
         * a <code>TopicPublisher</code> could not be established.
         *
         * @return                              TopicPublisher
         */
        public TopicPublisher getTopicPublisher()
        {
            // publish reads this without holding the DurableConnector monitor and treats a null
            // result as not connected yet.
            return (this.publisher);

        }   // end method


        /**
         * Builds a complete context on a new connection under the DurableConnector monitor: old
         * listeners off, new session, all subscriptions rebuilt, unbound publisher, listeners
         * registered, and finally the publisher published to the field. If session creation or a
         * subscription rebuild throws, the method exits before publisher and isActive are set, and
         * the caller decides whether to retry.
         */
        public void setupContext(TopicConnection connection) throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                // Must come before the new listeners are created, so events still queued for the
                // previous connection no longer reach onException.
                this.deactivateOldListeners();

                this.proxyExceptionListener = new ProxyExceptionListener();
                this.proxyConnectionStateChangeListener = new ProxyConnectionStateChangeListener();                
                this.connection = connection;
                // Cleared first so that, if createTopicSession throws, no session from the
                // previous connection is left in place.
                this.session    = null;

                // Non-transacted session with DUPS_OK_ACKNOWLEDGE, shared by all subscribers and
                // the publisher of this context.
                this.session = this.connection.createTopicSession(
                    false,
                    TopicSession.DUPS_OK_ACKNOWLEDGE);
                // Every entry still records the old session (or nulls), so createSubscriptions
                // rebuilds all of them on this session; it also stops and restarts the connection
                // around the rebuild.
                this.createSubscriptions();

                // A null topic creates an unidentified publisher, so publish can name the
                // destination on each call.
                TopicPublisher publisher = this.session.createPublisher(null);
                // Sets the publisher's default from the current delivery mode; publish passes
                // m_deliveryMode explicitly on each call, so later setDeliveryMode calls take
                // effect without a reconnect.
                publisher.setDeliveryMode(DurableConnector.this.m_deliveryMode);

                // Registered only after the session and subscriptions exist, so an exception
                // reported from now on refers to a fully built context.
                connection.setExceptionListener(this.proxyExceptionListener);
                ((Connection)connection).setConnectionStateChangeListener(new ProxyConnectionStateChangeListener());                
                // Assigned last so isConnected and isConnectAttemptRequired see a usable context
                // only once everything above has succeeded.
                this.publisher = publisher;
                this.isActive = true;
            }

        }   // end method


        /**
         * Does the same teardown as a reconnect reset, then marks the proxy inactive so later
         * subscribe and unsubscribe calls are ignored; the subscription map itself is kept.
         */
        private void cleanup()
        {
            this.resetForReconnectAttempt();
            this.isActive = false;

        }   // end method


        /**
         * Tears down the current connection under the DurableConnector monitor and clears
         * publisher, session and connection, after which isConnected returns false. Every close,
         * stop and unsubscribe call swallows its own errors, so teardown continues past a failing
         * step. Map entries stay in place with their old session, so the next setupContext
         * rebuilds them.
         */
        private void resetForReconnectAttempt()
        {
            synchronized (DurableConnector.this)
            {
                this.deactivateOldListeners();

                IConnection connection = (IConnection)this.connection;
                if (connection != null)
                {
                    // Stopping and unsubscribing are attempted only while the client reports a
                    // connection state below 2; for other states only close is attempted.
                    if (connection.getConnectionState() < 2)
                    {
                        try
                        {
                            connection.stop();
                        }
                        catch (Throwable e)
                        {
                        }

                        // Iterates over a snapshot of the keys, so the map is not modified through
                        // the iteration.
                        Object[] subscriptions = this.subscriptions.keySet().toArray();
                        for (int i=0; i<subscriptions.length; i++)
                        {
                            Subscription subscription = (Subscription)subscriptions[i];
                            // An entry that was never built holds nulls; closing or unsubscribing
                            // through it throws, and those errors are ignored below.
                            Object[] details = (Object[])this.subscriptions.get(subscription);
                            closeDetails(details);
                            // Durable names are removed through the session the subscriber was
                            // built on (slot 0), not through the proxy's current session.
                            if (subscription.subscriptionName != null)
                            {
                                try
                                {
                                    ((TopicSession)details[0]).unsubscribe(subscription.subscriptionName);
                                }
                                catch (Throwable e)
                                {
                                }
                            }
                        }
                    }

                    // Closed even when the state check above skipped the stop and unsubscribe
                    // steps.
                    try
                    {
                        connection.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }

                // Clearing these under the monitor is what makes isConnectAttemptRequired ask for
                // a new connection when the state is still CONNECTED.
                this.publisher = null;
                this.session = null;
                this.connection = null;
            }
        }   // end method


        /**
         * Only flips flags; a deactivated ProxyExceptionListener also wakes its processing thread,
         * which then leaves its run loop.
         */
        private void deactivateOldListeners()
        {
            // Ensure that no new events are processed for the
            // current (soon to be outdated) connection
            if (this.proxyExceptionListener != null)
            {
                this.proxyExceptionListener.deactivate();
            }
            
            if (this.proxyConnectionStateChangeListener != null)
            {
                this.proxyConnectionStateChangeListener.active = false;
            }

        }   // end method


        /**
         * Registers the subscription under the DurableConnector monitor with an empty slot pair.
         * With a live session it is built at once; createSubscriptions skips entries already on
         * the current session, so existing subscribers are not recreated. Without a session, the
         * next setupContext builds it. While inactive the subscription is dropped silently,
         * although the caller still receives the Subscription object.
         */
        private void subscribe(Subscription subscription) throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                // After cleanup nothing is registered, so no subscriber is created on any later
                // connection.
                if (this.isActive)
                {
                    this.subscriptions.put(subscription, new Object[]{null,null});
                    // When no session exists the entry waits with {null, null} until setupContext
                    // runs createSubscriptions.
                    if (this.session != null)
                    {
                        this.createSubscriptions();
                    }
                }
            }

        }   // end method


        /**
         * Removes the entry under the DurableConnector monitor, closes its subscriber and
         * unsubscribes the name through the session it was built on. All errors are ignored,
         * including those for unbuilt entries and for plain subscribers whose name is null.
         */
        private void unsubscribe(Subscription subscription)
        {
            synchronized (DurableConnector.this)
            {
                if (this.isActive)
                {
                    // remove returns null for a subscription that was never registered or was
                    // already removed, which makes repeated calls do nothing.
                    Object[] details = (Object[])this.subscriptions.remove(subscription);
                    if (details != null)
                    {
                        this.closeDetails(details);
                        try
                        {
                            ((TopicSession)details[0]).unsubscribe(subscription.subscriptionName);
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                }
            }

        }   // end method


        /**
         * Closes the subscriber in slot 1; an unbuilt entry holds null, and the resulting
         * exception is swallowed with all others.
         */
        private void closeDetails(Object[] details)
        {
            try
            {
                ((TopicSubscriber)details[1]).close();
            }
            catch (Throwable e)
            {
            }

        }   // end method


        /**
         * Brings every map entry onto the current session. The connection is stopped during the
         * rebuild and restarted in finally only if this call stopped it, so messages are not
         * delivered while subscribers and listeners are replaced. Entries already built on the
         * current session are skipped; entries from an earlier session lose their old subscriber
         * and get a new one. A JMSException other than the handled duplicate case ends the loop
         * and leaves later entries unbuilt.
         */
        private void createSubscriptions() throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                // Declared outside the loop so the catch block below can log the name of the
                // subscription that was being built when the failure happened.
                String subscriptionName = null;
                IGlobalComponentListener globalComponentListener = null;
                // Records whether stop() succeeded, so finally does not start a connection this
                // call never stopped.
                boolean stopped = false;
                try
                {
                    // With no session there is nothing to build on; the loop below then only
                    // closes subscribers from earlier sessions and leaves their slots unchanged.
                    if (this.session != null)
                    {
                        this.connection.stop();
                        stopped = true;
                    }

                    // Works on a snapshot of the entries while slot values are updated in place
                    // through each entry's array.
                    Object[] entries = this.subscriptions.entrySet().toArray();
                    for (int i=0; i<entries.length; i++)
                    {
                        Map.Entry entry = (Map.Entry) entries[i];
                        Subscription subscription = (Subscription)entry.getKey();
                        Object[] details = (Object[])entry.getValue();
                        TopicSession session = (TopicSession) details[0];
                        TopicSubscriber subscriber = (TopicSubscriber) details[1];
                        // A subscriber built on this same session is current and is kept; one from
                        // an older session is closed before being replaced.
                        if (subscriber != null)
                        {
                            if (session == this.session)
                            {
                                continue;
                            }

                            try
                            {
                                subscriber.close();
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        // Slot values change only when a session exists; without one, the old
                        // references stay, which keeps the entry marked as stale.
                        if (this.session != null)
                        {
                            subscriptionName = subscription.subscriptionName;
                            globalComponentListener = subscription.globalComponentListener;
                            // A null name selects a non-durable subscriber, which needs no
                            // unsubscribe later.
                            if (subscription.subscriptionName == null)
                            {
                                subscriber = this.session.createSubscriber(subscription.topic);
                            }
                            else
                            {
                                // Durable subscribers are created through the client library's own
                                // TopicSession, which accepts DURABLE_SUBSCRIPTION_TTL as a third
                                // argument.
                                try
                                {
                                    subscriber =
                                    ((progress.message.jclient.TopicSession)this.session).
                                        createDurableSubscriber(
                                        subscription.topic,
                                        subscription.subscriptionName,
                                        DURABLE_SUBSCRIPTION_TTL);
                                }
                                catch (JMSException e)
                                {
                                    Exception le = e.getLinkedException();
                                    // A duplicate identity is reported only when a
                                    // globalComponentListener is present; otherwise the exception
                                    // is rethrown and handled by the outer catch.
                                    if ((le instanceof IUserAlreadyConnected) &&
                                        (globalComponentListener != null))
                                    {
                                        // The second token of the subscription name identifies the component
                                        StringTokenizer st = new StringTokenizer(subscriptionName, "/");
                                        // The name must contain at least two '/'-separated tokens,
                                        // or nextToken throws NoSuchElementException. Example:
                                        // "x/comp1/y" skips "x" and passes "comp1" to the
                                        // listener.
                                        st.nextToken();
                                        globalComponentListener.globalComponentAlreadyExists(st.nextToken());
                                        // Clearing both slots marks the entry as unbuilt, so the
                                        // next createSubscriptions call tries to create it again.
                                        details[0] = null;
                                        details[1] = null;
                                        continue;
                                    }
                                    throw e;
                                }
                            }
                            // The listener is attached before the slots are recorded; if
                            // setMessageListener throws, the entry keeps its previous slot values.
                            subscriber.setMessageListener(subscription.listener);

                            // Recording this session in slot 0 is what lets later calls recognise
                            // the entry as current and skip it.
                            details[0] = this.session;
                            details[1] = subscriber;
                        }
                    }
                }
                catch (JMSSecurityException e)
                {
                    // Security failures are rethrown unchanged and skip the duplicate-identity
                    // logging in the next handler.
                    throw e;
                }
                catch (JMSException e)
                {
                    Exception le = e.getLinkedException();
                    // subscriptionName holds the last subscription attempted, so the log line
                    // names the durable identity that was already connected.
                    if (le != null && (le instanceof IUserAlreadyConnected))
                    {
                        DurableConnector.this.m_consumer.logMessage(DurableConnector.this.m_consumerType +
                            "connection: Identity already in use: " +
                            subscriptionName,
                            1
                            );
                        DurableConnector.this.m_consumer.logMessage("Aborting container", 1);

                        throw e;
                    }

                    // Any other problem leaves the remaining subscriptions unbuilt and is
                    // rethrown to the caller.
                    throw e;
                }
                finally
                {
                    // Runs on success and failure alike; a stopped connection is restarted even if
                    // part of the rebuild failed.
                    if (this.session != null && stopped)
                    {
                        this.connection.start();
                    }
                }
            }
        }   // end method


        /**
         * Reads the publisher under the DurableConnector monitor; unlike
         * DurableConnector.isConnected, which looks only at the state manager, this reports
         * whether a usable context exists.
         */
        private boolean isConnected()
        {
            boolean z;
            synchronized (DurableConnector.this)
            {
                z = (this.publisher != null);
            }
            return z;
        }   // end method


        /**
         * Separates JMS exception callbacks from their handling: onException only queues the
         * exception with the connection current at that moment, and a dedicated daemon thread
         * forwards it to ConnectionProxy.onException, which takes the DurableConnector monitor.
         */
        private class ProxyExceptionListener implements ExceptionListener
        {
            /**
             * The queue is trimmed from the head once it reaches this size, so after any add at
             * most 49 entries remain, and the oldest pending exceptions are the ones lost.
             */
            private static final int MAX_LIST_SIZE = 50;
            /**
             * volatile because the processing thread reads it outside this object's monitor, both
             * in its run loop and after dequeuing.
             */
            private volatile boolean m_activeObject = true;
            private ArrayList m_exceptionList = new ArrayList();
                

            //Create a thread to process exception items within ExceptionList
            ProxyExceptionListener()
            {
                // Each listener starts its own thread, so every setupContext starts one more; a
                // thread ends once deactivate clears the flag and wakes it.
                Thread exceptionProcessor = new Thread("com.bradetec.mf.comm.jms.ConnectionProxy.ProxyExceptionListener Exception Processor thread")
                {
                    public void run()
                    {
                        while (m_activeObject)
                        {
                            processExceptions();
                        }
                    }
                };
                // Daemon, so a thread waiting for exceptions does not keep the JVM alive.
                exceptionProcessor.setDaemon(true);
                exceptionProcessor.start();
            }


            /**
             * Called by the JMS client; it stores the exception together with the proxy's
             * connection field as read now, which is how stale reports are recognised later.
             */
            public void onException(JMSException exception)
            {
                synchronized (this)
                {
                    // After deactivation, new exceptions are discarded rather than queued.
                    if (m_activeObject)
                    {
                        // Keep a list of exceptions
                        m_exceptionList.add(new ConnException(exception,connection));
                        // If too many exceptions in the list discard from head.
                        if (m_exceptionList.size() >= MAX_LIST_SIZE)
                            m_exceptionList.remove(0);
                        // Wakes the processing thread waiting in processExceptions.
                        notifyAll();
                    }
                }
            }


            /**
             * Waits on this object's monitor until the queue is non-empty, removes the oldest
             * entry, and forwards it after leaving the monitor, so the DurableConnector monitor is
             * never taken while this one is held.
             */
            private void processExceptions()
            {
                ConnException connException = null;

                // The wait loop guards against wake-ups with nothing queued; an interrupt ends
                // only this round, and run calls again while the listener is active.
                synchronized (this)
                {
                    //Wait for a new exception to be added
                    while (m_exceptionList.isEmpty())
                    {
                        try
                        {
                            // deactivate's notifyAll lands here; the check after waking ends the
                            // round without draining the queue.
                            wait();
                            //Are you done?
                            if (!m_activeObject)
                                return;
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    //Get the exception
                    connException = (ConnException) m_exceptionList.remove(0);
                }

                // An entry dequeued just before deactivation is dropped instead of being
                // forwarded.
                if (m_activeObject)
                    ConnectionProxy.this.onException(connException.m_exception,connException.m_connectionProducer);

            }   // end method


            /**
             * Synchronized so notifyAll can wake the processing thread from its wait.
             */
            private synchronized void deactivate()
            {
                this.m_activeObject = false;
                notifyAll();
            }


            /**
             * Finalization deactivates the listener as well, which stops its thread if it is still
             * running.
             */
            public void finalize()
            {
                deactivate();

            }   // end method

        }   // end class


        /**
         * Pairs an exception with the connection that was current when it was reported, so
         * onException(exception, producer) can ignore reports about a replaced connection.
         */
        private class ConnException
        {
            private JMSException m_exception;
            private TopicConnection m_connectionProducer;

            ConnException(JMSException exception, TopicConnection connectionProducer)
            {
                m_exception = exception;
                m_connectionProducer = connectionProducer;
            }
        }


        /**
         * Drops reports whose recorded connection is null or is no longer the proxy's current
         * connection; for example, an exception queued before a reconnect is ignored once
         * setupContext has installed the new connection.
         */
        private void onException(JMSException exception, TopicConnection exceptionProducer)
        {
            synchronized (DurableConnector.this)
            {
                // If the exception does not come from the current
                // connection, ignore it
                if (exceptionProducer == null || exceptionProducer != this.connection)
                {
                    return;
                }
                // Otherwise, treat the exception as coming from the
                // current connection
                else
                {
                    this.onException(exception);
                }
            }
        }   // end method


        /**
         * Handles a lost or failed connection; it is called from the listener path and also
         * directly by publish. Under the DurableConnector monitor it logs (unless cleanup is
         * pending), moves the state back to CONNECT, tears down the context, and wakes the connect
         * thread with notifyAll. Outside the monitor it reports to the consumer: an
         * IllegalStateException or a linked connection-limit, network or IOException is reported
         * as a disconnect, and anything else goes to onFailure. With no current connection it
         * returns at once, and nothing is reported.
         */
        public void onException(JMSException exception)
        {
            synchronized (DurableConnector.this)
            {
                // If we don't have a connection anymore, then
                // ignore the exception
                if (this.connection == null)
                {
                    return;
                }

                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println("ConnectionProxy.onException: JMSException, e = " + exception.getMessage());
                }

                // Otherwise, we have a valid current exception...
                if (!DurableConnector.this.m_isCleanupPending)
                {
                    // The linked exception, when present, is the one logged in the trace, since it
                    // carries the client library's own cause.
                    Exception currentException = exception;
                    if (exception.getLinkedException() != null)
                    {
                        currentException = exception.getLinkedException();
                    }

                    DurableConnector.this.m_consumer.logMessage(
                        DurableConnector.this.m_consumerType+" connection dropped",
                        2);

                    // The full stack trace is logged only when bit 0x40 of the consumer's trace
                    // mask is set.
                    if ((DurableConnector.this.m_consumer.getTraceMask() & 0x40) > 0)
                    {
                        DurableConnector.this.m_consumer.logMessage(
                            DurableConnector.this.m_consumerType+ " connection failure, trace follows...",
                            currentException,
                            7);
                    }

                    DurableConnector.this.m_consumer.logMessage(
                        "...trying to reconnect...",
                        3);
                }

                // Resetting the connection state
                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.ConnectionProxy.onException: before update, current state = " +
                        DurableConnector.this.m_stateManager.getState("ConnectorClient"));
                }                
                // State reset and teardown happen before notifyAll, so the woken connect thread
                // sees CONNECT and a proxy without a publisher when it re-evaluates
                // isConnectAttemptRequired.
                this.updateConnectionState();

                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println(
                        "DurableConnector.ConnectionProxy.onException: after update, current state = " +
                        DurableConnector.this.m_stateManager.getState("ConnectorClient"));
                }
                
                // Tell ConnectThread that it's time to get up off its
                // hiney and try to connect again
                DurableConnector.this.notifyAll();
            }

            // Connection loss is reported as a disconnect, anything else as a failure
            Exception e = exception.getLinkedException();
            // The classification reads the original JMSException and its link, not the unwrapped
            // exception used for logging.
            if (exception instanceof javax.jms.IllegalStateException ||
                (e != null &&
                (e instanceof IConnectionLimitExceeded || e instanceof INetworkFailure ||
                e instanceof IOException)))
            {
                // A consumer without a connection listener receives no disconnect notice from this
                // path.
                IConnectionListener listener = DurableConnector.this.m_consumer.getConnectionListener();
                if (listener != null)
                {
                    listener.onDisconnect();
                }
            }
            else
            {
                DurableConnector.this.m_consumer.onFailure(exception);
            }
        }   // end method


        /**
         * Gate for connection state callbacks; deactivateOldListeners clears its flag so that a
         * listener set up for an older context stops forwarding.
         */
        private class ProxyConnectionStateChangeListener implements ConnectionStateChangeListener
        {
            /**
             * Set to true on construction and cleared only through deactivateOldListeners.
             */
            private boolean active = true;
            
            /**
             * Forwards connection state changes to the proxy while
             * this listener is still active.
             * @param state
             */
            public void connectionStateChanged(int state)
            {
                // Inactive listeners swallow the callback, so an outdated context does not
                // overwrite the routing node name.
                if (active)
                {
                    ConnectionProxy.this.connectionStateChanged(state);
                }
            }
        }


        /**
         * For client state 0, it refreshes the routing node name that publish writes into reply
         * subjects and the enterprise flag, both read from the proxy's current connection.
         */
        public void connectionStateChanged(int state)
        {
            if (state == 0)
            {
                DurableConnector.this.m_localRoutingNodeName = ((Connection)this.connection).getRoutingNodeName();
                DurableConnector.this.m_connectionEnterpriseEnabled =
                        ((IConnection)this.connection).getZConnection().isEnterpriseEdition();
            }
        }                


        /**
         * Moves the shared state back to CONNECT and, when the state manager grants that change,
         * tears down this proxy's context (m_connectionProxy is the only proxy the connector
         * creates). States CONNECT and DISCONNECTING are left alone. A refused change is
         * swallowed, which leaves both the state and the context unchanged.
         */
        private void updateConnectionState()
        {
            short currentConnState =
                DurableConnector.this.m_stateManager.getState("ConnectorClient");

            if (DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector.ConnectionProxy.updateConnectionState: currentConnState = "
                    + currentConnState);
            }    
            
            // Used only to decide whether the teardown may run; a failed state change skips it.
            boolean success = false;
            switch (currentConnState)
            {
                // Already CONNECT means a reset is done or in progress; DISCONNECTING means no
                // reconnect is wanted.
                case ConnectionStateManager.CONNECT:
                case ConnectionStateManager.DISCONNECTING:
                {
                    // Nothing to reset
                    break;
                }
                default:
                {
                    try
                    {
                        // Covers CONNECTING, CONNECTED and any other state value: each is asked to
                        // move to CONNECT.
                        success =
                            DurableConnector.this.m_stateManager.requestStateChange(
                                currentConnState, ConnectionStateManager.CONNECT,
                                "ConnectorClient");
                        // The teardown runs only after the state change succeeded, so state and
                        // context do not disagree about whether a reconnect is pending.
                        if (success)
                        {
                            DurableConnector.this.m_connectionProxy.resetForReconnectAttempt();
                        }
                    }
                    catch (RecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }
                    catch (NonRecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }
                    
                    break;
                }    
            }    

            if (DEBUG_TRACE_CONNECTION_STATE)
            {
                System.out.println(
                    "DurableConnector.ConnectionProxy.updateConnectionState: prior to return, currentConnState = "
                    + DurableConnector.this.m_stateManager.getState("ConnectorClient"));
            }
        }
    }   // end class


    /**
     * Contains logic for establishing, verifying, and
     * re-establishing connections.  Connection setup and
     * re-setup activities are handed over to a separate thread
     * context to avoid creating any unexpected conditions
     * for other threads.
     */
    private final class ConnectThread extends Thread
    {
        /**
         * Decides whether the next round must open a connection; set from the proxy at
         * construction, then recomputed by isConnectAttemptRequired after each round.
         */
        private boolean needsToConnect;
        /**
         * Cleared by cleanup; stayConnected returns it and ends the run loop when false.
         */
        private boolean isActive = true;


        /**
         * The thread name includes the consumer type, which makes each connector's thread
         * identifiable in thread dumps.
         */
        private ConnectThread(ConnectionProxy connectionProxy)
        {
            super("Durable Connect ["+DurableConnector.this.m_consumerType+"]");

            // A proxy holding a connection means the constructor's initial connect and
            // setupContext already succeeded, so the first round skips connecting.
            TopicConnection tc = connectionProxy.getTopicConnection();
            if (tc == null)
            {
                // The initial connect failed or was skipped, so
                // the run method has to establish a connection
                this.needsToConnect = true;
            }
            else
            {
                // If we get here, then there is a non-null TopicConnection
                // instantiated within connectionProxy, which means that
                // the initial connection attempt has already succeeded, so
                // we don't need to have the run method attempt to reconnect
                this.needsToConnect = false;
            }

            // Daemon, so a connector that was never cleaned up does not keep the JVM alive.
            super.setDaemon(true);
        }   // end constructor


        /**
         * Runs rounds until cleanup. A round that needs a connection creates one and builds the
         * proxy context, then releases any waiting constructor, fires onReconnect when the state
         * is CONNECTED, and waits on the DurableConnector monitor until onException or cleanup
         * calls notifyAll. Retryable failures go round again; permanent ones hand the error to the
         * consumer on a separate thread and return. Those returns skip the proxy cleanup at the
         * end of the method.
         */
        public void run()
        {
            TopicConnection connection = null;
            ConnectionProxy connProxy = null;
            short currConnState;
            while (this.stayConnected())
            {
                // Set only in rounds that just created a connection, so a round woken without a
                // reconnect leaves the existing context alone.
                boolean needToSetProxy = false;

                if (this.needsToConnect)
                {
                    needToSetProxy = true;

                    currConnState =
                        DurableConnector.this.m_stateManager.getState(
                            "ConnectorClient");

                    if (DEBUG_TRACE_CONNECTION_STATE)
                    {
                        System.out.println("DurableConnector.ConnectThread.run: currentConnState = " + currConnState);
                    }    

                    // Cleared before each attempt, so any failure below leaves null and leads to
                    // the pause at the end of this block.
                    connection = null;
                    try
                    {                        
                        // Only CONNECT allows a connect attempt; any other state throws a
                        // RuntimeException that no catch here handles, which ends the thread.
                        switch (currConnState)
                        {
                            case ConnectionStateManager.CONNECT:
                            {
                                if (DEBUG_TRACE_CONNECTION_STATE)
                                {
                                    System.out.println("DurableConnector.ConnectThread.run: create connection, current connection state = " + currConnState);
                                }    

                                // Returns a connection on success, null for network,
                                // connection-limit or illegal-state failures, and throws
                                // BadParamConnectionException, MFSecurityException or the original
                                // JMSException otherwise.
                                connection = this.createConnection(currConnState);
                                connProxy = DurableConnector.this.m_connectionProxy;
                             
                                break;
                            }    

                            // Reached, for example, when the state is CONNECTING or DISCONNECTING
                            // at the start of a connect round.
                            default:
                            {
                                if (DEBUG_TRACE_CONNECTION_STATE)
                                {
                                    System.out.println("DurableConnector.ConnectThread.run: Unexpected connection state during connect attempt, current connection state = " + currConnState);
                                }
                           
                                if ((DurableConnector.this.m_consumer.getTraceMask() & 0x80) > 0)
                                {
                                    DurableConnector.this.m_consumer.logMessage(
                                        "Unexpected " + DurableConnector.this.m_consumerType.toLowerCase() +
                                        " connection state during connect attempt, state=" +
                                        currConnState,
                                        7);
                                }

                                throw new RuntimeException("Unexpected "+DurableConnector.this.m_consumerType.toLowerCase()
                                    + " connection state encountered while attempting to establish connection in background, state=" +
                                        currConnState);
                            }    
                        }    
                    }
                    catch (BadParamConnectionException e)
                    {
                        // Bad parameters are treated as permanent: handleConnectException already
                        // reset the state, the consumer is told through onFailure on its own
                        // daemon thread, and the connect thread ends. This return lies before the
                        // try/finally below, so a constructor waiting on m_connectThreadLockObj is
                        // not released here.
                        Thread failureHandler =
                            new Thread("Durable Connector - Failure Handler")
                            {
                                public void run()
                                {
                                    if (DurableConnector.this.m_isCleanupPending)
                                    {
                                        // There is no need to invoke onFailure here as the user
                                        // of this object has already been notified that we're cleaning up
                                        return;
                                    }
                                    DurableConnector.this.m_consumer.onFailure(e);
                                }
                            };
                        failureHandler.setDaemon(true);
                        failureHandler.start();
                        return;
                    }       
                    catch (MFSecurityException e)
                    {
                        // Authentication failures end the thread the same way as bad parameters,
                        // with the MFSecurityException passed to onFailure.
                        Thread securityHandler =
                            new Thread("Durable Connector - Security Failure Handler")
                            {
                                public void run()
                                {
                                    if (DurableConnector.this.m_isCleanupPending)
                                    {
                                        // There is no need to invoke onFailure here as the user
                                        // of this object has already been notified that we're cleaning up
                                        return;
                                    }
                                    DurableConnector.this.m_consumer.onFailure(e);
                                }
                            };
                        securityHandler.setDaemon(true);
                        securityHandler.start();
                        return;
                    }
                    catch (JMSException je)
                    {
                        // Other connect failures are retryable: the state (usually left at
                        // CONNECTING by createConnection) is reset to CONNECT and onDisconnect is
                        // reported, then the round pauses and retries. A state outside CONNECTING,
                        // CONNECTED and CONNECT makes resetConnectionStateOnException throw, which
                        // ends the thread.
                        currConnState =
                            DurableConnector.this.m_stateManager.getState(
                                "ConnectorClient");

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println("DurableConnector.ConnectThread.run: JMS exception thrown, curr connection state = " + currConnState + ", je = " + je.getMessage());
                        }
                        
                        // Reset the connection state so that the next attempt starts over
                        DurableConnector.this.resetConnectionStateOnException(currConnState);

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println("DurableConnector.ConnectThread.run: after reset on exception, current conn state = " + currConnState);
                        }
                        // With cleanup pending the loop is left, so the proxy cleanup at the end
                        // of run still happens.
                        if (DurableConnector.this.m_isCleanupPending)
                        {
                            break;
                        }
                        // The disconnect callback runs on its own daemon thread and checks cleanup
                        // again, since cleanup may start after this thread is created.
                        Thread disconnectThread =
                            new Thread("Durable Connector - Disconnect Handler")
                            {
                                public void run()
                                {
                                    if (DurableConnector.this.m_isCleanupPending)
                                    {
                                        // There is no need to invoke onDisconnect here as the user
                                        // of this object has already been notified that we're cleaning up
                                        return;
                                    }
                                    DurableConnector.this.m_consumer.onDisconnect();
                                }
                            };
                        disconnectThread.setDaemon(true);
                        disconnectThread.start();
                    }// end catch

                    if (DEBUG_TRACE_CONNECTION_STATE)
                    {
                        System.out.println("DurableConnector.ConnectThread.run: connection = " + connection + ", curr conn state = " + DurableConnector.this.m_stateManager.getState("ConnectorClient") + ", needToSetProxy = " + needToSetProxy);
                    }
                    // A null connection covers both createConnection's null returns and the
                    // JMSException path; the round sleeps 1000 ms and re-checks stayConnected.
                    // This continue also skips the finally below, so a waiting constructor stays
                    // blocked across failed attempts.
                    if (connection == null)
                    {
                        try
                        {
                            // Pause before the next connect attempt
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ie)
                        {
                            // No problem
                        }
                        continue;
                    }
                }   // end if we need to connect

                try
                {
                    // False for rounds that only woke up with the context still intact.
                    if (needToSetProxy)
                    {
                        try
                        {
                            // Failures are split three ways: a linked duplicate-identity or
                            // unauthorized-client error is permanent; any other linked error, or
                            // an unlinked IllegalStateException, is retried at once; any other
                            // unlinked error is permanent.
                            connProxy.setupContext(connection);
                        }
                        catch (JMSException je)
                        {
                            if (DEBUG_TRACE_CONNECTION_STATE)
                            {
                                System.out.println("DurableConnector.ConnectThread.run: JMSException thrown while trying to establish context, connection state = " + DurableConnector.this.m_stateManager.getState("ConnectorClient") + ", e = " + je.getMessage());
                            }
    
                            // Copied into final locals so the anonymous handler threads below can
                            // use them.
                            final Exception ex = je;
                            final Exception le = je.getLinkedException();
                            if (le != null)
                            {
                                if (DEBUG_TRACE_CONNECTION_STATE)
                                {
                                    System.out.println("DurableConnector.ConnectThread.run: Linked exception message = " + le.getMessage());
                                }
    
                                // Permanent: stored for publish to rethrow, reported through
                                // onFailure on a daemon thread, and the thread returns; the
                                // finally block still runs and releases a waiting constructor.
                                if ((le instanceof IUserAlreadyConnected) || (le instanceof IUnauthorizedClient))
                                {
                              
                                    // A duplicate identity raised while building subscriptions has
                                    // already been logged by createSubscriptions, so only the
                                    // unauthorized case is logged here.
                                    if (! (le instanceof IUserAlreadyConnected))
                                    {
                                        DurableConnector.this.m_consumer.logMessage(
                                            DurableConnector.this.m_consumerType + "connection: Unauthorized access",
                                            1);
                                    }
                                    
                                    // publish rethrows this from its NullPointerException handler,
                                    // so callers stop retrying once setup has failed permanently.
                                    DurableConnector.this.m_permanentFailureException = je;
                                    Thread duplicateHandler =
                                        new Thread("Durable Connector - Duplicate Handler")
                                        {
                                            public void run()
                                            {
                                                DurableConnector.this.m_consumer.onFailure(le);
                                            }
                                        };
                                    duplicateHandler.setDaemon(true);
                                    duplicateHandler.start();
                                    return;
                                }
                                else
                                {

                                    // Logs with deduplication through logFailure and moves the
                                    // state back to CONNECT, so the next round attempts a new
                                    // connection.
                                    this.logAndResetConnection(le);
                                    try
                                    {
                                        // The half-built connection is closed before the retry;
                                        // setupContext may already have stored it in the proxy.
                                        connection.close();
                                    }
                                    catch (Throwable t)
                                    {
                                    }
                               
                                    // Goes through the finally block and straight into the next
                                    // round, which reconnects without the 1000 ms pause used for
                                    // connect failures.
                                    continue;
                                }
                            }
                            else if (ex instanceof javax.jms.IllegalStateException)
                            {
                                // An IllegalStateException without a linked cause is retried like
                                // a linked transient error.
                                this.logAndResetConnection(ex);
                                try
                                {
                                    connection.close();
                                }
                                catch (Throwable t)
                                {
                                }
                                
                                continue;
                            }
                            else
                            {
                                // Any other unlinked setup error is permanent and is both logged
                                // and passed to onFailure on the handler thread.
                                DurableConnector.this.m_permanentFailureException = je;
                                final String errMsg = je.getMessage();
                                Thread duplicateHandler =
                                    new Thread("Durable Connector - Duplicate Handler")
                                    {
                                        public void run()
                                        {
                                            DurableConnector.this.m_consumer.logMessage(
                                                errMsg,
                                                ex,
                                                1);
                                            DurableConnector.this.m_consumer.onFailure(ex);
                                        }
                                    };
                                duplicateHandler.setDaemon(true);
                                duplicateHandler.start();
                                return;
                            }
                        }
                    }   // end if we need to set the proxy
                }
                finally
                {
                    // Every pass through the try, successful or not, releases a constructor
                    // waiting for the first attempt by clearing the flag under its lock and
                    // notifying.
                    synchronized (DurableConnector.this.m_connectThreadLockObj)
                    {
                        connectThreadLocked = false;
                        DurableConnector.this.m_connectThreadLockObj.notifyAll();
                    }
                    // Also wakes threads waiting on the connector monitor, such as publish in its
                    // 250 ms back-off, so they retry as soon as a context exists.
                    synchronized (DurableConnector.this)
                    {
                        DurableConnector.this.notifyAll();
                    }
                }

                // Re-read after setup, since onException may have moved the state away from
                // CONNECTED in the meantime.
                currConnState =
                    DurableConnector.this.m_stateManager.getState(
                        "ConnectorClient");

                // Checked after every round, including the first one when the constructor's
                // initial connect already succeeded, so onReconnect can fire for that first
                // connection too.
                if (currConnState == ConnectionStateManager.CONNECTED)
                {
                    // The callback runs on a daemon thread and passes the routing node name
                    // recorded for the new connection.
                    Thread reconnectHandler =
                        new Thread("Durable Connector - Reconnect Handler")
                        {
                            public void run()
                            {
                                if (DurableConnector.this.m_isCleanupPending)
                                {
                                    // There is no need to invoke onReconnect here as the user
                                    // of this object has already been notified that we're cleaning up
                                    return;
                                }
                                DurableConnector.this.m_consumer.onReconnect(
                                    DurableConnector.this.m_localRoutingNodeName);
                            }
                        };
                    reconnectHandler.setDaemon(true);
                    reconnectHandler.start();
                }
                
                // The need check and the wait happen under the same monitor that onException holds
                // while it resets the state, so a drop reported before the wait is seen by
                // isConnectAttemptRequired instead of being missed.
                synchronized (DurableConnector.this)
                {
                    try
                    {
                        // CONNECT, or CONNECTED with no publisher, means the next round connects
                        // without waiting.
                        this.needsToConnect = isConnectAttemptRequired();

                        if (!this.needsToConnect)
                        {
                            // Woken by onException, by cleanup, or by this thread's own notifyAll
                            // in a later round; the need is recomputed after waking.
                            DurableConnector.this.wait();
                        
                            if (DEBUG_TRACE_CONNECTION_STATE)
                            {
                                System.out.println("DurableConnector.ConnectorThread.run: ConnectThread notified, current connection state = " + DurableConnector.this.m_stateManager.getState("ConnectorClient"));
                            }
                            // Cleanup clears isActive before its notifyAll, so this check sees the
                            // flag already cleared.
                            if (!this.stayConnected())
                            {
                                 break;
                            }

                            this.needsToConnect = isConnectAttemptRequired();
                        }

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println("DurableConnector.ConnectorThread.run: lost connection, need to reconnect = " + this.needsToConnect);
                        }

                    }
                    catch (InterruptedException ie)
                    {
                     
                        // An interrupt is only logged; the loop goes on, and stayConnected decides
                        // whether to stop.
                        if ((DurableConnector.this.m_consumer.getTraceMask()
                            & 0x80) > 0)
                        {
                            DurableConnector.this.m_consumer.logMessage(
                                "InterruptedException thrown while " + DurableConnector.this.m_consumerType.toLowerCase() +
                                " ConnectThread waiting, state=" +
                                DurableConnector.this.m_stateManager.getState("ConnectorClient"),
                                7);
                        }

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println(
                                "DurableConnector.ConnectorThread.run: InterruptedException thrown while ConnectThread waiting, state=" +
                                DurableConnector.this.m_stateManager.getState("ConnectorClient"));
                        }

                    }
                }
            }   // end while we must stay connected

            // Reached when stayConnected turns false or after the cleanup-pending break; it tears
            // down whatever context is left.
            if (DurableConnector.this.m_connectionProxy != null)
            {
                DurableConnector.this.m_connectionProxy.cleanup();
            }
        }   // end method


        /**
         * Moves CONNECT to CONNECTING, opens a connection through subsequentConnect, and on
         * success moves CONNECTING to CONNECTED and logs the socket. Illegal-state, network and
         * connection-limit failures are logged, the state is reset, and null is returned so run
         * retries. Every other failure goes to handleConnectException, which throws in every
         * branch, so the final return is reached only after a successful connect.
         */
        private TopicConnection createConnection(short currentState) throws JMSException
        {   
            try
            {
                // A refused change is swallowed; the state check after connecting then decides
                // whether the result is accepted.
                DurableConnector.this.m_stateManager.requestStateChange(
                    currentState, ConnectionStateManager.CONNECTING,
                    "ConnectorClient");
            }
            catch (RecoverableStateChangeException sce)
            {
                // There is a say how you should handle exceptions that you don't
                // really care about:  catch them all and don't do anything with them
            }
            catch (NonRecoverableStateChangeException sce)
            {
                // There is a say how you should handle exceptions that you don't
                // really care about:  catch them all and don't do anything with them
            }

            TopicConnection connection = null;

            try
            {
                // Also refreshes the routing node name and enterprise flag from the new
                // connection.
                connection = DurableConnector.this.subsequentConnect();
                currentState = DurableConnector.this.m_stateManager.getState(
                    "ConnectorClient");
                
                // If another thread moved the state while the connection was being opened, a
                // RuntimeException is thrown, which ends the connect thread.
                if (currentState == ConnectionStateManager.CONNECTING)
                {
                    try
                    {
                        DurableConnector.this.m_stateManager.requestStateChange(
                            currentState, ConnectionStateManager.CONNECTED,
                            "ConnectorClient");
                    }
                    catch (RecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }
                    catch (NonRecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }

                    // The log line includes the client's socket description for the newly opened
                    // connection.
                    DurableConnector.this.m_consumer.logMessage(

                        DurableConnector.this.m_consumerType + " connection (re)established" +
                        " ("+
                        ((IConnection)connection).
                            getZConnection().getSocket().
                            toString()+
                        ')',
                       3);
                    // In case they overlap, reset here
                    DurableConnector.this.m_lastConnectionException = null;
                    // Clearing these makes the next failure after a successful connect log in full
                    // instead of as a repeated retry.
                    DurableConnector.this.m_connectionRetryLogged = false;
                }
                else
                {
                    throw new RuntimeException("Unexpected connection state after successful connect attempt; connection state == " +
                        currentState);
                }
            }            
            catch (JMSException je)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println("DurableConnector.createConnection: JMSException, linked exception....je.msg = " + je.getMessage());
                }
                // A failure here comes from creating the connection, so connection is still null
                // in the retry paths below.
                Exception e = je.getLinkedException();
                // Moves the state back to CONNECT through logAndResetConnection and returns null,
                // which makes run pause and retry.
                if (je instanceof javax.jms.IllegalStateException)
                {
                    this.handleIllegalStateException((javax.jms.IllegalStateException)je);
                    return null;
                }
               else if (e != null && ((e instanceof INetworkFailure) || (e instanceof IConnectionLimitExceeded)))
                {
                    // Network loss and connection limits are logged with deduplication and
                    // retried; the state goes from CONNECTING straight back to CONNECT.
                    DurableConnector.this.logFailure(je);

                    try
                    {
                        // Reset connection state to not attempting an
                        // initial connect
                        DurableConnector.this.m_stateManager.requestStateChange(
                            ConnectionStateManager.CONNECTING,
                            ConnectionStateManager.CONNECT,
                            "ConnectorClient");
                    }
                    catch (RecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }
                    catch (NonRecoverableStateChangeException sce)
                    {
                        // There is a say how you should handle exceptions that you don't
                        // really care about:  catch them all and don't do anything with them
                    }
                    
                    // Returns the connection variable, which is still null when
                    // createTopicConnection threw, so run pauses and retries.
                    return(connection);
                }
                else
                {
                    // Throws in every branch, so control never returns here normally.
                    this.handleConnectException(je);
                }
            }

            return (connection);
        }   // end method


        /**
         * Sorts a connect failure into permanent or retryable. An unlinked failure, a parameter or
         * identity error, or any linked exception outside the progress.message packages resets the
         * state and becomes a BadParamConnectionException; authentication errors become an
         * MFSecurityException; everything else is rethrown as is. Example: a linked
         * java.io.IOException counts as a bad parameter here because its class name does not start
         * with "progress.message".
         */
        private void handleConnectException(JMSException je) throws JMSException
        {
            Exception e = je.getLinkedException();
            String classname = "";
            if (e != null)
            {
                classname = e.getClass().getName();
            }

            // The class-name test is what makes exceptions from other libraries end the connect
            // thread instead of being retried.
            if (e == null || (e instanceof IInvalidSubjectSyntax) ||
                (e instanceof IParameterIsNull) ||
                (e instanceof IInvalidUserId) || (e instanceof IInvalidApplicationId) ||
                (e instanceof IUserAlreadyConnected) ||
                classname.startsWith("progress.message") == false)
            {
                short currentState = DurableConnector.this.m_stateManager.getState(
                    "ConnectorClient");

                String errorText;
                if (e == null)
                {
                    errorText = "Unknown connection setup failure; connection state = " +
                        currentState;
                }
                else
                {
                    errorText = e.getMessage() + "; connection state = " +
                        currentState;
                }

                // Resetting before throwing lets a new ConnectThread or constructor start again
                // from CONNECT.
                DurableConnector.this.resetConnectionStateOnException(currentState);

                throw new BadParamConnectionException(errorText, e);
            }
            else if ((e instanceof ISecurityPolicyViolation) ||
                (e instanceof ISecurityGeneralException) ||
                (e instanceof IPasswordExpired)          ||
                (e instanceof IUnauthorizedClient)       ||
                (e instanceof IAnonymousConnectionDisallowed))
            {
                // The state is reset before the security exception is built, and the message
                // reports the state as read before that reset.
                short currentState = DurableConnector.this.m_stateManager.getState(
                    "ConnectorClient");
                DurableConnector.this.resetConnectionStateOnException(currentState);
                
                MFSecurityException securityException =
                    new MFSecurityException(
                    "Failed to connect to the management broker due to authentication failure; connection state=" +
                    currentState);

                // Link in current JMS error to MF error
                securityException.setLinkedException(e);

                // The library's security exception is attached as the linked exception, so the
                // consumer's onFailure handler can inspect the cause.
                throw securityException;
            }
            else
            {
              
                // The state stays CONNECTING here; run's JMSException handler resets it and
                // retries.
                throw je;
            }
        }   // end method                                      


        /**
         * An illegal-state failure is treated as transient: it is logged and the state returns to
         * CONNECT.
         */
        private void handleIllegalStateException(javax.jms.IllegalStateException ex)
        {
        
            this.logAndResetConnection(ex);

        }   // end method


        /**
         * Logging goes through logFailure's deduplication, and the state is reset from whatever
         * value it currently holds.
         */
        private void logAndResetConnection(Exception ex)
        {
            DurableConnector.this.logFailure(ex);

            short currentState = DurableConnector.this.m_stateManager.getState(
                "ConnectorClient");
            DurableConnector.this.resetConnectionStateOnException(currentState);

        }   // end method


        /**
         * Reads the flag that cleanup clears; the run loop and its wake-up check both use it.
         */
        private boolean stayConnected()
        {
            return this.isActive;

        }   // end method


        /**
         * Stops the thread: the flags are cleared and both monitors are notified, so a waiting
         * constructor and the run loop's wait both return. It then joins for up to 2000 ms and
         * interrupts the thread if it is still running.
         */
        private void cleanup()
        {
            // isActive and the constructor's release flag change together under
            // m_connectThreadLockObj, so a constructor waiting with timeout 0 is released by
            // cleanup as well.
            synchronized (DurableConnector.this.m_connectThreadLockObj)
            {
                this.isActive = false;
                connectThreadLocked = false;
                DurableConnector.this.m_connectThreadLockObj.notifyAll();
            }

            // Needed because run waits on the connector monitor, not on m_connectThreadLockObj.
            synchronized (DurableConnector.this)
            {
                DurableConnector.this.notifyAll();
            }

            try
            {
                // Bounded join, so cleanup returns even if the thread is blocked in a connect
                // call.
                this.join(2000);
            }
            catch (InterruptedException ie)
            {
            
                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                   System.out.println("DurableConnector.ConnectThread.cleanup: InterruptedException thrown while joined...");
                }
            
            }
            
            // An interrupt breaks a sleep or wait; a thread in the run loop then sees isActive
            // false and exits.
            if (this.isAlive())
            {
                this.interrupt();
            }

        }   // end method


        /**
         * CONNECT needs a connection; CONNECTED needs one only when the proxy has no publisher
         * left; DISCONNECTING and any other state, such as CONNECTING, return false, so the thread
         * waits for a notification.
         */
        private boolean isConnectAttemptRequired()
        {
            short currentConnectionState =
                DurableConnector.this.m_stateManager.getState("ConnectorClient");

            boolean connectAttemptRequired = false;
            switch (currentConnectionState)
            {
                case ConnectionStateManager.CONNECT:
                {
                    connectAttemptRequired = true;
                    break;
                }
                // Covers a context that was torn down while the state still says CONNECTED.
                case ConnectionStateManager.CONNECTED:
                {
                    // Connected by state, but the proxy may have lost its publisher
                    if (!DurableConnector.this.m_connectionProxy.isConnected())
                    {
                        connectAttemptRequired = true;
                    }
                    break;
                }
                // A disconnect in progress never triggers a reconnect from here.
                case ConnectionStateManager.DISCONNECTING:
                {
                    connectAttemptRequired = false;
                    break;
                }
            }
            
            return (connectAttemptRequired);

        }   // end method
        
    }   // end class


    /**
     * A flag used to distinguish true bad parameter
     * <code>TopicConnection</code> creation exceptions from
     * those that would otherwise fall into that category.
     * For instance, if <code>bad parameter</code> errors
     * are generated during a re-connect attempt, then the
     * <code>DurableConnector</code> would try to repeatedly
     * establish a connection.
     */ 
    private static final class BadParamConnectionException extends JMSException
    {

        /**
         * The linked exception may be null when the failure carried no cause.
         */
        private BadParamConnectionException(String msg, Exception e)
        {
            super(msg);
            super.setLinkedException(e);

        }   // end method

    }

    /**
     * Logs state transitions of the "ConnectorClient" entry at level 7 when bit 0x80 of the
     * consumer's trace mask is set; it does not change any state.
     */
    public final class ConnectionStateListener implements IStateListener
    {

        /**
         * Called before a requested transition; failures and successes are reported by the two
         * methods below.
         */
        public void stateChanging(short currentState, short intendedState)
        {
            if ((DurableConnector.this.m_consumer.getTraceMask() & 0x80) > 0)
            {
                DurableConnector.this.m_consumer.logMessage(
                    DurableConnector.this.m_consumerType + " connection state changing from state="
                    + currentState + " to state= "+ intendedState,
                    7);
            }
        }


        public void stateChanged(short previousState, short currentState)
        {
            if ((DurableConnector.this.m_consumer.getTraceMask() & 0x80) > 0)
            {
                DurableConnector.this.m_consumer.logMessage(
                    DurableConnector.this.m_consumerType + " connection state successfully changed from state="
                    + previousState + " to state= "+ currentState,
                    7);
            }
        }


        public void stateChangeFailed(short currentState, short intendedState)
        {
            if ((DurableConnector.this.m_consumer.getTraceMask() & 0x80) > 0)
            {
                DurableConnector.this.m_consumer.logMessage(
                    DurableConnector.this.m_consumerType + " connection state failed to change from state="
                    + currentState + " to state= "+ intendedState,
                    7);
            }
        }

    }// end class

   

    /**
     * Third argument to createDurableSubscriber, fixed once for the class when it is loaded.
     */
    public static final long DURABLE_SUBSCRIPTION_TTL;
    private static final long DURABLE_SUBSCRIPTION_TTL_DEFAULT = 7200000;
    private static final String DURABLE_SUBSCRIPTION_TTL_PROPERTY =
        "bradetec.mf.durableSubscriptionTTL";
    static {
        // Unset gives 7200000; a value that Long.parseLong rejects throws NumberFormatException
        // during static initialization, which fails the class load with
        // ExceptionInInitializerError.
        String p = System.getProperty(DURABLE_SUBSCRIPTION_TTL_PROPERTY);
        DURABLE_SUBSCRIPTION_TTL =
            (p == null ? DURABLE_SUBSCRIPTION_TTL_DEFAULT :
                Long.parseLong(p)
            );
    }
    /**
     * Read by the constructor; any value other than "false", compared ignoring case, skips the
     * initial connect and leaves the first connection to the connect thread. Example: "TRUE" or
     * "yes" skip it, "False" does not.
     */
    private static final String SKIP_INITIAL_CONNECT_PROPERTY = "bradetec.mf.skipInitialConnect";

        // Supplies the connection factory and receives log and connection events
    private IDurableConnectorConsumer m_consumer;
        // The type of consumer (e.g. "SOAP Listener", "Container", etc.)
    private String m_consumerType;

    /**
     * Set whenever a connection is opened and on client state 0; publish writes it into reply
     * subjects, and getLocalRoutingNodeName exposes it only while CONNECTED.
     */
    private String m_localRoutingNodeName;
    /**
     * Set on connect and on client state 0; returned by isConnectionEnterpriseEnabled without
     * checking the connection state.
     */
    private boolean m_connectionEnterpriseEnabled;

    /**
     * Created once in the constructor and kept for the connector's lifetime; reconnects replace
     * its contents, not the proxy itself.
     */
    private ConnectionProxy m_connectionProxy;
        // Used for performing connection setup activities
    private ConnectThread m_connectThread;
        // Used to wait for the connect thread's connect attempt
    private Object m_connectThreadLockObj = new Object();
    /**
     * Starts true so the constructor waits; the connect thread's finally and cleanup set it false,
     * and the constructor sets it back afterwards. Every access is inside synchronized
     * (m_connectThreadLockObj).
     */
    private boolean connectThreadLocked = true;
    
    /**
     * Updated after each successful publish.
     */
    private long m_lastPublishTime = System.currentTimeMillis();
    /**
     * Set once by cleanupPending and never cleared; logging, consumer callbacks and publish
     * retries all check it to stop early.
     */
    private boolean m_isCleanupPending = false;
    /**
     * Last unwrapped failure logged by logFailure, used to suppress identical repeats; cleared
     * after each successful connect.
     */
    private Exception m_lastConnectionException;
    /**
     * True once a failure has been logged in full, which enables the shorter retry trace lines for
     * identical repeats.
     */
    private boolean m_connectionRetryLogged = false;
    /**
     * Passed explicitly on each publish and also set as the publisher default in setupContext.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    /**
     * Set when building a context fails for good; publish throws it instead of retrying while no
     * publisher exists.
     */
    private javax.jms.JMSException   m_permanentFailureException;
    /**
     * Created per connector; all reads and changes use the key "ConnectorClient".
     */
    private ConnectionStateManager m_stateManager;
    /**
     * Checks each message before publishing and may throw MgmtMsgTooBigException.
     */
    private MessageSizeValidator m_msgSizeValidator;


    /**
     * Configures and establishes a connection, if possible, for
     * the specified consumer.  Connection (re)establishment
     * is handled by a background thread.
     *
     * @param consumer
     *        A connection configuration consumer for this instance
     * @param consumerType
     *        A string identifying the consumer type
     *        (e.g. "SOAP Listener", "Container", etc.).
     *        This will be used in log statements.
     * @param timeout
     *        How long a <code>ConnectorClient</code> consumer waits for the
     *        background connect attempt (0 waits indefinitely)
     */
    public DurableConnector(IDurableConnectorConsumer consumer, String consumerType, long timeout)
        throws InterruptedException
    {
        // Start of the timeout budget, so time spent on the initial connect counts against the
        // constructor's wait.
        long startTime = System.currentTimeMillis();

        String tr =
          System.getProperty("enableDurableConnectorConnectionTracing");
        // The flag is static, so enabling tracing in any one connector turns it on for every
        // DurableConnector in the JVM.
        if (tr != null && tr.equalsIgnoreCase("true"))
        {
            this.DEBUG_TRACE_CONNECTION_STATE = true;
        }
        
        this.m_consumer = consumer;
        this.m_consumerType = consumerType;

        // Built from the consumer before any connection exists; publish uses it on each attempt.
        this.m_msgSizeValidator = new MessageSizeValidator(this.m_consumer);

        this.m_stateManager = new ConnectionStateManager();

        // Registered before the first state change, so the initial CONNECT to CONNECTING
        // transition is already traced.
        this.m_stateManager.registerStateListener(new ConnectionStateListener(), "ConnectorClient");

        TopicConnection connection = null;
        try
        {
            // The default "false" means the initial connect is attempted unless the property says
            // otherwise.
            String skipInitialConnect = System.getProperty(SKIP_INITIAL_CONNECT_PROPERTY, "false");
            if ("false".equalsIgnoreCase(skipInitialConnect))
            {
                connection = this.initialConnect();
            }
        }
        catch (BadParamConnectionException e)
        {
            // A bad-parameter failure aborts construction with an unchecked MFRuntimeException,
            // before any proxy or connect thread exists; initialConnect has already reset the
            // state and closed the connection.
            MFRuntimeException re = new MFRuntimeException(
                e.getMessage());
            if (e.getLinkedException() != null)
            {
                re.setLinkedException(e.getLinkedException());
            }
            throw re;
        }
        catch (JMSException e)
        {
            // Other connect failures are only logged; connection stays null and the connect thread
            // makes the next attempt.
            if (DEBUG_TRACE_CONNECTION_STATE)
            {
               System.out.println(
                    "DurableConnector: JMSException thrown during attempt to establish initial connection: " +
                     e.getMessage());
            }
            this.logFailure(e);

        }

        // The proxy is created even without a connection, so subscribe can register subscriptions
        // before the first connect succeeds.
        this.m_connectionProxy = new ConnectionProxy(connection);

        if (connection != null)
        {
            try
            {
                // With a successful initial connect, the context is built here on the
                // constructor's thread instead of by the connect thread.
                this.m_connectionProxy.setupContext(connection);
            }
            catch (JMSException je)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                    System.out.println("JMSException thrown during initial attempt to establish connection context, je = " + je.getMessage());
                }
                // A setup failure here is permanent: it is recorded, the connection is torn down,
                // and construction fails with a RuntimeException whose cause is the JMSException;
                // no connect thread is started.
                this.m_permanentFailureException = je;
                this.m_connectionProxy.cleanup();
                RuntimeException rte = new RuntimeException("JMSException encountered while trying" +
                        " to establish initial connection context");
                rte.initCause(je);
                throw rte;
            }
        }
       
        // The thread reads the proxy's connection now to decide whether its first round must
        // connect.
        this.m_connectThread = new ConnectThread(this.m_connectionProxy);
        // Starting the thread while holding the lock means its finally block cannot clear
        // connectThreadLocked and notify before this thread is waiting; wait releases the lock.
        synchronized (m_connectThreadLockObj)
        {
            this.m_connectThread.start();
            long waitTime;
            // A ConnectorClient without an initial connection waits
            // for the connect thread's first attempt
            if (m_consumer.getClass().equals(ConnectorClient.class) && connection==null)
            {
                // Only a consumer whose class is exactly ConnectorClient, not a subclass, waits,
                // and only when no initial connection was made.
                try
                {
                    // wait(0) blocks with no time limit, so a timeout of 0 waits until the connect
                    // thread's finally block or cleanup releases the flag.
                    if (timeout == 0)
                    {

                        while(connectThreadLocked)
                        {
                            m_connectThreadLockObj.wait(timeout);
                        }
                    }
                    else 
                    {
                        // Remaining budget; example: timeout 5000 with 1200 ms already spent since
                        // startTime waits at most 3800 ms. When the budget runs out the
                        // constructor returns without a connection and the connect thread keeps
                        // trying.
                        waitTime = timeout - (System.currentTimeMillis() - startTime);
                        while (waitTime > 0 && connectThreadLocked)
                        {
                            m_connectThreadLockObj.wait(waitTime);
                            waitTime = timeout - (System.currentTimeMillis() - startTime);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // wrap as connect aborted exception
                    this.cleanup();
                    // An interrupted wait shuts the whole connector down before the exception is
                    // thrown, so no connect thread is left running.
                    throw new MFConnectAbortedException("Connect attempt to management broker interrupted.");
                }
                finally {
                    // Restored however the wait ended, by release, timeout or interrupt.
                    connectThreadLocked = true;
                }
            }
        }
    }   // end constructor


    /**
     * Allows for the configuration of the delivery mode for
     * sending management messages.  The default setting
     * is <code>DeliveryMode.PERSISTENT</code>.
     *
     * @param deliveryMode
     *        One of the modes specified in
     *        javax.jms.DeliveryMode
     */
    public void setDeliveryMode(int deliveryMode)
    {
        // Takes effect on the next publish because publish passes m_deliveryMode explicitly; the
        // publisher's own default changes only at the next setupContext.
        this.m_deliveryMode = deliveryMode;

    }   // end method


    /**
     * Marks this <code>DurableConnector</code> as pending cleanup.
     * Note that it is recommended that the user of this method
     * invoke the <code>cleanup()</code> method after invoking this
     * method in order to fully release all of this
     * connector's resources.
     */
    public void cleanupPending()
    {
        // From now on failures are not logged or reported to the consumer, and publish returns
        // quietly instead of retrying.
        this.m_isCleanupPending = true;

    }   // end method


    /**
     * Cleans up all of the underlying threads and connections
     * for this <code>DurableConnector</code> instance.
     */
    public final void cleanup()
    {
        // The pending flag is set first, so callbacks triggered by the teardown below are
        // suppressed.
        this.cleanupPending();

        // Stops the connect thread before the proxy is torn down, so the thread does not start a
        // new context afterwards.
        if (this.m_connectThread != null)
        {
            this.m_connectThread.cleanup();
        }

        // The connect thread also calls proxy cleanup when it exits; a second call finds no
        // connection and only clears fields.
        if (this.m_connectionProxy != null)
        {
            this.m_connectionProxy.cleanup();
        }

    }   // end method


    /**
     * Sends the supplied message if and only if
     * a valid publisher instance is available.
     * <br><br>
     * <b>Triggered exceptions:</b><ul>
     * <li>JMS exceptions are thrown when there is a serious local or remote error or
     * when a JMS request eventually times out (and is retried).</li>
     * <li>MgmtMsgTooBigException when message sent exceeds Sonic broker's limit.</li></ul>
     */
    public void publish(
        String   subject,
        Message  message,
        long     timeout,
        long     ttl,
        Object[] requestArray)
      throws JMSException, MgmtMsgTooBigException

    {
        // Retries in a loop until the message is published, the deadline passes, the request was
        // already answered, a permanent failure is known, or cleanup is pending. A JMSException
        // triggers the proxy's reconnect handling and a back-off of up to 250 ms; a
        // NullPointerException from a missing publisher rethrows the stored permanent failure if
        // there is one, and otherwise backs off the same way.
        Throwable traceEx = null;
        TopicPublisher publisher;
        // The deadline is fixed once; a timeout of 0 or less fails at the first check below
        // without any publish attempt.
        long timeoutAtTime = System.currentTimeMillis() + timeout;
        
        while(true)
        {
            try
            {
                publisher = m_connectionProxy.getTopicPublisher();
                // Checked before each attempt; example: timeout 1000 with every attempt failing
                // gives about four attempts spaced by the 250 ms waits, then a timeout exception.
                if(System.currentTimeMillis() >= timeoutAtTime)
                {
                    // The exception type tells the caller whether the time ran out while
                    // disconnected (no publisher) or while connected.
                    if(publisher==null)
                    {
                        throw(new InvokeTimeoutCommsException(
                        subject));
                    }
                    else
                    {
                        throw(new InvokeTimeoutException(subject));
                    }
                }
                // Fix up JMS_SonicMQ_mf_reply_subject with the current routing node name
                String replyTo = message.getStringProperty("JMS_SonicMQ_mf_reply_subject");
                // The routing node part is replaced on every attempt. Example: "oldNode::reply.t"
                // gives index 7 + 2 = 9 and becomes the current node name + "::reply.t"; a value
                // without "::" gives index -1 + 1 = 0 and is prefixed whole.
                if (replyTo != null)
                {
                    // A repeated rewrite on a retry strips the prefix added by the previous
                    // attempt, so the result does not grow.
                    int index = replyTo.indexOf("::");
                    index += (index == -1) ? 1 : 2;
                    message.setStringProperty("JMS_SonicMQ_mf_reply_subject",
                        this.m_localRoutingNodeName +
                        "::" + replyTo.substring(index));
                }

                // Runs on every attempt, before the abort check, so an oversized message fails
                // even if its request was already answered.
                this.m_msgSizeValidator.validate(message, subject);
                
                // If invocation was aborted jump out and
                // decline to publish
                synchronized (requestArray)
                {
                    // A filled reply slot means the request was already answered, so the message
                    // is not published; the check is made under the array's monitor.
                    if (requestArray[ConnectorClient.REQUEST_REPLY_MESSAGE_INDEX] != null)
                    {
                        return;
                    }
                }

                // Serializes publishing on the shared publisher. A null publisher (not connected
                // yet) makes synchronized throw NullPointerException, which the second catch below
                // handles.
                synchronized(publisher)
                {
                    Topic topic =
                    FactoryClassesCache.getTopicObjectFactory().createInstance(subject, true);
                    // The priority is the publisher's default; delivery mode and time to live come
                    // from this connector and the caller.
                    publisher.publish(topic, message,
                    this.m_deliveryMode, publisher.getPriority(), ttl);
                }
                
                // Reached only after a publish call that did not throw; the method then returns.
                this.m_lastPublishTime = System.currentTimeMillis();
                return;
            }
            catch(JMSException e)
            {
                // if you get a security exception during container authentication
                // do not keep on trying (container wont be able to authenticate at
                // all) throw right away
                if (e.getLinkedException() instanceof IUnauthorizedClient)
                {
                    // An unauthorized client is not retried; the JMSException goes straight to the
                    // caller.
                    throw e;
                }

                // With cleanup pending the message is dropped and no error is raised.
                if(this.m_isCleanupPending)
                {
                    return;
                }
                else
                {
                    // Publish failures drive the same path as connection exceptions: the state is
                    // reset, the connect thread is woken, and the consumer is told of the
                    // disconnect or failure.
                    if(m_connectionProxy != null)
                    {
                        m_connectionProxy.onException(e);
                    }

                    synchronized(this)
                    {
                        // Waits on the connector monitor for up to 250 ms; the connect thread's
                        // notifyAll after a setup round ends the wait early.
                        try
                        {
                            // There's no real hurry, loop quickly
                            wait(250);
                        }
                        catch(InterruptedException ie)
                        {
                            // If someone interrupts us, they better
                            // have a good reason
                        }
                    }

                    // Cleanup may have started during the back-off, in which case the message is
                    // dropped.
                    if(this.m_isCleanupPending)
                    {
                        return;
                    }
                }   // end if we're not pending cleanup
            }
            catch(NullPointerException npe)
            {
                // A stored permanent failure ends the retries with that exception, so callers are
                // not kept waiting until their timeout.
                if(this.m_permanentFailureException != null)
                {
                    throw this.m_permanentFailureException;
                }
                else
                {
                    if(this.m_isCleanupPending)
                    {
                        return;
                    }
                    else
                    {
                        // Without a permanent failure, a missing publisher is treated as a
                        // reconnect in progress: the loop backs off and tries again.
                        synchronized(this)
                        {
                            try
                            {
                                // There's no real hurry, loop quickly
                                wait(250);
                            }
                            catch(InterruptedException ie)
                            {
                                // If someone interrupts us, they better
                                // have a good reason
                            }
                        }

                        if(this.m_isCleanupPending)
                        {
                            return;
                        }
                    }   // end if we're not pending cleanup
                }   // end else we don't have the proper permanent failure exception
            }
        }// end while
    }   // end method


    /**
     * Creates a new subscription to the specified
     * management topic subscription params as specified.
     *
     */
    public IConsumer subscribe(
        String subject,
        String subscriptionName,
        MessageListener msgListener,
        IGlobalComponentListener globalComponentListener
        ) throws JMSException
    {
        // May throw MFRuntimeException if the topic name cannot be turned into a Topic.
        Subscription subscription =
            new Subscription(subject, subscriptionName, msgListener, globalComponentListener);

        // The subscription object is returned even when the proxy ignores it because it was
        // cleaned up; its close then does nothing.
        if (this.m_connectionProxy != null)
        {
            this.m_connectionProxy.subscribe(subscription);
        }

        return (subscription);

    }   // end method


    /**
     * Package access to the background thread.
     */
    Thread getConnectThread()
    {
        return this.m_connectThread;

    }   // end method


    /**
     * Returns the routing node name only while the state is CONNECTED and null in every other
     * state, so callers do not use a name from a lost connection.
     */
    String getLocalRoutingNodeName()
    {
        String localRoutingNodeName = null;
        
        short currentConnectionState =
            this.m_stateManager.getState("ConnectorClient");

        switch (currentConnectionState)
        {
            case ConnectionStateManager.CONNECTED:
                localRoutingNodeName = this.m_localRoutingNodeName;
                break;

            default:
                localRoutingNodeName = null;
                break;
        }
        return (localRoutingNodeName);
        
    }   // end method


    /**
     * Reflects the last value recorded from a connection; it is not cleared when the connection
     * drops.
     */
    public boolean isConnectionEnterpriseEnabled()
    {
        return this.m_connectionEnterpriseEnabled;
    }


    /**
     * Uses only the state manager; the proxy's isConnected, which checks for a publisher, can
     * disagree during a reconnect.
     */
    public boolean isConnected()
    {
        short currentState = this.m_stateManager.getState("ConnectorClient");
        if (currentState == ConnectionStateManager.CONNECTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Logs a connect failure only when it differs from the previous one by class name or message,
     * to keep repeated retries from flooding the log. Example: two INetworkFailure in a row with
     * the same message log a failure line and "retrying" once, then only a level-7 retry line when
     * bit 0x40 is set. It returns whether a full log was written. With cleanup pending it returns
     * false without updating the stored fields.
     */
    private synchronized boolean logFailure(Exception currentExceptionParam)
    {
        Exception currentException = currentExceptionParam;

        // The linked exception is unwrapped first, so comparisons and messages use the client
        // library's cause rather than the JMSException wrapper.
        if (currentException instanceof JMSException &&
            ((JMSException)currentException).getLinkedException() != null)
        {
            currentException = ((JMSException)currentException).getLinkedException();
        }
        Exception lastException = this.m_lastConnectionException;
        boolean retryLogged = this.m_connectionRetryLogged;
        boolean log = false;
        // A null message on the current exception counts as the same message when the class names
        // match, so it is not logged again.
        if (lastException == null)
        {
            log = true;
        }
        else if (currentException.getClass().getName().equals(
            lastException.getClass().getName()) == false)
        {
            log = true;
        }
        else if (currentException.getMessage() != null)
        {
            if (currentException.getMessage().equals(lastException.getMessage()) == false)
            {
                log = true;
            }
        }

        // Checked after the comparison but before any field is updated, so failures during cleanup
        // leave the deduplication state as it was.
        if (this.m_isCleanupPending)
        {
            return false;
        }

        if (log)
        {
            // Bit 0x40 of the trace mask switches the failure line to a full stack trace.
            if ((this.m_consumer.getTraceMask() & 0x40) > 0)
            {
                this.m_consumer.logMessage(
                    this.m_consumerType+" connect failure, trace follows...",
                    currentException,
                    7);
            }
            else
            {
                StringBuffer sb = new StringBuffer(this.m_consumerType+" connect failure: ");
                // Unknown-host and network failures log just their message; other types log
                // toString, which includes the class name.
                if (currentException instanceof IUnknownBrokerHost)
                {
                    sb.append(currentException.getMessage());
                }
                else if (currentException instanceof INetworkFailure)
                {
                    sb.append(currentException.getMessage());
                }
                else
                {
                    sb.append(currentException.toString());
                }
                this.m_consumer.logMessage(sb.toString(), 2);
            }
            // After a full log, identical later failures produce only the shorter retry line.
            retryLogged = true;
            this.m_consumer.logMessage("..."+this.m_consumerType.toLowerCase()+" connect failed, retrying...", 3);
        }
        else if (retryLogged)
        {
            if ((this.m_consumer.getTraceMask() & 0x40) > 0)
            {
                this.m_consumer.logMessage("..."+this.m_consumerType.toLowerCase()+" connect retry failed, retrying...", 7);
            }
        }
        // Stored even when nothing was logged, so the next failure is compared with this one.
        this.m_lastConnectionException = currentException;
        this.m_connectionRetryLogged = retryLogged;

        return (log);

    }   // end method


    /**
     * Swallows every error so Subscription.close cannot throw; a missing proxy makes it do
     * nothing.
     */
    private void unsubscribe(Subscription subscription)
    {
        ConnectionProxy connectionProxy = this.m_connectionProxy;
        if (connectionProxy != null)
        {
            try
            {
                connectionProxy.unsubscribe(subscription);
            }
            catch (Throwable e)
            {
            }
        }

    }   // end method


    /**
     * Returns null while no connection is held, for example during a reconnect or after cleanup.
     */
    public Connection getConnection()
    {
        return ((Connection)this.m_connectionProxy.getTopicConnection());

    }   // end method


    /**
     * Specific to the initial connection sequence.  The logic varies from
     * the default repeated connection logic by effectively propagating all
     * <code>JMSExceptions</code>.  In particular, <code>BadParamConnectionExceptions</code>
     * are converted to a runtime exception to interrupt the re-connection
     * policy.
     *
     * @throws BadParamConnectionException
     * @throws JMSException
     */
    private TopicConnection initialConnect() throws JMSException, BadParamConnectionException
    {
        // First connect attempt, made on the constructor's thread. It requires the state CONNECT,
        // moves to CONNECTING, and opens a connection with the consumer's factory; on success it
        // moves to CONNECTED and records the routing node name and enterprise flag. Failures are
        // classified like handleConnectException: bad parameters and unknown causes raise
        // BadParamConnectionException, authentication errors raise MFSecurityException, and
        // anything else resets the state and is rethrown for the constructor to log.
        short currentState =
            this.m_stateManager.getState("ConnectorClient");

        // Any state other than CONNECT throws a RuntimeException out of the constructor; a new
        // state manager is expected to start in CONNECT.
        switch (currentState)
        {
            case ConnectionStateManager.CONNECT:
            {
                try
                {
                    // A refused change is swallowed; the check after connecting then decides
                    // whether the connection is accepted.
                    this.m_stateManager.requestStateChange(
                        currentState, ConnectionStateManager.CONNECTING,
                        "ConnectorClient");
                    
                }
                catch (RecoverableStateChangeException sce)
                {
                    // there is a say how you should handle exceptions that you don't
                    // really care about:
                }
                catch (NonRecoverableStateChangeException sce)
                {
                    // there is a say how you should handle exceptions that you don't
                    // really care about:
                }

                if (DEBUG_TRACE_CONNECTION_STATE)
                {
                   System.out.println(
                    "DurableConnector.initialConnect: just before invoking createTopicConnection, currentState = " +
                    this.m_stateManager.getState("ConnectorClient"));
                }

                TopicConnection connection = null;
                try
                {
                    // The connection factory comes from the consumer, so credentials and broker
                    // address are the consumer's business.
                    connection =
                        (TopicConnection)DurableConnector.this.m_consumer.getConnectionFactory().
                        createTopicConnection();

                    currentState =
                        this.m_stateManager.getState("ConnectorClient");

                    if (DEBUG_TRACE_CONNECTION_STATE)
                    {
                       System.out.println(
                        "DurableConnector.initialConnect: after createTopicConnection, currentState = " +
                        currentState);
                    }
                    // A state other than CONNECTING after connecting throws a RuntimeException
                    // that is not a JMSException, so it leaves the constructor without the
                    // classification below.
                    if (currentState == ConnectionStateManager.CONNECTING)
                    {
                        try
                        {
                            this.m_stateManager.requestStateChange(
                                currentState, ConnectionStateManager.CONNECTED,
                                "ConnectorClient");

                            if (DEBUG_TRACE_CONNECTION_STATE)
                            {
                                System.out.println("DurableConnector.initialConnect: after requesting state change, current conn State = " + this.m_stateManager.getState("ConnectorClient"));
                               
                            }
                        }
                        catch (RecoverableStateChangeException sce)
                        {
                            // there is a say how you should handle exceptions that you don't
                            // really care about:
                            
                            if (DEBUG_TRACE_CONNECTION_STATE)
                            {
                               System.out.println("DurableConnector.initialConnect: there's no way that we should be here...");
                               
                            }
                        }
                        catch (NonRecoverableStateChangeException sce)
                        {
                            // there is a say how you should handle exceptions that you don't
                            // really care about:
                            
                            if (DEBUG_TRACE_CONNECTION_STATE)
                            {
                               System.out.println("DurableConnector.initialConnect: there's no way that we should be here...");
                               
                            }
                        }

                        // Recorded here because the state listener is not attached until
                        // setupContext runs.
                        this.m_localRoutingNodeName = ((Connection)connection).getRoutingNodeName();
                        this.m_connectionEnterpriseEnabled = ((Connection)connection).isEnterpriseEnabled();
                        this.m_consumer.logMessage(
                            this.m_consumerType + " connection (re)established" +
                            " (" +
                            ((IConnection)connection).
                                getZConnection().getSocket().toString() +
                            ')',
                            3);
                        // In case they overlap, reset here
                        this.m_lastConnectionException = null;
                        this.m_connectionRetryLogged = false;

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                           System.out.println("DurableConnector.initialConnect: before exiting method, currentState = " + this.m_stateManager.getState("ConnectorClient"));
                        }

                    }
                    else
                    {
                        // Reached when another thread changed the state during the connect call.
                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                           System.out.println("DurableConnector.initialConnect: a RuntimeException before connect attempt...");
                        }

                        
                        throw new RuntimeException("Unexpected connection state after successful connect attempt; connection state == " +
                            currentState);
                    }

                }
                catch (JMSException je)
                {
                    if (DEBUG_TRACE_CONNECTION_STATE)
                    {
                       System.out.println("DurableConnector.initialConnect: during createTopicConnection attempt, JMSException thrown, je = " + je.getMessage());
                       
                    }

                    // Classification is based on the linked exception; a missing link counts as a
                    // bad parameter.
                    Exception e = je.getLinkedException();
                    String classname = "";
                    if (e != null)
                    {
                        classname = e.getClass().getName();
                    }

                    // Identical to the test in handleConnectException: an unlinked failure, a
                    // parameter or identity error, or any exception outside the progress.message
                    // packages is treated as permanent.
                    if (e == null || (e instanceof IInvalidSubjectSyntax) ||
                        (e instanceof IParameterIsNull) || (e instanceof IInvalidUserId) ||
                        (e instanceof IInvalidApplicationId) || (e instanceof IUserAlreadyConnected) ||
                        (classname.startsWith("progress.message") == false))
                    {

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                            System.out.println("DurableConnector.initialConnect: reset to initial state, e = " + e);                     
                        }
                        // Moves the state back to CONNECT and closes the connection if one was
                        // already created; the returned value is the state before the reset.
                        currentState = resetConnectionState(connection);
                     
                        // A duplicate identity gets a fixed message, with the library exception
                        // linked as the cause.
                        if (e instanceof IUserAlreadyConnected)
                        {
                            throw new BadParamConnectionException("User already connected", e);
                        }
                        else
                        {
                            String errorText;
                            if (e == null)
                            {
                                errorText = "Unknown connection setup failure; connection state=" + currentState;
                            }
                            else 
                            {
                                // Example: message "bad id" with state 2 gives "bad id; connection
                                // state=2"; a null or empty message gives just "connection
                                // state=2".
                                errorText = ((e.getMessage()== null || e.getMessage().length() == 0)
                                             ? "" : e.getMessage() + "; ")
                                             + "connection state=" + currentState;
                            }

                            throw new BadParamConnectionException(errorText, e);
                        }
                        
                    }
                    else if ((e instanceof ISecurityPolicyViolation) ||
                        (e instanceof ISecurityGeneralException) ||
                        (e instanceof IPasswordExpired) ||
                        (e instanceof IUnauthorizedClient) ||
                        (e instanceof IAnonymousConnectionDisallowed))
                    {

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                           System.out.println("DurableConnector.initialConnect: doubt that we are here..., e = " + e);
                           
                        }

                        // The security exception reports the state as it was before the reset.
                        currentState = resetConnectionState(connection);
                        
                        MFSecurityException securityException =
                            new MFSecurityException(
                            "Failed to connect to the management broker due to authentication failure; connection state=" +
                            currentState);

                        // Link in current JMS error to MF error
                        securityException.setLinkedException(e);

                        throw securityException;
                    }
                    else // not a bad param exception
                    {
                        // Transient failures reset the state to CONNECT and are rethrown; the
                        // constructor then logs them and leaves the retry to the connect thread.
                        currentState =
                            this.m_stateManager.getState("ConnectorClient");
                        this.resetConnectionStateOnException(currentState);

                        if (DEBUG_TRACE_CONNECTION_STATE)
                        {
                           System.out.println("DurableConnector.initialConnect: simply rethrowing the exception...");
                           
                        }

                        throw je;
                    }
                }

                // Reached only after the state moved to CONNECTED (or the change was refused while
                // it was CONNECTING); the constructor then builds the context on this connection.
                return (connection);
            }

            default:
            {
              
                // Lets construction fail when the state manager was not in CONNECT at startup.
                throw new RuntimeException("Unexpected connection state before connect attempt; connection state == " +
                    currentState);
            }
        }
    }   // end method


    /**
     * Resets the state to CONNECT and closes the given connection, ignoring close errors. It
     * returns the state read before the reset; for example, a call made while CONNECTING returns
     * CONNECTING even though the state is now CONNECT.
     */
    private short resetConnectionState(TopicConnection connection)
    {
        short currentState =
            this.m_stateManager.getState("ConnectorClient");
        this.resetConnectionStateOnException(currentState);

        try
        {
                    // Forcefully close off currently
                    // unusable connection
            if (connection != null) { connection.close(); }
        }
        catch (Throwable e)
        {
            // Don't worry what exceptions occurred during close
        }

        // The pre-reset value goes into the error messages built by initialConnect.
        return (currentState);
        
    }   // end method


    /**
     * Specific to the subsequent connection sequences.  The logic varies from
     * the regular connection logic by assuming that any <code>JMSException</code>
     * will not be <i>terminating</i>.
     *
     * @throws BadParamConnectionException
     * @throws JMSException
     */
    private TopicConnection subsequentConnect() throws JMSException, BadParamConnectionException
    {

        // Does no state handling of its own; createConnection wraps it with the CONNECTING and
        // CONNECTED transitions and the failure classification.
        TopicConnection connection =
            (TopicConnection)DurableConnector.this.m_consumer.getConnectionFactory()
                .createTopicConnection();

        // Updated before the state reaches CONNECTED, so getLocalRoutingNodeName returns the new
        // name as soon as the connection is reported as connected.
        this.m_localRoutingNodeName = ((Connection)connection).getRoutingNodeName();
        this.m_connectionEnterpriseEnabled = ((Connection)connection).isEnterpriseEnabled();

        return (connection);

    }   // end method


    /**
     * CONNECTING, CONNECTED and CONNECT are all asked to move to CONNECT; a CONNECT to CONNECT
     * request either succeeds or is refused silently.
     */
    private void resetConnectionStateOnException(short currentState)
    {
        if (currentState == ConnectionStateManager.CONNECTING)
        {
            this.changeStateConnect(currentState);
        }
        else if (currentState == ConnectionStateManager.CONNECTED)
        {
            this.changeStateConnect(currentState);
        }
        else if (currentState == ConnectionStateManager.CONNECT)
        {
            this.changeStateConnect(currentState);
        }
        else
        {
            // Any other state, such as DISCONNECTING, throws a RuntimeException; on the connect
            // thread that ends the thread.
            throw new RuntimeException("Unexpected connection state after unsuccessful connect attempt; connection state=" + currentState);
        }

    }   // end method


    /**
     * Both kinds of refusal from the state manager are swallowed, so a refused reset leaves the
     * state as it was and callers are not told.
     */
    private void changeStateConnect(short currentState)
    {
                // Reset connection state to not attempting an initial connect
        try
        {
            this.m_stateManager.requestStateChange(
                currentState, ConnectionStateManager.CONNECT,
                "ConnectorClient");
                
        }
        catch (RecoverableStateChangeException sce)
        {
            // there is a say how you should handle exceptions that you don't
            // really care about:
        }
        catch (NonRecoverableStateChangeException sce)
        {
            // there is a say how you should handle exceptions that you don't
            // really care about:
        }

    }   // end method


}
