/*
 * Abstract base for transaction errors, carrying only a message.
 */
package com.zenvenix;

public abstract class TransactionException extends ObjectStoreException {

    public TransactionException(String s)
    {
       super(s);
    }

}
