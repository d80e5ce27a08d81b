package com.bradetec.mf.common.dirconfig;

/**
 * exception that indicates that the backup path is invalid.
 */
public class InvalidBackupPath extends DirectoryServiceException {

    /**
     * constructor.
     * @param msg a message that indicates what failed.
     */
    public InvalidBackupPath(String msg) {
        // Only the message is kept; the type marks a backup path that was rejected.
        super(msg);
    }
}
