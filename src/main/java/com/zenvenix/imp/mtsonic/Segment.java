package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClusterException;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.SegmentException;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;

import java.io.IOException;
import java.util.Properties;

/**
 * Storage wrapper for the single segment of a database. Exactly one cluster exists per segment,
 * created in the constructor and never replaced.
 */
public final class Segment extends com.zenvenix.imp.Segment {
    public static final int THE_SEGMENT_ID = 0;
    public Cluster theCluster;
    Server sv;

    /** Deleting a segment is not supported in the PSE Pro version. */
    public final void serverDestroy() {
        throw new SegmentException("Destroying a segment is not supported in the Pro version.");
    }

    /** Get the current size of this segment in bytes.
        @return The size in bytes reported by the database. */
    public final long serverGetSizeInBytes() {
        return database.serverGetSizeInBytes();
    }

    /** Get the default cluster; there is only one per segment.
        @return The default cluster. */
    public com.zenvenix.Cluster getDefaultCluster() {
        // The transaction check and the read check run while holding whatever object
        // om.checkCurrent() returns.
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            ((Database)database).assureRead("get default cluster");
            // This is the same instance on every call, because the constructor creates theCluster
            // only once.
            return theCluster;
        }
    }

    /** Get the IDs for all the clusters in this segment.
        PSE Pro has only one cluster per segment; its ID is always 0.
        @return A 1-element array whose only element is 0.
    */
    protected int[] serverGetClusters() {
        ((Database)database).assureOpen("get clusters");
        int[] cluids = { 0 };
        return cluids;
    }

    /** Get the default cluster ID for this segment; in PSE Pro this is always 0.
        Any attempt to use a cluster ID other than 0 will result in an exception.
        @return The default cluster ID; in PSE Pro, this is always 0.
    */
    public int serverGetDefaultClusterId() {
        ((Database)database).assureOpen("get the default cluster");
        return 0;
    }

    /** Set the default cluster ID for this segment; in PSE Pro this is always 0.
        Any attempt to use a cluster ID other than 0 will result in an exception.
        @param clusterId The cluster ID to set; must be 0 in PSE Pro. */
    public void serverSetDefaultClusterId(int clusterId) {
        ((Database)database).assureOpen("set the default cluster");
        // Passing 0 does nothing, since 0 is already the only cluster; any other ID throws.
        if (clusterId != 0)
            throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
    }

    /** Creating a new cluster is not supported in PSE Pro.
        There is only the default cluster, which is always ID 0. */
    public com.zenvenix.imp.Cluster serverCreateNewCluster() {
        throw new ClusterException("Creating a non-default cluster is not supported in the Pro version.");
    }

    /** Get the cluster wrapper for an existing cluster (actually, the default cluster).
        PSE Pro has only one cluster per segment.
        @param clusterId The cluster ID to create the wrapper for. Must be 0.
        @return The cluster wrapper. */
    public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId) {
        ((Database)database).assureOpen("create a cluster");
        if (clusterId != 0)
            throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
        // Returns the existing default cluster rather than a new wrapper, so callers share one
        // Cluster object.
        return theCluster;
    }

    /** Check that the given cluster exists.
        PSE Pro has only the default cluster, identified by ID 0.
        @param clusterId The ID of the cluster to check for. Must be 0.
	@throws ClusterNotFoundException if the cluster is not 0. */
    public void serverCheckCluster(int clusterId) {
        ((Database)database).assureOpen("check a cluster");
        // Unlike the other cluster checks, this one also requires a transaction in progress.
        Transaction.assure("check a cluster");
        if (clusterId != 0)
            throw new ClusterNotFoundException("Cluster " + clusterId + " was not found.");
    }

    /** Check whether the given cluster exists.
        PSE Pro has only the default cluster, identified by ID 0.
        @param clusterId The ID of the cluster to check for. Must be 0.
        @return true if the cluster is 0, false otherwise. */
    public boolean serverClusterExists(int clusterId) {
        ((Database)database).assureOpen("check cluster exists");
        // Same rule as serverCheckCluster, except that an unknown ID returns false instead of
        // throwing.
        Transaction.assure("check cluster exists");
        if (clusterId != 0)
            return false;
        return true;
    }

    /** Get the next object in this segment's cluster.
        @param exportedObjectReferences The reference of the next object is encoded into this buffer.
	@param ignore The cluster containing the objects to be fetched; ignored
	since there is only one cluster per segment.
	@param lastReceived The oref of the last object that had been fetched.
	@return 1 if an object was found, 0 if there are no more objects. */
    public final int serverGetObjects(byte[] exportedObjectReferences,
				      com.zenvenix.imp.Cluster ignore,
				      ObjectReference lastReceived) {
        // The cluster argument is dropped, because the segment's only cluster is always the one
        // searched.
        return serverGetObjects(exportedObjectReferences, lastReceived);
    }

    /** Get the next object in this segment.
        @param exportedObjectReferences The reference of the next object is encoded into this buffer.
	@param lastReceived The oref of the last object that had been fetched.
	@return 1 if an object was found, 0 if there are no more objects. */
    public final int serverGetObjects(byte[] exportedObjectReferences,
				      ObjectReference lastReceived) {
	// Each call finds at most one object: the first valid oid after lastReceived. Callers page
	// through the segment by passing back the reference they just got.
	Transaction.assure("get objects in segment");
	if (sv.currentDatabase == null) {
	    throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
	}
	try {
	    // A null lastReceived starts the scan at -1, before any object location.
	    long lastLocation = (lastReceived == null) ? -1L : lastReceived.getLocation();
	    long nextObject = sv.objectTable.nextValidOid(lastLocation);
	    if (nextObject == -1L) {
		return 0;
	    }
	    ObjectReference nextOref
		= sv.objectTable.getObjRef(nextObject, sv.currentDatabase.theSegment.theCluster, sv.om.objRefFactory.createMutating());
	    // The reference is always written at offset 0, so the buffer must hold at least one
	    // encoded reference (om.objectAccess.referenceSize bytes).
	    om.objectAccess.encodeObjRef(exportedObjectReferences, 0, nextOref);
	} catch (IOException IOE) {
	    // IOFailure always throws, so the return of 1 below is reached only after a successful
	    // encode.
	    sv.IOFailure(IOE);
	}
	return 1;
    }

    /** Get the next object in this segment having one of the given type codes.
        @param exportedObjectReferences The reference of the next object is encoded into this buffer.
	@param ignore The cluster containing the objects to be fetched; ignored
	since there is only one cluster per segment.
	@param lastReceived The oref of the last object that had been fetched.
	@param AFTs The type code(s) of the objects to get.
	@param sizeLimits Object sizes used to narrow the search, or null.
	@param isArrayType Whether the wanted objects are arrays of the given element type codes.
	@return 1 if an object was found, 0 if there are no more objects. */
    public final int serverGetObjects(byte[] exportedObjectReferences,
				      com.zenvenix.imp.Cluster ignore,
				      ObjectReference lastReceived,
				      BitSet AFTs,
				      int[] sizeLimits,
				      boolean isArrayType) {
	return serverGetObjects(exportedObjectReferences, lastReceived, AFTs, sizeLimits, isArrayType);
    }

    /** Get the next object in this segment having one of the given type codes.
        @param exportedObjectReferences The reference of the next object is encoded into this buffer.
	@param lastReceived The oref of the last object that had been fetched.
	@param AFTs The type code(s) of the objects to get.
	@param sizeLimits Object sizes used to narrow the search, or null.
	@param isArrayType Whether the wanted objects are arrays of the given element type codes.
	@return 1 if an object was found, 0 if there are no more objects. */
    public final int serverGetObjects(byte[] exportedObjectReferences,
				      ObjectReference lastReceived,
				      BitSet AFTs,
				      int[] sizeLimits,
				      boolean isArrayType) {
	Transaction.assure("get objects in segment");
	if (sv.currentDatabase == null) {
	    throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");
	}
	try {
	    // Type code for arrays of String. If it is set in AFTs, String objects are wanted.
	    int stringArrayCode	= Utilities.arrayElementTypeCode(Utilities.getStringTypeCode());
	    boolean wantsString = AFTs.get(stringArrayCode);
	    boolean done = false;
	    while (!done) {
		long lastLocation = (lastReceived == null) ? -1L : lastReceived.getLocation();
		long nextObject;
		// The size-limited oid search is used only for non-array searches that exclude strings.
		// Otherwise every valid oid is visited and filtering is done by type code below.
		if ((sizeLimits == null) || isArrayType || wantsString) {
		    nextObject = sv.objectTable.nextValidOid(lastLocation);
		} else {
		    nextObject = sv.objectTable.nextValidOid(lastLocation, sizeLimits);
		}
		if (nextObject == -1L) {
		    return 0;
		}
		// Every skip below sets lastReceived to this object, so the next iteration resumes after
		// it instead of finding it again.
		ObjectReference nextOref = sv.objectTable.getObjRef(nextObject, sv.currentDatabase.theSegment.theCluster, sv.om.objRefFactory.createMutating());
		int AFTC = nextOref.getAFTypeCode();
		// When strings are wanted, a String object is returned directly for a non-array search and
		// skipped for an array search.
		if (wantsString && Utilities.isStringTypeCode(AFTC)) {
		    if (isArrayType) {
			lastReceived = nextOref;
			continue;
		    } else {
			om.objectAccess.encodeObjRef(exportedObjectReferences, 0, nextOref);
			return 1;
		    }
		} else if (isArrayType) {
		    // For array searches, an array is matched on its element type code. Non-array objects
		    // are skipped.
		    if (Utilities.isArrayTypeCode(AFTC)) {
			AFTC = Utilities.arrayElementTypeCode(AFTC);
		    } else {
			lastReceived = nextOref;
			continue;
		    }
		} else if (Utilities.isArrayTypeCode(AFTC)) {
		    lastReceived = nextOref;
		    continue;
		}
		// Type codes above AFTs.length() are skipped without looking them up.
		if (AFTC > AFTs.length()) {
		    lastReceived = nextOref;
		    continue;
		}
		if (AFTs.get(AFTC)) {
		    om.objectAccess.encodeObjRef(exportedObjectReferences, 0, nextOref);
		    done = true;
		} else {
		    lastReceived = nextOref;
		}
	    }
	    // Only reached after a match sets done, because a run with no match returns 0 from inside
	    // the loop.
	    return 1;
	} catch (IOException IOE) {
	    sv.IOFailure(IOE);
	}
	// Not reached, because IOFailure always throws.
	return 1;
    }

    /** Invoke the garbage collector of the database.
	@param GCProperties Garbage-collection parameters.
	@return A Properties object describing the garbage collection results. */
    public Properties serverGC(Properties GCProperties) {
	return database.GC(GCProperties);
    }

    /** Acquire a lock on this segment.
        In PSE Pro this only checks that the database is open and that the
	transaction allows the requested kind of lock.
	@param lockType The type of lock to acquire on the segment: LOCK_READ or
	LOCK_UPDATE.
	@param timeOutMillis The time, in milliseconds, that this method will wait before
	abandoning the attempt to get the lock. Ignored. */
    public final void serverAcquireLock(int lockType, int timeOutMillis) {
	if (sv.currentDatabase == null) {
	    throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
	}
	// A lock type of 7 requires an update transaction; every other value needs only read access.
	// No lock is actually taken on the segment.
	if (lockType == 7) {
	    sv.currentDatabase.assureUpdate("acquire an update lock on a segment");
	} else {
	    sv.currentDatabase.assureRead("acquire a lock on a segment");
	}
    }

    Segment(Server sv, Database database, int segmentId, ObjectManager om) {
	super(database, segmentId, om);
	this.sv = sv;
	// The cluster is built after super() so that it can refer to a fully initialised segment.
	theCluster = new Cluster(this, om);
    }

    public final void getExportedObjectLocation(ObjectReference xorep, long[] result) {
	throw new SegmentException("Exported objects are not supported in the Pro version.");
    }

    public final int getExportedObjectId(ObjectReference xorep) {
	throw new SegmentException("Exported objects are not supported in the Pro version.");
    }

}
