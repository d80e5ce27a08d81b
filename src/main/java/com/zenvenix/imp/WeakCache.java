package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/** This class implements a weak-reference cache (so entries whose
 * contents are otherwise unreferenced may be discarded).  It has a
 * chained hash table implementation; subclasses define key access,
 * hashing and key comparison.
 */
public abstract class WeakCache {
    /** The ObjectManager for this cache. */
    private ObjectManager om;

    /** The hash table data structure. */
    protected HashBucket table[];
    
    /** The total number of entries in the hash table, not counting any
     *  hollowed buckets.  */
    private final int entriesPerSlot = 7; // load factor
    /**
     * Counts buckets linked into the slot chains; put increments it, and remove, reorg and the
     * scavenger decrement it when they unlink a bucket.
     */
    private int nEntries;

    /** These are just for measurement. */
    int nScavengedBuckets = 0;
    int nScannedBuckets = 0;

    /** When (nEntries) reaches this value, the table is resized.
     */
    protected int reorgThreshold;

    /** The # of operations performed, once it gets to a certain
     * threshold, we scan buckets for references that can be collected. */
    private int nOperations = 0;

    /** These are used to test for collections. */
    private Runtime runTime = Runtime.getRuntime();
    private long lastTotalMemory;
    private long lastFreeMemory;

    /** The last bucket scanned. */
    private int currentBucket = 0;

    /** The bucket at which scavenging stops; set to the bucket just
        before currentBucket when a GC event is detected. */
    private int goalBucket = 0;

    /** It's nice to know how many times we've checked the buckets
     * (essentially the number of GCs).
     */
    int bucketScavenges = 0;

    /**
     * This is the list of writable buckets.
     */
    private HashBucket writeableList;

    /**
     * This is the list of readable buckets.
     */
    private HashBucket readableList;

    /**
     * Sentinel head and tail of the cached list; real buckets are inserted before the tail, so the
     * head's successor is the oldest entry.
     */
    private HashBucket cachedList;
    private HashBucket cachedListTail;

    public static Constructor bucketConstructor = null;

    boolean runBucketScavenger = false;

    /** Used to detect GC events. */
    HashBucket gcSentinel = null;

  Object lastFindBucketObject = null; 

    public WeakCache(ObjectManager om, int initialCapacity) {
	if (initialCapacity <= 0)
	    throw new IllegalArgumentException();

        this.om = om;
        // Empty header buckets; each list's real members start at the header's next-in-chain, so
        // an empty list has a null successor.
        writeableList = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
        readableList = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
        cachedList = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
	cachedListTail = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
	//link cachedList headers
	cachedList.setNextInChain(cachedListTail);
	cachedListTail.setPrevInChain(cachedList);

	// Without weak reference support elements are never collected, so scavenging would find
	// nothing and is turned off.
	this.runBucketScavenger =
	    om.objRefFactory.supportsWeakReference();

        // Initialize the GC sentinel.  It will be used later to detect GC events.
        gcSentinel = (HashBucket)om.objRefFactory.create(new Object(), 
                                                          null, 0L, 0, 0);
        // Set the initial GC times. 
        GCEvent();
    }

    /**
     * Masking the sign bit keeps the index non-negative even for a negative hash such as the -1
     * returned for a collected key.
     */
    protected final int slotIndex(int hash) {
	return (hash & 0x7FFFFFFF) % table.length;
    }

    private void grow() {
        // Growth is by half again, so 100 slots becomes the next prime at or above 150.
        reorg(table.length * 3 / 2); // multiply by 1.5
    }

