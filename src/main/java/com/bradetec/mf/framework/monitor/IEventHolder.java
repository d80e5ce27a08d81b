package com.bradetec.mf.framework.monitor;

/**
 * A stored event (a notification or a historical metric) as given back by a history storage,
 * with the time at which the storage took it.
 */
public interface IEventHolder
{
    /** The stored notification or historical metric. */
    public Object getEvent();

    /** The time, in milliseconds, the storage records for the event. */
    public long getStorageTimestamp();
}
