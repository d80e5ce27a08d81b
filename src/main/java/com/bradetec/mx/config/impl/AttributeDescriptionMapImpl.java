/*
 * Keeps named attribute descriptions in a HashMap and ties each entry to the config type that owns
 * the map. The map is built from an IAttributeSet whose nested sets become
 * AttributeDescriptionImpl values, and it can write itself back out through toAttributeSet. Every
 * insertion and removal goes through the overridden put and remove, which validate the entry, set
 * or clear its owner, and mark the owning ConfigTypeImpl modified. The path-based methods use the
 * first path component here and hand the rest of the path to the child description. setOwner
 * pushes a new owner to all current values and to later puts.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Values are always AttributeDescriptionImpl instances, because put validates and casts each value
 * before storing it. Keys are the names returned by Util.validateAttributeDescriptionName.
 */
public class AttributeDescriptionMapImpl extends HashMap
{
    /**
     * Stays null until setOwner is called. While it is non-null, put and remove cast it to
     * ConfigTypeImpl and call setModified on it.
     */
    protected IConfigType m_owner = null;
    protected ConfigServer m_configServer = null;
    
    public AttributeDescriptionMapImpl(
        ConfigServer configServer)
    {
        m_configServer = configServer;
    }
    
    /**
     * Each value in attributeSet must itself be an IAttributeSet; it becomes one
     * AttributeDescriptionImpl under the same name. m_owner is still null during these puts, so
     * the new entries get a null owner and nothing is marked modified.
     */
    public AttributeDescriptionMapImpl(
        IAttributeSet               attributeSet,
        ConfigServer                configServer)
    {
        m_configServer = configServer;
        
        HashMap attributes = attributeSet.getAttributes();
        Iterator iter = attributes.keySet().iterator();
        while (iter.hasNext())
        {
            String attributeDescriptionName = (String) iter.next();
            IAttributeSet attributeDescriptionSet =
                (IAttributeSet) attributes.get(attributeDescriptionName);
            IAttributeDescription attributeDescription =
                new AttributeDescriptionImpl(
                    attributeDescriptionSet, 
                    m_configServer);
            this.put(attributeDescriptionName, attributeDescription);
        }
    }

    /* 
      * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return this.toString(0);
    }
    
    /**
     * Writes, for each entry, four spaces per indent level, then the name, a space and the
     * description rendered at the same level. For example, level 2 gives an eight-space prefix. No
     * separator is added between entries; line breaks come only from the descriptions' own text.
     */
    public String toString(
        int indentLevel)
    {
        StringBuffer sBuff = new StringBuffer();
        StringBuffer tBuff = new StringBuffer();
        
        for (int i = 0; i < indentLevel; i++)
            tBuff.append("    ");
        
        String indent = tBuff.toString();
        
        Set attDescNames = this.keySet();
        Iterator iter = attDescNames.iterator();
        while (iter.hasNext())
        {
            String attDescName = (String) iter.next();
            IAttributeDescription attDesc =
                this.getAttributeDescription(attDescName);
            sBuff.append(indent).append(attDescName).append(" ").append(
                ((AttributeDescriptionImpl) attDesc).toString(indentLevel));
        }
        
        return sBuff.toString();
    }
    
    public Object clone()
    {
        // super.clone is shallow and shares the values with this map, so the clone is emptied
        // before putAll: the re-put entries are copies with a null owner, and the shared
        // descriptions keep theirs.
        AttributeDescriptionMapImpl clone = (AttributeDescriptionMapImpl) super.clone();
        clone.m_owner = null;
        clone.clear();
        clone.putAll(this);
        return clone;
    }
    
    public IAttributeDescription getAttributeDescription(
        String attributeDescriptionName)
    {
        return (IAttributeDescription) this.get(attributeDescriptionName);
    }
    
    /**
     * public function to modify this attribute collection
     * @throws ConfigAttributeException
     */
    public void setAttributeDescription(
        String attributeDescriptionName,
        IAttributeDescription attributeDescription)
            throws ConfigAttributeException
    {
        // A failure in put, such as a name or value that fails validation, is rethrown as a
        // checked exception carrying a one-component path built from the name.
        try
        {
            this.put(attributeDescriptionName, attributeDescription);
        }
        catch (Exception e)
        {
            ConfigPathImpl p = new ConfigPathImpl(attributeDescriptionName);
            throw new ConfigAttributeException(p, "adm-set-attr-desc-failed", e);
        }
    }
    
    /**
     * public function to modify this attribute collection
     */
    public IAttributeDescription removeAttributeDescription(
        String attributeDescriptionName)
            throws ConfigAttributeException
    {
        try
        {
            return (IAttributeDescription)this.remove(attributeDescriptionName);
        }
        catch (ConfigServiceRuntimeException e)
        {
            // if an exception was thrown on remove, the best way to communicate
            // it back to the caller is to expose the contained exception
            throw (ConfigAttributeException)(e.getLinkedException());
        }
    }
    
