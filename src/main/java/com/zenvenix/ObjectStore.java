package com.zenvenix;

import java.util.Properties;

/**
* Static entry points for setting up a session and for fetching, dirtying,
* destroying, migrating, evicting, caching and locking objects.
*
* <p>
* See ObjectStoreConstants for mode and access control indicator
* constants used in various method calls.
*
* @see Database
* @see ObjectStoreConstants
*
*/
public class ObjectStore implements ObjectStoreConstants {


    /**
    * Database open mode; same value as {@link ObjectStoreConstants#UPDATE}.
    */
    public static final int OPEN_UPDATE               = UPDATE;

    /**
    * Database open mode; same value as {@link ObjectStoreConstants#READONLY}.
    */
    public static final int OPEN_READONLY             = READONLY;

    /**
    * Database open mode; same value as {@link ObjectStoreConstants#MVCC}.
    */
    public static final int OPEN_MVCC                 = MVCC;

    /**
    * Database open mode; same value as {@link ObjectStoreConstants#UPDATE_NON_BLOCKING}.
    */
    public static final int OPEN_UPDATE_NON_BLOCKING = UPDATE_NON_BLOCKING;

    /**
    * Database open mode; same value as {@link ObjectStoreConstants#READONLY_NON_BLOCKING}.
    */
    public static final int OPEN_READONLY_NON_BLOCKING =
            READONLY_NON_BLOCKING;

    /**
    * Database open mode; same value as {@link ObjectStoreConstants#DEFAULT}.
    */
    public static final int OPEN_DEFAULT = DEFAULT;

    // ------------------------------
    // static methods
    // ------------------------------

    public static int majorRelease() {
        return 8;
    }

    public static int minorRelease() {
        return 6;
    }

    public static int maintenanceRelease() {
        return 299;
    }

    public static String productName() {

        return com.zenvenix.imp.ObjectManager.productName();
   }

    public static int whichProduct (){

        return com.zenvenix.imp.ObjectManager.whichProduct();
    }

    public static String storageSystemName() {

        return com.zenvenix.imp.ObjectManager.storageSystemName();
    }


