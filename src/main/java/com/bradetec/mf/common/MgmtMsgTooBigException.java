package com.bradetec.mf.common;

/**
 * A simple Exception that gets thrown when we try to send a management
 * message that is bigger than the configured size.
 * 
 */
public class MgmtMsgTooBigException extends MFException
{
    /**
     * Constructs a MgmtMsgTooBigException with the given message.
     * 
     * @param message the reason for the exception
     */
    public MgmtMsgTooBigException(String message)
    {
        // Message only; no cause is attached.
        super(message);
    }
}
