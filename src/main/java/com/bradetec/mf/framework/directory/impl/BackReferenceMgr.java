package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps, for every element that holds a Reference, an inverse index under /_MFSystem/back_refs:
 * the back-ref element at that path plus the referred element's path stores one bytes attribute
 * per referring attribute, keyed by the AttributeName's string form. Only element types listed in
 * the back_ref_type_list element are tracked.
 */
public class BackReferenceMgr {

    protected DirectoryService m_ds;

    protected IDirElement m_backRefTypeListElement;
    private boolean m_isRestrictedBackupDS;

    public final static String   BACK_REF_TYPE_LIST_ELEMENT = "back_ref_type_list";
    public final static String   BACK_REF_DIR = "back_refs";

    private final static String  BACK_REF_TYPE_LIST_ELEMENT_PATH = "/_MFSchema/" + BACK_REF_TYPE_LIST_ELEMENT;
    private final static String  BACK_REF_DIR_PATH = "/_MFSystem/" + BACK_REF_DIR;
    
    public BackReferenceMgr(DirectoryService ds, boolean isRestrictedBackupDS) throws DirectoryServiceException {
        m_ds = ds;
        m_isRestrictedBackupDS = isRestrictedBackupDS;
        // Construction rebuilds the type list from whatever is already stored, adding no new
        // types; in restricted backup mode it only loads the stored list.
        setBackReferenceTypes(IEmptyArray.EMPTY_STRING_ARRAY, false);
    }

    public void setBackReferenceTypes(String[] typeList) throws DirectoryServiceException {
        setBackReferenceTypes(typeList, false);
    }

    /**
     * Replaces the stored type list with exactly the attribute keys of backRefElement; existing
     * types are dropped because deleteOld is true.
     */
    public void setBackReferencesTypes(Element backRefElement) throws DirectoryServiceException {
        IAttributeSet typeAttrs = backRefElement.getAttributes();
        Set typeKeys = typeAttrs.getAttributes().keySet();

        String[] typeNames = new String[typeKeys.size()];
        typeKeys.toArray(typeNames);

        setBackReferenceTypes(typeNames, true);
    }

    static String getBackRefElementPath() {
    	return BACK_REF_TYPE_LIST_ELEMENT_PATH;
    }
    
    /**
     * The list element is deleted and recreated rather than updated in place. Existing types are
     * kept only when deleteOld is false, so an empty typeList with deleteOld true leaves no
     * tracked types.
     */
    private void setBackReferenceTypes(String[] typeList, boolean deleteOld) throws DirectoryServiceException {
        try {
            // get the existing types from the list
            IDirElement element = m_ds.getElement(BACK_REF_TYPE_LIST_ELEMENT_PATH, false);
            // In restricted backup mode the existing type list is used as is; it is
            // neither modified nor rebuilt.
            if(m_isRestrictedBackupDS) {
            	// The field may stay null here when no list element is stored, and
            	// getBackReferenceTypes and tracksReferences then dereference it.
            	m_backRefTypeListElement = element;
            	return;
            } 
            HashMap existingTypes = null;
            if(element != null) {
                existingTypes = element.getAttributes().getAttributes();
                m_ds.deleteElement(BACK_REF_TYPE_LIST_ELEMENT_PATH, null);            	
            }
            // create new list
            IDirElement backRefTypeListElement = ElementFactory.createElement(BACK_REF_TYPE_LIST_ELEMENT_PATH, "backRefTypeList",
                    "100");
            IAttributeSet refTypes = backRefTypeListElement.getAttributes();
            // Types are both keys and values of the list, so adding a type that is already present
            // is harmless.
            if(existingTypes != null && deleteOld != true) {
            	for(Iterator iter = existingTypes.keySet().iterator(); iter.hasNext(); ) {
            		String type = (String)iter.next();
            		refTypes.setStringAttribute(type, type);
            	}
            }
            // add new types
            for( int i = 0; i < typeList.length; i++ ) {
                // check any reserved types cannot be used
                String[] typesNotSupported = PackedDirUtil.ELEMENT_PACKING_TYPES;
                // A reserved packing type aborts the whole call before the new list is saved or
                // kept; the write is rolled back, so the stored list and this one stay as they were.
                for( int j = 0; j < typesNotSupported.length; j++ ) {
                    if( typeList[i].equals(typesNotSupported[j]) ) {
                        throw new DirectoryServiceException("The " + typeList[i] + " type cannot be defined for back "
                                + "reference support.");
                    }
                }
                refTypes.setStringAttribute(typeList[i], typeList[i]);
            }
            // doneUpdate is taken only after all types are set; the element is saved once.
            m_ds.setElement(backRefTypeListElement.doneUpdate(), null);
            m_backRefTypeListElement = backRefTypeListElement;
        } catch( ConfigException e ) {
            // ConfigException is treated as a programming error, not a directory failure.
            throw new Error(e.toString(), e);
        }
    }

