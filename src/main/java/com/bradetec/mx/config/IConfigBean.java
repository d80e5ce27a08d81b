package com.bradetec.mx.config;

/**
 * A config element of a config type, which describes its attributes and gives their defaults.
 */
public interface IConfigBean extends IConfigElement
{
    /**
     * The type that describes this bean's attributes and gives their defaults.
     */
    public IConfigType getConfigType();
}
