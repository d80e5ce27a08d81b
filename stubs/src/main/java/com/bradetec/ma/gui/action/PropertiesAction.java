// Stand-in for the management console's "Properties" action: opens the property sheet of a
// plugin on its model.
package com.bradetec.ma.gui.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

import java.awt.event.ActionEvent;

public class PropertiesAction extends BasicPluginAction
{
    public PropertiesAction(IPlugin plugin)
    {
        super(plugin, "edit.properties");
    }

    public void actionPerformed(ActionEvent event)
    {
        MgmtConsole.getMgmtConsole().showProperties(getPlugin());
    }

    public boolean isEnabled()
    {
        return getPlugin().getModel() != null;
    }
}
