/*
 * A log note marking the end of a transaction and whether it committed. It is written as a type
 * tag, one commit byte (1 or 0) and the 8-byte transaction number, and initNote reads the same
 * layout starting after the tag.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class TransactionEndNote extends AbstractNote implements ITransactionControl
{
    static final byte NOTE_TYPE = 41;

    public long getPageNum()
    {
        return 0;
    }

    public long getTransactionNum()
    {
        return m_transactionNum;
    }

    byte[]      m_scratchBuffer = new byte[8];
    boolean     m_committed;
    long        m_transactionNum;

    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(NOTE_TYPE);
        writer.write((byte)(m_committed ? 1 : 0));
        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        writer.write(m_scratchBuffer, 0, 8);
        // One tag byte, one flag byte and eight number bytes make 10.
        return 10;
    }

    public void initNote(byte[] buffer, int offset)
    {
        int currentOffset = offset;
        // Only byte value 1 reads as committed; any other value reads as not committed.
        m_committed = (buffer[currentOffset++] == 1);
        m_transactionNum = BitUtil.getLong(buffer, currentOffset);
    }

    void initNote(long transactionNum, boolean committed)
    {
        m_transactionNum = transactionNum;
        m_committed = committed;
    }
}
