/*
 * Final database exception for a locked database; the one-argument constructor gives a short
 * message naming it.
 */
package com.zenvenix;

public final class DatabaseLockedException extends DatabaseException {
    public DatabaseLockedException(String database) {
        super("The database named \"" + database +"\" is locked.");
    }
    /**
     * Builds a longer message that names the .odb file and the .odx lock directory, and advises
     * removing that directory only when no other process is using the database.
     */
    public DatabaseLockedException(String database, boolean newFormat) {
	   super(
"\nUnable to obtain the lock for the database named \""+database+".odb\".\n"+
"The database might be in use by another process, or some other error might\n"+
"have occurred during the attempt to create the \""+database+".odx\" directory.\n"+
"Check for other processes on any hosts that have access to the file\n"+
"system that contains this database.  If some other process is using the\n"+
"database, wait for it to complete before trying to access it again.\n"+
"If no other process is accessing the database, you can clear the lock\n"+
"by removing the directory named \""+database+".odx\".");
    }
}
