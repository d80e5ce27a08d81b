package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * A batch of notifications read from a collection's history.
 */
public interface IMonitoredNotifications extends Serializable
{
    /**
     * The notifications of this batch; when hasMoreDataToRetrieve is true, more remain to read.
     */
    public INotification[] getNotifications();

    /**
     * @return the timestamp of the latest notification in the batch.
     */
    public long getLatestTimestamp();

    /**
     * @return true when more notifications remain to be read after this batch.
     */
    public boolean hasMoreDataToRetrieve();
}
