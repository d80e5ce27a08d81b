package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The result of an operation run for a remote caller.
 */
public interface IRemoteCallResult extends Serializable
{
    /**
     * @return true when the operation completed.
     */
    public boolean isSuccessful();

    /**
     * @return the message of the operation: the error on failure, or the output it reports.
     */
    public String getOutput();
}
