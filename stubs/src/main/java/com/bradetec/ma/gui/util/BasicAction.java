// Stand-in for com.bradetec.ma.gui.util.BasicAction of the management console: the base of the
// console's actions.
package com.bradetec.ma.gui.util;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.IPluginContext;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action whose name is read from the resources of its class under "action.KEY.name"; without
 * a key it takes no name.
 */
public abstract class BasicAction extends AbstractAction
{
    protected String m_key;

    public BasicAction()
    {
    }

    public BasicAction(String key)
    {
        m_key = key;
        if (key != null)
        {
            putValue(Action.NAME, ResourceManager.getString(getClass(), "action." + key + ".name"));
            putValue(Action.ACTION_COMMAND_KEY, key);
        }
    }

    /** The key the action was made with. */
    public String getKey()
    {
        return m_key;
    }

    /** The plugin context of the console's selected workspace window. */
    public IPluginContext getContext()
    {
        return MgmtConsole.getMgmtConsole().getSelectedWorkspaceWindow().getContext();
    }
}
