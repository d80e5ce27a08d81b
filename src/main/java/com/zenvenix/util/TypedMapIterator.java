/*
 * Walks a TypedMap by enumerating its keys and, for each one, returns the key itself, the value
 * looked up with get, or a TypedMapEntry built from both, as chosen by iterateWhat.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

class TypedMapIterator implements Iterator {
	TypedMapIterator(TypedMap m, int what) {
		map = m;
		enumeration = map.keys();
		iterateWhat = what;
		if(iterateWhat != TypedMap.KEYS 
			&& iterateWhat != TypedMap.VALUES
			&& iterateWhat != TypedMap.ENTRIES)
			throw new IllegalArgumentException
				("unrecognized case in TypedMapIterator: " + iterateWhat);
	}
	 
	public boolean hasNext() {
		return enumeration.hasMoreElements();
	}
	public Object next() {
		currentKey = enumeration.nextElement();
		switch(iterateWhat) {
		case TypedMap.KEYS:
			return currentKey;
		case TypedMap.VALUES:
			return map.get(currentKey);
		case TypedMap.ENTRIES:
			return new TypedMapEntry(currentKey, map.get(currentKey));
		default:
			// impossible
			return null;
		}
	}
	public void remove() {
		if(currentKey == this)
			throw new IllegalStateException
				("iterator.remove() called with no current element");
		map.remove(currentKey);
		currentKey = this;
	}

	private TypedMap map;
	private int iterateWhat;
	private Enumeration enumeration;
	/**
	 * The iterator itself is the sentinel because null can be a real key when the map permits null
	 * keys; remove resets it, so a second remove without next fails.
	 */
	private Object currentKey = this; // this means no current element

};
