package com.bradetec.mf.framework.elementversion;

/**
 * A subscription to the change notifications of the directory service; closing it ends the
 * notifications.
 */
public interface INotificationConsumer
{
    /**
     * Closing is left to the holder of the subscription; nothing in this interface ends it
     * automatically.
     */
    public void close();
}
