package com.bradetec.mf.common.config;

/**
 * Notification of the deletion of a folder.
 */
public interface IFolderDeleteNotification extends INamingNotification
{
}
