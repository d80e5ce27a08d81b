package com.bradetec.security.pass.mf;

/**
 * The connection to the external authentication source was lost.
 */
public interface IEventDisconnected extends IEvent
{
    public String getErrorMessage();

    /**
     * A numeric code that goes with the error message.
     */
    public int getErrorCode();
}
