package com.bradetec.mtstorage.impl;

/**
 * This class contains constants that are used by various classes in the package.
 */
public final class Constants
{
    
    /**
     * Zero is reserved to mean "no transaction", so real transaction ids must never be zero.
     */
    static final long NO_TRANSACTION  = 0;

    /**
     * Minus one means "no note"; note ids that are valid are therefore not negative.
     */
    static final long NO_NOTE  = -1;

    /**
     * Sizes in bytes of the numbers stored in pages and notes.
     */
    static final int SIZE_OF_SHORT = 2;
    static final int SIZE_OF_LONG = 8;
    
    
    /**
     * @return The lower number of the given two numbers 
     */
    static int MIN(int i1, int i2)
    {
        return (i1 < i2) ? i1 : i2;
    }
    
    /**
     * @return The lower number of the given two numbers 
     */
    static long MIN(long l1, long l2)
    {
        return (l1 < l2) ? l1 : l2;
    }

    /**
     * @return The lower number of the given three numbers 
     */
    static long MIN(long l1, long l2, long l3)
    {
        // The three-way minimum is two nested two-way minimums, so equal values can be returned
        // from any argument.
        long min = MIN(l1, l2);
        return MIN(min, l3);
    }
    
    
}
