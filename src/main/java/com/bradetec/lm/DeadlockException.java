package com.bradetec.lm;

/**
 * DeadLockException is a checked Exception that is thrown when a request for a lock
 * could not be granted because of a potential or an actual deadlock situation
 * detection.
 * 
 */
public class DeadlockException extends Exception
{
    /**
     * DeadlockException constructor sets the message string in the Exception getMessage() call
     */
    public DeadlockException(String errMsg)
    {
        super(errMsg);
    }
    
    /**
     * Default DeadlockException constructor which sets the message string in the Exception
     * getMessage() call to default string
     */
    public DeadlockException()
    {
        // Used when no specific reason is given.
        super("Lock request cancelled due to deadlock");
    }
}
