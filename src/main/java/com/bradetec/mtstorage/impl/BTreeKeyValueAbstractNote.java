/*
 * Serializes and parses a page-level redo note for a single key/value change on one BTree page.
 * The writing path fills fields with the seven-argument initNote and then calls writeNote. The
 * reading path calls initNote(buffer, offset) and then reads through getKey and getValue. The byte
 * layout is: type, 8-byte page number, a flags byte, then an optional 2-byte key length with key
 * bytes, then an optional 2-byte value length with value bytes.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

//BTree single key/value pair abstract page note
abstract class BTreeKeyValueAbstractNote extends AbstractNote implements
        BTreeNoteInterface, IRedoNoteInfo {
    /**
     * Each flag is a distinct bit, so all three fit in the one flags byte, and writeNote and
     * initNote test the same masks.
     */
    private static final byte KEY_NULL = 1;
    private static final byte KEY_INIFINITE = 2;
    private static final byte NEW_VALUE_NULL = 4;

    /**
     * Every writeNote call on this instance reuses this buffer, for the 8-byte page number and the
     * 2-byte lengths.
     */
    byte[] m_scratchBuffer = new byte[Constants.SIZE_OF_LONG];

    //info that is shared by the keybuffer note
    long m_pageNum; // dbk of the btree page

    //info related to the key buffer
    byte[] m_keyBuffer;
    /**
     * m_keyStart is the key's offset in the caller's m_keyBuffer and is used when writing, while
     * m_keyOffset is the key's offset in m_noteBuffer and is set only by parsing.
     */
    int m_keyStart;
    int m_keyLength;
    boolean m_keyNull;
    boolean m_keyInifinite;
    int m_keyOffset;

    //info related to the value buffer
    byte[] m_newValueBuffer;
    boolean m_newValueNull;
    int m_newValueLength;
    int m_newValueOffset;

    byte[] m_noteBuffer;

    abstract byte getType();

    /**
     * Copies the value out of m_noteBuffer, so the result only has meaning after initNote(buffer,
     * offset) has run.
     */
    byte[] getValue() {
        if(m_newValueNull){
            return null;
        }
        byte buffer[] = new byte[m_newValueLength];
        System.arraycopy(m_noteBuffer, m_newValueOffset, buffer, 0, m_newValueLength);
        return buffer;
    }

    /**
     * Wraps the parsed bytes in place without copying, so the key stays tied to m_noteBuffer.
     */
    BTreeKeyBuffer.BufferKey getKey() {
        return new BTreeKeyBuffer.BufferKey(m_noteBuffer, m_keyOffset,
        m_keyLength, m_keyInifinite, m_keyNull);
    }

    public String toString() {
        return getClass().getName() + " page " + m_pageNum;
    }

    public long getPageNum() {
        return m_pageNum;
    }


    /**
     * Returns the number of bytes written; for a 3-byte key and a 4-byte value that is
     * 1+8+1+2+3+2+4 = 21.
     */
    public int writeNote(INoteWriter writer) throws IOException {
        int currentLength = 0;
        byte flags = 0;

        writer.write(getType());
        currentLength++;

        //dbk of the BTree page
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_LONG);
        currentLength += Constants.SIZE_OF_LONG;

        if (m_keyNull) {
            flags |= KEY_NULL;
        }
        if (m_keyInifinite) {
            flags |= KEY_INIFINITE;
        }
        if (m_newValueNull) {
            flags |= NEW_VALUE_NULL;
        }
        writer.write(flags);
        currentLength++;

        // No length or bytes are written for a null or infinite key, and initNote skips the key
        // under the same test, so the value's offset still lines up.
        if (!m_keyNull && !m_keyInifinite) {
            //key buffer length
            BitUtil.putShort(m_scratchBuffer, 0, (short) m_keyLength);
            writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_SHORT);
            currentLength += Constants.SIZE_OF_SHORT;

            //key buffer
            writer.write(m_keyBuffer, m_keyStart, m_keyLength);
            currentLength += m_keyLength;
        }

        //Value data.
        if (!m_newValueNull) {
            //new value length
            BitUtil.putShort(m_scratchBuffer, 0, (short) m_newValueLength);
            writer.write(m_scratchBuffer, 0, Constants.SIZE_OF_SHORT);
            currentLength += Constants.SIZE_OF_SHORT;

            //new value bytes
            writer.write(m_newValueBuffer, 0, m_newValueLength);
            currentLength += m_newValueLength;
        }
        return currentLength;
    }

    /**
     * The offset must point at the page number, which is the byte after the type byte that
     * writeNote writes first.
     */
    public void initNote(byte buffer[], int offset) {
        m_noteBuffer = buffer;
        int currentOffset = offset;

        //page number
        m_pageNum = BitUtil.getLong(buffer, currentOffset);
        currentOffset += Constants.SIZE_OF_LONG;


        m_keyNull = (buffer[currentOffset] & KEY_NULL) != 0;
        m_keyInifinite = (buffer[currentOffset] & KEY_INIFINITE) != 0;
        m_newValueNull = (buffer[currentOffset] & NEW_VALUE_NULL) != 0;
        currentOffset++;

        if (!m_keyNull && !m_keyInifinite) {
            m_keyLength = BitUtil.getShort(buffer, currentOffset);
            currentOffset += Constants.SIZE_OF_SHORT;
            m_keyOffset = currentOffset;
            currentOffset += m_keyLength;
        }
        if (!m_newValueNull) {
            m_newValueLength = BitUtil.getShort(buffer, currentOffset);
            currentOffset += Constants.SIZE_OF_SHORT;
            m_newValueOffset = currentOffset;
            currentOffset += m_newValueLength;
        }
    }

    /**
     * Stores references to the caller's arrays without copying them. The value length comes from
     * newValue.length, and it is 0 when newValue is null.
     */
    void initNote(long pageNum, byte[] keyBuffer, int keyStart, int keyLengthm,
                  boolean keyNull, boolean keyInfinite, byte[] newValue) {
        m_pageNum = pageNum;
        m_keyBuffer = keyBuffer;
        m_keyStart = keyStart;
        m_keyLength = keyLengthm;
        m_keyNull = keyNull;
        m_keyInifinite = keyInfinite;
        m_newValueBuffer = newValue;
        m_newValueNull = newValue == null;
        m_newValueLength = newValue != null ? newValue.length : 0;
    }
}
