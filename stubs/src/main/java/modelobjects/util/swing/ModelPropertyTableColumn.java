// Stand-in for modelobjects.util.swing.ModelPropertyTableColumn of the bundled modelobjects
// library: a table column set up from a TableColumnAdapter.
package modelobjects.util.swing;

import javax.swing.table.TableColumn;

/**
 * A table column for one model index whose header, widths, renderer and editor come from a
 * column adapter.
 */
public class ModelPropertyTableColumn extends TableColumn {

    public ModelPropertyTableColumn(int modelIndex, TableColumnAdapter columnAdapter) {
        super(modelIndex, columnAdapter.getPreferredWidth(),
              columnAdapter.getCellRenderer(), columnAdapter.getCellEditor());
        setHeaderValue(columnAdapter.getHeaderLabel());
        // A width of 0 or less means "not given": TableColumn's own limits stay.
        if (columnAdapter.getMinimumWidth() > 0) {
            setMinWidth(columnAdapter.getMinimumWidth());
        }
        if (columnAdapter.getMaximumWidth() > 0) {
            setMaxWidth(columnAdapter.getMaximumWidth());
        }
        setPreferredWidth(columnAdapter.getPreferredWidth());
    }
}
