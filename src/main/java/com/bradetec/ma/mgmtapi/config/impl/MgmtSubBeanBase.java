/*
 * Manages one nested attribute map or attribute list inside a config bean, on behalf of a parent
 * management object. The constructor resolves this element's config path from the parent's path.
 * It then picks the parent container: the parent's map, else the parent's list, else the bean
 * itself or the bean's attribute at the parent's path. Under that container it either creates a
 * new map or list, or checks that an existing one is there. The typed getters and setters all go
 * through getAttribute and setAttribute, which use m_map when it is set and otherwise address the
 * bean with a path built from m_path. Config beans that come back as values are wrapped by the
 * factory into management beans.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.math.BigDecimal;

public abstract class MgmtSubBeanBase implements IMgmtSubBeanBase {

	/**
	 * In attach mode the constructor never sets m_map or m_list, so attribute access then goes
	 * through m_bean and m_path. In create mode m_path stays null.
	 */
	protected IMgmtBase m_parent;
	protected IConfigBean m_bean;
	protected IConfigPath m_path;
	protected IAttributeMap m_map;
	protected IAttributeList m_list;
	protected String m_name;

	// attach to an existing list/map under the parent, or create a new one
	public MgmtSubBeanBase(IMgmtBase parent, String tag, boolean isCreateNew) throws MgmtException
    {
        m_name = tag;
        m_parent = parent;
        m_bean = parent.getConfigBean();
        
        // figure out the correct config path
        IConfigPath configPath = parent.getConfigPath();
        if (isCreateNew)
        {
            // A new element has no path of its own, so getConfigPath(attr) later builds a path
            // from attr alone.
            m_path = null;
        }
        else if (configPath != null)
        {
            // The tag is appended as one more segment to a copy of the parent's path, so a parent
            // path of a then b with tag c gives a, b, c.
            m_path = ConfigFactory.createConfigPath(configPath).append(new String[] { tag });
        }
        else
        {
            m_path = ConfigFactory.createConfigPath().append(new String[] { tag });
        }

        // figure out the parent map object (parent IAttributeMap or bean)
        Object parentObject = null;
        // The parent's map takes precedence over its list, and the bean lookup is used only when
        // the parent wraps neither.
        if ( parent.getAttributeMap() != null )
        {
            parentObject = parent.getAttributeMap();
        }
        else if ( parent.getAttributeList() != null )
        {
            parentObject = parent.getAttributeList();
        }
        else
        {
            if ( configPath != null )
            {
                parentObject = m_bean.getAttribute(configPath);
            }
            else
            { // use bean
                parentObject = m_bean;
            }
            
        }

        if ( isCreateNew )
        {
            // create a list/map for the new element
            try
            {
                // Creation happens only when the parent object is a map or a list. For a bean
                // parent neither branch runs, so m_map and m_list both stay null.
                if ( parentObject instanceof IAttributeMap )
                {
                    // IMgmtListBase is tested first, and a subclass that is a list gets a list.
                    // Otherwise the IMgmtSubBeanBase test holds because this class implements it,
                    // so a map is created.
                    if ( this instanceof IMgmtListBase )
                    {
                        m_list = ((IAttributeMap)parentObject).createAttributeList( tag );
                    }
                    else if ( this instanceof IMgmtSubBeanBase )
                    {
                        m_map = ((IAttributeMap)parentObject).createAttributeMap( tag );
                    }
                }
                else if ( parentObject instanceof IAttributeList )
                {
                    if ( this instanceof IMgmtListBase )
                    {
                        m_list = ((IAttributeList)parentObject).createAttributeList( tag );
                    }
                    else if ( this instanceof IMgmtSubBeanBase )
                    {
                        m_map = ((IAttributeList)parentObject).createAttributeMap( tag );
                    }
                }
            }
            catch ( Throwable e )
            {
                throw new MgmtException("Failed to create list/map for " + m_name + " - " + e.getMessage(),e);
            }
        }
        else
        {
            // check that our list/map object exists
            Object reference = null;
            try 
            {
                if ( parentObject instanceof IConfigBean )
                {
                    reference = ((IConfigBean)parentObject).getAttribute(m_path);
                }
                else if ( parentObject instanceof IAttributeMap )
                {
                    reference = ((IAttributeMap)parentObject).getAttribute(m_name);
                }
                else if ( parentObject instanceof IAttributeList )
                {
                    // Under a list parent the tag is read as an index. A non-numeric tag throws
                    // NumberFormatException, which the catch below turns into the missing list/map
                    // error.
                    reference = ((IAttributeList)parentObject).getAttribute(Integer.parseInt(m_name));
                }
            }
            catch ( Exception e )
            {
                // a lookup failure is reported as a missing list/map below
            }

            // The looked-up reference is only checked for existence and is not kept. Later access
            // relies on m_path.
            if ( reference == null )
            {
                throw new MgmtException("Failed to get list/map for " + m_name);
            }
        }
    }

	public IMgmtBase getParent()
	{
		return m_parent;
	}

	public IConfigBean getConfigBean() 
	{
		return m_bean;
	}
	
	public String getConfigBeanName() 
	{
		if ( m_bean != null )
		{
			return m_bean.getName();
		}
		return null;
	}
	
	public String getConfigBeanNameTail() 
	{
		String name = getConfigBeanName();
		// The text after the last slash is returned, so x/y/z gives z, and a name without a slash
		// is returned unchanged.
		int lastDelim = name.lastIndexOf('/');
		if ( lastDelim == -1 )
		{
			return name;
		}
		return name.substring(lastDelim + 1);
	}

	public MgmtBeanFactory getMgmtBeanFactory()
	{
		// The factory is taken from the parent chain, so a top-level object without a parent
		// yields null.
		return m_parent == null ? null : m_parent.getMgmtBeanFactory();
	}

	public IAttributeMap getAttributeMap() 
	{
		return m_map;
	}

	public IAttributeList getAttributeList() 
	{
		return m_list;
	}
    
    public IConfigPath getConfigPath() 
    {
        return m_path;
    }
    
    /**
     * Builds a new path rather than changing m_path. With m_path a, b and attrib c it returns a,
     * b, c, and with no m_path it returns c alone.
     */
    public IConfigPath getConfigPath(String attrib)
    {
        if ( m_path != null )
        {
            return ConfigFactory.createConfigPath(m_path).append(attrib);
        }
        return ConfigFactory.createConfigPath(attrib);
    } 
    
	/**
	 * Reads from m_map when present, otherwise from the bean at m_path plus attr. Any failure is
	 * rethrown as MgmtException.
	 */
	protected Object getAttribute(String attr) throws MgmtException
	{
		try
		{
			Object o = null;
			if ( m_map != null )
			{
				o = m_map.getAttribute(attr);
			}
			else
			{
				o = m_bean.getAttribute(getConfigPath(attr)); 
			}
			
			// is returned mxConfig.Bean
			if ( o instanceof IConfigBean )
			{
				// A stored config bean is a reference value, and it is handed back wrapped in a
				// management bean by the factory. This needs the factory to be an
				// AbstractMgmtBeanFactory.
				o = ((AbstractMgmtBeanFactory)getMgmtBeanFactory()).createBeanObject((IConfigBean)o);
			}
			return o;
		}
		catch( Throwable t )
		{
			throw new MgmtException("Failed to get attribute " + attr + " - " + t.getMessage(),t);
		}
	}

	/**
	 * A null value removes the attribute instead of storing null. The typed setters for String,
	 * byte[] and BigDecimal therefore delete the attribute when given null.
	 */
	protected void setAttribute(String attr, Object value) throws MgmtException
	{
		try
		{
			if (  value != null )
			{
				if ( m_map != null )
				{
					m_map.setAttribute(attr,value);
				}
				else
				{
					m_bean.setAttribute(getConfigPath(attr), value);
				}
			}
			else
			{
				if ( m_map != null )
				{
					m_map.removeAttribute(attr);
				}
				else
				{
					m_bean.removeAttribute(getConfigPath(attr));
				}
			}
		}
		catch( Throwable t )
		{
			throw new MgmtException("Failed to set attribute " + attr + " - " + t.getMessage(),t);
		}
	}
	
	public void removeAttribute(String attr) throws MgmtException
	{
		try
		{
			if ( m_map != null )
			{
				m_map.removeAttribute(attr);
			}
			else
			{
				m_bean.removeAttribute(getConfigPath(attr));
			}
		}
		catch( Throwable t )
		{
			throw new MgmtException("Failed to remove attribute " + attr + " - " + t.getMessage(),t);
		}
	}

	/**
	 * Stores the underlying container of another management object, its list for a list wrapper
	 * and its map for a sub-bean, rather than the wrapper itself.
	 */
	public void setAttribute(String attrib, IMgmtBase value) throws MgmtException
	{
		Object valueOb = null;
		if ( value instanceof IMgmtListBase )
		{
			valueOb = value.getAttributeList();
		}
		else if ( value instanceof IMgmtSubBeanBase )
		{
			valueOb = value.getAttributeMap();
		}

		// A wrapper whose container is null, such as one created in attach mode, is rejected here.
		if ( valueOb == null )
		{
			throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");
		}
		setAttribute(attrib, valueOb);
	}
	
	/**
	 * Each typed getter follows the same pattern. A missing value and a value of another type both
	 * throw AttributeNotFoundException, each with its own message.
	 */
	public String getStringAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("String attribute " + attrib + " is not defined");
		}
		if ( o instanceof String )
		{
			return (String) o;
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type String");
		}
	}

	public void setStringAttribute(String attr, String value) throws MgmtException
	{
		setAttribute(attr, value);
	}

	public boolean getBooleanAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("Boolean attribute " + attrib + " is not defined");
		}
		if ( o instanceof Boolean )
		{
			return ((Boolean) o).booleanValue();
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type Boolean");
		}
	}

	public void setBooleanAttribute(String attr, boolean value) throws MgmtException
	{
		// Primitives are boxed before storing so that the matching getter's instanceof check finds
		// the same wrapper type.
		setAttribute(attr, new Boolean(value));
	}

	public int getIntegerAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("Integer attribute " + attrib + " is not defined");
		}
		if ( o instanceof Integer )
		{
			return ((Integer) o).intValue();
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type Integer");
		}
	}

	public void setIntegerAttribute(String attr, int value) throws MgmtException
	{
		setAttribute(attr, new Integer(value));
	}

	public long getLongAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("Long attribute " + attrib + " is not defined");
		}
		if ( o instanceof Long )
		{
			return ((Long) o).longValue();
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type Long");
		}
	}

	public void setLongAttribute(String attr, long value) throws MgmtException
	{
		setAttribute(attr, new Long(value));
	}

	public byte[] getByteArrayAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("Byte[] attribute " + attrib + " is not defined");
		}
		if ( o instanceof byte[] )
		{
			return (byte[]) o;
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type byte[]");
		}
	}

	public void setByteArrayAttribute(String attr, byte[] value) throws MgmtException
	{
		setAttribute(attr, value);
	}

	public BigDecimal getBigDecimalAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("BigDecimal attribute " + attrib + " is not defined");
		}
		if ( o instanceof BigDecimal )
		{
			return (BigDecimal) o;
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type BigDecimal");
		}
	}

	public void setBigDecimalAttribute(String attr, BigDecimal value) throws MgmtException
	{
		setAttribute(attr, value);
	}

	public IMgmtBeanBase getReferenceAttribute(String attrib) throws MgmtException
	{
		Object o = getAttribute(attrib);
		if ( o == null )
		{
			throw new AttributeNotFoundException ("Reference attribute " + attrib + " is not defined.");
		}
		if ( o instanceof IMgmtBeanBase )
		{
			return (IMgmtBeanBase) o;
		}
		else
		{
			throw new AttributeNotFoundException ("Attribute " + attrib + " is of type Reference");
		}
	}

	/**
	 * Only the referenced config bean is stored, and getAttribute wraps it back into a management
	 * bean when it is read.
	 */
	public void setReferenceAttribute(String attr, IMgmtBeanBase value) throws MgmtException
	{
		setAttribute(attr, value.getConfigBean());
	}

	/**
	 * Resolves the container for this element. It returns m_map if set, otherwise walks up the
	 * parents until one wraps a map or list and looks up this element's path there, and finally
	 * falls back to the bean.
	 */
	protected IAttributeMap getRealAttributeMap() throws Exception
	{
		if ( m_map != null )
		{
			return m_map;
		}

		IMgmtBase parent = m_parent;
		while ( parent != null )
		{
			if ( parent.getAttributeMap() != null )
			{
				// The lookup result is cast to IAttributeMap, so a value of another type at that
				// path raises ClassCastException to the caller.
				return (IAttributeMap) parent.getAttributeMap().getAttribute(getConfigPath());
			}
			else if ( parent.getAttributeList() != null )
			{
				return (IAttributeMap) parent.getAttributeList().getAttribute(getConfigPath());
			}
			parent = parent.getParent();
		}
		return (IAttributeMap) m_bean.getAttribute(getConfigPath());
	}

	/**
	 * Same resolution order as getRealAttributeMap, but m_list is checked first and the result is
	 * cast to IAttributeList.
	 */
	protected IAttributeList getRealAttributeList() throws Exception
	{
		if ( m_list != null )
		{
			return m_list;
		}

		IMgmtBase parent = m_parent;
		while ( parent != null )
		{
			if ( parent.getAttributeMap() != null )
			{
				return (IAttributeList) parent.getAttributeMap().getAttribute(getConfigPath());
			}
			else if ( parent.getAttributeList() != null )
			{
				return (IAttributeList) parent.getAttributeList().getAttribute(getConfigPath());
			}
			parent = parent.getParent();
		}
		return (IAttributeList) m_bean.getAttribute(getConfigPath());
	}
	
	/**
	 * Metadata is read from m_map when set, otherwise from the bean at this element's path plus
	 * name, and is wrapped in MgmtAttributeMetaData.
	 */
	public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException
	{
		try
		{
			IAttributeMetaData am = null;
			if ( m_map != null )
			{
				am = m_map.getAttributeMetaData(name); 
			}
			else
			{
				am = m_bean.getAttributeMetaData(getConfigPath(name));
			}
			return new MgmtAttributeMetaData(am);
		}
		catch( Throwable t )
		{
			throw new MgmtException("Failed to get attribute metadata " + name + " - " + t.getMessage(), t);
		}
	}
}
