package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreePageBufferSupply extends BTreeAbstractBufferSupply {

    //////////////////////////////////////////////////////////////
    //
    // Constructor
    // 
    /////////////////////////////////////////////////////////////
    BTreePageBufferSupply(PageManager pageManager) {
        m_pageManager = pageManager;
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Implementation of BTreeAbstractBufferSupply methods
    // 
    /////////////////////////////////////////////////////////////
    AllocatedBuffer allocateBuffer(
        long transactionNum, 
        long useThisPage) throws IOException {
        DataPage page = null;
        // A page number of 0 means take a free page; otherwise the given page is reused for
        // writing.
        if(useThisPage == 0) {
            page = m_pageManager.getFreePage(transactionNum).m_page;
        }else {
            page = (DataPage)m_pageManager.getForWrite(useThisPage);
        }
        ObjectsBuffer objectsBuffer = (ObjectsBuffer)page.getContentBuffer();
        
        int nodeLength = objectsBuffer.getFreeSpace();
        // Take all page
        byte slot = objectsBuffer.allocate((short)nodeLength, 0, true, true, false, (byte)0, nodeLength);
        if(slot != 0) {
            // Anything other than slot 0 means the page was not empty, which getBuffer cannot
            // handle because it always reads slot 0.
            throw new Error("slot must be 0");
        }
        ObjectFragment fragment = objectsBuffer.getObjectFragment((byte)0);
        return new AllocatedBuffer(page.getBuffer(), fragment.getPayloadOffset(), nodeLength, page.getPageNum(), page);
    }
    
    long getBufferNoteID(long dbk) throws IOException {
        DataPage page = (DataPage)m_pageManager.getForRead(dbk);
        return page.getNoteID();
    }
    
    /**
     * It is guaranteed that it will be called on the same dbk only until previous call completed.
     */
    AllocatedBuffer getBuffer(
        long dbk, 
        boolean forUpdate) throws IOException {
        DataPage page = (DataPage)(forUpdate ? m_pageManager.getForWrite(dbk): m_pageManager.getForRead(dbk));
        ObjectsBuffer objectsBuffer = (ObjectsBuffer)page.getContentBuffer();
        ObjectFragment fragment = objectsBuffer.getObjectFragment((byte)0);
        
        // The node length comes from the stored object length, which matches the free space taken
        // in allocateBuffer.
        AllocatedBuffer buffer = new AllocatedBuffer(page.getBuffer(), fragment.getPayloadOffset(), (int)fragment.getObjectLength(), page.getPageNum(), page);
        buffer.m_cachedState = objectsBuffer.getCachedState();
        return buffer;
    }
    
    /**
     * It is guaranteed that it will be called on the same dbk only until previous call completed.
     */
    void doneUpdateBuffer(
        AllocatedBuffer allocatedBuffer, 
        long transaction) throws IOException{
        // The page is fetched for write again before the cached state is stored and the update is
        // finished.
        m_pageManager.getForWrite(allocatedBuffer.m_dbk);
        ObjectsBuffer objectsBuffer = (ObjectsBuffer)allocatedBuffer.m_page.getContentBuffer();
        objectsBuffer.setCachedState(allocatedBuffer.m_cachedState);
        // The byte 3 is passed through to doneUpdate unchanged.
        m_pageManager.doneUpdate(allocatedBuffer.m_page, (byte)3, transaction);
    }
    
    /**
     * It is not guaranteed that it will be called on the same dbk only until previous call completed,
     * it is just guaranteed that no call will happen while doneUpdateBuffer is being called.
     */
    void releaseBuffer(
        AllocatedBuffer allocatedBuffer, 
        long transaction) throws IOException {
        ObjectsBuffer objectsBuffer = (ObjectsBuffer)allocatedBuffer.m_page.getContentBuffer();
        // Deleting slot 0 frees the node's space, and doneUpdateBuffer then finishes the page
        // update under the given transaction.
        objectsBuffer.delete((byte)0);
        doneUpdateBuffer(allocatedBuffer, transaction);
    }
    
    void setCachedState(AllocatedBuffer buffer) {
        // Stores the state on the page without finishing an update; doneUpdateBuffer does that.
        ObjectsBuffer objectsBuffer = (ObjectsBuffer)buffer.m_page.getContentBuffer();
        objectsBuffer.setCachedState(buffer.m_cachedState);
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Members
    // 
    /////////////////////////////////////////////////////////////
    PageManager m_pageManager;
}
