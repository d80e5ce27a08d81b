/*
 * A WeakCache that swaps bucket roles: the bucket's element is the cache key and the bucket's key
 * is the stored value. Keys are hashed with System.identityHashCode and compared by identity. Slot
 * chains link through next2, which leaves next for the bucket's other chain.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

public final class WeakKeyCache extends WeakCache {

    public WeakKeyCache(ObjectManager om, int initialCapacity) {
        super(om, initialCapacity);

        // The base constructor leaves the table unset, so it is built here. A 101-slot table gets
        // a threshold of 75; a later reorg raises it to length times 7.
        table = new HashBucket[Primes.nextPrime(initialCapacity)];
        reorgThreshold = (int)(table.length* 0.75f) ;
    }


  Object getKey(HashBucket e) {
    return e.getElement();
  }

 Object getElement(HashBucket e) {
    return e.getKey();
}

   HashBucket getNext(HashBucket e) {
    return e.getNext2();
  }

   HashBucket getOtherNext(HashBucket e) {
    return e.getNext();
  }

   void setNext(HashBucket e, HashBucket n) {
    e.setNext2(n);
  }

   /**
    * A collected key hashes to -1, but reorg drops such buckets before it uses their hash.
    */
   int getHash(HashBucket e) {
    Object key = e.getElement();
    int hash = -1;

    if (key != null) {
      hash = System.identityHashCode(key);
    }

    return hash;
  }

  int computeHashCode(Object key) {
    return System.identityHashCode(key);
  }

  boolean compareKeys(Object key1, Object key2) {
    return (key1 == key2);
  }

  HashBucket makeWritable(Object key) {
      throw new FatalInternalException("WeakKeyCache.makeWritable called");
  }

  HashBucket makeReadable(Object key) {
      throw new FatalInternalException("WeakKeyCache.makeReadable called");
  }

  // find bucket for an object in weak key cache 
  // if object is found then object is referred in this cache
  HashBucket findBucket(Object key) {

    // Cleared first so that a miss leaves it null; a hit holds the found element strongly.
    lastFindBucketObject =null;

    int hash = System.identityHashCode(key);
    HashBucket e = table[slotIndex(hash)];

    while (e != null) {
      Object element = e.getElement();
      
      if (element != null && e.getElement() == key) {
        lastFindBucketObject  = element;
        return e;
      }
      e = e.getNext2();
    }
    return null;
  }
}
