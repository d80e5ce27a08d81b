package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.AttributeChangeFilter;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Attribute map of a configuration element. Values not set on the instance
 * are resolved from the prototype and from the attribute description.
 */
public class AttributeMapImpl extends HashMap implements IAttributeMap
{
	protected Object m_identity = new Object();
	
	// attribute management data
	protected IConfigElement 	m_owner 				= null;		// the config element which owns this attribute
	protected IConfigElement 	m_instanceOwner 		= null;
	protected Object 			m_parent 				= null;   	// the parent of this attribute
	protected String 			m_attributeName 		= null; 	// the name of this attribute
	protected HashSet 			m_lists 				= new HashSet();   	// child lists
	protected HashSet 			m_maps 					= new HashSet();		// child maps
	protected boolean			m_override				= false;		// map was created to override inherited value
	
	protected IdentityHashMap 	m_refs 					= new IdentityHashMap();  	// child refs
	
	// for lists and maps
	protected IAttributeDescription	m_attrDescription 	= null;
	protected ConfigServer 			m_configServer 		= null;

	static Class attributeMapClass;
	static Class attributeListClass;

	/**
	 * Constructor
	 *
	 * @throws ConfigServiceRuntimeException
	 */
	protected AttributeMapImpl(final ConfigServer configServer) 
	throws ConfigServiceRuntimeException
	{
		m_configServer = configServer;
	}
	
	/**
	 * Constructor. Called when creating new attribute map.
	 *
	 * @throws ConfigServiceRuntimeException
	 */
	protected AttributeMapImpl(
		final IAttributeDescription attrDescription) 
	throws ConfigServiceRuntimeException
	{
		m_attrDescription = attrDescription;
		m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
	}
	
	/**
	 * Constructor. Called by descendants of base ConfigBean to instantiate
	 * from external DM formats (e.g. DataService DS Attribute Set). No
	 * attribute description is attached.
	 * 
	 * @param set 			The source of the initialization attributes.
	 * @throws ConfigServiceRuntimeException
	 */
	protected AttributeMapImpl(
		final IAttributeSet	set,
		final ConfigServer	configServer) 
	throws ConfigServiceRuntimeException
	{
		this(set, null, configServer, true);
	}

	/**
	 * Constructor. Called by descendants of base ConfigBean to instantiate
	 * from external DM formats (e.g. DataService DS Attribute Set). Internal
	 * consistency-checking on the set's attributes is performed using the
	 * given AttributeDescription.
	 * 
	 * @param set 			The source of the initialization attributes.
	 * @throws ConfigServiceRuntimeException
	 */
	protected AttributeMapImpl(
		final IAttributeSet	set,
		final IAttributeDescription attrDescription,
		final ConfigServer configServer,
		final boolean checkDefaults) 
	throws ConfigServiceRuntimeException
	{
		m_attrDescription = attrDescription;
		m_configServer = configServer;
		
		// copy the attributes
		HashMap attrmap = set.getAttributes();
		Iterator names = attrmap.keySet().iterator();
        while (names.hasNext()) 
        {
            String attname = (String)names.next();
            
            // don't process attributes whose origin is the prototype
            if ( set.getAttributeMetaData(attname).isFromTemplate() ) {
                continue;
            }
            
            // put the attribute
            put(attname, attrmap.get(attname), true, checkDefaults);
        }	
        
        // mark any new-added attributes as deleted if they were
        //   explicitly marked deleted by user
        String [] deletedNames
        			= set.getDeletedAttributesInThisSubclassed();
        if (deletedNames != null)
        {
        		// Names the user deleted are stored as RemovedAttribute markers, so the inherited
        		// value stays hidden.
        		for (int i = 0; i < deletedNames.length; i++)
        		{
        			put(deletedNames[i], new RemovedAttribute(), true, true);
        		}
        }
	}
	

	/**
	 * Constructor. Called for attributes that are maps.
	 * 
	 * @param attrmap 			The existing map
	 * @throws ConfigServiceRuntimeException
	 */
	protected AttributeMapImpl(
		final AttributeMapImpl attrmap) 
	throws ConfigServiceRuntimeException
	{
		m_configServer = attrmap.m_configServer;
		
		putAll(attrmap);
	}


	/**
	 * Write the contents to the specified attribute set.
	 *
	 * @param set 			Target DataObject to be initialized.
	 * @throws ConfigAttributeException
	 */
	public void toAttributeSet(IAttributeSet set) throws ConfigAttributeException
	{
		toAttributeSet(set, false);
	}

