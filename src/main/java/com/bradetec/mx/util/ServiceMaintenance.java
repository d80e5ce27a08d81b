package com.bradetec.mx.util;

/**
 * The work a ServiceMaintainer runs periodically. doMaintenance returns null on success and the exception
 * met otherwise; the maintainer hands that result to setException (kept as the last outcome) and reports
 * changes of accessibility.
 */
public abstract class ServiceMaintenance
{
    /**
     * The last maintenance outcome; null before the first run and after a successful one.
     */
    private Exception m_exception;

    /**
     * Must return null on success; any non-null result marks the service inaccessible.
     */
    public abstract Exception doMaintenance();

    /**
     * Maintenance for one context (the maintainer's context ID); by default the same as doMaintenance().
     */
    public Exception doMaintenance(String contextID)
    {
        return doMaintenance();
    }

    public abstract void onAccessibilityChange(boolean isAccessible);

    public void setException(Exception e)
    {
        m_exception = e;
    }
}
