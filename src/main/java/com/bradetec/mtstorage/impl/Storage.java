package com.bradetec.mtstorage.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;
import com.bradetec.lm.LockWaitInterruptedException;
import com.bradetec.lm.impl.LockManager;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IObjectInfo;
import com.bradetec.mtstorage.IPageTypes;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.StorageFormatException;
import com.bradetec.mtstorage.replication.ActiveStorageManager;
import com.bradetec.mtstorage.replication.IReplicatedStorage;
import com.bradetec.mtstorage.replication.ReplicationManager;
import com.bradetec.mtstorage.replication.StateManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The {@code Storage} class is the multi-threaded version of the Database Storage Engine.
 *
 */
public final class Storage implements IStorage, IReplicatedStorage {
    /**
     * The logger for PSE.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("pse"); //$NON-NLS-1$
    
    /**
     * The open global parameter NO_CHECKPOINT
     * indicating that the storage engine should not perform automatic checkpointing.
     * 
     */
    final static String NO_CHECKPOINT_PARAMETER = "NO_CHECKPOINT";

    /**
     * The open global parameter NO_READ_LOCK
     * indicates that read locks should not be acquired.
     * 
     */
    final static String NO_READ_LOCK_PARAMETER = "NO_READ_LOCK";

    /**
     * Storage is used as snapshot storage.
     */
    final static String SNAPSHOT_STORAGE_PARAMETER = "SNAPSHOT_STORAGE_PARAMETER";

    /**
     * Btree locking level setting parameter. The value for this must be an Integer.
     * 
     */
    final static String BTREE_LOCKING_LEVEL_PARAMETER = "BTREE_LOCKING_LEVEL";
    /**
     * If set to true the storage engine will write pages from a separate thread.
     * This is the default.
     */
    final static String ASYNC_PAGE_WRITING_PARAMETER = "ASYNC_PAGE_WRITING";
    private final static String ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_PARAMETER ="ASYNCHRONOUS_PAGE_WRITE_FREQUENCY";
    private final static Integer ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_DEFAULT = new Integer(0);
    
    private final static boolean CHECK_INTEGRITY = false;
    
    private final static String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$
    

    private final static String FULL_PAGE_THRESHOLD_PARAMETER = "FULL_PAGE_THRESHOLD";

    /***
    * The lock file name
    */
    private final static String LOCK_FILE_NAME = "lock";
    
    // The full page threshold defaults to the highest possible value, which causes
    // the full page images to be written during checkpoint every time.
    // The parameter may still set the threshold.
    private final static int FULL_PAGE_THRESHOLD_DEFAULT = Page.PAGE_LENGTH;

    /**
     * The log cache maximum size parameter in Storage.
     */
    final private static String LOG_CACHE_MAX_SIZE_PARAMETER = "LOG_CACHE_MAX_SIZE";

    /**
     * Default value of the log cache maximum size.
     */
    final private static int LOG_CACHE_MAX_SIZE_DEFAULT = 1000;
   
    /**
     * The interval at which checkpoints should be done: determined by the notes...
     */
    final private static String CHECKPOINT_LOGID_INTERVAL_PARAMETER = "CHECKPOINT_LOGID_INTERVAL";
    /**
     * The interval at which checkpoints should be done: determined by the notes...
     */
    final private static int CHECKPOINT_LOGID_INTERVAL_DEFAULT = 10000000;
    
    /**
     * The miniumum interval at which checkpoints should be done: determined by the notes...
     */
    final private static int CHECKPOINT_LOGID_INTERVAL_MIN = 1000000;

    /**
     * Maximum number of pages packed into one replication buffer.
     */
    private final static int MAX_REPLICATED_PAGES = 100;
    /**
     * Objects whose size is at least this value are deleted asynchronously:
     * the object is marked as deleted and physically deleted in a background thread.
     */
    private final static int MINIMAL_OBJECT_SIZE_FOR_ASYNC_DELETION = 100000;
    
    final static String SONIC_BACKUP_CHECKPOINT_PARAMETER = "_SONIC_BACKUP_CHECKPOINT_NOTE_ID";
    final static String SONIC_BACKUP_LASTNOTE_PARAMETER = "_SONIC_BACKUP_LAST_NOTE_ID";
    /**
     * The logger.
     */
    private Logger m_logger;
    /**
     * The Page manager.
     */
    private PageManager m_pageManager;
    /**
     * The TransactionManager.
     */
    private TransactionManager  m_transactionManager;
    /**
     * Pessimistic lock manager.
     */
    private ILockManager m_lockManager;
    /**
     * The lock file.
     */
    private File m_lockFile;
    /**
     * The lock on the database.
     * This is obtained to make sure that two applications do not 
     * open the same database concurrently.
     */
    private FileLock  m_fileLock;
    /**
     * The database dir.
     */
    private File m_dbDir;
    /**
     * Database name.
     */
    private String m_dbName;
    /** The open time parameters. */
    private HashMap m_parameters;
    /**
     * The snapshot manager.
     */
    private SnapshotManager  m_snapshotManager;
    /**
     * The btree manager.
     */
    private BTreeManager m_btreeManager;
    /**
     * Replication state manager: used to figure out any interrupeted replication in this directory.
     */
    private ReplicationState m_replicationState = new ReplicationState(StateManager.DEEP_SYNCHRONIZING_STANDBY);
    /**
     * The note objects.
     */
    private AllocateLogicalNote m_allocateLogicalNote;
    private UpdateLogicalNote m_updateLogicalNote;
    private DeleteLogicalNote m_deleteLogicalNote;
    private DeleteByAsyncThreadLogicalNote m_deleteByAsyncThreadLogicalNote;
    private AsyncDeleteNote m_asyncDeleteNote;

    /**
     * The semaphore that is used for access control.
     */
    AccessSemaphore m_accessSemaphore;


    private short m_inCritical = 0;
    private boolean m_threadDeath = false;

    /**
     * The ID of the checkpoint note in the last checkpoint.
     */
    private long m_lastCheckpointID,  m_lastCheckpointIDTentative;
    /**
     * Oldest log that must be held at the last checkpoint: the undo of any transaction open at checkpoint time.
     * This can be null, in which case the last checkpoint is immediately discardable, unless pinned due to snapshots, etc.
     */
    private Long m_oldestTransactionNoteIDAtLastCheckpoint;
    private Long m_oldestTransactionNoteIDAtLastCheckpointTentative;
    /**
     * Smallest note ID that is pinned down, or null.
     */
    private Long m_smallestPinnedDownNoteID;
    /**
     * Was the storage opened in asynch page writing mode
     */
    private boolean m_asyncPageWriting;
    /**
     * If storage is opened using the no checkpoint parameter
     */
    private boolean m_noCheckpoint;
    /**
     * If storage is opened using the no read lock parameter
     */
	private boolean m_noReadLock;
    /**
     * Recovery was interrupted by calling stopRecoveryCloseImmediately
     */
    private boolean m_recoveryInterrupted = false;
    /**
     * Checkpoint interval.
     * A checkpoint is taken once the note IDs have advanced more than this
     * interval since the last checkpoint.
     */
    private int m_checkpointLogIDInterval;
    /** Checkpoint thread and it's state*/
    private CheckpointThread m_checkpointThread;
    
    /**
     * The snapshot storage for this Storage.
     */
    private SnapshotStorage  m_snapshotStorage;
    /**
     * Set when a transaction end is noted while the logger is in recovery.
     */
    private boolean m_transactionEndedDuringRecovery;
    /**
     * Used for active replication of transaction logs to another machine
     * (once the storage engine is initially primed with pages)
     */
    ActiveStorageManager m_activeReplication = null;
    /**
     * Transactions that have ended before this limit, have been replicated
     * and can be discarded in order to make room for other transactions to be stored.
     */
    long m_maxReplicationLog = 0;
    private final static int STANDBY_STATE_REPLIACTING = 0;
    private final static int STANDBY_STATE_DEEPSYNC_PAGES = 1;
    private final static int STANDBY_STATE_DEEPSYNC_LOG = 2;
    /**
     * True if the storage was opened as a standby.
     */
    private boolean m_standby;
    private CheckpointNote m_standbyLastCheckpointNoteSeen;
    private int m_standbyState;
    private RandomAccessFile m_standbyDeepsyncDataFile;
    private Replicator m_replicator;
    /**
     * Used for asynchronous deletion of objects.
     */
    private AsyncDeleteManager m_asyncDeleteManager;
    /**
     * When the storage is used a temporary data access (as opposed to data persistence) no asynchronous deletion can occur.
     */
    private boolean m_tempStorageAccess;
    
