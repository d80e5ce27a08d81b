package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A persistent map backed by a {@link BTree} whose keys are byte arrays.
 * Subclasses define how keys are encoded to and decoded from byte arrays
 * (e.g. <code>OSTreeMapDouble</code>).
 *
 * @see  OSTreeMapDouble
 * @see  OSTreeMapByteArray
 */
public abstract class OSTreeMap implements IPersistent, IPersistentHooks, Map, Serializable {

	/**
	 * Corresponds to the serialVersionUID attribute required by Java Serialization.
	 */
	static final long serialVersionUID = -5262347787432320614L;

	/** Kinds of collection views */
	static final int KEYS = 0;
	/**
	 * Passed to the view classes to choose what their iterators return.
	 */
	static final int VALUES = 1;
	static final int ENTRIES = 2;

	private BTree tree;
    private static final ClassInfo OSTMI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMap"));

	@Override
  public void initializeContents(GenericObject genObject)
	{
		// Field 1 must match the number used in flushContents.
		tree = (BTree) genObject.getClassField(1, OSTMI);
	}

	@Override
  public void flushContents(GenericObject genObject)
	{
		genObject.setClassField(1, tree, OSTMI);
	}

	@Override
  public void clearContents()
	{
		tree = null;
	}

	// ----------------------------------------
	// Hooks
  /**
   * Destroys owned objects.
   * To destroy a BTree, we must also destroy its contents, unfortunately.
   */
	@Override
  public void preDestroyPersistent()
	{
		// To destroy a BTree, we must also destroy its contents, unfortunately.
		ObjectStore.fetch(this);
		// The map is fetched first so the tree field is loaded before it is destroyed.
		ObjectStore.destroy(tree);
	}

	@Override
  public void postInitializeContents()
	{
	}

	@Override
  public void preFlushContents()
	{
	}

	@Override
  public void preClearContents()
	{
	}

  /**
   * For the subclasses.
   * 
   * @param ignored
   * @param keySize
   */
	protected OSTreeMap(ClassInfo ignored, int keySize)
	{
		// For the subclasses.
	}

  public transient byte objectState;
  private transient ObjectReference ref;

  /**
   * Implementing the ODI interface.
   * 
   * @return <code>ObjectReference</code>
   */
	@Override
  public final ObjectReference ODIgetRef()
	{
		return ref;
	}

  public final void ODIsetRef(ObjectReference ref)
	{
		this.ref = ref;
	}

	@Override
  public final byte ODIgetState()
	{
		return objectState;
	}

	@Override
  public final void ODIsetState(byte objectState) {
		this.objectState = objectState;
	}

  // ----------------------------------------
  /**
   * Public ones.
   * 
   * @param placement
   * @param keySize
   * @param fixedSizeKeys
   * @param export
   */
	protected OSTreeMap(Placement placement, int keySize, boolean fixedSizeKeys, boolean export) {
		// The tree is created in the placement before this map is migrated there. The flag is
		// passed to BTree as 1 or 0.
		tree = BTree.create(placement, keySize, fixedSizeKeys ? BTree.FIXED_SIZE_KEYS : 0);
		ObjectStore.migrate(this, placement, export);
	}

  /** 
   * Not Synchronized.
   * Inherits javadoc from Map.
   * 
   * @return int size
   */
	@Override
  public int size() {
		// Every access fetches this map first so that tree is loaded.
		ObjectStore.fetch(this);
		return tree.size();
	}

  /** 
   * Not Synchronized.
   * 
   * @return int estimated size.
   */
	public int sizeEstimate() {
		ObjectStore.fetch(this);
		return tree.sizeEstimate();
	}

  /** 
   * Not Synchronized.
   * 
   * @return boolean <code>true</code> if set.
   */
	public boolean isSizeMaintained() {
		ObjectStore.fetch(this);
		return tree.isSizeMaintained();
	}

  /**  
   * <BR>maintains the size of the <code>OSTreeMap</code>.
   *
   * @param maintainSize <code>True</code> to maintain the size.
   */
	public void maintainSize(boolean maintainSize) {
		ObjectStore.fetch(this);
		tree.maintainSize(maintainSize);
	}

