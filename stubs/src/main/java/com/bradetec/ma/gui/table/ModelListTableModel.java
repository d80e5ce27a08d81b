// Stand-in for com.bradetec.ma.gui.table.ModelListTableModel of the management console: the model
// of a row table, on modelobjects' ModelListTableModel.
package com.bradetec.ma.gui.table;

import javax.swing.table.TableColumn;

import modelobjects.util.swing.TableColumnAdapter;

/**
 * Rows are row model objects; the value of a cell is what its row column reads off the row
 * model (any other TableColumn shows the row model itself).
 */
public class ModelListTableModel extends modelobjects.util.swing.ModelListTableModel implements IModelTableModel
{
    public ModelListTableModel(TableColumn[] columns)
    {
        super(adapt(columns));
    }

    private static TableColumnAdapter[] adapt(TableColumn[] columns)
    {
        TableColumnAdapter[] adapters = new TableColumnAdapter[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            adapters[i] = new ColumnAdapter(columns[i]);
        }
        return adapters;
    }

    public void addRow(Object rowModel)
    {
        insertRow(rowModel, getRowCount());
    }

    private static class ColumnAdapter extends TableColumnAdapter
    {
        private TableColumn m_column;

        ColumnAdapter(TableColumn column)
        {
            super(String.valueOf(column.getHeaderValue()), false, Object.class, column.getMinWidth(),
                  column.getPreferredWidth(), column.getMaxWidth());
            m_column = column;
        }

        public Object getColumnValue(Object rowModel, int columnIndex)
        {
            if (m_column instanceof RowTableColumn)
            {
                return ((RowTableColumn)m_column).getColumnValue(rowModel);
            }
            return rowModel;
        }

        public void setColumnValue(Object rowModel, Object value)
        {
        }
    }
}
