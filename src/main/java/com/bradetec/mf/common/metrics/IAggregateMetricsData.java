package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A set of aggregated metric values.
 */
public interface IAggregateMetricsData extends Serializable
{
    public IAggregateMetric[] getAggregateMetrics();

    /**
     * This is the time of the whole set; each aggregate metric also carries its own.
     */
    public long getCurrencyTimestamp();
}
