package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies to user that the requested directory does not exist
 * when writing at this particular location in the tree.
 */
public final class DirectoryDoesNotExistException extends DirectoryServiceException {
    
    /**
     * constructor.
     * @param msg an explanation of what failed.
     */
    public DirectoryDoesNotExistException(String msg) {
        // The message should name the missing directory path.
        super(msg);
    }
    
    /**
     * format the exception message.
     * @return the formatted message.
     */
    public String toString() {
        // Prefixes the class name so logs show the exception kind.
        return "DirectoryDoesNotExistException: " + this.getMessage();
    }
}
