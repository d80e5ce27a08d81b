// Stand-in for the log entry of the log interceptor SDK (com.actional.lg.interceptor.sdk.ILogEntry),
// written from its caller, SonicLogInterceptor: a log record filled field by field, then ended,
// which hands it to the current uplink.
package com.actional.lg.interceptor.sdk;

public interface ILogEntry
{
    public void setLogMessage(String message);

    public void setLoggerName(String loggerName);

    public void setLogLevel(int level);

    public void setLogClassName(String className);

    public void setLogMethodName(String methodName);

    public void setLogThreadID(long threadID);

    public void setLogThreadName(String threadName);

    public void setLogTime(long time);

    /**
     * @return true when the entry was delivered to the uplink
     */
    public boolean end();
}
