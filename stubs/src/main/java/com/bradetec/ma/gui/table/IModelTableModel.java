// Stand-in for com.bradetec.ma.gui.table.IModelTableModel of the management console: the table
// model of row tables.
package com.bradetec.ma.gui.table;

/**
 * A table model over row model objects (see modelobjects' IModelTableModel), which can also
 * append a row.
 */
public interface IModelTableModel extends modelobjects.util.swing.IModelTableModel
{
    public void addRow(Object rowModel);
}
