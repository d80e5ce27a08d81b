package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.HashMap;

/**
 * The global locks the directory service leases to its clients. A lock is held by one key for the
 * length of its lease: the holder renews it with another lease request; once the lease has run
 * out, any key may take it.
 */
class DistributedLockManager
{
    private IComponent m_ds;
    private IFrameworkComponentContext m_context;

    // lock name -> Lease
    private HashMap m_locks = new HashMap();

    private static class Lease
    {
        String m_key;
        long m_expires;

        Lease(String key, long expires)
        {
            m_key = key;
            m_expires = expires;
        }
    }

    DistributedLockManager(IComponent ds, IFrameworkComponentContext context)
    {
        m_ds = ds;
        m_context = context;
    }

    /**
     * Grants or renews the lock for the key for leaseDuration milliseconds; false when another key
     * holds an unexpired lease on it.
     */
    synchronized boolean leaseLock(String lockName, String key, int leaseDuration)
    {
        long now = System.currentTimeMillis();
        Lease lease = (Lease)m_locks.get(lockName);
        // A lease of another key blocks only while unexpired. An expired one stays in the map
        // until it is overwritten here or released, so the map holds at most one lease per lock
        // name.
        if (lease != null && !lease.m_key.equals(key) && lease.m_expires > now)
        {
            return false;
        }
        // getTraceMask must not return null, since intValue is called on it. The message is
        // written only when the TRACE_ALL_ACCESS bit is set.
        if ((m_ds.getTraceMask().intValue() & IDebuggingMasks.TRACE_ALL_ACCESS) != 0)
        {
            m_context.logMessage("Lock \"" + lockName + "\" leased to \"" + key + "\" for " + leaseDuration + " ms", 6);
        }
        // Expiry counts from now, not from the old expiry, so a renewal with a shorter duration
        // shortens the lease. For example, now 1000 and duration 30000 give 31000; a duration of
        // zero or less leaves the lock free at once.
        m_locks.put(lockName, new Lease(key, now + leaseDuration));
        return true;
    }

    /**
     * Releases the lock the key holds; a lock that nobody holds or whose lease has run out is
     * already free.
     */
    synchronized void releaseLock(String lockName, String key) throws MFException
    {
        Lease lease = (Lease)m_locks.get(lockName);
        if (lease == null)
        {
            return;
        }
        // Any key may release a lease that has run out, even one held by another key.
        if (!lease.m_key.equals(key) && lease.m_expires > System.currentTimeMillis())
        {
            throw new MFException("Lock \"" + lockName + "\" is not held by \"" + key + "\"");
        }
        m_locks.remove(lockName);
    }

    synchronized void cleanup()
    {
        // Drops every lease at once; holders are not told.
        m_locks.clear();
    }
}
