// Stand-in for the object store's TypedMap entry (com.zenvenix.util.TypedMapEntry), written from
// TypedMapIterator, which builds one per key from the key and the value it maps to.
package com.zenvenix.util;

import java.util.Map;

class TypedMapEntry implements Map.Entry {

    private final Object m_key;
    private final Object m_value;

    TypedMapEntry(Object key, Object value) {
        m_key = key;
        m_value = value;
    }

    public Object getKey() {
        return m_key;
    }

    public Object getValue() {
        return m_value;
    }

    /**
     * The entry is a snapshot of the map, so it cannot write a value through.
     */
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("Map.Entry.setValue");
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Map.Entry))
            return false;
        Map.Entry e = (Map.Entry) obj;
        return (m_key == null ? e.getKey() == null : m_key.equals(e.getKey()))
            && (m_value == null ? e.getValue() == null : m_value.equals(e.getValue()));
    }

    public int hashCode() {
        return (m_key == null ? 0 : m_key.hashCode()) ^ (m_value == null ? 0 : m_value.hashCode());
    }
}
