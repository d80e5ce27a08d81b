/*
 * HashMap that builds a missing value through the subclass's createNew, stores it and returns it.
 * Plain get throws, so every lookup must pass creation parameters.
 */
package com.zenvenix.util;

import java.util.HashMap;

abstract class LazyMap extends HashMap {
    public Object get(Object key, Object[] creationParams) {
	Object value = super.get(key);
	// A null stored value counts as missing, so createNew runs again.
	if (value == null) {
	    synchronized (this) {
		value = createNew(key, creationParams);
		super.put(key, value);
	    }
	}
	return value;
    }

    public Object get(Object key) {
	throw new UnsupportedOperationException("Use the get(Object,Object[]) overloading instead");
    }
    
    protected abstract Object createNew(Object key, Object[] creationParams);
}
