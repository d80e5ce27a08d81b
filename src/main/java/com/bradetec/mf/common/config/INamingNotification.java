package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * A change of the logical name space: a name created, deleted or renamed, or its meta
 * attributes changed.
 */
public interface INamingNotification extends Serializable
{
    /**
     * @return the logical name the notification is about
     */
    public String getName();
}
