/*
 * Exception extending MFException for a management permission rejected as invalid; it carries only
 * a message.
 */
package com.bradetec.mf.common.security;

import com.bradetec.mf.common.MFException;

public class InvalidManagementPermissionException extends MFException {

    private static final long serialVersionUID = 0L;

    public InvalidManagementPermissionException(String message) {
        super(message);
    }
    
}
