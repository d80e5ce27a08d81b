/*
 * Second checkpoint note format that stores both a TransactionManager and an AsyncDeleteManager.
 * The transaction manager's bytes are preceded by their 4-byte length, which lets initNote find
 * where the delete manager starts.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class CheckpointV2Note extends CheckpointNote {

    CheckpointV2Note() {
        m_scratchBuffer = new byte[4];
    }

    TransactionManager getTransactionManager() {
        return m_transactionManager;
    }

    AsyncDeleteManager getDeleteManager() {
        return m_deleteManager;
    }

    @Override
    public long getTransactionNum() {
        return 0;
    }

    @Override
    public long getPageNum() {
        return 0;
    }

    /**
     * Hides the inherited type value, so writeNote emits 44 instead of the base class's 42.
     */
    protected static byte NOTE_TYPE = 44;

    /**
     * Example: a 30-byte transaction manager and a 12-byte delete manager give 1 + 4 + 30 + 12 =
     * 47 bytes returned.
     */
    @Override
    public int writeNote(INoteWriter writer) throws IOException {
        
        int currentLength = 0;

        // start with the note type
        writer.write(CheckpointV2Note.NOTE_TYPE);
        currentLength++;

        // serialize the transaction manager
        byte[] bufTranMgr = m_transactionManager.serialize();
        BitUtil.putInt(m_scratchBuffer, 0, bufTranMgr.length);
        writer.write(m_scratchBuffer, 0, 4);
        currentLength += 4;
        writer.write(bufTranMgr, 0, bufTranMgr.length);
        currentLength += bufTranMgr.length;

        // serialize the delete manager
        byte[] bufDelMgr  = m_deleteManager.serialize();
        writer.write(bufDelMgr, 0, bufDelMgr.length);
        currentLength += bufDelMgr.length;

        return currentLength;
    }

    /**
     * With the same sizes and the offset at the length field, the transaction manager is read at
     * offset + 4 and the delete manager at offset + 34.
     */
    @Override
    public void initNote(byte[] buffer, int offset) {

        int currentOffset = offset;

        int lenTransManager = BitUtil.getInt(buffer, currentOffset);
        currentOffset += 4;
        m_transactionManager = TransactionManager.deSerialize(buffer, currentOffset);

        currentOffset += lenTransManager;
        m_deleteManager = AsyncDeleteManager.deSerialize(buffer, currentOffset);

    }

    /**
     * A null delete manager is replaced by an empty one, so writeNote has something to serialize.
     */
    void initNote(TransactionManager transactionManager, AsyncDeleteManager deleteManager) {
        m_transactionManager = transactionManager;
        if (deleteManager == null) {
            m_deleteManager = new AsyncDeleteManager();
        }
        else {
            m_deleteManager = deleteManager;
        }
    }

    // instance data
    byte[] m_scratchBuffer;
    TransactionManager m_transactionManager;
    AsyncDeleteManager m_deleteManager;

}
