/*
 * Wraps one configuration bean, got from the factory's config server, behind typed attribute
 * access for management code. loadBean, createBean or setBean must set m_bean before almost any
 * other call, since most methods use it with no null check; only getConfigBeanName and the
 * annotation methods allow for a missing bean. Attributes are read and written through config
 * paths made from their names, with config-bean values wrapped by the factory on the way out and
 * management objects unwrapped on the way in. saveBean and deleteBean persist through the config
 * server. The class also derives folder names, unique names and copy names from the bean's
 * slash-separated name.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class MgmtBeanBase implements IMgmtBeanBase, java.lang.Cloneable
{

	/**
	 * Supplies the config server, folder operations, version checks, wrappers for referenced beans
	 * and property lookups.
	 */
	private MgmtBeanFactory m_factory; 		// management bean factory
	/**
	 * Shared with any shallow clone until clone(String) gives the copy its own bean.
	 */
	private IConfigBean 	m_bean;			// the config bean that this mgmt bean wraps

///////////////////////////////////////////////////////////////////////////////

 	public MgmtBeanBase(MgmtBeanFactory factory)
  {
    // Starts with no bean, so attribute access fails until a bean is loaded, created or set.
    m_factory = factory;
    m_bean = null;
  } 

///////////////////////////////////////////////////////////////////////////////

  public void loadBean(String beanName)
    throws MgmtException
  {
    // A null type skips the type-name check in the two-argument overload.
    loadBean(beanName, null);
  }

///////////////////////////////////////////////////////////////////////////////

 	public void loadBean(String beanName, String beanType)
    throws MgmtException
  {
    // load the configuration bean
    try
    {
      m_bean = (IConfigBean) m_factory.getConfigServer().loadConfigElement(beanName);
      // The loaded element's config-type version is checked against this wrapper class; a failure
      // here is reported as a load failure.
      this.m_factory.checkBeanVersion(this.getClass(), m_bean.getConfigType().getVersion());
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to load configuration for " + beanName + " - " + t.getMessage(), t);
    }

    if (m_bean == null)
      throw new MgmtException("Configuration not found for " + beanName);

    // The type name must match exactly; by the time this throws, m_bean already holds the loaded
    // bean.
    if (beanType != null && !m_bean.getConfigType().getName().equals(beanType))
      throw new MgmtException("Loaded configuration '" + beanName + "' is not of the right type '" + 
        m_bean.getConfigType().getName() + "' - was expecting '" + beanType + "'");

  } 

///////////////////////////////////////////////////////////////////////////////

  void setBean(IConfigBean bean)
  {
    // Package-private hook that lets clone(String) attach a copied bean without going through the
    // server.
    m_bean = bean;
  }
///////////////////////////////////////////////////////////////////////////////

  protected void createFolderElement()
    throws MgmtException
  {
    try
    {
      String beanName = m_bean.getName();
      // The folder is everything before the last '/', e.g. "/a/b/c" gives "/a/b"; a name with no
      // '/' makes substring throw, which is wrapped.
      String folderName = beanName.substring(0, beanName.lastIndexOf("/"));
      m_factory.createFolder(folderName);

      HashMap metaAttrMap = m_bean.getMetaAttributes();

      // The bean's meta attributes are passed on even when null, unlike in
      // setFolderElementAttributes.
      m_factory.setFolderMetaAttributes(folderName, metaAttrMap);
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to create folder element - " + t.getMessage(), t);
    }
  }
///////////////////////////////////////////////////////////////////////////////

  protected void setFolderElementAttributes()
    throws MgmtException
  {
    try
    {
      String beanName = m_bean.getName();
      String folderName = beanName.substring(0, beanName.lastIndexOf("/"));   
      HashMap metaAttrMap = m_bean.getMetaAttributes();
      // Null meta attributes leave the folder untouched.
      if (metaAttrMap != null)
        m_factory.setFolderMetaAttributes(folderName, metaAttrMap);

    }    
    catch(Throwable t)
    {
      throw new MgmtException("Failed to set folder element attributes- " + t.getMessage(), t);
    }
  }
///////////////////////////////////////////////////////////////////////////////

  public void createBean(String beanName, String beanType, String configVersion, String productVersion)
    throws MgmtException
  {
    createBean(beanName, beanType, configVersion, productVersion, true);
  }

