package com.bradetec.mtstorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public interface IStorage 
{
    /**
     * Format level of the storage files; older files use lower numbers.
     */
    public static final int STORAGE_VERSION = 15;

    /**
     * The last format level before asynchronous delete.
     */
    public static final int STORAGE_VERSION_BEFORE_ASYNC_DELETE = 14;
    
    /**
     * Longest key length a BTree may hold.
     */
    public static final int MAX_KEY_LENGTH = 256;
    
    // allocates an object returns the dbk
    public long allocate(Long transactionHandle,int size,byte pageType, int pageSubType) throws IOException;
    
    // delete an object returns the deleted object dbk
    public long delete(Long txnHandle ,long dbk) throws IOException;
    
    // gets an object using the dbk into the given buffer
    public IObjectInfo get(Long txnHandle ,long dbk, byte[] data, int dataOffset) throws IOException;
    
    // gets an object using the dbk 
    public IObjectInfo get(Long txnHandle, long dbk) throws IOException;
    
    // gets a list of all object ids in the storage
    public long[] getList() throws IOException;
    
    // gets a list of all object ids in the storage with the given top level class id
    public long[] getList(byte topLevelClassID) throws IOException;
    
    // update the data on the storage with the content of the given buffer
    public void update(Long txnHandle, long dbk, byte[] data, int dataOffset, int length) throws IOException;

    // creates a new transaction on the storage
    public Long begin() throws IOException;

    // creates a new readonly transaction on the storage
    public Long beginReadonly() throws IOException;
    
    // creates a new point in time context of the storage
    public Long createSnapshot() throws IOException;
    
    // delete's a point-in-time context which was started by createSnapshot above
    public void deleteSnapshot(Long snapshotHandle) throws IOException;
    
    // commits a transaction on the storage
    public void commit(Long txnHandle) throws IOException;
    
    // rolls back all changes that was made within the given transaction
    public void rollback(Long txnHandle) throws IOException;

    // returns true if the storage is open and valid.
    public boolean isOpen();

    // open a storage using a fileName as storage path.
    public void open(String fileName, boolean overwriteExisting, HashMap flags) throws IOException;
    
    // open a storage using the given parameters.
    public void open(String fileName, HashMap flags, boolean recovery, boolean fixedSize, long size) throws IOException;
    
    // closes the storage.
    public void close() throws IOException;
    
    // destroys the storage (file)
    public void destroy() throws IOException;

    // returns the current storage size in bytes.
    public long getStorageSize() throws IOException;
    
    // get metrics from the storage
	public void getMetrics(Properties props, String prefix);
    
    /**
     * May block until the lock is free, fail with a timeout, stop on interrupt, or refuse because
     * of a deadlock.
     */
    public void acquireLock(Object lockOwner, long dbk, int lockType, long dbkVersion, int snapshot, String context) 
		throws LockTimeoutException, LockWaitInterruptedException, DeadlockException;
    
	public void acquireLock(Object lockOwner, BTreeLockNeededException blne, long leaseTimeout, String btreeName)  
	    throws LockTimeoutException, LockWaitInterruptedException, DeadlockException;
	
    /**
     * Frees every lock held by lockOwner.
     */
    public void releaseAllLocks(Object lockOwner, boolean oneForThis);
    
    public void releaseLock(Object lockOwner, long dbk);
    
    public void backup(String fileName) throws IOException;
    
    /**
     * Gives access to the BTrees kept in this storage.
     */
    public IBTreeManager getBTreeManager() throws IOException;

}
