// Stand-in for com.bradetec.ma.gui.runtime.ComponentPlugin of the management console: the base of
// the runtime nodes of containers and components.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JBasicMenu;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.tree.MutableTreeNode;

/**
 * A component at runtime: its model is a RuntimeBean of its MBean's attributes; it is available
 * while its state is online (3). Its actions sit in an "operations" sub-menu.
 */
public class ComponentPlugin extends AbstractRuntimePlugin
{
    private RuntimeBean m_model;

    public ComponentPlugin(IPluginContext context, String name, Map attributes)
    {
        super(context, name, attributes);
    }

    public Object getModel()
    {
        if (m_model == null && getPluginContext().getRuntimeContext().getMBeanServer() != null)
        {
            m_model = new RuntimeBean(getMBeanServer(), getRuntimeName());
        }
        return m_model;
    }

    public void refresh()
    {
        m_model = null;
    }

    protected boolean isComponentAvailable()
    {
        return getState() != null && getState().getState() == 3;
    }

    /** Whether the component has the named monitor view; components have their metrics. */
    public boolean isMonitorSupported(String name)
    {
        return "_Metrics".equals(name);
    }

    /** Start, stop, reload and clear error. */
    protected JComponent[] getOperationsMenuItems()
    {
        return new JComponent[]
        {
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.start", "start")),
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.stop", "stop",
                                                 "Are you sure you want to stop the component?")),
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.reload", "reload")),
            new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.clearError", "clearError"))
        };
    }

    public JComponent[] getPluginMenuItems()
    {
        JMenu operations = new JBasicMenu(new BasicGuiAction("runtime.operations"));
        operations.setActionCommand("operations");
        JComponent[] items = getOperationsMenuItems();
        for (int i = 0; items != null && i < items.length; i++)
        {
            operations.add(items[i]);
        }
        return new JComponent[] { operations };
    }

    /** Adds a child node. */
    public void insert(IRuntimePlugin child)
    {
        add((MutableTreeNode)child);
    }
}
