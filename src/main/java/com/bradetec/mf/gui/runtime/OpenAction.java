/*
 * Action that shows the dialog's shared chooser in open mode and, only if the user approves, loads
 * the chosen file into the instruction area.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

class OpenAction extends  BasicGuiAction
{
    InvokeDiagnosticsDialog dialog = null;
    OpenAction(InvokeDiagnosticsDialog dialog)
    { 
        super("ContainerPlugin.invokeDiagnostics.browse");
        this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e)
    { 
        // Clearing the selection first keeps the chooser from starting on the previously chosen
        // file.
        dialog.getChooser().setSelectedFile(new File(""));
        
        int returnVal = dialog.getChooser().showOpenDialog(dialog);
        
        if(returnVal == JFileChooser.APPROVE_OPTION) 
        {
            dialog.setInstructions(dialog.getChooser().getSelectedFile());
        }
        
    }
}
