package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/** OSHashBag is the general-purpose class used to
 * store hash bag contents for hash bag-related
 * operations. The contained objects must override the
 * default equals() and hashCode() methods. All added
 * keys must be non-null.
 * <P>
 * OSHashBag is roughly equivalent to OSHashSet, except that
 * with bags, the duplicate objects are preserved. The
 * iterator(), toArray(), and toArray(Object []) methods
 * all preserve duplicates.
 *
 */
public class OSHashBag implements IPersistent, IPersistentHooks, Cloneable,
        Collection, FastContains, Serializable {

	/**
	 * Keep this value fixed so that serialized bags stay readable.
	 */
	static final long serialVersionUID = 10023393468598342L;

    private static final ClassInfo OSHBI = ClassInfo.register(
    	ClassInfo.getDynamic ("com.zenvenix.util.OSHashBag"));
    
    /**
     * Field indexes must match flushContents. 1 is the hash, 2 the dictionary, 3 the modification
     * tick and 4 the cardinality.
     */
    public void initializeContents(GenericObject genObject) {
        OSITheHashCode = genObject.getIntField(1, OSHBI);
        dict = (OSDictionary)genObject.getClassField(2, OSHBI);
        modificationTick = genObject.getIntField(3, OSHBI);
        cardinality = genObject.getIntField(4, OSHBI);
    }
    
    public void flushContents(GenericObject genObject) {
        genObject.setIntField(1, OSITheHashCode, OSHBI);
        genObject.setClassField(2, dict, OSHBI);
        genObject.setIntField(3, modificationTick, OSHBI);
        genObject.setIntField(4, cardinality, OSHBI);
    }
    
    public void clearContents() {
        OSITheHashCode = 0;
        dict = null;
        modificationTick = 0;
        cardinality = 0;
    }
    
    /**
     * The backing dictionary belongs to this bag alone, so it is destroyed together with the bag.
     * The fetch makes sure dict is loaded before it is passed on.
     */
    public void preDestroyPersistent() {
		ObjectStore.fetch(this);
		ObjectStore.destroy(dict);
	}
	
	public void postInitializeContents() {}
	
	public void preFlushContents() {}
	
	public void preClearContents() {}
	
	/**
	 * Invariant: cardinality is the sum of all counts stored in dict. For example, {a:2, b:1}
	 * gives cardinality 3.
	 */
	private int OSITheHashCode;
	
	/**
	 * Maps each distinct element to an Integer count of at least 1. An element whose count would
	 * reach 0 is removed instead.
	 */
	private OSDictionary dict;
	
	/**
	 * Bumped on changes so that iterators can detect that they have gone stale.
	 */
	private int modificationTick;
	
	private int cardinality;
	
    private transient ObjectReference ref;

    public transient byte objectState;
    
    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte objectState) {
        this.objectState = objectState;
    }
    
    /**
     * Leaves dict null until initializeContents fills it.
     */
    public OSHashBag(ClassInfo clazz) {}
    
    /**
     * Destroyed entries may be dropped with any count, so cardinality is rebuilt from the counts
     * that remain instead of being adjusted.
     */
    public void clearDestroyed() {
		ObjectStore.dirty(this);
		dict.clearDestroyed();
		modificationTick++;
		cardinality = 0;
		// Compute the new cardinality!
		for (Iterator iter = dict.elements(); iter.hasNext();) {
			cardinality += ((Integer) iter.next()).intValue();
		}
	}
	
    /**
     * Create a new, empty hash bag.
     */
    public OSHashBag() {
		// The identity hash is stored persistently so that hashCode stays the same after a store
		// and reload.
		this.OSITheHashCode = super.hashCode();
        dict = new OSHashtable();
        modificationTick = 0;
        cardinality = 0;
    }
    
    /**
     * Create an new, empty hash bag with space for initSize objects
     * before the underlying hash table needs to be resized.
     *
     * @param   initSize
     *          The initial size of the table.
     */
    public OSHashBag(int initSize) {
		this.OSITheHashCode = super.hashCode();
        dict = new OSHashtable(initSize);
        modificationTick = 0;
        cardinality = 0;
    }

	/**
	 * Returns the number of duplicates of the passed object
	 * in the bag, 0 if it is not a member of the bag.
	 *
	 * @param   o
	 *          The object to test
	 * @return  int
	 *          The number of objects in the bag are equal to
	 *          the passed in object.
	 */
    public int duplicateCount(Object o) {
        // Returns 0 for absent elements. It also returns 0 for null, provided dict.get(null)
        // yields null.
        ObjectStore.fetch(this);
		Object value = dict.get(o);
		if (value == null)
			return 0;
		else
			return ((Integer) value).intValue();
    }
    
    // Collection methods.
    
    public int size() {
        ObjectStore.fetch(this);
        return cardinality;
    }
    
    public boolean isEmpty() {
        ObjectStore.fetch(this);
        return (cardinality == 0);
    }
    
        /** Return true if the argument is an object in
         * this hash bag. Note that for all non-null
         * objects, contains(x) == true if and only if
         * containsKey(x) == true.
         * @param   o
         *          The object to test
         * @return  boolean
         *          True if and only if the specified object
         *          is in the bag.
         */
        public boolean contains(Object o) {
        ObjectStore.fetch(this);
        return dict.containsKey(o);
        }
        
    public Iterator iterator() {
		return new OSHashBagIterator(this);
    }
    
    public Object[] toArray() {
        // The array is sized from cardinality, and the iterator returns each element once per
        // occurrence. The two counts therefore match.
        Object[] anArray = new Object[size()];
        Iterator iter = iterator();
        int i = 0;
        while (iter.hasNext()) {
            anArray[i++] = iter.next();
        }
        return anArray;
    }
    
    public Object[] toArray(Object[] a) {
        // This follows the Collection.toArray contract. A larger array is allocated only when a is
        // too small. When a has spare room, a null is placed right after the last element.
        int size = size();
        if (a.length < size)
            a = (Object[])Array.newInstance(
		a.getClass().getComponentType(), size);
		Iterator it = iterator();
		for (int i=0; i<size; i++)
			a[i] = it.next();
		if (a.length > size)
			a[size] = null;
        return a;
    }
    
    public boolean add(Object o) {
        // The bag is marked dirty before the null check, so a rejected null still marks it dirty.
        ObjectStore.dirty(this);
        if (o == null)
            Utilities.throwNullArgumentException("OSHashBag", "add", "o");
        // The first occurrence stores a count of 1. Later ones replace it with count+1, so {a:1}
        // becomes {a:2}.
        Object value = dict.get(o);
        if (value == null) {
            dict.put(o, new Integer(1));
        } else {
            dict.put(o, new Integer(((Integer) value).intValue() + 1));
        }
        cardinality++;
        modificationTick++;
        return true;
    }

	/**
	 * The bag is marked dirty only once the element is known to be present, so removing an absent
	 * element writes nothing.
	 */
	public boolean remove(Object o) {
        ObjectStore.fetch(this);
        Object value = dict.get(o);
        if (value == null) {
            return false;
        } else {
            // It's there. Better protect ourselves.
            ObjectStore.dirty(this);
            int count = ((Integer) value).intValue();
            // When the last occurrence goes, the key is removed instead of being left with a count
            // of 0. This keeps the at-least-1 invariant.
            if (count == 1) // get rid of the last one 
                dict.remove(o);
            else
                dict.put(o, new Integer(count-1));
            cardinality--;
            modificationTick++;
            return true;
        }
    }

	/**
	 * Each element is checked only for presence, so duplicate counts in c are not compared.
	 */
	public boolean containsAll(Collection c) {
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            if (!contains(iter.next())) {
                return false;
            }
        }
    	return true;
    }
    
    public boolean addAll(Collection c) {
	if (c.isEmpty()) return false;
        // Set modified based on the return of the add operation.
        boolean modified = false;
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
        		modified = add(obj);
	}
    	return modified;
    }
    
    /**
     * Every occurrence of each matching element is removed, and cardinality drops by its whole
     * count. An empty c returns false without a fetch.
     */
    public boolean removeAll(Collection c) {
        if (!c.isEmpty()) {
            ObjectStore.fetch(this);
            boolean modified = false;
            Object previous;
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                previous = dict.remove(iter.next());
                if (previous != null) {
                    cardinality -= ((Integer) previous).intValue();
                    modified = true;
                }
            }
            if (modified)
		        ObjectStore.dirty(this);
            return modified;
        } else return false;
    }
    
    /**
     * Removal goes through the iterator, so each occurrence is tested and removed one at a time
     * while the iterator stays valid.
     */
    public boolean retainAll(Collection coll) {
	    ObjectStore.fetch(this);
	    boolean modified = false;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!coll.contains(obj)) {
				modified = true;
				iter.remove();
			}
		}
		return modified;
	}
    
    public void clear() {
        ObjectStore.dirty(this);
        dict.clear();
        cardinality = 0;
        modificationTick++;
    }
    
    /**
     * The same rules apply as for OSDictionary.hashCode. This is the stored identity hash, not one
     * derived from the contents.
     */
    public int hashCode() {
	try { ObjectStore.fetch(this); }
	catch (NoSessionException e) {
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw e;
	    }
	}
	return this.OSITheHashCode;
    }
    
    /** 
     * @serial exclude
     */
    public boolean equals(Object obj) {
	return (super.equals(obj));
    }
    
    /**
     * Package-private hook for OSHashBagIterator. It fetches first so the tick read is current.
     */
    int getTick() {
		ObjectStore.fetch(this);
		return modificationTick;
    }
    
    Iterator keyIterator() {
		ObjectStore.fetch(this);
		return dict.keys();
    }
    
}
