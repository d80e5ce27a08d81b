/*
 * Log note recording that a chain anchor moved from an old page to a new page, with a flag marking
 * the first page. writeNote emits a fixed 19-byte record (type, anchor number, flag byte, then the
 * old and new pages as 8-byte longs), and initNote reads the same fields back in that order.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class ChainAnchorNote extends AbstractNote implements INote, IRedoNoteInfo {

    ChainAnchorNote() {
        m_scratchBuffer = new byte[8];
    }

    /**
     * Returns 0 rather than either of the page numbers the note holds.
     */
    public long getPageNum() {
        return 0;
    }

    public String toString() {
        return  getClass().getName() + 
                " anchor " + m_anchorNumber +
                " first? " + m_first +
                " old page " + m_oldPageNumber +
                " new page " + m_newPageNumber;

    }

    static final byte NOTE_TYPE = 1;

    public int writeNote(INoteWriter writer) throws IOException {
        
        int currentLength = 0;

        // start with the note type
        writer.write(NOTE_TYPE);
        currentLength++;

        writer.write(m_anchorNumber);
        currentLength++;

        writer.write(m_first ? (byte) 1 : (byte) 0);
        currentLength++;

        BitUtil.putLong(m_scratchBuffer, 0, m_oldPageNumber);
        writer.write(m_scratchBuffer, 0, 8);
        currentLength += 8;

        BitUtil.putLong(m_scratchBuffer, 0, m_newPageNumber);
        writer.write(m_scratchBuffer, 0, 8);
        currentLength += 8;

        return currentLength;
    }

    /**
     * The offset must point at the anchor byte, just past the type byte; any flag byte other than
     * 1 reads back as false.
     */
    public void initNote(byte[] buffer, int offset) {

        int currentOffset = offset;

        m_anchorNumber = buffer[currentOffset++];
        m_first = (buffer[currentOffset++] == 1);

        m_oldPageNumber = BitUtil.getLong(buffer, currentOffset);
        currentOffset += 8;
        m_newPageNumber = BitUtil.getLong(buffer, currentOffset);

    }

    void initNote(byte anchorNumber, boolean first, long oldPageNumber, long newPageNumber) {

        m_anchorNumber = anchorNumber;
        m_first = first;
        m_oldPageNumber = oldPageNumber;
        m_newPageNumber = newPageNumber;

    }
    
    // instance data
    byte[] m_scratchBuffer;
    
    byte m_anchorNumber;
    boolean m_first;
    long m_oldPageNumber;
    long m_newPageNumber;

}
