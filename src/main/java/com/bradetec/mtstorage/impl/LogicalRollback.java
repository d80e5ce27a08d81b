package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * LogicalRollback reverses the effects of an uncommitted transaction and runs transaction end action.
 *
 */
final class LogicalRollback {
    private Storage m_storage;
    private Logger m_logger;
    private LogReader m_logReader;
    private TransactionManager m_transManager;
    private ActionReader m_actionReader;
    private long m_rollbackOnlyThis;
    private boolean m_interrupted;

    // prepare LogicalRollback object
    LogicalRollback(Storage storage, Logger logger, LogReader logReader, TransactionManager tManager) {
        init(storage, logger, logReader, tManager);
    }

    LogicalRollback(Storage storage, Logger logger, LogReader logReader, long transNum) {
        m_rollbackOnlyThis = transNum;
        init(storage, logger, logReader, null);
    }

    /**
     * Both constructors go through here; the per-transaction one passes a null manager, and that
     * null selects partial rollback mode throughout rollback().
     */
    void init(Storage storage, Logger logger, LogReader logReader, TransactionManager tManager) {
        m_storage = storage;
        m_logger = logger;
        m_logReader = logReader;
        m_transManager = tManager;
        m_interrupted = false;
        m_actionReader = new ActionReader();
    }

    // method to interrupt the recovery
    void interrupt() {
        m_interrupted = true;
    }

    // run this method to initiate rollback, it will process the notes, construct proper
    // actions and execute them
    void rollback() throws IOException {

        // go backward until all active transactions finished also backwards
        // if transManager == null then, we are in partial rollback mode
        for (;;)  {
            // check if interrupted
            if (m_interrupted && m_transManager != null) throw new RecoveryInterruptException();

            // let's do only update transactions here
            if (m_transManager != null && !m_transManager.hasActiveUpdateTransaction()) break;

            // get one note
            INote note = m_logReader.getPrev();
            if (note instanceof TransactionBeginNote) {
                Long transNum = new Long(((TransactionBeginNote)note).getTransactionNum());
                // for case we are in full recovery we have a list of active transactions
                if (m_transManager != null && m_transManager.activeUpdateTransaction(transNum)) {
                    // process the transaction end note
                    m_storage.endTransaction(transNum, false);
                } else   // for case of partial recovery we just match transaction number rolled back
                    if (m_transManager == null && transNum.longValue() == m_rollbackOnlyThis)
                    {
                        m_storage.endTransaction(transNum, false);
                        // Partial rollback ends at the transaction's own begin note, so nothing
                        // earlier in the log is read.
                        break;
                    }
            } else if (note instanceof ILogicalNote) {
                ILogicalNote lNote = (ILogicalNote) note;

                Long transNum = new Long(lNote.getTransactionNum());

                // skip starting notes
                if (!lNote.noteStart() && ((m_transManager != null && m_transManager.activeUpdateTransaction(transNum)) || (m_transManager == null && transNum.longValue() == m_rollbackOnlyThis))) {
                    IAction action = m_actionReader.getAction(m_logReader, lNote, false);
                    if (action != null) {
                        action.undoAction(m_storage);
                    }
                }
            }
        }
    }
}
