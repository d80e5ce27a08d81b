package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;

import java.util.ArrayList;

/**
 * The meta attribute names defined for the folders or for the links of a view, kept as a string
 * list in the top attribute set of the view element. A Boolean item at the end of the list marks
 * it read only (View.setReadOnly): no name can be added any more.
 */
final class ViewAttributesList implements IAttributeSetType
{
    private IAttributeSet m_topAttributeSet;
    private String m_listName;

    ViewAttributesList(IAttributeSet topAttributeSet, String listName)
    {
        m_topAttributeSet = topAttributeSet;
        m_listName = listName;
    }

    /**
     * The list, created empty the first time it is asked for.
     */
    private IAttributeList getList() throws ReadOnlyException
    {
        // Returns the stored list, or creates an empty one under the list name when there is none
        // yet.
        IAttributeList list = (IAttributeList)m_topAttributeSet.getAttribute(m_listName);
        if (list == null)
        {
            // A ReadOnlyException from creating the list passes through unchanged; any other
            // failure becomes an unchecked IllegalStateException that keeps only the message.
            try
            {
                list = m_topAttributeSet.createAttributeList(m_listName);
            }
            catch (ReadOnlyException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Can't create " + m_listName + ": " + e.getMessage());
            }
        }
        return list;
    }

    public void addAttributeName(String name) throws ReadOnlyException
    {
        IAttributeList list = getList();
        ArrayList items = list.getItems();
        // Only the last item is checked for the Boolean marker, so the marker has to stay at the
        // end of the list.
        if (!items.isEmpty() && items.get(items.size() - 1) instanceof Boolean)
        {
            throw new ReadOnlyException("New attributes cannot be added to type ", m_listName);
        }
        // Adding a name that is already listed does nothing, so each name appears once.
        if (items.contains(name))
        {
            return;
        }
        list.addStringItem(name);
    }

    public String[] getAttributeNames()
    {
        // Reads without creating the list, so asking for names never changes the set; with no list
        // the result is an empty array.
        IAttributeList list = (IAttributeList)m_topAttributeSet.getAttribute(m_listName);
        ArrayList names = new ArrayList();
        if (list != null)
        {
            ArrayList items = list.getItems();
            for (int i = 0; i < items.size(); i++)
            {
                // Only strings are names, so the Boolean read-only marker is skipped.
                if (items.get(i) instanceof String)
                {
                    names.add(items.get(i));
                }
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }
}