  /** 
   * Not Synchronized.
   * 
   * @return boolean <code>true</code> if the tree is empty.
   */
  @Override
  public boolean isEmpty() {
		// Goes through size(), so it fetches too.
		return (size() == 0);
	}

  /** 
   * Not Synchronized.
   * 
   * @param value object's value.
   * 
   * @return boolean <code>true</code> if the value is found in the tree.
   */
  @Override
  public boolean containsValue(Object value) {
		ObjectStore.fetch(this);
		// A linear scan over every entry, since values are not indexed.
		BTreeIterator iter = tree.iterator();
		while (iter.hasNext()) {
			Object v = iter.next();
			if (v == null ? value == null : v.equals(value))
				return true;
		}
		return false;
	}

  /** 
   * Not Synchronized.
   * 
   * @param value object's value.
   * 
   * @return boolean <code>true</code> if contains.
   */
	public boolean contains(Object value) {
		return containsValue(value);
	}

  /** 
   * Not Synchronized.
   * <BR>
   * Inherits javadoc from Map.
   * 
   * @param key object key.
   * 
   * @return boolean true if contains
   */
  @Override
  public boolean containsKey(Object key) {
		// A null buffer makes the subclass allocate the encoded key.
		return _containsKey(keyToByteArray(key, null));
	}

  /** 
   * Not Synchronized.
   * <BR>
   * Inherits javadoc from Map.
   * 
   * @param key object key.
   * 
   * @return Object the value, or null if not found.
   */
  @Override
  public Object get(Object key) {
		return _get(keyToByteArray(key, null));
	}

  /** 
   * Not Synchronized.
   *
   * 
   * @param key object key.
   * @param value object value.
   * 
   * @return Object the previous value.
   */
  @Override
  public Object put(Object key, Object value) {
		return _put(keyToByteArray(key, null), value);
	}

  /** 
   * Not Synchronized.
   * 
   * @param key object key.
   * 
   * @return the removed value, or null if not found
   */
  @Override
  public Object remove(Object key) {
		return _remove(keyToByteArray(key, null));
	}

