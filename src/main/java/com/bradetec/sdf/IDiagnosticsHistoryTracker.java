package com.bradetec.sdf;

/**
 * A ring of history items: each getHistoryItem() hands out the next item of the ring for the caller
 * to fill in, overwriting the oldest one once the ring is full.
 */
public interface IDiagnosticsHistoryTracker
{
    /**
     * The returned item stays in the ring and is handed out again once the ring wraps.
     */
    public Object getHistoryItem();

    /**
     * Appends the name of the history and the items handed out, oldest first.
     */
    public void appendHistory(StringBuffer buffer);
}
