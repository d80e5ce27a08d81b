/*
 * Statistic whose currency timestamp, through Statistic.getCurrencyTimestamp, is the time of its
 * last refresh rather than the current time, and which carries the providers it was built with.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 * Implementation of ISampledStatistic interface to hold a sampled statistic.
 */
public class SampledStatistic extends Statistic implements ISampledStatistic
{
    /**
     * Stored and returned as the same array reference; it is never copied.
     */
    public IStatisticProvider[] m_providers;

    public SampledStatistic(short updateMode, boolean intervalMode, IStatisticProvider[] providers)
    {
        super(updateMode, intervalMode);
        m_providers = providers;
    }

    public IStatisticProvider[] getStatisticProviders()
    {
        return m_providers;
    }

    public String toString()
    {
        return "SampledStatistic@" + Integer.toHexString(hashCode()) + ": name=" + m_name + ", updateMode=" + m_updateMode + ", intervalMode=" + m_intervalMode;
    }
}
