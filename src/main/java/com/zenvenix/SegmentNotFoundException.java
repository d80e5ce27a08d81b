/*
 * Segment lookup failure, with a message built from the segment number and database path, or
 * supplied by the caller.
 */
package com.zenvenix;

/**
 * Indicates that a segment was not found
 */

public final class SegmentNotFoundException extends SegmentException {

    public SegmentNotFoundException(com.zenvenix.Database db, int segmentNumber) {
        // The db argument is dereferenced for its path, so null throws NullPointerException.
        super("Segment " + segmentNumber +
        	" was not found in the database \"" + db.getPath() + "\".");
    }

    public SegmentNotFoundException(String msg) {
        super(msg);
    }

}
