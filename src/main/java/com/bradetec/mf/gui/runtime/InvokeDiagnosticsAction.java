package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

/**
 * Action that opens a diagnostics dialog for a container or container collection.
 */
public class InvokeDiagnosticsAction extends BasicGuiAction
{
    /**
     * The plugin that the diagnostics dialog is opened for.
     */
    private AbstractRuntimePlugin    plugin = null;

    public InvokeDiagnosticsAction(AbstractRuntimePlugin targetPlugin)
    {
        super("ContainerPlugin.invokeDiagnostics");
        this.plugin = targetPlugin;
    }

    /**
     * Each invocation builds a new dialog, so several may be open at once.
     */
    public void actionPerformed(ActionEvent e)
    {
        // invoke a diagnostics dialog box for the selected Runtime object
        InvokeDiagnosticsDialog dlg = new InvokeDiagnosticsDialog(plugin);
        dlg.setVisible(true);
    }


    /**
     * Enabled for an available container, or for a container collection
     * whose state is 3 or 6.
     */
    public boolean isEnabled()
    {
        // Any other plugin type leaves the action disabled.
        boolean enabled = false;
        
        if (plugin instanceof ContainerPlugin)
        {
            enabled = ((ContainerPlugin)plugin).isComponentAvailable();
        }
        else if (plugin instanceof CollectionContainerPlugin)
        {
            // Read on each query so the action tracks the collection's current state.
            short state = ((CollectionContainerPlugin)plugin).getAttributes().getState().getState();
            enabled = ((state == 3) ||
                       (state == 6));
        }
        
        return enabled;
    }
 
    

}
