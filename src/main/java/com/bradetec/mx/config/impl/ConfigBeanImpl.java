/*
 * Builds config elements that are bound to a config type, which is loaded from the config server
 * by type name and release version. The same type object also serves as m_attrDescription, the
 * attribute description used by the element base. There are three kinds of construction: a new
 * bean from a name, type and version, which applies the type's initial values unless it is a
 * prototype; a bean restored from a directory element, which is initialised from that element and
 * then validated; and a copy that shares a source prototype's type. refreshFromDSElement rejects
 * type changes and reloads the type when the version differs. toXML wraps the element's XML in a
 * root tag named after the type.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigType;

import java.util.Map;

public class ConfigBeanImpl extends ConfigElementImpl implements IConfigBean 
{
    /**
     * Stays null until a constructor loads it; each constructor here either sets it or throws.
     */
    IConfigType m_configType = null;

    public IConfigType getConfigType() { return m_configType; }
    
    protected ConfigBeanImpl(String name, String forType, String version, ConfigServer cs) 
    throws ConfigServiceException
    {
        this(name, forType, version, cs, false);
    }
    
    protected ConfigBeanImpl(String name, String forType, String version, ConfigServer cs, boolean isPrototype)
    throws ConfigServiceException
    {       
        super(name, forType, version, cs); 
       
        // The element base constructor has already run with these values, so a missing type or
        // version is only rejected after that call.
        if((forType == null) || (version == null))
        {
            throw new ConfigServiceException("cb-init-failed-no-ct");
        }

        m_configType = cs.loadConfigType(forType, version);
      
        if(m_configType == null) 
        {
            throw new ConfigServiceException("cb-init-failed-ct-is-null", new Object[] {forType, version});
        }
        
        // Both fields must point at the loaded type so that attribute handling in the element base
        // uses it.
        m_attrDescription = m_configType;   // reuse this member variable        
        
        // The four-argument constructor always passes false, so beans built through it, including
        // prototypes built that way, get the type's initial values.
        if(!isPrototype)
        {
	        // The cast requires the loaded type to be a ConfigTypeImpl; any other implementation
	        // throws ClassCastException here.
	        if(((ConfigTypeImpl)m_configType).hasInitialValues())
	        {
				((ConfigTypeImpl)m_configType).applyInitialValuesTo(this);
	        }
        }
         
    }

    protected ConfigBeanImpl(IDirElement iDirElement, ConfigServer cs) 
    throws ConfigServiceException
    {
        // The type and m_attrDescription are set before super.init, so initialisation runs with
        // the type in place; validateComplete runs last, after the element's data is loaded.
        super(cs);
        
        String forType = iDirElement.getIdentity().getType();
        String version = iDirElement.getIdentity().getReleaseVersion();
        
        if((forType == null) || (version == null))
        {
            throw new ConfigServiceException("cb-init-failed-no-ct");
        }
        
        m_configType = cs.loadConfigType(forType, version);
      
        if(m_configType == null) 
        {
            throw new ConfigServiceException("cb-init-failed-ct-is-null", new Object[] {forType, version});
        }

        m_attrDescription = m_configType;
        
        super.init(iDirElement);
        
        this.validateComplete();
    }

    protected ConfigBeanImpl(String prototypeName, ConfigBeanImpl sourcePrototype, boolean isPrototype) 
    throws ConfigServiceException
    {
        super(prototypeName, sourcePrototype, isPrototype);  // this won't copy members in ConfigElementImpl
        
        // The source's type object is shared by reference rather than loaded again from the
        // server.
        m_configType = sourcePrototype.m_configType;
        m_attrDescription = m_configType;
        
    }
    

    public IConfigPrototype createPrototype(String prototypeName)
    throws ConfigServiceException
    {
        // Each call returns a new prototype copied from this bean; ConfigBeanFile overrides this
        // to refuse.
        return new ConfigBeanPrototype(prototypeName, this);
    }    
    
    
    
    /**
     * refresh itself from the input CE
     */
    protected void refreshFromDSElement(IDirElement iDSElement) throws ConfigServiceException
    {
        if(iDSElement == null)
            throw new ConfigServiceException("cb-refresh-from-dse-ce-is-null", new Object[] {m_name});
        
        try
        {
	        String ctName = iDSElement.getIdentity().getType();
	        if(!ctName.equals(m_type))
	        {
	            throw new ConfigServiceException("cb-refresh-from-dse-ce-type-changed", new Object[] {m_name, m_type, ctName});
	        }
	        
	        // now compare configType version
	        String newVersion = iDSElement.getIdentity().getReleaseVersion();
	        // Example: the bean holds version 100 and the element reports 101, so the type for 101
	        // is loaded and installed before the base refresh runs.
	        if(!newVersion.equals(m_version))
	        {
		        IConfigType newCT = m_configServer.loadConfigType(m_type, newVersion);
		        if(newCT != null)
		        {
		            m_configType = newCT;
		            m_attrDescription = m_configType;
		        }
		        else
		        {
		            throw new ConfigServiceException("cb-refresh-from-dse-ct-is-null", new Object[] {m_name, m_type, newVersion});
		        }
	        }
	        super.refreshFromDSElement(iDSElement);
        }
        catch (ConfigServiceRuntimeException ex)
        {
            // A runtime exception raised by the base refresh is unwrapped, and its linked
            // exception is rethrown as the checked exception.
            throw (ConfigServiceException)ex.getLinkedException();
        }
        
    }


    public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\r\n");
        
        //TODO: get the version from actual product version
        String productVersion = null;
        // Any failure while reading the meta attributes is ignored, and the productVersion
        // attribute is then left out of the XML.
        try
        {
            Map metaAttributes = m_configServer.getMetaAttributes(m_name);
            if (metaAttributes != null)
            {
                productVersion = (String)metaAttributes.get("PRODUCT_VERSION");
            }
        }
        catch(Throwable anyException)
        {
            // can be ignored here
        }
        
        // open bean tag
        sb.append("<").append(m_configType.getName());
        // add namespace
        sb.append(" xmlns=\"").append(m_configType.getProperty("mx.config.schemaNamespace")).append("\"");
        sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        sb.append(" xsi:schemaLocation=\"http://www.bradetec.com/sonicmq ").
        	append(m_configType.getProperty("mx.config.schemaLocationHint")).
        	append("\"");
        // bean name
        sb.append(" name=\"").append(Util.name2Url(m_name)).append('"');
        // bean version
        sb.append(" version=\"").append(m_configType.getVersion()).append('"');
        // bean product version
        if (productVersion != null)
        {
            sb.append(" productVersion=\"").append(productVersion).append('"');
        }
        // delimiter
        sb.append(">").append("\r\n");

        // add bean annotation
        if (getAnnotation() != null)
        {
	        sb.append("<").append("TOOL_ANNOTATION");
	        sb.append(">").append("\r\n");
	                
            // The annotation goes inside CDATA so that markup characters in it are not parsed as
            // XML.
            sb.append("<![CDATA[").append(getAnnotation());
            sb.append("]]>").append("\r\n");
	        
	        sb.append("</").append("TOOL_ANNOTATION");
	        sb.append(">").append("\r\n");
        }
        
        // render bean element
        String beanElementXML = super.toXML();
        // An empty or null body from the element base leaves only the opening and closing bean
        // tags.
        if (beanElementXML != null && beanElementXML.length() > 0)
        {
            sb.append(beanElementXML);
        }
        
        // close the bean tag
        sb.append("</").append(m_configType.getName()).append(">");
        
        return sb.toString();
    }
    
    
    
}
