/*
 * Listens to a text document and calls the diagnostics dialog's enableActions after every insert,
 * removal or attribute change, so the dialog can refresh which of its actions are enabled whenever
 * the text changes.
 */
package com.bradetec.mf.gui.runtime;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CustomDocumentListener implements DocumentListener {
    
    InvokeDiagnosticsDialog dialog = null;

    CustomDocumentListener(InvokeDiagnosticsDialog dialog) {
        this.dialog = dialog ;
    }

    
    public void changedUpdate(DocumentEvent e) {
        dialog.enableActions();
        
    }
    
    public void insertUpdate(DocumentEvent e) {
        dialog.enableActions();
    }
    
    public void removeUpdate(DocumentEvent e) {
        dialog.enableActions();
    }

}
