package com.bradetec.mtstorage.impl;

/**
 *  Type used to manage the header information present in each page.
 */
public final class LogPageHeader
{
    //-------------------------
    // Page color flags
    static final byte RED_MASK =          1;
    /**
     * ~1 as a byte is 0xFE. Masking with it clears only the colour bit and keeps the empty bit.
     */
    static final byte BLUE_MASK =        ~1;
    /**
     * Only page 0 of a file carries a meaningful empty flag.
     */
    static final byte EMPTY_MASK =        2; // this is used only for first page
    /**
     * ~2 as a byte is 0xFD. Masking with it clears only the empty bit.
     */
    static final byte NON_EMPTY_MASK =   ~2;

    //-------------------------
    // Page header information
    public final static int HEADER_LENGTH = 8;
    // 0xFFFFFF is the maximum value of the log note end pointers
    // that can be stored into 3 bytes.
    static final int PAYLOAD_BYTES_IN_PAGE = LogPage.PAGE_LENGTH - HEADER_LENGTH;

    /*
     * Layout of the log page header.
     *
     *==+=================================================+======
     *  |      Ptr to last note end offset (24 bits)      |Flags |
     *==+=================================================+======
     */
    private static final int LAST_NOTE_END_POINTER_OFFSET = 0;

    /*
     * Layout of the page's first byte in the Flags area.
     *
     *==+=================================================
     *  |                                            |C|E|
     *==+=================================================
     */
     // '0'-blue  '1'-red
    private static final int FLAGS_FIRST_BYTE_OFFSET = 3;

    /*
     * Layout of the page's last byte in the Flags area.
     *
     *==+=================================================+======
     *  |                    RESERVED                     |Flags |
     *==+=================================================+======
     */
    private static final int FLAGS_LAST_BYTE_OFFSET = 7;

    //----------------------------------------------------------------------------

    static void setPageColor(LogPage page, boolean red)
    {
        // Only bit 0 changes, so the empty flag written beside it is kept.
        if (red)
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] |= LogPageHeader.RED_MASK;
        else
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] &= LogPageHeader.BLUE_MASK;
    }

    //----------------------------------------------------------------------------

    static void setFileEmpty(LogPage page, boolean empty)
    {
        // Only bit 1 changes, so the colour is kept.
        if (empty)
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] |= LogPageHeader.EMPTY_MASK;
        else
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] &= LogPageHeader.NON_EMPTY_MASK;
    }

    //----------------------------------------------------------------------------

    static boolean pageIsRed(LogPage page)
    {
        return ((page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] & LogPageHeader.RED_MASK) != 0);
    }

    //----------------------------------------------------------------------------

    static boolean fileIsEmpty(LogPage page)
    {
        return ((page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] & LogPageHeader.EMPTY_MASK) != 0);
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
    static void storeNoteEndPointer(LogPage page, int offset)
    {
        // Values above 0xFFFFFF cannot be stored. The page-size check in LogPage keeps offsets
        // within this range.
        BitUtil.putInt3Bytes(page.getBuffer(), LAST_NOTE_END_POINTER_OFFSET, offset);
    }

    //----------------------------------------------------------------------------

    /**
     * Return the actual offset of the note end pointer.
     *
     * @return The offset of the end of a note inside this log page.
     *         This is the offset of the first byte that will be
     *         stored after the note.
     */
    static int getNoteEndPointer(LogPage page)
    {
        return BitUtil.getInt3Bytes(page.getBuffer(), LAST_NOTE_END_POINTER_OFFSET);
    }
}
