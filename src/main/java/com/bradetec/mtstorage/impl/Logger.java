package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * Logger is a high level class that provides writing notes to the log
 * as needed during the operation of the Storage, as well as about all
 * recovery operations.
 *
 */
final class Logger {
    // parameter to be used by group log force implementation as a delay period in ms
    private static final String GROUP_LOG_WRITE_DELAY_PARAMETER = "GROUP_LOG_WRITE";
    // we do not introduce delay by default
    private static final long GROUP_LOG_WRITE_DELAY_DEFAULT = 0;

    // references passed from Storage
    private PageManager m_pageManager;

    // used by Logger
    private NoteWriter m_noteWriter;

    // provides access to various recovery information
    private LogEndIndicator m_logEndInidicator;

    // notes fot the writeNote() method
    private TransactionBeginNote m_transactionBeginNote;
    private TransactionEndNote m_transactionEndNote;
    private CheckpointV2Note m_checkpointNote;
    private CheckpointDoneNote m_checkpointDoneNote;
    private BadLogicalNote m_badLogicalNote;

    // reader used during recovery after crush
    private LogReader m_recoveryLogReader;

    // in logical rollback
    private boolean m_inRecovery;

    // if recovery is interrupted
    private boolean m_recoveryInterrupted;

    // log group log write
    private LogWriteGroup m_logWriteGroup;

    // locking methods are from AccessSemaphore
    private AccessSemaphore m_accessSemaphore;

    // the object doing logical rollback in recovery
    private LogicalRollback m_logicalRollbackRecovery;

    // provides basic logging services, sets references to various objects
    Logger(AccessSemaphore acessSemaphore) {
        // Recovery starts uninterrupted and with no logical rollback running; interruptRecovery()
        // only sets the flag and reaches a rollback once one has been created.
        m_accessSemaphore = acessSemaphore;
        m_recoveryInterrupted = false;
        m_logicalRollbackRecovery = null;
    }

    // open/create the log file(s)
    void open(File dbDir, PageManager pageManager, HashMap parameters) throws IOException {
        // create/open log writer
        m_transactionBeginNote = new TransactionBeginNote();
        m_transactionEndNote = new TransactionEndNote();
        m_checkpointNote = new CheckpointV2Note();
        m_checkpointDoneNote = new CheckpointDoneNote();
        m_badLogicalNote = new BadLogicalNote();

        m_pageManager = pageManager;
        // The note writer must be opened before its virtual log is asked for the end indicator, so
        // the indicator reflects the log as found on disk.
        m_noteWriter = new NoteWriter(dbDir);
        m_noteWriter.open(parameters);
        m_logEndInidicator = m_noteWriter.getVirtualLog().getIndicator();
        // initialize group log record mechanism
        long GLDelay = GROUP_LOG_WRITE_DELAY_DEFAULT;
        // The value must be a Long when present; any other type fails this cast with
        // ClassCastException, and a missing key keeps the zero default.
        Long explicitDelay = (Long)parameters.get(GROUP_LOG_WRITE_DELAY_PARAMETER);
        if (explicitDelay != null) {
            GLDelay = explicitDelay;
        }
        m_logWriteGroup = new LogWriteGroup(GLDelay);
    }

    // close the log file(s)
    void close() throws IOException {
        m_noteWriter.close();
    }

    // this method will try to interrupt recovery in progress
    // in case of recovery the calling thread should be different from the thread
    // doing recovery
    void interruptRecovery()
    {
        // this will be seen immediately
        m_recoveryInterrupted = true;

        // if logical rollback is in progress, interrupt it as well
        if (m_logicalRollbackRecovery != null) m_logicalRollbackRecovery.interrupt();
    }

    // provides the starting note ID for the next note to be written to the log
    long getNextNoteID() {
        return m_noteWriter.getNextNoteID();
    }

    //
    // starting a new log
    //
    // returns true when new log was created, returns false if new log
    // already exists (created in another log partition by replication task)
    boolean newLogFile()
    {
        return m_noteWriter.getVirtualLog().newLogFile();
    }

    void getMetrics(Properties props, String dbName) {
        if (m_noteWriter != null) m_noteWriter.getMetrics(props, dbName);
    }

    void setInRecovery(boolean inRecovery) {
        m_inRecovery = inRecovery;
    }

    boolean inRecovery() {
        return m_inRecovery;
    }

