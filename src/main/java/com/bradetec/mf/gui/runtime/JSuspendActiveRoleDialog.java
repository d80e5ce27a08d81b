/*
 * Asks the user for a time in seconds, with help text worded for either a container or an agent
 * manager, as chosen by the constructor flag. The dialog builds its widgets in maInitialize. The
 * OK action parses the time field, and a non-integer or negative entry produces an error message
 * and skips the default OK behaviour. getTime returns the parsed value, which is null until OK has
 * parsed a number.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JSuspendActiveRoleDialog extends JMADialog
{
    private JTextField m_timeField;
    private Integer m_time;
    private Action m_okAction;
    private boolean m_bContainerOperation = false;

    public JSuspendActiveRoleDialog(JMAFrame parent, String title, boolean bContainerOperation)
    {
        super(parent, title);
        m_bContainerOperation = bContainerOperation;
        // The OK action reads m_timeField only when clicked, so maInitialize must have created the
        // field by then.
        m_okAction = new OKAction(this, getDefaultOKAction());
    }

    public void maInitialize()
    {
    	JPartitionPanel panel = new JPartitionPanel(
    			true,
    			"p,r", // row sizes: preferred size, expandable size
    			"", // no title for extern border
    			0);

    	JPartitionPanel textPanel = new JPartitionPanel(
                                    false,
                                    "p,r",
                                    null,
                                    1);

        // "p,r,p" gives the three cells used by the single row: label, field and unit text.
        JPartitionPanel logLevelPanel = new JPartitionPanel(
                                    false,
                                    "p,r,p",
                                    null,
                                    1,
                                    5,
                                    0);

        m_timeField = new JTextField(20);
        // The help text resource key depends on whether this is a container or an agent manager
        // operation.
        JTextArea helpText = new JTextArea(ResourceManager.getString(getClass(), m_bContainerOperation ? "dialog.container.ft.suspend_active.help.label" : "dialog.agent_manager.ft.suspend_active.help.label"));
        helpText.setWrapStyleWord(true);
        helpText.setLineWrap(true);
        helpText.setEditable(false);
        helpText.setRows(3);

        m_timeField.setText("");
        textPanel.addRow(helpText);

        // Giving the text area the panel's background makes the read-only help read as a label.
        helpText.setBackground(textPanel.getBackground());

        logLevelPanel.addRow("Time", m_timeField, "seconds");

        panel.add(textPanel);
        panel.add(logLevelPanel);
    	getContentPane().add(JPartitionPanel.wrap(panel));
    }    
    
    public void maCleanup()
    {
    }

    public boolean expand()
    {
        return false;
    }

    public Integer getTime()
    {
        return m_time;
    }
    
    
    public Action[] getButtonActions()
    {
        List actions = new ArrayList();

        actions.add(m_okAction);
        actions.add(getDefaultCancelAction());

        return (Action[]) actions.toArray(new Action[actions.size()]);    
    }    
    
    static class OKAction extends BasicGuiAction
    {
        private final JSuspendActiveRoleDialog dialog;

        public OKAction(JSuspendActiveRoleDialog dialog, Action action)
        {
            super("dialog.ok", action);
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // "30" gives 30. The initially empty field, or text such as "abc", throws
                // NumberFormatException.
                dialog.m_time = new Integer(dialog.m_timeField.getText());
            }
            catch (NumberFormatException nfe)
            {
                // Returning before super.actionPerformed leaves the default OK behaviour unrun.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Invalid value.", nfe, true);
                return;
            }

            // Zero is accepted, and only values below 0 are rejected.
            if (dialog.m_time.intValue() < 0)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Invalid time. Can't be less then 0.", true);
                return;
            }

            super.actionPerformed(e);
        }
    }
}
