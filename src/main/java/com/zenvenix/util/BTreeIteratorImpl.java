package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public final 
class BTreeIteratorImpl extends BTreeIterator {   
    //
    // private data members
    //
    private BTreeImpl btree;
    /**
     * External references let checkStale re-resolve the btree and current leaf once the
     * transaction they were read in has ended.
     */
    private ExternalReference btreeRef = new ExternalReference();
    /**
     * Snapshot of the btree's modification count. Only remove() refreshes it.
     */
    private int modifications;
    private BTreeLeafNode node;
    private ExternalReference nodeRef = new ExternalReference();
    private int index = -1;
    private boolean reverse = false;
    private boolean removed = false;

    private byte[] keyBuffer1, keyBuffer2, matchBuffer;
    private Transaction lastTransaction;  	// transaction that this 
                                            // iterator was last valid for
    private BTreeNode.KeyByteIterator currentKeyByteIterator;
    
    //
    // 
    // package private methods
    // 
    //

    BTreeIteratorImpl(BTreeImpl btree, boolean reverse) {
        // init all variables
        init(btree, reverse);

        // partial match not specified - search starting at beginning 
        // or end of tree
        BTreeNode p = btree.getTop();
        while (!p.getIsLeaf()) {
            int i;
            if (reverse) {
                i = p.getNumEntries() - 1;
            } else {
                i = 0;
            }
            p = p.getChildNode(i);
        }
        setNode((BTreeLeafNode) p);
        if (reverse) {
            // Reverse starts one past the last entry, so the first advance decrements onto it.
            index = node.getNumEntries();
        } else {
            // Forward starts at -1, so the first advance moves to 0.
            index = -1;
        }
    }

    BTreeIteratorImpl(BTreeImpl btree, byte[] firstKey, boolean reverse) {
        init(btree, reverse);
        reset(firstKey, false, null);
    }

    private void init(BTreeImpl btree, boolean reverse) {
        setBtree(btree);
        this.reverse = reverse;
        modifications = btree.getModifications();
        lastTransaction = Transaction.current();
    }

    private void reset(byte[] firstKey, boolean compareValue, Object value) {        
        // first find leaf node with at least one key that might be equal to 
        // keyToBeFound
        BTreeNode p = btree.getTop();
        while (!p.getIsLeaf()) {
            int j;
            if (reverse) {
                // A negative result falls back to the last child (reverse) or the first child
                // (forward).
                j = p.find(firstKey, null, 3);
                if (j < 0) {
                    j = p.getNumEntries() - 1;
                }
            } else {    //   as opposed to reverse
                j = p.find(firstKey, null, 1);
                if (j < 0) {
                    j = 0;
                }
            }
            p = p.getChildNode(j);
        }
        setNode((BTreeLeafNode)p);
        if (compareValue) {
            // we have a specific key/value to go to
            // match that one
            ObjectReference objref = btree.om.getObjRef(value, false);
            if (reverse) {
                index = node.find(firstKey, objref, 1);
            } else {    //   as opposed to reverse
                index = node.find(firstKey, objref, 3);
            }             
        } else {
            // we could be going to a specific key address, or not if
            // we have duplicates we really want the first key
            // that matches
            if (reverse) {
                index = node.find(firstKey, 1);
            } else {    // as opposed to reverse
                index = node.find(firstKey, 3);
            }
        }
        // With duplicate keys, find may stop on any matching entry. This walks, across leaves if
        // needed, to the matching entry that iteration reaches first; it stops at a mismatch or
        // the end of the chain.
        if (!compareValue && btree.getDuplicateKeys()) {
            // find the first occurrence of a key that matches
            for (;;) {
                if (reverse) {
                    if  (index == node.getNumEntries() - 1) {
                        BTreeLeafNode next = node.getNextLeaf();
                        if (next == null || next.compareKey(firstKey, 0) != 0)
                            break;
                        setNode(next);
                        index = 0;
                    } else {
                        if (node.compareKey(firstKey, index + 1) != 0)
                            break;
                        index++;
                    }
                } else {
                    if (index == 0) {
                        BTreeLeafNode prev = node.getPrevLeaf();
                        if (prev == null || 
                            prev.compareKey(firstKey, prev.getNumEntries() - 1) != 0)
                            break;
                        setNode(prev);
                        index = prev.getNumEntries() - 1;
                    } else {
                        if (node.compareKey(firstKey, index - 1) != 0)
                            break;
                        index--;
                    }
                }
            }
        }
        // now index is pointing at the first occurrence of key,
        // setup index to be correct to be incremented in next
        // call to next()
        if (reverse) {
            // Step one back against the iteration direction, so the next advance lands on the
            // found entry. Example: forward found index 2, set to 1, advance gives 2.
            index++;
        } else {
            index--;
        }
    }

