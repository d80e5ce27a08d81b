/*
 * Records, as a fixed-size redo note of type 25, a page number, a secondary tree DBK and an entry
 * position. initNote(pageNum, ...) fills the fields for writeNote, and initNote(buffer, offset)
 * reads them back from fixed offsets.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final  class  BTreeSetSecondaryDbkNote extends AbstractNote implements BTreeNoteInterface,
             IRedoNoteInfo {
    
    static final byte NOTE_TYPE = 25;
    
    byte[] m_scratchBuffer = new byte[8];
    
    long m_pageNum; 
    //For reading from the note buffer
    long m_secondaryDbk;

    //The position in the primary parent at which to insert or remove this entry.
    int m_entryPosition;


    public String toString() {
        return getClass().getName() + " page " + m_pageNum;
    }

    public long getPageNum() {
        return m_pageNum;
    }

    
    public long getSecondaryDbk() {
        return m_secondaryDbk;
    }


    public int getEntryPosition() {
        return m_entryPosition;
    }


    /**
     * Writes a redoNote into the noteWriter
     */
   public int writeNote(INoteWriter writer)  throws IOException {
                        
        writer.write(NOTE_TYPE);
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putLong(m_scratchBuffer, 0, m_secondaryDbk);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putInt(m_scratchBuffer, 0, m_entryPosition);
        writer.write(m_scratchBuffer, 0, 4);

        // The size is fixed whatever the field values: a type byte, two 8-byte longs and a 4-byte
        // int give 21 bytes.
        int currentLength = 1 + 8 + 8 + 4;
        
        return currentLength;
    }

    public void initNote(byte[] buffer, int offset) {

        // Offset points at the page number, just past the type byte, so the DBK sits at offset + 8
        // and the position at offset + 16.
        m_pageNum = BitUtil.getLong(buffer, offset);
        m_secondaryDbk = BitUtil.getLong(buffer, offset + 8);
        m_entryPosition = BitUtil.getInt(buffer, offset + 16);
    }  
    
    void initNote(
            long pageNum,
            long secondaryDbk,
            int entryPosition) {

        m_pageNum = pageNum;
        m_secondaryDbk = secondaryDbk;
        m_entryPosition = entryPosition;
    }
    
}
