package com.bradetec.mf.common.config;

/**
 * Receives changes of the logical name space.
 */
public interface INameChangeHandler
{
    /**
     * The subtype of the notification tells create, delete, rename or a meta attribute change.
     */
    public void onNamingNotification(INamingNotification notification);
}
