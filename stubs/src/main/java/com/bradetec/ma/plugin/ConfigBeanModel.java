// Stand-in for com.bradetec.ma.plugin.ConfigBeanModel of the management console: the model a
// property sheet edits: a configuration (or a map inside one), its type and its name.
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

/**
 * The data edited (an IConfigBean or an IAttributeMap; for a table, possibly an IAttributeList), the
 * description of its type and its view name: the last name of a bean's path, or the key of a map entry. The NAME aspect of property
 * sheets is the view name.
 */
public class ConfigBeanModel
{
    /** The path standing for the model's name in property sheets. */
    public static final IConfigPath NAME = ConfigFactory.createConfigPath("_NAME");

    private IAttributeMap m_data;
    private IAttributeList m_list;
    private IAttributeDescription m_type;
    private String m_viewName;

    public ConfigBeanModel(IConfigBean bean)
    {
        this(bean, bean.getConfigType(), lastName(bean.getName()));
    }

    public ConfigBeanModel(IAttributeMap data, IAttributeDescription type, String viewName)
    {
        m_data = data;
        m_type = type;
        m_viewName = viewName;
    }

    /** A model of a list inside a configuration (its rows are the list's items). */
    public ConfigBeanModel(IAttributeList list, IAttributeDescription type, String viewName)
    {
        m_list = list;
        m_type = type;
        m_viewName = viewName;
    }

    private static String lastName(String path)
    {
        return (path == null) ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public IAttributeMap getData()
    {
        return m_data;
    }

    /** The list of a list model, else null. */
    public IAttributeList getDataList()
    {
        return m_list;
    }

    public IAttributeDescription getType()
    {
        return m_type;
    }

    public String getViewName()
    {
        return m_viewName;
    }

    public void setViewName(String viewName)
    {
        m_viewName = viewName;
    }

    public String toString()
    {
        return String.valueOf(m_viewName);
    }
}
