package com.bradetec.mf.common.config;

/**
 * The changes of an attribute set.
 */
public interface IDeltaAttributeSet
{
    /**
     * getNewValue has values only for names from the modified and new lists.
     */
    public String[] getDeletedAttributesNames();

    public String[] getModifiedAttributesNames();

    public String[] getNewAttributesNames();

    /**
     * @return the new value of a new or modified attribute; a nested IDeltaAttributeSet or
     *         IDeltaAttributeList for a modified set or list
     */
    public Object getNewValue(String attributeName) throws NotModifiedAttException;
}
