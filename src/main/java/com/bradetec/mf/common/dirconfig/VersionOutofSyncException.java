package com.bradetec.mf.common.dirconfig;

/**
 * exception thrown when Element version is out of sync with Directory version.
 */
public final class VersionOutofSyncException extends DirectoryServiceException {
    
    /**
     * constructor.
     * @param msg a message that indicates what failed.
     */
    public VersionOutofSyncException(String msg) {
        // Thrown when an element's version does not match the version held by the directory.
        super(msg);
    }
    
    /**
     * display the exception message to the user
     * @return message
     */
    public String toString() {
        // Prefixes the class name so logs show the exception kind.
        return "VersionOutofSyncException: " + this.getMessage();
    }
}
