package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * An ordered list of attribute values.
 */
public interface IAttributeList extends ITypeCollection
{
    /**
     * Valid positions for getItem run from 0 to getCount() - 1.
     */
    public int getCount();

    /**
     * @return the item at the position, counted from 0
     */
    public Object getItem(int position);

    /**
     * @return a copy of the list of items
     */
    public ArrayList getItems();

    public IAttributeMetaData getItemMetaData(int position);

    public void addStringItem(String value) throws ReadOnlyException;

    public void addIntegerItem(Integer value) throws ReadOnlyException;

    public void addLongItem(Long value) throws ReadOnlyException;

    public void addBooleanItem(Boolean value) throws ReadOnlyException;

    public void addDecimalItem(BigDecimal value) throws ReadOnlyException;

    public void addDateItem(Date value) throws ReadOnlyException;

    public void addBytesItem(byte[] value) throws ReadOnlyException;

    public void addReferenceItem(Reference value) throws ReadOnlyException;

    public void addObjectItem(Object value) throws ReadOnlyException;

    /**
     * Adds a new empty untyped set as an item and returns it so it can be filled.
     */
    public IAttributeSet addNewAttributeSetItem() throws ReadOnlyException;

    public IAttributeSet addNewAttributeSetItem(IAttributeSetType type) throws ReadOnlyException;

    public IAttributeList addNewAttributeListItem() throws ReadOnlyException;

    /**
     * Position is counted from 0, as in getItem.
     */
    public void deleteAttributeItem(int position) throws ReadOnlyException;
}
