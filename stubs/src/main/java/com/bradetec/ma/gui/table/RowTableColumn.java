// Stand-in for com.bradetec.ma.gui.table.RowTableColumn of the management console: a table column
// that reads its value off the row model.
package com.bradetec.ma.gui.table;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A column with a header and a relative width (a share of the table's width); its value in a row
 * is, unless a subclass reads something else, the row model itself.
 */
public class RowTableColumn extends TableColumn
{
    public RowTableColumn(int modelIndex, String header, int width)
    {
        this(modelIndex, header, width, null);
    }

    public RowTableColumn(int modelIndex, String header, int width, TableCellRenderer renderer)
    {
        super(modelIndex, width * 5, renderer, null);
        setHeaderValue(header);
    }

    public Object getColumnValue(Object rowModel)
    {
        return rowModel;
    }
}
