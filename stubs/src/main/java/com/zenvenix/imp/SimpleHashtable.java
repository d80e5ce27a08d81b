// Stand-in for the object store's int-keyed table (com.zenvenix.imp.SimpleHashtable), written from
// its callers (Database, Segment, Server, the schema managers): a chained hash table from int to
// Object that needs no boxing of the key.
package com.zenvenix.imp;

public class SimpleHashtable {

    private static final class Entry {
        final int m_key;
        Object m_value;
        Entry m_next;

        Entry(int key, Object value, Entry next) {
            m_key = key;
            m_value = value;
            m_next = next;
        }
    }

    private Entry[] m_table;
    private int m_count;

    public SimpleHashtable(int initialCapacity) {
        m_table = new Entry[Math.max(initialCapacity, 1)];
    }

    private int slot(int key, int length) {
        return (key & 0x7fffffff) % length;
    }

    public synchronized Object get(int key) {
        for (Entry e = m_table[slot(key, m_table.length)]; e != null; e = e.m_next) {
            if (e.m_key == key)
                return e.m_value;
        }
        return null;
    }

    /**
     * Maps key to value and returns the value it had before, or null.
     */
    public synchronized Object put(int key, Object value) {
        int index = slot(key, m_table.length);
        for (Entry e = m_table[index]; e != null; e = e.m_next) {
            if (e.m_key == key) {
                Object old = e.m_value;
                e.m_value = value;
                return old;
            }
        }
        if (m_count >= m_table.length * 3 / 4) {
            rehash();
            index = slot(key, m_table.length);
        }
        m_table[index] = new Entry(key, value, m_table[index]);
        m_count++;
        return null;
    }

    /**
     * Removes the mapping of key and returns its value, or null if there was none.
     */
    public synchronized Object remove(int key) {
        int index = slot(key, m_table.length);
        Entry prev = null;
        for (Entry e = m_table[index]; e != null; prev = e, e = e.m_next) {
            if (e.m_key == key) {
                if (prev == null)
                    m_table[index] = e.m_next;
                else
                    prev.m_next = e.m_next;
                m_count--;
                return e.m_value;
            }
        }
        return null;
    }

    public synchronized void clear() {
        for (int i = 0; i < m_table.length; i++)
            m_table[i] = null;
        m_count = 0;
    }

    private void rehash() {
        Entry[] old = m_table;
        Entry[] table = new Entry[old.length * 2 + 1];
        for (int i = 0; i < old.length; i++) {
            Entry e = old[i];
            while (e != null) {
                Entry next = e.m_next;
                int index = slot(e.m_key, table.length);
                e.m_next = table[index];
                table[index] = e;
                e = next;
            }
        }
        m_table = table;
    }
}
