// Stand-in for com.bradetec.ma.gui.runtime.JMonitorDialog of the management console: the
// (modeless) window showing the monitor views of a monitor plugin.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.WorkspaceWindow;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.plugin.IMonitorPlugin;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

/**
 * One tab per monitor view of the plugin shown: a table for a table model, a tree for a tree
 * model, else the model's text.
 */
public class JMonitorDialog extends JMADialog
{
    private WorkspaceWindow m_workspace;
    private IMonitorPlugin m_monitor;
    private JTabbedPane m_tabs = new JTabbedPane();

    public JMonitorDialog(JMAFrame parent, WorkspaceWindow workspace)
    {
        super(parent, "monitor");
        m_workspace = workspace;
        setModal(false);
        m_tabs.setPreferredSize(new Dimension(520, 360));
    }

    protected void maInitialize()
    {
        getContentPane().add(m_tabs, BorderLayout.CENTER);
    }

    public Action[] getButtonActions()
    {
        return new Action[] { getDefaultOKAction() };
    }

    /** Shows the views of another monitor plugin. */
    public void pluginChange(IMonitorPlugin monitor)
    {
        m_monitor = monitor;
        m_tabs.removeAll();
        String[] names = (monitor == null) ? new String[0] : monitor.getAllSupportedMonitors();
        for (int i = 0; i < names.length; i++)
        {
            Object model = monitor.getMonitorModel(names[i]);
            java.awt.Component view;
            if (model instanceof TableModel)
            {
                view = new JScrollPane(new JTable((TableModel)model));
            }
            else if (model instanceof TreeModel)
            {
                view = new JScrollPane(new JTree((TreeModel)model));
            }
            else
            {
                view = new JLabel(String.valueOf(model));
            }
            m_tabs.addTab(names[i], view);
        }
        setTitle(getDialogTitle() + (monitor == null ? "" : " - " + monitor.getPluginPath()));
    }

    /** Brings the named view to the front. */
    public void setVisibleMonitor(String name)
    {
        int index = m_tabs.indexOfTab(name);
        if (index >= 0)
        {
            m_tabs.setSelectedIndex(index);
        }
    }
}
