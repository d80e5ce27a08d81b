package modelobjects.util.swing;

import java.util.Comparator;
import java.util.Objects;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import modelobjects.util.DefaultComparator;
import modelobjects.util.ReverseComparator;

/**
 * An abstract adapter for table columns.
 * Extend this class to provide custom column behaviors and renderers.
 */
public abstract class TableColumnAdapter
{
    //
    // Constructors
    //

    /**
     * Construct a TableColumnAdapter with the given properties and default
     * renderer and editor.
     */
    protected TableColumnAdapter(String headerLabel, boolean editable,
                                 Class columnClass, int minimumWidth,
                                 int preferredWidth, int maximumWidth)
    {
        // Null renderer and editor leave the table's defaults in effect.
        this(headerLabel, editable, columnClass, minimumWidth,
             preferredWidth, maximumWidth, null, null);
    }

    /**
     * Construct a TableColumnAdapter with the given properties and given
     * renderer and editor.
     */
    protected TableColumnAdapter(String headerLabel, boolean editable,
                                 Class columnClass, int minimumWidth,
                                 int preferredWidth, int maximumWidth,
                                 TableCellRenderer cellRenderer, TableCellEditor cellEditor)
    {
        this.headerLabel = headerLabel;
        this.editable = editable;
        this.columnClass = columnClass;
        this.minWidth = minimumWidth;
        this.prefWidth = preferredWidth;
        this.maxWidth = maximumWidth;
        this.cellEditor = cellEditor;
        this.cellRenderer = cellRenderer;
        // Every column starts out sortable.
        this.columnIsSortable = true;
    }

    //
    // Abstract methods
    //

    /**
     * Retrieve the object representing this column in the specified row.
     */
    public abstract Object getColumnValue(Object rowModel, int columnIndex);

    /**
     * Set the column value in the specified row.
     */
    public abstract void setColumnValue(Object rowModel, Object value);

    //
    // Bean property: headerLabel
    //

    /**
     * Gets the string to display in the header for this column.
     */
    public String getHeaderLabel()
    {
        return headerLabel;
    }

    /**
     * Sets the string to display in the header for this column.
     */
    public void setHeaderLabel(String headerLabel)
    {
        this.headerLabel = headerLabel;
    }

    //
    // Bean property: columnEditable
    //

    /**
     * Query whether column is editable for a given row model value.
     */
    public boolean isColumnEditable(Object rowModel)
    {
        // The default ignores the row; subclasses can override to decide editability per row.
        return editable;
    }

    /**
     * Control whether or not the column is editable.
     */
    public void setColumnEditable(boolean editable)
    {
        this.editable = editable;
    }

    //
    // Bean property: columnClass
    //

    /**
     * Gets the column data class for this column.
     */
    public Class getColumnClass()
    {
        return columnClass;
    }

    /**
     * Sets the column data class for this column.
     */
    public void setColumnClass(Class columnClass)
    {
        this.columnClass = columnClass;
    }

    //
    // Bean property: minimumWidth
    //

    /**
     * Gets the minimum width of this column.
     */
    public int getMinimumWidth()
    {
        return minWidth;
    }

    /**
     * Sets the minimum width of this column.
     */
    public void setMinimumWidth(int w)
    {
        minWidth = w;
    }

    //
    // Bean property: maximumWidth
    //

    /**
     * Gets the maximum width of this column.
     */
    public int getMaximumWidth()
    {
        return maxWidth;
    }

    /**
     * Sets the maximum width of this column.
     */
    public void setMaximumWidth(int w)
    {
        maxWidth = w;
    }

    //
    // Bean property: preferredWidth
    //

    /**
     * Gets the preferred width of this column.
     */
    public int getPreferredWidth()
    {
        return prefWidth;
    }

    /**
     * Sets the preferred width of this column.
     */
    public void setPreferredWidth(int w)
    {
        prefWidth = w;
    }

    //
    // Bean property: cellRenderer
    //

    /**
     * Gets the cell renderer for the column.
     */
    final public TableCellRenderer getCellRenderer()
    {
        return cellRenderer;
    }

    /**
     * Sets the cell renderer for the column.
     */
    final public void setCellRenderer(TableCellRenderer cellRenderer)
    {
        this.cellRenderer = cellRenderer;
    }

    //
    // Bean property: cellEditor
    //

    /**
     * Gets the cell editor for the column.
     */
    public TableCellEditor getCellEditor()
    {
        return cellEditor;
    }

    /**
     * Sets the cell editor for the column.
     */
    public void setCellEditor(TableCellEditor cellEditor)
    {
        this.cellEditor = cellEditor;
    }

    /**
     * Factory method for ModelPropertyTableColumn.
     */
    public ModelPropertyTableColumn makeModelPropertyTableColumn(int modelIndex)
    {
        return new ModelPropertyTableColumn(modelIndex, this);
    }

