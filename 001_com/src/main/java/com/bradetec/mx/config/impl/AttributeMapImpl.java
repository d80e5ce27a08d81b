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

/*
 * Map of attributes that belong to the Configuration Service.
 */
public class AttributeMapImpl extends HashMap implements IAttributeMap
{
    /**
     * Used to represent unset attributes of prototype instances.
     */
    public class RemovedAttribute
    {
        /**
         * Returns string RemovedAttribute.
         * @return String
         */
        public String toString() { return "REMOVED_ATTRIBUTE"; }
    }

    
    protected Object m_identity = new Object();
    protected IConfigElement m_owner = null;
    protected IConfigElement m_instanceOwner = null;
    protected Object m_parent = null;
    protected String m_attributeName = null;    // name this element is parented under
    protected HashSet m_lists = new HashSet();
    protected HashSet m_maps = new HashSet();
    protected boolean m_override = false;
    protected IdentityHashMap m_refs = new IdentityHashMap();


    // used for validation
    protected IAttributeDescription m_attrDescription = null;   // can be null
    protected ConfigServer m_configServer = null;

    // utility constructor
    protected AttributeMapImpl(ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        m_configServer = configServer;
    }

    // constructor allows us to validate
    protected AttributeMapImpl(IAttributeDescription attrDescription) throws ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;
        m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
    }


    protected AttributeMapImpl(IAttributeSet attrSet, ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        this(attrSet, null, configServer, true);
    }


    // constructor used for DS
    protected AttributeMapImpl(IAttributeSet attrSet, IAttributeDescription attrDescription, ConfigServer configServer, boolean filterDefaults) throws ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;
        m_configServer = configServer;
        
        // Get local list of attributes
        HashMap attrs = attrSet.getAttributes();
        Iterator  attrKeys = attrs.keySet().iterator();
        while (attrKeys.hasNext())
        {
            String key = (String)attrKeys.next();
            
            // Skip over proto attributes
            if (attrSet.getAttributeMetaData(key).isFromTemplate()) continue;
            
            // Use put key/value to validate and get it stored on the correct internal hash tables
            this.put(key, attrs.get(key), true, filterDefaults);
        }


        // parse removed attributes to support prototype removed attributes
            String[] deletedAttrs = attrSet.getDeletedAttributesInThisSubclassed();
            if (deletedAttrs != null)
            {
                for (int i=0; i<deletedAttrs.length; i++)
                {
                    // Each name deleted in this subclassed set becomes a RemovedAttribute marker
                    // so the prototype's value stays hidden when read.
                    this.put(deletedAttrs[i], new RemovedAttribute(), true, 
                        true);
                }
            }
    }


    // copy constructor
    protected AttributeMapImpl(AttributeMapImpl attrMap) throws ConfigServiceRuntimeException
    {
        m_configServer = attrMap.m_configServer;

        // copy contents of attribute map into this map
        this.putAll(attrMap);
    }


    /**
     * Converts this map to a DS attribute set.
     *
     * @param set The DS attribute set, assumed to be empty when passed in
     */
    public void toAttributeSet(IAttributeSet set) throws ConfigAttributeException
    {
        this.toAttributeSet(set, false);
    }


    /**
     * Converts this map to a DS attribute set.
     *
     * @param set The DS attribute set, assumed to be empty when passed in
     */
    public void toAttributeSet(IAttributeSet set, boolean overlay) throws ConfigAttributeException
    {
        // For each attribute, call setDSAttribute
        Iterator it = super.keySet().iterator();
        String key = null;
        
        try
        {
            while (it.hasNext())
            {
                key = (String)it.next();
                Object value = this._get(key);
                this.setDSAttribute(key, value, set, overlay);
            }
        }
        catch (ConfigAttributeException ce) { throw ce; }
        catch (Exception e)
        {
            // key names the attribute being written when the failure happened, or is null if it
            // failed before the first one.
            throw new ConfigAttributeException(this.getAttributeName().append(key), "am-to-attr-set-failed", e);
        }
    }


    // sets dsset attribute to correctly typed value
    private void setDSAttribute(String key, Object value, IAttributeSet dsSet, boolean overlay) throws ConfigAttributeException
    {
        if (value == null) throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-is-null");

        try
        {
            if (value instanceof IAttributeMap)
            {
                Object tmp = null;
                 // modify existing if exists, otherwise add
                tmp = dsSet.getAttribute(key);
                // Only in overlay mode is an existing nested set written into; otherwise a new
                // nested set is created under the key.
                if (tmp != null && tmp instanceof IAttributeSet && overlay)
                {
                    ((AttributeMapImpl)value).toAttributeSet((IAttributeSet)tmp, true);
                }
                else
                {
                    ((AttributeMapImpl)value).toAttributeSet(dsSet.createAttributeSet(key));
                }
            }
            else if (value instanceof IAttributeList)
            {
                ((AttributeListImpl)value).toDSAttributeList(dsSet.createAttributeList(key));
            }
            else if (value instanceof String) dsSet.setStringAttribute(key, (String)value);
            else if (value instanceof Integer) dsSet.setIntegerAttribute(key, (Integer)value);
            else if (value instanceof Long) dsSet.setLongAttribute(key, (Long)value);
            // clone so original not lost when value used in new dsSet
            else if (value instanceof BigDecimal) dsSet.setDecimalAttribute(key, new BigDecimal(value.toString()));
            else if (value instanceof Date) dsSet.setDateAttribute(key, (Date)value);
            else if (value instanceof Boolean) dsSet.setBooleanAttribute(key, (Boolean)value);
            else if (value instanceof ConfigReference) dsSet.setReferenceAttribute(key, new Reference(((ConfigReference)value).getElementName()));
            else if (value instanceof byte[]) dsSet.setBytesAttribute(key, (byte[])value);
            else if (value instanceof RemovedAttribute) dsSet.mergeUtilHint_markAttributeDeleted(key);
            else throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-invalid-value", new Object[] {value.getClass().getName()});    // should never happen
        }
        catch (ConfigAttributeException e) { throw e; }
        catch (Exception e)
        {
            throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-failed", e);
        }
    }


	/**
	 * Return a clone of this configuration structure
       @return Object
	 */
	public Object clone() throws ConfigServiceRuntimeException { return this.clone(this.m_configServer); }


	/**
	 * Return a clone of this configuration structure
     * @param configServer If not null, the cloned IAttributeMap is validated against
     *                     the specified ConfigServer. If null, no validation occurs.
       @return Object
	 */
	protected Object clone(ConfigServer configServer) throws ConfigServiceRuntimeException
    {
        AttributeMapImpl copy = null;

        // super.clone is shallow, so the copy would share entries and tracking sets with this map;
        // the copy is emptied and given fresh sets, then refilled through put so ownership and
        // validation are redone for it.
        copy = (AttributeMapImpl)super.clone();

        copy._clearMap();


        try
        {
            copy.m_configServer = configServer;
            // A new identity makes the clone unequal to its source, since equals and hashCode use
            // only m_identity.
            copy.m_identity = new Object();
            copy.m_owner = null;
            // The clone has no owner yet but takes this map's owner as instance owner, so
            // prototype lookups and RemovedAttribute handling follow the source element.
            copy.m_instanceOwner = this.m_owner;

            copy.m_lists = new HashSet();
            copy.m_maps = new HashSet();
            copy.m_refs = new IdentityHashMap();
            copy.m_values = null;


            // add name/value pairs to the copy
            Iterator i = this._keySet().iterator();
            while (i.hasNext())
            {
                String iKey = (String)i.next();
                // Only locally stored entries are copied; prototype values and type defaults are
                // left to be resolved on read.
                copy.put(iKey, this._get(iKey));
            }

            return copy;
        }
        catch (Exception e)
        {
            ConfigServiceRuntimeException we = new ConfigServiceRuntimeException("Failed to clone");
            we.setLinkedException(e);
            throw we;
        }
    }


    public final void validateComplete() throws ConfigAttributeException
    {
        if (m_attrDescription != null)
        {
            String attrName = null;     // may be unneeded if unenumMap
            Iterator iterator = null;   // used to get subcomponents within the attribute


            // first validate nested ones
            iterator = m_maps.iterator();
            while (iterator.hasNext()) ((IAttributeMap)iterator.next()).validateComplete();
            iterator = m_lists.iterator();
            while (iterator.hasNext()) ((IAttributeList)iterator.next()).validateComplete();


            // Without the unenumMap property every described attribute is checked by name; with it
            // the map is a free-form collection whose entry count is bounded by the single
            // description.
            if (m_attrDescription.getProperty("mx.config.unenumMap") == null)
            {
                iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
                while (iterator.hasNext())
                {
                    attrName = (String)iterator.next();
                    IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription(attrName);
                    Object attrValue = super.get(attrName);
                    if (attrValue == null && getProtoMap() != null)
                    {
                        // check if we need to copy from proto
                        attrValue = ((AttributeMapImpl)this.getProtoMap())._get(attrName);
                    }

                    if (attrValue == null || (attrValue instanceof RemovedAttribute))
                    {
                        Object tmp = attrDesc.getProperty("mx.config.minOccurs");
                        // Only attributes with a positive minOccurs are required; optional ones
                        // may stay missing.
                        if (tmp != null && tmp instanceof Long && ((Long)tmp).longValue() > 0)
                        {
                            if (attrDesc.getType() == IAttributeMap.class)
                            {
                                // create map -- need to put attr in attribute map so that parentage is set up
                                IAttributeMap attrMap = createAttributeMap(attrName);
                                // The collection is stored before it is validated so it has a
                                // parent and its error paths name the right attribute.
                                setAttribute(attrName, attrMap);
                                attrMap = (IAttributeMap)_get(attrName);
                                attrMap.validateComplete();
                            }
                            else if (attrDesc.getType() == IAttributeList.class)
                            {
                                // create list -- need to put attr in attribute map so that parentage is set up
                                IAttributeList attrList = createAttributeList(attrName);
                                setAttribute(attrName, attrList);
                                attrList = (IAttributeList)_get(attrName);
                                attrList.validateComplete();
                            }
                            else if ((tmp = attrDesc.getProperty("mx.config.fixed")) != null)
                            {
                                setAttribute(attrName, tmp);
                            }
                            else if ((tmp = attrDesc.getProperty("mx.config.default")) != null)
                            {
                                // do nothing -- don't want to change generation number
                            }
                            else throw new ConfigAttributeException(getAttributeName(), "am-validate-complete-req-attr-missing", new Object[] { attrName });
                        }
                    }
                }
            }
            else     // unenumMap
            {
                // only one attribute
                iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
                if (iterator.hasNext()) attrName = (String)iterator.next();
                else throw new ConfigAttributeException(getAttributeName(), "am-validate-complete-invalid-config-type");
                IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription(attrName);
                Object tmp = attrDesc.getProperty("mx.config.minOccurs");
                if (tmp != null && tmp instanceof Long)
                {
                    long min = ((Long)tmp).longValue();
                    // For example, with minOccurs 2 and one entry, the map fails with the count 1
                    // and the minimum 2.
                    if (this.size() < min) throw new ConfigAttributeException(getAttributeName(), "am-validate-complete-min-entries", new Object[] { new Integer(this.size()), new Long(min) });
                }
                tmp = attrDesc.getProperty("mx.config.maxOccurs");
                if (tmp != null && tmp instanceof Long)
                {
                    long max = ((Long)tmp).longValue();
                    // LENGTH_UNBOUNDED disables the upper bound check entirely.
                    if (tmp.equals(IAttributeDescription.LENGTH_UNBOUNDED) == false && this.size() > max)
                        throw new ConfigAttributeException(getAttributeName(), "am-validate-complete-max-entries", new Object[] { new Integer(this.size()), new Long(max) });
                }
            }
        }
    }


    public String toString()
    {
        return toString(0,false);
    }



    /**
     * Provide a multi-line string for debugging such as ...
     * Name = "Brussels"  [StringAttribute:B]
     * VMessageCount = 2  [IntegerAttribute:B]
     * EventTime = 5/11/00 4:23 AM  [DateAttribute:B]
     * ProxyProvider  [ConfigServiceSet:B]
     * {
     *     Name = "Provider1"  [StringAttribute:B]
     *     Path = "/Profiles/Providers/Provider1"  [StringAttribute:B]
     *     Profile = LeastCost  [ReferenceAttribute:B]
     * }
     *
     * @param indent number of 4-char spaces to prepend to output
       @return String
     */
    public String toString(int indent, boolean isFromPrototype)
    {
        StringBuffer buffer = new StringBuffer();
        StringBuffer indentBuf = new StringBuffer();

        for (int i=0; i < indent; i++) indentBuf.append("    ");
        String indentStr = indentBuf.toString();

        Iterator attrNames = this.getAllAttributeNames().iterator();
        while (attrNames.hasNext())
        {
            String attrName = (String)attrNames.next();
            Object attrValue = getInternal(attrName);   // use internal or see tool default
            if ( attrValue == null ) {
                continue;
            }            
            
            String attrSource = null;
            boolean attributeIsFromPrototype = false;
            
            if ( isFromPrototype ) {
                attrSource = ":P";
                attributeIsFromPrototype = true;
            } else {
                IAttributeMetaData metaData = getAttributeMetaData(attrName);
                if (metaData.isFromConfigBean()) {
                    attrSource = ":B";
                } else if (metaData.isFromPrototype()) {
                    attrSource = ":P";
                    attributeIsFromPrototype = true;
                } else {
                    attrSource = ":T";
                }
            }

            String className = attrValue.getClass().getName();
            String typeName = className.substring(className.lastIndexOf(".") + 1);

            if (attrValue instanceof IAttributeMap)
            {
                buffer.append(indentStr).append( attrName + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeMapImpl)attrValue).toString(indent+1, attributeIsFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else if (attrValue instanceof IAttributeList)
            {
                buffer.append(indentStr).append( attrName + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeListImpl)attrValue).toString(indent+1, attributeIsFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else
            {
                buffer.append(indentStr).append( attrName + "  [" + typeName + attrSource + "] = " + Util.toString(attrValue) + "\n");
            }
        }
        return buffer.toString();
    }


    ////
    //// METHODS
    ////


    /**
     * Get the value of the named attribute.
     *
       @return Object
     */
    public Object getAttribute(String attributeName) { return get(attributeName); }


    /**
     * Get this attributes meta-data.
     *
       @return IAttributeMetaData
     */
    public IAttributeMetaData getAttributeMetaData(String attributeName)
    {
        if (_get(attributeName) != null) return AttributeMetaData.s_isFromConfigBean;
        // Metadata is checked in the same order as reads: local value, then prototype, then a type
        // default.
        if (getProtoMap() != null && ((AttributeMapImpl)getProtoMap())._get(attributeName) != null) return AttributeMetaData.s_isFromPrototype;
        if (get(attributeName) != null) return AttributeMetaData.s_isFromConfigType;
        return null;
    }


    /**
     * Get the attribute contained by this attribute map using the specified path.
     *
     * @param attributeName IConfigPath to the attribute to be returned
       @return Object
     */
    public Object getAttribute(IConfigPath attributeName)
    {
        Object tmp = null;

        switch (attributeName.size())
        {
            case 0:
                return null;

            case 1:
                return get(attributeName.getLastComponent());

            default:
            {
                // Intermediate path steps take prototype collections as local copies, so following
                // a path into a prototype map may create a local override.
                tmp = getFromInstanceOrTypeOnly(attributeName.getFirstComponent());   // may cause copy from proto to instance
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp).getAttribute(attributeName.subPath(1));
                    }
                    else if (tmp instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)tmp).getAttribute(attributeName.subPath(1));
                    }
                }
                return null;
            }
        }
    }


    /**
     * Get the attribute meta-data contained by this attribute map using the specified path.
     *
     * @param path IConfigPath to the attribute's meta data to be returned
       @return IAttributeMetaData
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath path)
    {
        Object tmp = null;
        IAttributeMetaData metaData = null;

        switch (path.size())
        {
            case 0:
                return null;

            case 1:
                return getAttributeMetaData(path.getLastComponent());

            default:
            {
                metaData = getAttributeMetaData(path.getFirstComponent());
                
                if (metaData == null) return null;
                
                // For prototype or type-defaulted first steps, the whole path is resolved here and
                // its metadata is that of the first step, not the leaf.
                if (metaData.isFromPrototype() == true)
                {
                    tmp = getAttribute(path);
                    // in prototypes we store RemovedAttribute to indicate
                    // deleted attributes, so if 'tmp' is null, that means
                    // the attribute doesn't exist at all
                    if (tmp == null) return null;   
                    return AttributeMetaData.s_isFromPrototype;
                }
                if (metaData.isFromConfigType() == true)
                {
                    tmp = getAttribute(path);
                    if (tmp == null) return null;   
                    return AttributeMetaData.s_isFromConfigType;
                }

                tmp = getAttribute(path.getFirstComponent());   // may cause copy from proto to instance
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp).getAttributeMetaData(path.subPath(1));
                    }
                    else if (tmp instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)tmp).getAttributeMetaData(path.subPath(1));
                    }
                }
                return null;
            }
        }
    }


    /**
     * Set the attribute specified in this attribute map.
     * <br>The name may either replace an existing name or create a new name.
     *
     * @param attributeName String to the attribute to be set
     * @param attributeValue value of the attribute. Cannot be null.
     */
    public void setAttribute(String attributeName, Object attributeValue) throws ConfigAttributeException
    { setAttribute(attributeName, attributeValue, true); }


    protected void setAttribute(String attributeName, Object attributeValue, boolean modify) throws ConfigAttributeException
    {
        try { put(attributeName, attributeValue, modify); }
        catch (ConfigServiceRuntimeException e) { throw (ConfigAttributeException)e.getLinkedException(); }
    }

                
    /**
     * Set the attribute specified in this attribute map.
     * <br>The name may either replace an existing name or create a new name.
     * attributeName may contain a subname of this map or a complete pathname.
     *
     * @param attributeName IConfigPath to the attribute to be set
     * @param attributeValue value of the attribute. Cannot be null.
     */
    public final void setAttribute(IConfigPath attributeName, Object attributeValue) throws ConfigAttributeException
    {
        Object tmp = null;

        try
        {
            switch (attributeName.size())
            {
                case 0:
                    return;

                case 1:
                    setAttribute(attributeName.getLastComponent(), attributeValue);
                    return;

                default:
                {
                    tmp = getFromInstanceOrTypeOnly(attributeName.getFirstComponent());   // may cause copy from proto to instance
                    if (tmp != null)
                    {
                        if (tmp instanceof IAttributeMap)
                        {
                            ((AttributeMapImpl)tmp).setAttribute(attributeName.subPath(1), attributeValue);
                        }
                        else if (tmp instanceof IAttributeList)
                        {
                            ((AttributeListImpl)tmp).setAttribute(attributeName.subPath(1), attributeValue);
                        }
                        else throw new ConfigAttributeException(this.getAttributeName().append(attributeName), "am-set-attr-cp-path-cmpnt-not-collection", new Object[] { this.getAttributeName().append(attributeName.getFirstComponent()) });
                    }
                    else throw new ConfigAttributeException(this.getAttributeName().append(attributeName), "am-set-attr-cp-path-cmpnt-does-not-exist", new Object[] { this.getAttributeName().append(attributeName.getFirstComponent()) });
                }
            }
        }
        catch (ConfigAttributeException ce) { throw ce; }
        catch (Exception e)
        {
            throw new ConfigAttributeException(this.getAttributeName().append(attributeName), "am-set-attr-cp-failed", new Object[] { this.getAttributeName().append(attributeName.getFirstComponent()) }, e);
        }
    }

    /**
     * Remove the specified attribute from this attribute map.
     * <br>The removed attribute value is returned.
     *
     * @param attributeName String to the attribute to be removed
       @return Object
     */
    public Object removeAttribute(String attributeName) throws ConfigAttributeException
    {
        try { return remove(attributeName); }
        catch (ConfigServiceRuntimeException e) { throw (ConfigAttributeException)e.getLinkedException(); }
    }


    /**
     * Remove the specified attribute from this attribute map.
     * <br>attributeName may contain a subname or a complete path to an attribute name.
     * If passed a subpath that does not exist, null is returned and no exception is thrown.
     * <br>The removed attribute value is returned.
     *
     * @param attributeName IConfigPath to the attribute to be removed
       @return Object
     */
    public Object removeAttribute(IConfigPath attributeName) throws ConfigAttributeException
    {
        Object tmp = null;
        try
        {
            switch (attributeName.size())
            {
                case 0:
                    return null;

                case 1:
                {
                    return removeAttribute(attributeName.getLastComponent());
                }

                default:
                {
                    // getAttribute is used here, so the path step may come from the prototype;
                    // removal then writes into the local copy created by that read.
                    tmp = getAttribute(attributeName.getFirstComponent());
                    if (tmp != null)
                    {
                        if (tmp instanceof IAttributeMap)
                        {
                            return ((AttributeMapImpl)tmp).removeAttribute(attributeName.subPath(1));
                        }
                        else if (tmp instanceof IAttributeList)
                        {
                            return ((AttributeListImpl)tmp).removeAttribute(attributeName.subPath(1));
                        }
                    }
                    return null;
                }
            }
        }
        catch (ConfigAttributeException ce) { throw ce; }
        catch (Exception e)
        {
            throw new ConfigAttributeException(this.getAttributeName().append(attributeName), "am-remove-attr-cp-failed", new Object[] { this.getAttributeName().append(attributeName.getFirstComponent()) }, e);
        }
    }


    /**
     * Get a set of attributes from this <code>IAttributeMap</code> matching the names specified in <code>attributeNames</code>.
     *
     * @param attributeNames Names (String) of the attributes to be returned.
     *
       @return IAttributeMap
     */
    public IAttributeMap getAttributes(Set attributeNames)
    {
        IAttributeMap map = new AttributeMapImpl(m_configServer);

        Iterator names = attributeNames.iterator();
        while (names.hasNext())
        {
            String name = (String)names.next();
            map.put(name, this.get(name));
        }
        return map;
    }


    /**
     * Set the attributes specified in this map.
     * <br>The name may either replace an existing name or create a new name.
     *
     * @param attributes IAttributeMap that will be merged with this map overwriting existing values
     */
    public void setAttributes(IAttributeMap attributes) throws ConfigAttributeException
    {
        try { putAll(attributes); }
        catch (ConfigServiceRuntimeException e) { throw (ConfigAttributeException)e.getLinkedException(); }
    }


    /**
     * Removes many attributes from this map. Returns an map containing attributes removed.
     *
     * @param attributeNames Set of the attribute names (String) to be removed.
     *
       @return IAttributeMap containing name/value pairs removed
     */
    public IAttributeMap removeAttributes(Set attributeNames) throws ConfigAttributeException
    {
        try
        {
            IAttributeMap map = new AttributeMapImpl(m_configServer);

            Iterator names = attributeNames.iterator();
            while (names.hasNext())
            {
                String name = (String)names.next();
                Object attribute = remove(name);
                // A name with no mapping still appears in the result with its removed value.
                map.put( name, attribute);
            }
            return map;
        }
        catch (ConfigServiceRuntimeException e) { throw (ConfigAttributeException)e.getLinkedException(); }
    }


    ////
    //// Attribute value retrieval
    ////

    /**
     * Returns the names of all the attributes in this map.
     * These are either in the prototype (can never change), object (created via this attribute map), or local
     * attribute maps that contain the same name.
     * Modifying the returned set will modify the map.
     *
     * @return Set of names (String) of all attributes that can be retrieved from this map.
     */
    public Set getAttributeNames()
    {
        HashSet names = new HashSet();
        if (getProtoMap() != null)
        {
            names.addAll(getProtoMap().keySet());
        }

        Iterator it = super.keySet().iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            // A RemovedAttribute marker hides a name even when the prototype supplies it.
            if (this._get(key) instanceof RemovedAttribute) names.remove(key);
            else names.add(key);
        }

        // The result is a copy wrapped so removes and clears also remove attributes from this map.
        return new NamesSet(names);
    }


    public Set getAllAttributeNames()
    {
        Set names = new HashSet();
        if (getProtoMap() != null)
        {
            names.addAll(getProtoMap().keySet());
        }

        Iterator it = super.keySet().iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            names.add(key);
        }
        // Unlike getAttributeNames, this set keeps marked-removed names and adds every described
        // name, even ones never set.
        if (m_attrDescription != null) names.addAll(m_attrDescription.getAttributeDescriptionNames());
        return new NamesSet(names);
    }


    private class NamesSet extends HashSet
    {
        public NamesSet(Set names) { super(names); }

        public Iterator iterator() { return new NamesIterator(this, super.iterator()); }

        /**
         * Removing a name removes the attribute from the owning map first, then from this
         * snapshot.
         */
        public boolean remove(Object o) { AttributeMapImpl.this.remove(o); return super.remove(o); }

        public void clear() { AttributeMapImpl.this.clear(); super.clear(); }
    }


    private class NamesIterator implements Iterator
    {
        private NamesSet m_names = null;
        private Iterator m_iterator = null;

        private Object m_current = null;

        NamesIterator(NamesSet names, Iterator iter) { m_names = names; m_iterator = iter; }


        public boolean hasNext() { return m_iterator.hasNext(); }

        public Object next() { return m_current = m_iterator.next(); }

        public void remove()
        {
           if (m_current == null) throw new IllegalStateException();
           m_iterator.remove();
           // The name set's remove also removes the attribute from the owning map.
           m_names.remove(m_current);
           m_current = null;
        }
    }




    public IAttributeDescription getAttributeDescription() { return m_attrDescription; }



    /**
     * Create an IAttributeMap  using this IAttributeMap's attribute description. If this
     * IAttributeMap does not have an attribute description, then create an
     * unconstrained IAttributeMap.
     *
     * @param name The name of the map to be created.
     * @throws ConfigAttributeException If this attribute map contains an attribute description,
     *     and the name passed in is not the same as the name registered in the attribute description.
     *     Valid formats are the attribute name or any format. If in any format, only the first attribute
     *     will be searched for.
     */
    public IAttributeMap createAttributeMap(String name) throws ConfigAttributeException
    {
        try
        {
            if (m_attrDescription != null)
            {
                IAttributeDescription attrDesc = null;

                if (m_attrDescription.getProperty("mx.config.unenumMap") != null)
                {
                    // only one attribute -- ignore name
                    Iterator iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
                    if (iterator.hasNext())
                    {
                        String attrName = (String)iterator.next();
                        attrDesc = m_attrDescription.getAttributeDescription(attrName);
                    }
                    else throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-defined", new Object[] { name });
                }
                else
                {
                    // Outside unenumMap mode the name selects the description, so null is rejected
                    // up front.
                    if (name == null) throw new ConfigAttributeException(getAttributeName(), "am-create-am-is-null", new Object[] { name });
                    attrDesc = m_attrDescription.getAttributeDescription(name);
                }

                if (attrDesc == null) throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-defined", new Object[] { name });


                if (attrDesc.getType() != IAttributeMap.class) throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-map", new Object[] { name });

                return new AttributeMapImpl(attrDesc);
            }
            else return new AttributeMapImpl(m_configServer);
        }
        catch (ConfigAttributeException ce) { throw ce; }
        catch (Exception e) { throw new ConfigAttributeException(getAttributeName(), "am-create-am-failed", new Object[] { name }, e); }
    }


    private IAttributeList createAttributeList(String name, IAttributeList list, boolean modify) throws ConfigAttributeException
    {
        IAttributeList newList = this.createAttributeList(name);
        // The owner's state is saved and put back after filling the list, so copying prototype
        // items does not change whether the element counts as modified; -1 marks that there is no
        // owner.
        short oldState = (m_owner != null) ? ((ConfigElementImpl)m_owner).getState() : (short)-1;

        newList.addAttributes(list);

        if (modify && oldState > -1 && m_owner != null)
            ((ConfigElementImpl)m_owner).setState(oldState);

        return newList;
    }


    /**
     * Create an IAttributeList using this IAttributeMap's attribute description. If this
     * IAttributeMap does not have an attribute description, then create an
     * unconstrained IAttributeList.
     *
     * @param name The name of the list to be created.
     * @throws ConfigAttributeException If this attribute map contains an attribute description,
     *     and the name passed in is not the same as the name registered in the attribute description.
     */
    public IAttributeList createAttributeList(String name) throws ConfigAttributeException
    {
        try
        {
            if (m_attrDescription != null)
            {
                if (name == null) throw new ConfigAttributeException(getAttributeName(), "am-create-al-is-null", new Object[] { name });
                IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription(name);

                if (attrDesc == null) throw new ConfigAttributeException(getAttributeName(), "am-create-al-not-defined", new Object[] { name });
                if (attrDesc.getType() != IAttributeList.class) throw new ConfigAttributeException(getAttributeName(), "am-create-al-not-list", new Object[] { name });

                return new AttributeListImpl(attrDesc);
            }
            else return new AttributeListImpl(m_configServer);
        }
        catch (ConfigAttributeException ce) { throw ce; }
        catch (Exception e) { throw new ConfigAttributeException(getAttributeName(), "am-create-al-failed", new Object[] { name }, e); }
    }


    ////
    //// Java Map
    ////
 


    /**
     * Returns the value stored locally in this map for the specified attribute,
     * without consulting the prototype or the type defaults.
     *
     * @param key Attribute name
       @return Object 
     */
    public Object _get(Object key)
    {
        return super.get(key);
    }


    public Object _get(IConfigPath attributeName)
    {
        Object tmp = null;

        switch (attributeName.size())
        {
            case 0:
                return null;
            case 1:
                return this._get(attributeName.getLastComponent());
            default:
            {
                tmp = this._get(attributeName.getFirstComponent());
                if (tmp != null)
                {
                    if (tmp instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)tmp)._get(attributeName.subPath(1));
                    }
                    else if (tmp instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)tmp)._get(attributeName.subPath(1));
                    }
                }
                return null;
            }
        }
    }


    /**
     * Same as super.get(), but follows down the prototype to get the default values.
     *
     * @param key Attribute name
       @return Object 
     */
    public Object get(Object key)
    {
        try
        {
            Object tmp = this.getInternal(key);

            if (tmp instanceof ConfigReference)
            {
                try { tmp = ((ConfigReference)tmp).getConfigElement(); }
                catch (ConfigServiceException e)
                    {
                                        // When the referenced element cannot be read for lack of
                                        // permission, an identity-only bean stands in so the
                                        // caller still sees which element is referenced; any other
                                        // failure yields null.
                                        if (e.getLinkedException() instanceof ManagementPermissionDeniedException)
                                        {
                                                tmp = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)tmp);
                                        }
                                        else
                                        {
                                                tmp = null;
                                        }
                    }
            }
            else if (tmp instanceof RemovedAttribute) tmp = null;
            return tmp;
        }
        catch (Exception e)
        { throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e)); }
    }

    /**
     * Same as super.get(), but follows down the prototype to get the default values.
     *
     * @param key Attribute name
       @return Object 
     */
    public Object getInternal(Object key)
    {
        try
        {
            // Lookup order is local value, then prototype, then type default; the local
            // RemovedAttribute marker is non-null, so it stops the search and hides the prototype
            // value.
            Object tmp = super.get(key);

            if (tmp == null)
            {
                // getFromPrototype can copy a nested map or list from the prototype into this map,
                // so a read may change the map's contents.
                tmp = this.getFromPrototype(key);
            }

            // getFromType can create and store an empty nested map or list for a required
            // collection attribute, so a read may also change the map here.
            if (tmp == null) tmp = this.getFromType(key);

            return tmp;
        }
        catch (Exception e)
        { throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e)); }
    }


    /**
     * Same as get(), but only maps and lists are taken from the prototype.
     *
     * @param key Attribute name
       @return Object 
     */
    protected Object getFromInstanceOrTypeOnly(Object key)
    {
        // Unlike getInternal, the type default is checked before the prototype, and only nested
        // maps and lists are taken from the prototype; prototype scalars give null here.
        Object tmp = super.get(key);

        if (tmp == null)
        {
            tmp = this.getFromType(key);
        }

        if (tmp == null)
        {
            tmp = this.getFromPrototype(key);
            if ((tmp instanceof IAttributeMap) == true) return tmp;
            if ((tmp instanceof IAttributeList) == true) return tmp;
            else tmp = null;
        }

        if (tmp instanceof ConfigReference)
        {
            try { tmp = ((ConfigReference)tmp).getConfigElement(); }
            catch (ConfigServiceException e) { tmp = null; }
        }
        else if (tmp instanceof RemovedAttribute) tmp = null;

        return tmp;
    }


    /**
     * Get an attribute from the prototype configuration instance, if one exists.
     *
       @return copy of prototype, if one exists, null otherwise
     */
    protected Object getFromPrototype(Object key)
    {
        try
        {
            Object tmp = null;
            if (this.getProtoMap() != null) tmp = ((AttributeMapImpl)getProtoMap())._get(key);

            if (tmp instanceof IAttributeMap)
            {
                try
                {
                    // create attribute map and add this to observed beans bean
                    IAttributeMap map = this.createAttributeMap((String)key);
                    ((AttributeMapImpl)map).m_override = true;
                    // The copy is put with modify false so the lazy fetch from the prototype does
                    // not mark the owner as modified; m_override set first keeps removeOwnership
                    // from detaching it if this entry is later replaced.
                    setAttribute((String)key, map, false);
                    // Re-read from the map rather than using the local variable, because put may
                    // replace the value during validation, and the stored object is the one that
                    // carries ownership and parentage.
                    map = (IAttributeMap)_get((String)key);
                    ((AttributeMapImpl)map).m_instanceOwner = m_instanceOwner;
                    return map;
                }
                catch (ConfigServiceException e)
                {
                    throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
                }
            }
            else if (tmp instanceof IAttributeList)
            {
                try
                {
                    // create attribute list and add it to observed beans list
                    IAttributeList list = this.createAttributeList((String)key, (IAttributeList)tmp, false);
                    this.setAttribute((String)key, list, false);
                    list = (IAttributeList)_get((String)key);
                    return list;
                }
                catch (ConfigServiceException e)
                {
                    throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
                }
            }

            return tmp;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
        }
    }


    /**
     * Get default attribute from the attribute type, if one exists.
     *
       @return default value from the type, if one exists, null otherwise
     */
    protected Object getFromType(Object key)
    {
        try
        {
            Object tmp = null;

            if (key instanceof String && m_attrDescription != null)
            {
                if (m_attrDescription.getProperty("mx.config.unenumMap") == null)
                {
                    IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription((String)key);
                    if (attrDesc != null)
                    {
                        tmp = attrDesc.getProperty("mx.config.minOccurs");
                        // A minOccurs below 1 means the attribute is optional, so no default
                        // collection or value is supplied for it.
                        if (tmp != null && tmp instanceof Long && ((Long)tmp).longValue() < 1) return null;

                        if (attrDesc.getType() == IAttributeMap.class)
                        {
                            try
                            {
                                // create attribute map and add this to observed beans bean
                                IAttributeMap map = this.createAttributeMap((String)key);
                                // As with prototype copies, the created collection is put with
                                // modify false so merely reading does not mark the owner modified.
                                this.setAttribute((String)key, map, false);
                                map = (IAttributeMap)_get((String)key);
                                return map;
                            }
                            catch (ConfigServiceException e)
                            {
                                new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
                            }
                        }
                        else if (attrDesc.getType() == IAttributeList.class)
                        {
                            try
                            {
                                // create attribute list and add it to observed beans list
                                IAttributeList list = this.createAttributeList((String)key);
                                this.setAttribute((String)key, list, false);
                                list = (IAttributeList)_get((String)key);
                                return list;
                            }
                            catch (ConfigServiceException e)
                            {
                                new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
                            }
                        }

                        // use property default
                        if ((tmp = attrDesc.getProperty("mx.config.fixed")) != null) return tmp;
                        // A fixed value takes precedence over a default when both are declared.
                        if ((tmp = attrDesc.getProperty("mx.config.default")) != null) return tmp;
                        return tmp;
                    }
                }
            }
            return tmp;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", e));
        }
    }


    /**
     * Does a removeAttribute of all attributes in this map (use _clear for internal clear)
     */
    public void clear()
    {
        boolean isInstance = (m_instanceOwner == null) ? false : m_instanceOwner.isPrototypeInstance();
        Object[] objs = super.keySet().toArray();
        for (int i=0; i<objs.length; i++)
        {
            // For a prototype instance, keys already holding a RemovedAttribute marker are
            // skipped, since they are already removed and re-removing would only rewrite the
            // marker and mark the owner modified.
            if (isInstance == false || (this._get(objs[i]) instanceof RemovedAttribute) == false)
            {
                // Passing isInstance as populateRemovedAttributes means an instance gets markers
                // for every cleared key, while a non-instance map really deletes them.
                this.remove(objs[i], isInstance);
            }
        }
    }


    /**
     * Clear internal items -- use this call internally instead of super.clear().
     */
    public void _clear()
    {
        Object[] objs = super.keySet().toArray();
        for (int i=0; i<objs.length; i++)
            this.remove(objs[i], false);
    }


    private void _clearMap() { super.clear(); }


    /**
     * Returns true if this map maps one or more attributes to the
     * specified value. More formally, returns true if and only if
     * this map contains at least one attribute <tt>key</tt> to
     * <tt>value</tt>.
     *
     * @param value whose presence in this Map is to be tested.
     * @return <tt>true</tt> if this map maps one or more keys to this
     *	       <tt>value</tt>.
     */
    public boolean containsValue(Object value)
    {
        // values() resolves through get, so prototype values and type defaults also count as
        // present values.
        Iterator values = values().iterator();

        if (value == null)
        {
            while (values.hasNext())
                if (values.next()==null)
                    return true;
        }
        else
        {
            while (values.hasNext())
            {
                Object obj = values.next();

                if (obj != null && obj.equals(value))
                    return true;
            }
        }
        return false;
    }


    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced and returned.
     *
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return previous value associated with specified key.
     */
    public Object put(Object key, Object value) throws ConfigServiceRuntimeException
    {
       return this.put(key, value, true);
    }

    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced and returned.
     *
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @param modify If true, the owner is marked as modified.
     * @return previous value associated with specified key.
     */
    protected Object put(Object key, Object value, boolean modify) throws ConfigServiceRuntimeException
    {
        boolean isInstance = (m_instanceOwner != null) ? m_instanceOwner.isPrototypeInstance() : false;
        // Prototype instances are not default-filtered, so a value equal to the default is still
        // stored as an explicit override of the prototype.
        return put(key, value, modify, !isInstance);
    }


    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced and returned.
     *
	     * @param key key with which the specified value is to be associated.
	     * @param value value to be associated with the specified key.
     * @param modify If true, the owner is marked as modified.
     * @param filterDefaults If true, attribute is not added to internal attribute map when it's value is default.
     * @return previous value associated with specified key.
      */
    private Object put(Object key, Object value, boolean modify, boolean filterDefaults) throws ConfigServiceRuntimeException
    {
        try
        {
            Util.validateAttributeName(key);
            value = Util.validateAttributeValue(this.getAttributeName().append((String)key), value, m_configServer, m_attrDescription, filterDefaults);
            
            // Default filtering needs both the caller's flag and the server-wide switch; when a
            // value equals the type default, any stored override is removed rather than the
            // default being written.
            if ( filterDefaults && m_configServer.m_filterDefaults ) {
                // default value will not be set
                if ( Util.isDefaultValue((String)key, value, m_attrDescription) ) {
                    removeAttribute((String) key);
                    // On this path the validated value is returned, not the previous mapping as
                    // for a normal put.
                    return value;
                }
            }

            // Ownership and parentage are set on the new value before it is stored; if
            // setOwnership throws, the map is left unchanged.
            setOwnership((String)key, value); // set ownership before the put

            Object obj = super.put(key, value);

            // The displaced value, if any, is detached after the put so a replaced nested map,
            // list or reference no longer points at this owner.
            removeOwnership(obj);

            if (m_owner != null && modify == true)
                ((ConfigElementImpl)m_owner).setModified();
            
            return obj;
        }
        catch (ConfigAttributeException ce) { throw new ConfigServiceRuntimeException(ce); }
        catch (Exception e) { throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-put-failed", e)); }
    }


    /**
     * Call put(key, value) for each map entry.
     * Order of setting attributes is undefined like a HashMap, except by doing it one at a time.
     *
     * @param mappings mappings to be stored in this map.
     */
    public final void putAll(Map mappings) throws ConfigServiceRuntimeException
    {
        // put one at a time -- needs to be done like this -- don't do all validation followed by all adds
        Iterator entries = mappings.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();

            this.put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Removes the mapping for this key from this map if it is present. If this is a prototyped instance, the attribute is replaced with RemovedAttribute.
     *
     * @param key key whose mapping is to be removed from the map.
     * @return previous value associated with specified key, or null if there was no such key.
     */
    public Object remove(Object key) throws ConfigServiceRuntimeException
    {
        return remove(key, true);
    }


    /**
     * Removes the mapping for this key from this map if it is present. If this is a prototyped instance
     * and populateRemovedAttributes is set, the attribute is replaced with RemovedAttribute.
     *
     * @param key key whose mapping is to be removed from the map.
     * @param populateRemovedAttributes If true, prototyped instances keep a RemovedAttribute marker for the key.
     * @return previous value associated with specified key, or null if there was no such key.
     */
    protected Object remove(Object key, boolean populateRemovedAttributes) throws ConfigServiceRuntimeException
    {
        try
        {
            Object obj = null;

            if (m_instanceOwner != null && m_instanceOwner.isPrototypeInstance() == true && populateRemovedAttributes == true)
            {
                // In a prototype instance a removal stores a RemovedAttribute marker instead of
                // deleting the key, so the prototype's value stays hidden; a plain delete would
                // let the prototype value show through again.
                obj = super.put(key, new RemovedAttribute());
            }
            else obj = super.remove(key);

            removeOwnership(obj);
            // A removed reference is returned as the element it points to rather than the
            // reference.
            if (obj instanceof ConfigReference) obj = ((ConfigReference)obj).getConfigElement();

            if (m_owner != null)
                ((ConfigElementImpl)m_owner).setModified();

            return obj;
        }
        catch (Exception e)
        { throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-remove-failed", e)); }
    }


    /**
     * Compares the specified object with this map for equality.
     * Two <tt>AttributeMapImpl</tt> instances are equal if they are of the same
     * class and their identity is exactly equal.
     *
     * @param obj object to be compared for equality with this map.
     * @return <tt>true</tt> if the specified object is equal to this map.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || (obj.getClass().equals(this.getClass()) == false)) return false;
        // Equality is identity-based, so two maps with equal contents are unequal unless one is
        // the same object, and a clone never equals its source.
        return ((m_identity == ((AttributeMapImpl)obj).m_identity) ? true : false);
    }


    public int hashCode() { return m_identity.hashCode(); }


	/**
	 * Return set of map names
       @return Set
	 */
	public Set keySet() { return getAttributeNames(); }


	/**
	 * Return set of map names in map, not continuing up the prototype hierarchy.
	 * 
	 * *@return Set
	 */
	protected Set _keySet() { return super.keySet(); }


	/**
	 * Return number of map names
       @return int
	 */
	public int size() { return this.keySet().size(); }


	/**
	 * Return number of map names, not continuing up the prototype hierarchy
       @return int
	 */
	public int _size() { return super.size(); }


    Values m_values = null;

    /**
     * Returns a map view of the values contained in this map. The collection is backed by this AttributeMapImpl, so
     * changes made to the AttributeMapImpl are reflected in the collection, and vice-versa.
     * The returned collection does support the remove and clear operations.
     *
     * @return Collection containing all values in the map. Duplicate values are contained.
     */
    public Collection values()
    {
        Collection vs = m_values;
        return (vs != null ? vs : (m_values = new Values()));
    }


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

        public boolean contains(Object o)
        {
            return AttributeMapImpl.this.containsValue(o);
        }

        public void clear()
        {
            AttributeMapImpl.this.clear();
        }
    }


    private abstract class MapIterator implements Iterator
    {
        Iterator m_names = null;
        Object m_current = null;    // name of the current attribute


        MapIterator()
        {
          // Iteration walks the visible names, so values come from get and include prototype and
          // default values.
          m_names = AttributeMapImpl.this.keySet().iterator();
        }

        public boolean hasNext() { return m_names.hasNext(); }

        public void remove()
        {
           if (m_current == null) throw new IllegalStateException();
           // Removing through the iterator goes through remove, so prototype instances keep a
           // RemovedAttribute marker.
           AttributeMapImpl.this.remove(m_current);
           m_current = null;
        }
    }


    private class ValueIterator extends MapIterator
    {
        public Object next()
        {
            m_current = m_names.next();
            return AttributeMapImpl.this.get(m_current);
        }
    }



    public Object getParent() { return m_parent; }

    protected void setParent(String attributeName, Object parent) throws ConfigAttributeException
    {
        // Only attribute maps and lists may be parents, because getAttributeName relies on one of
        // those two types to build the path.
        if (parent != null && (parent instanceof AttributeMapImpl) == false && (parent instanceof AttributeListImpl) == false)
            throw new ConfigAttributeException(this.getAttributeName().append(attributeName), "am-set-parent-failed");

        // leave null for top level beans
        if (parent == this) m_parent = null; 
        else 
        {
            m_parent = parent;
            m_attributeName = attributeName;
        }
    }


    /**
     * Get the prototype map that defaults this type of object, if any.
     */
    protected IAttributeMap getProtoMap()
    {
        IAttributeMap map = null;

        if (this.m_instanceOwner != null)
        {
            IConfigPrototype prototype = m_instanceOwner.getPrototype();
            if (prototype != null)
            {
                // Any failure resolving the prototype is swallowed and treated as no prototype
                // map.
                try
                {
                    // don't copy top level config bean
                    if (this.getAttributeName().size() != 0) map = (IAttributeMap)prototype.getAttribute(this.getAttributeName().subPath(1));
                }
                catch (Throwable e)
                {
                    // for debugging
                    e.printStackTrace();
                }
            }
        }

        return map;
    }


    public IConfigElement getOwner() { return m_owner; }

    public IConfigElement getInstanceOwner() { return m_instanceOwner; }


    protected void getSubElements(Set subElements)
        throws ConfigServiceException
    {
        // add refs
        Iterator refs = m_refs.keySet().iterator();
        while (refs.hasNext())
        {
            ConfigReference ref = (ConfigReference)refs.next();
            // Only elements already loaded locally are collected; the contains check stops cycles
            // between referencing elements.
            IConfigElement element = ref.getLocalConfigElement();
            if ((element != null) && !subElements.contains(element))
            {
                subElements.add(element);
                ((ConfigElementImpl)element).getSubElements(subElements);
            }
        }

        Iterator maps = m_maps.iterator();
        while (maps.hasNext())
        {
            AttributeMapImpl map = (AttributeMapImpl)maps.next();
            map.getSubElements(subElements);
        }

        Iterator lists = m_lists.iterator();
        while (lists.hasNext())
        {
            AttributeListImpl list = (AttributeListImpl)lists.next();
            list.getSubElements(subElements);
        }
    }


    protected final void setOwner(IConfigElement configElement)
    throws ConfigServiceException
    {
        if (m_owner != null && configElement != null) new ConfigServiceException("am-set-owner-already-owned", new Object[] { configElement.getName(), m_owner.getName() });

        // Ownership is pushed down through nested maps, lists and references before being recorded
        // here, so a whole subtree moves to the new owner together.
        Iterator maps = m_maps.iterator();
        while (maps.hasNext())
        {
            AttributeMapImpl map = (AttributeMapImpl)maps.next();
            map.setOwner(configElement);
        }
        Iterator lists = m_lists.iterator();
        while (lists.hasNext())
        {
            AttributeListImpl list = (AttributeListImpl)lists.next();
            list.setOwner(configElement);
        }
        Iterator refs = m_refs.keySet().iterator();
        while (refs.hasNext())
        {
            ConfigReference ref = (ConfigReference)refs.next();
            ref.setOwner(configElement);
        }
        m_owner = configElement;

        // set the instance owner if needed
        if (m_owner != null && m_owner != m_instanceOwner) m_instanceOwner = m_owner;
    }


    private void setOwnership(String attributeName, Object obj) throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl)
        {
            ((AttributeMapImpl)obj).setOwner(m_owner);
            ((AttributeMapImpl)obj).setParent(attributeName, this);
            m_maps.add(obj);
        }
        else if (obj instanceof AttributeListImpl)
        {
            ((AttributeListImpl)obj).setOwner(m_owner);
            ((AttributeListImpl)obj).setParent(attributeName, this);
            m_lists.add(obj);
        }
        else if (obj instanceof ConfigReference)
        {
            ((ConfigReference)obj).setOwner(m_owner);
            m_refs.put(obj, obj);
        }
    }


    private void removeOwnership(Object obj) throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl)
        {
            // Maps marked m_override were copied from the prototype; they keep their owner and
            // parent even when displaced or removed.
            if (((AttributeMapImpl)obj).m_override) return; // ignore overriden ones
            ((AttributeMapImpl)obj).setOwner(null);
            ((AttributeMapImpl)obj).setParent(null, null);
            m_maps.remove(obj);
        }
        else if (obj instanceof AttributeListImpl)
        {
            ((AttributeListImpl)obj).setOwner(null);
            ((AttributeListImpl)obj).setParent(null, null);
            m_lists.remove(obj);
        }
        else if (obj instanceof ConfigReference)
        {
            ((ConfigReference)obj).setOwner(null);
            m_refs.remove(obj);
        }
    }


    public String toXML()
    {
        StringBuffer buffer = new StringBuffer();
        
        Iterator iter = super.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();

            // skip internal prop bag system attribute
            if (key.equals("_MF_SYSTEM_ATTRIBUTES"))
            {
                continue;
            }

            // Hack:  Skip over our tool code annotation
            if (key.equals("TOOL_ANNOTATION")) {
                continue;
            }

            String content = elementToString(key, this.get(key));
            if (content != null)
            {
                buffer.append(content);
            }
        }

        return buffer.toString();
    }


    private String elementToString(String name, Object value)
    {
        // AttributeDescription is expected not to be null.

        Set descSet = m_attrDescription.getAttributeDescriptionNames();

        String innerName   = name;
        String header      = null;
        String content     = null;
        String footer      = null;
        // A described name becomes the element tag; in a map whose description has a single entry,
        // that entry's name is the tag and the key goes in a name attribute.
        if (descSet.contains(name))
        {
            header = "<" + name + ">";
        }
        else if (descSet.size() == 1)
        {
            String[] names = (String[]) descSet.toArray(new String[descSet.size()]);
            innerName = names[0];
            header = "<" + innerName + " name=\"" + name + "\">";
        }

        boolean crContent = false;
        if (value instanceof ConfigBeanImpl)
        {
            // A referenced bean is written as its name converted by Util.name2Url rather than as
            // nested content.
            content = Util.name2Url(((ConfigBeanImpl) value).getName());
        }
        else if (value instanceof AttributeMapImpl)
        {
            content = ((AttributeMapImpl) value).toXML();
            crContent = true;
        }
        else if (value instanceof AttributeListImpl)
        {
            content = ((AttributeListImpl) value).toXML();
            crContent = true;
        }
        else if (!Util.isDefaultValue(name, value, m_attrDescription))
        {
            content = Util.toString(value);
        }

        footer = "</" + innerName + ">\r\n";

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


    public IConfigPath getAttributeName()
    {
        IConfigPath attributeName = null;
        // get attribute name of attribute from its parent
        if (m_parent != null)
        {
            // The path is rebuilt from the parent chain on every call; under a map the child adds
            // its attribute name, under a list its current index, e.g. a map at index 2 of list
            // "A" under the root yields A.2.
            if (m_parent instanceof AttributeMapImpl)
            {
                attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
                attributeName.append(new String[] { m_attributeName });
            }
            else
            {
                attributeName = ((AttributeListImpl)m_parent).getAttributeName();
                // The index is looked up each time, so a map's path changes when items before it
                // in its list are added or removed.
                int index = ((AttributeListImpl)m_parent).indexOf(this);
                attributeName.append(String.valueOf(index));
            }
        }
        else attributeName = new ConfigPathImpl();
        return attributeName;
    }


    public void addConfigChangeListener(IConfigPath attributeName, IConfigChangeListener listener, Object handback) throws ConfigServiceException
    {
        // get root config element and add listener to it

        if (m_owner != null)
        {
            if (m_owner.getName() == null) throw new ConfigServiceException("am-add-listener-name-null");
            AttributeChangeFilter filter = new AttributeChangeFilter();
            // The owner's listener filter is relative to the owning element, so the leading path
            // component naming the element is dropped before appending the requested attribute
            // path.
            filter.enableAttribute(this.getAttributeName().subPath(1).append(attributeName));
            m_owner.getConfigServer().addConfigChangeListener(m_owner.getName(), listener, filter, handback);
        }
        else throw new ConfigServiceException("am-add-listener-not-owned");
    }


    public void removeConfigChangeListener(IConfigPath attributeName, IConfigChangeListener listener, Object handback)  throws ConfigServiceException
    {
        // get root config element and remove listener from it

        if (m_owner != null)
        {
            if (m_owner.getName() == null) throw new ConfigServiceException("am-remove-listener-name-null");
            AttributeChangeFilter filter = new AttributeChangeFilter();
            // Built the same way as in addConfigChangeListener so the filter matches the one
            // registered there.
            filter.enableAttribute(this.getAttributeName().subPath(1).append(attributeName));
            m_owner.getConfigServer().removeConfigChangeListener(m_owner.getName(), listener, filter, handback);
        }
        else throw new ConfigServiceException("am-remove-listener-not-owned");
    }
}
