package com.bradetec.ma.mgmtapi.config;

/**
 * An attribute asked for by a typed getter is not set, or holds a value of another type.
 */
public class AttributeNotFoundException extends MgmtException
{
    /**
     * Only a message is kept; no linked exception is passed on.
     */
    public AttributeNotFoundException(String message)
    {
        super(message);
    }
}
