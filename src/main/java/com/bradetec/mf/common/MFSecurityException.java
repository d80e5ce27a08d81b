package com.bradetec.mf.common;

/**
 * Indicates that a security violation has occurred.
 */
public class MFSecurityException extends MFRuntimeException
{
    /**
     * Same serialVersionUID value as the other MF exceptions here.
     */
    static final private long serialVersionUID = 8192287077613976467L;
    /**
     * Declared but not read by this class.
     */
    static private final short m_serialVersion = 0;
    
    /** Construct an <code>MFSecurityException</code> with no informational message.
     */
    public MFSecurityException()
    {
        // No message and no cause.
        super();
    }
    
    /** Construct an <code>MFSecurityException</code> with a descriptive message.
     * @param message	A message describing the condition that caused the 
     * exception to occur.
     */
    public MFSecurityException(String message)
    {
        // The message is passed through to MFRuntimeException.
        super(message);
    }
}
