// Stand-in for com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter of the management console:
// shows a map of attribute maps as the rows of a row table.
package com.bradetec.ma.gui.util;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Each entry of the aspect's attribute map is a row: a ConfigBeanModel of the entry, named by its
 * key. The view value is the map holding exactly the table's rows, each under its row's name (a
 * map is made when the model has none yet). Changing the rows reports a change to the mediator.
 */
public class JTableAttributeMapAspectAdapter extends ViewAspectAdapter implements TableModelListener
{
    private JRowTable m_table;
    private IAttributeMap m_map;
    private boolean m_loading;

    public JTableAttributeMapAspectAdapter(ModelAspectId modelAspectId, JRowTable table, EditRule editRule,
                                           ModelEditMediator mediator)
    {
        super(modelAspectId, editRule, null, mediator);
        m_table = table;
        table.getModel().addTableModelListener(this);
    }

    public void tableChanged(TableModelEvent event)
    {
        if (!m_loading)
        {
            fireChangeEvent();
        }
    }

    public boolean isEditable()
    {
        return m_table.isEnabled();
    }

    public void setEditable(boolean editable)
    {
        m_table.setEnabled(editable);
    }

    public Component getViewComponent()
    {
        return m_table;
    }

    private IModelTableModel tableModel()
    {
        return (IModelTableModel)m_table.getModel();
    }

    public Object getViewAspectValue()
    {
        List rows = tableModel().getContents();
        IAttributeMap map = m_map;
        try
        {
            if (map == null)
            {
                if (rows.isEmpty())
                {
                    return null;
                }
                ConfigBeanModel owner = (ConfigBeanModel)getModelEditMediator().getModel().getModelObject();
                map = (IAttributeMap)ConfigHelper.createChild(owner.getData(),
                                                              ConfigFactory.createConfigPath(getModelAspectId().getName()));
            }
            ArrayList names = new ArrayList();
            for (Iterator i = rows.iterator(); i.hasNext(); )
            {
                ConfigBeanModel row = (ConfigBeanModel)i.next();
                names.add(row.getViewName());
                if (map.getAttribute(row.getViewName()) != row.getData())
                {
                    map.setAttribute(row.getViewName(), row.getData());
                }
            }
            Object[] keys = map.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                if (!names.contains(keys[i]))
                {
                    map.removeAttribute((String)keys[i]);
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("cannot store the rows of " + getModelAspectId() + ": " + e.getMessage());
        }
        m_map = map;
        return map;
    }

    public String getViewAspectStringValue()
    {
        return String.valueOf(getViewAspectValue());
    }

    protected void setViewAspectValue(Object viewValue)
    {
        m_map = (IAttributeMap)viewValue;
        ArrayList rows = new ArrayList();
        if (m_map != null)
        {
            for (Iterator i = m_map.keySet().iterator(); i.hasNext(); )
            {
                String key = (String)i.next();
                IAttributeMap entry = (IAttributeMap)m_map.getAttribute(key);
                rows.add(new ConfigBeanModel(entry, entry.getAttributeDescription(), key));
            }
        }
        m_loading = true;
        try
        {
            tableModel().setContents(rows);
        }
        finally
        {
            m_loading = false;
        }
    }

    protected void setViewAspectStringValue(String viewValue)
    {
        throw new IllegalArgumentException("a table takes no string value: " + getModelAspectId());
    }
}
