/*
 * Defines the abstract contract for a persistent ordered map from byte-array keys to object
 * values. It covers lookup, insertion, removal, forward and reverse iteration from an optional
 * start key, first and last key queries, and diagnostics. The static factory create picks one of
 * two concrete implementations from a system property read when the class initializes, so every
 * tree created in a process gets the same implementation.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;

import java.io.PrintStream;

/**
 * This declares the core BTree functionality.
 */
public abstract class BTree implements IPersistent {
    /**
     * Read once at class initialization with a default of "false", so storage-backed trees are
     * chosen unless the property is set to "true" (case-insensitive, as Boolean parsing works).
     */
    private static boolean useStorageBTrees = !new Boolean(System.getProperty("_PSEUseUtilBTrees", "false")).booleanValue();
    static {
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
    }

    /**
     * keySize and flags are passed through unchanged; callers combine FIXED_SIZE_KEYS and
     * DUPLICATE_KEYS with bitwise OR, as BTreeIndex does.
     */
    public static BTree create(Placement place, int keySize, int flags) {
		if (useStorageBTrees) {
			return new StorageBTreeImpl(place, keySize, flags);
		} else {
       		return new BTreeImpl(place, keySize, flags);
		}
    }

    /**
     * Distinct single bits, so both flags together give 0x3.
     */
    public static final int FIXED_SIZE_KEYS = 0x1;
    public static final int DUPLICATE_KEYS  = 0x2;

    public abstract Object get(byte[] key)
        throws BTreeEntryNotFoundException;

    public abstract boolean containsKey(byte[] key);

    public abstract boolean contains(byte[] key, Object value);

    public abstract Object put(byte[] key, Object value);

    public abstract void insertKnownNewValue(byte[] key, Object value);

    public abstract Object insertUniqueKey(byte[] key, Object value);

    public abstract int size();

    public abstract int sizeEstimate();

    public abstract boolean isSizeMaintained();

    public abstract void maintainSize(boolean maintainSize);

    public abstract Object remove(byte[] key);

    public abstract void remove(byte[] key, Object value);

    public abstract void clear();

    public abstract BTreeIterator iterator();

    public abstract BTreeIterator reverseIterator();

    public abstract BTreeIterator iterator(byte[] startKey);

    public abstract BTreeIterator reverseIterator(byte[] startKey);

    public abstract byte[] getFirstKey();

    public abstract byte[] getLastKey();

    public abstract int getKeySize();

    public abstract boolean hasFixedSizeKeys();

    /**
     * Does nothing by default, so callers such as BTreeIndex can call it on any tree.
     */
    public void setPathInfo(String parentName) {
    }

    public abstract void printStats(PrintStream out);

    public abstract void printContents(PrintStream out);

    public abstract boolean checkValid(PrintStream out);

    /**
     * Returns 0 unless overridden, so iterators that compare modification counts see no change.
     */
    int getModifications() {
        return 0;
    }
}
