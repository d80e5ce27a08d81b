package com.zenvenix;

/**
    The FatalInternalException indicates an error condition within the ODI
    that the ODI does not know how to recover from.

    @see #getMessage
    @see FatalException
*/
public final class FatalInternalException extends FatalException {
    /**
     * Creates an instance of the FatalInternalException class.
     * @param msg The message of the exception.
     */
    public FatalInternalException(String msg) {
        // Constructing this terminates the current session, through FatalException.
        super(msg);
    }
}
