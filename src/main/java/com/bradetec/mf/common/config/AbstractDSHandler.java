package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An incomplete implementation of the IDSHandler interfaces for extension by concrete handlers.
 * The concrete handlers extending this class only have to implement the methods, which
 * they support.
 */
public abstract class AbstractDSHandler implements IDSHandler {

    /**
     * Context handed in through setDSContext; it stays null until that method has been called.
     */
    protected IDSHandlerContext     m_dsContext;
    /**
     * Name assigned through setHandlerName; it stays null until then.
     */
    protected String                m_handlerName;

    /**
     * Sets the current directory service context on the handler. The Directory Service Context 
     * object consists of a number of properties specific to the handler.
     *
     * @param dsContext a dictionary of properties specific to the handler
     */
    public void setDSContext(IDSHandlerContext dsContext) throws DirectoryServiceException {
        // The context is stored as given, with no checks, and replaces any earlier one. Subclasses
        // that override this method need to keep the assignment if the inherited methods are to
        // see the context.
        m_dsContext = dsContext;
    }

    /**
     * Set the handler name on the DS handler.
     * @param handlerName
     */
    public final void setHandlerName(String handlerName) {
        // Final so every handler records its name the same way; subclasses read m_handlerName but
        // cannot change how it is set.
        m_handlerName = handlerName;
    }

