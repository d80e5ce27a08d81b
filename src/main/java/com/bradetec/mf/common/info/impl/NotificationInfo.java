package com.bradetec.mf.common.info.impl;

import com.bradetec.mf.common.info.INotificationInfo;

import javax.management.MBeanNotificationInfo;

/**
 * A JMX notification description.
 */
public class NotificationInfo extends MBeanNotificationInfo implements INotificationInfo
{
    private static final long serialVersionUID = 0L;

    /**
     * @param notifTypes  the parts of the notification type
     * @param name        the class name of the notification
     * @param description what the notification tells
     */
    public NotificationInfo(String[] notifTypes, String name, String description)
    {
        // The arguments go to JMX in the same order, so the name is the notification's class name
        // and notifTypes holds its type parts.
        super(notifTypes, name, description);
    }
}
