package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/** OSHashSet is a general-purpose class, optimized for
 * persistent storage, used to implement Set-related operations. The
 * contained objects must override the default equals()
 * and hashCode() methods. All added keys must be non-null.
 * <P>
 * OSHashSet is roughly equivalent to java.util.HashSet with
 * a few minor exceptions:
 * <P>
 * In this version of OSHashSet, the iterator() method
 * provides an Iterator with the remove method implemented.
 * If you eliminate a member during traversal, you will
 * change the iteration. On the other hand,  the changes
 * in the hashtable structure might make an iterator "stale." In
 * that case, you'll get ConcurrentModificationExceptions.
 *
 * @see		OSAbstractSet
 */
public class OSHashSet extends OSAbstractSet
	implements IPersistent, Cloneable, Set,
		FastContains, Serializable {

	/**
	 * Keep this value fixed so that serialized sets stay readable.
	 */
	static final long serialVersionUID = -8988962094197480448L;
		
    private static final ClassInfo OSHSI = ClassInfo.register(
        ClassInfo.getDynamic ("com.zenvenix.util.OSHashSet"));
    
/*
	Versioning Data Fields:
*/

	private OSDictionary dict;
	
	private int modificationTick;
	
	/**
	 * Field indexes must match flushContents. 1 is the dictionary and 2 the modification tick.
	 */
	public void initializeContents(GenericObject genObject) {
        dict = (OSDictionary)genObject.getClassField(1, OSHSI);
        modificationTick = genObject.getIntField(2, OSHSI);
    }
    
	public void flushContents(GenericObject genObject) {
        genObject.setClassField(1, dict, OSHSI);
        genObject.setIntField(2, modificationTick, OSHSI);
    }
    
	public void clearContents() {
        dict = null;
        modificationTick = 0;
    }
    
    /**
     * The backing dictionary belongs to this set, so it is destroyed together with it. The fetch
     * makes sure dict is loaded first.
     */
    public void preDestroyPersistent() {
		ObjectStore.fetch(this);
		ObjectStore.destroy(dict);
	}
	
/*
	
	Implementation: a hashtable is used to store the elements, each
	element being both key and value. The modificationTick field
	is kept in the hash set itself.
	
*/
    
    public OSHashSet(ClassInfo clazz) {}

    /**
     * The tick is bumped so that open iterators become stale after destroyed entries are dropped.
     */
    public void clearDestroyed() {
		ObjectStore.dirty(this);
		dict.clearDestroyed();
		modificationTick++;
    }    	    
	
	/**
	 * Create a new, empty hash set.
	 */
	public OSHashSet() {
		dict = new OSHashtable();
		modificationTick = 0;
	}
	
    /**
     * Create an new, empty hash set with space for initSize objects
     * before the underlying hash table needs to be resized.
     *
     * @param   initSize
     *          The initial size of the table.
     */
    public OSHashSet(int initSize) {
        dict = new OSHashtable(initSize);
        modificationTick = 0;
    }
	
	/**
	 * Returns the number of objects in the set.
	 */
	public int size() {
		ObjectStore.fetch(this);
		return dict.size();
	}
	
	/**
	 * Returns true if and only if there are no objects in the set.
	 */
	public boolean isEmpty() {
		ObjectStore.fetch(this);
		return dict.isEmpty();
	}
	
	/**
	 * Return true if the argument is an object in the set. Note
	 * that for all non-null objects, contains(x) == true if and
	 * only if containsKey(x) == true.
	 * @param   o
	 *          The object to test
	 * @return  boolean
	 *          True if and only if the specified object is in the set.
	 */
	public boolean contains(Object o) {
                // null is never an element, so it returns false without fetching.
                if (o == null) {
                  return false;
                }
		ObjectStore.fetch(this);
		return dict.containsKey(o);
	}
	
	/**
	 * Returns an iterator over all the objects in the set.
         *
	 * @see     OSHashSetIterator
	 */
	public Iterator iterator() {
		return new OSHashSetIterator(this);
	}
	
        /** Returns an Array containing Objects in this OSHashSet.
         * @return  Object[]
         *          The objects in this OSHashSet.
         */
        public Object[] toArray() {
                // The array is sized from size(), and the iterator returns exactly that many keys.
                Object[] anArray = new Object[size()];
                Iterator iter = iterator();
                int i = 0;
                while (iter.hasNext()) {
                        anArray[i++] = iter.next();
                }
                return anArray;
        }
        
        /** Add an object o to the set and return true, if it is
         * not already in set, or return false if o is in set already.
         * @param   o
         *          The object to add to the set.
         * @return  boolean
         *          Whether the addition can be done
         */
	public boolean add(Object o) {
		// The set is fetched rather than marked dirty up front. It is marked dirty only when the
		// element was actually new, so adding a duplicate writes nothing.
		ObjectStore.fetch(this);
		if (o == null)
			Utilities.throwNullArgumentException("OSHashSet", "add", "o");
		// put returns null only if o was not already present
		boolean modified = (dict.put(o, o) == null);
		if (modified) {
	    		ObjectStore.dirty(this);
			modificationTick++;
		}
		return modified;
	}
	
        /** Remove the object with element value o from set and return true,
         * or return false if object o is not in set.
         * @param   o
         *          The object to remove from the set
         * @return  boolean
         *          Whether removal can be done
         */
        public boolean remove(Object o) {
		ObjectStore.fetch(this);
		// Storing o as the value makes the non-null check a reliable test for presence.
		boolean modified = (dict.remove(o) != null);
		if (modified) {
			ObjectStore.dirty(this);
			modificationTick++;
		}
		return modified;
        }

        /** Remove all objects from the set.
         */
        public void clear() {
		// The set is marked dirty and the tick bumped even when it was already empty.
		ObjectStore.dirty(this);
		dict.clear();
		modificationTick++;
        }
        
	// Default implementation for containsAll(),
	// addAll(), and removeAll() will do here.
	int getTick() {
		ObjectStore.fetch(this);
		return modificationTick;
	}

	Iterator keyIterator() {
		ObjectStore.fetch(this);
		return dict.keys();
	}
	
}
