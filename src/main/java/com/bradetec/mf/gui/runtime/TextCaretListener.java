/*
 * Caret listener that enables cut and copy only while a selection exists, where dot and mark
 * differ, e.g. dot 4 and mark 9; equal positions disable both.
 */
package com.bradetec.mf.gui.runtime;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class TextCaretListener implements CaretListener
{
    InvokeDiagnosticsDialog dialog = null;
    
    public TextCaretListener(InvokeDiagnosticsDialog dialog)
    {
        this.dialog = dialog;
    }
    
       public void caretUpdate(CaretEvent e)
       {
           int from = e.getDot();
           int to = e.getMark();
           
           dialog.enableEditActions(from != to);
       }
}
