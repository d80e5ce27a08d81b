package com.zenvenix;

/**
    The DatabaseRootAlreadyExistsException exception indicates that
    an attempt was made to define a root using a name that already
    exists.

    @see #getMessage
    @see Database
*/
public final class DatabaseRootAlreadyExistsException
	extends DatabaseException
{
    /**
     * Creates an instance of the DatabaseRootAlreadyExistsException class.
     * @param msg The message of the exception.
     */
    public DatabaseRootAlreadyExistsException(String msg) {
        // Thrown when a root is defined under a name that is already in use.
        super(msg);
    }
}
