package com.zenvenix;

/**
    The FatalApplicationException is the superclass of
    fatal exceptions initiated by the application programmer.
    Application programmers may create their own fatal
    exceptions by creating subclasses of this class as well.

    @see FatalException
    @see com.zenvenix.FatalInternalException
*/
public class FatalApplicationException extends FatalException {
    /**
     * Creates an instance of the FatalApplicationException class.
     * @param msg The message of the exception.
     */
    public FatalApplicationException(String msg) {
        // Base class for fatal exceptions raised by applications. Constructing one also terminates
        // the current session, through FatalException.
        super(msg);
    }
}
