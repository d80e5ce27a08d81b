package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

/**
 * Implementations start or stop one container using the platform-specific methods below.
 */
public interface ILauncherContainerDriver
{
	/**
	 * Launches the container with Unix scripting.
	 *
	 * @throws Exception	Failure launching container.
	 */
	public void launchContainerWithSH() throws Exception;


	/**
	 * Launches a container as a Windows service. The container is placed on the
	 * automatic launch queue so that it will restart when the host machine is
	 * booted.
	 * 
	 * @throws Exception	Failure launching container.
	 */
	public void launchContainerAsWindowsService() throws Exception;


	/**
	 * Installs a container as a Windows service, then starts the service.
	 * After this method is called, the service will automatically be
	 * started on system boots.
	 * 
	 * @throws Exception    Service install failed.
	 */
	public void installAsWindowsServiceAndStart()
	throws Exception;


	/**
	 * Launches the container in a Windows command prompt.
	 *
	 * @throws Exception	Failure launching container.
	 */
	public void launchContainerWithBAT()
	throws Exception;


	/**
	 * Attempts to shutdown the container without tampering with the automatic
	 * launch queue.  We first try an orderly shutdown using the container's
	 * MBeanServer.
	 * 
	 * @param client	Container's JMX connector client.
	 * 
	 * @throws Exception	Failure shutting down container.
	 */
	public void shutdown(JMSConnectorClient client)
	throws Exception;
}
