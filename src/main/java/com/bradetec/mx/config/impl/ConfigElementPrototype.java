package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Set;

/**
 * Prototypes are defined to be elements that can "have instances of themselves created".
 * <p>
 * See javadoc for {@link IConfigPrototype} for a discussion on prototypes, elements, and inheritance.
 * <p>
 */
public class ConfigElementPrototype extends ConfigElementImpl implements IConfigPrototype
{
	protected ConfigElementPrototype(String name, ConfigElementImpl src) throws ConfigServiceException
	{
		// The flag only selects the copy constructor, so the prototype starts with a copy of src's
		// attributes and type under the new name.
		super(name, src, true);
	}

	protected ConfigElementPrototype(String name, String type, String version, ConfigServer cs) throws ConfigServiceException
	{
		super(name, type, version, cs);
	}

	protected ConfigElementPrototype(IDirElement cp, ConfigServer cs) throws ConfigServiceException
	{
	    super(cp, cs);
	}
	
    public IConfigElement newInstance(String newName) throws ConfigServiceException
    {
        return m_configServer.createElementFromPrototype(this, newName);
    }
	
	protected void removeInstance(IConfigElement el)
	{
		
	}

    /**
     * @see IConfigElement#getSubElements()
     */
	public Set getSubElements() throws ConfigServiceException
	{
		// The set returned by the superclass is a new set, so adding the instances here does not
		// change any stored state.
		Set refs = super.getSubElements();		
		refs.addAll(getPrototypeInstances());
		return refs;
	}
	
	/**
	 * Return a set of prototype instances that are based upon ("inherit from") this prototype.
	 * 
	 * @return Set		Set of instances of this prototype
	 * @exception ConfigServiceException	Error occurred during access
	 */
	public Set getPrototypeInstances() throws ConfigServiceException
	{
		Set instances = new HashSet();
		String[] subclasses = null;
		
        try 
        {
			// A new prototype has not been stored yet, so it has no instances to list. Any failure
			// during the lookup is reported as a ConfigServiceException without its cause.
			subclasses = (!isNew()) ? ((ConfigServer)getConfigServer()).loadDirElement(getName()).getSubclassedList() :  null;
		} catch (Exception e)
        {
			throw new ConfigServiceException("blah");
		}
		
		// a new prototype has no stored instances yet
		if (subclasses == null)
			return instances;
		
		for (int ii=0;ii<subclasses.length;ii++)
		{
			IConfigElement el = getConfigServer().loadConfigElement(subclasses[ii]);
			
			// Subclass names that no longer load as elements are skipped.
			if (el != null)
			{
				instances.add(el);
			}
		}
		
		return instances;
	}
}
