package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementDeleteNotification;

/**
 * Tells that an element was deleted under the given logical name.
 */
public class ElementDeleteNotification implements IElementDeleteNotification
{
    private static final long serialVersionUID = 0L;
    private String m_name;

    /**
     * The name is stored as given; a null name is not rejected.
     */
    public ElementDeleteNotification(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
