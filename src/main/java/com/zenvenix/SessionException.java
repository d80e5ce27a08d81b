package com.zenvenix;

/*
 * exceptions thrown by Session Methods.
 */

public class SessionException extends ObjectStoreException {

    public SessionException(String msg) { super(msg); }

}
