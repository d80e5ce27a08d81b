package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A metric value at a point in time.
 */
public interface IMetric extends Serializable
{
    /**
     * MetricsFactory.createMetric(String, IMetric) copies this, the value and the timestamp, but
     * not the triggered alerts.
     */
    public IMetricIdentity getMetricIdentity();

    public long getValue();

    /**
     * @return the time when the value was measured.
     */
    public long getCurrencyTimestamp();

    /**
     * @return the alerts this value triggered, or null.
     */
    public IAlert[] getTriggeredAlerts();
}
