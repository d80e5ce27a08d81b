// Stand-in for com.bradetec.ma.gui.util.BasicPluginAction of the management console: an action on
// a plugin (menu entries of the tree and of content panes).
package com.bradetec.ma.gui.util;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

/**
 * An action bound to one plugin; its context is the plugin's.
 */
public abstract class BasicPluginAction extends BasicAction
{
    private IPlugin m_plugin;

    public BasicPluginAction(IPlugin plugin, String key)
    {
        super(key);
        m_plugin = plugin;
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public IPluginContext getContext()
    {
        return (m_plugin != null) ? m_plugin.getPluginContext() : super.getContext();
    }
}
