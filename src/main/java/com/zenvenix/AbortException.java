package com.zenvenix;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Thrown when the current transaction has to be aborted. Constructing this exception
 * aborts the current transaction, if there is one.
 */
public class AbortException extends TransactionException {

    private Exception originalException;

    /**
     * The abort runs inside this(message), so originalException is stored only after the current
     * transaction has already been aborted.
     */
    public AbortException(String message, Exception originalException) {
        this(message);
        this.originalException = originalException;
    }

    /**
     * Constructing this exception aborts the current transaction. If that abort throws, a
     * FatalInternalException is thrown instead and this exception is never created.
     */
    public AbortException(String message) {
        super(message);
        // call the current transaction(if any) to abort
        if ( Transaction.inTransaction() ) {
            try {
                Transaction.current().abort();
            } catch (Exception e) {
                // if abort fails, throw FatalInternalException with
                // original message...
                String message2 = e.getMessage();
                // If the abort failure has no message, its printed stack trace is used as the
                // text.
                if ( message2 == null ) {
                	// make up message from the exception.
                	ByteArrayOutputStream stream = new ByteArrayOutputStream();
                	PrintWriter pw = new PrintWriter(stream);
                	e.printStackTrace(pw);
                	pw.flush();
                	message2 = stream.toString();
                }
                throw new FatalInternalException(message + "\n" +
                                                 "Got the following exception while attempting to abort:\n" +
                                                 message2);
            }
        }
    }
    
    public Exception getOriginalException() {
	    return originalException;
    }
}
