package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.util.Map;

/**
 * The side of the metrics manager a component uses to publish its statistics as metrics.
 */
public interface IMetricsRegistrar
{
    /**
     * Registers a statistic as the source of a metric, evaluated by the default analyzer of the
     * metric's value type.
     */
    public void registerMetric(IMetricIdentity id, IStatistic statistic);

    /**
     * Same as the two-argument form, but evaluates with the given analyzer instead of the default
     * analyzer for the value type.
     */
    public void registerMetric(IMetricIdentity id, IMetricAnalyzer analyzer, IStatistic statistic);

    public void unregisterMetric(IMetricIdentity id);

    public void unregisterMetric(IMetricIdentity id, IStatistic statistic);

    /**
     * @return the default analyzer for a value type of IMetricInfo.
     */
    public IMetricAnalyzer getMetricAnalyzer(short valueType);

    /**
     * Same signature as in IMetricsManager.
     */
    public void registerAlertNotificationProperties(short category, Map attributes);

    /**
     * These setters declare MFException just like their IMetricsManager counterparts.
     */
    public void setRefreshInterval(long refreshInterval) throws MFException;

    public void setCollectionInterval(long collectionInterval) throws MFException;

    public void setRepeatMetricAlerts(boolean repeatMetricAlerts) throws MFException;
}
