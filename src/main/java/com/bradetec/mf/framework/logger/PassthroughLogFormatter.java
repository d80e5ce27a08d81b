package com.bradetec.mf.framework.logger;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.INotification;

/**
 * The Java object log format: the metric or notification itself goes to log4j, which renders it
 * through its own object renderers.
 */
class PassthroughLogFormatter implements LogFormatter
{
    public static final PassthroughLogFormatter INSTANCE = new PassthroughLogFormatter();

    private PassthroughLogFormatter()
    {
    }

    /**
     * Returns the metric object itself rather than text, so log4j renders it through whatever
     * object renderer is registered for its class.
     */
    public Object formatHistoricalMetric(IHistoricalMetric metric)
    {
        return metric;
    }

    public Object formatNotification(INotification notification)
    {
        return notification;
    }
}
