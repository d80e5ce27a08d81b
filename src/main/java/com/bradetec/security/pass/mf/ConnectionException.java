package com.bradetec.security.pass.mf;

/**
 * The external authentication source can't be reached (for now).
 */
public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for callers to inspect.
     */
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
