package com.bradetec.mx.config;

import java.util.Set;

/**
 * A config element serving as template: its instances share its values unless they set their own.
 */
public interface IConfigPrototype extends IConfigElement
{
    /**
     * The new instance shares this prototype's values until it sets its own.
     */
    public IConfigElement newInstance(String name) throws ConfigServiceException;

    public Set getPrototypeInstances() throws ConfigServiceException;
}