///////////////////////////////////////////////////////////////////////////////

  public void createBean(String beanName, String beanType, String configVersion, String productVersion, boolean bHasChildren)
    throws MgmtException
  {
    // create the top level configuration bean
    try
    {
      m_bean = m_factory.getConfigServer().createConfigBean(beanName, beanType, configVersion, false);
      // The TYPE, CONFIG_VERSION and PRODUCT_VERSION meta attributes are recorded only when
      // bHasChildren is true; the four-argument overload passes true.
      if (bHasChildren)
      {
      	HashMap metaAttrMap = new HashMap();
      	metaAttrMap.put("TYPE", beanType);
        metaAttrMap.put("CONFIG_VERSION", configVersion);
        metaAttrMap.put("PRODUCT_VERSION", productVersion);

        // save the md into the config.
        m_bean.setMetaAttributes(metaAttrMap);
      }
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to create configuration for " + beanName + " - " + t.getMessage(), t);
    }
  }
///////////////////////////////////////////////////////////////////////////////

  private final List getDeleteBeanList()
    throws MgmtException
  {
    ArrayList beanList = new ArrayList();
    // The list holds only this bean's own name.
    beanList.add(m_bean.getName());

    return beanList;
  }

///////////////////////////////////////////////////////////////////////////////

  protected void deleteBean()
    throws Exception
  {
    // Unlike most methods here, deleteBean and saveBean let server exceptions propagate unwrapped.
    m_factory.getConfigServer().removeConfigElement(m_bean.getName());
  }

///////////////////////////////////////////////////////////////////////////////

  protected void saveBean()
    throws Exception
  {
    m_factory.getConfigServer().storeConfigElement(m_bean);
  }

