package com.zenvenix;

/**
    The DatabaseUpgradeException exception indicates a problem with
    a database whose format is earlier than the current format.

    @see #getMessage
    @see Database
*/
public final class DatabaseUpgradeException extends DatabaseFormatException {
    /**
     * Creates an instance of the DatabaseUpgradeException class.
     * @param msg The message of the exception.
     */
    public DatabaseUpgradeException(String msg) {
        // A format exception raised for a database whose format is earlier than the current one.
        super(msg);
    }
}
