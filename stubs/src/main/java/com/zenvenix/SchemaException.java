// Stand-in for the object store's schema error (com.zenvenix.SchemaException), written from its
// callers: a class or type description that does not fit the stored schema.
package com.zenvenix;

public class SchemaException extends ObjectStoreException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
