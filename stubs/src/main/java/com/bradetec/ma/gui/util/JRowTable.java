// Stand-in for com.bradetec.ma.gui.util.JRowTable of the management console: a table of row models
// with one column object per column.
package com.bradetec.ma.gui.util;

import com.bradetec.ma.gui.table.ModelListTableModel;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table whose rows are row model objects and whose columns are the console's row columns (each
 * reads its value off a row model). The column widths are relative shares.
 */
public class JRowTable extends ExtendedJTable
{
    private String m_name;

    public JRowTable(TableColumn[] columns, String name)
    {
        super(new ModelListTableModel(columns));
        m_name = name;
        setName(name);
        setAutoCreateColumnsFromModel(false);
        TableColumnModel cm = getColumnModel();
        while (cm.getColumnCount() > 0)
        {
            cm.removeColumn(cm.getColumn(0));
        }
        for (int i = 0; i < columns.length; i++)
        {
            columns[i].setModelIndex(i);
            if (columns[i].getHeaderValue() == null)
            {
                columns[i].setHeaderValue(getModel().getColumnName(i));
            }
            cm.addColumn(columns[i]);
        }
    }

    /** Empties the table and lets go of its rows. */
    public void cleanup()
    {
        clearSelection();
        ((ModelListTableModel)getModel()).clear();
    }
}
