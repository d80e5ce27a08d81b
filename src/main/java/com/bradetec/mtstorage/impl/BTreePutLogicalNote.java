package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * This notes contains information about a put operation.  This information
 * is used in redo and also in undo.
 */
final class BTreePutLogicalNote extends LogicalNote implements BTreeNoteInterface {
    
    // note type for this class. 
    static final byte NOTE_TYPE = 57;
    
    /**
     * Bit flags packed into one byte after the start marker; initNote reads them back with the
     * same masks.
     */
    private static final byte KEY_NULL              = (byte)1;
    private static final byte NEW_VALUE_NULL        = (byte)2;
    private static final byte HAS_OLD_VALUE         = (byte)4;
    private static final byte OLD_VALUE_NULL        = (byte)8;
    private static final byte VALUE_ALREADY_EXISTED = (byte)0x10;

    // the tree
    private long m_treeDbk;
    
    // new key or null
    private boolean m_keyNull;
    private byte[] m_key;
    private int m_keyLength;
    private int m_keyOffset;
    
    // the new value or null
    private boolean m_valueNull;
    private byte[] m_value;
    private int m_valueLength;
    private int m_valueOffset;
    
    // true if the value had an old value.
    private boolean m_hasOldValue;

    // old value or null if this was a new value, not a replace
    private boolean m_oldValueNull;
    private byte[] m_oldValue;
    private int m_oldValueLength;
    private int m_oldValueOffset;
    
    // true if the value was already in at least one leaf page
    private boolean m_valueExisted;
    
    /**
     * constructor
     *
     */
    public BTreePutLogicalNote() {
        super();
    }


    /**
     * return the note type
     *
     * @return the note type
     */
    byte getType() {
        return NOTE_TYPE;
    }
    
    /**
     * write the note
     *
     * @param writer note writer
     *
     * @return the count of bytes written
     *
     * @exception IOException if something went wrong writing
     */
    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(getType());
        writer.write(m_start ? (byte)1 : 0);
        int noteLength = 2;
        
        // A start note is only the type byte and the start byte, 2 bytes in all.
        if (!m_start) {
            byte flags = 0;
            if (m_keyNull) {
                flags |= KEY_NULL;
            }
            if (m_valueNull) {
                flags |= NEW_VALUE_NULL;
            }
            if (m_hasOldValue) {
                flags |= HAS_OLD_VALUE;
            }
            if (m_oldValueNull) {
                flags |= OLD_VALUE_NULL;
            }
            if (m_valueExisted) {
                flags |= VALUE_ALREADY_EXISTED;
            }
            
            writer.write(flags);
            noteLength++;
            
            if (!m_keyNull) {
                // Lengths are written as shorts, so keys and values must stay at most 32767 bytes
                // or the length read back is wrong.
                BitUtil.putShort(m_scratchBuffer, 0, (short)m_keyLength);
                writer.write(m_scratchBuffer, 0, 2);
                noteLength += 2;
            
                writer.write(m_key, 0, m_keyLength);
                noteLength += m_keyLength;
            }
            
            if (!m_valueNull) {
                BitUtil.putShort(m_scratchBuffer, 0, (short)m_valueLength);
                writer.write(m_scratchBuffer, 0, 2);
                noteLength += 2;
            
                writer.write(m_value, 0, m_valueLength);
                noteLength += m_valueLength;
            }
            
            // The old value is written only when it is present and flagged; initNote has to use
            // the same rule or every field after it is read at the wrong offset.
            if (!m_oldValueNull && m_hasOldValue) {
                BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldValueLength);
                writer.write(m_scratchBuffer, 0, 2);
                noteLength += 2;
            
                writer.write(m_oldValue, 0, m_oldValueLength);
                noteLength += m_oldValueLength;
            }
            
            // A 4-byte key, 6-byte value and no old value give 2+1+2+4+2+6+8+8 = 33 bytes.
            BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
            writer.write(m_scratchBuffer, 0, 8);
            noteLength += 8;
            
