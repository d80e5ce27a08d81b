package com.bradetec.mf.framework.agent;

/**
 * The exit code of a container and the signal that it may exit. The container's shutdown sets
 * both and notifies on this object; the JVM's shutdown hook and the container's main thread
 * (ci.Agent) wait on it.
 */
public final class ContainerExitCode
{
    /**
     * Stays 0 unless shutdown sets a code.
     */
    private int m_exitCode = 0;
    private boolean m_exit = false;

    public synchronized int getExitCode()
    {
        return m_exitCode;
    }

    /**
     * A null exitCode throws NullPointerException on unboxing and keeps the previous code.
     */
    public synchronized void setExitCode(Integer exitCode)
    {
        m_exitCode = exitCode.intValue();
    }

    /**
     * @return true once the container has finished its shutdown and the JVM may exit
     */
    public synchronized boolean exit()
    {
        return m_exit;
    }

    public synchronized void exit(boolean exit)
    {
        m_exit = exit;
    }
}
