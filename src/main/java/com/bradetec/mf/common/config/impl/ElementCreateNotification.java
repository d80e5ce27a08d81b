package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INamingNotification;

/**
 * Tells that an element was created under the given logical name.
 */
public class ElementCreateNotification implements INamingNotification
{
    private static final long serialVersionUID = 0L;
    private String m_name;

    /**
     * The name is stored as given; a null name is not rejected.
     */
    public ElementCreateNotification(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
