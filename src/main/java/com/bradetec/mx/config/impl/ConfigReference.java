package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

/**
 *  A reference to another configuration element. References are used to create
 *  an association between two or more configuration elements (managed objects).
 *
 */
public class ConfigReference extends Reference
{

    // 
    // MEMBERS
    //
    
    protected IConfigServer  m_configServer = null;
    /**
     * At most one owner at a time; setOwner enforces this, and the owner must share
     * m_configServer.
     */
    protected IConfigElement m_owner = null;
    protected IConfigElement m_configElement = null;
    
    // 
    // CONSTRUCTORS AND INITIALIZATION
    //

    /** 
     * Creates a reference to the configuration element which will be loaded
     * from configuration service using the config server provided.
     */
    protected ConfigReference(String elementName, IConfigServer configServer)
    {
        super(elementName);
        if (configServer==null) {
            throw new IllegalArgumentException("Failed to create reference to config element: null config server reference.");
        }
        m_configServer = configServer;
    }

    // Wraps an already loaded element; types are referenced by their DS name
    protected ConfigReference(IConfigElement configElement)
    {
        // Types are named by their directory path, other elements by their plain name, so equals
        // and hashCode compare these forms.
        super(configElement == null ? null : configElement instanceof IConfigType ? 
                ((ConfigTypeImpl)configElement).getDSName() : configElement.getName());
        m_configElement = configElement;
        // Throws NullPointerException when configElement is null, even though the super call
        // tolerates null.
        m_configServer = configElement.getConfigServer();
    }
    
    // 
    // Object overrides
    //

    public boolean equals(Object obj) {
        if (obj!=null && obj instanceof ConfigReference) {
            return getElementName().equals(((ConfigReference)obj).getElementName());
        }
        return false;
    }
    
    public int hashCode() {
        // hashcode must match equals
        return getElementName().hashCode();
    }
    //
    // IReference implementation
    //

    public IConfigElement getConfigElement() throws ConfigServiceException {
         // Loads lazily once and caches the result; later calls return the cached element even if
         // it has since changed on the server.
         if (m_configElement==null) {
            m_configElement = m_configServer.loadConfigElement(getElementName());
        }
        return m_configElement;
    }

    // Loads the referenced element through the local config server
    public IConfigElement getLocalConfigElement() throws ConfigServiceException {
        if (m_configElement==null) {
           // Requires m_configServer to be a ConfigServer, otherwise a ClassCastException is
           // thrown.
           m_configElement = ((ConfigServer) m_configServer).loadConfigElement(getElementName(), true);
       }
       return m_configElement;
   }
    

    public IConfigElement getOwner() {
        return m_owner;
    }
    
    void setOwner(IConfigElement element) throws ConfigServiceException {
        // A reference cannot be moved directly to a new owner; passing null first clears the
        // owner, and that is always allowed.
        if (m_owner!=null && element!=null) {
            throw new ConfigServiceException("Reference to config element can not be added to "
                              + element.getName()
                              + ": reference is already contained within "
                              + m_owner.getName()
                              + ".");
        }
        // Compared by identity, not equals, so a different server instance is rejected even if it
        // points to the same store.
        if (element!=null && element.getConfigServer() != m_configServer) {
            throw new ConfigServiceException("Reference to config element can not be added to "
                           + element.getName()
                           + ": config element is stored in a different config server.");
        }
        m_owner = element;
    }

    public String toString()
    {
        return getElementName();
    }
}
