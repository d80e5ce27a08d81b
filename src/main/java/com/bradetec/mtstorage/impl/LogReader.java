package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Reads the notes of the virtual log forward or backward.
 */
final class LogReader
{
	/**
	 * Not read anywhere in this class.
	 */
	private static final boolean ASSERT_MODE = false;
	
    private VirtualLogFile m_virtualLog;
    private NoteWriter     m_noteWriter;

    private long          m_nextNote;
    private LogPage       m_currentPage;
    private byte[]        m_scratchBuffer;
    private int           m_offsetInCurrentBuffer;

    /**
     * null means not yet positioned, so the first read positions at m_nextNote. TRUE means placed
     * before a note for forward reads, FALSE means placed after a note for backward reads.
     */
    private Boolean       m_positionedBefore;

    //----------------------------------------------------------------------------

    LogReader(NoteWriter noteWriter, long firstNoteID)
    {
        init(noteWriter);
        reposition(firstNoteID);
    }

    //----------------------------------------------------------------------------

    LogReader(NoteWriter noteWriter)
    {
        init(noteWriter);
    }

    //----------------------------------------------------------------------------

    LogReader createClone()
    {
        LogReader clone = new LogReader(m_noteWriter);

        clone.m_nextNote                 = m_nextNote;
        // The page object is shared with the clone, not copied. The scratch buffer is not shared,
        // because init gives the clone its own.
        clone.m_currentPage              = m_currentPage;
        clone.m_offsetInCurrentBuffer    = m_offsetInCurrentBuffer;
        clone.m_positionedBefore         = m_positionedBefore;

        return clone;
    }

    //----------------------------------------------------------------------------

    void init(NoteWriter noteWriter)
    {
        // We must be able to store any kind of note length.
        m_scratchBuffer = new byte[4];
        m_noteWriter = noteWriter;
        m_virtualLog = m_noteWriter.getVirtualLog();
    }

    //----------------------------------------------------------------------------

    void reposition(long firstNoteID)
    {
        m_nextNote              = firstNoteID;
        m_currentPage           = null;
        // The offset starts past the page header. The real position is only set on the first
        // getNext or getPrev.
        m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH;
        m_positionedBefore      = null;
    }

    //----------------------------------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------------------------------

    INote getNext()
            throws IOException
    {
        if (m_positionedBefore == null)
        {
            // The first call positions at the note given to reposition.
            positionBefore(m_nextNote, true);
        }
        else if (m_positionedBefore == false)
        {
            // The reader last went backward, so it moves to the note after the current point
            // before reading forward.
            positionBefore(VirtualLogFile.pageNumAndOffsetToNextNoteID(m_currentPage.getPageNum(), m_offsetInCurrentBuffer), true);
        }

        return readNoteForward();
    }

    //----------------------------------------------------------------------------

    INote getPrev()
            throws IOException
    {

        if (m_positionedBefore == null)
        {
            positionAfter(m_nextNote);
        }
		// If getNext had been called just before,
		// we need to compensate for that call
        else if (m_positionedBefore == true)
        {
            // The last getNext left the position after a note. This moves to the end of the note
            // before it, so the same note is not returned again.
            positionAfterPrevNote(VirtualLogFile.pageNumAndOffsetToNoteID(m_currentPage.getPageNum(), m_offsetInCurrentBuffer));
        }

        return readNoteBackward();
    }

    //----------------------------------------------------------------------------
    // PRIVATE METHODS
    //----------------------------------------------------------------------------

    // Read next note ID forward from the current position.
    //
    // INVARIANTS BEFORE ENTRY
    // m_positionedBefore = true
    //
    // INVARIANTS AFTER EXIT
    // m_positionedBefore = true
    //
    private INote readNoteForward()
            throws IOException
    {
        long nextNoteID = VirtualLogFile.pageNumAndOffsetToNoteID(m_currentPage.getPageNum(), m_offsetInCurrentBuffer);
        // At the very end of a page, the next note really starts after the header of the next
        // page. The ID is moved past that header to match.
        if (m_offsetInCurrentBuffer == LogPage.PAGE_LENGTH)
            nextNoteID += LogPageHeader.HEADER_LENGTH;

        // This assumes that the header is only 8 bytes.
        readForward(m_scratchBuffer, 0, 4);
        // Note that readForward auto-magically updated m_currentPage and the offset.
        int noteLength = BitUtil.getInt(m_scratchBuffer, 0) - LogPageHeader.HEADER_LENGTH;
        byte[] noteBuffer = new byte[noteLength];
		readForward(noteBuffer, 0, noteLength);

        // Read footer info (which is just last 4 byte int with note length).
        readForward(m_scratchBuffer, 0, 4);

        // The first body byte is the note type; the note content starts at offset 1.
        INote note = NoteFactory.createNote(noteBuffer[0], noteBuffer, 1);
        note.setNoteID(nextNoteID);

        return note;
    }

    //----------------------------------------------------------------------------
    // Read next note ID backward from the current position.
    //
    // INVARIANTS BEFORE ENTRY
    // m_positionedBefore = false
    //
    // INVARIANTS AFTER EXIT
    // m_positionedBefore = false
    //
    private INote readNoteBackward()
            throws IOException
    {
        // Read footer info. m_currentPage is updated automagically.
        readBackward(m_scratchBuffer, 0, 4);
        // The footer has the same value as the header, so the body length is found the same way as
        // when reading forward.
        int noteLength = BitUtil.getInt(m_scratchBuffer, 0) - LogPageHeader.HEADER_LENGTH;
        byte[] noteBuffer = new byte[noteLength];
        readBackward(noteBuffer, 0, noteLength);

        // Read header info; readBackward auto-magically updated m_currentPage and the offset.
        readBackward(m_scratchBuffer, 0, 4);

        // The note starts right after the current position, as in getNext.
        INote note = NoteFactory.createNote(noteBuffer[0], noteBuffer, 1);
        note.setNoteID(VirtualLogFile.pageNumAndOffsetToNextNoteID(m_currentPage.getPageNum(), m_offsetInCurrentBuffer));

        return note;
    }

