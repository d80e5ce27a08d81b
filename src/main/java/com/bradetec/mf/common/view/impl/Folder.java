/*
 * Treats one attribute set nested in a parent set as a view folder whose children, either folders
 * or links, are further nested sets. Each child is keyed by its lower-cased name and holds a type
 * attribute and its name in the original case. The constructor finds or creates this folder's set
 * under the parent. createFolder and link check the name and existence, then build a Folder or
 * Link whose parent is this folder's set, and getViewElement picks Folder or Link by the stored
 * type. When the MQ_UPGRADE system property is "true", lookups fall back to the exact-case key,
 * and a missing original name falls back to the key.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.IViewElementAttributes;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents an IFolder object 
 *
 */
final class Folder implements IFolder 
{         
    
    /**
     *  folder attribute set 
     */  
    IAttributeSet m_attrSet = null;
	
	
	/**
	 * storing attribute name - type for folders
	 */
	IAttributeSetType m_folderAttrType = null;
	
	/** 
	 * stores the attribute name -types for links
	 * */
	IAttributeSetType m_linkAttrType = null;

	/**
	 * used to get the attribute list 
	 */
	ViewElementAttributes m_attributes = null;
	
	/** 
	 * storing the folder's name
	 */ 
	private String m_name = null; 
	
		
	/**
	 * attrSet is the parent set. For example, name "Queues" is looked up under key "queues"; if it
	 * is absent, a set is created with an empty ATTRS_VALUES list, FOLDER_TYPE and ORIGINAL_NAME
	 * "Queues". The ROOT_FOLDER name is used without lower-casing.
	 */
	Folder(IAttributeSet attrSet, 
		   IAttributeSetType folderAttrType, 
    	   IAttributeSetType linkAttrType,
		   String name) 
	throws 
		AttributeSetTypeException,
		ReadOnlyException,
		ConfigException  
	{
		
		String theName = name;
		
		if ( name.compareTo(ViewConstants.ROOT_FOLDER) != 0  )
			theName = name.toLowerCase();
		
		// try retrieving the folder from the direcory 
		m_attrSet = 
			(IAttributeSet) attrSet.getAttribute(theName);
		
		// Exact-case lookup is used only when the MQ_UPGRADE property is "true" and the lower-case
		// key was not found.
		if ( (null == m_attrSet) && System.getProperty("MQ_UPGRADE", "false").equals("true")){
			m_attrSet = (IAttributeSet) attrSet.getAttribute(name);
		}

		// not found , create it
		if ( m_attrSet == null )
		{   
			m_attrSet = attrSet.createAttributeSet(theName); 
			m_attrSet.createAttributeList(ViewConstants.ATTRS_VALUES);
			m_attrSet.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.FOLDER_TYPE);
			m_attrSet.setStringAttribute(ViewConstants.ORIGINAL_NAME, name);
		}
		
		// m_name keeps the caller's case even though the stored key is lower case.
		m_name = name; 
		// Both types must be set before setAttributes, which reads the folder type's attribute
		// names.
		m_folderAttrType =  folderAttrType;
		m_linkAttrType = linkAttrType;
		
