package com.bradetec.mf.common.config;

/**
 * Notification of a rename; getName gives the old name.
 */
public interface IRenameNotification extends INamingNotification
{
    /**
     * Pairs with getName, which holds the name before the rename.
     */
    public String getNewName();
}