    //----------------------------------------------------------------------------

    //
    // INVARIANTS BEFORE ENTRY
    // m_positionedBefore = true
    //
    // INVARIANTS AFTER ENTRY
    // m_positionedBefor = false
    //
    private void positionAfterPrevNote(long noteID) throws IOException{
        m_positionedBefore = Boolean.FALSE;
        // The position is the last byte of the earlier note, which matches readBackward treating
        // the offset as inclusive.
        long prevID = VirtualLogFile.prevNoteID(noteID);
        long pageNum = VirtualLogFile.noteIDPageNum(prevID);
        m_offsetInCurrentBuffer = VirtualLogFile.noteIDOffestInPage(prevID);
        m_currentPage = m_virtualLog.getPageContent(pageNum);
    }

    //----------------------------------------------------------------------------

    //
    // INVARIANTS BEFORE ENTRY
    // m_positionedBefore = true
    //
    // INVARIANTS AFTER ENTRY
    // m_positionedBefor = true after the new position is set if setDirection == true
    //                     is left unchanged if setDirection == false
    //
    private void positionBefore(long noteID, boolean setDirection) throws IOException
    {
        if (setDirection)
            m_positionedBefore = Boolean.TRUE;
        m_currentPage = m_virtualLog.getPageContent(VirtualLogFile.noteIDPageNum(noteID));
        m_offsetInCurrentBuffer = VirtualLogFile.noteIDOffestInPage(noteID);
    }

    //----------------------------------------------------------------------------

    //
    // INVARIANTS BEFORE ENTRY
    // m_positionedBefore = true
    //
    // INVARIANTS AFTER EXIT
    // m_positionedBefor = false
    //
    private void positionAfter(long noteID)
            throws IOException
    {
        m_positionedBefore = Boolean.FALSE;
        // positionBefore is told not to change m_positionedBefore, so the FALSE set just above
        // stays.
        positionBefore(noteID, false);
        readForward(m_scratchBuffer, 0, 4);
        int noteLength = BitUtil.getInt(m_scratchBuffer, 0);
        // The full length includes the header and footer, so noteLength - 1 points at the note's
        // last byte.
        long noteEnd = VirtualLogFile.calcNoteIDOffset(noteID, noteLength - 1);
        positionBefore(noteEnd, false);
    }

    //----------------------------------------------------------------------------

    private void readForward(byte[] destinyBuffer, int offset, int length)
            throws IOException
    {
        int bytesNeeded = length;
        int byteCount;

        int destinyOffset = offset;

        byte xbuffer[] = m_currentPage.getBuffer();
        int availableBufferBytes;

        while (bytesNeeded > 0) {
            // Only at the page end does the read move on to the next page, and then it skips that
            // page's header.
            if (m_offsetInCurrentBuffer == LogPage.PAGE_LENGTH){
                m_currentPage = m_virtualLog.getPageContent(m_currentPage.getPageNum() + 1);
                xbuffer = m_currentPage.getBuffer();
                m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH;
            }
            availableBufferBytes = LogPage.PAGE_LENGTH - m_offsetInCurrentBuffer;
            byteCount = Constants.MIN(availableBufferBytes, bytesNeeded);

            System.arraycopy(xbuffer, m_offsetInCurrentBuffer, destinyBuffer, destinyOffset, byteCount);

            m_offsetInCurrentBuffer += byteCount;

            bytesNeeded -= byteCount;
            destinyOffset += byteCount;
        }
    }

    //----------------------------------------------------------------------------

    private void readBackward(byte[] destinyBuffer, int offset, int length)
            throws IOException
    {
        int bytesCount;
		int bytesNeeded = length;

        byte buffer[] = m_currentPage.getBuffer();

        while (bytesNeeded > 0){
            /* The max number of bytes that can be read from the current page to refill the destinyBuffer.
             * This includes the marker bytes ending the log.
             * */
            int bytesAvailable = m_offsetInCurrentBuffer+1 - LogPageHeader.HEADER_LENGTH;
			bytesCount = Constants.MIN(bytesNeeded, bytesAvailable);

            // Pages are read last to first, so each piece fills the destination from its end
            // toward its start.
            System.arraycopy(buffer, (m_offsetInCurrentBuffer - bytesCount)+1, destinyBuffer, (offset + bytesNeeded) - bytesCount, bytesCount);

            bytesNeeded -= bytesCount;
            m_offsetInCurrentBuffer -= bytesCount;
            if ((m_offsetInCurrentBuffer -  LogPageHeader.HEADER_LENGTH) < 0){
				// check if we are not going past first page
                long nextToRead = m_currentPage.getPageNum()-1;
                if (nextToRead >= 0){
                    m_currentPage = m_virtualLog.getPageContent(m_currentPage.getPageNum()-1);
                    buffer = m_currentPage.getBuffer();
                    // set at the end..
                    m_offsetInCurrentBuffer = LogPage.PAGE_LENGTH-1;   // the max offset that we read would include end markers
                }
				else {
                    // we reached the first page
                    if (bytesNeeded > 0)
						throw new Error("Tried to read before the log's beginning.");
					else{
				  		// set m_offsetInCurrentBuffer just before the page's payload
						m_offsetInCurrentBuffer = LogPageHeader.HEADER_LENGTH -1;
					}
				}
            }
        }


    }
}
