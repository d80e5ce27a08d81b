/*
 * Object error reporting that a segment's unexported objects became stale; its message names the
 * database path, the segment id and the caller's reason, and the segment stays available through
 * getSegment().
 */
package com.zenvenix;

public class UnexportedObjectsBecameStaleException extends ObjectException
{
    private Segment segment;

    public UnexportedObjectsBecameStaleException(
                        Segment segment, String why)
    {
        super("The unexported objects in database \""+
                segment.getDatabase().getPath() +
              "\", segment " + segment.getSegmentId() +
              " have been made stale because " + why + ".");
        this.segment = segment;
    }

    public Segment getSegment()
    {
        return segment;
    }

}
