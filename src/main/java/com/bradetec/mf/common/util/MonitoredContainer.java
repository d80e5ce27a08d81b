package com.bradetec.mf.common.util;

/**
 * An entry of the monitored container list: the logical path of a container's configuration and
 * whether the container is launched automatically.
 */
public class MonitoredContainer {

    private String  m_containerLogicalPath;
    private boolean m_autoLaunch;

    /**
     * Both values are fixed here; the class has no setters.
     */
    public MonitoredContainer(String containerLogicalPath, boolean autoLaunch)
    {
        m_containerLogicalPath = containerLogicalPath;
        m_autoLaunch = autoLaunch;
    }

    public String getContainerLogicalPath()
    {
        return m_containerLogicalPath;
    }

    public boolean isAutoLaunch()
    {
        return m_autoLaunch;
    }
}
