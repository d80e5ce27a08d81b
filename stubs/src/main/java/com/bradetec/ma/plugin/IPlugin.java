// Stand-in for com.bradetec.ma.plugin.IPlugin of the management console: a node of the console's
// configuration or runtime tree, made by a plugin factory.
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;

import javax.swing.JComponent;

public interface IPlugin
{
    /** Menu types asked of getMenuItems. */
    public static final int MENU_NEW = 1;
    public static final int MENU_ACTIONS = 2;
    public static final int MENU_EDIT = 3;
    public static final int MENU_DELETE = 4;
    public static final int MENU_GOTO = 5;
    public static final int MENU_PROPERTIES = 6;

    public IPluginContext getPluginContext();

    /** The path of the node: a configuration path or a runtime name. */
    public String getPluginPath();

    /** The last name of the path. */
    public String getPluginName();

    public PluginAttributes getAttributes();

    /** The model the node shows (a ConfigBeanModel for configurations). */
    public Object getModel();

    public JComponent[] getMenuItems(int menuType);

    /** The property sheet of the node, or null when it has none. */
    public JPropSheetDialog getPropSheetDialog();

    /** The pane shown for the node, or null. */
    public IContentPane createPluginContentPane();

    /** Whether the node has children to show in the tree. */
    public boolean expand();

    /** Reloads the node's model. */
    public void refresh();

    /** Called when the node leaves the tree. */
    public void dispose();
}
