package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.IBTreeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is the front door for all calls to BTrees. The public methods of this class are the
 * public methods for the BTree utility class. All BTree data is accessed by calling the public 
 * methods defined here. The public methods are defined in the IBTreeManager interface.
 */
final class BTreeManager implements IBTreeManager {
	/**
	 * The three levels are ordered, and needEntryLocking() and needRangeLocking() test them with
	 * >=, so range locking implies entry locking.
	 */
	static final int NO_LOCKING = 0;
	static final int ENTRY_LOCKING = 1;
	static final int RANGE_LOCKING = 2;
	
    // The access semaphore keeps the logging of logical notes atomic with the actual operations.
    // After a successful exclusiveLock() or sharedLock() call, releaseLock() must be called.
    private PageManager m_pageManager;
    private BTreePhysicalRecovery m_btreePhysicalRecovery;
    private Storage m_storage;
    private BTreeAbstractBufferSupply m_bufferSupply;
    private AccessSemaphore m_accessSemaphore;
    private TransactionManager m_transactionManager;
    private Logger m_logger;
    private HashMap m_btrees;
    private String m_dbPath;
    /**
     * This counter is raised after checkInCritical() passes and lowered in the finally block of
     * each modifying method. A nonzero value means a modifying call is in progress.
     */
    private short m_inCritical = 0;          // when nonzero, modifying methods throw an Error.
    /**
     * This flag is set by handleThreadDeath() and never cleared, so every later modifying call
     * fails in checkInCritical().
     */
    private boolean m_threadDeath = false;   // once a thread died in here, no modifying calls are handled.
    private BTreeSecondary m_secondary;
    private BTreePutLogicalNote m_putLogicalNote;
    private BTreeDeleteLogicalNote m_deleteLogicalNote;
    private BTreeRemoveLogicalNote m_removeLogicalNote;
    private BTreeRemoveAnyLogicalNote m_removeAnyLogicalNote;
    private BTreeCreateTreeLogicalNote m_createlogicalNote;
    private BTreeSnapshotManager m_snapshotManager;
    /**
     * Holds one of NO_LOCKING, ENTRY_LOCKING or RANGE_LOCKING.
     */
    private int m_lockLevel; // 0 = no key locking, 1 = key locking,
                             // 2 = key and range locking.
   
    BTreeManager(Storage storage, PageManager pageManager, Logger logger,
    		SnapshotStorage snpashotStorage, AccessSemaphore accessSemaphore, 
			String dbPath, int lockLevel) throws IOException {

        m_storage = storage;
        m_pageManager = pageManager;
        m_logger = logger;
        m_accessSemaphore = accessSemaphore;
        m_dbPath = dbPath;
        m_lockLevel = lockLevel;

        // Create a snapshot manager. The lock level tells it whether
        // range locking is in use.
        if(snpashotStorage != null) {
        	// The flag is true only when the lock level is below RANGE_LOCKING, that is, when
        	// range locking is off.
        	m_snapshotManager = new BTreeSnapshotManager(snpashotStorage, m_lockLevel < 2);
		}
		else {
			m_snapshotManager = null;
		}
        
        // All trees, the secondary helper and physical recovery share this one buffer supply over
        // the page manager.
        m_bufferSupply = new BTreePageBufferSupply(pageManager);
    
        m_secondary = new BTreeSecondary(m_bufferSupply, logger);
        m_btreePhysicalRecovery = new BTreePhysicalRecovery(logger, m_bufferSupply, m_secondary);
        m_btrees = new HashMap();
            
        // Create one instance of each note type needed.
        m_putLogicalNote = new BTreePutLogicalNote();
        m_deleteLogicalNote = new BTreeDeleteLogicalNote();
        m_removeLogicalNote = new BTreeRemoveLogicalNote();
        m_removeAnyLogicalNote = new BTreeRemoveAnyLogicalNote();
        m_createlogicalNote = new BTreeCreateTreeLogicalNote();

    }

    /**
     * Notify the snapshot manager so it can do its job.
     * @param snashotID the new snapshot ID.
     */
    void createSnapshot(Long snashotID) throws IOException {
        m_snapshotManager.createSnapshot(snashotID);
    }

    /**
     * Notify the snapshot manager so it can do its job.
     * @param snashotID the snapshot ID.
     */
    void deleteSnapshot(Long snashotID) throws IOException {
        m_snapshotManager.deleteSnapshot(snashotID);
    }

    /**
     * Recovery works on AbstractNote, so every note passed in must be of that type or the cast
     * fails.
     */
    void undo(INote note) throws IOException {
        m_btreePhysicalRecovery.undo((AbstractNote)note);
    }

    void redo(INote note) throws IOException {
        m_btreePhysicalRecovery.redo((AbstractNote)note);
    }

    void setTransactionManager(TransactionManager transactionManager) {
        m_transactionManager = transactionManager;
    }

