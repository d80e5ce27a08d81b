package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The directory file system service provides a simple/generic filesystem based 
 * interface to storage.<p>
 * 
 * Directory Service implementations provide the following:
 * <ol><li> durable content storage resilient based on implementation type</li>
 * <li> ACID Transactions across a logical transaction group and as applicable by the implementation</li>
 * <li> optimistic concurrency using versioning and versioning tokens</li>
 * <li> change notifications via the Notification Broker</li>
 * </ol>
 */
public interface IDirectoryFileSystemService extends IDirectoryFileSystemNotifications {

    // creates/defines the name mapping for the meta attributes
    public void defineFolderMetaAttributes(String[] attributeNames) throws DirectoryServiceException; 
        
    // get the meta attribute names for a folder
    public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException; 
    
    // creates/defines the name mapping for the meta attributes
    public void defineElementMetaAttributes(String[] attributeNames) throws DirectoryServiceException; 
        
    // get the meta attribute names for an element
    public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException; 
    
    /** Rename an element or a folder
     * 
     * @param oldPath The old path of the renamed directory or element
     * @param newPath The new path of the renamed directory or element
     * @throws DirectoryServiceException
     */
    public void rename(String oldPath, String newPath) throws DirectoryServiceException;
    
    /** Rename a directory
     * 
     * @param oldFolderPath The old path of the renamed directory
     * @param newFolderPath The new path of the renamed directory
     * @throws DirectoryServiceException
     */
    public void renameFolder(String oldFolderPath, String newFolderPath) throws DirectoryServiceException;
    
    /** Rename an element (file)
     * 
     * @param oldFilePath The old path of the renamed element
     * @param newFilePath The new path of the renamed element
     * @throws DirectoryServiceException
     */
    public void renameFile(String oldFilePath, String newFilePath) throws DirectoryServiceException;
    
    /**
     * Creates a folder and any non existing parent folders.
     * 
     * @param folderPath The full path of the to be created folder. Parent folders will be created 
     * if they don't exist.
     * 
     * @throws DirectoryServiceException if an error occurs creating the folder 
     * 
     * @see #createFolder(String, boolean) for a method that allows creating the path without creating the 
     * parent folders. 
     */
    public void createFolder(String folderPath) throws DirectoryServiceException; 
    
    /**
     * Creates a directory
     *
     * @param folderPath The full path of the to be created folder.
     * @param createParents true to create and non existing parent folders. [environment specific]
     *
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException if an error occurs creating the folder
     */
    public void createFolder(String folderPath, boolean createParents) throws DirectoryServiceException;
    
    /**
     * Copies files or directory trees including all content in the entire tree from sourcePath to targetPath.
     * In effect this performs a recursive copy.
     * @param sourcePath The source path of all files or the source directory path to recursively 
     * copy the contents of the directory hierarchy.
     * @param targetPath The target source path of the file to copy or the target path to the 
     * directory of the new directory hierarchy. If the targetPath is a file, then the value of 
     * targetPath is used as the filename 
     * @throws DirectoryServiceException in the case of an error
     */
    public void copyFiles(String sourcePath, String targetPath) throws DirectoryServiceException;
 
    /** Deletes a folder and all subfolders/elements.
     * WARNING: a deleted folder cannot be retrieved
     * 
     * @param folderPath The full path of the to be deleted folder
     * @throws DirectoryServiceException if an error occurs deleting the folder
     */
    public void deleteFolder(String folderPath) throws DirectoryServiceException;
    
    /** List the subfolders of a folder. The method does not return the sub-elements of a folder. 
     * 
     * @param folderPath The folder to list the subfolders for. If null is passed, then all folders
     * are returned in the file system.
     * @return an array of HashMaps. Each HashMap contains the following key/HashMapValue pairs :
     * <ul><li>Name (String) : the folder name</li>
     * <li>Path (String): the folder path</li>
     * <li>Content ( + other application specific) attributes (String): String value of the folder content</li></ul>
     * @throws DirectoryServiceException
     */
    public HashMap[] listFolders(String folderPath) throws DirectoryServiceException;
    
    /** List all folders in the file system
     * 
     * @return an array of HashMaps. Each HashMap contains the following key/HashMapValue pairs :
     * <ul><li>Name (String) : the folder name</li>
     * <li>Path (String): the folder path</li>
     * <li>Content ( + other application specific) attributes (String): String value of the folder content</li></ul>
     * @throws DirectoryServiceException
     */
    public HashMap[] listAllFolders() throws DirectoryServiceException;
    
