package com.zenvenix;

/**
    The ObjectException exception is the root for exceptions that
    are associated with specific persistent objects.

    @see ObjectNotFoundException
*/
public class ObjectException extends ObjectStoreException {
    /**
      Creates an instance of the ObjectException class.
      @param msg The message for the exception.
    */
    public ObjectException(String msg) {
        // Root of the exceptions tied to a particular persistent object.
        super(msg);
    }
}
