package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Holds the log-assigned note ID; subclasses define their own byte layout through writeNote and
 * initNote.
 */
abstract class AbstractNote implements INote
{
    long  m_noteID;
    
    /*
     * @see INote#setNoteID(long)
     */
    public void setNoteID(long noteID)
    {
        m_noteID = noteID;
    }

    /*
     * @see INote#getNoteID()
     */
    public long getNoteID()
    {
        return m_noteID;
    }
    
    /*
     * @see INote#getPageNum()
     */
    public abstract long getPageNum();
    
    // Length of note will vary from one subclass to another
    public abstract int writeNote(INoteWriter writer) throws IOException;
    
    /**
     * This is for initializing the note when read from the Log.
     */
    public abstract void initNote(byte noteBytes[], int offset);
}
