/*
 * Supplies the runtime plugin for a component collection: a content pane built around this plugin
 * and an operations menu of start, stop, reload and clearError items. Start and stop are nested
 * actions that keep their target plugin so that, whenever they are asked, they can decide whether
 * they are enabled from the collection's numeric state. Reload and clearError use the shared
 * RuntimeAction directly.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JComponent;

public class CollectionComponentPlugin extends CollectionPlugin
{

    public CollectionComponentPlugin(IPluginContext context, String collectionName, Map attributes)
    {
        super(context, collectionName, attributes);
    }


    /**
     * Create the Component Collection content panel.
     */
    public IContentPane createPluginContentPane()
    {
        return new CollectionComponentContentPane(this);
    }
    

    /**
     * A new array and new actions are built on each call. Stop and reload carry a confirmation
     * text, while start and clearError are built without one.
     */
    protected JComponent[] getOperationsMenuItems()
    {
        return new JComponent[]
        {
            new JBasicMenuItem(new StartAction(this, this)),
            new JBasicMenuItem(new StopAction(this, this)),
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.reload", "reload", "Are you sure you want to reload this component collection?")),
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.clearError", "clearError"))
        };
    }

    // 
    // ACTIONS
    //

    static class StartAction extends RuntimeAction
    {
        IRuntimePlugin plugin = null;
        private final CollectionComponentPlugin owner;
        public StartAction(CollectionComponentPlugin targetOwner, IRuntimePlugin targetPlugin)
        {
            super(targetPlugin, "ComponentPlugin.start", "start");
            this.owner = targetOwner;
            // Kept so that isEnabled reads the target's current state each time rather than a
            // value fixed at construction.
            plugin = targetPlugin;
            
        }
        
        public void actionPerformed(ActionEvent e)
        {
            invokeAction();
        }
        
        public boolean isEnabled()
        {            
            // disabled while the collection is in state 3
            boolean isEnabled = ((plugin.getAttributes().getState().getState()) != 3);
            return isEnabled;
        }
    }

    static class StopAction extends RuntimeAction
    {
        IRuntimePlugin plugin = null;
        private final CollectionComponentPlugin owner;
        public StopAction(CollectionComponentPlugin targetOwner, IRuntimePlugin targetPlugin)
        {
            super(targetPlugin, "ComponentPlugin.stop", "stop", "Are you sure you want to stop all components in this collection?");
            this.owner = targetOwner;
            plugin = targetPlugin;
            
        }
        
        public void actionPerformed(ActionEvent e)
        {
            invokeAction();
        }
        
        public boolean isEnabled()
        {
            // disabled while the collection is in state 1
            boolean isEnabled = ((plugin.getAttributes().getState().getState()) != 1);
            return isEnabled;
        }
    }

}
