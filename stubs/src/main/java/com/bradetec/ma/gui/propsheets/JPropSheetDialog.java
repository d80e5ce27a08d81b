// Stand-in for com.bradetec.ma.gui.propsheets.JPropSheetDialog of the management console: the
// dialog that shows (and may edit) the model of a plugin.
package com.bradetec.ma.gui.propsheets;

import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.awt.Component;

import modelobjects.framework.EditForm;
import modelobjects.framework.ModelEditMediator;

/**
 * editInstance gives the dialog its plugin and model; the first time, the dialog then builds its
 * contents with initUI and binds them with initForm (both do nothing unless overridden). The
 * validator and propagator set are used by dialogs that edit configurations.
 */
public class JPropSheetDialog extends JMADialog implements EditForm
{
    private IPlugin m_plugin;
    private Object m_model;
    private boolean m_isNew;
    private boolean m_built;
    private Class m_modelClass;
    private ConfigBeanValidator m_validator;
    private ConfigBeanPropagator m_propagator;

    public JPropSheetDialog(JMAFrame parent, String name)
    {
        super(parent, name);
    }

    public JPropSheetDialog(JMADialog parent, String name)
    {
        super(parent, name);
    }

    /** A dialog editing models of the given class. */
    public JPropSheetDialog(JMAFrame parent, String name, Class modelClass)
    {
        super(parent, name);
        m_modelClass = modelClass;
    }

    protected void initUI() throws Exception
    {
    }

    protected void initForm() throws Exception
    {
    }

    /**
     * @param plugin  the plugin whose model is shown
     * @param model   the model (of the model class, when the dialog has one)
     * @param isNew   true when the model is being created
     */
    public void editInstance(IPlugin plugin, Object model, boolean isNew) throws Exception
    {
        if (m_modelClass != null && model != null && !m_modelClass.isInstance(model))
        {
            throw new IllegalArgumentException(m_name + " edits " + m_modelClass.getName() + ", not " + model.getClass().getName());
        }
        m_plugin = plugin;
        m_model = model;
        m_isNew = isNew;
        if (!m_built)
        {
            m_built = true;
            initUI();
            initForm();
        }
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public IPluginContext getPluginContext()
    {
        return (m_plugin == null) ? null : m_plugin.getPluginContext();
    }

    public Object getModel()
    {
        return m_model;
    }

    protected void setModel(Object model)
    {
        m_model = model;
    }

    public boolean isNewInstance()
    {
        return m_isNew;
    }

    public void setValidator(ConfigBeanValidator validator)
    {
        m_validator = validator;
    }

    public ConfigBeanValidator getValidator()
    {
        return m_validator;
    }

    public void setPropagator(ConfigBeanPropagator propagator)
    {
        m_propagator = propagator;
    }

    public ConfigBeanPropagator getPropagator()
    {
        return m_propagator;
    }

    /** The form of the dialog: the dialog itself. */
    public EditForm getEditForm()
    {
        return this;
    }

    public Object getEditTypeKey()
    {
        return m_name;
    }

    public Component getFormComponent()
    {
        return this;
    }

    /** The mediator binding the dialog's fields to its model; none for a plain property sheet. */
    public ModelEditMediator getModelEditMediator()
    {
        return null;
    }
}
