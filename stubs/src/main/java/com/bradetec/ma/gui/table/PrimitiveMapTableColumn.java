// Stand-in for com.bradetec.ma.gui.table.PrimitiveMapTableColumn of the management console: the
// key or the value column of a table of named values.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.PrimitiveMapTableAspectAdapter;

public class PrimitiveMapTableColumn extends RowTableColumn
{
    private boolean m_key;

    public PrimitiveMapTableColumn(int modelIndex, boolean key, String header, int width)
    {
        super(modelIndex, header, width);
        m_key = key;
    }

    public Object getColumnValue(Object rowModel)
    {
        if (rowModel instanceof PrimitiveMapTableAspectAdapter.PrimitiveModel)
        {
            PrimitiveMapTableAspectAdapter.PrimitiveModel model = (PrimitiveMapTableAspectAdapter.PrimitiveModel)rowModel;
            return m_key ? model.getKey() : model.getValue();
        }
        return rowModel;
    }
}