  private void reorg(int newSize) {
    HashBucket newTable[] = new HashBucket[Primes.nextPrime(newSize)];

    // With 7 entries per slot, a 151-slot table next grows once 1057 entries are present.
    reorgThreshold = newTable.length * entriesPerSlot;

    for (int i = 0; i < table.length; i++) {
      HashBucket e = table[i];

      while (e != null) {
        HashBucket next = getNext(e);

        // Drop buckets whose key or element has been collected.
        if (this.getKey(e) == null || 
            this.getElement(e) == null) {
          // Unchaining also takes the bucket off whichever readable, writable or cached list holds
          // it.
          e.unchain();
          this.setNext(e, null);
          nEntries--;
        }
        else {
          int slot = (this.getHash(e) & 0x7FFFFFFF) % newTable.length;
          this.setNext(e, newTable[slot]);
          newTable[slot] = e;
        }

        e = next;
      }
    // The old table is cleared slot by slot so it holds no reference to buckets that were moved or
    // dropped.
    table[i] = null;
    }

    table = newTable;

    // Reset the counters.
    this.nOperations = 0;
    this.GCEvent();
    this.goalBucket = 0;
    this.currentBucket = 0;
  }

  public int size() {
    return nEntries;
  }

  public boolean isEmpty() {
    return nEntries == 0;
  }

  /** The interface implemented by the subclass.  Returns null if the
   *  key is not found. */
  abstract HashBucket findBucket(Object key);

  /** Look for an entry. */
  public Object get(Object key) {
    HashBucket e = findBucket(key);

    if (e == null) {
      return null;
    }

    return this.getElement(e);
  }
    
    /** Hollow the given bucket.
     */
    void makeHollow(HashBucket bucket) {
	bucket.makeHollow();
	this.maybeScavengeBuckets();
    }

    /** Indicate that the given bucket belongs to the writeable list.
     */
    void makeWritable(HashBucket bucket) {
        bucket.makeWritable(writeableList);
    }
    
    /** Indicate that the given bucket belongs to the readable list.
     */
    void makeReadable(HashBucket bucket) {
        bucket.makeReadable(readableList);
    }

    /** Indicate that the given bucket belongs to the cached list.
     */
    void makeCached(HashBucket bucket) {
        bucket.makeCached(cachedListTail);
    }

    /** Add an entry to the hash table, resizing it if necessary. */
    public void put(HashBucket bucket) {
	// The size check precedes the insertion, so slotIndex below uses the table the bucket is
	// actually placed in.
	if (nEntries >= reorgThreshold)
	    grow();

        {
            Object      key = this.getKey(bucket);
            int         index = slotIndex(this.computeHashCode(key));
            this.setNext(bucket, table[index]);
            table[index] = bucket;
            nEntries++;
            this.maybeScavengeBuckets();
        }
    }

    /** Remove a specific bucket from the table. */
    public void remove(HashBucket bucket) {
	// Scavenging runs first: it may unlink collected buckets, but never one with a live element,
	// so the target bucket is still found afterwards.
	maybeScavengeBuckets();

	int hash = computeHashCode(getKey(bucket));
	int index = slotIndex(hash);
	HashBucket e = table[index];
	HashBucket prev = null;

	while (e != null) {
	    if (e == bucket) {
		// Found
		if (prev != null) {
		    setNext(prev, getNext(e));
		} else {
		    table[index] = getNext(e);
		}
                nEntries--;
                // unchain after unlinking from the slot chain
                e.unchain();
		setNext(e, null);  // for GC
                return;
	    }
	    prev = e;
	    e = getNext(e);
	}

	// A bucket not present in its own key's slot means the table and its callers disagree.
	throw new FatalInternalException("Bucket not found in ObjectTable");
    }

    /**
     * Reset the readable list.
     */
    void resetReadableList(boolean assertEmptyReadableList) {

        if (assertEmptyReadableList == true) {
            // The readable check asks whether any live element remains, whereas the writable check
            // below fails on any bucket at all.
            if (readableElements().hasMoreElements() == true) {
                throw new FatalInternalException("expected empty readable list");
            }
        }

        // Each unchain makes the next bucket the header's successor, so the loop ends when the
        // list is empty.
        while (readableList.getNextInChain() != null) {
            readableList.getNextInChain().unchain();
        }
    }

