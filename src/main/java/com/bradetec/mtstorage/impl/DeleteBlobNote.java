package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Delete Blob Page note.
 *
 */
final class DeleteBlobNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo
{
	/**
	 * A scratch buffer of eight bytes for the dbkey, shared by every write of this note.
	 */
	byte[] m_scratchBuffer = new byte[8];
	/**
	 *	Note type identifier
     *  
	 */
	static final byte					NOTE_TYPE = 3;

	long								m_dbkey;


	/**
	 *	create a new null Note, to be filled by the initNote method.
	 */
	DeleteBlobNote()
	{
	}


	/**
	 *	get the Dbkey of the object that was allocated with the fragment
     * 
     * @return dbkey of the object that was allocated with the fragment
     */
	public long getDbkey()
	{
		return m_dbkey;
	}


	/**
     * implement IObjectsBufferNote.getPageNum(), used to determine the state 
     * of the page. it must be updated before the note is logged, so 
     * the page state will be restored from log to this certain point. 
     * 
     * @return the number of the expected page
	 */
	public long getPageNum()
	{
		return Dbkey.getPageNumber(m_dbkey);
	}


	/**
	 * @see com.bradetec.mtstorage.impl.IObjectsBufferNote#getSlotNum()
     *  
	 */
	public byte getSlotNum()
	{
		return Dbkey.getSlot(m_dbkey);
	}

	/**
	 *	write note to a stream.
     * 
     * @param writer  Stream to store note to.
     * 
     * @return wrote bytes number.
     * @throws IOException  Fail writing to a stream.
	 */
	public int writeNote(INoteWriter writer) throws IOException
	{
	    writer.write(NOTE_TYPE);
		
		BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
		writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
		
		// Always 9 bytes: the type byte plus the 8-byte dbkey.
		int totalLength = Byte.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE;

		return totalLength;
	}


	/**
	 *	initiate note object from byte array.
     *
     * @param buffer  The buffer to read note from.
     * @param offset  offset of note data in buffer.
	 */
	public void initNote(byte[] buffer, int offset)
	{
	    // The offset is just past the type byte, so the dbkey is the only field.
	    m_dbkey = BitUtil.getLong(buffer, offset);
	}
	
	/**
	 * Initiate this note with parameters.
     * 
     * @param dbkey  The dbkey of the Blob Page to be deleted.
     * 
     */
	void initNote(long dbkey)
	{
	    m_dbkey= dbkey;
	}

}
