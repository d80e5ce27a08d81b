package com.zenvenix;

/**
    The LockTimeoutException exception is thrown when a lock request
    is unable to succeed within the specified time.  It records the
    blockers holding the lock and the type of the requested lock.
*/
public final class LockTimeoutException extends ObjectStoreException {
    private LockTimeoutBlocker[] blockers;
    private int lockType;

    /**
     * The blockers array is stored and returned as the same instance, not copied.
     */
    public LockTimeoutException(String msg, LockTimeoutBlocker[] blockers, int lockType) {
	super(msg);
	this.blockers = blockers;
	this.lockType = lockType;
    }

    public LockTimeoutBlocker[] getBlockers() {
	return blockers;
    }

    public int getLockType() {
	return lockType;
    }
}
