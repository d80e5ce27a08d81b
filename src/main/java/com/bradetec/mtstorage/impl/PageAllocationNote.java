package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Records an allocated page.
 * <pre>
 * |Length|NoteType|  PageNum |Length|
 *   4        1         8        4
 * </pre>
 */
final class PageAllocationNote extends AbstractNote
        implements INote, IRedoNoteInfo
{
    /**
     * Referenced by NoteFactory as this note's type code.
     */
    static final byte NOTE_TYPE = 5;

    byte[] m_scratchBuffer;
    long   m_allocatedPage;

    PageAllocationNote()
    {
        m_scratchBuffer = new byte[8];
    }

    /**
     * Page to be written.
     * @return Always 0; this note is not applied to a single page.
     */
    @Override
    public long getPageNum()
    {
        return 0L;
    }

	/**
	 * Write the note to storage.
	 *
	 * @param noteWriter  The noteWriter used to write the note to storage.
	 * @return The number of bytes written.
	 * @throws IOException
	 */
    @Override
    public int writeNote (INoteWriter noteWriter) throws IOException
    {
		noteWriter.write(NOTE_TYPE);
        BitUtil.putLong(m_scratchBuffer, 0, m_allocatedPage);
		noteWriter.write(m_scratchBuffer, 0, 8);
		// The type byte plus the 8-byte page number; NoteWriter adds the 8 bytes of the two length
		// fields.
		return 1 + 8; // 8 for the allocated page.
	}

  	/**
  	 * Implements the init for the note from data and offset passed in.
  	 *
  	 * @param indexBuffer  the data buffer.
  	 * @param indexBufferOffset  The offset in the data buffer to the note data.
  	 */
    @Override
    public void initNote (byte[] indexBuffer, int indexBufferOffset)
    {
        // The offset points past the type byte, at the page number.
        m_allocatedPage = BitUtil.getLong(indexBuffer, indexBufferOffset);
    }

    void initNote(long allocatedPage)
    {
        m_allocatedPage = allocatedPage;
    }
}
