package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies to user that the authentcated user does not have
 * permission to perform the requested action.
 */
public class SecurityException extends DirectoryServiceException {
    
    /**
     * create a security exception.
     * @param msg a message that indicates what failed.
     */
    
    public SecurityException(String msg) {
        // This package's SecurityException shadows java.lang.SecurityException inside the package.
        super(msg);
    }
    
    /**
     * display the exception message to the user
     * @return message
     */
    public String toString() {
        // Prefixes the class name so logs show the exception kind.
        return "SecurityException: " + this.getMessage();
    }
}
