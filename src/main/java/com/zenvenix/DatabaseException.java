/*
 * Base database exception in the object store hierarchy, carrying only a message.
 */
package com.zenvenix;

public class DatabaseException extends ObjectStoreException {
    public DatabaseException(String message) {
        super(message);
    }
}
