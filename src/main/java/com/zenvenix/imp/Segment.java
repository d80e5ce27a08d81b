package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Abstract subclass of segment specializes Segment to only point to available
 * clusters.
 */
public abstract class Segment extends com.zenvenix.Segment
{

  /**
   * The id of this segment.
   */
  protected final int      segmentId;

  /**
   * Fixed at construction, like segmentId and om.
   */
  protected final Database database;

  protected final ObjectManager om;

  /**
   * Caches cluster objects by id, starting with capacity 11. createCluster, getDefaultCluster and
   * getClusterObject fill it lazily, and nothing here removes entries.
   */
  SimpleHashtable   clusters = new SimpleHashtable(11);

  // set once the segment is destroyed; only meaningful within transaction tx
  private boolean destroyed;

  /**
   * The transaction in which destroyed was last set or checked. destroyed is trusted only while
   * this is still the current transaction.
   */
  private Transaction tx;

  /**
   * Cached objects of this segment are forgotten before the server destroy. The flag is set last,
   * with the current transaction, so later checks in this transaction throw without asking the
   * server. The open mode must equal the same value passed to assureTransactionCompatible.
   */
  public void destroy() {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.update);
      if (database.getOpenMode() != UPDATE)
        throw new UpdateReadOnlyException ("Attempt to destroy a segment in a database that was open read-only.");
      if (checkSegment())
        throw new SegmentException ("Attempt to destroy an internal segment.");
      om.forgetObjectsInSegment(this, true);
      serverDestroy();
      destroyed = true;
      tx = om.tx;
    }
  }

  /**
   * Only SegmentNotFoundException is turned into true, and any other exception from checkSegment
   * propagates. checkSegment also re-binds tx and may clear a stale destroyed flag.
   */
  public boolean isDestroyed() {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      try {
        checkSegment();
        return false;
      }
      catch (SegmentNotFoundException sns) {
        return true;
      }
    }
  }

  /**
   * Within the transaction that recorded the flag, this answers from the flag with no lock and no
   * server call. Otherwise it falls back to the locked isDestroyed().
   */
  boolean isDestroyedInternal() {
    if ((om.tx == tx) && (tx != null))
      return destroyed;
    else return isDestroyed();
  }

  public int getSegmentId() {
    return segmentId;
  }

  public com.zenvenix.Database getDatabase () {
    if (!database.isOpen())
      throw new DatabaseNotOpenException(database);
    return database;
  }

  Database getDatabaseInternal () {
    return database;
  }

  public long getSizeInBytes () {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      return serverGetSizeInBytes();
    }
  }

  /**
   * A destroyed segment makes this throw SegmentNotFoundException instead of returning a value.
   */
  public boolean isInternal () {
    synchronized (om.checkCurrent ()) {
      return checkSegment();
    }
  }

  private boolean checkSegment () {
    // ensure that the segment hasn't been destroyed
    if (destroyed) {
      if ((om.tx == tx) && (tx != null))
        // destroyed in this transaction
        throw new SegmentNotFoundException("The segment is destroyed.");
      // else assume it was created in the current transaction (and get rid of the sentinel)
      destroyed = false;
    }
    // tx is updated before the server call, so a not-found result below is recorded against the
    // current transaction.
    tx = om.tx;

    try {
      return database.serverCheckSegment(segmentId);
    }
    catch (SegmentNotFoundException e) {
      // Remembers the not-found result so later calls in this transaction fail without the server.
      destroyed = true;
      throw e;
    }
  }

  /**
   * Segment
   * 
   * @param database Database
   * @param segId int
   * @param om ObjectManager
   */
  protected Segment(Database database, int segId, ObjectManager om)
  {
    this.database        = database;
    this.segmentId       = segId;
    this.om = om;
  }

  /**
   * getSegment
   * 
   * @return Segment
   */
  public com.zenvenix.Segment getSegment()
  {
    return this;
  }

  /**
   * getCluster
   * 
   * @return Cluster
   */
  public com.zenvenix.Cluster getCluster()
  {
    return getDefaultCluster ();
  }

  /**
   * The new cluster is cached at once, so getCluster with its id returns this same object.
   */
  public com.zenvenix.Cluster createCluster() {
    Cluster clu;
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.update);
      clu = serverCreateNewCluster ();
      clusters.put(clu.clusterId, clu);
    }
    return (com.zenvenix.Cluster)clu;
  }

  /**
   * The default id is asked from the server on every call. Only the cluster object is cached.
   */
  public com.zenvenix.Cluster getDefaultCluster () {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      int clusterId = serverGetDefaultClusterId();
      Cluster cluster = (Cluster)clusters.get(clusterId);
      if (cluster == null) {
        cluster = serverCreateExistingCluster(clusterId);
        clusters.put(clusterId, cluster);
      }
      return (com.zenvenix.Cluster)cluster            ;
    }
  }

  /**
   * The null check happens before taking the lock. The cluster's segment must be this very object.
   */
  public void setDefaultCluster(com.zenvenix.Cluster cluster) {
    if (cluster == null)
      Utilities.throwNullArgumentException("Database",
                                           "setDefaultCluster", "cluster");
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      if (cluster.getSegment() != this)
        throw new IllegalArgumentException("Attempt to set the default cluster of segment:"+getSegmentId()+" to a cluster in segment:"+cluster.getSegment().getSegmentId());
      serverSetDefaultClusterId(cluster.getClusterId());
    }
  }

  /**
   * getCluster
   * 
   * @param clusterId int
   * @return Cluster
   */
  public com.zenvenix.Cluster getCluster(int clusterId) {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      return getClusterInternal(clusterId);
    }
  }
  
  /**
   * getClusterInternal
   * 
   * @param clusterId int
   * @return Cluster
   */
 public com.zenvenix.Cluster getClusterInternal(int clusterId) {
    //
    // check and update cluster info on server
    //
    serverCheckCluster(clusterId);
    // create if necessary
    return getClusterObject(clusterId);
  }

  /**
   * This locks om itself, not om.checkCurrent(). getClusterInternal has no lock of its own, so
   * this lock is what guards the cache on that path.
   */
  com.zenvenix.Cluster getClusterObject(int clusterId) {
    synchronized(om) {
      Cluster cluster = (Cluster) clusters.get(clusterId);
      if (cluster == null) {
        cluster = serverCreateExistingCluster(clusterId);
        clusters.put(clusterId, cluster);
      }
      return (com.zenvenix.Cluster) cluster;
    }
  }

  /**
   * Iterates a snapshot of cluster ids taken at creation. It is bound to the transaction current
   * at construction, and use in any other transaction throws StaleIteratorException.
   */
  static class ClusterIterator implements Iterator
  {
    private ObjectManager	om;
    private Segment		segment;
    private Transaction		txn;
    private int[]		cluids;
    private int			current;
    private com.zenvenix.Cluster		clu;

    public ClusterIterator(ObjectManager o, Segment s, int[] c) {
      om = o;
      segment = s;
      cluids = c;
      current = 0;
      txn = (Transaction) Transaction.current();
    }
    public boolean hasNext() {
      synchronized (om.checkCurrent ()) {
        if (Transaction.current() != txn)
          throw new StaleIteratorException("Segment.getClusters");
        // An id that throws ClusterNotFoundException is skipped. current is left on the id that
        // was found, so repeated hasNext calls re-fetch the same cluster without advancing.
        while(current < cluids.length) {
          try {
            clu = segment.getCluster(cluids[current]);
            return true;
          }
          catch (ClusterNotFoundException e) {
            // effect here is to skip 'bad' clusters
            current++;
          }
        }
        return false;
      }
    }
    public Object next() {
      if (!hasNext())
        throw new NoSuchElementException
          ("No next cluster in Segment.getClusters.");
      // The increment happens after hasNext, so the next hasNext starts at the following id.
      current++;
      return clu;
    }
    public void remove() {
      throw new UnsupportedOperationException
        ("Cannot remove clusters with Segment.getClusters().remove()");
    }
  }

  /**
   * getClusters 
   * 
   * @return Iterator 
   */
 
  public Iterator getClusters() {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      return new ClusterIterator(om, this, serverGetClusters());
    }
  }

  /**
   * clusterExists 
   * @param clusterId Cluster number
   * @return true if cluster exists
   */
  
  public boolean clusterExists(int clusterId) {  
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(Transaction.readOnly);
      return serverClusterExists(clusterId);
    } 
  }

  /**
   * Get Session associated with Segment
   *
   * @return Session associated with Segment.
   */
  public Session getSession() {
    synchronized ( om ) {
      // Gives null, not an exception, when the session isn't active.
      return ( om.isActive ()) ? om : null;
    }
  }

  public boolean check (PrintStream out) {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      SegmentObjectReferenceEnumeration references =
        new SegmentObjectReferenceEnumeration (this);
      boolean ok = true;
      // Keeps visiting after a failure so every failing object reports to out. Each GenericObject
      // is deallocated before the next one is allocated.
      while (references.hasMoreElements ()) {
        ObjectReference objRef = references.nextElement ();
        GenericObject genObj = GenericObject.allocate (om, objRef);
        genObj.fetch ();
        if (!genObj.check (out)) ok = false;
        genObj.deallocate ();
      }
      return ok;
    }
  }

  public void showSeg (PrintStream out, boolean showObj, boolean showData,
                       Query query) {
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (Transaction.readOnly);
      Accumulator acc = new Accumulator ();
      long sizeInBytes = getSizeInBytes ();
      // Rounds up: 1025 bytes gives 2 Kbytes, and 0 gives 0.
      long sizeInKbytes = (sizeInBytes + 1023) / 1024;
      out.println ("Segment: "+segmentId);
      out.println ("Size: "+sizeInBytes+" ("+sizeInKbytes+" Kbytes)");
      if (showObj) {
        out.println ("");
        out.println ("                                     Total      ");
        out.println ("               OID    Elements       Bytes  Type");
        out.println ("               ===    ========       =====  ====");
      }

      // The enumeration below produces ObjectReferences. If the user specifies a
      // query, we must first build an extent of the query's element type, and obtain
      // an ObjectReference from each of the user's objects.

      if (query != null) {
        DynamicExtent ext = new DynamicExtent(this, query.getElementType());
        Iterator iter = query.iterator(ext);
        while(iter.hasNext()) {
          ObjectReference objRef = om.findObjRef(iter.next());
          showObj (objRef, out, true, showData, acc);
        }
      } else {
        SegmentObjectReferenceEnumeration references =
          new SegmentObjectReferenceEnumeration (this);
        while (references.hasMoreElements ()) {
          ObjectReference objRef = references.nextElement ();
          showObj (objRef, out, showObj, showData, acc);
        } 
      }
      out.println ("");
      acc.dump (out);
      out.println ("");
    }
  } // end showSeg()

  private void showObj (ObjectReference objRef, PrintStream out, boolean showObj,
                        boolean showData, Accumulator acc) {
    GenericObject genObj = GenericObject.allocate (om, objRef);
    genObj.fetch ();
    genObj.showObj (objRef, out, acc, showObj, showData);
    genObj.deallocate ();
  }

  /**
   * getObjects
   *
   * @return Iterator
   */
  public Iterator getObjects()
  {
    return new PersistentObjectIterator(this);
  }

  public Iterator getObjects(Class ofType)
  {
    if (ofType == null)
      Utilities.throwNullArgumentException("Segment", "getObjects", "ofType");
    return new PersistentObjectIterator(this, ofType);
  }

  public Properties GC ()
  {
    return GC (new Properties());
  }
  
  public Properties GC(Properties GCProperties)
  {
    synchronized (om.checkCurrent ()) {
      // GC requires both no active transaction and a closed database.
      Transaction.assureNoTransaction();
      if (database.isOpen()) {
        throw new DatabaseOpenException(getDatabase());
      }

      return serverGC(GCProperties);
    }
  }

  public void acquireLock (int mode, int timeout) {
    // Arguments are validated before the lock is taken.
    ObjectManager.checkAcquireLockArguments (mode, timeout, "Segment");
    synchronized (om.checkCurrent ()) {
      om.assureTransactionCompatible (mode);
      serverAcquireLock (mode, timeout);
    }
  }

  // helper functions which must be implemented by client
  public abstract void serverDestroy ();

  /**
   * serverGetSizeInBytes 
   * 
   * @return long 
   */
  public abstract long serverGetSizeInBytes ();

  /**
   * serverGetDefaultClusterId 
   * 
   * @return int  
   */
  public abstract int  serverGetDefaultClusterId ();

  /**
   * serverSetDefaultClusterId 
   *
   * @param clusterId The cluster Id
   */
  public abstract void serverSetDefaultClusterId (int clusterId);

  /**
   * createNewCluster 
   * @return Cluster
   */
  public abstract Cluster serverCreateNewCluster ();

  /**
   * createClusterFromId 
   * @param clusterId The cluster Id
   * @return  Cluster
   */
  public abstract Cluster serverCreateExistingCluster (int clusterId);

  /**
   * Checks the cluster on the server.
   * @param clusterId The cluster Id
   */

  public abstract void serverCheckCluster    (int clusterId);

  /**
   * serverClusterExists
   *
   * @param clusterId The cluster to be checked for existence
   * @return True if the cluster exists
   */
  public abstract boolean serverClusterExists (int clusterId);

  protected abstract int[] serverGetClusters   ();
  
  /**
   * serverGetObjects 
   * @param bbuf
   * @param clu
   * @param objRef
   * @return Number of objects in cluster
   */
  public abstract int serverGetObjects (byte[] bbuf, com.zenvenix.imp.Cluster clu,
                                        ObjectReference objRef);
  
  /**
   * serverGetObjects 
   * @param bbuf
   * @param clu
   * @param objRef
   * @param aftSubClasses
   * @param arrLen
   * @param isArray
   * @return Number of objects in cluster
   */
  public abstract int serverGetObjects (byte[] bbuf, com.zenvenix.imp.Cluster clu,
                                        ObjectReference objRef, BitSet aftSubClasses, int[] arrLen, boolean isArray);

  /**
   * serverGetObjects 
   * @param bbuf
   * @param objRef
   * @return Number of objects
   */
  public abstract int serverGetObjects (byte[] bbuf, ObjectReference objRef);
  
  /**
   * serverGetObjects 
   * @param bbuf
   * @param objRef
   * @param aftSubClasses
   * @param arrLen
   * @param isArray
   * @return Number of objects
   */
  public abstract int serverGetObjects (byte[] bbuf, ObjectReference objRef,
                                        BitSet aftSubClasses, int[] arrLen, boolean isArray);
  
  /**
   * The enumeration sizes its buffer as this value times the reference size. The default of 1
   * fetches one reference per server call.
   */
  public int serverGetObjectsBufferSize ()
  {
    return 1;
  }

  public abstract Properties serverGC (Properties GCProperties);
  
  public abstract void serverAcquireLock (int mode, int timeout);

  /**
   * getExportedObjectLocation
   * 
   * @param refInfo ObjectReference
   * @param idsIn long[]
   */
  public abstract void getExportedObjectLocation(ObjectReference refInfo,
                                                 long[] idsIn);

  /**
   * getExportedObjectId
   * 
   * @param refInfoIn ObjectReference
   * @return int
   */
  public abstract int getExportedObjectId(ObjectReference refInfoIn);

}
