package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

//Abstract BTree key/value pair Action
abstract class BTreeKeyValuePairAbstractAction implements IAction {

    //dbk of the BTree whose page is affected.
    protected long m_treeDbkey;

    //Key and value who's index entry is removed or inserted
    protected byte[] m_key; //may be null in case of z-btrees
    protected byte[] m_value; //may be null in case of z-btrees

    //this transaction's number
    protected long m_transID;
    //true to undo, but not reinsert
    protected boolean m_noAction;

    public long getTransactionID() {
        return m_transID;
    }

    /**
     * Key/value actions carry no before-image object; asking for one is a hard Error.
     */
    public IObjectInfo getObject(byte[] destination, int offset) {
        throw new Error("No before image object");
    }

    public IObjectInfo getObjectInfo() {
        throw new Error("No before image object");
    }

    /**
     * Copies just the given slice of key and value, so callers can reuse their buffers afterwards.
     * A null key or value stays null and its offset/length are ignored.
     */
    void init(long transID, long treeDbkey, byte[] key, int keyOffset, int
            keyLength,
              byte[] value, int valueOffset, int valueLength, boolean noAction) {
        m_transID = transID;
        m_treeDbkey = treeDbkey;
        m_noAction = noAction;
        if (key != null) {
            m_key = new byte[keyLength];
            System.arraycopy(key, keyOffset, m_key, 0, keyLength);
        } else {
            m_key = null;
        }

        if (value != null) {
            m_value = new byte[valueLength];
            System.arraycopy(value, valueOffset, m_value, 0, valueLength);
        } else {
            m_value = null;
        }
    }

    public String toString() {
        return getClass().getName() + ": tree dbk: " + m_treeDbkey +
                " key length: " + (m_key != null ? m_key.length : 0) +
                " value length: " + (m_value != null ? m_value.length : 0);
    }

    public abstract void undoAction(Storage storage)
            throws IOException;
}
