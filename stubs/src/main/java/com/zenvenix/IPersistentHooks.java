// Stand-in for the object store's life-cycle hooks interface (com.zenvenix.IPersistentHooks),
// written from its callers (ObjectStore.destroy, ObjectManager) and implementors (Persistent).
package com.zenvenix;

public interface IPersistentHooks {

    void postInitializeContents();

    void preFlushContents();

    void preClearContents();

    void preDestroyPersistent();
}
