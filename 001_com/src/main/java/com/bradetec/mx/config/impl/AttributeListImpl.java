/*
 * Holds one configuration attribute value of list type as an ArrayList whose mutators keep the
 * surrounding configuration model consistent. Every add and set first runs the value through
 * Util.validateAttributeValue against the optional attribute description. Nested maps, nested
 * lists and config references are then adopted: they take this list's owner, and nested maps and
 * lists also take this list as parent. After each change the owning config element is marked
 * modified. Reads through get, the iterator and toArray resolve stored references into config
 * elements, while _get returns stored values as they are. Path methods walk numeric components
 * down into nested maps and lists, and further methods convert the list to a datastructures list,
 * XML or indented text.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The ArrayList storage holds the validated values. Checked ConfigAttributeExceptions travel
 * through the List methods wrapped in ConfigServiceRuntimeException, and the
 * addAttribute/setAttribute/removeAttribute family unwraps them again.
 */
public class AttributeListImpl extends ArrayList implements IAttributeList
{
    // identity
    protected Object                     m_identity;

    // owner
    protected IConfigElement             m_owner;

    // parent
    protected Object                     m_parent;
    /**
     * Name under which this list sits in a parent map; it is used to build the path only when the
     * parent is an AttributeMapImpl.
     */
    protected String                     m_attributeName;
    /**
     * Nested lists, nested maps and references currently held in this list, filled by setOwnership
     * and emptied by removeOwnership. Owner changes, validation and sub-element collection reach
     * children only through these.
     */
    protected HashSet                    m_lists;
    protected HashSet                    m_maps;
    /**
     * Keys are the held ConfigReference objects; only the keys are read.
     */
    protected IdentityHashMap            m_refs;

    // attribute description
    protected IAttributeDescription      m_attrDescription;
    
    // config server
    protected ConfigServer   m_configServer;

    /**
     * Constructor for complex attribute types.
     */
    protected AttributeListImpl(ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        // Creates an untyped list with no description, so validation, createAttributeMap and
        // createAttributeList run without type rules.
        m_identity          = new Object();
        m_owner             = null;
        
        m_parent            = null;
        m_attributeName     = null;
        m_lists             = new HashSet();
        m_maps              = new HashSet();
        m_refs              = new IdentityHashMap();
        
        m_attrDescription   = null;
        
        m_configServer = configServer;
    }

    /**
     * Constructor for attribute descriptions.
     */
    protected AttributeListImpl(IAttributeDescription attrDescription) throws ConfigServiceRuntimeException
    {
        // Creates a list typed by a description. The config server is taken from the description,
        // so the description must be an AttributeDescriptionImpl or the cast fails.
        m_identity          = new Object();
        m_owner             = null;
        
        m_parent            = null;
        m_attributeName     = null;
        m_lists             = new HashSet();
        m_maps              = new HashSet();
        m_refs              = new IdentityHashMap();

        m_attrDescription   = attrDescription;
        
           m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
    }

    /**
     * Build an attribute list from a datastructures attribute list.
     *
     * @param dsList Datastructures attribute list to build from.
     */
    protected AttributeListImpl(com.bradetec.mf.common.config.IAttributeList dsList, ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        this(dsList, null, configServer);
    }
    
    /**
     * Build an attribute list from a datastructures attribute list.
     *
     * @param dsList Datastructures attribute list to build from.
     * @param attrDescription Attribute description for this attribute list.   
     */
    protected AttributeListImpl(
        com.bradetec.mf.common.config.IAttributeList dsList, 
        IAttributeDescription attrDescription,
        ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        // The ownership sets must exist before the loop below, because each add call records
        // nested children in them.
        m_identity          = new Object();
        m_owner             = null;
        
        m_parent            = null;
        m_attributeName     = null;
        m_lists             = new HashSet();
        m_maps              = new HashSet();
        m_refs              = new IdentityHashMap();

        m_attrDescription   = attrDescription;

        m_configServer = configServer;
        
        // Each item goes through add, so it is validated and adopted just like a caller's value.
        // Because no owner is set yet, no element is marked modified.
        int count = dsList.getCount();
        for (int i = 0; i < count; i++)
        {
            Object value = dsList.getItem(i);
            add(i, value);
        }
    }

    /**
     * Merges config server attribute list in to com.bradetec.mf.common.config.IAttributeList
     * (DataStructures attribute list)
     *
     * @param dsList DataStructures attribute list to merge to
     */
    public void toDSAttributeList(com.bradetec.mf.common.config.IAttributeList dsList)
        throws ConfigAttributeException
    {
        // Reads stored values through _get, so references are written as references and not as the
        // elements they point to.
        for (int i = 0; i < size(); i++)
        {
            addDSListItem(_get(i), dsList);
        }
    }

