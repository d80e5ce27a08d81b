package com.bradetec.security.pass.mf;

/**
 * Told of the changes of an external authentication source.
 */
public interface INotificationListener
{
    /**
     * Gets one change at a time; the subtype of the event tells which change.
     */
    public void onNotification(IEvent event);
}
