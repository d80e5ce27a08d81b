package com.zenvenix.util;

import java.util.Map;

/** Entry class is an internal class, used to return
 * objects from an iterator of a hash map {@link Map.Entry}.
 * Each Entry object represents one hash key/value mapping
 * in a hash map.
 *
 */
   
class OSHashMapEntry implements java.util.Map.Entry {
	
	/**
	 * Holds a snapshot of one pair. Changes made to the map later are not reflected here.
	 */
	Object theKey, theValue;
	
	OSHashMapEntry(Object k, Object v) {
	theKey = k;
	theValue = v;
	}
	
	public Object getKey(){
	return theKey;
	}

	public Object getValue() {
	return theValue;
	}

	/**
	 * Entries are read-only. Values can be changed only through the map's put.
	 */
	public Object setValue(Object v) {
	// Not supported.
	throw new UnsupportedOperationException("Map.Entry.setValue");
	}
        
    /**
     * Follows the Map.Entry contract so entries compare equal to those of other Map
     * implementations.
     */
    public boolean equals(Object obj) {
        Map.Entry ent;
        if (obj instanceof Map.Entry) {
            ent = (Map.Entry) obj;
            return ((theKey == null ?
                        ent.getKey() == null :
                        theKey.equals(ent.getKey())) &&
                    (theValue == null ?
                        ent.getValue() == null :
                        theValue.equals(ent.getValue())));
        } else return false;
    }

    /**
     * Key hash XOR value hash, as Map.Entry specifies. This is the value that OSHashMap.hashCode
     * sums.
     */
    public int hashCode() {
        return (theKey == null ? 0 : theKey.hashCode()) ^
            (theValue == null ? 0 : theValue.hashCode());
    }
    
	}
