/*
 * Gives callers a config bean that shows only an element's name and its type's name and version,
 * and refuses everything else. The static factory asks the server's data source for the element's
 * identity and wraps it. If that lookup is denied, it hands back one shared bean that cannot even
 * be identified. If the feature is off or the lookup fails any other way, it returns null. Most
 * other bean and type methods go through unSupported, which throws
 * ConfigurePermissionDeniedException.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IdentityOnlyConfigBean;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// This class contains enough info to provide identity but not much else.
// calling anything besides getName() and getConfigType().getName() or
// getConfigType().getVersion() will throw a ConfigurePermissionDeniedException
// These methods (provided the above conditions are true) do not throw 
// ConfigurePermissionDeniedException

public class IdentityOnlyConfigBeanImpl extends IdentityOnlyConfigBean
{

	/**
	 * Single shared instance returned for every element whose identity lookup is denied. It is
	 * built during class initialization, so its constructor must not reach unSupported: that
	 * method always throws and would abort class initialization.
	 */
	private static final IdentityOnlyConfigBeanImpl deniedBeanInstance =
		new UnidentifiableConfigBean();

	private String name;
	/**
	 * Holds only the type name and release version; every other IConfigType method on it throws.
	 */
	private IdentityOnlyConfigType configType;
	/**
	 * True only when the system property of exactly this name is set to "true" (case-insensitive,
	 * per Boolean.getBoolean). It only adds a stderr line and a stack dump before unSupported
	 * throws; it never stops the throw.
	 */
	private static boolean _debug = Boolean.getBoolean("com.bradetec.mx.config.IdentityOnlyConfigBean.debug");


	// if you don't have permission to "Identify", we'll see ConfigurePermissionDeniedException
	// in which case we just return the singleton deniedBeanInstance.
	static IConfigBean createIdentityOnlyConfigBean(ConfigServer server, 
													ConfigReference elementRef)
	{
		// When identity-only beans are disabled no lookup happens and the caller gets null, the
		// same result as an unexpected lookup failure below.
		if( isEnabled()) 
		{
			try 
			{
				// Looks up the element by name through the server's data source. A permission
				// denial here selects the shared unidentifiable bean rather than null.
				IElementIdentity ide = server.m_ds.getFSIdentity( elementRef.getElementName() );
				return new IdentityOnlyConfigBeanImpl( ide.getName(), 
													   ide.getType(), 
													   ide.getReleaseVersion() );
			}
			catch (ConfigurePermissionDeniedException cpdex) 
			{
				if( IdentityOnlyConfigBean.unIndentifiable != null ) 
				{
					IdentityOnlyConfigBean.unIndentifiable = deniedBeanInstance;
				}
				// Every denied lookup yields this same instance, so callers can compare against it
				// by reference or ask isUnidentifiable().
				return deniedBeanInstance;
			}
			catch (Exception ex) 
			{
				// Any other exception is only printed, and control falls through to return null,
				// so callers must handle a null bean.
				ex.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * constructor
	 * @param name				the element name
	 * @param type				the config type name
	 * @param releaseVersion	the config type version
	 */
	private IdentityOnlyConfigBeanImpl(String name, String type, String releaseVersion)
	{
		this.name = name;
		// Wraps the type name and release version, so getConfigType() can answer name and version
		// queries without going back to the server.
		configType = new IdentityOnlyConfigType( type, releaseVersion );
	}


	// begin IConfigBean impl block
	public IConfigType getConfigType()
	{
		return configType;
	}
	public boolean isRemoved()
	{
		// unSupported always throws, so this return, and the return after each later unSupported
		// call, is never reached; each exists only to satisfy the compiler. Since methods such as
		// this one declare no ConfigurePermissionDeniedException, that exception must be
		// unchecked.
		unSupported( getName() );
		return false;
	}
	public boolean isModified()
	{
		unSupported( getName() );
		return false;
	}
	public boolean isNew()
	{
		unSupported( getName() );
		return false;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String newName) throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public IConfigServer getConfigServer()
	{
		unSupported( getName() );
		return null;
	}
	public void refresh()
		throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public void setInputStream(InputStream inStream)
		throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public InputStream getInputStream()
		throws ConfigServiceException
	{
		unSupported( getName() );
		return null;
	}
	public IConfigPath[] getReferences()
		throws ConfigServiceException
	{
		unSupported( getName() );
		return new IConfigPath[0];
	}
	public boolean isMetaAttributesModified()
	{
		unSupported( getName() );
		return false;
	}
	public HashMap getMetaAttributes()
		throws ConfigServiceException
	{
		unSupported( getName() );
		return null;
	}
	public void setMetaAttributes(HashMap ma)
	{
		unSupported( getName() );
	}
	
	public boolean isPrototypeInstance()
	{
		unSupported( getName() );
		return false;
	}
	public IConfigPrototype getPrototype()
	{
		unSupported( getName() );
		return null;
	}
	public Object clonePrototypeInstance(String name)
	{
		unSupported( getName() );
		return null;
	}
	public void unshare()
		throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public IConfigPrototype createPrototype(String prototypeName)
		throws ConfigServiceException
	{
		unSupported( getName() );
		return null;
	}
	// end IConfigBean impl block

	// begin IAttribute methods
	public long getCreationTime()
	{
		unSupported( getName() );
		return 0;
	}
	public Object clone()
	{
		unSupported( getName() );
		return null;
	}
	public Object getAttribute(String attrName)
	{
		unSupported( getName() );
		return null;
	}
	public IAttributeMetaData getAttributeMetaData(String attrName)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public void setAttribute(String attrName, Object attr)
		throws ConfigAttributeException
	{
		unSupported( getName() );
	}
	public Object removeAttribute(String name)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public Object getAttribute(IConfigPath path)
	{
		unSupported( getName() );
		return null;
	}
	public IAttributeMetaData getAttributeMetaData(IConfigPath path)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public void setAttribute(IConfigPath path, Object attr)
		throws ConfigAttributeException
	{
		unSupported( getName() );
	}

	public Object removeAttribute(IConfigPath path)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public IAttributeMap getAttributes(Set filterAttrNames)
	{
		unSupported( getName() );
		return null;
	}
	public void setAttributes(IAttributeMap set)
		throws ConfigAttributeException
	{
		unSupported( getName() );
	}
	public IAttributeMap removeAttributes(Set doomedAttributes)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public Set getAttributeNames()
	{
		unSupported( getName() );
		return null;
	}
	public IAttributeDescription getAttributeDescription()
	{
		unSupported( getName() );
		return null;
	}
	// end IAttribute methods

	// begin IConfigElement methods
	public IAttributeMap createAttributeMap(String key)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public IAttributeList createAttributeList(String key)
		throws ConfigAttributeException
	{
		unSupported( getName() );
		return null;
	}
	public void addConfigChangeListener(IConfigPath path, 
									   IConfigChangeListener listener, 
									   Object arg) 
		throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public void removeConfigChangeListener(IConfigPath path, 
										   IConfigChangeListener listener,
									   	   Object arg)
		throws ConfigServiceException
	{
		unSupported( getName() );
	}
	public void validateComplete()
		throws ConfigAttributeException
	{
		unSupported( getName() );
	}
	public String toXML()
	{
		unSupported( getName() );
		return null;
	}
	// end  IConfigElement methods

	// begin IStringMap methods
	public int size()
	{
		unSupported( getName() );
		return 0;
	}
	public boolean isEmpty()
	{
		unSupported( getName() );
		return false;
	}
	public boolean containsKey(Object key)
	{
		unSupported( getName() );
		return false;
	}
	public boolean containsValue(Object value)
	{
		unSupported( getName() );
		return false;
	}
	public Object get(Object key)
	{
		unSupported( getName() );
		return null;
	}
	
	public Object put(Object key, Object value)
	{
		unSupported( getName() );
		return null;
	}
	public Object remove(Object key)
	{
		unSupported( getName() );
		return null;
	}
	public void putAll(Map t)
	{
		unSupported( getName() );
	}
	public void clear()
	{
		unSupported( getName() );
	}
	public Set keySet()
	{
		unSupported( getName() );
		return null;
	}
	public Collection values()
	{
		unSupported( getName() );
		return null;
	}
	public Set entrySet()
	{
		unSupported( getName() );
		return null;
	}
	// end IStringMap methods
	
	public void setAnnotation(String annotation)
	{
		unSupported( getName() );
	}

	public String getAnnotation()
	{
		unSupported( getName() );
		return null;
	}

	// for hashmaps and tostring's etc..
	public String toString()
	{
		// Returns the element name as given by the identity lookup; the denied bean overrides this
		// with its fixed text.
		return getName();
	}


	/**
	 * Overridden to return true by the shared denied bean, which lets code tell it apart from a
	 * bean that carries a real identity.
	 */
	protected boolean isUnidentifiable()
	{
		return false;
	}	

	/**
	 * Being static, it is also called from the nested IdentityOnlyConfigType. The name passed is
	 * whatever getName() returns at the call site: the element name for identified beans,
	 * "<Permission Denied>" for the denied bean, and the type name inside IdentityOnlyConfigType.
	 */
	private static void unSupported(String name)
	{
		if( _debug ) 
		{
			System.err.println( "TROUBLE... " + 
								IdentityOnlyConfigBeanImpl.class.getName() +
								".unSupported(getName()) called." );
			Thread.dumpStack();
		}
		
		// Thrown on every call whatever _debug is; the name tells the caller which element or type
		// was refused.
		throw new
			ConfigurePermissionDeniedException("No permission to perform this operation",
											   name,
											   1);
	}
	
	// returned when an element can't even be identified;
	// even getConfigType() throws ConfigurePermissionDeniedException
	private static class UnidentifiableConfigBean extends IdentityOnlyConfigBeanImpl
	{
		/**
		 * Used for both getName and toString, because no real name is known when identity itself
		 * is denied.
		 */
		private final static String DEFAULT_TO_STRING = "<Permission Denied>";

		public UnidentifiableConfigBean() 
		{
			// Passes a null name, type and version. getName and toString are overridden, and
			// getConfigType throws, so none of these nulls is ever returned to a caller.
			super( null, null, null );
		}
		
		public IConfigType getConfigType()
		{
			// Unlike the parent, this bean also refuses its type, so even getConfigType() throws;
			// the return below is unreachable.
			unSupported( getName() );
			return super.getConfigType();
		}

		public String getName()
		{
			return DEFAULT_TO_STRING;
		}

		public String toString()
		{
			return DEFAULT_TO_STRING;
		}

		protected boolean isUnidentifiable()
		{
			return true;
		}
	}


	/**
	 * Type view that answers only getName and getVersion. Every other method throws through
	 * unSupported with the type name, not the element name.
	 */
	private static class IdentityOnlyConfigType implements IConfigType 
	{
		private String name;
		private String version;

		public IdentityOnlyConfigType( String name, String version )
		{
			this.name = name;
			this.version = version;
		}

		public String getName()
		{
			return name;
		}

		public IConfigType getSuper()
		{
			unSupported( getName() );
			return null;
		}

		public String getVersion()
		{
			return version;
		}

		public String getDescription()
		{
			unSupported( getName() );
			return null;
		}

		public IConfigServer getConfigServer()
		{
			unSupported( getName() );
			return null;
		}

		public Object clone()
		{
			unSupported( getName() );
			return null;
		}

		public Class getType()
		{
			unSupported( getName() );
			return null;
		}

		/**
		 * The parameter hides the field, but getName() below still reports the type's name, not
		 * the requested property.
		 */
		public Object getProperty(String name)
		{
			unSupported( getName() );
			return null;
		}

		public Set getPropertyNames()
		{
			unSupported( getName() );
			return null;
		}

		public IAttributeDescription getAttributeDescription(String name)
		{
			unSupported( getName() );
			return null;
		}

		public IAttributeDescription getAttributeDescription(IConfigPath path)
		{
			unSupported( getName() );
			return null;
		}

		public Set getAttributeDescriptionNames()
		{
			unSupported( getName() );			
			return null;
		}

		public Object validate(String strValue) throws ConfigServiceException
		{
			unSupported( getName() );
			return null;
		}

		public void validate(Object value) throws ConfigServiceException
		{
			unSupported( getName() );		
		}
	}

}
