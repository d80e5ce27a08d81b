package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 *	Create object note.
 *
 */
final class CreateNote extends AbstractNote implements IObjectsBufferNote, IRedoNoteInfo
{
	/**
	 * The eight-byte scratch buffer holds one long, the widest field written, and is reused across
	 * writes, so one note must not be written by two threads at once.
	 */
	byte[] m_scratchBuffer = new byte[8];
	/**
	 *	Note type identifier
     *  
	 */
	static final byte					NOTE_TYPE = 2;

	long								m_dbkey;
	short							    m_fragmentSize;
	int								    m_classType;
	boolean							    m_lead;
	boolean								m_last;
	int                                 m_totalObjectLength;


	/**
	 *	create a new null Note, to be filled by the initNote method.
	 */
	CreateNote()
	{
	}


	/**
	 *	get a String representation of the object
     *	
	 *	@return	String representation of the object.
	 */
	public String toString()
	{
		return this.getClass().getName() + " dbk " + m_dbkey;
	}


	/**
	 *	get the Dbkey of the object created
     *
	 *	@return	Dbkey of the object created.
	 */
	public long getDbkey()
	{
		return m_dbkey;
	}


	/**
     * implement IObjectsBufferNote.getPageNum(), used to determine the state 
     * of the page. it must be updated before the note is logged, so 
     * the page state will be restored from log to this certain point. 
	 */
	public long getPageNum()
	{
		return Dbkey.getPageNumber(m_dbkey);
	}

	/**
	 * @see com.bradetec.mtstorage.impl.IObjectsBufferNote#getSlotNum()
	 */
	public byte getSlotNum()
	{
		return Dbkey.getSlot(m_dbkey);
	}


	/**
	 *	write note to a stream.
	 *
	 * 	@param	writer
	 *				store note to.
	 * 	@return	wrote bytes number.
	 *	@throws	IOException
	 */
	public int writeNote(INoteWriter writer) throws IOException
	{
	    writer.write(NOTE_TYPE);
		
		BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
		// The serialized layout is type(1), dbkey(8), fragment size(2), lead(1), last(1), then
		// class type(4) if lead, then total length(4) if lead and not last.
		writer.write(m_scratchBuffer, 0, Long.SIZE / Byte.SIZE);
		
		// The type byte plus the dbkey makes 1 + 8 = 9 bytes so far.
		int noteLength = Byte.SIZE / Byte.SIZE + Long.SIZE / Byte.SIZE;
		
		BitUtil.putShort(m_scratchBuffer, 0, m_fragmentSize);
		writer.write(m_scratchBuffer, 0, Short.SIZE / Byte.SIZE);
		noteLength += Short.SIZE / Byte.SIZE;
		

		writer.write((byte)(m_lead ? 1 : 0));
		writer.write((byte)(m_last ? 1 : 0));
		noteLength += 2 * (Byte.SIZE / Byte.SIZE);
			
			
		if (m_lead)
		{
		    BitUtil.putInt(m_scratchBuffer, 0, m_classType);
		    writer.write(m_scratchBuffer, 0, Integer.SIZE / Byte.SIZE);
		    
			noteLength += Integer.SIZE / Byte.SIZE;
		}
		   
		// Only a lead fragment that is not also the last one needs the full object length; a
		// single-fragment object's length equals its fragment size.
		if (m_lead && !m_last)
		{
		    BitUtil.putInt(m_scratchBuffer, 0, m_totalObjectLength);
			writer.write(m_scratchBuffer, 0, Integer.SIZE / Byte.SIZE);
			
			noteLength += Integer.SIZE / Byte.SIZE;
		}

		// Example: a lead fragment that is not last gives 9 + 2 + 2 + 4 + 4 = 21 bytes; a middle
		// fragment gives 13.
		return noteLength;
	}


	/**
	 *	initiate note object from byte array.
	 *
	 *	@param	buffer
	 *				read note from.
	 * 	@param	offset
	 *				offset of note data in buffer.
	 */
	public void initNote(byte[] buffer, int offset)
	{
		// The offset points just past the type byte, which writeNote emits but this method does
		// not read back.
		int currentOffset = offset;
		
		m_dbkey = BitUtil.getLong(buffer, currentOffset);
		currentOffset += 8;
		
		m_fragmentSize = BitUtil.getShort(buffer, currentOffset);
		currentOffset += 2;
	
		// Only the value 1 counts as true, which matches how writeNote encodes the flags.
		m_lead = buffer[currentOffset++] == 1;
		m_last = buffer[currentOffset++] == 1;
		
		// Fields must be read in exactly the order and under exactly the conditions that writeNote
		// uses, otherwise later fields are read at wrong offsets.
		if (m_lead)
		{
		    m_classType = BitUtil.getInt(buffer, currentOffset);
		    currentOffset += 4;
		}
		if (m_lead && !m_last)
		  m_totalObjectLength = BitUtil.getInt(buffer, currentOffset);
	}
	
	/**
	 *	initiate note object from parameters.
	 *
	 *	@param	dbkey
	 *				the dbkey of the object created
	 *	@param	fragmentSize
	 *				the size of the object fragment stored in this page
	 *	@param	classType
	 *				the class type of the object 
	 *	@param	lead
	 *				is this the leading object fragment
	 *	@param	last
	 *				is this the last object fragment
	 *	@param	fullObjectSize
	 *				the integer non-fragmented object size (used only by leading fragments that aren't last)
	 */
	void initNote(long dbkey, short fragmentSize, int classType, boolean lead, boolean last, int fullObjectSize)
	{
	    m_dbkey = dbkey;
	    m_fragmentSize = fragmentSize;
	    m_classType = classType;
	    m_totalObjectLength = fullObjectSize;
	    m_lead = lead;
	    m_last = last;
	}

}
