// Stand-in for com.bradetec.ma.gui.util.JRowTableButtonPanel of the management console: the
// Add / Edit / Remove buttons beside a row table.
package com.bradetec.ma.gui.util;

import com.bradetec.ma.gui.table.IModelTableModel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A column of Add, Edit and Remove buttons for a row table. Edit is enabled with exactly one row
 * selected, Remove with any; the default remove action deletes the selected rows from the
 * table's model. Edit runs on a double click too.
 */
public class JRowTableButtonPanel extends JButtonPanel
{
    private JRowTable m_table;
    private JButton m_add;
    private JButton m_edit;
    private JButton m_remove;
    private Action m_removeAction;

    public JRowTableButtonPanel(JRowTable table)
    {
        this(table, 5, 0, 5);
    }

    public JRowTableButtonPanel(JRowTable table, int gap, int insetV, int insetH)
    {
        super(true, gap, insetV, insetH);
        m_table = table;
        m_removeAction = new BasicGuiAction("JRowTableButtonPanel.remove")
        {
            public void actionPerformed(ActionEvent event)
            {
                int[] rows = m_table.getSelectedRows();
                IModelTableModel model = (IModelTableModel)m_table.getModel();
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    model.deleteRow(rows[i]);
                }
            }
        };
        m_add = addButton(new BasicGuiAction("JRowTableButtonPanel.add"));
        m_edit = addButton(new BasicGuiAction("JRowTableButtonPanel.edit"));
        m_remove = addButton(m_removeAction);
        addRemainder();
        m_add.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent event)
            {
                updateButtons();
            }
        });
        table.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent event)
            {
                if (event.getClickCount() == 2 && m_edit.isEnabled() && m_edit.getAction() != null)
                {
                    m_edit.doClick();
                }
            }
        });
        updateButtons();
    }

    private void updateButtons()
    {
        int count = m_table.getSelectedRowCount();
        m_edit.setEnabled(count == 1 && m_edit.getAction() != null && m_edit.getAction().isEnabled());
        m_remove.setEnabled(count > 0 && m_table.isEnabled());
    }

    public void setAddAction(Action action)
    {
        m_add.setAction(action);
        m_add.setEnabled(action.isEnabled());
    }

    public void setEditAction(Action action)
    {
        m_edit.setAction(action);
        updateButtons();
    }

    public void setRemoveAction(Action action)
    {
        m_remove.setAction(action);
        updateButtons();
    }

    /** The default action removing the selected rows. */
    public Action getRemoveAction()
    {
        return m_removeAction;
    }
}
