/*
 * Walks the objects of a database one segment at a time, optionally limited to a type, by chaining
 * each segment's object iterator. Nothing is fetched until the first hasNext or next call. After
 * that the iterator keeps one object ahead in current, which next hands back before advancing
 * again.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator object which provides a Java iterator wrapper around
 * the objects in a given Database, segment by segment.
 * Removal is not supported.
 */
public class DatabaseObjectIterator implements Iterator {

    private Database database;
    /**
     * When null, each segment's full object list is used; otherwise getObjects(ofType) limits what
     * each segment yields.
     */
    private Class ofType;
    /**
     * Stays null until the first hasNext or next call, which is how the iterator knows it has not
     * started.
     */
    private com.zenvenix.DatabaseSegmentEnumeration segments = null;
    private Segment segment;
    private Iterator segmentObjects;
    /**
     * Lookahead object that next returns; null once every segment is exhausted.
     */
    private Object current;

    public DatabaseObjectIterator(Database database) {
        this(database, null);
    }

    public DatabaseObjectIterator(Database database, Class ofType) {
        this.database = database;
        this.ofType = ofType;
    }

    @Override
    public boolean hasNext() {
        if (segments == null) {
            advance();
        }
        return (current != null);
    }

    @Override
    public Object next() {
        if (hasNext()) {
            Object last = current;
            advance();
            return last;
        }
        throw new NoSuchElementException("No more elements in the iterator");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Iterator.remove() on a DatabaseObjectIterator is not supported");
    }

    private void advance() {
        if (segments == null) {
            initialize();
        }
        // Move to another segment only when the current segment's objects are used up.
        if (!segmentObjects.hasNext()) {
            if (!segments.hasMoreElements()) {
                current = null;
                return;
            }
            segment = (Segment)segments.nextElement();
            createObjectIterator();
            if (!segmentObjects.hasNext()) {
                // The recursion skips empty segments, one call per empty segment. For segments
                // holding 0, 0 and 3 objects, two nested calls are made before current is set.
                advance();
                return;
            }
        }
        current = segmentObjects.next();
    }

    private void initialize() {
        if (segments == null) {
            segments = database.getSegments();
            if (!segments.hasMoreElements()) {
                // A database with no segments at all is treated as an internal error, not as an
                // empty iteration.
                throw new FatalInternalException("No segments in database");
            }
            segment = (Segment)segments.nextElement();
            createObjectIterator();
        }
    }

    private void createObjectIterator() {
        if (ofType == null) {
            segmentObjects = segment.getObjects();
        } else {
            segmentObjects = segment.getObjects(ofType);
        }
    }

}
