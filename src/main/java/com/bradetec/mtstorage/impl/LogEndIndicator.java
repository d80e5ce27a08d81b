package com.bradetec.mtstorage.impl;

/**
 * Holds most recent info about note ids.
 * 
 *
 */
final class LogEndIndicator
{
    /**
     * Last and next note ids are always set together, and the committed length is derived from the
     * next id.
     */
    private  long m_LastNoteID;
    
    private  long m_NextNoteID;
    
    private  long m_committedLogLength;
    
    LogEndIndicator(long last, long next)
    {
        m_LastNoteID = last;
        m_NextNoteID = next;
        
    }
    
    long getNextNoteID()
    {
        return m_NextNoteID;
    }
    
    long getLastWrittenNoteID()
    {
        return m_LastNoteID;
    }
    
    long getCommittedLength()
    {
        return m_committedLogLength;
    }
    
    /**
     * This must be called again after setNoteIDInfo changes the ids, because it is not recomputed
     * automatically.
     */
    void calcLogCommittedLength()
    {
        // Calculates the committed log length (first empty location in the log).
        m_committedLogLength = VirtualLogFile.prevNoteID(m_NextNoteID) + 1; 
    }
    
    /**
     * This does not update the committed length.
     */
    void setNoteIDInfo(long last, long next)
    {
        m_LastNoteID = last;
        m_NextNoteID = next;
    }
    
}
