package com.zenvenix;

/**
 * DeadlockException is thrown when an operation detects a deadlock.
 * <p> The transaction should be aborted and restarted.
 */
public final class DeadlockException extends RestartableAbortException {

    /**
     * Creates a <code>com.zenvenix.DeadlockException</code> class instance.
     * @param msg the message text of the exception
     */
    public DeadlockException(String msg) {
        // A restartable abort, so the caller aborts and retries the transaction.
        super(msg);
    }

}
