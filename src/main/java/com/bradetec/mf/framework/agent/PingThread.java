package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.util.StateManager;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Fault detection of a container of a fault-tolerant pair: publishes a ping carrying this
 * container's state and role on its own topic every ping interval, listens to its peer's pings,
 * and moves this container between waiting (1), active (2) and standby (3):
 * <ul>
 * <li>peer alive and active: this container goes (or stays) standby; a backup that finds both
 * active after a partition steps down;</li>
 * <li>peer alive and waiting: the primary goes active, the backup standby; peer standby while
 * this one waits or both standby: this one (the primary when both are standby) goes active;</li>
 * <li>no ping from the peer within the ping timeout: a waiting primary (or a backup allowed to
 * start active) goes active; a standby container fails over when the container allows it.</li>
 * </ul>
 * While the active state is suspended (AGENT suspendActiveRole) an active container steps down to
 * standby and stays there.
 */
final class PingThread extends Thread
{
    static final String STATE_PROPERTY = "FT_STATE";
    static final String ROLE_PROPERTY = "FT_ROLE";

    private Connection m_connection;
    private String m_pingTopic;
    private String m_peerPingTopic;
    private volatile int m_pingInterval;
    private volatile int m_pingTimeout;
    private String m_role;
    private boolean m_backupStartActive;
    private StateManager m_stateManager;
    private ContainerImpl m_container;

    private volatile boolean m_suspended = false;
    /**
     * This is 0 until the first peer ping arrives, and peerAlive treats 0 as no peer seen. The JMS
     * listener thread writes it, so it and m_peerState are read and written only under this
     * object's lock.
     */
    private long m_lastPeerPing = 0;
    private short m_peerState = 0;

    PingThread(Connection connection, String pingTopic, String peerPingTopic, int pingInterval, int pingTimeout,
               String role, boolean backupStartActive, StateManager stateManager, ContainerImpl container)
    {
        super("Container FT - Ping");
        setDaemon(true);
        m_connection = connection;
        m_pingTopic = pingTopic;
        m_peerPingTopic = peerPingTopic;
        m_pingInterval = pingInterval;
        m_pingTimeout = pingTimeout;
        m_role = role;
        m_backupStartActive = backupStartActive;
        m_stateManager = stateManager;
        m_container = container;
    }

    Connection getConnection()
    {
        return m_connection;
    }

    void setPingInterval(int seconds)
    {
        m_pingInterval = seconds;
    }

    void setPingTimeout(int seconds)
    {
        m_pingTimeout = seconds;
    }

    void suspendActiveState()
    {
        m_suspended = true;
    }

    void resumeAfterSuspend()
    {
        m_suspended = false;
    }

    public void run()
    {
        Session session = null;
        try
        {
            session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createTopic(m_pingTopic));
            MessageConsumer consumer = session.createConsumer(session.createTopic(m_peerPingTopic));
            consumer.setMessageListener(new MessageListener()
            {
                public void onMessage(Message message)
                {
                    try
                    {
                        short state = message.getShortProperty(STATE_PROPERTY);
                        synchronized (PingThread.this)
                        {
                            m_peerState = state;
                            m_lastPeerPing = System.currentTimeMillis();
                        }
                    }
                    catch (JMSException e)
                    {
                        // not a ping
                    }
                }
            });
            // Messages reach the listener only once the connection starts, and that happens after
            // the listener is set.
            m_connection.start();
            // This marks when pinging began. Until one ping timeout has passed, evaluate runs only
            // once the peer has been heard, so a peer slow to start is not taken for absent.
            long start = System.currentTimeMillis();

            while (!isInterrupted() && !m_container.isClosing())
            {
                Message ping = session.createMessage();
                ping.setShortProperty(STATE_PROPERTY, m_stateManager.getState(null));
                ping.setStringProperty(ROLE_PROPERTY, m_role);
                // Pings are non-persistent and expire after one ping timeout. For example, a 30
                // second timeout gives a 30000 ms time to live, so a stale ping is not delivered
                // late.
                producer.send(ping, javax.jms.DeliveryMode.NON_PERSISTENT, 4, 1000L * m_pingTimeout);

                // give the peer a full timeout to answer before judging it absent
                if (System.currentTimeMillis() - start >= 1000L * m_pingTimeout || peerAlive())
                {
                    evaluate();
                }
                // Interval and timeout are volatile and reread on each pass, so setPingInterval
                // and setPingTimeout apply from the next ping.
                Thread.sleep(1000L * m_pingInterval);
            }
        }
        catch (InterruptedException e)
        {
            // ping thread replaced or container closing
        }
        catch (Exception e)
        {
            // An exception raised while interrupted or closing is part of shutdown and is not
            // logged.
            if (!isInterrupted() && !m_container.isClosing())
            {
                m_container.logMessage(null, "FT container fault detection failed, trace follows...", e, 1);
            }
        }
        finally
        {
            if (session != null)
            {
                try
                {
                    session.close();
                }
                catch (JMSException e)
                {
                }
            }
        }
    }

    private synchronized boolean peerAlive()
    {
        // Alive means a ping arrived within the last timeout. With a 30 second timeout, a last
        // ping 31 seconds ago counts as absent.
        return m_lastPeerPing > 0 && System.currentTimeMillis() - m_lastPeerPing <= 1000L * m_pingTimeout;
    }

    private void evaluate() throws Exception
    {
        boolean peerAlive;
        short peerState;
        synchronized (this)
        {
            peerAlive = peerAlive();
            peerState = m_peerState;
        }
        short state = m_stateManager.getState(null);
        // The role match is exact, and any role other than "PRIMARY" acts as the backup.
        boolean primary = "PRIMARY".equals(m_role);

        if (m_suspended)
        {
            // While suspended, only the step from active to standby happens, and no transition to
            // active is made.
            if (state == 2)
            {
                m_stateManager.requestStateChange(state, (short)3, null);
            }
            return;
        }

        if (peerAlive)
        {
            if (state == 1)
            {
                if (peerState == 2 || (peerState == 1 && !primary))
                {
                    m_stateManager.requestStateChange(state, (short)3, null);
                }
                else
                {
                    m_stateManager.requestStateChange(state, (short)2, null);
                }
            }
            else if (state == 3 && peerState == 3 && primary)
            {
                // When both are standby, only the primary goes active, so this case never makes
                // both active.
                m_stateManager.requestStateChange(state, (short)2, null);
            }
            else if (state == 2 && peerState == 2 && !primary)
            {
                m_stateManager.requestStateChange(state, (short)3, null);
            }
        }
        else
        {
            if (state == 1 && (primary || m_backupStartActive))
            {
                m_stateManager.requestStateChange(state, (short)2, null);
            }
            else if (state == 3 && Boolean.TRUE.equals(m_container.getAllowFailover()))
            {
                // A null allow-failover value counts as not allowed.
                m_stateManager.requestStateChange(state, (short)2, null);
            }
        }
    }
}
