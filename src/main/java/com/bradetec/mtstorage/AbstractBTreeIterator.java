/*
 * Abstract iterator over a B-tree identified by a long id. Its static factories all return
 * BTreeIteratorState instances. Callers may give a direction and a starting key, then read the
 * current key and value and an after-last flag.
 */
package com.bradetec.mtstorage;

import com.bradetec.mtstorage.impl.BTreeIteratorState;

public abstract class AbstractBTreeIterator
{
    //-------------------------------------------------------------
    // To create a new iterator
    public static AbstractBTreeIterator createIterator(long btreeID, boolean reverse)
    {
        return( new BTreeIteratorState(btreeID,reverse) );
    }

    public static AbstractBTreeIterator createIterator(long btreeID, byte[] initialKey, boolean reverse)
    {
        return( new BTreeIteratorState(btreeID,initialKey,reverse) );
    }

    /**
     * Relies on BTreeIteratorState's one-argument constructor for the direction and start key.
     */
    public static AbstractBTreeIterator createIterator(long btreeID)
    {
        return( new BTreeIteratorState(btreeID) );
    }
    //-------------------------------------------------------------

    public abstract long getTreeDbk();
    public abstract byte[] getCurrentKey();
    public abstract byte[] getCurrentValue();
    public abstract boolean getAfterLast();
}