            BitUtil.putLong(m_scratchBuffer, 0, m_treeDbk);
            writer.write(m_scratchBuffer, 0, 8);
            noteLength += 8;
        }
        
        return noteLength;
    }
    
    /** 
     * init the note from the passed in buffer
     *
     * @param buffer buffer for note
     * @param offset offset of note into the buffer
     */
    public void initNote(byte[] buffer, int offset) {
        int cntr = offset;
        // The offset points past the type byte; the type byte is not read here.
        m_start = buffer[cntr++] == 1;
        
        if (!m_start) {
            m_keyNull = (buffer[cntr] & (int)(KEY_NULL)) != 0;
            m_valueNull = (buffer[cntr] & (int)(NEW_VALUE_NULL)) != 0;
            m_oldValueNull = (buffer[cntr] & (int)(OLD_VALUE_NULL)) != 0;
            m_hasOldValue = (buffer[cntr] & (int)HAS_OLD_VALUE) != 0;
            m_valueExisted = (buffer[cntr] & (int)VALUE_ALREADY_EXISTED) != 0;
            cntr ++;
            
            if (!m_keyNull) {
                // use the passed in buffer to get the key
                m_key = buffer;
                m_keyLength = BitUtil.getShort(buffer, cntr);
                cntr += 2;
                m_keyOffset = cntr;
                cntr += m_keyLength;
            } 
            
            if (!m_valueNull) {
                m_value = buffer;
                m_valueLength = BitUtil.getShort(buffer, cntr);
                cntr += 2;
                m_valueOffset = cntr;
                cntr += m_valueLength;
            }
            
            if (!m_oldValueNull && m_hasOldValue) {
                m_oldValue = buffer;
                m_oldValueLength = BitUtil.getShort(buffer, cntr);
                cntr += 2;
                m_oldValueOffset = cntr;
                cntr += m_oldValueLength;
            }
            
            m_transactionNum = BitUtil.getLong(buffer, cntr);
            cntr += 8;
            
            m_treeDbk = BitUtil.getLong(buffer, cntr);
        }
        else {
            // Start notes carry no transaction or tree, so both are set to 0.
            m_transactionNum = 0;
            m_treeDbk = 0;
        }
    }
        
    /**
     * init the note as a start
     *
     */
    void initNote() {
        m_start = true;
    }
    
    /**
     * init the note as an end
     *
     * @param transactionNum transaction number
     * @param treeDbk dbk for tree
     * @param key the key
     * @param value the value
     * @param hasOldValue true if there was an old value
     * @param oldValue the old value if there was one
     * @param valueExisted if true, the value was already in this tree
     */
    void initNote(long transactionNum, long treeDbk, byte key[], byte value[], boolean hasOldValue, byte[] oldValue, boolean valueExisted) {
        // Arrays are kept by reference, with offset 0 left from construction; the caller must not
        // change them before the note is written.
        m_transactionNum = transactionNum;
        m_start = false;
        m_treeDbk = treeDbk;
        m_keyNull = key == null;
        m_keyLength = key == null ? 0 : key.length;
        m_valueNull = value == null;
        m_valueLength = value == null ? 0 : value.length;
        m_hasOldValue = hasOldValue;
        m_oldValueNull = oldValue == null;
        m_oldValueLength = oldValue == null ? 0 : oldValue.length;
        m_key = key;
        m_value = value;
        m_oldValue = oldValue;
        m_valueExisted = valueExisted;
    }

    /**
     * return the key of this note or null if there isn't one
     *
     * @return the key if it exists
     */
    byte[] getKey() {
        if (m_keyNull) {
            return null;
        }
        else {
            return m_key;
        }
    }
    
    /**
     * return the key length
     *
     * @return key length
     */
    int keyLength() {
        return m_keyLength;
    }
    
    /**
     * return the key offset
     *
     * @return key offset
     */
    int keyOffset() {
        return m_keyOffset;
    }
    
    /**
     * return the new value of this note or null if there isn't one
     *
     * @return the new value if it exists
     */
    byte[] getValue() {
        if (m_valueNull) {
            return null;
        }
        else {
            return m_value;
        }
    }
    
    /**
     * get the value length
     *
     * @return the value length
     */
    int valueLength() {
        return m_valueLength;
    }
    
    /**
     * get the value offset
     *
     * @return the value offset
     */
    int valueOffset() {
        return m_valueOffset;
    }
    
    /**
     * get the has old value flag
     *
     * @return has old value flag
     */
    boolean hasOldValue() {
        return m_hasOldValue;
    }
    
    /**
     * return the old value or null if there isn't one
     *
     * @return the old value
     */
    byte[] getOldValue() {
        if (m_oldValueNull) {
            return null;
        }
        else {
            return m_oldValue;
        }
    }
    
    /**
     * return the old value length
     *
     * @return the old value length
     */
    int oldValueLength() {
        return m_oldValueLength;
    }
    
    /**
     * return the old value offset
     *
     * @return the old value offset
     */
    int oldValueOffset() {
        return m_oldValueOffset;
    }
    
    /**
     * get the m_valueExisted flag
     *
     * @return the m_valueExisted flag
     */
    boolean valueExisted() {
        return m_valueExisted;
    }
    
    /**
     * get the tree dbk
     *
     * @return tree dbk
     */
    public long getBTreeDbk() {
        return m_treeDbk;
    }

    /**
     * create a string
     *
     * @return stringified tree note
     */
    public String toString() {
        return getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start + " tree page: " + m_treeDbk;
    }
}