    /**
     * Makes a new session current on this thread only when the thread has no active session.
     * Returns true in that case; returns false, with nothing changed, when an active session is
     * already joined.
     */
    public static boolean initialize(String programName,
                                     Properties props) {
        Session prevSession  = Session.getCurrent();

        if (prevSession == null || ! prevSession.isActive()) {
            // Clears any terminated session still held by this thread, so the join below does not
            // meet another session.
            Session.leave();
            Session session = Session.create(programName, props);
            session.join();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Always detaches the calling thread first. The session is terminated only when terminateOM is
     * true, and then through terminate(), so it is not marked as ended by a fatal exception.
     */
    public static void shutdown(boolean terminateOM) {
        Session session = Session.getCurrent();
        if (session != null) {
            Session.leave();
            if (terminateOM)
                session.terminate();
        }
    }

    public static void setNumExpectedSessions(int numExpectedSessions) {}

    /**
     * A plain static field, so one setting applies to every session and thread using this class.
     */
    private static boolean lazyWriteLocking = false;

    /**
     * Set to true if the default for writing objects should be lazy write locking.
     */
    public static void setLazyWriteLocking(boolean onOff) {
        lazyWriteLocking = onOff;
    }

    /**
     * Returns true if the default for writing objects is lazy write locking.
     */
    public static boolean getLazyWriteLocking() {
        return lazyWriteLocking;
    }

    /**
     * Return the current auto open mode.
     */
    public static int getAutoOpenMode() {
        return com.zenvenix.imp.ObjectManager.getAutoOpenMode();
    }

    /**
     * Set the global auto open mode.
     */
    public static void setAutoOpenMode(int openMode) {
        // A static call, so the mode is not tied to the current session.
        com.zenvenix.imp.ObjectManager.setAutoOpenMode (openMode);
    }

    /**
     * Persistent objects go through the read-barrier check. Other arrays go straight to the object
     * manager. Any other object, including null, is ignored.
     */
    public static void fetch(Object o) {
        if (o instanceof com.zenvenix.IPersistent) {
            fetch((com.zenvenix.IPersistent) o);
        }
        else if (com.zenvenix.imp.Utilities.isArray (o)) {
            com.zenvenix.imp.ObjectManager.fetch(o);
        }
    }

    public static void fetch(com.zenvenix.IPersistent o) {
        // A negative state means the read barrier is up. Once the barrier is down, further calls
        // do nothing.
        if (o.ODIgetState() < 0)
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    // The array overloads only fetch while the first element still holds its default value.
    public static void fetch(Object[] o) {
        // An empty array is never fetched, whatever its element type.
        if ((o.length > 0) && (o[0]==null))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(byte[] o) {
        if ((o.length > 0) && (o[0]==0))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(char[] o) {
        if ((o.length > 0) && (o[0]=='\0'))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(short[] o) {
        if ((o.length > 0) && (o[0]==0))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(int[] o) {
        if ((o.length > 0) && (o[0]==0))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(long[] o) {
        if ((o.length > 0) && (o[0]==0L))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(boolean[] o) {
        if ((o.length > 0) && (!o[0]))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(float[] o) {
        // -0.0F compares equal to 0.0F and so triggers a fetch. A NaN first element never does.
        if ((o.length > 0) && (o[0]==0.0F))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    public static void fetch(double[] o) {
        if ((o.length > 0) && (o[0]==0.0))
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    /**
     * A String argument resolves to this overload, so fetching a String does nothing.
     */
    public static void fetch(String s) {
    }

    public static void deepFetch(Object o) {
        com.zenvenix.imp.ObjectManager.deepFetch(o);
    }

    /**
     * As with fetch, deep fetching a String does nothing.
     */
    public static void deepFetch(String s) {
    }

    /**
     * Boxed primitives are rejected because they cannot be changed. Other objects that are neither
     * persistent nor arrays are ignored, and so is null.
     */
    public static void dirty(Object o) {
        if (o instanceof com.zenvenix.IPersistent) {
            dirty((com.zenvenix.IPersistent) o);
        }
        else if (com.zenvenix.imp.Utilities.isArray (o)) {
            com.zenvenix.imp.ObjectManager.dirty(o);
        }
        else if (o instanceof java.lang.Boolean   || o instanceof java.lang.Byte  ||
                 o instanceof java.lang.Short     || o instanceof java.lang.Character  ||
                 o instanceof java.lang.Integer   || o instanceof java.lang.Long  ||
                 o instanceof java.lang.Float     || o instanceof java.lang.Double) {
            throw new ObjectException ("Attempt to call dirty() on an immutable object.");
        }
    }

    public static void dirty(com.zenvenix.IPersistent o) {
        // Only bit 2, the write barrier, is tested. An object whose write barrier is already down
        // is not passed on again.
        if ((o.ODIgetState() & 2) != 0)
            com.zenvenix.imp.ObjectManager.dirty(o);
    }

    public static void dirty(Object[] o) {
        // Unlike the IPersistent overload, no state check is made here. Every call goes to the
        // object manager.
        com.zenvenix.imp.ObjectManager.dirty(o);
    }

    public static void dirty(String s) {
        throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
    }

    public static void destroy(Object o) {
        // The hook runs before the object manager destroys the object. A null argument skips the
        // hook and is passed on unchanged.
        if (o instanceof com.zenvenix.IPersistentHooks)
            ((com.zenvenix.IPersistentHooks)o).preDestroyPersistent();

        com.zenvenix.imp.ObjectManager.destroy(o);
    }

    public static void destroy(com.zenvenix.IPersistent persObj) {
        // Same order as destroy(Object): the hook first, then the object manager. Null skips the
        // hook.
        if ((null != persObj) && (persObj instanceof com.zenvenix.IPersistentHooks))
            ((com.zenvenix.IPersistentHooks)persObj).preDestroyPersistent();

        com.zenvenix.imp.ObjectManager.destroy(persObj);
    }


    public static void migrate(Object o, Placement p) {
        // Both arguments are checked before anything moves. A null is reported through
        // Utilities.throwNullArgumentException, naming the argument.
        if (o == null)
            com.zenvenix.imp.Utilities.throwNullArgumentException(
                    "ObjectStore", "migrate", "object");
        if (p == null)
            com.zenvenix.imp.Utilities.throwNullArgumentException(
                    "ObjectStore", "migrate", "placement");
        com.zenvenix.imp.ObjectManager.migrate(o, p);
    }
    public static void migrate(Object o, Placement p, boolean flushNow) {
        // flushNow arg is a no-op
        ObjectStore.migrate(o, p);
    }


    public static boolean isPersistent(Object o) {
        return com.zenvenix.imp.ObjectManager.isPersistent(o);
    }

    public static boolean isPersistent(com.zenvenix.IPersistent persObj) {
        return com.zenvenix.imp.ObjectManager.isPersistent(persObj);
    }

    public static boolean isPersistent(Object[] persArray) {
        return com.zenvenix.imp.ObjectManager.isPersistent(persArray);
    }


    /**
     * Evict a persistent object from the cache.
     * The retention level used is
     * {@link ObjectStoreConstants#RETAIN_HOLLOW ObjectStoreConstants.RETAIN_HOLLOW}.
     * Does nothing for <code>null</code>.
     * @param p the object to be evicted
     */
    public static void evict(Object p) {
        if (p==null) return;
        com.zenvenix.imp.ObjectManager.evict(p, RETAIN_HOLLOW);
    }

    /**
     * Evict a persistent object from the cache.
     * The retention level used is
     * {@link ObjectStoreConstants#RETAIN_HOLLOW ObjectStoreConstants.RETAIN_HOLLOW}.
     * Does nothing for <code>null</code>.
     * @param p the object to be evicted.
     */
    public static void evict(IPersistent p) {
        if (p==null) return;
        com.zenvenix.imp.ObjectManager.evict(p, RETAIN_HOLLOW);
    }

    /**
     * Evict a persistent object from the cache.
     * The retention level used is
     * {@link ObjectStoreConstants#RETAIN_HOLLOW ObjectStoreConstants.RETAIN_HOLLOW}.
     * Does nothing for <code>null</code>.
     * @param objectName the object to be evicted
     */
    public static void evict(String objectName) {
        if (objectName==null) return;
        com.zenvenix.imp.ObjectManager.evict(objectName, RETAIN_HOLLOW);
    }

    /**
     * Evict a persistent object from the cache with the given retention level.
     * See ObjectStoreConstants for level values.
     * Does nothing for <code>null</code>.
     *
     * @see com.zenvenix.ObjectStoreConstants
     * @param p           The object to be evicted.
     * @param retainLevel How to treat the object after the evict.
     */
    public static void evict(Object p, int retainLevel) {
        if (p==null) return;
        com.zenvenix.imp.ObjectManager.evict(p, retainLevel);
    }

    /**
     * Evict a persistent object from the cache with the given retention level.
     * See ObjectStoreConstants for level values.
     * Does nothing for <code>null</code>.
     *
     * @see com.zenvenix.ObjectStoreConstants
     * @param p           The object to be evicted.
     * @param retainLevel How to treat the object after the evict.
     */
    public static void evict(IPersistent p, int retainLevel) {
        if (p==null) return;
        com.zenvenix.imp.ObjectManager.evict(p, retainLevel);
    }

    /**
     * Evict all objects in the cache with the given retention level.
     */
    public static void evictAll(int retainLevel) {
        com.zenvenix.imp.ObjectManager.evictAll(retainLevel);
    }

    /**
     * Clear the cache, then evict the object with retention level
     * {@link ObjectStoreConstants#RETAIN_STALE ObjectStoreConstants.RETAIN_STALE}.
     * Does nothing for <code>null</code>.
     *
     * @see com.zenvenix.ObjectStoreConstants
     * @param p           The object to be evicted.
     */
    public static void evictAndForget(Object p) {
        if (p==null) return;
        // Clearing the whole cache affects every cached object, not only p.
        ObjectStore.clearCache();
        com.zenvenix.imp.ObjectManager.evict(p, RETAIN_STALE);
    }

    /**
     * Get an iterator for the currently cached objects.
     *  @return an iterator of cached objects.
     */
    public static java.util.Iterator getCachedObjects() {
        return com.zenvenix.imp.ObjectManager.getCachedObjects();
    }

    /**
     * Remove a specific object from the cache.
     * @param o The object to decache.
     */
    public static void decache(java.lang.Object o) {
        // Null is ignored and is not passed to the object manager.
        if (o==null) return;
        com.zenvenix.imp.ObjectManager.decache(o);
    }

    /**
     * Remove all objects from the cache.
     */
    public static void clearCache() {
        com.zenvenix.imp.ObjectManager.clearCache();
    }

    public static void clearCache(int ntxns) {
        com.zenvenix.imp.ObjectManager.clearCache(ntxns);

    }

    /**
     * Return the transaction age of a cached object.
     * @param o The object in the cache whose transaction age is being computed.
     * @return the age of the object in the cache in transactions.
     */
    public static int getCachedObjectTxnAge(java.lang.Object o) {
        return com.zenvenix.imp.ObjectManager.getCachedObjectTxnAge(o);
    }


    /**
     * Check if the object is stale.
     * @param p The object to be checked.
     * @return Returns true if the object is stale else returns false.
     */
    public static final boolean isStale(java.lang.Object p) {
        return com.zenvenix.imp.ObjectManager.isStale(p);
    }

    /**
     * Indicates if the specified object has been destroyed.
     * @param p The object to be checked.
     * @return True if the object has been destroyed.
     */
    public static final boolean isDestroyed(java.lang.Object p) {
        return com.zenvenix.imp.ObjectManager.isDestroyed(p);
    }

    public static void acquireLock (Object obj, int lockType, int wait)
    {
        com.zenvenix.imp.ObjectManager.acquireLock (obj, lockType, wait);
    }

    // ------------------------------
    // static internal methods
    // ------------------------------
    public static void _instanceBecome(java.lang.Object oldInstance,
                                       java.lang.Object newInstance) {
        com.zenvenix.imp.ObjectManager.instanceBecome(oldInstance, newInstance);
    }

    public static void _classBecome(java.util.Hashtable classChanges) {
        com.zenvenix.imp.ObjectManager.classBecome(classChanges);
    }

    public static void _renameClass(String oldCN, String newCN) {
        com.zenvenix.imp.ObjectManager.renameClass(oldCN, newCN);
    }

    public static void _deleteClass(String cn) {
        com.zenvenix.imp.ObjectManager.deleteClass(cn);
    }


    ////////////////////FOR SERIALIZATION

    /**
     * Set the placement to be used during deserialization,
     * i.e. the database, segment, and cluster in which objects will be deserialized.
     *
     * @param p the Placement to be used during deserialization.
     * @see Persistent
     */
    public static void setPlacementForSerialization(Placement p) {
        com.zenvenix.imp.ObjectManager.setPlacementForSerialization(p);
    }


    /**
     * Gets the placement used during deserialization,
     * i.e. the database, segment, and cluster in which inflated objects will appear.
     *
     * @return the placement set by setPlacementForSerialization
     * @see Persistent
     */
    public static Placement getPlacementForSerialization() {
        return com.zenvenix.imp.ObjectManager.getPlacementForSerialization(false);
    }
    //////////////FOR SERIALIZATION ENDS

    /**
     * Sets the default lock timeout in milliseconds.
     *
     * @param t Timeout in milliseconds.
     */
    public static void setLockTimeout(int t) {
        com.zenvenix.imp.ObjectManager.setLockTimeout(t);
    }

    /**
     * Retrieves the default lock timeout.
     *
     * @return lock wait in ms
     * @see ObjectStore#setLockTimeout
     */
    public static int getLockTimeout() {
        return com.zenvenix.imp.ObjectManager.getLockTimeout();
    }


    // ==============================
    // private constructors & methods
    // ==============================

    private ObjectStore() { }

}
