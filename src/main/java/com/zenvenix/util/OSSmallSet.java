package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <BR>A persistent <code>Set</code> with a low memory overhead, implemented
 * as a simple open-addressed hash table of its elements.<br>
 * <br>
 * The table is not allocated until the first element is added, so an empty
 * <code>OSSmallSet</code> takes up very little space.
 */
public class OSSmallSet extends OSAbstractSet
implements Serializable, FastContains, IPersistentCacheHooks {

    /**
     * Corresponds to the serialVersionUID attribute required by Java Serialization.
     */
    static final long serialVersionUID = -7382884312151318213L;

    /**
     * <BR>The hash table holding the elements; empty slots are null.
     * Null until the table is first allocated.
     */
    protected Object[] table;

    /**
     * <BR>The number of items in the set, or, while the table is not yet
     * allocated, the negated table length to allocate.
     */
    protected int nEntries;

    /**
     * Written first by writeObject and checked by readObject; a stream holding any other value is
     * rejected.
     */
    private static final byte versionNumber = 1;

    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallSet"));

    /**
     * <BR>sets the contents of the object from the GenericObject
     *
     * @param genObject genericObject.
     */
    public void initializeContents(GenericObject genObject) {
        // Field numbers 1 and 2 must match the ones used in flushContents.
        table = (Object[]) genObject.getArrayField(1, classInfo);
        nEntries = genObject.getIntField(2, classInfo);
        if (table != null) {
            ObjectStore.fetch(table);
        }
    }

    /**
     * flushes the  contents of the set.
     * 
     * @param genObject
     */
    public void flushContents(GenericObject genObject) {
        if (table != null && !hasWriteBarrier()) {
            ObjectStore.dirty(table);
        }
        genObject.setArrayField(1, table, classInfo);
        genObject.setIntField(2, nEntries, classInfo);
    }

    /**
     * clears the contents of the set.
     */
    public void clearContents() {
        table = null;
        nEntries = 0;

    }

    /**
     * Used by the ODI constructor.
     * 
     * @param ignored
     */
    public OSSmallSet(ClassInfo ignored) {
    }

    /** 
     * <BR>Determines if the read barrier is in place.
     *
     * @return <code>boolean</code>&nbsp;Read barrier value flag.
     */
    private boolean hasReadBarrier() {
        return (ODIObjectState < 0);
    }

    /** 
     * <BR>Determines if the write barrier is in place.
     *
     * @return <code>boolean</code>&nbsp;Write barrier value flag.
     */
    private boolean hasWriteBarrier() {
        return (ODIObjectState & 0x2) != 0;
    }

    /** 
     * <BR>If the read barrier is in place, fetches the object.
     */
    private void fetch() { 
        if (hasReadBarrier()) {
            ObjectStore.fetch(this); 
        }
    }

    /** 
     * <BR>If the write barrier is in place, dirties the object.
     */
    private void dirty() {
        if (hasWriteBarrier()) {
            ObjectStore.dirty(this);
        }
    }

    /**
     * <BR>Destroys the table. Used when the set is destroyed.
     */
    public void preDestroyPersistent() {
        fetch();
        // The table array is a separate object. It is destroyed along with the set only when the
        // set is persistent.
        if (table != null && ObjectStore.isPersistent(this)) {
            ObjectStore.destroy(table);
        }
    }

    /**
     * Implements the <code>IPersistentCacheHooks</code> interface.
     * Does nothing to the set contents.
     */

    public void preFlushContentsToCache() {
    }

    /**
     * Implements the <code>IPersistentCacheHooks</code> interface.
     * Fetches the contents of the set.
     */

    public void postInitializeContentsFromCache() {

        if (table != null) {
            ObjectStore.fetch(table);
        }

    }

    /**
     * Returns <code>true</code> if the table should be grown to make room for more elements.
     */

    protected boolean needsToGrow() {
        // With 5 slots the limit is (15+1)/4 = 4, and with 9 slots it is 7. Since add checks this
        // before inserting, the table keeps an empty slot, which the probe loop in findEntry needs
        // in order to stop.
        return nEntries >= (nSlots() * 3 + 1) / 4;
    }

    /**
     * Grows the table to make room for more elements.
     */

    protected void grow() {
        // Roughly double the number of slots.
        int newSlots = nSlots() * 2 - 1;
        // Odd lengths stay odd: 5 becomes 9 and 9 becomes 17.
        reorg(newSlots);
    }

    /**
     * Returns the optimal actual table length (odd), given how many entries we want to contain.
     */

    protected int recommendedSize(int capacity) {
        // Use at least 5 slots; otherwise keep the table about 3/4 full.
        int size = capacity <= 4 ? 5 : (capacity * 4 + 1) / 3;
        // Capacity 0 to 4 gives 5. Capacity 6 gives 25/3 = 8, bumped to 9. Capacity 12 gives 49/3
        // = 16, bumped to 17.
        return size % 2 == 1 ? size : size + 1;
    }

    /**
     * Allocates space for the hash table, using the size remembered
     * as a negative <code>nEntries</code>.
     */

    protected void allocateLazyTable() {
        // No table yet: nEntries holds the negated size to allocate.
        if (nEntries >= 0)
            throw new FatalInternalException("Corrupt OSSmallSet.nEntries");
        // -nEntries must be read here, before reorg resets nEntries to zero.
        reorg(-nEntries);
        nEntries = 0;
    }

    private int nSlots() {
        return (table == null) ? 0 : table.length;
    }

    private int nextSlot(int slot) {
        return (slot + 1) % table.length;
    }

    /**
     * <BR>Finds an entry in the table.
     *
     * @param key the element to look for
     * @return the slot of the element, or <code>-slot - 1</code> for the empty slot where it belongs
     */
    private int findEntry(Object key) { 
        return findEntry(key, false); 
    }

    /**<br>
     *<br>This method depends on the table not ever being full. <code>grow()</code>
     * ensures that the table is at no more than 3/4 capacity.
     */
    private int findEntry(Object key, boolean noThrow) {
        ObjectNotFoundException firstONFException = null;
        // Masking off the sign bit keeps the start slot non-negative for negative hash codes.
        int slot = (key.hashCode() & Integer.MAX_VALUE) % table.length; 
        // Linear probing ends at the first empty slot; if the key is not met before it, the key is
        // absent.
        for (Object k = table[slot]; k != null; k = table[slot]) {
            try {
                // Comparing against a destroyed persistent element can throw. The first such
                // failure is kept and the probe goes on, so a later match still returns normally.
                if (key.equals(k))
                    return slot;
            } catch (ObjectNotFoundException onfe) {
                if (firstONFException == null)
                    firstONFException = onfe;
            }
            slot = nextSlot(slot);
        }

        // Report an element that could not be compared, unless asked not to.
        if (firstONFException != null && !noThrow) {
            // Only reached when no match was found, so the failed comparison may have hidden the
            // key.
            throwReferencedObjectNotFound(firstONFException);
        }

        // The empty slot is encoded as a negative number: slot 0 gives -1 and slot 4 gives -5.
        return -slot - 1;
    }

    /**
     * Removes an element from the set, given the location of the element.
     */
    private void removeFromSlot(int objSlot) {
        dirty();
        nEntries--;
        // Nulling the slot can break the probe chain of a later entry in the same run; the loop
        // below repairs that.
        table[objSlot] = null;

        // Fill in any holes in the table.  (Since we always worry about where a key appears in the table
        // before we put it in, the table is consistent as long as there are no holes.)
        // empty ::= we've got a free table slot as the result of some deletion
        for (int emptySlot = objSlot, slot = nextSlot(emptySlot); table[slot] != null; slot = nextSlot(slot)) {
            // Each following entry is looked up again. If its probe now stops at the hole, it
            // moves into the hole and its old slot becomes the new hole. An entry that is still
            // found where it is stays put.
            Object obj = table[slot];
            // noThrow keeps a destroyed neighbour from aborting the repair halfway through.
            int findSlot = findEntry(obj, true);
            if (findSlot < 0) {
                findSlot = -findSlot - 1;
                // The hole is the only empty slot inside the run, so any other answer means the
                // table was inconsistent.
                if (findSlot != emptySlot)
                    throw new FatalInternalException("Corruption in OSSmallSet.remove");
                table[emptySlot] = obj;
                table[slot] = null;
                emptySlot = slot;
            }
        }
    }

    /**
     * Reorganizes the table.
     */
    private void reorg(int newTableSlots) {
        // Dirtied before the table field changes.
        dirty();
        Object[] oldTable = table;
        int oldNumEntries = nEntries;

        boolean done = false;

        // Entries are re-added rather than copied, so each one lands at its hash position for the
        // new length. add recounts nEntries from zero.
        table = new Object[newTableSlots];

        nEntries = 0;

        if (oldTable != null) {
            // On failure, the old table is restored.
            try {
                int end = oldTable.length;
                for (int i = 0; i < end; i++) {
                    Object obj = oldTable[i];
                    if (obj != null)
                        add(obj);
                }

                // The old array is destroyed only after every entry has been copied.
                if (ObjectStore.isPersistent(this)) {
                    ObjectStore.destroy(oldTable);
                }

                done = true;

            } catch (ObjectNotFoundException e) {
                throwReferencedObjectNotFound(e);
            } finally {
                // Any failure, including the converted ObjectNotFoundException, restores the old
                // table and count.
                if (!done) {
                    table = oldTable;
                    nEntries = oldNumEntries;
                }
            }
        }
    }

    /**
     * <BR>Converts the <code>ObjectNotFoundException</code>
     * to a <code>ReferencedObjectNotFoundException</code>.
     *
     * @param origException
     */
    private static void throwReferencedObjectNotFound(ObjectNotFoundException origException) {
        // The original stack trace is captured as text and embedded in the new exception's
        // message.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(stream);
        origException.printStackTrace(pw);
        pw.flush();

        throw new ReferencedObjectNotFoundException("An object referenced by this OSSmallSet was not found.  " +
                "This object may have been destroyed by an earlier operation.  " +
                "You can use the clearDestroyed() method to clear any entries from this OSSmallSet " +
                "which reference destroyed objects.\n" +
                "Stack trace at point of original failure:\n" +
                "*****************************************\n" +
                stream +
                "*****************************************\n");
    }

    /**
     * Serializes the set: a version byte, the table length, the entry count
     * and then each element.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // To serialize the contents, we depend on the object and its elements being present in cache.
        if (hasReadBarrier())
            throw new ObjectStoreException(
                    "OSSmallSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");

        // Stream layout: version byte, table length (0 when unallocated), nEntries, then each
        // non-null element.
        out.writeByte(versionNumber);

        out.writeInt(table == null ? 0 : table.length);
        // A negative nEntries here marks an unallocated table and is read back as such.
        out.writeInt(nEntries);

        if (table == null)
            return;

        int entryCount = 0;

        int end = table.length;
        for (int slot = 0; slot < end; slot++) {
            Object obj = table[slot];
            if (obj != null) {
                entryCount++;
                out.writeObject(obj);
            }
        }

        if (entryCount != nEntries)
            throw new ObjectStoreException("OSSmallSet.writeObject() " +
                    "seems to have been invoked without a preceding call to ObjectStore.deepFetch(), " +
                    "since its cached element count (" + nEntries + ") != computed count (" + entryCount + ")");
    }

    /**
     * Deserializes the set written by <code>writeObject</code>.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readByte();
        if (ver != versionNumber)
            throw new IOException("Wrong version of OSSmallMap found.");

        int length = in.readInt();
        int nElements = in.readInt();

        // A negative count restores the lazy state: no table, with the pending size kept in
        // nEntries.
        if (nElements < 0) {
            table = null;
            nEntries = nElements;
        } else {
            // Elements are re-added instead of placed by slot, because their hash codes in this
            // process need not match the ones used when they were written. add grows the table if
            // needed.
            table = new Object[length];
            nEntries = 0;

            for (int i = 0; i < nElements; i++) {
                Object obj = in.readObject();
                add(obj);
            }
        }
    }

    /**
     * Constructs an empty <code>OSSmallSet</code> with <code>initialCapacity</code>.
     */

    public OSSmallSet(int initialCapacity) {
        // A capacity of 0 still gives 5 slots, stored here as -5.
        if (initialCapacity < 0)
            throw new IllegalArgumentException("negative initialCapacity");
        // Defer allocation; remember the table size as a negative count.
        nEntries = -recommendedSize(initialCapacity);
    }

    /**
     * Constructs an empty <code>OSSmallSet</code> with a default capacity. The default capacity is the
     * size that will be allocated immediately upon the first item's being put in the set.
     */
    public OSSmallSet() {
        // Capacity 3 gives the minimum of 5 slots.
        this(3);
    }

    /**
     * <BR>Constructs an 
     *<code>OSSmallSet</code> with the same members as specified <code>Collection</code>.
     * Initialized with the size of the <code>Collection</code>.
     *
     * @param c <code>collection</code> of references.
     */
    public OSSmallSet(Collection c) { 
        // The table is sized from c.size() first, so adding that many distinct elements does not
        // trigger growth.
        this(c.size()); 
        addAll(c);
    }

    /**
     * <BR>Returns the number of elements in <code>OSSmallSet</code>
     *
     * @return int number of elements.
     */
    public int size() {
        fetch();
        // A negative count only means the table is not allocated yet, so it reads as 0.
        return (nEntries < 0 ? 0 : nEntries);
    }

    /**
     * Returns <code>true</code> if this <code>OSSmallSet</code>
     * contains no elements.
     */
    public boolean isEmpty() {
        fetch();
        return nEntries <= 0;
    }

    /**
     * <BR>Returns <code>true</code> if this <code>OSSmallSet</code>
     * contains the member.
     *
     * @param obj
     *
     * @return <code>true</code> if contains <code>obj</code>.
     */
    public boolean contains(Object obj) {
        // Null is never stored, so no lookup is needed.
        if (obj == null)
            return false;
        fetch();
        return table != null && findEntry(obj) >= 0;
    }

    /**
     * Returns an iterator over the elements in this <code>OSSmallSet</code>.
     */
    public Iterator iterator() {
        return new SmallSetIterator();
    }

    /**
     * <BR>Adds the specified element to this <code>OSSmallSet</code> if it
     * is not already present.
     *
     * @param obj Member to be added to the set.
     *
     * @return boolean <code>true</code> if the add is succesful.
     */ 
    public boolean add(Object obj) {
        if (obj == null)
            Utilities.throwNullArgumentException("OSSmallSet", "add", "obj");

        // Cheap check for mad programmers.
        if (obj == this)
            throw new IllegalArgumentException("OSSmallSet: Set may not contain itself");
        // Fetched before table or nEntries are read.
        fetch();

        if (table == null)
            allocateLazyTable();

        // The lookup comes before growing, so adding a duplicate returns false without resizing.
        int objSlot = findEntry(obj);
        if (objSlot >= 0)
            return false;

        // Were we full?  If so, grow.
        if (needsToGrow()) {
            grow();
            // The slot from the old table is stale after grow, so the lookup is repeated.
            objSlot = findEntry(obj);
            if (objSlot >= 0)
                throw new FatalInternalException("Unfound obj mysteriously found " + "after growing the OSSmallSet");
        }

        // Insert in the free slot.
        objSlot = -objSlot - 1;
        // Dirtied before the first change to state.
        dirty();
        nEntries++;
        table[objSlot] = obj;
        return true;
    }

    /**
     * <BR>Removes the specified element from this <code>OSSmallSet</code>.
     *
     * @param obj the element to remove.
     *
     * @return <code>true</code> if the remove is succesful.
     */
    public boolean remove(Object obj) {
        if (obj == null)
            Utilities.throwNullArgumentException("OSSmallSet", "remove", "obj");
        fetch();

        // An unallocated table holds nothing.
        if (table == null)
            return false;

        // The table is a load-factor fraction full, which is greater than zero, so some entry is empty.
        int objSlot = findEntry(obj);
        if (objSlot < 0 )
            return false;

        removeFromSlot(objSlot);
        return true;
    }

    /**
     * <BR>Removes all of the elements from this <code>OSSmallSet</code>.
     */
    public void clear() {
        fetch();
        if (table == null)
            return;
        dirty();

        // The table array is destroyed only if this set is persistent.
        if (ObjectStore.isPersistent(this))
            ObjectStore.destroy(table);

        // Back to the lazy state, allocating 5 slots on the next add.
        table = null;
        // Remember the default capacity.
        nEntries = -recommendedSize(3);
    }

    /** 
     * <BR>Removes any elements referring to destroyed objects 
     * in this <code>OSSmallSet</code> instance.<br>
     * <BR> Although this method is fairly cheap if there is not much
     *  to clear, rehashing is quite expensive, so clients should not
     * call this too often, especially if there could be something 
     * to clear. In particular, they should not call it in the 
     * contains method.
     */

    public void clearDestroyed() {
        fetch();
        if (table == null)
            return;

        boolean found = false;

        int end = table.length;
        for (int slot = 0; slot < end; slot++) {
            // Destroyed elements are nulled in place. nEntries is decremented for each one, so
            // size() is right for the rebuild below.
            if (ObjectStore.isDestroyed(table[slot])) {
                found = true;
                dirty();
                nEntries--;
                table[slot] = null;
            }
        }
        // Clearing leaves holes, so rebuild the table.
        if (found) {
            // The holes left above would cut probe chains, so the table is rebuilt at a size for
            // the remaining entries.
            reorg(recommendedSize(size()));
        }
    }

    /**
     * Provide the opportunity for client code to clear out holes.
     */
    public void rehash() {
        fetch();
        reorg(recommendedSize(size()));
    }

    /**
     * Resizes this set's arrays to accomodate <code>newCapacity</code> members.
     */
    public void resize(int newCapacity) {
        if (newCapacity < 0)
            throw new IllegalArgumentException("negative newCapicity");
        fetch();
        // Never sizes below what the current entries need.
        int newSize = recommendedSize(Math.max(newCapacity, size()));
        // Rebuilds only outside 2/3 to 3/2 of the current length. With 9 slots, a recommended size
        // of 5 or 17 reorganizes, while 7 to 13 does not. With no table, nSlots is 0, so any size
        // allocates the table now.
        if (newSize < (nSlots() * 2) / 3 || newSize > (nSlots() * 3) / 2) {
            reorg(newSize);
        }
    }

    /**
     * <BR>Implements iterator interface for <code>OSSmallSet</code>.<br>
     *
     * Implementation of a <code>Javaish</code> iterator.
     */

    protected class SmallSetIterator implements Iterator {
        /**
         * Both start at -1, so the first hasNext scans from slot 0.
         */
        protected int currSlot = -1;
        protected int nextSlot = currSlot;
        /**
         * Set by remove(). removeFromSlot may shift a later entry into the current slot, so the
         * next scan starts at currSlot itself instead of after it.
         */
        protected boolean currentRemoved = false;

        SmallSetIterator() { }

        /**
         * Tests if iteration has another element.
         */
        public boolean hasNext() {
            fetch();
            if (table == null)
                return false;

            int end = table.length;
            // Have we asked for another valid Object yet?
            if (nextSlot == currSlot) {
                // No.  Find the next non-empty entry.
                if (!currentRemoved)
                    nextSlot++;
                while (nextSlot < end && table[nextSlot] == null)
                    nextSlot++;
            }
            return nextSlot < end;
        }

        /**
         * Returns the next element in the iteration.
         */
        public Object next() {
            Object obj = null;
            if (!hasNext()) {
                throw new NoSuchElementException("OSSmallSet.Iterator has no next");
            }
            // Let hasNext() do the hard work.
            currSlot = nextSlot;
            // Clearing the flag allows remove() once for this element.
            currentRemoved = false;
            return table[currSlot];
        }

        /**
         * Removes the last element present in the iteration.
         */
        public void remove() {
            fetch();
            // remove() before any next(), or twice for one element, is rejected.
            Object obj = (currSlot < 0) ? null : table[currSlot];
            if (obj == null || currentRemoved)
                throw new IllegalStateException("OSSmallSet.Iterator");
            removeFromSlot(currSlot);
            currentRemoved = true;
        }

    }
}
