/*
 * Identifies a container by domain name, container name and configuration identity, and derives a
 * node name and local container name from an optional "@node" part of the container name. It can
 * be built from a configuration element's attributes or from a parsed CanonicalName, and both
 * paths use the '@' split in CanonicalName.CompoundContainerName. toString drives equals, hashCode
 * and compareTo, and ComponentIdentity changes that string by overriding toString. Only domain,
 * container and configuration identity are serialized; node and local names are recomputed in
 * readObject.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ContainerIdentity implements IContainerIdentity, Serializable
{
    private static final long serialVersionUID = 1958150406706801004L;

    private static final short m_serialVersion = 0;

    /**
     * Attribute keys looked up on the configuration element's attribute set.
     */
    private static final String DOMAIN_NAME_ATTR    =   "DOMAIN_NAME";
    private static final String CONTAINER_NAME_ATTR ="CONTAINER_NAME";

    private String             m_domainName;
    private String             m_containerName;
    private String             m_nodeName ; 
    private String             m_localContainerName ; 
    private IElementIdentity      m_configID;

    public ContainerIdentity(IElement config)
    {
        IAttributeSet attributes = config.getAttributes();
        
        m_domainName    = (String) attributes.getAttribute(DOMAIN_NAME_ATTR);
        // A missing DOMAIN_NAME attribute falls back to "Domain1"; CONTAINER_NAME has no such
        // fallback.
        if ( m_domainName == null ) m_domainName="Domain1";
        
        m_containerName = (String) attributes.getAttribute(CONTAINER_NAME_ATTR);
        m_configID      = config.getIdentity();

        // The container name must not be null here, because the split calls indexOf on it.
        CanonicalName.CompoundContainerName compoundContainerName = new CanonicalName.CompoundContainerName( m_containerName )  ;
        m_localContainerName = compoundContainerName.m_localContainerName ;
        m_nodeName= compoundContainerName.m_nodeName ; 
    }

    /**
     * Copies the already split node and local names from the CanonicalName instead of splitting
     * again.
     */
    public ContainerIdentity(CanonicalName canonicalName, IElementIdentity configID)
    {
        m_domainName    = canonicalName.getDomainName();
        m_containerName = canonicalName.getContainerName();
        m_localContainerName = canonicalName.getLocalContainerName();
        m_nodeName= canonicalName.getNodeName() ; 
        
        m_configID      = configID;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IRuntimeIdent#getDomainName()
     */
    public String getDomainName()
    {
        return m_domainName;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IRuntimeIdent#getContainerName()
     */
    public String getContainerName()
    {
        return m_containerName;
    }
    
    public String getLocalContainerName()
    {
        return m_localContainerName ;  
    }
    
    public String getNodeName()
    {
        return m_nodeName ;  
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IRuntimeIdent#getCanonicalName()
     */
    public String getCanonicalName()
    {
        // Any node part stays inside the container name, e.g. "Domain1" and "web@host1" give
        // "Domain1.web@host1".
        return m_domainName + '.' + m_containerName;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IRuntimeIdent#getCanonicalNamePrefix()
     */
    public String getCanonicalNamePrefix()
    {
        // The canonical name plus ':', which is how component names under this container begin,
        // e.g. "Domain1.web:".
        return m_domainName + '.' + m_containerName + ':';
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IRuntimeIdent#getConfigIdentity()
     */
    public IElementIdentity getConfigIdentity()
    {
        return m_configID;
    }
    

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer   buf = new StringBuffer();
        
        buf.append( m_domainName    );
        buf.append( '.'             );
        buf.append( m_containerName );
        // The '@' and node are appended only when the node name is non-empty.
        if ( m_nodeName.length() > 0 ) 
               buf.append('@').append(m_nodeName)  ;
        return (buf.toString());         
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if ( !(other instanceof IContainerIdentity) )
            return false;

        // Requires the same toString and equal configuration identities; hashCode uses only
        // toString, which keeps equal objects at equal hashes.
        return     toString().equals( other.toString()  )
                   && 
               getConfigIdentity().equals( ((IContainerIdentity) other).getConfigIdentity()        );
    }

    
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    public int compareTo(Object other) throws ClassCastException
    {
        // Orders by toString alone, so the configuration identity does not affect ordering.
        return toString().compareTo( ((IContainerIdentity) other).toString() );
    }


    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        // The count must equal the number of key/value pairs written; node and local container
        // names are left out and rebuilt on reading.
        s.writeInt(4);
            s.writeUTF("serialVersion"); s.writeObject( new Short(m_serialVersion) );
            s.writeUTF("domainName");    s.writeObject( m_domainName              );
            s.writeUTF("containerName"); s.writeObject( m_containerName           );
            s.writeUTF("configID");      s.writeObject( m_configID                );
    }


    private void readObject(ObjectInputStream s) 
        throws IOException, ClassNotFoundException 
    {
        Map m = new HashMap( );  
        int size = s.readInt();
        for ( int iTemp=0; iTemp<size ; iTemp++ ) 
        {
            String key = s.readUTF();
            m.put( key , s.readObject());
        }
        // All versions share one branch, and a missing serialVersion entry makes shortValue throw;
        // each field is read in its own try, so an absent entry sets that field to null.
        switch ( ((Short)m.get("serialVersion")).shortValue() ) {
            case  m_serialVersion : 
            default : 
                try{ m_domainName    = (String) m.get("domainName");    } catch( Exception ignore ){ ; }
                try{ m_containerName = (String) m.get("containerName"); } catch( Exception ignore ){ ; }
                try{ m_configID      = (IElementIdentity) m.get("configID");      } catch( Exception ignore ){ ; }
                
                // node and local container name are not serialized; derive them from the container name
                CanonicalName canonicalName = new CanonicalName( m_domainName, m_containerName , "" );
                // The temporary name is built as domain.container with no component, only to reuse
                // its '@' split of the container part.
                m_localContainerName = canonicalName.getLocalContainerName() ;
                m_nodeName = canonicalName.getNodeName() ;
        }       
    }

}
