// Stand-in for the object store's hash bucket interface (com.zenvenix.imp.HashBucket), written
// from its implementors (the object references of WeakReferenceFactory and NonWeakReferenceFactory)
// and from WeakCache and ObjectTable: a bucket sits in two hash chains (next, next2) and in one
// doubly linked state list (writable, readable or cached).
package com.zenvenix.imp;

public interface HashBucket {

    Object getKey();

    Object getElement();

    void makeWritable(HashBucket writableListHead);

    void makeReadable(HashBucket readableListHead);

    void makeCached(HashBucket cachedListTail);

    void makeHollow();

    HashBucket getNext();

    void setNext(HashBucket next);

    HashBucket getNext2();

    void setNext2(HashBucket next);

    void unchain();

    HashBucket getNextInChain();

    void setNextInChain(HashBucket n);

    HashBucket getPrevInChain();

    void setPrevInChain(HashBucket n);
}
