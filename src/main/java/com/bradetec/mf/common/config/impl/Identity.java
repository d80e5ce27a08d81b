package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IIdentity;

/**
 * The name part of the identities of elements and directories.
 */
public abstract class Identity implements IIdentity
{
    private static final long serialVersionUID = 0L;

    String m_name;

    Identity(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * ElementIdentity hashes this name, so renaming an identity held as a hash key leaves it under
     * its old hash.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return m_name;
    }
}
