/*
 * Wraps one configuration bean held by the factory's config server and manages it for callers:
 * loading, creating, storing and removing it, and reading and writing its attributes by name. A
 * bean must be attached through loadBean, createBean or setBean before most other methods, since
 * they dereference it without a check. Attribute names become config paths. Reads turn stored
 * config beans into management objects through the factory, and writes turn management objects
 * back into their config bean, list or map, with a null value deleting the attribute. Helpers copy
 * meta attributes onto the bean's folder, collect referenced bean names and build unique names,
 * and most failures are rethrown as MgmtException.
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
import java.util.List;
import java.util.Set;

public abstract class MgmtBeanBase implements IMgmtBeanBase
{
    /**
     * Supplies the config server for load, create, store and remove, plus folder creation, listing
     * and value lookup; set once in the constructor.
     */
    private MgmtBeanFactory m_factory;
    /**
     * Null until loadBean, createBean or setBean runs.
     */
    private IConfigBean m_bean;

    public MgmtBeanBase(MgmtBeanFactory factory)
    {
        this.m_factory = factory;
        m_bean = null;
    }

    public void loadBean(String name) throws MgmtException
    {
        loadBean(name,null);
    }

    /**
     * A load error, including a failed cast when the element is not an IConfigBean, is wrapped in
     * MgmtException, and a null result means not found. When beanName is non-null the loaded
     * bean's config type name must equal it exactly or this throws; m_bean already holds the
     * loaded bean at that point.
     */
    public void loadBean(String name, String beanName) throws MgmtException
    {
        try
        {
            m_bean = (IConfigBean)m_factory.getConfigServer().loadConfigElement(name);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to load configuration for "+ name +" - "+e.getMessage(),e);
        }
        if(m_bean == null)
            throw new MgmtException("Configuration not found for " + name);
        if(beanName != null)
        {
            if(! m_bean.getConfigType().getName().equals(beanName))
                throw new MgmtException("Loaded configuration '" + name + "' is not of the right type '" + m_bean.getConfigType().getName() + "'" + 
                " - was expecting '" + beanName + "'" );
        } 
    }

    /**
     * Attaches an existing bean directly, with no config server lookup and no type check.
     */
    void setBean(IConfigBean bean)
    {
        m_bean = bean;
    }

    /**
     * Takes the bean's parent path, everything before the last slash, creates that folder through
     * the factory and copies the bean's meta attributes onto it. For "/apps/x/_Default" the folder
     * is "/apps/x". A name without a slash makes substring throw, and that is wrapped like any
     * other failure.
     */
    protected void createFolderElement() throws MgmtException 
    {
        try
        {
            // create a folder? for the folder-type element
            HashMap map = null;
            String bpsName;
            String bpsDirectory;

            bpsName = m_bean.getName();
            bpsDirectory = bpsName.substring(0,bpsName.lastIndexOf("/"));
            m_factory.createFolder(bpsDirectory);

            map = m_bean.getMetaAttributes();
            m_factory.setFolderMetaAttributes(bpsDirectory, map);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to create folder element - " + e.getMessage(),e);
        }
    }

    // call SetFolderMetaAttributes but with the final Bean attributes
    protected void setFolderElementAttributes() throws MgmtException 
    {
        try
        {
            HashMap map = null;
            String bpsName;
            String bpsDirectory;

            bpsName = m_bean.getName();
            bpsDirectory = bpsName.substring(0,bpsName.lastIndexOf("/"));

            map = m_bean.getMetaAttributes();
            if(map != null)
                m_factory.setFolderMetaAttributes(bpsDirectory, map);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to set folder element attributes- " + e.getMessage(),e);
        }
    }

    public void createBean(String name, String type, String cVersion, String pVersion) throws MgmtException
    {
        createBean(name,type,cVersion,pVersion,true);
    }

    /**
     * Replaces m_bean with a new bean of the given type and config version. With needsAttributes
     * set, TYPE, CONFIG_VERSION and PRODUCT_VERSION meta attributes are written, which is the only
     * use of pVersion; the four-argument overload passes true.
     */
    public void createBean(String name, String type, String cVersion, String pVersion, boolean needsAttributes) throws MgmtException
    {
        try
        {
            m_bean = m_factory.getConfigServer().createConfigBean(name,type,cVersion);
            if(needsAttributes)
            {
                HashMap metaatts = new HashMap();
                metaatts.put("TYPE",type);
                metaatts.put("CONFIG_VERSION",cVersion);
                metaatts.put("PRODUCT_VERSION",pVersion);
                m_bean.setMetaAttributes(metaatts);
            }
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to create configuration for " + name + " - " + e.getMessage(),e);
        }
    }

    private final List getDeleteBeanList() throws MgmtException
    {
        List deleteList = new ArrayList();
        deleteList.add(m_bean.getName());
        return deleteList;
    }

    /**
     * Removes the element by the bean's name. Unlike the public operations, failures propagate
     * unwrapped, and m_bean still refers to the removed bean afterwards.
     */
    protected void deleteBean() throws Exception
    {
        m_factory.getConfigServer().removeConfigElement(m_bean.getName());
    }

    /**
     * Hands the whole bean to the config server for storage; errors propagate unwrapped.
     */
    protected void saveBean() throws Exception
    {
        m_factory.getConfigServer().storeConfigElement(m_bean);
    }

    public IAttributeMap getAttributeMap()
    {
        // MgmtBeanBase doesn't support a real IAttributeMap object
        // and should not be used if one is required, need to 
        // use specific sub-class
        return null;
    }

    public IAttributeList getAttributeList()
    {
        // MgmtBeanBase doesn't support a real IAttributeList object
        // and should not be used if one is required, need to 
        // use specific sub-class
        return null;
    }

    public IConfigBean getConfigBean()
    {
        return m_bean;
    }

    public String getConfigBeanName()
    {
        if(m_bean != null)
            return m_bean.getName();
        return null;
    }

    /**
     * Returns the part after the last slash: "/a/b/c" gives "c", and a name without a slash is
     * returned whole. Needs a bean, since a null name makes lastIndexOf throw.
     */
    public String getConfigBeanNameTail()
    {
        String name = getConfigBeanName();
        int slash = name.lastIndexOf('/');
        if(slash == -1)
            return name;
        return name.substring(slash+1);
    }

    /**
     * Returns the part before the last slash: "/a/b/c" gives "/a/b", "c" gives "/", and "/c" gives
     * the empty string. Needs a bean, like the tail.
     */
    public String getConfigBeanNamePrefix()
    {
        String name = getConfigBeanName();
        int slash = name.lastIndexOf('/');
        if(slash == -1)
            return "/";
        return name.substring(0,slash);
    }

    /**
     * The base bean has no path of its own. Attribute access below uses the String overload, which
     * builds a path from the attribute name.
     */
    public IConfigPath getConfigPath()
    {
        return null;
    }

    public IConfigPath getConfigPath(String path)
    {
        return ConfigFactory.createConfigPath(path);
    }

    public IMgmtBase getParent()
    {
        return null;
    }

    public MgmtBeanFactory getMgmtBeanFactory()
    {
        return m_factory;
    }

    /**
     * Requires an attached bean.
     */
    public boolean isNewBean()
    {
        return m_bean.isNew();
    }

    public void removeAttribute(String name) throws MgmtException
    {
        try
        {
            m_bean.removeAttribute(getConfigPath(name));
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to remove attribute " + name + " - " + e.getMessage(),e);
        }
    }

    /**
     * A stored config bean, such as a reference, is wrapped into a management object by the
     * factory, which must be an AbstractMgmtBeanFactory or the cast fails and is wrapped. Other
     * values come back as stored, and the typed getters below treat a null result as not defined.
     */
    public Object getAttribute(String name) throws MgmtException
    {
        try
        {
            Object obj = m_bean.getAttribute(getConfigPath(name));
            if(obj instanceof IConfigBean)
                obj = ((AbstractMgmtBeanFactory)getMgmtBeanFactory()).createBeanObject((IConfigBean)obj);
            return obj;
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to get attribute " + name + " - " + e.getMessage(),e);
        }
    }

    /**
     * A null value removes the attribute instead of storing null, so setStringAttribute(name,
     * null) deletes it.
     */
    public void setAttribute(String name, Object value) throws MgmtException
    {
        try
        {
            if(value != null)
                m_bean.setAttribute(getConfigPath(name),value);
            else
                m_bean.removeAttribute(getConfigPath(name));
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to set attribute " + name + " - " + e.getMessage(),e);
        }
    }

    /**
     * Unwraps a management object into what the store holds, testing in this order: a bean wrapper
     * gives its config bean, a list wrapper its attribute list, a sub-bean wrapper its attribute
     * map. A null value, any other type, or a wrapper that yields null is rejected before anything
     * is written.
     */
    public void setAttribute(String name, IMgmtBase value) throws MgmtException
    {
        Object setValue = null;

        if(value instanceof IMgmtBeanBase)
            setValue = ((IMgmtBeanBase)value).getConfigBean();
        else
            if(value instanceof IMgmtListBase)
                setValue = value.getAttributeList();
            else
                if(value instanceof IMgmtSubBeanBase)
                    setValue = value.getAttributeMap();

        if(setValue == null)
            throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");

        setAttribute(name,setValue);
    }

    /**
     * Each typed getter fetches through getAttribute and throws AttributeNotFoundException when
     * the value is null or of another class. Nothing is converted, so a stored Integer read with
     * getLongAttribute fails.
     */
    public String getStringAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("String attribute " + name + " is not defined");

        if(!(obj instanceof String))
            throw new AttributeNotFoundException("Attribute " + name + " is of type String");

        return (String)obj;
    }

    public void setStringAttribute(String name, String value) throws MgmtException
    {
        setAttribute(name,value);
    }

    public boolean getBooleanAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("Boolean attribute " + name + " is not defined");

        if(!(obj instanceof Boolean))
            throw new AttributeNotFoundException("Attribute " + name + " is of type Boolean");

        return ((Boolean)obj).booleanValue();
    }

    public void setBooleanAttribute(String name, boolean value) throws MgmtException
    {
        // Booleans, integers and longs are boxed so they take the Object overload of setAttribute.
        setAttribute(name,new Boolean(value));
    }

    public int getIntegerAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("Integer attribute " + name + " is not defined");

        if(!(obj instanceof Integer))
            throw new AttributeNotFoundException("Attribute " + name + " is of type Integer");

        return ((Integer)obj).intValue();
    }

    public void setIntegerAttribute(String name, int value) throws MgmtException
    {
        setAttribute(name,new Integer(value));
    }

    public long getLongAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("Long attribute " + name + " is not defined");

        if(!(obj instanceof Long))
            throw new AttributeNotFoundException("Attribute " + name + " is of type Long");

        return ((Long)obj).longValue();
    }

    public void setLongAttribute(String name, long value) throws MgmtException
    {
        setAttribute(name,new Long(value));
    }

    public byte[] getByteArrayAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("Byte[] attribute " + name + " is not defined");

        if(!(obj instanceof byte[]))
            throw new AttributeNotFoundException("Attribute " + name + " is of type byte[]");

        return (byte[])obj;
    }

    public void setByteArrayAttribute(String name, byte[] value) throws MgmtException
    {
        setAttribute(name,value);
    }

    public BigDecimal getBigDecimalAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("BigDecimal attribute " + name + " is not defined");

        if(!(obj instanceof BigDecimal))
            throw new AttributeNotFoundException("Attribute " + name + " is of type BigDecimal");

        return ((BigDecimal)obj);
    }

    public void setBigDecimalAttribute(String name, BigDecimal value) throws MgmtException
    {
        setAttribute(name, value);
    }

    /**
     * Succeeds only when getAttribute has already wrapped a stored config bean into an
     * IMgmtBeanBase; any other stored value is rejected.
     */
    public IMgmtBeanBase getReferenceAttribute(String name) throws MgmtException
    {
        Object obj = getAttribute(name);
        if(obj == null)
            throw new AttributeNotFoundException("Reference attribute " + name + " is not defined.");

        if (! (obj instanceof IMgmtBeanBase))
            throw new AttributeNotFoundException("Attribute " + name + " is of type Reference");

        return ((IMgmtBeanBase)obj);
    }

    public void setReferenceAttribute(String name, IMgmtBeanBase value) throws MgmtException
    {
        setAttribute(name,value);
    }


    public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException
    {
        try
        {
            // Wraps the store's metadata for the attribute path in a MgmtAttributeMetaData;
            // failures become MgmtException.
            IAttributeMetaData amd = m_bean.getAttributeMetaData(getConfigPath(name));
            return new MgmtAttributeMetaData(amd);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to get attribute metadata " + name + " - " + e.getMessage(),e);
        }
    }

    /* 
     *  util functions
     */
    protected List getReferencedBeanList(List fList, IAttributeMap aMap)
    {
        // Walks the map depth-first and adds each config bean's name to fList once, in first-seen
        // order. fList is filled in place and also returned.
        Set entrySet = aMap.keySet();
        java.util.Iterator it = entrySet.iterator();
        while(it.hasNext())
        {
            String key = (String)it.next();
            Object obj =  aMap.get(key);
            if(obj instanceof IConfigBean)
            {
                String configName = ((IConfigBean)obj).getName();
                if(! fList.contains(configName))
                    fList.add(configName);
            }
            // Only nested maps and lists are walked; referenced beans are recorded by name but not
            // opened.
            if(obj instanceof IAttributeMap)
                getReferencedBeanList(fList,(IAttributeMap)obj);
            else
            {
                if(obj instanceof IAttributeList)
                    getReferencedBeanList(fList,(IAttributeList)obj);
            }
        }
        return fList;
    }

    protected List getReferencedBeanList(List fList, IAttributeList aList)
    {
        // List counterpart of the map walk. It shares the same fList, so names found in maps and
        // in lists are deduplicated together.
        int len = aList.size();
        for(int i=0;i<len;i++)
        {
            Object obj = aList.get(i);
            if(obj instanceof IConfigBean)
            {
                String configName = ((IConfigBean)obj).getName();
                if(! fList.contains(configName))
                    fList.add(configName);
            }
            if(obj instanceof IAttributeMap)
                getReferencedBeanList(fList,(IAttributeMap)obj);
            else
            {
                if(obj instanceof IAttributeList)
                    getReferencedBeanList(fList,(IAttributeList)obj);
            }
        }
        return fList;
    }

    /**
     * Builds a name not already used by any element listed under prefix, comparing only last path
     * segments. Without prefName it tries "X", then "X_1", "X_2"; with prefName "Copy" it tries
     * "Copy of X", then "Copy(2) of X", "Copy(3) of X". Any exception while listing gives null.
     */
    protected String getNextName(String prefix, String name, String prefName)
    {
        String foundName;
        if(prefName == null)
            foundName = name;
        else
            foundName = prefName + " of " + name;

        try
        {
            MgmtBeanFactory factory = getMgmtBeanFactory();
            List flist = factory.list(prefix);
            // Only the keys are used, as the set of existing tail names.
            HashMap servMap = new HashMap();
            int len = flist.size();
            for(int i=0;i<len;i++)
            {
                String sName = (String)flist.get(i);
                int slash = sName.lastIndexOf('/');
                sName = sName.substring(slash+1);
                servMap.put(sName,sName);
            }

            // A free unsuffixed name is returned directly; otherwise the loop ends only when it
            // finds a free candidate.
            if(servMap.containsKey(foundName))
            {
                int count = 2;
                while(true)
                {
                    if(prefName == null)
                        foundName = name + "_" + (count-1);
                    else
                        foundName = prefName + "(" + count + ") of " + name;

                    if(! servMap.containsKey(foundName))
                        return foundName;
                    else
                        count++;
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return foundName;
    }    	

    public String createUniqueName()
    {
        return ConfigFactory.createGUID();
    }

    protected String createUniqueName(String prefix, boolean defcon)
    {
        // Gives prefix + "/" + a fresh GUID, plus "/_Default" when defcon is set: for "/apps" that
        // is "/apps/<guid>" or "/apps/<guid>/_Default".
        String guid = new String(prefix+"/"+ConfigFactory.createGUID());
        if(defcon)
            guid += "/_Default";
        return guid;
    }

    protected String createUniqueName(boolean defcon)
    {
        // Uses this bean's parent path, so for "/a/b/c" the result sits beside "c" as
        // "/a/b/<guid>"; requires a bean.
        return createUniqueName(getConfigBeanNamePrefix(),defcon);
    }

    public Object getProperty(Object key)
    {
        // Delegates to the factory's lookup against the current bean; toString reads its version
        // entries this way.
        return m_factory.lookupValue(getConfigBean(),key);
    }

    public String toString()
    {
        // Yields the class name, " (", then ", cV" with the _C_VERSION property, ", pV" with
        // _P_VERSION, and ", " with the bean name. Properties are cast to String, so a non-string
        // value throws, and a missing bean makes the name lookup throw.
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName()).append(" (");
        buf.append(", cV").append((String)getProperty("_C_VERSION"));
        buf.append(", pV").append((String)getProperty("_P_VERSION"));
        buf.append(", ").append(getConfigBean().getName());
        buf.append(")");

        return buf.toString();
    }
}
