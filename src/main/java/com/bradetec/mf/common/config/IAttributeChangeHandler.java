package com.bradetec.mf.common.config;

/**
 * Called when a registered attribute is modified or deleted.
 */
public interface IAttributeChangeHandler
{
    /**
     * @param newValue the new value, or the delta of a modified attribute set or list
     */
    public void itemModified(Object newValue);

    /**
     * Called instead of itemModified when the registered attribute is removed.
     */
    public void itemDeleted();
}
