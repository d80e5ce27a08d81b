package com.bradetec.mf.common.config;

/**
 * The changes of an element between two versions.
 */
public interface IDeltaElement extends IBasicElement
{
    /**
     * @return an IDeltaAttributeSet, or an IAttributeSet when the attributes were replaced whole
     */
    public Object getDeltaAttributes();

    /**
     * Byte form of the delta.
     */
    public byte[] toBytes();
}
