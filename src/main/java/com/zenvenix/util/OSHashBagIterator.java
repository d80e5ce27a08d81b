package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/** OSHashBagIterator implements an iterator over
 * OSHashtable bags. It does so, fairly directly -- the key
 * of each entry is returned once for each occurrence
 * of the object in the bag.
 * <P>
 * An iterator can be make "stale" by an incompatible operation
 * on the hash bag being iterated over. A stale iterator
 * that is asked for more elements will throw a
 * ConcurrentModificationException. Removing an element from
 * a hash bag using the iterator's remove() method is compatible --
 * all others cause the iterators to become stale.
 * <P>
 *
 * @see		OSHashtableIterator
 */
class OSHashBagIterator
    implements Iterator {

    private OSHashBag theBag;
    private Iterator hashIter;
    /**
     * How many more copies of currentObject remain to be returned before the key iterator is
     * advanced.
     */
    private int countRemaining;
    private Object currentObject;
    private boolean removed;
	
	/* 
	 * modificationTick duplicates the ticks in the structure that
	 * we are iterating over. If they fail to match, then something
	 * illicit has changed the structure, and the iterator gives up.
	 */

	private int modificationTick;

    OSHashBagIterator(OSHashBag bag) {
        theBag = bag;
        hashIter = theBag.keyIterator();
        currentObject = null;
        countRemaining = 0;
        // Starting as true makes remove() before the first next() throw IllegalStateException.
        removed = true;	// can't remove yet!
        modificationTick = bag.getTick();
    }

    public boolean hasNext() {
		checkTick();
        if (countRemaining > 0)
            return true;
        return hashIter.hasNext();
    }

    public Object next() {
		checkTick();
        if (countRemaining > 0) {
            countRemaining--; // just return what we have
        } else {
            currentObject = hashIter.next();
            // The first copy is returned now. With a count of 3, two more copies remain.
            countRemaining = theBag.duplicateCount(currentObject) - 1;
        }
        removed = false;
        return currentObject;
    }

    public void remove() {
		checkTick();
		if (removed)
			throw new IllegalStateException("OSHashBagIterator.remove");
        removed = true;
        // This lowers the count of currentObject by one. If the count reaches 0 the key is
        // dropped, and countRemaining is already 0 at that point.
        theBag.remove(currentObject);
        // The new tick is taken on purpose, so that this iterator's own removal does not make it
        // stale.
        modificationTick = theBag.getTick(); // don't make stale
    }

	private void checkTick() {
		if (modificationTick != theBag.getTick()) {
			throw new ConcurrentModificationException("OSHashBag" +
							" modified while iterating");
		}
	}

}
