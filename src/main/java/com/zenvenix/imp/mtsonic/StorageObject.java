/*
 * Adapts the object manager's object, transaction, B-tree and lock calls onto an IStorage engine.
 * openDatabase must run first, because it builds the session Lock and fetches the B-tree manager
 * that begin and the B-tree wrappers use. begin takes that Lock for the current session before
 * starting a storage transaction, and commit or abort release it in a finally block. Each B-tree
 * wrapper retries its call after acquiring whatever lock the engine reports it needs. Object ids
 * cross the boundary through one mapping, PSE oid 0 to storage key 1, and read, write, delete and
 * allocate calls feed counters that getMetrics reports.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseFormatException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.DeadlockException;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IObjectInfo;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.LockTimeoutException;
import com.bradetec.mtstorage.LockWaitInterruptedException;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.StorageFormatException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

class StorageObject {
    /**
     * Length of the value buffers: get hands the B-tree manager a fresh 8-byte buffer, and main
     * builds 8-byte values.
     */
    private static final int REF_LENGTH = 8;
    /**
     * True when init was given an existing IStorage; openDatabase then skips storage.open and
     * closeDatabase skips storage.close, so opening and closing that storage is left to its
     * supplier.
     */
    private boolean m_explicitStorageOpen;
    private IStorage storage;
    private IBTreeManager m_btreeManager;

    private static final boolean DO_TRACE = false;
    /**
     * Set once at class load; when true, acquireLock reads each object's type and class name so
     * storage can report them with the lock.
     */
    private static boolean TRACE_LOCKING = false;

    static {
        // Only the exact text "true", ignoring case, turns tracing on; any other value or an unset
        // property leaves it off.
        String temp = System.getProperty("_PSETraceLocking");
        if (temp != null && temp.equalsIgnoreCase("true")) {
            TRACE_LOCKING = true;
            System.out.println("Warning: Deadlock tracer is on! Expect some small performance impact. ");
        }
    }

    /**
     * Concurrency exercise: stores nine entries under one zero key, then starts a reader T that
     * checks values 1 and 3 and keeps its transaction open for 30 s, and 7 s later a writer T1
     * that removes value 2 while T's transaction is still open.
     */
    public static void main(String[] args) throws Exception {
        // Used as the lock wait in milliseconds for every B-tree call, so waits here effectively
        // do not time out.
        final long TIMEOUT = 1000000000;
        // Test concurrent b-tree operations.
        StorageObject st = new StorageObject();
        // A null storage makes init create its own Storage, so openDatabase below opens the file
        // itself.
        st.init(null, null, null, null);
        HashMap params = new HashMap();
        // Range locking is requested so the reader's contains calls lock key ranges that the later
        // remove touches.
        params.put("BTREE_LOCKING_LEVEL", new Integer(ObjectStoreConstants.PSE_BTREE_LOCKING_RANGE_LOCK));
        st.openDatabase("/usr1/testuser/btree_test", true, true, params);
        // 7 = read/update blocking transaction
        Long transID = st.begin(com.zenvenix.Transaction.update);
        // noDuplicates is false, so the nine puts below can each add an entry under the same
        // one-byte key, told apart only by value[0].
        final long treeDbk = st.createBTree(transID, false, TIMEOUT, "pathInfo");

        byte[] key = new byte[1];
        byte[] value = new byte[REF_LENGTH];
        for (int i = 1; i < 10; i++) {
            System.out.println("main loop  put " + i);
            value[0] = (byte) i;
            st.put(transID, treeDbk, key, value, TIMEOUT, "pathInfo");
        }
        // commit releases the session Lock but not the storage locks taken through acquireLock;
        // releaseAllLocks frees those separately.
        st.commit(transID);
        st.releaseAllLocks(transID, false);

        Thread t = new Thread() {
            public void run() {
                try {
                    Long transID = st.begin(com.zenvenix.Transaction.update);
                    byte[] key = new byte[1];
                    byte[] value = new byte[REF_LENGTH];
                    value[0] = 1;
                    System.out.println("T contains " +st.contains(transID, treeDbk, key, value, TIMEOUT, "pathInfo"));
                    value = new byte[REF_LENGTH];
                    value[0] = 3;
                    System.out.println("T contains " +st.contains(transID, treeDbk, key, value, TIMEOUT, "pathInfo"));
                    // Holding the transaction open keeps T's locks in place while T1 runs.
                    doSleep(30);
                    st.commit(transID);
                    st.releaseAllLocks(transID, false);
                    System.out.println("T DONE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        // Gives T time to finish its two reads before T1 starts its remove.
        doSleep(7);
        Thread t1 = new Thread() {
            public void run() {
                try {
                    System.out.println("T1 START");
                    Long transID = st.begin(com.zenvenix.Transaction.update);
                    byte[] key = new byte[1];
                    byte[] value = new byte[REF_LENGTH];
                    value[0] = 2;
                    System.out.println("T1 BEFORE REMOVE");
                    // T1's remove may have to wait inside its retry loop while T still holds
                    // locks.
                    st.remove(transID, treeDbk, key, value, TIMEOUT, "pathInfo");
                    System.out.println("T1 AFTER REMOVE");
                    st.commit(transID);
                    System.out.println("T1 DONE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t1.start();
    }

    /**
     * sec * 1000 is int arithmetic; for example 30 gives 30000 ms.
     */
    static void doSleep(int sec) throws Exception {
        Thread.sleep(sec * 1000);
    }

    /**
     * Chooses between a storage created here and one supplied by the caller, and records which
     * case applies in m_explicitStorageOpen. Clearing m_idList makes the first nextValidOid call
     * take a new list. plist_unused is not read.
     */
    void init(IStorage physicalStorage, SchemaManager schemaManager,
              ObjectAccess8ByteObjRefFormat objectAccess,
              Properties plist_unused) {
        trace("init called.");
        if (physicalStorage == null) {
            m_explicitStorageOpen = false;
            this.storage = new com.bradetec.mtstorage.impl.Storage();
        } else {
            m_explicitStorageOpen = true;
            this.storage = physicalStorage;
        }
        this.m_schemaManager = schemaManager;
        this.objectAccess = objectAccess;
        this.m_idList = null;
    }

    /**
     * All B-tree wrappers share this loop. The manager is called, and if it throws
     * BTreeLockNeededException describing a lock it needs, storage.acquireLock waits up to
     * timeoutMillis for that lock within the transaction, and the whole call is retried. The loop
     * ends only by returning or by an exception from the manager or from acquireLock, such as a
     * lock timeout.
     */
    void advance(Long transID, AbstractBTreeIterator iterator, long timeoutMillis,
                 String pathInfo) throws Exception {
        while (true) {
            try {
                m_btreeManager.advance(transID, iterator, pathInfo);
                return;
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Removes only the entry matching both key and value; the manager is passed true here.
     */
    void remove(Long transID, long treeDbk, byte[] key, byte[] value, long timeoutMillis,
                String pathInfo) throws Exception {
        while (true) {
            try {
                m_btreeManager.remove(transID, treeDbk, key, value, pathInfo, true);
                return;
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Removes by key alone and returns what the manager returns for the removed entry.
     */
    byte[] remove(Long transID, long treeDbk, byte[] key, long timeoutMillis,
                  String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.remove(transID, treeDbk, key, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * The returned long identifies the new tree and is the treeDbk that every other B-tree call
     * takes.
     */
    long createBTree(Long transID, boolean noDuplicates, long timeoutMillis,
                     String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.createBTree(transID, noDuplicates, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * A new 8-byte buffer is allocated on each attempt, so a retry after a lock wait never reuses
     * a partly filled one.
     */
    byte[] get(Long transID, long treeDbk, byte[] key, long timeoutMillis,
               String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.get(transID, treeDbk, key, new byte[REF_LENGTH], pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Same retry loop; returns the manager's smallest key for the tree.
     */
    byte[] getFirstKey(Long transID, long treeDbk, long timeoutMillis,
                       String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.getFirstKey(transID, treeDbk, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Same retry loop; returns the manager's largest key for the tree.
     */
    byte[] getLastKey(Long transID, long treeDbk, long timeoutMillis,
                      String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.getLastKey(transID, treeDbk, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * True only if the tree holds this exact key and value pair, as reported by the manager.
     */
    boolean contains(Long transID, long treeDbk, byte[] key, byte[] value,
                     long timeoutMillis, String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.contains(transID, treeDbk, key, value, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Tests for the key regardless of its value.
     */
    boolean containsKey(Long transID, long treeDbk, byte[] key, long timeoutMillis,
                        String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.containsKey(transID, treeDbk, key, pathInfo);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Inserts the pair and returns the manager's result; the manager is passed true, as in the
     * key-and-value remove.
     */
    byte[] put(Long transID, long treeDbk, byte[] key, byte[] value,
               long timeoutMillis, String pathInfo) throws Exception {
        while (true) {
            try {
                return m_btreeManager.put(transID, treeDbk, key, value, pathInfo, true);
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Empties the tree but keeps its treeDbk usable; the manager is passed false.
     */
    void clear(Long transID, long treeDbk, long timeoutMillis, 
               String pathInfo) throws Exception {
        while (true) {
            try {
                m_btreeManager.clear(transID, treeDbk, pathInfo, false);
                return;
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Removes the whole tree identified by treeDbk; the manager is passed false.
     */
    void delete(Long transID, long treeDbk, long timeoutMillis,
                String pathInfo) throws Exception {
        while (true) {
            try {
                m_btreeManager.delete(transID, treeDbk, pathInfo, false);
                return;
            } catch (BTreeLockNeededException lockDetails) {
                storage.acquireLock(transID, lockDetails, timeoutMillis, pathInfo);
            }
        }
    }

    /**
     * Looks up the class name for the AFT in the schema map, where an unmapped AFT gives null, and
     * uses it with the AFT to pick the page type. The storage key that allocate returns is
     * converted to a PSE oid, so a key of 1 comes back as oid 0. alignment_unused is not read.
     */
    long allocateObject(Long transID, int size, int AFT, int alignment_unused)
            throws IOException {
        String className = (String) m_schemaManager.AFTToClassName.get(new Integer(AFT));
        long dbk = storageDBKtoPSE(storage.allocate(transID, AFT, classTypeToPageType(AFT, className), size));
        trace("allocateObject called AFT: " + AFT + " size: " + size + " dbk " + dbk);
        m_allocateCount_statistics++;
		return dbk;
    }

    /**
     * Maps an object's class type to the storage page type:
     * 100 for BTree objects, 101 for sets and maps, 102 for all others.
     */
    public byte classTypeToPageType(int AFT, String className) {
        // Default for any AFT that is neither of the two special codes nor a BTree class.
        byte pageType = 102;

        //special case for set, map of BTree
        if (AFT == 12648450 || AFT == 12648463) {
            pageType = 101;
        } else {
            // A null class name, as from an AFT missing in the schema map, keeps the default 102.
            if(className != null) {
                // weak check for BTree objects
                if (className.startsWith("com.zenvenix.util.BTree")) {
                    // Matching is by prefix only, so any class name beginning with this text gets
                    // 100.
                    pageType = 100;
                }
            }
        }
        return pageType;
    }

    void backup(String backupDBPath) throws
            IOException {
        // Delegates to the storage engine with the target path.
        storage.backup(backupDBPath);
    }

    /**
     * Adds the byte count that storage.delete returns to the deleted-bytes counter.
     * notUsed_checkLive is not read.
     */
    void deleteObject(Long transID, long oid, boolean notUsed_checkLive) throws IOException {
        trace("deleteObject called oid: " + oid);
		m_deletedBytes_statistics += storage.delete(transID, PSEToStorageDBK(oid));
		m_deletedCount_statistics++;
    }

    /**
     * Returns the stored size as seen by the given transaction or snapshot id.
     */
    int getObjectSize(Long transSnapID, long oid) throws IOException {
        trace("getObjectSize called oid: " + oid);
        IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
        return objectInfo.getSize();
    }

    /**
     * Copies the object into rep from offset 0. A missing object raises ObjectNotFoundException,
     * and a stored size different from the caller's size raises Error; in both cases the read
     * counters are left unchanged.
     */
    void readObject(Long transSnapID, long oid, byte[] rep, int size) throws IOException {
        trace("readObject called oid: " + oid + " buffer length: " + rep.length);
        IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid), rep, 0);
        if (objectInfo == null)
            throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");

        if (size != objectInfo.getSize())
            throw new Error("Size mismatch");

        trace("readObject object size: " + size);
        trace("readObject done");
        m_readBytes_statistics += size;
        m_readCount_statistics++;
    }

    /**
     * Writes the first size bytes of rep over the stored object. header_unused and
     * alignment_unused are not read.
     */
    void writeObject(Long transID, long oid, int header_unused,
                     byte[] rep, int size,
                     int alignment_unused) throws IOException {
        trace("writeObject called oid: " + oid + " size: " + size);
        storage.update(transID, PSEToStorageDBK(oid), rep, 0, size);
        trace("writeObject " + oid + " done");
        m_writeBytes_statistics += size;
        m_writeCount_statistics++;
    }

    // transaction types 5 and 4 do not block
    private static boolean isNonBlocking(int type) {
        return type == 5 ||
                type == 4;
    }

    // transaction types 7 and 4 are read/update transactions
    private static boolean isForWrite(int type) {
        return type == com.zenvenix.Transaction.update ||
                type == 4;
    }

    /**
     * The returned id can be passed wherever a method takes transSnapID, and is freed with
     * deleteSnapshot.
     */
    Long createSnapshot() throws IOException {
        return  storage.createSnapshot();
    }

    void deleteSnapshot(Long snapshotID) throws IOException {
        storage.deleteSnapshot(snapshotID);
    }

    /**
     * Returns null without locking or counting when storage is closed. Otherwise the session Lock
     * is taken before the storage transaction starts, so a transaction exists only while its
     * session holds the Lock. m_lock is built by openDatabase, so that call must come first.
     */
    Long begin(int type) {
        trace("begin called transaction type: " + type);
        try {
            if (!storage.isOpen()) {
                return null;
            }
            //isForWrite -> represents a read/write
            //                  blocking or not blocking
            //not for write-> represents read only
            //                  non blocking and blocking
            boolean writeTransaction = isForWrite(type);
            // Counted before locking, so begin calls that later fail with an IOException are
            // counted too.
            m_transactionCount_statistics++;

            // A blocking request may wait here for other sessions; transaction types 4 and 5
            // request without blocking.
            m_lock.lock(ObjectManager.getCurrent(), writeTransaction,
                        isNonBlocking(type));
            if (writeTransaction) {
                return  storage.begin();
            } else {
                return storage.beginReadonly();
            }
        } catch (IOException e) {
            // Releases the Lock taken above so a failed begin does not leave the session holding
            // it.
            m_lock.unlock(ObjectManager.getCurrent());
            e.printStackTrace();
            throw new FatalInternalException("Could not begin a transaction: " +
                                             e.toString());
        }
    }

    /**
     * The Lock is released in finally even when storage is closed or commit throws. Storage locks
     * taken through acquireLock stay held until releaseAllLocks is called.
     */
    void commit(Long transID) throws IOException {
        trace("commit called.");
        try {
            if (storage.isOpen()) {
                storage.commit(transID);
            }
        } finally {
            m_lock.unlock(ObjectManager.getCurrent());
        }
    }

    /**
     * Rolls back the storage transaction; the Lock handling matches commit.
     */
    void abort(Long transID) throws IOException {
        trace("abort called.");
        try {
            if (storage.isOpen()) {
                storage.rollback(transID);
            }
        } finally {
            m_lock.unlock(ObjectManager.getCurrent());
        }
    }

    /**
     * Reads the single-update flag from parameters, builds a new Lock for the path, then opens
     * storage, unless it was supplied, while holding that Lock for write. Specific storage
     * failures become DatabaseNotFoundException or DatabaseFormatException, and any other
     * IOException goes to throwDatabaseException. The Lock is released when opening ends.
     */
    private void openDatabase(String dataFilePathname, boolean openForWrite,
                           boolean createDB, HashMap parameters) throws
            IOException {
        trace("openDatabase called file:  " + dataFilePathname + " openForWrite " +
              openForWrite);
        // Reset on every open so a flag from an earlier open does not carry over.
        this.m_singleUpdateTransaction = false;
        Boolean singleUpdateTransaction = null;
        // Null parameters or a missing key leave the flag false.
        if (parameters != null)
            singleUpdateTransaction =
            (Boolean) parameters.get(SINGLE_UPDATE_TRANSACTION);
        if (singleUpdateTransaction != null) 
            this.m_singleUpdateTransaction = singleUpdateTransaction.booleanValue();
        this.m_lock = new Lock(dataFilePathname, this.m_singleUpdateTransaction);
        this.m_dataFilePathname = dataFilePathname;
        // Only storage created by init is checked; supplied storage is expected to be open
        // already.
        if (!m_explicitStorageOpen && storage.isOpen()) {
            throw new FatalInternalException(dataFilePathname +
                                             " is already open. ");
        }
        try {
            m_lock.lock(ObjectManager.getCurrent(), /*write*/ true,
                        /* non-blocking */ false);
            if (!m_explicitStorageOpen) {
                // An empty map stands in for null parameters, so storage.open is never given null.
                storage.open(m_dataFilePathname, createDB, parameters != null ? parameters : new HashMap());
            }
            // Fetched in both cases; every B-tree wrapper calls through this manager.
            m_btreeManager = storage.getBTreeManager();
        } catch (StorageFileDoesNotExistException e) {
            throw new DatabaseNotFoundException(e.getMessage());
        } catch (StorageFormatException se) {
            throw new DatabaseFormatException(se.getMessage());
        } catch (IOException ioe) {
            throwDatabaseException(ioe, openForWrite, createDB);
        } finally {
            m_lock.unlock(ObjectManager.getCurrent());
        }
    }

    /**
     * Always throws, choosing the reason from the parent directory of the absolute path. A missing
     * directory gives AccessViolationException when creating and DatabaseNotFoundException
     * otherwise. An unwritable directory when creating or opening for write gives
     * AccessViolationException, and any other case reports the original exception text.
     */
    private void throwDatabaseException(IOException exception, boolean openForWrite, boolean createDB) {
        //Throws an exception that explains why the database could not be opened.
        File data = new File(m_dataFilePathname);
        File absPath = new File(data.getAbsolutePath());
        String dir = absPath.getParent();
        // getParent returns null for a root path, so the root separator is checked instead.
        if (dir == null) //there is no parent directory, so use the root
            dir = File.separator;
        File dirPath = new File(dir);
        if (!dirPath.exists()) {
            if (createDB)
                throw new AccessViolationException("Directory " + dirPath + " does not exist.");
            throw new DatabaseNotFoundException("Directory " + dirPath + " does not exist.");
        }
        if ((createDB || openForWrite) && !dirPath.canWrite()) {
            throw new AccessViolationException("Directory " + dirPath + " is not writable.");
        }
        throw new AccessViolationException("Access violation for " + m_dataFilePathname
                + " Exception was " + exception.toString());
    }

    /**
     * Opens an existing database only, since createDB is false. upgradeType_not_used and
     * exclusive_always_false are not read.
     */
    void openDatabase(String dataFilePathname, boolean openForWrite, HashMap parameters, int upgradeType_not_used, boolean exclusive_always_false) throws
            IOException {
        openDatabase(dataFilePathname, openForWrite, /*createDB*/false, parameters);
    }

    void closeDatabase() throws IOException {
        trace("closeDatabase called");
        closeDatabase(ObjectManager.getCurrent());
    }

    /**
     * The session is only traced. Storage is closed only when init created it, and the session
     * Lock is not touched.
     */
    void closeDatabase(Session sess) throws IOException {
        trace("closeDatabase called session:  " + sess);

        if (!m_explicitStorageOpen)
            storage.close();
    }


    /**
     * Does nothing beyond the trace call.
     */
    void resync() {
        trace("resync called ");
    }

    /**
     * Same path as opening, with createDB and openForWrite both true.
     */
    void createDatabase(String dataFilePathname, HashMap parameters) throws
            IOException {
        trace("createDatabase called file:  " + dataFilePathname);
        openDatabase(dataFilePathname, true, /*createDB*/true, parameters);
    }

    String getPathname() {
        trace("getPathname called return: " + m_dataFilePathname);
        return m_dataFilePathname;
    }

    void destroyDatabase() throws IOException {
        trace("destroyDatabase called");
        storage.destroy();
    }

    /**
     * An IOException becomes the unchecked FatalInternalException.
     */
    long databaseGetSizeInBytes() {
        trace("databaseGetSizeInBytes called");
        try {
            return storage.getStorageSize();
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    /**
     * Returns normally when the object exists for the given id. A missing object raises
     * ObjectNotFoundException, and an IOException becomes FatalInternalException.
     */
    void checkLive(Long transSnapID, long oid) {
        trace("checkALive called oid: " + oid);
        try {
            IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
            if (objectInfo == null)
                throw new ObjectNotFoundException("Object " +
                                                  ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    /**
     * Held only in this field; it is 0 until databaseSetHeader is called and is not written to
     * storage here.
     */
    long databaseGetHeader() {
        trace("databaseGetSizeInBytes called");
        return m_databaseHeaderOID;
    }

    void databaseSetHeader(long oid) {
        trace("databaseSetHeader called");
        m_databaseHeaderOID = oid;
    }

    /**
     * Fills the caller's objRef in place and returns it. The id is set before the lookup, so
     * objRef already holds the oid when the lookup throws ObjectNotFoundException.
     */
    ObjectReference getObjRef(Long transSnapID, long oid, Placement place,
                              MutatingObjRef objRef) throws
            IOException {
        objRef.setObjectId(place, oid);
        IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
        if (objectInfo == null) {
            throw new ObjectNotFoundException("Object " +
                                              ObjRefUtils.OIDString(oid) +
                                              " was not found.");
        }
        int AFT = objectInfo.getClassType();
        int dataSize = objectInfo.getSize();
        trace("getObjRef called oid: " + oid + " AFT: " +
              AFT + " size: " + dataSize);
        objRef.AFTypeCode = AFT;
        // get array size if the aft is an array type
        if (Utilities.isArrayTypeCode(AFT)) {
            // The element count is the stored size divided by the element size for the AFT; for
            // example 40 bytes of 8-byte elements gives 5.
            objRef.arrayElementCount = dataSize / objectAccess.arrayElementSize(AFT);
        } else {
            objRef.arrayElementCount = 0;
        }
        return objRef;
    }

    /**
     * Walks the storage's id list one entry at a time. Passing -1 takes a new list and restarts at
     * position 0, so a pass must begin with -1. When the list is used up, the list is dropped and
     * -1 is returned; a later call with the last oid takes a new list and resumes after that oid.
     */
    long nextValidOid(long oid) throws IOException {
        trace("nextValidOid called oid: " + oid);

        // Resume case: the list was dropped, or never taken, but a real oid is passed. A new list
        // is scanned to just past that oid; for example, with list [1, 5, 9] and oid 5, m_position
        // stops at 2 and 9 is returned. If the oid is absent, m_position reaches the end and -1
        // follows.
        if (oid != -1 && m_idList == null) {
            m_idList = storage.getList();
            m_position = 0;
            long dbk = PSEToStorageDBK(oid);
            while (m_position < m_idList.length && m_idList[m_position++] != dbk) {}
        }
        //An oid of -1 starts a new pass over all object ids.
        if (oid == -1) {
            m_idList = storage.getList();
            m_position = 0;
        }
        // While a list is held, the oid argument is ignored and the walk continues from
        // m_position. Dropping the list at the end means the next call with a real oid rescans.
        if (m_position == m_idList.length) {
            m_idList = null;
            return -1;
        }
        // Storage key 1 is returned as oid 0.
        long longDbk = m_idList[m_position++];
        return  storageDBKtoPSE(longDbk);
    }

    /**
     * Skips ids whose stored size, as seen by transSnapID, is not in sizes; with sizes {16, 32}, a
     * 24-byte object is passed over. An empty sizes array walks to the end and returns -1. An id
     * in the list but absent for transSnapID raises ObjectNotFoundException.
     */
    long nextValidOid(Long transSnapID, long oid, int[] sizes) throws IOException {
        trace("nextValidOid with sizes called oid: " + oid);
        oid = nextValidOid(oid);

        //need to get this oid within the snapID
        //as there is a dif between the data store
        //objId and the PSE objId.
        while (oid != -1) {

            IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
            if (objectInfo == null)
                throw new ObjectNotFoundException("Object " +
                                                  ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
            int size = objectInfo.getSize();

            int max = sizes.length;
            for (int i = 0; i < max; i++) {
                if (size == sizes[i])
                    return oid;
            }
            oid = nextValidOid(oid);
        }
        return -1;
    }

    public boolean hasLock(Session sess) {
        trace("hasLock called");
        // Delegates to the Lock built by openDatabase.
        return m_lock.hasLock(sess);
    }

    /**
     * Element size is the schema's linear size for one element of the AFT; for example 24 stored
     * bytes with a 4-byte element gives 6. IOException becomes an unchecked RuntimeException.
     */
    int getArrayElementCount(Long transSnapID, long oid, int AFTypeCode) {
        try {
            IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
            int elementSize = m_schemaManager.linearRepSize(AFTypeCode, 1);
            int arraySize = objectInfo.getSize() / elementSize;
            trace("getArrayElementCount called return: " + arraySize);
            return arraySize;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The body is empty, so trace output never appears, though callers still build their message
     * strings.
     */
    void trace(String message) {
    }

    Properties GC(Properties GCProperties) {
        // Always throws.
        throw new Error("Not supported");
    }

    /**
     * Returns the offset where the object is stored; here the oid itself.
     */
    public long getStorageOffset(Long transSnapID, long oid) {
        try {
            IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
            if (objectInfo == null)
                throw new ObjectNotFoundException("Object " +
                                                  ObjRefUtils.OIDString(oid) +
                                                  " was not found.");
            // Returns the PSE oid, not the storage key, so oid 0 returns 0 although it is stored
            // under key 1.
            return oid;
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    void doInstanceBecome(long otherOID, long thisOID) {
        // Always throws.
        throw new  Error("Used only for object schema upgrades.");
    }

    void upgradeComplete() throws IOException {
        // Always throws.
        throw new  Error("Used only upgrades.");
    }
    int getUpgradeType() {
        // Always 0.
        return 0;
    }


    /**
     * Puts the storage engine's metrics and this object's counters
     * into the provided properties.
     * @param props properties which already has basic metrics information
     */
    void getMetrics(Properties props) {
	// Engine metrics are added only when a storage object exists. The counters below are always
	// written, each keyed by the database path plus a fixed suffix; for example, a path p gives
	// p.readCount_statistics.
	if (storage != null) {
	    storage.getMetrics(props, m_dataFilePathname);
	}
        props.setProperty(m_dataFilePathname + ".allocateCount_statistics",
                          (new Long(m_allocateCount_statistics)).toString());

        props.setProperty(m_dataFilePathname + ".deletedBytes_statistics",
                          (new Long(m_deletedBytes_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".deletedCount_statistics",
                          (new Long(m_deletedCount_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".readBytes_statistics",
                          (new Long(m_readBytes_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".readCount_statistics",
                          (new Long(m_readCount_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".writeBytes_statistics",
                          (new Long(m_writeBytes_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".writeCount_statistics",
                          (new Long(m_writeCount_statistics)).toString());
        props.setProperty(m_dataFilePathname + ".transactionCount_statistics",
                          (new Long(m_transactionCount_statistics)).toString());
    }

    int getNDeadOTEs() {
        trace("getNDeadOTEs called");
        // Always 0.
        return 0;
    }

    /**
     * Checks that the object exists for transSnapID and that its stored class type equals refAFT.
     * ObjectNotFoundException is thrown for a missing object and ObjectException for a type
     * mismatch.
     */
    void validate(Long transSnapID, long oid, int refAFT) throws IOException {
        IObjectInfo objectInfo = storage.get(transSnapID, PSEToStorageDBK(oid));
        if (objectInfo == null)
            throw new ObjectNotFoundException("object " +
                                              ObjRefUtils.OIDString(oid) +
                                              " was not found.");
        //17 is a general array, do not check the type
        if (refAFT == 17)
            return;

        //check whether the object type matches with the type specified
        //in Objectref.
        int targetAFT = objectInfo.getClassType();
        if (refAFT != targetAFT) {
            throw new ObjectException("the type: " + refAFT +
                                      " associated with the reference, " +
                                      "does not match the type of the referred to object: "
                                      + targetAFT);
        }
    }

    /**
     * Holds a size, an AFT and a byte representation. The public no-argument constructor leaves
     * all three at their defaults.
     */
    public static class ObjectEntry implements Serializable {
        public int m_size;
        public int m_AFT;
        public byte[] m_rep;

        public ObjectEntry() {
        }

        /**
         * rep starts as size zero bytes.
         */
        ObjectEntry(int size, int AFT) {
            this.m_size = size;
            this.m_AFT = AFT;
            this.m_rep = new byte[size];
        }

        /**
         * Copies rep, so later changes to the caller's array do not reach the entry; m_rep takes
         * rep's length, which may differ from m_size.
         */
        void setRep(byte[] rep) {
            this.m_rep = new byte[rep.length];
            System.arraycopy(rep, 0, m_rep, 0, rep.length);
        }
    }

    /**
     * Inverse of PSEToStorageDBK: storage key 1 becomes oid 0, and every other key passes through
     * unchanged.
     */
    private static long storageDBKtoPSE(long dbkey) {
        if (dbkey == 1L) return 0L;
        else return dbkey;
    }

    /**
     * PSE oid 0 is stored under key 1; for example 0 maps to 1, 7 stays 7, and storageDBKtoPSE
     * maps 1 back to 0.
     */
    private static long PSEToStorageDBK(long dbkey) {
        if (dbkey == 0L)
            return 1L;
        return dbkey;
    }


    private SchemaManager m_schemaManager;
    private ObjectAccess8ByteObjRefFormat objectAccess;
    /**
     * Built anew by each openDatabase call and used by begin, commit and abort for the current
     * session.
     */
    private Lock m_lock;
    private String m_dataFilePathname;
    private int m_databaseID;
    private long m_databaseHeaderOID;
    /**
     * Cursor state for nextValidOid: the id list and the next index to return. This object has a
     * single cursor, so interleaved walks share it.
     */
    private long[] m_idList;
    private int m_position;

    /**
     * Counters only ever incremented, by allocate, delete, read, write and begin, and reported by
     * getMetrics.
     */
    private long m_allocateCount_statistics = 0;
    private long m_deletedBytes_statistics = 0;
    private long m_deletedCount_statistics = 0;

    private long m_readBytes_statistics = 0;
    private long m_readCount_statistics = 0;

    private long m_writeBytes_statistics = 0;
    private long m_writeCount_statistics = 0;

    private long m_transactionCount_statistics = 0;
    /**
     * Key read from the openDatabase parameters; its value must be a Boolean.
     */
    private static final String SINGLE_UPDATE_TRANSACTION = "SINGLE_UPDATE_TRANSACTION";
    /**
     * When true, acquireLock, releaseAllLocks and releaseLock skip storage entirely, and the Lock
     * is built in single-update mode.
     */
    private boolean m_singleUpdateTransaction = false;

    /**
     * Skipped entirely in single-update-transaction mode. Storage exceptions are rethrown as the
     * matching com.zenvenix types. With locking trace on, the object's type and class name are looked
     * up outside any transaction so they can be passed to storage; otherwise 0 and null are
     * passed.
     */
    public void acquireLock(Object lockOwner, long oid,
                            int lockmode, long timeoutMillis) {
        try {
            int objectType = 0;
            String className = null;
            if (TRACE_LOCKING) {
                try {
                    // A null transaction is passed, so the type is read outside any transaction;
                    // an IOException only prints its stack trace and the lock is still requested.
                    IObjectInfo objectInfo = storage.get(null, PSEToStorageDBK(oid));
                    objectType = objectInfo.getClassType();
                    className = (String) m_schemaManager.AFTToClassName.get(new Integer(objectType));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!m_singleUpdateTransaction) {
                this.storage.acquireLock(lockOwner, PSEToStorageDBK(oid),
                                         lockModeToStorageLockMode(lockmode), timeoutMillis, objectType, className);
            }
        } catch (DeadlockException ex) {
            // Storage lock failures are rethrown as the same-named com.zenvenix exceptions, with
            // the original text in the message; the timeout case also carries the requested lock
            // mode.
            throw new com.zenvenix.DeadlockException(ex.toString());
        } catch (LockTimeoutException ex) {
            throw new com.zenvenix.LockTimeoutException(ex.toString(), null, lockmode);
        } catch (LockWaitInterruptedException ex) {
            throw new com.zenvenix.LockWaitInterruptedException(ex.toString());
        }
    }

    public void releaseAllLocks(Object lockOwner, boolean convertToCacheLocks) {
        if (!m_singleUpdateTransaction) {
            // convertToCacheLocks is passed to storage unchanged.
            this.storage.releaseAllLocks(lockOwner, convertToCacheLocks);
        }
    }

    public void releaseLock(Object lockOwner, long oid) {
        if (!m_singleUpdateTransaction) {
            // The oid goes through the same mapping as acquireLock, so oid 0 releases key 1.
            this.storage.releaseLock(lockOwner, PSEToStorageDBK(oid));
        }
    }

    // lock mode 6 maps to storage lock mode 1, lock mode 7 to storage lock mode 2
    private static int lockModeToStorageLockMode(int lockMode) {
        // Any mode other than 6 or 7 also gets 1, from this default.
        int result = 1;
        if (lockMode == 6) {
            result = 1;
        }else
        if (lockMode == 7) {
            result = 2;
        }
        return result;
    }

}
