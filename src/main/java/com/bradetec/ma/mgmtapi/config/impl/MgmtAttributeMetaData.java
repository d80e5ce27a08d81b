package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.mx.config.IAttributeMetaData;

/**
 * The origin of a management bean attribute, read off the config layer's attribute metadata.
 */
public class MgmtAttributeMetaData implements IMgmtAttributeMetaData
{
    private IAttributeMetaData m_metaData;

    /**
     * Every query delegates to metaData, so a null argument is accepted here but throws
     * NullPointerException on the first query.
     */
    public MgmtAttributeMetaData(IAttributeMetaData metaData)
    {
        m_metaData = metaData;
    }

    public boolean isFromPrototype()
    {
        return m_metaData.isFromPrototype();
    }

    public boolean isFromConfigBean()
    {
        return m_metaData.isFromConfigBean();
    }

    public boolean isFromConfigType()
    {
        return m_metaData.isFromConfigType();
    }

    public String toString()
    {
        return m_metaData.toString();
    }
}
