// Stand-in for com.bradetec.ma.gui.table.ConfigBeanTableColumn of the management console: a column
// showing an attribute of ConfigBeanModel rows.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IConfigPath;

/**
 * The cell of a ConfigBeanModel row is the attribute at the column's path in the row's data; a
 * column made without a path shows the row's name.
 */
public class ConfigBeanTableColumn extends RowTableColumn
{
    protected IConfigPath m_path;
    private Class m_class;

    public ConfigBeanTableColumn(int modelIndex, String header, int width)
    {
        this(modelIndex, null, header, width);
    }

    public ConfigBeanTableColumn(int modelIndex, IConfigPath path, String header, int width)
    {
        this(modelIndex, path, header, null, width);
    }

    public ConfigBeanTableColumn(int modelIndex, IConfigPath path, String header, Class valueClass, int width)
    {
        super(modelIndex, header, width);
        m_path = path;
        m_class = valueClass;
    }

    public IConfigPath getPath()
    {
        return m_path;
    }

    public Class getValueClass()
    {
        return m_class;
    }

    public Object getColumnValue(Object rowModel)
    {
        if (!(rowModel instanceof ConfigBeanModel))
        {
            return rowModel;
        }
        ConfigBeanModel model = (ConfigBeanModel)rowModel;
        if (m_path == null)
        {
            return model.getViewName();
        }
        return model.getData().getAttribute(m_path);
    }
}
