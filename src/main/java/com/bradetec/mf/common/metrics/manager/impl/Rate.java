package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IMetricAnalyzer to evaluate the rate of change of a statistic.
 * The rate for a statistic is evaluated based on the statistic value and the elapsed time
 * since the last reset, or over the historical interval for historical statistics.
 */
public class Rate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected long  m_factor;
    boolean         DEBUG = false;

    public Rate(MetricsManager metricsManager, long factor )
    {
        super(metricsManager);
        if ( factor < 1 )
        {
            throw new IllegalArgumentException( "Factor cannot be less than 1" );
        }
        m_factor = factor;
    }

    
    /**
     * Returns the rate in slot 0 and the currency timestamp in slot 1.
     */
    public long[] evaluateValue( IStatistic statistic )
    {
        long elapsedTime = 0;
        long[] value = new long[2];
        long lastValue = 0;

        if ( statistic instanceof IHistoricalStatistic )
        {
            long[] values = null;
            synchronized(m_metricsManager)
            {
                synchronized ( statistic )
                {
                    values = ((IHistoricalStatistic)statistic).getLastValues();
                    value[1] = statistic.getCurrencyTimestamp(); // timestamp of the last refresh
                }
                if ( values != null )
                    elapsedTime = m_metricsManager.getElapsedCollectionTime( values.length );

                if ( DEBUG )
                {
                    System.out.println( "Computing " + this + " for historical statistic " + statistic );
                    ((HistoricalStatistic)statistic).printValues();
                    System.out.println( "Elapsed Time:" );
                    m_metricsManager.m_elapsedCollectionTimeStatistic.printValues();
                }
            }

            // historical statistics may have multiple values over an interval. Sum the values together
            // and compute the rate based on the entire historical interval
            if ( values != null )
            {
                for (int i = 0; i < values.length; i++)
                {
                    lastValue += values[i];
                }
            }
        }
        else
        {
            synchronized(m_metricsManager)
            {
                synchronized ( statistic )
                {
                    lastValue = statistic.getCurrentValue();
                    value[1] = statistic.getCurrencyTimestamp();
                    // Measured from the last reset to the currency timestamp.
                    elapsedTime = value[1] - ((Statistic)statistic).m_resetTimestamp;
                }
            }
        }

        // When no time has elapsed, the rate stays 0.
        if (elapsedTime > 0)
        {
            // Compute the rate based on values and elapsed time.
            // Elapsed time is in milliseconds; the factor scales the rate (e.g. 1000 for a rate per second).
            value[0] = Math.round( (double)lastValue*m_factor/elapsedTime );
        }

        if ( DEBUG )
            System.out.println( this + " for " + statistic + " last value = " + lastValue + " elapsed = " + elapsedTime + " value = " + value[0] );

        return value;
    }

    public String toString()
    {
        return "Rate *" + m_factor;
    }
}
