package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
* <code>Map</code> implementation based on an
* ObjectStore BTree.
* Like HashMap, OSTreeMap provides efficient implementations of
* <code>containsKey</code>, <code>get</code>, and <code>put</code>.
* 
* However, unlike HashMap,
* OSTreeMap guarantees that keys are accessed in a sorted order through
* <code>keySet</code> or <code>entrySet</code> iterators.   The sorted order can 
* be either ascending or descending, and can be set by specifying an 
* <code>OSTreeComparator</code> in the 
* <code>OSTreeIndexOptions</code> used for
* constructing an OSTreeMap.
*
*<p>
* OSTreeMapInteger is a OSTreeMap with an int as a key.
*
*/
public class OSTreeMapInteger extends OSTreeMap {
 
    /**
     * Fixed stream identifier for serialized instances; changing it breaks reading stored maps.
     */
    static final long serialVersionUID = -8955404075650477238L;
    /**
     * Registers this class's dynamic class info once, at class initialization.
     */
    private static final ClassInfo OSCI =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapInteger"));

    /**
     * Constructor that is used only if multiple inheritance is used for the subclass of OSTreeMap.  Do not use.
     */ 
    public OSTreeMapInteger(com.zenvenix.ClassInfo dynamicClassInfo) {
        // The 4 is the key width in bytes for an int key and must match the MapKeys encoding.
        super(dynamicClassInfo, 4);
        // This variant is used only if multiple inheritance is used for the subclass.
    }

    /**
     * Constructor used to create a map of the specified type of objects.  
     * @param placement The <code>dbID</code>, <code>dbID + Segment</code>,
     * or <code>Database</code> that the OSTreeMap will reside on, or <code>null</code>
     * if the objects in the map should be <code>transient</code>.
     *
     */
    public OSTreeMapInteger(Placement placement) {
	// The true flag marks fixed-length keys; exporting is off by default.
	super(placement, 4, true, false/*noExport*/);
    }

    /**
     * Constructor used to create a map of the specified type of objects.  
     * @param placement The <code>dbID</code>, <code>dbID + Segment</code>,
     * or <code>Database</code> that the OSTreeMap will reside on, or <code>null</code>
     * if the objects in the map should be <code>transient</code>.
     * @param exportKeysAndValues If true, mark the tree and all the key
     * objects as exportable.
     * 
     */
    public OSTreeMapInteger(Placement placement, boolean exportKeysAndValues)
    {
	// Key width must be 4 here as in the other constructors so all instances share one key format.
	super(placement, 4, true, exportKeysAndValues);
    }

    //-- Insulate any non-Object (except String) based keys from user 
    //-- interface via convenience wrappers

    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key int -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(int key) {
	// A null buffer makes MapKeys allocate a new array for this lookup.
	return super._containsKey( MapKeys.intToByteArray(key, null) );
    }
    
    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key Integer -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(Integer key) {
	// Unboxing a null Integer throws NullPointerException.
	return containsKey(key.intValue());
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  int -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(int key) {
	// Lookup is by encoded bytes, so the encoding must match the one used by put.
	return super._get( MapKeys.intToByteArray(key, null));
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  Integer -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(Integer key) {
	// Delegates so boxed and primitive keys reach the same entry.
	return get(key.intValue());
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key int - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(int key, Object obj) {
	// Each insert builds a new key array that the tree receives.
	return super._put( MapKeys.intToByteArray(key, null), obj);
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key Integer - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(Integer key, Object obj) {
	// A null Integer throws NullPointerException on unboxing.
	return put(key.intValue(),obj);
    }

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key int -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(int key) {
	// Removal matches on the same byte encoding used at insert.
	return super._remove( MapKeys.intToByteArray(key, null) );
    };

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key Integer -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(Integer key) {
	// Unboxing a null Integer throws NullPointerException.
	return remove(key.intValue());
    };

    /**
     * Convert key from an object to byte array format for internal
     * comparison.
     *
     * @param  obj The key to be converted to byte array format.
     * @return byte    The byte array representation of the key.
     */
    public byte[] keyToByteArray(Object obj, byte[] buf) {
	// obj must be an Integer, otherwise a ClassCastException follows; buf may be the iterator's
	// shared buffer.
	return( MapKeys.intToByteArray( ( (Integer) obj ), buf ) );
    }

    /**
     * Convert key from byte array to an object.
     *
     * @param key The key in byte array format.
     * @return Object The converted key.
     */
    public Object byteArrayToKey(byte[] key) {
	// Allocates a new Integer for each decoded key.
	return( new Integer( MapKeys.byteArrayToInt(key) ) );
    }

}
