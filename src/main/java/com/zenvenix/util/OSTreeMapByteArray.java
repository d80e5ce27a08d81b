package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * Map from byte[] to Object.
 */
public class OSTreeMapByteArray extends OSTreeMap
{
	public OSTreeMapByteArray(ClassInfo ignored)
	{
		// The key size passed here is ignored by the OSTreeMap constructor.
		super(ignored, 28);
	}

	/**
	 * Constructs an empty map for byte-array keys.
	 * 
	 * @param placement cluster for the map
	 */
	public OSTreeMapByteArray(Placement placement)
	{
		// Defaults: keys up to 28 bytes, variable length, not exported.
		super(placement, 28, false, false);
	}

	/**
	 * Constructs an empty map for byte-array keys.
	 * 
	 * @param placement cluster for the map
	 * @param keySize maximum key length
	 * @param fixedSizeKeys true iff all keys are exactly keySize bytes
	 * @param export true if the map must be exported
	 */
	public OSTreeMapByteArray(Placement placement, int keySize, boolean fixedSizeKeys, boolean export)
	{
		super(placement, keySize, fixedSizeKeys, export);
	}

	/**
	 * Class information registered for this class.
	 */
	private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapByteArray"));
	static final long serialVersionUID = -6124173863991518203L;

	// Java ------------------------------------------

	/**
	 * Determines if the byte array is in the <code>Map</code>.
	 * 
	 * @param key array of <code>Byte</code> values.
	 * 
	 * @return boolean.
	 */
	public boolean containsKey(byte[] key)
	{
		// These overloads pass the array straight to the tree without conversion.
		return super._containsKey(key);
	}

	/**
	 * Gets the object indexed by the byte array in the <code>Map</code>.
	 * 
	 * @param key array of bytes.
	 * 
	 * @return Object found or null.
	 */
	public Object get(byte[] key)
	{
		return super._get(key);
	}

/**
	 * Inserts the object into the <code>Map</code> keyed by the byte array.
	 * 
	 * @param key array of <code>Byte</code> values used to key the data object.
	 * @param value data object to associate with the indexing key
	 * 
	 * @return previous value object
	 */
  public Object put(byte[] key, Object value)
	{
		return super._put(key, value);
	}

	/**
	 * Removes a key/object pair from the <code>Map</code> keyved by the byte array.
	 * 
	 * @param key array of <code>Byte</code> values.
	 * 
	 * @return previous value object or null if not found
	 */
	public Object remove(byte[] key)
	{
		return super._remove(key);
	}

	// Helper interface ----------------------------- 

  /**
   * Method inherted from OSTreeMap that converts 
   * the key <code>Object</code> to <code>byte[]</code>.
   * 
   * @param key byte[] argument.
   * @param ignored irrelevent.
   * 
   * @return byte[] byte array unaltered.
   */
	public byte[] keyToByteArray(Object key, byte[] ignored)
	{
		// Any key that is not a byte[] fails here with ClassCastException. The caller's own array
		// is what gets passed on.
		return (byte[]) key;	// no coercions necessary or applied
	}

	/**
	 * When iterating, the API should create and return some Java object representing the key.
   * <br>
   * Method inherted from OSTreeMap that returns the byte array
   * itself as the key.
   * 
   * @param key byte array key.
   * 
   * @return Object array unaltered.
   * 
	 */
	public Object byteArrayToKey(byte[] key)
	{
		// Returns the same array it was given.
		return key;		// no coercions necessary or applied
	}
}
