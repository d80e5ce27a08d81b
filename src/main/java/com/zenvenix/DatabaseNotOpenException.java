package com.zenvenix;

/**
    The DatabaseNotOpenException exception indicates that a request was made
    for an operation on a database that is not open.

    @see #getMessage
    @see com.zenvenix.Database
*/
public final class DatabaseNotOpenException extends DatabaseException {
    /**
     * Creates an instance of the DatabaseNotOpenException class.
     * @param msg The message of the exception.
     */
    public DatabaseNotOpenException(String msg) {
        // Thrown for an operation on a database that is not open.
        super(msg);
    }

    /**
     * Creates an instance of the DatabaseNotOpenException class whose
     * message names the path of the given database.
     * @param db The database that was not open.
     */
    public DatabaseNotOpenException(Database db) {
        // The message quotes the path, so db must not be null.
        super("The database \"" + db.getPath() + "\" was not open.");
    }
}
