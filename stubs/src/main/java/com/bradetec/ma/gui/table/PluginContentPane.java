// Stand-in for com.bradetec.ma.gui.table.PluginContentPane of the management console: the content
// pane of a plugin, a table of its items.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.plugin.IPlugin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;

/**
 * A table of the plugin's items; by default its items are the plugin's children in the tree,
 * shown in one Name column. The table is made on first use, so subclasses may set their fields
 * after the constructor. A double click runs the default action; the right button shows the
 * menu entries of the types 4 to 6 (see IPlugin).
 */
public class PluginContentPane extends JPanel implements IContentPane
{
    private IPlugin m_plugin;
    private JRowTable m_table;

    public PluginContentPane(IPlugin plugin)
    {
        super(new BorderLayout());
        m_plugin = plugin;
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public TableColumn[] getColumns()
    {
        return new TableColumn[] { new ObjectColumn(0, "Name", 100) };
    }

    /** The row models shown: the plugin's children. */
    protected List getRows()
    {
        ArrayList rows = new ArrayList();
        if (m_plugin instanceof TreeNode)
        {
            for (Enumeration e = ((TreeNode)m_plugin).children(); e.hasMoreElements(); )
            {
                rows.add(e.nextElement());
            }
        }
        return rows;
    }

    public JRowTable getTable()
    {
        if (m_table == null)
        {
            m_table = new JRowTable(getColumns(), getClass().getName());
            add(new ExtendedJScrollPane(m_table), BorderLayout.CENTER);
            m_table.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent event)
                {
                    if (event.getClickCount() == 2 && m_table.getSelectedRowCount() == 1)
                    {
                        BasicAction action = getDefaultAction();
                        if (action != null && action.isEnabled())
                        {
                            action.actionPerformed(new ActionEvent(m_table, ActionEvent.ACTION_PERFORMED, "default"));
                        }
                    }
                }

                public void mousePressed(MouseEvent event)
                {
                    showMenu(event);
                }

                public void mouseReleased(MouseEvent event)
                {
                    showMenu(event);
                }
            });
        }
        return m_table;
    }

    private void showMenu(MouseEvent event)
    {
        if (!event.isPopupTrigger())
        {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (int type = 4; type <= 6; type++)
        {
            JComponent[] items = getMenuItems(type);
            for (int i = 0; items != null && i < items.length; i++)
            {
                popup.add(items[i]);
            }
        }
        if (popup.getComponentCount() > 0)
        {
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    public JComponent[] getMenuItems(int menuType)
    {
        return null;
    }

    public BasicAction getDefaultAction()
    {
        return null;
    }

    public void refresh()
    {
        ((IModelTableModel)getTable().getModel()).setContents(getRows());
    }

    public Object getSelectedItem()
    {
        int row = getTable().getSelectedRow();
        return (row < 0) ? null : ((IModelTableModel)getTable().getModel()).getRowModel(row);
    }

    public Object[] getSelectedItems()
    {
        int[] rows = getTable().getSelectedRows();
        Object[] items = new Object[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            items[i] = ((IModelTableModel)getTable().getModel()).getRowModel(rows[i]);
        }
        return items;
    }
}
