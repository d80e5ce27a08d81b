// Stand-in for com.bradetec.ma.gui.action.GoToConfigurationAction of the management console: the
// "Go to Configuration" menu entry, doing what the plugin's own action does.
package com.bradetec.ma.gui.action;

import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GoToConfigurationAction extends BasicPluginAction
{
    private Action m_delegate;

    public GoToConfigurationAction(IPlugin plugin, Action delegate)
    {
        super(plugin, "goto.configuration");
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
