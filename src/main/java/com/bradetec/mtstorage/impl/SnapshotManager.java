/*
 * Records, per snapshot, the log pointer of each dbkey's first change after that snapshot began,
 * so getAction can read the state logged at that pointer. Changes first go into CurrentSnapshot,
 * which keeps one table per open transaction and a combined table. On commit, a transaction's
 * entries leave the combined table and are merged into the newest snapshot. A lookup scans from
 * the requested snapshot through all newer ones, then the uncommitted table. Every table also
 * stores its smallest non-null pointer under a String key, and main drives a randomized
 * consistency check.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

final class SnapshotManager 

{

	/**
	 * Sentinel for a dbkey found in no table; compared with equals.
	 */
	static final Long OBJECT_NOT_IN_SNAPSHUT = new Long(-1);   
	/**
	 * A null table value means the dbkey was created, not modified; getAction tests for it with
	 * ==.
	 */
	static final Long OBJECT_CREATED_AFTER_SNAPSHUT = null;
	
	
	/**
	 * Shares each map with the Long dbkey keys; merge and substract skip String keys so this entry
	 * is never copied as a dbkey.
	 */
	private static final String SMALLEST_POINTER = "S";

	private CurrentSnapshot m_currentSnapshot;
	/**
	 * Kept oldest first, in createSnapshot call order; the lookup scan and deleteSnapshot depend
	 * on this order.
	 */
	private ArrayList m_snapshots;
	private HashMap m_snapshotIndex;
	private Logger m_logger;
	

	SnapshotManager(Logger logger) 
	
	{
		m_currentSnapshot = new CurrentSnapshot();
		m_snapshots = new ArrayList();
		m_snapshotIndex = new HashMap();
		// main passes null; without a logger, getAction cannot read the log.
		if (logger == null)
		{
			// test case - dont do more intalization;
			return;
		}
		m_logger = logger;
	}

	
	/**
	 * The figure is the entry count over all snapshot tables plus the uncommitted table, including
	 * the smallest-pointer entries.
	 */
	void getMetrics(Properties props, String dbName) 

	{
		props.setProperty
			(
				(dbName + ".snapshotsSize_statistics"), 
				new Long(size()).toString()				
			);					
	}


	boolean isSnapshot(Long snapshotID)

	{
		if (snapshotID == null)
		{
			return false;
		}
		return m_snapshotIndex.containsKey(snapshotID);
	}

	
	void createSnapshot(Long snapshotID)

	{
		Snapshot newSnapshot = new Snapshot(snapshotID.longValue());
		m_snapshots.add(newSnapshot);
		m_snapshotIndex.put(snapshotID, newSnapshot);
	}

	
	/**
	 * The deleted snapshot's entries are merged into the next older snapshot, so lookups starting
	 * there still find them; an oldest snapshot's entries are dropped. An unknown ID makes indexOf
	 * return -1, and remove(-1) throws.
	 */
	void deleteSnapshot(Long snapshotID) 

	{
		Snapshot snapshot = (Snapshot)m_snapshotIndex.remove(snapshotID);
		int snapshotIndex = m_snapshots.indexOf(snapshot);
		m_snapshots.remove(snapshotIndex);
		if (snapshotIndex > 0) // not the first snapshot
		{
			((Snapshot)m_snapshots.get(snapshotIndex - 1)).copyInto(snapshot);
		}
	}


	/**
	 * Returns null when no snapshot holds a non-null pointer.
	 */
	Long getSmallestPointer()
	
	{
		Long theSmallest = null;
		for (int i=0; i < m_snapshots.size(); i++)
		{
			Long smallest = ((Snapshot)m_snapshots.get(i)).getSmallest();
			if (smallest == null)
			{
				continue;
			}
			if ((theSmallest == null) || (theSmallest.longValue() > smallest.longValue()))
			{
				theSmallest = smallest;
			}
		}
		return theSmallest;
	}


    private int size() 

    {
    	int result = 0;
        for (int i=0; i < m_snapshots.size(); i++)
        {
            result += ((Snapshot)m_snapshots.get(i)).size(); 
        }
    	return result + m_currentSnapshot.size();
    }

    
    /**
     * Throws if the dbkey was created after the snapshot, returns null if it has no entry, and
     * otherwise reads the logical note at the pointer and builds its action.
     */
    IAction getAction(Long snapshotID, Long dbkey, boolean infoOnly) throws IOException
    {
		Long logPointer = getLogPointer(snapshotID, dbkey);
		if (logPointer == OBJECT_CREATED_AFTER_SNAPSHUT)
		{
			throw new IOException(dbkey + " was not found ");
		}
		if (logPointer.equals(OBJECT_NOT_IN_SNAPSHUT))
		{
			return null;
		}
		LogReader logReader = m_logger.getNewReader(logPointer.longValue());
		ILogicalNote logicalNote = (ILogicalNote)logReader.getNext(); 
		return new ActionReader().getAction(logReader, logicalNote, infoOnly);
		             
    }
	
	
	/**
	 * For example, with snapshots A then B and dbkey 7 first committed after B began, only B holds
	 * 7, and a lookup from A finds it by scanning forward.
	 */
	private Long getLogPointer(Long snapshotID, Long dbkey) throws IOException
	
	{
		Snapshot snapshot = (Snapshot)m_snapshotIndex.get(snapshotID);
		if (snapshot == null)
		{
			throw new IOException("Snapshot " + snapshotID.longValue() + " does not exist.");
		}
		int snapshotIndex = m_snapshots.indexOf(snapshot);
		for (int i=snapshotIndex; i < m_snapshots.size(); i++)
		{
			snapshot = (Snapshot)m_snapshots.get(i);
			if (snapshot.containsDbkey(dbkey))
			{
				return snapshot.getLogPointer(dbkey);
			}
		}
		if (m_currentSnapshot.containsDbkey(dbkey))
		{
			return m_currentSnapshot.getLogPointer(dbkey);
		}
		return OBJECT_NOT_IN_SNAPSHUT; 
	}
		
	
	void objectModified(Long transactionID, Long dbkey, Long logicalNoteID)
	
	{
		m_currentSnapshot.objectModified(transactionID, dbkey, logicalNoteID);
	}

	
	void objectCreated(Long transactionID, Long dbkey) 

	{
		m_currentSnapshot.objectCreated(transactionID, dbkey);
	}

	
	/**
	 * With no snapshot, committed entries are discarded. Otherwise merge keeps existing entries,
	 * so the earliest committed pointer per dbkey wins.
	 */
	void transactionCommitted(Long transactionID) 

	{
		SnapshotTable transactionTable = 
				m_currentSnapshot.transactionCommitted(transactionID);
		if (transactionTable == null)
		{
			return;
		}
		if (m_snapshots.isEmpty())
		{
			return;
		} 
		((Snapshot)m_snapshots.get(m_snapshots.size() - 1)).copyInto(transactionTable);
	}

		
	void transactionRolledback(Long transactionID) 

	{
		m_currentSnapshot.transactionRolledback(transactionID);
	}



	private final class Snapshot
	
	{		
		private long m_snapshotID;
		private SnapshotTable m_snapshotTable;


        int size()
        {
            return m_snapshotTable.size();
        }

        
		Snapshot(long snapshotID)

		{
			m_snapshotID = snapshotID;
			m_snapshotTable = new SnapshotTable();
		}

		
		/**
		 * Entries already present here take precedence over src.
		 */
		void copyInto(Snapshot src) 

		{
			m_snapshotTable.merge(src.m_snapshotTable);			
		}

		
		void copyInto(SnapshotTable src)

		{
			m_snapshotTable.merge(src);			
		}

		
		long getID() 

		{
			return m_snapshotID;
		}

		
		boolean containsDbkey(Long dbkey)
		
		{
			return m_snapshotTable.containsKey(dbkey);	
		}
		
		
		Long getLogPointer(Long dbkey)
		
		{
			return (Long)m_snapshotTable.get(dbkey);	
		}

		
		Long getSmallest() 

		{
			return (Long)m_snapshotTable.get(SMALLEST_POINTER);
		}

		
	}
	

	/**
	 * m_allDbkeys holds the first entry per dbkey among all open transactions; each transaction
	 * table holds that transaction's own first entries.
	 */
	private final class CurrentSnapshot 
	
	{
		private HashMap m_byTransactionTable;
		SnapshotTable m_allDbkeys;


        int size()
        {
            return m_allDbkeys.size();
        }

        
		CurrentSnapshot()
		
		{
			m_byTransactionTable = new HashMap();
			m_allDbkeys = new SnapshotTable();
		}

		
		void objectModified(Long transactionID, Long dbkey, Long logicalNoteID) 

		{
			getTransactionSnapshot(transactionID).objectModified(dbkey, logicalNoteID);
			m_allDbkeys.objectModified(dbkey, logicalNoteID);
		}


		void objectCreated(Long transactionID, Long dbkey)

		{
			getTransactionSnapshot(transactionID).objectCreated(dbkey);
			m_allDbkeys.objectCreated(dbkey);
		}	

		
		Long getLogPointer(Long dbkey) throws IOException

		{
			return (Long)m_allDbkeys.get(dbkey);
		}


		boolean containsDbkey(Long dbkey)
		
		{
			return m_allDbkeys.containsKey(dbkey);	
		}

		
		/**
		 * Removes every dbkey of the transaction from the combined table; returns null if the
		 * transaction recorded nothing.
		 */
		SnapshotTable transactionCommitted(Long transactionID) 

		{
			SnapshotTable table = 
				(SnapshotTable)m_byTransactionTable.remove(transactionID);
			if (table != null)
			{
				m_allDbkeys.substract(table);
			}
			return table;
		}


		void transactionRolledback(Long transactionID)

		{
			SnapshotTable table = 
				(SnapshotTable)m_byTransactionTable.remove(transactionID);
			if (table != null)
			{
				m_allDbkeys.substract(table);
			}
		}


		private SnapshotTable getTransactionSnapshot(Long transactionID)

		{
			SnapshotTable transactionTable = 
				(SnapshotTable)m_byTransactionTable.get(transactionID);
			if (transactionTable == null)
			{
				transactionTable = new SnapshotTable();
				m_byTransactionTable.put(transactionID, transactionTable);
			}
			return transactionTable;
		}


	}

	
	/**
	 * A HashMap keyed by Long dbkeys plus the String smallest-pointer key.
	 */
	private class SnapshotTable extends HashMap 
	
	{		
		/**
		 * Only the first pointer per dbkey is kept. For example, 7→100 then 7→50 leaves 100, and
		 * the stored smallest changes only when the new pointer is lower.
		 */
		void objectModified(Long dbkey, Long logicalNoteID) 

		{
			if (containsKey(dbkey))
			{
				return; // A previous modification before the snapshot start
						// or handled by the transaction snapshot already
			}
			Long smallest = (Long)get(SMALLEST_POINTER);
			if (newSmaller(logicalNoteID, smallest))
			{
				put(SMALLEST_POINTER, logicalNoteID);
			}			
			put(dbkey, logicalNoteID);
		}

		
		void objectCreated(Long dbkey)

		{
			if (containsKey(dbkey))
			{
				return; // dblkey is being reused. Log pointer already indicates
						// whether the dbkey was used before the snapshot
			}
			// Putting null rather than leaving the key absent lets containsKey tell "created
			// after" apart from "not in the table".
			put(dbkey, null);
		}

		
		/**
		 * Used to remove entries in the snapshot that are subsumed
		 * by an entry in the transacrion snapshot 
		 */
		void substract(SnapshotTable src)

		{
			for (Iterator dbkeyIterator = src.keySet().iterator(); dbkeyIterator.hasNext(); )
			{
				Object tmp = dbkeyIterator.next();
				if (tmp instanceof String) // is smallest pointer tag.
				{
					continue;
				}
				remove(tmp);
			}
		}


		/**
		 * For example, this {1:80, S:80} merged with {1:60, 2:70} keeps 1:80, adds 2:70 and sets S
		 * to 70. Null pointers never lower the smallest.
		 */
		void merge(SnapshotTable src)

		{	
			Long smallest = (Long)get(SMALLEST_POINTER);
			for (Iterator dbkeyIterator = src.keySet().iterator(); dbkeyIterator.hasNext(); )
			{
				Object tmp = dbkeyIterator.next();
				if (tmp instanceof String) // is smallest pointer tag.
				{
					continue;
				}
				Long dbkey = (Long)tmp ; 
				if (this.containsKey(dbkey))
				{
					// dbkeys entries in shapshot dont change
					continue;
				}
				Long logPointer = (Long)src.get(dbkey);
				put(dbkey, logPointer);
				if (newSmaller(logPointer, smallest))
				{
					smallest = logPointer;
				}
			}
			if (smallest != null)
			{
				put(SMALLEST_POINTER, smallest);
			}
		}	

		
		private boolean newSmaller(Long newPointer, Long oldPointer)

		{
			if (newPointer == null)
			{
				return false; // cant overwrite any pointer with a null value
			}
			if ((oldPointer == null) || (newPointer.longValue() < oldPointer.longValue()))
			{
				return true;
			}
			return false;
		}	

	}
	
	
	/**
	 * Mirrors the first change seen for each dbkey since the snapshot began and throws an Error if
	 * the manager's pointer for it ever shifts.
	 */
	static class TestSnapshot
	
	{
		HashMap m_modifications;
		Long m_id;
		SnapshotManager m_manager;
		
		
		TestSnapshot(SnapshotManager manager, Long id)
		
		{
			m_id = id;
			m_modifications = new HashMap();
			m_manager = manager;
		}
		
		
		Long getID()
		
		{
			return m_id;
		}

	
		void done()
	
		{
			System.out.println("SNAPSHOT " + m_id + " DONE WITH " + m_modifications.size() + " MODIFICATIONS");
		}
		
		
		/**
		 * A dbkey first seen as created must keep a null entry; one first seen as modified must
		 * keep the same non-null pointer.
		 */
		void changed(Long dbk, Long pointer) throws Exception
		
		{
			Long snapPointer = m_manager.getLogPointer(m_id, dbk);
			
			boolean changedBefore = m_modifications.containsKey(dbk);
			Long beforeVal = (Long)m_modifications.get(dbk);
			
			if (snapPointer == OBJECT_CREATED_AFTER_SNAPSHUT)
			{
				if (changedBefore && (beforeVal != null))
				{
					throw new Error("Snap shot instable 1");
				}
				if (!changedBefore)
				{
					// record the first modification
					m_modifications.put(dbk, null);
				}
			}
			else 
			{
				if (snapPointer.equals(OBJECT_NOT_IN_SNAPSHUT))
				{
					throw new Error("Object not found in snapshot");
				}
				if (changedBefore && (beforeVal == null))
				{
					throw new Error("Snap shot instable 2");
				}
				if (changedBefore && (!beforeVal.equals(snapPointer)))
				{
					throw new Error("Snap shot instable 3");
				}
				if (!changedBefore)
				{
					m_modifications.put(dbk, pointer);
				}
			}
		}
	}

	
	/**
	 * Runs 1,000,000 steps: a new transaction every 20 steps after committing the previous one,
	 * dbkeys cycling over 3000, even steps modifying and odd steps creating. A snapshot is taken
	 * every 100 steps, and the oldest is deleted once more than 20 exist.
	 */
	public static void main(String args[]) throws Exception
	{
		SnapshotManager manager = new SnapshotManager(null);
		ArrayList snapShots = new ArrayList();
		Long transID = new Long(0);
		for (int i=0; i < 1000000; i++)
		{

			if (i % 20 == 0)
			{
				manager.transactionCommitted(transID);
				transID = new Long(i);
			}

			Long dbk = new Long(i % 3000);
			Long pointer = new Long(i + 1000000);
			
			if (i % 2 == 0)
			{
				manager.objectModified(transID, dbk, pointer);
			}
			else
			{
				manager.objectCreated(transID, dbk);
			}

			for (int j=0; j < snapShots.size(); j++)
			{
				TestSnapshot crntSnap = (TestSnapshot)snapShots.get(j);
				crntSnap.changed(dbk, pointer);
			}
			
			if (i % 100 == 0)
			{
				if (snapShots.size() > 20)
				{
					TestSnapshot oldSnap = (TestSnapshot)snapShots.remove(0);
					Long oldSnapID = oldSnap.getID();
					manager.deleteSnapshot(oldSnapID);
					oldSnap.done();
				}
				Long snapID = new Long(i);
				snapShots.add(new TestSnapshot(manager, snapID));
				manager.createSnapshot(snapID);
				System.out.println("CREATED SNAPSHOT " + snapID);
			}
		}
	}
	
	
	
	
	
	
}
