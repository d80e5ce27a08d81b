/*
 * Supplies the runtime plugin for a container collection: a content pane built around this plugin
 * and an operations menu of restart, shutdown, clear log file and diagnostics items.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

import javax.swing.JComponent;

public class CollectionContainerPlugin extends CollectionPlugin
{
    public CollectionContainerPlugin(IPluginContext context,
                                      String collectionName, Map attributes)
    {
        super(context, collectionName, attributes);
    }


    /**
     * Create the Container Collection content panel.
     */
    public IContentPane createPluginContentPane()
    {
        return new CollectionContainerContentPane(this);
    }
    

    // 
    // OPERATIONS MENU ITEMS
    //

    protected JComponent[] getOperationsMenuItems()
    {
        // The first three items each carry a confirmation text. The diagnostics item is enabled
        // only while this collection's state is 3 or 6, as InvokeDiagnosticsAction checks.
        return new JComponent[]
        {
            new JBasicMenuItem(new RuntimeAction(this, "ContainerPlugin.restart", "restart", "Are you sure you want to restart all containers in this collection?")),
            new JBasicMenuItem(new RuntimeAction(this, "ContainerPlugin.shutdown", "shutdown", "Are you sure you want to shutdown all containers in this collection?")),
            new JBasicMenuItem(new RuntimeAction(this, "CollectionPlugin.clearLogFile", "clearLogFile", "Are you sure you want to clear the collection containers log files?")),
            new JBasicMenuItem(new InvokeDiagnosticsAction(this))
            
        };
    }

}
