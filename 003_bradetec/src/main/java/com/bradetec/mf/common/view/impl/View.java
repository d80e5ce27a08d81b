package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The View class implements the IView interface.
 */
public final class View implements IView, Serializable
{

    /**
     *  <code>serialVersionUID</code> specified the serial version identifier
     * which is used at runtime when the object was serialized to decide if that 
     * serialized object is compatible with the current object in use.  
     */
    private static final long serialVersionUID = 0;
    
    /**
     * Only the dir element is serialized. The attribute set and root folder are derived from it
     * again after reading (see readObject).
     */
    private IDirElement m_viewDirElemnt = null;
    private transient IAttributeSet m_topAttributeSet = null;
    private transient Folder m_rootFolder	= null;
    
    /**
     * Creates a View object.
     * @param viewDirElemnt the IDirElement object for which this View is created.
     */
    public View(IDirElement viewDirElemnt)
    {
        // A null element leaves every field null. Nearly every other method then fails with
        // NullPointerException.
        if(viewDirElemnt == null)
        {
            return;
        }
        m_viewDirElemnt = viewDirElemnt;
        m_topAttributeSet = m_viewDirElemnt.getAttributes();
    }
    
    /**
     * Gets the IDirElement object for this View.
     * @return the IDirElement object.
     */
    public IDirElement getConfigElement()
    {
        return m_viewDirElemnt;
    }
    
    /**
     * Gets the read only IView for the next verison.
     * @param nextVersionToken INextVersionToken object.
     * @return the next version of that View.
     */
    public IView getNextVersion( INextVersionToken nextVersionToken )
    {
    	// The next version is wrapped in a fresh View, so its root folder is built lazily again.
    	return new View( ((Element)m_viewDirElemnt).getNextVersion(nextVersionToken) );
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	// Writes a format version first. readObject rejects any stream whose value is not 1.
    	out.writeInt(1);
    	
        out.writeObject(m_viewDirElemnt);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, ViewException
    {
    
    	int objectVersion = in.readInt();
    	
    	// we do not support different version of serized object yet.
    	if( objectVersion != 1 )
    	{
    		throw new ViewException( "Serialization version mismatch. Serialized object version: " 
    									+ objectVersion + " class version: 1" );
    	}
    	
        m_viewDirElemnt = (IDirElement) in.readObject();
        m_topAttributeSet = m_viewDirElemnt.getAttributes();
        // The root folder is transient and is rebuilt on the next getRootFolder call.
        m_rootFolder = null;
    }
    
    private void createRootFolder() 
    	throws AttributeSetTypeException, ReadOnlyException, ConfigException
    {
	    m_rootFolder = new Folder((IAttributeSet)m_topAttributeSet, getFolderAttributeSetType(),
	    			getLinkAttributeSetType(), ViewConstants.ROOT_FOLDER);
	    // The root folder is built before setReadOnly marks the attribute set type lists.
	    setReadOnly();
    }
    
    /**
	 * Returns IElementIdentity object which identify this IView object.
	 * @return IElementIdentity object.
	 */
    public IElementIdentity getIdentity()
    {
    	return m_viewDirElemnt.getIdentity();
    }
    
    /**
	 * Returns IFolder object which serves as a Root folder of this View.
	 * Each view, except empty one, has root folder. To determine if View has root folder
	 * hasRootFolder() method should be called.
	 * @return IFolder object
	 */
    public IFolder getRootFolder()
    {
        if(m_rootFolder == null) 
        {
        	try
        	{
        		createRootFolder();
        	}
        	catch (Exception ex)
        	{
        		// Failures are only printed, so callers can receive null and must be ready for it.
        		System.out.println(ex.getMessage());
        	}
        }
        
        return m_rootFolder;
    } 
    
    /**
	 * Checks if IView object has root folder. 
	 * Each view, except empty one, has root folder. To determine if View has root folder
	 * hasRootFolder() method should be called.
	 * @return boolean true if IView has root folder and false otherwise.
	 */
    public boolean hasRootFolder()
    {
		// Uses the same ROOT_FOLDER key that createRootFolder and lookupLink read.
		return ( m_topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER) != null ); 
    }
    
