package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * The changes of an attribute list.
 */
public interface IDeltaAttributeList
{
    /**
     * @return the positions of the deleted items
     */
    public int[] getDeletedItemNumbers();

    /**
     * @return Integer position to new value (or nested delta) of the modified items
     */
    public HashMap getModifiedItems();

    /**
     * @return the items added at the end of the list
     */
    public Object[] getNewItems();
}
