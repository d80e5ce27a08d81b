package com.zenvenix;

/**
    The DatabaseOpenException exception indicates that an attempt was made
    to open a database that is already open.

    @see #getMessage
    @see Database
    @see Session
*/
public final class DatabaseOpenException extends DatabaseException {
    /**
     * Creates an instance of the DatabaseOpenException class.
     * @param msg The message of the exception.
     */
    public DatabaseOpenException(String msg) {
        // Thrown when a database that is already open is opened again.
        super(msg);
    }

    /**
     * Creates an instance of the DatabaseOpenException class whose
     * message names the path of the given database.
     * @param db The database that is already open.
     */
    public DatabaseOpenException(Database db) {
        // The message quotes the path, so db must not be null.
        super("The database \"" + db.getPath() + "\" is already open.");
    }
}
