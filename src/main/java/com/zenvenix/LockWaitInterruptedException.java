package com.zenvenix;

/**
    The LockWaitInterruptedException exception is thrown when the thread
    waiting for a lock was interrupted while it was waiting.
*/
public class LockWaitInterruptedException extends ObjectStoreException {
    public LockWaitInterruptedException(String msg) {
	// Thrown when a thread waiting for a lock is interrupted.
	super(msg);
    }
}
