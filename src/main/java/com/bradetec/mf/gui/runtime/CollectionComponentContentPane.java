/*
 * Supplies the table for a component collection: four state columns, Name, Container, State and
 * Last Error, each given 25 as its last argument. The plugin passed in is handed unchanged to the
 * collection pane base class.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;

import javax.swing.table.TableColumn;

/**
 *  Collection Component Table
 */
public class CollectionComponentContentPane 
    extends CollectionContentPane
{
    /**
     *  Constructor
     */
    public CollectionComponentContentPane( IPlugin plugin )
    {
        super( plugin );
    }

    /**
     *  return columns
     */
    public TableColumn[] getColumns()
    {
        return new TableColumn[]
        {
            new StateTableColumn( this, 0, "Name", 0, 25 ),
            new StateTableColumn( this, 1, "Container", 3, 25 ),
            new StateTableColumn( this, 2, "State", 1, 25 ),
            new StateTableColumn( this, 3, "Last Error", 4, 25 )
        };
    }
}
