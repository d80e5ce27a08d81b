package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A set of metric values read from history, each with its own source and time.
 */
public interface IHistoricalMetricsData extends Serializable
{
    /**
     * No timestamp is shared as in IMetricsData; each value carries its own source and time.
     */
    public IHistoricalMetric[] getHistoricalMetrics();
}
