/*
 * Command-line entry point that builds a container's persistent configuration cache by calling
 * ContainerUtil.createContainer with the arguments and true. main accepts one to four arguments,
 * otherwise printing usage and exiting with status 2. The constructor does the work and exits with
 * status 1 after printing the stack trace of any failure.
 */
package com.bradetec.mf.framework.agent;

import java.lang.reflect.InvocationTargetException;

//
// GenerateConfigurationCache - Generate a cache of the configuration for a container.
//
public final class GenerateConfigurationCache
{
	public static void main(String[] args)
	{
		if (args.length < 1 || args.length > 4)
		{
			printUsage();
			System.exit(2);
		}
			new GenerateConfigurationCache(args);
	}

	private GenerateConfigurationCache(String[] args)
	{
		try
		{
			ContainerUtil.createContainer(args, true);
		}
		// Since we are using reflection to call the container, we need to handle 
		// its exceptions appropriately.
		catch (InvocationTargetException e)
		{
			// getTargetException returns the exception thrown inside the reflectively called code,
			// so its trace is printed instead of the wrapper's.
			e.getTargetException().printStackTrace();
			System.exit(1);
		}
		catch (Throwable t)
		{
			// Catches every other failure, errors included, so the process still ends with status
			// 1.
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static void printUsage()
	{
		System.out.println();
		System.out.println("Generates a container's persistent cache.");
		System.out.println();
		System.out.println("Usage: <java> <java_params> [-Dbradetec.mf.password=<password>] com.bradetec.mf.GenerateConfigurationCache <bootfile> <URL> <user> <pwd>");
		System.out.println();
		System.out.println("  <bootfile>  Container XML configuration file. ");
		System.out.println();
		System.out.println("  <password>  Password to decrypt disk based configuration information.");
		System.out.println();
		System.out.println("  <url>       Direct connection URL to management broker(s).");
		System.out.println();
		System.out.println("  <user>      Direct connection user name.");
		System.out.println();
		System.out.println("  <pwd>       Direct connection password.");
		System.out.flush();
	}
}
