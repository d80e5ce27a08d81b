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
* OSTreeMapLong is a OSTreeMap with a long as a key.
*
*/
public class OSTreeMapLong extends OSTreeMap {
 
    /**
     * Fixed stream identifier for serialized instances; changing it breaks reading stored maps.
     */
    static final long serialVersionUID = -4301535970582038735L;
    /**
     * Registers this class's dynamic class info once, at class initialization.
     */
    private static final ClassInfo OSCI =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapLong"));

    /**
     * Constructor that is used only if multiple inheritance is used for the subclass of OSTreeMap.  Do not use.
     */ 
    public OSTreeMapLong(com.zenvenix.ClassInfo dynamicClassInfo) {
        // The 8 is the key width in bytes for a long key and must match the MapKeys encoding.
        super(dynamicClassInfo, 8);
        // This variant is used only if multiple inheritance is used for the subclass.
    }

    /**
     * Constructor used to create a map of the specified type of objects.  
     * @param placement The <code>dbID</code>, <code>dbID + Segment</code>,
     * or <code>Database</code> that the OSTreeMap will reside on, or <code>null</code>
     * if the objects in the map should be <code>transient</code>.
     *
     */
    public OSTreeMapLong(Placement placement) {
	// The true flag marks fixed-length keys; exporting is off by default.
	super(placement, 8, true, false/*noExport*/);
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
    public OSTreeMapLong(Placement placement, boolean exportKeysAndValues)
    {
	// Key width must be 8 here as in the other constructors so all instances share one key format.
	super(placement, 8, true, exportKeysAndValues);
    }

    //-- Insulate any non-Object (except String) based keys from user 
    //-- interface via convenience wrappers

    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key long -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(long key) {
	// A null buffer makes MapKeys allocate a new array for this lookup.
	return super._containsKey( MapKeys.longToByteArray(key, null) );
    }
    
    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key Long -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(Long key) {
	// Unboxing a null Long throws NullPointerException.
	return containsKey(key.longValue());
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  long -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(long key) {
	// Lookup is by encoded bytes and must use the same encoding as put.
	return super._get( MapKeys.longToByteArray(key, null));
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  Long -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(Long key) {
	// Delegates so boxed and primitive keys reach the same entry.
	return get(key.longValue());
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key long - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(long key, Object obj) {
	// Each insert builds a new key array that the tree receives.
	return super._put( MapKeys.longToByteArray(key, null), obj);
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key Long - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(Long key, Object obj) {
	// A null Long throws NullPointerException on unboxing.
	return put(key.longValue(),obj);
    }

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key long -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(long key) {
	// Removal matches on the same byte encoding used at insert.
	return super._remove( MapKeys.longToByteArray(key, null) );
    };

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key Long -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(Long key) {
	// Unboxing a null Long throws NullPointerException.
	return remove(key.longValue());
    };

    /**
     * Convert key from an object to byte array format for internal
     * comparison.
     *
     * @param  obj The key to be converted to byte array format.
     * @return byte    The byte array representation of the key.
     */
    public byte[] keyToByteArray(Object obj, byte[] buf) {
	// obj must be a Long, otherwise a ClassCastException follows; buf may be the iterator's shared
	// buffer.
	return( MapKeys.longToByteArray( ( (Long) obj ), buf ) );
    }

    /**
     * Convert key from byte array to an object.
     *
     * @param key The key in byte array format.
     * @return Object The converted key.
     */
    public Object byteArrayToKey(byte[] key) {
	// Allocates a new Long for each decoded key.
	return( new Long( MapKeys.byteArrayToLong(key) ) );
    }

}
