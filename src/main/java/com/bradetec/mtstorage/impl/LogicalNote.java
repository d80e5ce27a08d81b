package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Base class for logical notes.
 * Used as a superclass for all notes that describe a logical operation.
 * A logical operation is marked by a start note and an end note.
 *
 */
abstract class LogicalNote extends AbstractNote implements ILogicalNote {

    // get note type
    abstract byte getType();

    // returns true if this note marks the start of the logical operation
    @Override
    public boolean noteStart() {
        return m_start;
    }

    // this is a logical note, it does not relate to a specific page
    @Override
    public long getPageNum() {
        return 0;
    }

    // transaction number
    @Override
    public long getTransactionNum() {
        return m_transactionNum;
    }

    // scratch buffer used when writing the note
    byte[] m_scratchBuffer = new byte[8];
    long m_transactionNum;
    boolean m_start;

    // write the note to a buffer
    @Override
    public int writeNote(INoteWriter writer) throws IOException {
        // Layout is 10 bytes: type (1), start flag (1), transaction number (8). initNote reads
        // from the flag, so the type byte is already consumed.
        writer.write(getType());
        // whether this is a logical note "start" or "end"
        writer.write((byte)(m_start ? 1 : 0));

        // write 64-bit transaction ID
        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        writer.write(m_scratchBuffer, 0, 8);

        return 10;
    }

    // set note values from the log
    @Override
    public void initNote(byte[] buffer, int offset) {

        int currentOffset = offset;

        // read flags
        m_start= buffer[currentOffset++] == 1;

        // read transactionNum
        m_transactionNum = BitUtil.getLong(buffer, currentOffset);
    }

    void initNote(long transactionNum, boolean noteStart) {
        m_transactionNum = transactionNum;
        m_start = noteStart;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start;
    }
}
