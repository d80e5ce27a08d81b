package com.bradetec.mf.common.metrics.manager;

/**
 * A historical statistic fed by statistic providers.
 */
public interface IHistoricalSampledStatistic extends IHistoricalStatistic, ISampledStatistic
{
}
