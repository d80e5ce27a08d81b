/*
 * Exposes a map-valued configuration attribute as a management object keyed by name. Adding a
 * value unwraps management objects into the config bean or attribute map they hold. When the added
 * value is itself a sub-bean wrapper, it is then pointed at the object the map actually stores.
 * Lookups and edits all go through the inherited getRealAttributeMap().
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;

import java.util.ArrayList;
import java.util.List;

public class MgmtMapBase extends MgmtSubBeanBase implements IMgmtMapBase
{  
  public MgmtMapBase(IMgmtBase parent, String attributeName, boolean createIfNecessary)
      throws MgmtException
  {
    super(parent, attributeName, createIfNecessary);
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public List getKeyNames()
    throws MgmtException
  {
    try
    {
      // Copies the key set into a new ArrayList, so the caller gets a snapshot that later map
      // changes do not alter.
      return new ArrayList(getRealAttributeMap().keySet());
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to getKeyNames for " + m_name + " - " + t.getMessage(), t);
    }
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
  public void add(String keyName, Object attrValue)
    throws MgmtException
  {
    try
    {
      IAttributeMap map = getRealAttributeMap();
      if (attrValue instanceof IMgmtBeanBase)
        map.put(keyName, ((IMgmtBeanBase)attrValue).getConfigBean());
      else if (attrValue instanceof IMgmtBase)
        map.put(keyName, ((IMgmtBase)attrValue).getAttributeMap());
      else
        map.put(keyName, attrValue);

      // this can be a map or list - keep the sub-bean object updated
      if (attrValue instanceof MgmtSubBeanBase)
      {
        // Reads back what the map now holds under the key, so the wrapper's m_map or m_list points
        // at the stored object and not at what was passed to put.
        Object value = map.get(keyName);
        if (value instanceof IAttributeMap)
          ((MgmtSubBeanBase)attrValue).m_map = (IAttributeMap)value;
        else if (value instanceof IAttributeList)
          ((MgmtSubBeanBase)attrValue).m_list = (IAttributeList)value;
      }            
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to add " + keyName + " - " + t.getMessage(), t);
    }
  }
/*------------------------------------------------------------------------------
//----------------------------------------------------------------------------*/
public void delete(String keyName)
    throws MgmtException
  {
    // Only Exception is caught here, so Errors pass through unwrapped, unlike in add.
    try
    {
      IAttributeMap map = getRealAttributeMap();
      map.removeAttribute(keyName);
    }
    catch(Exception e)
    {
      throw new MgmtException("Failed to delete " + keyName + " - " + e.getMessage(), e);
    } 
  }
}
