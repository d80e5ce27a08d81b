package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.runtime.INotification;

/**
 * Told by the analytics offloader of the metrics and notifications it has offloaded.
 */
public interface IOffloadListener
{
    /**
     * Offloaded metrics arrive together as one array; notifications arrive one per call.
     */
    public void onMetricsOffloaded(IMetric[] metrics);

    public void onNotificationOffloaded(INotification notification);
}
