/*
 * Redo note holding only a page number, 9 bytes with the type byte.
 * BTreeAbstractNode.initializeRoot writes it before setting the root flag and inserting the
 * infinite key. When it is parsed, the 8-byte page number is read straight from offsetIn, which
 * lies past the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeInitRootNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 19;
    byte[] m_scratchBuffer = new byte[8];
	
    long m_pageNum;
	
    public String toString()
    {
        return this.getClass().getName() + " page " + m_pageNum;
    }      

	public long getPageNum() 
	{
		return m_pageNum;
	}

	@Override
    /********************************************************
    *
    * BTree Init Root Note Format
    *  
    * +---------------------+
    * | NoteType(Byte)      |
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
		BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        out.write(m_scratchBuffer, 0, 8);
        numBytes += 8;	           
	    return numBytes;
	}

    @Override
	public void initNote(byte[] inBuf, int offsetIn) 
	{
        m_pageNum = BitUtil.getLong(inBuf, offsetIn);
	}
	
    void initNote(long pageNum)
    {
    	m_pageNum = pageNum;
    }
}
