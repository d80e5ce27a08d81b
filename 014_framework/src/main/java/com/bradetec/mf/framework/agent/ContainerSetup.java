package com.bradetec.mf.framework.agent;

import java.io.File;

/**
 * The places of the containers set up on a host: each container has a working directory
 * "<domain>.<container>" in the host's containers directory.
 */
public final class ContainerSetup
{
    private ContainerSetup()
    {
    }

    /**
     * @return the containers directory of the installation: the one the
     *         bradetec.mf.containers_directory property names, else "Containers" in the
     *         installation directory
     */
    public static File findSonicContainersDir(File sonicHome)
    {
        String containersDir = System.getProperty("bradetec.mf.containers_directory");
        if (containersDir != null && containersDir.length() > 0)
        {
            return new File(containersDir);
        }
        return new File(sonicHome, "Containers");
    }

    /**
     * @return the working directory of the container: "<domain>.<container>" in the containers
     *         directory
     */
    public static File findContainerDir(File containersDir, String domainName, String containerName)
    {
        return new File(containersDir, domainName + "." + containerName);
    }
}
