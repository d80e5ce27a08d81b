package com.bradetec.lm.impl;

/**
 * This interface defines the locking rules to be used by the Lock Manager for
 * different types of locking modes
 * 
 *
 */
interface ILockingRules
{
    /**
     * This method checks if the lockmode being requested is compatible with the
     * lock mode currently held by the lock requestor
     * @param lockModeRequested the lock mode being requested
     * @param lockModeHeld the current lock mode held by the lock requestor
     * @return true if the lock modes are compatible, false otherwise
     */
	boolean isLockCompatible(int lockModeRequested, int lockModeHeld);
    
    /**
     * This method returns the lock mode that should be held if the
     * two lock modes passed are the lock modes held by the same lock
     * requestor on the same object
     * @param lockMode first lock mode held
     * @param lockMode2 second lock mode held
     * @return the lock mode that should be recorded
     */
	int getMaxLockMode(int lockMode, int lockMode2);
	
    /**
     * This method returns the lock mode that should be held if the
     * lock mode held (lockHeld) is being upgraded to lockMode
     * @param lockMode the lock mode the requestor has requested
     * @param lockHeld the lock mode currently held by the requestor
     * @return the lock mode that should be recorded after the upgrade
     */
	int getConvertedLockMode(int lockMode, int lockHeld);

    /**
     * Checks whether the lock mode parameter signifies the special 
     * lock mode oof value permits all lock modes
     * @param lockMode the lock mode to be checked
     * @return true if the lock mode signifies a permit, false otherwise
     */
    boolean isPermit(int lockMode);

    /**
     * Returns the downgraded lock mode for the specified lock mode
     * @param lockMode the lock mode that is to be downgraded
     * @return the downgraded lock mode
     */
    int getDowngradedMode(int lockMode);

    
    /**
     * Converts the specified well known public lock mode into the internal lock mode representation
     * @param lockMode lock mode to be converted
     * @return the internal lock mode used by this index
     * @throws IllegalArgumentException if the parameter passed in is not a valid public lock mode
     */
    int getInternalLockMode(int lockMode) throws IllegalArgumentException;
    
    /**
     * Converts the specified internal lock mode supported by the index
     * into the appropriate well known public lock mode representation
     * @param lockMode lock mode to be converted
     * @return the public lock mode that corresponds to the lock mode used by this index
     * @throws IllegalArgumentException if the parameter passed is not a valid internal lock mode
     */
    int getPublicLockMode(int lockMode) throws IllegalArgumentException;
}
