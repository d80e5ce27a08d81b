/*
 * Database exception for access violations, carrying only a message.
 */
package com.zenvenix;

public final class AccessViolationException extends DatabaseException {
    public AccessViolationException(String message) {
        super(message);
    }
}
