// Stand-in for com.bradetec.ma.gui.runtime.propsheets.RuntimeBean of the management console: the
// attributes of a runtime object's MBean, as a runtime property sheet edits them.
package com.bradetec.ma.gui.runtime.propsheets;

import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.ObjectName;

/**
 * Reads an attribute from the MBean the first time it is asked for (an attribute the MBean does
 * not have gives IllegalArgumentException); values set are kept until commit writes them.
 */
public class RuntimeBean
{
    private IRemoteMBeanServer m_server;
    private ObjectName m_name;
    private HashMap m_values = new HashMap();
    private HashMap m_changed = new HashMap();

    public RuntimeBean(IRemoteMBeanServer server, ObjectName name)
    {
        m_server = server;
        m_name = name;
    }

    public ObjectName getName()
    {
        return m_name;
    }

    public Object getAttribute(String attribute)
    {
        if (m_changed.containsKey(attribute))
        {
            return m_changed.get(attribute);
        }
        if (!m_values.containsKey(attribute))
        {
            try
            {
                m_values.put(attribute, m_server.getAttribute(m_name, attribute));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("No attribute " + attribute + " of " + m_name + ": " + e.getMessage());
            }
        }
        return m_values.get(attribute);
    }

    public void setAttribute(String attribute, Object value)
    {
        m_changed.put(attribute, value);
    }

    /** Writes the values set to the MBean. */
    public void commit() throws Exception
    {
        for (Iterator i = m_changed.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            m_server.setAttribute(m_name, new Attribute((String)entry.getKey(), entry.getValue()));
            m_values.put(entry.getKey(), entry.getValue());
        }
        m_changed.clear();
    }
}
