package com.zenvenix;

/**
	This exception indicates that there is no open session for the
	current thread.

	@see #getMessage
 */
public class NoSessionException extends SessionException {
    /**
     * Creates an instance of the NoSessionException class.
     * @param msg The message of the exception.
     */
    public NoSessionException(String msg) {
        // Thrown when the current thread has no open session.
        super(msg);
    }
}
