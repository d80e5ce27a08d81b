/*
 * Declares a configuration cache: storing, deleting and renaming elements and blobs by name or
 * logical name, tracking directories of interest, and handing out a read view through
 * getCacheView. Methods that declare CacheClosedException are meant to be called before close, and
 * those that touch stored data may fail with PersistentCacheException.
 */
package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.io.File;

public interface IConfigCache
{

    public File getCacheRootDirectory ();

    public File getNativeLibDirectory()
    throws CacheClosedException;

    public void clearNativeLibraryDirectory()
    throws CacheClosedException, PersistentCacheException;

    public IConfigCacheView getCacheView ()
    throws CacheClosedException;

    public void setInterestInDir (String dirName)
    throws CacheClosedException, PersistentCacheException;

    /**
     * Writes through setElement, setElements and the logical-name setters declare
     * VersionOutofSyncException, so callers must handle a version conflict on each write.
     */
    public IBasicElement setElement (IBasicElement element)
    throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

    public IBasicElement setElementByLogicalName (String logicalName, IBasicElement element)
    throws CacheClosedException, PersistentCacheException, VersionOutofSyncException;

    public void setBlobByLogicalName(String logicalName, IBlob blob, boolean isCompressed)
    throws CacheClosedException, PersistentCacheException, VersionOutofSyncException;

    /**
     * Same as the three-argument overload but with an extra isLocal flag passed by the caller.
     */
    public void setBlobByLogicalName(String logicalName, IBlob blob, boolean isCompressed, boolean isLocal)
    throws CacheClosedException, PersistentCacheException, VersionOutofSyncException;

    public IBasicElement[] setElements (IElement [] elements)
    throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

    public void deleteElement (String elementName)
    throws CacheClosedException, PersistentCacheException;

    public void deleteElements (String [] elementNames)
    throws CacheClosedException, PersistentCacheException;

    public void close ()
    throws PersistentCacheException;

    /**
     * Neither this nor getCacheRootDirectory declares a checked exception, so callers need no
     * handler for them.
     */
    public void adjustSize (Integer size);

    public void setDSBackupVersion(Long bVersion) throws PersistentCacheException;

    public boolean storeFile (String path, String name)
    throws PersistentCacheException;

    public String storageToLogical (String storageFileName);

    /**
     * Returns a String array and can fail either because the cache is closed or because storage
     * fails.
     */
    public String[] rename(String fromDir, String toDir)
    throws CacheClosedException, PersistentCacheException;
    
    public File storeBlobTemporarily(IBlob blob)
		    throws CacheClosedException, PersistentCacheException;

}
