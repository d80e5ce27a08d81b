package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic that keeps the values of its last refresh intervals, over the collection interval.
 */
public interface IHistoricalStatistic extends IStatistic
{
    /**
     * Sets how many interval values are kept; this clears the history.
     */
    public void setNumValues(int numValues);

    /**
     * @return the kept values, newest first, or null while none has been recorded.
     */
    public long[] getLastValues();

    /**
     * @return the number of updates in each kept interval, newest first, or null when the
     * statistic does not count them.
     */
    public long[] getLastUpdateCounts();
}