    //
    // 
    // private methods
    // 
    //

    /**
     * If the transaction this iterator was last valid for has been
     * aborted, the iterator is stale. If that transaction has otherwise
     * ended, the btree and node are fetched again for the current
     * transaction.
     */
    private void checkStale() {
        if (lastTransaction.isAborted()) {
            throw new StaleEnumeratorException();
        } else if (!lastTransaction.isActive()) {
            // The old transaction ended without aborting, so the btree and node are resolved again
            // through their external references for the new transaction.
            lastTransaction = Transaction.current();
            btree = (BTreeImpl) btreeRef.getObject();
            node = (BTreeLeafNode) nodeRef.getObject();
        }
        // This check also runs after a refetch; any modification count differing from the snapshot
        // is fatal.
        if (btree.getModifications() != modifications) {
            // this iterator so far seems valid, but it is no longer
            // valid because someone has modified the underlying
            // tree
            throw new ConcurrentModificationException(
                "The associated collection was modified while iterating.");
        }
    }

    /* Checks staleness and that the iterator is positioned on an element. */
    private void checkValid() {
        checkStale();
        if (removed || index < 0 || node == null) {
            throw new java.lang.IllegalStateException
                ("The next method hasn't been called, "
                 + "or this element was removed");
        }
    }
    
    private boolean hasNextInternal() {
        if (node == null)
            return false;
        // A non-null neighbor link alone counts as a further element; the neighbor leaf's entry
        // count is not checked.
        if (reverse) 
            if (index > 0)
                return true;
            else 
                return !(node.getPrevLeafRef().isNull());
        else if (index +1 < node.getNumEntries())
            return true;
        else    
            return !(node.getNextLeafRef().isNull());
    }
    
    private void setBtree(BTreeImpl btree) {
        this.btree = btree;
        ObjectManager.setExtRef(btree, btreeRef);
    }

    /**
     * node and nodeRef are always set together, so a refetch resolves the same leaf.
     */
    private void setNode(BTreeLeafNode node) {
        this.node = node;
        ObjectManager.setExtRef(node, nodeRef);
    }

    // --------
    // This is the implementation of java.util.Iterator
    // --------
    @Override
    public boolean hasNext() {
        checkStale();
        return hasNextInternal();
    }

    @Override
    public Object next() {
        advance();
        return currentValue();
    }
    
    @Override
    public byte[] currentKey(byte[] buffer){
        checkValid();
        return node.getKey(index, buffer);
    }

    @Override
    public int compareKey(byte key[]) {
        checkValid();
        return node.compareKey(key, index);
    }

    @Override
    public ByteIterator currentKeyByteIterator() {
        checkValid();
        // One iterator object is reused and repositioned on each call, so an earlier returned
        // iterator moves too.
        if (currentKeyByteIterator == null) {
            currentKeyByteIterator = node.keyByteIterator(index);
        } else {
            currentKeyByteIterator.reset(node, index);
        }
        return currentKeyByteIterator;     
    }
    
    @Override
    public Object currentValue() {
        checkValid();
        return node.getValue(index);
    }

    @Override
    public void advance() {
        checkStale();
        if (node == null)
            throw new NoSuchElementException("No next element in iterator.");
        // Clearing removed re-enables the current* methods and remove once the iterator moves.
        removed = false;
        if (reverse) {
            if (--index < 0) {
                if (node.getPrevLeafRef().isNull())
                    throw new NoSuchElementException("No next element in iterator.");
                setNode(node.getPrevLeaf());
                index = node.getNumEntries() - 1;
            }
        } else {
            if (++index >= node.getNumEntries()) {
                if (node.getNextLeafRef().isNull())
                    throw new NoSuchElementException("No next element in iterator.");
                setNode(node.getNextLeaf());
                index = 0;
            }
        }
    }
    
