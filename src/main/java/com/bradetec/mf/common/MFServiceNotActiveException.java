package com.bradetec.mf.common;

import java.io.Serializable;

/**
 * This exception is thrown when an invocation to an Sonic management service resource element
 * (i.e. Management Console, CORBA, Servlet Engine, etc...) is made when that service is not
 * in the ACTIVATED state.<p>
 */
public class MFServiceNotActiveException extends MFRuntimeException implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 0;
    
    public MFServiceNotActiveException(String errorMessage)
    {
        // Only a message is carried; no cause is attached.
        super(errorMessage);
    }

}
