package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A set of metric values taken together.
 */
public interface IMetricsData extends Serializable
{
    /**
     * All values share the timestamp below; each IMetric also keeps its own.
     */
    public IMetric[] getMetrics();

    /**
     * @return the time the values were taken.
     */
    public long getCurrencyTimestamp();
}
