// Stand-in for the management console's model adapter of configurations: gives the edit framework
// the aspects of a ConfigBeanModel and runs a property sheet's validator and propagator.
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import java.beans.PropertyVetoException;

import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;

/**
 * Each aspect is named by a config path: its value is the attribute at that path in the model's
 * data (setting null removes the attribute), except ConfigBeanModel.NAME, which is the model's
 * view name. Validation goes to the validator given (none: nothing to check), propagation to the
 * propagator given (none: a plain ConfigBeanPropagator).
 */
public class ConfigBeanModelAdapter extends ModelObjectAdapter
{
    private ConfigBeanModel m_model;
    private ModelDescriptor m_descriptor;
    private ConfigBeanValidator m_validator;
    private ConfigBeanPropagator m_propagator;

    public ConfigBeanModelAdapter(ConfigBeanModel model, ModelAspectId[] aspects, ConfigBeanValidator validator,
                                  ConfigBeanPropagator propagator)
    {
        m_model = model;
        m_validator = validator;
        m_propagator = (propagator != null) ? propagator : new ConfigBeanPropagator();
        ModelAspectAdapter[] adapters = new ModelAspectAdapter[aspects.length];
        for (int i = 0; i < aspects.length; i++)
        {
            adapters[i] = new ConfigPathAspectAdapter(aspects[i]);
        }
        m_descriptor = new ModelDescriptor(adapters);
    }

    public Object getModelObject()
    {
        return m_model;
    }

    public ModelDescriptor getModelDescriptor()
    {
        return m_descriptor;
    }

    public boolean hasAspect(ModelAspectId id)
    {
        ModelAspectAdapter[] adapters = m_descriptor.getModelAspectAdapters();
        for (int i = 0; i < adapters.length; i++)
        {
            if (adapters[i].getModelAspectId() == id)
            {
                return true;
            }
        }
        return false;
    }

    /** The value of any aspect, whether or not a field of the sheet shows it. */
    public Object getAspectValue(ModelAspectId id)
    {
        return valueOf(m_model, id);
    }

    static Object valueOf(ConfigBeanModel model, ModelAspectId id)
    {
        if (id.getName().equals(ConfigBeanModel.NAME.toString()))
        {
            return model.getViewName();
        }
        IAttributeMap data = model.getData();
        return (data == null) ? null : data.getAttribute(ConfigFactory.createConfigPath(id.getName()));
    }

    public void validateModel() throws ModelValidationException
    {
        if (m_validator != null)
        {
            m_validator.validateModelEdit(this);
        }
    }

    public void validateNewModel() throws ModelValidationException
    {
        if (m_validator != null)
        {
            m_validator.validateModelCreation(this);
        }
    }

    public void validateModelDeletion() throws ModelValidationException
    {
        if (m_validator != null)
        {
            m_validator.validateModelDeletion(this);
        }
    }

    public void propagateModelEdit() throws ModelPropagationException
    {
        m_propagator.propagateModelEdit(this);
    }

    public void propagateModelCreation() throws ModelPropagationException
    {
        m_propagator.propagateModelCreation(this);
    }

    public void propagateModelDeletion() throws ModelPropagationException
    {
        m_propagator.propagateModelDeletion(this);
    }

    /** Reads and writes the attribute at the aspect's path. */
    private static class ConfigPathAspectAdapter extends ModelAspectAdapter
    {
        private IConfigPath m_path;

        ConfigPathAspectAdapter(ModelAspectId id)
        {
            super(id, false);
            m_path = ConfigFactory.createConfigPath(id.getName());
        }

        public Object getAspectValue(Object modelObject)
        {
            return valueOf((ConfigBeanModel)modelObject, getModelAspectId());
        }

        public void setAspectValue(Object modelObject, Object value) throws PropertyVetoException
        {
            ConfigBeanModel model = (ConfigBeanModel)modelObject;
            if (getModelAspectId().getName().equals(ConfigBeanModel.NAME.toString()))
            {
                model.setViewName((String)value);
                return;
            }
            IAttributeMap data = model.getData();
            try
            {
                if (value == null)
                {
                    if (data.getAttribute(m_path) != null)
                    {
                        data.removeAttribute(m_path);
                    }
                }
                else if (data.getAttribute(m_path) != value)
                {
                    data.setAttribute(m_path, value);
                }
            }
            catch (Exception e)
            {
                throw new PropertyVetoException(e.getMessage(),
                    new java.beans.PropertyChangeEvent(model, m_path.toString(), data.getAttribute(m_path), value));
            }
        }
    }
}