    public void getMetrics(Properties props,String dbName) {
       try {
            m_accessSemaphore.exclusiveLock();

            if (m_pageManager != null)
                m_pageManager.getMetrics(props,dbName);
            if (m_logger != null)
                m_logger.getMetrics(props,dbName);
            if (m_snapshotManager != null)
               m_snapshotManager.getMetrics(props,dbName);
        } finally {
            m_accessSemaphore.releaseLock();
        }
       
    }
    /**
     * Get an object.
     * @param dbkey The object wanted.
     * @return The object info of the object. This also includes the class type.
     */
    public IObjectInfo get(
        Long transactionOrSnapshotID,
        long dbkey,
        byte[] buffer,
        int offset)
        throws IOException {
        try {

            m_accessSemaphore.sharedLock();


            if (m_snapshotManager.isSnapshot(transactionOrSnapshotID)) {
                IAction action =
                    m_snapshotManager.getAction(transactionOrSnapshotID, new Long(dbkey), false);
                if (action != null) {
                    return action.getObject(buffer, offset);
                }
            }

            return doGet(dbkey, buffer, offset);
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {

            m_accessSemaphore.releaseLock();
        }

        return null;
    }
    /**
     * Get an object.
     * @param dbkey The object wanted.
     * @return The object info of the object. This also includes the class type.
     */
    public IObjectInfo get(Long transactionOrSnapshotID, long dbkey)
        throws IOException {
        try {

            m_accessSemaphore.sharedLock();
            

            if (m_snapshotManager.isSnapshot(transactionOrSnapshotID)) {
                IAction action =
                    m_snapshotManager.getAction(transactionOrSnapshotID, new Long(dbkey), true);
                if (action != null) {
                    return action.getObjectInfo();
                }
            }

            return getInfo(dbkey);
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {

            m_accessSemaphore.releaseLock();
        }

        return null;
    }
    /**
     * Get the object info out of an object whose dbkey is specified.
     * 
     * @param dbkey The dbkey of the object on which the info needed from.
     * @return an ObjectInfo instance.
     * @throws IOException On error.
     * 
     */
    private IObjectInfo getInfo(long dbkey) throws IOException {
        DataPage page =
            (DataPage) m_pageManager.getForRead(Dbkey.getPageNumber(dbkey));
        if (page == null)
            return null;
        ObjectsBuffer objectsBuffer =
            (ObjectsBuffer) page.getContentBuffer();
        ObjectFragment fragment =
            objectsBuffer.getObjectFragment(Dbkey.getSlot(dbkey));
        if (fragment == null)
            return null;
        if (!fragment.isLeadFragment())
            return null;
        return new ObjectInfo(fragment.getClassType(), (int)fragment.getObjectLength());
    }
    /**
     * Get an object.
     * @param dbkey The object wanted.
     * @return The object info of the object. This also includes the class type.
     * @throws IOException On IO error.
     */
    private IObjectInfo doGet(long dbkey, byte[] buffer, int offset)
        throws IOException {
        long currentDbkey = dbkey;
        long nextDbkey = 0;
        boolean last = false;
        boolean leadFragment = true;
        ObjectInfo objectInfo = null;
        int currentDestination = offset;
        while (!last) {
            DataPage page =
                (DataPage) m_pageManager.getForRead(
                    Dbkey.getPageNumber(currentDbkey));
            if (page == null)
                return null;
            ObjectsBuffer objectsBuffer =
                (ObjectsBuffer) page.getContentBuffer();
            ObjectFragment fragment =
                objectsBuffer.getObjectFragment(Dbkey.getSlot(currentDbkey));
            if (fragment == null) {
                if (leadFragment)
                    return null;
                else
                    throw new Error("Fragment is missing");
            }
            if (leadFragment) {
                if (!fragment.isLeadFragment())
                    return null;
                objectInfo =
                    new ObjectInfo(
                        fragment.getClassType(),
                        (int)fragment.getObjectLength());
                if (objectInfo.getSize() > buffer.length - offset)
                    throw new IOException(
                        "The size of object "
                            + dbkey
                            + " exceeds the size of the buffer.");
            }
            if (!fragment.isLastFragment())
                nextDbkey = fragment.getNextFragmentDbkey();
            else
                last = true;
            fragment.getData(buffer, currentDestination);
            if (!last) {
                currentDestination += fragment.getFragmentLength();
                currentDbkey = nextDbkey;
                leadFragment = false;
            }
        }
        return objectInfo;
    }
    /**
     * Get the list of objects of the specified type.
     * @param pageType The type of object wanted.
     * @return A list of the all the objects of the specified type.
     * @throws IOException On error.
     */
    public long[] getList(byte pageType) throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            ArrayList dbkeyList = new ArrayList();
            long[] pageList =
                m_pageManager.getList(Page.mapPageType(pageType));
            for (int i = 0; i < pageList.length; i++) {
                DataPage page = (DataPage) m_pageManager.getForRead(pageList[i]);
                byte[] leadSlots = ((ObjectsBuffer) page.getContentBuffer()).getUsedSlots(true);
                for (int j = 0; j < leadSlots.length; j++)
                    dbkeyList.add(
                        new Long(
                            Dbkey.createDbkey(page.getPageNum(), leadSlots[j])));
            }
            long[] retList = new long[dbkeyList.size()];
            for (int i = 0; i < retList.length; i++)
                retList[i] = ((Long) dbkeyList.get(i)).longValue();
            return retList;
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }

        return null;
    }

    /**
     * Get the list of objects of all type.
     * @return A list of the all the objects.
     * @throws IOException On error.
     */

    public long[] getList() throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            long[] indexDbkeys = getList(IPageTypes.INDEX_PAGE);
            long[] imutableDbkeys = getList(IPageTypes.IMMUTABLE_PAGE);
            long[] headerDbkeys = getList(IPageTypes.HEADERS_PAGE);

