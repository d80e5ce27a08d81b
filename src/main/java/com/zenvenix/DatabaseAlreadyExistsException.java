/*
 * Final database exception whose message quotes the name of a database that already exists.
 */
package com.zenvenix;

public final class DatabaseAlreadyExistsException extends DatabaseException {
    public DatabaseAlreadyExistsException(String database) {
        super("The database named \"" + database +"\" already exists.");
    }
}
