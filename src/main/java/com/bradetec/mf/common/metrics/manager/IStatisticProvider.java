package com.bradetec.mf.common.metrics.manager;

/**
 * Supplies the samples of a sampled statistic.
 */
public interface IStatisticProvider
{
    /**
     * Called before each refresh: update the statistic with the current sample.
     */
    public void updateStatistic(ISampledStatistic statistic);

    /**
     * Called after the statistic has been reset.
     */
    public void resetStatistic(ISampledStatistic statistic);
}
