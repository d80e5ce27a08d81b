package com.bradetec.mf.common.view;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.util.HashMap;

/**
 * The logical name space of the directory service: logical paths (folders and links of the view)
 * and the storage names they map to.
 */
public interface ILogicalNameSpace
{
    public void createFolder(String path) throws DirectoryServiceException;

    /**
     * Returns the storage name chosen for the new logical path.
     */
    public String createElement(String logicalPath, String elementType) throws DirectoryServiceException;

    public String logicalFromStorage(String storagePath) throws DirectoryServiceException;

    /**
     * Fails for the root and for folder paths, which have no single storage element.
     */
    public String storageFromLogical(String path) throws DirectoryServiceException;

    public void deleteElement(String path) throws DirectoryServiceException;

    /**
     * When elementUnderComplexConfig is true, the implementation only queues a delete notification
     * and leaves the view unchanged.
     */
    public void deleteElement(String path, boolean elementUnderComplexConfig) throws DirectoryServiceException;

    public void deleteFolder(String path) throws DirectoryServiceException;

    public String[] list(String folderPath) throws DirectoryServiceException;

    /**
     * @return 0 when path is not found, 1 for a folder, 2 for a complex element, 3 for a simple element
     */
    public int getNameSpaceType(String path);

    public void rename(String oldPath, String newPath) throws DirectoryServiceException;

    /**
     * The implementation returns null for the root and for plain folders.
     */
    public String folderToDirectory(String logical) throws DirectoryServiceException;

    /**
     * Only one listener is kept; subscribing again replaces the earlier one.
     */
    public void subscribe(INamingListener listener);

    public void unsubscribe();

    public void defineFolderMetaAttribute(String attributeName) throws DirectoryServiceException;

    public void defineElementMetaAttribute(String attributeName) throws DirectoryServiceException;

    public void setMetaAttributes(String elementName, HashMap newAttributes) throws DirectoryServiceException;

    public String[] getDefinedFolderMetaAttributes();

    public String[] getDefinedElementMetaAttributes();

    public HashMap getMetaAttributes(String elementName) throws DirectoryServiceException;
}
