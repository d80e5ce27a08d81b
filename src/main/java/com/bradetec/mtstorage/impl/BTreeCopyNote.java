/*
 * Redo note for copying a whole node image onto another page. writeNote serialises the page
 * number, old start and length, the old bytes, then the new length and bytes. initNote(byte[],
 * int) parses that body back without copying: both buffer fields point at the input, and
 * m_oldValueOffset and m_newValueOffset mark where each image starts. Starts and lengths are
 * stored as 2-byte shorts.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCopyNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 14;
    byte[] m_scratchBuffer = new byte[8];

    long m_pageNum;
    byte[] m_oldBuffer;
    int m_oldStart;
    int m_oldLength;
    byte[] m_newBuffer;
    int m_newStart;
    int m_newLength;
    int m_oldValueOffset;
    int m_newValueOffset;
	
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
    * BTree Copy Note Format
    *  
    * +---------------------+
    * | NoteType(Byte)      |
    * +---------------------+
    * | PageNum(Long)       |
    * +---------------------+
    * | OldStart(Short)     |
    * +---------------------+
    * | OldLen(Short)       |
    * +---------------------+
    * | OldData             |
    * |   OldLen Bytes      |
    * +---------------------+
    * | NewLen(Short)       |
    * +---------------------+
    * | NewData             |
    * |   NewLen Bytes      |
    * +---------------------+
    *                                          
    *******************************************************/
	public int writeNote(INoteWriter out) throws IOException 
	{
		// Total is 15 bytes of header plus both images; two 4096-byte images give 1 + 8 + 2 + 2 +
		// 4096 + 2 + 4096 = 8207.
		int numBytes = 0;

		out.write(NOTE_TYPE);
        ++numBytes;
		BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        out.write(m_scratchBuffer, 0, 8);
        numBytes += 8;
		BitUtil.putShort(m_scratchBuffer, 0, (short) m_oldStart);
        out.write(m_scratchBuffer, 0, 2);
        numBytes += 2;
		BitUtil.putShort(m_scratchBuffer, 0, (short) m_oldLength);
        out.write(m_scratchBuffer, 0, 2);
        numBytes += 2;
        out.write(m_oldBuffer, m_oldStart, m_oldLength);
        numBytes += m_oldLength;
		BitUtil.putShort(m_scratchBuffer, 0, (short) m_newLength);
        out.write(m_scratchBuffer, 0, 2);
        numBytes += 2;
        out.write(m_newBuffer, m_newStart, m_newLength);
        numBytes += m_newLength;
	    return numBytes;
	}

    /**
     * offsetIn must point just past the type byte, since parsing begins with the page number;
     * m_newStart is not set here, so readers of a parsed note use m_newValueOffset instead.
     */
    @Override
	public void initNote(byte[] inBuf, int offsetIn) 
	{
		int offset = offsetIn;

		// All the info (except data page) to redo the update is here
		m_oldBuffer = inBuf;
		m_newBuffer = inBuf;
		
		// This is read from the first part of the body buffer
        m_pageNum = BitUtil.getLong(inBuf, offset);
		offset += 8;
		m_oldStart = BitUtil.getShort(inBuf, offset);
		offset += 2;
		m_oldLength = BitUtil.getShort(inBuf, offset);
		offset += 2;
		m_oldValueOffset = offset;
		offset += m_oldLength;
		m_newLength = BitUtil.getShort(inBuf, offset);
		offset += 2;
		m_newValueOffset = offset;
		offset += m_newLength;
	}

    /**
     * New image comes before old image in the parameters; BTreeAbstractNode.copy passes the source
     * node as new and the target's current bytes as old.
     */
    void initNote(long pageNum, 
				  byte[] newBuffer,
				  int newStart,
				  int newLength,
				  byte[] oldBuffer,
			      int oldStart,
			      int oldLength)
	{
        m_pageNum = pageNum;
		m_newBuffer = newBuffer;
		m_newStart = newStart;
		m_newLength = newLength;
		m_oldBuffer = oldBuffer;
		m_oldStart = oldStart;
		m_oldLength = oldLength;
    }    
}
