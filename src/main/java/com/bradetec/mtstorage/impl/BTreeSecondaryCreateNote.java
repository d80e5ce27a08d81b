/*
 * Records, as a redo note of type 24, an old entry and a new entry for one page, each stored as a
 * 16-bit length followed by its bytes. On the writing side, initNote(pageNum, ...) copies the old
 * entry region and setNewEntry copies the new one, and both must run before writeNote. On the
 * reading side, initNote(buffer, offset) points both entry fields at the note buffer itself and
 * records where each entry's bytes begin.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final  class  BTreeSecondaryCreateNote extends AbstractNote implements BTreeNoteInterface,
             IRedoNoteInfo {
    
    static final byte NOTE_TYPE = 24;
    
    byte[] m_scratchBuffer = new byte[8];
    
    long m_pageNum; 
    //For reading from the note buffer
    byte[] m_oldEntry;
    int m_oldLength;

    //For reading from the note buffer
    byte[] m_newEntry;
    int m_newLength;
    
    //For reading from the note buffer.
    //Offsets of the old and new entry data in note buffer.
    int m_oldEntryOffset;
    /**
     * These stay zero unless the reading initNote sets them, which matches the writing-side copies
     * that start at index zero.
     */
    int m_newEntryOffset;

    public String toString() {
        return getClass().getName() + " page " + m_pageNum;
    }

    public long getPageNum() {
        return m_pageNum;
    }

    /**
     * Writes a redoNote into the noteWriter
     */
   public int writeNote(INoteWriter writer)  throws IOException {
                        
        writer.write(NOTE_TYPE);
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        writer.write(m_scratchBuffer, 0, 8);
        int currentLength = 1 + 8;
        
        BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldLength);
        writer.write(m_scratchBuffer, 0, 2);
        currentLength += 2;

        writer.write(m_oldEntry, 0, m_oldLength);
        currentLength += m_oldLength;

        BitUtil.putShort(m_scratchBuffer, 0, (short)m_newLength);
        writer.write(m_scratchBuffer, 0, 2);
        currentLength += 2;

        writer.write(m_newEntry, 0, m_newLength);
        currentLength += m_newLength;
        
        // Example: a 10-byte old entry and a 12-byte new entry give 1 + 8 + 2 + 10 + 2 + 12 = 35
        // bytes.
        return currentLength;
    }

    public void initNote(byte[] buffer, int offset) {
        // Both fields alias the note buffer, so readers must start from m_oldEntryOffset or
        // m_newEntryOffset rather than index zero; offset points at the page number, just past the
        // type byte.
        m_oldEntry = buffer;
        m_newEntry = buffer;
        
        int currentOffset = offset;
        m_pageNum = BitUtil.getLong(buffer, currentOffset);
        currentOffset += 8;

        m_oldLength = BitUtil.getShort(buffer, currentOffset);
        currentOffset += 2;
        m_oldEntryOffset = currentOffset;
        currentOffset += m_oldLength;
        
        m_newLength = BitUtil.getShort(buffer, currentOffset);
        currentOffset += 2;
        m_newEntryOffset = currentOffset;
        currentOffset += m_newLength;
    }  
    
    void initNote(
            long pageNum,
            byte[] oldEntry,
            int entryOffset,
            int entryLength) {

        m_pageNum = pageNum;

        // The copy keeps the note independent of later changes to the caller's array.
        byte[] buffer = new byte[entryLength];
        m_oldEntry = buffer;
        System.arraycopy(oldEntry, entryOffset, m_oldEntry, 0, entryLength);
        m_oldLength = entryLength;
    }
    
    void setNewEntry(byte[] newEntry, int entryOffset, int entryLength) {
        byte[] buffer = new byte[entryLength];
        m_newEntry = buffer;
        System.arraycopy(newEntry, entryOffset, m_newEntry, 0, entryLength);
        m_newLength = entryLength;
    }
}
