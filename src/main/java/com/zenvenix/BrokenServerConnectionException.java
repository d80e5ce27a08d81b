package com.zenvenix;

/**
 * A BrokenServerConnectionException indicates that the current
 * database connection to a server is broken.
 */
public final class BrokenServerConnectionException extends AbortException {
    /**
     * As an AbortException, constructing this aborts the current transaction, if there is one.
     */
    public BrokenServerConnectionException(String message) {
        super(message);
    }
}
