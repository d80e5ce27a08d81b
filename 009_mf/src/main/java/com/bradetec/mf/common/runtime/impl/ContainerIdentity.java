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

/**
 * An immutable object that identifies container. This contains
 * both configuration oriented container configuration identity and
 * the runtime oriented (internal) container identity.
 */
public class ContainerIdentity implements IContainerIdentity, Serializable
{
    /**
     * Only the domain name, container name and config ID go to the stream; the node and local
     * names are derived again on read.
     */
    private static final long serialVersionUID = 1958150406706801004L;
    private static final short m_serialVersion = 0;

    private static final String DOMAIN_NAME_ATTR = "DOMAIN_NAME";
    private static final String CONTAINER_NAME_ATTR = "CONTAINER_NAME";

    private String m_domainName;
    private String m_containerName;
    // caching these so that we don't have to process the contaier name each time
    private String m_nodeName;
    private String m_localContainerName;

    private IElementIdentity m_configID;

    /**
     * Constructs a container identity given the configuration artifact. This will try
     * to extract the name of the container as well its domain based on
     * hardcoded attriute constants.
     */
    public ContainerIdentity(IElement config)
    {
		IAttributeSet set = config.getAttributes();

        // domain name
        m_domainName = (String)set.getAttribute(DOMAIN_NAME_ATTR);
        // A missing domain attribute falls back to "Domain1".
        if (m_domainName == null)
            m_domainName = "Domain1";

        // container name
        m_containerName = (String)set.getAttribute(CONTAINER_NAME_ATTR);
        
        m_configID = config.getIdentity();
        
        // determine the local container name and the node address
        CanonicalName.CompoundContainerName cname = new CanonicalName.CompoundContainerName(m_containerName);
        m_localContainerName = cname.m_localContainerName;
        m_nodeName = cname.m_nodeName;
    }

    public ContainerIdentity(CanonicalName cname, IElementIdentity configID)
    {
        m_domainName = cname.getDomainName();
        m_containerName = cname.getContainerName();
        m_localContainerName = cname.getLocalContainerName();
        m_nodeName = cname.getNodeName();
        m_configID = configID;
    }
    
	
    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#getDomainName()
     */
    public String getDomainName()
    {
        return m_domainName;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#getContainerName()
     */
    public String getContainerName()
    {
        return m_containerName;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#getLocalContainerName()
     */
	public String getLocalContainerName()
    {
        return m_localContainerName;
    }
    
    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#getNodeName()
     */
	public String getNodeName()
    {
        return m_nodeName;
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IContainerIdentity#getCanonicalName()
	 */
	public String getCanonicalName() 
	{
		return new StringBuffer().
			append(m_domainName).append('.').append(m_containerName).
			toString();	
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.runtime.IContainerIdentity#getCanonicalNamePrefix()
	 */
	public String getCanonicalNamePrefix() 
	{
		return new StringBuffer().
			append(m_domainName).append('.').append(m_containerName).append(":").
			toString();	
	}
    
    public IElementIdentity getConfigIdentity()
    {
        return m_configID;
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#toString()
     */
    public String toString()
    {
        StringBuffer cname = new StringBuffer();
        cname.append(m_domainName);
        cname.append('.').append(m_containerName);
        // m_nodeName must not be null here, or toString throws; an empty node name leaves out the
        // '@' part.
        if (m_nodeName.length() > 0) {
            cname.append('@').append(m_nodeName);
        }
		return cname.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IContainerIdentity#equals(Object)
     */
    public boolean equals(Object obj)
    {
		// Equal needs both the toString form and the config identity to match; a null config
		// identity throws NullPointerException.
		if (this == obj)
			return true;

		if (!(obj instanceof IContainerIdentity))
			return false;

		// equal when both the name and the configuration identity match
		return (toString().equals(obj.toString()) &&
				getConfigIdentity().equals(((IContainerIdentity)obj).getConfigIdentity()));
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(Object)
     */
    public int compareTo(Object obj)
    throws ClassCastException
    {
        // Ordering uses only the name form and ignores the config identity, so it can give 0 for
        // objects that are not equal.
        return toString().compareTo(((IContainerIdentity)obj).toString());
    }


    /**
     * Serialize out the given container identity
     * 
     * @param out
     * 		The stream to write to
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException
    {
        // attributes using name-value pairs
        out.writeInt(4);
        // The count of 4 must match the name/value pairs written below.
        out.writeUTF("serialVersion");
        out.writeObject( new Short(m_serialVersion) );
        out.writeUTF("domainName");
        out.writeObject( m_domainName );
        out.writeUTF("containerName");
        out.writeObject( m_containerName );
        out.writeUTF("configID");
        out.writeObject( m_configID );
    }

    /**
     * De-serialize (excluding anything not needed)
     * 
     * @param in
     * 		The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        // read entire container identity stuff using name-value pairs
        int size = in.readInt();
        HashMap attributes = new HashMap(size);

        for ( int i=0; i < size; ++i)
            attributes.put( in.readUTF(), in.readObject() );

        // migrated de-serialization
        switch((Short)attributes.get("serialVersion"))
        {
            case 0:
            default:
                // Each cast is guarded alone, so one field of the wrong type leaves only that
                // field null.
                try{ m_domainName = (String)attributes.get("domainName"); }catch(Exception ex){}
                try{ m_containerName = (String)attributes.get("containerName"); }catch(Exception ex){}                
                try{ m_configID = (IElementIdentity)attributes.get("configID"); }catch(Exception ex){}
                
                // simply parse the container name (no domain involved) and get local container
                // name and node name
                CanonicalName cname = new CanonicalName(m_domainName, m_containerName, "");
                m_localContainerName = cname.getLocalContainerName();
                m_nodeName = cname.getNodeName();
        }
    }
    
}
