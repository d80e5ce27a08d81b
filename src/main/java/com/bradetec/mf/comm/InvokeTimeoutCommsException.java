package com.bradetec.mf.comm;

/**
 * A request timeout that happened while the connection to the broker was lost, so the request
 * may never have reached its target.
 */
public class InvokeTimeoutCommsException extends InvokeTimeoutException
{
    /**
     * Callers catching InvokeTimeoutException also catch this; test for this subtype first.
     */
    public InvokeTimeoutCommsException(String message)
    {
        super(message);
    }
}