		// set the ViewElementAttributes for this folder.
		setAttributes(); 
		
	}
	/**
	 * @see 
	 * 		IFolder#createFolder(String) 
	 */
	public IFolder createFolder(String name) 
	throws 
		ViewException,
		ReadOnlyException,
		ConfigException
	{
        
        validateElementName(name);
		
		if (checkExistance(name))
		{
		    // throw ViewException
			throw new ViewException( name + " already exists." );
		}
		else
		{
		   // This folder's set becomes the parent, so the new folder is nested one level below
		   // this one.
		   return new Folder(m_attrSet, m_folderAttrType, m_linkAttrType, name);
		}
		
	}
	
	/**
	 * @see 
	 *		IFolder#deleteFolder(String)
	 */
	public void deleteFolder(String name) 
	throws 
		ViewException,
		ReadOnlyException,
		ConfigException
	{
		// Existence is checked case-insensitively, and deleteViewElement removes any child with
		// that name, whether it is a folder or a link.
		if (!checkExistance(name) )
		{
		    throw new ViewException("Can't create folder." + 
		    		"Folder: " + name + " does not exist"
				);  
		}
		
		deleteViewElement(name); 
	}
	
	/**
	 * @see 
	 * 	    IFolder#link(String, String, boolean) 
	 */
	public ILink link(String name, String link, boolean reserved ) 
	throws 
		ViewException ,
		ReadOnlyException,
		ConfigException
	{
		// The child name and the link target's full name are both checked before the existence
		// test, so an invalid name throws ConfigException even if the name is taken.
		validateElementName(name);
        
        // Validate the link attribute.
		View.validateFullName(link);
		
		if ( checkExistance(name) )
		{
			throw new ViewException( name + " already exists." );
		}
		else
		{
			return new Link(m_attrSet, m_linkAttrType, name, link, reserved); 
		}
	}
	
	/**
	 * @see 
	 * 		IFolder#link(String, String) 
	 */
	public ILink link(String name, String link) 
	throws ViewException, ReadOnlyException, ConfigException {
	    
	    // Links created through this overload are never reserved.
	    return link(name, link, false);
	}
	/**
	 * @see 
	 * 		IFolder#unlink(String)
	 */
	public void unlink(String name) 
	throws 
		ViewException ,
		ReadOnlyException,
		ConfigException
	{
		// Like deleteFolder, this removes any child with that name, whatever its type.
		if ( !checkExistance(name) )
		{
			throw new ViewException( "Can't unlink link: " + name + ". Link doesn't exist." );
		}
		
		deleteViewElement(name);
		
	}
	
	public IViewElement getViewElement(String name)
	throws 
		ViewException,
		ConfigException
	{
		// retrieve the attribute set .
		IAttributeSet attrSet = (IAttributeSet) m_attrSet.getAttribute(name.toLowerCase());
		if ( (null == attrSet) && System.getProperty("MQ_UPGRADE", "false").equals("true")){
			attrSet = (IAttributeSet) m_attrSet.getAttribute(name);
		}
		
		if (attrSet == null)
		{
		   throw new ViewException("Element or folder " + name + " doesn't exist"); 
		}
		
		// Any type value other than FOLDER_TYPE is handled as a link.
		Integer type = (Integer) attrSet.getAttribute(ViewConstants.TYPE_ATTR);
		
		String originalName = (String) attrSet.getAttribute(ViewConstants.ORIGINAL_NAME);
		
		if ( (originalName == null) && System.getProperty("MQ_UPGRADE", "false").equals("true")){
			originalName = name;
		}
		
		if (type.intValue() == ViewConstants.FOLDER_TYPE.intValue())
		{   
			// Building a Folder again finds the existing set through the lower-cased original
			// name, so no new set is created here.
			return new Folder(m_attrSet, m_folderAttrType, m_linkAttrType, originalName);
		}
		else
			return 
				new Link(m_attrSet, 
						 m_linkAttrType, 
						 originalName, 
						 (String)attrSet.getAttribute(ViewConstants.ATTR_LINKOBJECT),
						 false);
	}

	
	/**
	 * @see 
	 * 		IFolder#list()
	 */
	public String [] list()
	{
        ArrayList names = new ArrayList();

        // Only values that are attribute sets count as children, so ATTRS_VALUES and scalar
        // attributes such as the type are skipped; the order follows the HashMap and is not fixed.
        HashMap attrs = m_attrSet.getAttributes();
        Set keys = attrs.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object val = attrs.get(name);
            if(val instanceof IAttributeSet)
            {
                IAttributeSet element = (IAttributeSet)val;
                String originalName = (String) element.getAttribute(ViewConstants.ORIGINAL_NAME);
                if (originalName != null)
                {
                    names.add(originalName);
                } else if (System.getProperty("MQ_UPGRADE", "false").equals("true")) {
                	// Under MQ_UPGRADE, a child that has no original name is listed by its
                	// lower-case key.
                	names.add(name);
                }
            }
        }
        
        if (names.isEmpty())
        {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        
        String [] ret = new String[names.size()];
        ret = (String[])names.toArray(ret);
		return ret; 
	}
	

	/**
	 * @see IViewElement#getAttributes()
	 */
	public IViewElementAttributes getAttributes() {
		return m_attributes;
	}

	public String getName()
	{
	    return m_name;
	}

	private void setAttributes()
	{
		m_attributes = new ViewElementAttributes();
		// Attribute names come from the folder type shared by all folders, and values come from
		// this folder's own ATTRS_VALUES list.
		m_attributes.setAttributeNamesList(m_folderAttrType.getAttributeNames());
		m_attributes.setAttributeValuesList((IAttributeList)m_attrSet.getAttribute(ViewConstants.ATTRS_VALUES));
		
	}
	
	private boolean checkExistance(String name) 
	{   
		// make sure that name doesn't exist.
		String lookupName = name.toLowerCase();
		// Only the lower-case key is checked here, with no MQ_UPGRADE fallback to the exact case.
		return ( m_attrSet.getAttributes().get(lookupName) != null);
	}
	
	void deleteViewElement(String name) 
    throws  
    	ReadOnlyException,
        ConfigException
	{
        validateElementName(name);
		m_attrSet.deleteAttribute(name.toLowerCase());
	}
	 
    private void validateElementName(String name) 
    throws ConfigException 
    {
        // Names containing reserved characters or starting with the MF prefix are rejected;
        // deleteViewElement also runs this check before deleting.
        if (EntityName.containsAnyChar(name, ViewConstants.RESERVED_CHARACTERS)) 
        {
            throw new ConfigException("Invalid name '" + name + "'. " + 
                "Folder and link names cannot contain the characters: " + 
                ViewConstants.RESERVED_CHARACTERS);      
        }
        
        if (name.startsWith(ViewConstants.MF_PREFIX)) 
        {
            throw new ConfigException ("Folder and link names cannot start with the '_MF' prefix.");
        }
    }
}
