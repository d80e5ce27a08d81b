package com.bradetec.lm;

/**
 * Arbitrates locks on resources, identified by lock ids, between requestors (transactions or
 * snapshots). Lock modes are the public modes of the locking rules in effect; 0 means no lock.
 */
public interface ILockManager
{
	/**
	 * Grants the lock at once when no other requestor holds a conflicting one.
	 * @return true when the lock was granted, false when it would have to wait.
	 */
	public boolean validateAndLock(Object lockId, int lockmode, Object requestor);

	/**
	 * Acquires or upgrades the lock of requestor on lockId. A timeout of 0 does not wait, -1 waits
	 * without end.
	 */
	public void lock(Object lockId, int lockmode, long timeoutMillis, Object requestor, int objectType, String className)
		throws LockTimeoutException, LockWaitInterruptedException, DeadlockException;

	/**
	 * Releases the lock of requestor on lockId; an unknown lock or requestor is ignored.
	 */
	public void unlock(Object lockId, Object requestor);

	/**
	 * Marks the lock of requestor on lockId to be released.
	 */
	public void markForRelease(Object lockId, Object requestor);

	/**
	 * Releases every lock held by requestor.
	 */
	public void unlockAll(Object requestor);

	/**
	 * Releases every lock held by requestor; with downgrade the locks are kept in a weaker form.
	 */
	public void unlockAll(Object requestor, boolean downgrade);

	/**
	 * @return the mode in which requestor holds lockId, 0 when it holds none.
	 */
	public int getLockMode(Object lockId, Object requestor);
}
