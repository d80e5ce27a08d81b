package com.zenvenix;

/**
    The DatabaseRootNotFoundException exception indicates that
    an attempt was made to find a database root using a specified name
    where no root exists with the given name.

    @see #getMessage
    @see Database
*/
public final class DatabaseRootNotFoundException
	extends DatabaseException
{
    /**
     * Creates an instance of the DatabaseRootNotFoundException class.
     * @param msg The message of the exception.
     */
    public DatabaseRootNotFoundException(String msg) {
        // Thrown when a root lookup by name finds no root.
        super(msg);
    }
}
