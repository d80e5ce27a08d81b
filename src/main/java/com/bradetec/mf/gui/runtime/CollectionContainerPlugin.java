/*
 * Specializes the collection plugin for container collections with its own table and operations
 * menu. createPluginContentPane returns a three-column container table bound to this plugin. The
 * menu replaces the parent's with shutdown and clearLogFile, each a RuntimeAction naming the
 * operation to invoke and a confirmation message, since both act on every container in the
 * collection.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

import javax.swing.JComponent;

/**
 *     Collection Container plugin
 */
public class CollectionContainerPlugin 
    extends CollectionPlugin
{
    /**
     *  constructor
     */
    public CollectionContainerPlugin( IPluginContext context, String instanceName, Map attributes )
    {
        super( context, instanceName, attributes );
    }

    /**
     *  return our content pane
     */
    public IContentPane createPluginContentPane()
    {
        // A new content pane bound to this plugin is created on each call.
        return new CollectionContainerContentPane( this );
    }

    /**
     *  Operation menuitems (overrides parent class)
     */
    protected JComponent[] getOperationsMenuItems()
    {
        // implement our custom operations on this plugin
        return new JComponent[] 
        {
            new JBasicMenuItem( new RuntimeAction( this, "ContainerPlugin.shutdown", "shutdown", "Are you sure you want to shutdown all containers in this collection?" ) ),
            new JBasicMenuItem( new RuntimeAction( this, "ContainerPlugin.clearLogFile", "clearLogFile", "Are you sure you want to clear the collection containers log files?" ) )
        };
    }
}
