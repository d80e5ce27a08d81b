package com.zenvenix;

/**
 * This class represents a segment of a database.
 *
 * @see Database
 * @see ObjectStoreConstants
 */
public abstract class Segment extends Placement implements ObjectStoreConstants {

    /**
     * Destroys the segment.
     */
    public abstract void destroy();

    /**
     * Indicates if this segment is destroyed.
     */
    public abstract boolean isDestroyed();

    /**
     * Return the segment number of this segment.
     */
    public abstract int getSegmentId();

    /**
     * Return the database containing this segment.
     * @return the containing database
     */
    public abstract Database getDatabase();

    /**
     * Return the size of this segment in bytes.
     */
    public abstract long getSizeInBytes();

    /**
     * Return <code>true</code> if the segment holds data internal to the access system.
     */
    public abstract boolean isInternal();

    /**
     * Create a new cluster in this segment.
     *
     * @return the new cluster
     */
    public abstract Cluster createCluster();

    /**
     * Return the default cluster for allocation of objects in this segment.
     *
     * @see #setDefaultCluster
     * @return the segment's default cluster
     */
    public abstract Cluster getDefaultCluster();

    /**
     * Sets the default cluster for allocation of objects in this segment.
     *
     * @see #getDefaultCluster
     */
    public abstract void setDefaultCluster(Cluster c);

    /**
     * Return the indicated cluster.
     * @param  val  the cluster number of the cluster to open
     * @return the  Cluster corresponding to val
     */
    public abstract Cluster getCluster(int val);

    /**
     * Return an iterator over the clusters in this segment.
     * @return an iterator of clusters
     */
    public abstract java.util.Iterator getClusters();

    /**
     * Returns true if the cluster with the given Id exists in this segment
     * @param  val  the cluster number of the cluster to open
     */
    public abstract boolean clusterExists(int val);


    public static Segment of(Object o) {
        // A null object is reported through throwNullArgumentException before the object manager
        // is asked.
        if (o==null)
            com.zenvenix.imp.Utilities.throwNullArgumentException(
                    "Segment", "of", "object");
        // Segment extends Placement, so the returned segment can be passed directly to
        // ObjectStore.migrate or setPlacementForSerialization.
        return com.zenvenix.imp.ObjectManager.segmentOf(o);
    }


    /**
     * Return an iterator over all objects in this segment.
     *
     * @return the objects
     */
    public abstract java.util.Iterator getObjects();

    public abstract java.util.Iterator getObjects(java.lang.Class c);

    public abstract java.util.Properties GC();
    public abstract java.util.Properties GC(java.util.Properties props);

    /**
     * Acquire a lock on the this segment.
     *
     * @param lockMode  the type of lock desired.
     * @param timeout  the maximum time to wait for this lock to be obtained
     */
    public abstract void acquireLock(int lockMode, int timeout);


    // ====================================
    // Constructors
    // ====================================
    protected Segment() {
    }

}
