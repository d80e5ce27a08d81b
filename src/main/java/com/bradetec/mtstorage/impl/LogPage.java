package com.bradetec.mtstorage.impl;

/**
    <P>
    A single page of the log, holding its content buffer and page number.
 */
public final class LogPage
{
    public static final int PAGE_LENGTH;
    // 0xFFFFFF is the maximum value of the
    // log note end pointers
    // that can be stored into 3 bytes.
    static
    {
        // The page size can be overridden with the _PSELogPageSize system property. A value that
        // is not a number fails class initialisation. Zero and negative values are not rejected
        // here.
        PAGE_LENGTH = new Integer(System.getProperty("_PSELogPageSize", "8192")).intValue();
        // Note end pointers are stored in 3 bytes, so a page offset cannot exceed 0xFFFFFF
        // (16777215).
        if (PAGE_LENGTH > 0xFFFFFF)
            throw new IllegalArgumentException("The maximum log page size is 16777215");
    }

    private byte m_buffer[];

    // interesting invariant. m_pageNum relates to m_buffer's
    // content in a number of different ways
    // in different situations. It may indicate directly
    // the page number to change the state in a transition, but in
    // a checkpoint it indicates the first note that have
    // to be undone/redo.
    // In the case that the page and buffer content don't relate to one
    // another, m_pageNum is UNKNOWN_PAGE_NUM
    static final long UNKNOWN_PAGE_NUM = -1;
    /**
     * Holds UNKNOWN_PAGE_NUM until a page number is set.
     */
    private long  m_pageNum;

    //----------------------------------------------------------------------------

    LogPage()
    {
        // The new buffer is all zero bytes, so its flags read as blue and not empty.
        m_buffer = new byte[PAGE_LENGTH];
        initValues();
    }

    //----------------------------------------------------------------------------

    LogPage(long pageNum)
    {
        // Same as the no-argument constructor, except the page number is set afterwards.
        m_buffer = new byte[PAGE_LENGTH];
        initValues();
        m_pageNum = pageNum;
    }

    //----------------------------------------------------------------------------

    synchronized void copyTo(LogPage destinyPage)
    {
        // The destination's number and buffer are changed while only this page's lock is held.
        destinyPage.setPageNum(m_pageNum);
        System.arraycopy(m_buffer, 0, destinyPage.getBuffer(), 0, PAGE_LENGTH);
    }

    //----------------------------------------------------------------------------

    void initValues()
    {
        m_pageNum = UNKNOWN_PAGE_NUM;
    }

    //----------------------------------------------------------------------------

    byte[] getBuffer()
    {
        // Returns the internal array rather than a copy; writes through it change this page.
        return m_buffer;
    }

    //----------------------------------------------------------------------------

    long getPageNum()
    {
        return m_pageNum;
    }

    //----------------------------------------------------------------------------

    void setPageNum(long pageNum)
    {
        m_pageNum = pageNum;
    }

    //----------------------------------------------------------------------------

    /**
     * Set the note end pointer with the offset indicated to the last
     * note written in this Log Page. The meaning of a note end pointer
     * pointing to offset t is that the byte at offset t-1 is the last byte
     * in the note. Note offset begins with 0.
     *
     * @param offset The offset to set the note end pointer.
     */
    synchronized void storeNoteEndPointer(int offset)
    {
        LogPageHeader.storeNoteEndPointer(this, offset);
    }

    //----------------------------------------------------------------------------

    /**
     * Return the actual offset of the note end pointer.
     *
     * @return The offset of the end of a note inside this log page.
     *         This is the offset of the first byte that will be
     *         stored after the note.
     */
    int getNoteEndPointer()
    {
        return LogPageHeader.getNoteEndPointer(this);
    }

    //----------------------------------------------------------------------------

    void setPageColor(boolean red)
    {
        LogPageHeader.setPageColor(this, red);
    }

    //----------------------------------------------------------------------------

    void setFileEmpty(boolean empty)
    {
        LogPageHeader.setFileEmpty(this, empty);
    }

    //----------------------------------------------------------------------------

    boolean pageIsRed()
    {
        return LogPageHeader.pageIsRed(this);
    }

    //----------------------------------------------------------------------------

    boolean fileIsEmpty()
    {
        return LogPageHeader.fileIsEmpty(this);
    }
}
