/*
 * Presents a map-valued part of a configuration bean as a keyed management map whose keys can be
 * listed and whose entries can be added or removed, all through getRealAttributeMap. Management
 * wrappers are unwrapped before storing. A sub-bean wrapper being added is then rebound to the map
 * or list now held under its key, so later edits made through it reach that entry.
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
import java.util.Set;

public class MgmtMapBase extends MgmtSubBeanBase implements IMgmtMapBase
{
    public MgmtMapBase(IMgmtBase parent, String name, boolean isList) throws MgmtException
    {
        super(parent,name,isList);
    }

    public List getKeyNames() throws MgmtException
    {
        try
        {
            IAttributeMap map = getRealAttributeMap();
            Set entrySet = map.keySet();
            // Copies the keys into a new ArrayList, so changing the result does not touch the map;
            // order follows the key set's iteration.
            return new ArrayList(entrySet);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to getKeyNames for " + m_name + " - " + e.getMessage(),e);
        }
    }

    public void add(String key, Object value) throws MgmtException
    {
        try
        {
            IAttributeMap tmpMap = getRealAttributeMap();
            // Bean wrappers are tested before other IMgmtBase values so they are stored as their
            // config bean, not as an attribute map.
            if(value instanceof IMgmtBeanBase)
                tmpMap.put(key,((IMgmtBeanBase)value).getConfigBean());
            else
                if(value instanceof IMgmtBase)
                    tmpMap.put(key,((IMgmtBase)value).getAttributeMap());
                else
                    tmpMap.put(key,value);

            if(value instanceof MgmtSubBeanBase)
            {
                // Reads back what the map now holds for the key and points the added wrapper's
                // m_map or m_list at it; if that value is neither a map nor a list, the wrapper
                // keeps its old state.
                Object mapVal = tmpMap.get(key);
                if(mapVal instanceof IAttributeMap)
                    ((MgmtSubBeanBase)value).m_map = (IAttributeMap)mapVal;
                else
                    if(mapVal instanceof IAttributeList)
                        ((MgmtSubBeanBase)value).m_list = (IAttributeList)mapVal;
            }
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to add " + key + " - " + e.getMessage(),e);
        }
    }

    public void delete(String key) throws MgmtException
    {
        try
        {
            IAttributeMap tmpMap = getRealAttributeMap();
            tmpMap.removeAttribute(key);
        }
        catch(Exception e)
        {
            throw new MgmtException("Failed to delete " + key + " - " + e.getMessage(),e);
        }
    }
}
