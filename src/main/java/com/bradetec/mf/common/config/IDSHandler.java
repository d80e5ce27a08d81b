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
 * A plug-in of the directory service that serves a part of the name space (e.g. a file system)
 * from its own store.
 */
public interface IDSHandler
{
    /**
     * Gives the handler access to the directory service's own store, where it keeps its state.
     */
    public void setDSContext(IDSHandlerContext dsContext) throws DirectoryServiceException;

    public void setHandlerName(String handlerName);

    public IDirElement getElement(String path) throws DirectoryServiceException;

    public IDirElement[] getAllElements(String path) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String path) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String path) throws DirectoryServiceException;

    public IIdentity[] listAll(String path) throws DirectoryServiceException;

    public void rename(String name, String toName) throws DirectoryServiceException;

    public void createFolder(String path, boolean recursive) throws DirectoryServiceException;

    public void createFolder(String path) throws DirectoryServiceException;

    public void deleteFolder(String name) throws DirectoryServiceException;

    public HashMap[] listFolders(String parentPath) throws DirectoryServiceException;

    public HashMap[] listFSAll(String path) throws DirectoryServiceException;

    /**
     * The two flags choose files, folders or both; fileFilterCriteria narrows the files listed.
     */
    public ArrayList listFSAll(String path, boolean includeFiles, boolean includeFolders, String fileFilterCriteria)
        throws DirectoryServiceException;

    public HashMap[] listFSElements(String path) throws DirectoryServiceException;

    public void setMetaAttributes(String path, HashMap elementAttribs) throws DirectoryServiceException;

    public HashMap getMetaAttributes(String path) throws DirectoryServiceException;

    public IDirElement getFSElement(String path, boolean includeAttribs) throws DirectoryServiceException;

    public IDirElement[] getFSElements(String path, boolean includeAttribs) throws DirectoryServiceException;

    /**
     * includeBlobs also loads the attached blob content.
     */
    public IDirElement getFSElement(String path, boolean includeAttribs, boolean includeBlobs)
        throws DirectoryServiceException;

    public IElementIdentity getFSIdentity(String path) throws DirectoryServiceException;

    /**
     * Returns the identity of the removed element; a version conflict is reported as
     * VersionOutofSyncException.
     */
    public IElementIdentity deleteFSElement(String path) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * The token lets the caller make the next version of the stored element.
     */
    public INextVersionToken createFSElement(IDirElement fsElement)
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Takes only the delta, and returns a token like createFSElement.
     */
    public INextVersionToken updateFSElement(IDeltaDirElement deltaFSElement)
        throws DirectoryServiceException, VersionOutofSyncException;

    public void attachFSBlob(IBasicElement dirElement, InputStream blobStream)
        throws DirectoryServiceException, VersionOutofSyncException;

    public void attachFSBlob(IBasicElement dirElement, byte[] value)
        throws DirectoryServiceException, VersionOutofSyncException;

    public IBlob getFSBlob(String path, boolean isDirectory) throws DirectoryServiceException;

    /**
     * offset picks the chunk to return, so a large blob can be read piece by piece.
     */
    public IBlob getBlob(String directoryPath, boolean isDirectory, int offset) throws DirectoryServiceException;

    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException;

    public IBlob getFSBlob(String path, boolean isDirectory, int offset) throws DirectoryServiceException;

    public void detachFSBlob(IDeltaDirElement fsElement) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Only bufferLength bytes of buffer are appended; isFinished is true on the last chunk.
     */
    public void appendFSBlob(IBasicElement fsElement, byte[] buffer, int bufferLength, boolean isFinished)
        throws DirectoryServiceException;

    /**
     * Registers the listener told of the naming changes the handler makes.
     */
    public void subscribe(INamingListener listener);

    /**
     * Sends the naming notifications collected since the last call.
     */
    public void doNotify();
}
