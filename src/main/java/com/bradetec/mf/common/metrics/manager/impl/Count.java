package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the count for a statistic.
 * The count for a statistic is the number of times it has been updated.
 */
public class Count implements IMetricAnalyzer
{
    /**
     * Returns the update count in slot 0 and the wall-clock time of the read in slot 1. Holding
     * the statistic's lock keeps the count and timestamp paired.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        synchronized ( statistic )
        {
            value[0] = statistic.getLastUpdateCount();
            value[1] = System.currentTimeMillis();
        }

        return value;
    }
}
