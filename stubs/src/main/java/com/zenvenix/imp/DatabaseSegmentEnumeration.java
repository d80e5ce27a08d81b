// Stand-in for the object store's segment enumeration (com.zenvenix.imp.DatabaseSegmentEnumeration),
// written from the mtsonic Database, which builds it from the ids of the database's segments, and
// from imp.Database, which walks it.
package com.zenvenix.imp;

import com.zenvenix.Segment;

import java.util.NoSuchElementException;

public class DatabaseSegmentEnumeration extends com.zenvenix.DatabaseSegmentEnumeration {

    private final Database m_database;
    private final int[] m_segmentIds;
    private int m_next;

    public DatabaseSegmentEnumeration(ObjectManager om, Database database, int[] segmentIds) {
        m_database = database;
        m_segmentIds = segmentIds;
    }

    public synchronized boolean hasMoreElements() {
        return m_segmentIds != null && m_next < m_segmentIds.length;
    }

    public Object nextElement() {
        return nextSegment();
    }

    public synchronized Segment nextSegment() {
        if (!hasMoreElements())
            throw new NoSuchElementException("The DatabaseSegmentEnumeration has no more segments to yield.");
        return m_database.getSegmentObject(m_segmentIds[m_next++]);
    }
}
