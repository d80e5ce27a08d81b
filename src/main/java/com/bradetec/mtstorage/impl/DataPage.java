package com.bradetec.mtstorage.impl;

/**
 *	The class represents a data page (implemented as ObjectsBuffer)
 *	
 *
 */
class DataPage extends AbstractContentPage
{
	
	/**
	 * A page counts as full when less than a quarter of PAGE_LENGTH remains free.
	 */
	private static final short	FULL_THRESHHOLD_FREE_SPACE = (short)(PAGE_LENGTH * 0.25);
	
	/**
	 * Three quarters of PAGE_LENGTH, which is the denominator for the free-space ratio in isFull.
	 */
	private static final short MAX_FREE_SPACE = (short)(PAGE_LENGTH - FULL_THRESHHOLD_FREE_SPACE );


	/**
	 * Create a new instance of content buffer for Data pages.
     *  
     */
	void createBuffer(boolean init, Logger logger)
	{
		// The content buffer starts at offset 27 of the page bytes.
		m_contentBuffer = new ObjectsBuffer(
				m_buffer,
				this,
				(short) 27,
				CONTENT_BUFFER_CAPACITY,
				logger,
				getPageType(),
				init);

	}

	/**
	 * Checks if the page is empty (there are no object on the page).
	 * 
     * @return true if the page is empty.
     */
    boolean isFree()
	{
		return !((ObjectsBuffer)m_contentBuffer).hasUsedSlots(); 
	}
	
	/**
	 * Checks if the page is empty enough.
     * 
     * @param fromDelete  If true then the call came from delete.
     * @param reuseThreshold  The amount of empty places on the page. A data page is reused only if it has more than the reuse threshold empty space.
     * 
     * @return true if the page has no empty slots or empty place is less than 
     *            FULL_THRESHHOLD_FREE_SPACE. 
     * When called from delete, a non-empty page whose free space ratio is below
     * the reuse threshold is also considered full.
     */
	boolean isFull(boolean fromDelete, int reuseThreshold)
	{		
		boolean isFull = !((ObjectsBuffer)m_contentBuffer).hasFreeSlots() || 
					(((ObjectsBuffer)m_contentBuffer).getFreeSpace() < FULL_THRESHHOLD_FREE_SPACE);

		if(isFull)
			return true;
		
		// A threshold of zero turns the reuse check off, so only the slot and free-space rules
		// apply.
		if(fromDelete && reuseThreshold != 0)		
		{
			// Example: if free space is half of MAX_FREE_SPACE the ratio is 0.5, that is 50
			// percent, and the page counts as full when the threshold is above 50.
			float freeSpace = (float) ((ObjectsBuffer)m_contentBuffer).getFreeSpace() / MAX_FREE_SPACE; 
			
			// An empty page is never treated as full because of the threshold.
			if(!isFree() && freeSpace*100 < reuseThreshold )
					return true;
		}
		
		return false;
			
	}
	
	/**
	 * Represent new page which will be used to allocate data.
	 */
	static class AvailablePage
	{	

		DataPage	m_page;
		
		byte           m_availableSlot;
		
		AvailablePage(DataPage page, byte slot)
		{
		    m_page = page;
		    m_availableSlot = slot;
		}
		
		AvailablePage(DataPage page)
		{
		    m_page = page;
		    // A slot of -1 means no specific slot was chosen.
		    m_availableSlot = -1;
		}
	}	

}
