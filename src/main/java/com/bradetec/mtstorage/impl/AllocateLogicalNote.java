/*
 * Log record marking an allocation within a transaction, optionally carrying the dbkey that was
 * allocated. writeNote serializes it and initNote restores it from log bytes, with a flag byte
 * telling whether a dbkey follows.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class AllocateLogicalNote extends LogicalNote
    implements IVisibleDbkLogicalNote
{
    static final byte NOTE_TYPE = 52;
    
    private boolean m_useThisDbkey;
    long m_dbkey;
    
    byte getType()
    {
        return NOTE_TYPE;
    }
    
    /**
     * Returns 0 when no dbkey was recorded.
     */
    public long getDbk()
    {
        return m_dbkey;
    }
  
    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(getType());
        writer.write((byte)( (m_start ? 1 : 0)));
        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        writer.write(m_scratchBuffer, 0, 8);
        
        writer.write((byte)((m_useThisDbkey ? 1 : 0)));
        
        // type, start flag, transaction number and dbkey flag
        int noteLength = 11;
        
        // The dbkey is written only when non-zero, so a note is 11 bytes without one and 19 with
        // one; the flag written above matches this whenever the dbkey came from the three-argument
        // initNote.
        if(m_dbkey != 0)
        {
            BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
            writer.write(m_scratchBuffer, 0, 8);
            noteLength += 8;
        }
            
        return noteLength;
    }    

    public void initNote(byte[] buffer, int offset)
    {
        int currentOffset = offset;
        // The offset points just past the type byte, since reading starts with the start flag.
        m_start = (buffer[currentOffset++] == 1);
        
        m_transactionNum = BitUtil.getLong(buffer, currentOffset);
        currentOffset += 8;
        
        m_useThisDbkey = (buffer[currentOffset++] == 1);
        if(m_useThisDbkey)
            m_dbkey = BitUtil.getLong(buffer, currentOffset);
        else
            m_dbkey = 0;
    }

    void initNote(long transactionNum, boolean noteStart)
    {
        m_transactionNum  = transactionNum;        
        m_start           = noteStart;
        m_useThisDbkey    = false;
        m_dbkey           = 0;
    }

    void initNote(long transactionNum, boolean noteStart, long dbkey)
    {
        m_transactionNum  = transactionNum;        
        m_start           = noteStart;
        m_useThisDbkey    = (dbkey != 0);
        m_dbkey           = dbkey;
    }
    
    public String toString()
    {
        return getClass().getName() + " transaction: " + 
                m_transactionNum + " start: " + m_start;
    }
}