    // maxSize is max size of the whole cache
    void activateCache(int maxSize) {
        m_noteWriter.getVirtualLog().activateCache(maxSize);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Replication
    //
    //////////////////////////////////////////////////////////////////////////////////////////

    // the following methods provide specific functionality to proerly handle the log
    // tail replication

    // get ID after last transaction end (then replication from this ID will make sense
    // on the backup site)
    long getIDAfterLastTransEnd() {
        return m_noteWriter.getIDAfterLastTransEnd();
    }

    // get the data needed for replication
    ReplicationManager.ReplicationDataIndicator getReplicationData(long startingID, boolean firstLogRequest) throws InterruptedException, IOException {
        return m_noteWriter.getReplicationData(startingID, firstLogRequest);
    }

    void stopWaitingForData() {
        m_noteWriter.stopWaitingForData();
    }

    // cut the headers removing cost of non-data header if needed
    static int removePageHeaders(byte[] buffer, int dataOffset, long startID, int dataLength) {
        return NoteWriter.removePageHeaders(buffer, dataOffset, startID, dataLength);
    }

    // this method will write the provided data (notes, obtained via getReplicationData()
    // into the proper place in backup log
    // this will also check if we got a note that should notify us about the checkpoint during replication
    int replicateNotes(byte[] buffer, long startingID, int dataOffset, int totaldataLength, int firstNoteOffset, long[] lastNoteID, CheckpointNote[] checkpointNote) throws IOException {
        return m_noteWriter.replicateNotes(buffer, startingID, dataOffset, totaldataLength, firstNoteOffset, lastNoteID, checkpointNote);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Group commit logic
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // this is one place that where log may be synched to disk
    // last execution of forceToDisk() will write and synch to disk the log
    // last written log note ID is obtained via getLastWrittenNoteID()
    // if the calling thread uses log group commit (param delayForGroupWrite == true),
    // then the log write may or may not happen inside this call, but in any case
    // when it returns from this method the log is ready.
    // NOTE: unless you need to flush something to disk out of log, you probably
    // should not call this method at all, because log commit takes care of the
    // duties of this method.
    void forceToDisk(boolean delayForGroupWrite, boolean lockSemaphore) throws IOException
    {
        // this parameter will be null after we write the log, otherwise it will be a set of threads
        // waiting for the log force/synch
        HashSet postedSet = null;

        // if synch is required then wait for force of the log
        if (delayForGroupWrite) {
            try {
                // A null result means another thread's log force already covered this request, so
                // nothing remains to do here.
                postedSet = m_logWriteGroup.postRequest();
            } catch (InterruptedException e) {
                // The interruption is rethrown as an IOException so callers only handle the
                // declared I/O failure; the cause is kept only as text.
                throw new IOException(e.toString());
            }

            // if postRequest() return null, it means that we no need to do anything
            if (postedSet == null) {
                return;
            }
        }

        // now run the synch mechanism

        try {

            // Callers that already hold the access semaphore pass false so the exclusive lock is
            // not taken twice.
            if (lockSemaphore) {
                m_accessSemaphore.exclusiveLock();
            }

            // force log tail to disk
            m_noteWriter.forceTailToDisk();
        } finally {
            // The lock is released in finally so a failed tail force cannot leave the semaphore
            // held.
            if (lockSemaphore) {
                m_accessSemaphore.releaseLock();
            }
        }

        // notify threads waiting for the log force
        if (postedSet != null) m_logWriteGroup.notifyAndRemoveFromGroup(postedSet);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Writing log notes for various methods used inside Storage
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // mark begin of transaction
    // returns the ID of the log note inserted to mark transaction begin
    long startTransaction(long transactionNum) throws IOException {
        // One begin note instance is reused for every call, so concurrent calls would overwrite
        // each other's transaction number before it is written.
        m_transactionBeginNote.initNote(transactionNum);
        return m_noteWriter.writeNote(m_transactionBeginNote);
    }

    // mark end of transaction
    // returns the ID of the log note inserted to mark transaction end
    long endTransaction(Long transactionNum, boolean commit) throws IOException {
        m_transactionEndNote.initNote(transactionNum.longValue(), commit);
        return m_noteWriter.writeNote(m_transactionEndNote);
    }

    // checkpoint
    long synchronousCheckpoint(TransactionManager tm, AsyncDeleteManager adm) throws IOException {
        // The checkpoint start ID is returned, not the done note ID, because recovery begins
        // reading at the start note.
        long result = checkpointStart(tm, adm);
        checkpointDone();
        return result;
    }

    // first checkpoint in the log set, to be used in non-synchronous checkpoints
    long checkpointStart(TransactionManager tm, AsyncDeleteManager adm) throws IOException {
        m_checkpointNote.initNote(tm, adm);
        return m_noteWriter.writeNote(m_checkpointNote);
    }

    // called when forced checkpoint is done
    void checkpointDone() throws IOException {
        // the checkpoint done note is skipped when the _PSETEST_CRASH system property is set
        if (!Boolean.getBoolean("_PSETEST_CRASH")) {
        	m_noteWriter.writeNote(m_checkpointDoneNote);
        }

        // now we make sure that the log is forced to disk
        forceToDisk(false, false);
    }

    // Releases log resources
    // this should be synchronized externaly
    void releaseNotes(long noteID) throws IOException {
        m_noteWriter.releaseLog(noteID);
    }

    void releaseNotes() throws IOException {
        m_noteWriter.releaseLog();
    }

    // write a note to the log
    long writeNote(INote note) throws IOException {
        return m_noteWriter.writeNote(note);
    }

    // creates a new reader form the starting note ID
    LogReader getNewReader(long noteIDPosition) {
        return new LogReader(m_noteWriter, noteIDPosition);
    }

    // get new reader for the tail of the log
    LogReader getNewReader() {
        return new LogReader(m_noteWriter);
    }

    // provides the reader properly positioned for the rollback
    LogReader getRollbackReader() {
        return new LogReader(m_noteWriter, m_logEndInidicator.getLastWrittenNoteID());
    }

    // rollback one transaction (case of partial abort)
    void logicalRollback(Storage storage, long transNum) throws IOException {

        // get current reader
        long noteID = m_logEndInidicator.getLastWrittenNoteID();
        // Reading starts at the last written note and moves backwards until this transaction's
        // begin note is reached.
        LogReader reader = new LogReader(m_noteWriter, noteID);

        LogicalRollback lr = new LogicalRollback(storage, this, reader, transNum);
        lr.rollback();
    }

    // do rollback during recovery
    void logicalRollback(Storage storage, TransactionManager transManager) throws IOException {
        // check if interrupted
        if (m_recoveryInterrupted) throw new RecoveryInterruptException();

        // set up rollback
        m_logicalRollbackRecovery = new LogicalRollback(storage, this, m_recoveryLogReader, transManager);

        // perform rollback
        m_logicalRollbackRecovery.rollback();

        // release the reader
        m_recoveryLogReader = null;
    }

    // end point and starting checkpoint note for rollforward
    class RollforwardInfo {
        long m_lastWrittenNoteID;
        CheckpointNote m_cpNote;
        RollforwardInfo(long lastWrittenNoteID, CheckpointNote cpNote) {
            m_lastWrittenNoteID = lastWrittenNoteID;
            m_cpNote = cpNote;
        }
    }

    // this is called in the beginning of recovery-to-backup process
    RollforwardInfo backupRollforwardPrepare(long checkpointNoteID, long lastBackupNoteID) throws IOException {

        // get reader positioned at the checkpoint note
        m_recoveryLogReader = new LogReader(m_noteWriter, checkpointNoteID);

        // return info with checkpoint note and last backup note ID,
        // which is used as the end point of rollforward
        return new RollforwardInfo(lastBackupNoteID, (CheckpointNote)m_recoveryLogReader.getNext());
    }

    // finds the checkpoint note from which rollforward starts and the note ID
    // where it ends (-1 if there is nothing to roll forward)
    RollforwardInfo rollforwardPrepare() throws IOException {

        // get latest note ID
        long lastWrittenNoteID = m_logEndInidicator.getLastWrittenNoteID();
        // A value of -1 means the log holds no notes, so there is neither a checkpoint nor
        // anything to roll forward.
        if (lastWrittenNoteID == Constants.NO_NOTE) return new RollforwardInfo(Constants.NO_NOTE, null);

        // get current reader (physically at the very end of log)
        m_recoveryLogReader = new LogReader(m_noteWriter, lastWrittenNoteID);

        // go backward until [last] CheckpointNote is found
        boolean checkpointDone = false;
        int notes = 0;
        for (;;)  {

            // check if interrupted
            if (m_recoveryInterrupted) throw new RecoveryInterruptException();

            // get one note
            INote note = m_recoveryLogReader.getPrev();

            // a checkpoint note is only accepted once its checkpoint done note was seen
            if (note instanceof CheckpointDoneNote) {
                checkpointDone = true;
            }
            else if (checkpointDone || lastWrittenNoteID == 8) {
                // if checkpoint is done and we found checkpoint note, we are done
                if (note instanceof CheckpointNote) {
                    // getNext() after getPrev() re-reads the checkpoint note and leaves the reader
                    // just past it, where rollforward starts; if no note followed the checkpoint,
                    // -1 tells rollforward there is nothing to do.
                    return new RollforwardInfo(notes>0 ? lastWrittenNoteID : Constants.NO_NOTE, (CheckpointNote)m_recoveryLogReader.getNext());
                }
            }
            notes++;
        }
    }

    // internal, to be called from rollforward(), when it finds logical note in halfdone state
    private void rollforwardUndoHalfdoneOperation(LogReader logReader, BTreeManager btreeManager) throws IOException {

        // Zero marks that no allocation note was seen yet; page 0 is the master page, so it never
        // shows up as an allocated page.
        long lastEnd = 0;
        long firstEnd = 0;

        for (;;) {
            // get next note moving backwards
            INote note = logReader.getPrev();

            // if we have found logical note, we are done
            if (note instanceof ILogicalNote) {
                // before return deallocate the pages allocated by the half-done operation
                if (lastEnd != 0) {
                    // Notes are read backwards, so firstEnd is the latest allocated page and
                    // lastEnd the earliest; the whole range is freed in one call.
                    m_pageManager.deallocate(lastEnd, firstEnd);
                }
                return;
            }

            // now deal with allocation and deallocation notes

            // remember first (later) and last (earlier) allocated pages
            if (note instanceof PageAllocationNote) {
                // get allocated page number
                long allocNum = ((PageAllocationNote)note).m_allocatedPage;
                // if it is first (latest) allocated page, remember it
                if (firstEnd == 0) {
                    firstEnd = allocNum;
                }
                // for allocation notes we just take allocate page number
                lastEnd = allocNum;
            }

            // if it is not logical note, deal with info note
            else if (note instanceof BTreeNoteInterface) {
                btreeManager.undo(note);
            } else if (!(note instanceof AsyncDeleteNote)) {  // dealing with pages
                // Async delete notes are skipped here because they hold no page changes to undo.
                m_pageManager.undo(note);
            }

            // at this moment we need to flush pages to disk if buffer is full
            m_pageManager.writePagesIfNeeded(false);
        }
    }

    // rollforward with parameters:
    // - lastWrittenNoteID (position in the log where the crush occurred)
    // - undoHalfDoneOperation (whether a logical operation left unfinished is undone)
    void rollforward(TransactionManager transactionManager, BTreeManager btreeManager, AsyncDeleteManager adm, long lastWrittenNoteID, boolean undoHalfDoneOperation) throws IOException {

        // flag to indicate that we have logical operation
        boolean inLogicalOperation = false;
        boolean dbkReservedDuringRecovery = false;
        boolean dbkUnreservedDuringRecovery = false;
        long pageReserver = 0;
        long lastUnreservedDbk = 0;

        // we need for caller to be able to do backward recovery up to this point only
        // so -1 is a special case and it needs to be tracked
        boolean alreadyDone = lastWrittenNoteID == Constants.NO_NOTE;

        // process all records
        for (;!alreadyDone;) {

            // check if interrupted
            if (m_recoveryInterrupted) throw new RecoveryInterruptException();

            // process one note
            INote note = m_recoveryLogReader.getNext();

            // if this is last note to read, be sure that not only are we done now, but also next time
            if (note.getNoteID() == lastWrittenNoteID) alreadyDone = true;

            // check that it is logical operation, dealing with notes that can be in/out logical op
            if (note instanceof ILogicalNote) {

                // flip logical flag
                inLogicalOperation = !inLogicalOperation;

                // if this is half-logical, do special
                if (note instanceof BadLogicalNote) {
                    // recreate reader pos for safe reading
                    LogReader logReader = m_recoveryLogReader.createClone();

                    // get the end note (we know it is there)
                    logReader.getPrev();

                    // undo the half-done operation
                    rollforwardUndoHalfdoneOperation(logReader, btreeManager);

                    // adjust dbkey reservation
                    if (dbkReservedDuringRecovery) {
                        // restore previous dbk state
                        transactionManager.pageUnreserveDBK(pageReserver);
                    } else if (dbkUnreservedDuringRecovery) {
                        // restore previous dbk state
                        transactionManager.reserveDBK(new Long(lastUnreservedDbk), pageReserver);
                    }

                }

                // if is is end we remove fact of reservation or unreservation remembered above
                if (!inLogicalOperation) {
                    // The undo bookkeeping only applies inside one logical operation and is
                    // cleared at its end.
                    dbkReservedDuringRecovery = dbkUnreservedDuringRecovery = false;
                }

                if (inLogicalOperation && (note instanceof DeleteLogicalNote || note instanceof BTreeDeleteLogicalNote)) {
                    // remember the dbk being deleted
                    pageReserver = ((IVisibleDbkLogicalNote)note).getDbk();
                    // for backward dealloc this will reserve the dbk back
                    if (note instanceof DeleteByAsyncThreadLogicalNote) {
                        if (adm != null) adm.alreadyDeleted(new Long(pageReserver));
                    }
                    transactionManager.reserveDBK(new Long(((LogicalNote)note).m_transactionNum), pageReserver);
                    dbkReservedDuringRecovery = true;
                }

                if (inLogicalOperation && (note instanceof AllocateLogicalNote || note instanceof BTreeCreateTreeLogicalNote)) {
                    // dbk may be 0
                    pageReserver = ((IVisibleDbkLogicalNote)note).getDbk();
                    // The transaction number is kept so reserveDBK can give the dbk back to the
                    // same transaction if the operation is undone.
                    lastUnreservedDbk = ((LogicalNote)note).m_transactionNum;

                    // A dbk of zero means nothing was reserved, so there is nothing to release or
                    // to restore later.
                    if (pageReserver != 0) {
                        transactionManager.pageUnreserveDBK(pageReserver);

                        // remember that we can have fix to the state
                        dbkUnreservedDuringRecovery = true;
                    }

                }

            } else if (note instanceof CheckpointNote) {
                // write to disk all changes (from here on log may not be processed for a while)
                m_pageManager.forceToDisk();
            } else if (note instanceof TransactionBeginNote) {
                // remember that we have seen this transaction
                transactionManager.transactionBegin(((TransactionBeginNote)note).getTransactionNum());
            } else if (note instanceof TransactionEndNote) {
                transactionManager.transactionEnd(new Long(((TransactionEndNote)note).getTransactionNum()));
                if (adm != null) {
                    adm.transEnd((TransactionEndNote)note);
                }
            } else if (note instanceof BTreeNoteInterface) {
                btreeManager.redo(note);
            }
            // handle async delete-related notes
            else if (note instanceof AsyncDeleteNote && adm != null) {
                adm.redo((AsyncDeleteNote)note);
            }

            // now deal with allocation/deallocation notes
            // but not with transaction begin/end notes
            else if (!(note instanceof ITransactionControl) && !(note instanceof AsyncDeleteNote)) {  // dealing with pages
                m_pageManager.redo(note);
            }

            // at this moment we need to flush pages to disk if buffer is full
            m_pageManager.writePagesIfNeeded(false);
        }

        // if we are still in logical operation, we need to roll back this operation
        // and mark it in the log with a BadLogicalNote
        if (undoHalfDoneOperation && inLogicalOperation) {
            // The reader is at the log end here, so the undo walks backwards from the last note of
            // the unfinished operation.
            rollforwardUndoHalfdoneOperation(m_recoveryLogReader, btreeManager);

            // adjust dbkey reservation
            if (dbkReservedDuringRecovery) {
                // restore previous dbk state
                transactionManager.pageUnreserveDBK(pageReserver);
            } else if (dbkUnreservedDuringRecovery) {
                transactionManager.reserveDBK(new Long(lastUnreservedDbk), pageReserver);
            }

            // we need to remember that we have undone the operation
            m_badLogicalNote.initNote();
            // The BadLogicalNote closes the unfinished operation, so a later rollforward pairs it
            // with the start note and undoes it again instead of treating it as open.
            m_noteWriter.writeNote(m_badLogicalNote);
        }
    }

    // get information on ID of last note written to log
    long getLastWrittenNoteID() {
        return m_logEndInidicator.getLastWrittenNoteID();
    }

    // get estimated current log length in bytes
    long getLogLength() {
        return m_noteWriter.getVirtualLog().getLogPhysicalLengthEstimate();
    }

    // copy log(s) notes identified by firstNoteID and lastNoteID
    // in the target directory
    void replicateLog(File replicatedDBDir, long firstNoteID, long lastNoteID) throws IOException {
        m_noteWriter.getVirtualLog().replicateLog(replicatedDBDir, firstNoteID, lastNoteID);
    }
}
