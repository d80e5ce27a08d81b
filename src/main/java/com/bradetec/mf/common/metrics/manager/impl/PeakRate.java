/*
 * Computes the highest per-interval rate for historical statistics and an average rate since reset
 * for other statistics, scaled by a factor. It returns the rate and the statistic's currency
 * timestamp. On the historical path the rate starts at 0 and only rises, so it is never negative.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the peak rate of change for a statistic.
 * The peak rate for a statistic during any collection or sample interval.  For sampled 
 * statistics an interval refers to the increment of the sampling period.  For historical statistics 
 * an interval refers to the value for each collection interval.
 */
public class PeakRate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected long          m_factor;

    public PeakRate(MetricsManager metricsManager, long factor )
    {
        super(metricsManager);
        // A factor below 1 is rejected.
        if ( factor < 1 )
        {
            throw new IllegalArgumentException( "Factor cannot be less than 1" );
        }

        m_factor = factor;
    }

    
    public long[] evaluateValue( IStatistic statistic )
    {
        long[] value = new long[2];
        value[0] = 0;
        value[1] = statistic.getCurrencyTimestamp();

        if ( statistic instanceof IHistoricalStatistic )
        {
            long[] values = null;
            long[] timeValues;
            // Locks the manager, then the statistic, so the value history and the elapsed-time
            // history are read as one snapshot.
            synchronized(m_metricsManager)
            {
                synchronized ( statistic )
                {
                    values = ((IHistoricalStatistic)statistic).getLastValues();
                }
                timeValues = m_metricsManager.m_elapsedCollectionTimeStatistic.getLastValues();
            }

            if ( values != null )
            {
                int len = values.length;
                // Pairs values with elapsed times slot by slot and ignores slots that only one
                // side has.
                if ( timeValues.length < len )
                {
                    len = timeValues.length;
                }

                for ( int i = 0; i < len; i++ )
                {
                    long intervalRate = 0;
                    long intervalTime = timeValues[i];
                    if ( intervalTime > 0 )
                    {
                        // Example: values {50, 120} and times {1000, 2000} ms with factor 1000
                        // give 50 and 60, so 60 wins; slots with zero time count as 0. Casting to
                        // double first keeps value times factor from overflowing a long.
                        intervalRate = Math.round( (double)values[i]*m_factor/intervalTime );
                    }
                    if ( intervalRate > value[0] )
                        value[0] = intervalRate;
                }
            }
        }
        else
        {
            long elapsedTime;
            synchronized(m_metricsManager)
            {
                synchronized ( statistic )
                {
                    value[0] = statistic.getCurrentValue();
                    // Elapsed time runs from the statistic's last reset to now.
                    elapsedTime = System.currentTimeMillis()-((Statistic)statistic).m_resetTimestamp;
                }
            }

            if (elapsedTime > 0)
            {
                value[0] = Math.round( (double)value[0]*m_factor/elapsedTime );
            }
        }

        return value;
    }

}
