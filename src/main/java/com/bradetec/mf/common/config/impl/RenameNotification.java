package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IRenameNotification;

import java.io.Serializable;

/**
 * Holds the original name and the new name of a renamed item; both are stored as given, including
 * null.
 */
public class RenameNotification implements IRenameNotification, Serializable
{
    /**
     * Fixed at 0 so serialized forms stay compatible as long as the fields do not change.
     */
    private static final long serialVersionUID = 0L;
    private String m_name;
    private String m_newName;

    
    /**
     * Constructs a RenameNotification for
     * an original name and a new name 
     */
    public RenameNotification(String name, String newName)
    {
        m_name = name;
        m_newName = newName;
    }

    /**
     * Gets the original name 
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Gets the new name  
     */
    public String getNewName()
    {
        return m_newName;
    }

}
