package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IMetaAttributesChangeNotification;

import java.util.HashMap;

/**
 * Tells that the meta attributes of a logical name changed, with their new values.
 */
public class MetaAttributesChangeNotification implements IMetaAttributesChangeNotification
{
    private static final long serialVersionUID = 0L;
    private String m_name;
    private HashMap m_attributes;

    /**
     * The map is stored and returned as given, without copying, so later changes by the caller
     * show through getAttributes.
     */
    public MetaAttributesChangeNotification(String name, HashMap attributes)
    {
        m_name = name;
        m_attributes = attributes;
    }

    public String getName()
    {
        return m_name;
    }

    public HashMap getAttributes()
    {
        return m_attributes;
    }
}
