/*
 * Command-line tool that shuts down one container's agent over a JMS connector. main reads
 * optional flags into the static fields, getConnector opens the connection, getAgentProxy builds a
 * proxy for the agent MBean named from domain and container, and shutdown is invoked on that
 * proxy. The finally block disconnects the client whenever a connection was opened.
 */
package com.bradetec.mf.jmx.util;

import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.util.Hashtable;

import javax.management.ObjectName;

public class ShutdownContainer
{	
	/**
	 * These are the defaults used when the matching flag is absent; each can be overridden from
	 * the command line.
	 */
	private static String m_url = "localhost:2506";
	private static String m_username = "Administrator";
	private static String m_password = "Administrator";
	private static String m_domain = "Domain1";
	private static String m_container = "DomainManager";
	
	
	public static void main (String [] args)
	{
		JMSConnectorClient connClient = null;
		try
		{
		    //-- parse the command line arguments
			for (int i = 0; i < args.length; i++){
    			// Arguments without a leading dash are skipped; a flag given last makes args[++i]
    			// throw ArrayIndexOutOfBoundsException, which the catch below prints.
    			if (args[i].startsWith("-")){
    				if (args[i].equalsIgnoreCase("-url")){
    					m_url = args[++i];
    				}
    				else if (args[i].equalsIgnoreCase("-username")){
    					m_username = args[++i];
    				}
    				else if (args[i].equalsIgnoreCase("-password")){
    					m_password = args[++i];
    				}
    				else if (args[i].equalsIgnoreCase("-domain")){
    					m_domain = args[++i];
    				}
    				else if (args[i].equalsIgnoreCase("-container")){
    					m_container = args[++i];
    				}
    				else{
    					throw new Exception("Mismatched argument: " + args[i]);
    				}
    			}    			
		    }
			
			connClient = getConnector(m_url, m_username, m_password);
            getAgentProxy(connClient, m_domain, m_container).shutdown();
		}
		catch (Throwable e)
		{
		    e.printStackTrace();
		    // For a ProxyRuntimeException, the wrapped target exception is printed as well.
		    if (e instanceof ProxyRuntimeException)
		    {
		    	System.err.println("Caused by:");
		    	((ProxyRuntimeException)e).getTargetException().printStackTrace();
		    }
		}
		finally
		{
			if(connClient != null)
			{
				connClient.disconnect();
			}
		}
	}

    
	public static JMSConnectorClient getConnector(String url, String userName, String password) throws Exception
	{

		//-- Create a connection address object from the connection address
		//-- configurations
		Hashtable connHashtable = new Hashtable();
		connHashtable.put ("ConnectionURLs",	url);
		connHashtable.put ("DefaultUser",	  	userName);
		connHashtable.put ("DefaultPassword",	password);
		JMSConnectorAddress connAddr = new JMSConnectorAddress(connHashtable);
		// create the connector client
		JMSConnectorClient jmsConnClient = new JMSConnectorClient ();
		// The second argument is the connect timeout, 30 * 1000 = 30000.
		jmsConnClient.connect (connAddr, 30 * 1000L);
	
		return jmsConnClient;
	}
	
	
	public static IAgentProxy getAgentProxy(JMSConnectorClient connClient, String domain, String container) throws Exception
	{
		// With the defaults this builds the name Domain1.DomainManager:ID=AGENT.
		ObjectName mbean = new ObjectName(domain + "." + container + ":ID=AGENT");
		return MFProxyFactory.createAgentProxy(connClient, mbean);
	}
}
