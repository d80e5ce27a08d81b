package com.bradetec.mf.framework.monitor.storage;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.IHistoryStorageListener;

import java.util.Iterator;

/**
 * The collections monitor's store of notification and metric history. The getters give back
 * iterators over IEventHolder objects.
 */
public interface IHistoryStorage
{
    public void open() throws StorageException;

    public void close() throws StorageException;

    /** Time after which stored history expires, in milliseconds. */
    public void setExpireAfter(long expireAfter);

    /** Maximum storage size, in megabytes. */
    public void setMaxStorageSize(long maxStorageSize);

    /**
     * FSStorage keeps one listener: a later call replaces it, and null stops the callbacks.
     */
    public void setHistoryStorageListener(IHistoryStorageListener listener);

    public void clear() throws StorageException;

    /**
     * In FSStorage this only queues the event. A background writer stores it, normally within
     * about two seconds, so a query made at once may not find it.
     */
    public void storeNotification(INotification notification) throws StorageException;

    /**
     * The source string is what the getters' source filters match against.
     */
    public void storeMetrics(IMetric[] metrics, String source) throws StorageException;

    /** Notifications of the given types and sources with an event time from earliest to latest. */
    public Iterator getNotifications(String[] notificationTypes, String[] notificationSources, long latest, long earliest) throws StorageException;

    /** Notifications of the given sources stored from earliest to latest. */
    public Iterator getNotifications(String[] notificationSources, long latest, long earliest) throws StorageException;

    /** Metrics of the given identities and sources with a currency from earliest to latest. */
    public Iterator getMetrics(IMetricIdentity[] metricIDs, String[] componentIdentities, long latest, long earliest) throws StorageException;

    /** Metrics of the given sources stored from earliest to latest. */
    public Iterator getMetrics(String[] componentIdentities, long latest, long earliest) throws StorageException;
}
