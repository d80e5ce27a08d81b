package com.zenvenix;

import java.util.Enumeration;

/**
 * The DatabaseSegmentEnumeration class provides methods to
 * enumerate the segments in a database.
 */
public abstract class DatabaseSegmentEnumeration implements Enumeration {
    /**
     * The constructor is protected because only implementation subclasses supply the enumeration;
     * nextSegment returns the same elements as nextElement, with the Segment type.
     */
    protected DatabaseSegmentEnumeration() {}

    /**
     * Indicates whether this <code>DatabaseSegmentEnumeration</code> object
     * contains more <code>com.zenvenix.Segment</code> objects.
     *
     * @return <code>true</code> if this <code>DatabaseSegmentEnumeration</code>
     * object contains more <code>com.zenvenix.Segment</code> objects;<br><code>false
     * </code>otherwise.
     */
    public abstract boolean hasMoreElements();

    /**
     * Returns the next element (segment object) of this
     * <code>DatabaseSegmentEnumeration</code> object.
     *
     * @return The next element (segment object) of this
     * <code>DatabaseSegmentEnumeration</code> object.
     */
    public abstract Object nextElement();

    /**
     * Returns the next element (segment object) of this
     * <code>DatabaseSegmentEnumeration</code> object.
     *
     * @return The next element (segment object) of this
     * <code>DatabaseSegmentEnumeration</code> object.
     */
    public abstract Segment nextSegment();
}
