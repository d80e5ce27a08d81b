// Stand-in for com.bradetec.ma.gui.table.BeanPropertyTableColumn of the management console: a
// column showing a bean property of the row objects.
package com.bradetec.ma.gui.table;

import java.beans.PropertyDescriptor;

public class BeanPropertyTableColumn extends RowTableColumn
{
    private PropertyDescriptor m_property;

    /** A column headed by the property's name. */
    public BeanPropertyTableColumn(int modelIndex, PropertyDescriptor property, int width)
    {
        super(modelIndex, (property == null) ? "" : property.getName(), width);
        m_property = property;
    }

    public Object getColumnValue(Object rowModel)
    {
        if (rowModel == null || m_property == null || m_property.getReadMethod() == null)
        {
            return null;
        }
        try
        {
            return m_property.getReadMethod().invoke(rowModel, new Object[0]);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
