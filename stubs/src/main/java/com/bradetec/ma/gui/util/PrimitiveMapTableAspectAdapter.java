// Stand-in for com.bradetec.ma.gui.util.PrimitiveMapTableAspectAdapter of the management console:
// shows a map of names to plain values as the rows of a row table.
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
 * Each entry of the aspect's attribute map is a row (a PrimitiveModel of key and value). The view
 * value is the map holding exactly the table's rows (a map is made when the model has none yet).
 */
public class PrimitiveMapTableAspectAdapter extends ViewAspectAdapter implements TableModelListener
{
    private JRowTable m_table;
    private IAttributeMap m_map;
    private boolean m_loading;

    public PrimitiveMapTableAspectAdapter(ModelAspectId modelAspectId, JRowTable table, EditRule editRule,
                                          ModelEditMediator mediator)
    {
        super(modelAspectId, editRule, null, mediator);
        m_table = table;
        table.getModel().addTableModelListener(this);
    }

    /** One row of the table: a key and its value. */
    public static class PrimitiveModel
    {
        private String m_key;
        private Object m_value;

        public PrimitiveModel(String key, Object value)
        {
            m_key = key;
            m_value = value;
        }

        public String getKey()
        {
            return m_key;
        }

        public Object getValue()
        {
            return m_value;
        }

        public String toString()
        {
            return m_key + "=" + m_value;
        }
    }

    public static PrimitiveModel createRowModelInstance(String key, String value)
    {
        return new PrimitiveModel(key, value);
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

    public Object getViewAspectValue()
    {
        List rows = ((IModelTableModel)m_table.getModel()).getContents();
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
            ArrayList keys = new ArrayList();
            for (Iterator i = rows.iterator(); i.hasNext(); )
            {
                PrimitiveModel row = (PrimitiveModel)i.next();
                keys.add(row.getKey());
                Object old = map.getAttribute(row.getKey());
                if (old == null || !old.equals(row.getValue()))
                {
                    map.setAttribute(row.getKey(), row.getValue());
                }
            }
            Object[] present = map.keySet().toArray();
            for (int i = 0; i < present.length; i++)
            {
                if (!keys.contains(present[i]))
                {
                    map.removeAttribute((String)present[i]);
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
                rows.add(new PrimitiveModel(key, m_map.getAttribute(key)));
            }
        }
        m_loading = true;
        try
        {
            ((IModelTableModel)m_table.getModel()).setContents(rows);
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
