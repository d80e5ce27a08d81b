package com.zenvenix.util;

import java.util.Iterator;

/**
 * An iterator for sorted sets.
 */
public class OSTreeSetIterator implements Iterator
{
    /**
     * The associated <i>set</i>.
     */
    protected OSTreeSet m_set;

    /**
     * The internal iterator.
     */
    protected Iterator m_iter;

    /**
     * Constructor
     * @param set the associated <i>OSTreeSet</i>
     * @param treeIter BTree iterator for the set.
     */
    OSTreeSetIterator(OSTreeSet set, BTreeIterator treeIter) {
	// The treeIter constructor is used for plain iteration; only the other one supports index
	// methods.
	m_set = set;
	m_iter = treeIter;
    }

    OSTreeSetIterator(OSTreeSet set, IndexIterator primaryIndexIter) {
	m_set = set;
	m_iter = primaryIndexIter;
    }
    
    /**
     * Is the iteration over the elements yet?
     */
    public boolean hasNext()
    {
	// Every call takes the set's read lock so that iteration runs alongside other readers but not
	// writers.
	try {
	    m_set.lock.readLock().acquire();
	    return m_iter.hasNext();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }

    /**
     * Return the next element.
     */
    public Object next()
    {
	try {
	    m_set.lock.readLock().acquire();
	    return m_iter.next();
	}
	finally {
	    m_set.lock.readLock().release();
	}
    }

    /* Remove the current element */
    public void remove()
    {
	// Removal changes the set, so it takes the write lock rather than the read lock.
	try {
	    m_set.lock.writeLock().acquire();
	    m_iter.remove();
	}  
	finally {
	    m_set.lock.writeLock().release();
	}
    }
}
