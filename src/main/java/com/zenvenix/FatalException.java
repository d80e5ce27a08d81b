package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
    The FatalException is the root of the fatal error hierarchy.
    Creating a FatalException terminates the current session, if
    there is one, and prints the stack trace of the exception.

    @see #getMessage
    @see FatalApplicationException
    @see FatalInternalException
*/
public abstract class FatalException extends ObjectStoreException {
    /**
     * Creates an instance of the FatalException class.
     * @param msg the message of the exception
     */
    public FatalException(String msg) {
	// init runs before the superclass constructor, so the current session is terminated before
	// this exception exists, and every fatal exception prints its stack trace.
	super(init(msg));
	printStackTrace();
    }

    /**
     * Terminates the current session, if any, and returns the message to use. Any exception thrown
     * during termination is not propagated; its text is appended to the message instead.
     */
    private static String init(String msg) {
        try {
            ObjectManager om = (ObjectManager) Session.getCurrent();
            if (om != null) om.terminate(true);
            return msg;
        } catch (Exception e) {
            return (msg + "\nGot the following exception while attempting to shutdown:\n" + e.getMessage());
        }
    }
}
