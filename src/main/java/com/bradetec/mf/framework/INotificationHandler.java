package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.INotification;

/**
 * Receives, inside the container, the notifications a framework component subscribed to with
 * IFrameworkComponentContext.addNotificationHandler.
 */
public interface INotificationHandler
{
    /**
     * Called for each notification of the subscribed types from the subscribed source.
     */
    public void handleNotification(INotification notification);
}
