package com.zenvenix;

/*
 * exceptions thrown by Segment operations
 */

public class SegmentException extends ObjectStoreException {


    // ============================
    // constructors
    // ============================

    public SegmentException(String msg) {
        // msg is passed unchanged to ObjectStoreException.
        super(msg);
    }
}
