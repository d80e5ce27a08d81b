package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.AttributeName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * A set of named attributes. A value is a String, Integer, Long, Boolean, BigDecimal, Date,
 * byte[], Reference, or a nested IAttributeSet or IAttributeList.
 */
public interface IAttributeSet extends ITypeCollection
{
    /**
     * @return the value of the attribute, or null if there is none
     */
    public Object getAttribute(String attributeName);

    /**
     * @return the value at the given path below this set, or null
     */
    public Object getAttribute(AttributeName attributeName);

    /**
     * @return a copy of the map of attribute names to values
     */
    public HashMap getAttributes();

    /**
     * @return the name of the set type of this set, or null for an untyped set
     */
    public String getTypeName();

    /**
     * Says, for example, whether the value is inherited unchanged from the template element.
     */
    public IAttributeMetaData getAttributeMetaData(String attributeName);

    /**
     * @return the names of the template attributes deleted in this subclassed element's set
     */
    public String[] getDeletedAttributesInThisSubclassed();

    /**
     * The setters declare ReadOnlyException for a set that cannot be changed and
     * AttributeSetTypeException for a conflict with the set's type.
     */
    public void setStringAttribute(String attributeName, String value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setIntegerAttribute(String attributeName, Integer value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setLongAttribute(String attributeName, Long value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setBooleanAttribute(String attributeName, Boolean value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setDecimalAttribute(String attributeName, BigDecimal value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setDateAttribute(String attributeName, Date value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setBytesAttribute(String attributeName, byte[] value)
        throws ReadOnlyException, AttributeSetTypeException;

    public void setReferenceAttribute(String attributeName, Reference value)
        throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Sets a value of any of the simple types.
     */
    public void setObjectAttribute(String attributeName, Object value)
        throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Returns the new nested set so it can be filled in place.
     */
    public IAttributeSet createAttributeSet(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public IAttributeSet createAttributeSet(String attributeName, IAttributeSetType type)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public IAttributeList createAttributeList(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    /**
     * Deleting a template attribute in a subclassed element is reported by
     * getDeletedAttributesInThisSubclassed.
     */
    public void deleteAttribute(String attributeName)
        throws ReadOnlyException, ConfigException;

    /**
     * Registers a handler called when this set changes; the context is the component's context.
     */
    public void registerAttributeChangeHandler(Object context, IAttributeChangeHandler handler);

    /**
     * The context must be the same object passed to registerAttributeChangeHandler.
     */
    public void unregisterAttributeChangeHandler(Object context);

    /**
     * Marks an attribute that MergeUtil must delete in the original set even in sparse mode.
     */
    public void mergeUtilHint_markAttributeDeleted(String attributeName)
        throws ReadOnlyException;

    /**
     * Names collected by mergeUtilHint_markAttributeDeleted.
     */
    public String[] mergeUtilHint_getAttributesMarkedDeleted();
}
