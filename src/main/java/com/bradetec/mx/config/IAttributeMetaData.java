package com.bradetec.mx.config;

/**
 * Where the value of an attribute comes from: the prototype (template) of the element, its config
 * type (default value) or the element itself.
 */
public interface IAttributeMetaData
{
    /**
     * True when the value comes from the element's prototype (template).
     */
    public boolean isFromPrototype();

    public boolean isFromConfigType();

    public boolean isFromConfigBean();
}