    /**
 	 * Returns attributes set type of folders 
 	 * @return IAttributesSetType object
	 */
    public IAttributeSetType getFolderAttributeSetType()
    {
		return new ViewAttributesList(m_topAttributeSet, ViewConstants.FOLDER_ATTRIBUTESSETTYPE);
    }
    
   
    /**
	 * Returns attributes set type of links
	 * @return IAttributesSetType object
	 */
    public IAttributeSetType getLinkAttributeSetType()
    {
		return new ViewAttributesList(m_topAttributeSet, ViewConstants.LINK_ATTRIBUTESSETTYPE);
    }
    
    /**
     * Searches a view for links that point to a given link object.
     * @param linkedObjectName the name of a linked object such as "/config/a/b/myservice"
     * @return String[] return the list of fully qaulified names 
     */
    
    public String[] lookupLink(String linkedObjectName)
    {
    	ArrayList linkArray = new ArrayList();

    	// Starts the search at "/", so each match is reported as a full path made of ORIGINAL_NAME
    	// segments, such as "/f1/link1".
    	traverseForLinks((IAttributeSet)m_topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER), 
    												linkArray, "/", linkedObjectName);
		if (linkArray.isEmpty()) 
			return IEmptyArray.EMPTY_STRING_ARRAY;

		return (String[])linkArray.toArray(new String[linkArray.size()]);
    }
    
	/**
	* This is a support function for lookupLink.
	* It recursive searchs through an attribute set.
	* @return void
	 */
        
	protected void traverseForLinks(IAttributeSet attributeSet, ArrayList linkArray, 
					String parentPath, String linkedObjectName)
	{		
    	// Create temp Hash Map 
    	HashMap tempAtrHM = attributeSet.getAttributes();
    	Set set = tempAtrHM.keySet();
    
    	// Traverse tree to find a matching key 
    	Iterator iter = set.iterator();
    	while (iter.hasNext())
    	{
     		String key = (String)iter.next(); 
     		Object entry = tempAtrHM.get(key);

     		if (entry instanceof IAttributeSet)
     		{
	     		Integer type = (Integer)((IAttributeSet)entry).getAttribute(ViewConstants.TYPE_ATTR);
	    		// Every nested set is expected to carry TYPE_ATTR. One without it fails with
	    		// NullPointerException on unboxing.
	    		if (type.intValue() == ViewConstants.LINK_TYPE.intValue()) 
	    		{
	    			String linkObjectName = (String)((IAttributeSet)entry).getAttribute(ViewConstants.ATTR_LINKOBJECT);
	    			// The match on the linked object name is exact and case sensitive. The folder
	    			// keys, by contrast, are stored lower case.
	    			if (linkObjectName.compareTo(linkedObjectName) == 0)
	    			{
	    				String linkName = (String)((IAttributeSet)entry).getAttribute(ViewConstants.ORIGINAL_NAME);
	    				linkArray.add(parentPath + linkName);
	    			}				
	    		}
	    		else if (type.intValue() == ViewConstants.FOLDER_TYPE.intValue())
	    		{
	    			traverseForLinks((IAttributeSet)entry, linkArray, parentPath + 
	    				(String)((IAttributeSet)entry).getAttribute(ViewConstants.ORIGINAL_NAME) + 
	    										'/', linkedObjectName);
	    		}
	    	}
       	}
	}
    
    /**
	 * Returns IViewElement with specified full name. IViewElement could be IFolder or ILink.
	 * If view do not has IViewElement with specified name an exception is thrown.
	 * @param fullName String
	 * @return IViewElement object
	 */
    public IViewElement getElement(String fullName) throws ViewException, ConfigException
    {
    	IAttributeSet 	folder = null;
		IAttributeSet	element = null;
    	EntityName		entityName = new EntityName(fullName);

    	// Check if root 
    	if (entityName.isRoot())
    		return getRootFolder();

    	folder = lookupForAttributeSet(entityName.getParentComponents());

    	// And retrive element name
    	element = (IAttributeSet)folder.getAttribute(entityName.getBaseName().toLowerCase());

    	if ((element == null) && (System.getProperty("MQ_UPGRADE","false").equals("true")))
    	{
    		element = (IAttributeSet)folder.getAttribute(entityName.getBaseName());
    	}
    	 
    	if (element == null)
			throw 	new ViewException("Element or folder " + fullName + " doesn't exist.");

    	if (((Integer)element.getAttribute(ViewConstants.TYPE_ATTR)).intValue() == 
    											ViewConstants.FOLDER_TYPE.intValue() )
    	{
 	    	// The Folder and Link are built from the parent set plus the base name, not from the
 	    	// element set that was just found.
 	    	return  new Folder(folder, getFolderAttributeSetType(), getLinkAttributeSetType(), 
 	    									entityName.getBaseName());
    	}
    	else
    	{
     		return new Link(folder, getLinkAttributeSetType(), entityName.getBaseName(), 
    	    (String)element.getAttribute(ViewConstants.ATTR_LINKOBJECT), false);
    	}
    }
    
   
    /**
	 * Rename element of view.
	 * @param oldFullName String 
	 * @param newFullName String 
	 * @return none
	 */
    public void rename(String oldFullName, String newFullName) 
    				throws ViewException, ReadOnlyException, ConfigException
    {
    	EntityName		oldName = new EntityName(oldFullName);
    	EntityName		newName = new EntityName(newFullName); 
    	IAttributeSet	viewElementSet;
    	IAttributeSet	oldElement;
    	IAttributeSet	newElement;
		boolean			oldSetIsUpperCase = false;
    	
    	oldElement = lookupForAttributeSet( oldName.getParentComponents() );
    	// viewElementSet can still be null here when the old name does not exist. That is
    	// reported as a ViewException before anything is created.
    	viewElementSet = (IAttributeSet)oldElement.getAttribute(oldName.getBaseName().toLowerCase());
    	
    	if ((viewElementSet == null) && (System.getProperty("MQ_UPGRADE","false").equals("true")))
    	{
    		oldSetIsUpperCase = true;
    		viewElementSet = (IAttributeSet)oldElement.getAttribute(oldName.getBaseName());
    	}
    	
    	if (viewElementSet == null)
    		throw new ViewException("Element or folder " + oldFullName + " doesn't exist.");
   
    	newElement = lookupForAttributeSet( newName.getParentComponents() );
    	String newSetName = newName.getBaseName().toLowerCase();
    	
    	String oldSetName = oldName.getBaseName().toLowerCase();

    	
    	// The copy under the new name is created and filled before the old set is deleted. If the
    	// names match, the early return below leaves just the rewritten copy in place.
    	IAttributeSet newSet = newElement.createAttributeSet(newSetName);
    	buildViewElementSet(viewElementSet, newSet);
    	// ORIGINAL_NAME keeps the caller's casing, because the key itself is lower-cased.
    	newSet.setStringAttribute(ViewConstants.ORIGINAL_NAME, newName.getBaseName() );

    	// Check if old and new names are not identical 
    	if  ((oldSetIsUpperCase == false) && (newElement == oldElement) && (newSetName.equals(oldSetName)))
    		return;

    	if (oldSetIsUpperCase)
    		oldElement.deleteAttribute(oldName.getBaseName());	// use upper case name to delete attribute set
    	else
    		oldElement.deleteAttribute(oldSetName); 
    	
    }
    
    
    private IAttributeSet lookupForAttributeSet(String[] folderComponents)	throws ViewException
    {
    	IAttributeSet	folder;
    	IAttributeSet	returnFolder;
    	IAttributeSet	lastVisitedFolder = null;
    	
    	folder = (IAttributeSet)m_topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER);
    	
    // Walk down to the folder named by the components
    	for (int i=0; i<folderComponents.length; i++)
    	{
    		// i is never 0 here, because folder starts as the root set. The message names the
    		// component whose lookup came back null.
    		if (folder == null)
    			throw 	new ViewException("Folder " +
							folderComponents[i - 1] + " doesn't exist.");
			lastVisitedFolder = folder;
    		folder = (IAttributeSet)
    			folder.getAttribute(folderComponents[i].toLowerCase());
    		if ((folder == null) && (System.getProperty("MQ_UPGRADE","false").equals("true")))
			{
    			// The exact-case lookup uses the folder that was saved before folder was
    			// overwritten with the failed lower-case lookup.
    			folder = (IAttributeSet)lastVisitedFolder.getAttribute(folderComponents[i]);
			}

    	}
    	// A missing last component is reported as a ViewException.
    	if ((folder == null) && (folderComponents.length > 0))
    		throw 	new ViewException("Folder " +
						folderComponents[folderComponents.length - 1] + " doesn't exist.");
    	return folder;
    	
    }
    
    
    private void buildViewElementSet(IAttributeSet from, IAttributeSet to)
		throws ReadOnlyException, ConfigException, AttributeSetTypeException
    {
    	// get a hash map with keys equal to the attribute names  
    	HashMap attributeHM = from.getAttributes();
    	Set set = attributeHM.keySet();
    
    	// traverse the attributes for linking 
    	Iterator iter = set.iterator();
    	while (iter.hasNext()) 
     	{
     		String	newAttributeName = (String)iter.next(); 
     		Object	entry = attributeHM.get(newAttributeName);

     		if (entry instanceof IAttributeSet)
     		{
     				IAttributeSet newComponentSet = to.createAttributeSet(newAttributeName);
     				buildViewElementSet((IAttributeSet)entry, newComponentSet);
     		}
     		else if (entry instanceof IAttributeList)
     		{
     			IAttributeList newAttributeList;
     			newAttributeList = to.createAttributeList(newAttributeName);
     			addListItems(((IAttributeList)entry).getItems(),newAttributeList);
     		}
     		else 
     		{
     			// This is a single attrubute...
     			//
     			// Add single attribute to new view element 
     			if (entry instanceof Integer)
     				to.setIntegerAttribute(newAttributeName, (Integer)entry);
     			else if (entry instanceof String)
     				to.setStringAttribute(newAttributeName, (String)entry);
     			else if (entry instanceof Boolean)
     				to.setBooleanAttribute(newAttributeName, 
     								(Boolean)entry);
     		}
       	}
    
    }

    private void addListItems( ArrayList items, IAttributeList list )
		throws ReadOnlyException
    {
    	int itemsNumber = items.size();
    	for( int i = 0; i < itemsNumber; i++ )
    	{
    		// List items are assumed to be Strings. A Boolean item, such as the read-only marker
    		// added by setReadOnly, throws ClassCastException.
    		String s = (String)items.get(i);
    		list.addStringItem(s);
    	}
    	
    }
    
    private void setReadOnly() throws ReadOnlyException
    {
    	IAttributeList list;

    	list = (IAttributeList)m_topAttributeSet.getAttribute(ViewConstants.FOLDER_ATTRIBUTESSETTYPE);
    	
    	// A trailing Boolean shows the marker is already there. This keeps repeated calls from
    	// appending it again.
    	if((list.getCount()>0) && (list.getItem(list.getCount()-1) instanceof Boolean))
    		return;	
    	
    	list.addBooleanItem(new Boolean(true));
		list = (IAttributeList)m_topAttributeSet.getAttribute(ViewConstants.LINK_ATTRIBUTESSETTYPE);
		list.addBooleanItem(new Boolean(true));
    	
    }
    
    /**
  	 * Commits all changes made to view since either creation of View
	 * or previous successful call of doneUpdate method.
	 * @return instance of IDeltaView which identifies delta between origin and new
	 *  views. If there were no changes after last check in or view was just created
	 *  null is returned.
	 *
	 * @exception	ReadOnlyException
	 */
    public IDeltaView doneUpdate() throws  ReadOnlyException
    {
    	IBasicElement delta = m_viewDirElemnt.doneUpdate();

    	if(delta == null)
    		return null;
    	    	
    	return new DeltaView(delta);
    }

    /**
 	 * When a change is made to a view, this call can be made 
 	 * to determine whether the view requires checking in using the doneUpdate method.
	 * @return boolean whether this view is dirty or not
 	*/
    public boolean isDirty()
    {
		return m_viewDirElemnt.isDirty();
    }
      
	public static void validateFullName(String fullName) throws ConfigException
	{
		new EntityName(fullName);
	}

	public static boolean validateView(IDirElement viewDirElement)
	{  	
		boolean isValid = true;
		HashMap attributeHM;
		IAttributeSet rooFolderAttributeSet;
		
		// Only elements of type "_MFview" can be valid views.
		if (viewDirElement.getIdentity().getType().compareTo("_MFview") != 0)
			return false;

		rooFolderAttributeSet = viewDirElement.getAttributes();

		if (isRootFolder(rooFolderAttributeSet) == false) 
			return false;
	   	
    	attributeHM = rooFolderAttributeSet.getAttributes();
    	isValid = validate(attributeHM, rooFolderAttributeSet, isValid);
    	
    	return isValid;
    }
    
    private static boolean isRootFolder(IAttributeSet topAttributeSet)
    {
    	Object obj;
    	
    	obj = topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER);
    	if (obj == null)
    		return false;
    	else
    		return true;
    }
    
    /**
     * Recursive check. Once isValid is false it is passed through unchanged, so the first
     * violation decides the result.
     */
    private static boolean validate(Object entry, Object parent, boolean isValid)
    {
    	Object value;
    	
    	if (isValid == false)
    		return isValid;

    	value = null;
    	
    	if (entry instanceof ArrayList)
    	{
    		for (int i = 0; i < ((ArrayList)entry).size(); i++)
    		{
    			Object obj = ((ArrayList)entry).get(i);
    			// Attribute list items must not be numeric, binary or Reference values. Strings
    			// and Booleans pass.
    			if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof BigDecimal) || 
    				(obj instanceof byte[]) || (obj instanceof Reference))
    			{
    				isValid = false;
    				break;
    			}
    		}
    	}
    	else if (entry instanceof HashMap)
    	{
    	    Set set = ((HashMap)entry).keySet();

			Iterator iter = set.iterator();
			while (iter.hasNext())
    		{
    			String attributeName = (String)iter.next();
    			Object obj = ((HashMap)entry).get(attributeName);
    			// Only the three named attribute lists may appear, at any depth. Any other list
    			// makes the view invalid.
    			if (obj instanceof IAttributeList)
    			{
    				// only the folder type, link type and values attribute lists are allowed
    				if ((attributeName.compareTo(ViewConstants.FOLDER_ATTRIBUTESSETTYPE) == 0) ||
    					(attributeName.compareTo(ViewConstants.LINK_ATTRIBUTESSETTYPE) == 0) ||
    					(attributeName.compareTo(ViewConstants.ATTRS_VALUES) == 0) )
    				{
    					isValid = validate((((IAttributeList)obj).getItems()), obj, isValid);
    					if (isValid == false)
    						break;
    				}
    				else
    				{
    					isValid = false;
    					break;
    				}
    			}
    			else if (obj instanceof IAttributeSet)
    			{
    				// Nested sets do not break the loop. A false result from the recursion stops
    				// work at the next iteration's check or return.
    				isValid = validate(((IAttributeSet)obj).getAttributes(), obj, isValid);
      			}
    			else if (obj instanceof Integer)
    			{
    				// TYPE_ATTR is the only attribute allowed to hold an Integer.
    				if (attributeName.compareTo(ViewConstants.TYPE_ATTR) != 0)
    				{
	    				isValid = false;
    					break;
    				}
    			}
    			else if ((obj instanceof Long) || (obj instanceof Boolean) || (obj instanceof BigDecimal) || 
						 (obj instanceof byte[]) || (obj instanceof Reference))
    			{
    				isValid = false;
					break;
     			}
       		}
    	}
    	
    	return isValid;
    }

    /**
  	 * Creates a link in this view to the configuration object specified by a user.
	 *
 	 * The name of the link is specified by the fullName parameter. The name has the 
 	 * same form as XPATH. The most left part (including slash, "/") is the root of 
 	 * the view. The names of all intermediat folders is separated by slashes. The 
 	 * last part of the name is the alias of the configuration object within view.
 	 *
 	 * The linked parameter specifies fully qualified name such as 
 	 * "/acme/managementServer/details/feature".
 	 *
 	 * If the complex flag is true the name is considered a directory and does not exist.
 	 *
 	 * @param fullName	String
 	 * @param linkedObjectName	String
 	 * @param complex	boolean
 	 * @return none
	 */
	public void link(String fullName, String linkedObjectName, boolean complex) throws ConfigException, ViewException
	{
		EntityName entityName = new EntityName(fullName);
		if (entityName.isRoot())
			throw new ViewException("Cannot create link to the root");
			
		IFolder parent = getParentFolder(entityName);

		// if parent is null, this is an ignored path
		if (parent == null)
		{
			// Links under a complex link are dropped without error, but a complex link there would
			// nest complex configurations, so it is refused.
			if (complex)
			{
				// This is a complex link in a complex entity which is NOT supported
				throw new ViewException("Nested complexs configurations are not supported.");
			}
			return;
		}

		parent.link(entityName.getBaseName(), linkedObjectName, complex);
	}

	/**
	 * Removes view element with fullName name from view.
	 * An exception is thrown if an element with specified name does not exist.
	 * fullName is the fully-qualified name of the view element to be removed 
	 * and does not necessarily mean that the name is unique within the view
	 * and path is not specified than exception is thrown.
	 * @param fullName String 
	 * @return none
	 */
	public void delete(String fullName) throws ConfigException, ViewException
	{
		EntityName entityName = new EntityName(fullName);
		if (entityName.isRoot())
			throw new ViewException("Cannot delete the root");
			
		IFolder parent = getParentFolder(entityName);

		// if parent is null, this is an ignored path
		if (parent == null)
			return;
			
		// The delete only goes ahead when the element exists. Otherwise the missing element is
		// reported by its full name.
		IViewElement node = parent.getViewElement(entityName.getBaseName());
		if (node == null)
			throw new ViewException(entityName.getName() + " does not exist.");
	    	
		((Folder)parent).deleteViewElement(entityName.getBaseName());  		
	}
	
	/**
	 * Creates IFolder object in view with fullName name.
	 * An exception is thrown if folder with such name already exists.
	 * @param fullName String
	 * @return none
	 */
	public void createFolder(String fullName) throws ViewException, 
		ReadOnlyException, ConfigException
	{
		EntityName entityName = new EntityName(fullName);
		if (entityName.isRoot())
			throw new ViewException("Cannot delete the root");
			
		IFolder parentFolder = getParentFolder(entityName);

		// if parent is null, this is an ignored path
		if (parentFolder == null)
			return;
			
		parentFolder.createFolder(entityName.getBaseName());
	}
 
  	// returns the parent folder for the specified entity
	// returns null if the parent is not there or a parent folder is a complex value
	// which means that it is being ignored.
	private IFolder getParentFolder(EntityName entityName) throws ConfigException, ViewException
	{
		IFolder lastFolder = getRootFolder();
		
		String[] components = entityName.getNameComponents();
		
		// Walks every component except the last. An ordinary link on the path is an error, while a
		// complex link makes the whole path ignored.
		for (int i=0;i<components.length-1;i++)
		{
			IViewElement node = lastFolder.getViewElement(components[i]);
			
			if (node == null)
	    		throw new ViewException(entityName.getParent() + " does not exist.");
	    		
	    	if (node instanceof ILink && ((ILink)node).isComplex())
	    	{
	    		// This is a complex entry which is NOT supported
	    		return null;
	    	}
	    	else if (node instanceof IFolder)
	    	{
	    		lastFolder = (IFolder)node;
	    	}
	    	else
	    	{
		    	// not a folder
				throw new ViewException(entityName.getParent() + " is not a folder.");
	    	}
		}
		return lastFolder;
	}
	
	/**
	 * Returns array of String objects which lists all IViewElement objects
	 * which are contained in specified folder. 
	 * An exception is thrown if there is no folder with such name in IView. 
	 * @param fullName String 
	 * @return 	array of String contains alias names of IViewElement objects 
	  *			within specified folder.
	 */
	public String[] list(String fullName) throws ViewException, ConfigException
	{
		IFolder folder = null;
		
		if (new EntityName(fullName).isRoot())
			folder = getRootFolder();
		else
			folder = (IFolder)getElement(fullName);

		return folder.list();
	}
}
