/*
 * Action bound to a diagnostics dialog that, when fired, hands the work to the dialog's
 * copyToClipboardAction. The key passed to the superclass names the action.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

class CopyClipboardAction extends BasicGuiAction {

    InvokeDiagnosticsDialog dialog = null;

    public CopyClipboardAction(InvokeDiagnosticsDialog dialog) {
        super("ContainerPlugin.invokeDiagnostics.copyclipboard");
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.copyToClipboardAction();
    }

}
