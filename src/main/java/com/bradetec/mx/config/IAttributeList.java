package com.bradetec.mx.config;

import java.util.List;

/**
 * A list attribute value: items are simple values, nested maps or lists, or references to config beans.
 */
public interface IAttributeList extends List
{
    public Object getAttribute(int index);

    /**
     * Follows the path's components into nested items: indices for lists, names for maps.
     */
    public Object getAttribute(IConfigPath path);

    public void addAttribute(Object attribute) throws ConfigAttributeException;

    public void addAttributes(IAttributeList attributes) throws ConfigAttributeException;

    public void setAttribute(int index, Object attribute) throws ConfigAttributeException;

    public Object removeAttribute(int index) throws ConfigAttributeException;

    public IAttributeMap createAttributeMap(String name) throws ConfigAttributeException;

    public IAttributeList createAttributeList(String name) throws ConfigAttributeException;

    /**
     * Checks nested items for missing required values.
     */
    public void validateComplete() throws ConfigAttributeException;

    public Object clone();
}
