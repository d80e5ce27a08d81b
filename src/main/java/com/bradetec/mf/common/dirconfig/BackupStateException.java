package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies to user that backup can not perform
 * requested operation due to wrong backup state.

 */
public final class BackupStateException extends DirectoryServiceException {
    
    /**
     * constructor.
     * @param msg an explanation of what failed.
     */
    public BackupStateException(String msg) {
        // The message should name the operation and the backup state that made it invalid.
        super(msg);
    }
    
    /**
     * format the exception message.
     * @return the formatted message.
     */
    public String toString()
    {
        // Prefixes the simple class name so logs show the kind of failure even when only toString
        // is printed.
        return "BackupStateException: " + this.getMessage();
    }
}
