package com.bradetec.mf.comm;

/**
 * Receives the exceptions a connector cannot report to a caller.
 */
public interface IExceptionListener
{
    /**
     * Called on connector failure, after the connection listener's onFailure.
     */
    public void onException(Exception e);
}
