package com.bradetec.lm;

/**
 * LockWaitInterruptedException is a checked Exception that is thrown when the Thread
 * that is waiting for a lock has been interrupted.
 * 
 */
public class LockWaitInterruptedException extends InterruptedException
{
    /**
     * Create LockWaitInterruptedException using the specified error message
     * @param errMsg
     */
    public LockWaitInterruptedException(String errMsg)
    {
        // This extends InterruptedException, so callers that already catch interrupts also catch
        // this.
        super(errMsg);
    }
    
    /**
     * Create LockWaitInterruptedException using the default error message 
     * "Interrupted while waiting for a lock"
     */
    public LockWaitInterruptedException()
    {
        this("Interrupted while waiting for a lock");
    }
}
