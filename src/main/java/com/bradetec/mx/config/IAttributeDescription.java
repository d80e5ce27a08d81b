package com.bradetec.mx.config;

import java.util.Set;

/**
 * Describes one attribute of a config type: its value class (a simple type, IAttributeMap or
 * IAttributeList), its properties ("mx.config.default", "mx.config.minOccurs", "mx.config.maxOccurs",
 * facets of the schema type, ...) and, for maps and lists, the descriptions of its items.
 */
public interface IAttributeDescription extends Cloneable
{
    /**
     * The "mx.config.maxOccurs" value of an attribute that may occur any number of times.
     */
    public static final Long LENGTH_UNBOUNDED = new Long(-1);

    public String getDescription();

    /**
     * The value class: a simple type, IAttributeMap or IAttributeList. Attributes that refer to
     * another config bean use IConfigElement.
     */
    public Class getType();

    public Object getProperty(String name);

    public Set getPropertyNames();

    public IAttributeDescription getAttributeDescription(String name);

    /**
     * Path form of the name lookup, for descriptions nested inside map and list items.
     */
    public IAttributeDescription getAttributeDescription(IConfigPath path);

    public Set getAttributeDescriptionNames();

    /**
     * Checks a value against the description.
     */
    public void validate(Object value) throws ConfigServiceException;

    /**
     * @return the value the string stands for, checked against the description
     */
    public Object validate(String content) throws ConfigServiceException;

    public Object clone();
}
