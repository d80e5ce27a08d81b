/*
 * Exception extending MFRuntimeException, carrying only a message, for the case where management
 * permission checking is not enabled.
 */
package com.bradetec.mf.common.security;

import com.bradetec.mf.common.MFRuntimeException;

public class ManagementPermissionsCheckingNotEnabledException extends MFRuntimeException {

    private static final long serialVersionUID = 0L;

    public ManagementPermissionsCheckingNotEnabledException(String message) {
        super(message);
    }
}
