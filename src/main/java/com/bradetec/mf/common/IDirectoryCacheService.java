package com.bradetec.mf.common;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IView;

/**
 * The internal side of a directory service kept in the same process: storing the logical view and
 * reading an element with the elements stored under its name.
 */
public interface IDirectoryCacheService
{
    public IView storeViewInternal(IView view) throws DirectoryServiceException;

    /**
     * The result is an array because the elements stored under the name are returned along with
     * the element itself.
     */
    public IDirElement[] getElements(String elementName, boolean includeBlobs) throws DirectoryServiceException;
}
