package com.bradetec.mf.interceptor.actional.soniclog;

/**
 * A container log message as SonicLogInterceptor hands it on: the component that logged it (the
 * container itself when none), its level, and where it was logged from, the first caller outside
 * the container's logging classes.
 */
final class SonicLoggingEvent
{
    private static final String CONTAINER_ID = "CONTAINER";

    private String m_componentId;
    private String m_message;
    private int m_level;
    private long m_timestamp;
    private Thread m_thread;
    private String m_className = "";
    private String m_methodName = "";

    /**
     * The timestamp and the thread are taken here, so they describe when the event was built, not
     * when it is delivered later.
     */
    SonicLoggingEvent(String category, String message, int level)
    {
        m_componentId = category == null ? CONTAINER_ID : category;
        m_message = message == null ? "" : message;
        m_level = level;
        m_timestamp = System.currentTimeMillis();
        m_thread = Thread.currentThread();

        // The stack is captured inside this constructor, so the first frames are logging frames.
        // If every frame belongs to a logging class, the class and method names stay empty
        // strings.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++)
        {
            String className = stack[i].getClassName();
            if (!isLoggingClass(className))
            {
                m_className = className;
                m_methodName = stack[i].getMethodName();
                break;
            }
        }
    }

    private static boolean isLoggingClass(String className)
    {
        // Matching is by prefix. The package test therefore covers this class and every class in
        // its package, and any class whose name merely begins with one of the listed names is
        // skipped too.
        return className.startsWith(SonicLoggingEvent.class.getPackage().getName())
            || className.startsWith("com.bradetec.mf.framework.agent.ContainerImpl")
            || className.startsWith("com.bradetec.mf.framework.agent.AbstractMBean")
            || className.startsWith("com.bradetec.mf.framework.agent.ComponentMBean");
    }

    String getComponentId()
    {
        return m_componentId;
    }

    String getMessage()
    {
        return m_message;
    }

    int getLevel()
    {
        return m_level;
    }

    long getTimestamp()
    {
        return m_timestamp;
    }

    long getThreadId()
    {
        return m_thread.getId();
    }

    /**
     * The thread is held by reference, so its name is read when asked. It reflects any rename made
     * after the event was created.
     */
    String getThreadName()
    {
        return m_thread.getName();
    }

    String getClassName()
    {
        return m_className;
    }

    String getMethodName()
    {
        return m_methodName;
    }
}
