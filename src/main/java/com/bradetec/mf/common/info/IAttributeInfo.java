package com.bradetec.mf.common.info;

/**
 * Describes a management attribute of a component.
 */
public interface IAttributeInfo extends IManagementInfo
{
    /**
     * @return the class name of the attribute's value.
     */
    public String getType();

    /**
     * AttributeInfo hands this flag and isWritable to JMX unchanged, and both may be true.
     */
    public boolean isReadable();

    public boolean isWritable();
}
