// Stand-in for com.bradetec.ma.gui.util.ExtendedJTable of the management console: the console's
// table, with its base cell renderer.
package com.bradetec.ma.gui.util;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table with single-line rows, no grid and a header that cannot be reordered.
 */
public class ExtendedJTable extends JTable
{
    public ExtendedJTable()
    {
        init();
    }

    public ExtendedJTable(TableModel model)
    {
        super(model);
        init();
    }

    private void init()
    {
        setShowGrid(false);
        getTableHeader().setReorderingAllowed(false);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Renders a cell as a label aligned as given; a value's text is its toString, and long text
     * shows whole as the tooltip.
     */
    public static class ExtendedTableCellRenderer extends DefaultTableCellRenderer
    {
        public ExtendedTableCellRenderer()
        {
            this(JLabel.LEFT);
        }

        public ExtendedTableCellRenderer(int alignment)
        {
            setHorizontalAlignment(alignment);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setIcon(null);
            String text = getText();
            setToolTipText((text != null && text.length() > 0) ? text : null);
            return this;
        }
    }
}
