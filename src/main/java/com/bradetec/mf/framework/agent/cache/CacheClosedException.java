package com.bradetec.mf.framework.agent.cache;

/**
 * Exception thrown when an operation is attempted on a closed cache object.
 */
public final class CacheClosedException extends CacheException
{
    /**
     * Signals use of a cache object after it has been closed.
     */
    public CacheClosedException(String msg)
    {
        super(msg);
    }
};
