package com.zenvenix;

/**
    The ObjectNotPersistentException exception is thrown when a non-persistent
    object is used in a context where a persistent object is required.

    @see #getMessage
*/
public final class ObjectNotPersistentException
	extends ObjectException
{
    /**
      Creates an instance of the ObjectNotPersistentException class.
      @param object The object that was not persistent.
    */
    public ObjectNotPersistentException(Object object) {
        // object must not be null, since its toString goes into the message.
        super("A persistent object was required in this context, but the object: \""
	      + object.toString() + "\" was not persistent.");
    }
}
