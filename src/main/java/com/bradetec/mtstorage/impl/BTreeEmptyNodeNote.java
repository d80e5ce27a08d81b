/*
 * Redo note holding a page number and the image of a node region taken before
 * BTreeAbstractNode.createEmptyNode rebuilds it. writeNote emits the type byte, an 8-byte page
 * number, a 2-byte length and the image. initNote(byte[], int) parses the same body back without
 * copying, pointing m_oldBuffer at the input and m_oldValueOffset at the image.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeEmptyNodeNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 15;
    byte[] m_scratchBuffer = new byte[8];
	
    long m_pageNum;
    byte[] m_oldBuffer;
    int m_oldStart;
    int m_oldLength;
    int m_oldValueOffset;
	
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
    * BTree Empty Node Note Format
    *  
    * +---------------------+
    * | NoteType(Byte)      |
    * +---------------------+
    * | PageNum(Long)       |
    * +---------------------+
    * | Len(Short)          |
    * +---------------------+
    * | OldData             |
    * |   Len Bytes         |
    * +---------------------+
    *                                          
    *******************************************************/
	public int writeNote(INoteWriter out) throws IOException 
	{
		// Size is 11 bytes plus the image; a 4096-byte node gives 4107.
		int numBytes = 0;

		out.write(NOTE_TYPE);
        ++numBytes;
		BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        out.write(m_scratchBuffer, 0, 8);
        numBytes += 8;	    
		BitUtil.putShort(m_scratchBuffer, 0, (short) m_oldLength);
        out.write(m_scratchBuffer, 0, 2);
        numBytes += 2;
        out.write(m_oldBuffer, m_oldStart, m_oldLength);
        numBytes += m_oldLength;
	    return numBytes;
	}

    @Override
	public void initNote(byte[] inBuf, int offsetIn) 
	{
		// offsetIn points past the type byte; m_oldStart is left unset by parsing, so the image is
		// found through m_oldValueOffset.
		int offset = offsetIn;
		m_oldBuffer = inBuf;
        m_pageNum = BitUtil.getLong(inBuf, offset);
		offset += 8;
		m_oldLength = BitUtil.getShort(inBuf, offset);
		offset += 2;
		m_oldValueOffset = offset;
		offset += m_oldLength;
	}
	
    void initNote(long pageNum, 
				  byte[] oldBuffer,
			      int oldStart,
			      int oldLength)
    {
        m_pageNum = pageNum;
		m_oldBuffer = oldBuffer;
		m_oldStart = oldStart;
		m_oldLength = oldLength;
    }
}
