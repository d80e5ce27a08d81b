/*
 * Maps Java objects to persistent object references and drives them through a session. Hollow
 * objects are created from references, filled from the database or a client-side cache when
 * fetched, made writable when dirtied, and written back through GenericObject buffers on commit or
 * evict. The public static entry points find the current session and lock it, then call instance
 * methods that share the object table, the counters and one scratch reference. A transaction is
 * opened by begin and closed by commitInternal plus finalizeCommit, or by abort. The retain type
 * each of these records decides how the next begin resets read barriers. Cached contents are
 * tagged with a transaction index that wraps after 255 and are expired by age or by count.
 */
package com.zenvenix.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ExternalReference;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.TransactionSynchronization;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * The ObjectManager is the session implementation: it maps Java objects to
 * their persistent object references and manages fetching, dirtying,
 * eviction, caching and transaction boundaries for them.
 **/
public final class ObjectManager extends Session
    implements TypeCodeConstants, ObjectStoreConstants {

    // variables
    Transaction tx;
    /**
     * Server connection created in the constructor; database operations, lock requests and checks
     * on whether cached objects are still valid all go through it.
     */
    public Server sv;
    /**
     * Holds each association between a Java object and its ObjectReference, with read-barrier
     * state and the dirty, readable, writable and oldest-first cached orderings that the methods
     * below walk.
     */
    private ObjectTable OT;// object table
    /**
     * Set through setSMandOA and set to null again by terminateInternal, so schema lookups work
     * only between those two calls.
     */
    public SchemaManager schemaManager;
    private String serverHost;
    /**
     * Encodes and decodes references, immediate values and array contents in byte buffers; set
     * through setSMandOA together with the schema manager.
     */
    public ObjectAccess objectAccess;

    /**
     * Cleared by terminateInternal when the session ends.
     */
    Pool theGOPool = new Pool(new GenericObjectFactory());

    private String productNameString;
    private String storageSystem;

    public int product;

    //
    // Set while committing, so that new objects reached from dirty objects
    // are created with their full contents.
    //
    boolean createObjectsLazily = false;
    /**
     * Keyed by Object[] arrays that are being created during a commit. Arrays do not override
     * equals, so Hashtable lookups here match by identity. Allocated on first use by
     * enableLazyObjectCreation and emptied by abort.
     */
    private Hashtable lazyArrayRefObjects = null;
    // arrays that are currently being created lazily

    Properties plist = null;// session properties, defaulting to the properties given at creation

    //
    // Session defaults/preferences
    //
    private int lastTransactionRetainType = RETAIN_STALE;
    // retain type of the most recent commit or abort

    int defaultAbortRetain = RETAIN_HOLLOW;

    /**
     * Starts as RETAIN_HOLLOW, like defaultAbortRetain, and is only read through
     * getDefaultCommitRetain in this class.
     */
    int defaultCommitRetain = RETAIN_HOLLOW;

    /**
     * flushContents saves this value and restores it around each IPersistent flush, so a nested
     * flush puts back the outer object's reference; segmentOfpreFlushContentsObject throws while
     * it is null.
     */
    private ObjectReference flushedObjectReference;
    // This is the object reference for the object currently being flushed,
    // if there is one, else null.

    public static final int ANY_ALIGNMENT = 0;

    /**
     * Shared scratch buffer handed out by getChars and getCharBuffer. Each call overwrites it, so
     * a caller must finish with the chars before the next string is encoded or decoded.
     */
    private char[] charBuffer = new char[128];

    /**
     * Raised by evictNewObject and noteAsPersistent and lowered in finalizeCommit as
     * newly-persistent flags are cleared, which lets that loop stop early. begin and abort reset
     * it to zero.
     */
    private int newObjectCount = 0;// number of objects made persistent in the current transaction

    //
    // Operation counters, reported by getCounters().
    //
    private int countFetch = 0;
    /**
     * These counters are only incremented and are reported and optionally zeroed by getCounters;
     * they take part in no decision.
     */
    private int countDeepFetch = 0;
    private int countDirty = 0;
    private int countEvict = 0;
    private int countCommit = 0;
    private int countAbort = 0;
    private int countFlushContents = 0;
    private int countCacheContents = 0;
    private int countClearContents = 0;
    private int countInitializeContents = 0;
    private int countInitializeContentsFromCache = 0;
    private int countClientInvalidatedObjects = 0;
    private int countCreate = 0;
    private int countMigrateEmpty = 0;
    private int countMigrateFull = 0;
    private int countResolveLazyRefs = 0;
    private int countGetLazyRefs = 0;

    /**
     * Created in the constructor and used to make tempObjRef and the saved copy that
     * fetchStringWrapperOrBuiltin restores from.
     */
    public ObjectReferenceFactory objRefFactory = null;

    /**
     * Filled lazily with the server's current database by getPlacementForSerial when no placement
     * has been set.
     */
    private Placement placementForSerial;

    /**
     * Set once in the constructor: true when the server lacks object caching or when the
     * disableObjectCaching property parses as true.
     */
    boolean cachingIsDisabled;
    /**
     * Cached objects older than this many transactions are expired at each begin. The constructor
     * limits it to 1 through 255, because ages are measured modulo 256.
     */
    int txnAgeForCaching = 100;
    /**
     * When cachedObjectCount reaches this value, cacheContents must first evict the oldest cached
     * object before it can cache another.
     */
    int maxCachedObjects = 5000;

    //
    // Number of objects currently held in the client-side cache.
    //
    private int cachedObjectCount = 0;

    //
    // Set when the cache is full and no object older than the current transaction could be evicted.
    //
    private boolean cacheFullForThisTxn = false;

    //
    // Transaction index for which cacheFullForThisTxn is valid.
    //
    private short checkCacheFullForTxnIndex = 0;

    //
    //This array has longs for the transaction ids for the last N transactions
    //
    long[] transactionIds = new long[256]; // indexes of the transaction ids indexed by the indexes of the transactions
    /**
     * Runs from 0 to 255 and is advanced by incrementTxnIndex. Cached references store it so that
     * ages can be computed modulo 256 and transactionIds can be indexed by it.
     */
    short currentTransactionIndex = 0; // index of the current txn

    /**
     * Each CachedObjectIterator pushes itself here on creation and removes itself on terminate;
     * begin terminates every iterator that is still open.
     */
    private Stack cachedObjectIterators = new Stack();

    /**
     * Scratch reference shared by resolveLazyReference, createHollowObject, doInstanceBecome and
     * remapObjectInternal. Its attributes are overwritten on each use, and
     * fetchStringWrapperOrBuiltin saves and restores it around builtin decoding.
     */
    private MutatingObjRef tempObjRef;

    //
    // cache the relationship between a Placement object and the values from getPlacement() protocol
    // only holds the last such association.
    //
    private int lastDatabaseId = -1;
    /**
     * With lastDatabaseId, lastClusterId and lastCluster this is a one-entry memo for
     * getPlacement; lastDatabaseId starts at -1 to mean that no entry has been stored yet.
     */
    private int lastSegmentId;
    private int lastClusterId;
    private com.zenvenix.Cluster lastCluster;

    /**
     * Null whenever no handler is registered, because removeTransactionSynchronization resets an
     * emptied vector to null; the null test is how callers skip the handler loops.
     */
    Vector transactionSynchronizationHandlers = null;
    Vector changeSynchronizationHandlers = null;
    /**
     * Recomputed at each begin and cleared during commit before the beforeCompletion handlers run;
     * while it is true, flushes and destroys notify the change handlers.
     */
    boolean changeSynchronizationEnabled = false;

    // Fetches the contents of a persistent object if it is hollow.
    // Does nothing if there is no current session.
    static public void fetch(Object object) {
        // findCurrent returns null instead of throwing, so with no session this overload does
        // nothing. The IPersistent overload below throws instead, because it uses assureCurrent.
        ObjectManager om = ObjectManager.findCurrent();
        if (om != null) {
            om.fetchObject(object);
        }
    }

    /**
     * assureCurrent with readOnly demands an active session and a transaction that permits reads
     * before fetchObject looks at the read barrier.
     */
    public static void fetch(IPersistent pobject) {
        ObjectManager.assureCurrent(Transaction.readOnly).fetchObject(pobject);
    }

    /**
	 * Fetches an object and all persistent objects reachable from it through
	 * non-lazy references. Objects deeper than 100 levels are fetched in
	 * further passes starting from the objects at that depth.
	 * @param object to be deep fetched.
	 * @throws ObjectStoreException if the object is not persistent.
	 */
    public static void deepFetch (Object object) {
        // Null values and objects that are neither IPersistent nor arrays are ignored without
        // checking for a session.
        if (object == null)
            return;

        if (!(object instanceof IPersistent) && !Utilities.isArray(object))
            return;

        // choose which current method to use
        ObjectManager om = (object instanceof IPersistent)
                                   ? ObjectManager.assureCurrent() // throw NoSessionException
                                   : ObjectManager.findCurrent(); // do not throw exceptions

        // For an array there may be no session, and findCurrent then yields null, so the call ends
        // quietly.
        if (om == null)
            return;

        if (om.isPersistentObject(object)) {

            // deal with cycles before calling recursive method.
            IdentitySet fetchedObjects = new IdentitySet(53);
            // fetchedObjects is shared across every pass, so an object is expanded only once.
            // retryRoots collects objects reached at the 100-level limit, and the loop below
            // restarts from each of them with a fresh budget, which bounds the Java stack depth.
            IdentitySet retryRoots = new IdentitySet(53);

            // The whole traversal, retries included, holds the session lock, so no other thread of
            // the session can change barriers part-way through.
            synchronized (om) {

                om.deepFetchObject(object, fetchedObjects, retryRoots, 100);

                while (!retryRoots.isEmpty()) {
                    // pop removes the head of the first non-empty bucket, so retry roots are
                    // processed in hash order rather than in the order they were queued.
                    Object o = retryRoots.pop();
                    om.deepFetchObject(o, fetchedObjects, retryRoots, 100);
                }
            }
        } else
            throw new ObjectStoreException("deepFetch for transient objects not implemented yet. Call migrate on the object first.");
    }

    /**
     * dirtyObject itself checks that the object belongs to this session and that the transaction
     * allows updates.
     */
    public static void dirty(Object object) {
        // don't assure current transacction; for every operation the object
        // being passed in needs to be validated anyway.

        ObjectManager om = ObjectManager.findCurrent();
        if (om != null) {
            om.dirtyObject(object);
        }
    }

    /**
     * The update check is skipped only when there is no transaction and the last commit or abort
     * used RETAIN_UPDATE, the mode in which objects may be modified between transactions.
     */
    public static void dirty(IPersistent pobject) {
        ObjectManager om = ObjectManager.assureCurrent();
        // outside a transaction after a RETAIN_UPDATE commit no
        // transaction is required
        if (om.tx != null || om.lastTransactionRetainType != RETAIN_UPDATE)
            om.assureTransactionCompatible(Transaction.update);
        om.dirtyObject(pobject);
    }

    //
    // Implementation of ObjectStore.isCached(Object)
    //
    public static boolean isCached (Object object) {

        // The isCachedObject overload looks the object up first and answers false for objects that
        // are not persistent.
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) { return om.isCachedObject(object); }
    }

    public static void evictAll (int retain) {

        // evictAll accepts RETAIN_TRANSIENT in addition to the three basic retain types.
        checkRetain(retain, false, true);

        ObjectManager om = ObjectManager.findCurrent();

        if (om != null) {
            synchronized (om) {

                // Inside a transaction the dirty objects are first written back through
                // commitInternal with evicting set. That skips the beforeCompletion handlers, and
                // the schema manager commit happens only for RETAIN_STALE.
                boolean outsideTransaction = (om.tx == null);

                if (outsideTransaction == false) {
                    om.commitInternal(retain, true);
                    // With RETAIN_READONLY, writing the changes back is all that happens, and
                    // every object keeps its contents.
                    if (retain == RETAIN_READONLY) {
                        return;
                    }
                }
                // Every association in the table is then evicted. Outside a transaction nothing
                // can be written back, so only barriers and associations change there.
                for (Enumeration objects = om.OT.getObjects();
                     objects.hasMoreElements(); ) {
                    Object object = objects.nextElement();
                    if (outsideTransaction) {
                        om.evictObjectOutsideTransaction(object, retain);
                    } else {
                        om.evictObject(object, retain);
                    }
                }
                // After a stale eviction inside a transaction, every association has been dropped
                // and the transaction's serverAfterBegin hook is invoked again.
                if (!outsideTransaction && retain == RETAIN_STALE) {
                    om.tx.serverAfterBegin();
                }
            }
        }
    }

    // Validates a retain argument; RETAIN_UPDATE and RETAIN_TRANSIENT are
    // only accepted when the caller allows them.
    static void checkRetain (int retain,
                             boolean allowRetainUpdate,
                             boolean allowRetainTransient) {
        // RETAIN_STALE, RETAIN_HOLLOW and RETAIN_READONLY are accepted for every caller. A value
        // that no case recognises reaches the IllegalArgumentException below, whose message is
        // built with retainTypeName.
        switch (retain) {
        case RETAIN_STALE:
        case RETAIN_HOLLOW:
        case RETAIN_READONLY:
            return;
        case RETAIN_UPDATE:
            if (allowRetainUpdate) {
                return;
            }
        case RETAIN_TRANSIENT:
            if (allowRetainTransient) {
                return;
            }
        default:
            break;
        }
        throw new IllegalArgumentException("Invalid retain argument: "
                                           + retainTypeName(retain));
    }

    /**
     * Produces readable names for error messages; a value that is not a retain constant is shown
     * as its decimal number, for example 42 gives "42".
     */
    public static String retainTypeName (final int retainType) {
        switch (retainType) {
        case RETAIN_STALE:
            return "ObjectStore.RETAIN_STALE";
        case RETAIN_HOLLOW:
            return "ObjectStore.RETAIN_HOLLOW";
        case RETAIN_READONLY:
            return "ObjectStore.RETAIN_READONLY";
        case RETAIN_UPDATE:
            return "ObjectStore.RETAIN_UPDATE";
        case RETAIN_TRANSIENT:
            return "ObjectStore.RETAIN_TRANSIENT";
        default:
            return Integer.toString(retainType);
        }
    }

    /**
     * Non-IPersistent values are evicted only when the object table tracks their kind (arrays,
     * strings, wrappers and builtins), and only if a session is current.
     */
    public static void evict (Object object, int retain) {

        if (object instanceof IPersistent) {
            evict((IPersistent)object, retain);
            return;
        }
        // With both flags false, RETAIN_UPDATE and RETAIN_TRANSIENT are both rejected here.
        checkRetain(retain, false, false);
        if (isOTObject(object)) {
            ObjectManager om = ObjectManager.findCurrent();
            if (om != null) {
                synchronized (om) {
                    if (om.tx == null) {
                        om.evictObjectOutsideTransaction(object, retain);
                    } else {
                        om.evictObject(object, retain);
                    }
                }
            }
        }
    }

    //
    // ObjectManager.evict : IPersistent
    //
    public static void evict (IPersistent object, int retain) {

        // An IPersistent object that is not persistent is ignored; a session is required only once
        // the object is known to be persistent.
        checkRetain(retain, false, false);

        if (isPersistent(object)) {

            ObjectManager om = ObjectManager.assureCurrent();

            synchronized (om) {
                if (om.tx == null) {
                    om.evictObjectOutsideTransaction(object, retain);
                } else {
                    om.evictObject(object, retain);
                }
            }
        }
    }

    //
    // ObjectManager.migrate : Object
    //
    public static void migrate (Object object, Placement placement) {
        // The update check happens before migrateObject, which then also requires the target
        // database to be open for update.
        ObjectManager.assureCurrent(Transaction.update).migrateObject(object, placement);
    }

    //
    // ObjectManager.getExtRef : ExternalReference
    //
    public static Object getExtRef (ExternalReference extref) {
        // The readOnly check applies even when the external reference is null and the result is
        // simply null.
        return ObjectManager.assureCurrent(Transaction.readOnly).getExtRefObject(extref);
    }

    //
    // ObjectManager.setExtRef : Object
    //
    public static void setExtRef (Object object, ExternalReference extref) {
        ObjectManager.assureCurrent(Transaction.readOnly).setExtRefObject(object, extref);
    }

    //
    // ObjectManager.getCachedObjects : None
    //
    public static Iterator getCachedObjects () {
        // The returned iterator is terminated automatically by the next begin.
        return ObjectManager.assureCurrent().getCachedObjectsIterator();
    }

    //
    // ObjectManager.decache : Object
    //
    public static void decache (Object cachedObject) {
        ObjectManager.assureCurrent().decacheObject(cachedObject);
    }

    //
    // ObjectManager.clearCache : None
    //
    public static void clearCache () {
        ObjectManager om = ObjectManager.assureCurrent();
        // Every cached object is decached, whatever its age.
        om.clearAllCachedObjects();
    }

    //
    // ObjectManager.clearCache : int
    //
    public static void clearCache (int nTransactions) {
        // A count of 0 or less is rejected. Values above 255 are reduced to 255, because a cache
        // age computed modulo 256 can never exceed that.
        if (nTransactions <= 0) {
            throw new IllegalArgumentException("The value for nTransactions should be greater than 0.");
        }
        if (nTransactions > 255) {
            nTransactions = 255;
        }
        ObjectManager.assureCurrent().clearCachedObjects(nTransactions);
    }

    //
    // ObjectManager.getCachedObjectTxnAge : Object
    //
    public static int getCachedObjectTxnAge (Object cachedObject) {
        return ObjectManager.assureCurrent().getObjectTransactionAge(cachedObject);
    }

    /**
     * The iterator registers itself with this session in its constructor, and that is why the
     * stack of open iterators exists.
     */
    synchronized Iterator getCachedObjectsIterator () {
        return new CachedObjectIterator(this);
    }

    private void addCachedObjectIterator (CachedObjectIterator iter) {
        cachedObjectIterators.addElement(iter);
    }

    private void removeCachedObjectIterator (CachedObjectIterator iter) {
        cachedObjectIterators.removeElement(iter);
    }

    //
    // Decaches a cached object.
    //
    synchronized void decacheObject (Object cachedObject) {

        // Transient objects are ignored. A cached object has its contents cleared and its read
        // barrier raised, so its next access fetches from the database rather than from the cache.
        ObjectReference objRef = isPersistentObjectInternal(cachedObject);
        if (objRef == null) {
            return;
        }

        if (isCachedObject(cachedObject, objRef)) {
            clearContents(cachedObject);
            OT.adjustReadBarrier(cachedObject, objRef,
                                 ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
    }

    //
    // Decaches all cached objects that are more than 'n' transactions old.
    //
    synchronized void clearCachedObjects (int nTransactions) {

        // With explicitDecache true, ages are measured from the current transaction index, not the
        // next one.
        expireCache(nTransactions, true);
    }

    //
    // Decaches all cached objects.
    //
    synchronized void clearAllCachedObjects () {

        expireFullCache();
    }

    //
    // Checks if an object is currently in the cache.
    //
    synchronized
    boolean isCachedObject (Object object) {

        // A transient object is reported as not cached, so no exception reaches the caller.
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null) { return false; }

        return isCachedObject(object, objRef);
    }

    //
    // Returns the number of transactions since the object was cached, or -1 if it is not cached
    //
    synchronized
    int getObjectTransactionAge (Object object) {

        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null) { return -1; }
        if (!isCachedObject(object,objRef)) { return -1; }
        // Indexes wrap at 256. For example, a current index of 3 and a cached index of 250 give
        // -247, which is corrected below to 9 transactions.
        int age = currentTransactionIndex - objRef.getTxnIndex();
        if (age < 0) {
            age = 256 + age;
        }
        return age;
    }


    /**
     * The lazy reference is resolved into tempObjRef. For type code 17 and for array type codes
     * the server completes that reference first. An object already in the table is returned;
     * otherwise a hollow one is created and registered.
     */
    public synchronized Object resolveLazyReference (Placement place, Reference lazyRef,
                                                     int AFTypeCode, int arrayElementCount) {
        if (lazyRef.isNull()) {
            return null;
        }
        assureTransactionCompatible(Transaction.readOnly);
        // The counter moves only for non-null references that passed the transaction check.
        countResolveLazyRefs++;
        lazyRef.REFTYPE().resolveObjectReference(tempObjRef, place, lazyRef,
                                                 AFTypeCode, arrayElementCount);
        // the reference is completed by the server for these type codes
        if (AFTypeCode == 17 ||
            Utilities.isArrayTypeCode(AFTypeCode)) {
            sv.elaborateLazyReference(tempObjRef, true);
        }
        Object o = OT.findObject(tempObjRef);
        return (o == null) ? createHollowObject(tempObjRef) : o;
    }

    /**
     * Resolves with type code 17 and an element count of zero, so the server completion step above
     * is always taken for this overload.
     */
    public Object resolveLazyReference (Reference lazyRef, Placement cluster) {
        return resolveLazyReference(cluster, lazyRef, 17, 0);
    }

    /**
     * Null maps to the type's null reference. Otherwise getObjRef is called with checkIsDestroyed
     * false, so a destroyed but still associated object yields a reference, while a transient
     * object throws.
     */
    public synchronized Reference getLazyReference (ReferenceType refType, Object object) {
        if (object == null)
            return refType.NULL();
        assureTransactionCompatible(Transaction.readOnly);
        countGetLazyRefs++;
        ObjectReference objRef = getObjRef(object, false);
        return refType.getReference(objRef);

    }

    //
    //  ObjectManager.destroy : Object
    //
    public static void destroy (Object object) {
        // An IPersistent object goes through assureCurrent and throws without a session. Arrays,
        // strings, wrappers and builtins are destroyed only if a session is current. A transient
        // IPersistent falls through both branches and nothing happens.
        if (object == null)
            return;
        if (object instanceof IPersistent && isPersistent((IPersistent)object)) {
            ObjectManager.assureCurrent().destroyObject(object);
        } else if (isOTObject(object)) {
            ObjectManager om = ObjectManager.findCurrent();
            if (om != null) {
                om.destroyObject(object);
            }
        }
    }

    // ****************** ObjectStore *******************
    //
    //  ObjectStore.databaseOf : Object
    //
    public static Database databaseOf (Object object) {
        // databaseOf, segmentOf and clusterOf all throw through getObjRef when the object is not
        // persistent in this session.
        ObjectManager om = ObjectManager.assureCurrent(Transaction.readOnly);
        synchronized (om) { return om.dbOf(object); }
    }

    //
    // ObjectStore.segmentOf : Object
    //
    public static Segment segmentOf (Object object) {
        ObjectManager om = ObjectManager.assureCurrent(Transaction.readOnly);
        synchronized (om) { return om.segOf(object); }
    }

    //
    // ObjectStore.clusterOf : Object
    //
    public static Cluster clusterOf (Object object) {
        ObjectManager om = ObjectManager.assureCurrent(Transaction.readOnly);
        synchronized (om) { return om.cluOf(object); }
    }

    /**
     * The lookup goes straight to the server, without the session lock or a transaction check.
     */
    public Database getDatabase (int databaseId) {
        return sv.getDatabase(databaseId);
    }

    //
    // ObjectStore.isPersistent : Object
    //
    public static boolean isPersistent (Object o) {

        // For IPersistent objects no session is needed unless the stored reference must be
        // revalidated. Other kinds need a session so the object table can be searched.
        if (o == null) return false;

        if (o instanceof IPersistent) {
            return isPersistent((IPersistent)o);
        } else {
            return ObjectManager.assureCurrent().isPersistentObject(o);
        }
    }

    // for arrays of objects
    //
    public static boolean isPersistent (Object[]o) {
        return (o == null) ? false
                : ObjectManager.assureCurrent().isPersistentObject(o);
    }

    /**
     * Check if the odi.IPersistent object is persistent.
     */
    //
    // ObjectManager.isPersistent : IPersistent
    //
    public static boolean isPersistent (IPersistent o) {

        // A non-null reference on the object means it is persistent. An invalid reference is
        // passed through getObjRef in the current session, which throws if this session has no
        // entry for it.
        if (o == null) return false;

        ObjectReference ref = o.ODIgetRef();

        if (ref == null) {
            return false;
        }
        if (ObjRefUtils.isInvalid(ref)) {
            ObjectManager om = ObjectManager.assureCurrent();
            om.getObjRef(o);
        }
        return true;
    }

    //
    // ObjectStore.isStale : Object
    //
    public static boolean isStale (Object object) {

        // Only IPersistent objects can be reported stale; arrays, strings and other table-tracked
        // objects give false here.
        ObjectReference ref;

        if (object == null) {
            return false;
        } else if (!(object instanceof IPersistent)) {
            return false;
        } else {
            ref = ((IPersistent)object).ODIgetRef();
            if (ref == null) return false;
            return ObjRefUtils.isStale(ref) || ObjRefUtils.isDestroyed(ref);
        }
    }

    //
    // ObjectStore.isDestroyed : Object
    //
    public static boolean isDestroyed (Object object) {

        // IPersistent objects demand a session. Other table-tracked objects return false when
        // there is no session. Any other value is not destroyable and returns false.
        ObjectReference ref;
        ObjectManager om = null;

        if (object == null) {
            return false;

        } else if (object instanceof IPersistent) {
            ref = ((IPersistent)object).ODIgetRef();
            if (ref == null) return false;
            om = ObjectManager.assureCurrent();

        } else if (!isOTObject(object)) {
            return false;

        } else {
            // Look up existing key, if destroyed, OK
            om = ObjectManager.findCurrent();
            if (om == null) {
                return false;
            }
            synchronized (om) {
                // Both flags are false, so a destroyed association is still found here and the
                // destroyed check below can report it.
                ref = om.OT.findObjRef(object, false, false);
            }
        }

        if (om == null) {
            return false;
        } else {
            return om.isObjectDestroyed(object, ref);
        }
    }

    /**
     * An explicit destroyed flag answers directly. An object without a read barrier, or a
     * prefetched string, wrapper or builtin, is taken as present. Otherwise the object is fetched,
     * and ObjectNotFoundException from that fetch marks the reference destroyed; as a side effect
     * a surviving object ends up fetched.
     */
    public synchronized boolean isObjectDestroyed (Object object,
                                                   ObjectReference objRef) {
        if (objRef == null)
            return false;

        if (ObjRefUtils.isDestroyed(objRef))
            return true;

        if (!ObjRefUtils.hasRB(objRef))
            return false;

        if (isPrefetchedObject(object))
            return false; // no need to force a fetch

        try {
            fetchObject(object, false);
        } catch (ObjectNotFoundException onfe) {
            ObjRefUtils.setDestroyed(objRef, true);
            return true;
        }

        return false;
    }

    /**
     * Unlike the synchronized overload, this one only reads the destroyed flag and never fetches.
     */
    public boolean isObjectDestroyed (Object object) {
        if (object == null)
            return false;

        ObjectReference ref;

        if (object instanceof IPersistent) {
            ref = ((IPersistent)object).ODIgetRef();
        } else if (!isOTObject(object)) {
            return false;

        } else {
            synchronized (this) {
                ref = OT.findObjRef(object, false, false);
            }
        }
        return (ref == null) ? false
                : ObjRefUtils.isDestroyed(ref);
    }

    ///////
    /////// SESSION PROPERTIES: auto-open mode, locks
    ///////

    //
    // ObjectStore.setAutoOpenMode : int
    //
    public static void setAutoOpenMode (int openMode) {

        // Only the five listed modes are accepted; anything else throws before the server is told.
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            if ((openMode != READONLY) &&
                    (openMode != UPDATE) &&
                    (openMode != MVCC) &&
                    (openMode != MULTI_DB_MVCC) &&
                    (openMode != DISABLE_AUTO_OPEN)) {
                throw new IllegalArgumentException("Invalid auto-open mode: "
                                                   + openMode);
            }
            om.sv.serverSetAutoOpenMode(openMode);
        }
    }

    //
    // ObjectStore.getAutoOpenMode : return int
    //
    public static int getAutoOpenMode () {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            return om.sv.serverGetAutoOpenMode();
        }
    }

    //
    //  ObjectStore.acquireLock : Object
    //
    public static void acquireLock (Object object, int lockType, int timeoutMillis) {

        // The null check runs before any session lookup, so a null object throws even when no
        // session is current.
        if (object == null) {
            Utilities.throwNullArgumentException("ObjectStore", "acquireLock",
                                                 "object");
        }
        checkAcquireLockArguments(lockType, timeoutMillis, "ObjectStore");
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            om.acquireLockObject(object, lockType, timeoutMillis);
        }
    }

    static void checkAcquireLockArguments(int lockType, int timeoutMillis,
                                          String className) {
        // Only lock types 6 and 7 are accepted.
        if (lockType != 6 &&
            lockType != 7) {
            throw new IllegalArgumentException("Invalid lockType argument to "
                                               + className + ".acquireLock: "
                                               + lockType);
        }
        // Together these tests reject every negative timeout except -1, so -1 and 0 upward pass
        // and, for example, -2 throws.
        if (timeoutMillis != -1 && timeoutMillis < 0) {
            throw new IllegalArgumentException("Invalid negative value for the timeoutMillis argument to "
                                                   + className
                                                   + ".acquireLock: "
                                                   + timeoutMillis);
        }
    }


    public static void instanceBecome (Object otherObject, Object thisObject) {
        // assureCurrent throws instead of returning null, so the null test below always passes.
        ObjectManager om = ObjectManager.assureCurrent(Transaction.update);
        if (om != null) {
            synchronized (om) {
                om.doInstanceBecome(otherObject, thisObject);
            }
        }
    }

    private void doInstanceBecome (Object otherObject, Object thisObject) {

        // In doInstanceBecome, thisObject takes over otherObject's storage location and type, and
        // otherObject is destroyed locally. The server is told first, and local state is rewired
        // only after that.
        assureTransactionCompatible(Transaction.update); // update transaction only

        if (otherObject == null) {
            Utilities.throwNullArgumentException("ObjectStore",
                                                 "_instanceBecome",
                                                 "otherObject");
        }
        else if (thisObject == null) {
            Utilities.throwNullArgumentException("ObjectStore",
                                                 "_instanceBecome",
                                                 "thisObject");
        }
        // thisObject is fetched before its association is replaced, so its contents are in memory
        // when it is later dirtied and written to the new location.
        fetchObject(thisObject, false);

        // get object references associated with this object
        ObjectReference otherRef = isPersistentObjectInternal(otherObject);
        ObjectReference thisRef = isPersistentObjectInternal(thisObject);

        if (thisRef != null && otherRef != null) {
            sv.serverInstanceBecome(otherRef, thisRef);

            // this object takes over the location and type of the other object
            long location = otherRef.getLocation();
            int AFT = otherRef.getAFTypeCode();

            // remove objref association for other object; forget it is persistent
            destroyObjectInternal(otherObject, otherRef);

            // Dirtying comes before the association is removed, so the write lock and the writable
            // marking use thisObject's original reference.
            dirtyObject(thisObject);

            OT.removeAssociation(thisObject, thisRef);

            // The scratch reference copies thisRef but carries otherObject's location and type,
            // and it is registered as writable so that the next commit stores thisObject there.
            tempObjRef.set(thisRef);
            tempObjRef.location = location;
            tempObjRef.AFTypeCode = AFT;
            OT.enterWritableAssociation(tempObjRef, thisObject);

        } else {
            throw new ObjectNotPersistentException("Both objects must be persistent" +
                                                   " in a call to ObjectStore._instanceBecome()");
        }
    }


     // ObjectStore.classBecome : Hashtable
    public static void classBecome (java.util.Hashtable table) {

        // The update check repeats inside the lock, because the transaction could change between
        // the first check and acquiring the lock; the same pattern is used in renameClass and
        // deleteClass.
        ObjectManager om = ObjectManager.assureCurrent(Transaction.update);
        if (om != null) {
            synchronized (om) {
                om.assureTransactionCompatible(Transaction.update);
                om.sv.serverClassBecome(table);
            }
        }
    }

    public static void renameClass (String oldClassName, String newClassName) {

        ObjectManager om = ObjectManager.assureCurrent(Transaction.update);
        if (om != null) {
            synchronized (om) {
                om.assureTransactionCompatible(Transaction.update);
                om.sv.serverRenameClass(oldClassName, newClassName);
            }
        }
    }

    public static void deleteClass (String className) {

        ObjectManager om = ObjectManager.assureCurrent(Transaction.update);
        if (om != null) {
            synchronized (om) {
                om.assureTransactionCompatible(Transaction.update);
                om.sv.serverDeleteClass(className);
            }
        }
    }

    
    public static void setPlacementForSerialization (com.zenvenix.Placement placement) {
        // The placement is stored per session, and a null placement throws in
        // setPlacementForSerial.
        ObjectManager.assureCurrent().setPlacementForSerial(placement);
    }

    private synchronized void setPlacementForSerial (com.zenvenix.Placement placement) {
        if (placement == null)
            Utilities.throwNullArgumentException("com.zenvenix.util.OSTreeMap",
                                                 "setPlacementForSerialization",
                                                 "placement");
        this.placementForSerial =  placement;
    }
 
    public static Placement getPlacementForSerialization (boolean throwsException) {
        return ObjectManager.assureCurrent().getPlacementForSerial(throwsException);
    }

    /**
     * On first use without a stored placement, the server's current database becomes the default
     * and is kept. An exception is thrown only when none exists and throwsException is true;
     * otherwise null is returned.
     */
    private synchronized Placement getPlacementForSerial (boolean throwsException) {
        if (this.placementForSerial == null) {
            this.placementForSerial = ObjectManager.assureCurrent().sv.getCurrentDatabase();
        }
        if (this.placementForSerial == null && throwsException)
            throw new ObjectStoreException("Need to call ObjectStore.setPlacementForSerialization()");
        return this.placementForSerial;
    }

    private synchronized void migrateObject (Object object, Placement place) {

        // The target database must be open in UPDATE mode, or assureDatabaseCompatible throws
        // UpdateReadOnlyException.
        Database db = (Database)place.getDatabase();

        assureDatabaseCompatible(db, UPDATE);

        ObjectReference objRef = findObjRef(object);
        if (objRef != null) {
            // An object that is already persistent is accepted only if the placement is the very
            // cluster, segment or database object (compared by identity) that holds it.
            if (place != ObjRefUtils.getCluster(objRef) &&
                place != ObjRefUtils.getSegment(objRef) &&
                place != ObjRefUtils.getDatabase(objRef)) {

                throw new IllegalArgumentException("Incorrect object argument, "
                                                   + object +
                                                   ", supplied to ObjectStore.migrate(). " +
                                                   "The object:" +
                                                   ObjRefUtils.typedOIDString(objRef) +
                                                   " is already persistent at a different location from the " +
                                                   "one specified in the placement argument to migrate.");

            }
        } else {
            // A transient object gets an empty server placeholder in the placement's cluster and
            // becomes newly persistent and writable; its contents are written at commit.
            noteAsPersistent((Cluster)place.getCluster(), object);
        }
    }

    /**
     * Fetches the object from the database irrespective of its read barrier.
     */
    public void forceFetchObject (Object object) {
        // Passes true, so even an object without a read barrier is refetched from the cache or
        // database.
        fetchObject(object, true);
    }

    /**
     * Fetches the object only if it has a read barrier.
     */
    public final void fetchObject (Object object) {
        fetchObject(object, false);
    }

    /**
     * Actual implementation of fetchObject.
     * When fetchIgnoringReadBarrierState is false, objects without a read barrier are not fetched.
     */
    private synchronized void fetchObject (Object object, boolean fetchIgnoringReadBarrierState) {

        // Transient objects return silently. The read-barrier test comes before the transaction
        // check, so reading an already-fetched object needs no transaction.
        ObjectReference objRef = isPersistentObjectInternal(object);

        if (objRef == null) {
            return;
        }

        if (fetchIgnoringReadBarrierState == false) {
            if (!hasReadBarrier(object, objRef)) {
                return;
            }
        }
        assureTransactionCompatible(Transaction.readOnly);
        countFetch++;

        // initializeObject tries the cache before the database; the barrier is lowered only after
        // the contents are in place.
        initializeObject(object, objRef);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
    }

    // Recursively fetches the object and the objects it references. When the
    // depth limit is reached the object is queued in retryRoots instead.
    private void deepFetchObject (Object object, IdentitySet fetchedObjects,
                                  IdentitySet retryRoots, int depthCount) {
        // At depth zero the object is queued for a later pass instead of being expanded, which
        // keeps the recursion depth at 100 or less.
        if (depthCount == 0) {
            retryRoots.put(object);
            return;
        }
        if (!(object instanceof IPersistent) && !Utilities.isArray(object)) {
            return;
        }
        // Objects already expanded are skipped, so reference cycles do not recurse forever.
        if (fetchedObjects.get(object) != null) {
            return;
        }
        countDeepFetch++;
        // The depth is lowered only after this object is fetched, so its referents are visited
        // with one level less.
        GenericObject genObj = fetchOrMigrateObject(object);
        depthCount--;
        fetchObjectsReferencedBy(genObj, fetchedObjects, object, retryRoots, depthCount);
    }

    // Returns a GenericObject holding the current contents of the object,
    // fetching them from the cache or database if needed.
    private GenericObject fetchOrMigrateObject (Object object) {
        // A cached object is first restored from the cache if the server still accepts it. A
        // readable object then has its in-memory contents, including unsaved changes, flushed into
        // a fresh GenericObject; a hollow one is fetched and the GenericObject kept for scanning.
        GenericObject genObj = null;
        ObjectReference objRef = getObjRef(object);
        if (isCachedObject(object, objRef)) {
            assureTransactionCompatible(Transaction.readOnly);
            if (initializeObjectFromCache(object, objRef)) {
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
            }
        }
        if (!hasReadBarrier(object, objRef)) {
            genObj = GenericObject.allocate(this, objRef);
            flushContents(object, genObj);
        } else {
            assureTransactionCompatible(Transaction.readOnly);
            genObj = initializeObjectFromDB(object, objRef, false);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
        }
        return genObj;
    }

    private void fetchObjectsReferencedBy (GenericObject genObj, IdentitySet fetchedObjects,
                                           Object object, IdentitySet retryRoots, int depthCount) {
        // The enumeration yields the byte offsets of references for this type code and element
        // count; null or empty means nothing to follow.
        ObjectReferencesEnumeration objRefEnum =
            schemaManager.getObjectReferencesEnumeration(genObj.objRef.getAFTypeCode(),
                                                         genObj.objRef.getArrayElementCount());
        try {
            if (objRefEnum == null || !objRefEnum.hasMoreElements()) {
                return;
            }
            // An object is marked visited only once it is known to hold references, so objects
            // without references are not recorded.
            fetchedObjects.put(object);
            while (objRefEnum.hasMoreElements()) {
                int offset = objRefEnum.nextElement();
                // Lazy references are not followed, so their targets stay hollow after a deep
                // fetch.
                if (objRefEnum.isLazyRef()) {
                    continue;
                }
                // Null and immediate references produce no object. Other references are passed to
                // the table's findObject, and only a non-null result is visited.
                Object target = createObjectFromObjRef(genObj.rep, offset);
                if (target != null) {
                    deepFetchObject(target, fetchedObjects, retryRoots, depthCount);
                }
            }
        } finally {
            // The GenericObject is released even when recursion throws, since this method owns the
            // buffer that fetchOrMigrateObject allocated.
            genObj.deallocate();
        }
    }

    Object createObjectFromObjRef (byte[] rep, int offset) {
        if (!objectAccess.isNull(rep, offset) && !objectAccess.isImmediateObject(rep, offset)) {
            return OT.findObject(rep, offset);
        }
        return null;
    }

    /**
     * Non-IPersistent objects count as persistent when the table has a reference for them;
     * IPersistent objects use the reference stored on the object.
     */
    boolean isPersistentObject (Object object) {
        if (object == null) {
            return false;
        }
        return (object instanceof IPersistent) ? isPersistent((IPersistent)object)
                                               : OT.findObjRef(object) != null;
    }

    ObjectReference isPersistentObjectInternal (Object object) {
        // Returns null for transient objects, and throws WrongSessionException for an IPersistent
        // object that the table finds but that belongs to another session's table.
        ObjectReference ref = OT.findObjRef(object);
        if (ref == null) {
            return null;
        }
        if (object instanceof IPersistent && !OT.isPersistentThisTable(object)) {
            throw new WrongSessionException("Attempt to use object of type " + object.getClass().getName()
                                            + " in a wrong session.");
        }
        return ref;
    }

    public synchronized boolean isPersistentThisSession (Object object) {
        return (object == null) ? false : OT.isPersistentThisTable(object);
    }

    /**
     * The method lock is on the class, not on a session, so describeInternal runs without the
     * session lock.
     */
    public static synchronized String describe (Object object) {
        return ObjectManager.assureCurrent().describeInternal(object);
    }

    private String describeInternal (Object object) {
        try {
            // For example, a readable, dirtied object gives "{oid,type, dims, count, WB}" without
            // RB. An ObjectException during the lookup is reported as "stale".
            ObjectReference ref = OT.findObjRef(object);
            if (ref == null) {
                return "transient";
            }
            return "{" + ObjRefUtils.OIDString(ref) + "," + ref.getAFTypeCode() + ", "
                + ref.getArrayDimensions() + ", " + ref.getArrayElementCount()
                + (hasReadBarrier(object, ref) ? ", RB" : "")
                + (hasWriteBarrier(object, ref) ? ", WB" : "") + "}";
        } catch (ObjectException e) {
            return "stale";
        }
    }

    public static String objectIDString (Object object) {
        // Identity hash codes distinguish IPersistent instances without calling their own
        // toString.
        if (object instanceof IPersistent) {
            return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
        }
        if (object instanceof String) {
            return "String \"" + object + "\"";
        }
        if (Utilities.isArray(object)) {
            return object.toString();
        }
        // Values that are neither arrays, strings, wrappers nor builtins are not storable, so they
        // throw instead of being described.
        if (!Utilities.isPrimitiveWrapperInstance(object) && !Utilities.isBuiltinInstance(object)) {
            throw new ObjectNotPersistenceCapableException(object);
        }
        return object.getClass().getName() + " " + object;
    }

    private Object getExtRefObject (ExternalReference extref) {
        // The stored coordinates are used only if the database is set, the segment id is
        // non-negative and the cluster id is non-negative or -4; otherwise ObjectNotFoundException
        // reports all four values.
        if (extref.isNull()) {
            return null;
        }
        Database db = (Database)extref.getDatabase();
        int segmentId = extref.getSegmentId();
        int clusterId = extref.getClusterId();
        long location = extref.getLocation();
        if (db != null && segmentId >= 0 && (clusterId >= 0 || clusterId == -4)) {
            return getObject(db, segmentId, clusterId, location);
        }
        throw new ObjectNotFoundException("Invalid ExternalReference contents " + db + " " + segmentId + " "
                                          + clusterId + " " + location);
    }

    public synchronized Object getObject (Database db, int segmentId, int clusterId, long location) {
        // The database must belong to the current session. The server returns an encoded
        // reference, which is decoded at offset 0 into an existing or hollow object.
        assureTransactionCompatible(Transaction.readOnly);
        db.checkCurrent();
        return getJavaReference(sv.serverGetExtRef(db.getDatabaseId(), segmentId, clusterId, location), 0);
    }

    private synchronized void setExtRefObject (Object object, ExternalReference extref) {
        // getObjRef already throws for transient objects; otherwise the database, segment, cluster
        // and location are copied so the object can be found again through getExtRef.
        if (object == null) {
            extref.setNull();
        } else {
            ObjectReference objRef = getObjRef(object);
            if (!isPersistentObject(object)) {
                throw new ObjectNotPersistentException(object);
            }
            extref.setClusterId(ObjRefUtils.getClusterId(objRef));
            extref.setDatabase(ObjRefUtils.getDatabase(objRef));
            extref.setSegmentId(ObjRefUtils.getSegmentId(objRef));
            extref.setLocation(objRef.getLocation());
        }
    }

    private synchronized void destroyObject (Object object) {
        // Transient objects are ignored. As with dirtying, no transaction check applies after a
        // RETAIN_UPDATE end while no transaction runs.
        if (!isPersistentObject(object)) {
            return;
        }
        if (tx != null || lastTransactionRetainType != RETAIN_UPDATE) {
            assureTransactionCompatible(Transaction.update);
        }
        // Handlers are called before the association is destroyed, so they still see a live
        // persistent object.
        callDestroyHandlers(object);
        ObjectReference objRef = getObjRef(object);
        destroyObjectInternal(object, objRef);
        // Local state is torn down first, and the server then deletes the stored object.
        ObjRefUtils.getDatabase(objRef).serverDestroyObject(objRef);
    }

    private void destroyObjectInternal (Object object, ObjectReference objRef) {
        // Contents are cleared only for readable objects that already existed; newly persistent
        // ones keep their transient state.
        if (!hasReadBarrier(object, objRef) && !ObjRefUtils.isNewlyPersistent(objRef)) {
            clearContents(object);
        }
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        OT.destroyAssociation(object, objRef);
    }

    private synchronized void dirtyObject (Object object) {
        // Transient objects are ignored. In RETAIN_UPDATE mode outside a transaction, no
        // transaction check is made and no server lock is taken.
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null) {
            return;
        }
        // outside a transaction after a RETAIN_UPDATE commit
        boolean retainUpdateMode = tx == null && lastTransactionRetainType == RETAIN_UPDATE;
        if (!retainUpdateMode) {
            assureTransactionCompatible(Transaction.update);
        }
        // An object without a write barrier is already dirty, so locking and counting happen once
        // per object per transaction.
        if (!hasWriteBarrier(object, objRef)) {
            return;
        }
        // A hollow object is loaded before being made writable, so the later write-back has full
        // contents. Outside a transaction there is nothing to load it from, so that case throws.
        if (hasReadBarrier(object, objRef)) {
            if (retainUpdateMode) {
                throw new ObjectException("Calling dirty() on a hollow object outside a transaction is not allowed.");
            }
            initializeObject(object, objRef);
        }
        // The write lock is taken right away unless lazy write locking is on or the session is in
        // RETAIN_UPDATE mode; then only the database's open mode is checked here.
        if (!ObjectStore.getLazyWriteLocking() && !retainUpdateMode) {
            sv.serverWriteLock(objRef);
        } else {
            assureDatabaseCompatible(dbOf(object), UPDATE);
        }
        countDirty++;
        OT.makeWritable(object, objRef);
    }

    // Writes the contents of a dirty object back to its GenericObject.
    private void evictObjectChanges (Object object, ObjectReference objRef) {
        // An object with a write barrier has not been dirtied, so nothing is written.
        if (hasWriteBarrier(object, objRef)) {
            return;
        }
        GenericObject genObj = null;
        // Change handlers hear afterCreated for objects made persistent in this transaction and
        // afterUpdated for the rest. A handler that ends the transaction makes the loop throw
        // NoTransactionInProgressException.
        if (changeSynchronizationEnabled) {
            int csize = changeSynchronizationHandlers.size();
            if (ObjRefUtils.isNewlyPersistent(objRef)) {
                for (int i = 0; i < csize; i++) {
                    ((ChangeSynchronization)changeSynchronizationHandlers.get(i)).afterCreated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            } else {
                for (int i = 0; i < csize; i++) {
                    ((ChangeSynchronization)changeSynchronizationHandlers.get(i)).afterUpdated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            }
        }
        try {
            // The object is flushed into a GenericObject and stored, then its barrier is lowered;
            // the buffer is released even if flushing fails.
            genObj = GenericObject.allocate(this, objRef);
            flushContents(object, genObj);
            genObj.store(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
        } catch (ObjectNotPersistenceCapableException e) {
            // Each enclosing object adds its class name, so a failure deep in a chain of
            // references reports the path that led to it.
            e.appendPath(object.getClass().getName());
            throw e;
        } finally {
            if (genObj != null) {
                genObj.deallocate();
            }
        }
    }

    // Creates a new persistent object together with its contents.
    // Returns null when no GenericObject could be allocated.
    private final ObjectReference evictNewObject (Object object, Cluster place, boolean soft) {
        // Flushes a new object and creates it on the server together with its contents. A null
        // GenericObject returns null, and associateObjectRef then uses an empty placeholder
        // instead.
        GenericObject genObj = null;
        try {
            genObj = GenericObject.allocate(this, place, object, soft);
            if (genObj == null) {
                return null;
            }
            if (changeSynchronizationEnabled) {
                int csize = changeSynchronizationHandlers.size();
                for (int i = 0; i < csize; i++) {
                    ((ChangeSynchronization)changeSynchronizationHandlers.get(i)).afterCreated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            }
            flushContents(object, genObj);
            // Flushing can reach this object again through a reference cycle and make it
            // persistent; in that case the contents are stored into the existing reference instead
            // of creating a second object.
            ObjectReference objRef = findObjRef(object);
            if (objRef != null) {
                // the object became persistent while its contents were flushed
                genObj.objRef = objRef;
                genObj.store(object);
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
            } else {
                countMigrateFull++;
                genObj.createFullObject(object);
                // The association is entered with the barrier down, because the Java object
                // already holds the contents just written.
                objRef = OT.enterAssociation(genObj.objRef, object, ObjectTable.READ_BARRIER_DOWN);
                newObjectCount++;
                ObjRefUtils.setNewlyPersistent(objRef, true);
            }
            return objRef;
        } catch (ObjectNotPersistenceCapableException e) {
            e.appendPath(object.getClass().getName());
            throw e;
        } finally {
            if (genObj != null) {
                genObj.deallocate();
            }
        }
    }

    private final ObjectReference evictNewObject (Object object, Cluster place) {
        // The soft flag is false only for strings, wrappers and builtins.
        return evictNewObject(object, place, !isPrefetchedObject(object));
    }

    public synchronized com.zenvenix.Segment segmentOfpreFlushContentsObject () {
        // Valid only while a flushContents call for an IPersistent object is running, which is
        // when flushedObjectReference is set.
        assureTransactionCompatible(Transaction.readOnly);
        if (flushedObjectReference == null) {
            throw new ObjectStoreException("Not currently in the dynamic scope of a flushContents()");
        }
        return segOf(flushedObjectReference);
    }

    void flushContents (Object object, GenericObject genObj) {
        // Writes the object's state into genObj by kind. IPersistent objects write themselves,
        // strings are encoded at offset 0 through the shared char buffer, and arrays, wrappers and
        // builtins have their own encoders.
        countFlushContents++;
        if (object instanceof IPersistent) {
            ObjectReference savedFlushedObjectReference = flushedObjectReference;
            try {
                IPersistent pObj = (IPersistent)object;
                flushedObjectReference = genObj.getObjRef();
                if (pObj instanceof IPersistentHooks) {
                    ((IPersistentHooks)pObj).preFlushContents();
                }
                pObj.flushContents(genObj);
            } finally {
                flushedObjectReference = savedFlushedObjectReference;
            }
        } else if (object instanceof String) {
            String string = (String)object;
            int length = string.length();
            ObjectAccess.encodeString(genObj.rep, 0, getChars(string, length), length);
        } else if (Utilities.isArray(object)) {
            this.objectAccess.encodeArrayContents(genObj, object);
        } else if (Utilities.isPrimitiveWrapperInstance(object)) {
            Utilities.encodeWrapperObject(genObj, object);
        } else {
            if (!Utilities.isBuiltinInstance(object)) {
                throw new ObjectNotPersistenceCapableException(object);
            }
            Utilities.encodeBuiltinObject(genObj, object);
        }
    }

    private void clearContents (Object object) {
        // Makes an object hollow. Strings, wrappers and builtins return unchanged; other values
        // that are not arrays throw ObjectNotPersistenceCapableException.
        countClearContents++;
        if (object instanceof IPersistent) {
            IPersistent pObj = (IPersistent)object;
            if (pObj instanceof IPersistentHooks) {
                ((IPersistentHooks)pObj).preClearContents();
            }
            pObj.clearContents();
        } else {
            if (!Utilities.isArray(object)) {
                if (isPrefetchedObject(object)) {
                    return;
                }
                throw new ObjectNotPersistenceCapableException(object);
            }
            Utilities.clearArray(object);
        }
    }

    // Keeps the object's contents in the cache if there is room, else makes it hollow.
    private void cacheObject (Object object, ObjectReference objRef) {
        // When the cache refuses the object, its contents are cleared and the barrier raised, so
        // either way the object is no longer readable in memory.
        if (cacheContents(object, objRef)) {
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_CACHED);
        } else {
            clearContents(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        }
    }

    private boolean cacheContents (Object object, ObjectReference objRef) {
        // At the limit, one attempt to make space is made per transaction index. Once it fails
        // because the oldest entry is from this transaction, every later call in that transaction
        // is refused without retrying.
        if (cachedObjectCount >= maxCachedObjects) {
            if (checkCacheFullForTxnIndex != currentTransactionIndex) {
                checkCacheFullForTxnIndex = currentTransactionIndex;
                cacheFullForThisTxn = false;
            }
            if (cacheFullForThisTxn) {
                return false;
            }
            if (!makeSpaceForOneObjectInCache()) {
                return false;
            }
        }
        cachedObjectCount++;
        countCacheContents++;
        if (object instanceof IPersistentCacheHooks) {
            ((IPersistentCacheHooks)object).preFlushContentsToCache();
        }
        // Objects that are not IPersistent keep their contents through saveElement0 on the
        // reference; the tag set below records the transaction in which the object was cached.
        if (!(object instanceof IPersistent)) {
            objRef.saveElement0(object);
        }
        objRef.setTxnIndex(currentTransactionIndex);
        return true;
    }

    // Decaches the oldest cached object, unless it was cached in the current transaction.
    private boolean makeSpaceForOneObjectInCache () {
        // With no cached object to take, space is reported as available. An oldest entry from the
        // current transaction means everything cached is current, so nothing is evicted.
        Object cachedObject = OT.getOldestCachedObject();
        if (cachedObject != null) {
            ObjectReference cachedObjRef = OT.getOldestCachedObjectReference();
            if (cachedObjRef.getTxnIndex() == currentTransactionIndex) {
                cacheFullForThisTxn = true;
                return false;
            }
            clearContents(cachedObject);
            OT.adjustReadBarrier(cachedObject, cachedObjRef, ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
        return true;
    }

    // transaction indexes wrap around after 255
    private short getNextTxnIndex () {
        // Moves the index from 255 to 0 through 256; any larger value means the index left its
        // range and is fatal.
        short nextTxnIndex = (short)(currentTransactionIndex + 1);
        if (nextTxnIndex > 255) {
            if (nextTxnIndex != 256) {
                throw new FatalInternalException("illegal transaction index increment");
            }
            nextTxnIndex = 0;
        }
        return nextTxnIndex;
    }

    private void incrementTxnIndex () {
        // Expiry uses the next index before the index advances, and the new transaction id is
        // recorded so cached objects can later be checked against the transaction that cached
        // them.
        expireCache(txnAgeForCaching, false);
        currentTransactionIndex = getNextTxnIndex();
        transactionIds[currentTransactionIndex] = tx.getCurrentTransactionId();
    }

    private void terminateCachedObjectIterators () {
        // Each terminate removes its iterator from the stack. Seeing the same iterator on top
        // twice means it did not, and throwing stops an endless loop.
        CachedObjectIterator lastCOI = null;
        while (!cachedObjectIterators.isEmpty()) {
            CachedObjectIterator thisCOI = (CachedObjectIterator)cachedObjectIterators.peek();
            if (thisCOI == lastCOI) {
                throw new FatalInternalException("iterator didn't correctly terminate");
            }
            lastCOI = thisCOI;
            thisCOI.terminate();
        }
    }

    private void evictObject (Object object, int retain) {
        // Objects without an association are ignored. Changes are written back before the barrier
        // is adjusted, so a dirty object is saved before it can be cleared.
        ObjectReference objRef = OT.findObjRef(object);
        if (objRef == null) {
            return;
        }
        evictObjectChanges(object, objRef);
        adjustReadBarrier(object, objRef, retain);
        countEvict++;
        if (retain == RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        }
    }

    private void evictObjectOutsideTransaction (Object object, int retainType) {
        // Outside a transaction there is nothing to write to, so changes are not saved.
        // RETAIN_READONLY leaves the object alone; the other retain types make it hollow, and
        // RETAIN_STALE also drops the association.
        if (isPersistentObject(object) && retainType != RETAIN_READONLY) {
            clearContents(object);
            ObjectReference objRef = getObjRef(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
            if (retainType == RETAIN_STALE) {
                OT.removeAssociation(object, objRef);
            }
            return;
        }
    }

    private void adjustReadBarrier (Object object, ObjectReference objRef, int retainType) {
        // Newly persistent objects keep their contents with the barrier down whichever of these
        // two retain types is given. For existing objects, RETAIN_HOLLOW with caching enabled
        // caches readable objects, while RETAIN_STALE or disabled caching makes them hollow.
        switch (retainType) {
        case RETAIN_STALE:
        case RETAIN_HOLLOW:
            objRef = (objRef == null) ? getObjRef(object) : objRef;
            if (!ObjRefUtils.isNewlyPersistent(objRef)) {
                if (retainType != RETAIN_STALE && !cachingIsDisabled) {
                    if (!hasReadBarrier(object, objRef)) {
                        cacheObject(object, objRef);
                    }
                    break;
                }
                clearContents(object);
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                break;
            }
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
            break;
        // RETAIN_READONLY, RETAIN_UPDATE and RETAIN_TRANSIENT (3, 4, 5) leave the object as it is.
        case RETAIN_READONLY:
        case RETAIN_UPDATE:
        case RETAIN_TRANSIENT:
            break;
        default:
            // checkRetain runs before every path that reaches here, so only a value outside the
            // five retain types gets this far.
            throw new FatalInternalException("Invalid retainType " + retainType
                                             + " passed to evictObjectContents");
        }
    }

    private void evictObjectContents (Object object, ObjectReference objRef, int retainType) {
        // Write-back comes first so a dirty object's changes are saved before its contents may be
        // cleared.
        evictObjectChanges(object, objRef);
        adjustReadBarrier(object, objRef, retainType);
    }

    Database dbOf (Object object) {
        // getObjRef throws for transient objects, so this returns the database only for persistent
        // ones.
        ObjectReference objRef = getObjRef(object);
        return ObjRefUtils.getDatabase(objRef);
    }

    public Segment segOf (Object object) {
        ObjectReference objRef = getObjRef(object);
        return segOf(objRef);
    }

    private Segment segOf (ObjectReference objRef) {
        // The object must not be stale, otherwise ObjectException is thrown.
        Segment segment = ObjRefUtils.getSegment(objRef);
        Database db = (Database)segment.getDatabase();
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("Cannot determine containing segment on a stale object");
        }
        return segment;
    }

    public Cluster cluOf (Object object) {
        ObjectReference objRef = getObjRef(object);
        return cluOf(objRef);
    }

    private Cluster cluOf (ObjectReference objRef) {
        // The stale test applies here as well; the message mentions a segment even though the
        // result is a cluster.
        Cluster clu = ObjRefUtils.getCluster(objRef);
        Database db = (Database)clu.getSegment().getDatabase();
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("Cannot determine containing segment on a stale object");
        }
        return clu;
    }

    private void acquireLockObject (Object object, int lockType, int timeoutMillis) {
        // The lock type is passed as the transaction type to check. A transient object is reported
        // as not persistent even when its kind is not storable.
        assureTransactionCompatible(lockType);
        ObjectReference objRef = null;
        try {
            objRef = getObjRef(object);
        } catch (ObjectNotPersistenceCapableException e) {
            throw new ObjectNotPersistentException(object);
        }
        // a read lock is already held on a fetched object
        if (lockType == 6 && !hasReadBarrier(object, objRef)) {
            return;
        }
        sv.serverAcquireLock(objRef, lockType, timeoutMillis);
    }

    private Object createHollowObject (byte[] buffer, int objRefOffset) {
        // Immediate values are decoded in place and are not entered in the object table.
        if (objectAccess.isImmediateObject(buffer, objRefOffset)) {
            return decodeImmediateObject(buffer, objRefOffset);
        }
        tempObjRef.setAttributes(buffer, objRefOffset);
        return createHollowObject(tempObjRef);
    }

    // Creates the Java object for a reference. Strings, wrappers and builtins
    // are fetched right away; other objects are created hollow.
    private Object createHollowObject (ObjectReference objRef) {
        // Strings, wrappers and builtins are fetched right away and registered as readable. If one
        // no longer exists, null is returned and nothing is registered.
        countCreate++;
        int AFTypeCode = objRef.getAFTypeCode();
        Object hollowObject = null;
        int readBarrierType;
        if (isPrefetched(AFTypeCode)) {
            try {
                hollowObject = fetchStringWrapperOrBuiltin(objRef);
            } catch (ObjectNotFoundException e) {
                return null;
            }
            readBarrierType = ObjectTable.READ_BARRIER_DOWN;
        } else {
            try {
                // Arrays are built from the dimensions in the reference. Classes come from their
                // ClassInfo. An unknown class becomes an UnregisteredType placeholder unless the
                // trap property parses as true, in which case it is fatal.
                hollowObject = (objRef.getArrayDimensions() > 0)
                    ? createHollowArray(objRef)
                    : schemaManager.getClassInfo(AFTypeCode).create();
            } catch (ClassNotRegisteredException cnr) {
                // With com.zenvenix.trapUnregisteredType set to true, an unknown class is fatal;
                // otherwise an UnregisteredType placeholder stands for the object.
                if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType"))) {
                    throw new FatalApplicationException("Class information for class " + cnr.getClassName()
                                                        + " is not available");
                }
                hollowObject = new UnregisteredType(objRef);
            } catch (ClassNotFoundException cnf) {
                if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType"))) {
                    throw new FatalApplicationException(cnf.getMessage());
                }
                hollowObject = new UnregisteredType[0];
            }
            readBarrierType = ObjectTable.READ_BARRIER_UP;
        }
        // Everything else is registered with the barrier up, so the first access fetches its
        // contents.
        OT.enterAssociation(objRef, hollowObject, readBarrierType);
        return hollowObject;
    }

    public Object decodeImmediateObject (byte[] buffer, int objRefOffset) {
        // Immediate strings and wrappers are stored inside the reference bytes;
        // encodeImmediateObject below writes the same two kinds.
        if (objectAccess.isImmediateString(buffer, objRefOffset)) {
            return objectAccess.decodeImmStringRef(buffer, objRefOffset);
        }
        return Utilities.decodeWrapperObject(objectAccess, buffer, objRefOffset);
    }

    void encodeImmediateObject (byte[] buffer, int objRefOffset, Object object) {
        if (object instanceof String) {
            objectAccess.encodeImmStringRef(buffer, objRefOffset, (String)object);
        } else {
            Utilities.encodeWrapperObject(objectAccess, buffer, objRefOffset, object);
        }
    }

    private Object fetchStringWrapperOrBuiltin (ObjectReference ref) {
        // The contents are fetched and decoded right away. A string's element count is passed as
        // the decoded length and sizes the shared char buffer.
        int AFTypeCode = ref.getAFTypeCode();
        GenericObject genObj = GenericObject.allocate(this, ref);
        genObj.fetch();
        Object object = null;
        if (Utilities.isStringTypeCode(AFTypeCode)) {
            int length = genObj.objRef.getArrayElementCount();
            object = ObjectAccess.decodeString(genObj.rep, 0, length, getCharBuffer(length));
        } else if (Utilities.isWrapperTypeCode(AFTypeCode)) {
            object = Utilities.decodeWrapperObject(genObj, AFTypeCode);
        } else {
            // decoding a builtin may reuse tempObjRef; save and restore it
            MutatingObjRef mutating = objRefFactory.createMutating(tempObjRef);
            object = Utilities.decodeBuiltinObject(genObj, AFTypeCode);
            tempObjRef.set(mutating);
        }
        genObj.deallocate();
        return object;
    }

    Object createHollowArray (ObjectReference arrayRef) throws ClassNotFoundException {
        // When the element type code is FTC_osutf8 the element class is String and the dimension
        // count is lowered by one. For example, a recorded count of 2 with FTC_osutf8 elements
        // yields a one-dimensional String array.
        int elementTypeCode = Utilities.arrayElementTypeCode(arrayRef.getAFTypeCode());
        int arrayElementCount = arrayRef.getArrayElementCount();
        int arrayDimensions = arrayRef.getArrayDimensions();
        Class elementType;
        if (elementTypeCode == FTC_osutf8) {
            elementType = String.class;
            arrayDimensions--;
        } else {
            elementType = schemaManager.getClassDescriptor(elementTypeCode);
        }
        if (arrayDimensions == 1) {
            return Array.newInstance(elementType, arrayElementCount);
        }
        // For more than one dimension only the outer length is known; the remaining entries of
        // dims are zero.
        int[] dims = new int[arrayDimensions];
        dims[0] = arrayElementCount;
        Object[] hollowArray = (Object[])Array.newInstance(elementType, dims);
        if (hollowArray.length > 0) {
            hollowArray[0] = null;
        }
        return hollowArray;
    }

    private void initializeObject (Object object, ObjectReference objRef) {
        // Cache restoration is tried first. If the object is not cached, or the server rejects the
        // cached copy, the database is read and the buffer released.
        if (isCachedObject(object, objRef) && initializeObjectFromCache(object, objRef)) {
            return;
        }
        initializeObjectFromDB(object, objRef, true);
    }

    // Fetches the object's contents, opening its database with the auto-open
    // mode if needed. Returns the GenericObject unless it was deallocated.
    private GenericObject initializeObjectFromDB (Object object, ObjectReference objRef,
                                                  boolean deallocateGenObj) {
        // On DatabaseNotOpenException the database is opened in the session's auto-open mode and
        // the fetch is tried once more; a failure on that second try propagates. With auto-open
        // disabled the first exception is rethrown.
        GenericObject genObj = GenericObject.allocate(this, objRef);
        try {
            genObj.fetch();
        } catch (DatabaseNotOpenException e) {
            int autoOpenMode = ObjectStore.getAutoOpenMode();
            if (autoOpenMode == DISABLE_AUTO_OPEN) {
                throw e;
            }
            Database db = ObjRefUtils.getDatabase(genObj.getObjRef());
            db.open(autoOpenMode);
            genObj.fetch();
        }
        initializeContents(object, genObj);
        if (deallocateGenObj) {
            genObj.deallocate();
            return null;
        }
        return genObj;
    }

    // Restores the cached contents if the server confirms they are still valid,
    // else makes the object hollow.
    private boolean initializeObjectFromCache (Object object, ObjectReference objRef) {
        // The count drops first, since both outcomes leave the object out of the cache. The server
        // compares the object with the transaction id recorded when it was cached.
        decrementCachedObjectCount();
        if (sv.checkCachedObjectValid(objRef, transactionIds[objRef.getTxnIndex()])) {
            objRef.restoreElement0(object);
            if (object instanceof IPersistentCacheHooks) {
                ((IPersistentCacheHooks)object).postInitializeContentsFromCache();
            }
            countInitializeContentsFromCache++;
            return true;
        }
        clearContents(object);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        countClientInvalidatedObjects++;
        return false;
    }

    private void initializeContents (Object object, GenericObject genObj) {
        // IPersistent objects read themselves and then get their hook; arrays are decoded.
        // Strings, wrappers and builtins reaching this point are fatal, since they are filled when
        // created.
        countInitializeContents++;
        if (object instanceof IPersistent) {
            IPersistent pObj = (IPersistent)object;
            pObj.initializeContents(genObj);
            if (pObj instanceof IPersistentHooks) {
                ((IPersistentHooks)pObj).postInitializeContents();
            }
        } else {
            if (!Utilities.isArray(object)) {
                if (isPrefetchedObject(object)) {
                    throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched and should not require initialization.");
                }
                throw new ObjectNotPersistenceCapableException(object);
            }
            objectAccess.decodeArrayContents(genObj, object);
        }
    }

    IPersistent getEmbeddedObject (byte[] rep, int start, IPersistent object) {
        // A buffer sized for the object's type receives the embedded bytes starting at start and
        // is decoded into the given object, which is returned.
        int AFTypeCode = schemaManager.getAFTypeCode(object);
        GenericObject genObj = GenericObject.allocateEmbedded(this, null, AFTypeCode);
        System.arraycopy(rep, start, genObj.getData(), 0, Math.min(rep.length, genObj.getData().length));
        initializeContents(object, genObj);
        genObj.deallocate();
        return object;
    }

    void setEmbeddedObject (GenericObject enclosingGenericObject, int start, IPersistent object) {
        // The inverse of getEmbeddedObject: the object is flushed into a temporary buffer that is
        // then copied into the enclosing object's data at start.
        int AFTypeCode = schemaManager.getAFTypeCode(object);
        GenericObject genObj = GenericObject.allocateEmbedded(this, enclosingGenericObject.getObjRef(), AFTypeCode);
        flushContents(object, genObj);
        byte[] enclosingRep = enclosingGenericObject.getData();
        System.arraycopy(genObj.getData(), 0, enclosingRep, start,
                         Math.min(enclosingRep.length, genObj.getData().length));
        genObj.deallocate();
    }

    // Creates an empty persistent placeholder for the object and marks it writable.
    private ObjectReference noteAsPersistent (Cluster cluster, Object object) {
        // The server creates an empty placeholder, and the object is registered as new and
        // writable so commit writes its contents. Strings, wrappers and builtins are written
        // immediately through evictObject with RETAIN_READONLY.
        ObjectReference objRef = createPersistentPlaceHolder(cluster, object);
        newObjectCount++;
        ObjRefUtils.setNewlyPersistent(objRef, true);
        objRef = OT.enterWritableAssociation(objRef, object);
        if (isPrefetchedObject(object)) {
            evictObject(object, RETAIN_READONLY);
        }
        return objRef;
    }

    private final ObjectReference associateObjectRef (Object object, Cluster cluster) {
        ObjectReference objRef = null;
        // During commit, objects reached from dirty objects are created with full contents in one
        // step. The lazy mark stops a reference cycle from starting a second full creation of the
        // same object, and the inner visit takes the placeholder path.
        if (createObjectsLazily && !isLazyObject(object)) {
            try {
                noteLazyObject(object);
                objRef = evictNewObject(object, cluster);
            } finally {
                // The mark is removed only while a transaction still exists; abort clears the
                // array marks wholesale.
                if (tx != null) {
                    forgetLazyObject(object);
                }
            }
        }
        return (objRef == null) ? noteAsPersistent(cluster, object) : objRef;
    }

    public Object getJavaReference (byte[] networkObjRep, int objRefOffset) {
        // Null gives null and immediate values are decoded; any other reference returns the
        // registered object or a new hollow one.
        if (objectAccess.isNull(networkObjRep, objRefOffset)) {
            return null;
        }
        if (objectAccess.isImmediateObject(networkObjRep, objRefOffset)) {
            return createHollowObject(networkObjRep, objRefOffset);
        }
        Object object = OT.findObject(networkObjRep, objRefOffset);
        return (object == null) ? createHollowObject(networkObjRep, objRefOffset) : object;
    }

    public Object getJavaReference (ObjectReference objRef) {
        // Same lookup as above, starting from a reference object instead of encoded bytes.
        if (ObjRefUtils.isNull(objRef)) {
            return null;
        }
        Object object = OT.findObject(objRef);
        return (object == null) ? createHollowObject(objRef) : object;
    }

    // Encodes a reference to the object, making it persistent in the cluster if needed.
    public void putJavaReference (byte[] buffer, int objRefOffset, Object object, Cluster cluster,
                                  boolean useImmediateStrings) {
        // Null encodes a null reference. A transient value is encoded inline when it qualifies as
        // immediate, else it is made persistent in the given cluster. The lookup passes false, so
        // a destroyed association is still found and encoded.
        if (object == null) {
            objectAccess.encodeNull(buffer, objRefOffset);
            return;
        }
        ObjectReference objRef = findObjRef(object, false);
        if (objRef == null) {
            if (isImmediateObject(object, useImmediateStrings)) {
                encodeImmediateObject(buffer, objRefOffset, object);
                return;
            }
            objRef = associateObjectRef(object, cluster);
        }
        objectAccess.encodeObjRef(buffer, objRefOffset, objRef);
    }

    public boolean isImmediateObject (Object object, boolean useImmediateStrings) {
        return objectAccess.isImmRefEncodable(object, useImmediateStrings);
    }

    static boolean isOTObject (Object object) {
        // These kinds cannot carry their own persistence state, so the object table records their
        // reference and barrier state for them.
        return Utilities.isArray(object) || object instanceof String
            || Utilities.isPrimitiveWrapperInstance(object) || Utilities.isBuiltinInstance(object);
    }

    static boolean isPrefetchedObject (Object object) {
        // Strings, wrappers and builtins are loaded when created and are not cleared when made
        // hollow.
        return object instanceof String || Utilities.isPrimitiveWrapperInstance(object)
            || Utilities.isBuiltinInstance(object);
    }

    /**
     * The type-code version of isPrefetchedObject, used when only a reference exists and no Java
     * object yet.
     */
    static boolean isPrefetched (int AFTypeCode) {
        return Utilities.isStringTypeCode(AFTypeCode) || Utilities.isWrapperTypeCode(AFTypeCode)
            || Utilities.isBuiltinTypeCode(AFTypeCode);
    }

    ObjectReference findObjRef (Object object) {
        return OT.findObjRef(object);
    }

    public ObjectReference findObjRef (Object object, boolean checkIsDestroyed) {
        return OT.findObjRef(object, checkIsDestroyed);
    }

    public Object findObject (ObjectReference objRef) {
        return OT.findObject(objRef);
    }

    public static ObjectReference _getObjRef (Object object) {
        return ObjectManager.assureCurrent(Transaction.readOnly).getObjRef(object);
    }

    public final ObjectReference getObjRef (Object object) {
        // Checks for destroyed objects, unlike the two-argument form called with false.
        return getObjRef(object, true);
    }

    public static void show (String name, Object object) {
        // Prints location, cluster id, type code and element count to standard output, and throws
        // if the object is not persistent.
        ObjectReference objRef = _getObjRef(object);
        System.out.println(name + ": ObjRef=(" + objRef.getLocation() + ","
                           + objRef.getPlacement().getCluster().getClusterId() + ","
                           + objRef.getAFTypeCode() + ","
                           + objRef.getArrayElementCount() + ")");
    }

    public ObjectReference getObjRef (Object object, boolean checkIsDestroyed) {
        // When no reference exists, the exception type tells the caller why. IPersistent objects,
        // arrays, strings, wrappers and builtins get ObjectNotPersistentException; anything else
        // gets ObjectNotPersistenceCapableException.
        ObjectReference objRef = OT.findObjRef(object, checkIsDestroyed);
        if (objRef == null) {
            if (object instanceof IPersistent) {
                ClassInfo.get(object.getClass().getName());
                throw new ObjectNotPersistentException(object);
            }
            if (!Utilities.isArray(object) && !isPrefetchedObject(object)) {
                throw new ObjectNotPersistenceCapableException(object);
            }
            throw new ObjectNotPersistentException(object);
        }
        return objRef;
    }

    public static ObjectReference getObjectReference (Object object) {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            return om.getObjRef(object);
        }
    }

    public synchronized int getClassAFTypeCode (String className) {
        return schemaManager.getClassAFTypeCode(className);
    }

    void begin (Transaction transaction, boolean resetReadBarriers) {
        // The order matters here: the cache is checked with the server, the previous transaction's
        // leftovers are cleaned, open cached-object iterators are terminated, and only then does
        // the index advance and the handlers run.
        tx = transaction;
        newObjectCount = 0;
        flushedObjectReference = null;
        // If the server reports that cached objects can no longer be trusted, the whole cache is
        // dropped before anything else.
        if (!sv.checkCachedObjectsValid()) {
            expireFullCache();
        }
        // After RETAIN_UPDATE, objects dirtied outside the transaction are first made hollow. With
        // the reset flag, objects retained readable are then cached, or checked against the server
        // when caching is off.
        switch (lastTransactionRetainType) {
        case RETAIN_STALE:
        case RETAIN_HOLLOW:
            OT.readableObjectCleanup(true);
            break;
        case RETAIN_UPDATE:
            resetDirtiedObjects();
            // fall through
        case RETAIN_READONLY:
            if (resetReadBarriers) {
                resetReadBarriers();
                OT.readableObjectCleanup(true);
            }
            break;
        default:
            break;
        }
        OT.dirtyObjectCleanup(true);
        terminateCachedObjectIterators();
        incrementTxnIndex();
        // Change handlers are active only for update transactions and type 4, and only when at
        // least one is registered.
        changeSynchronizationEnabled = (tx.getType() == Transaction.update || tx.getType() == 4)
            && changeSynchronizationHandlers != null;
        if (transactionSynchronizationHandlers != null) {
            int csize = transactionSynchronizationHandlers.size();
            for (int i = 0; i < csize; i++) {
                ((TransactionSynchronization)transactionSynchronizationHandlers.get(i)).afterBegin();
                // A handler that ended the transaction makes begin fail instead of going on
                // without one.
                if (tx == null) {
                    throw new NoTransactionInProgressException();
                }
            }
        }
    }

    void commit (int retainType) {
        // Only an explicit commit is counted; evictAll calls commitInternal directly.
        countCommit++;
        commitInternal(retainType, false);
    }

    // Writes all dirty objects back. When evicting, the synchronization
    // handlers are not called.
    void commitInternal (int retainType, boolean evicting) {
        // All five retain types are accepted. createObjectsLazily is turned on so objects reached
        // from dirty objects are created with their contents.
        checkRetain(retainType, true, true);
        boolean cleanCommit = false;
        try {
            enableLazyObjectCreation();
            Object dirtyObject;
            // Loops while the table hands out a dirty object, writing each back and applying the
            // retain type to it.
            while ((dirtyObject = OT.pickDirtyObject()) != null) {
                evictObjectContents(dirtyObject, OT.pickDirtyObjectReference(), retainType);
            }
            if (!evicting && transactionSynchronizationHandlers != null) {
                int csize = transactionSynchronizationHandlers.size();
                // Change notifications are switched off before beforeCompletion, so changes made
                // by handlers do not produce afterUpdated calls.
                changeSynchronizationEnabled = false;
                for (int i = 0; i < csize; i++) {
                    ((TransactionSynchronization)transactionSynchronizationHandlers.get(i)).beforeCompletion();
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            }
            // An ordinary commit, or an eviction with RETAIN_STALE, commits the schema manager;
            // other evictions leave it alone.
            if (!evicting || evicting && retainType == RETAIN_STALE) {
                schemaManager.commitTransaction();
            }
            // objects dirtied by the handlers or the schema manager
            while ((dirtyObject = OT.pickDirtyObject()) != null) {
                evictObjectContents(dirtyObject, OT.pickDirtyObjectReference(), retainType);
            }
        } catch (Throwable e) {
            // On any failure, lazy creation is switched off and dirty cleanup runs with false
            // before the exception is rethrown unchanged.
            disableLazyObjectCreation();
            OT.dirtyObjectCleanup(cleanCommit);
            throw e;
        }
        cleanCommit = true;
        disableLazyObjectCreation();
        OT.dirtyObjectCleanup(cleanCommit);
    }

    public Enumeration getBuckets () {
        return OT.getBuckets();
    }

    public void validateOT () {
        OT.validate();
    }

    void finalizeCommit (int retainType) {
        // RETAIN_STALE visits every association and the other types visit only readable objects.
        // For RETAIN_READONLY and RETAIN_UPDATE the loop stops once every newly-persistent flag is
        // cleared; for example, with 2 new objects it ends after the second is found.
        WeakCache.WeakCacheEnumeration cleanObjects = (retainType == RETAIN_STALE) ? OT.getObjects() : OT.getReadableObjects();
        boolean needsFinalization = retainType != RETAIN_READONLY && retainType != RETAIN_UPDATE;
        while (cleanObjects.hasMoreElements() && (newObjectCount > 0 || needsFinalization)) {
            Object object = cleanObjects.nextElement();
            ObjectReference objRef = (ObjectReference)cleanObjects.currentKey();
            if (ObjRefUtils.isNewlyPersistent(objRef)) {
                ObjRefUtils.setNewlyPersistent(objRef, false);
                newObjectCount--;
            }
            if (needsFinalization) {
                finalizeObject(object, retainType, objRef);
            }
        }
        // A negative count means more newly-persistent flags were cleared than objects were
        // created.
        if (newObjectCount < 0) {
            throw new FatalInternalException("Unexpected new object count:" + newObjectCount);
        }
        switch (retainType) {
        // RETAIN_STALE forgets stale objects and then, by falling through, also runs the readable
        // cleanup that RETAIN_HOLLOW runs.
        case RETAIN_STALE:
            OT.forgetStaleObjects();
            // fall through
        case RETAIN_HOLLOW:
            OT.readableObjectCleanup(true);
            break;
        default:
            break;
        }
        // The recorded retain type decides how the next begin resets objects and whether dirty and
        // destroy are allowed outside a transaction.
        lastTransactionRetainType = retainType;
        tx = null;
    }

    private void finalizeObject (Object object, int retainType, ObjectReference objRef) {
        // Same barrier handling as eviction, with RETAIN_STALE also dropping the association.
        adjustReadBarrier(object, objRef, retainType);
        if (retainType == RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        }
    }

    // Forgets the objects of the database, or of all databases when db is null.
    void forgetObjectsInDatabase (Database db, boolean destroy, boolean retainAsTransient) {
        // Matching objects are destroyed locally or merely forgotten. With retainAsTransient,
        // IPersistent objects also lose their reference and state, and stay usable as plain Java
        // objects.
        WeakCache.WeakCacheEnumeration retainedObjects = OT.getObjects();
        while (retainedObjects.hasMoreElements()) {
            Object object = retainedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)retainedObjects.currentKey();
            if (db != null && ObjRefUtils.getDatabase(objRef) != db) {
                continue;
            }
            if (destroy) {
                destroyObjectInternal(object, objRef);
            } else {
                OT.removeAssociation(object, objRef);
            }
            if (retainAsTransient && object instanceof IPersistent) {
                IPersistent po = (IPersistent)object;
                po.ODIsetState((byte)0);
                po.ODIsetRef(null);
            }
        }
    }

    void checkDatabaseCloseRetainArgument (boolean retainAsTransient) {
        // Keeping objects as transient is allowed only when the last transaction ended with
        // RETAIN_UPDATE or RETAIN_READONLY, the modes that leave contents in memory.
        if (retainAsTransient && lastTransactionRetainType != RETAIN_UPDATE && lastTransactionRetainType != RETAIN_READONLY) {
            throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\nthe most recent call to Transaction.commit() did not\nspecify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");
        }
    }

    private void resetReadBarriers () {
        // Every object on the readable list must actually be readable. With caching on each is
        // cached, or made hollow if the cache is full; with caching off only objects the server
        // calls invalid are made hollow.
        WeakCache.WeakCacheEnumeration retainedObjects = OT.getReadableObjects();
        while (retainedObjects.hasMoreElements()) {
            Object object = retainedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)retainedObjects.currentKey();
            if (hasReadBarrier(object, objRef)) {
                throw new FatalInternalException(object + " is on readable list but is not readable");
            }
            if (!cachingIsDisabled) {
                cacheObject(object, objRef);
                continue;
            }
            if (!sv.objectValid(objRef)) {
                clearContents(object);
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
            }
        }
    }

    private void resetDirtiedObjects () {
        // Objects changed outside a transaction under RETAIN_UPDATE are made hollow, so their
        // unsaved changes are discarded and they are reloaded on next access.
        WeakCache.WeakCacheEnumeration retainedObjects = OT.getWritableObjects();
        while (retainedObjects.hasMoreElements()) {
            Object object = retainedObjects.nextElement();
            clearContents(object);
            OT.adjustReadBarrier(object, (ObjectReference)retainedObjects.currentKey(),
                                 ObjectTable.READ_BARRIER_UP);
        }
    }

    // Decaches objects cached more than nTransactions ago, oldest first.
    private void expireCache (int nTransactions, boolean explicitDecache) {
        // Walks cached objects oldest first and stops at the first one young enough. For example,
        // with an age limit of 100 and a next index of 11, an object cached at 180 has age 11 -
        // 180 + 256 = 87 and stops the walk.
        short txnIndex;
        if (explicitDecache) {
            txnIndex = currentTransactionIndex;
        } else {
            txnIndex = getNextTxnIndex();
        }
        WeakCache.WeakCacheEnumeration cachedObjects = OT.getOldestCachedObjects();
        while (cachedObjects.hasMoreElements()) {
            Object object = cachedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)cachedObjects.currentKey();
            int age = txnIndex - objRef.getTxnIndex();
            if (age < 0) {
                age += 256;
            }
            if (age <= nTransactions) {
                break;
            }
            clearContents(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
    }

    private void expireFullCache () {
        // Every cached object is made hollow and the count is lowered for each.
        WeakCache.WeakCacheEnumeration cachedObjects = OT.getOldestCachedObjects();
        while (cachedObjects.hasMoreElements()) {
            Object object = cachedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)cachedObjects.currentKey();
            clearContents(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
    }

    private void abortObject (Object object, ObjectReference objRef, int retain) {
        // For existing objects: with RETAIN_STALE every readable or cached object is cleared. With
        // RETAIN_HOLLOW unchanged readable objects are cached and changed ones cleared. With
        // RETAIN_READONLY only objects dirtied in the transaction are cleared.
        boolean newlyPersistent = ObjRefUtils.isNewlyPersistent(objRef);
        if (!newlyPersistent) {
            switch (retain) {
            case RETAIN_STALE:
                if (hasReadBarrier(object, objRef) && !isCachedObject(object, objRef)) {
                    break;
                }
                clearContents(object);
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                break;
            case RETAIN_HOLLOW:
                if (!hasReadBarrier(object, objRef)) {
                    if (!cachingIsDisabled && hasWriteBarrier(object, objRef)) {
                        cacheObject(object, objRef);
                        break;
                    }
                    clearContents(object);
                    OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                }
                break;
            case RETAIN_READONLY:
                if (!hasWriteBarrier(object, objRef)) {
                    clearContents(object);
                    OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                }
                break;
            default:
                break;
            }
        }
        // New objects and any object under RETAIN_STALE lose their association; the others also go
        // through the common barrier adjustment.
        if (!newlyPersistent && retain != RETAIN_STALE) {
            adjustReadBarrier(object, objRef, retain);
        } else {
            OT.removeAssociation(object, objRef);
        }
        // objects made persistent in the aborted transaction become transient again
        if (newlyPersistent && object instanceof IPersistent) {
            IPersistent po = (IPersistent)object;
            po.ODIsetState((byte)0);
            po.ODIsetRef(null);
        }
    }

    void abort (int retain) {
        checkRetain(retain, true, true);
        // This flag is read before tx is cleared, and its negation is later passed to the readable
        // cleanup.
        boolean commitOrCheckpointInProgress = tx.commitOrCheckpointInProgress;
        countAbort++;
        WeakCache.WeakCacheEnumeration objects = OT.getObjects();
        while (objects.hasMoreElements()) {
            Object obj = objects.nextElement();
            ObjectReference objRef = (ObjectReference)objects.currentKey();
            abortObject(obj, objRef, retain);
        }
        tx = null;
        newObjectCount = 0;
        // With RETAIN_UPDATE the dirty list is kept, which is what resetDirtiedObjects handles at
        // the next begin.
        if (retain != RETAIN_UPDATE) {
            OT.dirtyObjectCleanup(true);
        }
        if (retain == RETAIN_STALE || retain == RETAIN_HOLLOW) {
            OT.readableObjectCleanup(!commitOrCheckpointInProgress);
        }
        if (lazyArrayRefObjects != null) {
            lazyArrayRefObjects.clear();
        }
        lastTransactionRetainType = retain;
    }

    public int forgetRetainedObjectsInSegment (Segment segment) {
        // After RETAIN_STALE nothing is retained, so the scan is skipped and zero is returned.
        if (lastTransactionRetainType == RETAIN_STALE) {
            return 0;
        }
        return forgetObjectsInSegment(segment, false);
    }

    int forgetObjectsInSegment (Segment segment, boolean destroy) {
        // Counts and forgets, or with destroy set destroys locally, each association whose segment
        // is the given one (compared by identity).
        WeakCache.WeakCacheEnumeration retainedObjects = OT.getObjects();
        int numObjects = 0;
        while (retainedObjects.hasMoreElements()) {
            Object object = retainedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)retainedObjects.currentKey();
            if (ObjRefUtils.getSegment(objRef) != segment) {
                continue;
            }
            numObjects++;
            if (destroy) {
                destroyObjectInternal(object, objRef);
                continue;
            }
            OT.removeAssociation(object, objRef);
        }
        return numObjects;
    }

    int forgetObjectsInCluster (Cluster cluster, boolean destroy) {
        // Same as forgetObjectsInSegment, but matches on the cluster object.
        WeakCache.WeakCacheEnumeration retainedObjects = OT.getObjects();
        int numObjects = 0;
        while (retainedObjects.hasMoreElements()) {
            Object object = retainedObjects.nextElement();
            ObjectReference objRef = (ObjectReference)retainedObjects.currentKey();
            if (ObjRefUtils.getCluster(objRef) != cluster) {
                continue;
            }
            numObjects++;
            if (destroy) {
                destroyObjectInternal(object, objRef);
                continue;
            }
            OT.removeAssociation(object, objRef);
        }
        return numObjects;
    }

    boolean hasReadBarrier (Object object, ObjectReference objRef) {
        // IPersistent objects carry barrier state themselves; every other kind keeps it on its
        // table reference.
        return (object instanceof IPersistent) ? Persistent.hasReadBarrier((IPersistent)object)
                                               : ObjRefUtils.hasRB(objRef);
    }

    boolean hasWriteBarrier (Object object, ObjectReference objRef) {
        return (object instanceof IPersistent) ? Persistent.hasWriteBarrier((IPersistent)object)
                                               : ObjRefUtils.hasWB(objRef);
    }

    public boolean isCachedObject (Object object, ObjectReference objRef) {
        return (object instanceof IPersistent) ? Persistent.isCached((IPersistent)object)
                                               : ObjRefUtils.isCached(objRef);
    }

    public boolean isHollowObject (Object object) {
        // A value the table does not know is reported as not hollow.
        if (object instanceof IPersistent) {
            return Persistent.hasReadBarrier((IPersistent)object);
        }
        ObjectReference objRef = OT.findObjRef(object);
        return (objRef == null) ? false : ObjRefUtils.hasRB(objRef);
    }

    private ObjectReference createPersistentPlaceHolder (Cluster cluster, Object object) {
        // The placeholder gets the object's type code and element count, but no contents yet.
        countMigrateEmpty++;
        return sv.serverCreateEmptyObject(cluster, object, schemaManager.getAFTypeCode(object),
                                          computeArrayElementCount(object), 0);
    }

    Placement getPlacement (int databaseId, int segmentId, int clusterId) {
        // The memo is hit only by exactly the same three ids. A cluster id of -4 returns the
        // segment without updating the memo; for example, two lookups of database 1, segment 2,
        // cluster 3 reach the server only the first time.
        if (databaseId == lastDatabaseId && segmentId == lastSegmentId && clusterId == lastClusterId) {
            return lastCluster;
        }
        Segment segment = (Segment)sv.getDatabase(databaseId).getSegmentObject(segmentId);
        if (clusterId == -4) {
            return segment;
        }
        lastDatabaseId = databaseId;
        lastSegmentId = segmentId;
        lastClusterId = clusterId;
        lastCluster = segment.getClusterObject(clusterId);
        return lastCluster;
    }

    public ObjectReference createObjectWithDefaultContents (Placement placement, int AFTypeCode,
                                                           boolean isArray, int arrayElementCount) {
        // Non-array objects are created with element count -1. The stored object gets default
        // contents and no Java object, and it is marked newly persistent without entering the
        // object table.
        if (!isArray) {
            arrayElementCount = -1;
        }
        Cluster cluster = (Cluster)placement.getCluster();
        assureDatabaseCompatible((Database)cluster.getSegment().getDatabase(), UPDATE);
        countMigrateFull++;
        ObjectReference objRef = sv.serverCreateEmptyObject(cluster, null, AFTypeCode, arrayElementCount, 0);
        ObjRefUtils.setNewlyPersistent(objRef, true);
        GenericObject go = GenericObject.allocate(this, objRef);
        go.setDefaultContents();
        go.store(null);
        go.deallocate();
        return objRef;
    }

    // For strings this is the UTF-8 length, for arrays the element count, else -1.
    final int computeArrayElementCount (Object object) {
        // Arrays report their length and strings their UTF-8 length computed through the shared
        // char buffer; other objects give -1.
        int arrayElementCount = Utilities.isArray(object) ? Utilities.getArrayElementCount(object) : -1;
        if (object instanceof String) {
            String string = (String)object;
            int length = string.length();
            arrayElementCount = ObjectAccess.UTF8Length(getChars(string, length), length);
        }
        return arrayElementCount;
    }

    /**
     * Chained hash set that compares objects by identity, so objects whose equals says they are
     * equal stay separate entries. deepFetch uses it for visited objects and retry roots.
     */
    public static class IdentitySet {

        static class IdentitySetEntry {
            Object object;
            IdentitySetEntry next;
        }

        /**
         * The hash table data.
         */
        private IdentitySetEntry table[];

        /**
         * The total number of entries in the hash table.
         */
        private int count;

        /**
         * Rehashes the table when count exceeds this threshold.
         */
        private int threshold;

        /**
         * The load factor for the hashtable.
         */
        private float loadFactor;

        /**
         * Constructs a new empty IdentitySet with the specified
         * initial capacity and the specified load factor.
         *
         * @param      initialCapacity   the initial capacity of the IdentitySet.
         * @param      loadFactor      the load factor of the IdentitySet.
         * @exception  IllegalArgumentException  if the initial capacity or the
         *             load factor is less than or equal to zero.
         */
        public IdentitySet(int initialCapacity, float loadFactor) {
            // With the 53 used by deepFetch and the 0.75 default, the threshold is (int)(39.75) =
            // 39 entries.
            if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
                throw new IllegalArgumentException();
            }
            this.loadFactor = loadFactor;
            table = new IdentitySetEntry[initialCapacity];
            threshold = (int)(initialCapacity * loadFactor);
        }

        /**
         * Constructs a new, empty IdentitySet with the specified
         * initial capacity and default load factor, which is
         * <tt>0.75</tt>.
         *
         * @param   initialCapacity   the initial capacity of the IdentitySet.
         */
        public IdentitySet(int initialCapacity) {
            this(initialCapacity, (float)0.75);
        }

        /**
         * Constructs a new, empty IdentitySet with a default capacity and load
         * factor, which is <tt>0.75</tt>.
         */
        public IdentitySet() {
            this(101, (float)0.75);
        }

        /**
         * Returns the number of objects in this IdentitySet.
         *
         * @return  the number of objects in this IdentitySet.
         */
        public int size() {
            return count;
        }

        /**
         * Tests if this IdentitySet contains no objects.
         *
         * @return  <code>true</code> if this IdentitySet is empty;
         *          <code>false</code> otherwise.
         */
        public boolean isEmpty() {
            return count == 0;
        }

        /**
         * Returns the object if it is in the set, or null if it is not found
         *
         * @param      o a reference to an object
         * @return    o if it is in the set, else null
         */
        public Object get (Object o) {
            IdentitySetEntry tab[] = table;
            int hash = System.identityHashCode(o);
            // Masking the sign bit keeps the index non-negative for any identity hash.
            int index = (hash & 0x7FFFFFFF) % tab.length;
            for (IdentitySetEntry e = tab[index] ; e != null ; e = e.next) {
                if (e.object == o) {
                    return o;
                }
            }
            return null;
        }

        public Object pop () {
            // Removes the head of the first non-empty bucket. It scans from index 0 each time and
            // returns null on an empty set.
            IdentitySetEntry tab[] = table;
            for (int i = 0; i < tab.length; i++)  {
                if (tab[i] != null) {
                    IdentitySetEntry e = tab[i];
                    tab[i] = e.next;
                    count--;
                    return e.object;
                }
            }
            return null;
        }

        /**
         * Adds the object to this IdentitySet. Objects are compared by identity.
         *
         * @param      o    the object
         * @return     o if it was already in the set, else null
         */
        public Object put (Object o) {
            // Makes sure the object is not already in the IdentitySet.
            IdentitySetEntry tab[] = table;

            // Returns o without change if it is already present. Otherwise, at the threshold the
            // table is rehashed first and the insert retried with the new length; for example, the
            // 40th insert into a 53-slot table grows it to 107 slots.
            int hash = System.identityHashCode(o);
            int index = (hash & 0x7FFFFFFF) % tab.length;

            for (IdentitySetEntry e = tab[index] ; e != null ; e = e.next) {
                if (e.object == o) {
                    return o;
                }
            }

            if (count >= threshold) {
                // Rehash the table if the threshold is exceeded
                rehash();
                return put(o);
            }

            // Creates the new entry.
            IdentitySetEntry e = new IdentitySetEntry();
            e.object = o;
            e.next = tab[index];
            tab[index] = e;
            count++;
            return null;
        }

        public void clear () {
            // Capacity and threshold stay at whatever rehashing reached.
            for (int i = 0; i < table.length; i++)  {
                table[i] = null;
            }
            count = 0;
        }

        /**
         * Rehashes the contents of the IdentitySet into a IdentitySet with a
         * larger capacity. This method is called automatically when the
         * number of objects in the IdentitySet exceeds this IdentitySet's capacity
         * and load factor.
         */
        protected void rehash() {
            // The new capacity is 2n+1; for example 53 becomes 107 and the threshold (int)(80.25)
            // = 80. Entries are moved without new allocation, and chain order within a bucket
            // reverses.
            int oldCapacity = table.length;
            IdentitySetEntry oldTable[] = table;

            int newCapacity = oldCapacity * 2 + 1;
            IdentitySetEntry newTable[] = new IdentitySetEntry[newCapacity];

            threshold = (int)(newCapacity * loadFactor);
            table = newTable;

            for (int i = oldCapacity ; i-- > 0 ;) {
                for (IdentitySetEntry old = oldTable[i] ; old != null ; ) {
                    IdentitySetEntry e = old;
                    old = old.next;

                    int index = (System.identityHashCode(e.object) & 0x7FFFFFFF) % newCapacity;
                    e.next = newTable[index];
                    newTable[index] = e;
                }
            }
        }
    }

    /**
     * Walks the table's buckets oldest-cached first. Each bucket is also the object's
     * ObjectReference. One bucket is looked ahead and checked again before use, because objects
     * can leave the cache between hasNext and next.
     */
    static class CachedObjectIterator implements Iterator {
        private ObjectManager om;
        private WeakCache.ChainedBucketEnumeration internalIterator;
        private HashBucket lastHashBucket;
        private HashBucket nextHashBucket;
        private Object nextCachedObject;

        CachedObjectIterator (ObjectManager om) {
            this.om = om;
            om.addCachedObjectIterator(this);
            internalIterator = om.OT.getOldestCachedBuckets();
        }

        /**
         * Safe to call more than once: after the first call the inner iterator is null and nothing
         * happens.
         */
        void terminate () {
            if (internalIterator != null) {
                synchronized (om) {
                    internalIterator.terminate();
                    internalIterator = null;
                    om.removeCachedObjectIterator(this);
                }
            }
        }

        private boolean isCachedBucket (HashBucket bucket, Object o) {
            // A bucket with no element counts as not cached.
            if (o != null) {
                return om.isCachedObject(o, (ObjectReference)bucket);
            } else {
                return false;
            }
        }

        @Override
        public boolean hasNext () {
            synchronized (om) {
                if (internalIterator != null) {
                    // The looked-ahead entry is kept only if it is still cached; otherwise the
                    // scan moves on.
                    if (nextHashBucket != null) {
                        if (isCachedBucket(nextHashBucket, nextCachedObject)) {
                            return true;
                        }
                        nextCachedObject = null;
                    }
                    do {
                        if (internalIterator.hasMoreElements()) {
                            nextHashBucket = (HashBucket)internalIterator.nextElement();
                            nextCachedObject = nextHashBucket.getElement();
                        } else {
                            nextHashBucket = null;
                            nextCachedObject = null;
                            // Reaching the end terminates the iterator, which unregisters it from
                            // the session.
                            terminate();
                            return false;
                        }
                    } while (!isCachedBucket(nextHashBucket, nextCachedObject));
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public Object next () throws NoSuchElementException {
            // next relies on hasNext to check and load the lookahead, then clears it so the
            // following hasNext scans afresh.
            if (!hasNext()) {
                throw new NoSuchElementException("No more cached objects available");
            }
            Object nextCached = nextCachedObject;
            lastHashBucket = nextHashBucket;
            nextCachedObject = null;
            nextHashBucket = null;
            return nextCached;
        }

        @Override
        public void remove () throws NoSuchElementException {
            // Decaches the element returned last, if it is still cached; a second remove without
            // next in between throws.
            if (lastHashBucket != null) {
                Object o = lastHashBucket.getElement();
                if (isCachedBucket(lastHashBucket, o)) {
                    om.decacheObject(o);
                }
                lastHashBucket = null;
            } else {
                throw new NoSuchElementException("There is no previous element to remove");
            }

        }
    }

    /**
     * Creates a session connected to the server on the given host.
     * @param host the host of the server.
     * @param plist the default properties of the session.
     * @param name the session name.
     */
    public ObjectManager (String host, java.util.Properties plist,
                          final String name) {
        // The given properties become defaults under a new Properties, and setSessionProperties
        // then writes explicit values. Field initializers have already run after the super call,
        // so the age default is 100 and the count default is 5000.
        super(name);
        this.serverHost = host;
        this.plist = new Properties(plist);

        setSessionProperties();//set individual client attributes

        objRefFactory = ObjectReferenceFactory.createFactory(this);
        tempObjRef = objRefFactory.createMutating();

        this.sv = Server.create(this,
                                this.serverHost,
                                name,
                                1,
                                false);

        OT = new ObjectTable(this);

        // caching is only used if the server supports it
        if (sv.supportsObjectCaching()) {
            this.cachingIsDisabled = Boolean.valueOf(this.getProperty("com.zenvenix.disableObjectCaching")).booleanValue();
        } else {
            this.cachingIsDisabled = true;
        }

        if (!cachingIsDisabled) {
            // determine the time-based expiration of cached objects
            this.txnAgeForCaching = Integer.parseInt(this.getProperty("com.zenvenix.cachedObjectTransactionAge"));
            if (txnAgeForCaching <= 0) {
                throw new IllegalArgumentException("The transaction age for object caching should be greater than 0.");
            }
            if (txnAgeForCaching > 255) {
                txnAgeForCaching = 255;
            }

            // set the client cachedObjectCount
            this.maxCachedObjects = Integer.parseInt(this.getProperty("com.zenvenix.cachedObjectCount"));
            if (maxCachedObjects <= 0) {
                throw new IllegalArgumentException("The cached object count for object caching should be greater than 0.");
            }
        }
    }

    protected void setSessionProperties() {
        String value;
        // store each setting, or its default, in the session properties

        value = getProperty("com.zenvenix.trapUnregisteredType", "false");
        // Each setting is read with its default and written back, so getSessionProperties lists it
        // even when the caller did not set it.
        plist.put("com.zenvenix.trapUnregisteredType", value);

        // set the initial default for caching. The server determines if the setting can be honored.
        value = getProperty("com.zenvenix.disableObjectCaching", "true");
        plist.put("com.zenvenix.disableObjectCaching", value);

        value = getProperty("com.zenvenix.cachedObjectTransactionAge",
                            (new Integer(txnAgeForCaching)).toString());
        plist.put("com.zenvenix.cachedObjectTransactionAge", value);

        value = getProperty("com.zenvenix.cachedObjectCount",
                            (new Integer(maxCachedObjects)).toString());
        plist.put("com.zenvenix.cachedObjectCount", value);

        value = getProperty("com.zenvenix.GC.assertNoRetainedReferences", "false");
        plist.put("com.zenvenix.GC.assertNoRetainedReferences", value);

        value = getProperty("com.zenvenix.printCounters", "false");
        plist.put("com.zenvenix.printCounters", value);
    }

    @Override
    public Properties getSessionProperties() {
        // propertyNames includes keys from the defaults, so the returned copy holds both
        // explicitly set and inherited values.
        java.util.Properties props = new java.util.Properties();

        for (java.util.Enumeration names =
             plist.propertyNames();
             names.hasMoreElements(); ) {
            String name = (String)names.nextElement();
            props.put(name, plist.getProperty(name));
        }
        return props;
    }

    @Override
    public String getSessionProperty(String name) {
        return plist.getProperty(name);
    }

    @Override
    protected void terminateInternal () {

        // A running transaction is only marked aborted here, not aborted through the server,
        // before the server connection is shut down.
        if (tx != null) {
            tx.aborted = true;
            tx = null;
        }
        sv.shutdown(this);
        schemaManager = null;
        theGOPool.clear();
    }

    public void setSMandOA (SchemaManager schemaManager,
                            ObjectAccess objectAccess) {
        this.schemaManager = schemaManager;
        this.objectAccess = objectAccess;
    }

    char[] getChars(String string, int length)
    {
        // The returned array is the shared buffer and may be longer than length; only the first
        // length chars hold the string.
        char[] result = getCharBuffer(length);
        string.getChars(0, length, result, 0);
        return result;
    }

    // returns a shared buffer of at least length chars, grown in steps of 128
    char[] getCharBuffer(int length)
    {
        // The size is rounded up to a multiple of 128; for example a request for 200 gives (200 +
        // 127) & ~127 = 256. Requests up to the current size reuse the buffer.
        if (length > charBuffer.length) {
            charBuffer = new char[(length + 127) & ~127];
        }
        return charBuffer;
    }


    public static int whichProduct () {
        ObjectManager om =ObjectManager.assureCurrent();
        return om.product;
    }

    public static String productName () {
        ObjectManager om =ObjectManager.assureCurrent();
        return om.productNameString;
    }
    public static String storageSystemName () {
        ObjectManager om =ObjectManager.assureCurrent();
        return om.storageSystem;
    }

    public void setStorageSystemInfo (String product, String name) {
        this.productNameString = product;
        this.storageSystem = name;
    }


    @Override
    public void terminate (boolean fatal) {
        super.terminate(fatal);
    }

    //
    // ObjectManager.assureCurrent : None
    //
    public static ObjectManager assureCurrent( ) {
        // Throws when the thread has no session, and assureActive then rejects a session that is
        // no longer usable.
        Session session = getCurrent();
        if (session == null)
            throw new NoSessionException ("Attempt to perform an operation from a " +
                                          "thread (" +
                                          Thread.currentThread() +
                                          ") that is not associated with a session.");
        session.assureActive("perform an operation in");
        return (ObjectManager)session;
    }

    /**
     * Returns the current session, checking the transaction type unless it is 0.
     */
    static ObjectManager assureCurrent (int transactionType) {
        // Type 0 skips the transaction check and only demands an active session.
        ObjectManager om = ObjectManager.assureCurrent();
        if (transactionType == 0)
            return om;
        om.assureTransactionCompatible(transactionType);
        return om;
    }

    private static ObjectManager findCurrent() {
        // Returns null instead of throwing when the thread has no session.
        return (ObjectManager)getCurrent();
    }

    public ObjectManager checkCurrent() {
        // A thread without a session joins this one. A thread bound to another session gets
        // WrongSessionException.
        assureActive("perform an operation on an object from");
        ObjectManager current = (ObjectManager)getCurrent();
        if (current == null)
            join();
        else if (current != this) {
            throw new WrongSessionException("Attempt to perform an operation from " +
                                            "session " + current.getName() +
                                            " on an object from session " +
                                            getName() + ".");
        }
        return this;
    }

    // *** ODI API ***

    //
    // ObjectManager.getCurrentTransaction : None
    //
    @Override
    public synchronized com.zenvenix.Transaction currentTransaction() {
        // Throws instead of returning null when no transaction is open.
        assureActive("get the current transaction of");
        if (tx == null)
            throw new NoTransactionInProgressException("There is no " +
                                                       "transaction in progress for session " +
                                                       getName() + ".");
        return tx;
    }

    //
    // ObjectManager.inTransaction : None
    //
    @Override
    public synchronized boolean inTransaction() {
        assureActive("check for transaction in progress in");
        return (tx != null);
    }

    /**
     * Throws if there is no usable transaction, or if the current transaction
     * does not allow the given kind of access.
     *@param transactionType the kind of access required
     */
    public void assureTransactionCompatible(int transactionType) {
        // A prepared but not yet committed transaction counts as none. Update transactions and
        // type 4 allow everything; readOnly transactions and type 5 allow readOnly requests;
        // otherwise only an exact type match passes.
        if (tx == null || tx.isPreparedButNotCommitted()) {
            throw new NoTransactionInProgressException();
        }
        else if (tx.type == Transaction.update ||
                 tx.type == 4 ||
                 ((tx.type == Transaction.readOnly ||
                   tx.type == 5) &&
                  transactionType == Transaction.readOnly) ||
                 tx.type == transactionType) {
            return;
        } else {
            throw new UpdateReadOnlyException("Attempt to make database modifications in a read-only transaction.");
        }
    }

    /**
     * Throws if the database is opened in a mode other than 7 and other than openMode.
     */
    void assureDatabaseCompatible (Database db, int openMode) {

        // A database open in UPDATE mode satisfies any request; any other mode must equal the
        // requested one.
        int currentOpenMode = db.getOpenMode();
        if (currentOpenMode != UPDATE &&
            currentOpenMode != openMode) {
            throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
        }
    }

    private void enableLazyObjectCreation () {
        // The map is created once and kept for later commits.
        createObjectsLazily = true;
        if (lazyArrayRefObjects == null) {
            lazyArrayRefObjects = new Hashtable(53);
        }
    }

    private void disableLazyObjectCreation () {
        createObjectsLazily = false;
    }


    /**
     * Only IPersistent objects and Object[] arrays are tracked, so primitive arrays and strings
     * always report false. The map exists here because this is reached only while
     * createObjectsLazily is set.
     */
    private boolean isLazyObject (Object object) {
        if (object instanceof IPersistent) {
            return Persistent.isLazyObject((IPersistent)object);
        } else if (object instanceof Object[]) {
            return lazyArrayRefObjects.containsKey(object);
        }
        return false;
    }

    private void noteLazyObject (Object object) {
        if (object instanceof IPersistent) {
            Persistent.setLazyObject((IPersistent)object, true);
        } else if (object instanceof Object[]) {
            lazyArrayRefObjects.put(object, object);
        }
    }

    private void forgetLazyObject (Object object) {
        if (object instanceof IPersistent) {
            Persistent.setLazyObject((IPersistent)object, false);
        } else if (object instanceof Object[]) {
            lazyArrayRefObjects.remove(object);
        }
    }

    public String getProperty(String propertyName) {
        return getProperty(propertyName, null /* defaultValue */);
    }

    public String getProperty(String propertyName, String defaultValue) {
        // Values come from the session properties, with the given default when absent.
        return Utilities.getProperty(plist, propertyName, defaultValue);
    }

    /**
     * Get the current values of the ODI counters. The counters are named with property keys.
     * @param reset if true, then counter values are reset as a side effect of getting the counts.
     */

    //
    // ObjectManager.getCounters : reset
    //
    @Override
    public synchronized Properties
        getCounters(boolean reset) {

        // Gathers counters from this session, the mtsonic object table, the server and the object
        // table. With reset, this session's counters are zeroed after being copied, and the server
        // and table are asked to reset theirs.
        assureActive("getCounters");
        Properties props = new Properties();

        com.zenvenix.imp.mtsonic.ObjectTable.getMetrics(props);

        StringBuffer sb = new StringBuffer("com.zenvenix.imp.ObjectManager.count");
        Utilities.putIntegerProperty(props, sb, "Fetch", countFetch);
        Utilities.putIntegerProperty(props, sb, "DeepFetch", countDeepFetch);
        Utilities.putIntegerProperty(props, sb, "Dirty", countDirty);
        Utilities.putIntegerProperty(props, sb, "Evict", countEvict);
        Utilities.putIntegerProperty(props, sb, "Commit", countCommit);
        Utilities.putIntegerProperty(props, sb, "Abort", countAbort);
        Utilities.putIntegerProperty(props, sb, "FlushContents",
                                     countFlushContents);
        Utilities.putIntegerProperty(props, sb, "ClearContents",
                                     countClearContents);
        Utilities.putIntegerProperty(props, sb, "InitializeContents",
                                     countInitializeContents);
        Utilities.putIntegerProperty(props, sb, "InitializeContentsFromCache",
                                     countInitializeContentsFromCache);
        Utilities.putIntegerProperty(props, sb, "ClientInvalidatedObjects",
                                     countClientInvalidatedObjects);
        Utilities.putIntegerProperty(props, sb, "Create", countCreate);
        Utilities.putIntegerProperty(props, sb, "MigrateEmpty", countMigrateEmpty);
        Utilities.putIntegerProperty(props, sb, "MigrateFull", countMigrateFull);
        Utilities.putIntegerProperty(props, sb, "ResolveLazyRefs", countResolveLazyRefs);
        Utilities.putIntegerProperty(props, sb, "GetLazyRefs", countGetLazyRefs);

        if (reset) {
            countFetch = countDeepFetch = countDirty = countEvict = countCommit = countAbort =
                    countFlushContents = countClearContents = countInitializeContents =
                            countInitializeContentsFromCache = countClientInvalidatedObjects =
                                    countCreate = countMigrateEmpty = countMigrateFull =
                                            countResolveLazyRefs = countGetLazyRefs = 0;
        }

        // append the server counters
        sv.serverGetCounters(props, reset);

        // append the object table counters
        OT.updateCounters(props, reset);
        return props;
    }


    /**
     * True if the session property com.zenvenix.GC.assertNoRetainedReferences is "true".
     */
    public final boolean getGCAssertNoRetainedReferences() {
        // setSessionProperties stores a default of "false", so the property is present and
        // equalsIgnoreCase runs on a non-null value.
        return getProperty("com.zenvenix.GC.assertNoRetainedReferences").equalsIgnoreCase("true");
    }

    @Override
    protected void abortTransactionInTerminate () {
        // Unlike terminateInternal, this aborts the transaction through its own abort method.
        if (tx != null) {
            tx.abort();
        }
    }

    private void decrementCachedObjectCount () {
        // Decaching can run more times than caching counted, so the count is kept at zero or
        // above.
        cachedObjectCount--;
        if (cachedObjectCount < 0) {
            cachedObjectCount = 0;
        }
    }

    // Returns the object of this session that corresponds to a persistent
    // object of another session.
    public synchronized IPersistent remapObjectInternal (IPersistent object) {
        // Returns transient objects and objects already of this session unchanged. A stale or
        // destroyed reference throws. Otherwise a reference is built with this session's database
        // of the same path and the object's type code, and mapped to an existing or hollow object.
        assureActive("remapObject");
        assureTransactionCompatible(Transaction.readOnly);
        if (object == null) {
            return null;
        }
        ObjectReference objRef = object.ODIgetRef();
        if (objRef == null) {
            return object;
        }
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("The reference to the object being mapped is stale");
        }
        if (ObjRefUtils.isDestroyed(objRef)) {
            throw new ObjectNotFoundException("The object being mapped was destroyed.");
        }
        Database otherSessionDB = ObjRefUtils.getDatabase(objRef);
        if (otherSessionDB.om == this) {
            return object;
        }
        Database db = sv.getOpenDatabase(otherSessionDB.getPath());
        tempObjRef.setAttributes(db.getDatabaseId(), ObjRefUtils.getSegmentId(objRef),
                                 ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                                 schemaManager.getAFTypeCode(object), objRef.getArrayElementCount());
        Object mappedObject = findObject(tempObjRef);
        return (IPersistent)((mappedObject == null) ? createHollowObject(tempObjRef) : mappedObject);
    }

    public int getDefaultCommitRetain() {
        return defaultCommitRetain;
    }


    public int getDefaultAbortRetain() {
        return defaultAbortRetain;
    }

    /**
     * Only -1 and values of 0 or more are accepted, the same rule as acquireLock's timeout.
     */
    public static void setLockTimeout (int milliseconds) {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            if (milliseconds < 0 && milliseconds != -1) {
                throw new IllegalArgumentException("Invalid timeout value: " +
                                                   milliseconds);
            }
            om.sv.setLockTimeout(milliseconds);
        }
    }

    public static int getLockTimeout () {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            return om.sv.getLockTimeout();
        }
    }

    @Override
    public void addTransactionSynchronization(TransactionSynchronization ts) {
        // Handlers can be registered only outside a transaction. Registering one twice has no
        // effect, and a ChangeSynchronization is also added to the change list.
        if (tx != null)
            throw new TransactionInProgressException(tx);
        if (transactionSynchronizationHandlers == null) {
            transactionSynchronizationHandlers = new Vector();
        }
        if (!transactionSynchronizationHandlers.contains(ts)) {
            transactionSynchronizationHandlers.addElement(ts);
        }
        if (ts instanceof ChangeSynchronization) {
            if (changeSynchronizationHandlers == null) {
                changeSynchronizationHandlers = new Vector();
            }
            if (! changeSynchronizationHandlers.contains(ts)) {
                changeSynchronizationHandlers.addElement(ts);
            }
        }

    }

    @Override
    public void removeTransactionSynchronization(TransactionSynchronization ts) {
        // Also refused during a transaction; an emptied vector is reset to null so the null checks
        // elsewhere mean no handlers.
        if (tx != null)
            throw new TransactionInProgressException(tx);
        if (transactionSynchronizationHandlers != null) {
            transactionSynchronizationHandlers.remove(ts);
            if (transactionSynchronizationHandlers.isEmpty()) {
                transactionSynchronizationHandlers = null;
            }
        }
        if (ts instanceof ChangeSynchronization) {
            if (changeSynchronizationHandlers != null) {
                changeSynchronizationHandlers.remove(ts);
                if (changeSynchronizationHandlers.isEmpty()) {
                    changeSynchronizationHandlers = null;
                }
            }
        }
    }

    public void callAfterCompletionHandlers (boolean success) {
        if (transactionSynchronizationHandlers != null) {
            // There is no transaction check here, unlike the other handler loops, since this runs
            // after the transaction is over.
            int csize = transactionSynchronizationHandlers.size();
            for (int i =0; i< csize;i++) {
                ((TransactionSynchronization)transactionSynchronizationHandlers.get(i)).afterCompletion(success);
            }
        }
    }

    public void callDestroyHandlers (Object object) {
        // Runs only while change notifications are enabled. A handler that ends the transaction
        // makes the destroy fail before the local and server deletions.
        if (changeSynchronizationEnabled) {
            int csize = changeSynchronizationHandlers.size();
            for (int i =0; i< csize;i++) {
                ((ChangeSynchronization)changeSynchronizationHandlers.get(i)).beforeDestroyed(object);
                if (tx == null) {
                    throw new NoTransactionInProgressException();
                }
            }
        }
    }


}
