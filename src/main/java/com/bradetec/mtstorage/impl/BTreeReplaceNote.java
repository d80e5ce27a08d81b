/*
 * Writes and parses a redo note, type 17, that records a key/value replacement on one B-tree page.
 * On the writing side, initNote(pageNum, ...) stores the key region and the new and old value
 * arrays. writeNote then emits the type, the page number and a flag byte whose bits mark a null
 * key, an infinite key, a null new value and a null old value, followed only by the sections whose
 * flags are clear. On the reading side, initNote(buffer, offset) decodes that same layout in place
 * by recording offsets into the buffer, and getKey wraps the key bytes where they lie.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final  class  BTreeReplaceNote extends AbstractNote implements BTreeNoteInterface,
        IRedoNoteInfo {
    
    /**
     * Bit 0 representing null key.
     */
    private static final byte KEY_NULL = 1;

    /**
     * Bit 1 representing infinite key.
     */
    private static final byte KEY_INIFINITE = 2;


    /**
     * Bit 2 representing null new value.
     */
    private static final byte NEW_VALUE_NULL = 4;
    
    /**
     * Bit 3 representing null old value.
     */
    private static final byte OLD_VALUE_NULL = 8;

    static final byte NOTE_TYPE = 17;
    
    /**
     * Reused to encode the page number and each 16-bit length before it is written; eight bytes
     * fits the largest field, the long.
     */
    byte[] m_scratchBuffer = new byte[8];
    
    long m_pageNum; 
    //For writing to the note buffer
    byte[] m_keyBuffer;
    int m_keyStart;  
    int m_keyLength;
    boolean m_keyNull;
    boolean m_keyInifinite; 
    //For reading from the note buffer
    int m_keyOffset;
    
    byte[] m_newValueBuffer;
    boolean m_newValueNull;
    int m_newValueLength;
    int m_newValueOffset;

    //For writing to the note buffer
    byte[] m_oldValueBuffer;
    boolean m_oldValueNull;
    int m_oldValueLength;
    int m_oldValueOffset;

    /**
     * Set only by the reading initNote; getKey takes the key bytes from here starting at
     * m_keyOffset.
     */
    byte[] m_noteBuffer;  
  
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

        // Each set bit tells the reader to skip the matching section; a null or infinite key
        // writes no key section at all.
        byte flags = 0;
        if (m_keyNull) { 
            flags |= KEY_NULL;
        }
        if (m_keyInifinite) {
            flags |= KEY_INIFINITE;
        }
        if (m_newValueNull) {
            flags |= NEW_VALUE_NULL;
        }
        if (m_oldValueNull) {
            flags |= OLD_VALUE_NULL;
        }
        
        writer.write(flags);
        
        // Counts the type byte, the flag byte and the 8-byte page number already written.
        int currentLength = 1 + 1 + 8;
        
        if (!m_keyNull && !m_keyInifinite) {
            // Key start and all lengths are written as 16-bit shorts, so each must fit in a short
            // for the reader to get it back.
            BitUtil.putShort(m_scratchBuffer, 0, (short)(m_keyStart));
            writer.write(m_scratchBuffer, 0, 2);
            currentLength += 2;

            BitUtil.putShort(m_scratchBuffer, 0, (short)(m_keyLength));
            writer.write(m_scratchBuffer, 0, 2);
            currentLength += 2;

            writer.write(m_keyBuffer, m_keyStart, m_keyLength);
            currentLength += m_keyLength;
        }
        
        if ( !m_newValueNull) {

            BitUtil.putShort(m_scratchBuffer, 0, (short)m_newValueLength);
            writer.write(m_scratchBuffer, 0, 2);
            currentLength += 2;

            writer.write(m_newValueBuffer, 0, m_newValueLength);
            currentLength += m_newValueLength;
        }
        
        if ( !m_oldValueNull) {

            BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldValueLength);
            writer.write(m_scratchBuffer, 0, 2);
            currentLength += 2;

            writer.write(m_oldValueBuffer, 0, m_oldValueLength);
            currentLength += m_oldValueLength;
        }
        
        // Example: a 3-byte key, a 5-byte new value and a null old value give 10 + 2 + 2 + 3 + 2 +
        // 5 = 24 bytes.
        return currentLength;
    }

    public void initNote(byte[] buffer, int offset) {

        m_noteBuffer = buffer;
        
        int currentOffset = offset;
        // Parsing starts at the page number, so offset must point just past the type byte that
        // writeNote writes first.
        m_pageNum = BitUtil.getLong(buffer, currentOffset);
        currentOffset += 8;

        m_keyNull = (buffer[currentOffset] & KEY_NULL) != 0;
        m_keyInifinite = (buffer[currentOffset] & KEY_INIFINITE) != 0;
        m_newValueNull = (buffer[currentOffset] & NEW_VALUE_NULL) != 0;
        m_oldValueNull = (buffer[currentOffset] & OLD_VALUE_NULL) != 0;

        ++currentOffset;
        
        // Sections are read in the same order and under the same flags that writeNote uses; the
        // stored key start is kept, but the key bytes are found through m_keyOffset in this
        // buffer.
        if (!m_keyNull && !m_keyInifinite) 
        {
            m_keyStart = BitUtil.getShort(buffer, currentOffset);
            currentOffset += 2;
            m_keyLength = BitUtil.getShort(buffer, currentOffset);
            currentOffset += 2;
            m_keyOffset = currentOffset;
            currentOffset += m_keyLength;
        }

        if ( !m_newValueNull) {
            m_newValueLength = BitUtil.getShort(buffer, currentOffset);
            currentOffset += 2;
            m_newValueOffset = currentOffset;
            currentOffset += m_newValueLength;
        }

        if ( !m_oldValueNull) {
            m_oldValueLength = BitUtil.getShort(buffer, currentOffset);
            currentOffset += 2;
            m_oldValueOffset = currentOffset;
            currentOffset += m_oldValueLength;
        }
    }  
    
    BTreeKeyBuffer.BufferKey getKey() {
        // Meaningful only after initNote(buffer, offset), since only that method sets m_noteBuffer
        // and m_keyOffset.
        return new BTreeKeyBuffer.BufferKey(
                m_noteBuffer, 
                m_keyOffset, 
                m_keyLength,
                m_keyInifinite,
                m_keyNull);        
    }

    void initNote(
            long pageNum,
            byte[] keyBuffer,
            int keyStart,
            int keyLength,
            boolean keyNull,
            boolean keyInfinite,
            byte[] newValue,
            byte[] oldValue) {

        m_pageNum = pageNum;
        m_keyBuffer = keyBuffer;
        m_keyStart = keyStart;
        m_keyLength = keyLength;
        m_keyNull = keyNull;
        m_keyInifinite = keyInfinite;
        
        // Value arrays are kept by reference and written whole; a null array sets its null flag
        // and a length of zero.
        m_newValueBuffer = newValue;
        m_newValueNull = (newValue == null);
        m_newValueLength = newValue != null ? newValue.length : 0;
        
        m_oldValueBuffer = oldValue;
        m_oldValueNull = (oldValue == null);
        m_oldValueLength = oldValue != null ? oldValue.length : 0;
    }    
   
}
