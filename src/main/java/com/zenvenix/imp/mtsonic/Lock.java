/*
 * Provides a per-database reader/writer lock keyed by session objects, active only when
 * transaction-level locking is enabled. Lock forwards to an inner registry that lets many readers
 * or one writer hold the lock and queues other requests in arrival order. A blocked caller waits
 * on the registry monitor until the release of the last holder moves it from the queue into the
 * holder set. Release of the last holder admits either a run of readers from the queue head or a
 * single writer.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.FatalInternalException;

import java.util.Hashtable;
import java.util.Vector;

public class Lock
{
    private LockRegistry m_registry = null;
    private String m_dbName;
    boolean m_transactionLevelLocking;


    Lock(String name, boolean transactionLevelLocking)
    {
        m_dbName = name;
        m_registry = new LockRegistry();
        m_transactionLevelLocking = transactionLevelLocking;
    }

    /**
     * With transaction-level locking off this does nothing; otherwise a refused non-blocking
     * request becomes DatabaseLockedException.
     */
    void lock(Object session, boolean forWrite, boolean nonBlocking)
    {
        if (!m_transactionLevelLocking)
            return;

        if (!m_registry.addOM(session, forWrite, nonBlocking))
            throw new DatabaseLockedException(m_dbName);
    }

    boolean hasLock(Object session)
    {
        return m_registry.hasLock(session);
    }

    void unlock(Object session)
    {
        if (!m_transactionLevelLocking)
            return;

        m_registry.removeOM(session);
    }

    class LockRegistry
    {
        /**
         * True while the current holder set contains a writer.
         */
        private boolean forWrite = false;
        private Hashtable lockers = new Hashtable(1); /* [Object -> Boolean] */
        private Vector waiters = new Vector(1);

        private class Waiter
        {
            boolean forWrite;
            Object m_session;

            @Override
            public String toString()
            {
                return m_session.toString() + "(" + (forWrite?"write":"read") + ")";
            }
        };

        synchronized boolean addOM(Object session, boolean forWrite, boolean nonBlocking)
        {
            // A session that already holds the lock does not queue; it may take write mode only
            // as the sole holder, and never drops from write to read.
            if (session != null && lockers.get(session) != null)
            {
                // Example: sessions A and B both read; A asking for write is refused, while A
                // alone would be upgraded to write.
                if (forWrite && !this.forWrite && lockers.size() > 1)
                    return false;
                this.forWrite = this.forWrite || forWrite;
                return true;
            }
            // A new request waits whenever anyone is queued, even a reader joining readers, so
            // queued writers are not overtaken; otherwise it waits only on a read/write conflict.
            if (!waiters.isEmpty() ||
                    !lockers.isEmpty() && (this.forWrite || forWrite))
            {
                if (nonBlocking)
                    return false;
                waitForLock(session, forWrite);
            }
            this.forWrite = forWrite;
            if (session == null)
                throw new FatalInternalException("session is null when locking");

            if (lockers.get(session) == null)
                lockers.put(session, new Boolean(true));

            return true;
        }

        private void waitForLock(Object session, boolean forWrite)
        {
            Waiter w = new Waiter();
            w.forWrite = forWrite;
            w.m_session = session;

            waiters.addElement(w);

            // The wait ends only when removeOM has put this session into lockers; interrupts are
            // swallowed and the loop keeps waiting.
            while (lockers.get(session) == null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException IE) { /* ignore */ }
            }
        }

        synchronized void removeOM(Object session)
        {
            lockers.remove(session);

            // Queued requests are admitted only when the last holder leaves.
            if (!lockers.isEmpty())
                return;

            forWrite = false;
            boolean unblockedAWaiter = false;
            try
            {
                while (true)
                {
                    if (waiters.size() <= 0 || forWrite)
                        return;
                    Waiter w = (Waiter)waiters.elementAt(0);
                    boolean waiterForWrite = w.forWrite;

                    // Example: queue [R1, R2, W1] admits R1 and R2 and stops at W1; queue [W1, R1]
                    // admits W1 alone.
                    if (waiterForWrite && unblockedAWaiter)
                        return; // Cannot have more than one writer

                    waiters.removeElementAt(0);
                    lockers.put(w.m_session, new Boolean(true));
                    unblockedAWaiter = true;

                    if (waiterForWrite)
                    {
                        forWrite = true;
                        return;
                    }

                    // If now no waiters, we are done
                }
            }
            finally
            {
                // Wakes every waiter; each rechecks whether it was admitted and the rest resume
                // waiting.
                notifyAll();
            }
        }

        boolean hasLock(Object session)
        {

            return lockers.get(session) != null;

        }
    }
}
