/*
 * Checkpoint log note that stores a TransactionManager snapshot: writeNote emits the type byte
 * followed by the manager's serialized bytes, and initNote rebuilds a manager from the bytes at
 * the given offset.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

class CheckpointNote extends AbstractNote implements ITransactionControl {

    TransactionManager getTransactionManager() {
        return m_transactionManager;
    }

    @Override
    public long getTransactionNum() {
        return 0;
    }

    @Override
    public long getPageNum() {
        return 0;
    }

    protected static byte NOTE_TYPE = 42;

    /**
     * No length prefix precedes the serialized bytes; the returned length is 1 plus their size.
     */
    @Override
    public int writeNote(INoteWriter writer) throws IOException {
        
        int currentLength = 0;

        // start with the note type
        writer.write(CheckpointNote.NOTE_TYPE);
        currentLength++;

        // serialize the transaction manager
        byte[] bufTranMgr = m_transactionManager.serialize();
        writer.write(bufTranMgr, 0, bufTranMgr.length);
        currentLength += bufTranMgr.length;

        return currentLength;
    }

    @Override
    public void initNote(byte[] buffer, int offset) {

        int currentOffset = offset;

        m_transactionManager = TransactionManager.deSerialize(buffer, offset);

    }

    /**
     * Sets the manager to be serialized, which must happen before writeNote.
     */
    void initNote(TransactionManager transactionManager) {
        m_transactionManager = transactionManager;
    }

    // instance data
    TransactionManager m_transactionManager;

}
