package com.bradetec.mf.common.config;

/**
 * Notification of the deletion of an element.
 */
public interface IElementDeleteNotification extends INamingNotification
{
}
