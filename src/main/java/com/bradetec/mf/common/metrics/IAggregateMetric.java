package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A metric whose values were aggregated from several sources.
 */
public interface IAggregateMetric extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    /**
     * @return the aggregated values.
     */
    public long[] getValues();

    /**
     * @return the names of the sources the values came from.
     */
    public String[] getSources();

    /**
     * There is one time for the whole aggregate, not one per value or source.
     */
    public long getCurrencyTimestamp();
}
