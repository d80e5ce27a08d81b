// Stand-in for com.bradetec.ma.plugin.AbstractGUIPlugin of the management console: the base of the
// plugins, a node of the console's tree.
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node for a path (a configuration path or a runtime name) with the attributes its
 * factory gave. Its text in the tree is the last name of the path.
 */
public abstract class AbstractGUIPlugin extends DefaultMutableTreeNode implements IPlugin
{
    private IPluginContext m_context;
    protected String m_path;
    private PluginAttributes m_attributes;
    private boolean m_displayable = true;

    public AbstractGUIPlugin(IPluginContext context, String path, Map attributes)
    {
        m_context = context;
        m_path = path;
        m_attributes = new PluginAttributes(attributes);
        setUserObject(path);
    }

    public IPluginContext getPluginContext()
    {
        return m_context;
    }

    public String getPluginPath()
    {
        return m_path;
    }

    public String getPluginName()
    {
        return (m_path == null) ? "" : m_path.substring(m_path.lastIndexOf('/') + 1);
    }

    public PluginAttributes getAttributes()
    {
        return m_attributes;
    }

    public Object getModel()
    {
        return null;
    }

    /** The tooltip of the node: its type's display name and its path. */
    public String getToolTipText()
    {
        String type = m_attributes.getDisplayType();
        return (type == null) ? getPluginPath() : type + ": " + getPluginPath();
    }

    public boolean isDisplayable()
    {
        return m_displayable;
    }

    public void setDisplayable(boolean displayable)
    {
        m_displayable = displayable;
    }

    public JComponent[] getMenuItems(int menuType)
    {
        return (menuType == MENU_ACTIONS) ? getPluginMenuItems() : null;
    }

    /** The node's own actions; none by default. */
    public JComponent[] getPluginMenuItems()
    {
        return null;
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        return null;
    }

    public IContentPane createPluginContentPane()
    {
        return null;
    }

    public boolean expand()
    {
        return getAllowsChildren();
    }

    public void refresh()
    {
    }

    public void dispose()
    {
    }

    public String toString()
    {
        return getPluginName();
    }
}
