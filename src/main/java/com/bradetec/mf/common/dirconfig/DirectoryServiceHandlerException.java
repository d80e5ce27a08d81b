package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies to user that an unexpected error occured 
 * within the Handler implementation for a request.
 */
public final class DirectoryServiceHandlerException extends DirectoryServiceException {
    
    /**
     * create a Handler exception.
     * @param msg a message that indicates what failed.
     */
    
    public DirectoryServiceHandlerException(String msg) {
        // The message should describe the failure inside the handler for the request.
        super(msg);
    }
    
    /**
     * display the exception message to the user
     * @return message
     */
    public String toString() {
        // Prefixes the class name so logs show the exception kind.
        return "DirectoryServiceHandlerException: " + this.getMessage();
    }
}
