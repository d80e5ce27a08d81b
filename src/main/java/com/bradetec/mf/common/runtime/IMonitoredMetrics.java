package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.metrics.IHistoricalMetric;

import java.io.Serializable;

/**
 * A batch of metrics read from a collection's history.
 */
public interface IMonitoredMetrics extends Serializable
{
    /**
     * The metrics of this batch; when hasMoreDataToRetrieve is true, further reads return the
     * rest.
     */
    public IHistoricalMetric[] getMetrics();

    /**
     * @return the timestamp of the latest metric in the batch.
     */
    public long getLatestTimestamp();

    /**
     * @return true when more metrics remain to be read after this batch.
     */
    public boolean hasMoreDataToRetrieve();
}
