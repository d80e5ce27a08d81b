package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Delete logical note.
 *
 */
class DeleteLogicalNote extends LogicalNote implements IVisibleDbkLogicalNote
{

	/**
	 * NOTE_TYPE used for the logical note type in mark-deleted state
     * 
     */
	protected static byte  NOTE_TYPE =  51;

	/**
	 * The dbk of the object to be deleted
     * 
     */

	long 	m_dbkey;

	private boolean m_useThisDbkey;
	

	/**
	 * Subclasses hide NOTE_TYPE and override this method, so writeNote must call getType() and not
	 * read the field.
	 */
	byte getType() { return NOTE_TYPE; }

	/**
	 * Get the dbk to be deleted.
     * 
     * @return  The dbk to be deleted.
     *  
     */
	public long getDbk()
	{
		return m_dbkey;
	}

	/**
	 * Write the delete logical note to a stream.
     * 
     * @param writer -- stream to write note to.
     * 
     * @return  The number of bytes written.
     *  
     * @throws IOException -- Fail writing to a stream.
     * 
     * 
	 */
	public int writeNote(INoteWriter writer) throws IOException
	{
		writer.write(getType());
	    // Layout: type(1), start(1), transaction(8), use-dbkey flag(1), then dbkey(8) only when
	    // the dbkey is nonzero.
	    writer.write((byte)(m_start ? 1 : 0));
	    BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
	    writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
	    writer.write((byte)(m_useThisDbkey ? 1 : 0));
	    
	    // 1 + 1 + 8 + 1 = 11 bytes, or 19 when a dbkey follows.
	    int bytesToWrite = Byte.SIZE / Byte.SIZE + Byte.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE + Byte.SIZE / Byte.SIZE;

 		// This tests the dbkey and not the flag; the initNote methods keep the two consistent,
 		// because a zero dbkey always means the flag is false.
 		if (m_dbkey != 0)
 		{
 			BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
 		    writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);

 		    bytesToWrite += Long.SIZE / Byte.SIZE;
 		}
 		
 		return bytesToWrite;

	}

	/**
	 *	Init delete logical note from the given byte array.
     * 
     * @param buffer  The byte array containing the data.
     * @param offset  The offset in the byte array.
     * 
	 */
	public void initNote(byte[] buffer, int offset)
	{
	    int currentOffset = offset;
	    m_start = buffer[currentOffset++] == 1;
	    m_transactionNum = BitUtil.getLong(buffer, currentOffset);
	    currentOffset += 8;
	    m_useThisDbkey = buffer[currentOffset++] == 1;
		// With no dbkey written, the dbkey is read as 0, which is the marker for "none".
		if (m_useThisDbkey)
			m_dbkey = BitUtil.getLong(buffer, currentOffset);
		else
			m_dbkey = 0;
	}

	/**
	 *	Init the note fields.
     * 
     * @param transID  The current transaction id.
     * @param start  If this is the start logical note.
     * 
	 */
	void initNote(long transID, boolean start)
	{
		m_transactionNum = transID;
		m_start = start;
		m_useThisDbkey = false;
		m_dbkey = 0;
	}

	/**
	 *	Init the note fields.
     * 
     * @param transID  The current transaction id.
     * @param start  If this is the start logical note.
     * @param dbk  The dbk of the object to be deleted.
     * 
	 */
	void initNote(long transID, boolean start, long dbk)
	{
		m_transactionNum = transID;
		m_start = start;
		// Passing a dbk of 0 gives the same result as the two-argument initNote.
		m_useThisDbkey = (dbk != 0);
		m_dbkey = dbk;
	}

	/**
	 *	Get a string representation of the object.
     * 
     * @return  The string representation.
	 */
	public String toString()
	{
		return this.getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start;
	}

}
