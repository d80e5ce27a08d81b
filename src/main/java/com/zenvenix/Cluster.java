/*
 * Abstract placement for a cluster of objects within a segment; subclasses supply its id, size,
 * segment, destruction, object iteration and locking, while the static of() maps an object to its
 * cluster.
 */
package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

public abstract class Cluster extends Placement implements ObjectStoreConstants {

    public abstract void destroy();
    public abstract boolean isDestroyed();

    /**
     * Gets this cluster's numerical identifier.
     */
    public abstract int getClusterId();

    public abstract Segment getSegment();
    public abstract long getSizeInBytes();

    /**
     * The null check goes through Utilities.throwNullArgumentException, and the lookup itself is
     * done by ObjectManager.clusterOf.
     */
    public static Cluster of(Object object) {
        if (object == null)
            Utilities.throwNullArgumentException("Cluster", "of", "object");
        return ObjectManager.clusterOf(object);
    }
    
    public abstract Iterator getObjects();
    public abstract Iterator getObjects(Class type);
    
    public abstract void acquireLock(int mode, int wait);
    
    protected Cluster() {
    }
}
