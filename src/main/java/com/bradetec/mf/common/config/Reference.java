package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * An attribute value that refers to another element by its name.
 */
public class Reference implements Serializable
{
    private static final long serialVersionUID = 0L;

    private String m_elementName;

    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    /**
     * @return the name of the element referred to
     */
    public String getElementName()
    {
        return m_elementName;
    }

    /**
     * Equality and hash code depend only on the element name. Two references with null names are
     * equal, which matches hashCode giving 0 for null.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Reference))
        {
            return false;
        }
        String otherName = ((Reference)obj).m_elementName;
        return m_elementName == null ? otherName == null : m_elementName.equals(otherName);
    }

    public int hashCode()
    {
        return m_elementName == null ? 0 : m_elementName.hashCode();
    }

    public String toString()
    {
        // Returns null when the element name is null.
        return m_elementName;
    }
}
