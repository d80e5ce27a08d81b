// Stand-in for com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer of the management console:
// shows a configuration element cell as its path with its type's icon.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ConfigBeanTableCellRenderer extends DefaultTableCellRenderer
{
    private IPlugin m_plugin;

    public ConfigBeanTableCellRenderer(IPlugin plugin)
    {
        m_plugin = plugin;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        Object text = value;
        if (value instanceof IConfigElement)
        {
            text = DSToViewPathStringTableColumn.formatPath(((IConfigElement)value).getName());
        }
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        setIcon(null);
        if (value instanceof IConfigBean)
        {
            Class c = (m_plugin != null) ? m_plugin.getClass() : getClass();
            setIcon(ResourceManager.getTypeIcon(c, ((IConfigBean)value).getConfigType().getName()));
        }
        return this;
    }
}
