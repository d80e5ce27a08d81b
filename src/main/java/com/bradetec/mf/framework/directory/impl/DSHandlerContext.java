package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDSHandlerContext;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The directory service as the handlers see it: they keep their own elements in it.
 */
final class DSHandlerContext implements IDSHandlerContext
{
    /**
     * The engine the handlers write through. Its write methods are synchronized on it, so a
     * handler call made during a running write on that thread joins that write as a nested one.
     */
    private DirectoryService m_ds;

    DSHandlerContext(DirectoryService ds)
    {
        m_ds = ds;
    }

    public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException
    {
        return m_ds.getDefinedFolderMetaAttributes();
    }

    public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException
    {
        return m_ds.getDefinedElementMetaAttributes();
    }

    public boolean directoryExists(String dirName) throws DirectoryServiceException
    {
        return m_ds.directoryExists(dirName);
    }

    public void createDirectory(String dirName) throws DirectoryServiceException
    {
        m_ds.createDirectory(dirName);
    }

    public IDirElement getElement(String elementName) throws DirectoryServiceException
    {
        // The element always comes back read only (forUpdate false).
        return m_ds.getElement(elementName, false);
    }

    public void deleteElement(String elementName) throws DirectoryServiceException
    {
        // No delta view goes with the delete, so the view is left as it is.
        m_ds.deleteElement(elementName, null);
    }

    public void setElement(IBasicElement element) throws DirectoryServiceException
    {
        // No delta view goes with the change either; a whole element, a delta or a deleted element
        // is stored as it says.
        m_ds.setElement(element, null);
    }
}
