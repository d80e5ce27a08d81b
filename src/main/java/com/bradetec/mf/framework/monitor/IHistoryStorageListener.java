package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.runtime.INotification;

/**
 * Told by a history storage of each metric and notification it has stored.
 */
public interface IHistoryStorageListener
{
    /**
     * FSStorage calls this for each metric added to its store, before that write commits.
     */
    public void onMetricStored(IMetric metric);

    /**
     * FSStorage calls this for each queued notification added to its store, also before the
     * commit.
     */
    public void onNotificationStored(INotification notification);
}
