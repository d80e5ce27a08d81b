/*
 * Action that closes a diagnostics dialog: when fired, it disposes the dialog it was constructed
 * with.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

class CloseAction extends BasicGuiAction {

    InvokeDiagnosticsDialog dialog = null;

    public CloseAction(InvokeDiagnosticsDialog dialog) {
        super("ContainerPlugin.invokeDiagnostics.close");
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.dispose();       
    }

}
