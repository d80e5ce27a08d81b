package com.bradetec.mf.framework.agent.cache.impl;

/**
 * A gate of the configuration cache: set while updates (or the archive cleanup) are in progress,
 * cleared when they end, by whichever thread ends them; the cache's close waits until it is clear.
 * Setting it again while set does nothing.
 */
final class Lock
{
    private boolean m_locked = false;

    synchronized void lock()
    {
        m_locked = true;
    }

    synchronized void unlock()
    {
        m_locked = false;
        notifyAll();
    }

    /**
     * Waits until clear; an interrupt does not end the wait, it is kept on the thread.
     */
    synchronized void waitUntilUnlocked()
    {
        boolean interrupted = false;
        while (m_locked)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }
}
