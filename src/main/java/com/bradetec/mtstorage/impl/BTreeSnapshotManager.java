/*
 * Keeps point-in-time views of main btrees while transactions keep writing, and answers reads by
 * merging each view's differences with the live tree. Every insert or delete is applied to a
 * current snapshot, which tracks changes not yet committed, and to every registered snapshot. A
 * new snapshot starts as a copy of the current one, so it hides writes of transactions still open.
 * Commit removes a transaction's logged changes from the current snapshot only. Optionally,
 * changes are buffered per transaction in memory until the first snapshot is created, then
 * replayed.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.impl.BTreeIteratorState.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class BTreeSnapshotManager
{
	BTreeManager						m_sShotBtreeManager;
	Long								m_snapshotTransID;
	/**
	 * Differences caused by transactions not yet committed; entries leave it when their
	 * transaction commits.
	 */
	private BTreeSnapshot				m_currentSnapshot;
	/**
	 * Registered snapshots in creation order; each one is updated on every write.
	 */
	private ArrayList					m_snapshots;
	/**
	 * Maps a snapshot ID to its BTreeSnapshot; every read method assumes the ID is registered
	 * here.
	 */
	private HashMap						m_snapshotIndex;
	private boolean						m_holdInMemory;
	/**
	 * Per-transaction lists of buffered BTreeEntry changes; non-null only while m_holdInMemory is
	 * set, and set to null after replay.
	 */
	private HashMap						m_inMemoryByTransaction;
	/**
	 * Per-transaction log of what each change actually added to the current snapshot, so commit
	 * can undo exactly those additions.
	 */
	private HashMap						m_entriesByTransaction;

	
	BTreeSnapshotManager(SnapshotStorage snapshotStorage, boolean holdDeletedInMemory) throws IOException
	{
		m_sShotBtreeManager = snapshotStorage.getBTreeManager();
		m_snapshotTransID = snapshotStorage.getTransaction();
		m_currentSnapshot = new BTreeSnapshot(m_sShotBtreeManager, m_snapshotTransID);
		m_snapshots = new ArrayList();
		m_snapshotIndex = new HashMap();
		m_entriesByTransaction = new HashMap();
		m_holdInMemory = holdDeletedInMemory;
		if (m_holdInMemory)
			m_inMemoryByTransaction = new HashMap();
	}


	/**
	 * Buffered changes are replayed into the current snapshot before copying, so the new snapshot
	 * sees them; replay turns buffering off for good.
	 */
	void								createSnapshot(Long snapshotID) throws IOException
	{
		synchronized(this)
		{
			if (m_holdInMemory)
				fromMemoryToSnapshot();
		}
		
		BTreeSnapshot			newSnapshot = new BTreeSnapshot(m_sShotBtreeManager, m_snapshotTransID);
		
		m_snapshots.add(newSnapshot);
		m_snapshotIndex.put(snapshotID, newSnapshot);
		newSnapshot.copyFrom(m_currentSnapshot);
	}

	/**
	 * Precondition: snapshotID is registered; otherwise snapshot is null, indexOf gives -1 and
	 * remove throws.
	 */
	void								deleteSnapshot(Long snapshotID) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.remove(snapshotID);
		int						snapshotIndex = m_snapshots.indexOf(snapshot);

		m_snapshots.remove(snapshotIndex);
		snapshot.delete();
	}


	boolean								treeWasDeleted(Long snapshotID, Long treeDBK)
	{
		BTreeSnapshot		snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);

		return snapshot.treeLifeCycleEvent(treeDBK);
	}

	/**
	 * Order matters: a record in the snapshot decides first. Failing that, a tree created or
	 * deleted since then contributes nothing, and only then is the live tree asked.
	 */
	boolean								contains(BTree mainTree, Long snapshotID, Long treeDBK,
														 byte[] key, byte[] value) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		Boolean					found = snapshot.contains(treeDBK, key, value);

		if (found != null)
			return found.booleanValue();

		if (snapshot.treeLifeCycleEvent(treeDBK))
			return false;
		
		return mainTree.contains(key, value);
	}


	byte[]								getFirstKey(BTree mainTree, Long snapshotID,
															Long treeDBK) throws IOException
	{
		return getFirstKeyInternal(mainTree, snapshotID, treeDBK, false);
	}

	byte[]								getLastKey(BTree mainTree, Long snapshotID,
														   Long treeDBK) throws IOException
	{
		return getFirstKeyInternal(mainTree, snapshotID, treeDBK, true);
	}


	/**
	 * Merges two candidates: the first deletion-tree entry and the first live entry not inserted
	 * later. The live scan stops once the deletion candidate comes first. Example: the deletion
	 * tree starts at b, and the live tree holds a (inserted later) then c. a is skipped, the scan
	 * stops at c, and the result is b. If both sides are empty, BTreeKeyNotFoundException is
	 * thrown.
	 */
	private byte[]						getFirstKeyInternal(BTree mainTree, Long snapshotID,
																Long treeDBK, boolean reverse) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		BTreeIteratorState		snIterator = new BTreeIteratorState(treeDBK.longValue(), reverse);
		KeyValuePair			firstInSnapshot = snapshot.advanceInDeleted(snIterator);
		KeyValuePair			firstInMain = null;
		
		if (!snapshot.treeLifeCycleEvent(treeDBK))
		{
			BTreeIteratorState		iterator = new BTreeIteratorState(treeDBK.longValue(), reverse);

			while (true)
			{
				mainTree.advance(iterator);
				if (iterator.getAfterLast() ||
					BTreeIteratorState.selectEntries(firstInSnapshot, iterator.getPosition(), reverse) == firstInSnapshot)
				{
					break;
				}

				if (!snapshot.createdLater(treeDBK, iterator.getCurrentKey(), iterator.getCurrentValue()))
				{
					firstInMain = iterator.getPosition();
					break;
				}
			}
		}
		
		KeyValuePair			smallestEntry =
			BTreeIteratorState.selectEntries(firstInSnapshot, firstInMain, reverse);
		
		if (smallestEntry == null)
			throw new BTreeKeyNotFoundException();
		
		return smallestEntry.m_key;
	}

	
	/**
	 * Counts live entries with exactly this key, skipping those inserted later, and adds the
	 * deletion-tree count; any total above zero means the snapshot sees the key.
	 */
	boolean								containsKey(BTree mainTree, Long snapshotID,
															Long treeDBK, byte[] key) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		int						mainCount = 0;

		if (!snapshot.treeLifeCycleEvent(treeDBK))
		{
			BTreeIteratorState		iterator = new BTreeIteratorState(treeDBK.longValue(), key, false);
		
			while (true)
			{
				mainTree.advance(iterator);
				if (iterator.getAfterLast() || !BTreeKeyBuffer.keysEqual(key, iterator.getCurrentKey()))
					break;

				if (snapshot.createdLater(treeDBK, iterator.getCurrentKey(), iterator.getCurrentValue()))
					continue;
		
				mainCount++;
			}
		}
		
		if (snapshot.countDeletedKeyEntries(treeDBK, key) + mainCount > 0)
			return true;

		return false;
	}
	

	/**
	 * The live scan and the deletion-tree lookup both start from key; the first visible entry of
	 * each is compared, and the winner must match key exactly or BTreeKeyNotFoundException is
	 * thrown.
	 */
	byte[]								get(BTree mainTree, Long snapshotID, Long treeDBK,
													byte[] key) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		KeyValuePair			firstInMain = null;
		
		if (!snapshot.treeLifeCycleEvent(treeDBK))
		{
			BTreeIteratorState		iterator = new BTreeIteratorState(treeDBK.longValue(), key, false);
			
			while (true)
			{
				mainTree.advance(iterator);
				if (iterator.getAfterLast())
					break;
				
				if (!snapshot.createdLater(treeDBK, iterator.getCurrentKey(), iterator.getCurrentValue()))
				{
					firstInMain = iterator.getPosition();
					break;
				}
			}
		}

		BTreeIteratorState		iterator = new BTreeIteratorState(treeDBK.longValue(), key, false);
		KeyValuePair			firstInSnapshot = snapshot.advanceInDeleted(iterator);
		KeyValuePair			smallestEntry =
			BTreeIteratorState.selectEntries(firstInSnapshot, firstInMain, false);

		if (smallestEntry == null || !BTreeKeyBuffer.keysEqual(key, smallestEntry.m_key))
			throw new BTreeKeyNotFoundException();

		return smallestEntry.m_value;
	}
	

	/**
	 * adjacentInDeleted peeks without moving the iterator, and the live scan runs on a replica.
	 * The caller's position changes only through the final setCurrentKey/setCurrentValue or
	 * setAfterLast.
	 */
	void								advance(BTree mainTree, Long snapshotID,
													BTreeIteratorState iterator) throws IOException
	{
		BTreeSnapshot			snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		KeyValuePair			nextInSnapshot = snapshot.adjacentInDeleted(iterator, iterator.isReverse());
		KeyValuePair			nextInMain = null;
		
		if (!snapshot.treeLifeCycleEvent(new Long(iterator.getTreeDbk())))
		{
			BTreeIteratorState		iteratorCopy = iterator.replicate();
			
			while (true)
			{
				mainTree.advance(iteratorCopy);
				if (iteratorCopy.getAfterLast() ||
					BTreeIteratorState.selectEntries(nextInSnapshot, iteratorCopy.getPosition(),
													 iterator.isReverse()) == nextInSnapshot)
				{
					break;
				}

				if (!snapshot.createdLater(new Long(iteratorCopy.getTreeDbk()),
										   iteratorCopy.getCurrentKey(), iteratorCopy.getCurrentValue()))
				{
					nextInMain = iteratorCopy.getPosition();
					break;
				}
			}
		}

		KeyValuePair			bestEntry =
			BTreeIteratorState.selectEntries(nextInSnapshot, nextInMain, iterator.isReverse());

		if (bestEntry == null)
			iterator.setAfterLast();
		else
		{
			iterator.setCurrentKey(bestEntry.m_key);
			iterator.setCurrentValue(bestEntry.m_value);
		}
	}


	/**
	 * Rollback only drops the transaction's logs; the current snapshot is not touched here.
	 */
	void								transactionRolledback(Long transactionID) throws IOException
	{
		if (m_inMemoryByTransaction != null)
			m_inMemoryByTransaction.remove(transactionID);
		removeTransactionEntries(transactionID, false);
	}

	/**
	 * Commit removes each logged change from the current snapshot, since it is no longer
	 * uncommitted; registered snapshots keep it.
	 */
	void								transactionCommitted(Long transactionID) throws IOException
	{
		if (m_inMemoryByTransaction != null)
			m_inMemoryByTransaction.remove(transactionID);
		removeTransactionEntries(transactionID, true);
	}


	/**
	 * While buffering, the change is only queued. Otherwise it goes to the current snapshot, and
	 * is logged only when something new was recorded there. It then goes to every snapshot without
	 * logging.
	 */
	void								btreeEntryInserted(Long transactionID, Long treeDBK,
																   byte[] key, byte[] value) throws IOException
	{
		if (m_holdInMemory)
		{
			addEntryForTransaction(m_inMemoryByTransaction, transactionID,
								   new BTreeEntry(treeDBK, false, key, value));
			return;
		}

		if (btreeEntryInserted(m_currentSnapshot, transactionID, treeDBK, key, value))
		{
			addEntryForTransaction(m_entriesByTransaction, transactionID,
								   new BTreeEntry(treeDBK, false, key, value));
		}

		int						sz = m_snapshots.size();
		
		for (int j = 0; j < sz; j++)
			btreeEntryInserted((BTreeSnapshot)m_snapshots.get(j), transactionID, treeDBK, key, value);
	}

	/**
	 * Updates the lifecycle counter in all snapshots. Only forward events are logged, so commit
	 * can later decrement the current snapshot's counter.
	 */
	void								treeCreatedOrDeleted(Long transactionID, long dbk,
															 boolean rollingBack)
	{
		Long				treeDBK = new Long(dbk);
		
		m_currentSnapshot.treeCreatedOrDeleted(treeDBK, rollingBack);
		
		if (!rollingBack)
		{
			addEntryForTransaction(m_entriesByTransaction, transactionID,
								   new BTreeCreateDeleteEntry(treeDBK));
		}

		int						sz = m_snapshots.size();
		
		for (int j = 0; j < sz; j++)
			((BTreeSnapshot)m_snapshots.get(j)).treeCreatedOrDeleted(treeDBK, rollingBack);
	}


	/**
	 * An insert cancels an earlier deletion of the same entry instead of being recorded. Example:
	 * an entry deleted after the snapshot sits in the deletion tree; reinserting removes it there
	 * and returns false, so nothing is logged.
	 */
	private boolean						btreeEntryInserted(BTreeSnapshot snapshot, Long transactionID,
															   Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		if (snapshot.containsEntry(treeDBK, true, key, value))
		{
			snapshot.removeEntry(treeDBK, true, key, value);
			return false;
		}

		if (snapshot.addEntry(treeDBK, false, key, value))
			return true;
		
		return false;
	}


	void								btreeEntryDeleted(Long transactionID, Long treeDBK,
														  byte[] key, byte[] value) throws IOException
	{
		if (m_holdInMemory)
		{
			addEntryForTransaction(m_inMemoryByTransaction, transactionID,
								   new BTreeEntry(treeDBK, true, key, value));
			return;
		}

		if (btreeEntryDeleted(m_currentSnapshot, transactionID, treeDBK, key, value))
		{
			addEntryForTransaction(m_entriesByTransaction, transactionID,
								   new BTreeEntry(treeDBK, true, key, value));
		}

		int						sz = m_snapshots.size();
		
		for (int j = 0; j < sz; j++)
			btreeEntryDeleted((BTreeSnapshot)m_snapshots.get(j), transactionID, treeDBK, key, value);
	}

	/**
	 * Mirror of the insert case: deleting an entry inserted later just drops it from the inserted
	 * set.
	 */
	private boolean						btreeEntryDeleted(BTreeSnapshot snapshot, Long transactionID,
														  Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		if (snapshot.containsEntry(treeDBK, false, key, value))
		{
			snapshot.removeEntry(treeDBK, false, key, value);
			return false;
		}

		if (snapshot.addEntry(treeDBK, true, key, value))
			return true;
		
		return false;
	}


	/**
	 * Delegates to the current snapshot, not to a registered one.
	 */
	KeyValuePair						adjacentInDeleted(BTreeIteratorState iterator,
														  boolean reverse) throws IOException
	{
		return m_currentSnapshot.adjacentInDeleted(iterator, reverse);
	}

	KeyValuePair						advanceInDeleted(BTreeIteratorState iterator) throws IOException
	{
		return m_currentSnapshot.advanceInDeleted(iterator);
	}



	/**
	 * Elements are BTreeEntry or BTreeCreateDeleteEntry; the latter undoes its counter increment
	 * by calling treeCreatedOrDeleted with rollingBack true.
	 */
	private void						removeTransactionEntries(Long transactionID, boolean commit) throws IOException
	{
		ArrayList				transactionEntries = (ArrayList)m_entriesByTransaction.remove(transactionID);
		BTreeEntry				entry;
		Object					tmp;
		
		if (transactionEntries != null && commit)
		{
			for (int i = 0; i < transactionEntries.size(); i++)
			{
				tmp = transactionEntries.get(i);
				if (tmp instanceof BTreeEntry)
				{
					entry = (BTreeEntry)tmp;
					m_currentSnapshot.removeEntry(entry.m_treeDBK,
												  entry.m_inDeletionTree, entry.m_key, entry.m_value);
				}
				else
					m_currentSnapshot.treeCreatedOrDeleted(((BTreeCreateDeleteEntry)tmp).m_treeDBK, true);
			}
		}
	}

	/**
	 * Appends to the transaction's list, creating it on first use, so changes stay in the order
	 * they happened.
	 */
	private void						addEntryForTransaction(HashMap transactionTable,
																	   Long transactionID, Object entry)
	{
		ArrayList				transactionEntries = (ArrayList)transactionTable.get(transactionID);

		if (transactionEntries == null)
		{
			transactionEntries = new ArrayList();
			transactionTable.put(transactionID, transactionEntries);
		}
		transactionEntries.add(entry);
	}


	/**
	 * m_holdInMemory is cleared first so the replayed public calls apply changes instead of
	 * queueing them again. Buffering only lasts until the first createSnapshot, so no snapshot is
	 * registered yet and only the current snapshot receives them.
	 */
	private void						fromMemoryToSnapshot() throws IOException
	{
		m_holdInMemory = false;

		Iterator				it = m_inMemoryByTransaction.keySet().iterator();
		Long					transactionID;
		ArrayList				transactionEntries;
		BTreeEntry				entry;
		int						sz;
		
		while (it.hasNext())
		{
			transactionID = (Long)it.next();
			transactionEntries = (ArrayList)m_inMemoryByTransaction.get(transactionID);
			sz = transactionEntries.size();
			
			for (int i = 0; i < sz; i++)
			{
				entry = (BTreeEntry)transactionEntries.get(i);
				if (entry.m_inDeletionTree)
					btreeEntryDeleted(transactionID, entry.m_treeDBK, entry.m_key, entry.m_value);
				else
					btreeEntryInserted(transactionID, entry.m_treeDBK, entry.m_key, entry.m_value);
			}
		}
		
		m_inMemoryByTransaction = null;
	}


	/**
	 * A queued or logged change: m_inDeletionTree is true for a delete and false for an insert.
	 */
	private class BTreeEntry
	{
		Long						m_treeDBK;
		boolean						m_inDeletionTree;
		byte[]						m_key;
		byte[]						m_value;


		BTreeEntry(Long treeDBK, boolean inDeletionTree, byte[] key, byte[] value)
		{
			m_treeDBK = treeDBK;
			m_inDeletionTree = inDeletionTree;
			m_key = key;
			m_value = value;
		}
	}
	
	/**
	 * Log marker for a tree create or delete event, kept so commit can decrement the lifecycle
	 * counter.
	 */
	private class BTreeCreateDeleteEntry
	{
		Long						m_treeDBK;

		BTreeCreateDeleteEntry(Long treeDBK)
		{
			m_treeDBK = treeDBK;
		}
	}
}
