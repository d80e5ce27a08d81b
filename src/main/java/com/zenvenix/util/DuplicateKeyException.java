/*
 * Unchecked IllegalArgumentException signalling a duplicate key, carrying only a message.
 */
package com.zenvenix.util;

public class DuplicateKeyException extends IllegalArgumentException {
    public DuplicateKeyException(String message) {
        super(message);
    }
}
