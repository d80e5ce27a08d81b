/*
 * Undo record for an allocation: it holds the transaction and the allocated dbkey, and undoing
 * deletes that dbkey through Storage under the same transaction. No before-image exists, so both
 * object accessors throw Error.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

final class AllocateAction implements IAction
{
    long m_dbkey;
    private long m_transID;
    
    /*
     * @see IAction#getTransactionID()
     */
    public long getTransactionID()
    {
        return m_transID;
    }
    
    /*
     * @see IAction#getObject()
     */
    public IObjectInfo getObject(byte objectBuffer[], int offset)
    {
        throw new Error("There is no before image object in AllocateAction");
    }

    /*
     * @see IAction#getObjectInfo()
     */
    public IObjectInfo getObjectInfo()
    {
        throw new Error("There is no before image object in AllocateAction");
    }
    
    long getDbkey()
    {
        return m_dbkey;
    }
    
    /**
     * Called by ActionReader each time the shared instance is reused, replacing the previous
     * values.
     */
    void init(long transID, long dbkey)
    {
        m_transID = transID;
        m_dbkey = dbkey;
    }
    
    public String toString()
    {
        return getClass().getName() + ": " + m_dbkey;
    }    
    
    
    public void undoAction(Storage storage) throws IOException
    {
        storage.delete(new Long(m_transID), m_dbkey, false, false);    
    }
    
 
}
