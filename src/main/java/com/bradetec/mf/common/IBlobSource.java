package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * A source of blobs looked up by their logical name.
 */
public interface IBlobSource
{
    /**
     * The lookup takes the subscriber as well as the logical name, and failures raise
     * DirectoryServiceException.
     */
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws DirectoryServiceException;
}
