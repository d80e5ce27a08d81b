package com.bradetec.mf.common.view;

/**
 * Thrown when a view operation names a folder or link that does not exist, already exists or is of
 * the wrong kind.
 */
public class ViewException extends Exception
{
    private static final long serialVersionUID = 0L;

    /**
     * Holds a message only. Link turns a ConfigException into this exception and keeps only its
     * message text.
     */
    public ViewException(String message)
    {
        super(message);
    }
}
