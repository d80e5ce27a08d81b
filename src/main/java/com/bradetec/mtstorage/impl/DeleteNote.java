package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Delete object note.
 *
 */
final class DeleteNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo
{
	/**
	 * A scratch buffer of eight bytes for long fields, shared by every write of this note.
	 */
	byte[] m_scratchBuffer = new byte[8];
	/**
	 *	Note type identifier
     *  
	 */
	static final byte					NOTE_TYPE = 4;

	long								m_dbkey;
	byte                                m_pageType;

	byte[]								m_oldValue;
	int									m_offset;
	short								m_length;

	boolean							    m_lead;
	boolean								m_last;
	int								    m_classType;
	
	long                                m_totalObjectLength;

	long                                m_nextFragmentDbkey;


	/**
	 *	create a new null Note, to be filled by the initNote method.
	 */
	DeleteNote()
	{
	}


	/**
	 *	get a String representation of the object.
     * 
     * @return  The string representation
	 */
	public String toString()
	{
		return this.getClass().getName() + " dbk " + m_dbkey + " lead " + m_lead;
	}


	/**
	 *	get the Dbkey of the object that was placed in the fragment
     * 
     * @return  The dbkey
	 */
	public long getDbkey()
	{
		return m_dbkey;
	}


	/**
     *  implement IObjectsBufferNote.getPageNum(), used to determine the state
     *  of the page. it must be updated before the note is logged, so 
     *  the page state will be restored from log to this certain point.
	 */
	public long getPageNum()
	{
		return Dbkey.getPageNumber(m_dbkey);
	}


	/**
	 * @see com.bradetec.mtstorage.impl.IObjectsBufferNote#getSlotNum()
     * 
     * @return  The slot number.
	 */
	public byte getSlotNum()
	{
		return Dbkey.getSlot(m_dbkey);
	}

	
    /**
     * Get the total deleted object length.
     * 
     * @return  The object length.
     */
	long getObjectLength()
	{
		// Only the lead fragment carries the class type and the total length.
		if(!m_lead)
			throw new Error("Only the leading fragment can return the object's length.");
		
		if(m_lead && !m_last)
			return m_totalObjectLength;

		// A lead fragment that is also last holds the whole object, so its fragment length is the
		// object length.
		return m_length;
	}


	/**
	 *	write note to a stream.
     * @param  writer  The stream to store note to.
     * 
     * @return  The number of bytes wrote.
     * @throws IOException  fail writing to a stream.
	 */
	public int writeNote(INoteWriter writer) throws IOException
	{
		// Layout: type(1), page type(1), dbkey(8), length(2), old bytes(length), lead(1), last(1),
		// then class type(4) if lead, total length(8) if lead and not last, next dbkey(8) if not
		// last.
		writer.write(NOTE_TYPE);
		writer.write(m_pageType);
		
		BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
	    writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
		
		// 2 + 8 = 10 bytes so far.
		int bytesToWrite = Byte.SIZE / Byte.SIZE * 2 + Long.SIZE / Byte.SIZE;
		
		BitUtil.putShort(m_scratchBuffer, 0, m_length);
	    writer.write(m_scratchBuffer, 0, Short.SIZE / Byte.SIZE);
	    bytesToWrite += Short.SIZE / Byte.SIZE;
	 
		// The before image sits inline, so the note size grows with the fragment length.
		writer.write(m_oldValue, m_offset, m_length);
		bytesToWrite += m_length;
		
		writer.write((byte)(m_lead ? 1 : 0));
		writer.write((byte)(m_last ? 1 : 0));
		bytesToWrite += 2 * (Byte.SIZE / Byte.SIZE);
		

		if (m_lead)
		{
		    BitUtil.putInt(m_scratchBuffer, 0, m_classType);
		    writer.write(m_scratchBuffer, 0, Integer.SIZE / Byte.SIZE);
			bytesToWrite += Integer.SIZE / Byte.SIZE;
		}

		if (m_lead && !m_last)
		{

		    BitUtil.putLong(m_scratchBuffer, 0, m_totalObjectLength);
			writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
			bytesToWrite += Long.SIZE / Byte.SIZE;
		}

		if (!m_last)
		{
		    BitUtil.putLong(m_scratchBuffer, 0, m_nextFragmentDbkey);
		    writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
			bytesToWrite += Long.SIZE / Byte.SIZE;
		}

		// Example: a lead but not last fragment with 100 bytes gives 10 + 2 + 100 + 2 + 4 + 8 + 8
		// = 134.
		return bytesToWrite;
	}


	/**
	 *	initiate note object from byte array.
     * 
     * @param buffer read note from.
     * @param offset  offset of note data in buffer.
	 */
	public void initNote(byte[] buffer, int offset)
	{
	    int currentOffset = offset;
		
		m_pageType = buffer[currentOffset++];
		
		m_dbkey = BitUtil.getLong(buffer, currentOffset);
	
	    // The old value is not copied; it points into the source buffer, which must stay unchanged
	    // as long as this note is used.
	    m_oldValue = buffer;
	    currentOffset += Long.SIZE / Byte.SIZE;
	    
	    
		m_length = BitUtil.getShort(buffer, currentOffset);
		currentOffset += Short.SIZE / Byte.SIZE;
		
		// The old bytes start right after the length field.
		m_offset = currentOffset;
		
        // A negative length would move the offset backwards and break the fields read after it.
        currentOffset += m_length;
		
		
		m_lead = buffer[currentOffset++] == 1;
		m_last = buffer[currentOffset++] == 1;
		
		if (m_lead)
		{
		    m_classType = BitUtil.getInt(buffer, currentOffset);
		    currentOffset += Integer.SIZE / Byte.SIZE;
		}
	
		if (m_lead && !m_last)
		{
		    m_totalObjectLength = BitUtil.getLong(buffer, currentOffset);
		    currentOffset += Long.SIZE / Byte.SIZE;
		}
		
		if (!m_last)
		{
		    m_nextFragmentDbkey = BitUtil.getLong(buffer, currentOffset);
		}
	}
	
	/**
	 *	initiate note object from parameters.
     * 
     * @param dbkey  The Dbkey of the deleted object
     * @param pageType  The page type.
     * @param oldValue  The value deleted (before image)
     * @param offset  The offset of the deleted data in the byte array.
     * @param length  The length the deleted data.
     * @param lead  If this is the leading object fragment
     * @param last  If this is the last object fragment
     * @param classType  The deleted object's class type
     * @param fullObjectSize  The full unfragmented deleted object length
     * @param nextFragmentDbkey  The dbkey of the next fragment
	 */
	void initNote(
			long dbkey, 
			byte pageType, 
			byte[] oldValue, 
			int offset, 
			short length, 
			boolean lead, 
			boolean last, 
			int classType,
			long fullObjectSize,
			long nextFragmentDbkey)
	{
	    m_dbkey = dbkey;
	    m_pageType = pageType;
	    m_oldValue = oldValue;
	    m_offset = offset;
	    m_length = length;
	    m_lead = lead;
	    m_last = last;
	    m_classType = classType;

	    m_totalObjectLength = fullObjectSize;
	    m_nextFragmentDbkey = nextFragmentDbkey;
	}
}
