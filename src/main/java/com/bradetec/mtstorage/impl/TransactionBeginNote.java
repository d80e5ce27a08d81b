/*
 * A log note marking the start of a transaction: it writes a one-byte type tag and then the 8-byte
 * transaction number, and initNote reads that number back.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class TransactionBeginNote extends AbstractNote implements ITransactionControl
{
    static final byte NOTE_TYPE = 40;

    /**
     * Not tied to any page, so it reports 0.
     */
    public long getPageNum()
    {
        return 0;
    }

    public long getTransactionNum()
    {
        return m_transactionNum;
    }

    byte[]      m_scratchBuffer = new byte[8];
    long        m_transactionNum;


    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(NOTE_TYPE);
        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        writer.write(m_scratchBuffer, 0, 8);
        // One tag byte plus eight number bytes.
        return 9;
    }

    public void initNote(byte[] buffer, int offset)
    {
        // offset must point at the number itself, just past the tag byte that writeNote emits.
        m_transactionNum = BitUtil.getLong(buffer, offset);
    }


    void initNote(long transactionNum)
    {
        m_transactionNum = transactionNum;
    }

}
