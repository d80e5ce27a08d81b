package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.framework.agent.cache.impl.ConfigCache;

public final class ConfigCacheFactory
{
    /**
     * Create an instance of a non-persistent cache.
     */
    public static IConfigCache createCache ()
    {
        return new ConfigCache();
    }

    /**
     * Create an instance of a persistent cache.
     *
     * @param dirName   The directory where the cache's contents are stored.
     *
     * @param password  Use this password to protect the cache file.
     *
     * @throws PersistentCacheException If the specified directory cannot be used.
     */
    public static IConfigCache createCache (String dirName, String password)
        throws PersistentCacheException
    {
        // Passing false opens the cache in the directory, where createNewCache passes true to ask
        // for a new one.
        return new ConfigCache (dirName, password, false);
    }

    /**
     * Create a new persistent cache.
     *
     * @param dirName   The directory where the cache contents are stored.
     *
     * @param password  Use this password to protect the cache file.
     *
     * @throws PersistentCacheException If the specified directory cannot be used.
     */
    public static IConfigCache createNewCache (String dirName, String password)
        throws PersistentCacheException
    {
        return new ConfigCache (dirName, password, true);
    }

    /**
     * Persistent cache whose blob storage is capped at maxBlobCacheSize bytes; in the size manager
     * a cap of 0 means unlimited.
     */
    public static IConfigCache createCache (String dirName, String password, long maxBlobCacheSize)
        throws PersistentCacheException
    {
        return new ConfigCache (dirName, password, maxBlobCacheSize);
    }

}
