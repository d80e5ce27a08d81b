package com.bradetec.mf.common.metrics;

/**
 * A metric value as collected from a source (a component) into history.
 */
public interface IHistoricalMetric extends IMetric
{
    /**
     * @return the name of the metric's source.
     */
    public String getSource();

    /**
     * @return the currency timestamp formatted in the locale of this JVM.
     */
    public String getLocalizedTimestamp();
}
