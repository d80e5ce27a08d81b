/*
 * Lets the user edit a path list held in a text field: the field's text is split into an array
 * with Helper.stringToArray, those paths are preselected in a JPathChooser, and on approval the
 * selection is joined back with Helper.arrayToString and written to the field. Any exception is
 * printed and the field keeps its text.
 */
package com.bradetec.mf.gui.config.action;

import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JPathChooser;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class ClassEditorAction extends BasicGuiAction
{
    private JTextField  m_field;
    
    public ClassEditorAction(JTextField field)
    {
        super( "ClassEditorAction" );
        m_field = field;        
    }

    public void actionPerformed( ActionEvent e )
    {
        try
        {
            String value = m_field.getText();            
            String[] paths = Helper.stringToArray(value);
            
            JPathChooser pathChooser = new JPathChooser();
            pathChooser.setSelectedPaths( paths );
            int result = pathChooser.showDialog( m_field );
            // Any result other than approval leaves the field untouched.
            if( result == JFileChooser.APPROVE_OPTION )
            {            
                paths = pathChooser.getSelectedPaths();

                String newValue = Helper.arrayToString(paths);
                // The text is written only when the joined string differs, so an unchanged
                // selection sets nothing.
                if( !newValue.equals( m_field.getText() ))
                {
                    m_field.setText(newValue);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
