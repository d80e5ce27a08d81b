package com.bradetec.mf.common.dirconfig;

/**
 * Notification exception that specifies that the backup cannot
 * start the backup as backup is already in progress.
 */
public class BackupAlreadyInProgress extends DirectoryServiceException {

    /**
     * constructor.
     * @param msg a message that indicates what failed.
     */
    public BackupAlreadyInProgress(String msg) {
        // Carries only the message; callers tell this case apart by the exception type, not by any
        // extra field.
        super(msg);
    }
}
