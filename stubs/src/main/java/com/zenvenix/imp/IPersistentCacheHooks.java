// Stand-in for the object store's cache hooks interface (com.zenvenix.imp.IPersistentCacheHooks),
// written from ObjectManager, which calls it when an object goes into and comes back out of the
// object cache, and from the OS collections that implement it.
package com.zenvenix.imp;

public interface IPersistentCacheHooks {

    void preFlushContentsToCache();

    void postInitializeContentsFromCache();
}
