package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * What the directory service gives a handler: access to its own store for the handler's state.
 */
public interface IDSHandlerContext
{
    /**
     * @return the names of the meta attributes that folders may carry
     */
    public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException;

    /**
     * @return the names of the meta attributes that elements may carry
     */
    public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException;

    /**
     * Together with createDirectory and setElement, lets a handler keep its own folders and
     * elements inside the service's store.
     */
    public boolean directoryExists(String dirName) throws DirectoryServiceException;

    public void createDirectory(String dirName) throws DirectoryServiceException;

    /**
     * @return the element, or null if there is none
     */
    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    /**
     * Counterpart of setElement for state the handler no longer needs.
     */
    public void deleteElement(String elementName) throws DirectoryServiceException;

    /**
     * Stores a new element or the delta of a changed one.
     */
    public void setElement(IBasicElement element) throws DirectoryServiceException;
}
