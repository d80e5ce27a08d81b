package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the total of a statistic.
 * For a historical statistic the total is the sum of its values over the collection interval;
 * otherwise it is the current value (e.g. the accumulated updates since the last reset).
 */
public class Total implements IMetricAnalyzer
{
    /**
     * Returns the total in slot 0 and the currency timestamp in slot 1. A historical statistic
     * with no recorded value yet gives 0.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        // The lock keeps the sum and the timestamp from one state of the statistic.
        synchronized ( statistic )
        {
            if ( statistic instanceof IHistoricalStatistic )
            {
                long[] values = ((IHistoricalStatistic)statistic).getLastValues();
                if ( values != null )
                {
                    // The slot starts at 0, so an empty array gives 0. For example, {4, 6, 5}
                    // gives 15. Long addition wraps silently on overflow.
                    for ( int i = 0; i < values.length; i++ )
                        value[0] += values[i];
                }
            }
            else
            {
                value[0] = statistic.getCurrentValue();
            }
            value[1] = statistic.getCurrencyTimestamp();
        }

        return value;
    }
}
