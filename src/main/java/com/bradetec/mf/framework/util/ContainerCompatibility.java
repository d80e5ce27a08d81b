package com.bradetec.mf.framework.util;

import java.util.HashMap;

/**
 * Records the release of each container that reached the Directory Service (through ping or
 * cache reconciliation), keyed by container id; the latest report wins.
 */
public class ContainerCompatibility
{
    // container id -> short[] {major, minor, point, build}
    private static HashMap m_containerVersions = new HashMap();

    private ContainerCompatibility()
    {
    }

    public static void addContainer(String containerID, short majorVersion, short minorVersion,
            short pointVersion, short buildNumber)
    {
        // HashMap is not thread-safe, so every access must hold this lock. A later report for the
        // same id replaces the earlier array.
        synchronized (m_containerVersions)
        {
            m_containerVersions.put(containerID, new short[] {majorVersion, minorVersion, pointVersion, buildNumber});
        }
    }
}
