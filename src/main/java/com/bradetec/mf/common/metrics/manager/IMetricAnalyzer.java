package com.bradetec.mf.common.metrics.manager;

/**
 * Turns a statistic into a metric value.
 */
public interface IMetricAnalyzer
{
    /**
     * @return the metric value in slot 0 and its currency timestamp in slot 1.
     */
    public long[] evaluateValue(IStatistic statistic);
}
