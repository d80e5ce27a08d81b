package com.bradetec.mf.framework.monitor.offload;

/**
 * Thrown by the analytics offloader when it fails to offload metrics or a notification.
 */
public class AnalyticsOffloadException extends Exception
{
    /**
     * Checked, so callers of offloadMetrics and offloadNotification must catch or declare it.
     */
    public AnalyticsOffloadException(String message)
    {
        super(message);
    }

    public AnalyticsOffloadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