    /** List all folders and files in the file system
     * 
     * @param folderPath The folder to list the subfolders for. If null is passed, then all folders
     * are returned in the file system.
     * @return an array of HashMaps. Each HashMap contains the following key/HashMapValue pairs :
     * <ul><li>Name (String) : the folder or file name</li>
     * <li>Path (String): the folder or file path</li>
     * <li>Content ( + other application specific) attributes (String): String value of the content</li></ul>
     * @throws DirectoryServiceException
     */
    public HashMap[] listFSAll(String folderPath) throws DirectoryServiceException;

    /** List all folders and files in the file system
     * 
     * @param folderPath The folder to list the subfolders for. If null is passed, then all folders
     * are returned in the file system.
     * @param recursive If true, all folders and elements are returned recursively less the ones that match the filter
     * @param filter Filtered listing, only subset of folders and files matched by filter will be included in the listing result.
     * 
     * @return an array of HashMaps. Each HashMap contains the following key/HashMapValue pairs :
     * <ul><li>Name (String) : the folder or file name</li>
     * <li>Path (String): the folder or file path</li>
     * <li>Content ( + other application specific) attributes (String): String value of the content</li></ul>
     * @throws DirectoryServiceException
     */
    public HashMap[] listFSAll(String folderPath, boolean recursive, String filter) throws DirectoryServiceException;

    // recursively list the elements in a folder and all subfolders
    public ArrayList<HashMap> recursiveList(String path, boolean blnPath, boolean bln, String pattern) throws DirectoryServiceException;
    
    /** List all files (only) in a folder (recursive and non recursive)
     * @param folderPath the folder to list the files for.
     * @return An array of HashMaps. Each HashMap contains the following key/HashMapValue pairs:
     * <ul><li>name (String) : the name of the file
     * <li>path (String) : the path of the file
     * <li>content (byte[]) : the content of the file
     * <li>type (String) : the type of the file
     * <li>id (Date) : the date &amp; time created of the file
     * <li>version (long) : the version of the file in the directory service
     * <li>metaattributes (Map) : a map of key/HashMapValue pairs for each meta attribute.</ul> 
     * @throws DirectoryServiceException 
     * 
     */
    public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException; 
    
    /** Store meta attributes for an element
     * 
     * @param path The path of the element to set meta attributes for
     * @param metaAttributes The meta attributes to store
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
     */
    public void setMetaAttributes(String path, HashMap metaAttributes) throws DirectoryServiceException;
    
    /** Retrieve meta attributes for an element
     * 
     * @param path The path of the element to retrieve meta attributes for
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
     */
    public HashMap getMetaAttributes(String path) throws DirectoryServiceException;

    /** Configure back reference types
     * 
     * 
     * @throws DirectoryServiceException
     */
    public void setBackReferenceTypes(String[] types) throws DirectoryServiceException;
    
    /** Retrieve back reference types
     * 
     * 
     * @throws DirectoryServiceException
     */
    public String[] getBackReferenceTypes() throws DirectoryServiceException;
    
    /** Flush and reset back references database.
     * 
     *   No back reference will be maintained until rebuildBackReferences
     *   is called.
     * @throws DirectoryServiceException
     */
    public void resetBackReferences() throws DirectoryServiceException;
    
    /** Flush back reference for types set by setBackReferenceTypes and 
     * add references for existing documents of those types.
     * 
     * @throws DirectoryServiceException
     */
    public void rebuildBackReferences() throws DirectoryServiceException;

    
    /** Set a storage hint which may be used to apply an implementation specific
     * storage hint to the path
     * 
     * @param hintName - The named hint
     * @throws DirectoryServiceException
     */
    public void setStorageHint(String path, String hintName) throws DirectoryServiceException;
    
    /** Apply an implementation specific storage hint to the path
     * 
     * An implementation after a successful application of the storage hint
     * will ignore any other backrefererence, meta-attribute or other hints.
     * @param hintName property name
     * @param hintValue property value
     * @throws DirectoryServiceException
     */
    public void setStorageHint(String path, String hintName, String hintValue) throws DirectoryServiceException;
    
    /** Apply an implementation specific storage hint to the path, the hint value is available 
     * in the element metaattribute named hintName 
     *
     * See the implementaitons documentation for a list of supported hints
     * @param hintName - The named hint
     * @throws DirectoryServiceException
     */
    public void setComplexStorageHint(String path, String hintName) throws DirectoryServiceException;
    
    
    /** Get those Framework elements that match the selection criteria specified in the Query
     * 
     * Returns IDirElement (w/o blob)
     * @param query The query
     * @param includeFolders whether or not to include folders in the returned set of elements
     * @throws DirectoryServiceException
     */
    public IDirElement[] getFSElements(Query query, boolean resolveReferences, boolean includeFolders) throws DirectoryServiceException;
    
