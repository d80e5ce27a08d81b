/*
 * Keeps a fixed-size ring of per-refresh values on top of Statistic's update and interval logic.
 * setNumValues must run before refresh or getLastValues, which throw IllegalStateException until
 * then; it sizes and empties the ring. Each refresh first lets Statistic close the interval, then
 * stores getLastValue() in the ring, except the first refresh after a resize or reset. When built
 * with saveUpdateCounts, a second historical statistic receives the cumulative update count
 * through the same calls, so its history lines up slot for slot with this one.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

/**
 * Implementation of IHistoricalStatistic to hold historical values for a statistic.
 */
public class HistoricalStatistic extends Statistic implements IHistoricalStatistic
{
    /**
     * Ring buffer filled from the highest index downward; null until setNumValues.
     */
    protected long[]                  m_historyValues;
    /**
     * Slot of the newest stored value, or -1 while nothing is stored.
     */
    protected int                     m_beginIndex;
    /**
     * Slot of the oldest stored value; when it is below m_beginIndex the stored run wraps past the
     * array end.
     */
    protected int                     m_endIndex;
    /**
     * While true, the next refresh stores nothing and only clears this flag.
     */
    protected boolean                 m_newHistory = true;
    protected IHistoricalStatistic    m_updateCountsStatistic;

    private boolean DEBUG = false;

    public HistoricalStatistic(short updateMode, boolean intervalMode, boolean saveUpdateCounts)
    {
        super(updateMode, intervalMode);
        m_beginIndex = -1;
        if (saveUpdateCounts)
        {
            m_updateCountsStatistic = (IHistoricalStatistic)StatisticsFactory.createStatistic(
                    (short)0, true, null, (short)1 );
        }
    }

    /**
     * Returns the time of the last refresh, or -1 before any, instead of the current time that
     * Statistic returns for non-sampled statistics.
     */
    public synchronized long getCurrencyTimestamp()
    {
        return m_currencyTimestamp;
    }

    public synchronized long[] getLastValues()
    {
        if (m_historyValues == null)
            throw new IllegalStateException("Number of values not yet set.");

        // Null while the ring is empty, for example after setNumValues and a single refresh.
        if (m_beginIndex < 0)
            return null;
        
        long[] values = null;

        // Values come out newest first. Example with length 3 after five stored values: begin is 2
        // and end is 1, so slot 2 is copied, then slots 0 and 1.
        if (m_beginIndex > m_endIndex)
        {
            // two sections
            int tailCount = m_historyValues.length - m_beginIndex;
            int headCount = m_endIndex + 1;
            values = new long[ tailCount + headCount ];
            System.arraycopy( m_historyValues, m_beginIndex, values, 0, tailCount );
            System.arraycopy( m_historyValues, 0, values, tailCount, headCount );
        }
        else if(m_beginIndex < m_endIndex)
        {
            // One section.
            int count = m_endIndex - m_beginIndex + 1;
            values = new long[ count ];
            System.arraycopy( m_historyValues, m_beginIndex, values, 0, count );
        }
        else
        {
            // Only a single entry in the history at this time
            values = new long[] { m_historyValues[m_beginIndex] };
        }

        return values;
    }


    /**
     * Null when built without saveUpdateCounts; otherwise the count history, in the same
     * newest-first order.
     */
    public long[] getLastUpdateCounts()
    {
        if (m_updateCountsStatistic == null)
            return null;
        return m_updateCountsStatistic.getLastValues();
    }


    public void setNumValues(int numValues)
    {
        // Fewer than two slots is rejected.
        if (numValues < 2)
            throw new IllegalArgumentException("Number of values must be > 1.");
        if ( DEBUG )
            System.out.println( System.currentTimeMillis() + " (" + m_name + ")" + " HistoricalStatistic: setNumValues = " + numValues );
        synchronized (this)
        {
            // Both indexes at -1 mark an empty ring, which the first-store branch in refresh
            // detects.
            m_endIndex = -1;
            m_beginIndex = -1;
            m_historyValues = new long[numValues];
            if (m_updateCountsStatistic != null)
                m_updateCountsStatistic.setNumValues(numValues);

            // Rebases interval tracking to the initial value, so the next getLastValue starts from
            // a clean interval.
            m_currentIntervalValue = m_lastIntervalValue = m_initialValue;
            m_currencyTimestamp = INVALID_TIME;
            m_lastCurrencyTimestamp = INVALID_TIME;
            m_newHistory = true;
        }
    }

