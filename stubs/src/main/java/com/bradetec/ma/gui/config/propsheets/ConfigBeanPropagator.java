// Stand-in for com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator of the management
// console: stores a configuration edited in a property sheet.
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;

/**
 * A model whose data is a configuration (IConfigBean) is stored in the bean's config server: a
 * new one under its parent folder with the name given in the sheet, an existing one stored and
 * then renamed when its name was changed. A model of a map inside a configuration is left to whoever
 * stores that configuration.
 */
public class ConfigBeanPropagator
{
    private IConfigPlugin m_plugin;

    public ConfigBeanPropagator()
    {
    }

    public ConfigBeanPropagator(IConfigPlugin plugin)
    {
        m_plugin = plugin;
    }

    public IConfigPlugin getPlugin()
    {
        return m_plugin;
    }

    /** The path with its last name replaced ("/a/b" and "c" give "/a/c"). */
    static String pathWithName(String path, String name)
    {
        if (path == null)
        {
            return "/" + name;
        }
        return path.substring(0, path.lastIndexOf('/') + 1) + name;
    }

    public void propagateModelEdit(ModelObjectAdapter adapter) throws ModelPropagationException
    {
        store(adapter, false);
    }

    public void propagateModelCreation(ModelObjectAdapter adapter) throws ModelPropagationException
    {
        store(adapter, true);
    }

    public void propagateModelDeletion(ModelObjectAdapter adapter) throws ModelPropagationException
    {
        ConfigBeanModel model = (ConfigBeanModel)adapter.getModelObject();
        if (model.getData() instanceof IConfigBean)
        {
            IConfigBean bean = (IConfigBean)model.getData();
            try
            {
                bean.getConfigServer().removeConfigElement(bean.getName());
            }
            catch (Exception e)
            {
                throw new ModelPropagationException(e.getMessage(), e);
            }
        }
    }

    private void store(ModelObjectAdapter adapter, boolean created) throws ModelPropagationException
    {
        ConfigBeanModel model = (ConfigBeanModel)adapter.getModelObject();
        if (!(model.getData() instanceof IConfigBean))
        {
            return;
        }
        IConfigBean bean = (IConfigBean)model.getData();
        IConfigServer server = bean.getConfigServer();
        try
        {
            String name = model.getViewName();
            String path = (name == null || name.trim().length() == 0) ? bean.getName() : pathWithName(bean.getName(), name.trim());
            if (!path.equals(bean.getName()) && (created || bean.isNew()))
            {
                bean.setName(path);
            }
            String oldPath = bean.getName();
            server.storeConfigElement(bean);
            if (!path.equals(oldPath))
            {
                server.rename(oldPath, path);
            }
        }
        catch (Exception e)
        {
            throw new ModelPropagationException(e.getMessage(), e);
        }
    }
}
