/*
 * Base checked exception for cache failures, carrying a message and optionally a cause.
 */
package com.bradetec.mf.framework.agent.cache;

public class CacheException
    extends Exception
{
    public CacheException(String msg)
    {
        super(msg);
    }

    public CacheException(String msg, Throwable th)
    {
        super(msg, th);
    }

}
