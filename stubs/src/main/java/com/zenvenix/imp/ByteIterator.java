// Stand-in for the object store's byte iterator (com.zenvenix.imp.ByteIterator), written from its
// subclasses (the key byte iterators of BTreeNode and StorageBTreeIteratorImpl) and from
// ObjectAccess.decodeUTF8Bytes, which reads a key through it.
package com.zenvenix.imp;

public abstract class ByteIterator {

    public abstract boolean hasNext();

    /**
     * Returns the next byte; throws java.util.NoSuchElementException past the end.
     */
    public abstract byte next();
}
