/*
 * Base for persistent clusters, holding the owning segment, the cluster id and the object manager.
 * destroy and acquireLock both synchronize on the monitor returned by om.checkCurrent() and check
 * that the current transaction is compatible. They then call abstract server methods that
 * subclasses implement. Object iteration is handed to PersistentObjectIterator.
 */
package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;

import java.util.Iterator;

public abstract class Cluster extends com.zenvenix.Cluster {

    public static final int EXPORTED_CLUSTER_ID = -4;


    protected final Segment segment;

    protected final int clusterId;

    protected final ObjectManager om;

    public com.zenvenix.Cluster getCluster() {
        return this;
    }

    public com.zenvenix.Segment getSegment() {
        return this.segment;
    }

    public com.zenvenix.Database getDatabase() {
        return segment.getDatabase();
    }

    public int getClusterId() {
        return this.clusterId;
    }


    protected Cluster(Segment seg, int cluid, ObjectManager oman) {
        segment = seg;
        clusterId = cluid;
        om = oman;
    }

    public Session getSession() {
        return segment.getSession();
    }

    /**
     * Steps run in order: update-transaction check, read-only database check, server check of the
     * cluster id, then dropping this cluster's cached objects before serverDestroy runs.
     */
    public void destroy() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.update);
            if (segment.getDatabase().getOpenMode() != UPDATE) {
                throw new UpdateReadOnlyException(
                                                  "Attempt to destroy a cluster in a database that was open read-only.");
            }

            segment.serverCheckCluster(clusterId);
            om.forgetObjectsInCluster(this,true);
            serverDestroy();
        }
    }

    public abstract void serverDestroy();

    /**
     * Arguments are validated before any lock or transaction state is touched.
     */
    public void acquireLock(int lockType, int timeoutMillis) {
        ObjectManager.checkAcquireLockArguments(lockType, timeoutMillis,
                                                "Cluster");
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(lockType);
            serverAcquireLock(lockType, timeoutMillis);
        }
    }

    public abstract void serverAcquireLock(int lockType, int timeoutMillis);

    public Iterator getObjects() {
        return new PersistentObjectIterator(this);
    }

    public Iterator getObjects(Class ofType) {
        return new PersistentObjectIterator(this, ofType);
    }

}
