// Stand-in for com.bradetec.ma.gui.util.PrimitiveListTableAspectAdapter of the management console:
// shows a list of plain values as the rows of a row table.
package com.bradetec.ma.gui.util;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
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
 * Each value of the aspect's attribute list is a row (a PrimitiveModel). The view value is the
 * list holding the table's values in row order (a list is made when the model has none yet).
 */
public class PrimitiveListTableAspectAdapter extends ViewAspectAdapter implements TableModelListener
{
    private JRowTable m_table;
    private IAttributeList m_list;
    private boolean m_loading;

    public PrimitiveListTableAspectAdapter(ModelAspectId modelAspectId, JRowTable table, EditRule editRule,
                                           ModelEditMediator mediator)
    {
        super(modelAspectId, editRule, null, mediator);
        m_table = table;
        table.getModel().addTableModelListener(this);
    }

    /** One row of the table: one value. */
    public static class PrimitiveModel
    {
        private Object m_value;

        public PrimitiveModel(Object value)
        {
            m_value = value;
        }

        public Object getValue()
        {
            return m_value;
        }

        public void setValue(Object value)
        {
            m_value = value;
        }

        public String toString()
        {
            return String.valueOf(m_value);
        }
    }

    public static PrimitiveModel createRowModelInstance(String value)
    {
        return new PrimitiveModel(value);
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
        IAttributeList list = m_list;
        try
        {
            if (list == null)
            {
                if (rows.isEmpty())
                {
                    return null;
                }
                ConfigBeanModel owner = (ConfigBeanModel)getModelEditMediator().getModel().getModelObject();
                list = (IAttributeList)ConfigHelper.createChild(owner.getData(),
                                                                ConfigFactory.createConfigPath(getModelAspectId().getName()));
            }
            while (list.size() > 0)
            {
                list.removeAttribute(list.size() - 1);
            }
            for (Iterator i = rows.iterator(); i.hasNext(); )
            {
                list.addAttribute(((PrimitiveModel)i.next()).getValue());
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("cannot store the rows of " + getModelAspectId() + ": " + e.getMessage());
        }
        m_list = list;
        return list;
    }

    public String getViewAspectStringValue()
    {
        return String.valueOf(getViewAspectValue());
    }

    protected void setViewAspectValue(Object viewValue)
    {
        m_list = (IAttributeList)viewValue;
        ArrayList rows = new ArrayList();
        for (int i = 0; m_list != null && i < m_list.size(); i++)
        {
            rows.add(new PrimitiveModel(m_list.getAttribute(i)));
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
