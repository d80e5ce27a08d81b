/*
 * Parses a canonical name of the form domain.container or domain.container:ID=component into its
 * parts and keeps the full string for identity. Both constructors pass through init, which
 * tokenizes on '.' and ':', strips the id prefix from the component token and hands the container
 * token to the nested CompoundContainerName, which splits off an optional "@node" suffix.
 * Equality, hashing and ordering all use only the full canonical string.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentIdentity;

import java.util.StringTokenizer;

public class CanonicalName implements ICanonicalName
{
    private String m_canonical;
    private String m_domain;
    private String m_container;
    private String m_component;
    private String m_nodeName ; 
    private String m_localContainerName ; 

    
    
    public CanonicalName(String canonicalName)
    {
        init(canonicalName);
    }
    
    public CanonicalName(String   domainName, 
                         String   strContainerName, 
                         String   id )
    {      
        // An empty id produces no component part, e.g. ("Domain1", "web", "") gives "Domain1.web",
        // while id "c1" gives "Domain1.web:ID=c1".
        int   length =  id.length() ; 
        String strCompName  ; 
        if ( length  == 0 )
            strCompName  = "" ; 
        else  
            strCompName = ":ID=" + id ; 

        init (domainName  + '.' + strContainerName + strCompName   ) ; 
    }
    
    public void init(String canonicalName)
    {
        m_canonical = canonicalName;
        // StringTokenizer treats both '.' and ':' as separators, so "Domain1.web@host1:ID=c1"
        // yields the tokens "Domain1", "web@host1" and "ID=c1"; fewer than two tokens make
        // nextToken throw NoSuchElementException, and tokens after the third are not read.
        StringTokenizer tokens = new StringTokenizer(canonicalName, ".:");

        m_domain = tokens.nextToken();
        m_container = tokens.nextToken();
        m_component = tokens.hasMoreTokens() ? tokens.nextToken() : "";
        // The component token still carries its id prefix at this point; an absent component stays
        // the empty string rather than null.
        if ( m_component.length() > 0 )
            m_component = m_component.substring(IComponentIdentity.ID_PREFIX_LENGTH);
        
        // The container field keeps the whole token including any "@node"; only the derived node
        // and local names are split.
        CompoundContainerName compoundContainerName = new CompoundContainerName( m_container )  ;
        m_nodeName= compoundContainerName.m_nodeName ; 
        m_localContainerName = compoundContainerName.m_localContainerName ;
    }


    
    public String getNodeName()
    {
        return m_nodeName ;
    }
    
    public String getLocalContainerName()
    {
        return m_localContainerName ;  
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#getCanonicalName()
     */
    public String getCanonicalName()
    {
        return m_canonical;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#getDomainName()
     */
    public String getDomainName()
    {
        return m_domain;
    }
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#getContainerName()
     */
    public String getContainerName()
    {
        return m_container;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#getComponentName()
     */
    public String getComponentName()
    {
        return m_component;
    }

    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (!(other instanceof ICanonicalName))
        {
            return false;
        }                    

        // Matches any ICanonicalName with the same full string, which agrees with hashCode hashing
        // that same string.
        return m_canonical.equals( ((ICanonicalName) other).getCanonicalName() );
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#hashCode()
     */
    public int hashCode()
    {
        return m_canonical.hashCode();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.ICanonicalName#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) throws ClassCastException
    {
        // Unlike equals, this accepts only CanonicalName instances; any other type raises
        // ClassCastException.
        return m_canonical.compareTo( ((CanonicalName) other).getCanonicalName() );
    }
    
    /**
     * this class extract node , local container name from a container name 
     *
     */
    static class CompoundContainerName 
    {
        // attributes 
        String m_nodeName ;      
        String m_localContainerName ;
        
        private static final char NODE_AT_CHAR = '@' ;
        
        /**
         * Splits at the first '@': "web@host1" gives local name "web" and node "host1"; without
         * '@' the whole string is the local name and the node is empty, not null.
         */
        CompoundContainerName( String strContainerName )
        {
            int index = strContainerName.indexOf(NODE_AT_CHAR) ; 
               if ( index != -1 ) // compound container name 
           {
               m_localContainerName = strContainerName.substring(0, index ) ;
               m_nodeName = strContainerName.substring(index+1 ) ;
           }
               else
           {
               m_localContainerName = strContainerName ;
               m_nodeName= "" ; 
           }
        }
        
    }
}
