package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IStorage;

/**
 * MasterPage class describes fields of master page, provides access to those fields.
 * Contains minimal additional logic, except for internal methods to manipulate with fields.
 *
 */
final class MasterPage extends Page {

    static final long MASTER_PAGE_NUM = 0;

    // chain anchors
    static final short NUM_CHAINS = 9;    // main chains defined below
    static final byte FREE_CHAIN_ANCHOR = 0;
    static final byte FULL_INDEX_CHAIN_ANCHOR = 1;
    static final byte USED_INDEX_CHAIN_ANCHOR = 2;
    static final byte FULL_HEADER_CHAIN_ANCHOR = 3;
    static final byte USED_HEADER_CHAIN_ANCHOR = 4;
    static final byte FULL_BLOB_CHAIN_ANCHOR = 5;
    static final byte USED_BLOB_CHAIN_ANCHOR = 6;
    static final byte FULL_BTREE_CHAIN_ANCHOR = 7;
    static final byte USED_BTREE_CHAIN_ANCHOR = 8;

    MasterPage() {
        setPageNum(MASTER_PAGE_NUM);
    }

    @Override
    void initValues() {
        super.initValues();
        setPageNum(MASTER_PAGE_NUM);
        // Page type 5 marks this as the master page.
        setPageType(MASTER_PAGE);
        setDBTimestamp(System.currentTimeMillis());
        setFlags((byte)0);
        setSessionTimestamp(0);
        setVersion(IStorage.STORAGE_VERSION);    // current version
        // All nine chain anchors start at 0, meaning empty chains.
        for (byte i = 0; i < NUM_CHAINS; i++) {
            setChainFirst(i, 0);
            setChainLast(i, 0);
        }
    }

    // MasterPage field offsets
    // version of the storage format
    private static final short VERSION_OFFSET = 43;
    int getVersion() {
        return BitUtil.getInt(m_buffer, VERSION_OFFSET);
    }

    // flags byte
    private static final short FLAGS_OFFSET = 10;
    private void setFlags(byte flags) {
        m_buffer[FLAGS_OFFSET] = flags;
    }
    private byte getFlags() {
        return m_buffer[FLAGS_OFFSET];
    }

    void setVersion(int f) {
        BitUtil.putInt(m_buffer, VERSION_OFFSET, f);
    }

    /**
     * Byte ranges 11 to 18 and 27 to 34 are laid out in the page but have no accessors here, so
     * other fields must not reuse them.
     */
    private static final short TRANSACTION_NUM_OFFSET = 11;

    // timestamp of current session is used at save/load
    private static final short SESSION_TIMESTAMP_OFFSET = 19;
    long getSessionTimestamp() {
        return BitUtil.getLong(m_buffer, SESSION_TIMESTAMP_OFFSET);
    }
    void setSessionTimestamp(long timestamp) {
        BitUtil.putLong(m_buffer, SESSION_TIMESTAMP_OFFSET, timestamp);
    }

    private static final short RESERVED_8BYTES_OFFSET = 27;

    // timestamp of the database
    private static final short DB_TIMESTAMP_OFFSET = 35;
    long getDBTimestamp() {
        return BitUtil.getLong(m_buffer, DB_TIMESTAMP_OFFSET);
    }
    void setDBTimestamp(long timestamp) {
        BitUtil.putLong(m_buffer, DB_TIMESTAMP_OFFSET, timestamp);
    }

    private static final short CHAIN_ANCHORS_OFFSET = 47;
    long getChainFirst(byte anchorNum) {
        return BitUtil.getLong(m_buffer, getAnchorOffset(anchorNum));
    }

    void setChainFirst(byte anchorNum, long pageNum) {
        BitUtil.putLong(m_buffer, getAnchorOffset(anchorNum), pageNum);
    }

    private static short getAnchorOffset(byte chainNumber) {
        // Each anchor holds an 8-byte page number, e.g. anchor 2 is at 47 + 2*8 = 63; all 9
        // anchors take bytes 47 to 118.
        return (short)(CHAIN_ANCHORS_OFFSET+chainNumber*8);
    }

    // This defines where on the page each chain's end is so that the pages can be added
    // quickly to the end of the chain if necessary.  There is one long in the page per
    // chain, so CHAIN_LAST_OFFSET plus 8 times the chain number is the offset to use.
    private static final short CHAIN_LAST_OFFSET = 119;
    long getChainLast(byte anchorNum) {
        return BitUtil.getLong(m_buffer, getChainLastOffset(anchorNum));
    }

    void setChainLast(byte anchorNum, long pageNum) {
        BitUtil.putLong(m_buffer, getChainLastOffset(anchorNum), pageNum);
    }

    private static short getChainLastOffset(byte chainNumber) {
        return (short)(CHAIN_LAST_OFFSET+chainNumber*8);
    }

    // used to get timestamp without creation of the page buffer
    static long getDBTimestamp(byte[] buffer, int offset) {
        // The offset is where the page starts inside the buffer, so the field is read at offset +
        // 35.
        return BitUtil.getLong(buffer, offset+DB_TIMESTAMP_OFFSET);
    }

}
