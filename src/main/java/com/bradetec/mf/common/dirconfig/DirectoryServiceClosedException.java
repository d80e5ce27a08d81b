package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies that an operation has been performed on 
 * a closed DirectoryService instance.
 */
public class DirectoryServiceClosedException extends DirectoryServiceException {
    
    /**
     * Constructor
     * @param msg explanation of what the failure is
     */
    
    public DirectoryServiceClosedException(String msg) {
        // Thrown when a DirectoryService instance is used after it was closed.
        super(msg);
    }
    /**
     * Return String representation of this exception
     * @return the String representation of this exception
     */
    public String toString() {
        // Prefixes the class name so logs show the exception kind.
        return "DirectoryServiceClosedException: " + this.getMessage();
    }
}
