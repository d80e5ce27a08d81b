/*
 * Serializes and parses a logical, transaction-level note for a BTree key/value action. It has two
 * forms. A start note is only the type byte and a start byte of 1. A full note adds flags, an
 * optional key, an optional value, the transaction number and the tree dbk, in that order. Fields
 * are set either by the five-argument initNote for writing or by initNote(buffer, offset) when
 * reading back.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

//BTree single key/value pair abstract logical note
abstract class BTreeKeyValuePairAbstractLogicalNote
        extends LogicalNote implements BTreeNoteInterface {
    /**
     * Distinct bits that share one flags byte; the parser must use the same masks.
     */
    private static final byte KEY_NULL = 1;
    private static final byte NEW_VALUE_NULL = 2;
    private static final byte NO_ACTION = 4;
    //dbk of the BTree whose page is affected.
    long m_treeDbk;

    boolean m_keyNull;
    byte[] m_key;
    int m_keyLength;
    int m_keyOffset;

    boolean m_valueNull;
    byte[] m_value;
    int m_valueLength;
    int m_valueOffset;

    boolean m_noAction;

    abstract byte getType();

    /**
     * A start note writes 2 bytes. A full note with a 5-byte key and an 8-byte value writes
     * 1+1+1+2+5+2+8+8+8 = 36.
     */
    public int writeNote(INoteWriter writer) throws IOException {
        int noteLength = 0;

        writer.write(getType());
        noteLength++;

        writer.write((byte) (m_start ? 1 : 0));
        noteLength++;

        // Start notes carry no flags, key, value, transaction or tree, so nothing follows the
        // start byte.
        if (!m_start) {
            byte flags = 0;

            if (m_keyNull) {
                flags |= KEY_NULL;
            }

            if (m_valueNull) {
                flags |= NEW_VALUE_NULL;
            }

            if (m_noAction) {
                flags |= NO_ACTION;
            }

            writer.write(flags);
            noteLength++;

            if (!m_keyNull) {
                BitUtil.putShort(m_scratchBuffer, 0, (short) m_keyLength);
                writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_SHORT);
                noteLength += Constants.SIZE_OF_SHORT;
                // Writes from index 0, which holds for arrays given to the five-argument initNote
                // but not for a buffer that was parsed, where the key sits at m_keyOffset.
                writer.write(m_key, 0, m_keyLength);
                noteLength += m_keyLength;
            }

            //Value data.
            if (!m_valueNull) {
                //new value length
                BitUtil.putShort(m_scratchBuffer, 0, (short) m_valueLength);
                writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_SHORT);
                noteLength += Constants.SIZE_OF_SHORT;

                //new value bytes
                writer.write(m_value, 0, m_valueLength);
                noteLength += m_valueLength;
            }

            //transaction id
            BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
            writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_LONG);
            noteLength += Constants.SIZE_OF_LONG;

            //dbk of the BTree page
            BitUtil.putLong(m_scratchBuffer, 0, m_treeDbk);
            writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_LONG);
            noteLength += Constants.SIZE_OF_LONG;
        }

        return noteLength;
    }

    /**
     * The offset must point at the start byte, which follows the type byte. Key and value are not
     * copied: m_key and m_value reference the whole input buffer, and callers need
     * keyOffset/valueOffset with the lengths to find the bytes.
     */
    public void initNote(byte buffer[], int offset) {
        int currentOffset = offset;

        m_start = buffer[currentOffset++] == 1;

        if (!m_start) {
            m_keyNull = (buffer[currentOffset] & KEY_NULL) != 0;
            m_valueNull = (buffer[currentOffset] & NEW_VALUE_NULL) != 0;
            m_noAction = (buffer[currentOffset] & NO_ACTION) != 0;
            currentOffset++;

            if (!m_keyNull) {
                m_key = buffer;
                m_keyLength = BitUtil.getShort(buffer, currentOffset);
                currentOffset += Constants.SIZE_OF_SHORT;
                m_keyOffset = currentOffset;
                currentOffset += m_keyLength;
            }

            if (!m_valueNull) {
                m_value = buffer;
                m_valueLength = BitUtil.getShort(buffer, currentOffset);
                currentOffset += Constants.SIZE_OF_SHORT;
                m_valueOffset = currentOffset;
                currentOffset += m_valueLength;
            }

            //transaction id
            m_transactionNum = BitUtil.getLong(buffer, currentOffset);
            currentOffset += Constants.SIZE_OF_LONG;

            //dbk of the BTree page
            m_treeDbk = BitUtil.getLong(buffer, currentOffset);
        } else {
            // Zeros stand in because a start note stores no transaction number or tree dbk.
            m_transactionNum = 0;
            m_treeDbk = 0;
        }

        //This may not be a btree note. If other notes are derived from this
        // class the
        //btree specific fields will not be initialized, but shouldn't be
        // accessed.
    }

    /**
     * Only marks the note as a start note; the key, value and flag fields keep whatever they held,
     * and writeNote ignores them.
     */
    void initNote() {
        m_start = true;
    }


    /**
     * Keeps references to key and value without copying them, and leaves the offsets unchanged, so
     * keyOffset and valueOffset only mean something after parsing.
     */
    void initNote(long transactionNum, long treeDbk, byte[] key, byte[] value,
                  boolean noAction) {
        m_transactionNum = transactionNum;
        m_start = false;
        m_treeDbk = treeDbk;
        m_keyNull = key == null;
        m_keyLength = key == null ? 0 : key.length;

        m_valueNull = value == null;
        m_valueLength = value == null ? 0 : value.length;

        m_key = key;
        m_value = value;
        m_noAction = noAction;
    }

    /**
     * After parsing this is the whole note buffer rather than just the key, so read keyOffset()
     * and keyLength() with it.
     */
    byte[] getKey() {
        if (m_keyNull) {
            return null;
        } else {
            return m_key;
        }
    }

    int keyLength() {
        return m_keyLength;
    }

    int keyOffset() {
        return m_keyOffset;
    }

    byte[] getValue() {
        if (m_valueNull) {
            return null;
        } else {
            return m_value;
        }
    }

    int valueLength() {
        return m_valueLength;
    }

    int valueOffset() {
        return m_valueOffset;
    }

    public long getBTreeDbk() {
        return m_treeDbk;
    }

    boolean getNoAction() {
        return m_noAction;
    }

    public String toString() {
        return getClass().getName() + " transaction: " + m_transactionNum
                + " start: " + m_start + " tree page: " + m_treeDbk;
    }
}
