package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.metrics.manager.impl.HistoricalSampledStatistic;
import com.bradetec.mf.common.metrics.manager.impl.HistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.impl.SampledStatistic;
import com.bradetec.mf.common.metrics.manager.impl.Statistic;

/**
 * Creates the statistics components register with the metrics manager.
 */
public final class StatisticsFactory
{
    /** The statistic keeps no history. */
    public static final short NO_HISTORY = 0;
    /** The statistic keeps its refreshed values over the collection interval. */
    public static final short VALUE_HISTORY = 1;
    /** The statistic also keeps the number of updates of each refresh interval. */
    public static final short VALUE_AND_UPDATE_COUNT_HISTORY = 2;

    /**
     * Private so the class is used only through its static factory method.
     */
    private StatisticsFactory()
    {
    }

    /**
     * @param updateMode   how updates combine, one of the IStatistic update modes
     * @param intervalMode if true, the value of a refresh interval is the change over it,
     *                     otherwise the value at its end
     * @param providers    the providers sampled before each refresh, or null for a statistic the
     *                     caller updates itself
     * @param historyMode  NO_HISTORY, VALUE_HISTORY or VALUE_AND_UPDATE_COUNT_HISTORY
     * @return an ISampledStatistic when providers are given, an IHistoricalStatistic when a
     *         history is asked for
     */
    public static IStatistic createStatistic(short updateMode, boolean intervalMode,
                                             IStatisticProvider[] providers, short historyMode)
    {
        // Only historyMode is validated here; updateMode and intervalMode are passed on unchecked.
        switch (historyMode)
        {
            case NO_HISTORY:
                // Only null selects a caller-updated statistic. An empty providers array still
                // gives a sampled statistic.
                if (providers == null)
                    return new Statistic(updateMode, intervalMode);
                return new SampledStatistic(updateMode, intervalMode, providers);
            case VALUE_HISTORY:
            case VALUE_AND_UPDATE_COUNT_HISTORY:
                // VALUE_HISTORY keeps values only. VALUE_AND_UPDATE_COUNT_HISTORY also keeps the
                // update counts that getLastUpdateCounts returns.
                boolean withUpdateCounts = (historyMode == VALUE_AND_UPDATE_COUNT_HISTORY);
                if (providers == null)
                    return new HistoricalStatistic(updateMode, intervalMode, withUpdateCounts);
                return new HistoricalSampledStatistic(updateMode, intervalMode, withUpdateCounts, providers);
            default:
                // Any other value, for example 3, is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid history mode: " + historyMode);
        }
    }
}
