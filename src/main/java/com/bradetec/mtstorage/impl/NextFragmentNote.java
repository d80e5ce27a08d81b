package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * A NextFragmentNote relates a dbk fragment to the dbk of the next fragment
 * in a Dbk chain.  Takes care of reading and writing this note.
 *
 */
final class NextFragmentNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo {

    /**
     * The type byte is written first and the reader consumes it before initNote, so initNote
     * starts reading at the dbk.
     */
    static final byte NOTE_TYPE = 11;

    /**
     * One 8-byte scratch buffer is reused for both dbks, so writes of the same note instance must
     * not overlap.
     */
    byte[] m_scratchBuffer = new byte[8];
    long m_dbkey;
    long m_nextFragmentDbk;

    @Override
    public String toString() {
        return this.getClass().getName() + " dbk " + m_dbkey;
    }

    // returns the dbkey of this fragment
    @Override
    public long getDbkey() {
        return m_dbkey;
    }

    // get the page number of the relevant dbk
    @Override
    public long getPageNum() {
        // The page and slot both come from the fragment's own dbk, not the next fragment's dbk.
        return Dbkey.getPageNumber(m_dbkey);
    }

    // get the relevant dbk slot
    @Override
    public byte getSlotNum() {
        return Dbkey.getSlot(m_dbkey);
    }

    // write the note to a buffer
    @Override
    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(NOTE_TYPE);

        // write 64-bit dbk
        BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
        writer.write(m_scratchBuffer, 0, 8);

        // write 64-bit nextfragment dbk
        BitUtil.putLong(m_scratchBuffer, 0, m_nextFragmentDbk);
        writer.write(m_scratchBuffer, 0, 8);

        // return total length
        return 1+16;
    }

    // set note values from the log
    @Override
    public void initNote(byte[] buffer, int offset) {

        int currentOffset = offset;

        // read dbk
        m_dbkey = BitUtil.getLong(buffer, currentOffset);
        currentOffset += 8;

        // read nextfragment dbk
        m_nextFragmentDbk = BitUtil.getLong(buffer, currentOffset);
    }

    void initNote(long dbKey, long nextFragmentDbKey) {
        m_dbkey = dbKey;
        m_nextFragmentDbk = nextFragmentDbKey;
    }

}
