// Stand-in for com.bradetec.ma.gui.table.ITableContentPane of the management console: a content
// pane showing its items in a table.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.JRowTable;

public interface ITableContentPane extends IContentPane
{
    public JRowTable getTable();

    /** The row model of the selected row, or null. */
    public Object getSelectedItem();

    /** The row models of the selected rows. */
    public Object[] getSelectedItems();
}