    /**
     * Add an item to the DataStructures list based on the config server attribute.
     *
     * @param attribute Attribute to add to DSAttributeList.
     * @param dsList DSAttributeList that will get the item added.
     */
    private void addDSListItem(Object attribute, com.bradetec.mf.common.config.IAttributeList dsList)
        throws ConfigAttributeException
    {
        // Nested maps and lists get a fresh nested item in dsList and fill it recursively; values
        // of a type not matched below add nothing. Any failure, including one from a nested
        // conversion, is rethrown as a ConfigAttributeException named by this list's path.
        try
        {
            if (attribute instanceof IAttributeMap)
            {
                ((AttributeMapImpl)attribute).toAttributeSet(dsList.addNewAttributeSetItem());
            }
            else if (attribute instanceof IAttributeList)
            {
                ((AttributeListImpl)attribute).toDSAttributeList(dsList.addNewAttributeListItem());
            }
            else if (attribute instanceof String)
            {
                dsList.addStringItem((String)attribute);
            }
            else if (attribute instanceof Integer)
            {
                dsList.addIntegerItem((Integer)attribute);
            }
            else if (attribute instanceof Long)
            {
                dsList.addLongItem((Long)attribute);
            }
            else if (attribute instanceof BigDecimal)
            {
                dsList.addDecimalItem((BigDecimal)attribute);
            }
            else if (attribute instanceof java.util.Date)
            {
                dsList.addDateItem((java.util.Date)attribute);
            }
            else if (attribute instanceof Boolean)
            {
                dsList.addBooleanItem((Boolean)attribute);
            }
            else if (attribute instanceof ConfigReference)
            {
                dsList.addReferenceItem(new Reference(((ConfigReference)attribute).getElementName()));
            }
            else if (attribute instanceof byte[])
            {
                dsList.addBytesItem((byte[])(byte[])attribute);
            }
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(size())), "al-add-ds-list-item-failed", e);
        }
    }

    /**
     * Clone this list.
     *
     * @return Copy of this list.
     */
    public Object clone() throws ConfigServiceRuntimeException
    {
        // Copies onto the same config server.
        return clone(m_configServer);
    }
    
    /**
     * Clone this list.
     *
     * @return Copy of this list.
     */
    protected Object clone(ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        AttributeListImpl copy;

        // ArrayList.clone copies the element references, not the elements, so the copy starts out
        // sharing this list's values.
        copy = (AttributeListImpl)super.clone();
        
        copy.m_configServer = configServer;
        // The copy gets its own identity token, so it is never equal to this list and hashes
        // separately in its parent's tracking set. It also starts with no owner and with empty
        // tracking sets.
        copy.m_identity = new Object();
        copy.m_owner    = null;
        copy.m_lists    = new HashSet();
        copy.m_maps     = new HashSet();
        copy.m_refs     = new IdentityHashMap();

        // Each element is stored again through set, so that validation and ownership run against
        // the copy rather than the source.
        for (int i = 0; i < size(); i++)
        {
            copy.set(i, _get(i));
        }

        return copy;
    }

    /**
     * Does nothing for an untyped list. Otherwise it first validates every tracked nested map and
     * list recursively, then checks this list's size against the occurrence limits of the first
     * child description name only.
     */
    public void validateComplete() throws ConfigAttributeException
    {
        if (m_attrDescription != null)
        {
            Iterator iterator = null;
            iterator = m_maps.iterator();
            while (iterator.hasNext())
            {
                ((IAttributeMap)iterator.next()).validateComplete();
            }
            iterator = m_lists.iterator();
            while (iterator.hasNext())
            {
                ((IAttributeList)iterator.next()).validateComplete();
            }
            iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
            if (iterator.hasNext())
            {
                String attrName = (String)iterator.next();
                IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription(attrName);
                // Limits apply only when the property is a Long. Example: with minOccurs 1,
                // maxOccurs 3 and four entries, the max check throws with arguments 4 and 3.
                Object tmp = attrDesc.getProperty("mx.config.minOccurs");
                if (tmp!= null && tmp instanceof Long)
                {
                    long min = ((Long)tmp).longValue();
                    if (size() < min)
                    {
                        throw new ConfigAttributeException(
                            getAttributeName(),
                            "al-validate-complete-min-entries",
                            new Object[] { new Integer(size()), new Long(min) });
                    }
                }
                tmp = attrDesc.getProperty("mx.config.maxOccurs");
                if (tmp!= null && tmp instanceof Long)
                {
                    long max = ((Long)tmp).longValue();
                    // A maxOccurs equal to LENGTH_UNBOUNDED turns off the upper check.
                    if (!tmp.equals(IAttributeDescription.LENGTH_UNBOUNDED))
                    {
                        if (size() > max)
                        {
                            throw new ConfigAttributeException(
                                getAttributeName(),
                                "al-validate-complete-max-entries",
                                new Object[] { new Integer(size()), new Long(max) });
                        }
                    }
                }
            }
            else
            {
                // A typed list whose description names no child description cannot be validated.
                throw new ConfigAttributeException(
                    getAttributeName(),
                    "al-validate-complete-invalid-config-type");
            }
        }
    }

    /**
     * add wraps every failure, checked or not, as a ConfigServiceRuntimeException linking a
     * ConfigAttributeException, so the cast below holds for errors raised by add.
     */
    public void addAttribute(Object attribute) throws ConfigAttributeException
    {
        try
        {
            add(attribute);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    public void addAttribute(int index, Object attribute) throws ConfigAttributeException
    {
        try
        {
            add(index, attribute);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * The linked exception is unwrapped so callers see the checked ConfigAttributeException.
     */
    public void setAttribute(int index, Object attribute) throws ConfigAttributeException
    {
        try
        {
            set(index, attribute);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * An empty path does nothing. A one-component path sets that index here. A longer path parses
     * the first component as an index and hands the rest of the path to the nested map or list
     * stored there.
     */
    public void setAttribute(IConfigPath path, Object attribute) throws ConfigAttributeException
    {
        try
        {
            int           index;

            switch (path.size())
            {
                case 0:
                {
                    return;
                }

                case 1:
                {
                    try
                    {
                        // Example: the path components ["2"] become index 2; the components ["2",
                        // "x"] descend into element 2 with the remaining path ["x"].
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path), "al-set-attr-cp-invalid-index", new Object[] { path.getFirstComponent(), getAttributeName()  });
                    }

                    setAttribute(index, attribute);

                    return;
                }

                default:
                {
                    Object        tmp;

                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path), "al-set-attr-cp-invalid-index", new Object[] { path.getFirstComponent(), getAttributeName()  });
                    }

                    // getAttribute resolves references, so a slot that holds a reference to a
                    // config element counts as not a collection and leads to the error below.
                    tmp = getAttribute(index);
                    if (tmp != null)
                    {
                        if (tmp instanceof IAttributeMap)
                        {
                            ((AttributeMapImpl)tmp).setAttribute(path.subPath(1), attribute);
                            break;
                        }
                        else if (tmp instanceof IAttributeList)
                        {
                            ((AttributeListImpl)tmp).setAttribute(path.subPath(1), attribute);
                            break;
                        }
                        else
                        {
                            throw new ConfigAttributeException(getAttributeName().append(path), "al-set-attr-cp-path-cmpnt-not-collection", new Object[] { getAttributeName().append(path.getFirstComponent()) });
                        }
                    }
                    else
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path), "al-set-attr-cp-path-cmpnt-does-not-exist", new Object[] { getAttributeName().append(path.getFirstComponent()) });
                    }
                }
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(path), "al-set-attr-cp-failed", new Object[] { getAttributeName().append(path.getFirstComponent()) }, e);
        }
    }

    /**
     * Resolves a stored reference into its config element, unlike _get.
     */
    public Object getAttribute(int index)
    {
        return get(index);
    }

    /**
     * The index is not used: every entry reports the same origin, a prototype when the parent is
     * an IConfigPrototype and a config bean otherwise.
     */
    public IAttributeMetaData getAttributeMetaData(int index)
    {
        if (m_parent instanceof IConfigPrototype)
        {
            return AttributeMetaData.s_isFromPrototype;
        }
        return AttributeMetaData.s_isFromConfigBean;
    }
    
    /**
     * A path that is empty or has a non-numeric component, or one that passes through an element
     * that is not a map or list, yields null. An index out of range still throws from get.
     */
    public Object getAttribute(IConfigPath path)
    {
        int           index;

        switch (path.size())
        {
            case 0:
            {
                return null;
            }

            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }

                return getAttribute(index);
            }

            default:
            {
                Object tmp;

                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }

                tmp = getAttribute(index);
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp).getAttribute(path.subPath(1));
                    }
                    if (tmp instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)tmp).getAttribute(path.subPath(1));
                    }
                }

                return null;
            }
        }
    }

    /**
     * The last component names the entry. For longer paths the container is found from every
     * component but the last, then asked by name if it is a map or by index if it is a list.
     * Example: the components ["0", "3"] give the metadata of entry 3 of the list stored at index
     * 0.
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath path)
    {
        int           index;

        switch (path.size())
        {
            case 0:
            {
                return null;
            }

            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getLastComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }

                return getAttributeMetaData(index);
            }

            default:
            {
                Object tmp;

                tmp = getAttribute(path.subPath(0, path.size() - 1));
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp).getAttributeMetaData(path.getLastComponent());
                    }
                    if (tmp instanceof IAttributeList)
                    {
                        try
                        {
                            index = Integer.parseInt(path.getLastComponent());
                        }
                        catch (NumberFormatException e)
                        {
                            return null;
                        }

                        return ((AttributeListImpl)tmp).getAttributeMetaData(index);
                    }
                }

                return null;
            }
        }
    }

    public Object removeAttribute(int index) throws ConfigAttributeException
    {
        try
        {
            return remove(index);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Paths with two or more components fall out of the switch and descend into the element at the
     * first index. If that element is neither a map nor a list, the method returns null without
     * removing anything.
     */
    public Object removeAttribute(IConfigPath path) throws ConfigAttributeException
    {
        try
        {
            int           index;

            switch (path.size())
            {
                case 0:
                    return null;
                case 1:
                {
                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path), "al-remove-attr-cp-invalid-index", new Object[] { path.getFirstComponent(), getAttributeName()  });
                    }

                    return removeAttribute(index);
                }
            }

            try
            {
                index = Integer.parseInt(path.getFirstComponent());
            }
            catch (NumberFormatException e)
            {
                throw new ConfigAttributeException(getAttributeName().append(path), "al-remove-attr-cp-invalid-index", new Object[] { path.getFirstComponent(), getAttributeName()  });
            }

            Object tmp;

            // get resolves references, so a slot whose reference cannot be resolved reads as null
            // here and is reported as not existing.
            tmp = get(index);
            if (tmp == null)
            {
                throw new ConfigAttributeException(getAttributeName().append(path), "al-remove-attr-cp-path-cmpnt-does-not-exist", new Object[] { getAttributeName().append(path.getFirstComponent()) });
            }
            if (tmp instanceof IAttributeMap)
            {
                return ((AttributeMapImpl)tmp).removeAttribute(path.subPath(1));
            }
            if (tmp instanceof IAttributeList)
            {
                return ((AttributeListImpl)tmp).removeAttribute(path.subPath(1));
            }
            return null;
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(path), "al-remove-attr-cp-failed", new Object[] { getAttributeName().append(path.getFirstComponent()) }, e);
        }
    }

    public boolean removeAttribute(Object attribute) throws ConfigAttributeException
    {
        try
        {
            return remove(attribute);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Each item of the given list is added one at a time through add, so each one is validated and
     * adopted.
     */
    public void addAttributes(IAttributeList attributes) throws ConfigAttributeException
    {
        try
        {
            addAll(attributes);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }    

    public void addAttributes(int index, IAttributeList attributes) throws ConfigAttributeException
    {
        try
        {
            addAll(index, attributes);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    public boolean removeAttributes(IAttributeList attributes) throws ConfigAttributeException
    {
        try
        {
            return removeAll(attributes);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    public IAttributeDescription getAttributeDescription()
    {
        return m_attrDescription;
    }

    /**
     * Builds a map that is not added to this list. In a typed list the name must match a child
     * description of map type, and the new map is typed by that description; in an untyped list
     * the map is untyped and shares this list's config server.
     */
    public IAttributeMap createAttributeMap(String name) throws ConfigAttributeException
    {
        try
        {
            if (m_attrDescription != null)
            {
                if (name == null)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-am-is-null",
                        new Object[] { name }); 
                }

                IAttributeDescription attrDesc;
    
                attrDesc = m_attrDescription.getAttributeDescription(name);
    
                if (attrDesc == null)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-am-not-defined",
                        new Object[] { name }); 
                }
    
                if (attrDesc.getType() != IAttributeMap.class)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-am-not-map",
                        new Object[] { name }); 
                }
    
                return new AttributeMapImpl(attrDesc);
            }
            else
            {
                return new AttributeMapImpl(m_configServer);
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName(), "al-create-am-failed", new Object[] { name }, e);
        }
    }

    /**
     * Same rules as createAttributeMap, except that the named child description must be of list
     * type.
     */
    public IAttributeList createAttributeList(String name) throws ConfigAttributeException
    {
        try
        {
            if (m_attrDescription != null)
            {
                if (name == null)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-al-is-null",
                        new Object[] { name }); 
                }

                IAttributeDescription attrDesc;
    
                attrDesc = m_attrDescription.getAttributeDescription(name);
    
                if (attrDesc == null)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-al-not-defined",
                        new Object[] { name }); 
                }
    
                if (attrDesc.getType() != IAttributeList.class)
                {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "al-create-al-not-list",
                        new Object[] { name }); 
                }
    
                return new AttributeListImpl(attrDesc);
            }
            else
            {
                return new AttributeListImpl(m_configServer);
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName(), "al-create-al-failed", new Object[] { name }, e);
        }
    }

    /**
     * Order matters: the value is validated, and possibly converted, before it is adopted, and it
     * is adopted before it is inserted. If validation fails, nothing is inserted or adopted. The
     * owner is marked modified only after the insertion succeeds.
     */
    public final void add(int index, Object element) throws ConfigServiceRuntimeException
    {
        try
        {
            element = Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)), element, m_configServer, m_attrDescription);
            setOwnership(element);
            super.add(index, element);

            if (m_owner != null)
            {
                ((ConfigElementImpl)m_owner).setModified();
            }
        }
        catch (ConfigAttributeException e)
        {
            throw new ConfigServiceRuntimeException(e);
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), "al-add-failed", e));
        }
    }

    /**
     * Appends at the current end, so it goes through the same checks as an indexed add; it always
     * returns true when it does not throw.
     */
    public boolean add(Object element) throws ConfigServiceRuntimeException
    {
        add(size(), element);
        return true;
    }

    /**
     * The index is advanced after each insert so the items keep their order: inserting [a, b] at 2
     * puts a at 2 and b at 3. It returns true even for an empty collection.
     */
    public boolean addAll(int index, Collection collection) throws ConfigServiceRuntimeException
    {
        Iterator  values;

        values = collection.iterator();
        while (values.hasNext())
        {
            add(index++, values.next());
        }
        return true;
    }

    public boolean addAll(Collection collection) throws ConfigServiceRuntimeException
    {
        Iterator  values;

        values = collection.iterator();
        while (values.hasNext())
        {
            add(values.next());
        }
        return true;
    }

    /**
     * Removing through remove(0) one element at a time means each removed child is released and
     * the owner is marked modified for each removal.
     */
    public void clear()
    {
        while (!isEmpty())
        {
            remove(0);
        }
    }

    /**
     * Walks a path like getAttribute(IConfigPath) does, but reads every level with _get, so
     * references come back unresolved.
     */
    public Object _get(IConfigPath path)
    {
        int          index;

        switch (path.size())
        {
            case 0:
            {
                return null;
            }

            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }

                return _get(index);
            }

            default:
            {
                Object tmp;

                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }

                tmp = _get(index);
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp)._get(path.subPath(1));
                    }
                    if (tmp instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)tmp)._get(path.subPath(1));
                    }
                }
                return null;
            }
        }
    }

    // Returns the stored value as is, without resolving config references.
    public Object _get(int index)
    {
        return super.get(index);
    }

    /**
     * A reference is replaced by the config element it names. If the lookup is denied for
     * permission reasons, a bean that carries only the identity is returned instead; any other
     * lookup failure gives null.
     */
    public Object get(int index)
    {
        try
        {
            Object obj = super.get(index);
            if (obj instanceof ConfigReference)
            {
                try
                {
                    obj = ((ConfigReference)obj).getConfigElement();
                }
                catch (ConfigServiceException e)
                {
                    if (e.getLinkedException() instanceof ManagementPermissionDeniedException)
                    {
                        obj = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)obj);
                    }
                    else
                    {
                        obj = null;
                    }
                }
            }
            return obj;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), "al-get-failed", e));
        }
    }

    /**
     * Resolves references in the same way as get; removal is passed straight to the underlying
     * iterator.
     */
    public Iterator iterator()
    {
        Iterator iterator = super.iterator();

        return new Iterator()
        {
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public Object next()
            {
                try
                {
                    Object obj = iterator.next();
                    if (obj instanceof ConfigReference)
                    {
                        try
                        {
                            obj = ((ConfigReference)obj).getConfigElement();
                        }
                        catch (ConfigServiceException e)
                        {
                            if (e.getLinkedException() instanceof ManagementPermissionDeniedException)
                            {
                                obj = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)obj);
                            }
                            else
                            {
                                obj = null;
                            }
                        }
                    }
                    return obj;
                }
                catch (Exception e)
                {
                    throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName(), "al-get-failed", e));
                }
            }

            public void remove()
            {
                iterator.remove();
            }
        };
    }

    /**
     * Compares against resolved values from get, so a config element matches a slot that stores a
     * reference to it.
     */
    public int indexOf(Object elem)
    {
        if (elem == null)
        {
            for (int i = 0; i < size(); i++)
            {
                if (get(i) == null)
                {
                    return i;
                }
            }
        }
        else
        {
            for (int i = 0; i < size(); i++)
            {
                Object item = get(i);
                if (item != null && item.equals(elem))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Scans from the end with the same resolved comparison as indexOf, so it finds the highest
     * matching index or returns -1.
     */
    public int lastIndexOf(Object elem)
    {
        if (elem == null)
        {
            for (int i = size() - 1; i >= 0; i--)
            {
                if (get(i) == null)
                {
                    return i;
                }
            }
        }
        else
        {
            for (int i = size() - 1; i >= 0; i--)
            {
                Object item = get(i);
                if (item != null && item.equals(elem))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    public Object remove(int index) throws ConfigServiceRuntimeException
    {
        try
        {
            Object      obj;

            // The raw value is removed first, so a nested child is released and a reference is
            // untracked before the reference is resolved below.
            obj = super.remove(index);

            removeOwnership(obj);

            if (m_owner != null)
            {
                ((ConfigElementImpl)m_owner).setModified();
            }

            // Unlike set, which returns the stored value, this returns the resolved element for a
            // removed reference.
            if (obj instanceof ConfigReference)
            {
                obj = ((ConfigReference)obj).getConfigElement();
            }
            return obj;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), "al-remove-failed", e));
        }
    }

    /**
     * Removes only the first match found by indexOf; it returns false when nothing matches.
     */
    public boolean remove(Object obj)
    {
        int i = indexOf(obj);
        if (i < 0)
        {
            return false;
        }

        remove(i);

        return true;
    }

    /**
     * Each item removes at most one matching entry, and the method returns true even when nothing
     * was removed.
     */
    public boolean removeAll(Collection c)
    {
        Iterator  objs;

        objs = c.iterator();
        while (objs.hasNext())
        {
            remove(objs.next());
        }
        return true;
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    public Object set(int index, Object element) throws ConfigServiceRuntimeException
    {
        try
        {
            Object  obj;

            // The value returned from super.set below is the raw old value, so an old reference is
            // returned unresolved.
            element = Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)), element, m_configServer, m_attrDescription);
            setOwnership(element);
            obj = super.set(index, element);
            // The new element is taken over before the old one is released. If validation or
            // setOwnership throws, the list is left unchanged. Only an old element this list
            // tracks is released, so a clone does not release the source's items.
            if (m_maps.contains(obj) || m_lists.contains(obj) || m_refs.containsKey(obj))
            {
                removeOwnership(obj);
            }

            if (m_owner != null)
            {
                ((ConfigElementImpl)m_owner).setModified();
            }

            return obj;
        }
        catch (ConfigAttributeException e)
        {
            throw new ConfigServiceRuntimeException(e);
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), "al-set-failed", e));
        }
    }

    /**
     * Copies through get, so references appear in the array as resolved elements.
     */
    public Object[] toArray()
    {
        Object[]        result;

        result = new Object[size()];
        for (int i = 0; i < size(); i++)
        {
            result[i] = get(i);
        }
        return result;
    }

    public Object[] toArray(Object[] a)
    {
        // A given array that is too short is replaced by a new one of the same component type. A
        // longer one gets null just after the last element: with length 5 and three entries, slot
        // 3 is set to null.
        if (a.length < size())
        {
            a = (Object[])(Object[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size());
        }
        for (int i = 0; i < size(); i++)
        {
            a[i] = get(i);
        }
        if (a.length > size())
        {
            a[size()] = null;
        }
        return a;
    }

    /**
     * Equality and the hash code rest on the identity token and not on content, so a list's hash
     * stays fixed while its contents change inside a parent's HashSet. Two lists with equal
     * contents are never equal unless they share the same token.
     */
    public boolean equals(Object obj)
    {
        if ((obj == null) || (obj.getClass().equals(getClass()) == false))
        {
            return false;
        }

        return (m_identity == ((AttributeListImpl)obj).m_identity);
    }

    public int hashCode()
    {
        return m_identity.hashCode();
    }

    /**
     * Gathers every config element reachable through this list's references, recursing into each
     * new element and then into nested maps and lists. The contains check skips elements already
     * gathered, so a cycle of references ends instead of recursing forever.
     */
    protected void getSubElements(Set subElements) throws ConfigServiceException
    {
        Iterator        refs;

        refs = m_refs.keySet().iterator();
        while (refs.hasNext())
        {
            ConfigReference     ref;
            IConfigElement      element;  

            ref = (ConfigReference)refs.next();
            element = ref.getLocalConfigElement();
            if (element != null && subElements.contains(element) == false)
            {
                subElements.add(element);
                ((ConfigElementImpl)element).getSubElements(subElements);
            }
        }
        Iterator maps;

        maps = m_maps.iterator();
        while (maps.hasNext())
        {
            AttributeMapImpl map;

            map = (AttributeMapImpl)maps.next();
            map.getSubElements(subElements);
        }
        Iterator lists;

        lists = m_lists.iterator();
        while (lists.hasNext())
        {
            AttributeListImpl list;

            list = (AttributeListImpl)lists.next();
            list.getSubElements(subElements);
        }
    }

    public Object getParent()
    {
        return m_parent;
    }

    /**
     * Only null, an AttributeMapImpl or an AttributeListImpl is accepted. Passing this list itself
     * clears the parent but keeps the stored name.
     */
    protected void setParent(String attributeName, Object parent) throws ConfigServiceException
    {
        if (parent != null &&
            (parent instanceof AttributeMapImpl) == false &&
            (parent instanceof AttributeListImpl) == false)
        {
            throw new ConfigAttributeException(getAttributeName().append(attributeName), "al-set-parent-failed");
        }

        if (parent == this)
        {
            m_parent = null;
        }
        else
        {
            m_parent = parent;
            m_attributeName = attributeName;
        }
    }

    public IConfigElement getOwner()
    {
        return m_owner;
    }
    
    /**
     * Pushes the new owner down to every tracked nested map, nested list and reference before
     * storing it, so the whole subtree reports changes to the same element. Passing null detaches
     * the subtree.
     */
    protected void setOwner(IConfigElement configElement) throws ConfigServiceException
    {
        Iterator            maps;
        Iterator            lists;
        Iterator            refs;

        if (m_owner != null && configElement != null)
        {
            new ConfigServiceException("al-set-owner-already-owned", new Object[] { configElement.getName(), m_owner.getName() });
        }

        maps = m_maps.iterator();
        while (maps.hasNext())
        {
            AttributeMapImpl map;

            map = (AttributeMapImpl)maps.next();
            map.setOwner(configElement);
        }

        lists = m_lists.iterator();
        while (lists.hasNext())
        {
            AttributeListImpl list;

            list = (AttributeListImpl)lists.next();
            list.setOwner(configElement);
        }

        refs = m_refs.keySet().iterator();
        while (refs.hasNext())
        {
            ConfigReference ref;

            ref = (ConfigReference)refs.next();
            ref.setOwner(configElement);
        }

        m_owner = configElement;
    }

    /**
     * Nested maps and lists join this list's owner and take this list as parent with an empty
     * name, because their path comes from their index here. References only take the owner. Values
     * of other types are left untouched.
     */
    private void setOwnership(Object obj) throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl)
        {
            ((AttributeMapImpl)obj).setOwner(m_owner);
            ((AttributeMapImpl)obj).setParent("", this);
            m_maps.add(obj);
        }
        else if (obj instanceof AttributeListImpl)
        {
            ((AttributeListImpl)obj).setOwner(m_owner);
            ((AttributeListImpl)obj).setParent("", this);
            m_lists.add(obj);
        }
        else if (obj instanceof ConfigReference)
        {
            ((ConfigReference)obj).setOwner(m_owner);
            m_refs.put(obj, obj);
        }
    }

    /**
     * Undoes setOwnership for the given value: owner and parent are cleared and it is dropped from
     * the tracking sets.
     */
    private void removeOwnership(Object obj) throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl)
        {
            ((AttributeMapImpl)obj).setOwner(null); 
            ((AttributeMapImpl)obj).setParent("", null);
            m_maps.remove(obj);
        }
        else if (obj instanceof AttributeListImpl)
        {
            ((AttributeListImpl)obj).setOwner(null); 
            ((AttributeListImpl)obj).setParent("", null);
            m_lists.remove(obj);
        }
        else if (obj instanceof ConfigReference)
        {
            ((ConfigReference)obj).setOwner(null);
            m_refs.remove(obj);
        }
    }

    public String toString()
    {
        return toString(0, false);
    }

    /**
     * Writes one line per entry, indented by four spaces per level: the index, the simple class
     * name and a source tag, which is ":P" for prototype and ":B" otherwise. Nested maps and lists
     * are written between braces one level deeper. Values are read with _get, so references print
     * as stored.
     */
    public String toString(int indent, boolean isFromPrototype)
    {
        StringBuffer    buffer; 
        StringBuffer    indentBuf;

        buffer = new StringBuffer();

        indentBuf = new StringBuffer();
        for (int i = 0; i < indent; i++)
        {
            indentBuf.append("    ");
        }
        String indentStr = indentBuf.toString();

        for (int i = 0; i < size(); i++)
        {
            Object attrValue = _get(i);
            String attrSource = null;
            if (isFromPrototype)
            {
                attrSource = ":P";
            }
            else
            {
                attrSource = ":B";
            }
            String className = attrValue.getClass().getName();
            String typeName = className.substring(className.lastIndexOf(".") + 1);
            
            if (attrValue instanceof IAttributeMap)
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeMapImpl)attrValue).toString(indent + 1, isFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else if (attrValue instanceof IAttributeList)
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeListImpl)attrValue).toString(indent + 1, isFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] = " + Util.toString(attrValue) + "\n");
            }
        }

        return buffer.toString();
    }

    /**
     * Uses the first child description name as the element tag for every entry. It returns null
     * when the description names none, and it needs a typed list, since the description is read
     * directly. Entries are read through iterator(), so references arrive as resolved elements.
     */
    public String toXML()
    {
        StringBuffer buffer = new StringBuffer();
        
        Iterator descIter = m_attrDescription.getAttributeDescriptionNames().iterator();
        if (descIter != null && descIter.hasNext())
        {
            String description = (String)descIter.next();
            Iterator iter = iterator();
            while (iter.hasNext())
            {
                String content = elementToString(description, iter.next());
                if (content != null)
                {
                    buffer.append(content);
                }
            }
        }
        else
        {
            return null;
        }
        return buffer.toString();
    }
    
    /**
     * A config bean is written as its name converted by Util.name2Url, and nested maps and lists
     * as their own XML on a new line. Any other value is written only when it differs from the
     * described default. Entries with null or empty content produce null and are skipped by toXML.
     * Example: the tag "item" with nested content X gives "<item>\r\nX</item>\r\n".
     */
    private String elementToString(String name, Object value)
    {
        String header = "<" + name + ">";
        String footer = "</" + name + ">\r\n";
        String content = null;
        boolean crContent = false;
        
        if (value instanceof ConfigBeanImpl)
        {
            content = Util.name2Url(((ConfigBeanImpl)value).getName());
        }
        else if (value instanceof AttributeMapImpl)
        {
            content = ((AttributeMapImpl)value).toXML();
            crContent = true;
        }
        else if (value instanceof AttributeListImpl)
        {
            content = ((AttributeListImpl)value).toXML();
            crContent = true;
        }
        else
        {
            if (!Util.isDefaultValue(name, value, m_attrDescription))
            {
                content = Util.toString(value);
            }
        }
        String ret = null;
        if (content != null && content.length() > 0)
        {
            if (crContent)
            {
                ret = header + "\r\n" + content + footer;
            }
            else
            {
                ret = header + content + footer;
            }
        }
        return ret;
    }

    /**
     * Builds the path by asking the parent for its path, then adding this list's entry name for a
     * map parent or its index for a list parent. A list with no parent gets an empty
     * ConfigPathImpl.
     */
    public IConfigPath getAttributeName()
    {
        IConfigPath  attributeName;

        attributeName = null;
        if (m_parent != null)
        {
            if (m_parent instanceof AttributeMapImpl)
            {
                attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
                attributeName.append(m_attributeName);
            }
            else
            {
                attributeName = ((AttributeListImpl)m_parent).getAttributeName();
                // indexOf compares with equals, which here is identity-based, so it finds this
                // exact list even if a sibling holds the same contents.
                int index = ((AttributeListImpl)m_parent).indexOf(this);
                attributeName.append(String.valueOf(index));
            }
        }
        else
        {
            attributeName = new ConfigPathImpl();
        }
        return attributeName;
    }
}