    /**
     * looks up an attribute description by path
     */
    public IAttributeDescription getAttributeDescription(
        IConfigPath attributeDescriptionPath)
    {
        // Walks the path one level per call. For a path a/b/c, "a" is looked up here and that
        // description is asked for b/c. An empty path or a missing intermediate name gives null.
        switch (attributeDescriptionPath.size())
        {
        case 0:
            return null;
        case 1:
            return getAttributeDescription(
                attributeDescriptionPath.getLastComponent());
        default:
           IAttributeDescription attributeDescription = 
               getAttributeDescription(
                attributeDescriptionPath.getFirstComponent());
            if (attributeDescription != null)
            {
                return attributeDescription.getAttributeDescription(
                    attributeDescriptionPath.subPath(1)); 
            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * public function to modify this attribute collection
     */
    public void setAttributeDescription(
        IConfigPath attributeDescriptionPath, 
        IAttributeDescription attributeDescription)
            throws ConfigAttributeException
    {
        // An empty path does nothing, and a missing intermediate name is skipped without an error.
        // Any exception from the nested call, including a failed cast of the child, is wrapped
        // with the full path.
        try
        {
            switch (attributeDescriptionPath.size())
            {
            case 0:
                return;
            case 1:
                setAttributeDescription(
                    attributeDescriptionPath.getLastComponent(),
                    attributeDescription);
                break;
            default:
                IAttributeDescription childAttributeDescription =
                    getAttributeDescription(
                        attributeDescriptionPath.getFirstComponent());
                if (childAttributeDescription != null)
                {
                    AttributeDescriptionImpl childAttributeDescriptionImpl = 
                        (AttributeDescriptionImpl)childAttributeDescription;
                    childAttributeDescriptionImpl.setAttributeDescription(
                        attributeDescriptionPath.subPath(1),
                        attributeDescription);
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(attributeDescriptionPath, "adm-set-attr-desc-cp-failed", e);
        }
    }
    
    /**
     * public function to modify this attribute collection
     */
    public IAttributeDescription removeAttributeDescription(
        IConfigPath attributeDescriptionPath)
            throws ConfigAttributeException
    {
        try
        {
            // Returns the removed description, or null when the path is empty or an intermediate
            // name is missing. Errors from deeper levels are wrapped with the full path.
            switch (attributeDescriptionPath.size())
            {
            case 0:
                return null;
            case 1:
                return removeAttributeDescription(
                    attributeDescriptionPath.getLastComponent());
            default:
               IAttributeDescription childAttributeDescription =
                   getAttributeDescription(
                        attributeDescriptionPath.getFirstComponent());
                if (childAttributeDescription != null)
                {
                    return ((AttributeDescriptionImpl)childAttributeDescription).
                        removeAttributeDescription(
                            attributeDescriptionPath.subPath(1));
                }
                else
                {
                    return null;
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(attributeDescriptionPath, "adm-remove-attr-desc-cp-failed", e);
        }
    }
    
    // **************************************************
    // batch methods
    // **************************************************
    public AttributeDescriptionMapImpl getAttributeDescriptions(
        Set attributeDescriptionNames)
    {
        // The result has no owner, and put stores copies, so the copies have a null owner and this
        // map's descriptions keep theirs. A name that is absent is passed over.
        AttributeDescriptionMapImpl attributeCollection = new AttributeDescriptionMapImpl(m_configServer);
        
        // Each found entry goes through put on the result.
        for (Iterator i = attributeDescriptionNames.iterator(); i.hasNext();)
        {
            String prop = (String) i.next();
            
            if (this.containsKey(prop))
                attributeCollection.put(prop, this.get(prop));
            
        }
        return attributeCollection;
    }
    
    public void setAttributeDescriptions(
        AttributeDescriptionMapImpl attributeCollection)
            throws ConfigAttributeException
    {
        // set modified for each modified or new attribute 
        for (Iterator i = getAttributeDescriptionNames().iterator(); i.hasNext();)
        {
            String attrName = (String)i.next();
            this.setAttributeDescription(attrName, getAttributeDescription(attrName));
        }
        
        // Each given entry goes through put, so a value that replaces an existing one leaves the
        // replaced description with a null owner.
        this.putAll(attributeCollection);
    }
    
    /**
     * public function to modify this attribute collection
     */
    public AttributeDescriptionMapImpl removeAttributeDescriptions(Set attributeDescriptionNames)
            throws ConfigAttributeException
    {
        // Each removed description loses its owner and is then put into the ownerless result. A
        // name that is not present is passed over.
        AttributeDescriptionMapImpl attributeDescriptions = new AttributeDescriptionMapImpl(m_configServer);
        
        for (Iterator i = attributeDescriptionNames.iterator(); i.hasNext();)
        {
            String attributeDescriptionName = (String) i.next();
            
            // The overridden remove clears the owner of the removed description and marks this
            // map's owner modified.
            IAttributeDescription attributeDescription = 
                (IAttributeDescription) this.remove(attributeDescriptionName);
            
            if (attributeDescription != null)
                attributeDescriptions.put(attributeDescriptionName, attributeDescription);
        }
        return attributeDescriptions;  
    }
    
    // **************************************************
    // miscellaneous methods
    // **************************************************
    
    public Set getAttributeDescriptionNames()
    {
        // A new NameSetImpl is filled with the current keys on each call.
        Set nameSet = new NameSetImpl();
        nameSet.addAll(this.keySet());
        return nameSet;
    }

   /**
    * convert attributeDescription map to an Attribute Set with AttributeDescription
    */
   public void toAttributeSet(IAttributeSet attSet)
   {
       // For each name, a child attribute set of that name is created in attSet and the
       // description fills it. The first failure stops the loop and is rethrown unchecked.
       for (Iterator i = getAttributeDescriptionNames().iterator(); i.hasNext();)
       {
           String attDescName = (String) i.next();
           try
           {
               IAttributeSet attSetDesc = attSet.createAttributeSet(attDescName);
               AttributeDescriptionImpl attDesc = 
                   (AttributeDescriptionImpl)this.getAttributeDescription(attDescName);
               attDesc.toAttributeSet(attSetDesc);
           }
           catch (Exception e)
           {
               throw new ConfigServiceRuntimeException("adm-to-attr-set-failed", e);
           }
       }
    }


    // **************************************************
    // overridden Map interface methods
    // **************************************************
    public Object put(
        Object name,
        Object value)
        throws ConfigServiceRuntimeException
    {
        // The steps run in this order: validate the value, give it this map's owner, store it
        // under the validated name, clear the owner of any replaced value, then mark the owner
        // modified. Checked validation errors are wrapped in the runtime exception because Map.put
        // cannot declare checked ones.
        try
        {
            //  validate the attribute description value
            AttributeDescriptionImpl att = 
              (AttributeDescriptionImpl) Util.validateAttributeDescriptionValue(value);

            // set the owner for this attribute collection item
            att.setOwner(m_owner);
            
            // put new attribute to replace old, and cleanup owner of the replaced object
            IAttributeDescription oldAttDesc = 
                (IAttributeDescription) super.put(Util.validateAttributeDescriptionName(name), att);
            
            if (oldAttDesc != null)
            {
                // clear the owner in the replaced object
                ((AttributeDescriptionImpl)oldAttDesc).setOwner(null);
            }
            
            // set owner modified.
            if (m_owner != null)
                ((ConfigTypeImpl)m_owner).setModified();
            
            return oldAttDesc;
        }
        catch (ConfigServiceException e)
        {
            throw new ConfigServiceRuntimeException(e);
        }
    }
    
    /**
     * Routes every entry through put instead of HashMap's bulk copy, so each entry is validated
     * and given an owner.
     */
    public void putAll(Map t)
        throws ConfigServiceRuntimeException
    {
        for (Iterator iter =  t.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            
            this.put(entry.getKey(), entry.getValue());
        }
    }
    
    public Object remove(
        Object key)
        throws ConfigServiceRuntimeException
    {
        // Removing an absent key returns null and leaves the owner unmarked. The key is cast to
        // String only when building the error path.
        try
        {
            AttributeDescriptionImpl att = 
                (AttributeDescriptionImpl) super.remove(key);
                
                
            if (att != null)
            {
                // note that the caller should release the references to the att.
                // however to be safe, clear the owner.
                att.setOwner(null);
            }
            
            // set owner modified
            if ( (m_owner != null) && (att != null) )
            {
                ((ConfigTypeImpl)m_owner).setModified();
            }
            
            return att;
        }
        catch (ConfigServiceException e)
        {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(new ConfigPathImpl((String) key), "adm-remove-failed", e));
        }
    }
	
	/**
	 * optimize equal to reference equality.
	 */
	public boolean equals(Object o)
	{
		// Two distinct maps with identical entries are therefore unequal.
		return this == o;
	}
	
    /**
     * update owner of this config object hosting this attribute collection
     * @param owner
     * @throws ConfigServiceException
     */
    protected void setOwner(
        IConfigType owner)      // the config type owning the one attribute level
            throws ConfigServiceException
    {
        // Passing null detaches all values from their owner. Passing a non-null owner replaces the
        // current one.
        if ((m_owner != null) && (owner != null))
        {
            new ConfigServiceException("ad-set-owner-already-owned", 
                new Object[] {owner.getName(), m_owner.getName()});
        }
        
        // propagate owner to all attributes
        for (Iterator i = this.values().iterator(); i.hasNext();)
        {
            // Each current value takes the new owner before m_owner changes, so later puts use the
            // same owner.
            AttributeDescriptionImpl att = (AttributeDescriptionImpl) i.next();
            att.setOwner(owner);
        }
        
        m_owner = owner;
    }
}
