package com.bradetec.mf.common;

/**
 * A handle on a subscription or a request handler: closing it stops the delivery of messages.
 */
public interface IConsumer
{
    /**
     * Once this is closed, no more messages arrive through this handle.
     */
    public void close();
}
