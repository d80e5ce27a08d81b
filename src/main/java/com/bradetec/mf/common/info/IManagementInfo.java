package com.bradetec.mf.common.info;

import java.io.Serializable;

/**
 * A piece of the management interface a component offers: an attribute, an operation or a
 * notification. The implementations are the matching JMX MBean*Info classes.
 */
public interface IManagementInfo extends Serializable
{
    /**
     * For a NotificationInfo this is the notification's class name, not one of its type parts.
     */
    public String getName();

    public String getDescription();
}
