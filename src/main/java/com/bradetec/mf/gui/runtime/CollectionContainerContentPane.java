/*
 * Supplies the table for a container collection: three state columns, Name, Host and State, with
 * 50 as the last argument for Name and 25 for the other two.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;

import javax.swing.table.TableColumn;

/**
 *  Collection Container Table
 */
public class CollectionContainerContentPane 
    extends CollectionContentPane
{
    /**
     *  Constructor
     */
    public CollectionContainerContentPane( IPlugin plugin )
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
            new StateTableColumn( this, 0, "Name", 0, 50 ),
            new StateTableColumn( this, 1, "Host", 2, 25 ),
            new StateTableColumn( this, 2, "State", 1, 25 )
        };
    }
}
