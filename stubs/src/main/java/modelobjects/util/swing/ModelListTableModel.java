// Stand-in for modelobjects.util.swing.ModelListTableModel of the bundled modelobjects library: a
// table model over a list of row model objects, one TableColumnAdapter per column.
package modelobjects.util.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model whose rows are model objects and whose columns are described by column adapters.
 * The rows may be kept sorted by one column.
 */
public class ModelListTableModel extends AbstractTableModel implements IModelTableModel {

    private List contents;
    private TableColumnAdapter[] columnAdapters;

    /** Column sorted by, or -1 when unsorted. */
    private int sortColumn = -1;
    private boolean sortedByAscending = true;

    public ModelListTableModel(TableColumnAdapter[] columnAdapters) {
        this(new ArrayList(), columnAdapters);
    }

    public ModelListTableModel(List contents, TableColumnAdapter[] columnAdapters) {
        this.columnAdapters = columnAdapters;
        this.contents = new ArrayList(contents);
    }

    //
    // TableModel
    //

    public int getRowCount() {
        return contents.size();
    }

    public int getColumnCount() {
        return columnAdapters.length;
    }

    public String getColumnName(int column) {
        return columnAdapters[column].getHeaderLabel();
    }

    public Class getColumnClass(int column) {
        Class columnClass = columnAdapters[column].getColumnClass();
        return (columnClass == null) ? Object.class : columnClass;
    }

    public boolean isCellEditable(int row, int column) {
        return columnAdapters[column].isColumnEditable(getRowModel(row));
    }

    public Object getValueAt(int row, int column) {
        return columnAdapters[column].getColumnValue(getRowModel(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        columnAdapters[column].setColumnValue(getRowModel(row), value);
        fireTableRowsUpdated(row, row);
    }

    //
    // IModelTableModel
    //

    public List getContents() {
        return contents;
    }

    public void setContents(List contents) {
        this.contents = new ArrayList(contents);
        if (isSorted()) {
            sortContents();
        }
        fireTableDataChanged();
    }

    public TableColumnAdapter[] getColumnAdapters() {
        return columnAdapters;
    }

    public TableColumnAdapter getColumnAdapter(int column) {
        return columnAdapters[column];
    }

    public Object getRowModel(int row) {
        return contents.get(row);
    }

    public int findCell(int startRow, int column, Object value) {
        int n = contents.size();
        for (int row = Math.max(startRow, 0); row < n; row++) {
            Object cell = getValueAt(row, column);
            if (value == null ? cell == null : value.equals(cell)) {
                return row;
            }
        }
        return -1;
    }

    public int getIndexOf(Object value) {
        return contents.indexOf(value);
    }

    public void insertRow(Object line, int row) {
        contents.add(row, line);
        fireTableRowsInserted(row, row);
    }

    /**
     * Inserts after the last row that does not sort after the new one; unsorted, appends.
     */
    public void insertRowMaintainSort(Object line) {
        int row = contents.size();
        if (isSorted()) {
            Comparator comparator = getSortComparator();
            row = 0;
            while (row < contents.size() && comparator.compare(contents.get(row), line) <= 0) {
                row++;
            }
        }
        insertRow(line, row);
    }

    public void deleteRow(int row) {
        contents.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void delete(Object rowModel) {
        int row = getIndexOf(rowModel);
        if (row >= 0) {
            deleteRow(row);
        }
    }

    public void clear() {
        contents.clear();
        fireTableDataChanged();
    }

    /** Rows outside the table (e.g. -1 for "no selection") are ignored. */
    public void rowChanged(int row) {
        if (row >= 0 && row < contents.size()) {
            fireTableRowsUpdated(row, row);
        }
    }

    /** Sorts ascending, or flips the order when already sorted by this column. */
    public void sortByColumn(int column) {
        boolean ascending = (column == sortColumn) ? !sortedByAscending : true;
        sortByColumn(column, ascending);
    }

    public void sortByColumn(int column, boolean sortedByAscending) {
        setSortedByColumn(column, sortedByAscending);
    }

    public void setSortedByColumn(int column, boolean ascending) {
        this.sortColumn = column;
        this.sortedByAscending = ascending;
        if (isSorted()) {
            sortContents();
            fireTableDataChanged();
        }
    }

    public Comparator getSortComparator() {
        if (!isSorted()) {
            return null;
        }
        TableColumnAdapter adapter = columnAdapters[sortColumn];
        Comparator forward = adapter.getRowComparator();
        return sortedByAscending ? forward : adapter.getReverseRowComparator();
    }

    public boolean isSorted() {
        return sortColumn >= 0;
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public boolean isSortedInAscendingOrder() {
        return sortedByAscending;
    }

    private void sortContents() {
        Collections.sort(contents, getSortComparator());
    }
}
