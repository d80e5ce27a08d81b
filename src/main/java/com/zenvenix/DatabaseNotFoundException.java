package com.zenvenix;

/**
    The DatabaseNotFoundException exception indicates that an attempt
    to open a database failed because the database does not exist.

    @see #getMessage
    @see Database
*/
public final class DatabaseNotFoundException extends DatabaseException {
    /**
     * Creates an instance of the DatabaseNotFoundException class.
     * @param msg The message of the exception.
     */
    public DatabaseNotFoundException(String msg) {
        // Thrown when a database being opened does not exist.
        super(msg);
    }
}
