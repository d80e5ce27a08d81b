package com.zenvenix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the {@link Map} interface that enforces
 * the allowed classes of keys and values and optionally supports
 * null keys and values.
 * Only objects belonging to the allowed classes can be inserted;
 * otherwise a ClassCastException is thrown.  Whether null keys or
 * values are allowed is chosen in
 * {@link #TypedMap(int, Class, Class, boolean, boolean)}.
 */

public class TypedMap
    implements Map,
               Cloneable,
               Serializable
{

    // Implementation note
    // ===================
    // TypedMap is implemented as a wrapper for a Hashtable.
    // Keys and values are checked against the allowed classes on
    // the way in, and permitted nulls are stored as a PrivateNull
    // placeholder, since Hashtable does not accept null.
    

    /**
     * What a view, iterator or enumeration yields.
     */
    static final int KEYS = 0;
    static final int VALUES = 1;
    static final int ENTRIES = 2;

    // ------------------------------------------------------------

    /**
     * Constructor.
     * @param capacity  initial capacity.
     * @param keyType  class that keys must belong to
     * @param valueType  class that values must belong to
     * @param nullKeys  whether null keys are permitted
     * @param nullValues  whether null values are permitted
     */
    public TypedMap(int capacity, Class keyType, Class valueType,
                    boolean nullKeys, boolean nullValues) {
        // Hashtable rejects null keys and values, so every key and value passes through inputKey
        // or inputValue before it reaches the table.
        table = new Hashtable(capacity);
        keytype = keyType;
        valuetype = valueType;
        nullkeys = nullKeys;
        nullvalues = nullValues;
        // Each map owns its own placeholder, and outputKey and outputValue test it by identity, so
        // a PrivateNull from another map is never turned back into null.
        privatenull = new PrivateNull();
    }


    // Mutator methods

    /**
     * Clears collection.
     */
    public void clear() {
        table.clear();
    }


    // -----------------------------------------------------------

    /** Is this collection empty? */
    public boolean isEmpty() {
    	return table.isEmpty();
    }


    /**
     * Returns the number of mappings currently in the table.
     */
    public int size() {
        return table.size();
    }




    // element retrieval

    /**
     * Does collection contain an equal value?
     */
    public boolean containsValue(Object value) {
        // A null argument becomes the placeholder only when null values are allowed; otherwise
        // null goes to Hashtable.contains, which throws NullPointerException.
        return table.contains(inputValue(value));
    }

    /** Same as containsValue. */
    public boolean contains(Object value) {
    	return table.contains(inputValue(value));
    }

    /**
     * Does collection contain an equal key?
     * Implementation note: Containment is judged by equality.
     */
    public boolean containsKey(Object key) {
        // A key of a disallowed class throws ClassCastException here instead of simply returning
        // false.
        return table.containsKey(inputKey(key));
    }


    /**
     * Returns an enumeration of the values in this map.
     * The objects are returned in no particular order.
     */
    public Enumeration elements() {
    	return new TypedMapEnumerator(table.elements(), VALUES);
    }


    /**
     * Returns an enumeration of the keys in this map.
     * The objects are returned in no particular order.
     */
    public Enumeration keys() {
    	return new TypedMapEnumerator(table.keys(), KEYS);
    }


    /**
     * Get object matching key.
     */
    public Object get(Object key) {
        // The stored placeholder comes back as null, so a null result does not tell a missing key
        // from a key mapped to null; use containsKey for that.
        return outputValue(table.get(inputKey(key)));
    }


    /**
     * Put a key/value mapping into map.
     * @param key
     * @param value
     * @return previous value mapped from key, if any
     * @exception ClassCastException if the key and/or the value
     * have types that are not permitted in this map.
     */
    public Object put(Object key, Object value) {
        // Both arguments are checked before the table changes, so a rejected key or value leaves
        // the map as it was.
        return outputValue(table.put(inputKey(key), inputValue(value)));
    }

    /**
     * Bulk insertion always throws, even for an empty map.
     */
    public void putAll(Map t) {
        throw new UnsupportedOperationException();
    }


    /**
     * Remove mapping involving given key.
     * @param key  key whose mapping (if any) is to be removed
     * @return the value that was mapped to the key, or null if
     * the key was not in the map.
     */
    public Object remove(Object key) {
        return outputValue(table.remove(inputKey(key)));
    }


    // Iterator iteration methods

    /**
     * Get set view of the <em>keys</em> in this Map.
     */
    public Set keySet() {
    	// Views are backed by this map: removals through them change it, and they never copy the
    	// contents.
    	return new TypedMapSetView(this, KEYS);
    }


    /**
     * Get collection view of the <em>values</em> in this Map.
     */
    public Collection values() {
    	return new TypedMapCollectionView(this, VALUES);
    }


    /**
     * Get set view of the <em>entries</em> in this Map
     */
    public Set entrySet() {
    	return new TypedMapSetView(this, ENTRIES);
    }


    /**
     * Same as entrySet.
     */
    public Set entries() {
        return entrySet();
    }

    

    // java.lang.Object Methods

    /**
     * Check for equality between this TypedMap and another.
     * Two TypedMap's are equal if they contain the same set of
     * key-value pairs.
     */
    public boolean equals(Object obj) {

        // same objects are equal
        if(obj == this) return true;
        
        // wrong type?
        if(!(obj instanceof Map)) return false;
        
        Map otherMap = (Map) obj;
        
        // keys are different?
        Set keys1 = keySet();
        Set keys2 = otherMap.keySet();
        // The key sets are compared first, so the loop below only runs when both maps hold the
        // same keys.
        if(!(keys2.equals(keys1))) return false;
        
        // check that values for the same key in the two maps are the same.
        Object k;
        for(Iterator iter = keys1.iterator(); iter.hasNext();) {
            k = iter.next();
            // A null from get means the key maps to null here, so the other map must also give
            // null for it.
            if(get(k) == null) {
                if(otherMap.get(k) != null) return false;
            } else {
                if(!(get(k).equals(otherMap.get(k)))) return false;
            }
        }
        return true;
    }


    /**
     * This is the sum of the entry hash codes, so the result does not depend on iteration order
     * and int overflow just wraps around.
     */
    public int hashCode() {
        int hash = 0;
        Iterator iter = entries().iterator();
        Object obj;
        while(iter.hasNext()) {
            obj = iter.next();
            hash += obj.hashCode();
        }
        return hash;
    }


    /**
     * Check and convert key into internal representation.
     * To be called in methods that take keys as arguments to
     * map keys to internal representation.
     */
    private Object inputKey(Object key) {
        // check for legal class
        if(key != null && !(keytype.isInstance(key)))
            throw new ClassCastException("Key is not of class " + keytype);
        
        // if nullkeys are allowed, convert them from null to privateNull.
        if(nullkeys && key == null) return privatenull;
        // otherwise the key is used as is.
        return key;
    }

    /**
     * Check and convert value into internal representation.
     * To be called in methods that take values as arguments to
     * map values to internal representation.
     */
    private Object inputValue(Object value) {
        // check for legal class
        if(value != null && !(valuetype.isInstance(value)))
            throw new ClassCastException
        ("Value is not of class " + valuetype);
        
        // if nullvalues are allowed, convert them from null to privateNull.
        if(nullvalues && value == null)
            return privatenull;
        else
            // otherwise the value is used as is.
            return value;
    }

    /**
     * Convert internal representation of a key to a user-visible representation.
     * To be called in methods that return keys.
     */
    Object outputKey(Object key) {
        // if nullkeys are allowed, convert them from privateNull to null.
        if(nullkeys && key == privatenull)
            return null;
        else
            return key;
    }
    

    /**
     * Convert internal representation of a value to a user-visible representation.
     * To be called in methods that return values.
     */
    Object outputValue(Object value) {
         // if nullvalues are allowed, convert them from privateNull to null.
        if(nullvalues && value == privatenull)
            return null;
        else
            return value;
    }


    // I/O

    private void writeObject(ObjectOutputStream out) throws IOException {
    	// The placeholder is written right after the table, so serialization keeps the
    	// placeholders inside the table identical to it after reading.
    	out.writeObject(table);
    	out.writeObject(privatenull);
    	out.writeObject(keytype);

        // an Object value type is written as a marker
        // string and read back as Object
        if (valuetype == Object.class)
            out.writeObject("ObjectClass");
        else
            out.writeObject(valuetype);
    	// Fields are read back in exactly this order, so writeObject and readObject must change
    	// together.
    	out.writeBoolean(nullkeys);
    	out.writeBoolean(nullvalues);
    }
    
    private void readObject(ObjectInputStream in)
    	throws IOException, ClassNotFoundException {
    	table = (Hashtable) in.readObject();
    	// The placeholder must be cast back to PrivateNull; a stream holding another type throws
    	// ClassCastException here.
    	privatenull = (PrivateNull) in.readObject();
    	keytype = (Class) in.readObject();
        // a marker string stands for Object as the value type
        Object obj = in.readObject();
        // A String here is the marker that writeObject writes for an Object value type,
        // and it is read back as Object.class.
        if(obj instanceof String)
            valuetype = Object.class;
        else
            valuetype = (Class) obj;
    	nullkeys = in.readBoolean();
    	nullvalues = in.readBoolean();
    }
    
    
    // Inner classes
    
    class TypedMapEnumerator implements Enumeration {
	    private Enumeration enumeration;
	    private int enumerateWhat;
	    
	    TypedMapEnumerator(Enumeration e, int what) {
		enumeration = e;
		enumerateWhat = what;
		// Entries are rejected here because an enumeration only walks table.keys() or
		// table.elements().
		if( enumerateWhat != KEYS   
		    && enumerateWhat != VALUES)
		    throw new IllegalArgumentException
			("unrecognized enumeration flag in TypedMapEnumerator");
	    }
	    
	    public boolean hasMoreElements() {
		return enumeration.hasMoreElements();
	    }
	    public Object nextElement() {
		switch(enumerateWhat) {
		case KEYS:
		    return outputKey(enumeration.nextElement());
		case VALUES:
		    return outputValue(enumeration.nextElement());
		default:
		    throw new IllegalArgumentException
			("unrecognized enumeration flag in TypedMapEnumerator");
		}
	    }
	}
	 

        /**
         * Placeholder stored in the table in place of null keys
         * or values when these are permitted.
         */
	static class PrivateNull implements java.io.Serializable {
	    /**
	     * This fixed id keeps streams written earlier readable after the class is recompiled.
	     */
	    static final long serialVersionUID = 8337855163722157559L;
	    PrivateNull(){}
	}


    private Hashtable table;
    PrivateNull privatenull;
    private Class keytype;    
    private Class valuetype;
    boolean nullkeys;
    boolean nullvalues;
    static final long serialVersionUID = 6748488955223602099L;
}
