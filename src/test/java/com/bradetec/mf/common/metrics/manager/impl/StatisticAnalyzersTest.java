package com.bradetec.mf.common.metrics.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

import org.junit.Test;

/**
 * The statistics the metrics manager refreshes, and the analyzers that turn them into metric
 * values over the history window (the collection interval).
 */
public class StatisticAnalyzersTest
{
    /**
     * Builds a statistic with history and sets how many refresh intervals its window holds.
     */
    private static IHistoricalStatistic historical(short updateMode, boolean intervalMode, short historyMode, int numValues)
    {
        IHistoricalStatistic statistic = (IHistoricalStatistic)
            StatisticsFactory.createStatistic(updateMode, intervalMode, null, historyMode);
        statistic.setNumValues(numValues);
        return statistic;
    }

    @Test
    public void averageAndTotalOverTheWindowOfAnAccumulatingStatistic()
    {
        // as the collections monitor's average metric latency: summed per interval, updates counted
        IHistoricalStatistic latency = historical(IStatistic.ACCUMULATE, true,
            StatisticsFactory.VALUE_AND_UPDATE_COUNT_HISTORY, 2);
        latency.refresh();                                  // first refresh: baseline only
        assertNull(latency.getLastValues());
        // Before any interval has closed, the average is 0 rather than a division by zero.
        assertEquals(0, new Average().evaluateValue(latency)[0]);

        latency.updateValue(10); latency.updateValue(30); latency.refresh();   // 40 in 2 updates
        latency.updateValue(50); latency.refresh();                            // 50 in 1 update
        assertEquals(30, new Average().evaluateValue(latency)[0]);             // 90 / 3
        // Total and Value both give the window sum, 40 + 50 = 90.
        assertEquals(90, new Total().evaluateValue(latency)[0]);
        assertEquals(90, new Value().evaluateValue(latency)[0]);

        // a window of two intervals: the first one drops out
        latency.updateValue(5); latency.updateValue(7); latency.refresh();     // 12 in 2 updates
        // A window of 2 keeps the last two intervals: 50 + 12 = 62, from 1 + 2 = 3 updates.
        assertEquals(62, new Total().evaluateValue(latency)[0]);
        assertEquals(21, new Average().evaluateValue(latency)[0]);             // 62 / 3, rounded
        // Element [1] of an analyzer result carries the statistic's currency timestamp.
        assertEquals(latency.getCurrencyTimestamp(), new Average().evaluateValue(latency)[1]);
    }

    @Test
    public void maximumAndMinimumOverTheWindowOfHighAndLowWaterStatistics()
    {
        IHistoricalStatistic max = historical(IStatistic.HIGH_WATER, false, StatisticsFactory.VALUE_HISTORY, 2);
        max.refresh();
        max.updateValue(5); max.updateValue(9); max.updateValue(3); max.refresh();  // high water 9
        max.updateValue(7); max.refresh();                                        // restarts from 3: 7
        // Maximum over the window {9, 7}.
        assertEquals(9, new Maximum().evaluateValue(max)[0]);
        max.updateValue(2); max.refresh();                                        // restarts from 7: 7
        // The window is now {7, 7}; the 9 has dropped out.
        assertEquals(7, new Maximum().evaluateValue(max)[0]);

        IHistoricalStatistic min = (IHistoricalStatistic)
            StatisticsFactory.createStatistic(IStatistic.LOW_WATER, false, null, StatisticsFactory.VALUE_HISTORY);
        min.setInitialValue(60000L);                        // as the minimum metric latency
        min.setNumValues(2);
        min.refresh();
        min.updateValue(20); min.updateValue(40); min.refresh();   // low water 20
        min.updateValue(30); min.refresh();                        // restarts from 40: 30
        // Minimum over the window {20, 30}.
        assertEquals(20, new Minimum().evaluateValue(min)[0]);

        // without history the analyzers read the running value
        IStatistic running = StatisticsFactory.createStatistic(IStatistic.ACCUMULATE, false, null, StatisticsFactory.NO_HISTORY);
        running.updateValue(10); running.updateValue(20);
        // With no history: 10 + 20 = 30 in 2 updates, giving an average of 15.
        assertEquals(15, new Average().evaluateValue(running)[0]);
        assertEquals(30, new Total().evaluateValue(running)[0]);
    }

    @Test
    public void resetClearsTheHistoryAndTheUpdateCounts()
    {
        IHistoricalStatistic latency = historical(IStatistic.ACCUMULATE, true,
            StatisticsFactory.VALUE_AND_UPDATE_COUNT_HISTORY, 3);
        latency.refresh();
        latency.updateValue(10); latency.refresh();
        latency.updateValue(20); latency.refresh();
        // (10 + 20) / 2 = 15 over the two closed intervals; the window of 3 is not yet full.
        assertEquals(15, new Average().evaluateValue(latency)[0]);

        latency.reset();
        assertNull(latency.getLastValues());
        assertNull(latency.getLastUpdateCounts());
        assertEquals(0, latency.getLastUpdateCount());
        // After a reset, the total over the empty history is 0.
        assertEquals(0, new Total().evaluateValue(latency)[0]);

        latency.updateValue(8); latency.refresh();          // baseline again after the reset
        latency.updateValue(4); latency.refresh();
        // Only the interval after the new baseline counts: 4 in 1 update.
        assertEquals(4, new Average().evaluateValue(latency)[0]);
        assertEquals(1, latency.getLastUpdateCounts().length);
    }

    @Test
    public void resetRestartsTheHighOfASumWaterStatistic()
    {
        // This tracks the high of the running sum, so 10 + 20 gives 30.
        IStatistic high = StatisticsFactory.createStatistic(IStatistic.HIGH_SUM_WATER, false, null, StatisticsFactory.NO_HISTORY);
        high.updateValue(10); high.updateValue(20); high.refresh();
        assertEquals(30, high.getCurrentValue());
        high.reset();
        high.updateValue(5); high.refresh();               // the high before the reset is gone
        assertEquals(5, high.getCurrentValue());
    }

    @Test
    public void movingAHighThresholdPastTheLastValueTriggersTheAlert()
    {
        Alert alert = new Alert(MetricsFactory.createMetricIdentity("queue.messages.Count"), true, 100);
        // 80 stays under the threshold of 100, so no alert.
        assertFalse(alert.check(80, false));
        assertFalse(alert.setThresholdValue(120));         // raised: 80 stays under it
        assertFalse(alert.isExceeded());
        // Changing the threshold re-checks it against the last value, 80, and reports whether the
        // alert now holds.
        assertTrue(alert.setThresholdValue(50));           // lowered below 80
        assertTrue(alert.isExceeded());
    }

    @Test
    public void aWildcardPatternMatchesWhenItsLastPieceAlsoStandsEarlier()
    {
        // The trailing c of a*c also occurs earlier in abcxc, yet the match must still end at the
        // last c. abcx, with no c at the end, fails.
        IMetricIdentity pattern = MetricsFactory.createMetricIdentity(new String[] { "queue", "a*c" });
        assertTrue(MetricsFactory.createMetricIdentity(new String[] { "queue", "abcxc" }).isInstanceOf(pattern));
        assertFalse(MetricsFactory.createMetricIdentity(new String[] { "queue", "abcx" }).isInstanceOf(pattern));
    }
}
