package com.bradetec.mf.framework.agent.ci;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Installs launchers and hands out a per-container driver; the lookups return null when the
 * working directory has no launcher installed.
 */
public interface ILauncherDriver
{
	/**
	 * Installs a launcher. The installation process regenerates shell
	 * scripts to enshrine the new DS location.
	 * 
	 * @param dsBootFileJar     DS boot file, as a path to a DS Boot Jar File.
	 * 
	 * @throws IOException	Install failed.
	 */
	public void install(String dsBootFileJar)
	throws IOException;


	/**
	 * Initializes a launcher Driver based on an existing known good install
	 */
	public void initFromExistingInstall(String containerName);


	/**
	 * Retrieves the launcher's version. This method will return null
	 * unless the current working directory has a launcher installed.
	 *
	 * @return  The launcher version.
	 */
	public String getLauncherVersion();


	/**
	 * Get the directory in which the a launcher is installed. This method
	 * will return null unless the current working directory has a
	 * launcher installed.
	 * 
	 * @return  The launcher's installation directory.
	 */
	public File getLauncherDir();


	/**
	 * Creates an instance of the ILauncherContainerDriver for the requested container
	 * based on the properties and options specified in the ContainerResource.
	 * 
	 * @param props    the properties used to configure the container resource
	 * 
	 * @return  An instance of an ILauncherContainerDriver for the requested container
	 * 
	 * @throws Exception    failuring setting up the container
	 */
	public ILauncherContainerDriver setupContainer(Properties props)
	throws Exception;


	/**
	 * Creates an instance of the ILauncherContainerDriver for the requested container
	 * based on the properties and options specified in the ContainerResource.
	 * 
	 * @param containerName    the name of the container to get driver for
	 * 
	 * @return  An instance of an ILauncherContainerDriver for the requested container
	 * 
	 * @throws IOException    failure getting driver
	 */
	public ILauncherContainerDriver getContainer(String containerName)
	throws IOException;
}
