package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Primes;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An OSHashtable is a persistent hash table which maps non-null keys to
 * non-null values, approximating the functionality of java.util.Hashtable.
 * The keys may be any objects with a reasonable hashCode() implementation.
 *
 * <P>The slot array may be allocated lazily: a lazy table is not allocated
 * until the first item is stored into it.
 *
 * <P>When the number of entries reaches the reorganization threshold, the
 * table grows to about one and a half times the current number of entries
 * divided by the load factor.  Since reorganizations require allocating a new
 * table and relinking every entry, construct tables with enough estimated
 * capacity to avoid them where possible.
 *
 * <P>OSHashtables are not sorted.
 */
public class OSHashtable extends OSDictionary
		implements Cloneable, Serializable, IPersistentHooks, IPersistentCacheHooks {

	static final long serialVersionUID = -4154870047818990379L;

	/**
	 * Selects what iterators and views yield: keys, values, or Map.Entry objects.
	 */
	static final int KEYS = 0;
	static final int VALUES = 1;
	static final int ENTRIES = 2;

	//==========================================================================
	// Ordinary data members

	//If table == null then table is lazy
	//and nTableEntries < 0, and (-nTableEntries) is the number of slots
	//to allocate on the first put.
	OSHashtableEntry table[];
	/**
	 * Holds the entry count once the table exists; while lazy it holds minus the number of slots
	 * to allocate, which is why size() reports 0 for any negative value.
	 */
	private int nTableEntries;
	private int reorgThreshold;
	private OSDictionary altRep;

	//==========================================================================
	// Static data members

	private static final float loadFactorDefault = 10f;
	/**
	 * Shared by all tables and read only when a constructor does not specify laziness.
	 */
	private static boolean lazyAllocationDefault = false;

	//==========================================================================
	// GenericObject operational methods

	private static final ClassInfo OSHI;
	static {
		OSHI = ClassInfo.register(ClassInfo.getDynamic(OSHashtable.class.getName()));
	}

	public void initializeContents(GenericObject g) {
		// Field indices 1 to 4 must match those used by flushContents.
		table = (OSHashtableEntry [])g.getArrayField(1, OSHI);
		nTableEntries = g.getIntField(2, OSHI);
		reorgThreshold = g.getIntField(3, OSHI);
		altRep = (OSDictionary)g.getClassField(4, OSHI);
		super.initializeContents(g);
		// The slot array is a separate persistent object and is fetched here so its slots can be
		// read.
		if (table != null) com.zenvenix.ObjectStore.fetch(table);
	}

	int getTick() {
		return -1;
	}

	public void flushContents(GenericObject g) {
		g.setArrayField(1, table, OSHI);
		g.setIntField(2, nTableEntries, OSHI);
		g.setIntField(3, reorgThreshold, OSHI);
		g.setClassField(4, altRep, OSHI);
		super.flushContents(g);
	}

	public void clearContents() {
		table = null;
		nTableEntries = 0;
		reorgThreshold = 0;
		altRep = null;
		super.clearContents();
	}
	
	public synchronized void destroy() {
		com.zenvenix.ObjectStore.destroy(this);
	}

	public void preDestroyPersistent() {
		// A table that was never made persistent has no stored entries to destroy.
		if (this.ref == null) return;
		fetch();
		if (table == null) return;
		for(int bkt = 0; bkt < table.length; bkt++) {
			if (table[bkt] != null) {
				table[bkt].destroyChain();
			}
		}
		// Chains are destroyed before the slot array that points to them.
		com.zenvenix.ObjectStore.destroy(table);
	}
	//==========================================================================
	// Read barrier methods

	/**
	 * Invoked by the run-time system prior to flushing this instance to the
         * database.
         */
	public void preFlushContents() { }

	/**
	 * Invoked by the run-time system prior to clearing this object's state.
	 */
	public void preClearContents() { }

    public void postInitializeContents() { }

    public void preFlushContentsToCache() { }

	/**
	 * Invoked by the run-time system after this object has been retrieved
         * from the cache.
    */
    public void postInitializeContentsFromCache() {
            // As in initializeContents, the array is fetched so its slots are readable.
            if (table != null) com.zenvenix.ObjectStore.fetch(table);
    }

	//==========================================================================
	// Private methods

	private float loadFactor() {
		int slots = table == null ?  ( - nTableEntries) : table.length;
		// Threshold over slot count; e.g. a threshold of 50 over 5 slots gives 10.
		return (float)reorgThreshold / slots;
	}
		
	private static int recommendedSlots(int capacity, float loadFactor) {
		// A load factor under 1 means fewer entries than slots, so the floor is 11 slots instead
		// of 5.
		int minSlots = loadFactor < 1.0 ? 11 : 5;
		// The int cast truncates; e.g. capacity 50 at load factor 10 gives 5 before the prime
		// step.
		return Math.max(minSlots, Primes.nextPrime(((int)(capacity / loadFactor))));
	}

	private void grow() {
		float theLoadFactor = loadFactor();
		// Sizes for half again the current entry count; e.g. 50 entries at load factor 10 ask for
		// 75 / 10 = 7 slots before the prime step.
		int slots = recommendedSlots(nTableEntries * 3/2, theLoadFactor);
		reorg(slots, false, theLoadFactor);
	}

	private void reorg(int newTableSlots, boolean rehash, float theLoadFactor) {
		dirty();
		// The threshold scales with the new slot count, so the load factor carries over; e.g. 7
		// slots at load factor 10 give a threshold of 70.
		reorgThreshold = (int)( newTableSlots * theLoadFactor);
		OSHashtableEntry newTable[] = new OSHashtableEntry[newTableSlots];
		if (table != null) {
			int slot;
			OSHashtableEntry e, nextE;
			for(int i = 0; i < table.length; i++) {
				// Entries are relinked, not copied: each is pushed onto the head of its new chain,
				// which reverses the order within a slot, and nextE is saved first because setNext
				// overwrites the link.
				for(e = table[i]; e != null; e = nextE) {
					nextE = e.getNext();
					if (rehash) {
						e.rehash();
					}
					slot = (e.hash & 0x7fffffff) % newTable.length;
					e.setNext(newTable[slot]);
					newTable[slot] = e;
				}
			}
			// The old slot array is destroyed only after every entry has moved to the new one.
			com.zenvenix.ObjectStore.destroy(table);
		}

		table = newTable;
	}

	private void allocateLazyTable() {
		// The load factor must be read while the table is still null, when it is derived from the
		// negative slot count; the argument is evaluated before reorg assigns the table.
		reorg( - nTableEntries, false, loadFactor());
		// Until here the field held the negated slot count, not an entry count, so it is reset
		// once the slots exist.
		nTableEntries = 0;
	}

	private OSHashtableEntry findEntry(Object key) {
		//Assumes table is already non-null
		int hash = key.hashCode();
		// Clearing the sign bit keeps the remainder non-negative for negative hash codes, e.g. -7
		// becomes 2147483641 before the modulo.
		int slot = (hash & 0x7fffffff) % table.length;
		// A referenced object that cannot be fetched does not stop the search, since a later entry
		// in the chain may still match; the first failure is reported only when nothing matched.
		ObjectNotFoundException firstNotFound = null;
		for(OSHashtableEntry e = table[slot]; e != null ; e = e.next) {
			try {
				if (matchEntry(e, key, hash)) return e;
			}
			catch(ObjectNotFoundException onfe) {
				if (firstNotFound == null) {
					firstNotFound = onfe;
				}
			}
		}
		// Passing true makes the message name a key rather than a value.
		if (firstNotFound != null) throwReferencedObjectNotFoundException(firstNotFound, true);
		return null;
	}
	
	private boolean matchEntry(OSHashtableEntry e, Object key, int keyHash) {
		if (this.ref != null) {
			// Entries of a persistent table are read only after being fetched; a table with no ref
			// skips the fetch.
			com.zenvenix.ObjectStore.fetch(e);
		}
		// Comparing the stored hash first avoids calling equals on most non-matching entries.
		if (e.hash == keyHash && key.equals(e.key)) {
			return true;
		}
		return false;
	}

	private static void checkNull(Object o, String arg, String method) {
		if (o == null) {
			throw new NullPointerException("The " + arg + " argument to "
					+ "OSHashtable." + method
					+ " is null.");
		}
	}

	//==========================================================================

	/**
         * Internal use only.
         */
	public OSHashtable(ClassInfo ir) {
	}

	/**
	 * Create an OSHashtable specifying its initial capacity, using the
	 * default lazy allocation setting and the default load factor.
	 */

	public OSHashtable(int initialCapacity) {
		this(initialCapacity, lazyAllocationDefault,
				loadFactorDefault);
	}

	/**
	 * Create an OSHashtable specifying its initial capacity and whether it
	 * should be allocated lazily, using the default load factor.
	 */

	public OSHashtable(int initialCapacity, boolean lazy) {
		this(initialCapacity, lazy,
				loadFactorDefault);
	}

	/**
	 * Create an OSHashtable specifying its initial capacity, whether it
	 * should be allocated lazily, and its load factor.
	 * The load factor is the average number of entries per slot at which
	 * the table is reorganized.  Higher values of loadFactor
	 * mean less memory usage and more probe steps; lower values mean faster queries
	 * at the cost of more memory usage.
	 * The table is sized so that it need not grow until the number of
	 * elements reaches about "initialCapacity".
	 */

	public OSHashtable(int initialCapacity, boolean lazy, float loadFactor) {
		if (initialCapacity <= 0)
			throw new IllegalArgumentException(
						"OSHashtable initialCapacity");
		if (loadFactor <= 0)
			throw new IllegalArgumentException(
						"OSHashtable loadFactor");
		int initialTableSize = recommendedSlots(initialCapacity, loadFactor);
		if (lazy) {
			nTableEntries = - initialTableSize;
			// A lazy table records minus the slot count and the threshold it will use, but
			// allocates nothing until the first put.
			reorgThreshold = (int)(initialTableSize * loadFactor);
		} else {
			reorg(initialTableSize, false, loadFactor);
		}
	}

	/**
	 * Create a default OSHashtable.
	 */

	public OSHashtable() {
		//Call the initial capacity constructor of fifty entries,
		//which uses the static variable
		//lazyAllocationDefault which may have been set
		//by setLazyAllocationDefault
		this(50);
	}

	//==========================================================================

	/**
	 * Returns the number of elements in this OSHashtable.
	 */

	public int size() {
		fetch();
		// A negative count means the table is still lazy and holds no entries.
		if (nTableEntries < 0) return 0;
		else if (altRep != null) return altRep.size();
		else return nTableEntries;
	}

	/**
	 * Tests if this OSHashtable maps no keys to elements.
	 */

	public boolean isEmpty() {
		fetch();
		if (altRep != null) return altRep.isEmpty();
		else if (table == null) return true;
		else return nTableEntries == 0;
	}

	/**
	 * Returns an iterator over the keys in this OSHashtable:
	 * <blockquote><pre>
	 *
	 * 	 IndexIterator keys = hash.keys();
	 *   while (keys.hasNext()) {
	 *   	 Object key = keys.next();
	 *   	 Object element = hash.get(key);
         * 		 ...
	 *   }
	 * </pre></blockquote>
	 */

	public synchronized IndexIterator keys() {
		fetch();
		if (altRep != null) return altRep.keys();
		else if (table == null)  return EmptyIterator.theEmptyIterator;
		else return new OSHashtableIterator(this, KEYS);
	}

	/**
	 * Returns an iterator over the elements in this OSHashtable.
         * <blockquote><pre>
         * IndexIterator elements = hash.elements();
         * while (elements.hasNext()) {
	 * 		Object element = elements.next();
	 * 		...
	 * }
         * </pre></blockquote>
         */

	public synchronized IndexIterator elements() {
		fetch();
		if (altRep != null) {
			return altRep.elements();
		} else if (table == null) {
			return EmptyIterator.theEmptyIterator;
		} else {
	       	return new OSHashtableIterator(this, VALUES);
		}
	}

	/**
	 * Tests if <i>element</i> occurs as an element in this OSHashtable. (Note
	 * containsKey() is more efficient when checking whether a key occurs in an
	 * OSHashtable.)
	 */

	public synchronized boolean contains(Object value) {
		checkNull(value, "value", "contains");
		fetch();
		if (altRep != null) return altRep.contains(value);
		else if (table == null) return false;

		ObjectNotFoundException firstNotFound = null;
		for(int i = 0; i < table.length; i++) {
			for(OSHashtableEntry e = table[i] ; e != null ; e = e.next) {
				if (this.ref != null) {
					com.zenvenix.ObjectStore.fetch(e);
				}
				try {
					if (e.element.equals(value)) {
						return true;
					}
				}
				catch(ObjectNotFoundException onfe) {
					if (firstNotFound == null) {
						firstNotFound = onfe;
					}
				}
			}
		}
		if (firstNotFound != null) throwReferencedObjectNotFoundException(firstNotFound, false);
		return false;
	}

	/**
	 * Tests whether an OSHashtable contains the element specified by key.
	 * <b>key</b> may not be null.
	 */
	public boolean containsKey(Object key) {
		return containsKey(key, false);
	}

	/**
	 * Tests whether an OSHashtable contains the element specified by key.
	 * <b>key</b> may not be null.
	 * @param noCache  if true, the key's entry is evicted after the lookup
	 */
	
	public synchronized boolean containsKey(Object key, boolean noCache) {
		checkNull(key, "key", "containsKey");
		fetch();
		if (altRep != null) return altRep.containsKey(key);
		else if (table == null) return false;
		OSHashtableEntry e = findEntry(key);
		boolean ret = (e != null);
		if (noCache) com.zenvenix.ObjectStore.evict(e, 2);
		return ret;
	}

	/**
	 * Returns the element mapped to key, or null if there is none.
	 * <b>key</b> may not be null.  Since elements are never null, a
	 * non-null return value means an entry with the given key exists.
	 */

	public Object get(Object key) {
		return get(key, false);
    }

	/**
	 * Returns the element mapped to key, or null if there is none.
	 * <b>key</b> may not be null.  Since elements are never null, a
	 * non-null return value means an entry with the given key exists.
	 * @param noCache  if true, the key's entry is evicted after the lookup
	 */

	public synchronized Object get(Object key, boolean noCache) {
		checkNull(key, "key", "get");
		fetch();
		if (altRep != null) return altRep.get(key);
		else if (table == null) return null;
		OSHashtableEntry e = findEntry(key);
		if (e == null) return null;
		else {
			Object ret = e.element;
			if (noCache) com.zenvenix.ObjectStore.evict(e, 2);
			return ret;
		}
	}

	/**
	 * Returns the stored key equal to the specified key, or null if there
	 * is none.  <b>key</b> may not be null.
	 */

	public Object getKey(Object key) {
		return getKey(key, false);
	}

	/**
	 * Returns the stored key equal to the specified key, or null if there
	 * is none.  <b>key</b> may not be null.
	 * @param noCache  if true, the key's entry is evicted after the lookup
	 */

	public synchronized Object getKey(Object key, boolean noCache) {
		checkNull(key, "key", "getKey");
		fetch();
		if (altRep != null) return altRep.getKey(key);
		else if (table == null) return null;
		OSHashtableEntry e = findEntry(key);
		if (e == null) return null;
		Object ret = e.key;
		if (noCache) com.zenvenix.ObjectStore.evict(e, 2);
		return ret;
	}

	/**
	 * Maps the specified <b>key</b> to the specified <b>value</b> in this OSHashtable.
	 * Neither the key nor the value can be null.
         */

	public synchronized Object put(Object key, Object value) {
		checkNull(key, "key", "put");
		checkNull(value, "value", "put");
		fetch();
		if (altRep != null) {
			return altRep.put(key, value);
		}
		// The first insertion into a lazy table allocates it.
		if (table == null) allocateLazyTable();
		
		int hash = key.hashCode();
		int slot = (hash & 0x7fffffff) % table.length;
		OSHashtableEntry e = null;

		//See if key is in the table and if so, replace its value
		ObjectNotFoundException firstNotFound = null;
		for(e = table[slot]; e != null ; e = e.next) {
			boolean matches = false;
			try {
				matches = matchEntry(e, key, hash);
			}
			catch(ObjectNotFoundException onfe) {
				if (firstNotFound == null) {
					firstNotFound = onfe;
				}
			}
			if (matches) {
				if (this.ref != null) com.zenvenix.ObjectStore.dirty(e);
				Object old = e.element;
				e.element = value;
				// Since values are never null, a null return from put means the key was new.
				return old;
			}
		}
		if (firstNotFound != null) throwReferencedObjectNotFoundException(firstNotFound, true);
		//Do reorg last in case we throw ObjectNotFoundException above
		if (nTableEntries >= reorgThreshold) {
			grow();
			// grow replaced the table with one of a different length, so the slot computed for the
			// old length is no longer valid.
			slot = (hash & 0x7fffffff) % table.length;
		}
		//Entry cannot be found in the hash table; create a new one.
		dirty();  //Must dirty self because of nTableEntries increase
		nTableEntries++;
		e = new OSHashtableEntry(key, value, hash);
		//see if this is the first entry in the slot, i.e., we don't
		//have to dirty an existing entry at table[slot].
		OSHashtableEntry head = table[slot];
		// A new entry goes in after the existing head rather than in front of it, so only the head
		// entry is dirtied and the slot array is left untouched; only an empty slot requires
		// dirtying the array.
		if (head != null) {
			if (this.ref != null) com.zenvenix.ObjectStore.dirty(head);
			e.next = head.next;
			head.next = e;
		}
		else {
			if (this.ref != null) com.zenvenix.ObjectStore.dirty(table);
			e.next = null;
			table[slot] = e;
		}
		return null;
	}

	/**
	 * Removes the key (and its corresponding value) from this OSHashtable.
	 * Returns <b>null</b> if the key was not found in the OSHashtable.
	 */

	public synchronized Object remove(Object key) {
		checkNull(key, "key", "remove");
		fetch();
		if (altRep != null) return altRep.remove(key);
		else if (table == null) return null;

		int hash = key.hashCode();
		int slot = (hash & 0x7fffffff) % table.length;
		ObjectNotFoundException firstNotFound = null;
		for(OSHashtableEntry e = table[slot], previous = null; e != null ;
				previous = e, e = e.getNext()) {
			boolean matches = false;
			try {
				matches = matchEntry(e, key, hash);
			}
			catch(ObjectNotFoundException onfe) {
				if (firstNotFound == null) {
					firstNotFound = onfe;
				}
			}
			if (matches) {
				Object old = e.element;
				// Unlinking the chain head changes the slot array; unlinking later in the chain
				// changes only the preceding entry, and only that object is dirtied.
				if (previous == null) {
					if (this.ref != null) com.zenvenix.ObjectStore.dirty(table);
					table[slot] = e.next;
				} else {
					if (this.ref != null) com.zenvenix.ObjectStore.dirty(previous);
					previous.next = e.next;
				}
				com.zenvenix.ObjectStore.destroy(e);
				dirty();
				nTableEntries--;
				return old;
			}
		}
		if (firstNotFound != null) throwReferencedObjectNotFoundException(firstNotFound, true);
		return null;
	}

	/**
	 * Removes the element (and its corresponding key) from this OSHashtable.
	 * This is slower than removing an entry based on its key.
	 */

	public synchronized boolean removeValue(Object value) {
		checkNull(value, "value", "removeValue");
		fetch();
		if (altRep != null) return altRep.removeValue(value);
		else if (table == null) return false;
		ObjectNotFoundException firstNotFound = null;
		// Scans every slot and removes only the first entry whose element equals the value.
		for(int i = 0; i < table.length; i++) {
    		OSHashtableEntry previous = null;
			for(OSHashtableEntry e = table[i]; e != null ; previous = e, e = e.next) {
				if (this.ref != null) {
					com.zenvenix.ObjectStore.fetch(e);
				}
				try {
					if (e.element.equals(value)) {
						Object old = e.element;
						if (previous == null) {
							if (this.ref != null) com.zenvenix.ObjectStore.dirty(table);
							table[i] = e.next;
						} else {
							if (this.ref != null) com.zenvenix.ObjectStore.dirty(previous);
							previous.next = e.next;
						}
						com.zenvenix.ObjectStore.destroy(e);
						dirty();
						nTableEntries--;
						return true;
					}
				}
				catch(ObjectNotFoundException onfe) {
					if (firstNotFound == null) {
						firstNotFound = onfe;
					}
				}
			}
		}
		if (firstNotFound != null) throwReferencedObjectNotFoundException(firstNotFound, false);
		return false;
	}

	/**
	 * Clears this OSHashtable so that it contains no keys.
	 */

	public synchronized void clear() {
		// This object is dirtied before the delegate and lazy checks, so even clearing an
		// unallocated table marks it modified.
		dirty();
                if (altRep != null) altRep.clear();
                else if (table == null) return;
		else {
			if (this.ref != null) com.zenvenix.ObjectStore.dirty(table);
			for(int slot = 0; slot < table.length; slot++) {
				//Destroys through the entire chain of keys!
				if (table[slot] != null) {
					table[slot].destroyChain();
				}
				table[slot] = null;
			}
			// The count is reset only for an allocated table; a lazy table keeps its negative slot
			// count.
			nTableEntries = 0;
		}
	}

	/**
	 * Clears this OSHashtable of broken references due to destroyed objects.
	 */

	public synchronized void clearDestroyed() {
	    fetch();
	    if (table == null) {
	        return;
	    }
	    for (int slot = 0; slot < table.length; slot++) {
	        OSHashtableEntry prevEntry = null;
	        OSHashtableEntry entry = table[slot];
	        OSHashtableEntry nextEntry = null;
	        while (entry != null) {
	            if (this.ref != null) {
	                com.zenvenix.ObjectStore.fetch(entry);
	            }
	            nextEntry = entry.next;
	            // A null key or element counts as destroyed, so such entries are removed as well.
	            if (objectIsDestroyed(entry.key) || objectIsDestroyed(entry.element)) {
	                if (prevEntry == null) {
	                    if (this.ref != null) com.zenvenix.ObjectStore.dirty(table);
	                    table[slot] = nextEntry;
	                }
	                else {
	                    prevEntry.setNext(nextEntry);
	                }
	                com.zenvenix.ObjectStore.destroy(entry);
	                dirty();
	                nTableEntries--;
			} 
			else {
				// prevEntry advances only past kept entries, so it always names the last entry
				// still linked in this chain.
				prevEntry = entry;
			} 
			entry = nextEntry;
		}
	    }
	}

	/**
	 * Recomputes the hash value of each entry and redistributes the entries
	 * in the table.  Useful after the hash codes of the keys have changed.
	 */

	public synchronized void rehash() {
		fetch();
		// Keeps the slot count and load factor; only the entries move, each after its hash is
		// recomputed.
		if (table != null) reorg(table.length, true, loadFactor());
	}

	/**
	 * Resize a collection to the length needed to hold <b>newCapacity</b>
	 * elements using its current loadFactor, or the current number of
	 * elements, whichever is larger.  An allocated table is only reorganized
	 * if the new length differs enough from the current one.
         */

	public synchronized void resize(int newCapacity) {
		if (newCapacity < 0)
			throw new IllegalArgumentException("negative newCapicity");
		fetch();
		// Never sizes for fewer elements than the table currently holds.
		int newSize = recommendedSlots(Math.max(newCapacity, size()), loadFactor());
		if (table == null) {
			// For a lazy table only the slot count and threshold to use later are recorded.
			reorgThreshold = (int)(newSize * loadFactor());
			nTableEntries = - newSize;
		} else if ( (newSize < table.length * 2 / 3) ||
						(newSize > table.length * 3 / 2) ) {
			// Reorganizes only outside the band from two thirds to three halves of the current
			// length; e.g. with 11 slots, only below 7 or above 16.
			reorg(newSize, false, loadFactor());
		}
	}

	/**
	 * Sets the load factor, the average number of entries per slot at which
	 * the table is reorganized.  If the table is allocated and the resulting
	 * reorganization threshold changes, the table is reorganized.
	 * See OSHashtable(int,boolean,float) for how loadFactor
	 * affects the dictionary.
	 */
	public synchronized void setLoadFactor(float loadFactor) {
		if (loadFactor <= 0) {
			throw new IllegalArgumentException("loadFactor <= 0");
		}
		fetch();
		if (table == null) {
			// A lazy table has no slots to move; only the threshold for its pending slot count is
			// updated.
			reorgThreshold = (int)( - nTableEntries * loadFactor);
		} else if(reorgThreshold != (int)( table.length * loadFactor)) {
			// Reorganizes with the same slot count, so only the threshold changes and entries keep
			// their slots.
			reorg(table.length, false, loadFactor);
		}
	}

	/**
	 * Clones the OSHashtable and its hash entries.
         */

	public synchronized Object clone() {
		fetch();
		try {
			// super.clone copies the fields, so the slot array and delegate would be shared; both
			// are replaced below with copies.
			OSHashtable newHashtable = (OSHashtable) super.clone();
			if (altRep != null) {
				newHashtable.altRep = (OSDictionary)altRep.clone();
			} else if (table != null) {
				newHashtable.table = new OSHashtableEntry[table.length];
				int i;
				for(i = 0; i < table.length; i++) {
					if (table[i] != null) {
						// Each chain is cloned from its head into the same slot index, which stays
						// valid because the array length is unchanged.
						newHashtable.table[i] = (OSHashtableEntry)table[i].clone();
					}
				}
			}
			return newHashtable;
		}
		catch (CloneNotSupportedException e) {
			throw new com.zenvenix.FatalInternalException("Attempt to clone OSHashtable failed");
		}
    }

	/**
	 * Returns a String representation of this OSHashtable object.
	 * Returns brackets <b>[]</b> if the OSHashtable is empty.
	 * The string "this" is printed for an element which is this
	 * OSHashtable itself.
    */

 	public synchronized String toString() {
		fetch();
		if (this.altRep != null) {
			return altRep.toString();
		} else {
			Iterator e = keys();
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			while (e.hasNext()) {
				Object key = e.next();
				com.zenvenix.ObjectStore.fetch(key);
				Object element = get(key);
				com.zenvenix.ObjectStore.fetch(element);
				buf.append("[");
				buf.append(key.toString());
				buf.append(",");
				// An element that is this table is printed as "this" instead of recursing into
				// toString.
				if (element == this) {
					buf.append("this");
				} else {
					buf.append(element.toString());
				}
				buf.append("]");
			}
			buf.append("]");
			return buf.toString();
		}
	}

	/*
	 * Returns true if the object is null or has been destroyed, and false otherwise.
	 */
	private boolean objectIsDestroyed(Object object) {
		// A null reference is reported as destroyed.
		if (object != null) {
			try {
				com.zenvenix.ObjectStore.fetch(object);
				return false;
			}
			catch (ObjectNotFoundException onfe) {
				return true;
			}
		} 
		else {
			return true;
		}
	}
	
    private static void throwReferencedObjectNotFoundException(
            ObjectNotFoundException origException,
            boolean wasKey) {
		
		// The original stack trace is rendered into the message, since the new exception is thrown
		// from here and would otherwise lose where the lookup failed.
		java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
		java.io.PrintWriter pw = new java.io.PrintWriter(stream);
		origException.printStackTrace(pw);
		pw.flush();
		
		String objKind = (wasKey) ? "key" : "value";
		
        throw new com.zenvenix.ReferencedObjectNotFoundException(
                "A " +
                objKind +
                " object referenced by this OSHashtable was " +
                "was not found.  This object may have been destroyed by an " +
				"earlier operation.  You can use the clearDestroyed() method to " +
				"clear any entries from this OSHashtable which reference " +
				"destroyed objects.\n" +
                "Stack trace at point of original failure:\n" + 
                "*****************************************\n" +
                stream + 		
                "*****************************************\n");
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        // A table still behind a read barrier has not had its fields fetched, so serializing it
        // would write unloaded state.
        if (Persistent.hasReadBarrier(this)) {
                throw new com.zenvenix.ObjectStoreException("OSHashtable.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
        }
		// Stream layout: slot count (0 when lazy), entry count, threshold, delegate, then one key
		// and element pair per entry; readObject reads in the same order.
		stream.writeInt(table != null ? table.length : 0);
		stream.writeInt(nTableEntries);
		stream.writeInt(reorgThreshold);
		stream.writeObject(altRep);
		if (table == null) return;
        int entryCount = 0;
		for (int i = 0; i < table.length; i++) {
			for (OSHashtableEntry e = table[i]; e != null; e = e.next) {
				stream.writeObject(e.key);
				stream.writeObject(e.element);
                entryCount++;
			}
		}
        // A mismatch means some entries were not reachable in fetched form, so the count doubles
        // as a check for a missing deep fetch.
        if (entryCount != this.nTableEntries) {
                throw new com.zenvenix.ObjectStoreException("OSHashtable.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count (" + 
                this.nTableEntries + ") != computed count (" + entryCount + ")");
        }
    }

    private void readObject(java.io.ObjectInputStream stream)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		int length = stream.readInt();
		int nElements = stream.readInt();
		reorgThreshold = stream.readInt();
		altRep = (OSDictionary)stream.readObject();
		// A negative count marks a lazy table, restored with no slots and the same pending slot
		// count.
		if (nElements >= 0) {
			//in this case, we have a finite table length, and we have
			//to insert regular objects into it.
			table = new OSHashtableEntry[length];
			nTableEntries = 0;
			// Entries are reinserted through put, which recomputes each hash from the key instead
			// of using stored hashes.
			for (int i = 0; i < nElements; i++) {
				Object key = stream.readObject();
				Object element = stream.readObject();
				//note that put will replace any previous object at key with
				//element.
				this.put(key, element);
			}
		} else {
			//in this case, we have a lazy table
			nTableEntries = nElements;
		}
    }

	/**
	 * Sets the default lazy allocation type to use when a new hash table
	 * is created without specifying it in the constructor.
	 */

	public static void setLazyAllocationDefault(boolean lazyDefault) {
		lazyAllocationDefault = lazyDefault;
	}

	/**
	 * Returns the default lazy allocation type.
	 */

	public static boolean getLazyAllocationDefault() {
		return lazyAllocationDefault;
	}

	/**
	 * Returns true if the table of this hash table has not been allocated yet.
	 */

	public boolean isLazy() {
		return table == null;
	}

	/**
	 * Returns true if an OSHashtable contains the element specified by value.
	 */
	public boolean containsValue(Object value) {
		return this.contains(value);
	}
	
	/**
	 * Copies all of the mappings from the specified Map to this
	 * OSHashtable.
	 *
	 * @param m Mappings to be stored in this map.
	 * @throws NullPointerException The specified map, or a key or value in it, is null.
	 */
	 
	public synchronized void putAll(Map m) {
		for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			this.put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns the keys contained in this OSHashtable.
	 */
	 
	public synchronized Set keySet() {
		if (altRep != null) return altRep.keySet();
		else return new OSHashtableSetView(this, KEYS);
	}
		
	/**
	 * Returns the values contained in this OSHashtable.
	 */
	 
	public synchronized Collection values() {
		if (altRep != null) return altRep.values();
		else return new OSHashtableCollectionView(this, VALUES);
	}
	
	/**
	 * Returns the Map.Entry's contained in this OSHashtable.
	 */
	 
	public synchronized Set entrySet() {
		if (altRep != null) return altRep.entrySet();
		else return new OSHashtableSetView(this, ENTRIES);
	}
	
	/**
	 * Returns the Map.Entry's contained in this OSHashtable;  same
	 * functionality as entrySet.
	 */
	 
	public synchronized Set entries() {
		return entrySet();
	}

}
