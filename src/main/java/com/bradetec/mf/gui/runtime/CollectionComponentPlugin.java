/*
 * Specializes the collection plugin for component collections with its own table and operations
 * menu. createPluginContentPane returns a four-column component table bound to this plugin. The
 * operations menu replaces the parent's with start, stop, reload and clearError, each a
 * RuntimeAction pairing a resource key with the operation name it invokes on this plugin. Stop and
 * reload carry a confirmation message because they act on the whole collection.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

import javax.swing.JComponent;

/**
 *     Collection Component plugin
 */
public class CollectionComponentPlugin 
    extends CollectionPlugin
{
    /**
     *  constructor
     */
    public CollectionComponentPlugin( IPluginContext context, String instanceName, Map attributes )
    {
        super( context, instanceName, attributes );
    }

    /**
     *  return our content pane
     */
    public IContentPane createPluginContentPane()
    {
        // A new content pane bound to this plugin is created on each call.
        return new CollectionComponentContentPane( this );
    }

    /**
     *  Operation menuitems (overrides parent class)
     */
    protected JComponent[] getOperationsMenuItems()
    {
        // implement our custom operations on this plugin
        return new JComponent[] 
        {
            new JBasicMenuItem( new RuntimeAction( this, "ComponentPlugin.start", "start" ) ),
            new JBasicMenuItem( new RuntimeAction( this, "ComponentPlugin.stop", "stop", "Are you sure you want to stop all components in this collection?" ) ),
            new JBasicMenuItem( new RuntimeAction( this, "ComponentPlugin.reload", "reload", "Are you sure you want to reload this component collection?" ) ),
            new JBasicMenuItem( new RuntimeAction( this, "ComponentPlugin.clearError", "clearError" ) )
        };
    }
}
