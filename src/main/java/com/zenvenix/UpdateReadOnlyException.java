/*
 * Error for modifying a database not opened for update; the message is built from the database
 * path or passed verbatim.
 */
package com.zenvenix;

public final class UpdateReadOnlyException extends DatabaseException {

    public UpdateReadOnlyException(Database db)
    {
       super("An attempt was made to modify the contents of " +
                "database: " + db.getPath() + " even though the " +
                "database was not opened for update.");
    }

    public UpdateReadOnlyException(String msg)
    {
       super(msg);
    }

}