	public void toAttributeSet(IAttributeSet set, boolean merge) throws ConfigAttributeException
	{
		String attrName = null;
		
		try
		{
			Iterator names = super.keySet().iterator();			
			while (names.hasNext())
			{
				attrName = (String)names.next();
				
				setDSAttribute(attrName, _get(attrName), set, merge);
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			// attrName holds the key being processed, so the error names the attribute that
			// failed.
			throw new ConfigAttributeException(getAttributeName().append(attrName), "am-to-attr-set-failed", e);
		}
	}
	

	private void setDSAttribute(
		final String name,
		final Object value,
		final IAttributeSet set,
		final boolean merge)
	throws ConfigAttributeException
	{
		if (value == null)
		{
			throw new ConfigAttributeException(
				getAttributeName().append(name),
				"am-set-ds-attr-is-null");
		}

		try
		{
			if ( value instanceof IAttributeMap )
			{
				Object sub = set.getAttribute(name);
				
				// if the subset exists and we are merging 
				//	then merge with the existing, 
				//	otherwise create new from scratch
				if (    sub   != null
					&& sub instanceof IAttributeSet
					&& merge )
				{
					((AttributeMapImpl)value).toAttributeSet((IAttributeSet)sub, true);
				}
				else
				{
					((AttributeMapImpl)value).toAttributeSet(
							set.createAttributeSet(name));
				}
			}
			else
			if ( value instanceof IAttributeList )
			{
				((AttributeListImpl)value).toDSAttributeList(
						set.createAttributeList(name));
			}
			else
			if ( value instanceof String )
			{
				set.setStringAttribute(name, (String)value);
			}
			else
			if ( value instanceof Integer )
			{
				set.setIntegerAttribute(name, (Integer)value);
			}
			else
			if ( value instanceof Long )
			{
				set.setLongAttribute(name, (Long)value);
			}
			else
			if ( value instanceof BigDecimal )
			{
				// The decimal is rebuilt from its string form before it is stored.
				BigDecimal bigDecimal = new BigDecimal(value.toString());
				set.setDecimalAttribute(name, bigDecimal);
			}
			else
			if ( value instanceof Date )
			{
				set.setDateAttribute(name, (Date)value);
			}
			else
			if ( value instanceof Boolean )
			{
				set.setBooleanAttribute(name, (Boolean)value);
			}
			else
			if ( value instanceof ConfigReference )
			{
				Reference ref = new Reference(((ConfigReference)value).getElementName());
				
				set.setReferenceAttribute(name, ref);
			}
			else
			if (value instanceof byte[])
			{
				set.setBytesAttribute(name, (byte [])value);
			}
			else if (value instanceof RemovedAttribute)
			{
				// A removal marker is written as a deletion hint, not as a value.
				set.mergeUtilHint_markAttributeDeleted(name);
			}
			else
			{
				throw new ConfigAttributeException(
					getAttributeName().append(name),
					"am-set-ds-attr-invalid-value",
					new Object[]{value.getClass().getName()});
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(
				getAttributeName().append(name), "am-set-ds-attr-failed", e);
		}
	}

	/**
	 * Return a copy of this map. Ownership will NOT be copied.
	 * 
	 * @return A copy of this attribute map. Ownership is not copied.
	 * @throws ConfigServiceRuntimeException if unable to clone
	 */
	public Object clone()
	throws ConfigServiceRuntimeException
	{
		return clone(m_configServer);
	}


	/**
	 * Clone bound to the given config server.
	 */
	protected Object clone(final ConfigServer configServer)
	throws ConfigServiceRuntimeException
	{
		// clone and remove
		AttributeMapImpl newMap = (AttributeMapImpl)super.clone();
		// super.clone() shares the entries, so the copy is emptied and refilled through put to
		// register ownership and child sets afresh.
		newMap._clearMap();
		
		try
		{
			newMap.m_configServer = configServer;
			// The clone gets its own identity token, so it never equals the source map.
			newMap.m_identity = new Object();
			newMap.m_owner = null;
			// The clone has no owner, but it keeps the source's owner as instance owner, so
			// prototype lookups still resolve against the same element.
			newMap.m_instanceOwner = m_owner;
			newMap.m_values = null;
			
			// re-create lists
			newMap.m_lists = new HashSet();
			
			// re-create maps
			newMap.m_maps = new HashSet();
			
			// re-create refs
			newMap.m_refs = new IdentityHashMap();
					
			// copy values
			String attrName = null;
			Iterator itr = _keySet().iterator();
			while ( itr.hasNext() )
			{
				attrName = (String)itr.next();
				
				// do not clone here - we want references stayed references
				// when they are still here. Using _get() we only deal with
				// direct instance members of this object - the clone will only
				// have local instance members
				Object attrValue = _get(attrName);
				
				newMap.put(attrName, attrValue);
			}

			return (Object)newMap;
		}
		catch (Exception e)
		{
			ConfigServiceRuntimeException csre = new ConfigServiceRuntimeException("Failed to clone");
			csre.setLinkedException(e);
			throw csre;
		}
	}
	

	/**
	 * Validate all mandatory attributes are provided. If any are not, an
	 * exception is thrown. After this method returns successfully the
	 * attribute map has been validated as containing the 
	 * minimum-required attributes, as described by its
	 * true attr description.
	 * 
	 * @throws ConfigAttributeException
	 */
	public void validateComplete() throws ConfigAttributeException
	{
		if (m_attrDescription != null)
		{
			Object attrValue = null;
			
			// iterate over child maps and lists
			Iterator itr = m_maps.iterator();
			while ( itr.hasNext() )
			{
				IAttributeMap map = (IAttributeMap)itr.next();
				map.validateComplete();					
			}
			
			IAttributeList list = null;
			itr = m_lists.iterator();
			while ( itr.hasNext() )
			{
				list = (IAttributeList)itr.next();
				list.validateComplete();
			}

			// enumerated map special case
			if ( m_attrDescription.getProperty("mx.config.unenumMap") == null)
			{
				itr = m_attrDescription.getAttributeDescriptionNames().iterator();
				while ( itr.hasNext() )
				{
					// get the name of this defined attribute
					String attrName = (String)itr.next();
					
					// get the attr description for it
					IAttributeDescription attrDescription = 
							m_attrDescription.getAttributeDescription(attrName);
						
					// now see if an instance of the attr exists yet
					// in this map
					attrValue = super.get(attrName);
					// Only the instance and the prototype count as present here. Fixed values and
					// defaults from the type are checked below.
					if (   attrValue == null
						&& getProtoMap() != null)
					{
						attrValue = ((AttributeMapImpl)getProtoMap())._get(attrName);
					}
					boolean attrExists = !(    attrValue == null
										   || attrValue instanceof RemovedAttribute);
					
					// if the attr description says this attr is not
					//	present in the object, then check if it has
					//	a default, or is optional or is map which
					//  contains minOccrs of 0 or list
					if ( !attrExists )
					{
						Object propVal = attrDescription.getProperty("mx.config.minOccurs");
						// Only attributes with minOccurs greater than 0 are required. A missing
						// map or list is created and validated recursively, a fixed value is
						// stored, and a default is accepted as it is. Anything else fails.
						if ( (propVal != null) && (propVal instanceof Long) && (((Long)propVal).longValue() > 0) )
						{
							// if is a map or list, then build it and descend
							if (attrDescription.getType() == 
								(attributeMapClass == null ? attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap") : attributeMapClass))
							{
								setAttribute(attrName, createAttributeMap(attrName));
								((IAttributeMap)_get(attrName)).validateComplete();
							}
							else
							if (attrDescription.getType() == 
								(attributeListClass == null ? attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList") : attributeListClass))
							{
								setAttribute(attrName, createAttributeList(attrName));
								((IAttributeList)_get(attrName)).validateComplete();
							}
							else
							// check if it's a fixed value
							if ( (propVal = attrDescription.getProperty("mx.config.fixed")) != null )
							{
								setAttribute(attrName, propVal);
							}
							// check if it has a default value
							else
							if ( (propVal = attrDescription.getProperty("mx.config.default")) != null )
							{
								continue;
							}
							else
							{
								throw new ConfigAttributeException(
										getAttributeName(), 
										"am-validate-complete-req-attr-missing",
										new Object[]{attrName});
							}
						}
					}
				}
			}
			else	// if is unenumerated map
			{
				// An unenumerated map is described by a single entry description. Only its
				// minOccurs and maxOccurs are checked against the entry count.
				Iterator attrs = m_attrDescription.getAttributeDescriptionNames().iterator();
				if (!attrs.hasNext())
				{
					throw new ConfigAttributeException(getAttributeName(), "am-validate-complete-invalid-config-type");
				}
				String attrDescrName = (String)attrs.next();
					
				IAttributeDescription attrDescription = 
						m_attrDescription.getAttributeDescription(attrDescrName);
					
				// now see how many attributes exist in this map							
				Object prop;								
				if ( (prop = attrDescription.getProperty("mx.config.minOccurs")) != null && (prop instanceof Long) )
				{
					if (size() < ((Long)prop).longValue())
					{
						throw new ConfigAttributeException(getAttributeName(), 
														   "am-validate-complete-min-entries", 
														   new Object[] {new Integer(size()), prop});
					}
				}
				
				if ( (prop = attrDescription.getProperty("mx.config.maxOccurs")) != null && (prop instanceof Long) )
				{
					// A LENGTH_UNBOUNDED maxOccurs turns off the upper bound.
					if (    !prop.equals(IAttributeDescription.LENGTH_UNBOUNDED)
						 && size() > ((Long)prop).longValue())
					{
						throw new ConfigAttributeException(getAttributeName(), 
														   "am-validate-complete-max-entries", 
														   new Object[] {new Integer(size()), prop});
					}
				}
			}
		}
	}

	public String toString()
	{
		return toString(0, false);
	}


	/**
	 * Return a string representation of the contents of the map. This
	 * also contains each attribute's <i>origin</i>:
	 * <ul>
	 * <li> T: from type (not defined in configbean)</li>
	 * <li> B: defined in configbean</li>
	 * <li> P: from prototype</li>
	 * </ul>
	 * 
	 * @return The string containing the report.
	 */
	public String toString(int indentLevel, boolean fromTemplate)
	{
	    final String TAG_PROTO    = ":P";
	    final String TAG_TYPE     = ":T";
	    final String TAG_CONFIGBEAN  = ":B";
	    
		StringBuffer result 	= new StringBuffer();
		StringBuffer indentBuf 	= new StringBuffer();

		// create indentation string
		for (int i=0; i<indentLevel; i++)
		{
			indentBuf.append("    ");
		}
		String indentStr = indentBuf.toString();

		String attrName = null;
		
		Iterator names = getAllAttributeNames().iterator();

		while (names.hasNext())
		{
			attrName = (String)names.next();
			Object attr = getInternal(attrName);
			
			// skip nulls
			if (attr == null) continue;
			
			// now attr is not null, so dump it
			String attrFlag = null;
			boolean fromTemplateNext = false;
			if (fromTemplate)
			{
			    attrFlag = TAG_PROTO;
			    fromTemplateNext = true;
			}
			else
			{
			     IAttributeMetaData attrOrigin = getAttributeMetaData(attrName);
			    
			    if (attrOrigin.isFromConfigBean())
			    {
			        attrFlag = TAG_CONFIGBEAN;
			    }
			    else
			    if (attrOrigin.isFromPrototype())
			    {
			        attrFlag = TAG_PROTO;
			        fromTemplateNext = true;
			    }
			    else
			    {
			        attrFlag = TAG_TYPE;
			    }
			}
			
			String className = attr.getClass().getName();
			String simpleName = className.substring(className.lastIndexOf(".")+1);

			// now display according to owner
			if ( attr instanceof IAttributeMap )
			{
				// insert mapname
				result.append(indentStr).append(attrName + "  [" + simpleName + attrFlag + "] =\n");

				// then '{'
				result.append(indentStr).append("{\n");

				// now subdata
				result.append(((AttributeMapImpl)attr).toString(indentLevel + 1, fromTemplateNext));

				// then '}'
				result.append(indentStr).append("}\n");
			}
			else
			if ( attr instanceof IAttributeList )
			{
				// insert listname
				result.append(indentStr).append(attrName + "  [" + simpleName + attrFlag + "] =\n");

				// then '{'
				result.append(indentStr).append("{\n");

				// now subdata
				result.append(((AttributeListImpl)attr).toString(indentLevel + 1, fromTemplateNext));

				// then '}'
				result.append(indentStr).append("}\n");
			}
			else
			{
				result.append(indentStr).append(attrName + "  [" + simpleName + attrFlag + "] = " + Util.toString(attr) + "\n");
			}
		}

		return result.toString();
	}

	// IAttr implementation
	public Object getAttribute(String name)
	{
		return get(name);
	}
	
	// IAttr implementation
    public IAttributeMetaData getAttributeMetaData(String name)
    {
        Object instanceElem = _get(name);
        if (instanceElem != null)
        {
            return AttributeMetaData.s_isFromConfigBean;
        }
        
        Object templateElem = null;
        IAttributeMap template = getProtoMap();
        if (template != null)
        {
            templateElem = ((AttributeMapImpl)template)._get(name); 
            if (templateElem != null)
            {
                return AttributeMetaData.s_isFromPrototype;
            }
        }
        
        Object typeElem = get(name);
        if (typeElem != null)
        {
            return AttributeMetaData.s_isFromConfigType;
        }
        
        return null;
    }

	public Object getAttribute(IConfigPath cp)
	{
		switch (cp.size())
		{
			case 0 :
			{
				return null;
			}
			case 1 :
			{
				return get(cp.getLastComponent());
			}
			default :
			{
				String firstAttr = cp.getFirstComponent();
				Object attr = getFromInstanceOrTypeOnly(firstAttr); 
									
				// Because && binds tighter than ||, this reads as (attr != null && map) || list. A
				// null attr fails both instanceof tests.
				if (attr != null 
					&& attr  instanceof IAttributeMap 
					|| attr  instanceof IAttributeList)
				{
					if (attr  instanceof IAttributeMap)
					{
						return ((AttributeMapImpl)attr).getAttribute(cp.subPath(1));
					}
					else
					{
						return ((AttributeListImpl)attr).getAttribute(cp.subPath(1));
					}				
				}
				
				return null;
			}
		}
	}
	
	
    public IAttributeMetaData getAttributeMetaData(IConfigPath cp)
    {
        switch (cp.size())
        {
            case 0 :
            {
                return null;
            }
            case 1 :
            {
                return getAttributeMetaData(cp.getLastComponent());
            }
            default :
            {
                Object templateElem = null;
                IAttributeMetaData parentOrigin = getAttributeMetaData(cp.getFirstComponent());
                if (parentOrigin == null)
                {
                    return null;
                }
                
                // For an inherited or type-derived parent, the whole subpath has the parent's
                // origin if the leaf exists.
                if (parentOrigin.isFromPrototype())
                {
                    // if the target elem exists, then the whole subchain exists
                    templateElem = getAttribute(cp);
                    if (templateElem == null)
                    {
                        return null;
                    }
                    else
                    {
                        return AttributeMetaData.s_isFromPrototype;
                    }
                }
                if (parentOrigin.isFromConfigType())
                {
                    // if the target elem exists, then the whole subchain exists
                    templateElem = getAttribute(cp);
                    if (templateElem == null)
                    {
                        return null;
                    }
                    else
                    {
                        return AttributeMetaData.s_isFromConfigType;
                    }
                }
                                
                // the parent origin must be configbean, so navigate through
                //  & look for the leaf-most attribute
                String firstAttr = cp.getFirstComponent();
                Object attr = getAttribute(firstAttr); 
                                    
                if (attr != null)
                {
                    if (attr  instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)attr).getAttributeMetaData(cp.subPath(1));
                    }
                    else
                    if (attr  instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)attr).getAttributeMetaData(cp.subPath(1));
                    }                
                }
                
                return null;
            }
        }
    }


	/**
	 * This sets the specified value under the specified name for this
	 * attribute map. If the definition for this attribute map forbids such
	 * an element, or if it is of the wrong type, or if it is referenced
	 * elsewhere, an exception is thrown before the attribute assignment takes
	 * place. <p>
	 * If this map is already owned, it is assumed that changing its value
	 * indicates a change in the config management element (it is not a persistent
	 * object), so a notification and state change occurs for the
	 * element that owns this map. The root of the config element tree is
	 * responsible for dispatching notifications to registered listeners,
	 * and for transitioning all elements down to persistent if appropriate.
	 *
	 * @param 	name 	The name of the attribute to set.
	 * @param 	value 	The new value of the attribute.
	 * 
	 * @throws ConfigAttributeException if attr rejects the value
	 */
	public void setAttribute(String name, Object value)
	throws ConfigAttributeException
	{
		setAttribute(name, value, true);
	}


	protected void setAttribute(String name, Object value, boolean markModified)
	throws ConfigAttributeException
	{
		try
		{
			put(name, value, markModified);
		}
		catch (ConfigServiceRuntimeException csre)
		{
			// put wraps a ConfigAttributeException, which is unwrapped here for callers.
			throw (ConfigAttributeException)csre.getLinkedException();
		}
	}
	
	
	/**
	 * This sets the specified value under the specified config path for this
	 * attribute map. The last component of the attribute name is the
	 * "leaf" name. If the definition for this attribute map's parent forbids
	 * such an element, or if it is of the wrong type, or if it is referenced
	 * elsewhere, an exception is thrown before the attribute assignment takes
	 * place.

	 * @param 	cp 		The path of the attribute to set.
	 * @param 	value 	The new value of the attribute.
	 * 
	 * @throws 			ConfigAttributeException if attr rejects the value.
	 */
	public void setAttribute(IConfigPath cp, Object value)
	throws ConfigAttributeException
	{
		try
		{
			switch (cp.size())
			{
				case 0 :
				{	
					return;
				}
				case 1 :
				{
					setAttribute(cp.getLastComponent(), value);
					return;
				}
				default :
				{
					String firstAttr = cp.getFirstComponent();
					Object attr = getFromInstanceOrTypeOnly(firstAttr);
					if (attr != null)
					{
						if (attr  instanceof IAttributeMap)
						{
							((AttributeMapImpl)attr).setAttribute(cp.subPath(1), value);
							return;
						}
						else if (attr  instanceof IAttributeList)
						{
							((AttributeListImpl)attr).setAttribute(cp.subPath(1), value);
							return;
						}
							
						
						throw new ConfigAttributeException(
								getAttributeName().append(cp), 
								"am-set-attr-cp-path-cmpnt-not-collection",
								new Object[]{getAttributeName().append(cp.getFirstComponent())});
					}
					
					throw new ConfigAttributeException(
							getAttributeName().append(cp), 
							"am-set-attr-cp-path-cmpnt-does-not-exist",
							new Object[]{getAttributeName().append(cp.getFirstComponent())});
				}
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(
					getAttributeName().append(cp), 
					"am-set-attr-cp-failed",
					new Object[]{getAttributeName().append(cp.getFirstComponent())},
					e);
		}
	}	

	/**
	 * This unsets the specified attribute, returning the old value.
	 * If this map is already owned, it is assumed that changing its value
	 * indicates a change in the config management element (it is not a persistent
	 * object), so a notification and state change occurs for the
	 * element that owns this map. The root of the config element tree is
	 * responsible for dispatching notifications to registered listeners,
	 * and for transitioning all elements down to persistent if appropriate.
	 *
	 * @param name 		The name of the attribute to set. 
	 * @return 			The old value, if any.
	 * @throws 			ConfigAttributeException if attr rejects the removal
	 */
	public Object removeAttribute(String name)
	throws ConfigAttributeException
	{
		try
		{
			return remove(name);
		}
		catch (ConfigServiceRuntimeException csre)
		{
			throw (ConfigAttributeException)csre.getLinkedException();
		}
	}


	/**
	 * This unsets the specified attribute under the specified config path, returning the old value.
	 * The last component of the attribute name is the "leaf" name. 
	 * If the definition for this attribute map's parent forbids
	 * such an element, or if it is of the wrong type, or if it is referenced
	 * elsewhere, an exception is thrown before the attribute assignment takes
	 * place.
	 * 
	 * @param 	cp 		The path of the attribute to unset.
	 * @return 			The old value, if any.
	 * @throws 			ConfigAttributeException if attr rejects the removal.
	 */
	public Object removeAttribute(IConfigPath cp)
	throws ConfigAttributeException
	{
		try
		{
			Object result = null;
			
			switch (cp.size())
			{
				case 0 :
				{
					return null;
				}
				case 1 :
				{
					return removeAttribute(cp.getLastComponent());
				}
				default :
				{
					String firstAttr = cp.getFirstComponent();
					Object attr = getAttribute(firstAttr);

					if (attr != null)
					{
						if (attr  instanceof IAttributeMap)
						{
							result = ((AttributeMapImpl)attr).removeAttribute(cp.subPath(1));
						}
						else  if (attr  instanceof IAttributeList)
						{
							result = ((AttributeListImpl)attr).removeAttribute(cp.subPath(1));
						}				
					}

					break;
				}
			}
			
			return result;
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(
					getAttributeName().append(cp), 
					"am-remove-attr-cp-failed",
					new Object[]{getAttributeName().append(cp.getFirstComponent())},
					e);
		}
	}

	
	/**
	 * This gets the value of the specified set of attributes from
	 * the attribute map. It returns a new instance of a map which
	 * contains the requested attributes.
	 *
	 * @param 	attrNames 	The names of the attributes to get.
	 * @return	src			The attributes contained herein (may be an empty map).
	 */
	public IAttributeMap getAttributes(Set attrNames)
	{
		IAttributeMap result = new AttributeMapImpl(m_configServer);
		
		Iterator itr = attrNames.iterator();
		while ( itr.hasNext() )
		{
			String name = (String)itr.next();
			
			result.put(name, get(name));
		}
		
		return result;
	}
	
	
	/**
	 * This sets the value of the specified set of attributes in
	 * the attribute map.
	 *
	 * @param 	src			The attributes to contain herein.
	 * @throws 				ConfigAttributeException if attr rejects the value.
	 */
	public void setAttributes(IAttributeMap src)
	throws ConfigAttributeException
	{
		try
		{
			putAll(src);
		}
		catch (ConfigServiceRuntimeException csre)
		{
			throw (ConfigAttributeException)csre.getLinkedException();
		}
	}
	
	
	/**
	 * This removes the specified set of attributes from
	 * the attribute map. It returns a new instance of a map containing
	 * all previous values for the removed attributes.
	 *
	 * @param 	names		The names of the attributes to remove.
	 * @return	src			The attributes contained herein (may be an empty map).
	 * @throws 				ConfigAttributeException if an attr rejects value.
	 */
	public IAttributeMap removeAttributes(Set names)
	throws ConfigAttributeException
	{
		try
		{
			IAttributeMap result = new AttributeMapImpl(m_configServer);	
			
			Iterator itr = names.iterator();
			while ( itr.hasNext() )
			{
				String name = (String)itr.next();
				
				result.put(name, remove(name));
			}
			
			return result;
		}
		catch (ConfigServiceRuntimeException csre)
		{
			throw (ConfigAttributeException)csre.getLinkedException();
		}
	}


	public Set getAttributeNames()
	{
		HashSet set = new HashSet();
		
		if (getProtoMap() != null)
		{
			set.addAll(getProtoMap().keySet());
		}
		
		Object key;
		Iterator itr = super.keySet().iterator();
		while (itr.hasNext())
		{
			key = itr.next();
			
			// An instance RemovedAttribute takes the prototype's name out of the set, so deleted
			// inherited attributes are not listed.
			if (_get(key) instanceof RemovedAttribute)
			{
				set.remove(key);
			}
			else
			{
				set.add(key);
			}
		}
		
		// NamesSet forwards remove and clear to this map, so changing the returned set changes the
		// map.
		return new NamesSet(set);
	}

	public Set getAllAttributeNames()
	{
		// collect from all sources
		Set allAttrs = new HashSet();
		
		if (getProtoMap() != null)
		{
			allAttrs.addAll(getProtoMap().keySet());
		}				
		
		Iterator itr =  super.keySet().iterator();				
		while (itr.hasNext())
		{
			allAttrs.add(itr.next());
		}
		
		if (m_attrDescription != null)
		{
			allAttrs.addAll(m_attrDescription.getAttributeDescriptionNames());
		}
		
		return new NamesSet(allAttrs);
	}



	/**
	 * Return the attribute description governing contents of 
	 * this attribute map.
	 * 
	 * @return The attribute description. Null for anonymous map.
	 */
	public IAttributeDescription getAttributeDescription() 
	{
		return m_attrDescription;
	}


	/**
	 * Create a new attribute map, according with this attr mapping.
	 * 
	 * @param name The field name.
	 * @throws ConfigAttributeException
	 */
	public IAttributeMap createAttributeMap(String name) throws ConfigAttributeException	
	{							
		try
		{
			if (m_attrDescription != null)
			{
				// work out the attr description to use
				IAttributeDescription attrDescription = null;
				
				// An unenumerated map builds every entry from its one description, whatever the
				// entry name. Other maps look the description up by the name.
				if (m_attrDescription.getProperty("mx.config.unenumMap")!= null)
				{
					Iterator attrs = m_attrDescription.getAttributeDescriptionNames().iterator();
					
					if (!attrs.hasNext())
					{
						throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-defined", new Object[] {name});
					}
					
					String attrDescrName = (String)attrs.next();
					
					attrDescription = m_attrDescription.getAttributeDescription(attrDescrName);						
				}
				else
				{
					if (name == null)
					{
						throw new ConfigAttributeException(getAttributeName(), "am-create-am-is-null", new Object[] {name});
					}	
					
					attrDescription = m_attrDescription.getAttributeDescription(name);
				}
				
				if (attrDescription == null)
				{
					throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-defined", new Object[] {name});
				}
				
				Object attrVal = null;
				
				if (attrDescription.getType() ==
					(attributeMapClass == null ? attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap") : attributeMapClass))
				{
					attrVal = new AttributeMapImpl(attrDescription);
				}
				else
				{
					throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-map", new Object[] {name});
				}
								
				return (IAttributeMap)attrVal;
			}
			else
			{
				IAttributeMap attrMap = new AttributeMapImpl(m_configServer);						
				return attrMap;
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName(), "am-create-am-failed", new Object[] {name}, e);
		}
	}



	/**
	 * Create a new attribute list, according with this attr mapping,
	 * filled with the contents of the given list.
	 * 
	 * @param name The field name.
	 * @param fromList The list whose contents are added.
	 * @param makeReadOnly If true, the owner's previous state is restored afterwards.
	 * @throws ConfigAttributeException
	 */
	private IAttributeList createAttributeList(String name, IAttributeList fromList, boolean makeReadOnly) throws ConfigAttributeException	
	{										
		IAttributeList newList = createAttributeList(name);
		
		// remember the owner's state (-1 if not owned) so it can be restored
		short prevState = m_owner != null ? ((ConfigElementImpl)m_owner).getState() : (short) -1;
		newList.addAttributes(fromList);
		if (makeReadOnly && prevState > -1) 
			((ConfigElementImpl)m_owner).setState(prevState);
		
		return newList;
	}
	/**
	 * Create a new attribute list, according with this attr mapping.
	 * 
	 * @param name The field name.
	 * @throws ConfigAttributeException
	 */
	public IAttributeList createAttributeList(String name) throws ConfigAttributeException	
	{							
		try
		{
			if (m_attrDescription != null)
			{
				if (name == null)
				{
					throw new ConfigAttributeException(getAttributeName(), "am-create-al-is-null", new Object[] {name});
				}					
					
				IAttributeDescription attrDescription = m_attrDescription.getAttributeDescription(name);
				
				if (attrDescription == null)
				{
					throw new ConfigAttributeException(getAttributeName(), "am-create-al-not-defined", new Object[] {name});
				}
				
				Object attrVal = null;
				
				if (attrDescription.getType() ==
						(attributeListClass == null ? attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList") : attributeListClass))
				{
					attrVal = new AttributeListImpl(attrDescription);
				}
				else
				{
					throw new ConfigAttributeException(getAttributeName(), "am-create-al-not-list", new Object[] {name});
				}
								
				return (IAttributeList)attrVal;
			}
			else
			{
				IAttributeList attrList = new AttributeListImpl(m_configServer);						
				return attrList;
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw cae;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName(), "am-create-al-failed", new Object[] {name}, e);
		}
	}


	/**
	 * Instance value only, ignoring prototype and type.
	 */
	public Object _get(Object key)
	{
		return super.get(key);
	}

	/**
	 * Instance value only, ignoring prototype and type.
	 */
	public Object _get(IConfigPath cp)
	{
		switch (cp.size())
		{
			case 0 :
			{
				return null;
			}
			case 1 :
			{
				return _get(cp.getLastComponent());
			}
			default :
			{
				String firstAttr = cp.getFirstComponent();
				Object attr = _get(firstAttr); 
									
				if (attr != null 
					&& attr  instanceof IAttributeMap 
					|| attr  instanceof IAttributeList)
				{
					if (attr  instanceof IAttributeMap)
					{
						return ((AttributeMapImpl)attr)._get(cp.subPath(1));
					}
					else
					{
						return ((AttributeListImpl)attr)._get(cp.subPath(1));
					}				
				}
				
				return null;				
			}				
		}
	}
	
	
	
	/**
	 * Get the value with key. Since this is the behavior dictated by
	 * collections , a null result here does not indicate that the attribute
	 * does not exist, only that it is 'null-valued'.
	 */	
	public Object get(final Object key)
	{	
		try
		{
			Object value = getInternal(key);
			
			if (value instanceof ConfigReference)
			{
				try
				{
					value = ((ConfigReference)value).getConfigElement();
				}
				catch (ConfigServiceException cse)
				{
					// When permission is denied, a bean carrying only the referenced element's
					// identity is returned instead of null, so callers can still see which element
					// is referenced.
					if (cse.getLinkedException() instanceof 
							ManagementPermissionDeniedException)
					{
						value = (IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(
								m_configServer, 
								(ConfigReference)value)); 
					}
					else
					{
						value = null;
					}
				}
			}
			else
			if (value instanceof RemovedAttribute)
			{
				value = null;
			}
				
				return value;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
					getAttributeName().append((String)key), 
					"am-get-failed", e));
		}
	}
	

	/**
	 * This returns the value of the attribute of the specified name.
	 * It takes into account the inherited values (prototype and type)
	 * in addition to the instance values. For repeating or optional
	 * attributes, the behavior is to dynamically instantiate copies
	 * of inherited values for this instance when they are accessed
	 * via get().
	 */
	public Object getInternal(final Object key)
	{
		try
		{
			Object value = null;
			
			// get the value, following a 3-step path:
			// 1. Does the attribute exist in the element instance?
			value = super.get(key);
			
			// 2. If no, does it exist in the prototype (if any)
			if (value == null)
			{
				value = getFromPrototype(key);
			}
			
			// 3. If no, does it exist as an optional or repeating
			//    attribute in the metadata on the type?
			if (value == null)
			{
				value = getFromType(key);
			}
			
			return value;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
					getAttributeName().append((String)key), 
					"am-get-failed", e));
		}
	}
	
	
	/**
	 * Scalars that come only from the prototype are ignored here. Only maps and lists from the
	 * prototype are followed, so path navigation can descend into inherited collections.
	 */
	protected Object getFromInstanceOrTypeOnly(Object key)
	{		
		// get the value, following a 2-step path:
		// 1. Does the attribute exist in the element instance?
		Object value = super.get(key);
		
		// 2. If no, does it exist as an optional or repeating
		//    attribute in the metadata on the type?
		if (value == null)
		{
			value = getFromType(key);
		}
		
		// Additionally, we check inherited attributes if they are of
		//   type map or list (not defined on the type...)
		if (value == null)
		{
			Object valueProto = getFromPrototype(key);
			if (valueProto instanceof IAttributeMap)
			{
				value = valueProto;
			}
			else if (valueProto instanceof IAttributeList)
			{
				value = valueProto;
			}			
		}
		
		if (value instanceof ConfigReference)
		{
			try
			{
				value = ((ConfigReference)value).getConfigElement();
			}
			catch (ConfigServiceException cse)
			{
				// Any failure to resolve the reference gives null here. get() instead returns an
				// identity-only bean when permission was denied.
				value = null;
			}
		}
		else
		if (value instanceof RemovedAttribute)
		{
			value = null;
		}		
		
		return value;
	}	
	
	
	/**
	 * Looks for the value in the corresponding attribute of the prototype
	 * element instantiated for the owning element's type.
	 *  
	 * @param key
	 * @return the value, or null if the prototype has none
	 */
	protected Object getFromPrototype(Object key)
	{
		try
		{
			Object value = null;
			
			if (getProtoMap() != null)
			{			
				value = ((AttributeMapImpl)getProtoMap())._get(key);
			}
			
			// An inherited map is never handed out directly. A local overriding map is created and
			// stored without marking the element modified, so changes are detected on this
			// instance and the prototype stays untouched.
			if ( value instanceof IAttributeMap )
			{
				try
				{					
					// if value of this attr comes from prototype, and is either
					//   a map or list, we must *create* a new local collection
					//   that overrides the prototype in this instance.
					//   This will enable change detection locally, but not modify
					//   the prototype instance.
					// Example, this is how inheritance works for collection types.
					Object myColl = createAttributeMap((String)key);
					((AttributeMapImpl)myColl).m_override = true;
					
					// store without marking the owning element modified
					setAttribute((String)key, myColl, false);	
					// The value is read back through _get because put may store a validated object
					// other than myColl.
					myColl = (IAttributeMap)_get((String)key);
					((AttributeMapImpl)myColl).m_instanceOwner = m_instanceOwner;
					
					value = myColl;
				}
				catch (ConfigServiceException cse)
				{
					throw new ConfigServiceRuntimeException(
						new ConfigAttributeException(
							getAttributeName().append((String)key), 
							"am-get-failed", cse));
				}
			}
			else
			if ( value instanceof IAttributeList)
			{
				try
				{
					// An inherited list is copied into a new local list. With makeReadOnly false,
					// the owner's state is not restored after the copy.
					IAttributeList myColl = createAttributeList((String)key, (IAttributeList)value, false);
					setAttribute((String)key, myColl, false);
					myColl = (IAttributeList)_get((String)key);
					value = myColl;
				}
				catch (ConfigServiceException cse)
				{
					throw new ConfigServiceRuntimeException(
						new ConfigAttributeException(
							getAttributeName().append((String)key), 
							"am-get-failed", cse));				
				}
			}
			
			return value;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
					getAttributeName().append((String)key), 
					"am-get-failed", e));
		}
	}
	
	
	
	/**
	 * Returns a value for the key depending on the scope/origin types
	 * of the key. These are:
	 * <ul>
	 * <li> instance only (i.e. defined in instance and in map)
	 * <li> instance, else default (i.e. optional or repeating afforded in type)
	 * <li> instance, else type (i.e. static, local to type)
	 * </ul>
	 * @param key
	 * @return the value derived from the type, or null
	 */
	protected Object getFromType(Object key)
	{
		try
		{
			Object value = null;
			
			if (    key instanceof String
				 && m_attrDescription != null
				 && m_attrDescription.getProperty("mx.config.unenumMap")== null
				 )
			{
				// get the definition of that attr
				IAttributeDescription attrDescription = m_attrDescription.getAttributeDescription((String)key);
				
				// check if attribute exists at all...
				if (attrDescription != null)
				{
					// check whether it is one of:
					// 	- a map structure whose value we need to create (nonexistent)
					// 	- a list structure whose value we need to create (nonexistent)
					//  - optional
					//  - fixed value
					//  - default value
				
					// figure out if MinOccrs defined
					Object propVal = attrDescription.getProperty("mx.config.minOccurs");
					// A minOccurs below 1 marks the attribute as optional, so it yields null, and
					// no fixed value or default is applied. For example, minOccurs 0 gives null.
					if ( (propVal != null) && (propVal instanceof Long) && (((Long)propVal).longValue() < 1) )
					{
						// this is naturally optional
						// default & fixed don't apply.
						return null;
					}
					
					// A required map or list that is missing is created and stored on first read,
					// without marking the element modified. From then on it is an instance value.
					if (attrDescription.getType() == 
							(attributeMapClass == null ? attributeMapClass = loadClass("com.bradetec.mx.config.IAttributeMap") : attributeMapClass))
					{
						// check if it is an optional map that should be created (type is a tag)
						try 
						{
							Object newMap = createAttributeMap((String)key);
							setAttribute((String)key, newMap, false);	
							return (IAttributeMap)_get((String)key);
						}
						catch (ConfigServiceException cse)
						{
							new ConfigServiceRuntimeException(
								new ConfigAttributeException(
									getAttributeName().append((String)key), 
									"am-get-failed", cse));
						}					
					}
					else
					if (attrDescription.getType() == 
								(attributeListClass == null ? attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList") : attributeListClass))
					{
						// check if it is a list that should be created (type is a tag)
						try 
						{
							Object newList = createAttributeList((String)key);
							setAttribute((String)key, newList , false);	
							return (IAttributeList)_get((String)key);
						}
						catch (ConfigServiceException cse)
						{
							new ConfigServiceRuntimeException(
								new ConfigAttributeException(
									getAttributeName().append((String)key), 
									"am-get-failed", cse));
						}
					}
					
					// A fixed value takes precedence over a default. Neither one is stored in the
					// map.
					if ( (propVal = attrDescription.getProperty("mx.config.fixed")) != null ){
						// if it's fixed, use fixed value regardless
						value = propVal;
					}
					else
					if ( (value = attrDescription.getProperty("mx.config.default")) != null ){
						// if it has default value, use that
					}
				}
			}
			
			return value;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
					getAttributeName().append((String)key), 
					"am-get-failed", e));
		}
	}

	/**
	 * Empties the map contents. Note that 'owned' references are not
	 * removed from the config store, but removed from the map itself.
	 * 
	 * @see com.bradetec.mx.config.impl.AttributeMapImpl#remove
	 */
	public void clear()
	{
		// Clearing a prototype instance keeps the RemovedAttribute markers, and every other key is
		// marked as removed rather than dropped. Clearing a plain instance removes keys outright.
		boolean isProtoType = m_instanceOwner == null ? false : 
							   m_instanceOwner.isPrototypeInstance();
		
		// The keys are copied to an array first, because remove() changes the underlying map while
		// the loop runs.
		Object[] keys = super.keySet().toArray();
		for (int i=0; i<keys.length; i++)
		{
			// A key that is already marked removed in a prototype instance is skipped, so it is
			// not marked a second time.
			if ( isProtoType && _get(keys[i]) instanceof RemovedAttribute )
			{
				continue;
			}
			else
			{
				remove(keys[i], isProtoType);
			}
		}
	}
	
	
	/**
	 * This empties the map of all contents. Note that 'owned' references are not
	 * removed from the config store, but removed from the map itself.
	 * 
	 * @see com.bradetec.mx.config.impl.AttributeMapImpl#remove
	 */
	public void _clear()
	{
		Object[] keys = super.keySet().toArray();
		for (int i=0; i<keys.length; i++)
		{
			remove(keys[i], false);
		}
	}

		
	private void _clearMap()
	{
		super.clear();
	}


	public boolean containsValue(Object value)
	{
		if (value == null)
		{
			// check for uninitialized attributes
			Iterator itr = values().iterator();
			while (itr.hasNext())
			{
				if (itr.next() == null)
				{
					return true;
				}
			}
		}
		else
		{
			// check all attributes
			Iterator itr = values().iterator();
			while (itr.hasNext())
			{
				Object testValue = itr.next();
				if (testValue == null)
				{
					continue;
				}
				else
				if (testValue.equals(value))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	public Object put(final Object key,	final Object value)
	throws ConfigServiceRuntimeException
	{
		return put(key, value, true);
	}
	
	
	protected Object put(final Object key,	
						 final Object value,
						 final boolean modify)
	throws ConfigServiceRuntimeException
	{
		// Defaults are filtered except when the map belongs to a prototype instance.
		return put(key, 
			 	   value, 
				   modify,
				   !(m_instanceOwner!=null ? m_instanceOwner.isPrototypeInstance() : false));
	}
	
	
	/**
	 * @param modify		if true then element is marked modified.
	 * 						
	 * @see com.bradetec.mx.config.impl.AttributeMapImpl#remove
	 * @see java.util.HashMap#put
	 * @throws ConfigServiceRuntimeException wraps a ConfigAttributeException
	 */
	private Object put(final Object key,	
					   final Object value,
					   final boolean modify,
					   final boolean applyDefaultsFilter)
	throws ConfigServiceRuntimeException
	{
		try
		{
			Object att = null;
			
			// make sure this is a legal attribute name
			Util.validateAttributeName(key);
	
			// if we get to here then we have a valid attr name
			att = Util.validateAttributeValue(
					getAttributeName().append((String)key),
					value,
					m_configServer,
					m_attrDescription, applyDefaultsFilter);
			
			// implement attribute filter if appropriate (not when
			//   building from config files...)
			if (    applyDefaultsFilter
			     && m_configServer.m_filterDefaults
			     && Util.isDefaultValue((String)key, att, m_attrDescription))
			{
			    // default values are not stored
			    removeAttribute((String)key);
			    return att;
			}
			else
			{			
				// set ownership on the new object
				// it's important to do this first as it throws exception:
				//    if we put the child first and then screw up trying to
				//    assign it will still be owned (weird state)
				setOwnership((String)key, att);
				
				// set attribute
				Object oldAtt = super.put(key, att);
				
				// discard ownership on the old object, if any
				removeOwnership(oldAtt);
				
				// mark the owning element modified
				if (m_owner != null && modify)
				{
					((ConfigElementImpl)m_owner).setModified();
				}
				
				return oldAtt;
			}
		}
		catch (ConfigAttributeException cae)
		{
			throw new ConfigServiceRuntimeException(cae);
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
						getAttributeName().append((String)key), 
						"am-put-failed", e));
		}
	}
	

	/**
	 * @see java.util.HashMap#putAll
	 */
	public void putAll(Map t) throws ConfigServiceRuntimeException
	{
		Iterator itr = t.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry e = (Map.Entry)itr.next();
			
			put(e.getKey(), e.getValue());
		}
	}
	
	
	public Object remove(final Object key)
	throws ConfigServiceRuntimeException
	{
		return remove(key, true);
	}	
	
	
	/**
	 * @see java.util.HashMap#remove
	 * @throws ConfigServiceRuntimeException indicating specific problems
	 */
	protected Object remove(final Object key,
							final boolean mark)
	throws ConfigServiceRuntimeException
	{
		try
		{
			Object att = null;
			
			// On a prototype instance a removal is recorded as a RemovedAttribute marker. Without
			// the marker, the inherited prototype value would show through again. A plain instance
			// drops the key instead.
			if (    m_instanceOwner != null 
					 && m_instanceOwner.isPrototypeInstance()
					 && mark)
			{
				// mark the attribute removed
				att = super.put(key, new RemovedAttribute());
			}
			else
			{
				// remove the attribute
				att = super.remove(key);
			}

			// dissociate
			removeOwnership(att);
			
			// unpack reference for return purposes
			if (att instanceof ConfigReference){
				att = ((ConfigReference)att).getConfigElement();
			}
			
			// mark the owning element modified
			if (m_owner != null)
			{
				((ConfigElementImpl)m_owner).setModified();
			}

			return att;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(
				new ConfigAttributeException(
						getAttributeName().append((String)key), 
						"am-remove-failed", e));
		}
	}


	/**
	 * @see java.util.HashMap#equals
	 */
	public boolean equals(Object o)
	{
		// Equality is by identity token, not by contents. Two maps are equal only if one is the
		// other, or a map made with a copied token, and only when the classes match exactly. The
		// HashMap contents are ignored.
		if (    o != null
			 && o.getClass().equals(this.getClass()))
		{
			return (m_identity == ((AttributeMapImpl)o).m_identity);
		}
		else
		{
			return false;
		}
	}


	/**
	 * @see java.util.HashMap#hashCode
	 */
	public int hashCode()
	{
		return m_identity.hashCode();
	}
	
	
	/**
	 * @see java.util.HashMap#keySet()
	 */
	public Set keySet()
	{
		return getAttributeNames();
	}


	protected Set _keySet()
	{
		return super.keySet();
	}
		
	/**
	 * @see java.util.HashMap#size()
	 */
    public int size()
    {
    	// The size counts the visible names, including those inherited from the prototype and
    	// excluding removed ones. It is not the number of stored entries. _size gives that.
    	return keySet().size();
    }
    
    
    public int _size()
    {
    	return super.size();
    }
    
	/**
	 * NOT currently sync'd.
	 * 
	 * @see java.util.HashMap#values()
	 */
    public Collection values()
    {
    	Values vs = m_values;
        return (vs != null ? vs : (m_values = new Values()));
    }
    Values m_values = null; 
    
    
    // iterator used to dispatch elements from keyset
    private abstract class MapIterator implements Iterator
    {
    	Iterator m_names		= null;
    	Object 	 m_current 		= null;  // the current element (for deleting)
    	    	    	    	
		MapIterator()
		{		
			m_names = keySet().iterator();
		}
		
		public boolean hasNext()
		{
			return m_names.hasNext();
		}
		
		public void remove()
		{
        	if (m_current == null)
        		throw new IllegalStateException();
        		
        	AttributeMapImpl.this.remove(m_current);
        	m_current = null;
		}
	}
    
    // iterator used to dispatch the values of the keyset's elements
	private class ValueIterator extends MapIterator
	{		
		public Object next()
		{
			// Values are read through get(), so inherited values show up, references are resolved,
			// and missing collections may be created while iterating.
			return m_current = get(m_names.next());
		}
		
	}
    
    // collection returned by values()
    private class Values extends AbstractCollection
    {
        public Iterator iterator() 
        {       	
        	return new ValueIterator();
        }

        public int size() 
        {
        	return AttributeMapImpl.this.size();
        }
        
        public boolean contains(Object v) 
        {
        	return AttributeMapImpl.this.containsValue(v);
        }
        
        public void clear() 
        {
            AttributeMapImpl.this.clear();
        }        
    }
    
    
    // custom iterator used by keyset()
	private class NamesIterator implements Iterator
	{
		private NamesSet m_names 		= null;
		private Iterator m_iterator 	= null;  // the keyset iterator
		private Object 	 m_current 		= null;  // the current element (for deleting)
		
		NamesIterator(NamesSet names, Iterator itr)
		{
			m_names = names;
			m_iterator = itr;
		}
		
		public boolean hasNext()
		{
			return m_iterator.hasNext();
		}
		
		public Object next()
		{
			return (m_current = m_iterator.next());
		}
		
		public void remove()
		{
        	if (m_current == null)
        		throw new IllegalStateException();
        		
        	m_iterator.remove();
        	m_names.remove(m_current);
        	m_current = null;
		}
	
	}


	// custom set that uses custom iterator
    private class NamesSet extends HashSet
    {       
        public NamesSet(Set set)
        {
        	super(set);
        }
        
        public Iterator iterator()
        {
        	return new NamesIterator(this, super.iterator());
        }
        
        /**
         * Removing a name also removes the attribute from the owning map.
         */
        public boolean remove(Object key)
        {
        	// pass on to collection
        	AttributeMapImpl.this.remove(key);
        	
			return super.remove(key);
        }
        
        public void clear()
        {
        	// pass on to collection
        	AttributeMapImpl.this.clear();
        	
        	super.clear();
        }
    }
    
        
    /**
     * Get its parent map or list.
     * 
     * @return The parent. Null if it has none.
     */
    public Object getParent()
    {
    	return m_parent;
    }


	/**
	 * Set its parent. This is the node from which this node was created
	 * by leaf-traversal.
	 * 
	 * @param attributeName		the attribute name in the parent corresponding
	 * 							to this attr, for reporting purposes.
	 * @param parent			The parent. Must be a map or list.
	 * 
	 * @throws ConfigAttributeException
	 */
	protected void setParent(String attributeName, Object parent)
	throws ConfigAttributeException
	{
		if (    parent != null
			 && !(   (parent instanceof AttributeMapImpl)
			 	  || (parent instanceof AttributeListImpl)  ))
		{
			throw new ConfigAttributeException(getAttributeName().append(attributeName), "am-set-parent-failed");
		}
		
		// we do not want to track parentage for top level maps
		//    which are attributes of configbeans
		if (parent == this){
		    m_parent = null;
		}
		else
		{
		    m_parent = parent;
		    m_attributeName = attributeName;
		}
	}
    
	
	/**
	 * Return the map corresponding to this one in the instance owner's
	 * prototype.
	 * 
	 * @return The prototype's map, or null if there is none.
	 */
	protected IAttributeMap getProtoMap()
	{
		IAttributeMap proto = null;
		
		IConfigPrototype protoType = (m_instanceOwner != null) ?
				 m_instanceOwner.getPrototype() : null;
		
		if (protoType != null)
		{
			try
			{
				// find the element corresponding to this element in prototype
				if (getAttributeName().size() != 0)
				{
					proto = (IAttributeMap)protoType.getAttribute(
							getAttributeName().subPath(1));
				}
			}
			catch (Throwable t) { t.printStackTrace();}
		}

		return proto;
	}
    
    
    /**
     * Get its owning element.
     * 
     * @return The element. Null if not owned (never been written yet).
     */
    public IConfigElement getOwner()
    {
    	return m_owner;
    }
    
    /**
     * Get its owning element - from previously set instanceOwner.
     * 
     * @return The element.
     */
    public IConfigElement getInstanceOwner()
    {
    	return m_instanceOwner;
    }
    
      
    /**
	 * Add all my sub elements to the given set. This is called by owner in order
	 * to remove children during removal, and put children back during add.
	 * 
	 * @param elements			the set
     * @throws ConfigServiceException
	 */
	protected void getSubElements(Set elements) throws ConfigServiceException
	{	
		// add refs to the list
		Iterator itr = m_refs.keySet().iterator();
		while ( itr.hasNext() )
		{
			ConfigReference ref = (ConfigReference)itr.next();
			IConfigElement element = ref.getLocalConfigElement();
			
			if (    element != null
			     && !elements.contains(element))
			{
				elements.add(element);
				((ConfigElementImpl)element).getSubElements(elements);
			}				
		}
		
		// ask child maps for theirs
		itr = m_maps.iterator();
		while ( itr.hasNext() )
		{
			AttributeMapImpl subMap = (AttributeMapImpl)itr.next();
			
			subMap.getSubElements(elements);					
		}

		// ask child lists for theirs
		itr = m_lists.iterator();
		while ( itr.hasNext() )
		{
			AttributeListImpl subList = (AttributeListImpl)itr.next();
			
			subList.getSubElements(elements);	
		}
	}
	
	
	/**
	 * Own this element.
	 * 
	 * @param element		the owner
	 * @throws ConfigServiceException 
	 */
	protected void setOwner(IConfigElement element) throws ConfigServiceException
	{
		// The exception here is created but never thrown, so reassigning an owned map goes ahead.
		if (    m_owner != null
			 && element != null)
		{
			new ConfigServiceException("am-set-owner-already-owned", 
					new Object[]{element.getName(),
								 m_owner.getName()});
		}
		
		// dispatch set the owner to all the sub maps
		Iterator itr = m_maps.iterator();
		while (itr.hasNext())
		{
			AttributeMapImpl subMap = (AttributeMapImpl)itr.next();
			
			subMap.setOwner(element);					
		}

		// dispatch set the owner to all the sub lists
		itr = m_lists.iterator();
		while (itr.hasNext())
		{
			AttributeListImpl subList = (AttributeListImpl)itr.next();
			
			subList.setOwner(element);	
		}

		// pass the owner on to all my refs
		itr = m_refs.keySet().iterator();
		while (itr.hasNext())
		{
			ConfigReference ref = (ConfigReference)itr.next();
			
			ref.setOwner(element);
		}
						
		// set its owner
		m_owner = element;

		// if this is not already a child of the owner's instance
		//  then it is now
		if (    m_owner != null
			 && m_owner != m_instanceOwner)
		{
			m_instanceOwner = m_owner;
		}
	}
	
	
	private void setOwnership(String name, Object o)
	throws ConfigServiceException
	{
		// set owner, parent wherever appropriate...
		if (o instanceof AttributeMapImpl)
		{
			((AttributeMapImpl)o).setOwner(m_owner);
			((AttributeMapImpl)o).setParent(name, this);
			m_maps.add(o);
		}
		else 
		if (o instanceof AttributeListImpl)
		{
			((AttributeListImpl)o).setOwner(m_owner);
			((AttributeListImpl)o).setParent(name, this);
			m_lists.add(o);
		}
		else if ( o instanceof ConfigReference )
		{
			((ConfigReference)o).setOwner(m_owner);
			m_refs.put(o, o);
		}
	}
	
	
	private void removeOwnership(Object o)
	throws ConfigServiceException
	{
		// reset owner, revoke ref...
		if (o instanceof AttributeMapImpl)
		{
			// Overriding maps keep their owner and parent when they are replaced or removed.
			if (((AttributeMapImpl)o).m_override) return;
			((AttributeMapImpl)o).setOwner(null);
			((AttributeMapImpl)o).setParent(null, null);
			m_maps.remove(o);
		}
		else 
		if (o instanceof AttributeListImpl)
		{
			((AttributeListImpl)o).setOwner(null);
			((AttributeListImpl)o).setParent(null, null);
			m_lists.remove(o);
		}
		else if ( o instanceof ConfigReference )
		{
			((ConfigReference)o).setOwner(null);
			m_refs.remove(o);
		}
			
	}
	
	
	/**
	 * Return the instance attributes as XML elements, skipping the
	 * system attributes and tool annotation.
	 */
	public String toXML()
	{
		StringBuffer buff = new StringBuffer();

		Iterator keys = super.keySet().iterator();
		while (keys.hasNext())
		{
			String attr = (String)(keys.next());
			// System attributes and tool annotations are left out of the XML.
			if (   attr.equals("_MF_SYSTEM_ATTRIBUTES")
				|| attr.equals("TOOL_ANNOTATION"))
			{
				continue;
			}

			Object o = get(attr);
			String eleXML = elementToString(attr, o);
			if (eleXML != null)
			{
				buff.append(eleXML);
			}
		}

		return buff.toString();
	}


	private String elementToString(String tag, Object value)
	{
		Object data = null;
		String xml = null;
		String prefix = null;
		String suffix = null;
		Set keys = m_attrDescription != null ? m_attrDescription.getAttributeDescriptionNames() : null;

		String forceTagName = tag;

		if (keys == null || keys.contains(tag))
		{
			// generate prefix
			prefix = new StringBuffer().append("<").append(tag).append(">").toString();
		}
		else if (keys.size() == 1)
		{
			forceTagName = ((String [])keys.toArray(new String[keys.size()]))[0];

			// change the prefix to force the element name
			prefix = new StringBuffer().append("<").append(forceTagName).append(" name=\"").append(tag).append("\">").toString();
		}

		boolean dataIsMultilined = false;

		if (value instanceof ConfigBeanImpl)
		{
			String myName = Util.name2Url(((ConfigBeanImpl)value).getName());
			data = myName;
		}
		else if ( value instanceof AttributeMapImpl )
		{
			data = ((AttributeMapImpl)value).toXML();
			dataIsMultilined = true;
		}
		else if (value instanceof AttributeListImpl )
		{
			data = ((AttributeListImpl)value).toXML();
			dataIsMultilined = true;
		}
		else
		{
			// Scalars equal to their default are left out. Empty data leaves no element at all.
			if (!Util.isDefaultValue(tag, value, m_attrDescription))
			{
				data = Util.toString(value);
			}
		}

		// generate suffix
		suffix = new StringBuffer().append("</").append(forceTagName).append(">\r\n").toString();
		
		// check for empty String
		if ( (data != null) && (data.toString().length() > 0) )
		{
			if (dataIsMultilined)
			{
				xml = new StringBuffer().append(prefix).append("\r\n").append(data).append(suffix).toString();
			}
			else
			{
				xml = new StringBuffer().append(prefix).append(data).append(suffix).toString();
			}
		}

		return xml;
	}


	/**
	 * Marker for an attribute removed in this instance.
	 */
	public class RemovedAttribute
	{
		public String toString()
		{
			return "REMOVED_ATTRIBUTE";
		}
	}

	public IConfigPath getAttributeName()
	{
		// recursive calc of real IAttr name
		IConfigPath cp = null;
		
		// this attr is owned by someone if its owner is non null
		//   otherwise the path is empty
		if (m_parent != null)
		{
			if (m_parent instanceof AttributeMapImpl)
			{
				cp = ((AttributeMapImpl)m_parent).getAttributeName();
				cp.append(new String[]{m_attributeName});
			}
			else
			{
				cp = ((AttributeListImpl)m_parent).getAttributeName();
				// List members are named by their current index, so the path changes when the list
				// is reordered.
				cp.append(String.valueOf(((AttributeListImpl)m_parent).indexOf(this)));
			}
		}
		else
		{
			cp = new ConfigPathImpl();
		}
		
		return cp;		
	}


    public void addConfigChangeListener(
    			IConfigPath 			cp, 
    			IConfigChangeListener 	listener,
				Object 					handback)
	throws ConfigServiceException
	{
		// forward to my owner
		if (m_owner != null)
		{
			if (m_owner.getName() == null)
			{
				throw new ConfigServiceException("am-add-listener-name-null");
			}
			
			AttributeChangeFilter filter = new AttributeChangeFilter();
			// The filter path is relative to the owning element. The first component of this map's
			// path is dropped before cp is appended.
			filter.enableAttribute(getAttributeName().subPath(1).append(cp));
			
			m_owner.getConfigServer().addConfigChangeListener(
					m_owner.getName(), 
					listener, 
					filter,
					handback);
		}
		else
		{
			throw new ConfigServiceException("am-add-listener-not-owned");
		}
	}


    public void removeConfigChangeListener(
			IConfigPath 			cp, 
			IConfigChangeListener 	listener,
			Object 					handback)
	throws ConfigServiceException
	{
		// forward to my owner
		if (m_owner != null)
		{
			if (m_owner.getName() == null)
			{
				throw new ConfigServiceException("am-remove-listener-name-null");
			}
			
			AttributeChangeFilter filter = new AttributeChangeFilter();
			filter.enableAttribute(getAttributeName().subPath(1).append(cp));
			
			m_owner.getConfigServer().removeConfigChangeListener(
					m_owner.getName(), 
					listener, 
					filter,
					handback);
		}
		else
		{
			throw new ConfigServiceException("am-remove-listener-not-owned");
		}
	}
	
	static Class loadClass(String className){
		try {
			return java.lang.Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
	}
}
