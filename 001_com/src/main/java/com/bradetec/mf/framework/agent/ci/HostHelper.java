/*
 * Resolves the container's private and public host names, preferring answers from the EC2 instance
 * metadata service over local fallbacks. Both getters go through queryEC2Metadata, which shares
 * the m_skipEC2 flag with them. Once a query fails with anything other than FileNotFoundException,
 * the flag stays set. Every later query then returns null without touching the network, so the
 * order of getter calls can change which source is used.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Helper class to work with Private/Public host for local container 
 * when container running on Amazon EC2 or other environment 
 */

class HostHelper 
{
    /**
     * timeout is given in milliseconds and is used as both the connect and the read timeout of
     * each metadata request.
     */
    HostHelper(ILogger logger, boolean skipEC2, boolean traceEC2, int timeout)
	{
		m_logger = logger;
		m_skipEC2 = skipEC2;
		m_traceEC2 = traceEC2;
		m_timeout = timeout;
	}
    
    String getPrivateHost()
    {
    	// A null here means the query was skipped or failed, so the canonical name of the JVM's
    	// local address is used instead.
    	String privateHost = queryEC2Metadata("local-hostname");
    	if (privateHost == null)
    	{
    		try
    		{
    			InetAddress localhost = InetAddress.getLocalHost();
    			privateHost = localhost.getCanonicalHostName();
    		}
    		catch(UnknownHostException e)
    		{
        		m_logger.logMessage("Unable to determine private host name (defaulting to \"localhost\"), "
    				+ "trace follows...", e, 2);
    			privateHost = "localhost";
    		}
    	}
    	
    	return privateHost;
    }
    
    String getPublicHost()
    {
    	String publicHost = queryEC2Metadata("public-hostname");
    	if (publicHost == null)
    	{
    		// Callers get an empty string rather than null when no public host is known.
    		publicHost = "";
    	}
    	
    	return publicHost;
    }
    
    String queryEC2Metadata(String attribute)
    {
    	String result = null;
    	if (m_skipEC2)
    	{
	        if (m_traceEC2)
	        {
	        	m_logger.logMessage("Skipping EC2 metadata query for "+attribute, 7);
	        }
	        return result;
    	}

    	String urlstr = "http://169.254.169.254/latest/meta-data/"+attribute;
    	
    	BufferedReader metadataStream = null;
    	try
        {
        	URL ec2url = new URL(urlstr);
	        URLConnection metadata = ec2url.openConnection();
	        metadata.setConnectTimeout(m_timeout);
	        metadata.setReadTimeout(m_timeout);
	        metadataStream = new BufferedReader(new InputStreamReader(metadata.getInputStream()));
	        String line;
	        while ((line = metadataStream.readLine()) != null)
	        {
	        	// Keeps the last non-empty line, so a body of "a", "", "b" yields "b". An empty
	        	// body leaves result null.
	        	result = line.length() > 0 ? line : result;
	        }
	        if (m_traceEC2)
	        {
	        	m_logger.logMessage("EC2 metadata query '"+urlstr+"' returned '"+result+"'", 7);
	        }
        }
        catch (Throwable t)
        {
            result = null;

            // if we get FileNotFoundException, we can still attempt to query the next attribute
            // for other errors we assume we're not running on AWS EC2, and we will just bypass the service lookup
            // for all other attributes.
            if (!(t instanceof FileNotFoundException))
            {
            	// The flag is never reset, so this failure also disables the query for every later
            	// attribute.
            	m_skipEC2 = true;
            }
            
            if (m_traceEC2)
            {
        	    m_logger.logMessage("EC2 metadata query '"+urlstr+"' failed, trace follows...", t, 7);
            }
        }
        finally
        {
        	try
        	{
        		// The stream is still null if the failure happened before getInputStream returned.
        		if (metadataStream != null)
        		{
        			metadataStream.close();
        		}
        	}
        	catch (Throwable t)
        	{
        		// ignore 
        	}
        }

        return result;
    }

    private ILogger m_logger;
	private boolean m_skipEC2;
	private boolean m_traceEC2;
	private int m_timeout;

}
