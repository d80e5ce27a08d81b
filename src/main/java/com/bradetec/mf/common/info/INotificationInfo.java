package com.bradetec.mf.common.info;

/**
 * Describes a notification a component sends.
 */
public interface INotificationInfo extends IManagementInfo
{
    /**
     * @return the parts of the notification type: category, subcategory and event name.
     */
    public String[] getNotifTypes();
}
