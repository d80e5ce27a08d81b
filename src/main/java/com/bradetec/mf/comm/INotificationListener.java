package com.bradetec.mf.comm;

import com.bradetec.mf.common.runtime.INotification;

/**
 * Receives the notifications directed to a connector client.
 */
public interface INotificationListener
{
    /**
     * ConnectorClient calls this on a new thread for each notification.
     */
    public void handleNotification(INotification notification, Object handback);
}
