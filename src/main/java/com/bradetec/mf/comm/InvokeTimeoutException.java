package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFRuntimeException;

/**
 * Thrown when a request to a remote component gets no reply within the request timeout.
 */
public class InvokeTimeoutException extends MFRuntimeException
{
    /**
     * invoke may retry on this, through a retry callback or infinite retry.
     */
    public InvokeTimeoutException(String message)
    {
        super(message);
    }
}
