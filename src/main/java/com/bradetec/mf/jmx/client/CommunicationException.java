package com.bradetec.mf.jmx.client;

import javax.management.JMRuntimeException;

/**
 * Represents a JMX communications failure
 */
public class CommunicationException extends JMRuntimeException
{
    /**
     * Instantiates a new exception
     *  
     * @param s a description of the exception
     */
    public CommunicationException(String s)
    {
        super(s);
    }
    
    /**
     * Instantiates a new exception and embeds a throwable into it
     * 
     * @param t the throwable to embed
     */
    public CommunicationException (Throwable t) {
        // The fixed message points callers to getCause() or getTargetException() for the real
        // failure.
        super("Communications failure, see cause");
        super.initCause(t);
    }
    
    /**
     * Instantiates a new exception and embeds a throwable into it
     * 
     * @param t the throwable to embed
     * @param message: a description of the exception
     */
    public CommunicationException (Throwable t, String message) {
        super(message);
        super.initCause(t);
    }
    
    /**
     * Creates a new exception
     *
     * @param s a description of the exception
     */
    public static CommunicationException create(String s) {
        return new CommunicationException(s);
    }

    /**
     * Creates a new exception that embeds a throwable
     *
     * @param t the throwable to embed
     * @param message a description of the exception
     */
    public static CommunicationException create(Throwable t, String message) {
        return new CommunicationException(t, message);
    }

    /**
     * Returns the embedded throwable if applicable
     * 
     * @return Throwable
     */
    public Throwable getTargetException() {
        // Same object as getCause(); kept under the name callers of the embedded-throwable style
        // expect.
        return super.getCause();
    }
}
