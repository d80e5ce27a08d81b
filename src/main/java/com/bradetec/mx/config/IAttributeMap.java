package com.bradetec.mx.config;

import java.util.Map;
import java.util.Set;

/**
 * A structured attribute value: named attributes, each a simple value, a nested map or list, or a
 * reference to another config bean. Values missing here are taken from the prototype or the config
 * type; getAttributeMetaData tells which.
 */
public interface IAttributeMap extends Map
{
    public Object getAttribute(String name);

    public Object getAttribute(IConfigPath path);

    /**
     * Tells whether the value is set here or taken from the prototype or the config type.
     */
    public IAttributeMetaData getAttributeMetaData(String name) throws ConfigAttributeException;

    public IAttributeMetaData getAttributeMetaData(IConfigPath path) throws ConfigAttributeException;

    public void setAttribute(String name, Object value) throws ConfigAttributeException;

    public void setAttribute(IConfigPath path, Object value) throws ConfigAttributeException;

    public Object removeAttribute(String name) throws ConfigAttributeException;

    public Object removeAttribute(IConfigPath path) throws ConfigAttributeException;

    /**
     * @return a map holding only the named attributes
     */
    public IAttributeMap getAttributes(Set attrNames);

    public void setAttributes(IAttributeMap attributes) throws ConfigAttributeException;

    public IAttributeMap removeAttributes(Set names) throws ConfigAttributeException;

    public Set getAttributeNames();

    public IAttributeDescription getAttributeDescription();

    public IAttributeMap createAttributeMap(String name) throws ConfigAttributeException;

    public IAttributeList createAttributeList(String name) throws ConfigAttributeException;

    /**
     * The path picks the attribute within this map to watch. The handback comes back with each
     * change the listener gets.
     */
    public void addConfigChangeListener(IConfigPath path, IConfigChangeListener listener, Object handback)
        throws ConfigServiceException;

    /**
     * Pass the same path, listener and handback as the matching addConfigChangeListener call.
     */
    public void removeConfigChangeListener(IConfigPath path, IConfigChangeListener listener, Object handback)
        throws ConfigServiceException;

    /**
     * Checks that every required attribute has a value.
     */
    public void validateComplete() throws ConfigAttributeException;

    public String toXML();

    public Object clone();
}
