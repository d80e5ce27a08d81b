// Stand-in for com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter of the management
// console: a button that asks for a password and holds it as the aspect's value.
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * The password is never shown: the button opens a dialog asking for it twice; when both match
 * the new password becomes the view value. With showValue true the dialog starts filled in.
 */
public class JPasswordButtonViewAspectAdapter extends ViewAspectAdapter implements ActionListener
{
    private JButton m_button;
    private String m_password = "";
    private boolean m_showValue;

    public JPasswordButtonViewAspectAdapter(ModelAspectId modelAspectId, JButton button, EditRule editRule,
                                            ViewValueConverter converter, ModelEditMediator mediator,
                                            boolean showValue)
    {
        super(modelAspectId, editRule, converter, mediator);
        m_button = button;
        m_showValue = showValue;
        if (button.getText() == null || button.getText().length() == 0)
        {
            button.setText("Password...");
        }
        button.addActionListener(this);
    }

    public void actionPerformed(ActionEvent event)
    {
        JPasswordField first = new JPasswordField(m_showValue ? m_password : "", 20);
        JPasswordField second = new JPasswordField(m_showValue ? m_password : "", 20);
        JPartitionPanel panel = new JPartitionPanel("");
        panel.addRow("Password", first);
        panel.addRow("Confirm", second);
        int answer = JOptionPane.showConfirmDialog(m_button, panel, "Password", JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
        {
            return;
        }
        if (!Arrays.equals(first.getPassword(), second.getPassword()))
        {
            JOptionPane.showMessageDialog(m_button, "The passwords do not match.");
            return;
        }
        m_password = new String(first.getPassword());
        fireChangeEvent();
    }

    public boolean isEditable()
    {
        return m_button.isEnabled();
    }

    public void setEditable(boolean editable)
    {
        m_button.setEnabled(editable);
    }

    public Component getViewComponent()
    {
        return m_button;
    }

    public Object getViewAspectValue()
    {
        return m_password;
    }

    public String getViewAspectStringValue()
    {
        return m_password;
    }

    protected void setViewAspectValue(Object viewValue)
    {
        m_password = (viewValue == null) ? "" : viewValue.toString();
    }

    protected void setViewAspectStringValue(String viewValue)
    {
        m_password = (viewValue == null) ? "" : viewValue;
    }
}
