package com.bradetec.mf.common;

import java.io.Serializable;

/**
 * This exception is thrown when a request reaches the Directory Service before it has been
 * started.
 */
public class DSNotStartedException extends MFRuntimeException implements Serializable
{
    /**
     * A fixed value of 0; changing it breaks reading instances that were already serialized.
     */
    private static final long serialVersionUID = 0;

    public DSNotStartedException(String errorMessage)
    {
        super(errorMessage);
    }

}
