package com.bradetec.mf.common.info.impl;

import com.bradetec.mf.common.info.IAttributeInfo;

import javax.management.MBeanAttributeInfo;

/**
 * A JMX attribute description built from the component's own terms.
 */
public class AttributeInfo extends MBeanAttributeInfo implements IAttributeInfo
{
    private static final long serialVersionUID = 0L;

    /**
     * @param name        the attribute name
     * @param description what the attribute holds
     * @param type        the class name of its value
     * @param isReadable  whether it can be read
     * @param isWritable  whether it can be written
     */
    public AttributeInfo(String name, String description, String type, boolean isReadable, boolean isWritable)
    {
        // JMX takes the type before the description, the reverse of this constructor's order. The
        // final false says the attribute is not read through an "is" getter.
        super(name, type, description, isReadable, isWritable, false);
    }
}
