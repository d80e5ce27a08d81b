// Stand-in for the object store's list range view (com.zenvenix.util.SubList), written from
// OSVector.subList: a view of the elements from fromIndex (inclusive) to toIndex (exclusive) of an
// OSVector, whose changes go through to the vector.
package com.zenvenix.util;

import java.util.AbstractList;

class SubList extends AbstractList {

    private final OSVector m_vector;
    private final int m_offset;
    private int m_size;

    SubList(OSVector vector, int fromIndex, int toIndex) {
        if (fromIndex < 0)
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        if (toIndex > vector.size())
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        m_vector = vector;
        m_offset = fromIndex;
        m_size = toIndex - fromIndex;
    }

    private void checkIndex(int index, int limit) {
        if (index < 0 || index >= limit)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + m_size);
    }

    public int size() {
        return m_size;
    }

    public Object get(int index) {
        checkIndex(index, m_size);
        return m_vector.get(index + m_offset);
    }

    public Object set(int index, Object element) {
        checkIndex(index, m_size);
        return m_vector.set(index + m_offset, element);
    }

    public void add(int index, Object element) {
        checkIndex(index, m_size + 1);
        m_vector.add(index + m_offset, element);
        m_size++;
        modCount++;
    }

    public Object remove(int index) {
        checkIndex(index, m_size);
        Object result = m_vector.remove(index + m_offset);
        m_size--;
        modCount++;
        return result;
    }
}
