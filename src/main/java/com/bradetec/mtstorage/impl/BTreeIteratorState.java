package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.AbstractBTreeIterator;

/**
 * For internal use only.  Container for internal implementation of an iterator.
 */
public final class BTreeIteratorState extends AbstractBTreeIterator {
    //dbk of the tree that we iterate over
    private long m_btreeDbk;
    //true for backwards direction
    private boolean m_reverse;
    //true when iterator does not lock pages (used for iteration within lock
    // method)
    private boolean m_nolock;
    //true when the iterator has a special start key which is the smallest (
    // reverse==false) or largest(reverse==true ) key that can be returned by
    // this iterator
    private boolean m_hasInitialKey;
    //is the iteration uninitialized. The next value after the initialization
    // is returned as the first iteration value.
    private boolean m_notInitialized;
    //flag, set when iteration has passed the last entry.
    private boolean m_afterLast;

    //m_keyBuffer key and value, may be equal m_keyBuffer or point to any value
    // in m_initialKey for reverse or null for no key iteration
    private byte[] m_currentKey;
    private byte[] m_initialKey;

    //value of the current key, may be scratch buffer of key buffer or point to
    // the register buffer part of it.
    private byte[] m_currentValue;

    //saved state for undo
    private byte[] m_savedKey;
    private byte[] m_savedValue;
    private boolean m_savedNotInitialized;
    private boolean m_savedAfterLast;
    private boolean m_savedReverse;
    private boolean m_savedHasInitialKey;
    private long m_savedBtreeDbk;

    // flags that indicate that current key and/or value have changed already
    // in this transaction. If not we need to save them for UNDO if requested
    boolean m_keyChanged;
    boolean m_valueChanged;

    //preAllocated keybuffer for the reverse iteration
    BTreeKeyBuffer.BufferKey m_keyBuffer;

    /**
     * Forward or reverse iteration over the whole tree with page locking; no initial key, so the
     * first returned entry comes from a fresh positioning.
     */
    public BTreeIteratorState(long btreeDbk, boolean reverse) {
        m_btreeDbk = btreeDbk;
        m_reverse = reverse;
        m_hasInitialKey = false;
        m_nolock = false;
        init();
    }

    /**
     * The initial key bounds the iteration: the smallest key returned when forward, the largest
     * when reverse.
     */
    public BTreeIteratorState(long btreeDbk, byte[] initialKey, boolean reverse) {
        m_btreeDbk = btreeDbk;
        m_reverse = reverse;
        m_hasInitialKey = true;
        m_initialKey = initialKey;
        m_nolock = false;
        init();
    }

    /**
     * Starts already positioned on initialKey/initialValue; clearing m_notInitialized after init()
     * means the next step moves past this entry instead of returning it as the first value.
     */
    public BTreeIteratorState(long btreeDbk, byte[] initialKey,
                              byte[] initialValue, boolean reverse) {
        m_btreeDbk = btreeDbk;
        m_reverse = reverse;
        m_hasInitialKey = true;
        m_initialKey = initialKey;
        m_currentKey = initialKey;
        m_currentValue = initialValue;
        m_nolock = false;
        init();
        m_notInitialized = false;
    }

    /**
     * Forward iterator that takes no page locks, for iteration within lock methods; it has no
     * initial key.
     */
    public BTreeIteratorState(long btreeDbk) {
        m_btreeDbk = btreeDbk;
        m_reverse = false;
        m_hasInitialKey = false;
        m_nolock = true;
        init();
    }

    //only to be called by replicate
    private BTreeIteratorState() {
        init();
    }

    /**
     * Shallow copy: key, value and initial-key arrays are shared with the original, so they must
     * not be modified in place. Saved undo state and change flags are not copied; the copy starts
     * with clean flags and its own key buffer.
     */
    BTreeIteratorState replicate() {
        BTreeIteratorState m = new BTreeIteratorState();
        m.m_btreeDbk = this.m_btreeDbk;
        m.m_reverse = this.m_reverse;
        m.m_hasInitialKey = this.m_hasInitialKey;
        m.m_notInitialized = this.m_notInitialized;
        m.m_afterLast = this.m_afterLast;
        m.m_currentKey = this.m_currentKey;
        m.m_initialKey = this.m_initialKey;
        m.m_currentValue = this.m_currentValue;
        m.m_nolock = this.m_nolock;
        return m;
    }

