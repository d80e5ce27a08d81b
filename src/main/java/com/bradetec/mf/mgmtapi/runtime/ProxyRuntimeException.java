package com.bradetec.mf.mgmtapi.runtime;

import javax.management.JMRuntimeException;

/**
 * MBean proxy exception wrapper.
 * <p>This is a wrapper for any other exception which occurs during a
 * proxied MBean call.

 */

public final class ProxyRuntimeException
    extends JMRuntimeException
{
    /**
     * Create and initialize the exception class.
     * @param cause the cause of the exception to be converted.
     */
    public ProxyRuntimeException(Exception cause)
    {
        // The cause is attached with initCause after the no-message super constructor; initCause
        // may only be called once, so the cause cannot be changed afterwards.
        super.initCause(cause);
    }
    
    /**
     * Create and initialize the exception class.
     * @param cause the cause of the exception to be converted.
     * @param message the additional info string
     */
    public ProxyRuntimeException(Exception cause, String message)
    {
        // The message is stored separately from the cause and does not include the cause's text.
        super(message);
        super.initCause(cause);
    }
    
    /**
     * Returns the original exception.
     */
    public Exception getTargetException()
    {
        // The cast holds because both constructors accept only an Exception as the cause.
        return (Exception)super.getCause();
    }
}
