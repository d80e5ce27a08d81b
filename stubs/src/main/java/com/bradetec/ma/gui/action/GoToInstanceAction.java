// Stand-in for com.bradetec.ma.gui.action.GoToInstanceAction of the management console: the
// "Go to Instance" menu entry, doing what the plugin's own action does.
package com.bradetec.ma.gui.action;

import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GoToInstanceAction extends BasicPluginAction
{
    private Action m_delegate;

    public GoToInstanceAction(IPlugin plugin, Action delegate)
    {
        super(plugin, "goto.instance");
        m_delegate = delegate;
    }

    public void actionPerformed(ActionEvent event)
    {
        m_delegate.actionPerformed(event);
    }

    public boolean isEnabled()
    {
        return m_delegate.isEnabled();
    }
}
