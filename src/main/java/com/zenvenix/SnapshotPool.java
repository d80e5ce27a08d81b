package com.zenvenix;

import java.util.Vector;

/**
 * Hands out Snapshots for one database, reusing the newest one while it is young enough, so
 * readers share a transaction instead of each starting one.
 */
public class SnapshotPool
{
    private String         m_dbName;
    private String         m_poolName;
    /**
     * Age limit in milliseconds, measured from the moment the snapshot's transaction began.
     */
    private long           m_defaultAgeLimit = 1000;
    private Vector         m_pool;
    private Snapshot       m_newestSnapshot;

    public SnapshotPool(String dbName)
    {
        m_pool = new Vector();
        m_newestSnapshot = null;

        m_dbName = dbName;
        m_poolName = dbName;
    }

    public SnapshotPool(String dbName, String poolName, long defaultAgeLimit)
    {
        m_pool = new Vector();
        m_newestSnapshot = null;

        m_dbName = dbName;
        m_poolName = poolName;
        m_defaultAgeLimit = defaultAgeLimit;
    }

    /**
     * Same as the one-argument constructor; maxPoolSize is not stored.
     */
    public SnapshotPool(String dbName, int maxPoolSize)
    {
        m_pool = new Vector();
        m_newestSnapshot = null;

        m_dbName = dbName;
        m_poolName = dbName;
    }

    public String getDbName()
    {
        return m_dbName;
    }

    public String getPoolName()
    {
        return m_poolName;
    }

    public synchronized int getPoolSize()
    {
        return m_pool.size();
    }

    public synchronized long getDefaultAgeLimit()
    {
        return m_defaultAgeLimit;
    }

    public synchronized void setDefaultAgeLimit(long defaultAgeLimit)
    {
        m_defaultAgeLimit = defaultAgeLimit;
    }

    /**
     * Uses the current default age limit at call time.
     */
    public synchronized Snapshot joinSnapshot()
    {
        return joinSnapshot(m_defaultAgeLimit);
    }

    public synchronized Snapshot joinSnapshot(long ageLimit)
    {
        // 1. If newest snapshot is active, and it's young enough, then join it and return.
        if (m_newestSnapshot != null) {
            if (m_newestSnapshot.isActive()) {
                // Milliseconds since the newest snapshot's transaction began. For example, a start
                // 400 ms ago with a limit of 1000 means it is joined.
                long age = System.currentTimeMillis()-m_newestSnapshot.getStartTime();
                // A stale or inactive newest snapshot is never joined here, so its view of the
                // data is never older than the limit.
                if (age < ageLimit) {
                    m_newestSnapshot.join();
                    return m_newestSnapshot;
                }
            }
        }

        // 2. Otherwise join a fresh snapshot and return it.
        return joinNewSnapshot();
    }

    public synchronized Snapshot joinNewSnapshot()
    {
        // 1. If newest snapshot is inactive, then join it and return.
        if (m_newestSnapshot != null) {
            // An idle newest snapshot is reused; its join begins a fresh transaction, so the data
            // is current.
            if (!m_newestSnapshot.isActive()) {
                m_newestSnapshot.join();
                return m_newestSnapshot;
            }
        }

        Snapshot ss;

        // 2. If any pool snapshots are idle, join the first one found
        // and make it the newest snapshot.
        for (int i=0; i<m_pool.size(); i++) {
            ss = (Snapshot) m_pool.get(i);
            if (!ss.isActive()) {
                m_newestSnapshot = ss;
                ss.join();
                return ss;
            }
        }

        // 3. Create a snapshot, pool it and return it.
        String ssName = m_poolName + " Snapshot #" + (m_pool.size()+1);
        ss = new Snapshot(ssName, m_dbName);

        m_pool.add(ss);
        m_newestSnapshot = ss;

        ss.join();
        return ss;
    }

    /**
     * If terminate() throws partway through, the snapshots before it are already terminated but
     * stay in the pool.
     */
    public synchronized void clear()
    {
        // Terminate all snapshots in the pool.
        // If any are in use, terminate() throws.
        for (int i=0; i<m_pool.size(); i++) {
            Snapshot ss = (Snapshot) m_pool.get(i);
            ss.terminate();
        }
        m_pool.clear();
        m_newestSnapshot = null;
    }

}
