/*
 * Memory-only buffer supply. Each allocation creates a fresh page-sized array under the next
 * sequential dbk, starting at 0. The arrays live in one map and each dbk's cached state in a
 * second map. Nothing is logged or written: getBufferNoteID always returns 0, and the transaction
 * and useThisPage arguments are ignored.
 */
package com.bradetec.mtstorage.impl;

import java.util.HashMap;

// Implementation is simple - no buffers caching

final class BTreeMemoryBufferSupply extends BTreeAbstractBufferSupply {

    private static final int BUFFER_SIZE = Page.PAGE_LENGTH;
    private HashMap m_bufferTable = new HashMap();
    private HashMap m_cachedStates = new HashMap();
    private long m_nextDbk = 0;

    //////////////////////////////////////////////////////////////
    //
    // implementation of BTreeAbstractBufferSupply methods
    //
    //////////////////////////////////////////////////////////////
    
    AllocatedBuffer allocateBuffer(long transNum, long useThisPage) {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Dbks only ever increase, so a released dbk is never handed out again.
        long newDbk = m_nextDbk++;
        m_bufferTable.put(new Long(newDbk), buffer);
        return new AllocatedBuffer(buffer, 0, BUFFER_SIZE, newDbk, null);
    }
    
    long getBufferNoteID(long dbk) {
        return 0;
    }
    
    AllocatedBuffer getBuffer(long dbk, boolean forUpdate) {
        Long dbkO = new Long(dbk);
        // A dbk that was never allocated or was already released yields a buffer wrapping a null
        // array.
        AllocatedBuffer buffer = new AllocatedBuffer((byte[])m_bufferTable.get(dbkO), 0, BUFFER_SIZE, dbk, null);
        buffer.m_cachedState = m_cachedStates.get(dbkO);
        return buffer;
    }
    
    void doneUpdateBuffer(AllocatedBuffer allocatedBuffer, long transaction) {
        // The node bytes already live in the shared array, so finishing an update only has to
        // store the cached state.
        m_cachedStates.put(new Long(allocatedBuffer.m_dbk), allocatedBuffer.m_cachedState);
    }
    
    void releaseBuffer(AllocatedBuffer allocatedBuffer, long transaction) {
        Long dbkO = new Long(allocatedBuffer.m_dbk);
        m_bufferTable.remove(dbkO);
        m_cachedStates.remove(dbkO);
    }
    
    void setCachedState(AllocatedBuffer buffer) {
        m_cachedStates.put(new Long(buffer.m_dbk), buffer.m_cachedState);
    }
}
