package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponentContext;

/**
 * Sends the AGENT's ContainerState notification at the notification interval (set from the
 * container's STATUS_POLL_INTERVAL), so the agent manager sees the container's state.
 */
final class ContainerStateNotifier implements Runnable
{
    private static final long DEFAULT_NOTIFICATION_INTERVAL = 48000L;

    private Agent m_agent;
    private IComponentContext m_context;
    private long m_notificationInterval = DEFAULT_NOTIFICATION_INTERVAL;
    private Thread m_thread;
    private boolean m_closed = false;

    ContainerStateNotifier(Agent agent, IComponentContext context)
    {
        m_agent = agent;
        m_context = context;
    }

    synchronized void start()
    {
        // A thread that is still running, or a notifier that was cleaned up, makes this a no-op.
        // So there is at most one notifier thread, and a closed notifier never starts again.
        if (m_thread != null || m_closed)
        {
            return;
        }
        m_thread = new Thread(this, "AGENT - Container State Notifier");
        // As a daemon, this thread does not keep the JVM alive.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    synchronized void cleanup()
    {
        m_closed = true;
        // Wakes the notifier thread out of its wait so it exits without waiting out the interval.
        notifyAll();
    }

    synchronized long getNotificationInterval()
    {
        return m_notificationInterval;
    }

    synchronized void setNotificationInterval(long interval)
    {
        m_notificationInterval = interval;
        // Ends the current wait, so the next notification is sent at once and later ones follow
        // the new interval.
        notifyAll();
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // The first notification is sent right away, before any wait. A failed send is
                // only logged, and the loop keeps going.
                m_agent.sendContainerStateNotification();
            }
            catch (Throwable e)
            {
                m_context.logMessage("Failed to send the container state notification, trace follows...", e, 2);
            }
            synchronized (this)
            {
                if (!m_closed)
                {
                    try
                    {
                        // Waiting releases the monitor so start, cleanup and the setter can run.
                        // An interval of 0 waits until notified.
                        wait(m_notificationInterval);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is treated like cleanup and ends the thread.
                        m_closed = true;
                    }
                }
                if (m_closed)
                {
                    m_thread = null;
                    return;
                }
            }
        }
    }
}
