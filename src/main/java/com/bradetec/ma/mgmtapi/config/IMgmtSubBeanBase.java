package com.bradetec.ma.mgmtapi.config;

/**
 * A structured attribute (attribute map) nested in a management bean.
 */
public interface IMgmtSubBeanBase extends IMgmtBase
{
    /**
     * @return the management bean of the config bean the attribute refers to
     */
    public IMgmtBeanBase getReferenceAttribute(String attributeName) throws MgmtException;
}
