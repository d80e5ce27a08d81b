/*
 * Signals a duplicate index as an IndexException carrying only a message.
 */
package com.zenvenix.util;

public class DuplicateIndexException extends IndexException {
    public DuplicateIndexException(String message) {
        super(message);
    }
}
