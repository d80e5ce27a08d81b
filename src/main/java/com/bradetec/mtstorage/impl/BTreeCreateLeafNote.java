/*
 * Redo note carrying a page number and a unique flag, written as the type byte, one unique byte
 * and an 8-byte page number, 10 bytes in all. Parsing is the reverse, starting at the unique byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCreateLeafNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 13;
    byte[] m_scratchBuffer = new byte[8];
	
    long m_pageNum;
    boolean m_unique;
	
    public String toString()
    {
        return this.getClass().getName() + " page " + m_pageNum + " unique " + m_unique;
    }      

	public long getPageNum() 
	{
		return m_pageNum;
	}

	@Override
    /********************************************************
    *
    * BTree Create Leaf Note Format
    *  
    * +---------------------+
    * | NoteType(Byte)      |
    * +---------------------+
    * | Unique(Byte)        |
    * +---------------------+
    * | PageNum(Long)       |
    * +---------------------+
    *                                          
    *******************************************************/
	public int writeNote(INoteWriter out) throws IOException 
	{
		int numBytes = 0;
		
		out.write(NOTE_TYPE);
        ++numBytes;
		// The flag is stored as 0x01 or 0x00.
		byte unique = (m_unique ? (byte)0x01 : (byte)0x00);
		out.write(unique);
        ++numBytes;
		BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        out.write(m_scratchBuffer, 0, 8);
        numBytes += 8;	        
        return numBytes;
	}

    @Override
	public void initNote(byte[] inBuf, int offsetIn) 
	{
		// offsetIn points past the type byte; only 0x01 reads back as unique, and any other byte
		// means not unique.
		int offset = offsetIn;

		byte unique = inBuf[offset++];
		m_unique = (unique == (byte)0x01 ? true : false);
        m_pageNum = BitUtil.getLong(inBuf, offset);
	}
	
    void initNote(long pageNum, boolean unique)
    {
        m_pageNum = pageNum;
    	m_unique = unique;
    }
}
