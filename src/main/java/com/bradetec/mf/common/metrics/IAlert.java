package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A threshold on a metric: a high alert fires when the value goes above the threshold, a low
 * alert when it goes below.
 */
public interface IAlert extends Serializable
{
    /**
     * Alerts built by MetricsFactory.createAlert and createAlerts always have an identity here,
     * since both reject a null one.
     */
    public IMetricIdentity getMetricIdentity();

    /**
     * createAlerts gives every alert it builds the same direction, with one threshold per decoded
     * value.
     */
    public boolean isHighThreshold();

    public long getThresholdValue();

    /**
     * @return true while the last checked value exceeds the threshold.
     */
    public boolean isExceeded();

    /**
     * Records a new metric value.
     *
     * @return true when the value newly exceeds the threshold (or, with ignoreAlertIntervals,
     * exceeds it again).
     */
    public boolean check(long newVal, boolean ignoreAlertIntervals);

    /**
     * @return true when this alert's metric falls under the other alert's metric with the same
     * direction and threshold.
     */
    public boolean isInstanceOf(IAlert alert);

    /**
     * @return the alert enabled on an instance pattern that this instance alert was created for,
     * or null.
     */
    public IAlert getParent();

    /**
     * @return true when this alert is on the given metric identity.
     */
    public boolean sameMetricIdentity(IMetricIdentity metricId);
}
