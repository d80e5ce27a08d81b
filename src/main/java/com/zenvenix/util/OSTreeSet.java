package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An ordered set implementation backed by a BTree.
 *
 * <p>The <code>OSTreeSet</code> uses a B-tree to store its elements.
 *
 * <p>By default, an <code>OSTreeSet</code> is ordered by the
 * elements' hash values.  It is usually safe to assume that the order
 * of the elements in an <code>OSTreeSet</code> appear to be random.
 * However, by installing a primary index, it is possible to control the
 * order in which elements appear when traversing the set.  For more
 * information on indexes, see the <code>com.zenvenix.util</code> package
 * description.
 */
public class OSTreeSet extends OSAbstractSet
		implements IPersistent, Cloneable, Set, FastContains, IndexedCollection, Serializable {

	static final long serialVersionUID = -6192346414638832232L;
	/**
	 * The <code>classinfo</code> static describes the class's fields
	 * to the ODI runtime.
	 */
	private static final ClassInfo classinfo = ClassInfo.register(
		ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet"));

	/**
	 * This reentrant read-write lock provides concurrency control for the
	 * <code>OSTreeSet</code>.  Methods that modify the set must acquire the
	 * write lock on this object.  Read-only methods must acquire the read lock, unless
	 * otherwise documented.
	 */
	transient ReentrantWriterPreferenceReadWriteLock lock =
			new ReentrantWriterPreferenceReadWriteLock();

	/**
	 * <code>tree</code> is <code>null</code> exactly when a primary index
	 * is defined on this <code>OSTreeSet</code>; the elements are then held
	 * by the primary index, which is kept in <code>indexes</code>.
	 * If a primary index is not defined, then <code>tree</code> will point
	 * to the actual B-tree, and <code>indexes</code> will point to the
	 * dictionary of indexes (if any), but will be <code>null</code> if
	 * no index has been added.
	 */
	private BTree tree;
	private OSDictionary indexes;

	/**
	 * Reflective class for holding the set's list of Path/BTreeIndex relationships.
	 * This class also holds a reference to the primary index, if any is defined.
	 */
    public static class IndexesWithPrimary extends OSHashtable {
    	private static final ClassInfo classinfo = ClassInfo.register(
    		ClassInfo.getDynamic("com.zenvenix.util.OSTreeSet$IndexesWithPrimary"));

	/**
	 * The reference to the primary index, if any.
	 */
    private BTreeIndex primaryIndex;

	/**
	 * Default constructor.  This constructor must be present for ODI.
	 * @param classinfo the ClassInfo object for this class
	 */
    public IndexesWithPrimary(ClassInfo classinfo) {
    }

	/**
	 * Reflective method for registering object fields with the ODI system.
	 * @param genObject stores information about the fields to be included.
	 */
    public void initializeContents(GenericObject genObject) {
        super.initializeContents(genObject);
	    // The primary index is stored in class field 1 of this subclass, after the fields that the
	    // superclass handles.
	    primaryIndex = (BTreeIndex) genObject.getClassField(1, classinfo);
    }

	/**
	 * Reflective method for flushing object fields to be stored.
	 * @param genObject stores information about the fields to be included.
	 */
    public void flushContents(GenericObject genObject) {
        super.flushContents(genObject);
        genObject.setClassField(1, primaryIndex, classinfo);
    }

	/**
	 * Reflective method for clearing object fields to be stored.
	 */
    public void clearContents() {
        super.clearContents();
	    primaryIndex = null;
    }

	/**
	 * Creates the table with the given initial capacity and primary index.
	 * @param initialCapacity the initial capacity of the table
	 * @param primaryIndex the primary index
	 */
    IndexesWithPrimary(int initialCapacity, BTreeIndex primaryIndex) {
		super(initialCapacity);
        this.primaryIndex = primaryIndex;
    }

	final BTreeIndex getPrimaryIndex() {
		ObjectStore.fetch(this);
		return primaryIndex;
	}

	final void setPrimaryIndex(BTreeIndex primaryIndex) {
		ObjectStore.dirty(this);
		this.primaryIndex = primaryIndex;
	}
    }

	/*======== PERSISTENT METHODS ==========*/

	public void initializeContents(GenericObject genObject) {
		tree = (BTree) genObject.getClassField(1, classinfo);
		indexes = (OSDictionary) genObject.getClassField(2, classinfo);
	}

	public void flushContents(GenericObject genObject) {
		genObject.setClassField(1, tree, classinfo);
		genObject.setClassField(2, indexes, classinfo);
	}

	public void clearContents() {
		tree = null;
		indexes = null;
	}

	public void preDestroyPersistent() {
		ObjectStore.fetch(this);
		// destroy is called on the tree even when a primary index holds the elements and tree is
		// null. The primary index itself is destroyed through indexes.
		ObjectStore.destroy(tree);
		if (indexes != null) {
			Iterator iter = indexes.elements();
			while (iter.hasNext()) {
				ObjectStore.destroy(iter.next());
			}
			ObjectStore.destroy(indexes);
		}
	}

	/*========== PUBLIC METHODS ==========*/

	/**
	 * Default constructor - reflective use only.
	 */
	public OSTreeSet(ClassInfo ci) {
		super();
	}

	/**
	 * Constructs an empty collection in the specified placement.
	 * @param placement controls the location of the collection instance
	 * and all its internal nodes.
	 */
	public OSTreeSet(Placement placement) {
		super();
		// A new set starts with its elements in the tree and has no dictionary of indexes until
		// addIndex() creates one.
		tree = BTree.create(placement, 4, 3);
		indexes = null;
		ObjectStore.migrate(this, placement, false /*export*/);
	}

	/**
	 * Constructs an empty collection in the specified placement.  This
	 * constructor allows for the case where the objects being inserted
	 * should be in a different segment than <code>placement</code>. Setting
	 * <code>export</code> to <code>true</code> will cause the object
	 * to be exported upon insertion into the <code>OSTreeSet</code>.
	 * By default, objects inserted into a persistent collection
	 * are not exported.
	 * @param placement controls the location of the collection instance
	 * and its internal nodes.
	 * @param export if <code>true</code>, the objects in this
	 * set will be exported; otherwise, they will not.
	 */
	public OSTreeSet(Placement placement, boolean export) {
		super();
		tree = BTree.create(placement, 4, 3);
		indexes  = null;
		ObjectStore.migrate(this, placement, export);
	}

	/**
	 * Constructs an empty set in the specified placement.  A Path
	 * and unordered BTreeIndex are constructed using the
	 * <code>primaryIndexElementType</code> and
	 * <code>primaryIndexPath</code> parameters, and this index is
	 * entered into the set as the primary index.  The size of the
	 * <code>OSTreeSet</code> will be maintained.  Note that none
	 * of the <code>OSTreeSet</code>'s elements are stored in the
	 * internal B-tree.
	 *
	 * @param placement controls the location of the new OSTreeSet
	 * @param primaryIndexElementType the element type of the primary
	 * index; must not be <code>null</code>
	 * @param primaryIndexPath the path of the primary index; must
	 * not be <code>null</code>
	 * @throws NullPointerException if <code>placement</code>,
	 * <code>primaryIndexElementType</code> or <code>primaryIndexPath</code>
	 * is <code>null</code>
	 *
	 * @see #setPrimaryIndex(Class, String)
	 */
	public OSTreeSet(Placement placement, Class primaryIndexElementType, String primaryIndexPath) {
		super();
		if (placement == null) {
            Utilities.throwNullArgumentException(
    	        "OSTreeSet", "OSTreeSet", "placement");
		}
		if (primaryIndexElementType == null) {
            Utilities.throwNullArgumentException(
    	            "OSTreeSet", "OSTreeSet", "primaryIndexElementType");
		}
		if (primaryIndexPath == null) {
            Utilities.throwNullArgumentException(
    	            "OSTreeSet", "OSTreeSet", "primaryIndexPath");
		}
		tree = null;
		ObjectStore.migrate(this, placement, false /*export*/);

		Path p = new Path(primaryIndexElementType, primaryIndexPath);
		// The Path is kept in the same cluster as the set, like the paths that addIndex() creates.
		ObjectStore.migrate(p, Cluster.of(this), false /*export*/);
		BTreeIndex index = new BTreeIndex(p, false /*ordered*/, false /*duplicates*/, placement, false /*export*/);
		// The primary index holds the elements, so it keeps the set's size, just as the tree
		// would.
		index.maintainSize(true);
		indexes = new IndexesWithPrimary(5, index);
		indexes.put(p, index);
	}

	/**
	 * Returns the number of elements in this set.
	 */
	public int size() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return tree.size();
			} else {
				return getPrimaryIndexInternal().size();
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * An estimate of the size of this <code>OSTreeSet</code>.
	 * @see BTree#sizeEstimate()
	 */
	public int sizeEstimate() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return tree.sizeEstimate();
			} else {
				return getPrimaryIndexInternal().sizeEstimate();
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Tells whether this <code>OSTreeSet</code> maintains its size
	 * internally.
	 *
	 * @see #maintainSize(boolean)
	 * @see BTree#isSizeMaintained()
	 * @see BTreeIndex#isSizeMaintained()
	 */
	public boolean isSizeMaintained() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return tree.isSizeMaintained();
			} else {
				return getPrimaryIndexInternal().isSizeMaintained();
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Controls the size maintenance of this <code>OSTreeSet</code>.
	 * 
	 * @see BTree#maintainSize(boolean)
	 * @see BTreeIndex#maintainSize(boolean)
	 */
	public void maintainSize(boolean maintainSize) {
		try {
			lock.writeLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				tree.maintainSize(maintainSize);
			} else {
				getPrimaryIndexInternal().maintainSize(maintainSize);
			}
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Returns true if this <code>OSTreeSet</code> contains no elements.
	 * @return true if this <code>OSTreeSet</code> contains no elements.
	 */
	public boolean isEmpty() {
		try {
			lock.readLock().acquire();
			// size() takes the read lock again inside this one, which relies on the lock being
			// reentrant.
			return size() == 0;
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Determines if this set contains <code>o</code> or another
	 * object that equals <code>o</code>.
	 * @param o the Object being tested for membership in this set.
	 */
	public boolean contains(Object o) {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (o == null) {
				return false;
			}
			if (hasPrimaryIndex()) {
				return getPrimaryIndexInternal().contains(o);
			}
			// Without a primary index each element is stored under the 4-byte form of its
			// hashCode(). For example, an element with hash code 42 is stored under that int's
			// four bytes, and other elements with hash code 42 share the key.
			byte[] key = MapKeys.intToByteArray(o.hashCode(), null);
			byte[] currentKey = new byte[4];

			// First the exact object is checked for under its key, and then the value that get()
			// returns is checked with equals(). Either can answer without scanning.
			if (tree.contains(key, o)) {
				return true;
			}
			try {
				Object value = tree.get(key);
				if (o.equals(value)) {
					return true;
				}
			} catch (BTreeEntryNotFoundException e) {
				/*
				 * The hash code is not in the tree, so the set cannot
				 * contain the object.
				 */
				return false;
			}

			/*
			 * If the object's hash code is in the set, then the
			 * set may contain an object that does not identically
			 * match, but nevertheless equals object o.
			 */
			BTreeIterator iter = tree.iterator(key);
			while (iter.hasNext()) {
				iter.advance();
				currentKey = iter.currentKey(currentKey);
				// The iterator starts at the first entry for this key. Once a key differs, no
				// further entry can share the hash code, so the scan stops there.
				int compare = BTreeNode.compareKeys(key, 0, key.length, currentKey, 0, currentKey.length);
				if (compare != 0) {
					return false;
				}
				if (o.equals(iter.currentValue())) {
					return true;
				}
			}
			return false;
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator over the objects in this set.
	 */
	public Iterator iterator() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			
			if (!hasPrimaryIndex()) {
				BTreeIterator treeIter = tree.iterator();
				return new OSTreeSetIterator(this, treeIter);
			} else {
				BTreeIndex primaryIndex = getPrimaryIndexInternal();
				IndexIterator primaryIndexIter = primaryIndex.iterator();
				return new OSTreeSetIterator(this, primaryIndexIter);
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator that iterates through the set in reverse order.
	 */
	public Iterator reverseIterator() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			
			if (!hasPrimaryIndex()) {
				BTreeIterator treeIter = tree.reverseIterator();
				return new OSTreeSetIterator(this, treeIter);
			} else {
				BTreeIndex primaryIndex = getPrimaryIndexInternal();
				IndexIterator primaryIndexIter = primaryIndex.reverseIterator();
				return new OSTreeSetIterator(this, primaryIndexIter);
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator that iterates over the primary index keys
	 * of this set.  Note that if the set has no primary index, then
	 * null is returned.
	 * @return  an iterator that iterates over the primary index keys
	 * of this set, or null if the set has no primary index.
	 */
	public IndexIterator primaryIndexIterator() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			}
			BTreeIndex primaryIndex = getPrimaryIndexInternal();
			IndexIterator primaryIndexIter = primaryIndex.iterator();
			return new OSTreeSetIndexIterator(this, primaryIndexIter);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator that iterates in reverse order
	 * over the primary index keys of this set.
	 * Note that if the set has no primary index, then
	 * null is returned.
	 * @return  an iterator that iterates over the primary index keys
	 * of this set, or null if the set has no primary index.
	 */
	public IndexIterator reversePrimaryIndexIterator() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			}
			BTreeIndex primaryIndex = getPrimaryIndexInternal();
			IndexIterator primaryIndexIter = primaryIndex.reverseIterator();
			return new OSTreeSetIndexIterator(this, primaryIndexIter);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator that iterates over the primary index keys 
	 * of this set, beginning at <code>startKey</code>.
	 * Note that if the set has no primary index, then
	 * null is returned.
	 * @param startKey the primary index key at which to start the iterator
	 * @return  an iterator that iterates over the primary index keys 
	 * of this set, or null if the set has no primary index.
	 */
	public IndexIterator primaryIndexIterator(Object startKey) {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			}
			BTreeIndex primaryIndex = getPrimaryIndexInternal();
			IndexIterator primaryIndexIter = primaryIndex.iterator(startKey);
			return new OSTreeSetIndexIterator(this, primaryIndexIter);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an iterator that iterates over the primary index keys 
	 * of this set in reverse order, beginning at <code>startKey</code>.
	 * Note that if the set has no primary index, then
	 * null is returned.
	 * @param startKey the primary index key at which to start the iterator
	 * @return  an iterator that iterates over the primary index keys 
	 * of this set, or <code>null</code> if the set has no primary index.
	 */
	public IndexIterator reversePrimaryIndexIterator(Object startKey) {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			}
			BTreeIndex primaryIndex = getPrimaryIndexInternal();
			IndexIterator primaryIndexIter = primaryIndex.reverseIterator(startKey);
			return new OSTreeSetIndexIterator(this, primaryIndexIter);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns an Object array containing the entries in this set.
	 * The objects in the array will be in the same order as
	 * the order returned by the set's iterator().
	 */
	public Object[] toArray() {
		try {
			lock.readLock().acquire();
			// The array is sized by size() while the read lock is held, so the iterator cannot
			// return more elements than the array holds.
			Object[] anArray = new Object[size()];
			Iterator iter = iterator();
			int i = 0;
			while(iter.hasNext()) {
				anArray[i++] = iter.next();
			}
			return anArray;
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Adds the specified object to this set if not already present.
	 * This method also adds the object to any index that is defined
	 * on this set.  If an index throws a DuplicateKeyException, then
	 * this exception will be propagated from the add() method.
	 *
	 * @param o the object to add into the set; must not be
	 * <code>null</code>
	 * @return <code>true</code> if the object is not already present
	 * in the set; otherwise, <code>false</code> is returned.
	 *
	 * @throws NullPointerException if object <code>o</code>
	 * is <code>null</code>
	 */
	public boolean add(Object o) {
		try {
			lock.writeLock().acquire();
			ObjectStore.fetch(this);
			if (o == null) {
                Utilities.throwNullArgumentException(
    	           "OSTreeSet", "add", "o");
			}

			byte[] key = null;
			BTreeIndex primaryIndex = null;
			if (!hasPrimaryIndex()) {
				key = MapKeys.intToByteArray(o.hashCode(), null);
				// insertUniqueKey returns null when the key was absent and the object was
				// inserted. Otherwise it returns an existing value under the same hash code, and
				// the object has not been stored.
				Object oldObject = tree.insertUniqueKey(key, o);
				if (o.equals(oldObject)) {
					return false;
				} else if (oldObject == null) {
					// success!
				} else {
					// hash code alone is not sufficient to guarantee correct behavior
					BTreeIterator iterator = tree.iterator(key);
					byte[] keyBuffer = new byte[4];
					// See if the object is one of the objects in the set
					while (iterator.hasNext()) {
						iterator.advance();
						iterator.currentKey(keyBuffer);
						// Keys are always 4 bytes, the width of an int hash code, so a fixed
						// length of 4 is compared.
						if (BTreeNode.compareKeys(key, 0, 4, keyBuffer, 0, 4) != 0) { 
							break;
						}
						Object value = iterator.currentValue();
						if (o.equals(value)) {
							return false;
						}
					}
					// put() stores a second entry under the same key, unlike insertUniqueKey, so a
					// tree may hold several entries per hash code.
					tree.put(key, o);
				}
			} else {
				primaryIndex = getPrimaryIndexInternal();
				Object keyObject;
				try {
					// Path.getKey throws ClassCastException for an object that is not of the
					// index's element type. That case is reported as an IndexException naming both
					// classes.
					keyObject = primaryIndex.getPath().getKey(o);
				} catch (ClassCastException e) {
					throw new IndexException("Attempt to add an object that is " +
					"not an instance of the element type of the OSTreeSet's " +
					"primary index.\nThe object is an instance of " +
					o.getClass().getName() + ", and the element type " +
					"of the primary index is " + 
					primaryIndex.getPath().getElementType() + ".", e);
				}
				// putInternal returns the value already stored under the key, or null if it stored
				// o. A different, unequal value under the same key means a key collision, which is
				// an error.
				Object oldValue = primaryIndex.putInternal(keyObject, o);
				if (oldValue != null) {
					if (oldValue.equals(o)) {
						return false;
					} else {
						throw new DuplicateKeyException("Duplicate key " + 
								primaryIndex.getPath().getKey(o) +
								" on index path " + primaryIndex.getPath().getPathString());
					}
				} else {
					/*
					 * o was successfully put into the primary index.  It will be
					 * removed if adding to the secondary indexes results in a
					 * DuplicateKeyException.
					 */
				}
			}

			try {
				// The primary index is passed as skip because o was already put into it above.
				// Without a primary index, skip is null and every index is updated.
				addToIndexInternal(o, primaryIndex);
				return true;
			} catch (DuplicateKeyException e) {
				/*
				 * The object cannot be added to all indexes.  Remove
				 * it from the tree or the primary index, and rethrow the exception.
				 */
				if (!hasPrimaryIndex()) {
					tree.remove(key, o);
				} else {
					primaryIndex.remove(o);
				}
				throw e;
			}
		} finally {
			lock.writeLock().release();
		}
    }

	/**
	 * Removes the given element from this set if it is present.
	 * Returns <code>true</code> if the element was found and removed; 
	 * otherwise, <code>false</code> is returned.
	 */
	public boolean remove(Object o) {
		try {
			lock.writeLock().acquire();
			if (o == null) {
				return false;
			}

			ObjectStore.fetch(this);
			if (hasPrimaryIndex()) {
				// With a primary index, removal from the dictionary of indexes includes the
				// primary index. The result reports whether the element was held there, which is
				// whether it was in the set.
				return removeFromIndexInternal(o);
			}

			byte[] key = MapKeys.intToByteArray(o.hashCode(), null);
			try {
				// tree.remove(key, o) removes only the exact stored object and throws if it is
				// absent. That case falls through to the equals() scan below.
				tree.remove(key, o);
				// Secondary indexes are cleared of o only after the element is really removed from
				// the tree.
				removeFromIndexInternal(o);
				return true;
			} catch (BTreeEntryNotFoundException e) {
				/*
				 * The object itself was not found under its hash code key.
				 * Search for an object stored under the same hash code key
				 * that is nevertheless equal to the given object.
				 */
				byte[] currentKey = new byte[4];
				BTreeIterator iter = tree.iterator(key);
				while (iter.hasNext()) {
					 iter.advance();
					 currentKey = iter.currentKey(currentKey);
					 int compare = BTreeNode.compareKeys(key, 0, key.length, currentKey, 0, currentKey.length);
					 if (compare != 0) { 
						 break;
					 }
					 if (o.equals(iter.currentValue())) {
						 /*
						  * This object equals the object we are trying to remove.
						  * The remove() method on the iterator itself will remove it
						  * from the tree.
						  */
						 iter.remove();
						 removeFromIndexInternal(o);
						 return true;
					 }
				}

				// the object was not in the set
				return false;
			}
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Removes all the objects from this set.
	 */
	public void clear() {
		try {
			lock.writeLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				// Without a primary index the elements live in the tree. With one, they are
				// cleared by the index loop below, because the primary index is also stored in
				// indexes.
				tree.clear();
			}
			if (indexes == null) {
				return;
			}
			/*
			 * If there is no primary index defined, then the actual elements
			 * of the OSTreeSet are stored in tree.  If all of the set's elements
			 * are removed, then all of the indexes will be empty.
			 * If the primary index is defined, it must be non-null, and it will
			 * be included in the loop below.
			 */
			Iterator indexIterator = indexes.elements();
			while (indexIterator.hasNext()) {
				IndexMap index = (IndexMap) indexIterator.next();
				index.clear();
			}
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * This method gives access to this OSTreeSet's BTree
	 * instance.  If this OSTreeSet has no primary index (which is the case
	 * by default), then the BTree instance will be returned; otherwise,
	 * <code>null</code> is returned.
	 * 
	 * @return the BTree instance, or <code>null</code> if this set has a
	 * primary index
	 */
	public BTree getBTree() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			return tree;
		} finally {
			lock.readLock().release();
		}
	}

	/*========================================================================*/
	/*								INDEX METHODS 							  */
	/*========================================================================*/

	/**
	 * Adds an index over the specified attribute path.
	 * The index is unordered and permits duplicate keys.
	 * The index will be stored in the same Cluster as this
	 * collection.
	 *
	 * @param path the path to the indexed attribute
	 * @throws DuplicateIndexException if the index already exists
	 */
	public void addIndex(Class elementType, String path) {
		try {
			lock.writeLock().acquire();
			addIndex(elementType, path, false /*ordered*/, true /*duplicates*/);
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Adds an index over the specified attribute path.
	 * The index is of type BTreeIndex, as defined by the
	 * ordered parameter.  The duplicates parameter controls
	 * whether the index permits duplicate keys.
	 * The index will be stored in the same Cluster as this
	 * collection.
	 *
	 * @param path the path to the indexed attribute
	 * @param ordered true if this index is ordered
	 * @param duplicates true if this index permits duplicate keys
	 * @throws DuplicateIndexException if the index already exists
	 */
	public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates) {
		try {
			lock.writeLock().acquire();
			addIndex(elementType, path, ordered, duplicates, Cluster.of(this));
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Adds an index over the specified attribute path.
	 * The index is of type BTreeIndex, as defined by the
	 * ordered parameter.  The duplicates parameter controls
	 * whether the index permits duplicate keys.
	 *
	 * @param elementType The class whose attribute is indexed.
	 * @param path The path to the indexed attribute.
	 * @param ordered true if this index is ordered
	 * @param duplicates true if this index permits duplicate keys
	 * @param placement placement for the new index; the placement
	 * parameter cannot be null
	 * @throws DuplicateIndexException if the index already exists
	 */
	public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates, Placement placement) {
		try {
			lock.writeLock().acquire();
			if (elementType == null) {
                Utilities.throwNullArgumentException(
    	         "OSTreeSet", "addIndex", "elementType");
			}
			if (path == null) {
                Utilities.throwNullArgumentException(
    	         "OSTreeSet", "addIndex", "path");
			}
			Path p = new Path(elementType, path);
			ObjectStore.fetch(this);
			if (indexes != null && indexes.get(p) != null) {
				throw new DuplicateIndexException("Duplicate index on path " + path);
			}

			// The index is exported only when it is placed in a different segment from this set.
			boolean export = placement.getSegment() != Segment.of(this);

			ObjectStore.migrate(p, Cluster.of(this), export);
			IndexMap index = new BTreeIndex(p, ordered, duplicates,  placement, export);
			if (indexes == null) {
				ObjectStore.dirty(this);
				// A plain OSHashtable is used here because this branch runs only when there is no
				// dictionary. A primary index always comes with an IndexesWithPrimary dictionary.
				indexes = new OSHashtable(5);	
			}
			indexes.put(p, index);
			try {
				// The new index is filled from the current elements. A key clash leaves the
				// dictionary as it was, but the already created index and Path are not destroyed.
				index.putAll(this);
			} catch (DuplicateKeyException e) {
				indexes.remove(p);
				throw e;
			}
		} finally {
			lock.writeLock().release();		
		}
	}

	/**
	 * Drops the specified index.
	 *
	 * @param path the path to the indexed attribute
	 * @return true if the index was dropped; otherwise, false
	 *
	 * @throws NullPointerException if either argument is null
	 */
	public boolean dropIndex(Class elementType, String path) {
		try {
			lock.writeLock().acquire();
			if (elementType == null) {
                Utilities.throwNullArgumentException(
    	             "OSTreeSet", "dropIndex", "elementType");
			}
			if (path == null) {
                Utilities.throwNullArgumentException(
    	             "OSTreeSet", "dropIndex", "path");
			}

			Path p = null;
			try {
				p= new Path(elementType, path);
			} catch (IndexException e) {
				return false;
			}

			ObjectStore.fetch(this);
			if (indexes == null) {
				return false;
			}
			Object value = indexes.remove(p);
			if (value == null) {
				return false;
			} else {
    			// Before the primary index is destroyed, noPrimaryIndex() copies its elements into
    			// a new tree and replaces the dictionary. After that the removed index is no
    			// longer referenced.
    			if (value == getPrimaryIndex()) {
    				// Move the elements back into a BTree before the index goes away
    				noPrimaryIndex();
    			}
				ObjectStore.destroy(value);
				return true;
			}
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Returns true if there is an index of the specified type and
	 * path on this collection.
	 *
	 * @param path the path of the index
	 * @param ordered whether the index is ordered or not
	 * @return true if there is a BTreeIndex on this path
	 *
	 * @throws NullPointerException if either argument is null
	 */
	public boolean hasIndex(Class elementType, String path, boolean ordered) {
		try {
			lock.readLock().acquire();
			IndexMap  index = getIndex(elementType, path, ordered);
			if (index == null) {
				return false;
			} else {
				return true;
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Gets the specified index.
	 *
	 * @param path the path of the index
	 * @param ordered whether the index is ordered or not
	 * @return the matching index, or <code>null</code> if there is none
	 *
	 * @throws NullPointerException if either argument is null
	 */
	public IndexMap getIndex(Class elementType, String path, boolean ordered) {
		try {
			lock.readLock().acquire();
			return getMatchingIndex(elementType, path, ordered, true);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Gets the specified index, doing a search up the class
	 * hierarchy until an index is found.
	 *
	 * It starts on the indexed class specified in
	 * <i>elementType</i> for an index with the specified path
	 * and sortedness.  If not found, then it tries the
	 * superclasses until it either finds an index that matches
	 * the path and ordered parameters, or it runs out of super
	 * classes to consult.  If no matching index is found, then
	 * <code>null</code> is returned.
	 *
	 * @param path the path of the index
	 * @param ordered whether the index is ordered or not
	 * @return the matching index, or <code>null</code> if there is none
	 *
	 * @throws NullPointerException if either argument is null
	 */
	public IndexMap getSuperIndex(Class elementType, String path, boolean ordered) {
		try {
			lock.readLock().acquire();
			return getMatchingIndex(elementType, path, ordered, false);
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Gets the specified index.
	 *
	 * @param path the path of the index
	 * @param ordered true if the index must be ordered
	 * @param exactMatch if true, an index matches if
	 * it explicitly starts on the specified indexed class;
	 * if false, then an index on a superclass of the
	 * desired class also matches.
	 * @return the matching index, or <code>null</code> if there is none
	 *
	 * @throws NullPointerException if either argument is null
	 */
	private IndexMap getMatchingIndex(Class elementType, String path, boolean ordered, boolean exactMatch) {
		if (elementType == null) {
            Utilities.throwNullArgumentException(
				 "OSTreeSet", "getIndex", "elementType");
		}
		if (path == null) {
            Utilities.throwNullArgumentException(
				 "OSTreeSet", "getIndex", "path");
		}

		ObjectStore.fetch(this);
		if (indexes == null) {
			return null;
		}
		// The exact Path key is tried first. The scan below also handles ordered-only requests and
		// superclass element types.
		IndexMap index = (IndexMap) indexes.get(new Path(elementType, path, false));
		if (index != null &&
			(!ordered || index.ordered())) {
			return index;
		}
		Iterator iter = indexes.elements();
		while (iter.hasNext()) {
			index = (IndexMap) iter.next();
			Path indexPath = index.getPath();
			if (path.equals(indexPath.getPathString()) &&
				(!ordered || index.ordered()) &&
				(exactMatch ? indexPath.getElementType() == elementType :
					indexPath.getElementType().isAssignableFrom(elementType))
				) {
				return index;
			}
		}
		return null;
	}

	/**
	 * Returns an <code>IndexDescriptorSet</code> containing the
	 * <code>IndexDescriptor</code> objects for all of the
	 * indexes on this <code>OSTreeSet</code>.
	 *
	 * @return an <code>IndexDescriptorSet</code> 
	 *         containing all the <code>IndexDescriptor</code>
	 *         objects defined on this <code>OSTreeSet</code>,
	 *         or <code>null</code> if no indexes are defined.
	 */
	public IndexDescriptorSet getIndexes() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (indexes == null || indexes.isEmpty()) {
				return null;
			}

			IndexDescriptorSet descs = new IndexDescriptorSet(indexes.size());
			IndexIterator indexIterator = indexes.keys();
			while (indexIterator.hasNext()) {
				Path indexpath = (Path) indexIterator.next();
				IndexMap index = (IndexMap) indexes.get(indexpath);
				descs.add(new IndexDescriptor(indexpath, index.ordered(), index.duplicates()));
			}

			return descs;
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns the primary index for this <code>OSTreeSet</code>
	 * as an <code>IndexDescriptor</code> object, or <code>null</code>
	 * if this <code>OSTreeSet</code> has no primary index.
	 * @return the primary index for this <code>OSTreeSet</code>
	 *         as an <code>IndexDescriptor</code> object, or <code>null</code>
	 *         if this <code>OSTreeSet</code> has no primary index.
	 */
	public IndexDescriptor getPrimaryIndexDescriptor() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			}
			IndexMap pi = getPrimaryIndexInternal();
			return new IndexDescriptor(pi.getPath(), pi.ordered(), pi.duplicates());
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Returns all secondary indexes for this <code>OSTreeSet</code>
	 * as an <code>IndexDescriptorSet</code>, or <code>null</code>
	 * if there are no secondary indexes.
	 * @return all secondary indexes for this <code>OSTreeSet</code>,
	 *         or <code>null</code> if there are no secondary indexes.
	 */
	public IndexDescriptorSet getSecondaryIndexDescriptors() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (indexes == null || indexes.isEmpty()) {
				return null;
			}
			IndexMap primaryIndex = null;
			if (hasPrimaryIndex()) {
				primaryIndex = getPrimaryIndexInternal();
			}
			IndexDescriptorSet descs = new IndexDescriptorSet();
			IndexIterator indexIterator = indexes.elements();
			while (indexIterator.hasNext()) {
				IndexMap i = (IndexMap) indexIterator.next();
				if (i != primaryIndex) {
					descs.add(new IndexDescriptor(i.getPath(), i.ordered(), i.duplicates()));
				}
			}
			if (!descs.isEmpty()) {
				return descs;
			} else {
				return null;
			}
		} finally {
			lock.readLock().release();
		}
	}

	/**
	 * Removes the value from all indexes by examining
	 * the value to obtain the key.
	 * @param value the value to be removed from all indexes
	 *
	 * @throws NoSuchElementException if <code>this.contains(value)</code>
	 * is false
	 */
	public void removeFromIndex(Object value) {
		try {
			lock.writeLock().acquire();
			/*
			 * Throw a NoSuchElementException if the object is not
			 * present in this collection.
			 */
			if (!contains(value)) {
				throw new NoSuchElementException();
			}
			removeFromIndexInternal(value);
		} finally {
			lock.writeLock().release();
		}
	}

	private boolean removeFromIndexInternal(Object value) {
		ObjectStore.fetch(this);
		if (indexes == null) {
			return false;
		}

		IndexIterator indexIterator = indexes.keys();
		BTreeIndex primaryIndex = hasPrimaryIndex() ? getPrimaryIndexInternal() : null;
		boolean foundInPrimaryIndex = false;
		while (indexIterator.hasNext()) {
			indexIterator.advance();
			IndexMap index = (IndexMap) indexIterator.currentValue();
			/*
			 * An index that does not hold the value throws a
			 * NoSuchElementException; such an index is skipped.
			 */
			try {
				index.remove(value);
				// Only success on the primary index counts, so the result means the value was held
				// by the set itself and not just by some secondary index.
				if (index == primaryIndex) {
					foundInPrimaryIndex = true;
				}
			} catch (NoSuchElementException e) {
				//NOP
			}
		}
		return foundInPrimaryIndex;
	}

	/**
	 * Removes the object from the given index.
	 * 
	 * @param elementType the class whose index is to be modified
	 * @param path the index to modify
	 * @param value the value to be removed from the index
	 */
	public void removeFromIndex(Class elementType, String path, Object value) {
		try {
			lock.writeLock().acquire();
			/*
			 * Throw a NoSuchElementException if the object is not
			 * present in this collection.
			 */
			if (!contains(value)) {
				throw new NoSuchElementException();
			}

			IndexMap index = getIndex(elementType, path, false /*ordered*/);
			if (index == null) {
				return;
			}

			index.remove(value);
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Adds the specified object into all the indexes
	 * for this OSTreeSet.
	 *
	 * @param value the object to insert into the indexes;
	 * value must be a member of the set
	 * @throws NoSuchElementException if no primary index is defined
	 * and <code>this.contains(value)</code> is false
	 */
	public void addToIndex(Object value) {
		try {
			lock.writeLock().acquire();
			ObjectStore.fetch(this);
			/*
			 * Throw a NoSuchElementException if the object is not
			 * present in this collection, and no primary index is defined.
			 */
			if (!hasPrimaryIndex() && !contains(value)) {
				throw new NoSuchElementException();
			}

			addToIndexInternal(value, null);
		} finally {
			lock.writeLock().release();
		}
	}

	private void addToIndexInternal(Object value, IndexMap skip) {
		ObjectStore.fetch(this);
		if (indexes == null) {
			return;
		}

		Iterator indexIterator = indexes.elements();
		int indexCounter = 0;
		DuplicateKeyException rethrow = null;
		String errorString = null;
		try {
			while (indexIterator.hasNext()) {
				IndexMap index = (IndexMap) indexIterator.next();
				if (index != skip) {
					index.put(value);
				}
				// The counter also counts the skipped index, so during rollback it lines up with
				// the same iteration order of elements().
				indexCounter++;
			}
			return;
		} catch (DuplicateKeyException e) {
			rethrow = e;
			// Remove object from the previously updated indexes,
			// and rethrow the exception.
			indexIterator = indexes.elements();
			int indexReCounter = 0;
			// Only the indexes visited before the failing one are undone. This relies on
			// elements() returning the same order both times. The failing index itself is not
			// reached, because the counter is not incremented for it.
			while (indexIterator.hasNext() && indexCounter > indexReCounter) {
				IndexMap index = (IndexMap) indexIterator.next();
				try {
					if (index != skip) {
						index.remove(value);
					}
				} catch (NoSuchElementException e1) {
				}
				indexReCounter++;
			}
			throw rethrow;

		}
	}

	/**
	 * Adds the object to the given index.
	 * 
	 * @param elementType the class whose index is to be modified
	 * @param path the index to modify
	 * @param value the value to be added to the index
	 */
	public void addToIndex(Class elementType, String path, Object value) {
		try {
			lock.writeLock().acquire();
			/*
			 * Throw a NoSuchElementException if the object is not
			 * present in this collection.
			 */
			if (!contains(value)) {
				throw new NoSuchElementException();
			}

			IndexMap index = getIndex(elementType, path, false /*ordered*/);
			if (index == null) {
				return;
			}

			index.put(value);
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Updates the given index.
	 * Throws NoSuchElementException if oldKey isn't in the index.
	 * 
	 * @param elementType the class whose index is to be modified
	 * @param path the index to modify
	 * @param value the value to be added to the index
	 */
	public void updateIndex(Class elementType, String path, Object oldKey, Object newKey, Object value) {
		try {
			lock.writeLock().acquire();
			IndexMap index = getIndex(elementType, path, false /*ordered*/);
			if (index == null) {
				return;
			}

			// The order of these two statements should be irrelevant, but
			// this way, the remove operation proceeds, even if the put operation
			// fails due to a DuplicateKeyException
			try {
				// The old entry is removed first, so if put() then throws DuplicateKeyException
				// the value is left out of this index instead of being under both keys.
				index.remove(oldKey, value);
			} catch (BTreeEntryNotFoundException e) {
				throw new NoSuchElementException();
			}
			index.put(newKey, value);
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Makes the existing index on the specified path the primary
	 * index of this OSTreeSet.  If the set had no primary index,
	 * its elements are from then on held only by that index, and
	 * the internal BTree instance is destroyed.
	 * 
	 * @param elementType the class whose primary index is to be set
	 * @param path the primary index to set
	 * @throws IndexException if the index is not found, allows duplicate
	 * keys, or does not contain all the elements of the set
	 */
	public void setPrimaryIndex(Class elementType, String path) {
		try {
			lock.writeLock().acquire();
			if (elementType == null) {
                Utilities.throwNullArgumentException(
   				 "OSTreeSet", "setPrimaryIndex", "elementType");
			}
			if (path == null) {
                Utilities.throwNullArgumentException(
				 "OSTreeSet", "setPrimaryIndex", "path");
			}

			ObjectStore.fetch(this);
			BTreeIndex primaryIndex = (BTreeIndex) getIndex(elementType, path, false /*ordered*/);
			if (primaryIndex == null) {
	    		throw new IndexException("The index was not found.");
			}
			if (primaryIndex.duplicates()) {
	    		throw new IndexException("The index permits duplicates.");
			}
			// The index can become the only store of elements only if it holds exactly one entry
			// per element. Otherwise elements would be lost once the tree is destroyed.
			if (primaryIndex.size() != size()) {
	    		throw new IndexException("The index does not contain all the elements of the set.");
			}

			if (!hasPrimaryIndex()) {
				/*
				 * This OSTreeSet currently has no primary index.
				 */
				ObjectStore.dirty(this);
				// The size-maintenance setting moves with the elements to whichever structure
				// holds them.
				primaryIndex.maintainSize(tree.isSizeMaintained());
				// A plain dictionary cannot record a primary index, so it is replaced by an
				// IndexesWithPrimary holding the same entries.
				replaceIndexes(new IndexesWithPrimary(indexes.size(), primaryIndex));
				// The tree is destroyed and set to null only after the new dictionary is in place,
				// because a null tree is what marks that a primary index exists.
				ObjectStore.destroy(tree);
				tree = null;
			} else {
				/*
				 * This OSTreeSet currently has a primary index.
				 */
				BTreeIndex oldPrimaryIndex = getPrimaryIndexInternal();
				if (oldPrimaryIndex == primaryIndex) {
					return;
				} else {
					ObjectStore.dirty(this);
					primaryIndex.maintainSize(oldPrimaryIndex.isSizeMaintained());
					// Only the structure that holds the elements maintains a size. The old primary
					// index stays registered as an ordinary index.
					oldPrimaryIndex.maintainSize(false);
					((IndexesWithPrimary) indexes).setPrimaryIndex(primaryIndex);
				}
			}
		} finally {
			lock.writeLock().release();
		}
	}

	/**
	 * Using this method, you can restore an OSTreeSet to its default
	 * state so that it has no primary index.  This method copies all elements in
	 * the current primary index into the BTree, and keeps the former primary
	 * index as an ordinary index.
	 */
	public void noPrimaryIndex() {
		try {
			lock.writeLock().acquire();
			
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				/*
				 * This OSTreeSet currently has no primary index.
				 */
				return;
			} else {
				/*
				 * This OSTreeSet currently has a primary index.  This
				 * routine will fill the BTree with the primary index's
				 * elements, and will then move all indexes into a new
				 * OSHashtable that records no primary index.
				 */
				ObjectStore.dirty(this);
				// A non-null tree ends primary-index mode, so it must be filled completely before
				// the dictionary swap below.
				tree = BTree.create(Cluster.of(this), 4, 3);
				BTreeIndex primaryIndex = getPrimaryIndexInternal();
				
				tree.maintainSize(primaryIndex.isSizeMaintained());
				primaryIndex.maintainSize(false);
				
				Iterator iterator = primaryIndex.iterator();
				// One buffer is reused for every key. This assumes put() does not keep a reference
				// to the key array.
				byte[] buffer = new byte[4];
				while (iterator.hasNext()) {
					Object object = iterator.next();
					byte[] key = MapKeys.intToByteArray(object.hashCode(), buffer);
					tree.put(key, object);
				}
				// Math.max keeps the new table's capacity at least 1 when there are no entries to
				// copy.
				replaceIndexes(new OSHashtable(Math.max(1, indexes.size())));
			}
		} finally {
			lock.writeLock().release();		
		}
	}

	/**
	 * Gets the primary index of this OSTreeSet if defined or null otherwise.
	 * 
	 * @return the primary index 
	 */
	public IndexMap getPrimaryIndex() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			} else {
				return getPrimaryIndexInternal();
			}
		} finally {
			lock.readLock().release();		
		}
	}

	/**
	 * Gets the object with the requested primary <code>key</code> from this
	 * OSTreeSet's primary index.
	 * 
	 * @param key the primary key to look up
	 * @return the object with that key, or <code>null</code> if no
	 * primary index is defined
	 */
	public Object getFromPrimaryIndex(Object key) {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			} else {
			return getPrimaryIndexInternal().get(key);
			}
		} finally {
			lock.readLock().release();		
		}
	}

	/**
	 * Gets the minimum primary index key of elements in this
	 * OSTreeSet if a non-empty primary index is defined.
	 * Otherwise, <code>null</code> is returned.
	 * @return the minimum primary index key, or <code>null</code>
	 * if no primary index is defined.
	 *  
	 * @see #primaryIndexIterator()
	 */
	public Object getMinPrimaryKey() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			} else {
				return getPrimaryIndexInternal().getFirstKey();
			}
		} finally {
			lock.readLock().release();		
		}
	}

	/**
	 * Gets the maximum primary key of this
	 * OSTreeSet if a non-empty primary index is defined.
	 * Otherwise, <code>null</code> is returned.
	 * 
	 * @return the maximum primary key, or <code>null</code>
	 * if no primary index is defined.
	 *  
	 *  @see #primaryIndexIterator()
	 */
	public Object getMaxPrimaryKey() {
		try {
			lock.readLock().acquire();
			ObjectStore.fetch(this);
			if (!hasPrimaryIndex()) {
				return null;
			} else {
				return getPrimaryIndexInternal().getLastKey();
			}
		} finally {
			lock.readLock().release();	
		}
	}

	/**
	 * Gets the primary index held by the index dictionary.
	 * Note that this method does not acquire the lock, so external callers
	 * must acquire it.
	 * 
	 * @return the primary index.
	 */
	private BTreeIndex getPrimaryIndexInternal() {
		// This works only while indexes is an IndexesWithPrimary, which holds whenever tree is
		// null. Callers check hasPrimaryIndex() first.
		return ((IndexesWithPrimary) indexes).getPrimaryIndex();
	}

	/**
	 * A <code>null</code> tree means the elements are held by the primary index.
	 */
	protected boolean hasPrimaryIndex() {
		// The null state of tree is the only record of primary-index mode. The tree and the
		// primary index must never hold elements at the same time.
		return tree == null;
	}

	/**
	 * Copies all entries of the current index dictionary into
	 * <code>newIndexes</code>, destroys the old dictionary and
	 * installs the new one.
	 */
	private void replaceIndexes(OSDictionary newIndexes) {
		IndexIterator indexesIterator = indexes.elements();
		while (indexesIterator.hasNext()) {
			indexesIterator.advance();
			newIndexes.put(indexesIterator.currentKey(), indexesIterator.currentValue());
		}
		// Only the dictionary object is destroyed here. The indexes it referred to are now held by
		// newIndexes.
		ObjectStore.destroy(indexes);
		indexes = newIndexes;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			lock.readLock().acquire();

			// Serializing relies on the set's fields already being loaded. A read barrier still
			// present means deepFetch() was not called first, so the fields may not be loaded.
			if (Persistent.hasReadBarrier(this)) {
				throw new ObjectStoreException("OSTreeSet.writeObject() "
					+ "invoked without a preceding call to ObjectStore."
					+ "deepFetch()");
			}
			
			Class primaryIndexElementType = null;
			String primaryIndexPath = null;
			if (!hasPrimaryIndex()) {
				// Without a primary index the stream starts with the plain size, which is never
				// -1, so readObject() can tell the two layouts apart by this first int.
				out.writeInt(size());
			} else {
				/*
				 * -1 marks that a primary index is defined; the real size
				 * and the primary index description follow.
				 */
				out.writeInt(-1);
				out.writeInt(size());
				out.writeBoolean(isSizeMaintained());
				out.writeBoolean(true);
				
				BTreeIndex primaryIndex = getPrimaryIndexInternal();
				Path p = primaryIndex.getPath();
				primaryIndexElementType = p.getElementType();
				primaryIndexPath = p.getPathString();

				out.writeUTF(primaryIndexPath);
				out.writeUTF(primaryIndexElementType.getName());
				out.writeBoolean(primaryIndex.ordered());
			}
			
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				// Each element is deep-fetched before it is written so that no read barrier
				// remains on the objects being serialized.
				ObjectStore.deepFetch(object);
				out.writeObject(object);
			}

			Set indexSet = getIndexes();
			if (indexSet == null) {
				out.writeInt(0);
			} else {
				if (primaryIndexElementType != null) {
					// The primary index is also listed by getIndexes(), but readObject() rebuilds
					// it from the header, so it is left out of the count and skipped in the loop
					// below.
					out.writeInt(indexSet.size() - 1);
				} else {
					out.writeInt(indexSet.size());
				}
				iterator = indexSet.iterator();
				while (iterator.hasNext()) {
					IndexDescriptor descriptor = (IndexDescriptor) iterator.next();
					// The element class is compared by reference against the class taken from the
					// primary index's Path, which matches how getMatchingIndex() compares exact
					// element types.
					if (descriptor.elementClass() == primaryIndexElementType &&
							descriptor.pathString().equals(primaryIndexPath)) {
						continue;
					}
					out.writeObject(descriptor);
				}
			}
		} finally {
			lock.readLock().release();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// The lock is transient, so after deserialization it would be null until it is recreated
		// here, and every locked method would fail.
		lock = new ReentrantWriterPreferenceReadWriteLock();
		Placement placement = ObjectManager.getPlacementForSerialization(true /*checkSegmentSet*/);
		
		/*
		 * Read the size (a size of -1 signifies that a primary index is defined).
		 */
		int size = in.readInt();
		// These defaults hold for the plain layout, which writes no size-maintained flag, so the
		// new tree always maintains its size.
		boolean maintainSize = true;
		boolean hasPrimaryIndex = false;
		if (size == -1) {
			size = in.readInt();
			maintainSize = in.readBoolean();
			hasPrimaryIndex = in.readBoolean();
		}
		
		/*
		 * If this set has a primary index, it is created first and the
		 * elements are then added to it.  If there is no primary index,
		 * then the set constructs a BTree to store its elements.
		 * The secondary indexes are added after the elements.
		 */
		if (hasPrimaryIndex) {
			/*
			 * A primary index is present.  Create it.
			 */
			tree = null;
			String primaryIndexPath = in.readUTF();
			String primaryIndexElementTypeName = in.readUTF();
			boolean primaryIndexOrdered = in.readBoolean();
	        Class primaryIndexElementType;
	        try {
	            primaryIndexElementType = Utilities.findClass(primaryIndexElementTypeName);
	        } catch (ClassNotFoundException e) {
	            throw new IndexException("Class not found: " + primaryIndexElementTypeName, e);
	        }

	        Path p = new Path(primaryIndexElementType, primaryIndexPath);
			// The primary index never permits duplicates, which is the same rule setPrimaryIndex()
			// enforces.
			BTreeIndex index = new BTreeIndex(p, primaryIndexOrdered, false /*duplicates*/, placement, false /*export*/);
			index.maintainSize(maintainSize);
			indexes = new IndexesWithPrimary(5, index);
			indexes.put(p, index);
		} else {
			// The tree uses the same BTree.create arguments as the constructors and
			// noPrimaryIndex(), so a deserialized set has the same shape as a new one.
			tree = BTree.create(placement, 4, 3);
			tree.maintainSize(maintainSize);
			indexes = null;
		}
		// The set is migrated before any element is added, so the add() calls below run against
		// the set in its placement.
		ObjectStore.migrate(this, placement, false /*export*/);

		for (int i = 0; i < size; i++) {
			// Elements go through add(), so a primary index is filled by key and any secondary
			// index is built afterwards by addIndex(), which re-indexes every element already
			// added.
			add(in.readObject());
		}

		int numIndexes = in.readInt();
		for (int i = 0; i < numIndexes; i++) {
			IndexDescriptor id = (IndexDescriptor) in.readObject();
			addIndex(id.elementClass(), id.pathString(), id.ordered(), id.duplicates());
		}
	}
}
