package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the average of a statistic.
 * For a historical statistic that counts its updates, the average is the sum of its values over
 * the collection interval divided by the number of updates in that interval (e.g. the mean of
 * the latencies accumulated); for one that does not, it is the mean of its interval values.
 * For other statistics it is the current value divided by the updates since the last reset.
 */
public class Average implements IMetricAnalyzer
{
    /**
     * Returns the rounded average in slot 0 and the currency timestamp in slot 1. With nothing
     * to divide by, the average is 0.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        long sum = 0;
        long count = 0;
        // The statistic's own monitor is held for every read, so values, counts and the timestamp
        // come from one state relative to any update that also locks the statistic.
        synchronized ( statistic )
        {
            if ( statistic instanceof IHistoricalStatistic )
            {
                long[] values = ((IHistoricalStatistic)statistic).getLastValues();
                long[] counts = ((IHistoricalStatistic)statistic).getLastUpdateCounts();
                if ( values != null )
                {
                    for ( int i = 0; i < values.length; i++ )
                        sum += values[i];
                    if ( counts == null )
                    {
                        // Without counts each stored value is one update. For example, values [4,
                        // 6, 8] give 18 / 3 = 6.
                        count = values.length;
                    }
                    else
                    {
                        // Both histories are filled by the same refreshes, newest first.
                        for ( int i = 0; i < counts.length && i < values.length; i++ )
                            count += counts[i];
                    }
                }
            }
            else
            {
                sum = statistic.getCurrentValue();
                count = statistic.getLastUpdateCount();
            }
            value[1] = statistic.getCurrencyTimestamp();
        }

        // For example, a sum of 1000 over 3 updates gives 333.33, which rounds to 333.
        if ( count > 0 )
            value[0] = Math.round( (double)sum/count );

        return value;
    }
}
