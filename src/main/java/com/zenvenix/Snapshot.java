/*
 * Wraps one session and a database opened in it, and lets threads share one read-only transaction
 * over that database. A thread-local records which snapshot the calling thread has joined. join()
 * begins the transaction and stamps the start time when the first thread arrives, and leave()
 * commits it when the last thread departs, so every thread joined at once shares the same
 * transaction. terminate() closes the database and ends the session, and only while no thread is
 * joined.
 */
package com.zenvenix;

public class Snapshot
{
    private Database       m_db;
    private Session        m_session;
    private Transaction    m_txn;
    private long           m_startTime;
    private int            m_numJoinedThreads;

    public Snapshot(String ssName, String dbName)
    {
        // The session is joined only long enough to open the database in it, then left, so a new
        // snapshot has no joined thread and no transaction.
        m_session = Session.create(null, null, ssName);
        m_session.join();
        m_db = Database.open(dbName, 3);
        Session.leave();
        m_txn = null;
        m_startTime = 0;
        m_numJoinedThreads = 0;
    }

    /**
     * Per-thread record of the joined snapshot; a thread can hold at most one, and join() throws
     * if it already holds a different one.
     */
    private static ThreadLocal s_currentSnapshot = new ThreadLocal();

    public static Snapshot getCurrent()
    {
        return (Snapshot) s_currentSnapshot.get();
    }

    private static void setCurrent(Snapshot ss)
    {
        s_currentSnapshot.set(ss);
    }

    public static void leaveCurrent()
    {
        Snapshot ss = getCurrent();
        if (ss != null) {
            ss.leave();
        }
    }

    public synchronized boolean isActive()
    {
        return m_numJoinedThreads > 0;
    }

    public synchronized Database getDb()
    {
        return m_db;
    }

    public synchronized Object getDbRoot(String rootName)
    {
        return m_db.getRoot(rootName);
    }

    public synchronized Session getSession()
    {
        return m_session;
    }

    public synchronized String getName()
    {
        return m_session.getName();
    }

    public synchronized long getStartTime()
    {
        return m_startTime;
    }

    public synchronized void join()
    {
        Snapshot ss = getCurrent();
        // Rejoining the same snapshot returns without raising the count, so one leave() undoes any
        // number of repeated joins by that thread.
        if (ss == this) {
            return;
        }
        if (ss != null) {
            throw new ObjectStoreException(
                "Already joined to a different Snapshot.");
        }

        m_session.join();

        // Only the first joiner starts the transaction and sets the start time; later joiners
        // reuse both, and SnapshotPool measures a snapshot's age from that time.
        if (m_numJoinedThreads == 0) {
            m_txn = Transaction.begin(Transaction.readOnly);
            m_startTime = System.currentTimeMillis();
        }

        m_numJoinedThreads++;

        setCurrent(this);
    }

    public synchronized void leave()
    {
        Snapshot ss = getCurrent();
        if (ss == null) {
            throw new ObjectStoreException(
                "Not joined to any Snapshot.");
        }
        if (ss != this) {
            throw new ObjectStoreException(
                "Not joined to this Snapshot.");
        }

        // Cleared before the commit, so the thread is no longer marked as joined even if the
        // commit throws.
        setCurrent(null);

        m_numJoinedThreads--;

        if (m_numJoinedThreads == 0) {
            m_txn.commit();
            m_txn = null;
            m_startTime = 0;
        }

        Session.leave();
    }
    public synchronized void terminate()
    {
        if (isActive()) {
            throw new ObjectStoreException(
                "Cannot terminate Snapshot while in use.");
        }
        // The session is joined only to close the database inside it, then left before the session
        // itself is terminated.
        m_session.join();
        m_db.close();
        Session.leave();
        m_session.terminate();
    }

}
