package com.bradetec.mf.framework.agent.cache;

/**
 *  Exception thrown when there is a problem with the persistent storage of a cache.
 */
public class PersistentCacheException extends CacheException
{
    /**
     * Base for storage failures such as a locked directory or exhausted space.
     */
    public PersistentCacheException(String msg)
    {
        super(msg);
    }

    public PersistentCacheException(String msg, Throwable th)
    {
        super(msg, th);
    }
}