    @Override
    public boolean advanceToSubstringMatch(String substring,
                                           boolean ignoreCase) 
    {
        checkStale();
        char substringChars[] = substring.toCharArray();
        int utfLength = ObjectAccess.UTF8Length(substringChars, 
                                                substringChars.length);
        if (matchBuffer == null || matchBuffer.length != utfLength) {
            matchBuffer = new byte[utfLength];
        }
        ObjectAccess.encodeString(matchBuffer, 0, substringChars, substringChars.length);
        removed = false;
        // The search always walks forward through next links, whatever the iteration direction,
        // and starts just after the current position.
        BTreeLeafNode searchLeaf = node;
        int i = index;
        boolean foundMatch = false;
        while (searchLeaf != null && !foundMatch) {
            i = searchLeaf.findSubstringMatch(i + 1, matchBuffer, ignoreCase);
            // An index at or past the entry count means no match in this leaf.
            if (i < searchLeaf.getNumEntries()) {
                foundMatch = true;
            } else {
                searchLeaf = searchLeaf.getNextLeaf();
                i = -1;
            }
        }
        // With no match anywhere, searchLeaf is null, leaving the iterator exhausted.
        setNode(searchLeaf);
        index = i;
        return foundMatch;
    }

    @Override
    public void remove() {
        checkValid();
        if (keyBuffer1 == null) {
            keyBuffer1 = new byte[btree.getKeySize()];
            keyBuffer2 = new byte[btree.getKeySize()];
        }
        // Key, leaf and index are captured before advancing, because removal may rebalance nodes.
        // The iterator is then re-found by key (and by value when duplicates exist) instead of by
        // node and index.
        byte[] keyToRemove = node.getKey(index, keyBuffer1);
        BTreeLeafNode removeLeaf = node;
        int removeIndex = index;

        // get the data version if we have duplicates
        ObjectReference valueToRemove = null;
        try {
            valueToRemove = btree.getDuplicateKeys() ? 
                btree.om.getObjRef(node.getValue(index), false) : null;
        } catch (ObjectNotFoundException e) {
            // ignore
        }

        byte[] nextKeyBuffer = null;
        Object nextValue = null;
        int duplicates = 0;
        if (hasNextInternal()) {
            advance();
            nextKeyBuffer = node.getKey(index, keyBuffer2);
            if (btree.getDuplicateKeys()) {
                try {
                    nextValue = node.getValue(index);
                } catch (ObjectNotFoundException e) {
                    // Find how many duplicates to advance once we
                    // re-position the iterator on the nextKey.
                    if (compareKey(keyToRemove) == 0) {
                        // The next value cannot be resolved, so position is recovered by counting.
                        // Example: K at a, b (removed), c; from before a the loop advances to a,
                        // then b, so duplicates is 2.
                        reset(nextKeyBuffer, false, null);
                        while (node != removeLeaf || index != removeIndex) {
                            duplicates++;
                            advance();
                        }
                    }
                }
            }
        }
        try {
            if (btree.getDuplicateKeys()) {
                // The value could not be resolved. A reference to the btree itself is written into
                // the slot, and that key/btree pair is removed, so the exact duplicate still gets
                // removed.
                if (valueToRemove == null) {
                    // handle case where the entry to remove
                    // contains a removed object.  We know the
                    // object is staleRef, so just put in
                    // a stale reference. (Store does not allow
                    // storing incorrect references, even to stale objects).
                    removeLeaf.setValue(removeIndex, 
                        btree.om.getObjRef(btree, false));
                    btree.remove(keyToRemove, btree);
                } else {
                    btree.removeObjRef(keyToRemove, valueToRemove);
                }
            } else {
                btree.removeNoReturn(keyToRemove); 
            }
        }
        catch(BTreeEntryNotFoundException e){
            BTreeNode.odiAssert(false, "Entry not found"); // should never happen 
        }
        removed = true;
        // Resync after our own removal, so that checkStale does not report this change as a
        // concurrent modification.
        modifications = btree.getModifications();
        // In the event that the removal rebalanced nodes,
        // the node and index has to changed.
        if (nextKeyBuffer == null) {
            // re-initialized enumerator to hasNext is false
            setNode(null);
        } else {
            if (nextValue != null) {
                // re-init an enumerator to the next value
                reset(nextKeyBuffer, btree.getDuplicateKeys(), nextValue);
            } else {
                // just re-initialize to the next key.
                // If duplicates is true, scan until we do the 
                // same number of next()'s as there were duplicates 
                // after the value that has just been removed.
                reset(nextKeyBuffer, false, null);
                // Each advance from the first occurrence of the next key skips one duplicate that
                // preceded the removed entry. The removed entry is now gone, so the last advance
                // lands on the entry that followed it.
                while (duplicates-- > 0) 
                    advance();
            }
        }
    }
}
