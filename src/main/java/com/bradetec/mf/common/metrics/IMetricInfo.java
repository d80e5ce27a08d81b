package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * Describes a metric a component offers.
 */
public interface IMetricInfo extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    /**
     * @return how the value is evaluated: 0 value, 1 count, 2 total, 3 minimum, 4 maximum,
     * 5 average, 6 to 13 rate and peak rate per 100 ms, second, minute and hour.
     */
    public short getValueType();

    public String getDescription();

    public String getExtendedData();

    /**
     * @return true when the metric sits under an instance name.
     */
    public boolean isInstanceMetric();

    /**
     * @return true when the metric can be enabled and disabled at run time.
     */
    public boolean isDynamic();

    /**
     * Both are false, and the units are null, for metrics built with the six-argument
     * MetricsFactory.createMetricInfo.
     */
    public boolean supportsHighThresholdAlerts();

    public boolean supportsLowThresholdAlerts();

    public String getUnits();

    public boolean isHidden();
}
