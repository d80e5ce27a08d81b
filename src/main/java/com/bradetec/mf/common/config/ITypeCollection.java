package com.bradetec.mf.common.config;

/**
 * A collection (attribute set or list) holding named attribute set types.
 */
public interface ITypeCollection
{
    /**
     * @return the type of that name, or null
     */
    public IAttributeSetType getAttributeSetType(String typeName);

    /**
     * Creates an empty type; add names to it, then look it up later by name with
     * getAttributeSetType.
     */
    public IAttributeSetType createAttributeSetType(String typeName)
        throws ReadOnlyException, AttributeSetTypeException;

    public String[] getAllTypeNames();

    /**
     * @return true if both collections hold the same types
     */
    public boolean typesEqual(ITypeCollection other);
}
