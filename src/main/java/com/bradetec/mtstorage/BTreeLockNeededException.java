package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Thrown when a tree operation cannot go on until the caller acquires the named lock;
 * IStorage.acquireLock takes this exception directly.
 */
public final class BTreeLockNeededException extends IOException
{
    private int m_lockType;
    private Object m_lockID;
    private boolean m_doNotHold;
    /**
     * Holds an ILockTypes value, or 0 when no lock is held yet.
     */
    private int m_lockAlreadyHolding; // LOCK_TYPE_READ, LOCK_TYPE_WRITE or 0 if lock is not held
    
    public BTreeLockNeededException(int lockType, Object lockID, boolean doNotHold, int lockAlreadyHolding)
    {
        m_lockType = lockType;
        m_lockID = lockID;
        m_doNotHold = doNotHold;
        m_lockAlreadyHolding = lockAlreadyHolding;
    }
    
    public Object getLockID()
    {
        return m_lockID;
    }
    
    public int getLockType()
    {
        return m_lockType;
    }
    
    // when this is true we do not hold the pages but
    // the lock must be acquired to allow the operation
    // to continue.
    public boolean doNotHold()
    {
        return m_doNotHold;
    }
    
    // can be LOCK_TYPE_READ (read lock is held), 
    // LOCK_TYPE_WRITE (write lock is held)
    // or 0 (when null) none
    public int lockHeld()
    {
        return m_lockAlreadyHolding;
    }
}