    public String[] getBackReferenceTypes() throws DirectoryServiceException {
        return (String[])m_backRefTypeListElement.getAttributes().getAttributes().keySet().toArray(
                IEmptyArray.EMPTY_STRING_ARRAY);
    }

    public void resetBackReferences() throws DirectoryServiceException {
        // Clears every tracked type; the back_refs tree itself is not touched here.
        setBackReferenceTypes(IEmptyArray.EMPTY_STRING_ARRAY, true);
    }

    void deleteBackRefDir() throws DirectoryServiceException {
        // delete old "back_refs" directory
        deleteDirectory(BACK_REF_DIR_PATH);
    }

    /**
     * Rebuilds back references from scratch by treating every element as newly created, so callers
     * would normally run deleteBackRefDir first to avoid keeping stale entries.
     */
    void scanDSandPopulateBackRefTree() throws DirectoryServiceException {
        // Update back references for all elements directly under the root directory
        IDirElement[] elements = m_ds.getAllElements("/", false);
        for( int i = 0; i < elements.length; i++ ) {
            elementCreated(elements[i]);
        }
        // Update back references for all subdirectories
        IDirIdentity[] dids = m_ds.listDirectories("/");
        // Every top-level directory whose name starts with "_MFSystem" is skipped, which keeps the
        // scan out of the back_refs tree itself. The prefix test is applied only at the root;
        // nested directories are always scanned.
        for( int i = 0; i < dids.length; i++ ) {
            // Skip the _MFSystem directory
            if( !dids[i].getName().startsWith("_MFSystem") )
                scanDSandPopulateBackRefTree(dids[i].getName());
        }
    }

    void scanDSandPopulateBackRefTree(String dirPath) throws DirectoryServiceException {
        // Update back references for all elements in this directory
        IDirElement[] elements = m_ds.getAllElements(dirPath, false);
        for( int i = 0; i < elements.length; i++ ) {
            elementCreated(elements[i]);
        }
        // Update back references for all subdirectories
        IDirIdentity[] dids = m_ds.listDirectories(dirPath);
        for( int i = 0; i < dids.length; i++ ) {
            scanDSandPopulateBackRefTree(dids[i].getName());
        }
    }

    public AttributeName[] getReferences(String elementPath) throws DirectoryServiceException {
        try {
            // get back references element for the specified element
            IDirElement backRefElement = getBackRefElement(elementPath, true);
            // doNotCreate is true, so a read never creates an empty back-ref element.
            if( backRefElement == null ) {
                // no back references
                return new AttributeName[0];
            }
            // create result array
            Collection backRefs = backRefElement.getAttributes().getAttributes().values();
            // Result order follows the HashMap's values and is not stable.
            AttributeName[] references = new AttributeName[backRefs.size()];
            // fill result array
            Iterator it = backRefs.iterator();
            int i = 0;
            while( it.hasNext() ) {
                byte[] bytes = (byte[])it.next();
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                ObjectInputStream objectIn = new ObjectInputStream(in);
                // Each value is a Java-serialized AttributeName, written by addBackReference.
                references[i] = (AttributeName)objectIn.readObject();
                i++;
            }
            return references;
        } catch( Exception e ) {
            // Any deserialization failure, including a class mismatch, surfaces as a
            // DirectoryServiceException.
            throw new DirectoryServiceException("Failed to references to " + elementPath, e);
        }
    }

