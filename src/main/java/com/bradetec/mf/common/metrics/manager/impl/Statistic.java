package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Implementation of IStatistic interface to hold a statistic.
 */
public class Statistic implements IStatistic
{
    public short    m_updateMode;
    public boolean  m_intervalMode;

    // when 'true', writes verbose logging to the sysout
    private boolean DEBUG = false;


    //
    // An 'update' refers to how statistic is updated. I.e., how it changes.
    // An 'interval' represents the period during which changes get applied to the 'current' statistic value.
    protected long                      m_currentUpdateValue;    // current value of the statistic
    protected long                      m_currentMinMaxValue;    // min/max of the accumulated value; used by the high/low sum water statistics
    protected long                      m_lastUpdateValue;       // last value set via updateValue
    protected long                      m_numUpdates;            // number of updates (via updateValue)
    protected long                      m_currentIntervalValue;  // current value for a statistic during an interval
    protected long                      m_lastIntervalValue;     // last value for a statistical interval
    protected long                      m_currencyTimestamp   = INVALID_TIME; // last time this statistic was refreshed.
    protected long                      m_lastCurrencyTimestamp = INVALID_TIME; // time this statistic was refreshed prior to the current refresh
    public long                         m_resetTimestamp = INVALID_TIME;
    protected long                      m_initialValue = 0;
    protected boolean                   m_isVirgin = true;

    protected static final long INVALID_TIME = -1;
    
    String                              m_name;

    /**
     * Construction of a statistic by the StatisticsFactory.
     * @param updateMode how the statistic is updated
     * @param intervalMode how the updated values get recorded
     */
    public Statistic(short updateMode, boolean intervalMode)
    {
        m_updateMode = updateMode;
        m_intervalMode = intervalMode;
        initializeStatistic();
    }


    /**
     * Sum-water modes report the extreme captured at the last refresh. All other modes report the
     * running update value.
     */
    public synchronized long getCurrentValue()
    {
        // How the 'current' value is computed depends on the update mode.
        // Basically if it's the min or max of a min/max statistic, then return
        // the last computed value.  For all other statistics, return the
        // current update value.
        if (m_updateMode != HIGH_SUM_WATER && m_updateMode != LOW_SUM_WATER)
            return m_currentUpdateValue;
        return m_currentIntervalValue;
    }


    /**
     * In interval mode this is the change over the last refresh interval. For example, 30 at the
     * previous refresh and 45 now give 15.
     */
    public synchronized long getLastValue()
    {
        // Even though this is a non-historical statistic, it tracks the last value for the interval.
        // This value depends upon the refresh operation.
        return (m_intervalMode) ? (m_currentIntervalValue - m_lastIntervalValue) : m_currentIntervalValue;
    }


    public long getLastUpdateCount()
    {
        return m_numUpdates;
    }


    /**
     * Only sampled statistics report their last refresh time. All others report the time of the
     * call.
     */
    public synchronized long getCurrencyTimestamp()
    {
        // The current timestamp for a statistic is set via the refresh operation.
        // In the case of non-sampled statistics, the value is set based on current time.
        // Sampled statistics implement their own logic.
        if (this instanceof ISampledStatistic)
        {
            return m_currencyTimestamp;
        }
        else
        {
            return System.currentTimeMillis();
        }
    }

    
    /**
     * Returns -1 until two refreshes have happened.
     */
    public synchronized long getLastRefreshCycleDuration()
    {
        if ( m_lastCurrencyTimestamp == INVALID_TIME || m_currencyTimestamp == INVALID_TIME )
            return INVALID_TIME;
        return m_currencyTimestamp - m_lastCurrencyTimestamp;
    }

    
    /**
     * In DELTA mode the first update is taken against the initial value. High and low water
     * compare against the current value, which refresh re-bases only in HistoricalStatistic.
     */
    public synchronized void updateValue(long value)
    {
        m_numUpdates++;
        long previousValue = m_lastUpdateValue;
        m_lastUpdateValue = value;
        switch (m_updateMode)
        {
            case DIRECT:
                m_currentUpdateValue = value;
                break;
            case DELTA:
                m_currentUpdateValue = value-previousValue;
                break;
            case ACCUMULATE:
                m_currentUpdateValue += value;
                break;
            case HIGH_WATER:
                if (value > m_currentUpdateValue)
                    m_currentUpdateValue = value;
                break;
            case LOW_WATER:
                if (value < m_currentUpdateValue)
                    m_currentUpdateValue = value;
                break;
            case HIGH_SUM_WATER:
                m_currentUpdateValue += value;
                if ( m_currentUpdateValue > m_currentMinMaxValue )
                    m_currentMinMaxValue = m_currentUpdateValue;
                break;
            case LOW_SUM_WATER:
                m_currentUpdateValue += value;
                if ( m_currentUpdateValue < m_currentMinMaxValue )
                    m_currentMinMaxValue = m_currentUpdateValue;
                break;
            default:
                break;
        }
        m_isVirgin  = false;
        if ( DEBUG )
        {
            System.out.println( System.currentTimeMillis() + " (" + this + ")" + " Updated value = " + value + " currentUpdateValue = " + m_currentUpdateValue + " count = " + m_numUpdates );
        }
    }


    /**
     * Sum-water modes publish the interval's extreme, then restart tracking from the running sum
     * so the next interval starts fresh.
     */
    public synchronized void refresh()
    {
        if ( DEBUG )
        {
            System.out.println( System.currentTimeMillis() + " (" + this + ")" + " Refreshing Statistic - current value = " + m_currentUpdateValue );
        }

        m_lastIntervalValue = m_currentIntervalValue;

        switch (m_updateMode)
        {
            case DIRECT:
            case DELTA:
            case ACCUMULATE:
            case LOW_WATER:
            case HIGH_WATER:
                // the bounded update modes use current update value to track intermediate values
                m_currentIntervalValue = m_currentUpdateValue;
                break;
            case HIGH_SUM_WATER:
            case LOW_SUM_WATER:
                // the min/max statistics track the accumulated value.
                // this is summed up only within an interval.
                m_currentIntervalValue = m_currentMinMaxValue;
                m_currentMinMaxValue = m_currentUpdateValue;
                break;
            default:
                break;
        }
        m_lastCurrencyTimestamp = m_currencyTimestamp;
        m_currencyTimestamp = System.currentTimeMillis();
        m_isVirgin = false;
    }


    /**
     * Also restarts the reset timestamp that Rate and PeakRate measure elapsed time from.
     */
    private void initializeStatistic()
    {
        m_currentUpdateValue = m_lastUpdateValue = m_currentMinMaxValue = m_initialValue;
        m_numUpdates = 0;
        m_currentIntervalValue = m_lastIntervalValue = m_currentUpdateValue;
        m_currencyTimestamp = INVALID_TIME;
        m_lastCurrencyTimestamp = INVALID_TIME;
        m_resetTimestamp = System.currentTimeMillis();
        m_isVirgin  = true;
    }

    public synchronized void reset()
    {
        initializeStatistic();
    }


    /**
     * Only allowed before any update or refresh. It then re-initializes every value from the new
     * start.
     */
    public synchronized void setInitialValue( long value )
    {
        if (!m_isVirgin)
            throw new IllegalStateException("Cannot reset initial value after usage.");
        m_initialValue = value;
        reset();
    }


    public void setName(String name)
    {
        m_name = name;
    }


    public String toString()
    {
        return "Statistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" + m_intervalMode;
    }
}
