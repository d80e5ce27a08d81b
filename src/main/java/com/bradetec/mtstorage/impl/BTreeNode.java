/*
 * Node whose entries map keys to next-level dbks, stored over an allocated buffer. The key buffer
 * begins one byte into the buffer's region and is one byte shorter. Lookups turn a key into a
 * position with findGreaterEqual, then read that entry's dbk. When doLog is set, creating a node
 * or removing a key writes a note, and the note ID is stored on the page.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.impl.BTreeAbstractBufferSupply.AllocatedBuffer;

import java.io.IOException;

final class BTreeNode extends BTreeAbstractNode {
    
    /**
     * Size of the leading byte kept before the key buffer. For a 100-byte region at offset 10,
     * keys occupy offsets 11 to 109.
     */
    private static final int KEY_BUFFER_OFFSET = 1;
    
    //////////////////////////////////////////////////////////////
    //
    // Constructor
    // 
    /////////////////////////////////////////////////////////////
    BTreeNode(
        Logger logger, // not null
        AllocatedBuffer allocatedBuffer, // not null
        boolean createNew,
        boolean uniqueIndex,
        BTreeSecondary secondary,
        boolean doLog
        ) throws IOException {
        
        super(
            logger,
            allocatedBuffer,
            uniqueIndex,
            allocatedBuffer.m_offset + KEY_BUFFER_OFFSET,
            allocatedBuffer.m_length - KEY_BUFFER_OFFSET,
            true,
            createNew,
            secondary);
        

        // Only brand-new nodes log a create note. Nodes opened over existing buffers write nothing
        // here.
        if(createNew && doLog) {
            BTreeCreateNodeNote note = new BTreeCreateNodeNote();
            note.initNote(allocatedBuffer.m_dbk, uniqueIndex);
            long noteID = logger.writeNote(note);
            allocatedBuffer.m_page.setNoteID(noteID);
        }
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Public methods
    // 
    /////////////////////////////////////////////////////////////
    void remove(
        BTreeKeyBuffer.BufferKey key,
        boolean doLog) throws IOException{
        
        // The position is looked up before deleting, so the note can capture the entry's 8-byte
        // value while it still exists.
        int position = m_keyBuffer.find(key);
        if(doLog) {
            m_btreeRemoveKeyNote.initNote(m_dbk, key.m_buffer, key.m_offset, key.m_length, key.m_isNull, key.m_isInfinite, m_keyBuffer.getValue(position, new byte[8]));
            long noteID = m_logger.writeNote(m_btreeRemoveKeyNote);
            m_page.setNoteID(noteID);
        }
        
        // The delete comes after the note is written and its ID set on the page.
        m_keyBuffer.delete(false, position);
    }
    
    long getFirstDbk() {
        return getNextLevelDbk(0);
    }
    
    long getLastDbk() {
        return getNextLevelDbk(m_keyBuffer.getNumEntries()-1);
    }
    
    long getNextLevelDbk(byte[] key) {
        return getNextLevelDbk(m_keyBuffer.findGreaterEqual(key));
    }
    
    long getNextLevelDbk(BTreeKeyBuffer.BufferKey key) {
        return getNextLevelDbk(m_keyBuffer.findGreaterEqual(key));
    }
    
    int getNextLevelPosition(BTreeKeyBuffer.BufferKey key) {
        return m_keyBuffer.findGreaterEqual(key);
    }
    
    long getNextLevelDbk(int position) {
        return m_keyBuffer.getNodeDbk(position);
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Attributes
    // 
    /////////////////////////////////////////////////////////////
    private BTreeRemoveKeyNote m_btreeRemoveKeyNote = new BTreeRemoveKeyNote();
}
