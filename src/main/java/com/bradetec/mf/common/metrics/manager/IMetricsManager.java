package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;

import java.util.Map;

/**
 * The side of the metrics manager a component's MBean exposes: which metrics and alerts are
 * enabled, their values, and the refresh and collection intervals.
 */
public interface IMetricsManager
{
    public void init(IComponentContext context);

    public void cleanup();

    /**
     * Same signature as the method in IMetricsRegistrar, so one object can implement both
     * interfaces.
     */
    public void registerAlertNotificationProperties(short category, Map attributes);

    public IMetricInfo[] getMetricsInfo();

    public IMetricIdentity[] enableMetrics(IMetricIdentity[] ids);

    public IMetricIdentity[] disableMetrics(IMetricIdentity[] ids);

    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids);

    public boolean isInstanceEnabled(IMetricIdentity id);

    /**
     * Boolean rather than boolean, so callers may pass null.
     */
    public IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean getTriggeredAlerts);

    public void resetMetrics();

    public IAlert[] getEnabledAlerts(IMetricIdentity[] ids);

    /**
     * Takes no identities, unlike getEnabledAlerts.
     */
    public IAlert[] getActiveAlerts();

    public IAlert[] enableAlerts(IAlert[] alerts);

    public IAlert[] disableAlerts(IAlert[] alerts);

    public long getRefreshInterval();

    /**
     * The interval setters and setRepeatMetricAlerts declare the checked MFException, so callers
     * must catch or declare it.
     */
    public void setRefreshInterval(long refreshInterval) throws MFException;

    public long getCollectionInterval();

    public void setCollectionInterval(long collectionInterval) throws MFException;

    public void setRefreshAndCollectionInterval(long refreshInterval, long collectionInterval) throws MFException;

    public boolean getRepeatMetricAlerts();

    public void setRepeatMetricAlerts(boolean repeatMetricAlerts) throws MFException;
}
