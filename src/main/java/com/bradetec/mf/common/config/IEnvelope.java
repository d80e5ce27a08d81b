package com.bradetec.mf.common.config;

/**
 * An element wrapped with delivery properties.
 */
public interface IEnvelope
{
    /**
     * @return the value of the property, or null if it is not set
     */
    public Object getProperty(String name);

    /**
     * The element these delivery properties belong to.
     */
    public IBasicElement getEnvelopedElement();
}