    /** retrieve meta elements
     * 
     * 
     * @throws DirectoryServiceException
     */
    public IDirElement[] getFSElements(Query query, boolean resolveReferences) throws DirectoryServiceException;

    /**
     * @param qbin the query inbound
     * @param resolveReferences whether or not to resolve references in the elements
     * @param includeFolders whether or not to include folders in the returned set of elements
     * @param qb Query batch specifying threshold and paging
     * @return the query result with subset of results at query cursor
     * @throws DirectoryServiceException
     */
    public QueryBatch getFSElements(Query qbin, boolean resolveReferences, boolean includeFolders, QueryBatch qb) throws DirectoryServiceException;
    
    /** Retrieve an element from the file system
     * 
     * 
     * @param path
     * @param resolveReferences whether or not to resolve references in the element
     * @return
     * @throws DirectoryServiceException
     */
    public IDirElement getFSElement(String path, boolean resolveReferences) throws DirectoryServiceException;
    
    /** Returns a list of references to this path in the form of a AttributeName list where
     * 
     *  pathName is the reference url 
     * @param path
     * @return an array of AttributeName 
     * @throws DirectoryServiceException
     */
    public AttributeName[] getReferences(String path) throws DirectoryServiceException;

    
    /** Retrieves all elements that are contained in folderPath.
     * 
     * @param folderPath The folder to list all attributes for
     * @param blnRecursive whether or not the listing should be recursive
     * @return An array of IDirElement 
     * @throws DirectoryServiceException
     */
    public IDirElement[] getFSElements(String folderPath, boolean blnRecursive) throws DirectoryServiceException;
    
    
    /** Get the element referenced by path .
     * 
     * @param path Path is the path to the file
     * @param includeBlob If true, the returned element will have it's blob attached, if it has one, otherwise it will just have the versionToken
     * @return
     * @throws DirectoryServiceException
     */
    public IDirElement getFSElement(String path, boolean includeBlob, boolean resolveReferences) throws DirectoryServiceException;
    
    
    /** Get the element identity for the element referenced by path
     * 
     * @param path Path is the path to the file
     * @return the element identity
     * @throws DirectoryServiceException
     * @throws IllegalArgumentException
     */
    public IElementIdentity getFSIdentity(String path) throws DirectoryServiceException;
    