  /** 
   * Not Synchronized.
   * 
   * @param m Map
   */
  @Override
  public void putAll(Map m) {
		for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

  /** 
   * Not Synchronized.
   */
  @Override
  public void clear() {
		ObjectStore.fetch(this);
		tree.clear();
	}

  /** 
   * <BR>
   * Constructs a Set containing the keys in this map, relying on the methods of BTree.
   * <br>
   *  <em>Weak iterator</em> semantics.
   * 
   * @return Set the keys in this map.
   */
  @Override
  public Set keySet() {
		return new OSTreeMapSetView(this, KEYS);
	}

  /** 
   * <BR>
   * Constructs a Collection containing the values in this map, relying on the methods of BTree.
   * <br>
   * <em>Weak iterator</em> semantics.
   * 
   * @return Collection the values in this map.
   */
  @Override
  public Collection values() {
		return new OSTreeMapCollectionView(this, VALUES);
	}

  /** 
   * <BR>
   * Constructs a Set containing the entrys in this map, relying on the methods of BTree.
   * <br>
   *  <em>Weak iterator</em> semantics.
   * 
   * @return Set the entries in this map.
   */
  @Override
  public Set entrySet() {
		return new OSTreeMapSetView(this, ENTRIES);
	}

  /** 
   * <BR>
   * Another name for <code>entrySet()</code>.
   * 
   * @return Set the entries in this map.
   */
	public Set entries() {
		return entrySet();
	}

  /** 
   * Inherits javadoc from Map.
   * 
   * @param obj object
   * @return boolean true if equal
   */
  @Override
  public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Map))
			return false;

		Map otherMap = (Map) obj;
		Set keys1 = keySet();
		Set keys2 = otherMap.keySet();
		// Inefficient, especially when both sets are really OSTreeMapSetViews.
		if (!keys1.equals(keys2))
			return false;
		for (Iterator iter = keys1.iterator(); iter.hasNext();) {
			Object k = iter.next();
			// A null from get covers both a null value and an absent key. The key sets already
			// match, so both maps are compared the same way.
			if (get(k) == null) {
				if (otherMap.get(k) != null) {
					return false;
				}
			} else if (!get(k).equals(otherMap.get(k))) {
				return false;
			}
		}
		return true;
	}

  /** 
   * Inherits javadoc from Map.
   * 
   * @return int hash.
   */
  @Override
  public int hashCode() {
		int hash = 0;
		try
		{
			// The sum of entry hash codes, as the Map contract requires, so equal maps hash alike
			// across Map implementations.
			for (Iterator iter = entrySet().iterator(); iter.hasNext();)
				hash += iter.next().hashCode();	// inefficient but straightforward and correct
		}
		catch (NoSessionException e)
		{
			// Debug property: tolerate hashing without a session.
			if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
				throw e;
		}
		return hash;
	}


  // ----------------------------------------
	// Tailorable hooks
  /**
   * Not Synchronized.
   * <BR>
   * Subclasses must provide this method to convert an arbitrary Java object passed as
   * key to the byte array form used by the internal B-Tree.
   * 
   * @param key The key
   * @param keyEncodingBuffer The buffer to receive the encoded key. If null, the method must allocate.
   * @return byte[] the encoded key.
   */
	public abstract byte[] keyToByteArray(Object key, byte[] keyEncodingBuffer);

	/**
	 * When iterating, the API should create and return some Java object representing the key.
	 */
	public abstract Object byteArrayToKey(byte[] key);

	// ----------------------------------------

	protected final boolean _containsKey(byte[] key) {
		ObjectStore.fetch(this);
		return tree.containsKey(key);
	}

	protected final Object _get(byte[] key) {
		ObjectStore.fetch(this);
		try {
			return tree.get(key);
		}
		catch (BTreeEntryNotFoundException e) {
			// A missing key yields null, so a stored null value looks the same as an absent key.
			return null;
		}
	}

	protected final Object _put(byte[] key, Object value)
	{
		ObjectStore.fetch(this);
		return tree.put(key, value);
	}
	protected final Object _remove(byte[] key) {
		ObjectStore.fetch(this);
		try {
			return tree.remove(key);
		}
		catch (BTreeEntryNotFoundException e) {
			return null;
		}
	}

	BTreeIterator btreeIterator()
	{
		ObjectStore.fetch(this);
		return tree.iterator();
	}

	final int getKeySize() {
		return tree.getKeySize();
	}

	/**
	 * Accessor for the underlying {@link BTree}.
	 */
	public BTree getBTree()
	{
		return tree;
	}

	/**
	 * Serializes the map: key size, fixed-size flag, entry count and then
	 * each key and value.
	 * 
	 * @param out The java output stream.
	 * @throws IOException Standard.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		if (Persistent.hasReadBarrier(this))
			throw new ObjectStoreException(
				"OSTreeMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
		// Layout: key size, fixed-size flag, entry count, then key and value pairs. readObject
		// reads them in the same order.
		out.writeInt(tree.getKeySize());
		out.writeBoolean(tree.hasFixedSizeKeys());
		out.writeInt(size());
		for (Iterator iterator = keySet().iterator(); iterator.hasNext();)
		{
			Object key = iterator.next();
			// Byte-array keys are written as a copy of the array the key set returned.
			if (key instanceof byte[])
				out.writeObject(((byte[]) key).clone());
			else
				out.writeObject(key);
			Object value = get(key);
			// Each value is deep-fetched so its contents are in cache when written.
			ObjectStore.deepFetch(value);
			out.writeObject(value);
		}
	}

	/**
	 * Deserializes the map written by <code>writeObject</code>.
	 * 
	 * @param in The java input stream.
	 * @throws IOException Standard.
	 * @throws ClassNotFoundException Standard.
	 */ 
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
        // The tree is rebuilt in the placement given for serialization, and the map is migrated
        // without export.
        Placement placement = ObjectManager.getPlacementForSerialization(true);
		int keySize = in.readInt();
		boolean fixedSizeKeys = in.readBoolean();
		tree = BTree.create(placement, keySize, fixedSizeKeys ? BTree.FIXED_SIZE_KEYS : 0);
		ObjectStore.migrate(this, placement, false);
		int size = in.readInt();
		for(int i = 0; i < size; i++)
		{
			Object key = in.readObject();
			Object value = in.readObject();
			// Entries go through put, so keys are re-encoded by the subclass's keyToByteArray.
			put(key, value);
		}
	}

}
