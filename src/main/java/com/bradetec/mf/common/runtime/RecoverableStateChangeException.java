package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.MFException;

/**
 * Thrown by a state controller when a state change failed but the previous state still holds, so
 * the change may be requested again.
 */
public class RecoverableStateChangeException extends MFException
{
    /**
     * After this exception, the same transition may be requested again from the unchanged state.
     */
    public RecoverableStateChangeException(String message)
    {
        super(message);
    }
}
