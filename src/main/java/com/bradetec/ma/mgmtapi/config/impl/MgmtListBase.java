/*
 * Presents a list-valued part of a configuration bean as a management list that can be counted,
 * appended to, inserted into and deleted from, with management wrappers turned into stored objects
 * before writing. State comes from MgmtSubBeanBase: getCount prefers the cached m_list and
 * otherwise reads the list from m_bean at getConfigPath(), while the changing operations all go
 * through getRealAttributeList. Each failure is wrapped in MgmtException with the original as its
 * cause.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeList;

public class MgmtListBase extends MgmtSubBeanBase implements IMgmtListBase
{
    public MgmtListBase(IMgmtBase parent, String name, boolean isList) throws MgmtException
    {
        super(parent,name,isList);
    }

    public int getCount() throws MgmtException
    {
        try
        {
            IAttributeList tmpList;
            if(m_list != null)
                tmpList = m_list;
            else
                tmpList = (IAttributeList)m_bean.getAttribute(getConfigPath());
            return tmpList.size();
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to getCount - " + e.getMessage(),e);
        }
    }

    public void add(Object value) throws MgmtException
    {
        try
        {
            IAttributeList tmpList = getRealAttributeList();
            // A bean wrapper is tested first and stored as its config bean, any other IMgmtBase as
            // its attribute map, and anything else as it is; insert applies the same rule at an
            // index.
            if(value instanceof IMgmtBeanBase)
                tmpList.add(((IMgmtBeanBase)value).getConfigBean());
            else
                if(value instanceof IMgmtBase)
                    tmpList.add(((IMgmtBase)value).getAttributeMap());
                else
                    tmpList.add(value);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to add - "+e.getMessage(),e);
        }
    }

    public void insert(int index, Object value) throws MgmtException
    {
        try
        {
            // The index goes straight to the attribute list, and whatever that list throws for it
            // is wrapped with the index in the message.
            IAttributeList tmpList = getRealAttributeList();
            if(value instanceof IMgmtBeanBase)
                tmpList.add(index,((IMgmtBeanBase)value).getConfigBean());
            else
                if(value instanceof IMgmtBase)
                    tmpList.add(index,((IMgmtBase)value).getAttributeMap());
                else
                    tmpList.add(index,value);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to insert at " + index + " - " + e.getMessage(),e);
        }
    }

    public void delete(int index) throws MgmtException
    {
        try
        {
            IAttributeList tmpList = getRealAttributeList();
            // Removes by position through the attribute list's own removeAttribute.
            tmpList.removeAttribute(index);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to delete at " + index + " - " + e.getMessage(),e);
        }
    }
}
