package com.zenvenix;

/**
    MvccIncoherentException is thrown when an inconsistency is detected
    in a multiversion concurrency control (MVCC) transaction.

    <p>The strategy for recovery is to abort this transaction and begin
    another one.

    @see ObjectStoreException
    @see RestartableAbortException
*/
public final class MvccIncoherentException extends RestartableAbortException {
    /**
     * Creates an instance of the MvccIncoherentException class.
     * @param msg The message of the exception.
     */
    public MvccIncoherentException(String msg) {
        // A restartable abort; recovery is to abort and begin a new transaction.
        super(msg);
    }
}
