package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 * this is an implementation of the action for putting an item into the BTree
 */
final class BTreePutAction implements IAction {
    
    // the transaction id
    private long m_transID;
    private long m_treeDbkey;
    private byte[] m_key;
    private byte[] m_value;
    private boolean m_hasOldValue;
    private byte[] m_oldValue;
    private boolean m_valueAlreadyExisted;
    
    /**
     * constructor
     *
     */
    public BTreePutAction() {
    }

    
    /**
     * get the transaction id
     *
     * @return the transaction id
     */
    public long getTransactionID() {
        return m_transID;
    }

    /** 
     * don't actually do anything.
     *
     * @param destination the byte buffer not to be written to
     * @param offset the offset
     *
     * @return the object info
     */
    public IObjectInfo getObject(byte[] destination, int offset) {
        // This action keeps no before-image object, so any call is treated as a programming error.
        throw new Error("No before image object");
    }

    /** 
     * don't actually do anything.
     *
     * @return the info
     */
    public IObjectInfo getObjectInfo() {
        throw new Error("No before image object");
    }
    
    
    /**
     * initialize this object.  
     *
     * @param transID id for transaction
     * @param treeDbkey dbkey for the tree
     * @param key the key
     * @param keyOffset the offset of the key in the buffer
     * @param keyLength the length of key in the buffer
     * @param hasOldValue if true, then there is an old value
     * @param oldValue the old value
     * @param oldValueOffset offset of the old value into the buffer
     * @param oldValueLength length of the old value in the buffer
     */
    void init(long transID, long treeDbkey, byte[] key, int keyOffset, int keyLength, byte[] value, int valueOffset, int valueLength, boolean hasOldValue, byte[] oldValue, int oldValueOffset, int oldValueLength, boolean valueAlreadyExisted) {
        m_transID = transID;
        m_treeDbkey = treeDbkey;
        m_hasOldValue = hasOldValue;
        m_valueAlreadyExisted = valueAlreadyExisted;
        
        // Key, value and old value are copied out, so later reuse of the caller's buffers cannot
        // change this action.
        if (key != null) {
            m_key = new byte[keyLength];
            System.arraycopy(key, keyOffset, m_key, 0, keyLength);
        }
        else {
            m_key = null;
        }
        
        if (value != null) {
            m_value = new byte[valueLength];
            System.arraycopy(value, valueOffset, m_value, 0, valueLength);
        }
        else {
            m_value = null;
        }
        
        // An old value is kept only when the flag is set; a buffer passed with the flag off is
        // ignored.
        if (oldValue != null && m_hasOldValue) {
            m_oldValue = new byte[oldValueLength];
            System.arraycopy(oldValue, oldValueOffset, m_oldValue, 0, oldValueLength);
        }
        else {
            m_oldValue = null;
        }
    }

    
    /**
     * create a string
     *
     * @return stringified string
     */
    public String toString() {
        return getClass().getName() + ": tree dbk: " + m_treeDbkey + " value already existed " + m_valueAlreadyExisted + " key length: " + (m_key != null ? m_key.length : 0) + 
			" has old value: " + m_hasOldValue + " value length: " + (m_value != null ? m_value.length : 0) + " old value length: " + (m_oldValue != null ? m_oldValue.length : 0); 
    }
    
    
    /**
     * undo the insert
     *
     * @param storage 
     *
     * @exception IOException if something went wrong
     */
    public void undoAction(Storage storage) throws IOException {
        // When the value was already in the tree, the put changed nothing that needs undoing.
        if (m_valueAlreadyExisted) {
            return;
        }

        // With an old value, undo puts it back over the new one; without one, it removes the key
        // and new value that were added.
        if (m_hasOldValue) {
            // put the old value back if there was a value already
            storage.getBTreeManager().put(new Long(m_transID), m_treeDbkey, m_key, m_oldValue, null, false);
        }
        else {
            // remove it
            storage.getBTreeManager().remove(new Long(m_transID), m_treeDbkey, m_key, m_value, null, false);
        }
    }
}
