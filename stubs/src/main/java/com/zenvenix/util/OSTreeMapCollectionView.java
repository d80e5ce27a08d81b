// Stand-in for the object store's OSTreeMap view (com.zenvenix.util.OSTreeMapCollectionView),
// written from OSTreeMap (values()), its subclass OSTreeMapSetView (keySet(), entrySet()) and
// OSTreeMapIterator, which walks the map's B-tree for the keys, values or entries.
package com.zenvenix.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

class OSTreeMapCollectionView extends AbstractCollection {

    final OSTreeMap m_map;
    final int m_what;

    OSTreeMapCollectionView(OSTreeMap m, int what) {
        m_map = m;
        m_what = what;
    }

    public int size() {
        return m_map.size();
    }

    public boolean isEmpty() {
        return m_map.isEmpty();
    }

    public boolean contains(Object o) {
        switch (m_what) {
        case OSTreeMap.KEYS:
            return m_map.containsKey(o);
        case OSTreeMap.VALUES:
            return m_map.containsValue(o);
        case OSTreeMap.ENTRIES:
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry entry = (Map.Entry) o;
            if (!m_map.containsKey(entry.getKey()))
                return false;
            Object value = m_map.get(entry.getKey());
            return value == null ? entry.getValue() == null : value.equals(entry.getValue());
        }
        return false;
    }

    public Iterator iterator() {
        return new OSTreeMapIterator(m_map, m_what);
    }

    public boolean remove(Object o) {
        switch (m_what) {
        case OSTreeMap.KEYS:
            if (!m_map.containsKey(o))
                return false;
            m_map.remove(o);
            return true;
        case OSTreeMap.VALUES:
            for (Iterator iter = iterator(); iter.hasNext();) {
                Object value = iter.next();
                if (o == null ? value == null : o.equals(value)) {
                    iter.remove();
                    return true;
                }
            }
            return false;
        case OSTreeMap.ENTRIES:
            if (!contains(o))
                return false;
            m_map.remove(((Map.Entry) o).getKey());
            return true;
        }
        return false;
    }

    public void clear() {
        m_map.clear();
    }
}
