package com.zenvenix;

/**
    The IncompatibleOpenModeException exception indicates that an attempt
    was made to open a database in a mode that is incompatible with the
    mode in which it is already in use.

    @see #getMessage
    @see com.zenvenix.Database
*/
public final class IncompatibleOpenModeException extends DatabaseException {
    /**
     * Creates an instance of the IncompatibleOpenModeException class.
     * @param msg The message of the exception.
     */
    public IncompatibleOpenModeException(String msg) {
        // Thrown when an open mode conflicts with the mode in which the database is already in
        // use.
        super(msg);
    }
}
