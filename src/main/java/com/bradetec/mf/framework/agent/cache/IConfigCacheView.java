package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read-only access to cached elements, blob files and the directories of interest.
 */
public interface IConfigCacheView 
{
    public boolean isEmpty ();

    public boolean getInterestInDir (String dirName)
    throws CacheClosedException;

    public IElement getElement (String elementName)
    throws CacheClosedException;

    public IElement getElementByLogicalName (String elementName)
    throws CacheClosedException;
    
    /**
     * Gets the cache file by logical file name.
     * 
     * @param elementName element URN or the local name
     * @param forceCacheHit return null if the file is not in the cache
     * @return File object or null if not found in cache
     * @throws LatestVersionMissingException is thrown if forceCacheHit is true and the file is in the cache but the blob element is not the latest version per the database 
     */
    public File getFileByLogicalName (String elementName, boolean forceCacheHit)
    throws CacheException, LatestVersionMissingException;
    
    /**
     * Gets a cache file by logical name if it is in the cache, null otherwise
     * Behaves like getFileByLogicalName( elementName, false)
     * 
     * @param elementName element URN or the local name
     * @return a File object or null if not found in the cache
     * @throws CacheException
     */
    public File getAvailableFileByLogicalName (String elementName)
    throws CacheException;

    public IElementIdentity getElementIdentity (String elementName)
    throws CacheClosedException;

    public IElement [] getAllElements ()
    throws CacheClosedException;

    public IElement [] getAllElements (String dirName)
    throws CacheClosedException;

    /**
     * Returns identities only for the given directories.
     */
    public IElementIdentity [] getAllIdentities(ArrayList<String> dirNames)
    throws CacheClosedException;

    public String [] getAllInterestDirs ()
    throws CacheClosedException;

    public Long getDSBackupVersion();

    public HashMap getStorageToLogicalMap();

    /**
     * Deletes the entries named in toDelete from the cache, so it can throw persistence errors.
     */
    public void applyCorrections(HashMap toDelete)
    throws CacheClosedException, PersistentCacheException;

    public boolean isNonDS(IElement element);
    
    public boolean isDoNotCache(IElement element);
}
