package com.bradetec.mf.framework.directory;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mx.config.impl.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Facade over the directory service. Each public operation first checks that the component is
 * started and active, then applies configure permission checks before it hands data back or lets a
 * change through.
 */
public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent,
	com.bradetec.mf.common.ILogger, IClassLoaderUtility,
	IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS,
    IGlobalComponentListener
{
    public static final String   MF_DIR_SEPARATOR_STRING;

    private IDirectoryService    m_ds;
	
	// ******** FOLDER METHODS *********************
	
	public HashMap[] listAllFolders()
		throws MFException
	{
		validateStarted();
		validateActive();
		// The service returns every folder, and the loop below keeps only those the caller may
		// read. Read access to a folder is judged on its parent folder, so a folder shows up
		// whenever its parent can be read.
		HashMap[] allFolders = m_ds.listAllFolders();

		// now test if the user has access to the folder

		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < allFolders.length; i++) {
			HashMap folder = allFolders[i];
			String folderName = (String)folder.get("_FOLDER_NAME");
			// The root has no parent to check, so it is always kept.
			if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
				prunedList.add(folder);
				continue;
			}
			EntityName folderEName = null;
			try {
				folderEName = new EntityName(folderName);
			} catch (Exception e) {
				// A name that cannot be parsed stops the whole listing with an exception. It is
				// not simply left out of the result.
				throw new DirectoryServiceException("Unable to check permissions for " + folderName);
			}
			String parentFolder = folderEName.getParent();
			try {
				if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
					configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);
				} else {
					// Folder permission checks take a name ending in the separator. The root is
					// already the separator, so that branch does not append it a second time.
					configurePermissionReadCheck(parentFolder + MF_DIR_SEPARATOR_STRING, null, true);
				}
				prunedList.add(folder);
			} catch (ConfigurePermissionDeniedException ce) {
				// ignore this exception and drop folder
			}
		}
		HashMap[] prunedFolders = new HashMap[prunedList.size()];
		prunedList.toArray(prunedFolders);
		return prunedFolders;
	}

	
	/**
	 * Same as the three-argument form with folders included and no extension filter.
	 */
	public HashMap[] listFSAll(String path) 
		throws MFException
	{
		return listFSAll(path, Boolean.valueOf(true), null);
	}	

	public HashMap[] listFSAll(String path, Boolean getFolders, String extension )
		throws MFException
	{
		validateStarted();
		validateActive();
		// The listing is fetched before the permission check. A denied check throws, so the
		// listing is never returned to a caller who lacks read access to the folder.
		HashMap[] all = m_ds.listFSAll( path, getFolders.booleanValue(), extension );
		
		String checkFolderName = path;
		// For example, "/a/b" is checked as "/a/b/" so that it is treated as a folder rather than
		// an element.
		if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		return all;
	}

	public ArrayList<HashMap> recursiveList( String path, Boolean getFolders, Boolean getElements, String extension )
			throws MFException
	{
		validateStarted();
		validateActive();
		ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();

		try {
			String checkFolderName = path;
			if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
				checkFolderName += MF_DIR_SEPARATOR_STRING;
			}
			// A denied top-level folder gives an empty list instead of an exception. This also
			// lets a recursive call quietly skip subfolders the caller cannot read.
			configurePermissionReadCheck(checkFolderName, null, true);
		} catch (ConfigurePermissionDeniedException cpde) {
			//If top level folder is access denied, return empty
			return recursiveResult;
		}

		// check to make sure that the path is a folder
		HashMap pathAttributes = getMetaAttributes(path);
		// getMetaAttributes returns null for a path it does not know, and the get call here would
		// then throw a NullPointerException instead of this MFException.
		if (pathAttributes.get("_FOLDER_NAME") == null) {
			throw new MFException(path + " is not a folder name");
		}
		ArrayList<HashMap> localResult = m_ds.listFSAll(path, true, true, extension);

		Iterator<HashMap> iter = localResult.iterator();
		while (iter.hasNext()) {
			HashMap childMap = iter.next();
			String folderName = (String)childMap.get("_FOLDER_NAME");
			IElementIdentity elementID = (IElementIdentity)childMap.get("_ELEMENT_IDENTITY");
			if (folderName != null) {
				boolean isRealFolder = isRealFolder(childMap);

				// Folder entries that are not real folders are left out of the result even when
				// getFolders is set, and they are not descended into. They are not added as
				// elements either.
				if (getFolders && isRealFolder) {
					recursiveResult.add(childMap);
				}
				if (isRealFolder) {
					// Recursion is depth-first. Each real folder is followed directly by its own
					// contents, and each level repeats the permission check.
					recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
				}
			} else {
				if (getElements) {
					recursiveResult.add(childMap);
				}
			}
		}
		return recursiveResult;
	}

	// a folder that also carries a TYPE meta attribute is not a real folder
	private boolean isRealFolder(Map map)
	{
		try {
			// A split that throws counts as not a real folder, so that entry is neither listed nor
			// descended into.
			Map res = Util.splitToolMetaAttributes(map);
			if (res.containsKey("_FOLDER_NAME")
					&& res.containsKey("TYPE")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public HashMap[] listFSElements(String folderPath) 
		throws MFException
	{
		validateStarted();
		validateActive();
		HashMap[] elements = m_ds.listFSElements(folderPath);
		
		String checkFolderName = folderPath;
		if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		return elements;
	}

	/**
     * Set attributes for an element or folder.
     */
	public void setMetaAttributes(String path, HashMap attributes)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).setMetaAttributesCheck(path);
		m_ds.setMetaAttributes(path, attributes);
	}
	
	public HashMap getMetaAttributes(String path)
		throws MFException
	{
		validateStarted();
		validateActive();
		HashMap attrs = m_ds.getMetaAttributes(path);
		if (attrs != null) {
			// if the path is a folder, then make sure it ends with separator
			String checkName;
			// Only folders get the trailing separator. Element paths are checked under their own
			// name.
			if (attrs.get("_FOLDER_NAME") != null && !path.endsWith(MF_DIR_SEPARATOR_STRING)) { 
				checkName = path + MF_DIR_SEPARATOR_STRING;
			} else {
				checkName = path;
			}
			// The check runs only when attributes exist, so an unknown path returns null without
			// any permission check.
			configurePermissionReadCheck(checkName, null, true);
		} 
		return attrs;
	}
	
    public void setStorageHint(String elementType, String directoryPath )
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setStorageHint(elementType, directoryPath);
    }

    public void setStorageHint(String elementType, String suffix, String directoryPath)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setStorageHint(elementType, suffix, directoryPath);
    }

    public void setComplexStorageHint(String elementType, String directoryPath)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setComplexStorageHint(elementType, directoryPath);
    }

    public void setBackReferenceTypes(String[] types)
		throws MFException
    {
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		// Changing back-reference types needs both write and delete permission on the root.
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.setBackReferenceTypes(types);
    }

	// ********** ELEMENT METHODS *****************************************
	
	public IDirElement[] getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta )
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
		ArrayList prunedList = new ArrayList();
		// Elements the caller cannot read are silently dropped, so the result may be shorter than
		// what the query matched. The same filtering is used by every getFSElements overload.
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;

	}

	public QueryBatch getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta, QueryBatch qb )
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue(), getSubclassingDelta.booleanValue(), qb).getElements();
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		// The batch is rebuilt from the filtered elements, so its element count reflects what
		// survived the check rather than what the query matched.
		return new QueryBatch(prunedElements, qb);		
	}

	public IDirElement[] getFSElements( Query query, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement[] elements =  m_ds.getFSElements(query, forUpdate.booleanValue()) ;
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;
	}
	
	public IDirElement getFSElement( String elementPath, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement el = m_ds.getFSElement(elementPath, forUpdate.booleanValue());
		// Fetched first, then checked. On denial the element is not returned.
		configurePermissionReadCheck(elementPath, null, true);
		return el;
	}

	public IDirElement[] getFSElements( String folderPath, Boolean forUpdate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement[] elements = m_ds.getFSElements(folderPath, forUpdate.booleanValue());
		ArrayList prunedList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException ce) {
			}
		}
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
		prunedList.toArray(prunedElements);
		return prunedElements;
	}

	public IDirElement getFSElement( String elementPath, Boolean forUpdate, Boolean getSubclassingDelta )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IDirElement el = m_ds.getFSElement(elementPath, forUpdate.booleanValue(), getSubclassingDelta.booleanValue());
		configurePermissionReadCheck(elementPath, null, true);
		return el;
	}
	
	public IElementIdentity getFSIdentity(String elementPath)
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IElementIdentity id = m_ds.getFSIdentity(elementPath);
		try {
			EntityName eName = new EntityName(elementPath);
			String parent = eName.getParent();
			// Reading an identity needs read access to the parent folder, not to the element
			// itself.
			if (! parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
				parent += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(parent, null, true);
			return id;
		} catch (ConfigException configE) {
			throw new DirectoryServiceException("Unable to check permissions in getFSIdentity for " + elementPath);
		}
	}

	public IElementIdentity deleteFSElement( String elementPath )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).deleteFSElementCheck(elementPath);
		return m_ds.deleteFSElement(elementPath);
	}

	public INextVersionToken createFSElement( IDirElement element )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).createFSElementsCheck(new IDirElement[]{element});
		return m_ds.createFSElement(element);
	}

	public INextVersionToken updateFSElement( IDeltaDirElement element )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).updateFSElementCheck(element.getIdentity().getName());
		return m_ds.updateFSElement(element );
	}

	public IDirElement cloneFSBlob( String elementPath, String newElementPath )
		throws MFException
	{
		validateStarted();
		validateActive();
		// Reading a blob is checked with the path passed as both arguments to the read check. Its
		// copy is then checked as a write into the new parent folder.
		configurePermissionReadCheck(elementPath, elementPath, true);
		EntityName newEName = null;
		try {
			newEName = new EntityName(newElementPath);
		} catch (Exception e) {
			throw new DirectoryServiceException("Unable to check permissions while cloning " + elementPath + e.toString());
		}
		String parentFolder = newEName.getParent();
		if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
			configurePermissionWriteCheck(parentFolder, null, true);
		} else {
			// This branch appends a '/' character literally, while the other methods append
			// MF_DIR_SEPARATOR_STRING.
			configurePermissionWriteCheck(parentFolder + '/', null, true);
		}
		return m_ds.cloneFSBlob(elementPath, newElementPath);
	}

	public IDirElement cloneFSElement( String elementPath, String newElementPath )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(elementPath, newElementPath);
		return m_ds.cloneFSElement(elementPath, newElementPath);
	}
	
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.cloneFSElement(delta, newElementPath);
	}

	public IDirElement cloneFSElement( String elementPath, String newElementPath, Boolean createTemplate )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(elementPath, newElementPath);
		return m_ds.cloneFSElement(elementPath, newElementPath, createTemplate.booleanValue());
	}
	
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath, Boolean createTemplate)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).cloneFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.cloneFSElement(delta, newElementPath, createTemplate.booleanValue());
	}

	public void attachFSBlob( IBasicElement element, byte[] bytes ) 
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).attachFSBlobCheck(element.getIdentity().getName());
		m_ds.attachFSBlob(element, bytes);
	}

	public void appendFSBlob( IBasicElement element, byte[] bytes, Integer offset, Boolean last ) 
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).appendFSBlobCheck(element.getIdentity().getName());
		m_ds.appendFSBlob(element, bytes, offset, last);
	}

	public IBlob getFSBlob( String elementPath, Boolean forUpdate )
		throws MFException
	{
		return getFSBlob(elementPath, forUpdate, new Integer(0));
	}

	public IBlob getFSBlob( String elementPath, Boolean forUpdate, Integer offset )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		IBlob blob = null;
		try {
			// Exceptions other than MFException are wrapped so that callers only ever see
			// MFException here.
			blob = m_ds.getFSBlob(elementPath, forUpdate.booleanValue(), offset.intValue());
		} catch (MFException mfE) {
			throw mfE;
		} catch (Exception e) {
			throw new MFException(e.toString());
		}
		// Checked after the fetch. On denial the blob is not returned.
		configurePermissionReadCheck(elementPath, null, true);
		return blob;
	}
	
    public IBlob getFiles(String[] fileNames)
    	throws DirectoryServiceException
    {
		validateStarted();
		validateActive(); 
		ArrayList filtered = new ArrayList();
		for (int i = 0; i < fileNames.length; i++) {
			try {
				// Any exception counts as a denial here, not just a permission one. The file is
				// dropped from the request and no error is raised.
				configurePermissionReadCheck(fileNames[i], fileNames[i], true);
				filtered.add(fileNames[i]);
			} catch (Exception ce) {
				// do nothing
			}
		}
		String[] filteredArray = new String[filtered.size()];
		filtered.toArray(filteredArray);
		return m_ds.getFiles(filteredArray);
    }

    public IBlob getFiles(String folder, Boolean recursive, String extension)
    	throws MFException
    {
		validateStarted();
		validateActive(); 
		ArrayList<HashMap> filesToGet = new ArrayList<HashMap>();
		// The non-recursive path checks folder permission itself. The recursive path relies on
		// recursiveList, which returns nothing for a denied folder.
		if (! recursive) {
			try {
				String checkFolderName = folder;
				if (! checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
					checkFolderName += MF_DIR_SEPARATOR_STRING;
				}
				configurePermissionReadCheck(checkFolderName, null, true);
			} catch (ConfigurePermissionDeniedException cpde) {
				// A denied folder gives an empty blob request instead of an exception.
				return getFiles(new String[0]);
			}

			// check to make sure that the folder is a folder
			HashMap folderAttributes = getMetaAttributes(folder);
			if (folderAttributes.get("_FOLDER_NAME") == null) {
				throw new MFException(folder + " is not a folder name");
			}
			filesToGet = m_ds.listFSAll(folder, false, true, extension);
		} else {
		    // Only elements are collected, since getFolders is false and getElements is true.
		    filesToGet = recursiveList( folder, false, true, extension ); //true=files
		}
		
		String[] filteredArray = new String[filesToGet.size()];
		int arrayIndex = 0;
		Iterator<HashMap> iter = filesToGet.iterator();
		while (iter.hasNext()) {
			HashMap map = iter.next();
			filteredArray[arrayIndex++] = ((IElementIdentity)map.get("_ELEMENT_IDENTITY")).getName();
		}
		// Each name is filtered again by getFiles(String[]), so files the caller cannot read are
		// left out.
		return getFiles(filteredArray);
     }

	public void detachFSBlob( IDeltaDirElement delta )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		new SharedPermissionChecks(getContext(), m_ds).detachFSBlobCheck(delta.getIdentity().getName());
		m_ds.detachFSBlob(delta);
	}
	
	public IDirElement subclassFSElement(IBasicElement delta, String newElementPath)
		throws MFException
	{
		validateStarted();
		validateActive();
		new SharedPermissionChecks(getContext(), m_ds).subclassFSElementCheck(delta.getIdentity().getName(), newElementPath);
		return m_ds.subclassFSElement(delta, newElementPath);
	}

    /**
     * Unsubclasses an element from the directory.
     */
    public void unSubclassFSElement( String elementPath)
    	throws MFException
    {
		validateStarted();
		validateActive();
		// Permission is checked only when the element exists and has a super element. In that case
		// the caller needs write access to both the super element and the element. Otherwise the
		// service is called with no check here.
		IDirElement el = m_ds.getFSElement(elementPath, false);
		String superName = null;
		if (el != null) {
			superName = el.getSuperElementName();
			if (superName != null) {
				configurePermissionWriteCheck(superName, null, true);
				configurePermissionWriteCheck(elementPath, null, true);
			}
		}
    	m_ds.unSubclassFSElement(elementPath);
    	
    }
    
	// ********** GENERAL METHODS *****************************************
	
	public INextVersionToken executeTransaction( IDSTransaction transaction )
		throws MFException
	{
		validateStarted();
		validateActive(); 
		// No permission check happens in this class. The caller's context is passed along so the
		// service can check each step of the transaction.
		return m_ds.executeTransaction(transaction, getContext());
	}

	public String[] getBackReferenceTypes()
		throws MFException
	{
		validateStarted();
		validateActive(); 
		return m_ds.getBackReferenceTypes();
	}

	public AttributeName[] getReferences(String elementPath)
		throws MFException
	{
		validateStarted();
		validateActive(); 
		AttributeName[] names = m_ds.getReferences(elementPath);
		configurePermissionReadCheck(elementPath, null, true);
		return names;
	}
	
	public void repairReferences(String[] exclusions)
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.repairReferences(exclusions);
	}
	
	public void rebuildBackReferences()
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.rebuildBackReferences();
	}
	
	public void resetBackReferences()
		throws MFException
	{
		validateStarted();
		validateActive();
		// use root for permission check
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		m_ds.resetBackReferences();
	}

	public IDirElement revertToTemplate(String elementName, AttributeName[] attributes)
		throws MFException
	{
		validateStarted();
		validateActive();
		configurePermissionWriteCheck(elementName, null, true);
		// The element is read only after write access to it has been confirmed. If it has a
		// template, write access to the template is also needed before reverting.
		IDirElement el = m_ds.getFSElement(elementName, false);
		String superClass = null;
		if (el != null) {
			superClass = el.getSuperElementName();
		}
		if (superClass != null) {
			configurePermissionWriteCheck(superClass, null, true);
		}
		return m_ds.revertToTemplate(elementName, attributes);
	}

	public IDirElement getDomainElement(Boolean forUpdate)
		throws MFException
	{
		validateStarted();
		validateActive();
		IDirElement el = m_ds.getDomainElement(forUpdate);
		// The domain element is checked against the root folder.
		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
		return el;
		
	}
    
}
