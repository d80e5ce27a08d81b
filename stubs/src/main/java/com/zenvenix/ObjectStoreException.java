// Stand-in for the object store's root runtime exception (com.zenvenix.ObjectStoreException),
// written from its callers: a message, optionally with the exception that caused it.
package com.zenvenix;

public class ObjectStoreException extends RuntimeException {

    public ObjectStoreException(String message) {
        super(message);
    }

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
