/*
 * Declares the cursor over a BTree: Iterator methods plus advance, current key and value access,
 * key comparison, byte-level key access and substring search. BTreeIndexIterator wraps it, passing
 * a reusable buffer to currentKey.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

public abstract class BTreeIterator implements Iterator {
    public abstract boolean hasNext();

    public abstract Object next();

    public abstract byte[] currentKey(byte[] buffer);

    public abstract int compareKey(byte[] comparisonKey);

    public abstract ByteIterator currentKeyByteIterator();

    public abstract Object currentValue();

    public abstract void advance();

    public abstract void remove();

    public abstract boolean advanceToSubstringMatch(String substring,
                                                    boolean caseInsensitive);
}
