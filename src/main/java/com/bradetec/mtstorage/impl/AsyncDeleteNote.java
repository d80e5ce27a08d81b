/*
 * Log record for one deferred object deletion, holding a transaction number and an object key.
 * writeNote emits a type byte followed by the two longs, 17 bytes in all, and initNote reads the
 * two longs back in the same order from the given offset, so both layouts must change together.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class AsyncDeleteNote extends AbstractNote implements IRedoNoteInfo
{
	private static final byte NOTE_TYPE = 80;	
	
	/**
	 * Reused 8-byte staging buffer for each long that writeNote writes.
	 */
	private byte[] m_scratchBuffer = new byte[8];

	long m_dbkey;
	long m_transactionNum;


	byte getType()
    {
		return NOTE_TYPE;
	}
	
	
	public long getDbk()
	{
		return m_dbkey;
	}
	
	
	public long getTransID()
	{
		return m_transactionNum;
	}
	
	
	public long getPageNum()
	{
		// The note is not tied to a page, so zero is returned.
		return 0;
	}


	public int writeNote(INoteWriter writer) throws IOException
    {
		writer.write(getType());
		BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
		writer.write(m_scratchBuffer, 0, 8);
		BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
		writer.write(m_scratchBuffer, 0, 8);
		return 1+8+8;
	}
	

	public void initNote(byte[] buffer, int offset)
	{
		int currentOffset = offset;
		m_transactionNum = BitUtil.getLong(buffer, currentOffset);
		currentOffset += 8;
		m_dbkey = BitUtil.getLong(buffer, currentOffset);
	}

	
	void initNote(long transactionNum, long dbkey)
	{
		m_transactionNum = transactionNum;
		m_dbkey = dbkey;
	}
	
	
	public String toString()
	{
		return this.getClass().getName() + " transaction: " + m_transactionNum + " dbkey: " + m_dbkey;   
	}
}
