package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.MFException;

/**
 * Thrown by a state controller when a state change failed and cannot be retried.
 */
public class NonRecoverableStateChangeException extends MFException
{
    /**
     * After this exception, the same state change should not be requested again.
     */
    public NonRecoverableStateChangeException(String message)
    {
        super(message);
    }
}
