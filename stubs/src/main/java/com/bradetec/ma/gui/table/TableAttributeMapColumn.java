// Stand-in for com.bradetec.ma.gui.table.TableAttributeMapColumn of the management console: a
// column of a table whose rows are entries of an attribute map.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IConfigPath;

public class TableAttributeMapColumn extends ConfigBeanTableColumn
{
    public TableAttributeMapColumn(int modelIndex, String header, int width)
    {
        super(modelIndex, header, width);
    }

    public TableAttributeMapColumn(int modelIndex, IConfigPath path, String header, int width)
    {
        super(modelIndex, path, header, width);
    }

    /** The attribute at another path of the same row. */
    public Object getColumnValue(Object rowModel, IConfigPath path)
    {
        return ((ConfigBeanModel)rowModel).getData().getAttribute(path);
    }
}
