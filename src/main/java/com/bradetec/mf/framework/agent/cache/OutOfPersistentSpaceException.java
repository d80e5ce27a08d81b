package com.bradetec.mf.framework.agent.cache;

/**
 *  Exception thrown when the container runs out of space allocated to the 
 *  persistent cache file.
 */
public final class OutOfPersistentSpaceException
    extends PersistentCacheException
{
    /**
     * The persistent cache file has no room left in its allotted space.
     */
    public OutOfPersistentSpaceException(String msg)
    {
        super(msg);
    }
};