    void close() {
        // Only these references are dropped. The snapshot manager and note objects are kept.
        m_storage = null;
        m_bufferSupply = null;
        m_accessSemaphore = null;
        m_pageManager = null;
        m_transactionManager = null;
        m_logger = null;
        m_btrees = null;
    }
    public long createBTree(Long transactionNum, boolean uniqueIndex, String pathInfo) throws IOException {
        // Passes 0L as the DBK, so a fresh meta-data page is chosen. pathInfo is not used on this
        // path.
        return createBTree(uniqueIndex, transactionNum.longValue(), 0L);
    }
    
    /**
     * Let the snapshot manager (if a snapshot manager exists) know that a transaction rolled back.
     * @param transactionID the ID of the transaction.
     */
    void transactionRolledback(Long transactionID) throws IOException {
    	if(m_snapshotManager != null)m_snapshotManager.transactionRolledback(transactionID);
    }
    
    /**
     * Let the snapshot manager (if a snapshot manager exists) know that a transaction committed.
     * @param transactionID the ID of the transaction.
     */
    void transactionCommitted(Long transactionID) throws IOException {
    	if(m_snapshotManager != null)m_snapshotManager.transactionCommitted(transactionID);
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Begin public methods of a BTree manager.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new BTree in the database. A creation note is logged before the
     * tree is built and a second one, carrying the DBK of the new tree, afterwards.
     * @param uniqueIndex true if the BTree is to have unique keys.
     * @param transactionNum the transaction creating the BTree.
     * @param useThisDbk the optional DBK to use for the BTree meta-data page (0 if none). If used, this page was reserved by the transaction.
     * @return the DBK of the BTree meta-data page that identifies this BTree in the database.
     */
    long createBTree(boolean uniqueIndex, long transactionNum, long useThisDbk) throws IOException {

        BTree tree;
        long noteID;

        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            // A nonzero DBK is a page reserved earlier by this transaction. It must be unreserved
            // before the BTree constructor can take it.
            if(useThisDbk != 0L) {
                // Release the reservation so the new tree can use this page.
                m_transactionManager.pageUnreserveDBK(useThisDbk);
            }
            // The first note is logged before the tree exists and carries the requested DBK, which
            // may be 0. Its purpose is to make the logical operation recoverable around the
            // physical page changes.
            m_createlogicalNote.initNote(true, uniqueIndex, transactionNum, useThisDbk);
            m_logger.writeNote(m_createlogicalNote);
            tree = new BTree(m_logger, m_secondary, uniqueIndex, m_bufferSupply, transactionNum, useThisDbk);
            long dbk = tree.getTreeDbk();
            // Caches the new tree so that getTree() returns this instance instead of reopening it
            // from disk.
            m_btrees.put(new Long(dbk), tree);
            if(m_snapshotManager != null) {
                // Notify the snapshot manager (if there is one) of the new tree.
                m_snapshotManager.treeCreatedOrDeleted(new Long(transactionNum), dbk, useThisDbk != 0L);
            }
            // The second note carries the DBK that was actually assigned. This differs from the
            // first note when useThisDbk was 0.
            m_createlogicalNote.initNote(false, uniqueIndex, transactionNum, dbk);
            noteID = m_logger.writeNote(m_createlogicalNote);
            // The checkpoint is considered only after the closing note is in the log.
            m_storage.conditionalCheckpoint(noteID);
            return dbk;
        }
        catch(ThreadDeath td) {
            // handleThreadDeath() always rethrows, so control never reaches the return after the
            // finally block.
            handleThreadDeath(td);
        }
        finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
        // should never get here.
        return 0L;
    }

