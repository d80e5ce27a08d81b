/*
 * Hash cache whose buckets are their own keys and hold their values weakly; it maps the WeakCache
 * hooks onto the bucket's methods. The constructor sizes the table to a prime and sets a resize
 * threshold at 75 percent of it.
 */
package com.zenvenix.imp;

public final class WeakValueCache extends WeakCache {

    public WeakValueCache(ObjectManager om, int initialCapacity) {
        super(om, initialCapacity);

        table = new HashBucket[Primes.nextPrime(initialCapacity)];
        // Example: a table of 101 slots gives a threshold of 75.
        reorgThreshold = (int)(0.75F * table.length);
    }

    Object getKey(HashBucket e) {
        return e.getKey();
    }

    Object getElement(HashBucket e) {
        return e.getElement();
    }

    HashBucket getNext(HashBucket e) {
        return e.getNext();
    }

    HashBucket getOtherNext(HashBucket e) {
        return e.getNext2();
    }

    void setNext(HashBucket e, HashBucket n) {
        e.setNext(n);
    }

    int getHash(HashBucket e) {
        return getKey(e).hashCode();
    }

    int computeHashCode(Object key) {
        return key.hashCode();
    }

    boolean compareKeys(Object key1, Object key2) {
        return key1.equals(key2);
    }

    HashBucket findBucket(Object key) {
        // Reset first so that a miss leaves null.
        lastFindBucketObject = null;

        int hash = key.hashCode();

        for (HashBucket e = table[slotIndex(hash)]; e != null; e = e.getNext()) {
            Object element = e.getElement();

            // Skip buckets whose value (== key) has been gc'd.
            if (element != null && e.getKey().equals(key)) {
                // Holding the found value in lastFindBucketObject keeps a strong reference to it,
                // so it cannot be collected right after the lookup.
                lastFindBucketObject = element;
                return e;
            }
        }

        return null;
    }
}
