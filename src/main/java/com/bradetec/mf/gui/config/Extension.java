package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IContainerExtensionFactory;
import com.bradetec.mx.config.IConfigBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds information about an extension.
 */
public class Extension
{
	//
	// MEMBERS
	//

	// the factory that constructed this extension
	public IContainerExtensionFactory m_factory;
	
	// has the extension been enabled?
	private boolean m_live;
	
	// the object of the extension
	private IConfigBean m_bean;

	// the attributes of the extension
	private Map m_attr = new HashMap();
	
	//
	// CONSTRUCTORS
	//
	
	public Extension( IContainerExtensionFactory factory )
	{
		// A new extension starts inactive.
		this (factory, false);
	}
	
	public Extension( IContainerExtensionFactory factory, boolean state )
	{
		m_factory = factory; 
		m_live = state;
	}
	
	//
	// PUBLIC METHODS
	//
	public IContainerExtensionFactory getFactory()
	{
		return m_factory;
	}
	
	public String toString()
	{
		return m_factory.getDescription();			
	}

	public boolean isActive()
	{
		return m_live;
	}
	
	public boolean setActive( boolean state )
	{
		boolean last = m_live;
		m_live = state;
		// Returns the previous state so the caller can tell whether it changed.
		return last;
	}
	
	public IConfigBean getBean()
	{
		return m_bean;
	}
	
	public void setBean( IConfigBean bean )
	{
		// Reassigning the same bean is a no-op.
		if (bean == m_bean)
			return;
		m_bean = bean;				
	}
	
	public boolean isDefined()
	{
		// Defined only when a bean is attached and it has already been saved, that is, not new.
		return (getBean() != null && !(getBean().isNew()));
	}
		
	public Object getAttribute(Object key, Object dflt)
	{
		Object value = m_attr.get(key);
		// A stored null and a missing key both give the default.
		return (value == null ) ? dflt : value;
	}
}
