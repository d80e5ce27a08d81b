// Stand-in for com.bradetec.ma.gui.table.ObjectListContentPane of the management console: a
// content pane over a list of objects the plugin gives.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

public class ObjectListContentPane extends PluginContentPane implements ITableContentPane
{
    public ObjectListContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /** The objects shown for the plugin. */
    protected List getRowModel(IPlugin plugin)
    {
        return new ArrayList();
    }

    protected List getRows()
    {
        List rows = getRowModel(getPlugin());
        return (rows == null) ? new ArrayList() : rows;
    }
}
