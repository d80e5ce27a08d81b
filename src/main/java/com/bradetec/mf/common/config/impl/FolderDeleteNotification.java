package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IFolderDeleteNotification;

/**
 * Tells that a folder was deleted under the given logical name.
 */
public class FolderDeleteNotification implements IFolderDeleteNotification
{
    private static final long serialVersionUID = 0L;
    private String m_name;

    /**
     * The name is stored as given; a null name is not rejected.
     */
    public FolderDeleteNotification(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
