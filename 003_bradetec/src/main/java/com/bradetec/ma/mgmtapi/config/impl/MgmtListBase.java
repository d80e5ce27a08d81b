/*
 * Exposes a list-valued configuration attribute as a management object. It reads the size from the
 * inherited m_list when that is set, or else fetches the list from m_bean by this object's config
 * path. Edits always go through the inherited getRealAttributeList(). Each failure of any kind is
 * rethrown as an MgmtException that carries the cause's message.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeList;

public class MgmtListBase extends MgmtSubBeanBase implements IMgmtListBase
{
  public MgmtListBase(IMgmtBase parent, String attributeName, boolean createIfNecessary)
      throws MgmtException
  {
    super(parent, attributeName, createIfNecessary);
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public int getCount()
    throws MgmtException
  {
    try
    {
      // With no cached list, the list is looked up in the owning bean; if that lookup yields null,
      // size() throws and the error surfaces as "Failed to getCount".
      IAttributeList list = m_list;
      if (m_list == null)
        list = (IAttributeList) m_bean.getAttribute(getConfigPath());  
      return list.size();              
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to getCount - " + t.getMessage(), t);
    }
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public void add(Object attrValue)
    throws MgmtException
  {
    try
    {
      IAttributeList list = getRealAttributeList();
      // A bean wrapper is stored as its config bean, any other management object as its attribute
      // map, and any other value as given.
      if (attrValue instanceof IMgmtBeanBase)
        list.add(((IMgmtBeanBase)attrValue).getConfigBean());
      else if (attrValue instanceof IMgmtBase)
        list.add(((IMgmtBase)attrValue).getAttributeMap());
      else
        list.add(attrValue);
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to add - " + t.getMessage(), t);
    }
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public void insert(int insertAt, Object attrValue)
    throws MgmtException
  {
    try
    {
      IAttributeList list = getRealAttributeList();
      // Values are unwrapped the same way as in add(Object); the index is passed straight to the
      // list, so an out-of-range position fails inside the list and is reported together with
      // insertAt.
      if (attrValue instanceof IMgmtBeanBase)
        list.add(insertAt, ((IMgmtBeanBase)attrValue).getConfigBean());
      else if (attrValue instanceof IMgmtBase)
        list.add(insertAt, ((IMgmtBase)attrValue).getAttributeMap());
      else
        list.add(insertAt, attrValue);
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to insert at " + insertAt + " - " + t.getMessage(), t);
    }
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public void delete(int deleteAt)
    throws MgmtException
  {
    try
    {
      IAttributeList list = getRealAttributeList();
      // Removes by position; what a bad index does is up to the attribute list, and any error it
      // throws is wrapped.
      list.removeAttribute(deleteAt);
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to delete at " + deleteAt + " - " + t.getMessage(), t);
    }
  }

}
