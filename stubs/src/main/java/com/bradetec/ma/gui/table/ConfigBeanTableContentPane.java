// Stand-in for com.bradetec.ma.gui.table.ConfigBeanTableContentPane of the management console: a
// content pane listing the entries of an attribute map of a configuration.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * getRowModel gives a ConfigBeanModel whose data is a map of entries; each entry that is itself
 * an attribute map becomes a row, a ConfigBeanModel named by its key. For a list model each
 * configuration (or map) in the list is a row.
 */
public class ConfigBeanTableContentPane extends PluginContentPane implements ITableContentPane
{
    public ConfigBeanTableContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /** The model whose data holds the rows; by default the plugin's own model. */
    protected ConfigBeanModel getRowModel(IPlugin plugin)
    {
        return (plugin instanceof IConfigPlugin) ? (ConfigBeanModel)((IConfigPlugin)plugin).getModel() : null;
    }

    protected List getRows()
    {
        ArrayList rows = new ArrayList();
        ConfigBeanModel model = getRowModel(getPlugin());
        IAttributeMap map = (model == null) ? null : model.getData();
        IAttributeList list = (model == null) ? null : model.getDataList();
        for (int i = 0; list != null && i < list.size(); i++)
        {
            Object item = list.getAttribute(i);
            if (item instanceof IConfigBean)
            {
                rows.add(new ConfigBeanModel((IConfigBean)item));
            }
            else if (item instanceof IAttributeMap)
            {
                rows.add(new ConfigBeanModel((IAttributeMap)item, ((IAttributeMap)item).getAttributeDescription(), String.valueOf(i)));
            }
        }
        if (map != null)
        {
            for (Iterator i = map.keySet().iterator(); i.hasNext(); )
            {
                String key = (String)i.next();
                Object entry = map.getAttribute(key);
                if (entry instanceof IAttributeMap)
                {
                    IAttributeMap entryMap = (IAttributeMap)entry;
                    rows.add(new ConfigBeanModel(entryMap, entryMap.getAttributeDescription(), key));
                }
            }
        }
        return rows;
    }
}