    /**
     * Gets a particular DirElement that was stored earlier.
     *
     * @param path the path of the DirElement
     */
    public IDirElement getElement(String path)
        throws DirectoryServiceException
    {
        // Default for handlers that do not support element reads: the call fails with a checked
        // exception instead of returning null. Callers must treat "Not Implemented" as an
        // unsupported operation, not as a missing element.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a List of DirElement for all the components(without their blob) that 
     * match the specified criteria.
     * @param path
     */
    public IDirElement[] getAllElements(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default; no empty array is returned, so callers cannot confuse this with
        // a path that has no elements.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a List of the identifiers of component from the specified path.
     * @param path directory path to be listed
     */
    public IElementIdentity[] listElements(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default; subclasses that list elements must override this.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a List of the identifiers of all the sub directories under the specified path.
     * @param path where the list is to be retrieved
     */
    public IDirIdentity[] listDirectories(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default; subclasses must override this to list subdirectories.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a tree list of both sub directories and elements under the specified path.
     * @param path where the list is to be retrieved
     */
    public IIdentity[] listAll(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default; a subclass that supports listElements and listDirectories still
        // has to override this separately.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * renames an element or a folder in the directory.
     * @param name to be renamed
     * @param toName to which it should be renamed
     */
    public void rename(String name, String toName)
        throws DirectoryServiceException
    {
        // Unsupported by default; a rename through a handler that does not override this changes
        // nothing.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * creates a new folder under the specified path.
     * @param path where the folder is to be created
     */
    public void createFolder (String path, boolean recursive)
        throws DirectoryServiceException
    {
        // Unsupported by default. This overload and the single-argument one are independent, so a
        // subclass must override each one it supports.
        throw new DirectoryServiceException ("Not Implemented");
    }
    
    /**
     * Overload without the recursive flag. It does not delegate to the two-argument form, so
     * overriding only one of them leaves this one still throwing.
     */
    public void createFolder (String path)
        throws DirectoryServiceException
    {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }
    
    /**
     * deletes the folder 
     * @param name the directory to be deleted
     */
    public void deleteFolder (String name)
        throws DirectoryServiceException
    {
        // Unsupported by default; the folder is left as it was.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Retrieves a list of the names and properties of all folders beneath
     * the given folder.
     *
     * @param parentPath of folder in which names should be retrieved.
     * @return names of folders in the hierarchy
     */
    public HashMap[] listFolders(String parentPath)
        throws DirectoryServiceException
    {
        // Unsupported by default; the declared result is an array of property maps, one per
        // folder.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns an array of hashmaps of the file objects from the specified path.
     * @param path of folder
     */
    public HashMap[] listFSAll(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default; shares its name with the four-argument listFSAll, but each must
        // be overridden on its own.
        throw new DirectoryServiceException ("Not Implemented");
    }


    /**
     * Retrieves a list of the names and properties of all directories
     * immediately beneath the given folder (different than list below).
     *
     * @param path of folder in which names should be retrieved.
     * @return names of folders in the hierarchy
     */
    public ArrayList listFSAll(String path, boolean includeFiles, boolean includeFolders,
                               String fileFilterCriteria) 
    throws DirectoryServiceException {
        // Unsupported by default; the filter arguments are ignored here.
        throw new DirectoryServiceException ("Not Implemented");
    }


    /**
     * Returns an array of hashmaps of the files from the specified path.
     * @param path of folder in which names should be retrieved.
     * @return names of files
     */
    public HashMap[] listFSElements(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }


    /**
     * Sets the metadata attributes listed as the elements and their corresponding values.
     *
     * @param path Path of the directory whose metadata needs to be set
     * @param elementAttribs Hashmap of attributes and their values. Only system attributes
     *                       are allowed as keys
     */
    public void setMetaAttributes(String path, HashMap elementAttribs)
        throws DirectoryServiceException
    {
        // Unsupported by default; no attributes are written.
        throw new DirectoryServiceException ("Not Implemented");
    }
    
    /**
     * Gets the metadata attributes listed as the elements and their corresponding values.
     *
     * @param path Path of the element whose metadata is to be retrieved
     * @return metaAttributes HashMap of attributes and their values. Only system attributes
     *                        are allowed as keys
     */
    public HashMap getMetaAttributes(String path)
    throws DirectoryServiceException
    {
        // Unsupported by default; no empty map is returned.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a FSElement that was stored earlier.
     *
     * @param path the path of the BFileObject
     * @param includeAttribs a boolean indicating if the attributes need to be included
     */
    public IDirElement getFSElement(String path, boolean includeAttribs)
        throws DirectoryServiceException
    {
        // Unsupported by default. The three-argument getFSElement is separate and also throws.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /*
     * Returns an array of FSElements that were stored earlier.
     *
     * @param path the path of the BFileObject
     * @param includeAttribs a boolean indicating if the attributes need to be included
     *
     */
    public IDirElement[] getFSElements(String path, boolean includeAttribs) throws
            DirectoryServiceException {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Returns a FSElement that was stored earlier.
     *
     * @param path the path of the BFileObject
     * @param includeAttribs a boolean indicating if the attributes need to be included
     * @param includeBlobs a boolean indicating if the blobs need to be included
     */
    public IDirElement getFSElement(String path,
                                    boolean includeAttribs,
                                    boolean includeBlobs)
        throws DirectoryServiceException
    {
        // Unsupported by default; it does not forward to the two-argument overload.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * returns an identity of the FSElement that was stored earlier.
     *
     * @param path the path of the FSElement
     */
    public IElementIdentity getFSIdentity(String path)
        throws DirectoryServiceException
    {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /** deletes the FSElement from the Folder.
     * @param path of the FSElement
     * @throws DirectoryServiceException if exception occurs
     * @throws VersionOutofSyncException if unable to sync
     */
    public IElementIdentity deleteFSElement(String path)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Declares VersionOutofSyncException for subclasses, but this default only ever throws
        // DirectoryServiceException.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Creates a file object in the hierarchy. If the path does not exist it gets created.
     * The client can then attach blobs to it. As the same interface is used to insert or update,
     * the version should match in case of Update
     *
     * @param fsElement FSElement to be stored in the Directory Service
     */
    public INextVersionToken createFSElement(IDirElement fsElement)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Unsupported by default; nothing is stored and no version token is issued.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Updates the file object in the hierarchy. If the path does not exist it gets created.
     * The client must have received the version from a previous get call in order to update.
     *
     * @param deltaFSElement FSElement to be updated in the Directory Service
     */
    public INextVersionToken updateFSElement(IDeltaDirElement deltaFSElement)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Unsupported by default; the delta is ignored.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * attaches the specified blob to the FSElement
     * @param dirElement where the blob is to be attached
     * @param blobStream inputstream of the blob
     */
    public void attachFSBlob(IBasicElement dirElement, InputStream blobStream)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Unsupported by default; the stream is neither read nor closed here, so the caller still
        // owns it.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * attaches the specified blob to the FSElement
     * @param dirElement where the blob is to be attached to
     * @param value byte array of the physical blob
     */
    public void attachFSBlob(IBasicElement dirElement, byte[] value)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * gets the blob from a directory/Element location
     * @param path of FSElement from where the blob is to be retrieved
     * @param isDirectory boolean value to indicate whether this is a Directory or not
     */
    public IBlob getFSBlob(String path, boolean isDirectory)
        throws DirectoryServiceException
    {
        // Unsupported by default; the flagged overload getFSBlob(path, isDirectory, blobFlags) is
        // separate.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Blob lookup with flags. It is unsupported by default and does not delegate to the getFSBlob
     * overloads.
     */
    public IBlob getBlob(String directoryPath, boolean isDirectory, int blobFlags)
        throws DirectoryServiceException {

        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * Blob lookup by a logical attribute name instead of a path; unsupported by default.
     */
    public IBlob getBlobByLogicalName (String logicalAttributeName) 
    throws DirectoryServiceException {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * gets the blob from a directory/Element location
     * @param path of FSElement from where the blob is to be retrieved
     * @param isDirectory boolean value to indicate whether this is a Directory or not
     */
    public IBlob getFSBlob(String path, boolean isDirectory, int blobFlags)
        throws DirectoryServiceException
    {
        // Unsupported by default.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * removes the blob from the specified FSElement
     * @param fsElement the FSElement whose blob is to be removed
     */
    public void detachFSBlob(IDeltaDirElement fsElement)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Unsupported by default; the element keeps its blob.
        throw new DirectoryServiceException ("Not Implemented");
    }

    /**
     * appends the given buffer of the blob to the FSElement. If the FSElement does not exist,
     * it will be created.
     * @param fsElement whose blob is to be appended
     * @param buffer physical buffer of the byte[]
     * @param bufferLenght of the buffer
     * @param isFinished whether this is the last buffer
     */
    public void appendFSBlob(IBasicElement fsElement,
                             byte[] buffer,
                             int bufferLenght,
                             boolean isFinished)
        throws DirectoryServiceException
    {
        // Unsupported by default. Chunked appends through a handler that does not override this
        // fail on the first buffer.
        throw new DirectoryServiceException ("Not Implemented");
    }
    
    /**
     * Unlike the other operations, this one is a silent no-op instead of throwing, so subscribing
     * to a handler that does not override it succeeds but yields no notifications.
     */
    public void subscribe (INamingListener listner)
    {
    }
    
    /**
     * No-op by default; listeners passed to subscribe are not kept here, so there is nobody to
     * notify.
     */
    public void doNotify(){
    }

}
