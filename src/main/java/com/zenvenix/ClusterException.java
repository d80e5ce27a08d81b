/*
 * Segment exception subtype for cluster errors, carrying only a message.
 */
package com.zenvenix;

public class ClusterException extends SegmentException {
    public ClusterException(String message) { 
        super(message); 
    }
}
