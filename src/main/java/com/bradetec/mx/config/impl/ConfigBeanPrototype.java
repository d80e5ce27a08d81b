/*
 * Makes a config bean act as a template. newInstance asks the config server to build a new bean
 * from it, and getSubElements adds to the base sub-elements every instance named in the directory
 * entry's subclassed list. Each constructor passes straight to the matching ConfigBeanImpl
 * constructor.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Set;

public class ConfigBeanPrototype extends ConfigBeanImpl implements IConfigPrototype 
{
    
    protected ConfigBeanPrototype(String name, ConfigBeanImpl sourceObj) 
    throws ConfigServiceException
    {
        // Uses the copying constructor with isPrototype true, so the type is shared with the
        // source bean.
        super(name, sourceObj, true);
    }

    protected ConfigBeanPrototype(String name, String forType, String version, ConfigServer cs) 
    throws ConfigServiceException
    {
        super(name, forType, version, cs);
    }

    protected ConfigBeanPrototype(IDirElement iDSElement, ConfigServer cs) 
    throws ConfigServiceException
    {
        super(iDSElement, cs);
    }

    public IConfigElement newInstance(String assignedName) 
    throws ConfigServiceException
    {
        return m_configServer.createBeanFromPrototype(this, assignedName);
    }
    
    
    protected void removeInstance(IConfigElement instance)
    {
    }
    
    
    public Set getSubElements() throws ConfigServiceException 
    {
        Set set = super.getSubElements();
        
        // The instances are added to the set returned by the base class, and that same set is
        // returned.
        set.addAll(getPrototypeInstances());
        
        return set;
    }

    
    
    public Set getPrototypeInstances() throws ConfigServiceException 
    {
    	HashSet retSet = new HashSet();
    	
        String[] proto = new String[0];
        
        try 
        {
        	// A prototype that is still new has no stored directory entry, so proto stays empty
        	// and no instances are returned.
        	if( !isNew() )
        		proto = ((ConfigServer)getConfigServer()).loadDirElement( getName() ).getSubclassedList();
        }
        catch( Exception ex )
        {
            // Any failure while loading the directory entry is wrapped in a
            // ConfigServiceException.
            throw new ConfigServiceException( "blah", ex );
        }

        
        for(int i = 0; i < proto.length; i++)
        {
            IConfigElement element = getConfigServer().loadConfigElement(proto[i]);
            // Names that load to null are skipped rather than added.
            if(element != null) 
                retSet.add(element);
            
        }
        return retSet;
    }
    
}
