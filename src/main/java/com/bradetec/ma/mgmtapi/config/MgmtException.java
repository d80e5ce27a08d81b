package com.bradetec.ma.mgmtapi.config;

/**
 * Thrown by the management beans and their factory; the failure it wraps, if any, is kept as the
 * linked exception.
 */
public class MgmtException extends Exception
{
    /**
     * This is the same object as the cause given to super, and it is null when the exception is
     * built from a message only.
     */
    private Throwable m_linkedException;

    public MgmtException(String message)
    {
        super(message);
    }

    public MgmtException(String message, Throwable linkedException)
    {
        super(message, linkedException);
        m_linkedException = linkedException;
    }

    public Throwable getLinkedException()
    {
        return m_linkedException;
    }
}
