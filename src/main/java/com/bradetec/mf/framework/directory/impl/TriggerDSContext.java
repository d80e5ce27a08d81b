package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * The directory service as a trigger sees it while the change it is told of runs: it reads the
 * changed data and its own updates join the change.
 */
class TriggerDSContext implements ITriggerDSContext
{
    /**
     * Every call below is passed on to this service. Subclasses in this package share the same
     * instance.
     */
    DirectoryService m_ds;

    TriggerDSContext(DirectoryService ds)
    {
        m_ds = ds;
    }

    public IDirElement getElement(String elementName) throws DirectoryServiceException
    {
        // The second argument is always false here, while getElements passes on the caller's
        // forUpdate flag.
        return m_ds.getElement(elementName, false);
    }

    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException
    {
        return m_ds.getElements(query, forUpdate);
    }

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException
    {
        return m_ds.listElements(dirName);
    }

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException
    {
        return m_ds.listDirectories(dirName);
    }

    public boolean directoryExists(String dirName) throws DirectoryServiceException
    {
        return m_ds.directoryExists(dirName);
    }

    public void setElement(IDeltaElement delta) throws DirectoryServiceException
    {
        // Updates made through this context always pass null as the second argument.
        m_ds.setElement(delta, null);
    }
}