    /** 
     * Reset the writable list.
     *
     * @param assertEmptyWritableList  True if the writable list is expected to be empty.
     */
    void resetWritableList(boolean assertEmptyWritableList) {

        if (assertEmptyWritableList == true) {
            if (writeableList.getNextInChain() != null) {
                throw new FatalInternalException("expected empty writable list");
            }
        }


        while (writeableList.getNextInChain() != null) {
            writeableList.getNextInChain().unchain();
        }
    }

    HashBucket pickWritableList() {
        return writeableList.getNextInChain();
    }

    /* Returns true if a GC appears to have happened since the last
     * call, judged by memory figures and the GC sentinel.
     */

    private boolean GCEvent() {
        boolean result = false;
        
        // A change in heap size or a rise in free memory is taken as a sign that a collection ran.
        if (runTime.totalMemory() != lastTotalMemory ||
            runTime.freeMemory() > lastFreeMemory) {
            result = true;
        }

        lastTotalMemory = runTime.totalMemory();
        lastFreeMemory = runTime.freeMemory();

        // If the sentinel has been finalized, we also have a GC.
        if (gcSentinel.getElement() == null) {
            gcSentinel = (HashBucket)om.objRefFactory.create(new Object(), 
                                                              null, 0L, 0, 0);
            result = true;
        }

	return result;
    }

    /*
     *  We scan the buckets linearly, looking for entries whose
     *  elements have been collected, and remove these entries.
     *  A detected GC starts a new pass over the whole table.
     */
    private void maybeScavengeBuckets() {
	if (!runBucketScavenger)
	    return;
	// Only one call in 1001 does any work; the others just count.
	if (nOperations++ < 1000)
	    return;
	nOperations = 0;

	//
	// Check if a GC has occured since the last invocation. If a new
	// GC has occured, set the goalBucket to be the currentBucket-1
	// i.e. simulate one round of bucket scavenging
	//
	if (GCEvent()) {
	    // Setting the goal one slot behind the current position makes the scan cover every slot
	    // once before it stops; from slot 0 the goal wraps to the last slot.
	    goalBucket = currentBucket > 0 ? currentBucket - 1 : table.length-1;
	}

	// When the goal is reached, nothing more is scanned until the next collection is detected.
	if (goalBucket == currentBucket) {
	    return; // Collect after a full circuit of the ObjectTable.
	}

	// Scan up to a tenth of the chains every 1000th operation.
	for (int maxChains = table.length / 10; maxChains-- >0; ) {
	    if (++currentBucket >= table.length)
		currentBucket = 0;

	    // Scan this chain.
	    HashBucket e = table[currentBucket];
	    HashBucket prev = null;
	    HashBucket next = null;
	    
	    while (e != null) {
		++nScannedBuckets;
		next = getNext(e);
		
		// The stored element is checked directly, not through getElement(e), so for a weak-key
		// cache this tests the key's referent.
		if (e.getElement() == null) {
		    // Entry has been collected.
		    if (prev != null) {
			setNext(prev, next);
		    } else {
			table[currentBucket] = next;
		    }
		    e.unchain();
                   // The next link is cleared so the removed bucket no longer holds on to the rest
                   // of the chain.
                   setNext(e, null); // for GC

		    nEntries--;
		    ++nScavengedBuckets;
		} else {
		    prev = e;
		}

		e = next;
	    }
	    
	    // Each full pass around the table is counted once, when the goal slot has been scanned.
	    if (currentBucket == goalBucket) {
		++bucketScavenges;
		break;
	    }
	}
    }
    
    /** Return an enumerator over all the keys in this hashtable. */
    public WeakCacheEnumeration keys() {
        // Enumerations hold the table array they were given, so after a resize they keep walking
        // the old array.
        return new WeakCacheEnumerationImpl(table, true, this);
    }

    /** Return an enumerator over all the values in this hashtable. */
    public WeakCacheEnumeration elements() {
        return new WeakCacheEnumerationImpl(table, false, this);
    }

