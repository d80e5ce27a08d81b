/*
 * Fatal application exception whose message names the database that needs recovery, then adds the
 * given detail on a new line.
 */
package com.zenvenix;

public final class DatabaseNeedsRecoveryException extends FatalApplicationException {
    public DatabaseNeedsRecoveryException(String database, String message) {
        super("Database \""+database+"\" needs recovery.\n"+message);
    }
}
