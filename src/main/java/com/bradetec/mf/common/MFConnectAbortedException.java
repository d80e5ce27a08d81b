package com.bradetec.mf.common;

/**
* Used to indicate that a client connection wishes to be rejected successfully. 
*/
public class MFConnectAbortedException extends MFRuntimeException
{
    /**
     * Serialization format version. It is declared but not written by this class.
     */
    static private final short m_serialVersion = 0;
    /**
     * Same serialVersionUID value as the proxy and security exceptions in this package.
     */
    static final private long serialVersionUID = 8192287077613976467L;
	
/**
* Creates a new <code>MFConnectAbortedException</code>.
*/
public MFConnectAbortedException()
{
    // No message and no cause.
    super();
}

/**
* Creates a new <code>MFConnectAbortedException</code> with a meaningful message.
* @param message describes the reason for the aborted connection
*/
public MFConnectAbortedException(String message)
{
    // The message is passed straight to MFRuntimeException, with no cause attached.
    super(message);
}
}
