package com.bradetec.mf.common.config;

/**
 * A change of an element delivered to change handlers.
 */
public interface IElementChange
{
    /**
     * @return the new element (type 0 or 3), its delta (type 1) or the deleted element (type 2)
     */
    public IBasicElement getElement();

    /**
     * @return 0 new element, 1 modified element, 2 deleted element, 3 replaced element
     */
    public short getChangeType();
}
