package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Base class for all objects that provide content buffer logic.
 *
 */
abstract class AbstractContentBuffer
{
    // TODO - why were these left as semi-public - do we need interface here
    abstract boolean canReorg(long currentTransaction);

    /**
     * Reports whether the buffer has been marked for reorganization; canReorg decides whether it
     * may run for a given transaction.
     */
    abstract boolean getNeedsReorg();

    abstract void doReorg() throws IOException;

    abstract void setPageType(byte pageType);
    
    /**
     * Sets transaction number for all pages of buffer that contains
     * transaction for all dbkeys in this object.
     * @param transStart - transaction number
     * @param deallocate - true if entries can be deallocated after action or not.
     */
    abstract void setTransactionNum(long transStart) throws IOException;
    /**
     * The one-argument overload carries no deallocate choice; the two-argument form lets the
     * caller say whether entries may be freed afterwards.
     */
    abstract void setTransactionNum(long transStart, boolean deallocate)
        throws IOException;
    
    
    /**
     * Undoes transaction logic on the page buffer logic.
     * @param note
     */
    public abstract void undo(IContentBufferNote note) throws IOException;

    /**
     * Redoes the transaction logic on the page buffer logic.
     * @param note
     */
    public abstract void redo(IContentBufferNote note) throws IOException;
}
