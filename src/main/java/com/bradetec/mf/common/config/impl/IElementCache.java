package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * Keeps the attributes of cached elements out of the elements themselves.
 */
public interface IElementCache
{
    /**
     * Takes the attributes of the element into the cache.
     */
    public void storeAttributes(Element element);

    /**
     * @return the attributes of the element, read back from the cache
     */
    public IAttributeSet getAttributes(Element element);

    /**
     * Drops the attributes of the element from the cache.
     */
    public void removeAttributes(String elementName);

    /**
     * Sets the size (in bytes) of the attributes kept in memory.
     */
    public void adjustSize(int newSize);
}
