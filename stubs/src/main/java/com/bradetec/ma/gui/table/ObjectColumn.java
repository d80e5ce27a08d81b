// Stand-in for com.bradetec.ma.gui.table.ObjectColumn of the management console: a column whose
// cells get the row object for their renderer to show.
package com.bradetec.ma.gui.table;

import javax.swing.table.TableCellRenderer;

public class ObjectColumn extends RowTableColumn
{
    public ObjectColumn(int modelIndex, String header, int width)
    {
        super(modelIndex, header, width);
    }

    public ObjectColumn(int modelIndex, String header, int width, TableCellRenderer renderer)
    {
        super(modelIndex, header, width, renderer);
    }
}
