/*
 * Per-transaction bookkeeping held by TransactionManager: the read-only flag, the log ID at which
 * the transaction started, and a lazily built map from page number to the slots this transaction
 * reserved. The custom writeObject and readObject handle the same three fields in the same order,
 * so the two must change together.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

final class TransactionContext implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Stays null until the first reserveDBK, so a transaction that reserved nothing yields null
     * from getTransactionPages.
     */
    private HashMap         m_transactionPages;
    private long            m_transactionStartLogID;
    private boolean         m_readOnly;

    TransactionContext(boolean readOnly)
    {
        m_readOnly = readOnly;
    }

    void setTransactionStartLogID(long id)
    {
        m_transactionStartLogID = id;
    }

    long getTransactionStartLogID()
    {
        return m_transactionStartLogID;
    }

    void reserveDBK(Long pageNum, byte slot)
    {
        if (m_transactionPages == null) {
            m_transactionPages = new HashMap();
        }

        BitSetUtil pageSlots = (BitSetUtil)m_transactionPages.get(pageNum);
        if (pageSlots == null) {
            pageSlots = ObjectsBuffer.createEmptySlots();
            m_transactionPages.put(pageNum, pageSlots);
        }

        // Setting a slot that is already set changes nothing, so duplicate reservations collapse.
        pageSlots.set(slot);
    }

    HashMap getTransactionPages()
    {
        // Hands back the field itself, so callers see and affect this context's map.
        return m_transactionPages;
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        s.writeObject(m_transactionPages);
        s.writeLong(m_transactionStartLogID);
        s.writeBoolean(m_readOnly);
    }


    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        m_transactionPages = (HashMap)s.readObject();
        m_transactionStartLogID = s.readLong();
        m_readOnly = s.readBoolean();
    }

};