    public Enumeration buckets() {
        return new WeakCacheBucketEnumeration(table, this);
    }

    public WeakCacheEnumeration readableKeys() {
        return new WeakCacheChainedBucketEnumeration(readableList, true, this);
    }
    
    public WeakCacheEnumeration readableElements() {
                
        return new WeakCacheChainedBucketEnumeration(readableList, false, this);
    }

    public WeakCacheEnumeration writableKeys() {
        return new WeakCacheChainedBucketEnumeration(writeableList, true, this);
    }

    public WeakCacheEnumeration writableElements() {
        return new WeakCacheChainedBucketEnumeration(writeableList, false, this);
    }

    /**
     * Enumerate the elements of the cached list, oldest first.
     */
    public WeakCacheEnumeration oldestCachedElements() {
        // Starts at the head, so the enumeration yields the oldest entries first.
        return new WeakCacheChainedBucketEnumeration(cachedList, false, this);
    }

    /**
     * Return the oldest object in the cached list or null if the
     * cached list is empty.
     * 
     * @return  The oldest object in the cached list or null if the
     *          cached list is empty.
     */
    Object oldestCachedObject() {

        HashBucket bucket = cachedList.getNextInChain();
        return (bucket == null) ? null : bucket.getElement();
    }

    /**
     * Return the oldest object reference in the cached list or null if the
     * cached list is empty.
     * 
     * @return  The oldest object reference in the cached list or null if the
     *          cached list is empty.
     */
    ObjectReference oldestCachedObjectReference() {

        HashBucket bucket = cachedList.getNextInChain();
        return (bucket == null) ? null : (ObjectReference)bucket.getKey();
    }

    /**
     * Return the hash buckets within a set of chained hash buckets.
     */
    ChainedBucketEnumeration oldestCachedElementBuckets() {

        // Create a bucket just after the cached list head and iterate from there, stopping at the tail.
        final HashBucket markerBucket = (HashBucket)om.objRefFactory.create(null, null, 0L, 0, 0);
        return new ChainedBucketEnumerationImpl(markerBucket, cachedList.getNextInChain()) {
            public boolean hasMoreElements() {
                return markerBucket.getNextInChain() != cachedListTail && super.hasMoreElements();
            }

            public Object nextElement() throws NoSuchElementException {
                if (markerBucket.getNextInChain() == cachedListTail) {
                    throw new NoSuchElementException("No more hash buckets in chained list");
                }
                return super.nextElement();
            }
        };
    }

    // Methods that subclasses must implement.
    abstract Object getKey(HashBucket e);
    abstract Object getElement(HashBucket e);
    abstract HashBucket getNext(HashBucket e);
    /**
     * Get the next bucket in the other hash chain of this bucket.
     */
    abstract HashBucket getOtherNext(HashBucket e);

    abstract void setNext(HashBucket e, HashBucket n);
    abstract int getHash(HashBucket e);
    abstract int computeHashCode(Object key);
    abstract boolean compareKeys(Object key1, Object key2);

    void updateCounters(Properties props, boolean reset) {
        // The counter names below are appended to this prefix; reset clears the scan counters but
        // not the entry count.
        StringBuffer sb = new StringBuffer("com.zenvenix.imp.ObjectTable.count");
        Utilities.putIntegerProperty(props, sb, "ScavengePasses", 
                this.bucketScavenges);
        Utilities.putIntegerProperty(props, sb, "Entries", this.size());
        Utilities.putIntegerProperty(props, sb, "ScavengedBuckets", 
                nScavengedBuckets); 
        Utilities.putIntegerProperty(props, sb, "ScannedBuckets", 
                nScannedBuckets); 
        if (reset) {
            bucketScavenges = 0;
            nScavengedBuckets = 0;
            nScannedBuckets = 0;
        }
    }

