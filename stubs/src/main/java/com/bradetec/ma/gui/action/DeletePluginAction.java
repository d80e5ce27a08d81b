// Stand-in for com.bradetec.ma.gui.action.DeletePluginAction of the management console: deletes
// the configuration of a node after asking.
package com.bradetec.ma.gui.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Asks, then lets the plugin delete its configuration and takes the node out of the tree; the
 * plugin may refuse by throwing (a cancelled confirmation of its own included).
 */
public class DeletePluginAction extends BasicPluginAction
{
    public DeletePluginAction(IConfigPlugin plugin)
    {
        super(plugin, "edit.delete");
    }

    public void actionPerformed(ActionEvent event)
    {
        IConfigPlugin plugin = (IConfigPlugin)getPlugin();
        MgmtConsole console = MgmtConsole.getMgmtConsole();
        if (console.showConfirmDialog("Delete '" + plugin.getPluginPath() + "'?", "Delete Configuration",
                                      JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        try
        {
            IConfigServer server = plugin.getPluginContext().getConfigContext().getConfigServer();
            plugin.deletePlugin(server);
            plugin.getPluginContext().getWorkspace().removePlugin(plugin);
        }
        catch (Exception e)
        {
            console.notifyMessage(4, "Cannot delete '" + plugin.getPluginPath() + "'.", e, true);
        }
    }
}
