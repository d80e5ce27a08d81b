package com.bradetec.mf.framework.monitor.offload;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.IOffloadListener;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Hands the collections monitor's metrics and notifications to an analytics add-on instead of
 * the history storage. The add-on is deployed as a subclass named in a
 * META-INF/services/com.bradetec.mf.framework.monitor.offload.AnalyticsOffloader resource on the
 * container's class path; getInstance() gives back the first one found, or, where none is
 * deployed, an offloader whose isDeployed() answers false and which the monitor leaves aside.
 */
public abstract class AnalyticsOffloader
{
    /**
     * Set on the first getInstance call and kept afterwards, a NotDeployed instance included, so
     * the provider lookup runs only once per class loader.
     */
    private static AnalyticsOffloader m_instance;

    public static synchronized AnalyticsOffloader getInstance()
    {
        if (m_instance == null)
        {
            // The lookup uses this class's own loader, not the thread context loader, so a
            // provider must be visible to that loader. Only the first provider found is used.
            Iterator deployed = ServiceLoader.load(AnalyticsOffloader.class, AnalyticsOffloader.class.getClassLoader()).iterator();
            m_instance = deployed.hasNext() ? (AnalyticsOffloader)deployed.next() : new NotDeployed();
        }
        return m_instance;
    }

    /**
     * Whether an analytics add-on is deployed.
     */
    public boolean isDeployed()
    {
        // Only NotDeployed answers false. A deployed subclass inherits true unless it overrides
        // this.
        return true;
    }

    public abstract void init();

    public abstract void setOffloadListener(IOffloadListener listener);

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public abstract void offloadMetrics(IMetric[] metrics, String source) throws AnalyticsOffloadException;

    public abstract void offloadNotification(INotification notification) throws AnalyticsOffloadException;

    /**
     * Stands where no add-on is deployed: it offloads nothing.
     */
    private static final class NotDeployed extends AnalyticsOffloader
    {
        public boolean isDeployed()
        {
            return false;
        }

        public void init()
        {
        }

        public void setOffloadListener(IOffloadListener listener)
        {
        }

        public void start()
        {
        }

        public void stop()
        {
        }

        public void destroy()
        {
        }

        public void offloadMetrics(IMetric[] metrics, String source) throws AnalyticsOffloadException
        {
            // A caller that offloads without first checking isDeployed gets this exception on
            // every call.
            throw new AnalyticsOffloadException("No analytics offloader is deployed");
        }

        public void offloadNotification(INotification notification) throws AnalyticsOffloadException
        {
            throw new AnalyticsOffloadException("No analytics offloader is deployed");
        }
    }
}
