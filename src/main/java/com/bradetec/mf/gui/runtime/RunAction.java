/*
 * Action that starts the dialog's diagnostics run and then recomputes enabled actions from the
 * current text of both areas.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

class RunAction extends  BasicGuiAction
{
    InvokeDiagnosticsDialog dialog = null;
    RunAction(InvokeDiagnosticsDialog dialog)
    { 
        super("ContainerPlugin.invokeDiagnostics.run");
        this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e)
    { 
        dialog.runInstructions();
        dialog.enableActions();
    }
}
