package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Split note layout: type byte, source page (8 bytes), new page (8 bytes), value length (2 bytes),
 * then the value bytes, 19 bytes plus the value.
 */
final class BTreeSplitNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {

	BTreeSplitNote() {
		m_scratchBuffer = new byte[8];
	}

	public String toString() {
		return getClass().getName() + " page " + m_srcPageNum;

	}

	static final byte NOTE_TYPE = 16;

	public long getPageNum() {
		return m_srcPageNum;
	}

	public long getNewPageNum() {
		return m_newPageNum;
	}

	public int writeNote(INoteWriter writer) throws IOException {

		int currentLength = 0;

		// start with the note type
		writer.write(NOTE_TYPE);
		currentLength++;

		//  anchor page for split
		BitUtil.putLong(m_scratchBuffer, 0, m_srcPageNum);
		writer.write(m_scratchBuffer, 0, 8);
		currentLength += 8;

		// new page that will be used for split
		BitUtil.putLong(m_scratchBuffer, 0, m_newPageNum);
		writer.write(m_scratchBuffer, 0, 8);
		currentLength += 8;

		// length of buffer
		BitUtil.putShort(m_scratchBuffer, 0, (short) m_srcLength);
		writer.write(m_scratchBuffer, 0, 2);
		currentLength += 2;

		// write the buffer, no need to copy into temp buffer first
		writer.write(m_srcBuffer, m_srcStart, m_srcLength);
		currentLength += m_srcLength;

		return currentLength;

	}

	/**
	 * Reads from just after the type byte; the value is not copied, it is located at
	 * m_srcValueOffset inside the given buffer.
	 */
	public void initNote(byte[] buffer, int offset) {

		m_srcBuffer = buffer;

		int currentOffset = offset;

		// page nums
		m_srcPageNum = BitUtil.getLong(buffer, currentOffset);
		currentOffset += 8;
		m_newPageNum = BitUtil.getLong(buffer, currentOffset);
		currentOffset += 8;

		// buffer length, the value stays in the given buffer
		m_srcLength = BitUtil.getShort(buffer, currentOffset);
		currentOffset += 2;
		// m_srcStart is not set here; a decoded note must be read through m_srcValueOffset.
		m_srcValueOffset = currentOffset;
		currentOffset += m_srcLength;

	}

	void initNote(long pageNum, byte[] srcValue, int srcOffset, int valueLength, long newPageNum) {

		m_srcPageNum = pageNum;
		m_srcBuffer = srcValue;
		m_srcStart = srcOffset;
		m_srcLength = valueLength;
		m_newPageNum = newPageNum;

	}

	// instance data
	byte[] m_scratchBuffer;
	long m_srcPageNum;
	long m_newPageNum;
	byte[] m_srcBuffer;
	int m_srcStart;
	int m_srcLength;
	int m_srcValueOffset;

}