    /**
     * Shared by every constructor; resets position flags, change flags and the key buffer, but not
     * dbk, direction or keys.
     */
    private void init() {
        m_notInitialized = true;
        m_afterLast = false;
        m_keyBuffer = new BTreeKeyBuffer.BufferKey();
        m_keyChanged = false;
        m_valueChanged = false;
    }

    void setDbk(long btreeDbk) {
        m_btreeDbk = btreeDbk;
    }

    void setReverse(boolean reverse) {
        m_reverse = reverse;
    }

    byte[] getInitialKey() {
        return m_initialKey;
    }

    void setNotChanged() {
        m_keyChanged = false;
        m_valueChanged = false;
    }

    boolean currentChanged() {
        return m_keyChanged || m_valueChanged;
    }

    boolean getNolock() {
        return m_nolock;
    }

    /**
     * Snapshot for undo. Arrays are kept by reference, which is enough because
     * setCurrentKey/setCurrentValue replace them rather than write into them. Clears the change
     * flags so later setters mark this transaction's changes.
     */
    void save() {
        m_keyChanged = false;
        m_valueChanged = false;
        m_savedKey = m_currentKey;
        m_savedValue = m_currentValue;
        m_savedNotInitialized = m_notInitialized;
        m_savedAfterLast = m_afterLast;
        m_savedBtreeDbk = m_btreeDbk;
        m_savedReverse = m_reverse;
        m_savedHasInitialKey = m_hasInitialKey;
    }

    /**
     * Reverts to the last save(); calling it without a prior save() restores the default
     * null/false/0 fields.
     */
    void restore() {
        m_keyChanged = false;
        m_valueChanged = false;
        m_currentKey = m_savedKey;
        m_currentValue = m_savedValue;
        m_notInitialized = m_savedNotInitialized;
        m_afterLast = m_savedAfterLast;
        m_btreeDbk = m_savedBtreeDbk;
        m_reverse = m_savedReverse;
        m_hasInitialKey = m_savedHasInitialKey;
    }

    public long getTreeDbk() {
        return m_btreeDbk;
    }

    public byte[] getCurrentKey() {
        return m_currentKey;
    }

    public byte[] getCurrentValue() {
        return m_currentValue;
    }

    void setAfterLast() {
        m_afterLast = true;
    }

    public boolean getAfterLast() {
        return m_afterLast;
    }

    boolean hasInitialKey() {
        return m_hasInitialKey;
    }

    boolean isReverse() {
        return m_reverse;
    }

    boolean isInitialized() {
        return !m_notInitialized;
    }

    //Update methods to be called from the Storage class. All Storage class
    // iterator
    // access methods running within locks of any kind. The lock verification
    // methods
    // will ensure that worker threads with iterator locks will never call into
    // to storage to acquire locks.
    void setCurrentKey(byte[] key) {
        m_currentKey = key;
        m_keyChanged = true;
        m_notInitialized = false;
    }

    void setCurrentValue(byte[] value) {
        m_currentValue = value;
        m_valueChanged = true;
    }

    KeyValuePair getPosition() {
        return new KeyValuePair(m_currentKey, m_currentValue);
    }

    /**
     * Orders by key first and uses the value only to break a tie between equal keys.
     */
    static int compareEntries(KeyValuePair p1, KeyValuePair p2) {
        int keyComparison = BTreeKeyBuffer.compareKeys(p1.m_key, p2.m_key);
        if (keyComparison != 0) {
            return keyComparison;
        }
        return BTreeKeyBuffer.compareKeys(p1.m_value, p2.m_value);
    }

    /**
     * A null side means no candidate, so the other one wins; both null yields null.
     */
    static KeyValuePair selectEntries(KeyValuePair p1, KeyValuePair p2,
                                      boolean reverse) {
        if (p1 == null) {
            return p2;
        }
        if (p2 == null) {
            return p1;
        }
        int comparison = compareEntries(p1, p2);
        // Only a comparison result of exactly -2 (forward) or 2 (reverse) picks p1; every other
        // result, equality included, returns p2. This depends on the values compareKeys returns.
        int smallerOrLarger = reverse ? 2 : -2;
        if (comparison == smallerOrLarger) {
            return p1;
        }
        return p2;
    }

    static class KeyValuePair {
        byte[] m_key;
        byte[] m_value;

        KeyValuePair(byte[] key, byte[] value) {
            m_key = key;
            m_value = value;
        }
    }
}
