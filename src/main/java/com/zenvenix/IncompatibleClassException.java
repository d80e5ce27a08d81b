package com.zenvenix;

/**
    The IncompatibleClassException exception indicates that there is
    a problem with a class or interface definition.

    @see #getMessage
*/
public final class IncompatibleClassException extends SchemaException {
    /**
     * Creates an instance of the IncompatibleClassException class.
     * @param msg The message of the exception.
     */
    public IncompatibleClassException(String msg) {
        // A schema exception about a class or interface definition.
        super(msg);
    }
}
