/*
 * Action that opens the dialog's shared chooser in save mode and, only on approval, writes
 * instructions and results to the chosen file through saveAsFile; cancelling writes nothing.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;

class SaveAction extends  BasicGuiAction
{
    InvokeDiagnosticsDialog dialog = null;
    
    public SaveAction(InvokeDiagnosticsDialog dialog)
    {
        super("ContainerPlugin.invokeDiagnostics.save");
        this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e)
    {       
        int returnVal = dialog.getChooser().showSaveDialog(dialog);
  
        if(returnVal == JFileChooser.APPROVE_OPTION) 
        {
            dialog.saveAsFile(dialog.getChooser().getSelectedFile());
        }
    }
}
