package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/** OSHashSetIterator implements an iterator over
 * OSHashtables. It does so, fairly directly -- by
 * calling hashtable's versions.
 * <P>
 * An OSHashSetIterator locks out any changes to the hashtable
 * that change the structure. It does so by maintaining a pointer
 * to it's own OSHashSet, and whenever a modification of the set
 * occurs, it remembers that modificationTick. Whenever the set
 * detects that it's modificationTick has changed, the iterator
 * concludes that it is no longer valid. It gives up in a nice way.
 *
 * @see		OSHashtableIterator
 */
class OSHashSetIterator
    implements Iterator {

    private OSHashSet theSet;
    private Iterator hashIter;
    private Object currentObject;
    private boolean removed;

    private int modificationTick;

    OSHashSetIterator(OSHashSet set) {
        theSet = set;
        hashIter = theSet.keyIterator();
        currentObject = null;
        // Starting as true makes remove() before the first next() throw IllegalStateException.
        removed = true;	// can't remove yet!
        modificationTick = set.getTick();
    }
    
    public boolean hasNext() {
        checkStale();
        return hashIter.hasNext();
    }
        public Object next() {
                checkStale();
                // removed is cleared before hashIter.next(). If that call throws, a later remove()
                // would act on the previous element.
                removed = false;
                currentObject = hashIter.next();
                return currentObject;
        }

        public void remove() {
		checkStale();
		if (removed)
			throw new IllegalStateException("OSHashSetIterator.remove");
                removed = true;
                // This goes through the set, so the element is removed and the set's tick bumped.
                // The tick is then resynchronised below.
                theSet.remove(currentObject);
        // The set's new tick is taken on purpose, so that the iterator's own removal does not make
        // it stale.
        modificationTick = theSet.getTick(); // don't make stale
    }

    /**
     * Any add, remove or clear made on the set directly, not through this iterator, changes the
     * tick. The next call then throws ConcurrentModificationException.
     */
    private void checkStale() {
    if (modificationTick != theSet.getTick())
        throw new ConcurrentModificationException("OSHashSet" +
                        " modified while iterating");

    }
}
