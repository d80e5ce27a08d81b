package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * Notification of a change of the meta attributes of a logical name.
 */
public interface IMetaAttributesChangeNotification extends INamingNotification
{
    /**
     * @return the new meta attributes
     */
    public HashMap getAttributes();
}
