package com.bradetec.mf.framework.logger;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.runtime.INotification;

/**
 * Turns a stored metric or notification into the object the logger component hands to log4j.
 */
interface LogFormatter
{
    /**
     * The result is handed to log4j as the message object, so it need not be a String.
     */
    public Object formatHistoricalMetric(IHistoricalMetric metric);

    public Object formatNotification(INotification notification);
}