    /**
     * Returns the number of entries in the BTree.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree for which the count is wanted.
     */
    public long countTree(Long transactionNum, long treeDbk) throws IOException {
        try {
            m_accessSemaphore.sharedLock();
            // Counting takes no entry locks and is not snapshot aware.
            return getTree(treeDbk).countTree();
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return 0L;
    }
    
    /**
     * Returns true if the BTree (snapshot aware) contains a value for the specific key. 
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public boolean containsKey(Long transactionNum, long treeDbk, byte[] key, String pathInfo) throws IOException {

        try {
            m_accessSemaphore.sharedLock();
            if(m_storage.isSnapshot(transactionNum)) {
                Long treeID = new Long(treeDbk);
                BTree tree;
                // A tree deleted after the snapshot was taken is handed to the snapshot manager as
                // null, so the answer comes only from the snapshot's saved data.
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                return m_snapshotManager.containsKey(tree, transactionNum, treeID, key);
            }
            else {
                BTree tree = getTree(treeDbk);
                // The key is read before it is locked. Both steps happen under the shared access
                // lock, so no writer can change the tree in between.
                boolean hasKey = tree.containsKey(key);

                // Entry locking is also applied to keys that are not in the database:
                // the key is locked as if it were there.
                lockKeyRead(transactionNum, treeDbk, tree, key, hasKey, pathInfo);
                return hasKey;
            }
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return false;
    }
 
    /**
     * Returns the number of entries in the BTree with the specified key. A value > 1 is only
     * possible in a non-unique key BTree. This is not a snapshot aware method.
     * @param treeDbk the DBK of the meta-data page of the BTree in question.
     * @param key the key of the entries in question.
     * @return the number of entries in the BTree with the specified key.
     */
    int countKeyEntries(long treeDbk, byte[] key) throws IOException {

        try {
            m_accessSemaphore.sharedLock();
            return getTree(treeDbk).countKeyEntries(key);
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return 0;
    }

    /**
     * Returns true if the BTree (snapshot aware) contains a entry with the indicated key and value. 
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param value the value of the specific key/value pair.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public boolean contains(Long transactionNum, long treeDbk, byte[] key, byte[] value, String pathInfo) throws IOException {

        try {
            m_accessSemaphore.sharedLock();
            if(m_storage.isSnapshot(transactionNum)) {
                Long treeID = new Long(treeDbk);
                BTree tree;
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                return m_snapshotManager.contains(tree, transactionNum, treeID, key, value);
            }
            else {
                BTree tree = getTree(treeDbk);
                // The lock covers the exact key/value pair, even if that pair is absent.
                if(needEntryLocking(transactionNum))m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, key, value), ENTRY_LOCKING, false, pathInfo);
                return tree.contains(key, value);
            }
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return false;
    }

    /**
     * Advances the iterator passed to it (snapshot aware) to the next key/value entry.
     * If a needed lock is not available, the iterator is restored to its state before
     * the call. See IBTreeManager for behavior on deadlock detection.
     * @param transactionNum the transaction making the call.
     * @param iterator1 the iterator to use.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public void advance(Long transactionNum, AbstractBTreeIterator iterator1, String pathInfo) throws IOException {

        // break down the abstract iterator into its implementation iterator to allow
        // saving and restoring on caught exceptions and passing to core objects of
        // the BTree.
        BTreeIteratorState iterator = (BTreeIteratorState)iterator1;
        // This stays null unless range locking applies. Every later use is guarded by the same
        // condition.
        BTreeIteratorState savedIterator = null;
        boolean lockAndSave;

        // The iterator state is saved before the advance so it can be restored
        // when a lock is needed.
        boolean noLockScan = iterator.getNolock();

        try {
            m_accessSemaphore.sharedLock();

            if(noLockScan) lockAndSave = false;
            else lockAndSave = needEntryLocking(transactionNum);

            if(lockAndSave) {
                // this save and restore logic is only needed for entry locking.
                iterator.save();
            }
            if(m_storage.isSnapshot(transactionNum)) {
                long treeDbk = iterator.getTreeDbk();
                Long treeID = new Long(treeDbk);
                BTree tree;
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                m_snapshotManager.advance(tree, transactionNum, iterator);
            }
            else {
                // Captures where the scan stood before the advance, so deleted entries skipped
                // between the old and the new position can be locked.
                if(!noLockScan && needRangeLocking(transactionNum)) savedIterator = iterator.replicate();
                BTree tree = getTree(iterator.getTreeDbk());
                tree.advance(iterator);
                if(lockAndSave && iterator.currentChanged()) {
                    // if key locking is on, apply lock to key being brought back.
                    // With range locking, deleted entries passed over are locked as well.
                    if(!noLockScan && needRangeLocking(transactionNum)) {
                        // An uninitialized saved iterator marks the start of a scan. A replica is
                        // used here so that savedIterator keeps its original state for
                        // ensureRangeLocked().
                        BTreeIteratorState savedToUse = savedIterator.isInitialized() ? savedIterator : savedIterator.replicate();
                        checkDeletedRangeLocks(transactionNum, iterator.getTreeDbk(), tree, savedToUse,
                                               iterator, pathInfo);
                        // Only at the start of a scan is the entry in front of the first returned
                        // key locked. This closes the gap before the range.
                        if(!savedIterator.isInitialized()) ensureRangeLocked(transactionNum, iterator.getTreeDbk(), tree, 
                                                                             iterator.getCurrentKey(), savedIterator, pathInfo);
                    }
                    // The entry lock on the returned pair comes last, after the range locks have
                    // succeeded.
                    m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), iterator.getTreeDbk(), iterator.getCurrentKey(), iterator.getCurrentValue()), ENTRY_LOCKING, false, pathInfo);
                }
                else if(!noLockScan && needRangeLocking(transactionNum)){
                    // nothing was brought back, but deleted entries up to
                    // the end must still be locked.
                    checkDeletedRangeLocksToEnd(transactionNum, 
                                                iterator.getTreeDbk(), tree,
                                                savedIterator, pathInfo);
                }
            }
        }
        catch(BTreeLockNeededException lne) {
            // Restore the iterator to the state before the advance.
            iterator.restore();
            // The iterator is restored before rethrowing, so the caller can retry the same advance
            // once the lock is available.
            throw lne;
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            // The shared lock is released on every path, including the rethrown lock exception.
            m_accessSemaphore.releaseLock();
        }
    }

    /**
     * Returns the smallest key in the BTree (snapshot aware). When range locking
     * is turned on, deleted entries visible to snapshots are locked as well.
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the BTree to get the first key of.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     * @return the first key in the BTree.
     */
    public byte[] getFirstKey(Long transactionNum, long treeDbk, String pathInfo) throws IOException {
        
        try {
            m_accessSemaphore.sharedLock();
            if(m_storage.isSnapshot(transactionNum)) {
                Long treeID = new Long(treeDbk);
                BTree tree;
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                return m_snapshotManager.getFirstKey(tree, transactionNum, treeID);
            }
            else {
                BTree tree = getTree(treeDbk);
                byte[] key = tree.getFirstKey();
                // Range locking needs the snapshot manager, because deleted entries are read from
                // it.
                if(needRangeLocking(transactionNum)) {
                    // lock the deleted entries in front of the first key.
                    BTreeIteratorState iterator = new BTreeIteratorState(treeDbk, key, null, true);
                    // With no end entry given, every deleted entry the snapshot manager returns
                    // from this start is locked.
                    internalCheckDeletedLocks(transactionNum, treeDbk, tree, iterator, null, pathInfo);
                }
                // hasKey is passed as true because getFirstKey() returned a key.
                lockKeyRead(transactionNum, treeDbk, tree, key, true, pathInfo);
                return key;
            }
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return null;
    }

    /**
     * Returns he largest key in the BTree (snapshot aware). When range locking
     * is turned on, deleted entries visible to snapshots are locked as well.
     * The lock on the final key value entry is provided by the lockKeyRead() call.
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the BTree to get the last key of.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     * @return the last key in the BTree.
     */
    public byte[] getLastKey(Long transactionNum, long treeDbk, String pathInfo) throws IOException {

        try {
            m_accessSemaphore.sharedLock();
            if(m_storage.isSnapshot(transactionNum)) {
                Long treeID = new Long(treeDbk);
                BTree tree;
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                return m_snapshotManager.getLastKey(tree, transactionNum, treeID);
            }
            else {
                BTree tree = getTree(treeDbk);
                byte[] key = tree.getLastKey();

                if(needRangeLocking(transactionNum)) {
                    // lock the deleted entries after the last key.
                    BTreeIteratorState iterator = new BTreeIteratorState(treeDbk, key, null, false);
                    // Skips deleted entries equal to the last key. If they run out, there is
                    // nothing beyond to lock.
                    boolean gotToEnd = skipToNextDeletedKey(transactionNum, treeDbk, tree, iterator, key, pathInfo);
                    // Runs only when an entry beyond the last key was found and locked. The
                    // remaining deleted entries are then locked.
                    if(!gotToEnd) internalCheckDeletedLocks(transactionNum, treeDbk, tree, iterator, null, pathInfo);
                }
                lockKeyRead(transactionNum, treeDbk, tree, key, true, pathInfo);
                return key;
            }
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return null;
    }

    /**
     * Returns the value for the specified key. This is snapshot aware.
     * See IBTreeManager for documentation of this method. 
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param valueBuffer the buffer to hold the return value.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public byte[] get(Long transactionNum, long treeDbk, byte[] key, byte[] valueBuffer, String pathInfo) throws IOException {

        try {
            m_accessSemaphore.sharedLock();
            if(m_storage.isSnapshot(transactionNum)) {
                Long treeID = new Long(treeDbk);
                BTree tree;
                if(m_snapshotManager.treeWasDeleted(transactionNum, treeID))
                    tree = null;
                else tree = getTree(treeDbk);
                return m_snapshotManager.get(tree, transactionNum, treeID, key);
            }
            else {
                BTree tree = getTree(treeDbk);
                // valueBuffer is passed through, and the returned array is what gets locked and
                // returned.
                byte[] value = tree.get(key, valueBuffer);
                if(needEntryLocking(transactionNum))m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, key, value), ENTRY_LOCKING, false, pathInfo);
                return value;
            }
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return null;
    }

    /**
     * Removes the entry currently in the BTree that has the specified key and returns its value.
     * In a unique BTree with range locking, null is returned if there is no entry with the key.
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public byte[] remove(Long transactionNum, long treeDbk, byte[] key, String pathInfo) throws IOException {
        byte[] value;
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            
            BTree tree = getTree(treeDbk);
            if(tree.isUnique()) {
                // if an entry locking, lock the exact entry being removed.
                if(needEntryLocking(transactionNum)) m_storage.tryLock(transactionNum, new BTreeLockID(true, treeDbk, key, null), RANGE_LOCKING, false, pathInfo);
                if(needRangeLocking(transactionNum)) {
                    // Lock the neighbors of the entry to be removed.
                    byte[] value2 = null;
                    try {
                        // The 8-byte buffer is only a scratch buffer for reading the stored value,
                        // which is needed to find the neighbors.
                        value2 = tree.get(key, new byte[8]);
                    }
                    catch(BTreeKeyNotFoundException knfe) {
                        // no entry with the key: nothing to remove.
                        return null;
                    }
                    checkNeighboringLocks(transactionNum, treeDbk, tree, key, value2, pathInfo);
                }
            }
            // Write the logical note before the operation.
            m_removeAnyLogicalNote.initNote();
            m_logger.writeNote(m_removeAnyLogicalNote);

            ArrayList alreadyRemoved = new ArrayList();
            // The tree adds to alreadyRemoved when the entry had already been removed. An empty
            // list means this call did the removal.
            value = tree.remove(key, transactionNum.longValue(), alreadyRemoved);

            // The snapshot manager hears of the deletion only when this call actually removed the
            // entry, so a delete is never recorded twice.
            if(m_snapshotManager != null && alreadyRemoved.isEmpty()) m_snapshotManager.btreeEntryDeleted(transactionNum, new Long(treeDbk), key, value);

            // Now, we can complete the logical remove note, including the removed value
            // and whether the entry had already been removed.
            m_removeAnyLogicalNote.initNote(transactionNum.longValue(), treeDbk, key, value, alreadyRemoved.size() > 0);
            long noteID = m_logger.writeNote(m_removeAnyLogicalNote);
            m_storage.conditionalCheckpoint(noteID);
            return value;
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
        // should never get here
        return null;
    }

    /**
     * Deletes the entry with the specific key and value from the BTree.
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param value the value of the specific key/value pair.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public void remove(Long transactionNum, long treeDbk, byte[] key, byte[] value, String pathInfo, boolean lock) throws IOException {

        // The exclusive lock keeps others out between logging the notes
        // and doing the removal.
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            BTree tree = getTree(treeDbk);
            if(lock) {
                // With lock false, the caller takes responsibility for locking. This is how
                // clear() passes its own flag through.
                if(needEntryLocking(transactionNum)) m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, key, value), RANGE_LOCKING, false, pathInfo);
                if(needRangeLocking(transactionNum)) checkNeighboringLocks(transactionNum, treeDbk, tree, key, value, pathInfo);
            }
            // Write the logical note before the operation.
            m_removeLogicalNote.initNote();
            m_logger.writeNote(m_removeLogicalNote);
            ArrayList alreadyRemoved = new ArrayList();
            // Unlike the key-only remove, this removes the one pair that matches both key and
            // value.
            tree.remove(key, value, transactionNum.longValue(), alreadyRemoved);

            if(m_snapshotManager != null&& alreadyRemoved.isEmpty()) m_snapshotManager.btreeEntryDeleted(transactionNum, new Long(treeDbk), key, value);

            // Now, we can complete the logical remove note, including whether
            // the entry had already been removed.
            m_removeLogicalNote.initNote(transactionNum.longValue(), treeDbk, key, value, alreadyRemoved.size() > 0);
            long noteID = m_logger.writeNote(m_removeLogicalNote);
            m_storage.conditionalCheckpoint(noteID);
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
    }

	/**
	 * Delete removes a given BTree, as well as all it's contents.
	 * @param transactionNum The transaction doing the delete.
	 * @param treeDbk the DBK of the tree to delete.
	 * @param pathInfo information about the transaction to be printed if the transaction rolls back.
	 */
	public void delete(Long transactionNum, long treeDbk, String pathInfo, boolean lock) throws IOException {
        delete(transactionNum, treeDbk, pathInfo, lock, false);
    }
	
	/**
	 * Delete removes a given BTree, as well as all it's contents.
	 * @param transactionNum The transaction doing the delete.
	 * @param treeDbk the DBK of the tree to delete.
	 * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     * @param rollingBack tree delete due to transaction rollback
	 */
	void delete(Long transactionNum, long treeDbk, String pathInfo, boolean lock, boolean rollingBack) throws IOException {
        // Individually remove everything in the BTree
        clear(transactionNum, treeDbk, pathInfo, lock);

        BTree tree;
        long noteID;

        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            tree = getTree(treeDbk);
            boolean unique = tree.isUnique();
            // The tree page is reserved for the transaction before deletion. This lets a later
            // createBTree() for this transaction reuse that exact DBK.
            m_transactionManager.reserveDBK(transactionNum, treeDbk);
            m_deleteLogicalNote.initNote(true, unique, transactionNum.longValue(), treeDbk);
            m_logger.writeNote(m_deleteLogicalNote);
            // The tree is deleted between the opening and closing delete notes, in the same
            // pattern as createBTree().
            tree.delete(transactionNum);
            if(m_snapshotManager != null) {
                // Notify the snapshot manager (if there is one) of the deleted tree.
                m_snapshotManager.treeCreatedOrDeleted(transactionNum, treeDbk, rollingBack);
            }
            m_deleteLogicalNote.initNote(false, unique, transactionNum.longValue(), treeDbk);
            noteID = m_logger.writeNote(m_deleteLogicalNote);
            // Remove the BTree from the list of currently open BTrees.
            m_btrees.remove(new Long(treeDbk));
            m_storage.conditionalCheckpoint(noteID);
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * Clear removes all contents of a tree.
	 * @param transactionNum The transaction doing the delete.
	 * @param treeDbk the DBK of the tree to delete.
	 * @param pathInfo information about the transaction to be printed if the transaction rolls back.
	 */
	public void clear(Long transactionNum, long treeDbk, String pathInfo, boolean lock) throws IOException {
        // An iterator is used to remove everything from the BTree individually. 
        BTreeIteratorState iterator = new BTreeIteratorState(treeDbk, false);
        while(true) {
             // A BTreeLockNeededException from advance() or remove() leaves clear() with the tree
             // partly emptied. The iterator is local, so a retry starts again from the front.
             advance(transactionNum, iterator, pathInfo);
            // Stops once the iterator has passed the last entry. An empty tree ends on the first
            // pass.
            if(iterator.getAfterLast())break;
            remove(transactionNum, treeDbk, iterator.getCurrentKey(), iterator.getCurrentValue(), pathInfo, lock);
        }

	}
    
    /**
     * Puts a key/value pair in the BTree and returns the value it replaced, or null.
     * See IBTreeManager for documentation of this method.
     * @param transactionNum the transaction making the call.
     * @param treeDbk the DBK of the Btree in question.
     * @param key the key to the entity in question.
     * @param value the value of the specific key/value pair.
     * @param pathInfo information about the transaction to be printed if the transaction rolls back.
     */
    public byte[] put(Long transactionNum, long treeDbk, byte[] key, byte[] value, String pathInfo, boolean lock) throws IOException {
        try {
            byte[] oldValue;
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;

            BTree tree = getTree(treeDbk);
            if(lock) {
                if(needEntryLocking(transactionNum)) {
                    // The write lock is on the new pair itself. The neighbor locks follow, so a
                    // range scan cannot miss the insert.
                    m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, key, value), RANGE_LOCKING, false, pathInfo);
                }
                if(needRangeLocking(transactionNum)) {
                    // lock the entries to the right and left of the entry being added.
                    checkNeighboringLocks(transactionNum, treeDbk, tree, key, value, pathInfo);
                }
            }

            // Write the logical note before the operation.
            m_putLogicalNote.initNote();
            m_logger.writeNote(m_putLogicalNote);

        
            ArrayList aleradyExists = new ArrayList();
            // oldValue is non-null when an existing entry for the key was replaced. aleradyExists
            // gets filled when the same entry was already present.
            oldValue = tree.put(key, value, transactionNum, aleradyExists);
 
            // A put that found its entry already present reports nothing to the snapshot manager.
            if(m_snapshotManager != null && aleradyExists.isEmpty()) m_snapshotManager.btreeEntryInserted(transactionNum, new Long(treeDbk), key, value);
            // A replaced value is reported to snapshots as a deletion of the old pair, next to the
            // insertion of the new one.
            if(m_snapshotManager != null && oldValue != null && aleradyExists.isEmpty()) m_snapshotManager.btreeEntryDeleted(transactionNum, new Long(treeDbk), key, oldValue);


            // Now, we can complete the logical add note.
            m_putLogicalNote.initNote(transactionNum.longValue(), treeDbk, key, value, oldValue != null, oldValue, aleradyExists.size() > 0);
            long noteID = m_logger.writeNote(m_putLogicalNote);
            m_storage.conditionalCheckpoint(noteID);
            return oldValue;
        }
        catch(ThreadDeath td) {
            handleThreadDeath(td);
        }
        finally {
            m_inCritical--;
           m_accessSemaphore.releaseLock();
        }
        // should never get here
        return null;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // End public methods of a BTree manager.
    //
    /////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////
    //
    // Start non-public methods.
    //
    /////////////////////////////////////////////////////////////////////////
    private BTree getTree(long treeDbk) throws IOException {

        Long treeDbkObj = new Long(treeDbk);
        // A tree not yet in the cache is opened from its meta-data page and cached. Any DBK given
        // here is treated as an existing tree.
        BTree tree;
        synchronized(m_btrees) {
            tree = (BTree)m_btrees.get(treeDbkObj);
            if(tree == null) {
                tree = new BTree(m_logger, m_secondary, treeDbk, m_bufferSupply);
                m_btrees.put(treeDbkObj, tree);
            }
        }
        return tree;
    }

    private void checkInCritical() {
        // Access is refused once a thread died inside the manager or while
        // another modifying operation is still in progress.
        if(m_threadDeath || m_inCritical > 0) {
            // An Error is thrown rather than an IOException, so ordinary IOException handlers do
            // not catch it.
            throw new Error("Tried to access database " + m_dbPath + " during the shutdown sequence.");
        }
    }

    /**
     * This method handles the processing of a thread death. A record
     * is kept, so that later modifying calls are refused.
     */
    private void handleThreadDeath(ThreadDeath td) {
        // The flag is set before rethrowing, so all later modifying calls are refused even though
        // the semaphore is released in finally.
        m_threadDeath = true;
        throw td;
    }

    /**
     * Helper to lock a read done with key locking.
     */
    private void lockKeyRead(Long transactionNum, long treeDbk, BTree tree, byte[] key,
                             boolean hasKey, String pathInfo) throws IOException{

        if(needEntryLocking(transactionNum)) {
            byte[] value = null;
            // For non-unique trees the lock must name a value, so the stored value is read. For
            // unique trees, or a missing key, the value stays null.
            if(!tree.isUnique() && hasKey) value = tree.get(key, new byte[8]);

            if(!tree.isUnique() && hasKey);

            m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, key, value), ENTRY_LOCKING, false, pathInfo);
        }
    }
    
    /**
     * Locks the deleted entries between the two iterator positions.
     */
    private void checkDeletedRangeLocks(Long transactionNum, long treeDbk, BTree tree, BTreeIteratorState iteratorBefore,
                                        BTreeIteratorState iteratorAfter, String pathInfo) 
        throws BTreeLockNeededException, IOException {
        internalCheckDeletedLocks(transactionNum, treeDbk, tree, iteratorBefore, iteratorAfter.getPosition(), pathInfo);
    }

    /**
     * Locks the deleted entries from the iterator position up to the end.
     */
    private void checkDeletedRangeLocksToEnd(Long transactionNum, long treeDbk, BTree tree, BTreeIteratorState iteratorBefore, String pathInfo) 
        throws BTreeLockNeededException, IOException {
        internalCheckDeletedLocks(transactionNum, treeDbk, tree, iteratorBefore, null, pathInfo);
    }

    /**
     * Unless the first key is the initial key of the iterator, locks the deleted
     * entries and the entry in front of the starting position.
     */
    private void ensureRangeLocked(Long transactionNum, long treeDbk, BTree tree, byte[] firstKey,
                                   BTreeIteratorState iteratorBefore, String pathInfo) 
        throws BTreeLockNeededException, IOException {
    
        // When the scan begins exactly at its initial key, the entry in front of that key is not
        // locked.
        if(BTreeKeyBuffer.keysEqual(firstKey, iteratorBefore.getInitialKey())) return;

        // turn the iterator around to look at the previous entry.
        iteratorBefore.setReverse(!iteratorBefore.isReverse());
        BTreeIteratorState iteratorBeforeReplica = iteratorBefore.replicate();
        BTreeIteratorState.KeyValuePair prevEntry = null;

        // The change flag is cleared so that currentChanged() below reports only this one probing
        // advance.
        iteratorBeforeReplica.setNotChanged();
        tree.advance(iteratorBeforeReplica);
        if(iteratorBeforeReplica.currentChanged()) prevEntry = iteratorBeforeReplica.getPosition();
        internalCheckDeletedLocks(transactionNum, treeDbk, tree, iteratorBefore, prevEntry, pathInfo);

        // There is no previous entry when an ascending scan starts at the beginning of the tree.
        // Only deleted entries are locked then.
        if(prevEntry == null) return; // can be empty for first check in ascending scan from beginning of tree.

        m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, prevEntry.m_key, prevEntry.m_value), ENTRY_LOCKING, false, pathInfo);

    }

