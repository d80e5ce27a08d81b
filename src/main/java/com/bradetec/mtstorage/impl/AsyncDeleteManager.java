/*
 * Defers object deletions until their transactions commit, then deletes the objects in the
 * background in small batches. markDeleted records each object key under its transaction in
 * TransContexts. A commit moves that transaction's keys onto the shared DeletionList, and a
 * rollback drops them. A daemon DeletionThread drains the list, deleting up to ten objects per
 * storage transaction of its own, and waits up to thirty seconds when the list is empty unless a
 * commit wakes it first. Pending and committed keys are kept across Java serialization, and
 * setStorage must be called before the thread finds work, since deleteObjects uses the storage.
 */
package com.bradetec.mtstorage.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

final class AsyncDeleteManager implements java.io.Serializable
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Upper bound on objects deleted inside one storage transaction opened by the deletion thread.
	 */
	private static final int DELETIONS_PER_TRANSACTION = 10;
	/**
	 * Longest wait of the deletion thread on an empty list; a commit wakes it sooner through
	 * wakeUp.
	 */
	private static final long MILLIS_TO_SLEEP_WHEN_NO_OBJECTS = 30000;
	
	private Storage m_st;
	private transient DeletionThread m_deletionThread;
	private DeletionList m_deletionList;
	private TransContexts m_transContexts;
	/**
	 * Set by stopAsyncDeletion; once true, startAsyncDeletion creates no thread and a failure in
	 * the running thread is not printed.
	 */
	private boolean m_closingStorage = false;
	
	
	AsyncDeleteManager()
	{
		m_deletionThread = null;
		m_deletionList = new DeletionList();
		m_transContexts = new TransContexts();
		// TransContexts hands committed keys back through addIDs, so it needs this back reference;
		// readObject restores it after deserialization.
		m_transContexts.setDelManager(this);
	}
	
	
	void startAlreadyDeletedCollection()
	{
		m_deletionList.startAlreadyDeletedCollection();
	}
	
	
	void alreadyDeleted(Long id)
	{
		m_deletionList.alreadyDeleted(id);
	}
	
	
	void undoAlreadyDeleted(Long id)
	{
		m_deletionList.undoAlreadyDeleted(id);	
	}
	
	
	void endAlreadyDeletedCollection()
	{
		m_deletionList.endAlreadyDeletedCollection();
	}
	
	
	/**
	 * The new thread starts itself in its constructor, so nothing else is needed to begin
	 * deleting.
	 */
	synchronized void startAsyncDeletion()
	{
		if(m_closingStorage) {
			return;	
		}
		m_deletionThread = new DeletionThread();
	}
	
	
	void setStorage(Storage st)
	{
		m_st = st;
	}
	
	
	/**
	 * Before recording the key, any failure the deletion thread has stored is rethrown as an
	 * IOException, so callers learn that background deletion has stopped.
	 */
	void markDeleted(Long transID, long dbkey) throws IOException
	{
		try {
			m_deletionThread.validateOK();
		}
		catch(NullPointerException npe) {
			// no async delete thread assigned to this storage
		}
		
		m_transContexts.addObjectID(transID, dbkey);
	}


	/**
	 * Records the note's key against the note's transaction, the same path markDeleted takes.
	 */
	void redo(AsyncDeleteNote asyncDeleteNote) throws IOException
	{
		markDeleted(new Long(asyncDeleteNote.getTransID()), asyncDeleteNote.getDbk());
	}


	void transEnd(TransactionEndNote endNote) throws IOException
	{
		Long transID = new Long(endNote.getTransactionNum());
		transEnd(transID, endNote.m_committed);
	}


	/**
	 * On commit the keys move to the deletion list and the thread is woken so it does not wait out
	 * its pause; on rollback the keys are discarded and this manager never deletes those objects.
	 */
	void transEnd(Long transID, boolean commit) throws IOException
	{
		if(commit) {
			m_transContexts.transCommit(transID);
			try {
				m_deletionThread.wakeUp();
			}
			catch(NullPointerException npe) {
				// no async delete thread assigned to this storage
			}
		}
		else {
			m_transContexts.transRollback(transID);
		}
	}
	
	
	// return was there async deletion thread
	synchronized boolean stopAsyncDeletion(boolean closingStorage)
	{
		// The flag is stored before the null check, so a closing storage blocks later restarts
		// even when no thread was running.
		m_closingStorage = closingStorage;
		if(m_deletionThread == null) {
			return false;
		}
		
		// Returns only after the thread has committed its current batch and exited.
		m_deletionThread.terminate();
		m_deletionThread = null;
		return true;
	}
	
	
	/**
	 * Best-effort pause; an interrupt or other exception just ends it early.
	 */
	private void doSleep(long periodMillis)
	{
		try {
			Thread.sleep(periodMillis);
		}
		catch(Exception e) {
		}
	}

	
	/**
	 * Loops until terminate sets m_done; any throwable ends the loop and is kept in m_failure,
	 * where validateOK reports it to later markDeleted calls.
	 */
	private final class DeletionThread extends Thread
	{
		volatile Throwable m_failure = null;
		volatile boolean m_done = false;

		DeletionThread()
		{
			super("Sonic DB object async deletion thread");
			this.setDaemon(true);
			start();
		}


		/**
		 * Holds this thread's monitor, the same one waitForObjectsToDelete waits on, as notifyAll
		 * requires.
		 */
		synchronized void wakeUp()
		{
			this.notifyAll();
		}

		
		public void run()
		{
			try {
				while(!m_done) {
					if(deleteObjects()) {
						doSleep(1); // short pause between batches
					}
					else {
						waitForObjectsToDelete(MILLIS_TO_SLEEP_WHEN_NO_OBJECTS);
					}
				}
			}
			catch(Throwable t) {
				if(!m_closingStorage) {
					t.printStackTrace();	
				}
				m_failure = t;
			}
		}
		
		
		/**
		 * Returns true when at least one object was deleted. With three keys queued, the first
		 * pass begins a transaction, three deletes run, the fourth getNext returns null, the
		 * transaction commits and true is returned since i is 3. On an empty list no transaction
		 * begins and false is returned. With ten or more keys the loop runs out and commits,
		 * leaving the rest for the next call.
		 */
		private boolean deleteObjects() throws IOException
		{
			Long transID = null;
			int i;
			for(i = 0; i < DELETIONS_PER_TRANSACTION; i++) {
				Long objID = m_deletionList.getNext();
				if(objID == null) {
					if(transID != null) {
						m_st.commit(transID);
					}
					return (i != 0);
				}
				if(i == 0) {
					transID = m_st.begin();
				}
				m_st.delete(transID, objID.longValue(), false, true);
				// end the batch early when stopping
				if(m_done){
					break;
				}
			}
			
			m_st.commit(transID);
			
			return true;
		}
		
		
		/**
		 * Sets the stop flag, wakes a waiting thread, then joins; an interrupt during the join
		 * returns without waiting further.
		 */
		void terminate()
		{
			m_done = true;
			wakeUp();
			try {
				join();
			}
			catch(InterruptedException e) {
			}
		}
		

		void validateOK() throws IOException
		{
			if(m_failure == null) {
				return;
			}
			
			// IOExceptions pass through unchanged; other throwables are wrapped with only their
			// text.
			if(m_failure instanceof IOException) {
				throw (IOException)m_failure;	 
			}

			throw new IOException(m_failure.toString());
		}
		
		
		private synchronized void waitForObjectsToDelete(long maxWaitMillis)
		{
			try {
				wait(maxWaitMillis);
			}
			catch(InterruptedException e) {
			}
		}
	}

	
	/**
	 * Committed keys in FIFO order, taken from the front by getNext; only the list is serialized,
	 * and the already-deleted set is rebuilt for each collection.
	 */
	private final class DeletionList implements java.io.Serializable
	{
		private static final long serialVersionUID = 0L;
		
		private ArrayList m_list;
		private transient HashSet m_alreadyDeleted;
		
		DeletionList()
		{
			m_list = new ArrayList();	
		}
		
		
		/**
		 * The set exists only after this call, so alreadyDeleted, undoAlreadyDeleted and
		 * endAlreadyDeletedCollection must follow it.
		 */
		void startAlreadyDeletedCollection()
		{
			m_alreadyDeleted = new HashSet();
		}
		
		
		void alreadyDeleted(Long id)
		{
			m_alreadyDeleted.add(id);
		}
		
		
		void undoAlreadyDeleted(Long id)
		{
			m_alreadyDeleted.remove(id);
		}		
		
		
		void endAlreadyDeletedCollection()
		{
			// removeAll drops every list entry equal to a key in the set, repeated entries
			// included.
			m_list.removeAll(m_alreadyDeleted);
		}
		
		
		synchronized int size()
		{
			return m_list.size();	
		}
		
		
		synchronized void addIDs(ArrayList ids)
		{
			m_list.addAll(ids);
		}


		synchronized Long getNext()
		{
			if(m_list.isEmpty()) {
				return null;
			}
			
			// remove(0) shifts the remaining entries, so each call costs time in proportion to the
			// list length.
			return (Long)m_list.remove(0);
		}
		
		
		private void writeObject(ObjectOutputStream s) throws java.io.IOException
		{
			s.writeObject(m_list);
		}
		

		private void readObject(ObjectInputStream s) throws java.io.IOException, ClassNotFoundException
		{
			m_list = (ArrayList)s.readObject();
			// A null list read back is replaced with an empty one, so getNext and addIDs always
			// find a list.
			if(m_list == null) {
				m_list = new ArrayList();	
			}
		}		
	}
	
	/**
	 * Maps each transaction number to the object keys marked for deletion in it, until a commit
	 * hands them on or a rollback drops them.
	 */
	private final class TransContexts implements java.io.Serializable
	{
		private static final long serialVersionUID = 0L;

		private HashMap m_transactions;
		/**
		 * Not written by writeObject, so the outer readObject restores it with setDelManager.
		 */
		private AsyncDeleteManager m_delManager;
		
		
		TransContexts()
		{	
			m_transactions = new HashMap();
		}
		
		
		void setDelManager(AsyncDeleteManager delManager)
		{
			m_delManager = delManager;
		}


		synchronized void addObjectID(Long transactionNum, long objectID)
		{
			// A key marked twice in one transaction is kept twice and reaches the deletion list
			// twice.
			ArrayList ids = (ArrayList)m_transactions.get(transactionNum);
			if(ids == null) {
				ids = new ArrayList();
				m_transactions.put(transactionNum, ids);	
			}
			ids.add(new Long(objectID));
		}
		
		
		synchronized void transRollback(Long transactionNum)
		{
			m_transactions.remove(transactionNum);
		}
		
		
		synchronized void transCommit(Long transactionNum)
		{
			// Removing the entry and passing its keys on happen under this object's lock; a
			// transaction that marked nothing has no entry and adds nothing.
			ArrayList ids = (ArrayList)m_transactions.remove(transactionNum);
			if(ids != null) {
				m_delManager.addIDs(ids);
			}
		}
		
		
		private void writeObject(ObjectOutputStream s) throws java.io.IOException
		{
			s.writeObject(m_transactions);
		}
		

		private void readObject(ObjectInputStream s) throws java.io.IOException, ClassNotFoundException
		{
			m_transactions = (HashMap)s.readObject();
			if(m_transactions == null) {
				m_transactions = new HashMap();	
			}
		}
	}
	
	
	void addIDs(ArrayList ids)
	{
		m_deletionList.addIDs(ids);
	}
	
	
	/**
	 * Only the two collections are written, not the storage, thread or closing flag, so after
	 * deSerialize setStorage and startAsyncDeletion are needed before deletion runs again.
	 */
	private void writeObject(ObjectOutputStream s) throws java.io.IOException
	{
		s.writeObject(m_deletionList);
		s.writeObject(m_transContexts);
	}
	

	private void readObject(ObjectInputStream s) throws java.io.IOException, ClassNotFoundException
	{
		m_deletionList = (DeletionList)s.readObject();
		if(m_deletionList == null) {
			m_deletionList = new DeletionList();
		}
		
		m_transContexts = (TransContexts)s.readObject();
		if(m_transContexts == null) {
			m_transContexts = new TransContexts();
		}
		
		m_transContexts.setDelManager(this);
	}
	
	
	/**
	 * Any serialization failure is raised as an Error, not a checked exception.
	 */
	byte[] serialize()
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(this);
			byte[] bytes = out.toByteArray();
			objectOut.close();
			return bytes;
		}
		catch(Throwable t) {
			throw new Error("AsyncDeletionManager serialize failure: " + t.toString());
		}
	}

	
	static AsyncDeleteManager deSerialize(byte[] bytes, int offset)
	{
		try {
			// Reads from offset through the end of the array.
			ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
			return (AsyncDeleteManager)objectIn.readObject();
		}
		catch(Exception t) {
			throw new Error("TransactionManager deSerialize failure: " + t.toString());
		}
	}
}
