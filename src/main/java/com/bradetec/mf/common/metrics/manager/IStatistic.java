package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic a component updates and the metrics manager refreshes once per refresh interval.
 * The update mode says how an update combines with the current value.
 */
public interface IStatistic
{
    /** The update replaces the current value. */
    public static final short DIRECT = 0;
    /** The current value is the difference between the update and the previous update. */
    public static final short DELTA = 1;
    /** The update is added to the current value. */
    public static final short ACCUMULATE = 2;
    /** The current value is the highest update. */
    public static final short HIGH_WATER = 3;
    /** The current value is the lowest update. */
    public static final short LOW_WATER = 4;
    /** Updates are summed; refresh publishes the highest sum reached in the interval. */
    public static final short HIGH_SUM_WATER = 5;
    /** Updates are summed; refresh publishes the lowest sum reached in the interval. */
    public static final short LOW_SUM_WATER = 6;

    /**
     * The effect depends on the update mode. For updates 3 then 4, ACCUMULATE gives 7, HIGH_WATER
     * gives 4 and DELTA gives 1. For updates 3, -5, 4, the running sums are 3, -2, 2, so
     * HIGH_SUM_WATER publishes 3 and LOW_SUM_WATER publishes -2.
     */
    public void updateValue(long value);

    /**
     * Ends the current refresh interval.
     */
    public void refresh();

    /**
     * Returns the statistic to its initial value.
     */
    public void reset();

    /**
     * Sets the value the statistic starts from; only allowed before it is used.
     */
    public void setInitialValue(long value);

    public long getCurrentValue();

    /**
     * @return the number of updates since the last reset.
     */
    public long getLastUpdateCount();

    /**
     * @return the time of the value the statistic reports.
     */
    public long getCurrencyTimestamp();
}
