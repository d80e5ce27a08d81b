package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ClassLoaderFactory;
import com.bradetec.mf.framework.agent.ContainerExitCode;
import com.bradetec.mf.framework.agent.ContainerImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * The main class of a container JVM (started by the launcher's start script, StartContainerCommand
 * and the activation daemon, or called by LaunchContainer in a single-JVM launch): starts the
 * container from its configuration cache, in the working directory, and exits the JVM with the
 * container's exit code once the container has shut down.
 *
 * Usage: Agent &lt;cache directory&gt; &lt;domain.container&gt; &lt;container configuration ID&gt;
 */
public final class Agent
{
    private static final ContainerExitCode s_exitCode = new ContainerExitCode();

    public static void main(String[] args)
    {
        if (args.length != 3)
        {
            System.err.println("Usage: <java> [-Dbradetec.mf.password=<password>] " + Agent.class.getName()
                               + " <cache directory> <domain.container> <container configuration ID>");
            System.exit(2);
        }
        // the launcher passes the containers of a co-located launch as comma-separated lists
        StringTokenizer names = new StringTokenizer(args[1], ",");
        StringTokenizer ids = new StringTokenizer(args[2], ",");
        while (names.hasMoreTokens() && ids.hasMoreTokens())
        {
            start(args[0], names.nextToken(), ids.nextToken());
        }
        exit();
    }

    /**
     * Starts the container and runs it until it exits the JVM.
     */
    public Agent(String cacheHostDirectoryName, String containerName, String containerID)
    {
        start(cacheHostDirectoryName, containerName, containerID);
        exit();
    }

    /**
     * Creates the container (which boots in its constructor) with the global class loader of its
     * components; a container that fails to start exits the JVM.
     */
    private static void start(String cacheHostDirectoryName, String containerName, String containerID)
    {
        setHostProperties();
        try
        {
            URLClassLoader containerClassLoader =
                ClassLoaderFactory.createGlobalLoader(containerName, new URL[0], Agent.class.getClassLoader());
            new ContainerImpl(containerClassLoader, cacheHostDirectoryName, containerName, containerID, null, s_exitCode);
        }
        catch (Throwable e)
        {
            System.err.println("Failed to start container " + containerName + ": " + e.getMessage());
            if (!(e instanceof Exception) || e.getMessage() == null || e.getMessage().indexOf("already running") < 0)
            {
                e.printStackTrace();
            }
            System.exit(e.getMessage() != null && e.getMessage().indexOf("already running") >= 0 ? 13 : 15);
        }
    }

    /**
     * Sets the host names the container reports, as the launcher does for the container JVMs it
     * starts, unless they are set already.
     */
    private static void setHostProperties()
    {
        ILogger logger = new ILogger()
        {
            public void logMessage(String message, int severityLevel)
            {
                System.err.println(message);
            }

            public void logMessage(String message, Throwable exception, int severityLevel)
            {
                System.err.println(message);
                exception.printStackTrace();
            }
        };
        HostHelper hostHelper = new HostHelper(logger, Boolean.getBoolean("bradetec.mf.skipEC2Checks"),
                                               Boolean.getBoolean("bradetec.mf.traceEC2Checks"),
                                               Integer.getInteger("bradetec.mf.timeoutEC2Checks", IContainer.CONTAINER_TIMEOUT_EC2_CHECKS_DEFAULT).intValue());
        if (System.getProperty("bradetec.mf.privateHost") == null)
        {
            String privateHost = hostHelper.getPrivateHost();
            if (privateHost != null)
            {
                System.setProperty("bradetec.mf.privateHost", privateHost);
            }
        }
        if (System.getProperty("bradetec.mf.publicHost") == null)
        {
            String publicHost = hostHelper.getPublicHost();
            if (publicHost != null)
            {
                System.setProperty("bradetec.mf.publicHost", publicHost);
            }
        }
    }

    /**
     * Waits until the container has shut down, then exits with its exit code.
     */
    private static void exit()
    {
        synchronized (s_exitCode)
        {
            while (!s_exitCode.exit())
            {
                try
                {
                    s_exitCode.wait(1000);
                }
                catch (InterruptedException e)
                {
                    // keep waiting for the container
                }
            }
        }
        System.exit(s_exitCode.getExitCode());
    }
}
