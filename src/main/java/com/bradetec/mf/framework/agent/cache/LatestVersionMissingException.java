package com.bradetec.mf.framework.agent.cache;

/**
 * 
 * Thrown by the caches if there is an operation on a file in the cache that
 * requires the file to be the latest version but the cached file is not
 * the latest version per the database.
 *
 */
public class LatestVersionMissingException extends CacheException
{
    /**
     * Subtype of CacheException, so callers catching CacheException also see it.
     */
    public LatestVersionMissingException(String msg)
    {
        super(msg);
    }

    public LatestVersionMissingException(String msg, Throwable th)
    {
        super(msg, th);
    }
}
