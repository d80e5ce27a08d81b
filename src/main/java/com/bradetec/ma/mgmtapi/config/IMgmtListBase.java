package com.bradetec.ma.mgmtapi.config;

/**
 * A list attribute nested in a management bean.
 */
public interface IMgmtListBase extends IMgmtSubBeanBase
{
    /**
     * Returns the number of entries in the nested list.
     */
    public int getCount() throws MgmtException;
}
