package com.bradetec.mtstorage.impl;

import java.io.IOException;

abstract class AbstractContentPage extends Page
{
    /**
     * Header layout after the base page fields: next link at 10 (8 bytes), previous link at 18 (8
     * bytes), chain number at 26 (1 byte), so content starts at 27.
     */
    private static final short NEXT_CHAIN_PAGE_OFFSET = 10;
    private static final short PREV_CHAIN_PAGE_OFFSET = (short)(NEXT_CHAIN_PAGE_OFFSET + 8);
    private static final short CHAIN_NUMBER_OFFSET = (short)(PREV_CHAIN_PAGE_OFFSET + 8);
    
    // Offset where Content Buffer data begins
    protected static final short CONTENT_BUFFER_OFFSET = (short)(CHAIN_NUMBER_OFFSET + 1);

    // Capacity of Content Buffer
    protected static final short CONTENT_BUFFER_CAPACITY = 
            (short)(PAGE_LENGTH - CONTENT_BUFFER_OFFSET);

    /**
     * Reference to storage engine logic for page content.
     */
    protected AbstractContentBuffer m_contentBuffer;
    
    /*
     * overrides initValues in Page
     */
    void initValues()
    {
        // call super
        super.initValues();
        // set link number attributes for new pages chaining.
        setChainNext(0);
        // Zero in both links marks a page that is not yet part of a chain.
        setChainPrev(0);
	    // A chain number of -1 marks a page that belongs to no chain yet.
	    setChainNum(NO_CHAIN);
        // The buffer is cleared here and rebuilt later by createBuffer, so the delegating methods
        // below must not be called in between.
        m_contentBuffer = null;
    }    

    /**
     * Initializes member m_contentBuffer with  specific content buffer type
     * for this page.
     */
    abstract void createBuffer(boolean createNew, Logger logger);

    /**
     * Stored as a single byte at CHAIN_NUMBER_OFFSET, so a chain number must fit in the range -128
     * to 127.
     */
    void setChainNum(byte num)
    {
        m_buffer[CHAIN_NUMBER_OFFSET] = num;
    }

    byte getChainNum()
    {
        return m_buffer[CHAIN_NUMBER_OFFSET];
    }    

    /**
     * Sets next linked page in a linked list.
     */
    void setChainNext(long linkedPage)
    {
        BitUtil.putLong(m_buffer, NEXT_CHAIN_PAGE_OFFSET, linkedPage);
    }

    /** 
     * Gets next linked page in a linked list.
     */
    long getChainNext()
    {
        return BitUtil.getLong(m_buffer, NEXT_CHAIN_PAGE_OFFSET);
    }

    /**
     * Sets previous linked page in a linked list.
     */    
    void setChainPrev(long linkedPage)
    {
        BitUtil.putLong(m_buffer, PREV_CHAIN_PAGE_OFFSET, linkedPage);
    }

    /** 
     * Gets previous linked page in a linked list.
     */    
    long getChainPrev()
    {
        return BitUtil.getLong(m_buffer, PREV_CHAIN_PAGE_OFFSET);
    }
    
    /**
     * Returns content buffer for the page.
     * @return abstract content buffer
     */
    AbstractContentBuffer getContentBuffer()
    {
        return m_contentBuffer;
    }
    
    /**
     * Checks whether Content Page is empty and can be freed.
     */
    abstract boolean isFree();

    /**
     * Checks whether Content Page is full due to buffer for inserting.
     * If a new entry is being added, the parameter newEntry is set to true
     * and length of the content buffer entry is specified.
     * @return true if content buffer is full
     */
    abstract boolean isFull(boolean newEntry, int length);
    
    /*
     * Delegate to AbstractContentBuffer
     */
    boolean needsReorg()
    {
        // Throws NullPointerException if called before createBuffer has set the buffer.
        return m_contentBuffer.getNeedsReorg();
    }

    /*
     * Delegate to AbstractContentBuffer
     */
    boolean canReorg(long currentTransaction)
    {
        return m_contentBuffer.canReorg(currentTransaction);
    }    
    

    /*
     * Delegate to AbstractContentBuffer
     */    
    void doReorg() throws IOException
    {
        m_contentBuffer.doReorg();
    }
    
    /*
     * Override locally since we want to propagate type to AbstractContentBuffer
     */
    void setPageType(byte pageType)
    {
        // The page header is always updated; the buffer only receives the type once it exists,
        // since initValues leaves it null.
        super.setPageType(pageType);
        if (m_contentBuffer != null)
        {
            m_contentBuffer.setPageType(pageType);
        }
    }
}
