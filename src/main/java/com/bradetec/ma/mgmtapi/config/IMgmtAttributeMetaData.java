package com.bradetec.ma.mgmtapi.config;

/**
 * Tells where the value of a management bean attribute comes from: the bean's prototype (template),
 * the bean itself or the config type's default.
 */
public interface IMgmtAttributeMetaData
{
    /**
     * Each of the three queries names one possible source of the value.
     */
    public boolean isFromPrototype();

    public boolean isFromConfigBean();

    public boolean isFromConfigType();
}
