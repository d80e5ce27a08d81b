package com.bradetec.ma.mgmtapi.config;

import java.util.List;

/**
 * A keyed set of entries nested in a management bean.
 */
public interface IMgmtMapBase extends IMgmtSubBeanBase
{
    /**
     * Returns the keys under which add has stored entries in this map.
     */
    public List getKeyNames() throws MgmtException;

    /**
     * Stores the value under the key; management beans and sub beans are stored as their config data.
     */
    public void add(String key, Object value) throws MgmtException;
}
