package com.bradetec.mf.common.dirconfig;

/**
 * exception that indicates that the path is not valid.
 */
public class InvalidPathException extends DirectoryServiceException {

    /**
     * constructor.
     * @param msg a message that indicates what failed.
     */
    public InvalidPathException(String msg) {
        // Only the message is kept; the type marks a directory path that is not valid.
        super(msg);
    }
}
