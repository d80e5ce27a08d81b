package com.bradetec.mf.framework.monitor.storage;

import com.bradetec.mf.framework.monitor.IEventHolder;

/**
 * A retrieved event with its storage timestamp.
 */
public class EventHolder implements IEventHolder
{
    private Object m_event;
    private long m_storageTimestamp;

    /**
     * The event reference is kept as passed, not copied, and neither field changes after
     * construction.
     */
    public EventHolder(Object event, long storageTimestamp)
    {
        m_event = event;
        m_storageTimestamp = storageTimestamp;
    }

    public Object getEvent()
    {
        return m_event;
    }

    public long getStorageTimestamp()
    {
        return m_storageTimestamp;
    }
}
