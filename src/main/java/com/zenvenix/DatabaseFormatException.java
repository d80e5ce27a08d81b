/*
 * Database exception subtype for format errors, carrying only a message.
 */
package com.zenvenix;

public class DatabaseFormatException extends DatabaseException {
    public DatabaseFormatException(String message) {
        super(message);
    }
}
