package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * A directory service opened on its storage outside any container (tools, upgrade): the one who
 * opened it closes it.
 */
public interface IContainerlessDS
{
    /**
     * IDirectoryService adds close(boolean flush) beside this plain close.
     */
    public void close() throws DirectoryServiceException;
}
