// Stand-in for com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator of the management
// console: checks a configuration edited in a property sheet before it is stored.
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * The base rules, which plugins extend: a model's name (its NAME aspect) must not be empty, and a
 * new configuration must not take the path of one that exists.
 */
public class ConfigBeanValidator
{
    public void validateModelEdit(ModelObjectAdapter adapter) throws ModelValidationException
    {
        checkName(adapter);
    }

    public void validateModelCreation(ModelObjectAdapter adapter) throws ModelValidationException
    {
        String name = checkName(adapter);
        ConfigBeanModel model = (ConfigBeanModel)adapter.getModelObject();
        if (model.getData() instanceof IConfigBean && name != null)
        {
            IConfigBean bean = (IConfigBean)model.getData();
            String path = ConfigBeanPropagator.pathWithName(bean.getName(), name);
            IConfigServer server = bean.getConfigServer();
            if (server != null && server.pathExists(path))
            {
                throw new ModelValidationException("'" + path + "' already exists.");
            }
        }
    }

    public void validateModelDeletion(ModelObjectAdapter adapter) throws ModelValidationException
    {
    }

    /** The name shown in the sheet, or null when the sheet has no name field. */
    private String checkName(ModelObjectAdapter adapter) throws ModelValidationException
    {
        ConfigBeanModel model = (ConfigBeanModel)adapter.getModelObject();
        if (!(adapter instanceof ConfigBeanModelAdapter)
            || !((ConfigBeanModelAdapter)adapter).hasAspect(ModelAspectId.forName(ConfigBeanModel.NAME.toString())))
        {
            return null;
        }
        String name = model.getViewName();
        if (name == null || name.trim().length() == 0)
        {
            throw new ModelValidationException("A name is required.");
        }
        return name.trim();
    }
}
