/*
 * Exception extending MFRuntimeException for a refused management operation; it carries only a
 * message and is the base of ConfigurePermissionDeniedException.
 */
package com.bradetec.mf.common.security;

import com.bradetec.mf.common.MFRuntimeException;

public class ManagementPermissionDeniedException extends MFRuntimeException {

    private static final long serialVersionUID = 0L;

    public ManagementPermissionDeniedException(String message) {
        super(message);
    }
}
