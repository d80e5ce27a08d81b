package com.zenvenix.imp.mtsonic;

import com.zenvenix.AbortException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BTreeEntryNotFoundException;
import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Storage server for this kernel. It holds at most one current database and the single ObjectTable
 * that performs all storage I/O.
 */
public final class Server extends com.zenvenix.imp.Server {

    SchemaManager schemaManager;
    public ObjectTable objectTable;
    Hashtable databasesByName = new Hashtable();
    Database currentDatabase = null;
    int nextDatabaseId = 1;
    int autoOpenMode = 7;
    /**
     * Shared by all instances: true while a non-PRO (PSE) server is initialised, which limits PSE
     * to one object manager per JVM.
     */
    private static boolean oneExists = false;
    private boolean isPSE = false;
    private boolean disableCrossTransactionCaching = true;
    
    /** Close the object table and forget all open databases. */
    public void serverShutdown(Session ignore) {
	// Only the instance that set oneExists clears it, so shutting down a PRO server leaves a
	// running PSE server's claim in place.
	if (oneExists && isPSE) {
	    oneExists = false;
	}
	try {
	    if (objectTable != null) {
		objectTable.closeDatabase(ignore);
	    }
	} catch (IOException IOE) {
	    IOFailure(IOE);
	}
	// The name table and the object table are dropped even if closing the table failed and
	// IOFailure threw.
	databasesByName.clear();
	objectTable = null;
    }

    /** Make a Database wrapper for a Database.
	@param databaseId The data-store key of the database for which to make a wrapper.
	@param dbName The pathname of the database.
	@param fileMode The mode in which the database is opened.
	@return The Database wrapper. */
    public com.zenvenix.imp.Database makeDatabase (int databaseId, String dbName, int fileMode, ObjectManager om) {
	return Database.get(this, databaseId, dbName, fileMode, om);
    }

    /** Make a Transaction wrapper for the ObjectStore transaction.
	@param transactionType The type of transaction for which to make a wrapper: read-only or update.
	@return The Transaction wrapper, denoting the newly started ObjectStore-level transaction. */
    public com.zenvenix.imp.Transaction makeTransaction(int transactionType) {
	return new Transaction(this, transactionType, om);
    }

    /** Make a GenericObject for the ObjectStore session.
	@return the new GenericObject. */
    public com.zenvenix.imp.GenericObject makeGenericObject() {
	return new GenericObject(om);
    }

    /** Create a new Database with the given name.
	@param pathname The full name of the database to create.
	@param fileMode The mode (read/write) in which to create the file.
	@param params A HashMap containing parameter settings to store in the database when created.
	@param schemaInstallMode The mode in which to install data schema in the new database.  Ignored.
	@return An ID associated with the new Database, used to identify it in subsequent calls. */
    public int serverCreateDatabase(String pathname, int fileMode, HashMap params, int schemaInstallMode) {
	return Database.serverCreateDatabase(this, pathname, fileMode, params, om);
    }

    /** Open an existing database.
        @param dbName The pathname of the database to open.
	@param mode The mode in which to open the database.
	@param openParameters HashMap of open parameters.
	@param parameters Holder for the ID and mode of the opened database.
	@return The result reported by the database layer. */
    public boolean serverOpenDatabase(String dbName, int mode, HashMap openParameters, DatabaseIdAndMode parameters) {
	return Database.serverOpenDatabaseByName(this, dbName, mode, openParameters, om, parameters);
    }

    /** Get the data-store key of a Database.
        @param dbName The pathname of the database whose key is to be obtained.
	@return The data-store key of the specified Database. */
    public int serverGetDatabaseId(String dbName) {
	try {
	    // Only the current database can match. A plain string comparison is tried first, and
	    // canonical paths are compared only if it fails.
	    if ((currentDatabase != null) &&
		(dbName.equals(currentDatabase.getPath()) ||
		 (new File(currentDatabase.getPath()).getCanonicalPath().equals(new File(dbName).getCanonicalPath())))) {
		return currentDatabase.getDatabaseId();
	    }
	} catch (IOException E) {}
	throw new DatabaseNotOpenException("The database " + dbName + " is not open.");
    }

