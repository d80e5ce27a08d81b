package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Purpose: Find out any possible helpful environmental information.
 * 
 * All methods from this class can return null if they fail.
 */
class HostHelper
{
    private ILogger             m_logger;
	private boolean				m_skipEC2;
	private boolean				m_traceEC2;
	private int					m_timeout;

    HostHelper(ILogger logger, boolean skipEC2, boolean traceEC2, int timeout)
    {
        m_logger = logger;
		m_skipEC2 = skipEC2;
		m_traceEC2 = traceEC2;
		m_timeout = timeout;
    }


	/**
	 * Returns name or IP address which cannot be queried from other hosts
	 * in the same network.
	 * 
	 * <p>We record the actual host name if available. (If not available
	 * then we make some method calls later which induce the host name to
	 * be determined.)
	 * 
	 * <p>If the host does not have a real name then going outside of the
	 * context of Unix doesn't help; so just provide a name.
	 * 
	 * @return	Private host name or IP address.
	 */
	String getPrivateHost()
	{
		// Lookup order: environment variable, then EC2 metadata, then the local canonical name,
		// then "localhost"; the result is never null.
		String result = getEnv("SONIC_PRIVATE_HOSTNAME");
		if (result == null)
		{
			result = queryEC2Metadata("local-hostname");
			if (result == null)
			{
				try
				{
					result = getLocalHostName();
				}
				catch (java.net.UnknownHostException e)
				{
					// getLocalHostName() isn't trying to override a user's host name,
					// so let's dump the stack just to be helpful.
					//
					m_logger.logMessage(
							"Unable to determine private host name (defaulting to \"localhost\"), trace follows...",
							e,
							2);
					result = "localhost";
				}
			}
		}
		return result;
	}


	/**
	 * Returns a public host name for use in graphical user interfaces.
	 * Individual components and messages still use logical names.
	 * 
	 * <p>If the host does not have a public name then going outside of the
	 * context of Unix doesn't help, so a null is be returned.
	 * 
	 * @return	Public host name or IP address.
	 */
	String getPublicHost()
	{
		// Unlike getPrivateHost, there is no local fallback, so null is possible.
		String result = getEnv("SONIC_PUBLIC_HOSTNAME");
		if (result == null)
		{
			result = queryEC2Metadata("public-hostname");
		}
		return result;
	}


	/**
	 * The test environment brokers calls to get environmental variables.
	 * 
	 * @param	name	Environmental variable.
	 * 
	 * @return	Value of the variable.
	 */
	String getEnv(String name)
	{
		return System.getenv(name);
	}


    /**
     * Wrapper for static method InetAddress.getLocalHost().getCanonicalHostName().
     * 
     * <p>The test environment brokers calls into low-level operations such as
     * system services.
     * 
     * @return  The host name or IP address of the local host.
     * 
     * @throws java.net.UnknownHostException    Get/Set host name failed.
     */
    String getLocalHostName()
    throws java.net.UnknownHostException
    {
        return java.net.InetAddress.getLocalHost().getCanonicalHostName();
    }


	/**
	 * Makes an EC2 call to dereference a metadata attribute. To short-
	 * circuit the failed calls when running outside EC2, a final failed
	 * call remembered rather than repeated.
	 * 
	 * @param	attribute	Metadata attribute to dereference.
	 * 
	 * @return	The metadata value.
	 */
	String queryEC2Metadata(String attribute)
	{
		String result = null;

		if (m_skipEC2)
		{
			if (m_traceEC2)
			{
				m_logger.logMessage(
						"Skipping EC2 metadata query for " + attribute,
						7);
			}
			return result;
		}

		// This is the EC2 instance metadata endpoint; m_timeout bounds both connect and read.
		String urlstr = "http://169.254.169.254/latest/meta-data/" + attribute;
		BufferedReader metadataStream = null;
		try
		{
			URL ec2url = new URL(urlstr);
			URLConnection metadata = ec2url.openConnection();
			metadata.setConnectTimeout(m_timeout);
			metadata.setReadTimeout(m_timeout);
			metadataStream = new BufferedReader(
						new InputStreamReader(metadata.getInputStream()));

			String line;
			while ((line = metadataStream.readLine()) != null)
			{
				// The last non-empty line wins, and empty lines never replace an earlier value.
				result = (line.length() > 0) ? line : result;
			}
			if (m_traceEC2)
			{
				m_logger.logMessage(
						"EC2 metadata query '" + urlstr + "' returned '" + result + "'",
						7);
			}
		}
		catch (Throwable t)
		{
			result = null;
			// A 404 (FileNotFoundException) means EC2 answered but lacks the attribute, so later
			// queries are still tried; any other failure disables all later queries.
			if (!(t instanceof java.io.FileNotFoundException))
			{
				m_skipEC2 = true;
			}
			if (m_traceEC2)
			{
				m_logger.logMessage(
						"EC2 metadata query '" + urlstr + "' failed, trace follows...",
						t,
						7);
			}
		}
		finally
		{
			if (metadataStream != null)
			{
				try
				{
					metadataStream.close();
				}
				catch (Throwable t)
				{
					// Ignored.
				}
			}
		}

		return result;
	}
}
