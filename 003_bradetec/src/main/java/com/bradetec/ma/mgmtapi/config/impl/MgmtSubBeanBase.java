/*
 * Abstract base for management objects that wrap a nested map or list held inside a config bean.
 * The constructor takes the config bean from the parent and computes this object's path. It then
 * either creates a new child map or list in the parent's container, or checks that an existing
 * child can be reached. The typed getters and setters all go through getAttribute and
 * setAttribute. Those use m_map when it is set, and otherwise address the shared bean with a path
 * built from m_path. getRealAttributeMap and getRealAttributeList walk up the parent chain to find
 * the container that backs this object.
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

public abstract class MgmtSubBeanBase implements IMgmtSubBeanBase
{
    protected IMgmtBase m_parent;    
    protected IConfigBean m_bean;
    protected IConfigPath m_path;
    
    protected IAttributeMap m_map;
    protected IAttributeList m_list;
    
    protected String m_name;
        
    /**
     * With createSubObject true, a new child container called name is created and m_path stays
     * null. With false, this object binds to an existing child and throws MgmtException when it
     * cannot be read. For example, a parent path P and name "x" give a path of P followed by "x",
     * or just "x" when the parent has no path.
     */
    public MgmtSubBeanBase(IMgmtBase parent, String name, boolean createSubObject) throws MgmtException
    {
        m_name = name;
        m_parent = parent;
        m_bean = parent.getConfigBean();
        IConfigPath parentPath = parent.getConfigPath();
        
        if (createSubObject)
        {
            m_path = null;                      // list/maps as sub-beans need to be created either on the parent sub bean or bean
        }                                       // if path == null, the setAttributes() if list etc will be called on the parent's map
        else
        {
            if (parentPath != null)
            {
                m_path = ConfigFactory.createConfigPath(parentPath).append(name);
            }
            else
            {
                m_path = ConfigFactory.createConfigPath().append(name);
            }
        }
        
        // Picks the container to create in or look up from, in this order: the parent's map, the
        // parent's list, the attribute at the parent's path, and finally the bean itself.
        Object listOrMap = null;
        if (parent.getAttributeMap() != null)
        {
            listOrMap = parent.getAttributeMap();
        }
        else if (parent.getAttributeList() != null)
        {
            listOrMap = parent.getAttributeList();
        }
        else if (parentPath != null)
        {
            listOrMap = m_bean.getAttribute(parentPath);
        }
        else
        {
            listOrMap = m_bean;
        }

        if (createSubObject)
        {
        	try
        	{
        	    // Only a map or list parent container gets a new child. When the container is the
        	    // bean itself or some other value, m_map and m_list both stay null. Because this
        	    // class implements IMgmtSubBeanBase, any object that is not an IMgmtListBase gets
        	    // a map.
        	    if (listOrMap instanceof IAttributeMap)
                {
                    if (this instanceof IMgmtListBase)
                    {
                        m_list = ((IAttributeMap)listOrMap).createAttributeList(name);
                    }
                    else if (this instanceof IMgmtSubBeanBase)
                    {
                        m_map = ((IAttributeMap)listOrMap).createAttributeMap(name);
                    }                    
                }
                else if (listOrMap instanceof IAttributeList)
                {
                    if (this instanceof IMgmtListBase)
                    {
                        m_list = ((IAttributeList)listOrMap).createAttributeList(name);
                    }
                    else if (this instanceof IMgmtSubBeanBase)
                    {
                        m_map = ((IAttributeList)listOrMap).createAttributeMap(name);
                    }                    
                }
        	}
        	catch (Throwable t)
        	{
        	    // Any failure from the config layer, including runtime errors, is rethrown as
        	    // MgmtException with the original as its cause.
        	    throw new MgmtException("Failed to create list/map for " + name + " - " + t.getMessage(), t);
        	}
        }
        else
        {
            // This branch only checks that the child exists. The result is not stored, so m_map
            // and m_list stay null and later access goes through the bean by path.
            Object maplist = null;
            try
            {
                // The lookup key depends on the container: the full path on a bean, the name on a
                // map, and the name parsed as an integer index on a list. A non-numeric name on a
                // list throws NumberFormatException, which is caught and handled as not found.
                if (listOrMap instanceof IConfigBean)
                {
                    maplist = ((IConfigBean)listOrMap).getAttribute(m_path);
                }
                else if (listOrMap instanceof IAttributeMap)
                {
                    maplist = ((IAttributeMap)listOrMap).getAttribute(name);
                }
                else if (listOrMap instanceof IAttributeList)
                {
                    maplist = ((IAttributeList)listOrMap).getAttribute(Integer.parseInt(name));
                }
            }
            catch (Exception e)
            {
                maplist = null;
            }
            
            // Covers a lookup that failed, found nothing, or ran against a container that is not a
            // bean, map or list.
            if (maplist == null)
            {
                throw new MgmtException("Failed to get list/map for " + name);
            }
        }
    }

    /*
     * @see IMgmtBeanBase#getParent()
     */
    public IMgmtBase getParent()
    {
        return m_parent;
    }

    /*
     * @see IMgmtBeanBase#getConfigBean()
     */
    public IConfigBean getConfigBean()
    {
        return m_bean;
    }
    
    /*
     * @see IMgmtBeanBase#getConfigBeanName()
     */
    public String getConfigBeanName()
    {
        if (m_bean != null)
        {
            return m_bean.getName();
        }
        return null;
    }
    
    /*
     * @see IMgmtBeanBase#getConfigBeanNameTail()
     */
    public String getConfigBeanNameTail()
    {
        // Returns the part after the last '/'. For example, "a/b/c" gives "c", and a name with no
        // '/' comes back unchanged.
        String beanName = getConfigBeanName();
        
        int s = beanName.lastIndexOf('/');
        if (s == -1)
        {
            return beanName;
        }
        
        return beanName.substring(s + 1);
    }
    
    /*
     * @see IMgmtBeanBase#getMgmtBeanFactory()
     */
    public MgmtBeanFactory getMgmtBeanFactory()
    {
        // The factory is looked up through the parent chain, so an object with no parent has no
        // factory.
        if (m_parent == null)
        {
            return null;
        }
        return m_parent.getMgmtBeanFactory();
    }

    /*
     * @see IMgmtSubBeanBase#getAttributeMap()
     */
    public IAttributeMap getAttributeMap()
    {
        return m_map;
    }

    /*
     * @see IMgmtSubBeanBase#getAttributeList()
     */
    public IAttributeList getAttributeList()
    {
        return m_list;
    }
    

    /*
     * @see IMgmtBeanBase#getConfigPath()
     */
    public IConfigPath getConfigPath()
    {
        return m_path;
    }
    
    /*
     * @see IMgmtBeanBase#getConfigPath(java.lang.String)
     */
    public IConfigPath getConfigPath(String attribute)
    {
        // Builds the path for a single attribute. With m_path P and attribute "y" the result is P
        // followed by "y". When m_path is null, as for created sub-objects, the path is just "y".
        if (m_path != null)
        {
            return ConfigFactory.createConfigPath(m_path).append(attribute);
        }
        return ConfigFactory.createConfigPath(attribute);
    }
    
    /**
     * Reads from m_map when this object created its own map, and otherwise reads from the bean at
     * getConfigPath(attribute).
     */
    protected Object getAttribute(String attribute) throws MgmtException
    {
    	try
    	{
	        Object value = null;
	        if (m_map != null)
	        {
	            value = m_map.getAttribute(attribute);
	        }
	        else
	        {
	            value = m_bean.getAttribute(getConfigPath(attribute));
	        }
	        
            // Config bean values are wrapped as management beans through the factory, which is how
            // getReferenceAttribute receives an IMgmtBeanBase. With no factory in the parent chain
            // the call fails and ends up as a MgmtException.
            if (value instanceof IConfigBean)
            {
                value = getMgmtBeanFactory().createBeanObject((IConfigBean)value);
            }
	        
	        return value;
    	}
    	catch (Throwable t)
    	{    	    
    	    throw new MgmtException("Failed to get attribute " + attribute + " - " + t.getMessage(), t);
    	}
    }
    
    /**
     * A null value removes the attribute instead of storing null. So, for example,
     * setStringAttribute(name, null) deletes the attribute.
     */
    protected void setAttribute(String attribute, Object value) throws MgmtException
    {
    	try
    	{    	    
	        if (value != null)
	        {
	            if (m_map != null)
	            {
	                m_map.setAttribute(attribute, value);
	            }
	            else
	            {
	                m_bean.setAttribute(getConfigPath(attribute), value);
	            }
	        }
	        else
	        {
	            if (m_map != null)
	            {
	                m_map.removeAttribute(attribute);
	            }
	            else
	            {
	                m_bean.removeAttribute(getConfigPath(attribute));
	            }
	        }
    	}
    	catch (Throwable t)
    	{
    	    throw new MgmtException("Failed to set attribute " + attribute + " - " + t.getMessage(), t);
    	}
    }
    
    /**
     * Uses the same choice of target as setAttribute: the created map if there is one, otherwise
     * the bean at this object's path.
     */
    public void removeAttribute(String attribute) throws MgmtException
    {
    	try
    	{
	        if (m_map != null)
	        {
	            m_map.removeAttribute(attribute);
	        }
	        else
	        {
	            m_bean.removeAttribute(getConfigPath(attribute));
	        }
    	}
    	catch (Throwable t)
    	{
    	    throw new MgmtException("Failed to remove attribute " + attribute + " - " + t.getMessage(), t);
    	}
    }
    
    /**
     * Stores the backing list or map of another management object. The list check comes first, so
     * a list wrapper gives its list.
     */
    public void setAttribute(String attribute, IMgmtBase value) throws MgmtException
    {
        Object setVal = null;
        
        if (value instanceof IMgmtListBase)
        {
            setVal = ((IMgmtListBase)value).getAttributeList();
        }
        else if (value instanceof IMgmtSubBeanBase)
        {
            setVal = ((IMgmtSubBeanBase)value).getAttributeMap();
        }
        
        // Throws when value is null, is neither kind of wrapper, or has no container of its own. A
        // wrapper bound to an existing child has neither m_map nor m_list set.
        if (setVal != null)
        {
            setAttribute(attribute, setVal);
        }
        else
        {
            throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");
        }
    }

    /*
     * @see IMgmtBeanBase#getStringAttribute(java.lang.String)
     */
    public String getStringAttribute(String attribute) throws MgmtException
    {
        // Getters do no conversion. A missing value and a value of another class both throw
        // AttributeNotFoundException; for example, an Integer stored under the name makes
        // getLongAttribute fail.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("String attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof String))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type String");
        }
        return (String)attr;
    }
    
    /*
     * @see IMgmtBeanBase#setStringAttribute(java.lang.String, java.lang.String)
     */
    public void setStringAttribute(String attribute, String value) throws MgmtException
    {
        // Passing null removes the attribute, through the null branch of setAttribute.
        setAttribute(attribute, value);
    }

    /*
     * @see IMgmtBeanBase#getBooleanAttribute(java.lang.String)
     */
    public boolean getBooleanAttribute(String attribute) throws MgmtException
    {
        // Needs a stored Boolean. A String such as "true" fails the type check.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("Boolean attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof Boolean))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type Boolean");
        }
        return ((Boolean)attr).booleanValue();
    }
    
    /*
     * @see IMgmtBeanBase#setBooleanAttribute(java.lang.String, boolean)
     */
    public void setBooleanAttribute(String attribute, boolean value) throws MgmtException
    {
        // The primitive is boxed so the Object overload of setAttribute stores it.
        setAttribute(attribute, new Boolean(value));
    }

    /*
     * @see IMgmtBeanBase#getIntegerAttribute(java.lang.String)
     */
    public int getIntegerAttribute(String attribute) throws MgmtException
    {
        // Only an Integer passes the check. Long, BigDecimal and String values are all rejected.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("Integer attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof Integer))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type Integer");
        }
        return ((Integer)attr).intValue();
    }
    
    /*
     * @see IMgmtBeanBase#setIntegerAttribute(java.lang.String, int)
     */
    public void setIntegerAttribute(String attribute, int value) throws MgmtException
    {
        // The value is boxed as Integer, which is the exact class getIntegerAttribute checks for.
        setAttribute(attribute, new Integer(value));
    }

    /*
     * @see IMgmtBeanBase#getLongAttribute(java.lang.String)
     */
    public long getLongAttribute(String attribute) throws MgmtException
    {
        // Only a Long passes the check, so a value stored with setIntegerAttribute cannot be read
        // back here.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("Long attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof Long))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type Long");
        }
        return ((Long)attr).longValue();
    }
    
    /*
     * @see IMgmtBeanBase#setLongAttribute(java.lang.String, long)
     */
    public void setLongAttribute(String attribute, long value) throws MgmtException
    {
        // The value is boxed as Long to match the check in getLongAttribute.
        setAttribute(attribute, new Long(value));
    }

    /*
     * @see IMgmtBeanBase#getByteArrayAttribute(java.lang.String)
     */
    public byte[] getByteArrayAttribute(String attribute) throws MgmtException
    {
        // Returns the stored array object as the config layer gives it.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("Byte[] attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof byte[]))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type byte[]");
        }
        return (byte[])attr;
    }
    
    /*
     * @see IMgmtBeanBase#setByteArrayAttribute(java.lang.String, byte[])
     */
    public void setByteArrayAttribute(String attribute, byte[] value) throws MgmtException
    {
        // A null array removes the attribute.
        setAttribute(attribute, value);
    }    

    /*
     * @see IMgmtBeanBase#getBigDecimalAttribute(java.lang.String)
     */
    public BigDecimal getBigDecimalAttribute(String attribute) throws MgmtException
    {
        // Only a BigDecimal passes the check. Integer and Long values are rejected.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("BigDecimal attribute " + attribute + " is not defined");
        }
        if (!(attr instanceof BigDecimal))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type BigDecimal");
        }
        return (BigDecimal)attr;
    }
    
    /*
     * @see IMgmtBeanBase#setBigDecimalAttribute(java.lang.String, java.math.BigDecimal)
     */
    public void setBigDecimalAttribute(String attribute, BigDecimal value) throws MgmtException
    {
        // A null value removes the attribute.
        setAttribute(attribute, value);
    }    

    /*
     * @see IMgmtBeanBase#getReferenceAttribute(java.lang.String)
     */
    public IMgmtBeanBase getReferenceAttribute(String attribute) throws MgmtException
    {
        // Succeeds only when getAttribute found a config bean and the factory wrapped it as an
        // IMgmtBeanBase.
        Object attr = getAttribute(attribute);
        if (attr == null)
        {
            throw new AttributeNotFoundException("Reference attribute " + attribute + " is not defined.");
        }
        if (!(attr instanceof IMgmtBeanBase))
        {
            throw new AttributeNotFoundException("Attribute " + attribute + " is of type Reference");
        }
        return (IMgmtBeanBase)attr;
    }
    
    /*
     * @see IMgmtBeanBase#setReferenceAttribute(java.lang.String, com.bradetec.ma.mgmtapi.config.IMgmtBeanBase)
     */
    public void setReferenceAttribute(String attribute, IMgmtBeanBase value) throws MgmtException
    {
        // The cast to Object selects the protected overload, which removes the attribute. Without
        // the cast, a null argument would resolve to the more specific IMgmtBase overload, and
        // that one throws.
        if (value == null)
        {
            setAttribute(attribute, (Object)null);
        }
        else
        {
            // Stores the target's underlying config bean, which getAttribute later turns back into
            // a management bean.
            setAttribute(attribute, value.getConfigBean());
        }
    }
    
    /**
     * Returns the created map when there is one. Otherwise it asks the nearest ancestor that has a
     * map or list for the value at this object's path, and with no such ancestor it reads from the
     * bean. A value of the wrong type throws ClassCastException, and all exceptions pass to the
     * caller unwrapped.
     */
    protected IAttributeMap getRealAttributeMap() throws Exception
    {
        if (m_map != null)
        {
            return m_map;
        }
        
        IMgmtBase parent = m_parent;
        while (parent != null)
        {            
            if (parent.getAttributeMap() != null)
            {
                return (IAttributeMap)parent.getAttributeMap().getAttribute(getConfigPath());
            }
            else if (parent.getAttributeList() != null)
            {
                return (IAttributeMap)parent.getAttributeList().getAttribute(getConfigPath());
            }
            
            parent = parent.getParent();
        }

        return (IAttributeMap)m_bean.getAttribute(getConfigPath());
    }
    
    /**
     * Follows the same search as getRealAttributeMap but starts from m_list and casts the result
     * to a list.
     */
    protected IAttributeList getRealAttributeList() throws Exception
    {
        if (m_list != null)
        {
            return m_list;
        }
        
        IMgmtBase parent = m_parent;
        while (parent != null)
        {            
            if (parent.getAttributeMap() != null)
            {
                return (IAttributeList)parent.getAttributeMap().getAttribute(getConfigPath());
            }
            else if (parent.getAttributeList() != null)
            {
                return (IAttributeList)parent.getAttributeList().getAttribute(getConfigPath());
            }
            
            parent = parent.getParent();
        }

        return (IAttributeList)m_bean.getAttribute(getConfigPath());
    }
    
    /*
     * @see IMgmtBeanBase#getAttributeMetaData(java.lang.String)
     */
    public IMgmtAttributeMetaData getAttributeMetaData(String attribute) throws MgmtException
    {
    	// Metadata comes from the created map when there is one, otherwise from the bean at the
    	// attribute's path, and is wrapped for the management layer.
    	try
    	{
	        IAttributeMetaData md = null;
	        if (m_map != null)
	        {
	            md = m_map.getAttributeMetaData(attribute);
	        }
	        else
	        {
	            md = m_bean.getAttributeMetaData(getConfigPath(attribute));
	        }
	        
	        return new MgmtAttributeMetaData(md);
    	}
    	catch (Throwable t)
    	{
    	    throw new MgmtException("Failed to get attribute metadata " + attribute + " - " + t.getMessage(), t);
    	}    	
    }

}
