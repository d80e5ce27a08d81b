/*
 * Adapts a BTreeIterator to the index iterator contract, decoding byte-array keys back into
 * objects through the owning BTreeIndex. It records the index's modification count when
 * constructed and checks it before most operations, throwing ConcurrentModificationException once
 * the index has changed. remove resynchronizes the count after its own removal so iteration can
 * continue. One key buffer and a lazily created character iterator are reused across calls.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.ConcurrentModificationException;

class BTreeIndexIterator implements IndexIterator {
    private BTreeIndex btreeIndex;
    private BTreeIterator treeIter;
    private byte[] buffer;
    private MapKeys.ByteToCharIterator stringKeyCharIterator;
    private transient int modificationTick;

    BTreeIndexIterator(BTreeIndex index, BTreeIterator btIter, int keySize) {
        btreeIndex = index;
        treeIter = btIter;
        // currentKey hands this buffer to the tree iterator on each call; for byte[] indexes the
        // decoded key is returned without copying.
        buffer = new byte[keySize];
        modificationTick = btreeIndex.getModifications();
    }

    // Implements Iterator
    public boolean hasNext() {
        checkTick();
        return treeIter.hasNext();
    }

    // Implements Enumeration
    public boolean hasMoreElements() {
        checkTick();
        return treeIter.hasNext();
    }

    // Implements Iterator
    public Object next() {
        checkTick();
        return treeIter.next();
    }

    // Implements Enumeration
    public Object nextElement() {
        checkTick();
        return treeIter.next();
    }

    // Implements Iterator
    public void remove() {
        // No tick check is made before the removal itself.
        treeIter.remove();
        // Resynchronize with the index's modification count so this
        // removal isn't taken for an unexpected modification.
        modificationTick = btreeIndex.getModifications();
    }

    // Implements IndexIterator
    public Object currentKey() {
        checkTick();
        byte[] key = treeIter.currentKey(buffer);
        return btreeIndex.byteArrayToKey(key);
    }

    // Implements IndexIterator
    public int compareKey(Object key) {
        checkTick();
        byte[] keybuf = btreeIndex.keyToByteArray(key, false);
        if (keybuf == null) {
            // A key that cannot be encoded, such as a non-persistent reference, compares as -1
            // without consulting the tree.
            return -1;
        }
        return treeIter.compareKey(keybuf);
    }

    // Implements IndexIterator
    public CharIterator currentStringKeyCharIterator() {
        checkTick();
        // The char iterator is created once and reset to the current key on later calls, so an
        // iterator returned earlier is repositioned by the next call.
        if (stringKeyCharIterator == null) {
            // 7 is the String key type
            if (btreeIndex.getKeyType() != 7) {
                throw new FatalInternalException("Index does not have String keys");
            }
            stringKeyCharIterator = new MapKeys.ByteToCharIterator(treeIter.currentKeyByteIterator());
        }
        else {
            stringKeyCharIterator.reset(treeIter.currentKeyByteIterator());
        }
        return stringKeyCharIterator;
    }

    // Implements IndexIterator
    public Object currentValue() {
        checkTick();
        return treeIter.currentValue();
    }

    // Implements IndexIterator
    public void advance() {
        checkTick();
        treeIter.advance();
    }

    private void checkTick() {
        // With a tree that keeps BTree's default getModifications, both counts are 0 and no change
        // is ever detected.
        if (modificationTick != btreeIndex.getModifications()) {
            throw new ConcurrentModificationException("BTreeIndex modified while iterating");
        }
    }

    /**
     * The key type check runs before the tick check, so a non-string index fails with
     * FatalInternalException even after a modification.
     */
    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive) {
        // 7 is the String key type
        if (btreeIndex.getKeyType() != 7) {
            throw new FatalInternalException("cannot be called with non-string keys.");
        }
        checkTick();
        return treeIter.advanceToSubstringMatch(substring, caseInsensitive);
    }
}
