package com.bradetec.mf.common.dirconfig;

/**
 * exception that specifies to user that the authentcated user does not have
 * permission in the current role to perform the requested action.
 */
public final class InvalidRoleException extends com.bradetec.mf.common.dirconfig.SecurityException {
    
    /**
     * create a role exception.
     * @param msg a message that indicates what failed.
     */
    
    public InvalidRoleException(String msg) {
        // Extends this package's SecurityException, not java.lang.SecurityException, so it is
        // checked and is not a runtime exception.
        super(msg);
    }
    
    /**
     * display the exception message to the user
     * @return message
     */
    public String toString() {
        // Overrides the parent so the more specific class name appears.
        return "InvalidRoleException: " + this.getMessage();
    }
}
