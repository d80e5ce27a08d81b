// Stand-in for com.bradetec.ma.gui.runtime.ComponentPropSheet of the management console: the
// runtime property sheet of a component, with its General page.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;

import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

/**
 * The General page shows the component's runtime name, state, release and last error (read
 * only) and its trace mask; subclasses add to it through getGeneralPanel and add pages.
 */
public class ComponentPropSheet extends JRuntimeDialog
{
    private JPartitionPanel m_general;
    private JTextField m_name = new JTextField();
    private JTextField m_state = new JTextField();
    private JTextField m_release = new JTextField();
    private JTextField m_lastError = new JTextField();
    private JTextField m_traceMask = new JTextField();

    public ComponentPropSheet(JMAFrame parent, String name)
    {
        super(parent, name);
    }

    public JPartitionPanel getGeneralPanel()
    {
        return m_general;
    }

    protected void initUI() throws Exception
    {
        m_general = new JPartitionPanel(true, "p,p,p", null);
        JPartitionPanel info = new JPartitionPanel("General");
        info.addRow(getResourceLabel("Name"), m_name);
        info.addRow(getResourceLabel("StateString"), m_state);
        info.addRow(getResourceLabel("ReleaseVersion"), m_release);
        info.addRow(getResourceLabel("LastError"), m_lastError);
        info.addRow(getResourceLabel("TraceMask"), m_traceMask);
        m_general.add(info);
        addTabPanel("General", JPartitionPanel.wrap(m_general));
    }

    protected void initForm() throws Exception
    {
        m_name.setEditable(false);
        m_name.setText(getPlugin() == null ? "" : getPlugin().getPluginPath());
        createJTextFieldAdapter("StateString", m_state, null).setEditRule(modelobjects.framework.EditRule.NEVER);
        createJTextFieldAdapter("ReleaseVersion", m_release, null).setEditRule(modelobjects.framework.EditRule.NEVER);
        createJTextFieldAdapter("LastError", m_lastError, null).setEditRule(modelobjects.framework.EditRule.NEVER);
        createJTextFieldAdapter("TraceMask", m_traceMask, new IntToStringConverter());
    }
}
