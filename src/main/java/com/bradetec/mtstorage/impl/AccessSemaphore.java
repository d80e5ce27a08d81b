/*
 * Provides a reentrant reader-writer lock in which holders and waiters share one FIFO queue of
 * per-thread entries, guarded by this object's monitor. A shared lock is granted once no WRITE
 * entry is ahead of the caller's entry. An exclusive lock is granted only when the caller's entry
 * is at the head. Each grant bumps that entry's count, and releaseLock decrements it; at zero the
 * entry is removed and all waiters wake to recheck their positions. Every acquire must be paired
 * with a releaseLock from the same thread.
 */
package com.bradetec.mtstorage.impl;

import java.util.LinkedList;

//this class implements Semaphore  that is safe semaphore implementation 
//allows multiple REEADRS at a time in recursion

final class AccessSemaphore
{
    /**
     * Queue entry for one thread; nAcquires counts its nested grants and stays zero while the
     * thread is still waiting.
     */
    private final class Caller
    {
        Thread t;
        int state;
        int nAcquires;
        static final int READ = 0;
        static final int WRITE = 1;
        
        Caller(Thread t, int state)
        {
            this.t = t;
            this.state = state;
            this.nAcquires = 0;
        }
    }
    
    private LinkedList m_waitersQueue;
    
    AccessSemaphore()
    {
        m_waitersQueue = new LinkedList();
    }
        
    /**
     * Returns the position of the first entry with the given state, or Integer.MAX_VALUE when
     * there is none, so a test of the form index > result is false for every entry when no writer
     * is queued.
     */
    private int getFirstLockTypeIndx(int lockType)
    {
        if (m_waitersQueue.isEmpty())
        {
            return Integer.MAX_VALUE;
        }
        for (int index = 0; index < m_waitersQueue.size(); index ++)
        {
            Caller caller = (Caller)m_waitersQueue.get(index);
            if (caller.state == lockType)
            {
                return index;
            }
        }
        return Integer.MAX_VALUE;
    }

    private int getIndex(Thread t)
    {
        if (m_waitersQueue.isEmpty())
        {
            return -1;
        }
        for (int index = 0; index < m_waitersQueue.size(); index ++)
        {
            Caller caller = (Caller)m_waitersQueue.get(index);
            if (caller.t == t)
            {
                return index;
            }
        }
        return -1;
    }    
    
    synchronized void sharedLock()
    {
        Thread me = Thread.currentThread();
        int index = getIndex(me);
        Caller caller;
        if (index == -1)
        {
            caller = new Caller(me, Caller.READ);
            m_waitersQueue.addLast(caller);
        }
        else {
            caller = (Caller)m_waitersQueue.get(index);
        }
        
        // An interrupt only restarts the wait; the lock is still obtained before the method
        // returns.
        boolean interrupted = false;
        do
        {
            interrupted = false;
            try {
                // Example: with queue [R1, W2, R3], R1 passes, but R3 at index 2 waits behind W2
                // at index 1. A thread whose own WRITE entry is the first writer is not past it,
                // so it may also take a shared lock recursively.
                while (getIndex(me) > getFirstLockTypeIndx(Caller.WRITE))
                {
                    wait();
                }
            }
            catch(InterruptedException e)
            {
                interrupted = true;
            }
        } while(interrupted);
        caller.nAcquires  ++;
    }

    synchronized void exclusiveLock()
    {
        Thread me = Thread.currentThread();
        int index = getIndex(me);
        Caller caller;
        if (index == -1)
        {
            caller = new Caller(me, Caller.WRITE);
            m_waitersQueue.addLast(caller);
        }
        else {
            caller = (Caller)m_waitersQueue.get(index);
            // A thread already queued as READ cannot turn its entry into WRITE; it gets an Error
            // instead of waiting on itself.
            if (caller.state == Caller.READ)
            {
                // lock upgrade is not implemented here
                throw new Error("Lock upgrade is invalid");
            }
            else { // already asked for WRITE lock, just increase count of nAcquires
                caller.state = Caller.WRITE;
            }
        }
        
        boolean interrupted = false;
        do
        {
            interrupted = false;
            try {
                // Waits until every earlier entry, readers included, has fully released.
                while (getIndex(me) != 0)
                {
                    wait();
                }
            }
            catch(InterruptedException e)
            {
                interrupted = true;
            }
        } while(interrupted);
        caller.nAcquires  ++;
    }

    synchronized void releaseLock()
    {
        Thread me = Thread.currentThread();
        int index = getIndex(me);
        if (index == -1)
        {
            return; // unpaired release
        }
        if (index > getFirstLockTypeIndx(Caller.WRITE)){
            throw new Error("Conflicting WRITE lock");
        }
        Caller caller = (Caller)m_waitersQueue.get(index);
        caller.nAcquires --;
        if (caller.nAcquires == 0)
        {
            // Removal shifts later entries forward, so notifyAll lets each waiter re-evaluate its
            // index.
            m_waitersQueue.remove(index);
            notifyAll();
        }
    }
}