    /** Create a persistent object of the specified type and size.
        @param cluster Create the object in this cluster.
	@param hollowObject If non-null, make this the corresponding transient; otherwise, allocate and return an oref.
	@param length Length of array, or zero.
	@return A reference to the new object. */
    public ObjectReference serverCreateEmptyObject(com.zenvenix.imp.Cluster cluster, Object hollowObject, int classNumber, int length, int alignment) {
	// The allocation size comes from the schema. For arrays, length is the element count.
	int size = schemaManager.linearRepSize(classNumber, length);
	long location = 0L;
	try {
	    location = objectTable.allocateObject(size, classNumber, alignment);
	} catch (IOException IOE) {
	    // Because IOFailure throws, the default location 0 is never placed in a returned
	    // reference.
	    IOFailure(IOE);	// aborts
	}

	// With no hollow object a bare mutating reference is returned. Otherwise the reference is
	// bound to the given transient object.
	if (hollowObject == null) {
	    return om.objRefFactory.createMutating(cluster, location, classNumber, length);
	} else {
	    return om.objRefFactory.create(hollowObject, cluster, location, classNumber, length);
	}

    }

    /**
     * The B-tree wrappers below all pass through to objectTable. A missing key or value surfaces
     * as BTreeEntryNotFoundException, and any other I/O error becomes AbortException, both by way
     * of IOFailure.
     */
    public long bTreeCreate(boolean noDuplicates, String btreeFilePath) {
        try {
            return objectTable.createBTree(noDuplicates, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return 0;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public void bTreeRemove(long dbk, byte[] key, byte[] value, String btreeFilePath) {
        try {
            objectTable.remove(dbk, key, value, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
        }
    }

    public byte[] bTreeRemove(long dbk, byte[] key, String btreeFilePath) {
        try {
            return objectTable.remove(dbk, key, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return null;   // this statement will not be executed because IOFailure() throws
        }
    }

    public byte[] bTreePut(long dbk, byte[] key, byte[] value, String btreeFilePath) {
        try {
            return objectTable.put(dbk, key, value, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return null;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public void bTreeClear(long dbk, String btreeFilePath) {
        try {
            objectTable.clear(dbk, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
        }
    }
    
    public void bTreeDelete(long dbk, String btreeFilePath) {
        try {
            objectTable.delete(dbk, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
        }
    }

    public byte[] bTreeGet(long dbk, byte[] key, String btreeFilePath) {
        try {
            return objectTable.get(dbk, key, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return null;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public byte[] bTreeGetFirstKey(long dbk, String btreeFilePath) {
        try {
            return objectTable.getFirstKey(dbk, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return null;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public byte[] bTreeGetLastKey(long dbk, String btreeFilePath) {
        try {
            return objectTable.getLastKey(dbk, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return null;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public boolean bTreeContains(long dbk, byte[] key, byte[] value, String btreeFilePath) {
        try {
            return objectTable.contains(dbk, key, value, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return false;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public boolean bTreeContainsKey(long dbk, byte[] key, String btreeFilePath) {
        try {
            return objectTable.containsKey(dbk, key, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
            return false;   // this statement will not be executed because IOFailure() throws
        }
    }
    
    public void bTreeAdvance(AbstractBTreeIterator iter, String btreeFilePath) {
        try {
            objectTable.advance(iter, btreeFilePath);
        }
        catch (IOException ioException) {
            IOFailure(ioException);
        }
    }

    /** Write-lock a single persistent object.
      * @param oref Reference to the object to write-lock. */
    public void serverWriteLock(ObjectReference oref) {
	currentDatabase.assureUpdate("write lock an object");
	// Write locks use lock type 7 with the server-wide timeout, not a caller-supplied one.
	objectTable.acquireLock(oref.getLocation(), 7, getLockTimeout(), true);
    }

    /** Get a single object's storage offset.
      * @param oref Reference to the persistent object whose offset is to be returned. */
    public long serverGetStorageOffset(ObjectReference oref) {
	return objectTable.getStorageOffset(oref.getLocation());
    }

    /** Get an encoded external reference for the object at the given location.
      * @param did The database ID of the object.
      * @param sid The segment ID of the object; must be 0.
      * @param cid The cluster ID of the object; must be 0.
      * @param location The oid of the object.
      */
    public byte[] serverGetExtRef(int did, int sid, int cid, long location) {
	if (currentDatabase == null) {
	    throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
	}
	// Only segment Segment.THE_SEGMENT_ID (0) and cluster 0 exist. Any other ID is rejected before
	// the read check.
	if (sid != Segment.THE_SEGMENT_ID) {
	    throw new ObjectNotFoundException("The segment id " + sid + " is illegal.");
	}
	if (cid != 0) {
	    throw new ObjectNotFoundException("The cluster id " + cid + " is illegal.");
	}
	currentDatabase.assureRead("get an external reference");
	// The buffer is sized to exactly one encoded reference.
	byte[] retval = new byte[om.objectAccess.referenceSize];
	try {
	    ObjectReference oref = objectTable.getObjRef(location, currentDatabase.theSegment.theCluster, om.objRefFactory.createMutating());
	    om.objectAccess.encodeObjRef(retval, 0, oref);
	} catch (IOException IOE) {
	    IOFailure(IOE);
	}
	return retval;
    }

    /** Return the full path to the given open database ID.
    * @param databaseId The database ID to find a path for. */
    public String serverGetPathname(int databaseId) {
	// Only the current database's ID has a path. Any other ID is an internal error.
	if (databaseId == currentDatabase.getDatabaseId()) {
	    return currentDatabase.getPath();
	}
	throw new FatalInternalException("Getting a pathname for a closed database ID.");
    }

    /** Get the current auto-open mode. */
    public int serverGetAutoOpenMode() {
	return autoOpenMode;
    }
    
    public void serverSetAutoOpenMode(int autoOpenMode) {
	this.autoOpenMode = autoOpenMode;
    }

    /** Acquire a lock on the specified object.
        @param oref Reference to the object to lock.
	@param lockType The type of lock requested:  LOCK_READ or LOCK_UPDATE.
	@param timeOutMillis The time, in milliseconds, to wait before abandoning the lock request. */
    public void serverAcquireLock(ObjectReference oref, int lockType, int timeOutMillis) {
	if (lockType == 7) {
	    currentDatabase.assureUpdate("acquire an update lock on an object");
	} else {
	    currentDatabase.assureRead("acquire a lock on an object");
	}
	// Unlike Segment.serverAcquireLock, this honours the caller's timeout and locks the object in
	// the object table.
	objectTable.acquireLock(oref.getLocation(), lockType, timeOutMillis, true);
    }

    public void initialize(ObjectManager om, String hostName, boolean isPROkernel, Properties result) {
	// PRO kernels skip the single-instance check and never set oneExists.
	if (!isPROkernel) {
	    if (oneExists) {
		throw new FatalApplicationException("PSE allows only one object manager at a time");
	    } else {
		oneExists = true;
		isPSE = true;
	    }
	}
        // om must be set before the schema manager and object access are created and registered.
        this.om = om;
	// Register the schema manager and object access with the object manager.
	schemaManager = new SchemaManager(this);
	ObjectAccess8ByteObjRefFormat oa = new ObjectAccess8ByteObjRefFormat(this);

	om.setSMandOA(schemaManager, oa);
	try {
	    Class objectTableClass = Utilities.findClass("com.zenvenix.imp.mtsonic.ObjectTable");
	    // ObjectTable is loaded reflectively, and any failure to load or instantiate it is fatal.
	    objectTable = (ObjectTable)objectTableClass.newInstance();
	} catch (ClassNotFoundException CNFE) {
	    throw new FatalInternalException("Couldn't create ObjectTable instance: " + CNFE);
	} catch (InstantiationException IE) {
	    throw new FatalInternalException("Couldn't create ObjectTable instance: " + IE);
	} catch (IllegalAccessException IAE) {
	    throw new FatalInternalException("Couldn't create ObjectTable instance: " + IAE);
	}
	// init needs both the schema manager and the object access. The object access is linked back
	// to the table only after init completes.
	objectTable.init(schemaManager, oa, result);
	oa.setObjectTable(objectTable);
	String odiProductString = isPROkernel ? "PSE Pro" : "PSE";
	om.setStorageSystemInfo(odiProductString, "imp.mtsonic");
	result.put("com.zenvenix.product", (isPROkernel ? "PSEPro" : "PSE"));
	// Defaults to true, which disables cross-transaction caching. The value in effect is echoed
	// into result, and it drives objectValid and leaveBarriersDownAcrossTransactions.
	String disableCrossTransactionCachingString = om.getProperty("com.zenvenix.disableCrossTransactionCaching", "true");
	result.put("com.zenvenix.disableCrossTransactionCaching", disableCrossTransactionCachingString);
	disableCrossTransactionCaching = Boolean.valueOf(disableCrossTransactionCachingString).booleanValue();
	String useImmedString = om.getProperty("com.zenvenix.useImmediateStrings", "true");
	result.put("com.zenvenix.useImmediateStrings", useImmedString);
    }

    /** Not used by this server. */
    public void initialize(ObjectManager om, String host, String name, int numExpectedSessions, boolean global, Properties plist) {
    };

    protected void validate(ObjectReference oref) {
	// Null references are accepted without any check.
	if (ObjRefUtils.isNull(oref)) {
	    return;
	}
	try {
	    objectTable.validate(oref.getLocation(), oref.getAFTypeCode());
	} catch (IOException IOE) {
	    IOFailure(IOE);
	}
	return;
    }

    public void elaborateLazyReference(MutatingObjRef ref, boolean inBuildingNetCategory) {
	try {
	    // Fills ref in place from its own location and place.
	    objectTable.getObjRef(ref.location, ref.place, ref);
	} catch (IOException IOE) {
	    IOFailure(IOE);
	}
    }

    /**
     * Always throws. B-tree not-found errors become BTreeEntryNotFoundException so callers can
     * handle a missing entry. Every other error becomes AbortException carrying the original stack
     * trace in its message and as its cause.
     */
    void IOFailure(IOException IOE) {
	if ((IOE instanceof BTreeKeyNotFoundException) ||
	    (IOE instanceof BTreeValueNotFoundException)) {
	    throw new BTreeEntryNotFoundException();
	}
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	PrintWriter pstream = new PrintWriter(stream);
	IOE.printStackTrace(pstream);
	pstream.flush();
	throw new AbortException("An I/O exception occurred.\nStack trace at point of original failure:\n" +
				 "*****************************************\n" + stream +
				 "*****************************************\n", IOE);
    }

    public SchemaManager debugGetSchemaManager() { return schemaManager; }

    public boolean leaveBarriersDownAcrossTransactions() { return ! disableCrossTransactionCaching; }

    /** Returns whether objects may be cached across transaction boundaries. */
    public boolean objectValid(ObjectReference ignore) { return ! disableCrossTransactionCaching; }

    /** Returns whether the server supports caching objects across transaction boundaries. */
    public boolean supportsObjectCaching() { return true; }

    public boolean checkCachedObjectsValid() { return true; }
    
    public boolean checkCachedObjectValid(com.zenvenix.imp.ObjectReference oref, long transactionId) { return true; }
    
    /** Returns whether getObjects() needs object sizes. */
    public boolean needObjectSizeForGetObjects() { return true; }

    /** Schema evolution; not implemented.
        @param dbName The database to evolve.
	@param schemaWorkDb The work database. */
    public void serverEvolveSchema(String dbName, String schemaWorkDb) {
	throw new ObjectStoreException("com.zenvenix.imp.mtsonic.Server.serverEvolveSchema() not yet implemented");
    }

    protected int serverGetTransactionPriority() { return 0; }
    protected void serverSetTransactionPriority(int priority) {}

    /** Redirect an object store reference from this oref to another. */
    public void serverInstanceBecome(ObjectReference other, ObjectReference self) {
	currentDatabase.assureUpdate("ObjectStore._instanceBecome()");
	objectTable.doInstanceBecome(other.getLocation(), self.getLocation());
	return;
    }

    /** Redirect all existing objects of one class to instantiate another.
	@param classBecome A Hashtable where keys are old class names and their associated value strings are the new class names. */
    public void serverClassBecome(Hashtable classBecome) {
	currentDatabase.assureUpdate("ObjectStore._classBecome()");
	schemaManager.doClassBecome(classBecome);
    }

    /** Change a class in the schema from oldClassName to newClassName.
	@param oldClassName The old class name.
	@param newClassName The new class name. */
    public void serverRenameClass(String oldClassName, String newClassName) {
	currentDatabase.assureUpdate("ObjectStore._renameClass()");
	schemaManager.doRenameClass(oldClassName, newClassName);
	return;
    }

    /** Remove a class from the schema.
	@param className The class to remove. */
    public void serverDeleteClass(String className) {
	currentDatabase.assureUpdate("ObjectStore._deleteClass()");
	schemaManager.doDeleteClass(className);
	return;
    }

    protected void serverGetCounters(Properties result, boolean reset) {
	// Counters are read only while a database is open.
	if (currentDatabase != null) {
	    objectTable.getCounters(result, reset);
	}
    }

    public com.zenvenix.Database getCurrentDatabase() {
	return currentDatabase;
    }

    public void join() {}

    public void leave() {}


    private long nextTransactionId = 1;
    /**
     * IDs start at 1 and increase by one per call.
     */
    long allocateTransactionId() {
	return nextTransactionId++;
    }

    /**
     * -1 is reported as the cache size.
     */
    public int getCacheSize() { return -1; }
    public void setLockTimeout(int ms) {
        objectTable.setLockTimeout(ms);
    }

    public int getLockTimeout() {
        return objectTable.getLockTimeout();
    }

    public int getPageSize() {
	throw new ObjectStoreException("getPageSize is not implemented in PSE/PSE-PRO; no concept of pages");
    }

}
