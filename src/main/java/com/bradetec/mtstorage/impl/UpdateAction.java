/*
 * An undo record for an update of one object. It keeps the transaction ID, the dbkey and the
 * object's bytes, class type and length as they were before the update, and undoAction writes them
 * back through Storage.update. m_noData marks an update that replaced uninitialized data; then
 * undo does nothing and getModifiedData throws.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

final class UpdateAction implements IAction
{
    private long m_transID;
    private long m_dbkey;
    /**
     * Package-visible, unlike the other fields; true means there is no earlier data to restore.
     */
    boolean m_noData;
    private byte[] m_modifiedData;
    private long m_dataLength;
    private int m_classType;

    public long getTransactionID()
    {
        return m_transID;
    }

    public IObjectInfo getObject(byte[] destination, int offset)
    {
        // Copies m_dataLength bytes from index 0, narrowed from long to int; destination must have
        // that much room past offset.
        System.arraycopy(m_modifiedData, 0, destination, offset, (int)m_dataLength);
        return new ObjectInfo(m_classType, (int)m_dataLength);
    }

    public IObjectInfo getObjectInfo()
    {
        return new ObjectInfo(m_classType, (int)m_dataLength);
    }

    long getDbkey()
    {
        return m_dbkey;
    }

    byte[] getModifiedData()
    {
        if (m_noData) {
            throw new Error("The data is not available since this action replaced uninitialized data");
        }

        return m_modifiedData;
    }

    long getDataLength()
    {
        return m_dataLength;
    }

    boolean noData()
    {
        return m_noData;
    }

    /**
     * The array is kept as given, so the caller must not change it afterwards.
     */
    void init(long transID, long dbkey, boolean noData, int classType, byte[] modifiedData, long dataLength)
    {
        m_transID = transID;
        m_dbkey = dbkey;
        m_noData = noData;
        m_classType = classType;
        m_modifiedData = modifiedData;
        m_dataLength = dataLength;
    }

    // used to do an update operation on deleted data
    void init(long transID, DeleteAction deleteAction)
    {
        m_transID = transID;
        m_dbkey = deleteAction.getDbkey();
        m_noData = false;
        m_classType = deleteAction.getClassType();
        m_modifiedData = deleteAction.getDeletedData();
        m_dataLength = deleteAction.getDataLength();
    }


    public String toString()
    {
        return (getClass().getName() + ": " + m_dbkey + " length: " + m_dataLength + " class type: " + m_classType +
                " no data: " + m_noData);
    }

    public void undoAction(Storage storage) throws IOException
    {
        // restore the previous data, if there was any
        if (!m_noData) {
            // Runs under this action's own transaction ID, writing from offset 0 with the length
            // narrowed to int.
            storage.update(new Long(m_transID), m_dbkey, m_modifiedData, 0, (int)m_dataLength);
        }
    }
}
