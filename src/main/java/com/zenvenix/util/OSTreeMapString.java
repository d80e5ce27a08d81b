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
* Note that unlike other OSTreeMap implementations, OSTreeMapString
* is <u>not</u> fixed-length.
*<p>
* OSTreeMapString is a OSTreeMap with a String as a key.
*
*/
public class OSTreeMapString extends OSTreeMap {
 
    /**
     * Fixed stream identifier for serialized instances; changing it breaks reading stored maps.
     */
    static final long serialVersionUID = -7878770145810582235L;
    /**
     * Registers this class's dynamic class info once, at class initialization.
     */
    private static final ClassInfo OSCI =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapString"));

    /**
     * Constructor that is used only if multiple inheritance is used for the subclass of OSTreeMap.  Do not use.
     */ 
    public OSTreeMapString(com.zenvenix.ClassInfo dynamicClassInfo) {
        // 28 is the size hint passed for string keys; the false flag elsewhere marks them as
        // variable length.
        super(dynamicClassInfo, 28);
        // This variant is used only if multiple inheritance is used for the subclass.
    }

    /**
     * Constructor used to create a map of the specified type of objects.  
     * @param placement The <code>dbID</code>, <code>dbID + Segment</code>,
     * or <code>Database</code> that the OSTreeMap will reside on, or <code>null</code>
     * if the objects in the map should be <code>transient</code>.
     *
     */
    public OSTreeMapString(Placement placement) {
	// False marks keys as variable length, unlike the numeric maps.
	super(placement, 28, false, false);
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
    public OSTreeMapString(Placement placement, boolean exportKeysAndValues)
    {
	// Keeps the same key size and variable-length flag as the other constructors.
	super(placement, 28, false, exportKeysAndValues);
    }

    //-- Insulate any non-Object (except String) based keys from user 
    //-- interface via convenience wrappers

    /** Tests for existence of object with target value.
    * Iff there is an association in this map for a key that is equal to
    *   the target key, then answer <i>true</i>, otherwise answer  
    * <i>false</i>.
    *
    * @param key String -  key being looked up.
    * @return boolean - true if the value is found in the map, false if not.
    */
    public boolean containsKey(String key) {
	// A null key is passed on as a null char array of length 0 instead of throwing.
	int length = (key == null) ? 0 : key.length();
	return super._containsKey( MapKeys.stringToByteArray( getChars(key, length), length, null ) );
    };

    /** Access an object in the receiver with key.
    * Answer the object in the receiver that is associated with the key
    *   or answer nil (i.e. null) if this map has no key equal to key. If there
    *   is an table access error, the exception should be caught by 
    *   implementations of this method.
    *
    * @param key  String -  key being looked up.
    * @return Object - the object associated with the key. 
    *
    */
    public Object get(String key) {
	// Same null handling as containsKey, so a null key finds what put stored under null.
	int length = (key == null) ? 0 : key.length();
	return super._get( MapKeys.stringToByteArray( getChars(key, length), length, null) );
    };

    /**  Put an object into the receiver under the key.
    * This new element replaces any old element at key.
    *
    * Answer the object previously associated with the key if one
    * existed before this insertion operation (or null if no object was
    * previously associated with the key).
    *
    * @param key String - key
    * @param obj Object - the value associated with the given key.
    * @return Object - the object previously associated with the key, or null if no object was
    * previously associated with the key.
    * 
    */    
    public Object put(String key, Object obj) {
	// A null key is accepted here and encoded with length 0.
	int length = (key == null) ? 0 : key.length();
	return super._put( MapKeys.stringToByteArray( getChars(key, length), length, null), obj);
    };

    /** Remove the key from the receiver, answer the object.
    * The object removed is returned.
    *
    * If there no such key, then returns null.
    *
    * @param key String -  key being looked up.
    * @return Object - the object associated with this key.  
    * 
    */
    public Object remove(String key) {
	// Uses the same encoding as put so the stored bytes match.
	int length = (key == null) ? 0 : key.length();
	return super._remove( MapKeys.stringToByteArray( getChars(key, length), length, null) );
    };

    /**
     * Convert key from an object to byte array format for internal
     * comparison.
     *
     * @param  obj The key to be converted to byte array format.
     * @return byte    The byte array representation of the key.
     */
    public byte[] keyToByteArray(Object obj, byte[] buf) {
	// obj must be a String or null, otherwise a ClassCastException follows.
	String s = (String) obj;
	int length = (s == null) ? 0 : s.length();
	return( MapKeys.stringToByteArray( getChars(s, length), length, buf) );
    }

    /**
     * Convert key from byte array to an object.
     *
     * @param key The key in byte array format.
     * @return Object The converted key.
     */
    public Object byteArrayToKey(byte[] key) {
	// The char buffer has one slot per encoded byte, which is at least as many as the decoded
	// characters require.
	return( MapKeys.byteArrayToString( key, new char[key.length] ) );
    }

    /**
     * Convert a String to a char array. 
     *
     * @param  str The String to be converted
     * @return char[] The converted char array, or null if str is null.
     */
    private char[] getChars(String str, int length) {
	// Null yields null so the encoder receives no characters for a null key.
	if (str != null) {
	    char[] stra = new char[length];
	    str.getChars(0, length, stra, 0);
	    return stra;
	} else
	    return null;
    }
}
