/*
 * Log note for the start or end of a B-tree lifecycle event, set by a start flag. It implements
 * writing and reading for subclasses that only supply getType. writeNote emits the type byte, the
 * start flag, the unique flag, the transaction number and the tree dbk. initNote(byte[], int)
 * reads the same fields back in that order, starting at the start flag, so its offset must point
 * just past the type byte. The four-argument initNote fills the fields before a write.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

abstract class BTreeLifeCycleAbstractLogicalNote extends LogicalNote implements BTreeNoteInterface, IVisibleDbkLogicalNote {
    
    //////////////////////////////////////////////////////////////
    //
    // Implementation of IVisibleDbkLogicalNote
    // 
    /////////////////////////////////////////////////////////////
    public long getDbk() { return m_treeDbk; }
    
    //////////////////////////////////////////////////////////////
    //
    // Implementation of ILogicalNote
    // 
    /////////////////////////////////////////////////////////////
    abstract byte getType();

    //////////////////////////////////////////////////////////////
    //
    // Public implementation of this note
    // 
    /////////////////////////////////////////////////////////////
    boolean isUnique() { return m_uniqueIndex; }
    
    //////////////////////////////////////////////////////////////
    //
    // INote interface implementation
    // 
    /////////////////////////////////////////////////////////////
    public int writeNote(INoteWriter writer) throws IOException{
        writer.write(getType());
        writer.write((byte)(m_start ? 1 : 0));
        writer.write((byte)(m_uniqueIndex ? 1 : 0));
        // The type, start and unique bytes come to three. The two longs add 8 each, so every note
        // is 3 + 8 + 8 = 19 bytes.
        int noteLength = 3;
        // Both longs pass through the same scratch buffer, so each one is written out before the
        // next overwrites it.
        BitUtil.putLong(m_scratchBuffer,0,m_transactionNum);
        writer.write(m_scratchBuffer,0,8);
        noteLength += 8;
        BitUtil.putLong(m_scratchBuffer,0,m_treeDbk);
        writer.write(m_scratchBuffer,0,8);
        noteLength += 8;
        return noteLength;
    }
    
    public void initNote(byte[] buffer, int offset) {
        int currentOffset = offset;
        // Only a byte equal to 1 reads as true, which matches the 0/1 encoding used in writeNote.
        m_start = buffer[currentOffset++] == 1;
        m_uniqueIndex = buffer[currentOffset++] == 1;
        m_transactionNum = BitUtil.getLong(buffer,currentOffset);
        currentOffset += 8;
        m_treeDbk = BitUtil.getLong(buffer,currentOffset);
        currentOffset += 8;
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Helper methods
    // 
    /////////////////////////////////////////////////////////////

    
    void initNote(boolean start, boolean uniqueIndex, long transactionNum, long treeDbk) {
        // Sets the fields directly, so a caller can build a note and then pass it to writeNote.
        m_start = start;
        m_uniqueIndex = uniqueIndex;
        m_transactionNum = transactionNum;
        m_treeDbk = treeDbk;
    }
    
    public String toString() {
        return this.getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start + " tree page: " + m_treeDbk;
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Attributes
    // 
    /////////////////////////////////////////////////////////////

    long m_treeDbk;
    boolean m_uniqueIndex;
}