    /**
     * Skips the deleted entries with the given key and locks the first deleted
     * entry with another key. Returns true if the deleted entries ran out,
     * false if an entry was locked.
     */
    private boolean skipToNextDeletedKey(Long transactionNum, long treeDbk, BTree tree, BTreeIteratorState iterator,
                                         byte[] key, String pathInfo) 
        throws BTreeLockNeededException, IOException {

        BTreeIteratorState.KeyValuePair currentEntry;
        do {
            currentEntry = m_snapshotManager.advanceInDeleted(iterator);
            if(currentEntry == null) return true;// reached the end of the deleted entries.
        } while(BTreeKeyBuffer.compareKeys(currentEntry.m_key, key) == 0);

        m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, currentEntry.m_key, currentEntry.m_value), ENTRY_LOCKING, false, pathInfo);

        return false;
    }

    /**
     * Locks each deleted entry the snapshot manager returns, starting at the iterator,
     * until the deleted entries run out or, if lastEntry is given, until an entry
     * is not before lastEntry in the scan direction.
     */
    private void internalCheckDeletedLocks(Long transactionNum, long treeDbk, BTree tree, BTreeIteratorState iteratorBefore,
                                           BTreeIteratorState.KeyValuePair lastEntry, String pathInfo) 
        throws BTreeLockNeededException, IOException {

        BTreeIteratorState.KeyValuePair currentEntry;
        while(true) {
            currentEntry = m_snapshotManager.advanceInDeleted(iteratorBefore);
            if(currentEntry == null) break;
            if(lastEntry != null) {
                // compareEntries() must return -2 going forward, or 2 in reverse, for the entry to
                // count as before lastEntry. Any other result ends the locking.
                int smallerOrLarger = iteratorBefore.isReverse() ? 2 : -2;
                if(BTreeIteratorState.compareEntries(currentEntry, lastEntry) != smallerOrLarger) break;
            } 

            m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, currentEntry.m_key, currentEntry.m_value), ENTRY_LOCKING, false, pathInfo);
        }
    }

    private void checkNeighboringLocks(Long transactionNum, long treeDbk, BTree tree, byte[] key, byte[] value, 
                                       String pathInfo) throws BTreeLockNeededException, IOException{

        // Tries the lock on the next neighbor of key/value first; only if that
        // fails or there is no next neighbor is the previous neighbor tried.
        BTreeIteratorState iterator = new BTreeIteratorState(treeDbk, key, value, false);
        // Both neighbors are looked up before any lock is tried. Each lookup restores the
        // iterator, so they start from the same position.
        BTreeIteratorState.KeyValuePair nextNeighborToCheck = getNextNeighbor(tree, iterator, false);
        BTreeIteratorState.KeyValuePair prevNeighborToCheck = getNextNeighbor(tree, iterator, true);
        boolean nextOk = true;
        BTreeLockNeededException nextLockDetails = null;

        // lock the successor first.
        if(nextNeighborToCheck != null) {
            try {
                // Passing true here, unlike the entry locks, marks a neighbor lock taken for a
                // range.
                m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, nextNeighborToCheck.m_key, nextNeighborToCheck.m_value), RANGE_LOCKING, true, pathInfo);
            }
            catch(BTreeLockNeededException e) {
                // Without a previous neighbor there is no fallback, so the failure on the next
                // neighbor is thrown straight away.
                if(prevNeighborToCheck == null) throw e;
                nextOk = false;
                nextLockDetails = e;
            }

            // One locked neighbor is enough, so the previous neighbor is not locked when the next
            // one succeeds.
            if(nextOk) return; // the next neighbor is locked.
        }
        else nextOk = false;
        
        if(prevNeighborToCheck == null) {
            // This is reached only after the next lock failed and the previous neighbor turned out
            // null. That case already threw at the catch, so nextLockDetails is set whenever this
            // throw runs.
            if(nextNeighborToCheck != null) throw nextLockDetails;
            else return; // no neighbors on either side, nothing to lock.
        }
        // A failure here propagates as is. The earlier failure on the next neighbor is dropped.
        m_storage.tryLock(transactionNum, new BTreeLockID(tree.isUnique(), treeDbk, prevNeighborToCheck.m_key, prevNeighborToCheck.m_value), RANGE_LOCKING, true, pathInfo);
    }

    /**
     * Get the neighbor in the tree and the neighbor among the deleted entries, and
     * return the one selected for the scan direction.
     */
    private BTreeIteratorState.KeyValuePair getNextNeighbor(BTree tree, BTreeIteratorState iterator, boolean reverse) throws IOException{

        BTreeIteratorState.KeyValuePair nextNeighbor = getNeighbor(iterator, tree, reverse);
        // The snapshot manager supplies the nearest deleted entry, so a range lock also covers
        // entries that snapshots can still see.
        BTreeIteratorState.KeyValuePair nextDeletedNeighbor = m_snapshotManager.adjacentInDeleted(iterator, reverse);

        return BTreeIteratorState.selectEntries(nextNeighbor, nextDeletedNeighbor, reverse);
    }

    private BTreeIteratorState.KeyValuePair getNeighbor(BTreeIteratorState iterator, BTree tree, boolean reverse) throws IOException{

        BTreeIteratorState.KeyValuePair neighbor = null;
        // Save and restore leave the caller's iterator where it was, apart from the direction set
        // below.
        iterator.save();
        iterator.setReverse(reverse);
        tree.advance(iterator);
        if(iterator.currentChanged()) neighbor = iterator.getPosition();
        iterator.restore();

        return neighbor;
    }

    private boolean needRangeLocking(Long transactionNum) {
        // Snapshot transactions never take locks, whatever the lock level.
        return !m_storage.isSnapshot(transactionNum) && m_lockLevel >= RANGE_LOCKING;
    }

    private boolean needEntryLocking(Long transactionNum) {
        return !m_storage.isSnapshot(transactionNum) && m_lockLevel >= ENTRY_LOCKING;
    }

}
