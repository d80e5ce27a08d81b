// Stand-in for com.bradetec.ma.gui.table.IContentPane of the management console: what the console
// shows on the right for a selected plugin.
package com.bradetec.ma.gui.table;

import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.plugin.IPlugin;

import javax.swing.JComponent;

public interface IContentPane
{
    public IPlugin getPlugin();

    /** The menu entries of the given menu type (see IPlugin) for the selected items, or null. */
    public JComponent[] getMenuItems(int menuType);

    /** The action run by a double click on an item, or null. */
    public BasicAction getDefaultAction();

    /** Reloads the pane's items from its plugin. */
    public void refresh();
}
