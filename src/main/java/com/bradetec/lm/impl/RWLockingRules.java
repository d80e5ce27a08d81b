package com.bradetec.lm.impl;

class RWLockingRules implements ILockingRules
{
    // Lock modes supported by this LockingRules class
    static final int LOCK_MODE_NONE = 0x00;
    /**
     * Mode values double as row and column indexes into the tables below, so they must stay 0..2.
     */
    static final int LOCK_MODE_S    = 0x01;
    static final int LOCK_MODE_X    = 0x02;
    
    
    // Lock Compability matrix used internally by Broker
    // First dimension is requested lock mode, second dimension is held lock mode
    private static boolean [][] LOCK_COMPAT =
    {
    	//                   NONE,  S,     X
		/* NONE */      { true,  true,  true},
		/*   S  */      { true,  true,  false},
		/*   X  */      { true,  false, false}
    	
    };

    // Maximum mode matrix used internally by Broker
    // First dimension is one lock mode, second dimension is second lock mode
    // to produce a new lock mode indicating maximum lock capability.
    private static int [][] MAX_LOCK_MODE =
    {
    	//                   NONE,  S,     X
		/* NONE */      { 0x00,  0x01,  0x02},
		/*   S  */      { 0x01,  0x01,  0x02},
		/*   X  */      { 0x02,  0x02,  0x02}
    	
    };

    // Convert mode matrix used internally by Broker
    // First dimension is requested lock mode, second dimension is current lock mode
    private static int [][] CONVERTED_LOCK_MODE =
    {
    	//                   NONE,  S,     X
		/* NONE */      { 0x00,  0x01,  0x02},
		/*   S  */      { 0x01,  0x01,  0x02},
		/*   X  */      { 0x02,  0x02,  0x02}

    };

    private static int [] DOWNGRADED_MODE =
    {
    	 // convert all existing modes into the "none" mode
    	 /* NONE */      0x00,
    	 /*   S  */      0x00,
    	 /*   X  */      0x00,

    };
    
    /**
     * Determines whether two given lock modes are compatible with each other.
     * 
     * @param requestedMode The mode of the new lock being requested.
     * @param grantedMode The mode of an already held lock being compared
     * against the one being requested.
     * @return True if the two given lock modes can coexist, false otherwise.
     */
    public boolean isLockCompatible(int requestedMode, int grantedMode)
    {
    	// Example: S requested against S held is true; X against S held is false. Indexes outside
    	// 0..2 throw ArrayIndexOutOfBoundsException.
    	return LOCK_COMPAT[requestedMode][grantedMode];
    }

    /**
     * Returns the maximum of two lock modes, where the comparison positioning
     * is based on the type of lock that provides the greatest degree of
     * access to a resource.
     * 
     * @param modeA The first of two given lock modes being compared.
     * @param modeB The second of two given lock modes being compared.
     * @return The lock mode with the greatest degree of access to a resource.
     */
    public int getMaxLockMode(int modeA, int modeB)
    {
    	return MAX_LOCK_MODE[modeA][modeB];
    }

    /**
     * Returns the lock mode that results from converting an already held
     * lock to the requested lock mode.
     * 
     * @param requestedMode The lock mode of the new lock being requested.
     * @param grantedMode The lock mode of the already held lock being compared
     * against the one being requested.
     * @return The lock mode resulting from the conversion.
     */
    public int getConvertedLockMode(int requestedMode, int grantedMode)
    {
    	// The table is the same as MAX_LOCK_MODE: a conversion never weakens the held mode.
    	// Example: requesting S while holding X stays X.
    	return CONVERTED_LOCK_MODE[requestedMode][grantedMode];
    }
    
	/* (non-Javadoc)
	 * @see com.bradetec.lm.impl.ILockingRules#getDowngradedMode(int)
	 */
	public int getDowngradedMode(int currentMode)
	{
		// Every mode downgrades to NONE, so a downgrade under these rules gives up all access.
		return DOWNGRADED_MODE[currentMode];
	}

	/* (non-Javadoc)
	 * @see com.bradetec.lm.impl.ILockingRules#isPermit(int)
	 */
	public boolean isPermit(int mode)
	{
		// not valid in this rules implementation
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.lm.impl.ILockingRules#getInternalLockMode(int)
	 */
	public int getInternalLockMode(int lockmode) throws IllegalArgumentException
	{
		int mode = 0;

		// Public modes 1 and 2 are mapped explicitly rather than assumed equal to the internal
		// values; NONE cannot be requested.
		if (lockmode == 1)
		{
			mode = RWLockingRules.LOCK_MODE_S;
		}
		else if (lockmode == 2)
		{
			mode = RWLockingRules.LOCK_MODE_X;
		}
		else
		{
			throw new IllegalArgumentException("Lock.getInternalLockMode(): Invalid lock mode " + lockmode);
		}
		
		return mode;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.lm.impl.ILockingRules#getPublicLockMode(int)
	 */
	public int getPublicLockMode(int lockmode) throws IllegalArgumentException
	{
		int mode = 0;
		
		if (lockmode == RWLockingRules.LOCK_MODE_S)
		{
			mode = 1;
		}
		else if (lockmode == RWLockingRules.LOCK_MODE_X)
		{
			mode = 2;
		}
		else if (lockmode == RWLockingRules.LOCK_MODE_NONE)
		{
			// NONE may come back out as 0, for example when getLockMode finds that the requestor
			// holds nothing.
			mode = 0;
		}
		else
		{
			throw new IllegalArgumentException("Lock.getPublicLockMode(): Invalid lock mode " + lockmode);
		}
		
		return mode;
	}

}
