// Stand-in for the object store's two-key lazy map (com.zenvenix.util.LazyMapMap), written from
// BTreeNodeFactory and the single-key LazyMap beside it: a lookup of a missing pair of keys creates
// the value through createNew and keeps it.
package com.zenvenix.util;

import java.util.HashMap;

abstract class LazyMapMap extends HashMap {

    public Object get(Object key1, Object key2, Object[] creationParams) {
        Object inner = super.get(key1);
        if (inner == null) {
            synchronized (this) {
                inner = super.get(key1);
                if (inner == null) {
                    inner = new HashMap();
                    super.put(key1, inner);
                }
            }
        }
        HashMap map = (HashMap) inner;
        synchronized (map) {
            Object value = map.get(key2);
            if (value == null) {
                value = createNew(key1, key2, creationParams);
                map.put(key2, value);
            }
            return value;
        }
    }

    /**
     * Blocked so that every lookup goes through the overload that can create a missing value.
     */
    public Object get(Object key) {
        throw new UnsupportedOperationException("Use the get(Object,Object,Object[]) overloading instead");
    }

    protected abstract Object createNew(Object key1, Object key2, Object[] creationParams);
}
