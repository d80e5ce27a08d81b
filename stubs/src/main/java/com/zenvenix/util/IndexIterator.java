// Stand-in for the object store's index iterator (com.zenvenix.util.IndexIterator), written from
// its implementations (BTreeIndexIterator, OSTreeSetIndexIterator, OSTreeMapIterator,
// OSHashtableIterator, EmptyIterator) and from the query code: an iterator over index entries
// that also exposes the current key and value and can skip ahead.
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

public interface IndexIterator extends Iterator, Enumeration {

    /**
     * The key of the entry last returned by next() or reached by advance().
     */
    Object currentKey();

    /**
     * Compares the current key with the given key: negative, zero or positive.
     */
    int compareKey(Object key);

    /**
     * The current string key, one character at a time.
     */
    CharIterator currentStringKeyCharIterator();

    /**
     * The value of the current entry.
     */
    Object currentValue();

    /**
     * Moves to the next entry without returning it.
     */
    void advance();

    /**
     * Moves forward to the next entry whose string key contains substring; false if none is left.
     */
    boolean advanceToSubstringMatch(String substring, boolean caseInsensitive);
}
