package com.bradetec.mf.common;

/**
 * This is thrown when a management message is too big and cannot be broadcast
 * to the management topic.
 * 
 */
public class MgmtMsgTooBigException extends MFException
{
    /**
     * The message text is passed unchanged to MFException and should say which message exceeded
     * the size limit.
     */
    public MgmtMsgTooBigException(String msg)
    {
        super(msg);
    }
}
