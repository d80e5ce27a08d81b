// Stand-in for com.bradetec.ma.gui.table.PrimitiveListTableColumn of the management console: the
// column of a table of plain values.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.PrimitiveListTableAspectAdapter;

public class PrimitiveListTableColumn extends RowTableColumn
{
    public PrimitiveListTableColumn(int modelIndex, String header, int width)
    {
        super(modelIndex, header, width);
    }

    public Object getColumnValue(Object rowModel)
    {
        if (rowModel instanceof PrimitiveListTableAspectAdapter.PrimitiveModel)
        {
            return ((PrimitiveListTableAspectAdapter.PrimitiveModel)rowModel).getValue();
        }
        return rowModel;
    }
}
