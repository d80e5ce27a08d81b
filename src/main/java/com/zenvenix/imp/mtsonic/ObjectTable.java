package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.DeadlockException;
import com.bradetec.mtstorage.LockTimeoutException;
import com.bradetec.mtstorage.LockWaitInterruptedException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class ObjectTable {
	private StorageObject m_storageObject;
	private String m_dataFilePathname;
	private SchemaManager m_schemaManager;
	private ObjectAccess8ByteObjRefFormat m_objectAccess;
	private long m_databaseHeaderOID;
	private boolean m_mvccMode;
	private Long m_snapShot;
	private Long m_transactionID;
	private long m_lockTimeout = -1;
	private volatile boolean m_isUseByThisSession;

	public void init(SchemaManager schemaManager, ObjectAccess8ByteObjRefFormat objectAccess,
			Properties props) {
		m_schemaManager = schemaManager;
		m_objectAccess = objectAccess;
		m_mvccMode = false;
		m_snapShot = null;
		m_transactionID = null;
		m_isUseByThisSession = false;
	}

	/**
	 * Fills a java.util.Properties object with metrics data that describe
	 * database activity.
	 * 
	 * @param props A Properties to be filled with metric names and values.
	 */
	public static void getMetrics(Properties props) {
		DatabasesTable.m_databases.getMetrics(props);
	}

	/**
	 * Create a B-tree in the back-end database.
	 * 
	 * @param noDuplicates Passed through to the storage layer.
	 * @param pathInfo Path detail string.
	 * 
	 * @return The root node of the BTree.
	 * 
	 * @throws IOException if the create fails
	 */
	long createBTree(boolean noDuplicates, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			// The in-use flag is cleared both in the catch and in the finally, so it is reset even
			// though convertLockException throws.
			m_isUseByThisSession = true;

			// Modifying calls in MVCC mode fail before reaching storage; the IOException is
			// rethrown unchanged by the catch below.
			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			return m_storageObject.createBTree(m_transactionID, noDuplicates, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		// Reached only if convertLockException returns, which it never does.
		return 0;
	}

	/**
	 * A write operation where a user is requesting the back-end database to "put"
	 * a key/value pair in a tree.
	 * 
	 * @param treeDbk The DBKey that references the BTree.
	 * @param key Key to add, if it does not already exist.
	 * @param value Value to add, if the key does not already exist.
	 * @param pathInfo Path detail string.
	 * 
	 * @return <code>null</code> if the <code>key</code> does not already exist.
	 * Otherwise, it returns the value previously associated with the <code>key</code>.
	 * 
	 * @throws IOException if the put fails.
	 */
	byte[] put(long treeDbk, byte[] key, byte[] value, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			return m_storageObject.put(m_transactionID, treeDbk, key, value, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return null;
	}

	/**
	 * Removes all of the elements from the back-end BTree. The BTree will be empty
	 * after this call returns.
	 * 
	 * @param treeDbk The DBKey that references the BTree.
	 * @param pathInfo Path detail string.
	 * 
	 * @throws IOException if the clear fails
	 */
	void clear(long treeDbk, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			m_storageObject.clear(m_transactionID, treeDbk, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Delete a BTree from the database. The original BTree reference is no longer
	 * valid.
	 * 
	 * @param treeDbk The DBKey that references the BTree to delete.
	 * @param pathInfo Path detail string.
	 * 
	 * @throws IOException if the delete fails
	 */
	void delete(long treeDbk, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			m_storageObject.delete(m_transactionID, treeDbk, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Removes a key/value pair from the index.
	 * 
	 * @param treeDbk The DBKey that references the BTree to elide the key value
	 *        from.
	 * @param key The byte representation of the index.
	 * @param value The byte representation of the value.
	 * @param pathInfo Path detail string.
	 * 
	 * @throws IOException If the operation fails.
	 */
	void remove(long treeDbk, byte[] key, byte[] value, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			m_storageObject.remove(m_transactionID, treeDbk, key, value, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Removes key/value pair associated with the specified <code>key</code>.
	 * 
	 * @param treeDbk The DBKey the BTree to elide any duplicates from.
	 * @param key The byte representation of the index.
	 * @param pathInfo Path detail string.
	 * 
	 * @return The byte representation of the value associated with the
	 * <code>key</code>.
	 * 
	 * @throws IOException If the operation fails.
	 */
	byte[] remove(long treeDbk, byte[] key, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			return m_storageObject.remove(m_transactionID, treeDbk, key, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return null;
	}

	/**
	 * Advances a BTree cursor forward (or backward) by one position.
	 * 
	 * @param iterator Tree iterator interface.
	 * @param pathInfo Path detail string.
	 * 
	 * @throws IOException if the advance fails
	 */
	void advance(AbstractBTreeIterator iterator, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			// Cursor moves use the transactional context, so in MVCC mode they read the snapshot.
			m_storageObject.advance(getTransactionalContext(), iterator, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Return the value associated with the <code>key</code>.
	 * 
	 * @param treeDbk The DBKey that references the BTree.
	 * @param key The byte representation of the key.
	 * @param pathInfo Path detail string.
	 * 
	 * @return the byte representation of the value associated with the
	 * <code>key</code>.
	 * 
	 * @throws IOException If the operation fails.
	 */
	byte[] get(long treeDbk, byte[] key, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.get(getTransactionalContext(), treeDbk, key, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return null;
	}

	/**
	 * Returns the first (lowest) key currently in this BTree.
	 * 
	 * @param treeDbk The DBKey that references the BTree.
	 * @param pathInfo Path detail string.
	 * 
	 * @return the first (lowest) byte[] key currently in this tree.
	 * 
	 * @throws IOException if the operation fails
	 */
	byte[] getFirstKey(long treeDbk, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.getFirstKey(getTransactionalContext(), treeDbk, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return null;
	}

	/**
	 * Returns the last (highest) key currently in this BTree.
	 * 
	 * @param treeDbk The DBKey that references the BTree.
	 * @param pathInfo Path detail string.
	 * 
	 * @return the last (highest) byte[] key currently in this tree.
	 * 
	 * @throws IOException if the operation fails
	 */
	byte[] getLastKey(long treeDbk, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.getLastKey(getTransactionalContext(), treeDbk, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return null;
	}

	/**
	 * Tests whether the BTree contains the given key/value pair.
	 * 
	 * @throws IOException if the operation fails
	 */
	boolean contains(long treeDbk, byte[] key, byte[] value, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.contains(getTransactionalContext(), treeDbk, key, value, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return false;
	}

	/**
	 * Tests whether the BTree contains the given key.
	 * 
	 * @throws IOException if the operation fails
	 */
	boolean containsKey(long treeDbk, byte[] key, String pathInfo) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.containsKey(getTransactionalContext(), treeDbk, key, m_lockTimeout, pathInfo);
		} catch (Exception e) {
			m_isUseByThisSession = false;
			convertLockException(e);
		} finally {
			m_isUseByThisSession = false;
		}

		return false;
	}

	/**
	 * Rethrows a storage-layer exception as the matching com.zenvenix lock exception,
	 * or as an IOException. Always throws.
	 */
	private void convertLockException(Exception e) throws IOException {
		if (e instanceof DeadlockException) {
			throw new com.zenvenix.DeadlockException(e.toString());
		}
		if (e instanceof LockTimeoutException) {
			throw new com.zenvenix.LockTimeoutException(e.toString(), null, 0);
		}
		if (e instanceof LockWaitInterruptedException) {
			throw new com.zenvenix.LockWaitInterruptedException(e.toString());
		}
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new IOException(e.toString());
	}

	/**
	 * Create a new persistent object.
	 * 
	 * @param size Size in bytes to preallocate.
	 * @param AFT Persistent object type
	 * @param alignment A hint only (currently not used).
	 * 
	 * @return DBKey Oid,offset ID for the object, which should be passed to
	 * readObject(), writeObject(), and deleteObject()
	 * 
	 * @throws IOException if an allocation fails
	 */
	long allocateObject(int size, int AFT, int alignment) throws IOException {
		// Unlike the B-tree methods, storage exceptions propagate here without lock-exception
		// conversion.
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_mvccMode) {
				throw new IOException("Cannot modify the database in an MVCC session.");
			}

			return m_storageObject.allocateObject(m_transactionID, size, AFT, alignment);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Delete (really just remove the OT reference) an existing object.
	 * 
	 * @param oid Oid,offset ID for the object, as returned from allocateObject
	 * @param checkLive Passed through to the storage layer.
	 * 
	 * @throws IOException if the object reference is not allocated
	 */
	void deleteObject(long oid, boolean checkLive) throws IOException {

		if (m_mvccMode) {
			throw new IOException("Cannot modify the database in an MVCC session.");
		}

		// The lock is taken before the try block, so a lock failure propagates directly from the
		// storage layer without setting the in-use flag.
		m_storageObject.acquireLock(getLockOwnerContext(), oid, 7,
				m_lockTimeout);

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			m_storageObject.deleteObject(m_transactionID, oid, checkLive);

		} catch (IOException ex) {
			throw ex;

		} catch (RuntimeException re) {
			throw re;

		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Get the size of a persistent object.
	 * 
	 * @param oid Oid,offset ID for the object, as returned from allocateObject
	 * 
	 * @return Size in bytes used when the object was created.
	 * 
	 * @throws IOException if the object reference is not allocated
	 */
	int getObjectSize(long oid) throws IOException {
		// The size stays 0 only if the read throws, in which case it is never returned.
		int size = 0;

		// MVCC sessions read from a snapshot and take no object locks; every read path follows
		// this same rule.
		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6,
					m_lockTimeout);
		}

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			size = m_storageObject.getObjectSize(getTransactionalContext(), oid);

			return size;
		} catch (IOException ex) {
			throw ex;

		} catch (RuntimeException re) {
			throw re;

		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Read a persistent object from the back-end database.
	 * 
	 * @param oid Oid,offset ID for the object, as returned from allocateObject
	 * @param rep Storage to pass back the object representation
	 * @param size Size in bytes of <code>rep</code>
	 * 
	 * @throws IOException if the object reference is not allocated
	 * @see #allocateObject
	 * @see #getObjectSize
	 */
	void readObject(long oid, byte[] rep, int size) throws IOException {

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6,
					m_lockTimeout);
		}

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			m_storageObject.readObject(getTransactionalContext(), oid, rep, size);
		} catch (IOException ex) {
			throw ex;

		} catch (RuntimeException re) {
			throw re;

		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Writes a persistent object and its header.
	 * 
	 * @param oid Actual OID, with offset, of the object.
	 * @param header Persistent object type
	 * @param rep Storage holding the object representation
	 * @param size Size in bytes of <code>rep</code>
	 * @param alignment A hint only (currently not used).
	 * 
	 * @throws IOException if the write fails.
	 * @see #allocateObject
	 * @see #getObjectSize
	 * @see #readObject
	 */
	void writeObject(long oid, int header, byte[] rep, int size, int alignment) throws IOException {

		// The MVCC check and checkWrite both run before the lock is taken, so a refused write
		// holds no lock.
		if (m_mvccMode) {
			throw new IOException("Cannot modify the database in an MVCC session.");
		}

		checkWrite();
		// Write paths lock with mode 7 and read paths with mode 6; keep each new method consistent
		// with the existing ones of its kind.
		m_storageObject.acquireLock(getLockOwnerContext(), oid, 7,
				m_lockTimeout);

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			m_storageObject.writeObject(m_transactionID, oid, header, rep, size, alignment);

		} catch (IOException ex) {
			throw ex;

		} catch (RuntimeException re) {
			throw re;

		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Additional work that might need to happen at writeObject
	 * 
	 * @see #writeObject
	 */
	protected void checkWrite() {
	}

	/**
	 * Begin a transaction.
	 * 
	 * @param type Type of transaction.
	 * 
	 * @throws IOException if begin fails
	 */
	void begin(int type) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			// With no database open, begin, commit and abort do nothing, so transactions can span
			// periods when no database is open.
			if (m_storageObject == null) {
				return;
			}

			if (m_mvccMode) {
				m_snapShot = m_storageObject.createSnapshot();
			} else {
				m_transactionID = m_storageObject.begin(type);
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Commit outstanding changes.
	 * 
	 * @throws IOException if commit fails.
	 */
	void commit() throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_storageObject == null) {
				return;
			}

			if (m_mvccMode) {
				// In MVCC mode ending the transaction only discards the snapshot; there are no
				// changes to commit and no locks to release.
				m_storageObject.deleteSnapshot(m_snapShot);
				m_snapShot = null;
			} else {
				// Commit runs before the locks are released, so other sessions cannot see or lock
				// these objects until the changes are durable.
				m_storageObject.commit(m_transactionID);
				m_storageObject.releaseAllLocks(getLockOwnerContext(), false);
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Abort outstanding changes.
	 * 
	 * @throws IOException if abort fails.
	 */
	void abort() throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_storageObject == null) {
				return;
			}

			if (m_mvccMode) {
				m_storageObject.deleteSnapshot(m_snapShot);
				m_snapShot = null;
			} else {
				// Locks are released only after the abort, so no other session can act on the
				// objects while their changes are still being undone.
				m_storageObject.abort(m_transactionID);
				m_storageObject.releaseAllLocks(getLockOwnerContext(), false);
			}
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Open a database on the back-end store.
	 * 
	 * @param dataFilePathname Path and file name of the database.
	 * @param openForWrite Open the database for writing
	 * @param mvccMode Open the database for mvcc
	 * @param parameters Map of back-end store specific parameters.
	 * @param upgradeType Automatic upgrade type
	 * @param exclusive Automatic upgrade exclusivity
	 * 
	 * @throws IOException if the open fails
	 * @see #closeDatabase
	 */
	void openDatabase(String dataFilePathname, boolean openForWrite, boolean mvccMode,
			HashMap parameters, int upgradeType, boolean exclusive) throws IOException {
		// A session holds a single storage object, so a second open is refused rather than
		// replacing the first.
		if (m_storageObject != null) {
			throw new DatabaseException("Opening multiple databases in one session is not supported.");
		}

		// The canonical path is the key into the shared DatabasesTable, so different spellings of
		// one file resolve to the same entry.
		m_dataFilePathname = new File(dataFilePathname).getCanonicalPath();

		m_storageObject = DatabasesTable.m_databases.openStorage(m_dataFilePathname,
				m_objectAccess, m_schemaManager, openForWrite, parameters, upgradeType, exclusive);
		m_mvccMode = mvccMode;

		// If a transaction is already running when the database opens, a snapshot or storage
		// transaction is started here. Without it, operations would run with a null context until
		// the next begin.
		if (Transaction.inTransaction()) {
			if (m_mvccMode) {
				m_snapShot = m_storageObject.createSnapshot();
			} else {
				// The storage transaction uses the same type as the current com.zenvenix transaction.
				m_transactionID = m_storageObject.begin(((Transaction) Transaction.current()).type);
			}
		}
	}

	/**
	 * Backup the database to the given location.
	 * 
	 * @param backupDB Location of the backup.
	 * 
	 * @throws IOException if the backup fails
	 */
	void backup(String backupDB) throws IOException {
		try {
			if (m_storageObject == null) {
				// The null check guards only the message text; an unopened session reports an
				// empty name.
				throw new IOException("The \"" + (m_dataFilePathname == null ? "" : m_dataFilePathname)
						+ "\" database is closed.");
			}

			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			m_storageObject.backup(backupDB);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Close a database on the back-end store.
	 * 
	 * @throws IOException if the close fails
	 * @see #openDatabase
	 */
	void closeDatabase() throws IOException {
		closeDatabase(ObjectManager.getCurrent());
	}

	/**
	 * Close a database on the back-end store.
	 * 
	 * @param sess The session closing the database.
	 * 
	 * @throws IOException if the close fails
	 * @see #openDatabase
	 */
	void closeDatabase(Session sess) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			if (m_storageObject == null) {
				return;
			}

			// The snapshot is handed over so the shared table can release it; the fields are
			// cleared afterwards so the session can open another database.
			DatabasesTable.m_databases.closeStorage(m_dataFilePathname, sess, m_storageObject,
					m_snapShot);
			// Resetting MVCC mode returns later reads to the locking path and makes writes legal
			// again after a reopen.
			m_snapShot = null;
			m_mvccMode = false;
			m_storageObject = null;
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Resync database.
	 */
	void resync() {
	}

	/**
	 * Create a new database.
	 * 
	 * @param dataFilePathname Path and file name of the database.
	 * @param parameters Map of back-end store specific parameters.
	 * 
	 * @throws IOException if the create fails
	 */
	void createDatabase(String dataFilePathname, HashMap parameters) throws IOException {
		if (m_storageObject != null) {
			throw new DatabaseException("Creating a database while a database is open is not supported.");
		}

		m_dataFilePathname = new File(dataFilePathname).getCanonicalPath();

		m_storageObject = DatabasesTable.m_databases.createStorage(m_dataFilePathname,
				m_objectAccess, m_schemaManager, parameters);

		if (Transaction.inTransaction()) {
			m_transactionID = m_storageObject.begin(((Transaction) Transaction.current()).type);
		}
	}

	/**
	 * Return the pathname of the database.
	 * 
	 * @return The path and filename of the database
	 */
	String getPathname() {
		return m_storageObject.getPathname();
	}

	/**
	 * Destroy a database on the back-end store.
	 * 
	 * @throws IOException When a database cannot be removed.
	 */
	void destroyDatabase() throws IOException {
		// Destroying does not reset m_dataFilePathname, so backup's closed-database message still
		// names the file.
		DatabasesTable.m_databases.destroyStorage(m_dataFilePathname, m_storageObject);
		m_storageObject = null;
	}

	/**
	 * Returns the size of the database.
	 * 
	 * @return the size of the database.
	 */
	long databaseGetSizeInBytes() {
		return m_storageObject.databaseGetSizeInBytes();
	}

	/**
	 * Get the header oid (root) object.
	 * 
	 * @return oid of the header object.
	 */
	long databaseGetHeader() {
		// Returns only the value last set through databaseSetHeader; it is 0 until then and is not
		// read from storage.
		return m_databaseHeaderOID;
	}

	/**
	 * Tests if the object is still a live object.
	 * 
	 * @param oid Oid,offset id for the object.
	 */
	void checkLive(long oid) {

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6,
					m_lockTimeout);
		}

		try {
			m_storageObject.checkLive(getTransactionalContext(), oid);
		} catch (RuntimeException re) {
			throw re;
		}
	}

	/**
	 * Set the oid for the header object in this database
	 * 
	 * @param oid Oid,offset id for header object.
	 */
	void databaseSetHeader(long oid) {
		m_databaseHeaderOID = oid;
	}

	/**
	 * Returns an ObjectReference for the specified persistent object.
	 * 
	 * @param oid Oid,offset id for the object.
	 * @param place The placement to put it (or null).
	 * @param objRef The previous ObjectReference or null.
	 * 
	 * @return the object's reference.
	 * 
	 * @throws IOException if a low level IO fails
	 */
	ObjectReference getObjRef(long oid, Placement place, MutatingObjRef objRef) throws IOException {
		ObjectReference ref = null;

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6,
					m_lockTimeout);
		}

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;
			ref = m_storageObject.getObjRef(getTransactionalContext(), oid, place, objRef);
		} catch (IOException ex) {
			throw ex;

		} catch (RuntimeException re) {
			throw re;

		} finally {
			m_isUseByThisSession = false;
		}
		return ref;
	}

	/**
	 * Returns the next valid oid after the specified <code>oid</code>.
	 * 
	 * @param oid The back-end store OID of the object.
	 * 
	 * @return the next valid back-end store OID.
	 * 
	 * @throws IOException if the method fails
	 */
	long nextValidOid(long oid) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.nextValidOid(oid);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Returns the next valid oid after the specified <code>oid</code>, filling
	 * <code>sizes</code> as a side effect.
	 * 
	 * @param oid The back-end store OID of the object.
	 * @param sizes storage for the size.
	 * 
	 * @return the next valid back-end store OID.
	 * 
	 * @throws IOException if the method fails.
	 */
	long nextValidOid(long oid, int[] sizes) throws IOException {
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			return m_storageObject.nextValidOid(getTransactionalContext(), oid, sizes);
		} finally {
			m_isUseByThisSession = false;
		}
	}

	/**
	 * Tells if the specified session holds the lock on this database.
	 * 
	 * @param sess the session to check for holding of the lock
	 */
	public boolean hasLock(Session sess) {
		// MVCC sessions never take locks, so they never report holding one.
		if (m_mvccMode) {
			return false;
		}

		return m_storageObject.hasLock(sess);
	}

	/**
	 * Returns the number of elements of an array.
	 * 
	 * @param oid The back-end store OID of array.
	 * @param AFTypeCode The storage representation type of element.
	 * 
	 * @return the number of elements in the array.
	 */
	int getArrayElementCount(long oid, int AFTypeCode) {

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6, m_lockTimeout);
		}

		int count;
		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			count = m_storageObject.getArrayElementCount(getTransactionalContext(), oid, AFTypeCode);
		} catch (RuntimeException re) {
			throw re;
		} finally {
			m_isUseByThisSession = false;
		}

		return count;
	}

	/**
	 * Garbage collection; not supported by this implementation.
	 * 
	 * @param GCProperties the set of properties to be used.
	 */
	Properties GC(Properties GCProperties) {
		// Always fails; garbage collection is not offered by this store.
		throw new Error("Not supported");
	}

	/**
	 * Returns the byte offset of the specified object.
	 * 
	 * @param oid The back-end store OID of object.
	 */
	public long getStorageOffset(long oid) {
		long offset = 0L;

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, 6, m_lockTimeout);
		}

		try {
			validateNoConcurrentUse();
			m_isUseByThisSession = true;

			offset = m_storageObject.getStorageOffset(getTransactionalContext(), oid);
		} catch (RuntimeException re) {
			throw re;
		} finally {
			m_isUseByThisSession = false;
		}

		return offset;
	}

	void doInstanceBecome(long otherOID, long thisOID) {
		throw new Error("Used only for object schema upgrades.");
	}

	void upgradeComplete() throws IOException {
		throw new Error("Used only upgrades.");
	}

	int getUpgradeType() {
		return 0;
	}

	void getCounters(Properties props, boolean reset) {
	}

	int getNDeadOTEs() {
		return 0;
	}

	void validate(long xOID, // The object to validate
			int AFType) // AF type expected
					throws IOException {

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), xOID, 6, m_lockTimeout);
		}

		try {
			m_storageObject.validate(getTransactionalContext(), xOID, AFType);
		} catch (RuntimeException re) {
			throw re;
		}
	}

	private void validateNoConcurrentUse() {
	}

	/**
	 * In MVCC mode the snapshot identifies the work, otherwise the transaction ID. Either may be
	 * null when no transaction has begun, and that null is passed on to the storage layer as is.
	 */
	private Long getTransactionalContext() {
		if (m_mvccMode) {
			return m_snapShot;
		}

		return m_transactionID;
	}

	/**
	 * Locks are owned by the same value that identifies the transaction or snapshot, so commit and
	 * abort can release exactly the locks taken under it.
	 */
	private Object getLockOwnerContext() {
		return getTransactionalContext();
	}

	/**
	 * The caller's lock mode and timeout are used instead of the session's m_lockTimeout. The
	 * liveness check runs in both modes, but the lock is skipped under MVCC.
	 */
	public void acquireLock(long oid, int lockmode, long timeoutMillis, boolean checkLive) {

		boolean acquireLock = !m_mvccMode;
		if (acquireLock) {
			m_storageObject.acquireLock(getLockOwnerContext(), oid, lockmode, timeoutMillis);
		}

		try {
			if (checkLive) {
				m_storageObject.checkLive(getTransactionalContext(), oid);
			}
		} catch (RuntimeException re) {
			throw re;
		}
	}

	/**
	 * The default of -1 is kept until this is called. The value is passed to every storage call
	 * that takes a timeout, except acquireLock, which supplies its own.
	 */
	public void setLockTimeout(int milliseconds) {
		m_lockTimeout = milliseconds;
	}

	public int getLockTimeout() {
		// The cast is exact, since the only values stored are -1 or an int from setLockTimeout.
		return (int) m_lockTimeout;
	}
}
