package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/**
 * Pro version Cluster. This class represents the cluster of
 * database objects allocated in a segment. Instances of this class are
 * "first class" Java objects that can be allocated, referenced by Java,
 * persisted, and so on.
 *
 * @see com.zenvenix.Database#getDefaultSegment
 * @see Segment
 * @see ObjectStore
 *
 */

public class Cluster extends com.zenvenix.imp.Cluster
{

    /**
     * Every Cluster is built with this id, so each segment holds exactly one cluster.
     */
    public final static int THE_CLUSTER_ID = 0;

    // public methods

    /**
     * Not supported: the default cluster is the only cluster and
     * cannot be destroyed.  Throws ClusterException if called.
     *
     * @exception ClusterException
     *                    always
     */
    public void destroy()
    {
        throw new ClusterException("Attempt to destroy the default cluster (there is only one cluster in PSE).");
    }

    /**
     * Not supported in Pro version.  Throws ClusterException
     * if called.
     *
     * @exception ClusterException
     *                    destroying a cluster is not supported
     *                    in the Pro version
     */
    public final void serverDestroy()
    {
        throw new ClusterException("Destroying a cluster is not supported in the " + "Pro version.");
    }

    /**
     * Returns false because there is only one (never destroyed)
     * cluster
     *
     * @return     false
     */
    public boolean isDestroyed()
    {
        return false;
    }

    /**
     * Returns the size (in bytes) of the database.
     * Note that the size for a database is the same as the size for
     * it's containing segment (which includes the size of the clusters
     * it contains).
     *
     */
    public long getSizeInBytes()
    {
        // Reports the whole database's size, since its single segment and cluster make up the
        // entire database.
        return ((com.zenvenix.imp.Database) segment.getDatabase()).serverGetSizeInBytes();
    }

    /**
     * Acquires a lock by delegating to the containing segment.
     *
     * @param     lockType        requested lock type
     * @param     timeoutMillis   number of milliseconds to wait
     */
    final public void serverAcquireLock(int lockType, int timeoutMillis)
    {
        // ClusterId not relevant here
        segment.serverAcquireLock(lockType, timeoutMillis);
    }

    /**
     *
     * Creates an instance of this class. This is for internal
     * use only.
     *
     */
    Cluster(Segment segment, ObjectManager om)
    {
        // Cluster id is always THE_CLUSTER_ID; callers cannot choose another.
        super(segment, THE_CLUSTER_ID, om);
    }

} // end class Cluster