    /**
     * Private class for bucket enumeration.  It walks through the slots in the
     * table enumerating over the buckets.  If the entry in a bucket is null,
     * the enumerator skips over the bucket.
     */
    private class WeakCacheBucketEnumeration implements Enumeration {

        HashBucket table[];
        int slot = -1;
        HashBucket nextEntry;
        WeakCache cache;
        /**
         * Holds the current element strongly so it cannot be collected between hasMoreElements and
         * nextElement.
         */
        Object keep;

  WeakCacheBucketEnumeration(HashBucket[] table,
                             WeakCache owner) {
    this.table = table;
    this.cache = owner;
    nextEntry = null;

    // Walk up to the next valid bucket.
    this.findNextEntry();
  }

  public boolean hasMoreElements() {
    return nextEntry != null;
  }

  public Object nextElement() {
    if (nextEntry == null) {
      throw new NoSuchElementException("WeakCacheBucketEnumeration");
    }

    Object ret = (Object)nextEntry;

    findNextEntry();
    return ret;
  }

  // Walk to the next bucket in the chain.
  void findNextEntry() {
    // Advance if we have a bucket.
    if (nextEntry != null) {
      nextEntry = cache.getNext(nextEntry);
    }

    // Until we find a bucket entry...
    while (true) {
      // Until we find a valid entry in the chain.
      while (nextEntry != null) {
        // If this entry is valid, return.
        if ((keep = nextEntry.getElement()) != null) return;

        nextEntry = cache.getNext(nextEntry);
      }

      // Either the value is invalid or we are at the end of a chain.

      // If we are at the end of the table we are done.
      if (slot >= table.length - 1) {
        return;
      }

      // Fill the next table entry.
      nextEntry = table[++slot];
    }
  }
    }

    /**
     * Private class for (non-chained) weak cache enumeration.
     */
    private final class WeakCacheEnumerationImpl
    extends WeakCacheBucketEnumeration
    implements WeakCacheEnumeration {

        private boolean enumerateKeys;
        private Object nextKey;
        private HashBucket currEntry;

  WeakCacheEnumerationImpl(HashBucket table[],
                           boolean enumerateKeys,
                           WeakCache owner) {
    super(table, owner);
    this.enumerateKeys = enumerateKeys;
    currEntry = null;
  }

  public Object nextElement() {
    // Pre-check so the exception names this subclass, not its parent.
    if (nextEntry == null) {
      throw new NoSuchElementException("WeakCacheEnumerationImpl");
    }

    Object item = enumerateKeys ? cache.getKey(nextEntry) : cache.getElement(nextEntry);

    currEntry = nextEntry;
    findNextEntry();
    return item;
  }

  public Object currentKey() throws NoSuchElementException {
    return cache.getKey(currEntry);
  }

  public Object currentElement() throws NoSuchElementException {
    return cache.getElement(currEntry);
  }
    }

    /**
     * Private class for enumerating chained hash buckets.  It walks through
     * the chain of buckets until it finds one with a non-null element
     * or the end of the chain.  At any iteration, the enumeration returns
     * the element (or key) of the next bucket in the chain.
     */
    private final class WeakCacheChainedBucketEnumeration
    implements WeakCacheEnumeration {

        private HashBucket currEntry;
        private HashBucket nextEntry;
        private Object currEntryElement;
        private Object nextEntryElement;
        private WeakCache cache;
        private boolean enumerateKeys;

  WeakCacheChainedBucketEnumeration(HashBucket list,
                                    boolean enumerateKeys,
                                    WeakCache owner) {
    this.enumerateKeys = enumerateKeys;
    this.nextEntry = list;
    // The list header is the starting point; advance moves past it before anything is returned.
    this.nextEntryElement = nextEntry.getElement();
    this.currEntry = null;
    this.currEntryElement = null;
    cache = owner;

    this.advance();
  }

  // Move ahead to the next bucket whose element is non-null.
  private void advance() {
    while (nextEntry != null) {
      nextEntry = nextEntry.getNextInChain();
      if (nextEntry == null) break;
      nextEntryElement = nextEntry.getElement();      
      if (nextEntryElement != null) break;
    }
  }

  public boolean hasMoreElements() {
    return nextEntry != null;
  }

  public Object nextElement() {
    Object ret;

    while (true) {
      // If we have come to the end of the chain...
      if (nextEntry == null) {
        currEntry = null;
        throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
      }

      // Keys are read live, so a key collected after advance skipped ahead is skipped here by
      // looping.
      ret = enumerateKeys ? nextEntry.getKey() : nextEntryElement;

      currEntry = nextEntry;
      // The element is cached so currentElement answers even if the bucket's element is collected
      // later.
      currEntryElement = nextEntryElement;
      this.advance();

      // If the value currently being enumerated is non-null, return it.
      if (ret != null) {
        break;
      }
    }

    return ret;
  }
  
  public Object currentKey() throws NoSuchElementException {
    if (currEntry == null) {
        throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
      }

    return currEntry.getKey();
  }

  public Object currentElement() throws NoSuchElementException {
    if (currEntry == null) {
        throw new NoSuchElementException("WeakCacheChainedBucketEnumeration");
      }

    return currEntryElement;
  }
    }

