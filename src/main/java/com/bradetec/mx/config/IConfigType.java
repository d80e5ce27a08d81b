package com.bradetec.mx.config;

/**
 * The type of config beans, by name and version: the description of their attributes (type,
 * default value and other properties of each), possibly derived from a super type.
 */
public interface IConfigType extends IAttributeDescription
{
    public String getName();

    /**
     * A type is loaded by name and version together (IConfigServer.loadConfigType).
     */
    public String getVersion();

    public IConfigType getSuper();

    public IConfigServer getConfigServer();
}
