package com.bradetec.mf.common.dirconfig;

/**
 * Notification exception that specifies that the backup cannot
 * start the backup as backup path already exists.
 */
public class BackupPathExists extends DirectoryServiceException {

    /**
     * constructor.
     * @param msg a message that indicates what failed.
     */
    public BackupPathExists(String msg) {
        // Only the message is kept; the class itself signals that the chosen backup path is
        // already present.
        super(msg);
    }
}
