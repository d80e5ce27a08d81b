package com.zenvenix;

/**
    The ObjectNotFoundException exception indicates that an attempt was made
    to retrieve an object that could not be found.

    @see #getMessage
    @see ExternalReference#getObject
*/ 
public class ObjectNotFoundException extends ObjectException {   
    /**
     * Creates an instance of the ObjectNotFoundException class.
     * @param msg The message of the exception.
     */
    public ObjectNotFoundException(String msg) {
        // Thrown when a requested object cannot be found.
        super(msg);
    }
}
