package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.ObjectReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class OSSmallMap
    implements     Map, Serializable, IPersistent, IPersistentHooks, IPersistentCacheHooks
{
    static final long serialVersionUID = 3271815175239695142L;

    /**
     * Meaning of the <code>iterateWhat</code> field in the
     * {@link SmallMapIterator} and {@link SmallMapCollectionView} classes.
     */
    static final int KEYS = 0, VALUES = 1, ENTRIES = 2;

    /**
     * The key/value pairs, interleaved:
     * <code>{k<sub>1</sub>, v<sub>1</sub>, k<sub>2</sub>, v<sub>2</sub>, ...}</code>.
     * Null keys mark empty slots.
     */
    protected Object[] kvPairs;

    /**
     * Number of entries in kvPairs.
     * If this is negative, then kvPairs is null and
     * -nEntries is the number of slots to allocate when kvPairs is
     * allocated.
     */
    protected int nEntries;

    /**
     * Version number used for writeObject and readObject.
     */
    private static final byte versionNumber = 1;

    @Override
    public void initializeContents(GenericObject go) {
    	kvPairs = (Object[])go.getArrayField(1, classInfo);
    	nEntries = go.getIntField(2, classInfo);
    	if(kvPairs != null) {
    		// kvPairs is a persistent object of its own and must be fetched before the map's slots
    		// are read.
    		ObjectStore.fetch(kvPairs);
    	}
    }
    
    @Override
    public void flushContents(GenericObject go) {
    	// Without a write barrier the array's changes would not otherwise be noticed, so it is
    	// marked dirty explicitly before the fields are flushed.
    	if(kvPairs != null && !hasWriteBarrier()) {
    		ObjectStore.dirty(kvPairs);
    	}
    	go.setArrayField(1, kvPairs, classInfo);
    	go.setIntField(2, nEntries, classInfo);
   	}


    @Override
    public void clearContents() {
    	kvPairs = null;
    	nEntries = 0;
    }

    /**
     * The ClassInfo object for OSSmallMap.
     */
    private static final ClassInfo classInfo =
		ClassInfo.register(
			ClassInfo.getDynamic(
		    	"com.zenvenix.util.OSSmallMap"));

    ////////////////////////////////////////////////////////////////////////
    // Persistence support                                    
    ////////////////////////////////////////////////////////////////////////

    /**
     * Construct an OSSmallMap object that is not yet associated with a persistent
     * object in the database.
     */
    public OSSmallMap(ClassInfo ci) { }

    /**
     * The persistent reference for this object.  If the object has not been
     * made persistent, the reference is null.
     */
    transient ObjectReference ref;
    public final ObjectReference ODIgetRef() { return this.ref; }
    public final void ODIsetRef(ObjectReference r) { this.ref = r; }

    /**
     * Used during serialization and by the persistence implementation.
     * Do not call this method or modify this field directly.
     */
    transient byte objectState;
    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte b) { objectState = b; }

    /**
     * Some implementation-dependent logic to tell whether this object has a
     * read barrier in place.
     */
    private boolean hasReadBarrier() { return objectState < 0; }
    
    /**
     * Some implementation-dependent logic to tell whether this object has a
     * write barrier in place.
     */
    private boolean hasWriteBarrier() { return (objectState & 2) != 0; }
    
    /**
     * Force this object to be fetched if it is not already present in memory.
     * Does nothing in non-persistent objects.
     */
    private void fetch() { if (hasReadBarrier()) ObjectStore.fetch(this); }

    /**
     * Force this object to be made dirty (modified in cache) if it is not
     * already dirty.  Does nothing in non-persistent objects.
     */
    private void dirty() { if (hasWriteBarrier()) ObjectStore.dirty(this); }

    /**
     * Override the IPersistentHooks method that is called during
     * destroy.
     */
    @Override
    public void preDestroyPersistent() {
        fetch();
        if (kvPairs != null) {
            // The array is destroyed along with the map only when the map is persistent; a
            // transient map's array is simply left to garbage collection.
            if (ObjectStore.isPersistent(this)) {
                ObjectStore.destroy(kvPairs);
            }
        }
    }

    @Override
    public void preFlushContents() { }

    @Override
    public void preClearContents() { }

    @Override
    public void postInitializeContents() { }

    // IPersistentCacheHooks
    @Override
    public void preFlushContentsToCache() { }

    @Override
    public void postInitializeContentsFromCache() {
    	if(kvPairs != null)
        	ObjectStore.fetch(kvPairs); 	
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Public interface
    ///////////////////////////////////////////////////////////////////////

    /**
     * Return true if the table is about three-quarters full and should
     * grow before another entry is added.  Collisions make lookups slow
     * as the table fills up.
     *
     * It is invoked only when we are not in a lazy-allocation state,
     * i.e. nEntries >= 0.
     */
    protected boolean needsToGrow() {
	// The map grows once it is about three-quarters full. With 5 slots, (5*3+1)/4 = 4, so the
	// table grows before a fourth entry is added, and at least one slot always stays empty for
	// findEntry.
	return nEntries >= (nSlots() * 3 + 1) / 4;
    }

    /**
     * Grow the table to about twice its number of slots.  The number of
     * slots stays an odd number, to help disperse the hash keys.
     */
    protected void grow() {
	// 2n-1 keeps an odd slot count odd: 5 slots becomes 9, then 17.
	int newSlots = nSlots() * 2 - 1;
	reorg(newSlots);
    }

    /**
     * Return the recommended number of slots for a table needed to hold
     * <TT>capacity</TT> entries: about 4/3 of the capacity, at least 5,
     * rounded up to an odd number.
     */
    protected int recommendedSize(int capacity) {
	if (capacity <= 4)
	    capacity = 5;	// minimum size while we grow by a factor of 2
	else
	    capacity = (capacity * 4 + 1) / 3;
	if (capacity % 2 != 1) ++capacity;
	return capacity;
    }

    /**
     * Helper function for methods that can be called in a
     * lazy-allocation state (nEntries < 0).  Allocate as many slots
     * as desired.
     */
    protected void allocateLazyTable() {
	if (nEntries >= 0)
	    throw new FatalInternalException("Corrupt OSSmallMap.nEntries");
	// A negative nEntries holds the requested slot count; reorg is run before nEntries is reset,
	// so a failed reorg leaves that request in place.
	reorg(-nEntries);
	nEntries = 0; // do this after reorg so as not to damage nEntries if reorg fails
    }

    /** Return the number of slots (key-value pairs) in this map */
    private int nSlots() {
	return (kvPairs == null) ? 0 : kvPairs.length / 2;
    }

    /** Advance from one slot to the next in the kvPairs array, wrapping
     *  around at the end, so as to resolve collisions in hashing. */
    private int nextSlot(int slot) {
	return (slot + 2) % kvPairs.length;
    }

    private int findEntry(Object key) {
	return findEntry(key, false);
    }

    /**
     * Return the slot number at which a key is found, or
     * <code>(-slot-1)</code> where <code>slot</code> is the first
     * empty slot at which the key could be entered.  The given key
     * must not be null.  Throws a ReferencedObjectNotFoundException
     * if one of the keys that had to be compared against was not
     * found, unless noThrow is true.
     */
    private int findEntry(Object key, boolean noThrow) {
	ObjectNotFoundException firstONFException = null;
	// Bit 0 is masked off so the start index is always even, i.e. a key position; the sign bit is
	// masked so the remainder is never negative. With length 10, a hash of 7 gives (7 &
	// 0x7ffffffe) % 10 = 6.
	int slot = (key.hashCode() & 0x7ffffffe) % kvPairs.length;
	Object k;
	// The probe always stops, because needsToGrow keeps at least one slot empty; a completely full
	// table would loop forever here.
	while ((k = kvPairs[slot]) != null) {
	    try {
		if (key.equals(k))
		    return slot;
	    }
	    catch (ObjectNotFoundException onfe) {
		if (firstONFException == null)
		    firstONFException = onfe;
	    }
	    slot = nextSlot(slot);
	}
	if (firstONFException != null && !noThrow)
	    throwReferencedObjectNotFound(firstONFException, true);
	// The empty slot is encoded as -slot-1 so that slot 0 gives -1 and stays distinguishable from
	// a hit.
	return -slot - 1;
    }

    /** Remove the entry in a slot, moving back following entries
     *  that could otherwise no longer be found.
     */
    private void removeFromSlot(int keySlot) {
	dirty();
	--nEntries;
	kvPairs[keySlot] = kvPairs[keySlot + 1] = null;
	/* Sort out entries that may have been hashed to the slot we
	 * just emptied.
	 */
	int emptySlot = keySlot;
	// Only the run of entries up to the next empty slot can depend on the emptied slot, so the
	// scan stops at the first null key.
	for (int slot = nextSlot(emptySlot);
	     kvPairs[slot] != null;
	     slot = nextSlot(slot))
	    {
		Object k = kvPairs[slot];
		// noThrow is set because an unloadable key must not abort the shifting half way, which
		// would leave the table unable to find some entries.
		int findSlot = findEntry(k, true /* don't throw an exception */);
		if (findSlot < 0) {
		    /* Key is not found because it would run into an
		       empty slot before reaching the slot at which
		       it is located, i.e. slot.  It should be
		       moved up to the first available empty slot,
		       which by definition is the slot we have just
		       emptied. */
		    findSlot = -findSlot - 1;
		    if (findSlot != emptySlot) {
			throw new FatalInternalException("Corruption in OSSmallMap.remove");
		    }
		    // The entry moves into the hole, and its old slot becomes the new hole, so later
		    // entries in the run are checked against that position.
		    kvPairs[emptySlot] = k;
		    kvPairs[emptySlot+1] = kvPairs[slot+1];
		    kvPairs[slot] = kvPairs[slot+1] = null;
		    emptySlot = slot;
		}
	    }
    }
	
    /**
     * Build a new table with a given number of slots, and enter all
     * our current entries into it.
     * <P>
     * If an ObjectNotFoundException occurs, a
     * ReferencedObjectNotFoundException is thrown and the object is
     * left in its original, pre-reorg state.
     */
    private void reorg(int newTableSlots)
    {
        // dirty() is called first so the replacement of kvPairs and nEntries is recorded before
        // any changes are made.
        dirty(); // do this for the nEntries field
	Object[] oldPairs = kvPairs;
	int oldNumEntries = nEntries;
	boolean done = false;
	// If we catch an ONF exception, we want to leave the object as
	// it was prior to reorg.
	try {
	    kvPairs = new Object[newTableSlots*2];
	    // put() re-adds every entry below and counts nEntries back up from zero.
	    nEntries = 0;
	    if (oldPairs != null) {
		for (int i = 0, end = oldPairs.length-1; i < end; i += 2) {
		    Object key = oldPairs[i];
		    if (key != null)
			put(key, oldPairs[i+1]);
		}
		// The old array is a separate persistent object, so it is destroyed only after every entry
		// has been copied.
		if (ObjectStore.isPersistent(this)) 
		    ObjectStore.destroy(oldPairs);
	    }
	    done = true;
        } catch (ObjectNotFoundException e) { 
	    throwReferencedObjectNotFound(e, true);
	} finally {
	    // Covers both the rethrown lookup failure and any other exception: the old array and count
	    // are restored so the map stays usable.
	    if (!done) {
		kvPairs = oldPairs;
		nEntries = oldNumEntries;
	    }
	}
    }

    private static void checkNullKey(Object k, String method) {
	if (k == null)
	    throw new NullPointerException(
		"The key argument to OSSmallMap." + method + " is null.");
    }

    private static
    void throwReferencedObjectNotFound(ObjectNotFoundException origException,
				       boolean wasKey)
    {
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	PrintWriter pw = new PrintWriter(stream);
	origException.printStackTrace(pw);
	pw.flush();
	String objKind = wasKey ? "key" : "value";
	throw new ReferencedObjectNotFoundException(
	    "A " + objKind +
	    " object referenced by this OSSmallMap was " +
	    "not found.  This object may have been destroyed by an "+
	    "earlier operation.  You can use the clearDestroyed() method to "+
	    "clear any entries from this OSSmallMap which reference "+
	    "destroyed objects.\n" +
	    "Stack trace at point of original failure:\n" +
	    "*****************************************\n" +
	    stream + 
	    "*****************************************\n");
    }

    /**
     * Writes the version number, the table length, the entry count and
     * then each key and value.  The map must be fetched deeply
     * (ObjectStore.deepFetch()) before being serialized; otherwise an
     * ObjectStoreException is thrown.
     *
     * @see #readObject
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
	if (hasReadBarrier())
	    throw new ObjectStoreException("OSSmallMap.writeObject() " +
		"invoked without a preceding call to ObjectStore.deepFetch()");

	out.writeByte(versionNumber);
	// The array length, not the slot count, is written so readObject can allocate the same layout.
	out.writeInt(kvPairs == null ? 0 : kvPairs.length);
	out.writeInt(nEntries);
	int entryCount = 0;
	if (kvPairs == null)
	    return;
	for (int slot = 0, end = kvPairs.length-1; slot < end; slot += 2) {
	    Object k = kvPairs[slot];
	    if (k != null) {
		++entryCount;
		out.writeObject(kvPairs[slot]);
		out.writeObject(kvPairs[slot+1]);
	    }
	}
	// Hollow or unfetched slots look empty, so a mismatch with nEntries shows the map was not
	// fully fetched.
	if (entryCount != nEntries)
	    throw new ObjectStoreException(
		"OSSmallMap.writeObject() seems to have been " +
		"invoked without a preceding call to ObjectStore.deepFetch(), " +
		"since its cached element count (" + nEntries + ") != " +
		"computed count (" + entryCount + ")");
    }

    /**
     * Reads the form written by writeObject.
     *
     * @see #writeObject
     */
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	int ver = in.readByte();
	if (ver != versionNumber)
	    throw new IOException("Wrong version of OSSmallMap found.");
	int length = in.readInt();
	int nElements = in.readInt();
	// A negative count is the lazy-allocation state; it is restored as is, with no array.
	if (nElements < 0) {
	    kvPairs = null;
	    nEntries = nElements;
	}
	else {
	    // Entries are rehashed with put, because hash codes may differ in the reading JVM; the
	    // saved length guarantees the same amount of room.
	    kvPairs = new Object[length];
	    nEntries = 0;
	    for (int i = 0; i < nElements; ++i) {
		Object key = in.readObject();
		Object element = in.readObject();
		put(key, element);
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////////
    // Constructors and their helper methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Create a map with room for about <tt>initialCapacity</tt> entries.
     *
     * @exception  IllegalArgumentException if the initial capacity of
     *                   this map is negative.
     */
    public OSSmallMap(int initialCapacity)
    {
	if (initialCapacity < 0)
	    throw new IllegalArgumentException("negative initialCapacity");
	// The table is not allocated yet; the negative value records the slot count for the first put.
	// For the default of 3, nEntries becomes -5.
	nEntries = -recommendedSize(initialCapacity);
    }

    /**
     * Constructor for an OSSmallMap with default capacity as defined by
     * the constructor that includes an <tt>initialCapacity</tt> argument.
     */
    public OSSmallMap() { this(3); }

    /** An OSSmallMap constructor that takes a standard Java Map as an
     *  argument and copies its entries.
     */
    public OSSmallMap(Map m) {
	this(m.size());
	putAll(m);
    }

    ///////////////////////////////////////////////////////////////////////
    // Satisfy the Map interface.
    ///////////////////////////////////////////////////////////////////////

    /**
     * Return true if the specified Object <tt>obj</tt> is also a Map, has the
     * same number of entries as this map, and has an object of equal value
     * for each key in this map.
     */
    @Override
    public boolean equals(Object obj)
    {
	if (obj == this)
	    return true;
	if (! (obj instanceof Map))
	    return false;
	Map m = (Map)obj;
	if (size() != m.size())
	    return false;
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return true;
	for (int slot = 0, end = kvPairs.length-1; slot < end; slot += 2) {
	    Object k = kvPairs[slot];
	    if (k != null) {
		Object v = kvPairs[slot+1];
		if (v != null) {
		    try {
			if (v.equals(m.get(k)))
			    continue;
		    } catch (ObjectNotFoundException onfe) {
			    // Find out which side of the comparison
			    // encountered the problem.
			    boolean wasKey = ObjectStore.isDestroyed(k);
			    throwReferencedObjectNotFound(onfe, wasKey);
		    }
		    return false;
		}
		else {
		    if (m.get(k) == null)
			continue;
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * Returns the sum of the hash codes of the map entries, each being the
     * XOR of the key and value hash codes.
     * A NoSessionException thrown while computing it is rethrown unless the
     * system property com.zenvenix.debugHashCodes is set.
     *
     * @see #throwReferencedObjectNotFound
     */
    @Override
    public int hashCode() {
	int hash = 0;
	try {
	    fetch();
	    if (kvPairs == null)
		return 0;
	    for (int slot = 0, end = kvPairs.length-1; slot < end; slot += 2)
	    {
		try {
		    if (kvPairs[slot] != null) {
			int v =
			    kvPairs[slot+1] == null ? 0 : kvPairs[slot+1].hashCode();
			hash += kvPairs[slot].hashCode() ^ v;
		    }
		} catch (ObjectNotFoundException e) { 
		    // Find out which side of the computation
		    // encountered the problem.
		    boolean wasKey = ObjectStore.isDestroyed(kvPairs[slot]);
		    throwReferencedObjectNotFound(e, wasKey);
		}
	    }
	} catch (NoSessionException e) {
	    // Setting this system property makes hashCode return the partial sum instead of failing,
	    // for example when a debugger prints the map outside a session.
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw e;
	    }
	}
	return hash;
    }

    /**
     * Return the number of elements in the Map.
     */
    @Override
    public int size()
    {
	fetch();
	if (nEntries < 0)
	    return 0;
	return nEntries;
    }

    /**
     * Return true if there are no elements in the Map.
     */
    @Override
    public boolean isEmpty()
    {
	fetch();
	// This also covers the lazy state, where nEntries is negative.
	return nEntries <= 0;
    }

    /**
     * This method goes through the entries in the hash table until the
     * requested value is found.  Throws ReferencedObjectNotFoundException
     * if a value that should be compared against does not exist in the
     * database.
     */
    @Override
    public boolean containsValue(Object value)
    {
	fetch();
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return false;
	ObjectNotFoundException firstONFException = null;
	for (int slot = 0, end = kvPairs.length-1; slot < end; slot += 2) {
	    try {
		Object k = kvPairs[slot];
		if (k == null)
		    continue;
		if (value == null) {
		    if (kvPairs[slot+1] == null)
			return true;
		}
		else if (value.equals(kvPairs[slot+1]))
		    return true;
	    } catch (ObjectNotFoundException onfe) {
		    if (firstONFException == null)
			firstONFException = onfe;
	    }
	}
	if (firstONFException != null)
	    throwReferencedObjectNotFound(firstONFException, false);
	return false;
    }


    /** Return true if all the elements of the <tt>coll</tt> argument are
     *  values in this map.
     */
    public boolean containsAll(Collection coll) {
	for (Iterator iter = coll.iterator(); iter.hasNext(); )
	    if (! containsValue(iter.next()))
		return false;
	return true;
    }

    /**
     * Return true if a given key has an association in the Map.
     * Throws ReferencedObjectNotFoundException if a key that should be
     * compared against does not exist in the database.
     */
    @Override
    public boolean containsKey(Object key)
    {
	checkNullKey(key, "containsKey");
	fetch();
	if (kvPairs == null)
	    return false;
	return findEntry(key) >= 0;
    }

    /**
     * Return the value associated with a given key, if any.
     * Throws ReferencedObjectNotFoundException if a key that should be
     * compared against does not exist in the database.
     */
    @Override
    public Object get(Object key)
    {
	checkNullKey(key, "get");
	fetch();
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return null;
	int keySlot = findEntry(key);
	return keySlot >= 0 ? kvPairs[keySlot+1] : null;
    }

    /**
     * Return the key stored in this map that equals the given key,
     * or null if there is none.
     * Throws ReferencedObjectNotFoundException if a key that should be
     * compared against does not exist in the database.
     */
    public Object getKey(Object key)
    {
	checkNullKey(key, "getKey");
	fetch();
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return null;
	int keySlot = findEntry(key);
	return keySlot >= 0 ? kvPairs[keySlot] : null;
    }

    /**
     * Add an association so that the given value can be looked up using
     * the given key.
     */
    @Override
    public Object put(Object key, Object value)
    {
	checkNullKey(key, "put");
	fetch();
	// The first insertion allocates the table with the slot count remembered in the negative
	// nEntries.
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    allocateLazyTable();
	int keySlot = findEntry(key);
	if (keySlot >= 0) {
	    Object old = kvPairs[keySlot+1];
	    // Avoid making the map dirty when not
	    // necessary, i.e. if the same value is stored again.
	    if (old != value) {
		dirty();
		kvPairs[keySlot+1] = value;
	    }
	    return old;
	}
	if (needsToGrow()) {
	    grow();
	    // Growing moves every entry, so the insertion slot found before the reorg is no longer
	    // valid and must be recomputed.
	    keySlot = findEntry(key);
	    if (keySlot >= 0) // shouldn't happen
		throw new FatalInternalException(
		    "Unfound key mysteriously found after growing the " +
		    "OSSmallMap");
	}
	keySlot = -keySlot - 1;
	dirty();
	++nEntries;
	kvPairs[keySlot] = key;
	kvPairs[keySlot+1] = value;
	return null;
    }

    /**
     * Remove an association so that its value cannot be looked up using
     * the given key.
     */
    @Override
    public Object remove(Object key)
    {
	checkNullKey(key, "remove");
	fetch();
	if (kvPairs == null)
	    return null;
	int keySlot = findEntry(key);
	if (keySlot < 0)
	    return null;
	Object old = kvPairs[keySlot+1];
	removeFromSlot(keySlot);
	return old;
    }

    /**
     * Clear the OSSmallMap by removing all entries.
     */
    @Override
    public void clear()
    {
        // return to the lazy-allocation state, with kvPairs null
        fetch();
        if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return;
        dirty();
	if (ObjectStore.isPersistent(this)) 
	    ObjectStore.destroy(kvPairs);
	kvPairs = null;
	// The map goes back to the lazy state with the default size; the old array is not reused.
	nEntries = -recommendedSize(3);
    }

    /**
     * Remove all entries in the OSSmallMap that have an association with
     * a destroyed object as either a key or a value.
     */
    public void clearDestroyed()
    {
	fetch();
	if (kvPairs == null) // covers both empty case and lazy-allocation case
	    return;
	boolean found = false;
	for (int slot = 0, end = kvPairs.length-1; slot < end; slot += 2)
        {
	    // Slots are cleared in place without reshuffling the probe runs, so rehash afterwards is
	    // required to keep lookups correct.
	    if (! (ObjectStore.isDestroyed(kvPairs[slot]) ||
		   ObjectStore.isDestroyed(kvPairs[slot+1])))
	    {
		continue;
	    }
	    found = true;
	    dirty();
	    --nEntries;
	    kvPairs[slot] = kvPairs[slot+1] = null;
        }
	if (found) 
	    rehash();
    }

    /**
     * Rehash all entries in the OSSmallMap into a table sized for the
     * current number of entries.
     */
    public void rehash()
    {
	fetch();
	reorg(recommendedSize(size()));
    }
 
    /**
     * Size the table for at least <TT>newCapacity</TT> entries, and never
     * for fewer than the current number of entries.  In the
     * lazy-allocation state only the desired size is recorded; otherwise
     * the table is reorganized when the new size differs substantially
     * from the current one.
     * @param newCapacity the desired new capacity of the OSSmallMap
     */
    public void resize(int newCapacity) {
        if (newCapacity < 0)
	    throw new IllegalArgumentException("negative newCapicity");
	fetch();
	// Never shrinks below the current entry count. A reorg happens only when the size changes by
	// more than about a factor of 1.5, to avoid rebuilding for small differences.
	int newSize = recommendedSize(Math.max(newCapacity, size()));
        if (kvPairs == null) // we're in the lazy-allocation state
	    nEntries = -newSize;
	else if (newSize < nSlots() * 2 / 3 || newSize > nSlots() * 3 / 2)
	    reorg(newSize);
    }
 
    /**
     * Add all the entries from a specified Map.
     */
    @Override
    public void putAll(Map m)
    {
	for (Iterator iter = m.entrySet().iterator(); iter.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)iter.next();
	    put(entry.getKey(), entry.getValue());
	}
    }

    /**
     * Return a string representation of the OSSmallMap.
     */
    @Override
    public synchronized String toString()
    {
	fetch();
	StringBuffer buf = new StringBuffer();
	Iterator iter = entrySet().iterator();
	buf.append("{");
	while (iter.hasNext()) {
	    Map.Entry e = (Map.Entry)iter.next();
	    buf.append(e.getKey().toString());
	    buf.append("=");
	    Object val = e.getValue();
	    // A map that contains itself as a value prints "this" to avoid endless recursion.
	    buf.append(val == this ? "this" : String.valueOf(val));
	    if (iter.hasNext())
		buf.append(", ");
	}
	buf.append("}");
	return buf.toString();
    }

    /**
     * Return a view of the keys of an OSSmallMap.
     */
    @Override
    public Set keySet() { return new SmallMapSetView(KEYS); }

    /**
     * Return a view of the values of an OSSmallMap.
     */
    @Override
    public Collection values() { return new SmallMapCollectionView(VALUES); }

    /**
     * Return a view of the entries of an OSSmallMap.
     */
    @Override
    public Set entrySet() { return new SmallMapSetView(ENTRIES); }

    ///////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////

    /**
     * An Iterator over the keys, values, or entries in the hash table.
     */
    protected class SmallMapIterator implements Iterator
    {
	/**
	 * The last two remembered slots, possibly adjusted by remove operations.
	 * currSlot and nextSlot can never be equal, except for the initial state
	 * of the iterator, where currSlot == nextSlot == -2.
	 */
	protected int iterateWhat, currSlot = -2, nextSlot = currSlot;

	protected boolean currentRemoved = false;

	SmallMapEntry currentEntry = null;
	
	SmallMapIterator(int what) {
	    iterateWhat = what;
	}

	/**
	 * Return true if there are more elements to include in the iteration.
	 */
	@Override
    public boolean hasNext() {
	    fetch();
	    if (kvPairs == null) // covers both empty case and lazy-allocation case
		return false;

	    // The scan runs only right after next() or at the start, so repeated hasNext calls do not
	    // advance the iterator.
	    if (nextSlot == currSlot) {
		// After a remove, removeFromSlot may have moved a following entry into currSlot, so that
		// slot is examined again instead of being skipped.
		if (!currentRemoved)
		    nextSlot += 2;
		while (nextSlot < kvPairs.length-1) {
		    Object k = kvPairs[nextSlot];
		    if (k != null)
			break;
		    nextSlot += 2;
		}
	    }
	    return nextSlot < kvPairs.length-1;
	}

	/**
	 * Return the next object in the iteration.
	 */
	@Override
    public Object next() {
	    Object obj = null;
	    if (! hasNext())
		throw new NoSuchElementException("OSSmallMap.Iterator has no next");
            currSlot = nextSlot;
	    currentRemoved = false;
	    switch (iterateWhat) {
	    case KEYS:
		obj = kvPairs[currSlot];
		break;
	    case VALUES:
		obj = kvPairs[currSlot + 1];
		break;
	    case ENTRIES:
		currentEntry = new SmallMapEntry(currSlot);
		obj = currentEntry;
		break;
	    default:
		throw new FatalInternalException("Corrupt OSSmallMap iterator");
	    }
	    return obj;
	}

	/**
	 * Remove the last element returned by this Iterator.
	 */
	@Override
    public void remove() {
	    fetch();
	    // Before the first next() currSlot is -2, which counts as having no current element.
	    Object key = (currSlot < 0) ? null : kvPairs[currSlot];
	    if (key == null || currentRemoved) // no current element, or it was already removed
		throw new IllegalStateException("OSSmallMap.Iterator");
	    removeFromSlot(currSlot);
	    currentRemoved = true;
	    if (currentEntry != null)
		currentEntry.wasRemoved();
	}
    }

    /**
     * A Collection view of the keys, values, or entries in the hash table.
     */
    protected class SmallMapCollectionView extends OSAbstractCollection
    {
	int viewWhat;

	SmallMapCollectionView(int what) { viewWhat = what; }

	@Override
    public int size() { return OSSmallMap.this.size(); }

	@Override
    public boolean contains(Object o)
	{
	    switch (viewWhat) {
	    case KEYS:
		return containsKey(o);
	    case VALUES:
		return containsValue(o);
	    case ENTRIES:
		if (! (o instanceof Map.Entry))
		    return false;
		Map.Entry entry = (Map.Entry)o;
		Object v1 = get(entry.getKey());
		Object v2 = entry.getValue();
		return (v1 == null) ? (v2 == null) : v1.equals(v2);
	    default:
		throw new FatalInternalException("Corrupt OSSmallMap view");
	    }
	}

	/**
	 * Return an Iterator over the collection view.
	 */
	@Override
    public Iterator iterator()
	{
	    return new SmallMapIterator(viewWhat);
	}

	/**
	 * Remove mappings using this collection view.
	 */
	@Override
    public boolean remove(Object o)
	{
	    switch (viewWhat) {
	    case KEYS:
		if (!containsKey(o))
		    return false;
		OSSmallMap.this.remove(o);
                return true;
	    case VALUES:
	    {
		    // No heroics -- use a linear iteration
		    Iterator iter = iterator();
                    while (iter.hasNext()) {
                        Object next = iter.next();
                        // Removes only the first matching value, as Collection.remove does.
                        if (o == null ? next == null : o.equals(next)) {
                            iter.remove();
                            return true;
                        }
                    }
                    return false;
                }
	    case ENTRIES:
		if (!(o instanceof Map.Entry) || !contains((Map.Entry)o))
                    return false;
                OSSmallMap.this.remove(((Map.Entry)o).getKey());
                return true;
	    default:
		    throw new FatalInternalException("Corrupt OSSmallMap view");
	    }
	}

	/**
	 * Clear the Collection, indirectly by clearing the OSSmallMap.
	 */
	@Override
    public void clear()
	{
	    OSSmallMap.this.clear();
	}

	/**
	 * Return true if the given object is also a Collection of the same
	 * size, all of whose elements are contained in this one.
	 */
	@Override
    public synchronized boolean equals(Object o)
	{
	    if (this == o)
		return true;
	    if (! (o instanceof Collection))
		return false;
	    Collection coll = (Collection)o;
	    return coll.size() == size() && containsAll(coll);
	}

	/**
	 * Return the sum of the hash codes of the elements of this
	 * collection.  For entries, these hash codes are XOR'd
	 * before being added into the sum.
	 */
	@Override
    public synchronized int hashCode()
	{
	    int h = 0;
	    try {
		for (Iterator e = iterator(); e.hasNext(); ) {
		    Object o = e.next();
		    if (o != null)
			h += o.hashCode();
		}
	    } catch (NoSessionException e) {
		if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		    throw e;
		}
	    }
	    return h;
	}
    }

    /**
     * A Set view of the keys or entries in the hash table.
     */
    protected class SmallMapSetView extends SmallMapCollectionView
            implements     Set
    {
	SmallMapSetView(int what) { super(what); }
    }

	/**
	 * A single entry in the map.  We keep only a slot number as
	 * context for our current entry.
	 */
    protected class SmallMapEntry implements Map.Entry
    {
	    int keySlot;
	    
	    SmallMapEntry(int keySlot) { this.keySlot = keySlot; }
	    void wasRemoved() { keySlot = -1; }
	    
	    protected void checkState() {
		fetch();
		if (keySlot < 0)
		    throw new IllegalStateException("The current map entry was removed");
		// An empty slot here means the map changed underneath this entry, for example through a
		// shift during a removal.
		if (kvPairs[keySlot] == null) 
		    throw new ConcurrentModificationException("On an OSSmallMap entry");
	    }

	/**
	 * Return the key in this Entry.
	 */
	@Override
    public Object getKey()
	    {
		checkState();
		return kvPairs[keySlot];
	    }

	/**
	 * Return the value in this Entry.
	 */
	@Override
    public Object getValue()
	    {
		checkState();
		return kvPairs[keySlot+1];
	    }

	/**
	 * Replace the value in this Entry.
	 */
	@Override
    public Object setValue(Object newValue)
	    {
		checkState();
		Object old = kvPairs[keySlot+1];
		dirty();
		kvPairs[keySlot+1] = newValue;
		return old;
	    }

	/**
	 * Return true if the other object is also an Entry and has
	 * the same key and value object as this entry.
	 */
	@Override
    public boolean equals(Object obj)
	{
		checkState();
		if (! (obj instanceof Map.Entry))
			return false;
		Map.Entry ent = (Map.Entry)obj;
		// On failure, find out which side of the comparison
		// encountered the problem.
		try {
		    if (!kvPairs[keySlot].equals(ent.getKey()))
			return false;
		    Object v1 = kvPairs[keySlot + 1];
		    Object v2 = ent.getValue();
		    return (v1 == null) ? (v2 == null) : v1.equals(v2);
		} catch (ObjectNotFoundException e) {
		    // Blames the key if it has been destroyed; otherwise the failure is reported against
		    // the value.
		    boolean wasKey = ObjectStore.isDestroyed(kvPairs[keySlot]);
		    throwReferencedObjectNotFound(e, wasKey);
		}
		return false;
	}

	/**
	 * Return the XOR of the hash codes for the
	 * key and value objects in this entry.
	 */
	@Override
    public int hashCode()
	{
		checkState();
		try {
		    int v = (kvPairs[keySlot+1] == null)
			    ? 0 : kvPairs[keySlot+1].hashCode();
		    return kvPairs[keySlot].hashCode() ^ v;
		}
		catch (ObjectNotFoundException e) {
		    boolean wasKey = ObjectStore.isDestroyed(kvPairs[keySlot]);
		    throwReferencedObjectNotFound(e, wasKey);
		}
		return 0;
	}
	}
}
