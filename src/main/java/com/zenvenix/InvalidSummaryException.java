package com.zenvenix;

/**
    The InvalidSummaryException exception indicates that
    there is a problem related to the
    <code>PersistentTypeSummary</code> object for a persistent class.

    @see #getMessage
*/
public final class InvalidSummaryException extends SchemaException {
    /**
     * Creates an instance of the InvalidSummaryException class.
     * @param className The class name to include in the exception message.
     * @param msg       The basic exception message.
     */
    public InvalidSummaryException(String className, String msg) {
        // The class name is placed before the caller's message, separated by two spaces.
        super("The class " + className + " is an invalid PersistentTypeSummary.  " + msg);
    }
}
