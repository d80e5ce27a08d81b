/*
 * Extends the file chooser so that approval first appends the active custom filter's extension to
 * the chosen name, then checks by dialog type. On save, replacing an existing file needs
 * confirmation; on open, a missing file is reported and the selection is not approved.
 */
package com.bradetec.mf.gui.runtime;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class DignosticsFileChooser extends JFileChooser{
    DignosticsFileChooser(){

    }


    /**
     * Appends the filter's extension if missing, then confirms overwrite on save
     * or checks existence on open before approving.
     */
    public void approveSelection(){
        File selectedFile = getSelectedFile();

        if (getFileFilter() instanceof CustomFileFilter) {
            CustomFileFilter customFilter =  (CustomFileFilter)getFileFilter();
            // For example, with a filter type of ".log", "diag" becomes "diag.log", while
            // "diag.log" is left unchanged.
            if(!selectedFile.getAbsolutePath().endsWith(customFilter.getFilterType())){
                selectedFile= new File (selectedFile.getAbsolutePath() +customFilter.getFilterType());
            }
        }

        if(getDialogType() == JFileChooser.SAVE_DIALOG) {
            setSelectedFile(selectedFile);    
            if(selectedFile.exists()){
                int result = JOptionPane.showConfirmDialog(this,selectedFile.getAbsolutePath()+ " already exists. \n Do you want to replace it","Save",JOptionPane.YES_NO_OPTION);
                // Closing the confirmation without answering matches neither case, so the
                // selection is not approved.
                switch(result){
                    case JOptionPane.YES_OPTION:
                        super.approveSelection();
                        break;
                    case JOptionPane.NO_OPTION:
                        setVisible(true);
                        break;
                }
            }else{
                super.approveSelection();
            }
            
        } else if (getDialogType() == JFileChooser.OPEN_DIALOG) {
            // The superclass approval is reached only when the file exists; otherwise the chooser
            // stays available for another choice.
            if(!selectedFile.exists()) {
                JOptionPane.showMessageDialog(this,getSelectedFile().getAbsolutePath() + " does not exists.","Open",JOptionPane.ERROR_MESSAGE) ;
                setVisible(true);
            } else {
                setSelectedFile(selectedFile);
                super.approveSelection();
            }
        }
    }
}
