package com.bradetec.mf.jmx.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class represents the address used to connect to a remote MBean server.
 * 
 */
public final class JMSConnectorAddress
{

    private Hashtable       m_env;
    private String          m_managementNode;
    private String          m_serverIdentity;
    
    
    
    /**
     * The table is kept as given, not copied. Later changes to it change this address's equality.
     */
    public JMSConnectorAddress( Hashtable env )
    {
        m_env = env;
    }
    
    
    

    /**
     * This method sets the fully-qualified node name for the
     * MF container.
     * 
     * @param node  The fully-qualifed node name.
     */
    public void setManagementNode( String node )
    {
        m_managementNode = node;
    }

    /**
     * This method gets the fully-qualified node name for the
     * MF container. 
     * 
     * @return  The fully-qualifed node name.
     */
    public String getManagementNode()
    {
        return(m_managementNode);
    }


    
    /**
     * This method sets the fully-qualified server identity for the Server in
     * the MF container.
     * 
     * @param identity  The fully-qualifed server identity in "domain.container" format.
     *
     * @throws IllegalArgumentException  The identity was malformed 
     */
    public void setServerIdentity( String identity )
    {
        // Null clears the identity without any format check.
        if ( identity == null )
        {
            m_serverIdentity = identity;
        }
        else
        {
            // Delimiters are returned as tokens, so "dom.cont" yields "dom", ".", "cont". "a.b.c"
            // yields five tokens and ".c" yields two, and both are rejected.
            StringTokenizer st = new StringTokenizer(identity,".",true);
            if(st.countTokens() != 3 )
            {
                throw (new java.lang.IllegalArgumentException("Identity not of format \"<domain>.<container>\": " + identity));
            }
            
            String field1 = st.nextToken();
            String field2 = st.nextToken();
            String field3 = st.nextToken();

            if((field1.length() == 0) 
               ||
               (!(field2.equals(".")))
               ||
               (field3.length() == 0))
            {
                throw (new java.lang.IllegalArgumentException("Identity does not supply values of the format \"<domain>.<container>\": " + identity));
            }
            
            m_serverIdentity = identity;
        }
    }

    

    /**
     * This method gets the fully-qualified server identity for the Server in
     * the MF container.
     * 
     * @return  The fully-qualified server identity in "domain.container" format.
     */
    public String getServerIdentity()
    {
        return(m_serverIdentity);
    }

    

    public Hashtable getEnv()
    {
        return(m_env);
    }
    
    

    @Override
    public boolean equals( Object object )
    {
        if(!(object instanceof JMSConnectorAddress))
            return(false);

        JMSConnectorAddress address = (JMSConnectorAddress)object;
    
        Hashtable env1 = this.getEnv();
        Hashtable env2 = address.getEnv();

        // Equality compares only the environment tables, not the node or the identity.
        if(env1.size() != env2.size())
            return(false);

        Object key, value1, value2;

        Enumeration elements = env1.keys();
        while(elements.hasMoreElements())
        {
            key = elements.nextElement();
            value1 = env1.get(key);
            value2 = env2.get(key);
            // A Hashtable cannot hold null values, so null here means the key is absent.
            if(value2 == null)
                return(false);
            if(!(value1.equals(value2)))
                return(false);

        }

        return(true);
    }

    // Constant hash code, so equal addresses always hash alike.
    @Override
    public int hashCode()
    {
        return 0;
    }
    
    // Not supported; does nothing.
    public void setSecondaryConnectionURLs(String url)
    {
    }
    
    // Not supported; always null.
    public String getSecondaryConnectionURLs()
    {
        return null ;
    }
    
    // Not supported; does nothing.
    public void setSecondaryNode(String url)
    {
    }
    
    // Not supported; always null.
    public String getSecondaryNode()
    {
        return null ;
    }
    
    // Not supported; does nothing.
    public void setTryDSAndAMBackupsOnFailure(Boolean valueFlag)
    {
    }
    
    // Not supported; always false.
    public Boolean getTryDSAndAMBackupsOnFailure()
    {
        return new Boolean(false) ;
    }
}
