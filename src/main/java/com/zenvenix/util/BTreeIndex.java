/*
 * Maintains a persistent index that maps keys, derived from values through a Path, onto a BTree
 * whose keys are byte arrays. keyToByteArray encodes keys according to keyType, and byteArrayToKey
 * decodes them back for iteration and first and last key queries. Most public methods call
 * ObjectStore.fetch first so that tree and path are loaded before they are read. tree, path,
 * isOrdered and hasDuplicates move to and from a GenericObject in field slots 1 to 4. keyType, om
 * and cluster are transient and are rebuilt in postInitializeContents.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BTreeIndex implements IPersistent, IPersistentHooks, Cloneable, IndexMap, Serializable {
    static final long serialVersionUID = -2560325264740659334L;

    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeIndex"));

    /**
     * Code from MapKeys for the path's key class; the switches below treat 1 to 8 as boolean,
     * char, int, float, long, double, String and byte[], and any other value as a reference type
     * or an error.
     */
    private transient int keyType;
    private transient ObjectManager om;

    private transient Cluster cluster;
    private BTree tree;
    private Path path;
    /**
     * Set by the constructor: true for every non-reference key type, false for reference key
     * types.
     */
    private boolean isOrdered;
    private boolean hasDuplicates;

    /* IPersistent implementation */
    private transient ObjectReference ref;
    public transient byte objectState;

    /* IPersistentHooks implementation */

    public void initializeContents(GenericObject gao) {
        // Slot numbers 1 to 4 must stay in step with those used in flushContents, or fields would
        // load into the wrong members.
        tree = (BTree)gao.getClassField(1, classinfo);
        path = (Path)gao.getClassField(2, classinfo);
        isOrdered = gao.getBooleanField(3, classinfo);
        hasDuplicates = gao.getBooleanField(4, classinfo);
        // Re-applies the class-and-path name to the freshly loaded tree, as the constructor does
        // when the tree is created.
        tree.setPathInfo(path.getClassString() + "." + path.getPathString());
    }

    public void flushContents(GenericObject gao) {
        gao.setClassField(1, tree, classinfo);
        gao.setClassField(2, path, classinfo);
        gao.setBooleanField(3, isOrdered, classinfo);
        gao.setBooleanField(4, hasDuplicates, classinfo);
    }

    public void clearContents() {
        // Only the persistent fields are reset; the transient keyType, om and cluster keep their
        // values.
        tree = null;
        path = null;
        isOrdered = false;
        hasDuplicates = false;
    }

    public void preDestroyPersistent() {
        // fetch myself, since I'll need
        // to destroy my parts
        ObjectStore.fetch(this);
        // The owned tree and path are destroyed along with the index; the fetch before them
        // ensures these fields hold loaded objects rather than cleared nulls.
        ObjectStore.destroy(tree);
        ObjectStore.destroy(path);
    }

    public void postInitializeContents() {
        // Rebuilds transient state after loading: cluster first, then its session as the object
        // manager, then keyType from the path's key class, which keyToByteArray and byteArrayToKey
        // need.
        cluster = Cluster.of(this);
        om = (ObjectManager)cluster.getSession();
        Class keyClass = path.getKeyType();
        keyType = MapKeys.keyType(keyClass, om);
        MapKeys.keySize(keyType);
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    /* IPersistent implementation */

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference r) {
        ref = r;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte s) {
        objectState = s;
    }

    /**
     * Leaves every field at its default; contents arrive later through initializeContents.
     */
    public BTreeIndex(ClassInfo info) { }

    // keyType, hasDuplicates, and path
    // should be immutable
    BTreeIndex(Path p, boolean isOrdered, boolean hasDuplicates, Placement place, boolean export) {
        // keyType is derived from the path's key class with the session of the placement, before
        // the index itself has been migrated.
        this.hasDuplicates = hasDuplicates;
        this.path = p;
        Class keyClass = p.getKeyType();
        this.om = (ObjectManager)place.getSession();
        keyType = MapKeys.keyType(keyClass, om);

        // Non-reference keys always give an ordered index whatever isOrdered says; for example, an
        // int key with isOrdered false still sets isOrdered true. Reference keys cannot be
        // ordered, so asking for order with them throws IndexException.
        if (!MapKeys.isReferenceType(keyType)) {
            this.isOrdered = true;
        } else {
            if (isOrdered) {
                throw new IndexException(keyClass.getName() + " cannot be used as an index key in an ordered index");
            }
            this.isOrdered = false;
        }

        int keySize = MapKeys.keySize(keyType);
        boolean fixedSizeKeys = MapKeys.fixedSizeKeys(keyType);
        // Example: fixed-size keys in an index that allows duplicates give 0x1 | 0x2 = 0x3.
        int btreeFlags = 0;
        if (fixedSizeKeys) {
            btreeFlags |= BTree.FIXED_SIZE_KEYS;
        }
        if (hasDuplicates) {
            btreeFlags |= BTree.DUPLICATE_KEYS;
        }

        tree = BTree.create(place, keySize, btreeFlags);
        // Size tracking starts off for a new tree; maintainSize(true) on the index turns it on.
        tree.maintainSize(false);
        tree.setPathInfo(path.getClassString() + "." + path.getPathString());

        // cluster is taken only after migration, from the now persistent index, because
        // keyToByteArray migrates non-persistent reference keys into it.
        ObjectStore.migrate(this, place, export);
        cluster = Cluster.of(this);
    }

    // Implement Index
    public boolean ordered() {
        ObjectStore.fetch(this);
        return isOrdered;
    }

    // Implement Index
    public boolean duplicates() {
        ObjectStore.fetch(this);
        return hasDuplicates;
    }

    // Implement Index
    public Path getPath() {
        ObjectStore.fetch(this);
        return path;
    }

    // Implement Index
    public int size() {
        ObjectStore.fetch(this);
        return tree.size();
    }

    // Implement Index
    public boolean isEmpty() {
        return size() == 0;
    }

    // Implement Index
    public boolean containsKey(Object key) {
        ObjectStore.fetch(this);
        // A null buffer comes from a non-persistent reference key or a null byte[] key; such a key
        // cannot be in the tree, so the answer is false without a lookup.
        byte[] keybuf = keyToByteArray(key, false);
        return (keybuf == null) ? false : tree.containsKey(keybuf);
    }

    // Implement Index
    /* package */ boolean contains(Object value) {
        ObjectStore.fetch(this);
        Object key;
        try {
            // The key is derived from the value through the path; a value of the wrong class gives
            // false instead of an exception.
            key = this.path.getKey(value);
        } catch (ClassCastException cce) {
            return false;
        }
        byte[] keybuf = keyToByteArray(key, false);
        if (keybuf == null) {
            return false;
        }

        // Just check if value is in tree as given, for unique indexes.
        if (tree.contains(keybuf, value)) {
            return true;
        }

        // For non-unique indexes, check if value exists in range of keys
        // equal to key of value.

        // See if the first matching element is what we're looking for.
        Object keyValue;
        try {
            // get returns a single value stored under the key; if it equals value, the match is
            // found without a scan.
            keyValue = tree.get(keybuf);
        } catch (BTreeEntryNotFoundException e) {
            return false;
        }
        if (value.equals(keyValue)) {
            return true;
        }
        // XXX PERF - test a few before allocating buffer

        // Now check the values for each equal key that follows, if any.
        int keylen = keybuf.length;
        byte[] currentKey = new byte[keylen];
        // The scan starts at keybuf and stops at the first differing key, so only the run of equal
        // keys is examined; matches are decided by equals, not identity.
        BTreeIterator iter = tree.iterator(keybuf);
        while (iter.hasNext()) {
            iter.advance();
            currentKey = iter.currentKey(currentKey);
            // Stop when done with this equal key element range
            if (BTreeNode.compareKeys(keybuf, 0, keylen,
					currentKey, 0, currentKey.length) != 0) {
                return false;
            }
            if (value.equals(iter.currentValue())) {
                return true;
            }
        }
        return false;
    }

    // Implement Index
    public Object get(Object key) {
        ObjectStore.fetch(this);
        try {
            byte[] keybuf = keyToByteArray(key, false);
            return (keybuf == null) ? null : tree.get(keybuf);
        } catch (BTreeEntryNotFoundException e) {
            return null;
        }
    }


    /**
     * Gets the value among those stored under the given key whose own key
     * is the identical object.
     */
    private Object getLocationHashCodeKey(Object key) {
        // Unlike contains, a match requires the key derived from each value to be the identical
        // object. forInsert is true here, so a non-persistent reference key is migrated before it
        // is encoded.
        byte[] keybuf = keyToByteArray(key, true);
        if (!tree.containsKey(keybuf)) {
            return null;
        }

        // Check the values for each equal key, if any.
        int keylen = keybuf.length;
        byte[] currentKey = new byte[keylen];
        BTreeIterator iter = tree.iterator(keybuf);
        while (iter.hasNext()) {
            iter.advance();
            currentKey = iter.currentKey(currentKey);
            // Stop when done with this equal key element range
            if (BTreeNode.compareKeys(keybuf, 0, keylen,
					currentKey, 0, currentKey.length) != 0) {
                return null;
            }
            Object currentValue = iter.currentValue();
            if (key == this.path.getKey(currentValue)) {
                return currentValue;
            }
        }
        return null;
    }

    // Implement Index
    public void put(Object key, Object value) {
        // value must not be null in either branch; key is not checked here and goes straight to
        // encoding.
        if (value == null) {
            Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
        }
        // duplicates() also fetches the index, so tree is loaded before either branch uses it.
        if (duplicates()) {
            byte[] keybuf = keyToByteArray(key, true);
            // With duplicates allowed, the pair is inserted without consulting existing entries
            // for that key.
            tree.insertKnownNewValue(keybuf, value);
        }
        else {
            Object oldValue = putInternal(key, value);

            // If insertUniqueKey reports a different object already under the key,
            // DuplicateKeyException is thrown; putting the same object again is accepted.
            if (oldValue != null && oldValue != value) {
                throw new DuplicateKeyException("Duplicate key " + key + " on index path " + this.getPath().getPathString());
            }
        }

    }

    Object putInternal(Object key, Object value) {
        // forInsert true makes keyToByteArray migrate a non-persistent reference key into this
        // index's cluster, so insertion never gets a null buffer for reference keys.
        byte[] keybuf = keyToByteArray(key, true);

        return tree.insertUniqueKey(keybuf, value);
    }

    // Implement Index
    public void put(Object value) {
        if (value == null) {
            Utilities.throwNullArgumentException("BTreeIndex", "put", "value");
        }

        ObjectStore.fetch(this);

        Object key;
        // A value whose key cannot be derived, signalled by ClassCastException or
        // NullPointerException from the path, is skipped without error.
        try {
            key = this.path.getKey(value);
        } catch (ClassCastException cce) {
            return;
        } catch (NullPointerException npe) {
            return;
        }
        put(key, value);
    }

    // Implement Index
    public void remove(Object key, Object value) {
        ObjectStore.fetch(this);
        // Every failure, whether a key that cannot be encoded, a missing entry or a
        // NullPointerException during removal, surfaces as NoSuchElementException.
        try {
            byte[] keybuf = keyToByteArray(key, false);
            if (keybuf == null) {
                throw new NoSuchElementException();
            }
            tree.remove(keybuf, value);
        } catch (BTreeEntryNotFoundException e) {
            throw new NoSuchElementException();
        } catch (NullPointerException npe) {
            throw new NoSuchElementException();
        }
    }

    // Implement Index
    public void remove(Object value) {
        ObjectStore.fetch(this);

        if (value == null) {
            Utilities.throwNullArgumentException("BTreeIndex", "remove", "value");
        }

        // The key is rederived from the value; failures to derive it are reported as
        // NoSuchElementException, like failures in remove(key, value).
        try {
            Object key = this.path.getKey(value);
            remove(key, value);
        } catch (ClassCastException cce) {
            throw new NoSuchElementException();
        } catch (NullPointerException npe) {
            throw new NoSuchElementException();
        }
    }

    // Implement Index
    public void clear() {
        ObjectStore.fetch(this);
        tree.clear();
    }

    // Implement Index
    public void putAll(Collection c) {
        ObjectStore.fetch(this);
        // Each value is handled as in put(value), except that null values are skipped instead of
        // raising an argument exception.
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            Object value = iter.next();
            // Null values and values whose key cannot be derived are skipped. The rest go through
            // put, which enforces uniqueness when duplicates are not allowed.
            if (value == null) {
                continue;
            }
            Object key;
            try {
                key = path.getKey(value);
            } catch (ClassCastException cce) {
                continue;
            } catch (NullPointerException e) {
                continue;
            }
            put(key, value);
        }
    }

    // Implement Index
    public IndexIterator iterator() {
        ObjectStore.fetch(this);
        BTreeIterator treeIter = tree.iterator();
        // The iterator's key buffer is sized from MapKeys for this index's key type.
        return new BTreeIndexIterator(this, treeIter, MapKeys.keySize(keyType));
    }

    // Implement Index
    public IndexIterator reverseIterator() {
        ObjectStore.fetch(this);
        BTreeIterator treeIter = tree.reverseIterator();
        return new BTreeIndexIterator(this, treeIter, MapKeys.keySize(keyType));
    }

    // Implement Index
    public IndexIterator iterator(Object startKey) {
        ObjectStore.fetch(this);
        byte[] keybuf = keyToByteArray(startKey, false);
        BTreeIterator treeIter;
        // A start key that cannot be encoded falls back to iterating from the first entry.
        if (keybuf == null) {
            treeIter = tree.iterator();
        }
        else {
            treeIter = tree.iterator(keybuf);
        }
        return new BTreeIndexIterator(this, treeIter, MapKeys.keySize(keyType));
    }

    // Implement Index
    public IndexIterator reverseIterator(Object startKey) {
        ObjectStore.fetch(this);
        byte[] keybuf = keyToByteArray(startKey, false);
        BTreeIterator treeIter;
        // A start key that cannot be encoded falls back to iterating from the last entry.
        if (keybuf == null) {
            treeIter = tree.reverseIterator();
        }
        else {
            treeIter = tree.reverseIterator(keybuf);
        }
        return new BTreeIndexIterator(this, treeIter, MapKeys.keySize(keyType));
    }

    // Implement OrderedIndex
    public Object getFirstKey() {
        ObjectStore.fetch(this);
        byte[] keybuf = tree.getFirstKey();
        // A null buffer from the tree is returned as null rather than decoded.
        return (keybuf == null) ? null : byteArrayToKey(keybuf);
    }

    // Implement OrderedIndex
    public Object getLastKey() {
        ObjectStore.fetch(this);
        byte[] keybuf = tree.getLastKey();
        return (keybuf == null) ? null : byteArrayToKey(keybuf);
    }

    byte[] keyToByteArray(Object key, boolean forInsert) {
        ObjectStore.fetch(this);
        // Encodes a key into the byte form stored in the tree, chosen by keyType.
        switch (keyType) {
        case 7: // String
            {
            String string = (String)key;
            // A null String encodes with length 0 and a null char array.
            int len = (string == null) ? 0 : string.length();
            return
                MapKeys.stringToByteArray(getChars(string, len), len, null);
            }
        case 8: // byte[]
            // Returns the caller's array itself, so a null byte[] key yields a null buffer.
            return (byte[])key;
        case 3: // int
            // Any Number is accepted and narrowed, so for an int index a Long 5 encodes the same
            // as Integer 5.
            return MapKeys.intToByteArray(((Number)key).intValue(), null);
        case 4: // float
            return MapKeys.floatToByteArray(((Number)key).floatValue(), null);
        case 5: // long
            return MapKeys.longToByteArray(((Number)key).longValue(), null);
        case 6: // double
            return MapKeys.doubleToByteArray(((Number)key).doubleValue(), null);
        case 1: // boolean
            // Booleans and chars are stored as ints: true as 1, false as 0, and 'A' as 65.
            return MapKeys.intToByteArray(((Boolean)key).booleanValue() ? 1 : 0, null);
        case 2: // char
            return MapKeys.intToByteArray(((Character)key).charValue(), null);
        default:
            if (MapKeys.isReferenceType(keyType)) {
                ReferenceType refType = MapKeys.getReferenceType(keyType);
                if (key == null) {
                    // A null reference key encodes the reference type's NULL value, so null can be
                    // indexed.
                    return refType.encodeToByteArray(refType.NULL(), null);
                }
                else {
                    if (!ObjectStore.isPersistent(key)) {
                        // On insert a non-persistent key is migrated into this index's cluster; on
                        // lookup it returns null, which callers treat as absent.
                        if (forInsert) {
                            ObjectStore.migrate(key, cluster, false);
                        }
                        else {
                            return null;
                        }
                    }
                    // The stored key encodes a lazy reference obtained from the object manager,
                    // not the object's contents.
                    return refType.encodeToByteArray(om.getLazyReference(refType, key), null);
                }
            } else {
                throw new IndexException("keytype encoding parameter not recognized: " +
                                         "keymap error " + keyType);
            }
        }
    }

    Object byteArrayToKey(byte[] key) {
        ObjectStore.fetch(this);
        // Reverses keyToByteArray for the same keyType; ints decode to Integer, a non-zero int to
        // true, and chars by narrowing the int.
        switch (keyType) {
        case 7: // String
            // The char buffer is sized to the key's byte length.
            return MapKeys.byteArrayToString(key, new char[key.length]);
        case 8: // byte[]
            // Returns the given array itself, not a copy.
            return key;
        case 3: // int
            return new Integer(MapKeys.byteArrayToInt(key));
        case 4: // float
            return new Float(MapKeys.byteArrayToFloat(key));
        case 5: // long
            return new Long(MapKeys.byteArrayToLong(key));
        case 6: // double
            return new Double(MapKeys.byteArrayToDouble(key));
        case 1: // boolean
            return new Boolean(MapKeys.byteArrayToInt(key) != 0);
        case 2: // char
            return new Character((char)MapKeys.byteArrayToInt(key));
        default:
            if (MapKeys.isReferenceType(keyType)) {
                ReferenceType refType = MapKeys.getReferenceType(keyType);
                Reference lazyref = refType.decode(key);
                // A decoded reference equal to the type's NULL becomes null, matching how
                // keyToByteArray encodes a null key.
                if (lazyref == refType.NULL()) {
                    return null;
                }
                else {
                    return om.resolveLazyReference(lazyref, cluster);
                }
            } else {
                throw new IndexException("keytype decoding parameter not recognized: " +
                                         "keymap error " + keyType);
            }
        }
    }

    public BTree getBTree() {
        return tree;
    }

    /**
     * Copies the first length chars; a null string gives null, which keyToByteArray pairs with
     * length 0.
     */
    private char[] getChars(String string, int length) {
        if (string == null) {
            return null;
        }
        char[] result = new char[length];
        string.getChars(0, length, result, 0);
        return result;
    }

    int sizeEstimate() {
        // These package-level accessors fetch before touching tree, like the public methods.
        ObjectStore.fetch(this);
        return tree.sizeEstimate();
    }

    boolean isSizeMaintained() {
        ObjectStore.fetch(this);
        return tree.isSizeMaintained();
    }

    void maintainSize(boolean maintainSize) {
        ObjectStore.fetch(this);
        tree.maintainSize(maintainSize);
    }

    int getKeyType() {
        ObjectStore.fetch(this);
        return keyType;
    }

    /**
     * BTreeIndexIterator compares this count against a stored value to detect changes; a tree that
     * keeps BTree's default always reports 0.
     */
    int getModifications() {
        ObjectStore.fetch(this);
        return tree.getModifications();
    }
}
