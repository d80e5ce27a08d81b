/*
 * Shuts down a named container agent over JMX. main overrides the static defaults from flag and
 * value pairs, opens a connection with getConnector and builds an agent proxy with getAgentProxy,
 * then calls shutdown. Every Throwable is printed, and for a ProxyRuntimeException so is its
 * target exception. The finally block disconnects only when a connection was obtained.
 */
package com.bradetec.mf.jmx.util;

import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.util.Hashtable;

import javax.management.ObjectName;

public class ShutdownContainer {

	/**
	 * These defaults are used when the matching flag is absent; main writes the parsed values into
	 * these static fields.
	 */
	private static String m_url		 		= "localhost:2506";
	private static String m_username	 	= "Administrator";
	private static String m_password 		= "Administrator";
	private static String m_domain			= "Domain1";
	private static String m_container		= "DomainManager";

	public static void main(String[] args) {
		
		JMSConnectorClient jmxClient = null;
		try {
			for (int i = 0; i < args.length; i++) {
				// Flags are matched ignoring case, and arguments not starting with '-' are
				// skipped. A flag given as the last argument makes args[i] run past the end, and
				// the catch below prints that exception.
				if (args[i].startsWith("-")) {
					if (args[i].equalsIgnoreCase("-url")) {
						i++;
						m_url = args[i];
					} else if (args[i].equalsIgnoreCase("-username")) {
						i++;
						m_username = args[i];
					} else if (args[i].equalsIgnoreCase("-password")) {
						i++;
						m_password = args[i];
					} else if (args[i].equalsIgnoreCase("-domain")) {
						i++;
						m_domain = args[i];
					} else if (args[i].equalsIgnoreCase("-container")) {
						i++;
						m_container = args[i];
					} else {
						// An unknown flag stops the run before any connection is attempted.
						throw new Exception("Mismatched argument: " + args[i]);
					}
				}
			}


			jmxClient = getConnector(m_url, m_username, m_password);
		
			IAgentProxy agentProxy = getAgentProxy(jmxClient, m_domain, m_container);
			agentProxy.shutdown();
		} 
		catch(Throwable e) {
			e.printStackTrace();
			if (e instanceof ProxyRuntimeException) {
				System.err.println("Caused by:");
				((ProxyRuntimeException)e).getTargetException().printStackTrace();
			}
		}
		finally {
			// jmxClient is still null when the argument parsing or getConnector failed, so there
			// is nothing to disconnect.
			if(jmxClient != null)
				jmxClient.disconnect();
		}

	}


	public static JMSConnectorClient getConnector(
		String connectionUrl,
		String username,
		String password )
		throws Exception {
		
		// Connect to Container via JMX
		Hashtable connectionInfo = new Hashtable();
		connectionInfo.put("ConnectionURLs", connectionUrl);
		// All three entries are always put, so with this method the user and password are always
		// part of the address.
		connectionInfo.put("DefaultUser", username);
		connectionInfo.put("DefaultPassword", password);
		JMSConnectorAddress connectAddress = new
			JMSConnectorAddress( connectionInfo );

		JMSConnectorClient connector = new JMSConnectorClient();
		connector.connect( connectAddress, 30000);
		
		return connector;
	}

	public static IAgentProxy getAgentProxy(
		JMSConnectorClient connector,
		String domain,
		String agentName )
		throws Exception {
		
		// With domain "Domain1" and agentName "DomainManager" the name is
		// "Domain1.DomainManager:ID=AGENT"; ObjectName throws MalformedObjectNameException if the
		// pieces form an invalid name.
		ObjectName name = new ObjectName( domain + "." + agentName + ":ID=AGENT" );
		IAgentProxy agentProxy = MFProxyFactory.createAgentProxy( connector, name );

		return agentProxy;
	}

}
