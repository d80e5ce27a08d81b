package com.bradetec.mf.common.dirconfig;

/**
 * Thrown when the directory service refuses a modification because it is the backup of a
 * fault-tolerant pair configured to stay read-only after a failover (BACKUP_FAILOVER_READ_ONLY).
 */
public class UpdateDisallowedOnFailoverException extends DirectoryServiceException {

    public UpdateDisallowedOnFailoverException(String msg) {
        super(msg);
    }

    /**
     * This prints the class name without its package, then the message. A null message shows as
     * "UpdateDisallowedOnFailoverException: null".
     */
    public String toString() {
        return "UpdateDisallowedOnFailoverException: " + this.getMessage();
    }
}
