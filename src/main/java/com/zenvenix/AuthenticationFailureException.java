/*
 * Final object store exception reporting a failed authentication, carrying only a message.
 */
package com.zenvenix;

public final class AuthenticationFailureException extends ObjectStoreException {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
