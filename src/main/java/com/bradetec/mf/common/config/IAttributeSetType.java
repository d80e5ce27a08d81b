package com.bradetec.mf.common.config;

/**
 * A named list of attribute names that typed attribute sets are created from.
 */
public interface IAttributeSetType
{
    /**
     * Sets created from this type carry the names added here.
     */
    public void addAttributeName(String name) throws ReadOnlyException;

    public String[] getAttributeNames();
}
