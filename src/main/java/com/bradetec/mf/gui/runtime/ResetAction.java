/*
 * Action that clears both text areas of its dialog through resetValues, which also recalculates
 * which dialog actions are enabled.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

class ResetAction extends  BasicGuiAction
{
    InvokeDiagnosticsDialog dialog = null;
    ResetAction(InvokeDiagnosticsDialog dialog)
    { 
        super("ContainerPlugin.invokeDiagnostics.reset");
        this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e)
    { 
        dialog.resetValues();
    }
}
