package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeMetaData;

import java.io.Serializable;

/**
 * The meta data of an attribute of an element.
 */
final class AttributeMetaData implements IAttributeMetaData, Serializable
{
    private static final long serialVersionUID = 0L;

    private boolean m_fromTemplate;

    /**
     * The flag is fixed here; the class offers no way to change it.
     */
    AttributeMetaData(boolean fromTemplate)
    {
        m_fromTemplate = fromTemplate;
    }

    public boolean isFromTemplate()
    {
        return m_fromTemplate;
    }
}