    /** Delete the element referenced by path
     * 
     * @param path Path is the path to the file
     * @return the identity of the deleted element
     * @throws DirectoryServiceException
     * @throws IllegalArgumentException
     */
    public IElementIdentity deleteFSElement(String path) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** Create an element represented by the IDirElement.
     * @param dirElem The element to be created in the directory service
     *
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
     */
    public INextVersionToken createFSElement(IDirElement dirElem) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** Updates an element with the changes represented by the IDeltaDirElement.
     * Only values that are non null or non empty are modified.
     * 
     * @param delta Changes to be applied to a document
     *
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
     */
    public INextVersionToken updateFSElement(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** Clone the source element and create the target element with the changes 
     * in memory.
     * This is essentially the same as a an in memory create followed by a createFSElement
     * @param source the source element from which to clone the target
     * @param target The target to create
     * 
     * @return the created element at target path
     * @throws DirectoryServiceException   
     */
    public IDirElement cloneFSElement(String source, String target) throws DirectoryServiceException, VersionOutofSyncException;
    
   /** Clone the source element and create the target element with the changes 
     * in memory
     * This is essentially the same as a an in memory create followed by a createFSElement
     * @param source the source element from which to clone the target
     * @param target The target to create
     * @return
     * @throws DirectoryServiceException   
     */
    public IDirElement cloneFSElement(IBasicElement source, String target) throws DirectoryServiceException, VersionOutofSyncException;
   
    /** Clone the source element and create the target element with the changes 
	 * in memory.
	 * This is essentially the same as a an in memory create followed by a createFSElement
	 * @param source the source element from which to clone the target
	 * @param target The target to create
	 * 
	 * @return the created element at target path
	 * @throws DirectoryServiceException   
	 */
    public IDirElement cloneFSElement(String source, String target, boolean clone) throws DirectoryServiceException, VersionOutofSyncException;
    
   /** Clone the source element and create the target element with the changes 
     * in memory
     * This is essentially the same as a an in memory create followed by a createFSElement
     * @param source the source element from which to clone the target
     * @param target The target to create
     * @return
     * @throws DirectoryServiceException   
     */
    public IDirElement cloneFSElement(IBasicElement source, String target, boolean clone) throws DirectoryServiceException, VersionOutofSyncException;
        
    
    /** Attach the blob in the given stream to the element
     * 
     * @param element
     * @param blobStream
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** attach the blob in the given byte array to the element
     * 
     * @param element
     * @param data
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    public void attachFSBlob(IBasicElement element, byte[] data) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** Copy the blob from the source to the target and return the created document
     * @param source the path to the source document
     * @param target the path in which to create the clone
     * @return
     */
    public IDirElement cloneFSBlob(String source, String target) throws DirectoryServiceException, VersionOutofSyncException;
    
    /**
     * get the stream blob
     * 
     */
    public IBlob getFSBlob(String path, boolean includeReferences) throws DirectoryServiceException;
    
    /**
     * returns a blob of files.
     * 
     * @param paths An array of paths to files including wild carded files only.
     * @return A blob containing the files referenced in paths 
     * @throws DirectoryServiceException
     */
    public IBlob getFiles(String[] paths) throws DirectoryServiceException;

    /**
     * Returns a blob of the files under path. The recrusive flag and filter play the same roles as
     * in listFSAll(String, boolean, String): the flag widens the listing to subfolders, and the
     * filter limits which folders and files are included. Unlike getFiles(String[]), this overload
     * takes one root path instead of a list of wildcarded file paths.
     */
    public IBlob getFiles(String path, boolean recrusive, String filter) throws DirectoryServiceException;

    /** detach the blob from the delta element and update the document
     * @param delta The delta containing the attributes to update and the ones to delete. 
     * A entry in the blob metadata with value=null, means that the corresponding document attribute will be deleted.
     * @throws DirectoryServiceException
     */
    public void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** create a subclass of source and attach it to path
     * 
     * @param source the document for which to create the subclass
     * @return the subclassed element
     * @throws DirectoryServiceException
     */
    public IDirElement subclassFSElement(IBasicElement source, String path) throws DirectoryServiceException, VersionOutofSyncException;

    /** remove the subclass element from path
     * 
     * @param path
     * @throws DirectoryServiceException
     */
    public void unSubclassFSElement(String path) throws DirectoryServiceException, VersionOutofSyncException;

    
    /** Create an instance of the IDSTransaction
     * 
     * @return
     */
    public IDSTransaction createTransaction();
    
    /** Executes the DSTransaction
     * 
     * @param  tx the IDSTransaction
     * @throws DirectoryServiceException
     * @throws IllegalArgumentException
     */
    public INextVersionToken executeTransaction(IDSTransaction tx) throws DirectoryServiceException, VersionOutofSyncException;
    
    /** Reverts the specified attributes to the template document
     * 
     * @param path
     * @param attributes
     * @return
     * @throws DirectoryServiceException
     */
    public IDirElement revertToTemplate(String path, AttributeName[] attributes) throws DirectoryServiceException;
    
    
    /** Get the Directory Service Specification version which this Directory 
     * implementation conforms to.
     * @return an int of the version number
     */
    public int getDirectoryServiceVersion();
    

    /**
     * Returns the domainID that enables the DirectoryService to determine which domain it is in.
     * @return the domainID
     * 
     */
    public String getDomain();

    /**
     * Converts the logicalPath to a storagePath
     * 
     * @param logicalPath
     * @return storagePath
     * @throws DirectoryServiceException
     */
    public String logicalToStorage(String logicalPath) throws DirectoryServiceException;
    
    /**
     * Converts the storagePath to a logicalPath
     * @param storagePath
     * @return logicalPath
     * @throws DirectoryServiceException
     */
    public String storageToLogical(String storagePath) throws DirectoryServiceException;
    
    /** Repairs the invalid references.
     * 
     * @param paths The paths of the elements whose references are repaired
     *
     * @throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
     */
    public void repairReferences(String[] paths) throws DirectoryServiceException;
    
    /**
     * Closes the DirectoryService and performs any and all necessary
     * shutdown and/or cleanup operations. 
     * @throws DirectoryServiceException 
     */
    public void close() throws DirectoryServiceException;
    
    /**
     * Suspends change notifications for a given path
     * @param path
     * @throws DirectoryServiceException 
     */
    public void suspendChangeNotifications(String path, String[] types) throws DirectoryServiceException;
    
    /**
     * Resumes change notifications for a given path.
     * @param path
     * @throws DirectoryServiceException 
     */
    public void resumeChangeNotifications(String path) throws DirectoryServiceException;
    
 
    /**
     * Resumes all change notifications.
     * @throws DirectoryServiceException 
     */
    public void resumeAllChangeNotifications() throws DirectoryServiceException;

}
