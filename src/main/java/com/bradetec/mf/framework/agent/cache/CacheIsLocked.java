package com.bradetec.mf.framework.agent.cache;

/**
 *  Exception thrown if one attempts to construct a cache on a directory
 *  which is already maintained as cache by another process 
 */
public final class CacheIsLocked
    extends PersistentCacheException
{
    /**
     * Raised when another process already maintains the cache directory.
     */
    public CacheIsLocked(String msg)
    {
        super(msg);
    }
};