    /**
     * Extension to enumeration for hash buckets.
     */
    interface WeakCacheEnumeration extends Enumeration {
        public abstract Object currentKey() throws NoSuchElementException;
        public abstract Object currentElement() throws NoSuchElementException;
    }

    /**
     * Extension to enumeration for hash buckets that returns buckets instead of
     * the elements in the buckets.
     */
    interface ChainedBucketEnumeration extends Enumeration {
        /**
         * Terminate the enumeration.  This method needs to be called after the enumeration
         * is done with whether there are more elements or not.
         */
        public abstract void terminate();
    }

    /**
     * Implement the enumeration for chained buckets.
     */
    static class ChainedBucketEnumerationImpl implements ChainedBucketEnumeration {

        /**
         * The bucket that marks the next element.
         */
        private HashBucket markerBucket;

        /**
         * Construct the enumerator populating the given marker bucket in the
         * chain before the given bucket.
         *
         * @param markerBucket The bucket to be used to track the enumeration.
         * @param chainedListStart The return point for the enumeration.
         */
        ChainedBucketEnumerationImpl(HashBucket markerBucket, HashBucket chainedListStart) {
            this.markerBucket = markerBucket;

            // Put the marker bucket in the list just prior to the desired bucket.
            if (chainedListStart != null) {
                HashBucket prev = chainedListStart.getPrevInChain();
                markerBucket.setNextInChain(chainedListStart);
                markerBucket.setPrevInChain(prev);

                if (prev != null) prev.setNextInChain(markerBucket);
                chainedListStart.setPrevInChain(markerBucket);
            }
        }

        /**
         * The terminate method removes the marker bucket from the chain.
         */
        public void terminate() {
            markerBucket.unchain();
        }

        public boolean hasMoreElements() {
            // Only continue if there is another bucket in the list
            // after the marker bucket.
            return markerBucket.getNextInChain() != null;
        }

        public Object nextElement() throws NoSuchElementException {
            // Get the next, next bucket, and set the marker bucket between them.
            HashBucket nextBucket = markerBucket.getNextInChain();
            if (nextBucket == null) {
                throw new NoSuchElementException("No more hash buckets in chained list");
            }
            HashBucket nextNextBucket = nextBucket.getNextInChain();
            // The marker is moved to just after the bucket being returned, keeping its place for
            // the next call.
            markerBucket.unchain();
            markerBucket.setNextInChain(nextNextBucket);
            markerBucket.setPrevInChain(nextBucket);
            // Add the marker bucket to the next bucket.
            nextBucket.setNextInChain(markerBucket);
            // Add the marker bucket after the next bucket if necessary.
            if (nextNextBucket != null) nextNextBucket.setPrevInChain(markerBucket);

            return nextBucket;
        }
    }
}
