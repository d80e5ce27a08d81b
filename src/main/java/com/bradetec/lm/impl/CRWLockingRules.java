package com.bradetec.lm.impl;

/**
 * This class implements the locking rules for the shared, exclusive and permit
 * lock modes
 * 
 *
 * @see com.bradetec.lm.impl.ILockingRules
 */
class CRWLockingRules implements ILockingRules
{
    /**
     * These internal values are used directly as indexes into the tables below, so they must stay
     * in the range 0 to 3.
     */
    static final int LOCK_MODE_NONE = 0;
    static final int LOCK_MODE_S = 1;
    static final int LOCK_MODE_X = 2;
    static final int LOCK_MODE_PERMIT = 3;
	
	public CRWLockingRules() 
	{
		super();
	}

    //locking rules table
	private static boolean[][] LOCK_COMPAT = 
		{{true, true, true, true},
		 {true, true, false, true}, 
		 {true, false, false, false}, 
		 {true, true, false, true}};

    //what is the maximum locking mode to represent the two locking modes 
    private static int[][] MAX_LOCK_MODE = 
				{{0, 1, 2, 3},
				 {1, 1, 2, 1},
				 {2, 2, 2, 2},
                 {3, 1, 2, 3}};
    
    //what is the converted locking mode to represent the two locking modes when we
    //are converting
    private static int[][] CONVERTED_LOCK_MODE = 
				{{0, 1, 2, 3},
				 {1, 1, 2, 1},
				 {2, 2, 2, 2},
                 {3, 1, 2, 3}};
	
    /**
     * Downgrading S or X gives PERMIT, and NONE stays NONE.
     */
    private static int[] DOWNGRADED_MODE = {0, 3, 3, 3};
    
    /**(non-Javadoc) 
	 * @see com.bradetec.lm.impl.ILockingRules#isLockCompatible(int, int)
	 */
	public boolean isLockCompatible(int alockMode, int blockMode) 
	{
		// Indexes are not checked, so a mode outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return LOCK_COMPAT[alockMode][blockMode];
	}

	/**(non-Javadoc) 
	 * @see com.bradetec.lm.impl.ILockingRules#getMaxLockMode(int, int)
	 */
	public int getMaxLockMode(int amode, int bmode) 
	{
		return MAX_LOCK_MODE[amode][bmode];
	}

	/**(non-Javadoc) 
	 * @see com.bradetec.lm.impl.ILockingRules#getConvertedLockMode(int, int)
	 */
	public int getConvertedLockMode(int reqmode, int grantedmode) 
	{
		return CONVERTED_LOCK_MODE[reqmode][grantedmode];
	}

    /**(non-Javadoc)
     * @see com.bradetec.lm.impl.ILockingRules#isPermit(int)
     */
    public boolean isPermit(int mode)
    {
        return (mode == LOCK_MODE_PERMIT);
    }
    
    /**(non-Javadoc)
     * @see com.bradetec.lm.impl.ILockingRules#getDowngradedMode(int)
     */
    public int getDowngradedMode(int currentMode)
    {
        return DOWNGRADED_MODE[currentMode];
    }

    /**(non-Javadoc)
     * @see com.bradetec.lm.impl.ILockingRules#getInternalLockMode(int)
     */
    public int getInternalLockMode(int lockmode) throws IllegalArgumentException
    {
        int mode = LOCK_MODE_NONE;
    
        // Public 0, meaning none, is rejected here even though getPublicLockMode accepts internal
        // NONE.
        if (lockmode == 1)
        {
            mode = LOCK_MODE_S;
        }        
        else if (lockmode == 2)
        {
            mode = LOCK_MODE_X;
        }        
        else if (lockmode == 3)
        {
            mode = LOCK_MODE_PERMIT;
        }        
        else
        {
            throw new IllegalArgumentException("Lock.getInternalLockMode(): Invalid lock mode " + lockmode);
        }        
        
        return mode;
    }
    
    /**(non-Javadoc)
     * @see com.bradetec.lm.impl.ILockingRules#getPublicLockMode(int)
     */
    public int getPublicLockMode(int lockmode) throws IllegalArgumentException
    {
        int mode = 0;
    
        if (lockmode == LOCK_MODE_S)
        {
            mode = 1;
        }        
        else if (lockmode == LOCK_MODE_X)
        {
            mode = 2;
        }        
        else if (lockmode == LOCK_MODE_PERMIT)
        {
            mode = 3;
        }        
        else if (lockmode == LOCK_MODE_NONE)
        {
            mode = 0;
        }
        else
        {
            throw new IllegalArgumentException("Lock.getPublicLockMode(): Invalid lock mode " + lockmode);
        }        
        
        return mode;
    }
}
