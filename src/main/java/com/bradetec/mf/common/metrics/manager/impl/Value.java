package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the value of a statistic.
 * For a historical statistic in interval mode the value is the change over the whole collection
 * interval (the sum of its interval values); otherwise it is the latest value.
 */
public class Value implements IMetricAnalyzer
{
    /**
     * Returns the value in slot 0 and the currency timestamp in slot 1. A historical statistic
     * with no recorded value yet gives 0.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        synchronized ( statistic )
        {
            if ( statistic instanceof IHistoricalStatistic )
            {
                long[] values = ((IHistoricalStatistic)statistic).getLastValues();
                if ( values != null )
                {
                    // The cast requires every historical statistic passed here to extend
                    // Statistic. Any other type throws ClassCastException.
                    if ( ((Statistic)statistic).m_intervalMode )
                    {
                        // Interval values are per-refresh changes, so their sum is the change over
                        // the whole collection. For example, {2, 3, 1} gives 6.
                        for ( int i = 0; i < values.length; i++ )
                            value[0] += values[i];
                    }
                    else
                    {
                        // Outside interval mode only the first slot is reported.
                        value[0] = values[0];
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
