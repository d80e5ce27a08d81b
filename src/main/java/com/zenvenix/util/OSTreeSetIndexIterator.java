package com.zenvenix.util;

/**
 * An implementation of IndexIterator for sorted sets.
 */
public class OSTreeSetIndexIterator extends OSTreeSetIterator implements IndexIterator
{
    /**
     * Wraps a primary index iterator; every call below holds the set's read lock.
     */
    OSTreeSetIndexIterator(OSTreeSet set, IndexIterator primaryIndexIter) {
	super(set, primaryIndexIter);
    }
    
    /**
     * Are there more elements in the iteration?
     */
    public boolean hasMoreElements() 
    {
       // Locking is handled by the superclass's hasNext.
       return super.hasNext();
    }

    /**
     * Return the next element.
     */
    public Object nextElement() 
    {
       // Locking is handled by the superclass's next.
       return super.next();
    }
    
    /**
     * Return the key the iterator is currently at in the index.
     * @return Object, the current key.
     */
    public Object currentKey()
    {
	// The lock is acquired inside try, so release in finally also runs if acquire itself throws.
	try {
	    m_set.lock.readLock().acquire();
	    return ((IndexIterator)m_iter).currentKey();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }
    
    /**
     * Compare the key with the key currently pointed to by the iterator.
     * @param Object key, key to be compared
     * @return int, < 0 I am less than key, 0 == then I am equal to key, > 0 then I am greater than key.
     */
    public int compareKey(Object key)
    {
	try {
	    m_set.lock.readLock().acquire();
	    return ((IndexIterator)m_iter).compareKey(key);
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }

    /**
     * Return a character iterator over the current string key.
     */
    public CharIterator currentStringKeyCharIterator()
    {
	// The returned char iterator may be reused by the wrapped iterator, and it is read after the
	// lock is released.
	try {
	    m_set.lock.readLock().acquire();
	    return ((IndexIterator)m_iter).currentStringKeyCharIterator();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }
    
    /**
     * Return the current object the iterator is currently at in the index.
     * @return Object, the current value.
     */
    public Object currentValue()
    {
	try {
	    m_set.lock.readLock().acquire();
	    return ((IndexIterator)m_iter).currentValue();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }

    /**
     * Advance the iterator to the next key.
     */
    public void advance()
    {
	// Advancing only reads the index, so a read lock is enough.
	try {
	    m_set.lock.readLock().acquire();
	    ((IndexIterator)m_iter).advance();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }

    /**
     * Move the current iterator to the next substring match.  In another words, 
     *	for a secondary index find the next index value for a substring match.
     *   \eg - for a substring of "car" this method would find "car" then find 
     *         "card" then find "care" then "cards"... and so on.
     * @param String substring, the substring to compare the values on the index with.
     * @param boolean caseInsensitive, whether this search should be \b ignore case.
     * @return boolean, whether there are any more substring matches and the iterator stopped.  
     *                    If true then that means there are no more values matching the substring in this index.
     *			  If false that means, it should be at a value matching the substring.
     */
    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive)
    {
	// The cast fails unless the constructor was given an IndexIterator.
	try {
	    m_set.lock.readLock().acquire();
	    return ((IndexIterator)m_iter).advanceToSubstringMatch(substring, caseInsensitive);
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }	
}