    //
    // Bean property: columnComparator
    //

    /**
     * Get comparator used for comparing column values.  The default
     * implementation returns the <code>DefaultComparator</code> instance.
     *
     * @see modelobjects.util.DefaultComparator#getInstance
     */
    public Comparator getColumnComparator()
    {
        // The shared default comparator is used lazily when none was set.
        if (columnComparator == null) {
            columnComparator = DefaultComparator.getInstance();
        }
        return columnComparator;
    }

    /**
     * Set comparator used for comparing column values.
     */
    public void setColumnComparator(Comparator columnComparator)
    {
        this.columnComparator = columnComparator;
        // A DefaultRowComparator captures the column comparator at construction, so both row
        // comparators are rebuilt here; otherwise they would keep the old one.
        this.rowComparator = new DefaultRowComparator(this);
        // The reverse comparator is always rebuilt with its forward comparator so the pair stays
        // in step.
        this.reverseRowComparator =
            ReverseComparator.makeReverseComparator(rowComparator);
    }

    //
    // Bean property: rowComparator
    //

    /**
     * Get comparator used for sorting rows.  If the row comparator
     * has not been explicitly set, a <code>DefaultRowComparator</code>
     * for this column will be created and returned.
     */
    public Comparator getRowComparator()
    {
        // The row comparators are built lazily on first use.
        if (rowComparator == null) {
            rowComparator = new DefaultRowComparator(this);
            reverseRowComparator =
                ReverseComparator.makeReverseComparator(rowComparator);
        }
        return rowComparator;
    }

    /**
     * Set comparator used for sorting rows.
     */
    public void setRowComparator(Comparator rowComparator)
    {
        this.rowComparator = rowComparator;
        this.reverseRowComparator =
            ReverseComparator.makeReverseComparator(rowComparator);
    }

    /**
     * Get comparator used for reverse-sorting rows.
     */
    public Comparator getReverseRowComparator()
    {
        // Builds the row comparators if getRowComparator or a setter has not done so yet.
        if (reverseRowComparator == null) {
            getRowComparator();
        }
        return reverseRowComparator;
    }

    //
    // Bean property: columnSortable
    //

    /**
     * Query whether column is sortable.
     */
    public boolean isColumnSortable()
    {
        return columnIsSortable;
    }

    /**
     * Control whether column is sortable.
     */
    public void setColumnSortable(boolean sortable)
    {
        columnIsSortable = sortable;
    }

    //
    // Misc methods
    //

    public String toString()
    {
        // May return null when no header label was set.
        return headerLabel;
    }

    //
    // Inner classes
    //

    /**
     * The default implementation of the row comparator, which applies
     * the column comparator to extracted column values.
     */
    public static class DefaultRowComparator implements Comparator
    {
        //
        // Constructor
        //

        /**
         * Construct a default row comparator from the given column
         * adapter, using the adapter's current column comparator.
         */
        public DefaultRowComparator(TableColumnAdapter columnAdapter)
        {
            this.columnAdapter = columnAdapter;
            // The column comparator is captured once; later changes on the adapter are not seen by
            // this instance.
            columnComparator = columnAdapter.getColumnComparator();
        }

        //
        // Comparator implementation
        //

        /**
         * Compares its two row objects for order.  Returns a negative
         * integer, zero, or a positive integer as the first argument is less
         * than, equal to, or greater than the second.  Uses the column
         * comparator to compare extracted column values.
         */
        public int compare(Object row1, Object row2)
        {
            // Column index 0 is passed for both rows, so getColumnValue implementations used with
            // this comparator must not depend on the index.
            Object cell1 = columnAdapter.getColumnValue(row1, 0);
            Object cell2 = columnAdapter.getColumnValue(row2, 0);
            return columnComparator.compare(cell1, cell2);
        }

        //
        // Standard methods
        //

        public boolean equals(Object obj)
        {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            DefaultRowComparator that = (DefaultRowComparator)obj;

            // Adapters are compared by identity, comparators by equals.
            return this.columnAdapter == that.columnAdapter &&
                   this.columnComparator.equals(that.columnComparator);
        }
        
        public int hashCode()
        {
            return Objects.hash(columnAdapter, columnComparator);
        }

        //
        // Private members
        //

        private TableColumnAdapter columnAdapter;
        private Comparator         columnComparator;
    }

    //
    // Private members
    //

    private String headerLabel;
    private boolean editable;
    private Class columnClass;
    private int minWidth;
    private int maxWidth;
    private int prefWidth;
    private Comparator columnComparator;
    private Comparator rowComparator;
    private Comparator reverseRowComparator;
    private boolean columnIsSortable;
    private TableCellRenderer cellRenderer;
    private TableCellEditor cellEditor;
}
