package com.bradetec.mf.common.config;

/**
 * Notification of the creation of a folder.
 */
public interface IFolderCreateNotification extends INamingNotification
{
}
