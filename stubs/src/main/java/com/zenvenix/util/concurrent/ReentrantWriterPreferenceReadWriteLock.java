// Stand-in for the object store's read-write lock
// (com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock), written from OSTreeSet and
// its iterators, which take readLock() or writeLock() around each operation with acquire() and
// release(). Both locks are reentrant, the write lock holder may also take the read lock, and new
// readers wait behind a queued writer; built on java.util.concurrent's ReentrantReadWriteLock.
package com.zenvenix.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReentrantWriterPreferenceReadWriteLock {

    /**
     * One side of the lock.
     */
    public static final class Sync {
        private final Lock m_lock;

        Sync(Lock lock) {
            m_lock = lock;
        }

        /**
         * Waits for the lock without giving up on an interrupt.
         */
        public void acquire() {
            m_lock.lock();
        }

        public void release() {
            m_lock.unlock();
        }
    }

    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();
    private final Sync m_readLock = new Sync(m_lock.readLock());
    private final Sync m_writeLock = new Sync(m_lock.writeLock());

    public Sync readLock() {
        return m_readLock;
    }

    public Sync writeLock() {
        return m_writeLock;
    }
}
