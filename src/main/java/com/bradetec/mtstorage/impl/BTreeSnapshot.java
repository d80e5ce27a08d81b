/*
 * Records, for one snapshot, how each main tree has diverged since the snapshot was taken, so
 * readers can rebuild the older view. Entries reported as deleted are stored in a private btree
 * per main tree in snapshot storage. Entries inserted since are kept in an in-memory set of entry
 * IDs, and create or delete events are counted per tree DBK. All snapshot-storage btree calls go
 * through one manager under one transaction ID. Callers combine contains, the key count and the
 * iterator helpers with the live tree to answer reads.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.impl.BTreeIteratorState.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

final class BTreeSnapshot
{
	/**
	 * Btree manager of snapshot storage; every private tree here is created, filled, read and
	 * deleted through it using m_snapshotTransID.
	 */
	BTreeManager					m_sShotBtreeManager;
	/**
	 * Maps a main tree DBK to the SnapshotTree holding its deleted entries; a private tree is
	 * created on the first addEntry and dropped when removeEntry brings m_count to zero.
	 */
	private HashMap					m_treesOfDeleted;
	/**
	 * BTreeEntryID values of entries inserted after the snapshot, which the snapshot view must
	 * hide.
	 */
	private HashSet					m_treesOfInserted;
	/**
	 * Maps tree DBK to an Integer count of unmatched create or delete events; a key is present
	 * only while its count is above zero.
	 */
	private HashMap					m_treesLifeCycle;
	Long							m_snapshotTransID;

	
	BTreeSnapshot(BTreeManager sShotBtreeManager, Long snapshotTransID)
	{
		m_sShotBtreeManager = sShotBtreeManager;
		m_snapshotTransID = snapshotTransID;
		m_treesOfDeleted = new HashMap();
		m_treesOfInserted = new HashSet();
		m_treesLifeCycle= new HashMap();
	}


	/**
	 * The inserted set and lifecycle map are shallow clones, but each deletion tree is rebuilt as
	 * a new btree, so this snapshot owns its own storage trees.
	 */
	void								copyFrom(BTreeSnapshot snapshotSrc) throws IOException
	{
		m_treesOfInserted = (HashSet)snapshotSrc.m_treesOfInserted.clone();
		m_treesLifeCycle = (HashMap)snapshotSrc.m_treesLifeCycle.clone();
		Iterator				trees = snapshotSrc.m_treesOfDeleted.keySet().iterator();
		Long					treeDBK;
		SnapshotTree			srcTree;
		
		while (trees.hasNext())
		{
			treeDBK = (Long)trees.next();
			srcTree = (SnapshotTree)snapshotSrc.m_treesOfDeleted.get(treeDBK);

			createCopy(treeDBK, srcTree);
		}
	}

	/**
	 * The copy is a new btree filled entry by entry from the source tree. m_count is counted up
	 * for each entry copied.
	 */
	private void						createCopy(Long treeDBK, SnapshotTree srcTree) throws IOException
	{
		SnapshotTree				newTree = createTree(treeDBK, m_treesOfDeleted);
		// Iterator over the source deletion tree, walked forward (reverse false) until advance
		// reports afterLast.
		BTreeIteratorState			iterator = new BTreeIteratorState(srcTree.m_snapshotDBK, false);
		
		while (true)
		{
			m_sShotBtreeManager.advance(m_snapshotTransID, iterator, null);

			if (iterator.getAfterLast())
				break;
			
			m_sShotBtreeManager.put(m_snapshotTransID, newTree.m_snapshotDBK,
									iterator.getCurrentKey(), iterator.getCurrentValue(), null, false);
			newTree.m_count++;
		}
	}

	/**
	 * A normal event adds one and a rollback subtracts one, dropping the key at zero. Example: a
	 * create then a delete gives 2; two rollbacks give 1, then remove the key. A rollback with no
	 * counter means the counts are out of step, and it throws Error.
	 */
	void								treeCreatedOrDeleted(Long treeDBK, boolean rollingBack)
	{
		Integer				count = (Integer)m_treesLifeCycle.get(treeDBK);
		int					countNum;

		if (rollingBack && count == null)
			throw new Error("Counter mismatch in treeCreatedOrDeleted");

		countNum = (count != null) ? count.intValue() : 0;
		if (rollingBack)
		{
			if (--countNum == 0)
				m_treesLifeCycle.remove(treeDBK);
			else
				m_treesLifeCycle.put(treeDBK, new Integer(countNum));
		}
		else
			m_treesLifeCycle.put(treeDBK, new Integer(countNum + 1));
	}

	boolean								treeLifeCycleEvent(Long treeDBK)
	{
		return m_treesLifeCycle.get(treeDBK) != null;
	}

	/**
	 * Tri-state answer: TRUE when the entry sits in the deletion tree (checked first, so it wins),
	 * FALSE when it was inserted later, and null when the snapshot has no record and the caller
	 * must ask the live tree.
	 */
	Boolean								contains(Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		boolean				inDeleted = contains(m_treesOfDeleted, treeDBK, key, value);
		boolean				inInserted = m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));

		if (inDeleted)
			return Boolean.TRUE;

		if (inInserted)
			return Boolean.FALSE;

		return null;
	}

	/**
	 * Returns the number of deletion-tree entries under key, or 0 when this tree has no deletion
	 * tree.
	 */
	int									countDeletedKeyEntries(Long treeDBK, byte[] key) throws IOException
	{
		SnapshotTree			snapShotTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
		
		if (snapShotTree == null)
			return 0;

		return m_sShotBtreeManager.countKeyEntries(snapShotTree.m_snapshotDBK, key);
	}

	boolean								createdLater(Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		return m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));
	}


	private boolean						contains(HashMap treeTable, Long treeDBK, byte[] key, byte[] value)
																						throws IOException
	{
		SnapshotTree				snapShotTree = (SnapshotTree)treeTable.get(treeDBK);
		
		if (snapShotTree == null)
			return false;

		return m_sShotBtreeManager.contains(m_snapshotTransID, snapShotTree.m_snapshotDBK, key, value, null);
	}


	void								delete() throws IOException
	{
		deleteTable(m_treesOfDeleted);
	}


	/**
	 * Keys are copied to a list first because deleteTree removes from the same map, which would
	 * break the keySet iterator mid-walk.
	 */
	private void						deleteTable(HashMap treeTable) throws IOException
	{
		Iterator				trees = treeTable.keySet().iterator();
		ArrayList				treeList = new ArrayList();
		
		while (trees.hasNext())
			treeList.add(trees.next());

		int						sz = treeList.size();
		
		for (int i = 0; i < sz; i++)
			deleteTree((Long)treeList.get(i), treeTable);
	}


	/**
	 * Peeks one step in the deletion tree without moving the caller: the iterator is saved,
	 * pointed at the private tree, advanced and restored. It returns the new position only if the
	 * advance changed it; it also returns null when the tree has no deletion tree.
	 */
	BTreeIteratorState.KeyValuePair		adjacentInDeleted(BTreeIteratorState iterator,
															  boolean reverse) throws IOException
	{
		SnapshotTree		tree = (SnapshotTree)m_treesOfDeleted.get(new Long(iterator.getTreeDbk()));
		KeyValuePair		result = null;
		
		if (tree == null)
			return null;
		
		iterator.save();

		iterator.setDbk(tree.m_snapshotDBK);
		iterator.setReverse(reverse);
		
		m_sShotBtreeManager.advance(m_snapshotTransID, iterator, null);

		if (iterator.currentChanged())
			result = iterator.getPosition();

		iterator.restore();
		
		return result;
	}

	/**
	 * Unlike adjacentInDeleted, this leaves the iterator pointed at the deletion tree and
	 * advanced. setNotChanged clears the flag so currentChanged reflects only this step.
	 */
	BTreeIteratorState.KeyValuePair		advanceInDeleted(BTreeIteratorState iterator) throws IOException
	{
		SnapshotTree		tree = (SnapshotTree)m_treesOfDeleted.get(new Long(iterator.getTreeDbk()));
		KeyValuePair		result = null;
		
		if (tree == null)
			return null;
		
		iterator.setDbk(tree.m_snapshotDBK);
		iterator.setNotChanged();
		
		m_sShotBtreeManager.advance(m_snapshotTransID, iterator, null);

		if (iterator.currentChanged())
			result = iterator.getPosition();
		
		return result;
	}


	boolean								containsEntry(Long treeDBK, boolean inDeletionTree,
														  byte[] key, byte[] value) throws IOException
	{
		if (!inDeletionTree)
			return m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));
		else
		{
			SnapshotTree			snapShotTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
		
			if (snapShotTree == null)
				return false;
		
			return m_sShotBtreeManager.contains(m_snapshotTransID, snapShotTree.m_snapshotDBK, key, value, null);
		}
	}

	/**
	 * Records nothing and returns false while the tree has a pending create or delete event.
	 * Otherwise it returns true only if the entry was newly added.
	 */
	boolean								addEntry(Long treeDBK, boolean inDeletionTree,
														  byte[] key, byte[] value) throws IOException
	{
		if (treeLifeCycleEvent(treeDBK))
			return false;
		
		if (!inDeletionTree)
			return m_treesOfInserted.add(new BTreeEntryID(treeDBK, key, value));
		else
			return addEntry(treeDBK, m_treesOfDeleted, key, value);
	}

	private boolean						addEntry(Long treeDBK, HashMap treeTable, byte[] key, byte[] value) throws IOException
	{
		SnapshotTree			snapShotTree = (SnapshotTree)treeTable.get(treeDBK);
		
		// A duplicate returns false without touching m_count, so the count stays equal to the
		// number of stored entries.
		if (snapShotTree != null &&
			m_sShotBtreeManager.contains(m_snapshotTransID, snapShotTree.m_snapshotDBK, key, value, null))
		{
			return false;
		}
		
		if (snapShotTree == null)
			snapShotTree = createTree(treeDBK, treeTable);

		m_sShotBtreeManager.put(m_snapshotTransID, snapShotTree.m_snapshotDBK, key, value, null, false);
		snapShotTree.m_count++;
		
		return true;
	}

	/**
	 * Ignored for trees with a lifecycle event, matching addEntry. Removing the last deletion-tree
	 * entry (m_count reaching 0) deletes the whole private btree and its map key.
	 */
	void								removeEntry(Long treeDBK, boolean inDeletionTree,
														  byte[] key, byte[] value) throws IOException
	{
		if (treeLifeCycleEvent(treeDBK))
			return;
		
		if (!inDeletionTree)
			m_treesOfInserted.remove(new BTreeEntryID(treeDBK, key, value));
		else
		{
			SnapshotTree			snapShotTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
			
			if (snapShotTree == null)
				return;
			
			m_sShotBtreeManager.remove(m_snapshotTransID, snapShotTree.m_snapshotDBK, key, value, null, false);
			snapShotTree.m_count--;
			if (snapShotTree.m_count == 0)
				deleteTree(treeDBK, m_treesOfDeleted);
		}
	}

	/**
	 * Allocates a new btree in snapshot storage and registers it under the main tree DBK,
	 * replacing any previous mapping.
	 */
	private SnapshotTree				createTree(Long treeDBK, HashMap treeTable) throws IOException
	{
		long					snapshotID = m_sShotBtreeManager.createBTree(m_snapshotTransID, false, null);
		SnapshotTree			snapshotTree = new SnapshotTree(snapshotID);

		treeTable.put(treeDBK, snapshotTree);
		return snapshotTree;
	}

	/**
	 * An unknown DBK does nothing; otherwise the map entry is removed first, then the btree itself
	 * is deleted.
	 */
	private void						deleteTree(Long treeDBK, HashMap treeTable) throws IOException
	{
		SnapshotTree			snapShotTree = (SnapshotTree)treeTable.remove(treeDBK);
		
		if (snapShotTree == null)
			return;
		
		m_sShotBtreeManager.delete(m_snapshotTransID, snapShotTree.m_snapshotDBK, null, false);
	}
	

	/**
	 * m_snapshotDBK is the private btree's DBK; m_count is the number of entries put into it, kept
	 * up to date by the callers above.
	 */
	private class SnapshotTree
	{
		private long				m_snapshotDBK;
		private long				m_count;

		
		SnapshotTree(long snapshotDBK)
		{
			m_snapshotDBK = snapshotDBK;
			m_count = 0;
		}
	}
}
