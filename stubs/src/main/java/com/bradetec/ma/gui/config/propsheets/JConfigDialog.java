// Stand-in for com.bradetec.ma.gui.config.propsheets.JConfigDialog of the management console: the
// property sheet that edits a configuration through the modelobjects edit framework.
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JComboBoxAdapter;
import modelobjects.framework.swing.JTextAreaAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Fields are bound to config paths of the model (a ConfigBeanModel) through a ModelEditMediator;
 * editInstance loads the model into them (as a new object when isNew). OK applies the edit: the
 * mediator writes the fields into the model, the validator set checks it and the propagator
 * stores it; a failure is shown and the sheet stays open. Cancel drops the edit.
 *
 * Labels come from the resources: the bundle named after the config type (in the sheet's
 * package, keys are config paths, as GenerateBeanProperties writes them), then the "Resources"
 * bundle of the sheet's package; without either, a label is the path's last name.
 */
public class JConfigDialog extends JPropSheetDialog
{
    protected IAttributeDescription m_metaData;
    private AspectMediator m_mediator = new AspectMediator();
    private ConfigBeanModelAdapter m_adapter;
    private Action m_okAction;

    public JConfigDialog(JMAFrame parent, String name, IAttributeDescription metaData)
    {
        super(parent, name);
        m_metaData = metaData;
    }

    public JConfigDialog(JMADialog parent, String name, IAttributeDescription metaData)
    {
        super(parent, name);
        m_metaData = metaData;
    }

    /** A mediator that knows the aspects its fields show. */
    private static class AspectMediator extends ModelEditMediator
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

        ModelAspectId[] getAspectIds()
        {
            return (ModelAspectId[])m_ids.toArray(new ModelAspectId[m_ids.size()]);
        }
    }

    public IAttributeDescription getModelMetaData()
    {
        return m_metaData;
    }

    public ModelEditMediator getMediator()
    {
        return m_mediator;
    }

    public ModelEditMediator getModelEditMediator()
    {
        return m_mediator;
    }

    /** The adapter of the model being edited. */
    public ConfigBeanModelAdapter getModelAdapter()
    {
        return m_adapter;
    }

    public void editInstance(IPlugin plugin, Object model, boolean isNew) throws Exception
    {
        super.editInstance(plugin, model, isNew);
        m_adapter = new ConfigBeanModelAdapter((ConfigBeanModel)model, m_mediator.getAspectIds(), getValidator(),
                                               getPropagator());
        if (isNew)
        {
            m_mediator.editModelAsNewObject(m_adapter);
        }
        else
        {
            m_mediator.editModelObject(m_adapter);
        }
    }

    /** Applies the sheet's edit to its model; throws what validation or storing threw. */
    public void apply() throws Exception
    {
        m_mediator.apply();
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
                        apply();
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

    protected void maCleanup()
    {
        if (getCloseCommand() != CLOSE_OK && m_adapter != null && m_mediator.hasUnappliedChanges())
        {
            m_mediator.discardEdit();
        }
    }

    public ModelAspectId getModelAspectId(IConfigPath path)
    {
        return ModelAspectId.forName(path.toString());
    }

    private EditRule defaultRule(IConfigPath path)
    {
        return isFieldEditOnInit(path) ? EditRule.FOR_INIT : EditRule.ALWAYS;
    }

    public JTextFieldAdapter createJTextFieldAdapter(IConfigPath path, JTextField field, ViewValueConverter converter)
    {
        return new JTextFieldAdapter(getModelAspectId(path), field, defaultRule(path), converter, m_mediator);
    }

    public JTextAreaAdapter createJTextAreaAdapter(IConfigPath path, JTextArea area, ViewValueConverter converter)
    {
        return new JTextAreaAdapter(getModelAspectId(path), area, defaultRule(path), converter, m_mediator);
    }

    public JCheckBoxAdapter createJCheckBoxAdapter(IConfigPath path, JCheckBox box, ViewValueConverter converter)
    {
        return new JCheckBoxAdapter(getModelAspectId(path), box, defaultRule(path), converter, m_mediator);
    }

    public JComboBoxAdapter createJComboBoxAdapter(IConfigPath path, JComboBox box, ViewValueConverter converter)
    {
        return new JComboBoxAdapter(getModelAspectId(path), box, defaultRule(path), converter, m_mediator);
    }

    /** The description of the attribute at the path, or null. */
    protected IAttributeDescription getAttributeDescription(IConfigPath path)
    {
        if (m_metaData == null || path == null || path.toString().equals(ConfigBeanModel.NAME.toString()))
        {
            return null;
        }
        try
        {
            return m_metaData.getAttributeDescription(path);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /** The values the attribute at the path may take (its enumeration), or none. */
    public String[] getStringEnumeration(IConfigPath path)
    {
        IAttributeDescription desc = getAttributeDescription(path);
        Object values = (desc == null) ? null : desc.getProperty("mx.config.enumeration");
        if (values instanceof IAttributeList)
        {
            IAttributeList list = (IAttributeList)values;
            String[] result = new String[list.size()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = String.valueOf(list.getAttribute(i));
            }
            return result;
        }
        return new String[0];
    }

    /** Whether the field may be edited only while the configuration is made ("PATH.editOnInit"). */
    public boolean isFieldEditOnInit(IConfigPath path)
    {
        return "true".equalsIgnoreCase(findResource(path.toString() + ".editOnInit"));
    }

    private String typeName()
    {
        if (m_metaData instanceof IConfigType)
        {
            return ((IConfigType)m_metaData).getName();
        }
        Object name = (m_metaData == null) ? null : m_metaData.getProperty("mx.config.configTypeName");
        return (name == null) ? null : name.toString();
    }

    /** The value of key in the type's bundle or the sheet's Resources, or null. */
    protected String findResource(String key)
    {
        String value = null;
        String type = typeName();
        if (type != null)
        {
            value = ResourceManager.findString(getClass(), type, key);
        }
        if (value == null)
        {
            value = ResourceManager.findString(getClass(), ResourceManager.BUNDLE, key);
        }
        return value;
    }

    /** The label of the attribute at the path, its tooltip from "PATH.tooltip" when there is one. */
    public JLabel getResourceLabel(IConfigPath path)
    {
        String value = findResource(path.toString());
        return label((value != null) ? value : path.getLastComponent(), path.toString());
    }

    public JLabel getResourceLabel(IConfigPath path, String key)
    {
        String value = findResource(key);
        return (value != null) ? label(value, key) : getResourceLabel(path);
    }

    public JLabel getResourceLabel(String key)
    {
        String value = findResource(key);
        return label((value != null) ? value : key, key);
    }

    private JLabel label(String text, String key)
    {
        JLabel label = new JLabel(text);
        String tooltip = findResource(key + ".tooltip");
        if (tooltip != null && tooltip.length() > 0)
        {
            label.setToolTipText(tooltip);
        }
        return label;
    }

    public String getResourceUnit(String unit)
    {
        return ResourceManager.getString(getClass(), unit);
    }

    public String getResourceString(String key)
    {
        String value = findResource(key);
        return (value != null) ? value : key;
    }

    /** The parts joined with '.' as the key ({NAME, "label"} gives "_NAME.label"). */
    public String getResourceString(Object[] parts)
    {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                key.append('.');
            }
            key.append(parts[i]);
        }
        return getResourceString(key.toString());
    }
}
