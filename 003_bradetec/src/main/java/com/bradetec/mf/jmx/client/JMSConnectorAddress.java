package com.bradetec.mf.jmx.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Helper class to aid in forming the JMS Connector addressing.
 */
public final class JMSConnectorAddress
{
    /**
     * The Hashtable is kept by reference, so later changes by the caller show through getEnv() and
     * equals().
     */
    private Hashtable m_env = null;
    private String    m_managementNode;
    private String    m_serverIdentity;

    public JMSConnectorAddress(Hashtable env)
    {
        m_env = env;
    }
    /**
     * Allows for setting the Management Node short name and host. 
     * This can be a FQNM of the form <shortName>:<host>:<port>.
     * 
     * @param managementNode
     */
    public void setManagementNode(String managementNode)
    {
        m_managementNode = managementNode;
    }
    /**
     * Returns the Management Node name specified. This can be a FQNM
     * of the form <shortName>:<host>:<port> 
     * 
     * @return String
     */
    public String getManagementNode()
    {
        return m_managementNode;
    }
    /** 
     * Set the ConnectorAddressTarget for the Connection
     * 
     * @param serverIdentity the address, may be null
     * @throws IllegalArgumentException if the address is not of format <domain>.<container>
     */
    public void setServerIdentity(String serverIdentity)
    {
        if ( serverIdentity == null )
        {
        	m_serverIdentity = serverIdentity;
        	return;
        }
        // Returning the delimiters makes "dom.cont" yield exactly three tokens: "dom", ".",
        // "cont". Both "dom.a.b" (five tokens) and "dom" (one) fail the count.
        StringTokenizer target = new StringTokenizer(serverIdentity,".",true);
        
    	String error = "Identity does not supply values of the format \"<domain>.<container>\": " + serverIdentity; 
    	
    	if ( target.countTokens() != 3 )
    	{
    		throw new IllegalArgumentException("Identity not of format \"<domain>.<container>\": " + serverIdentity);
    	}

    	// With three tokens and "." as delimiter, the middle token is always "."; these checks
    	// guard the shape.
    	if 	( target.nextToken().length() == 0 || target.nextToken().equals(".") == false || target.nextToken().length() == 0 )
    	{
        	throw new IllegalArgumentException(error);
    	}
    	else
    	{
    		m_serverIdentity = serverIdentity;
    	}
    }
    /** 
     * Get the ID of the target container.
     * @return String 
     */
    public String getServerIdentity()
    {
        return m_serverIdentity;
    }
    /**
     * @return Hashtable of environment to use while connecting
     */
    public Hashtable getEnv()
    {
        return m_env;
    }
    /**
     * Compare the supplied object to this object. Two JMSConnectorAddress
     * objects are equal if and only if their environment values are equal.
     * @param obj JMSConnectorAddress with same environment values.
     * 
     */
    public boolean equals (Object obj)
    {
        if (!(obj instanceof JMSConnectorAddress)) return false;
        Hashtable otherTable = ((JMSConnectorAddress)obj).getEnv();
        // Only the environment is compared; the management node and server identity do not affect
        // equality.
        if (m_env.size() != otherTable.size()) return false;
        Enumeration envKeys = m_env.keys();
        while(envKeys.hasMoreElements())
        {
            Object key = envKeys.nextElement();
            Object value = m_env.get(key);
            Object otherValue = otherTable.get(key);
            // A null lookup also covers a key missing from the other table; the size check
            // beforehand makes the comparison symmetric.
            if (otherValue == null) 
            {
                return false;
            }
            else 
            {
                if (!value.equals(otherValue))
                {
                    return false;   
                }
            }
        }
        return true;
    }
    
    /**
     * The secondary-URL, secondary-node and backup-on-failure accessors store nothing; getters
     * always return null or false.
     */
    public void setSecondaryConnectionURLs(String urls) {    
    }
    public String getSecondaryConnectionURLs() {
        return null;
    }
    public void setSecondaryNode(String nodes) {    
    }
    public String getSecondaryNode() {
        return null;
    }
    public void setTryDSAndAMBackupsOnFailure(Boolean backup) {        
    }
    public Boolean getTryDSAndAMBackupsOnFailure() {
        return new Boolean(false);
    }  
    
    /**
     * Constant hash code, consistent with equals(); this class is not
     * intended for use in hashed data structures.
     */
	public int hashCode() {
		// A constant value keeps hashCode consistent with the env-only equals().
		return 0;
	}
}
