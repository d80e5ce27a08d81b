package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Delivers a large blob chunk by chunk.
 */
public interface IChunkedBlobStreamer
{
    /**
     * @return the chunk of the blob of the element that starts at offset
     */
    public IBlob getBlob(String elementName, boolean forUpdate, int offset)
        throws DirectoryServiceException;

    /**
     * @return the chunk of the blob of the file system element that starts at offset
     */
    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset)
        throws DirectoryServiceException;
}
