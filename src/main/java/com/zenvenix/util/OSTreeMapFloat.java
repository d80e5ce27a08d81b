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
* OSTreeMapFloat is a OSTreeMap with a float as a key.
*
*/
public class OSTreeMapFloat extends OSTreeMap {
 
    /**
     * Fixed stream identifier for serialized instances; changing it makes previously serialized
     * maps unreadable.
     */
    static final long serialVersionUID = -6555325046654466409L;
    /**
     * Registers this class's dynamic class info once, when the class is first initialized.
     */
    private static final ClassInfo OSCI =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapFloat"));

    /**
     * Constructor that is used only if multiple inheritance is used for the subclass of OSTreeMap.  Do not use.
     */ 
    public OSTreeMapFloat(com.zenvenix.ClassInfo dynamicClassInfo) {
        // The 4 is the fixed key width in bytes, matching the byte form produced by MapKeys for a
        // float.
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
    public OSTreeMapFloat(Placement placement) {
	// Same 4-byte key width as the other constructors; the true flag marks fixed-length keys, and
	// exporting is off.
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
    public OSTreeMapFloat(Placement placement, boolean exportKeysAndValues)
    {
	// The key width must stay 4 in every constructor, or keys written by one instance would not
	// compare with keys written by another.
	super(placement, 4, true, exportKeysAndValues);
    }

    //-- Insulate any non-Object (except String) based keys from user 
    //-- interface via convenience wrappers

    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key float -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(float key) {
	// Passing null as the buffer makes MapKeys produce a fresh array for this lookup.
	return super._containsKey( MapKeys.floatToByteArray(key, null) );
    }
    
    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key Float -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(Float key) {
	// Unboxing throws NullPointerException for a null Float, so null keys are never looked up.
	return containsKey(key.floatValue());
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  float -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(float key) {
	// The key is compared in its byte form, so equality is that of the encoded bytes and not
	// Float.equals.
	return super._get( MapKeys.floatToByteArray(key, null));
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  Float -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(Float key) {
	// A null Float fails here with NullPointerException before reaching the tree.
	return get(key.floatValue());
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key float - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(float key, Object obj) {
	// A fresh key array is built for every insert; the tree receives that array.
	return super._put( MapKeys.floatToByteArray(key, null), obj);
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key Float - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(Float key, Object obj) {
	// Delegates to the primitive overload so both entry points encode the key identically.
	return put(key.floatValue(),obj);
    }

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key float -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(float key) {
	// Uses the same encoding as put, so a key is removed only if its bytes match the stored ones.
	return super._remove( MapKeys.floatToByteArray(key, null) );
    };

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key Float -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(Float key) {
	// Unboxing a null Float throws NullPointerException.
	return remove(key.floatValue());
    };

    /**
     * Convert key from an object to byte array format for internal
     * comparison.
     *
     * @param  obj The key to be converted to byte array format.
     * @return byte    The byte array representation of the key.
     */
    public byte[] keyToByteArray(Object obj, byte[] buf) {
	// Called by the iterator with its shared key buffer; obj must be a Float or a
	// ClassCastException follows.
	return( MapKeys.floatToByteArray( ( (Float) obj ), buf ) );
    }

    /**
     * Convert key from byte array to an object.
     *
     * @param key The key in byte array format.
     * @return Object The converted key.
     */
    public Object byteArrayToKey(byte[] key) {
	// Inverse of keyToByteArray; allocates a new Float for every key returned.
	return( new Float( MapKeys.byteArrayToFloat(key) ) );
    }

}
