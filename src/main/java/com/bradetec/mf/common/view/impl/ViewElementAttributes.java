package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.view.IViewElementAttributes;
import com.bradetec.mf.common.view.ViewException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The meta attributes of a folder or a simple link: the value of the i-th defined attribute name
 * is the i-th item of the values list of the folder or link; an empty string stands for no value.
 */
final class ViewElementAttributes implements IViewElementAttributes
{
    /**
     * Empty until set, so every name lookup finds nothing.
     */
    private String[] m_names = new String[0];
    /**
     * Null until set; reads then report no value.
     */
    private IAttributeList m_values = null;

    ViewElementAttributes()
    {
    }

    void setAttributeNamesList(String[] names)
    {
        m_names = names;
    }

    void setAttributeValuesList(IAttributeList values)
    {
        m_values = values;
    }

    public HashMap getAttributes()
    {
        HashMap attributes = new HashMap();
        for (int i = 0; i < m_names.length; i++)
        {
            String value = getValue(i);
            // Names whose item is missing, empty or not a string are left out of the map.
            if (value != null)
            {
                attributes.put(m_names[i], value);
            }
        }
        return attributes;
    }

    public String getAttribute(String name)
    {
        return getValue(indexOf(name));
    }

    public void setAttribute(String name, String value) throws ViewException, ReadOnlyException
    {
        int index = indexOf(name);
        if (index < 0)
        {
            throw new ViewException("Attribute " + name + " is not defined.");
        }

        // the list has no item setter: it is built again with the new value in place
        ArrayList items = new ArrayList(m_values.getItems());
        // Pads with empty strings (no value) so the new value lands at its name's index, e.g.
        // items ["a"] and index 2 give ["a", "", value].
        while (items.size() <= index)
        {
            items.add("");
        }
        // Null is stored as the empty string, so setting null clears the value.
        items.set(index, value == null ? "" : value);

        // Deletes from the end so that the indexes still to delete stay valid.
        for (int i = m_values.getCount() - 1; i >= 0; i--)
        {
            m_values.deleteAttributeItem(i);
        }
        for (int i = 0; i < items.size(); i++)
        {
            m_values.addStringItem((String)items.get(i));
        }
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < m_names.length; i++)
        {
            // Exact, case-sensitive match; the first match wins.
            if (m_names[i].equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    private String getValue(int index)
    {
        if (index < 0 || m_values == null || index >= m_values.getCount())
        {
            return null;
        }
        Object value = m_values.getItem(index);
        if (!(value instanceof String) || ((String)value).length() == 0)
        {
            return null;
        }
        return (String)value;
    }
}
