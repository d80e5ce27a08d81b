package com.bradetec.lm;

/**
 * The LockTimeoutException is a checked Exception that is thrown when a lock request is
 * not granted within a specified timeout.
 * 
 */
public class LockTimeoutException extends Exception
{

    /**
     * Create LockTimeoutException using the specified error message.
     * @param errmsg
     */
    public LockTimeoutException(String errmsg) 
    {
        super(errmsg);
    }
    
    /**
     * Create LockTimeoutException using the default error message "Lock request timed out"
     *
     */
    public LockTimeoutException()
    {
        // Default message when no timeout detail is given.
        super("Lock request timed out");
    }
}
