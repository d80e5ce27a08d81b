/*
 * Tracks active transactions and slot reservations. Update and read-only transactions sit in
 * separate maps keyed by a Long ID taken from one shared counter, which getNextSnapshotID also
 * advances. Reserving a dbkey records its slot both in the owning transaction's context and in a
 * global page-to-slots map, and ending an update transaction subtracts its slots from that map and
 * drops pages left empty. Every non-private method is synchronized on the instance, and Java
 * serialization keeps update transactions, reservations and the counter but rebuilds the read-only
 * map empty.
 */
package com.bradetec.mtstorage.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

final class TransactionManager implements Serializable
{
    private static final long serialVersionUID = 0L;

    private HashMap m_transactions = new HashMap();

    // readonly transactions; not serialized
    private HashMap m_readonlyTransactions = new HashMap();

    /**
     * Global page number to slot set across transactions; an entry is removed when its set becomes
     * empty.
     */
    private HashMap m_pages = new HashMap();

    /**
     * Last ID handed out; IDs come from pre-incrementing it, so a fresh manager issues 1 first.
     */
    private long m_lastTransactionID;

    synchronized byte[] serialize()
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);

            // The custom writeObject below decides which fields are written.
            objectOut.writeObject(this);
            byte [] bytes = out.toByteArray();
            objectOut.close();
            return bytes;

        }
        catch (Throwable t) {
            // Any failure, even one from the in-memory stream, is turned into an Error.
            throw new Error("TransactionManager serialize failure: " + t.toString());
        }
    }

    /**
     * Parses from offset to the end of the array, e.g. offset 4 in a 100-byte array reads the last
     * 96 bytes.
     */
    static TransactionManager deSerialize(byte [] bytes, int offset)
    {
        try {
            ObjectInputStream objectIn =
                    new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
             TransactionManager tm = (TransactionManager)objectIn.readObject();
             return tm;
        }
        catch (Exception t) {
            throw new Error("TransactionManager deSerialize failure: " + t.toString());
        }
    }

    synchronized boolean activeUpdateTransaction(Long transID)
    {
        return m_transactions.containsKey(transID);
    }

    synchronized boolean hasActiveUpdateTransaction()
    {
        return (m_transactions.size() > 0);
    }

	/**
	 * Same test as activeUpdateTransaction, but a null ID gives false without a lookup.
	 */
	synchronized boolean writeTransaction(Long transID)
	{
		return (transID != null && m_transactions.containsKey(transID));
	}

    /**
     * The read-only map is checked first; an ID found in neither map counts as not active and
     * raises IOException.
     */
    synchronized boolean isReadonly(Long transID) throws IOException
    {
        if (m_readonlyTransactions.containsKey(transID)) {
            return true;
        }

        if (m_transactions.containsKey(transID)) {
            return false;
        }

        throw new IOException("Transaction " + transID + " is not active.");
    }

    // Transaction ID management apis
    synchronized Long transactionBegin()
    {
        long currentTransactionNum = ++m_lastTransactionID;
        Long trNum = new Long(currentTransactionNum);
        m_transactions.put(trNum, new TransactionContext(false));
        return trNum;
    }

    // begins a transaction with the given number
    synchronized Long transactionBegin(long transNum)
    {
        // Sets the counter so the next pre-increment yields transNum: 7 sets it to 6 and returns
        // 7, later IDs continue from 8, and a live entry already under 7 would be replaced.
        m_lastTransactionID = transNum-1;
        return transactionBegin();
    }


    // readonly transaction
    synchronized Long readonlyTransactionBegin()
    {
        // Shares the counter with update transactions, so both kinds draw from one sequence.
        Long trNum = new Long(++m_lastTransactionID);
        m_readonlyTransactions.put(trNum, new TransactionContext(true));
        return trNum;
    }

    synchronized long getNextSnapshotID()
    {
        // Uses up an ID from the same sequence without registering any transaction.
        return ++m_lastTransactionID;
    }

    /**
     * The ID must belong to an active update transaction; a read-only or unknown ID fails with a
     * NullPointerException.
     */
    synchronized void setLogTransactionStartID(Long transactionID, long id)
    {
        ((TransactionContext)m_transactions.get(transactionID)).setTransactionStartLogID(id);
    }

    /**
     * Linear scan for the smallest start log ID among update transactions, null when none is
     * active; start IDs 40, 12 and 25 give 12, and a transaction whose start ID was never set
     * counts as 0.
     */
    synchronized Long getOldsetLogTransactionID()
    {
        Long oldset = null;
        Iterator transIter = m_transactions.values().iterator();

        while (transIter.hasNext()) {
            long crntOldest = ((TransactionContext)transIter.next()).getTransactionStartLogID();

            if (oldset == null || crntOldest < oldset.longValue()) {
                oldset = new Long(crntOldest);
            }
        }

        return oldset;
    }

    synchronized void transactionEnd(Long transID)
    {
        // readonly transactions
        if (m_readonlyTransactions.remove(transID) != null) {
            return;
        }

        TransactionContext transaction = (TransactionContext)m_transactions.remove(transID);

        // Unknown or already ended IDs are ignored, so ending a transaction twice has no further
        // effect.
        if (transaction == null) {
            return;
        }

        HashMap transactionPages = transaction.getTransactionPages();

        if (transactionPages == null) {
            return;
        }

        Iterator pageIter = transactionPages.keySet().iterator();

        while (pageIter.hasNext()) {
            Long pageNum = (Long)pageIter.next();
            BitSetUtil trSlots = (BitSetUtil)transactionPages.get(pageNum);

            // Following pageUnreserveDBK() code
            BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);
            if (pageSlots == null) {
                continue;
            }

            // Clears only this transaction's slots and keeps other transactions' slots on the
            // page, e.g. page slots {1,3,5} minus transaction slots {3} leaves {1,5}.
            pageSlots.andNot(trSlots);
            if (pageSlots.cardinality() == 0) {
                m_pages.remove(pageNum);
            }
        }
    }


    /**
     * Splits the dbkey into page and slot, then records the slot in the transaction context before
     * the global map; an ID that is not an active update transaction fails in the context lookup
     * before the global map is touched.
     */
    synchronized void reserveDBK(Long transID, long dbk)
    {
        Long pageNum = new Long(Dbkey.getPageNumber(dbk));
        byte slot =  Dbkey.getSlot(dbk);

        transactionReserveDBK(transID, pageNum, slot);
        pageReserveDBK(pageNum, slot);
    }

    private void transactionReserveDBK(Long transactionID, Long pageNum, byte slot)
    {
        ((TransactionContext)m_transactions.get(transactionID)).reserveDBK(pageNum, slot);
    }

    private void pageReserveDBK(Long pageNum, byte slot)
    {
        BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);
        if (pageSlots == null) {
            pageSlots = ObjectsBuffer.createEmptySlots();
            m_pages.put(pageNum, pageSlots);
        }

        pageSlots.set(slot);
    }

    synchronized void pageUnreserveDBK(long dbkey)
    {
        // Clears the slot in the global map only; the owning transaction's context keeps it.
        pageUnreserveDBK(new Long(Dbkey.getPageNumber(dbkey)), Dbkey.getSlot(dbkey));
    }

    private void pageUnreserveDBK(Long pageNum, byte slot)
    {
        BitSetUtil pageSlots = (BitSetUtil)m_pages.get(pageNum);

        if (pageSlots == null) {
            return;
        }

        pageSlots.clear(slot);
        if (pageSlots.cardinality() == 0) {
            m_pages.remove(pageNum);
        }
    }

    synchronized BitSetUtil reservedSlots(long pageNum)
    {
        // Returns the live set, or null when no slot on that page is reserved.
        return (BitSetUtil)m_pages.get(new Long(pageNum));
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
         s.writeObject(m_transactions);
         s.writeObject(m_pages);
         s.writeLong(m_lastTransactionID);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        m_transactions = (HashMap)s.readObject();
        m_pages = (HashMap)s.readObject();
        m_lastTransactionID = s.readLong();

        // Read-only transactions are not persisted, so a restored manager starts with none and
        // isReadonly rejects their old IDs.
        m_readonlyTransactions = new HashMap();
    }

};
