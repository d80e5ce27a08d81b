package com.bradetec.mf.common.config;

/**
 * Thrown when a read-only element, attribute set, list or set type is modified.
 */
public class ReadOnlyException extends ConfigException
{
    private static final long serialVersionUID = 0L;

    public ReadOnlyException()
    {
        super("The object is read-only.");
    }

    /**
     * The message is the text followed by the name of the read-only object.
     */
    public ReadOnlyException(String text, String name)
    {
        // No separator is added between the two parts, so any space between them has to be part of
        // text.
        super(text + name);
    }
}
