// Stand-in for the log entry factory of the log interceptor SDK
// (com.actional.lg.interceptor.sdk.LogEntryFactory), written from its caller, SonicLogInterceptor:
// beginLogEntry gives a new entry while an uplink is configured (UplinkConfig), else null.
package com.actional.lg.interceptor.sdk;

public final class LogEntryFactory
{
    private LogEntryFactory()
    {
    }

    public static ILogEntry beginLogEntry()
    {
        final UplinkConfig uplink = UplinkConfig.getCurrent();
        if (uplink == null)
        {
            return null;
        }
        return new ILogEntry()
        {
            private String m_message;
            private String m_loggerName;
            private int m_level;
            private String m_className;
            private String m_methodName;
            private long m_threadID;
            private String m_threadName;
            private long m_time;

            public void setLogMessage(String message)
            {
                m_message = message;
            }

            public void setLoggerName(String loggerName)
            {
                m_loggerName = loggerName;
            }

            public void setLogLevel(int level)
            {
                m_level = level;
            }

            public void setLogClassName(String className)
            {
                m_className = className;
            }

            public void setLogMethodName(String methodName)
            {
                m_methodName = methodName;
            }

            public void setLogThreadID(long threadID)
            {
                m_threadID = threadID;
            }

            public void setLogThreadName(String threadName)
            {
                m_threadName = threadName;
            }

            public void setLogTime(long time)
            {
                m_time = time;
            }

            public boolean end()
            {
                return uplink.deliver(m_time + "\t" + m_level + '\t' + m_loggerName + '\t' + m_className + '.' + m_methodName
                                      + '\t' + m_threadName + '(' + m_threadID + ")\t" + m_message);
            }
        };
    }
}
