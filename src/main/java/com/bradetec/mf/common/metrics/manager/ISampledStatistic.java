package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic whose providers are asked for a value before each refresh.
 */
public interface ISampledStatistic extends IStatistic
{
    /**
     * These providers get this statistic in updateStatistic before each refresh.
     */
    public IStatisticProvider[] getStatisticProviders();
}
