// Stand-in for com.bradetec.ma.gui.table.DSToViewPathStringTableColumn of the management console:
// a column showing a directory path the way the console names it.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

public class DSToViewPathStringTableColumn extends ConfigBeanTableColumn
{
    public DSToViewPathStringTableColumn(int modelIndex, IConfigPath path, String header, int width)
    {
        super(modelIndex, path, header, width);
    }

    /** The path as shown: an element kept under a fixed name shows as its folder. */
    public static String formatPath(String path)
    {
        return ReferenceToStringConverter.convertToView(path);
    }

    public Object getColumnValue(Object rowModel)
    {
        Object value = super.getColumnValue(rowModel);
        if (value instanceof IConfigElement)
        {
            return formatPath(((IConfigElement)value).getName());
        }
        return (value instanceof String) ? formatPath((String)value) : value;
    }
}