    public void addBackReference(String referToElement, AttributeName attrName) throws DirectoryServiceException {
        try {
            // get back reference element for the specified element
            IDirElement backRefElement = getBackRefElement(referToElement);
            // serialize attrName
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(attrName);
            byte[] bytes = out.toByteArray();
            objectOut.close();
            // save back reference
            backRefElement.getAttributes().setBytesAttribute(attrName.toString(), bytes);
            // Written straight to storage, bypassing the directory's own change handling.
            setBackRefElement(referToElement, backRefElement);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to add back reference '" + attrName + "' to " + referToElement,
                    e);
        }
    }

    public void deleteBackReference(String referToElement, AttributeName attrName) throws DirectoryServiceException {
        try {
            // get back references for the specified element
            IDirElement backRefElement = getBackRefElement(referToElement);
            // delete back reference
            backRefElement.getAttributes().deleteAttribute(attrName.toString());
            setBackRefElement(referToElement, backRefElement);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to delete back reference '" + attrName + "' to "
                    + referToElement, e);
        }
    }

    public void updateBackReferences(IValidationElementChange[] changes) throws DirectoryServiceException {
        try {
            // Update the back reference tree for each element change
            for( int i = 0; i < changes.length; i++ ) {
                // update back references
                switch( changes[i].getChangeType() ) {
                // Change types: 0 is create, 1 is modify, 2 is delete. Any other value is ignored.
                case 0: {
                    elementCreated((IDirElement)changes[i].getElement());
                    break;
                }
                case 1: {
                    // For modifications, get the "before image" to see the references before the modification
                    IDirElement currentElement = (IDirElement)changes[i].getBeforeImage();

                    // get delta
                    IDeltaElement delta = (IDeltaElement)changes[i].getElement();
                    // The before image is compared against it with the delta applied, so only
                    // references that actually differ are touched.
                    elementModified(currentElement, delta);
                    break;
                }
                case 2: {
                    // remove the back references held by the deleted element's before image
					IDirElement deletedElement = (IDirElement) changes[i].getBeforeImage();
					// A delete with no before image has nothing to remove and is skipped.
					if (deletedElement != null) {
						elementDeleted(deletedElement);
					}
					break;
				}
                }
            }
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to update back references", e);
        }
    }

    public void elementCreated(IDirElement element) throws DirectoryServiceException {
        try {
            // process all references defined in the element
            updateBackReferences(null, element);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to create back references", e);
        }
    }

    public void elementModified(IDirElement currentElement, IDeltaElement delta) throws DirectoryServiceException {
        try {
            // Create an updated version of the current element
            IDirElement updatedElement = (IDirElement)currentElement.createWritableClone();
            ((Element)updatedElement).doApplyDelta(((DeltaElement)delta).createClone());

            // update back references using the updated element
            updateBackReferences(currentElement, updatedElement);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to update back references", e);
        }
    }

    public void elementDeleted(IDirElement element) throws DirectoryServiceException {
        try {
           deleteBackReferences(element);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to delete back references", e);
        }
    }
    
	public void elementDeleted(String elementName) throws DirectoryServiceException {
		// Reads the element as stored, before it is removed, to find the references it held; this
		// must run while the element still exists.
		elementDeleted((IDirElement) m_ds.getElementAsIs(elementName, true));
	}

    public void updateBackReferences(IDirElement currentElement, IDirElement updatedElement)
            throws DirectoryServiceException {
        try {
            // ignore elements that don't track references
            if( !tracksReferences(updatedElement) ) {
                return;
            }
            // determine the added and deleted references
            HashMap addedRefs = new HashMap();
            HashMap deletedRefs = new HashMap();
            getReferenceChanges(currentElement, updatedElement, addedRefs, deletedRefs);
            // add the "created" element as a back reference of the "referred to" element.
            Iterator it = addedRefs.keySet().iterator();
            while( it.hasNext() ) {
                AttributeName addedRefAttr = (AttributeName)it.next();
                String referToElement = (String)addedRefs.get(addedRefAttr);
                // Targets whose path contains "/NO_STORAGE:" get no back-ref entries. The same
                // check is used for deletions, so the two stay symmetric.
                if( referToElement.indexOf("/NO_STORAGE:") != -1 )
                    continue;
                // Additions run before deletions. The two maps share keys when a reference is
                // retargeted, and each call uses a different target element, so the order does not
                // matter there.
                addBackReference(referToElement, addedRefAttr);
            }
            // remove the "updated" element from the back references of deleted references
            it = deletedRefs.keySet().iterator();
            while( it.hasNext() ) {
                AttributeName deletedRefAttr = (AttributeName)it.next();
                String referToElement = (String)deletedRefs.get(deletedRefAttr);
                if( referToElement.indexOf("/NO_STORAGE:") != -1 )
                    continue;
                deleteBackReference(referToElement, deletedRefAttr);
            }
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to update back references", e);
        }
    }

	public void deleteBackReferences(IDirElement element) throws DirectoryServiceException {
		try {
			// ignore elements that don't track references
			if (!tracksReferences(element)) {
				return;
			}
			// collect the references held by the deleted element
			HashMap references = new HashMap();
			findReferences(element, references);
			// remove the "deleted" element from the back references of the referred elements
			Iterator it = references.keySet().iterator();
			while (it.hasNext()) {
				AttributeName deletedRefAttr = (AttributeName)it.next();
				String referToElement = (String)references.get(deletedRefAttr);
				if (referToElement.indexOf("/NO_STORAGE:") != -1)
					continue;
				deleteBackReference(referToElement, deletedRefAttr);
			}
		} catch (Exception e) {
			throw new DirectoryServiceException("Failed to delete back references", e);
		}
	}

    /**
     * Both maps go from the AttributeName path of a Reference to the name of the element it refers
     * to. A retargeted reference appears in both: for example attribute a.b changing from /x to /y
     * gives added {a.b→/y} and deleted {a.b→/x}.
     */
    public static void getReferenceChanges(IDirElement currentElement, IDirElement updatedElement, HashMap addedRefs,
            HashMap deletedRefs) throws VersionMisMatchException {
        // Get reference information from the updated element
        HashMap updatedReferences = new HashMap();
        findReferences(updatedElement, updatedReferences);
        // if no currentElement exists, then the updatedElement has just been created and
        // all of the references are new
        if( currentElement == null ) {
            // For a new element every reference counts as added and nothing is deleted.
            addedRefs.putAll(updatedReferences);
            return;
        }
        // Get reference information from the current element
        HashMap currentReferences = new HashMap();
        findReferences(currentElement, currentReferences);
        // Compare the references from the updated and current elements, and
        // determine the "added" and "deleted" references.
        // For each element reference in the current version of the element,
        // if the reference is:
        // a) not contained in the updated version, then it is "deleted"
        // b) has been modified in the updated version, then it is "deleted" and "added"
        // c) has not been modified, then it was already handled
        Iterator it = currentReferences.keySet().iterator();
        while( it.hasNext() ) {
            AttributeName currentRefAttr = (AttributeName)it.next();
            if( updatedReferences.containsKey(currentRefAttr) ) {
                if( !(currentReferences.get(currentRefAttr).equals(updatedReferences
                        .get(currentRefAttr))) ) {
                    addedRefs.put(currentRefAttr, updatedReferences.get(currentRefAttr));
                    deletedRefs.put(currentRefAttr, currentReferences.get(currentRefAttr));
                }
                // else ignore
            } else {
                // reference was deleted
                deletedRefs.put(currentRefAttr, currentReferences.get(currentRefAttr));
            }
        }
        // For each element reference in the updated version of the element,
        // if the reference:
        // a) was modified in the current version, then it was already handled
        // b) was not in the current version, then it was added
        it = updatedReferences.keySet().iterator(); 
        while( it.hasNext() ) {
            AttributeName updatedRefAttr = (AttributeName)it.next();
            if( !currentReferences.containsKey(updatedRefAttr) ) {
                addedRefs.put(updatedRefAttr, updatedReferences.get(updatedRefAttr));
            }
        }
    }

    public static void findReferences(IDirElement element, HashMap references) {
        // subclassOnly is computed but not used.
        boolean subclassOnly = element.getSuperElementName() != null;
        // The root AttributeName is the element's own name. Each nested set key or list index is
        // appended to it, so each found Reference is keyed by its full path inside the element.
        findReferences(element.getAttributes(), references, new AttributeName(
                element.getIdentity().getName(), true));
    }

    public static void findReferences(IAttributeSet attSet, HashMap references, AttributeName myName) {
        HashMap map = attSet.getAttributes();
        Set keys = map.keySet();
        Iterator iter = keys.iterator();
        while( iter.hasNext() ) {
            String key = (String)iter.next();
            Object value = map.get(key);
            if( value instanceof IAttributeSet ) {
                // Clones at each level keep sibling paths from sharing and changing one name
                // object.
                findReferences((IAttributeSet)value, references, myName.createClone().setNextComponent(key));
            } else if( value instanceof IAttributeList ) {
                findReferences((IAttributeList)value, references, myName.createClone().setNextComponent(key));
            } else if( value instanceof Reference ) {
                references.put(myName.createClone().setNextComponent(key), ((Reference)value).getElementName());
            }
        }
    }

    public static void findReferences(IAttributeList attList, HashMap references, AttributeName myName) {
        for( int i = 0; i < attList.getCount(); i++ ) {
            Object value = attList.getItem(i);
            if( value instanceof IAttributeSet ) {
                findReferences((IAttributeSet)value, references, myName.createClone().setNextComponent(i));
            } else if( value instanceof IAttributeList ) {
                findReferences((IAttributeList)value, references, myName.createClone().setNextComponent(i));
            } else if( value instanceof Reference ) {
                // List items are keyed by index, so inserting an item into a list moves the
                // indices of later items. getReferenceChanges then reports those references as
                // deleted and re-added.
                references.put(myName.createClone().setNextComponent(i), ((Reference)value).getElementName());
            }
        }
    }

    IDirElement getBackRefElement(String elementName) throws DirectoryServiceException {
        return getBackRefElement(elementName, false);
    }

    IDirElement getBackRefElement(String elementName, boolean doNotCreate) throws DirectoryServiceException {
        try {
            IDirElement element = null;
            // The back-ref path is the back_refs directory plus the full path of the referred
            // element, so elementName is expected to start with "/".
            EntityName name = new EntityName(BACK_REF_DIR_PATH + elementName);
            try {
                // A lookup failure is treated the same as a missing element; any other storage
                // error here is hidden.
                element = m_ds.getStorage().getElement(name);
            } catch( Exception e ) {
            } // ok if it does not exist
            // if the back reference element does not exist, create it
            if( element == null && !doNotCreate ) {
                // New back-ref elements are saved right away, even while still empty.
                element = ElementFactory.createElement(BACK_REF_DIR_PATH + elementName, "backRef", "100");
                m_ds.getStorage().setElement(name, element, true);
            }
            return element;
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to get back references for " + elementName, e);
        }
    }

    void setBackRefElement(String elementName, IDirElement element) throws DirectoryServiceException {
        try {
            EntityName name = new EntityName(BACK_REF_DIR_PATH + elementName);
            // if the element does not have any attributes, remove it from the directory
            if( element.getAttributes().getAttributes().size() == 0 ) {
                m_ds.getStorage().deleteElement(name);
            }
            // else update the element
            else {
                m_ds.getStorage().setElement(name, element, true);
            }
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to set back references for " + elementName, e);
        }
    }

    void deleteBackRefElement(String elementName) throws DirectoryServiceException {
        try {
            EntityName name = new EntityName(BACK_REF_DIR_PATH + elementName);
            m_ds.getStorage().deleteElement(name);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to delete back references for " + elementName, e);
        }
    }

    boolean tracksReferences(IDirElement element) {
        // Tracking is decided only by whether the element's type is a key in the list.
        Object tmp = m_backRefTypeListElement.getAttributes().getAttribute(element.getIdentity().getType());
        if( tmp == null ) {
            return false;
        } else {
            return true;
        }
    }

    void deleteDirectory(String path) throws DirectoryServiceException {
        try {
            // delete contents of this directory
            EntityName name = new EntityName(path);
            // A missing directory is a no-op, so repeated calls are harmless.
            if( !m_ds.getStorage().directoryExists(name) )
                return;
            IElementIdentity[] ids = m_ds.getStorage().listElements(name);
            for( int i = 0; i < ids.length; i++ ) {
                // Elements are deleted first, then subdirectories recursively, and the directory
                // itself is deleted last, because a directory is removed only after its contents
                // are gone.
                m_ds.getStorage().deleteElement(new EntityName(ids[i].getName()));
            }
            // recursively delete all subdirectories
            IDirIdentity[] dirIds = m_ds.getStorage().listDirectories(name);
            for( int i = 0; i < dirIds.length; i++ ) {
                deleteDirectory(dirIds[i].getName());
            }
            // delete this directory
            m_ds.getStorage().deleteDirectory(name);
        } catch( Exception e ) {
            throw new DirectoryServiceException("Failed to delete directory '" + path + "'", e);
        }
    }


}
