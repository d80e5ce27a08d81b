package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * The directory service as a trigger sees it, inside the transaction that fired the trigger.
 */
public interface ITriggerDSContext
{
    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    /**
     * forUpdate asks for elements that are meant to be changed and stored back with setElement.
     */
    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException;

    public boolean directoryExists(String dirName) throws DirectoryServiceException;

    /**
     * Stores a changed element (its delta) in the transaction.
     */
    public void setElement(IDeltaElement delta) throws DirectoryServiceException;
}