            long[] retVal =
                new long[indexDbkeys.length
                    + imutableDbkeys.length
                    + headerDbkeys.length];
            int indx = 0;
            for (int i = 0; i < indexDbkeys.length; i++)
                retVal[indx++] = indexDbkeys[i];
            for (int i = 0; i < imutableDbkeys.length; i++)
                retVal[indx++] = imutableDbkeys[i];
            for (int i = 0; i < headerDbkeys.length; i++)
                retVal[indx++] = headerDbkeys[i];
            return retVal;
        } finally {
            m_accessSemaphore.releaseLock();
        }
    }

    /**
     * Commit the specified transaction.
     * @param transID The ID of the transaction to commit.
     * @throws IOException Thrown on error.
     */
    public void commit(Long transID) throws IOException {
        // this check is needed here because if the transaction is local readonly,
        // its commit should not be logged.
        // Ending the transaction suffices.
        if (m_transactionManager.isReadonly(transID))
            m_transactionManager.transactionEnd(transID);
        else
            endTransaction(transID, true);
    }
    
    void endTransaction(Long transactionID, boolean commit) throws IOException {
        if (m_logger.inRecovery() )
            m_transactionEndedDuringRecovery = true;
        long afterTransactionEnd=0;
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            // End notes for this transaction are written under the exclusive lock;
            // forcing them to disk is done afterwards, without the lock.
            if (commit ) {
                m_snapshotManager.transactionCommitted(transactionID);
                m_btreeManager.transactionCommitted(transactionID);
            } else {
                m_snapshotManager.transactionRolledback(transactionID);
                m_btreeManager.transactionRolledback(transactionID);      
            }
            m_transactionManager.transactionEnd(transactionID);
            m_logger.endTransaction(transactionID, commit);

            if (m_asyncDeleteManager != null)
                m_asyncDeleteManager.transEnd(transactionID, commit);
            // Captured while still locked, so the replication wait below covers exactly this
            // transaction's end note.
            afterTransactionEnd = getIDAfterLastTransEnd();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;

            m_accessSemaphore.releaseLock();
        }

        try {
            m_logger.forceToDisk(commit, true);
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        }
        // Notes are released only after the end note is on disk, under a fresh exclusive lock.
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;

            releaseUnusedNotes();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;

            m_accessSemaphore.releaseLock();
        }
        // During recovery no replication wait is done, since the ending transactions are being
        // replayed, not newly produced.
        if (m_activeReplication != null && !m_logger.inRecovery())
            m_activeReplication.waitForLogReplication(afterTransactionEnd);
    }
    

    /**
     * The pages are forced before the checkpoint note is written so the note never refers to page
     * state that is not yet on disk.
     */
    private void synchronousCheckpoint() throws IOException {
        if (m_noCheckpoint)
            return;
        m_pageManager.forceToDisk();
        m_lastCheckpointID = m_logger.synchronousCheckpoint(m_transactionManager, m_asyncDeleteManager);
        m_oldestTransactionNoteIDAtLastCheckpoint = m_transactionManager.getOldsetLogTransactionID();
    }

    /**
     * 1st phase of asynchronous checkpoint.
     * @throws IOException
     */
    private void checkpointStart() throws IOException {
        boolean syncDeletionStopped = false;
        try {
            /* Asynchronous deletion is stopped for this phase and restarted when the phase ends,
             * so it does not have to wait for the whole checkpoint to complete.
             */
            if (m_asyncDeleteManager != null)
                syncDeletionStopped = m_asyncDeleteManager.stopAsyncDeletion(false);
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            m_lastCheckpointIDTentative = m_logger.checkpointStart(m_transactionManager, m_asyncDeleteManager);
            m_pageManager.forceToDiskPhase1();
            m_oldestTransactionNoteIDAtLastCheckpointTentative = m_transactionManager.getOldsetLogTransactionID();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            // Asynchronous deletion is restarted only if this phase stopped it, and never for
            // temporary storage access.
            if (syncDeletionStopped && m_asyncDeleteManager != null && !m_tempStorageAccess)
               m_asyncDeleteManager.startAsyncDeletion(); 
            m_inCritical--;

            m_accessSemaphore.releaseLock();
        }
    }
    
    /**
     * 2nd phase of asynchronous checkpoint. 
     * @throws IOException
     */
    private void checkpointWaitForPagesToBeForced() throws IOException {
         m_pageManager.forceToDiskPhase2();
    }

    /***
     * 3rd phase of asynchronous checkpoint.
     * @throws IOException
     */
    private void checkpointDone() throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            
            m_logger.checkpointDone();
            m_lastCheckpointID = m_lastCheckpointIDTentative;
            m_oldestTransactionNoteIDAtLastCheckpoint = m_oldestTransactionNoteIDAtLastCheckpointTentative;
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
        
    }
    
    /**
     * With a checkpoint thread the distance is measured from the tentative ID, so a checkpoint
     * already started is not requested again; without it the distance is from the last completed
     * checkpoint. For example with the default 10000000 and a last checkpoint at 5000000, note
     * 15000001 triggers one.
     */
    void conditionalCheckpoint(long recentNoteID) throws IOException {
          if (m_checkpointThread != null
            && recentNoteID - m_lastCheckpointIDTentative
                > m_checkpointLogIDInterval)
              m_checkpointThread.requestCheckpoint();
          // Without a checkpoint thread the checkpoint is done synchronously.
          if (m_checkpointThread == null
              && recentNoteID - m_lastCheckpointID
                  > m_checkpointLogIDInterval)
              synchronousCheckpoint();
    }
   
    /**
     * Begin a new transaction.
     * @return The ID of the newly created transaction.
     * @throws IOException Thrown on error.
     */
    public Long begin() throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            Long trNum = m_transactionManager.transactionBegin();
            long noteID = m_logger.startTransaction(trNum);
            m_transactionManager.setLogTransactionStartID(trNum, noteID);
            conditionalCheckpoint(noteID);
            return trNum;
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }

        return null;
    }

    /**
     * Start a new read only transaction.
     * Read-only transactions may not update or delete any objects,
     * since they are not logged.
     * @return The ID of the newly created transaction.
     * @throws IOException Thrown on error.
     */
    public Long beginReadonly() throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            return m_transactionManager.readonlyTransactionBegin();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }

        return null;
    }

    /**
     * Create a new snapshot.
     * @return The snapshot handle. 
     * @throws IOException Thrown on error.
     */
    public Long createSnapshot() throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            Long id = new Long(m_transactionManager.getNextSnapshotID());
            m_snapshotManager.createSnapshot(id);
            m_btreeManager.createSnapshot(id);
            return id;
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }

        return null;
    }

    /**
     * Delete the snapshot with the specified ID.
     * @param snapshotID The ID of the snapshot to delete.
     * @throws IOException Thrown on error.
     */
    public void deleteSnapshot(Long snapshotID) throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;

            m_snapshotManager.deleteSnapshot(snapshotID);
            m_btreeManager.deleteSnapshot(snapshotID);
            releaseUnusedNotes();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
    }

    private void rollforwardRecover(
        Long backupCheckpointNoteID,
        Long lastBackupNoteID)
        throws IOException {
        // Prepare the log reader for the recovery.
        Logger.RollforwardInfo  info= null;
        if (backupCheckpointNoteID == null) 
            info= m_logger.rollforwardPrepare();
         else
            info= m_logger.backupRollforwardPrepare(backupCheckpointNoteID, lastBackupNoteID);
        
        // Snapshot storage and standby storage never delete asynchronously; otherwise the delete
        // manager state saved in a version 2 checkpoint note is reused.
        if (m_snapshotStorage == null || m_standby) { 
            m_asyncDeleteManager = null;
        } else {
            if (info.m_cpNote != null && info.m_cpNote instanceof  CheckpointV2Note)
                m_asyncDeleteManager = ((CheckpointV2Note) info.m_cpNote).getDeleteManager();
            else
                m_asyncDeleteManager= new AsyncDeleteManager();
            m_asyncDeleteManager.startAlreadyDeletedCollection();
        }
        // A null checkpoint note means a fresh log; a new TransactionManager is installed in both
        // the page and btree managers so they share one instance.
        if (info.m_cpNote == null) {
            // This is a new transaction log, there is nothing to roll forward.
            m_transactionManager= new TransactionManager();
            m_pageManager.setTransactionManager(m_transactionManager);	
            m_btreeManager.setTransactionManager(m_transactionManager);
            if (m_standby)
                return;    // Nothing else to recover from the log
        } else { // normal recover if this storage was properly shutdown or recover of a backup
            m_transactionManager= info.m_cpNote.getTransactionManager();
            m_pageManager.setTransactionManager(m_transactionManager);
            m_btreeManager.setTransactionManager(m_transactionManager);
            // Rollforward from the checkpoint.
            m_logger.rollforward(m_transactionManager, m_btreeManager, m_asyncDeleteManager, info.m_lastWrittenNoteID, !m_standby);
              
            // A standby stops after rollforward: in-flight transactions are kept open because
            // later replicated notes may finish them, and no checkpoint is written.
            if (m_standby) {
                // A standby only keeps the checkpoint state found in the log.
                m_oldestTransactionNoteIDAtLastCheckpoint = m_transactionManager.getOldsetLogTransactionID();
                m_lastCheckpointID = info.m_cpNote.getNoteID();
                return;	
            }
            
            // Checkpoint immediately following a recovery with in-flight transactions.
            synchronousCheckpoint();
            
            // Doing the logical rollback for in-flight transactions, whose undo involves reading the transaction log.
            m_logger.logicalRollback(this, m_transactionManager);
        }
        // Checkpoint immediately following a recovery.
        if (m_asyncDeleteManager != null)
            m_asyncDeleteManager.endAlreadyDeletedCollection();
        synchronousCheckpoint();
    }



    /**
     * Rollback the specified transaction.
     * @param transactionID The ID of the transaction to rollback.
     * @throws IOException Thrown on error.
     */
    public void rollback(Long transactionID) throws IOException {
        logicalRollback(transactionID);
    }

    /**
     * The rollback reader is obtained under the lock, but the rollback itself runs without it;
     * LogicalRollback calls back into this storage, which takes the lock per operation.
     */
    private void logicalRollback(Long transactionID) throws IOException {
        LogReader rollbackReader = null;
        try {
            m_accessSemaphore.exclusiveLock();
            // Read-only transactions are never logged, so ending them suffices.
            boolean readonly = m_transactionManager.isReadonly(transactionID);
            // Read-only transactions were never logged, so ending them is the whole rollback.
            if (!readonly) {
                rollbackReader = m_logger.getRollbackReader();
            } else {
                m_transactionManager.transactionEnd(transactionID);
                return;
            }
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
            return;
        } finally {
            m_accessSemaphore.releaseLock();
        }

        LogicalRollback rollback =
            new LogicalRollback(
                this,
                m_logger,
                rollbackReader,
                transactionID.longValue());
        rollback.rollback();
    }

    /**
     * Delete the entire database.
     * @throws IOException Thrown on error.
     */
    public void destroy() throws IOException {
        boolean locked = false;
        try {
            close();
            m_accessSemaphore.exclusiveLock();
            locked = true;
            destroy(m_dbDir);
        } finally {
            if (locked)
                m_accessSemaphore.releaseLock();
        }
    }

    /**
     * Only the files directly inside the directory are deleted; a subdirectory would be left and
     * the final directory delete would then fail silently.
     */
    private static void destroy(File dbDir) {
    	if ( ! dbDir.exists() )	return;
        File[] fileList = dbDir.listFiles();
        for (int i = 0; i < fileList.length; i++)
            fileList[i].delete();
        dbDir.delete();
    }
    

     /**
     * Close the storage; a checkpoint is done unless it is a standby.
     *
     */
    public void close() throws IOException {
        close(!m_standby);
    }
    /**
     * The checkpoint thread is terminated before taking the lock, since terminate waits for a
     * running checkpoint that itself needs the exclusive lock.
     */
    private void close(boolean doCheckpoint) throws IOException {
        boolean locked = false;
        
        try {
            if (m_asyncDeleteManager != null)
                m_asyncDeleteManager.stopAsyncDeletion(true);
            if (m_checkpointThread != null)
                m_checkpointThread.terminate();
            m_accessSemaphore.exclusiveLock();
            locked = true;
            // Raising m_inCritical makes checkInCritical reject any other operation that reaches
            // the storage during the shutdown sequence; on an uninitialized storage the count is
            // still restored in the finally block.
            m_inCritical++;
            // In rare cases, including close() as a result of a failed open(),
            // the storage might not have been initialized.
            if (m_pageManager == null)
                return;

            if (doCheckpoint) {
                synchronousCheckpoint();
                releaseUnusedNotes();
            }
            m_pageManager.close();
            m_pageManager = null;
            if (m_btreeManager != null) {
                m_btreeManager.close();
                m_btreeManager = null;
            }
            if (m_snapshotStorage != null) {
                m_snapshotStorage.close();
                m_snapshotStorage = null;
            }
            m_logger.close();

            doUnlock();
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            if (locked) {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
            }
        }
    }


    
    /**
     * @return Storage size, the sum of data file and the log files.
     * @throws IOException
     */
    public long getStorageSize()throws IOException {
         return m_pageManager.getFileSize() + m_logger.getLogLength();
    }    
    /**
     * @return True if currently opened false otherwise.
     * 
     */
    public boolean isOpen(){
        return m_pageManager != null;
    }
    public void open(String storageFileName, HashMap parameters, boolean forStandby, boolean requiresDeepSync, long peerTimeStamp) throws IOException {
        if (requiresDeepSync)
               // Destroy the current storage and make the dir ready
               // to accept deep sync data.
               prepareForDeepSync(storageFileName);
        open(storageFileName, requiresDeepSync,    parameters, forStandby);
    }
    /**
     * The old directory is copied to obsolete_<name> unless such a copy exists and is less than an
     * hour old (3600*1000 ms); copy failures are ignored and the directory is destroyed anyway.
     */
    private void prepareForDeepSync(String storageFileName) {
        File dbDir = new File(storageFileName);   
        if (dbDir.exists()) {
            File obsoleteDir = new File(dbDir.getParentFile(), "obsolete_" +dbDir.getName());
            long obsoleteAge=0;
            if (obsoleteDir.exists())
                obsoleteAge = (System.currentTimeMillis() - obsoleteDir.lastModified());
            /* Replicate the current directory if there is no obsolete copy or the existing one is too old */
            if (!obsoleteDir.exists() 
                    || obsoleteAge > 3600*1000) {
                Storage.destroy(obsoleteDir);
                try {
                       Replicator.replicateOffLine(dbDir, obsoleteDir);
                       setPersistentReplicationState(obsoleteDir.getAbsolutePath(), StateManager.STANDBY);
                } catch (IOException e) {}
            }
            Storage.destroy(dbDir);
        }    
    }
    
    /**
    * Open a database with the passed in parameters.
    * An exception is thrown if an error occurs
    * or the database cannot be opened for some reason
    * such as another process holds it.
    *
    * @param dbName The name of the storage to open.
    * @param create True if the DB is to be created.
    * @param parameters The parameters. This can be important depending on the implementation.
    * @throws IOException Thrown on error.
    */
    public void open(String dbName, boolean create, HashMap parameters)throws IOException {
        open(dbName, create, parameters, false);
    }
    private void open(String dbName, boolean create, HashMap parameters, boolean forStandby) throws IOException {
        
        m_dbDir = new File(dbName);
        m_dbName = dbName;
        m_parameters= parameters;
        m_standby = forStandby;
        m_transactionEndedDuringRecovery = false;
        Boolean tempConnection = (Boolean) m_parameters.get("_TEMPORARY_CONNECTION");
        m_tempStorageAccess = tempConnection != null && tempConnection.booleanValue();
        if (m_standby) {
             m_standbyLastCheckpointNoteSeen = null;
             if (create)
                setStandbyState(STANDBY_STATE_DEEPSYNC_PAGES);
             else
                setStandbyState(STANDBY_STATE_REPLIACTING);
         }
        // Must create the directory before completing creation of standby storage
        // otherwise no persistent state would be saved. 
        if (m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES) {
            m_dbDir.mkdir();
            setPersistentReplicationState(dbName, StateManager.DEEP_SYNCHRONIZING_STANDBY);
            return;
        }
        
        boolean openBackupCopyForReconciliation = parameters.get(SONIC_BACKUP_CHECKPOINT_PARAMETER) != null;
        Boolean noCheckpoint= (Boolean)parameters.get(NO_CHECKPOINT_PARAMETER);
        m_noCheckpoint = noCheckpoint!= null ? noCheckpoint.booleanValue() : false;
       Boolean  noReadLock= (Boolean)parameters.get(NO_READ_LOCK_PARAMETER);
       m_noReadLock = noReadLock!= null ? noReadLock.booleanValue() : false;

        try {
            m_accessSemaphore = new AccessSemaphore();
            m_accessSemaphore.exclusiveLock();
            m_allocateLogicalNote = new AllocateLogicalNote();
            m_updateLogicalNote = new UpdateLogicalNote();
            m_deleteLogicalNote = new DeleteLogicalNote();
            m_deleteByAsyncThreadLogicalNote = new DeleteByAsyncThreadLogicalNote();
            m_asyncDeleteNote = new AsyncDeleteNote();
            m_lastCheckpointID = 0;
            m_oldestTransactionNoteIDAtLastCheckpoint = null;
            m_logger = new Logger(m_accessSemaphore);

            if (create) {
                // The database should not exist before created.
                if (m_dbDir.exists())
                    throw new StorageFileDoesNotExistException(dbName + " already exists.");
                m_dbDir.mkdir();
                setPersistentReplicationState(dbName, StateManager.ACTIVE_DIRTY);
            } else { // !create
                if (!m_dbDir.exists())
                    throw new StorageFileDoesNotExistException(dbName + " does not exist.");
                else if (!m_dbDir.isDirectory())
                    throw new StorageFormatException(dbName + " is not a valid database.");
                // Opening stand-alone is refused while the persistent state says deep sync, since
                // the directory holds only part of a replicated storage.
                if (m_activeReplication == null 
                   && !m_standby) { 
                    if (getPersistentReplicationState(dbName) == StateManager.DEEP_SYNCHRONIZING_STANDBY)
                        throw new StorageFormatException(dbName+ " cannot be opened stand-alone - it's in a state of deep synchronization");
                    setPersistentReplicationState(dbName, StateManager.ACTIVE_DIRTY);
                }
            }
            doLock();
            Boolean b = (Boolean) parameters.get(SNAPSHOT_STORAGE_PARAMETER);
            boolean isSnapshotStorage = b != null && b.booleanValue();
            if (!isSnapshotStorage && !m_standby) {
                m_snapshotStorage = new SnapshotStorage();
                m_snapshotStorage.open(m_dbDir);
            }
            // A directory with a backup still in progress is rejected unless it is being opened
            // for reconciliation with the backup checkpoint parameter.
            if (Replicator.isBackupInProgress(m_dbDir) && !openBackupCopyForReconciliation)
                throw new IOException(dbName + " is not ready as a backup copy; it must be discarded.");
            m_lockManager = new LockManager(dbName, parameters);
            Integer checkpointLogIDInterval = (Integer) parameters.get(CHECKPOINT_LOGID_INTERVAL_PARAMETER);
            if (checkpointLogIDInterval != null)
                m_checkpointLogIDInterval = checkpointLogIDInterval.intValue();
            else
                m_checkpointLogIDInterval = CHECKPOINT_LOGID_INTERVAL_DEFAULT;
            // Intervals below the minimum are raised to it, so a configured 500000 becomes
            // 1000000.
            if (m_checkpointLogIDInterval < CHECKPOINT_LOGID_INTERVAL_MIN)
                m_checkpointLogIDInterval = CHECKPOINT_LOGID_INTERVAL_MIN;
            Integer fullPageThreshold = (Integer) parameters.get(FULL_PAGE_THRESHOLD_PARAMETER);
            m_pageManager = new PageManager(fullPageThreshold != null ? fullPageThreshold.intValue() : FULL_PAGE_THRESHOLD_DEFAULT);
            try {
                m_logger.open(m_dbDir, m_pageManager, parameters);
                m_pageManager.open(m_dbDir, m_logger, parameters, create);
                m_snapshotManager = new SnapshotManager(m_logger);
            } catch (IOException e) {
                doUnlock();
                throw e;
            }
            validateFileVersions(dbName, create);
            int btreeLockLevel = 0;
            Integer lockLevelParam = (Integer)parameters.get(BTREE_LOCKING_LEVEL_PARAMETER);
            if (lockLevelParam != null)
            	btreeLockLevel = lockLevelParam.intValue();
            // Snapshot storage always uses locking level 0.
            if (isSnapshotStorage)
            	btreeLockLevel = 0;
            m_btreeManager = new BTreeManager(this, m_pageManager, m_logger, m_snapshotStorage, m_accessSemaphore, dbName, btreeLockLevel );
            try { 
            // When stopRecoveryCloseImmediately ran before this point, recovery is skipped and
            // open returns early, leaving the storage without the checkpoint thread or
            // asynchronous page writing.
            if (!m_recoveryInterrupted) {
                m_logger.setInRecovery(true);
                rollforwardRecover((Long) parameters.get(SONIC_BACKUP_CHECKPOINT_PARAMETER),	(Long) parameters.get(SONIC_BACKUP_LASTNOTE_PARAMETER));
               // A standby returns here with the logger still in recovery mode, so later
               // replicated notes keep being rolled forward as recovery; only an active storage
               // leaves recovery before opening for use.
               if (m_standby) {
                 // Release unused log records from the transaction and other
                 // metadata build during m_rollforwardRecover.
                     releaseUnusedNotes();
                 return;
               }
               m_logger.setInRecovery(false);
            } else {
                if (!m_standby)
                    m_logger.setInRecovery(false);
                return;
            }
            }  catch (RecoveryInterruptException e) {
                if (!m_standby)
                  m_logger.setInRecovery(false);
                return;
            } catch (Throwable e) {
                if (!m_standby)
                    m_logger.setInRecovery(false);
                throw e;
            }	
            releaseUnusedNotes();

            m_pageManager.forceToDisk();

            Integer logCacheMaxSizeObj = (Integer) parameters.get(LOG_CACHE_MAX_SIZE_PARAMETER);
            m_logger.activateCache(logCacheMaxSizeObj == null ? LOG_CACHE_MAX_SIZE_DEFAULT : logCacheMaxSizeObj.intValue());
            Integer asyncWriterFrequency = (Integer) parameters.get(ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_PARAMETER);
            if (asyncWriterFrequency == null)
            	asyncWriterFrequency = ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_DEFAULT;
            Boolean asyncPageWriting = (Boolean) parameters.get(ASYNC_PAGE_WRITING_PARAMETER);
            if (asyncPageWriting != null) {
            	if (asyncPageWriting.booleanValue())
            		m_asyncPageWriting = true;
            	else
            		m_asyncPageWriting = false;
            } else
            	m_asyncPageWriting = true; // on default
            m_pageManager.startAsyncMode(m_asyncPageWriting ? asyncWriterFrequency : null);
            if (m_asyncPageWriting) {
               m_checkpointThread = new CheckpointThread();
            }
            if (m_asyncDeleteManager != null) {
                m_asyncDeleteManager.setStorage(this);
                if (!m_tempStorageAccess && m_asyncPageWriting) 
                    m_asyncDeleteManager.startAsyncDeletion();  
            }
        }  catch (Throwable t) {
            if (t instanceof IOException)
                throw (IOException) t;
            t.printStackTrace();
            throw new IOException(t.toString());
        } finally {

            m_accessSemaphore.releaseLock();
        }

    }
    
    MasterPage validateFileVersions(String dbName, boolean create)
    throws IOException {
        MasterPage master = (MasterPage) m_pageManager.getForWrite(0);
        if (master == null) {
        	close(false);
            throw new StorageFormatException(dbName + " does not have a master page.");
        }
        // A version 14 master page is upgraded in place to 15; any other version other than 15
        // closes the storage without a checkpoint and fails the open.
        if (master.getVersion() == STORAGE_VERSION_BEFORE_ASYNC_DELETE) 
        	master.setVersion(STORAGE_VERSION);
        else if (master.getVersion() != STORAGE_VERSION) {
        	close(false);
        	throw new StorageFormatException("The storage version of database \"" + m_dbDir.getPath()
                    + "\" is " + master.getVersion()
                    + " - mismatches the software version - " + STORAGE_VERSION);
        }
        // Each open stamps a new session timestamp on the master page and forces it to disk at
        // once.
        long newTimestamp = System.currentTimeMillis();
        master.setSessionTimestamp(newTimestamp);
        m_pageManager.forceToDisk();
        return master;
    }
    /**
     * Lock the database using a file lock. This will fail if another process has the database lock
     * or if the underlying operating system does not support file locks.
     *
     * @throws IOException if the database could not be locked
     */
    private void doLock()
            throws IOException {
        m_lockFile = new File(m_dbDir, LOCK_FILE_NAME);
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(m_lockFile, "rw");
        FileChannel fc = raf.getChannel();
        // tryLock returns null rather than waiting when another process holds the lock, so a
        // second open fails immediately.
        m_fileLock = fc.tryLock();
        if (m_fileLock == null) {
            raf.close();
            throw new IOException(m_dbDir.getPath() + " is locked by another process");
        }
    }
    /**
     * Unlock the file.
     */
    private void doUnlock() {
        if (m_fileLock == null)
            return;
        try {
            // The lock file is deleted in the finally block even when releasing the lock or
            // closing its channel throws.
            m_fileLock.release();
            FileChannel fc = m_fileLock.channel();
            if (fc != null)
                fc.close();
            m_fileLock = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (m_lockFile != null)
                m_lockFile.delete();
        }
    }

    private static String getMismatchErrorString(String dataFileName, String dbDirName, long dataTimestamp,
            long logTimestamp) {
        return "The timestamp [" + logTimestamp + "] of the log files in \"" + dbDirName
                + "\" mismatches the timestamp [" + dataTimestamp + "] in data file \"" + dataFileName + "\"";
    }

    void validateWriteTransaction(Long transID) throws IOException {
        if (!m_transactionManager.writeTransaction(transID))
            throw new IOException("Transaction " + transID + " is not active.");
    }

    /**
     * Allocate a new object.
     * @param transID The ID of the transaction in which the object is allocated.
     * @param classType The class type of the object being allocated.
     * @param size The object size in bytes.
     * @return The dbkey of the newly allocated object.
     * @throws IOException Thrown on error.
     */
    public long allocate(Long transID, int classType, byte pageType, int size) throws IOException {
        return allocate(transID, classType, Page.mapPageType(pageType), size, 0, false);
    }


    long allocate(
        Long transID,
        int classType,
        byte pageType,
        int size,
        long useThisDbkey,
        boolean undoDeletionByAsyncThread) throws IOException {
        long dbkey = 0;
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;

            validateWriteTransaction(transID);
            // Reusing a given dbkey, as when undoing a deletion, first frees its reservation so
            // the slot can be allocated again.
            if (useThisDbkey != 0) {
                m_transactionManager.pageUnreserveDBK(useThisDbkey);
            }
            // log the start logical operation record.
            m_allocateLogicalNote.initNote(transID.longValue(), true, useThisDbkey);
            // The start note is written before the pages change so recovery can undo a partial
            // allocation; the end note after doAllocate closes the logical operation.
            m_logger.writeNote(m_allocateLogicalNote);
            dbkey = doAllocate(transID, classType, pageType, size, null, 0, useThisDbkey);
            m_allocateLogicalNote.initNote(transID.longValue(), false);
            long noteID = m_logger.writeNote(m_allocateLogicalNote);
            m_snapshotManager.objectCreated(transID, new Long(dbkey));
            if (m_asyncDeleteManager != null && undoDeletionByAsyncThread)
                // The deletion of this object was done by the asynch thread.
                // Remove it from the list of already deleted objects.
                m_asyncDeleteManager.undoAlreadyDeleted(new Long(useThisDbkey));
            conditionalCheckpoint(noteID);
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;

            m_accessSemaphore.releaseLock();
        }
        return dbkey;
    }


    /**
     * Objects larger than a page's free space are split into chained fragments; each new
     * fragment's dbkey is stored in the previous fragment. For example 10000 bytes with 4000 free
     * per page become fragments of 4000, 4000 and 2000.
     */
    private long doAllocate(
        Long transID,
        int classType,
        byte pageType,
        int size,
        byte[] src,
        int srcOffset,
        long useThisDbkey) throws IOException {
        int spaceNeeded = size;
        long prevPageNum = -1;
        byte previousSlot = 0;
        long leadDbkey = 0;
        int dataOffset = srcOffset;
        boolean leadFragment = true;
        boolean done = false;
        while (!done) {
            DataPage page = null;
            boolean useThisSlot = false;
            byte thisSlot = 0;
            // Only the lead fragment goes to the requested dbkey, so the object keeps its
            // identity; later fragments go wherever space is found.
            if (leadFragment && useThisDbkey != 0L) {
                // get a write latch to the pre-selected page
                page =
                    (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber(useThisDbkey));
                useThisSlot = true;
		        thisSlot= Dbkey.getSlot(useThisDbkey);
            } else {
                DataPage.AvailablePage availablePage =
                    m_pageManager.getAvailablePage(pageType, spaceNeeded, transID);
                page = availablePage.m_page;
                if (availablePage.m_availableSlot != -1) {
                    useThisSlot = true;
                    thisSlot = availablePage.m_availableSlot;
                }
            }
            long pNum = page.getPageNum();
            ObjectsBuffer objectsBuffer =
                (ObjectsBuffer) page.getContentBuffer();
            short freeSpace =
                objectsBuffer.getFreeSpace(
                    m_transactionManager.reservedSlots(pNum));
            // The fragment is the last one once the page can hold all remaining bytes.
            boolean lastFragment = freeSpace >= spaceNeeded;
            short allocationSize =
                (short) Constants.MIN(spaceNeeded, freeSpace);
            byte slot =
                objectsBuffer.allocate(
                    allocationSize,
                    classType,
                    leadFragment,
                    lastFragment,
                    useThisSlot,
		    	    thisSlot,
                    size);
            if (src != null)
                objectsBuffer.updateData(slot, src, dataOffset);
            long dbkey = Dbkey.createDbkey(pNum, slot);
            if (leadFragment)
                leadDbkey = dbkey;
            m_pageManager.doneUpdate(page, pageType, transID.longValue());
            if (prevPageNum != -1) {
                DataPage prevPage =
                    (DataPage) m_pageManager.getForWrite(prevPageNum);
                ((ObjectsBuffer) prevPage.getContentBuffer())
                    .setNextFragmentDbkey(previousSlot, dbkey, true);
                m_pageManager.doneUpdate(prevPage, pageType, transID.longValue());
            }
            spaceNeeded -= allocationSize;
            if (spaceNeeded <= 0)
                done = true;
            dataOffset += allocationSize;
            prevPageNum = pNum;
            previousSlot = slot;
            leadFragment = false;
        }
        return leadDbkey;
    }

    /**
     * Overwrites an object of unchanged length in its existing fragments, keeping the chain;
     * fragments never written before are logged with type 1, others with type 2.
     */
    private boolean doUpdate(
        Long transID,
        long dbkey,
        byte[] src,
        int offset) throws IOException {
        // Replace the data fragment by fragment.
        long currentDbkey = dbkey;
        long nextDbkey = 0;
        boolean last = false;
        boolean leadFragment = true;
        int currentOffset = offset;
        while (!last) {
            DataPage page =
                (DataPage) m_pageManager.getForWrite(
                    Dbkey.getPageNumber(currentDbkey));
            if (page == null) {
                throw new Error(
                    "Page "
                        + Dbkey.getPageNumber(currentDbkey)
                        + " is missing. ");
            }
            ObjectsBuffer objectsBuffer =
                (ObjectsBuffer) page.getContentBuffer();
            ObjectFragment fragment =
                objectsBuffer.getObjectFragment(Dbkey.getSlot(currentDbkey));
            if (fragment == null)
                throw new Error(
                    "Fragment "+Dbkey.getSlot(currentDbkey)+" is missing.");
            if (!fragment.isLastFragment())
                nextDbkey = fragment.getNextFragmentDbkey();
            else
                last = true;
            short fragmentLength = fragment.getFragmentLength();
            byte loggingType;
            if (fragment.notInitialized())
                loggingType = ObjectsBuffer.NO_UNDO_DATA_LOGGING;
            else
                loggingType = ObjectsBuffer.FULL_LOGGING;
            objectsBuffer.replace(
                Dbkey.getSlot(currentDbkey),
                src,
                currentOffset,
                fragmentLength,
                loggingType);
            m_pageManager.doneUpdate(page, page.getPageType(), transID.longValue()); 

            if (!last) {
                currentOffset += fragmentLength;
                currentDbkey = nextDbkey;
                leadFragment = false;
            }
        }
        return true;
    }

    private long doDelete(Long transID, long dbkey, boolean fromDeleteObject) throws IOException {
        long currentDbkey = dbkey;
        long nextDbkey = 0;
        boolean last = false;
        boolean leadFragment = true;
        // Left at 0 rather than -1 because the async deleter uses the returned length, and -1 is
        // the "not deleted asynchronously" signal of deleteAsync.
        long deletedObjectLength = 0; // don't set to -1.  This value is used by the async deleter.
        while (!last) {
            DataPage page =
                (DataPage) m_pageManager.getForWrite(
                    Dbkey.getPageNumber(currentDbkey));
            if (page == null) {
                throw new IOException(dbkey + " was not found");
            }
            ObjectsBuffer objectsBuffer =
                (ObjectsBuffer) page.getContentBuffer();
            ObjectFragment fragment =
                objectsBuffer.getObjectFragment(Dbkey.getSlot(currentDbkey));
            // The page is released through doneUpdate before throwing, so the write obtained above
            // is not left pending.
            if (fragment == null
                || (leadFragment && !fragment.isLeadFragment())) {
                    m_pageManager.doneUpdate(page, page.getPageType(), transID.longValue());
                throw new IOException(dbkey + " was not found");
            }
            if (leadFragment)
                deletedObjectLength = fragment.getObjectLength();
            if (!fragment.isLastFragment())
                nextDbkey = fragment.getNextFragmentDbkey();
            else
                last = true;
            objectsBuffer.delete(Dbkey.getSlot(currentDbkey));
            m_pageManager.doneUpdate(page, page.getPageType(), transID.longValue(), fromDeleteObject);


            if (!last) {
                currentDbkey = nextDbkey;
                leadFragment = false;
            }
        }
        return deletedObjectLength;
    }
    /**
     * Delete an object.
     * @param transID The ID of the transaction deleting the object.
     * @param dbkey The ID of the object to delete.
     * @return The length of the deleted object
     * @throws IOException Thrown on error.
     */
    public long delete(Long transID, long dbkey) throws IOException {
        return delete(transID, dbkey, true, false);
    }
    /**
     * Delete an object.
     * @param transID The ID of the transaction deleting the object.
     * @param dbkey The ID of the object to delete.
     * @param asyncOK True if the object may be deleted asynchronously.
     * @param byAsyncThread True if invoked by AsyncDeleteThread.
     * @return The length of the deleted object
     * @throws IOException Thrown on error.
     */
    long delete(Long transID, long dbkey, boolean asyncOK, boolean byAsyncThread) throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;

            validateWriteTransaction(transID);
            long objSize;
            // Objects of at least MINIMAL_OBJECT_SIZE_FOR_ASYNC_DELETION bytes are only marked
            // deleted here; deleteAsync returns -1 for smaller or missing objects, which then take
            // the synchronous path.
            if (m_asyncDeleteManager != null && asyncOK && (objSize = deleteAsync(transID, dbkey)) > -1)
                        return objSize;
            // The dbkey is reserved for this transaction so its slot is not reused before the
            // transaction ends.
            m_transactionManager.reserveDBK(transID, dbkey);
            
            // log the modify operation. This note must be written before
            // the page on which the change is made is written to disk.
            DeleteLogicalNote delNote = byAsyncThread ? m_deleteByAsyncThreadLogicalNote : m_deleteLogicalNote;
            delNote.initNote(transID.longValue(), true, dbkey);
            long noteID = m_logger.writeNote(delNote);
            m_snapshotManager.objectModified(transID,
                new Long(dbkey),
                new Long(noteID));
            long objectLength = doDelete(transID, dbkey, true);
            delNote.initNote(transID.longValue(), false);
            noteID = m_logger.writeNote(delNote);
            conditionalCheckpoint(noteID);
            return objectLength;
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
            return 0;
        } finally {
            m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
    }
    
    private  long deleteAsync(Long transID, long dbkey) throws IOException {
      IObjectInfo objInfo = getInfo(dbkey)  ;
      if (objInfo != null && objInfo.getSize() >= MINIMAL_OBJECT_SIZE_FOR_ASYNC_DELETION) {
          m_asyncDeleteNote.initNote(transID.longValue(), dbkey);
           long noteID = m_logger.writeNote(m_asyncDeleteNote);
           m_asyncDeleteManager.markDeleted(transID, dbkey);
           conditionalCheckpoint(noteID);
           return objInfo.getSize();
      } else return -1;
    }
    /**
     * Update an object.
     * @param transID The ID of the transaction updating the object.
     * @param dbkey The ID of the object to update.
     * @param src The source data.
     * @throws IOException Thrown on error.
     */
    public void update(Long transID, long dbkey, byte[] src, int offset, int length)
        throws IOException {
        try {
            m_accessSemaphore.exclusiveLock();

            // log the start modify operation
            m_updateLogicalNote.initNote(transID.longValue(), true);
            long noteID = m_logger.writeNote(m_updateLogicalNote);
            m_snapshotManager.objectModified(transID,
                new Long(dbkey),
                new Long(noteID));
            doUpdate(transID, dbkey, src, offset, length);
            m_updateLogicalNote.initNote(transID.longValue(), false);
            noteID = m_logger.writeNote(m_updateLogicalNote);   
            conditionalCheckpoint(noteID);
        } finally {

            m_accessSemaphore.releaseLock();
        }
    }

    // Called with the access semaphore held exclusively.
    private void doUpdate(Long transID, long dbkey, byte[] src, int offset,
            int length) throws IOException {
        try {
            checkInCritical();
            m_inCritical++;

            validateWriteTransaction(transID);
            long pageNum = Dbkey.getPageNumber(dbkey);
            DataPage page = (DataPage) m_pageManager.getForRead(pageNum);
            if (page == null)
                throw new IOException(dbkey + " was not found ");
            byte pageType = page.getPageType();
            ObjectsBuffer objectsBuffer = (ObjectsBuffer) page
                    .getContentBuffer();
            byte slotNum = Dbkey.getSlot(dbkey);
            ObjectFragment fragment = objectsBuffer.getObjectFragment(slotNum);
            // Objects on non-blob pages, never-initialized objects and same-length writes may be
            // updated; any other blob page change is refused as immutable.
            boolean notInitialized = fragment != null && fragment.notInitialized();
            boolean blobPage = page.getPageType() == 1;
            if (fragment == null || !fragment.isLeadFragment())
                throw new IOException(dbkey + " was not found ");
            ObjectInfo objectInfo = new ObjectInfo(fragment.getClassType(),
                    (int) fragment.getObjectLength());
            // A single-fragment object is replaced in place when the page's free space plus its
            // current length holds the new data.
            boolean hasRoomForExpansion = objectsBuffer
                    .getFreeSpace(m_transactionManager
                            .reservedSlots(pageNum))
                    + fragment.getFragmentLength() >= length;
            boolean singleFragmentReplacement = fragment.isLastFragment()
                    && hasRoomForExpansion;
            boolean newDataExactlyMatches = length == fragment.getObjectLength();
            if (notInitialized || !blobPage || newDataExactlyMatches) {
                if (singleFragmentReplacement) {
                    page = (DataPage) m_pageManager.getForWrite(pageNum);
                    objectsBuffer = (ObjectsBuffer) page.getContentBuffer();
                    byte slot = Dbkey.getSlot(dbkey);
                    objectsBuffer
                            .replace(
                                    slot,
                                    src,
                                    offset,
                                    (short) length,
                                    notInitialized && newDataExactlyMatches ? ObjectsBuffer.NO_UNDO_DATA_LOGGING
                                            : ObjectsBuffer.FULL_LOGGING);
                    m_pageManager.doneUpdate(page, page.getPageType(), transID.longValue());
                } else if (newDataExactlyMatches)
                    doUpdate(transID, dbkey, src, offset);
                else {
                    doDelete(transID, dbkey, false);
                    doAllocate(transID, objectInfo.getClassType(), pageType,
                            length, src, offset, dbkey);
                }
            } else
                throw new Error("Cannot update objects in immutable pages");
        } catch (ThreadDeath td) {
            handleThreadDeath(td);
        } finally {
            m_inCritical--;
        }
    }

    

    /**
     * Any thread that caught ThreadDeath, or any nested entry while another operation is inside,
     * fails here; the counter is raised after the check and lowered in finally.
     */
    private void checkInCritical() {
        if (m_threadDeath || m_inCritical > 0)
            throw new Error(
                "Tried to access database "
                    + m_dbDir.getPath()
                    + " during the shutdown sequence.");
    }


    /**
     * The flag is set before rethrowing so every later call fails fast in checkInCritical.
     */
    private void handleThreadDeath(ThreadDeath td) {
        m_threadDeath = true;
        throw td;
    }
    /**
     * Keep notes from the specified note ID on from being released.
     */
    void pinDownNotes(long smallestNoteID) {
        if (m_smallestPinnedDownNoteID != null)
            throw new Error("The logged is already pnned down.");
        m_smallestPinnedDownNoteID= new Long(smallestNoteID);
    }
    void unPinDownNotes() {
    m_smallestPinnedDownNoteID = null;
    }
    long getLastCheckpointID() {
        return m_lastCheckpointID;
    }
    
    /**
     * With no transaction open at the last checkpoint, the checkpoint note itself is the oldest
     * needed.
     */
    long getOldestNoteNeededAtLastCheckpoint() {
        long oldestNeedAtLastCheckpoint= m_lastCheckpointID;
        if (m_oldestTransactionNoteIDAtLastCheckpoint != null)
            oldestNeedAtLastCheckpoint = m_oldestTransactionNoteIDAtLastCheckpoint.longValue();
        return oldestNeedAtLastCheckpoint;
    }
    private void releaseUnusedNotes() throws IOException {
        long oldestNeedAtLastCheckpoint= getOldestNoteNeededAtLastCheckpoint();
       // Snapshots may hold the transactionManager pending from previous checkpoints.
       Long oldestNeededBySnapshots = m_snapshotManager.getSmallestPointer();
       // The release point is the minimum of the checkpoint need, the oldest snapshot pointer, the
       // pin and the replication window; for example checkpoint 500, snapshot 300 and next note
       // 1000 with a window of 200 release below 300.
       long oldestNeeded = oldestNeededBySnapshots== null ? oldestNeedAtLastCheckpoint: Constants.MIN(oldestNeededBySnapshots.longValue(), oldestNeedAtLastCheckpoint);
        // Nothing pinned down may be released.
       if ( m_smallestPinnedDownNoteID != null) {
         oldestNeeded =  Constants.MIN(oldestNeeded, m_smallestPinnedDownNoteID.longValue());
       }
       
     // Keep the last m_maxReplicationLog notes so that active replication
     // can still read the log notes it has not yet replicated.
     long replicationReleaseNote = m_logger.getNextNoteID()- m_maxReplicationLog;
     oldestNeeded = Constants.MIN(oldestNeeded, replicationReleaseNote);
	// A negative point, when the window exceeds the notes written, releases nothing.
	if (oldestNeeded < 0)
	    return;
        m_logger.releaseNotes(oldestNeeded);
    }

    void tryLock(
        Long transactionOrSnapshotID,
        BTreeLockID lockID,
        int lockMode,
        boolean doNotHold,
        String pathInfo0)
        throws BTreeLockNeededException, IOException {
        // With NO_READ_LOCK, shared locks are skipped entirely and only exclusive locks are taken.
        if (m_noReadLock && (1 == lockMode))
        	return;
        int lockHeld = 0;
        try {
            lockHeld = m_lockManager.getLockMode(lockID, transactionOrSnapshotID);
            String pathInfo= pathInfo0 != null ? pathInfo0 : "unknown";
            // A zero timeout makes this a try; a wait that would be needed is reported as
            // BTreeLockNeededException so the caller can release the access semaphore and wait in
            // acquireLock.
            m_lockManager.lock(lockID, lockMode, 0, transactionOrSnapshotID, -1, pathInfo);
            // For a lock needed only to check availability, it is released and any previously held
            // mode is restored.
            if (doNotHold) {
                m_lockManager.unlock(lockID, transactionOrSnapshotID);
                if (lockHeld != 0)
                	m_lockManager.lock(lockID, lockHeld, 0, transactionOrSnapshotID, -1, pathInfo);
            }
        } catch (LockTimeoutException e) {
            throw new BTreeLockNeededException(lockMode, lockID, doNotHold, lockHeld);
        } catch (LockWaitInterruptedException e) {
            throw new IOException(e.toString());
        } catch (DeadlockException e) {
            throw new BTreeLockNeededException(lockMode, lockID, doNotHold, lockHeld);
        }
    }
    boolean isSnapshot(Long transactionOrSnapshotID) {
        return m_snapshotManager.isSnapshot(transactionOrSnapshotID);
    }
    public void acquireLock(Object lockOwner, BTreeLockNeededException lockDetails, long timeoutMillis, String pathInfo0)
        throws com.bradetec.mtstorage.LockTimeoutException, com.bradetec.mtstorage.LockWaitInterruptedException,
        com.bradetec.mtstorage.DeadlockException {
        try {
            String pathInfo= pathInfo0 != null ? pathInfo0 : "unknown";
            m_lockManager.lock(lockDetails.getLockID(), lockDetails.getLockType(), timeoutMillis, lockOwner, -1, pathInfo);
            if (lockDetails.doNotHold())
            	if (lockDetails.lockHeld() == 0)	
                    m_lockManager.unlock(lockDetails.getLockID(), lockOwner);
            	else
            	try {
            		// Re-taking the earlier mode under the shared semaphore keeps btree changes
            		// out while the lock is briefly dropped.
            		m_accessSemaphore.sharedLock();
                    m_lockManager.unlock(lockDetails.getLockID(), lockOwner);
            		m_lockManager.lock(lockDetails.getLockID(), lockDetails.lockHeld(), 0, lockOwner, -1, pathInfo);
            	} finally {
            		m_accessSemaphore.releaseLock();
            	}
        } catch (LockTimeoutException ex) {
            throw new com.bradetec.mtstorage.LockTimeoutException(ex.toString());
        } catch (LockWaitInterruptedException ex1) {
            throw new com.bradetec.mtstorage.LockWaitInterruptedException(ex1.toString());
        } catch (DeadlockException ex2) {
            throw new com.bradetec.mtstorage.DeadlockException(ex2.toString());
        }
    }
    public void acquireLock(Object lockOwner, long dbkey, int lockmode, long timeoutMillis, int objectType, String className)
        throws com.bradetec.mtstorage.LockTimeoutException, com.bradetec.mtstorage.LockWaitInterruptedException,
        com.bradetec.mtstorage.DeadlockException {
        
        int mode = 0;
        
        // Only modes 1 and 2 are accepted; anything else is an Error.
        if (lockmode == 1) {
            mode = 1;
        } else if (lockmode == 2) {
            mode = 2;
        } else {
            throw new Error("Invalid lockmode " + lockmode);
        }
        if (m_noReadLock && (1 == mode))
        	return;
        try {
            m_lockManager.lock(new Long(dbkey), mode, timeoutMillis, lockOwner, objectType, className);
        } catch (LockTimeoutException ex) {
            throw new com.bradetec.mtstorage.LockTimeoutException(ex.toString());
        } catch (LockWaitInterruptedException ex1) {
            throw new com.bradetec.mtstorage.LockWaitInterruptedException(ex1.toString());
        } catch (DeadlockException ex2) {
            throw new com.bradetec.mtstorage.DeadlockException(ex2.toString());
        }
    }

    

    public void releaseAllLocks(Object lockOwner, boolean convertToCacheLocks){
    	m_lockManager.unlockAll(lockOwner, convertToCacheLocks);
    }
    public void releaseLock(Object lockOwner, long dbkey){
        m_lockManager.unlock(new Long(dbkey), lockOwner);
    }




    /**
     * Replicate storage to another directory. The purpose of replication of a storage is to provide
     * fast copy of the storage, For example for backup or for mirroring a storage for high availability. 
    * @param backupDBPath Name of the backup location
     * @throws IOException Thrown on error.
     */
    public void  backup(String backupDBPath) throws IOException {
        if (m_standby) 
        	throw new IOException("Cannot perform backup of non active storage.");
    	Replicator rep = new Replicator(backupDBPath, this, m_pageManager, m_logger);
    	rep.replicate();
    }
    public IBTreeManager getBTreeManager() throws IOException {
        if (m_btreeManager == null)
        	throw new Error(m_dbDir.getPath() + " is closed");
        return (IBTreeManager) m_btreeManager;
    }
    /**
     * Set context for active replication.
     * @param activeReplication The active replication manager.
     * @param maxReplicationLog Number of notes kept for replication.
     */
    public void setActiveReplicationContext(ActiveStorageManager activeReplication, long maxReplicationLog) {
        m_maxReplicationLog = maxReplicationLog;
        m_activeReplication = activeReplication;
    }
    /**
     * @return The noteID to be passed in waitForReplication() call.
     */
    public long getIDAfterLastTransEnd() {
        return m_logger.getIDAfterLastTransEnd();
    }
    /**
     * Get log data for replication.
     * @param startingID The ID to start reading the log from.
     * @param deepSyncLastNoteWrittenAfterPageReplication The last note written after page replication of a deep sync.
     * @throws InterruptedException
     * @throws IOException
     */
    public ReplicationManager.ReplicationDataIndicator  getLogDataForReplication(long startingID, long deepSyncLastNoteWrittenAfterPageReplication) throws InterruptedException, IOException {
    	ReplicationManager.ReplicationDataIndicator indicator =  m_logger.getReplicationData(startingID, false);
    	if (indicator == null)
    		return null;
		// The data is deep-sync log data when it ends at or before the last note written after
		// page replication.
		indicator.m_deepSyncLogData = indicator.m_dataID + indicator.m_dataLength <= deepSyncLastNoteWrittenAfterPageReplication;
		indicator.m_deepSyncLastNoteWrittenAfterPageReplication = indicator.m_deepSyncLogData  ? deepSyncLastNoteWrittenAfterPageReplication : -1;
		return indicator;
    }
    /**
     * Stop waiting for data at log data for replication. This should be called when the application is shutdown.
     */
    public void stopWaitingForData() {
    	m_logger.stopWaitingForData();
    }
    /**
     * Apply log on data page sent over from a master storage 
     */
    public void applyLogOrPage(ReplicationManager.ReplicationDataIndicator indicator, byte[] buffer, int dataOffset, int dataLength) throws IOException {
	    // Page data starts with a two-byte count of packed pages followed by that many full pages.
	    if (indicator.m_logData == false) {
		int numPages = BitUtil.getShort(buffer, dataOffset);
		int pagePointer = dataOffset + 2;
		// Data ID 0 is the first page batch, which creates the replicator and checks the incoming
		// master page timestamp.
		if (indicator.m_dataID == 0) {
		    /*
		     * First page: Prepare for replicating.
		     **/
		    m_replicator = new Replicator(m_dbDir, indicator.m_deepSyncCheckpointID);
		    long initialTimestamp = getCreationTimestamp(m_dbName, m_parameters); // A newly created
											  // data file has a
											  // timestamp of 0
		    long newTimestamp = MasterPage.getDBTimestamp(buffer, pagePointer);
		    // A 0 initial timestamp means a new data file and is logged as information; any other
		    // change is logged as severe with a stack trace.
		    if (initialTimestamp != newTimestamp && m_dbName.indexOf("data.odb") > 0) {
			String filename = m_dbName.substring(0, m_dbName.indexOf("data.odb") - 1);
			if (initialTimestamp == 0) {
			    LOGGER.log(Level.INFO,"Setting storage timestamp for " + filename + " to " + newTimestamp);
			} else {
			    LOGGER.log(Level.SEVERE,"Resetting storage timestamp for " + filename + " from "+ initialTimestamp + " to " + newTimestamp + ", trace follows...", new Exception());
			}
		    }
		}
		for (int i = 0; i < numPages; i++) {
		    m_replicator.writePage(buffer, pagePointer, Page.PAGE_LENGTH);
		    pagePointer += Page.PAGE_LENGTH;
		}
		return;
	    }
	    // The first log data after the pages ends page replication at the last note written after
	    // the pages were copied.
	    if (m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES) {
		setStandbyState(STANDBY_STATE_DEEPSYNC_LOG);
		m_replicator.endDataReplication(indicator.m_deepSyncLastNoteWrittenAfterPageReplication);
	    }
	    // Log replication during deepsync
	    if (m_standbyState == STANDBY_STATE_DEEPSYNC_LOG) {
		m_replicator.replicateLog(indicator.m_dataID, buffer, dataOffset, dataLength,
			indicator.m_firstPageEndNotePointer);
		if (indicator.m_deepSyncLogData) {
		    return;
		}
	    }
	    // Once deep-sync log data is exhausted, the storage is reopened as a standby with the
	    // deep-sync checkpoint and last note IDs, so recovery replays from that checkpoint.
	    if (!indicator.m_deepSyncLogData && m_standbyState == STANDBY_STATE_DEEPSYNC_LOG) {
		setStandbyState(STANDBY_STATE_REPLIACTING);
		// Open the storage, recover, get the replication state right
		// after deep sync.
		m_replicator.endLogReplication();
		HashMap afterDeepSyncParam = (HashMap) m_parameters.clone();
		// Reconstruct how it was opened in order to be recovered
		// correctly.
		afterDeepSyncParam.put(SONIC_BACKUP_CHECKPOINT_PARAMETER, new Long(
			m_replicator.getDeepSyncCheckpointID()));
		afterDeepSyncParam.put(SONIC_BACKUP_LASTNOTE_PARAMETER, new Long(
			m_replicator.getDeepSyncLastNoteWrittenAfterPageReplication()));
		// Reapply the logs from the deep sync checkpoint.
		open(m_dbName, false, afterDeepSyncParam, true);
		return;
	    }
	    // Log replication in steady state
	    int noteOffset = -1;
	    // Notes are read in batches; each batch is forced and rolled forward before the next, and
	    // -1 ends the loop.
	    dataLength = Logger.removePageHeaders(buffer, dataOffset, indicator.m_dataID, dataLength);

	    while (true) {
		long[] lastNoteID = new long[1];
		CheckpointNote[] checkpointNote = new CheckpointNote[1];
		noteOffset = m_logger.replicateNotes(buffer, indicator.m_dataID, dataOffset, dataLength, noteOffset,
			lastNoteID, checkpointNote);
		if (lastNoteID[0] != Constants.NO_NOTE) /* Valid notes found */
		{
		    /* Rollforward from the notes just read */
		    m_logger.forceToDisk(false, false);
		    m_logger.rollforward(m_transactionManager, m_btreeManager, null, lastNoteID[0], false);
		}
		if (noteOffset == -1)
		    break;
		// Since in standby we will mostly not to be creating
		// checkpoints we will have
		// too big of a log. to ensure the entire log is not roll
		// forwarded each time
		// maintain the CP state periodically writing out
		m_pageManager.forceToDisk();
		// update the CP state. Update the checkpoint pointer to the
		// previous one.
		if (m_standbyLastCheckpointNoteSeen != null) {
		    m_lastCheckpointID = m_standbyLastCheckpointNoteSeen.getNoteID();
		    m_oldestTransactionNoteIDAtLastCheckpoint = m_standbyLastCheckpointNoteSeen
			    .getTransactionManager().getOldsetLogTransactionID();
		}
		m_standbyLastCheckpointNoteSeen = checkpointNote[0];
	    }
	    releaseUnusedNotes();
	}

    /**
     * Start Deep Synchronization.
     * Holds the shared lock while packing up replicated pages and returning indicator
     * so that no pages are updated.
     * @return indicator with first page of packed replicated pages.
     * @throws IOException
     */
    public ReplicationManager.ReplicationDataIndicator startDeepSync() throws IOException {
        // The shared lock keeps pages from changing while the first batch and the checkpoint IDs
        // are captured together.
        try { 
            m_accessSemaphore.sharedLock(); 
            ReplicationManager.ReplicationDataIndicator indicator =  packReplicatedPages(0);
            indicator.m_deepSyncOldestNeededNote =getOldestNoteNeededAtLastCheckpoint(); 
            indicator.m_deepSyncCheckpointID = m_lastCheckpointID;
            return indicator;
        } finally {
            m_accessSemaphore.releaseLock();
        }
    }
    
    private ReplicationManager.ReplicationDataIndicator  packReplicatedPages(long firstPageNum) throws IOException{
        ReplicationManager.ReplicationDataIndicator dataIndicator = new ReplicationManager.ReplicationDataIndicator();
        // Buffer holds up to MAX_REPLICATED_PAGES pages plus the two-byte count; for 100 pages the
        // length is 100 * PAGE_LENGTH + 2.
        byte[] buffer = new byte[MAX_REPLICATED_PAGES * Page.PAGE_LENGTH + 2];     // First two bytes indicate 
        // the number of actual pages packed up in buffer;
        int offset = 2;
        long pageNum = firstPageNum;
        int count;
        for (count = 0; count < MAX_REPLICATED_PAGES 
        	   && pageNum <= m_pageManager.getHighestAllocatedPageNum();  count++) {
        	Page srcPage = m_pageManager.getForRead(pageNum++);
            srcPage.copyIntoBuffer(buffer, offset);
            offset += Page.PAGE_LENGTH;
        }
        
        BitUtil.putShort(buffer, 0, (short) count);
        dataIndicator.m_dataOffset = 0;
        dataIndicator.m_dataLength = 2 + Page.PAGE_LENGTH * count;
        dataIndicator.m_buffer = buffer;
        dataIndicator.m_okStatus = true;
        dataIndicator.m_logData=false;
        dataIndicator.m_dataID = firstPageNum;
        return dataIndicator;
    }
    /**
     * Get deep sync data from this storage to bring the standby db up to date.
     * This is quite similar to the normal log and page data replication.
     * This is called on the active storage.
     * @param request
     * @return deep sync information (including page or logs based on the replication request).
     * @throws IOException
     * @throws InterruptedException
     */
    public ReplicationManager.ReplicationDataIndicator getDeepSyncData(ReplicationManager.DeepSyncRequest request) throws IOException, InterruptedException {
        if (!request.m_logRequest && request.m_requestDataID == 0)
            return startDeepSync();
        try { 
            m_accessSemaphore.sharedLock();
            // A request past the highest page number switches to log data from the oldest note the
            // standby needs.
            if (request.m_requestDataID > m_pageManager.getHighestAllocatedPageNum()) {
                long lastWrittenNoteID = m_logger.getLastWrittenNoteID();
                ReplicationManager.ReplicationDataIndicator indicator = m_logger.getReplicationData(request.m_deepSyncOldestNeededNote, true);
                indicator.m_deepSyncLogData = indicator.m_dataID + indicator.m_dataLength <= lastWrittenNoteID;
                indicator.m_deepSyncLastNoteWrittenAfterPageReplication = lastWrittenNoteID;
                return indicator;
            } else {
                ReplicationManager.ReplicationDataIndicator indicator = packReplicatedPages(request.m_requestDataID);
                indicator.m_deepSyncOldestNeededNote = request.m_deepSyncOldestNeededNote;
                return indicator;
            }
        } finally {
            m_accessSemaphore.releaseLock();
        }
    }
    /**
     * @return True if a transaction end was noted while the storage was in recovery.
     */
    public boolean transactionEndedDuringRecovery() throws IOException {
        return m_transactionEndedDuringRecovery;
    }
    /**
     * Interrupt recovery in the open() method, typically from another thread,
     * and close the storage.
     */
    public void stopRecoveryCloseImmediately() throws IOException {
    	m_recoveryInterrupted = true;
    	if (m_logger != null)
    	    m_logger.interruptRecovery();
        close();
    }
    /**
     * @return true if a previously initiated deep synchronization is interrupted. 
     * @throws IOException
     */
     public boolean requiresDeepSync() throws IOException{
        return m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES;
     }
     /**
      * @return The next note ID of the log.
      */
     public long getLogEndID() throws IOException{
         return m_logger.getNextNoteID();
     }
    
     /* Get the creation timestamp */
     public long getCreationTimestamp(String dbName, HashMap parameters) throws IOException {
	 File dbDir = new File(dbName);
	 String datafileName = (String) parameters.get("DATA_FILE");
	 if (datafileName == null)
	     datafileName = "data";
	 File f = new File(dbDir, datafileName);
	 if (!f.exists() || f.length() == 0L)
	     // The data file is missing or empty, e.g. for a newly created storage.
	     return 0;
	 RandomAccessFile dataFile = new RandomAccessFile(f, "r");
	 try {
	     MasterPage page = new MasterPage();
	     dataFile.read(page.getBuffer());
	     return page.getDBTimestamp();
	 } finally {
	     dataFile.close();
	 }
     }
     
     public boolean dbExists(String dbName) {
     	return new File(dbName).exists();
     }
     public void setPersistentReplicationState(String storageName, short state) throws IOException {
 	m_replicationState.setPersistentReplicationState(storageName, state);
     }
     
     public short getPersistentReplicationState(String storageName) throws IOException {
 	return m_replicationState.getPersistentReplicationState(storageName);
     }
     public void checkWhetherMiddleOfBackup(String dbName) throws IOException {
	 if (Replicator.isBackupInProgress(new File(dbName)) )
	        throw new IOException(dbName + " is not ready as a backup copy; it must be discarded.");
     }
     
     private void setStandbyState(int state) {
         m_standbyState = state;
     }
     
     /**
      * Checkpoints requested while one is running are dropped; a failure stops the thread and is
      * thrown from the next requestCheckpoint.
      */
     private final class CheckpointThread extends Thread {
		boolean m_doingCheckpoint = false;
		boolean m_terminate = false;
		boolean m_doCheckpoint = false;
		IOException failure = null;

		CheckpointThread() {
			super("Sonic DB checkpoint thread");
			setDaemon(true);
			start();
		}

		synchronized void requestCheckpoint() throws IOException {
		    // If there was a checkpoint failure, it is thrown here.
		    if (failure != null) {
		    	throw failure;
		    }

		    if (m_doingCheckpoint) {
				return;
		    }
		    m_doCheckpoint = true;
		    notifyAll();
		}

		/**
		 * Waits for a running checkpoint to finish, retrying through interrupts, before telling
		 * the thread to stop.
		 */
		synchronized void terminate() {
		    boolean interrupted = false;

		    do {
				interrupted = false;

				try {
				    while (m_doingCheckpoint) {
				    	wait();
				    }
				} catch (InterruptedException e) {
				    interrupted = true;
				}
		    } while (interrupted);

		    m_terminate = true;

		    notifyAll();
		}

		public void run() {
		    try {
				while (true) {
				    Boolean needToCheckpoint = needToCheckpoint();
	
				    if (needToCheckpoint == null) {
				    	return;
				    }
	
				    if (needToCheckpoint.booleanValue()) {		
						try {
							checkpointStart();
							checkpointWaitForPagesToBeForced();
							checkpointDone();
	
						} finally {
							doneCheckpoint();
						}
				    }
	
				    waitForRequest();
				}
		    } catch (IOException e) {
		    	failure = e;
		    }
		}

		private synchronized void waitForRequest() {
		    boolean interrupted = false;

		    do {
				interrupted = false;

				try {
				    // The flags are checked before waiting so a request or terminate made during a
				    // checkpoint is not missed.
				    if (m_terminate || m_doCheckpoint) {
				    	return;
				    }
				    wait();
				} catch (InterruptedException e) {
				    interrupted = true;
				}
		    } while (interrupted);
		}

		/**
		 * Returns null to stop the thread, FALSE when nothing is requested, and TRUE after
		 * claiming the request.
		 */
		private synchronized Boolean needToCheckpoint() {
		    if (m_terminate) {
		    	return null;
		    }

		    if (!m_doCheckpoint) {
		    	return Boolean.FALSE;
		    }

		    m_doCheckpoint = false;
		    m_doingCheckpoint = true;

		    return Boolean.TRUE;
		}

		private synchronized void doneCheckpoint() {
		    m_doingCheckpoint = false;

		    notifyAll();
		}
	    }
    
}
