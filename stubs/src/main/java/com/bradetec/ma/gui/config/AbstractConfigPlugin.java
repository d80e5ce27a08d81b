// Stand-in for com.bradetec.ma.gui.config.AbstractConfigPlugin of the management console: the base
// of the nodes of the configuration tree.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.DeletePluginAction;
import com.bradetec.ma.gui.action.PastePluginAction;
import com.bradetec.ma.gui.action.PropertiesAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A configuration node. Its path in the tree is the path of its configuration (or, for a folder
 * holding one configuration, see _getPluginPath); its model is a ConfigBeanModel of the
 * configuration, loaded from the context's config server when first asked for.
 *
 * Menus: MENU_ACTIONS gives getPluginMenuItems, MENU_EDIT copy and paste, MENU_DELETE
 * getSystemMenuItems (Delete), MENU_PROPERTIES the property sheet.
 */
public abstract class AbstractConfigPlugin extends AbstractGUIPlugin implements IConfigPlugin
{
    protected Object m_model;

    public AbstractConfigPlugin(IPluginContext context, String path, Map attributes)
    {
        super(context, path, attributes);
    }

    /** The path of the node's configuration element. */
    public String _getPluginPath()
    {
        return getPluginPath();
    }

    public Object getModel()
    {
        if (m_model == null && getPluginContext() != null)
        {
            m_model = createModel(getPluginContext().getConfigContext().getConfigServer(), false);
        }
        return m_model;
    }

    /** Loads the node's configuration; null (and a message) when it cannot be loaded. */
    public Object createModel(IConfigServer configServer, boolean refreshPlugin)
    {
        try
        {
            IConfigBean bean = (IConfigBean)configServer.loadConfigElement(_getPluginPath());
            return (bean == null) ? null : new ConfigBeanModel(bean);
        }
        catch (ConfigServiceException e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot load '" + _getPluginPath() + "'.", e, false);
            return null;
        }
    }

    /** The config type of the node's configuration (loaded by TYPE and CONFIG_VERSION before that). */
    public IAttributeDescription getModelMetaData()
    {
        ConfigBeanModel model = (ConfigBeanModel)getModel();
        if (model != null)
        {
            return model.getType();
        }
        try
        {
            return getPluginContext().getConfigContext().getConfigServer()
                .loadConfigType(getAttributes().getType(), getAttributes().getConfigVersion());
        }
        catch (ConfigServiceException e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot load the type of '" + getPluginPath() + "'.", e, false);
            return null;
        }
    }

    public boolean isTemplatePrototype()
    {
        ConfigBeanModel model = (ConfigBeanModel)getModel();
        return model != null && model.getData() instanceof IConfigPrototype;
    }

    public void refresh()
    {
        m_model = null;
        getModel();
    }

    /** Called when the node's configuration changed: reloads the model. */
    public void onUpdated()
    {
        refresh();
    }

    public JComponent[] getMenuItems(int menuType)
    {
        switch (menuType)
        {
            case MENU_ACTIONS:
                return getPluginMenuItems();
            case MENU_EDIT:
                return getEditMenuItems();
            case MENU_DELETE:
                return getSystemMenuItems();
            case MENU_PROPERTIES:
                return new JComponent[] { new JBasicMenuItem(new PropertiesAction(this)) };
            default:
                return null;
        }
    }

    protected JComponent[] getSystemMenuItems()
    {
        return new JComponent[] { new JBasicMenuItem(new DeletePluginAction(this)) };
    }

    protected JComponent[] getEditMenuItems()
    {
        ArrayList items = new ArrayList();
        JComponent[] all = { getEditCutMenuItem(), getEditCopyMenuItem(), getEditPasteMenuItem(), getEditPasteSpecialMenuItem() };
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != null)
            {
                items.add(all[i]);
            }
        }
        return (JComponent[])items.toArray(new JComponent[items.size()]);
    }

    /** Cut is not offered by the console; disabled. */
    protected JComponent getEditCutMenuItem()
    {
        JBasicMenuItem item = new JBasicMenuItem(new EditAction(this, "edit.cut"));
        item.getAction().setEnabled(false);
        return item;
    }

    protected JComponent getEditCopyMenuItem()
    {
        return new JBasicMenuItem(new EditAction(this, "edit.copy"));
    }

    protected JComponent getEditPasteMenuItem()
    {
        return new JBasicMenuItem(new PastePluginAction(this));
    }

    protected JComponent getEditPasteSpecialMenuItem()
    {
        return null;
    }

    /** Copy: keeps the node as the one to paste. */
    private static class EditAction extends BasicPluginAction
    {
        EditAction(AbstractConfigPlugin plugin, String key)
        {
            super(plugin, key);
        }

        public void actionPerformed(ActionEvent event)
        {
            PastePluginAction.setClipboard((IConfigPlugin)getPlugin());
        }
    }

    /** Removes the node's configuration. */
    public void deletePlugin(IConfigServer configServer) throws Exception
    {
        configServer.removeConfigElement(_getPluginPath());
    }

    /** Stores a copy of the node's configuration under newPathName. */
    public void copyPlugin(IConfigServer configServer, String newPathName, Object context) throws Exception
    {
        IConfigBean original = (IConfigBean)configServer.loadConfigElement(_getPluginPath());
        IConfigBean copy = ConfigHelper.copyBean(original, newPathName);
        configServer.storeConfigElement(copy);
    }

    public void renamePlugin(IConfigServer configServer, String newPathName) throws Exception
    {
        configServer.rename(getPluginPath(), newPathName);
    }

    /** Called after the node's configuration was renamed. */
    public void onRenamed(String newNodePath)
    {
        m_path = newNodePath;
        setUserObject(newNodePath);
        m_model = null;
    }

    /** Makes an instance of a template for the configuration given. */
    public IConfigBean createInstance(IConfigPrototype prototype, IConfigBean configBean) throws ConfigServiceException
    {
        return ConfigHelper.createInstanceBean(prototype, configBean.getName());
    }

    /** Attributes a revert to the template leaves alone; none by default. */
    public IConfigPath[] getRevertFilteredAttributes()
    {
        return null;
    }
}
