package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the minimum of a statistic.
 * For a historical statistic the minimum is the lowest of its values over the collection
 * interval; otherwise it is the current value (the low water mark of a LOW_WATER statistic).
 */
public class Minimum implements IMetricAnalyzer
{
    /**
     * Returns the minimum in slot 0 and the currency timestamp in slot 1. A historical statistic
     * with no recorded value yet gives 0.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        // Locking the statistic keeps the minimum and the timestamp from one state. A Statistic's
        // synchronized methods lock this same object.
        synchronized ( statistic )
        {
            if ( statistic instanceof IHistoricalStatistic )
            {
                long[] values = ((IHistoricalStatistic)statistic).getLastValues();
                if ( values != null )
                {
                    // Seeding from the first element rather than the zero default means
                    // all-positive values are not masked by 0. For example, {5, 3, 8} gives 3.
                    value[0] = values[0];
                    for ( int i = 1; i < values.length; i++ )
                    {
                        if ( values[i] < value[0] )
                            value[0] = values[i];
                    }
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
