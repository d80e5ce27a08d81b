package com.bradetec.mtstorage.impl;

/**
 * Operations on dbkeys kept in this class.
 * 
 * 
 */
final class Dbkey
{
	/**
	 * The low 48 bits hold the page number.
	 */
	private static final long PAGE_MASK     = 0xFFFFFFFFFFFFL;
	/**
	 * Bits 48 to 55 hold the slot; the top byte is reserved.
	 */
	private static final long SLOT_MASK     = 0xFF000000000000L;
	
	private static final long RESERVED_MASK = 0xFF00000000000000L;


    /**
     * gets the pages number part of the dbkey
     *
     * @param dbkey  The dbkey
     * @return the page number
     */
	static long getPageNumber(long dbkey)
	{
		return (dbkey & PAGE_MASK);
	}
	

    /**
     * Get the slot of the object in the page.
     * 
     * @param dbkey  The dbkey.
     * @return  The slot of the object in the page.
     */
	static byte getSlot(long dbkey)
	{
		// The slot comes back as a signed byte, so slots 128 to 255 read as negative.
		return (byte)((dbkey & SLOT_MASK)>>48);
	}
	

    /**
     * Create a dbkey. 
     * 
     * @param pageNumber  The page number.
     * @param slot  The slot
     *  
     * @return  The dbkey created.
     */
	static long createDbkey(long pageNumber,byte slot)
	{
		// A negative slot sign-extends when widened and fills the reserved byte too, and bits of
		// pageNumber above 48 are not masked off.
		return  pageNumber | ((long)slot)<<48;
	}
	

}
