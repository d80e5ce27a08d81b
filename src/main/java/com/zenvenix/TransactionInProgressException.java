/*
 * Error for a transaction already in progress; the Transaction argument never appears in the
 * message.
 */
package com.zenvenix;

public final class TransactionInProgressException extends TransactionException {

    public TransactionInProgressException(Transaction trans)
    {
       super("There is a transaction in progress.");
    }

    public TransactionInProgressException(String s)
    {
        super(s);
    }

}
