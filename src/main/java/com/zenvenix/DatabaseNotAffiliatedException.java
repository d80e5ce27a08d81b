package com.zenvenix;

/**
    The DatabaseNotAffiliatedException exception indicates that a database
    is not affiliated with the database it was used with.
*/
public final class DatabaseNotAffiliatedException extends DatabaseException {
    /**
     * Creates an instance of the DatabaseNotAffiliatedException class.
     * @param msg The message text of the exception.
     */
    public DatabaseNotAffiliatedException(String msg) {
        // Thrown when a database is used with another database it is not affiliated with.
        super(msg);
    }
}
