package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.InputStream;

/**
 * A file (byte content) attached to an element.
 */
public interface IBlob
{
    /** LARGE_FILE_STATE of a blob whose content is all stored. */
    public static final Integer COMPLETE = new Integer(0);
    /** LARGE_FILE_STATE of a blob whose content is still being stored. */
    public static final Integer INCOMPLETE = new Integer(1);
    /** BLOB_TRANSFER_STATE of a chunk that is followed by more chunks. */
    public static final Integer PARTIAL = new Integer(2);
    /** BLOB_TRANSFER_STATE of the last chunk. */
    public static final Integer END = new Integer(3);

    /**
     * @return the element the blob is attached to
     */
    public IDirElement getElement();

    /**
     * Whole content as an array; getBlobStream gives it as a stream.
     */
    public byte[] getBlobBytes();

    public InputStream getBlobStream();

    /**
     * Sets whether the name held is a logical name, as isLogicalName reports.
     */
    public void setLogical(boolean logical);

    public boolean isLogicalName();
}