    public void refresh()
    {
        if (m_historyValues == null)
            throw new IllegalStateException("Number of values not yet set.");
        synchronized (this)
        {
            super.refresh();
            if (m_updateCountsStatistic != null)
            {
                // Feeds the cumulative update count before refreshing the count statistic, keeping
                // its refresh cycle in step with this one.
                m_updateCountsStatistic.updateValue(getLastUpdateCount());
                m_updateCountsStatistic.refresh();
            }
            if (m_updateMode == Statistic.HIGH_WATER || m_updateMode == Statistic.LOW_WATER)
            {
                // Restarts the water mark from the latest update value, so each interval's peak or
                // trough is measured afresh instead of carrying over the previous interval's
                // extreme.
                m_currentUpdateValue = m_lastUpdateValue;
            }

            // Add our most recent value to the historical collection.
            if (m_newHistory)
            {
                // The first refresh after setNumValues or reset only sets the interval baseline;
                // no value is stored.
                m_newHistory = false;
            }
            else
            {
                // Trace with length 3: the second refresh takes the -1 branch to begin=end=2,
                // later ones move begin to 1 and then 0, and the next wraps begin to 2 and pulls
                // end to 1, so the oldest slot is overwritten.
                if (m_beginIndex > m_endIndex)
                {
                    // already rolling over, pull up both.
                    m_beginIndex--;
                    m_endIndex--;
                    // Once wrapping, end stays one slot behind begin and wraps to the top as well.
                    if (m_endIndex < 0)
                        m_endIndex = m_historyValues.length-1;
                }
                else if (m_beginIndex == -1)
                {
                    // first time.  Start at the last index... slots filled from the top down
                    m_beginIndex = m_endIndex = m_historyValues.length-1;
                }
                else
                {
                    // starting at end... either decremented both or just one.
                    m_beginIndex--;
                    // The ring has just filled: begin wraps to the top, overwriting the oldest
                    // value, and end moves to the next oldest.
                    if (m_beginIndex < 0)
                    {
                        m_beginIndex = m_historyValues.length-1;
                        m_endIndex--;
                        if ( DEBUG )
                        {
                            System.out.println( " HistoricalStatistic.refresh *** Collection interval complete!! " + m_name );
                            printValues();
                        }
                    }
                }
                // Stores the interval result that Statistic.refresh has just computed.
                m_historyValues[m_beginIndex] = getLastValue();
            }
        }
    }
    
    public synchronized void reset()
    {
        // Clears counters through Statistic; then, if a size was set, setNumValues empties the
        // ring and again sets up the skip of the first refresh.
        super.reset();
        m_currentIntervalValue = m_lastIntervalValue = m_currentUpdateValue;
        if (m_historyValues != null)
            setNumValues(m_historyValues.length);
    }


    synchronized void printValues()
    {
        System.out.println( System.currentTimeMillis() + " (" + m_name + ")"  + " History values: begin = " + m_beginIndex + " end = " + m_endIndex );
        String values = " ";
        for ( int i = 0; i < m_historyValues.length; i++ )
        {
            values += " " + m_historyValues[i];
            // Flushes the line once the text passes 72 characters.
            if ( values.length() > 72 )
            {
                System.out.println( values );
                values = " ";
            }
        }
        System.out.println( values );
    }

    public void setName(String name)
    {
        super.setName(name);
        // Keeps the count statistic's name tied to this one's.
        if ( m_updateCountsStatistic != null )
        {
            ((Statistic)m_updateCountsStatistic).m_name = "Count for " + m_name;
        }
    }

    
    public String toString()
    {
        return "HistoricalStatistic@" + Integer.toHexString( hashCode()) + ": name=" + m_name +
               ", updateMode=" + m_updateMode + ", intervalMode=" + m_intervalMode;
    }
}
