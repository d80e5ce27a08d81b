package com.bradetec.mf.eclipse;

/**
 * One linked resource of a project description: its name in the project, its type (1 a linked
 * file, 2 a linked folder) and the disk location it points at.
 */
public class LinkDescription
{
    private String m_name;
    private int m_type;
    private String m_location;

    /**
     * Stores the values as given: the type is not checked against 1 or 2, and nulls are accepted.
     */
    public LinkDescription(String name, int type, String location)
    {
        m_name = name;
        m_type = type;
        m_location = location;
    }

    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }

    public String getLocation()
    {
        return m_location;
    }
}
