package com.bradetec.mf.common.config;

/**
 * Thrown when the new value of an attribute that a delta does not modify is asked for.
 */
public class NotModifiedAttException extends ConfigException
{
    private static final long serialVersionUID = 0L;

    /**
     * Always uses the same fixed message, and no attribute name is included.
     */
    public NotModifiedAttException()
    {
        super("The attribute was not modified.");
    }
}
