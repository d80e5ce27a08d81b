package com.zenvenix;

/**
    The NoTransactionInProgressException exception indicates that an
    attempt was made to perform a transactional operation when
    no transaction was in progress.

    @see #getMessage
*/
public final class NoTransactionInProgressException
	extends TransactionException
{
    /**
     * Creates an instance of the NoTransactionInProgressException class
     * with the default message.
     */
    public NoTransactionInProgressException() {
        super(msg);
    }

    /**
     * A static constant, so the no-argument constructor can pass it to super.
     */
    private final static String msg = "There is no transaction associated with this thread.";

    /**
     * Constructor.
     *
     * @param tr The transaction this exception is concerned with, or
     * <code>null</code> if there is none.
     */
    public NoTransactionInProgressException(Transaction tr) {
        // A non-null transaction means it has been closed; null means the thread has none.
        super((tr != null) ? "The transaction has been closed." : msg);
    }

    public NoTransactionInProgressException(String msg) {
        super(msg);
    }
}
