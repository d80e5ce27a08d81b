package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IPageTypes;

import java.io.IOException;

/** Defines the exact page format used by the multithreaded
 * storage engine.
 * <pre>
 * -----------------------------------------------------------------
 * |CRC|Type|            Latest NoteID              |               |
 * -----------------------------------------------------------------
 *   1    1         8 bytes                                     End
 * </pre>
 */
class Page implements Comparable
{
	/**
	 * Default system page size.
	 */
	static final int PAGE_LENGTH = new Integer(System.getProperty("_PSEPageSize", "8192")).intValue();

	static final byte MAGIC_NUMBER = (byte)0x25;

	/** Flags a page that is not in a page chain.
	 */
	static final byte NO_CHAIN = (byte)-1;

	/** The page types.
	 */
	static final byte NO_TYPE_PAGE = -1;
	static final byte INDEX_PAGE   =  0;
	static final byte BLOBS_PAGE   =  1;
	static final byte HEADERS_PAGE =  2;
	static final byte BTREE_PAGE   =  3;
	static final byte FREE_PAGE    =  4;
	static final byte MASTER_PAGE  =  5;

	/** The CRC is used as one method of verifying a page is valid. */
	private static final short CRC_OFFSET = 0;

	/** The the type of page. */
	private static final short PAGE_TYPE_OFFSET  = 1;

	/** NoteID of the latest note in the page.
	 */
	private static final short LATEST_NOTEID_OFFSET  = 2;

	/** The initial page number of a virtual page.
	 */
	static final long UNKNOWN_PAGE_NUM = -1;

	/**
	 * The data buffer for the page.
	 */
	protected byte[] m_buffer = new byte[PAGE_LENGTH];

	/**
	 * The page number of the page.
	 */
	protected long m_pageNum;

	/**
	 * The Long page key used by IndexedMap.
	 */
	private Long m_pageKey;

	/**
	 * The page setup is assumed to be done by the derived type.
	 * Each different page type has its own format.
	 */
	Page()
	{
		initValues();
	}

	/** Copies data to the page buffer, page number and page key.
	 *
	 * @param src The source page.
	 */
	void copyBufferAndPageNum(Page src)
	{
		m_pageNum = src.m_pageNum;
		m_pageKey = src.m_pageKey;

		// Copies the contents; useSameBufferAndPageNum shares the buffer instead.
		System.arraycopy(src.m_buffer, 0, m_buffer, 0, Page.PAGE_LENGTH);
	}

	/** Copies data to the page buffer.
	 *
	 * @param target The target buffer.
	 * @param offset The target offset of the copy.
	 */
	void copyIntoBuffer(byte[] target, int offset)
	{
		// The check byte is refreshed before the copy so the copied page carries it.
		storeCRC();
		System.arraycopy(m_buffer, 0, target, offset, Page.PAGE_LENGTH);
	}

	/** Reuse the buffer of the page and take the page buffer, page number
	 * and page key.
	 *
	 * @param src The source page.
	 */
	void useSameBufferAndPageNum(Page src)
	{
		m_pageNum = src.m_pageNum;
		m_pageKey = src.m_pageKey;

		// Both pages now share one array, so a write through either is seen by both.
		m_buffer = src.m_buffer;
	}

	/** Map from the indexstore page type to the log store page type
	 * as created in the index store.
	 *
	 * @param storePageType The indexstore page type as created in the log store.
	 * @return The log store mapped page type.
	 */
	static byte mapPageType(byte storePageType)
	{
		switch (storePageType)
		{
		case IPageTypes.INDEX_PAGE:
			return INDEX_PAGE;
		case IPageTypes.IMMUTABLE_PAGE:
			return BLOBS_PAGE;
		case IPageTypes.HEADERS_PAGE:
			return HEADERS_PAGE;
		}

		throw new Error("Unknown page type");
	}

	/** Initializes the page basic format:
	 * <pre>
	 * |CRC|Type|
	 *   1    1
	 * </pre>
	 */
	void initValues()
	{
		m_buffer[CRC_OFFSET] = MAGIC_NUMBER;
		setPageType(FREE_PAGE);
		// A page without a number has no key; setPageNum creates both together.
		m_pageKey = null;
		m_pageNum = UNKNOWN_PAGE_NUM;
	}

	/**
	 * Checks for the page corruption.
	 * @throws IOException
	 */
	void validateNotCorrupt() throws IOException
	{
	    // A page still holding the magic byte passes, because one whose check byte was never
	    // stored is accepted.
	    if (m_buffer[CRC_OFFSET] != MAGIC_NUMBER &&
            m_buffer[CRC_OFFSET] != calcCRC())
            throw new IOException("Page " + m_pageNum + " is corrupt.");
	}

	/** Orders pages by page number.
	 */
	@Override
	public int compareTo(Object page)
	{
		if (m_pageNum < ((Page)page).m_pageNum) return -1;
		if (m_pageNum > ((Page)page).m_pageNum) return 1;
		return 0;
	}

	/**
	 * Get the data buffer.
	 *
	 * @return the buffer.
	 */
	byte[] getBuffer() { return m_buffer; }

	/**
	 * Get the page number.
	 *
	 * @return The page number.
	 */
	long getPageNum() { return m_pageNum; }

	/**
	 * Sets the page number.
	 *
	 * @param pageNum The page number.
	 */
	void setPageNum(long pageNum)
	{
		m_pageNum = pageNum;
		// The Long key is built once here so map lookups reuse the same object.
		m_pageKey = new Long(pageNum);
	}

	/**
	 * Get the page key.
	 *
	 * @return The page key.
	 */
	Long getPageKey() { return m_pageKey; }

	/**
	 * Get the page type.
	 *
	 * @return The page type.
	 */
	byte getPageType() 					{ return m_buffer[PAGE_TYPE_OFFSET]; }

	/**
	 * Set the page type.
	 *
	 * @param type  The page type.
	 */
	void setPageType(byte type)			{ m_buffer[PAGE_TYPE_OFFSET] = type; }

	/**
	 * Set the latest note ID saved in the page.
	 *
	 * @param noteID  The note ID.
	 */
	void setNoteID(long noteID)			{ BitUtil.putLong(m_buffer, LATEST_NOTEID_OFFSET, noteID); }
    static long getNoteID(byte[] buffer, int offset)
                                            { return BitUtil.getLong(buffer, offset + LATEST_NOTEID_OFFSET); }

	/**
	 * Get the latest note ID saved in the page.
	 *
	 * @return The note ID.
	 */
    long getNoteID()                        { return BitUtil.getLong(m_buffer, LATEST_NOTEID_OFFSET); }

	void storeCRC() 						{ m_buffer[CRC_OFFSET] = calcCRC(); }
	byte calcCRC()
	{
		byte crc = 0;

		// Sample 16 places across the page.
		int interval = PAGE_LENGTH / 16;
		for (int i = 1; i < PAGE_LENGTH; i += interval)
			crc += (byte)(m_buffer[i] + i);

		return crc;
	}
}
