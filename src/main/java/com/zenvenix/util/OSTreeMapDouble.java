package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A Map from Doubles to Objects, that is, a <code>Map</code>
 * keyed by java.lang.Double objects (whose main point is to be
 * wrapper objects for the primitive <code>double</code>).
 */
public class OSTreeMapDouble extends OSTreeMap
{
	/**
	 * Constructs an empty map for Double keys.
	 */
	public OSTreeMapDouble(Placement placement)
	{
		// 8 bytes, the size of a double, with every key exactly that length.
		super(placement, 8, true, false);
	}
	/**
	 * Constructs an empty map for Double keys.
	 * 
	 * @param placement cluster for the map
	 * @param export true if the map must be exported
	 */
	public OSTreeMapDouble(Placement placement, boolean export)
	{
		super(placement, 8, true, export);
	}
	/**
	  * constructor 
	  * 
	  * @param ignored
	  */
	public OSTreeMapDouble(ClassInfo ignored)
	{
		// Both arguments are ignored by the OSTreeMap constructor.
		super(ignored, 8);
	}

	/**
	 * Class information registered for this class.
	 */
	private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapDouble"));
	static final long serialVersionUID = -7571731610235730863L;

	// Java ------------------------------------------

	
 /**
  * Determines if the double value is a key in the <code>Map</code>.
  * 
  * @param key double value (primitive)
  *
  * @return boolean <code>true</code> iff it is.
  */
	public boolean containsKey(double key)
	{
		// No buffer is passed, so each call encodes into a freshly allocated array.
		return super._containsKey(MapKeys.doubleToByteArray(key, null));
	}
	
	/**
	 * Determines if the Double instance is a key in the <code>Map</code>.
	 * 
	 * @param key double boxed value (returns stored double)
	 *
	 * @return boolean <code>true</code> iff it is.
	 */
	public boolean containsKey(Double key)
	{
		// Unboxing means a null Double throws NullPointerException here, before reaching the tree.
		return containsKey(key.doubleValue());
	}
	
	/**
	 * Gets the object keyed by the double value in the <code>Map</code>
	 * 
	 * @param key double value (primitive)
	 *
	 * @return object found or null
	 */
	public Object get(double key)
	{
		return super._get(MapKeys.doubleToByteArray(key, null));
	}
	
  /**
   * Gets the object keyed by the <code>Double</code> instance in the <code>Map</code>
   * 
   * @param key Double boxed v object value (returns stored double)
   *
   * @return object found or null
   */
	public Object get(Double key)
	{
		return get(key.doubleValue());
	}

	
 /**  
  * Inserts the object into the <code>Map</code> keyed by the double value.
  * 
  * @param key double value (primitive) used to key the data object
  * @param value data object to associate with the indexing key
  * 
  * @return previous value object
  */
	public Object put(double key, Object value)
	{
		// Uses the same encoder as keyToByteArray, so keys stored through these overloads are
		// found by the generic Map methods, and the reverse.
		return super._put(MapKeys.doubleToByteArray(key, null), value);
	}
	
 /** 
  * Inserts the object into the <code>Map</code>.<br>
  * keyed by the double value.
	* 
	* @param key double (boxed) value used to key the data object
	* @param value data object to associate with the indexing key
  * 
  * @return previous value object
  */
	public Object put(Double key, Object value)
	{
		return put(key.doubleValue(), value);
	}

	 /**
	  * Removes a key/object pair from the<br>
	  * <code>Map</code> keyed by the double value.
	  * 
	  * @param key double value (primitive) used to key the data object
	  * 
	  * @return old object (or null)
	  */
	public Object remove(double key)
	{
		return super._remove(MapKeys.doubleToByteArray(key, null));
	}
	
 /**
  *  Removes a key/object pair from the <code>Map</code>.
	* 
	* keyed by the Double value.
  * 
  * @param key boxed Double (returns stored double) 
  * @return old object (or null)
  */
	public Object remove(Double key)
	{
		return remove(key.doubleValue());
	}	
	
	// Helper interface ----------------------------- 
	/**
	 * Method inherted from OSTreeMap that converts 
   * <code>Double</code> object into byte[].
	 */ 
	public byte[] keyToByteArray(Object key, byte[] keyEncodingBuffer)
	{
		// coerce the Java mesg into a lexical key for the comparison
		return MapKeys.doubleToByteArray((Double) key, keyEncodingBuffer);
	}
	
	/**
	 * When iterating, the API should create and return some Java object representing the key.
	 * 
   * Method inherted from OSTreeMap that converts the encoded key
   * back into a <code>Double</code>.
   * 
   * @param key encoded key.
   * 
   * @return Object the key as a <code>Double</code>.
	 */
	public Object byteArrayToKey(byte[] key)
	{
		// coerce the byte[] to a new Double for the client
		return new Double(MapKeys.byteArrayToDouble(key));
	}


}