///////////////////////////////////////////////////////////////////////////////

  public IAttributeMap getAttributeMap()
  {
    // This base holds no attribute map or list of its own; setAttribute(String, IMgmtBase) rejects
    // a value whose matching accessor yields null.
    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public IAttributeList getAttributeList()
  {
    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public IConfigBean getConfigBean()
  {
    return m_bean;
  }

///////////////////////////////////////////////////////////////////////////////

  public String getConfigBeanName()
  {
    // Null-safe, unlike the prefix and tail helpers, which throw when no bean is set.
    return (m_bean!=null) ? m_bean.getName() : null;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * returns a prefix for config bean names.
   * 
   * @return the portion of bean name without the name tail (after final '/'). 
   * 
   */
  public String getConfigBeanNamePrefix()
  {
    String name = getConfigBeanName();
    // "/a/b" gives "/a"; a name without '/' gives "/".
    int i = name.lastIndexOf('/');
    
    // return "/" if the name contains no '/'
    return (i == -1) ? "/" : name.substring(0,i);
  }

///////////////////////////////////////////////////////////////////////////////

    /**
   * returns the tail of a config bean name.
   * 
   * @return the portion of bean name after the final '/'.
   * 
   */
  public String getConfigBeanNameTail()
  {
    String name = getConfigBeanName();
    int i = name.lastIndexOf('/');
    
    // "/a/b" gives "b"; a name without '/' is returned whole.
    return (i == -1) ? name : name.substring(i + 1);
  }

///////////////////////////////////////////////////////////////////////////////

  public IConfigPath getConfigPath()
  {
    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public IConfigPath getConfigPath(String subName)
  {
    // The path is built from the attribute name alone, relative to the bean.
    return ConfigFactory.createConfigPath(subName);
  }

///////////////////////////////////////////////////////////////////////////////

  public IMgmtBase getParent()
  {
    return null;
  }

///////////////////////////////////////////////////////////////////////////////

  public com.bradetec.ma.mgmtapi.config.MgmtBeanFactory getMgmtBeanFactory()
  {
    return m_factory;
  }

///////////////////////////////////////////////////////////////////////////////

  public boolean isNewBean()
  {
    return m_bean.isNew();
  }

///////////////////////////////////////////////////////////////////////////////

  public void removeAttribute(String attributeName)
    throws MgmtException
  {
    try
    {
      m_bean.removeAttribute(getConfigPath(attributeName));
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to remove attribute " + attributeName + " - " + t.getMessage(), t);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  public Object getAttribute(String attributeName)
    throws MgmtException
  {
    try
    {
      // Referenced config beans come back wrapped by the factory as management beans; other values
      // are returned as stored, null included.
      Object value = m_bean.getAttribute(getConfigPath(attributeName));
      if (value instanceof IConfigBean)
        value = getMgmtBeanFactory().createBeanObject((IConfigBean)value);
 
      return value;
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to get attribute " + attributeName + " - " + t.getMessage(), t);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  public void setAttribute(String attributeName, Object value)
    throws MgmtException
  {
    try
    {
      // A null value removes the attribute, so the String, byte[] and BigDecimal setters delete it
      // when given null.
      if (value != null)
        m_bean.setAttribute(getConfigPath(attributeName), value);
      else
        m_bean.removeAttribute(getConfigPath(attributeName));
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to set attribute " + attributeName + " - " + t.getMessage(), t);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  public void setAttribute(String attributeName, IMgmtBase value)
    throws MgmtException
  {
    // Null is routed to the Object overload, which removes the attribute.
    if (value == null)
    {
      this.setAttribute(attributeName, (Object)value);
    }
    else
    {
      Object tempValue = null;
      // Bean wrappers are checked first and stored as their config bean; list wrappers give their
      // attribute list and sub-bean wrappers their attribute map.
      if (value instanceof IMgmtBeanBase)
        tempValue = ((IMgmtBeanBase)value).getConfigBean();
      else if (value instanceof IMgmtListBase)
        tempValue = value.getAttributeList();
      else if (value instanceof IMgmtSubBeanBase)
        tempValue = value.getAttributeMap();

      // Reached both for an unsupported wrapper type and for a wrapper whose list or map is null.
      if (tempValue == null)
        throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");

      this.setAttribute(attributeName, tempValue);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  public String getStringAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    // An absent value and a value of another class both raise AttributeNotFoundException, which
    // the typed getters below share.
    if (value == null)
      throw new AttributeNotFoundException("String attribute " + attributeName + " is not defined");

    if (!(value instanceof String))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type String");

    return (String)value;
  }

///////////////////////////////////////////////////////////////////////////////

  public void setStringAttribute(String attributeName, String value)
    throws MgmtException
  {
    setAttribute(attributeName, value);
  }

///////////////////////////////////////////////////////////////////////////////

  public boolean getBooleanAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("Boolean attribute " + attributeName + " is not defined");

    if (!(value instanceof Boolean))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type Boolean");

    return ((Boolean)value).booleanValue();
  }

///////////////////////////////////////////////////////////////////////////////

  public void setBooleanAttribute(String attributeName, boolean value)
    throws MgmtException
  {
    setAttribute(attributeName, new Boolean(value));
  }

///////////////////////////////////////////////////////////////////////////////

  public int getIntegerAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("Integer attribute " + attributeName + " is not defined");

    // No numeric conversion is done: a stored Long fails here even when its value fits in an int.
    if (!(value instanceof Integer))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type Integer");

    return ((Integer)value).intValue();
  }

///////////////////////////////////////////////////////////////////////////////

  public void setIntegerAttribute(String attributeName, int value)
    throws MgmtException
  {
    setAttribute(attributeName, new Integer(value));
  }

///////////////////////////////////////////////////////////////////////////////

  public long getLongAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("Long attribute " + attributeName + " is not defined");

    if (!(value instanceof Long))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type Long");

    return ((Long)value).longValue();
  }

///////////////////////////////////////////////////////////////////////////////

  public void setLongAttribute(String attributeName, long value)
    throws MgmtException
  {
    setAttribute(attributeName, new Long(value));
  }

///////////////////////////////////////////////////////////////////////////////

  public byte[] getByteArrayAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("Byte[] attribute " + attributeName + " is not defined");

    if (!(value instanceof byte[]))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type byte[]");

    return (byte[])value;
  }

///////////////////////////////////////////////////////////////////////////////

  public void setByteArrayAttribute(String attributeName, byte[] value)
    throws MgmtException
  {
    setAttribute(attributeName, value);
  }

///////////////////////////////////////////////////////////////////////////////

  public BigDecimal getBigDecimalAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("BigDecimal attribute " + attributeName + " is not defined");

    if (!(value instanceof BigDecimal))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type BigDecimal");

    return (BigDecimal)value;
  }
///////////////////////////////////////////////////////////////////////////////

  public void setBigDecimalAttribute(String attributeName, BigDecimal value)
    throws MgmtException
  {
    setAttribute(attributeName, value);
  }

///////////////////////////////////////////////////////////////////////////////

  public IMgmtBeanBase getReferenceAttribute(String attributeName)
    throws MgmtException
  {
    Object value = getAttribute(attributeName);
    if (value == null)
      throw new AttributeNotFoundException("Reference attribute " + attributeName + " is not defined.");

    // This works because getAttribute has already wrapped any config-bean value through the
    // factory.
    if (!(value instanceof IMgmtBeanBase))
      throw new AttributeNotFoundException("Attribute " + attributeName + " is of type Reference");

    return (IMgmtBeanBase)value;
  }

///////////////////////////////////////////////////////////////////////////////

  public void setReferenceAttribute(String attributeName, IMgmtBeanBase value)
    throws MgmtException
  {
    setAttribute(attributeName, value);
  }
///////////////////////////////////////////////////////////////////////////////
 
  public IMgmtAttributeMetaData getAttributeMetaData(String attributeName)
    throws MgmtException
  {
    try
    {
      IAttributeMetaData amd = m_bean.getAttributeMetaData(getConfigPath(attributeName));
      // The raw metadata is wrapped so callers see the management-level interface.
      return (IMgmtAttributeMetaData) new MgmtAttributeMetaData(amd); 
    }
    catch(Throwable t)
    {
      throw new MgmtException("Failed to get attribute metadata " + attributeName + " - " + t.getMessage(), t);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  protected List getReferencedBeanList(List refList, IAttributeMap attributeMap)
  {
    // Walks the map depth-first, adding each referenced config bean's name once, in first-seen
    // order, into the caller's list, which is also returned. Nested maps and lists are searched;
    // referenced beans are not opened.
    Iterator keyIterator = attributeMap.keySet().iterator();

    while ( keyIterator.hasNext() )
    {
      String key = (String)keyIterator.next();
      Object value = attributeMap.get(key);

      if ( value instanceof IConfigBean )
      {
        String refName = ((IConfigBean)value).getName();
        if ( refList.contains(refName)==false )
          refList.add(refName);
  		}

      if (value instanceof IAttributeMap)
      	getReferencedBeanList(refList,(IAttributeMap) value);
      else if (value instanceof IAttributeList)
        getReferencedBeanList(refList,(IAttributeList) value);
    }
    
    return refList;
  }

///////////////////////////////////////////////////////////////////////////////

  protected List getReferencedBeanList(List refList, IAttributeList attributeList)
  {
    // Same walk as the map overload, over list elements in order, so nested maps and lists
    // anywhere in the tree are covered.
    Iterator valueIterator = attributeList.iterator();
    
    while ( valueIterator.hasNext() )
    {
      Object value = valueIterator.next();

      if ( value instanceof IConfigBean )
      {
        String refName = ((IConfigBean)value).getName();
        if ( refList.contains(refName)==false )
          refList.add(refName);
  		}

      if (value instanceof IAttributeMap)
      	getReferencedBeanList(refList,(IAttributeMap) value);
      else if (value instanceof IAttributeList)
        getReferencedBeanList(refList,(IAttributeList) value);
    }
  	
    return refList;
  }

///////////////////////////////////////////////////////////////////////////////
  
  protected String getNextName(String folderName, String beanName, String optionalPrefix)
  {
  	try
  	{
  		// Existing names are reduced to the part after the last '/' so candidates are compared by
  		// tail alone.
  		List beanList = this.getMgmtBeanFactory().list(folderName);	
  	
  		HashMap hashMap = new HashMap();
  		for (int i=0;i<beanList.size();i++)
  		{
  			String bean = (String) beanList.get(i);
  			String cleanBean = bean.substring(bean.lastIndexOf('/') + 1);
  			hashMap.put(cleanBean, cleanBean);
  		}
  		
  		String temp = null;
  		
  		// With no prefix the first candidate is beanName itself; with prefix "Copy" it is "Copy of
  		// Foo".
  		if (optionalPrefix == null)
  			temp = beanName;
  		else
  			temp = optionalPrefix + " of " + beanName;
  			
  		if (hashMap.containsKey(temp) == false) {
  			return temp;
  		}
  		
  		// Numbering differs by form: without a prefix "Foo" is followed by "Foo_1", "Foo_2"; with
  		// one, "Copy of Foo" is followed by "Copy(2) of Foo", "Copy(3) of Foo". The loop ends
  		// because the folder listing is finite.
  		int count = 2;
  	  while (true)
      {
  	  	if (optionalPrefix == null)
          temp = beanName + "_" + String.valueOf(count - 1);       
        else
          temp = optionalPrefix + "(" + count + ") of " + beanName;
        if (hashMap.containsKey(temp) == false)
          break;
        count++;
      }
      return temp;
  	}
  	catch (Exception ex)
  	{
      // Any failure, including the folder listing, yields null instead of an exception.
      return null;
  	}
  }

///////////////////////////////////////////////////////////////////////////////

  public String createUniqueName()
  {
	  return ConfigFactory.createGUID();
  }

  protected String createUniqueName(String baseName, boolean defaultChild) {
  	// Gives baseName + "/" + GUID, plus "/_Default" when defaultChild is set, e.g.
  	// "/a/<guid>/_Default".
  	StringBuffer newName = new StringBuffer(baseName + "/" + ConfigFactory.createGUID());
  	
  	if (defaultChild) {
  		newName.append("/" + "_Default");
  	}
  	
  	return newName.toString();
  }
///////////////////////////////////////////////////////////////////////////////

  protected String createUniqueName(boolean defaultChild) {
  	// Uses this bean's folder, so the new name is a sibling; a bean must already be set.
  	return createUniqueName(this.getConfigBeanNamePrefix(), defaultChild);
  }

///////////////////////////////////////////////////////////////////////////////

  protected Object clone()
      throws java.lang.CloneNotSupportedException
  {
    MgmtBeanBase copy = null;
    // Object.clone makes a shallow copy, so m_factory and m_bean are shared until setBean replaces
    // the copy's bean.
    copy = (MgmtBeanBase)super.clone();

    return copy;
  }  
  
///////////////////////////////////////////////////////////////////////////////

  /**
   * returns a copy of this bean wrapping a cloned config bean.
   *
   * @param newName the name for the copy, or null to derive a "Copy of" name
   *                in the same folder
   *
   * @return the copied bean
   */
  public IMgmtBeanBase clone(String newName)
    throws MgmtException
  {
    try
    {
      MgmtBeanBase copy = (MgmtBeanBase)clone();
      String fullName = (newName == null) ? getConfigBean().getName() : newName;

      // a default child is copied under its parent folder name
      if (fullName.endsWith("_Default"))
        fullName = fullName.substring(0, fullName.lastIndexOf('/'));

      // The name must contain '/'; otherwise the substring calls below throw and the failure is
      // wrapped.
      int i = fullName.lastIndexOf('/');
      // With no new name the tail is a free "Copy" name in the same folder, e.g. "Copy(2) of Foo"
      // when "Copy of Foo" is taken; an explicit name keeps its own tail.
      String tail = (newName == null) ? getNextName(fullName.substring(0, i), fullName.substring(i + 1), "Copy")
                                      : fullName.substring(i + 1);
      // getNextName returns null whenever its folder lookup fails.
      if (tail == null)
        throw new MgmtException("Failed to derive a name for the copy of " + fullName);

      if (newName != null)
      {
        try
        {
          // The folder path keeps its trailing '/', e.g. "/f/" for "/f/x"; it is made only for an
          // explicit name.
          m_factory.createFolder(fullName.substring(0, i + 1));
        }
        catch (Exception e)
        {
          // the folder may already exist
        }
      }

      String copyName = fullName.substring(0, i + 1) + tail;
      // The copy gets its own cloned config bean so renaming it does not rename the original.
      IConfigBean beanCopy = (IConfigBean)getConfigBean().clone();
      beanCopy.setName(copyName);
      beanCopy.setMetaAttributes(m_bean.getMetaAttributes());
      copy.setBean(beanCopy);

      return copy;
    }
    catch(Throwable t)
    {
      // toString is used here, so the message names the cause's class as well as its text.
      throw new MgmtException("Failed to clone bean - " + t.toString(), t);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * returns the value of the property for this config bean.
   * 
   * @param the 'key'
   * 
   * @return the property 'value'
   * 
   */

  public Object getProperty(Object id)
  {
    // The lookup is keyed by this wrapper's config bean and the given id.
    return m_factory.lookupValue(getConfigBean(), id);
  }
          
///////////////////////////////////////////////////////////////////////////////

  /**
   * returns the string representation of the bean
   *
   * @return string summarizing bean versions and name
   *
   */
  public String toString()
  {
    // The result reads as "ClassName (, cV<config>, pV<product>, <bean name>)"; each property is
    // cast to String, and a missing bean throws.
    StringBuffer retVal = new StringBuffer();

    // bean class name
    retVal.append(this.getClass().getName()).append(" (");

    // config version
    retVal.append(", cV").append((String)getProperty("_C_VERSION"));

    // product version
    retVal.append(", pV").append((String)getProperty("_P_VERSION"));

    // bean name    
    retVal.append(", ").append(getConfigBean().getName());
    retVal.append(")");

    return retVal.toString();
  }
///////////////////////////////////////////////////////////////////////////////
  public void setAnnotation(String annotation)
  {
    // Without a bean, setting is a no-op and getting returns null.
    if (m_bean == null)
      return;
    m_bean.setAnnotation(annotation);
  }
///////////////////////////////////////////////////////////////////////////////
  
  public String getAnnotation()
  {
    if (m_bean == null)
      return null;

    return m_bean.getAnnotation();
  }
///////////////////////////////////////////////////////////////////////////////
}
