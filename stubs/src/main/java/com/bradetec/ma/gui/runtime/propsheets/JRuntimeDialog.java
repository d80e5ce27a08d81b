// Stand-in for com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog of the management console:
// the property sheet of a runtime object, its fields bound to MBean attributes.
package com.bradetec.ma.gui.runtime.propsheets;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IPlugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Fields are bound by attribute name to the model, a RuntimeBean; OK writes the changed
 * attributes to the MBean. Pages are tabs. Labels come from the sheet's package Resources (key:
 * the attribute name), else the attribute name.
 */
public class JRuntimeDialog extends JPropSheetDialog
{
    private Mediator m_mediator = new Mediator();
    private JTabbedPane m_tabs = new JTabbedPane();
    private Action m_okAction;

    public JRuntimeDialog(JMAFrame parent, String name)
    {
        super(parent, name);
        getContentPane().add(m_tabs, BorderLayout.CENTER);
    }

    public JRuntimeDialog(JMADialog parent, String name)
    {
        super(parent, name);
        getContentPane().add(m_tabs, BorderLayout.CENTER);
    }

    private static class Mediator extends ModelEditMediator
    {
        private List m_ids = new ArrayList();

        public synchronized void addViewAspectAdapter(ViewAspectAdapter adapter)
        {
            if (!m_ids.contains(adapter.getModelAspectId()))
            {
                m_ids.add(adapter.getModelAspectId());
            }
            super.addViewAspectAdapter(adapter);
        }
    }

    public ModelEditMediator getMediator()
    {
        return m_mediator;
    }

    public ModelEditMediator getModelEditMediator()
    {
        return m_mediator;
    }

    public void addTabPanel(String title, Component panel)
    {
        m_tabs.addTab(title, panel);
    }

    public void editInstance(IPlugin plugin, Object model, boolean isNew) throws Exception
    {
        super.editInstance(plugin, model, isNew);
        if (model instanceof RuntimeBean)
        {
            ModelAspectId[] ids = (ModelAspectId[])m_mediator.m_ids.toArray(new ModelAspectId[m_mediator.m_ids.size()]);
            m_mediator.editModelObject(new RuntimeBeanAdapter((RuntimeBean)model, ids));
        }
    }

    public Action getDefaultOKAction()
    {
        if (m_okAction == null)
        {
            m_okAction = new BasicGuiAction("dialog.ok")
            {
                public void actionPerformed(ActionEvent event)
                {
                    try
                    {
                        if (m_mediator.getModel() != null)
                        {
                            m_mediator.apply();
                        }
                        close(CLOSE_OK);
                    }
                    catch (Exception e)
                    {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot apply the changes: " + e.getMessage(), e, true);
                    }
                }
            };
        }
        return m_okAction;
    }

    public JTextFieldAdapter createJTextFieldAdapter(String attribute, JTextField field, ViewValueConverter converter)
    {
        return new JTextFieldAdapter(ModelAspectId.forName(attribute), field, EditRule.ALWAYS, converter, m_mediator);
    }

    public JCheckBoxAdapter createJCheckBoxAdapter(String attribute, JCheckBox box, ViewValueConverter converter)
    {
        return new JCheckBoxAdapter(ModelAspectId.forName(attribute), box, EditRule.ALWAYS, converter, m_mediator);
    }

    public String getResourceLabel(String attribute)
    {
        String value = ResourceManager.findString(getClass(), ResourceManager.BUNDLE, attribute);
        return (value != null) ? value : attribute;
    }

    public String getResourceUnit(String unit)
    {
        return ResourceManager.getString(getClass(), unit);
    }

    public String getResourceString(Object[] parts)
    {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
        {
            key.append(i > 0 ? "." : "").append(parts[i]);
        }
        return ResourceManager.getString(getClass(), key.toString());
    }

    /** The attributes of a RuntimeBean as aspects; propagation writes them to the MBean. */
    private static class RuntimeBeanAdapter extends ModelObjectAdapter
    {
        private RuntimeBean m_bean;
        private ModelDescriptor m_descriptor;

        RuntimeBeanAdapter(RuntimeBean bean, ModelAspectId[] ids)
        {
            m_bean = bean;
            ModelAspectAdapter[] adapters = new ModelAspectAdapter[ids.length];
            for (int i = 0; i < ids.length; i++)
            {
                adapters[i] = new ModelAspectAdapter(ids[i], false)
                {
                    public Object getAspectValue(Object modelObject)
                    {
                        try
                        {
                            return ((RuntimeBean)modelObject).getAttribute(getModelAspectId().getName());
                        }
                        catch (IllegalArgumentException e)
                        {
                            return null;
                        }
                    }

                    public void setAspectValue(Object modelObject, Object value) throws PropertyVetoException
                    {
                        ((RuntimeBean)modelObject).setAttribute(getModelAspectId().getName(), value);
                    }
                };
            }
            m_descriptor = new ModelDescriptor(adapters);
        }

        public Object getModelObject()
        {
            return m_bean;
        }

        public ModelDescriptor getModelDescriptor()
        {
            return m_descriptor;
        }

        public void propagateModelEdit() throws ModelPropagationException
        {
            try
            {
                m_bean.commit();
            }
            catch (Exception e)
            {
                throw new ModelPropagationException(e.getMessage(), e);
            }
        }
    }
}
