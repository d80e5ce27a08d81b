package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.Session;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/*
	Server is an abstract class that represents a general server.
	Specific implementations of servers are created by calling the
	static method create().

	The implementation class is named
		com.zenvenix.imp.`storageImpl`.Server
	where `storageImpl` is the value of the system property
	"com.zenvenix.storageImpl" (default "mtsonic").  An instance of that class
	is created with its no-argument constructor and then initialized.
 */

public abstract class Server {

	public ObjectManager om;

	// data members
 	private SimpleHashtable databases = new SimpleHashtable(11);  // map of databaseId to Database objects

	// map of name to Database objects
	private Hashtable pathNamesToDatabaseMap = new Hashtable(11);

	// this enables us to re-use a single DatabaseIdAndMode
	private DatabaseIdAndMode savedDatabaseIdAndMode = null;


static Server create(ObjectManager om, String host, String name, int numExpectedSessions, boolean global) {

	String serverClassName;
	Class  serverClass;
	Server serverInstance;

	serverClassName = null;
	serverClass = null;
	serverInstance = null;

	// The storage layer is picked by system property at run time, so a misspelled or unbundled
	// value only fails here, when the class is loaded.
	String storageImpl = System.getProperty("com.zenvenix.storageImpl", "mtsonic"); 
	StringBuffer buf = new StringBuffer();
	buf.append("com.zenvenix.imp.").append(storageImpl).append(".Server");
	serverClassName = buf.toString();
	
	try {
		serverClass = Class.forName(serverClassName);
	}
	catch(ClassNotFoundException cnfe) {
	throw new FatalInternalException("PSE storageImpl Server class not found: "+serverClassName);
	}

    // set the default reference type

    if ((storageImpl.equals("sonic") || storageImpl.equals("mtsonic")))   // the sonic storage layers use 8 byte refs
		ReferenceType.DEFAULT = ReferenceType.REF_8BYTE_LOCAL;
    else
		ReferenceType.DEFAULT = ReferenceType.REF_4BYTE_LOCAL;

	// try to create a new instance of the class serverClass
	try {
		// The implementation class needs a public no-argument constructor. Either failure is
		// turned into a FatalInternalException.
		serverInstance = (Server)serverClass.newInstance();
	}
	catch(InstantiationException ie) {
		throw new FatalInternalException("Couldn't create Server instance: "+ie);
	}
	catch(IllegalAccessException iae) {
		throw new FatalInternalException("Couldn't create Server instance: "+iae);
	}

	// call the initializer
        String product=om.getProperty("com.zenvenix.product", "PSEPro");
	// The product name is matched without regard to case. "PSEPro" sets om.product to 2 and
	// enables the pro features, "PSE" sets it to 1, and any other value is rejected after the
	// instance has been built.
	if (product.equalsIgnoreCase("PSEPro")) {
	    om.product=2;  
	    serverInstance.initialize(om, host, true, om.plist);

	} else if (product.equalsIgnoreCase("PSE")) {
	    om.product=1;  
	    serverInstance.initialize(om, host, false, om.plist);
        } else
	    throw new IllegalArgumentException ("Invalid com.zenvenix.product value: "+product);

	// return the created and initialized server
	return serverInstance;

}



void shutdown(Session sess) {
	serverShutdown(sess);
}

/**
 * This keeps one spare DatabaseIdAndMode to avoid an allocation per open. The spare is not cleared
 * when handed out, so two overlapping opens on this server would share and overwrite it.
 */
private DatabaseIdAndMode allocateDatabaseIdAndMode() {
	if (savedDatabaseIdAndMode != null)
		return savedDatabaseIdAndMode;
	else
		return new DatabaseIdAndMode();
}

/**
 * The given holder becomes the spare, replacing any previous one.
 */
private void freeDatabaseIdAndMode(DatabaseIdAndMode diam) {
	savedDatabaseIdAndMode = diam;
}

/**
  createDatabase is called to create database with path name "pathname".
  It is a wrapper around Server#serverCreateDatabase.  If a Database object
  already exists for the returned id, its open mode is set; otherwise a new
  Database object is made and registered.
*/
Database createDatabase(String pathname, int fileMode, HashMap parameters, int schemaInstallMode) {
	int databaseId;
	Database db;

	db = null;
	// The storage layer may return the id of a database that already has a Database object, for
	// example one opened earlier.
	databaseId = serverCreateDatabase(pathname, fileMode, parameters, schemaInstallMode);	// this allocates a handle for database pathname

	db = (Database)databases.get(databaseId);
	// Open mode 7 is used for every created database, whether the Database object is reused or
	// new.
	if (db != null)		    
		db.setOpenModeInternal(ObjectStoreConstants.UPDATE);  // created dbs are always left open
	else {
		db = makeDatabase(databaseId, pathname, ObjectStoreConstants.UPDATE, om);
		databases.put(databaseId, db);
		// The object is registered under db.getPath() rather than the pathname argument, so the
		// key is whatever form makeDatabase records.
		pathNamesToDatabaseMap.put(db.getPath(), db);
	}
	return db;
}

/**
openDatabase is called to open database identified with path name "pathname".
It is a wrapper around serverOpenDatabase(), which fills in the database id
and open mode; the matching Database object is then looked up or made.
*/
Database openDatabase(String pathname, int openMode, HashMap parameters) {
    boolean alreadyOpen;
	DatabaseIdAndMode diam;
	Database db;
	diam = allocateDatabaseIdAndMode();

	db = null;
	try {
	    // Callers must treat diam as an output only; serverOpenDatabase fills in the id and the
	    // actual open mode.
	    alreadyOpen = serverOpenDatabase(pathname, openMode, parameters, diam);
        // Note: although diam is returned as argument to serverOpenDatabase(), act as if
        //       it is a returned value.
        db = getDatabase(diam.getDatabaseId(), pathname, diam.getOpenMode());
	    // This is set on every open, so it reflects only the most recent call for that database.
	    db.alreadyOpen = alreadyOpen;
	} finally {
		// The holder goes back to the spare slot even if the open throws, so it can be used again.
		freeDatabaseIdAndMode(diam);
	}
	return db;
}

/**
  lookupDatabase returns the Database object registered for the given id,
  or null if there is none.
*/
Database lookupDatabase(int databaseId) {
	return (Database)databases.get(databaseId);
}


/**
  getOpenDatabase is called to get the Database object corresponding
  to a name.  If the name is not yet mapped, it uses
  Server#serverGetDatabaseId to get a databaseId and looks that up
  in the table of databases.
*/
Database getOpenDatabase(String pathName) {
	Database localDb;
	int pseDbId;

	// Try the name cache first. On a miss, ask the storage layer for the id, since the same
	// database may be cached under a different path form.
	localDb = (Database)pathNamesToDatabaseMap.get(pathName);

	if (localDb == null) {
  		pseDbId = serverGetDatabaseId(pathName);
		localDb = (Database)databases.get(pseDbId);
	}


	// A database that is known but closed is reported the same way as an unknown one.
	if ((localDb == null) || (!localDb.isOpen())) {
		// This needs a current Session; without one, building the message fails before the
		// intended exception is thrown.
		throw new DatabaseNotOpenException("The database "+pathName+" is not open in session:"+Session.getCurrent().getName());
	}
		
		// The lookup name is cached as an extra alias, so later calls with this exact string skip
		// the storage layer.
		pathNamesToDatabaseMap.put(pathName,localDb);

		return localDb;

}



/**
  getDatabase is called to get the Database object corresponding
  to a PSE database id, making and registering one if needed.
*/
private Database getDatabase(int databaseId, String pathname, int openMode) {
	Database localDb;

	// An existing entry keeps its own open mode; the openMode argument applies only when a new
	// object is made.
	localDb = (Database)databases.get(databaseId);
	if(localDb == null) {
		localDb = makeDatabase(databaseId, pathname, openMode, om);
		databases.put(databaseId, localDb);
		pathNamesToDatabaseMap.put(localDb.getPath(), localDb);
	}
	return localDb;
}

/**
  getDatabase(id) is a "don't care" version of the getDatabase.
  If no Database object exists yet, the pathname is fetched from the
  server and a new Database object is made and registered.
*/
public Database getDatabase(int databaseId) {
	Database localDb;

	localDb = (Database)databases.get(databaseId);
	if(localDb == null) {
		String  pathname;

		// This handles a database id seen without a prior open, such as one reached through a
		// reference. The object is made with open mode 0.
		pathname = serverGetPathname(databaseId);
		localDb = makeDatabase(databaseId, pathname, 0, om);
		databases.put(localDb.getDatabaseId(), localDb);
		pathNamesToDatabaseMap.put(localDb.getPath(), localDb);
	}
	return localDb;
}

public ObjectAccess getObjectAccess()			{return om.objectAccess;}
public boolean needObjectSizeForGetObjects()	{return false;}

  
/**
  Initialize the server with the given object manager, host and properties.
*/

public abstract void initialize(ObjectManager om,
				String host,
				boolean vsnProSonic,
				Properties plist);

/**
  Initialize the server with the given object manager, host, base name,
  maximum number of clients and properties.
 */
public abstract void initialize(ObjectManager om,
				String host,
				String baseName,
				int maxClients,
				boolean vsnProSonic,
				Properties plist);

public abstract void serverShutdown(Session sess);

// instance creation methods

public abstract Database makeDatabase(int databaseId, String pathname, int openMode, ObjectManager om);

public abstract Transaction makeTransaction(int type);

public abstract GenericObject makeGenericObject();

/**
Create database with path name "pathname".
 @return the database id for the database.
*/

public abstract int serverCreateDatabase(String pathname,
                                         int fileMode,
                                         HashMap parameters,
                                         int schemaInstallMode);

/**
  Open database with path name "pathname" for mode openMode.
  The database ID and open mode are returned in diam.

  @param pathname The path of the database to be opened.
  @param openMode The open mode
  @return true if the database was already open.
 */
public abstract boolean serverOpenDatabase(String pathname, int openMode, HashMap parameters, DatabaseIdAndMode diam);

/**
Get database id for pathname.
  @return the database ID.
*/
public abstract int serverGetDatabaseId(String pathName);

/**
Create an empty object in the given cluster, with name objName,
schema schemaId, size size and flags.
@return reference for the object created.
*/

public abstract ObjectReference serverCreateEmptyObject(Cluster cluster,
							Object objName,
							int schemaId,
							int size,
							int flags);


/**
Get a write lock on an object.
*/
public abstract void serverWriteLock(ObjectReference objRef);

/** Return the storage offset of the object; by default its location. */
public long serverGetStorageOffset(ObjectReference objRef) {return objRef.getLocation();}

public abstract String serverGetPathname(int databaseId);

public abstract byte[]  serverGetExtRef(int databaseId,    // database Id
					int schemaId,
					int slot,          // slot
					long offset);       // offset

public abstract int  serverGetAutoOpenMode();

public abstract void serverSetAutoOpenMode(int openModeByte);

public abstract void serverAcquireLock(ObjectReference objRef,int lockType, int lockTimeout);

protected abstract void validate(ObjectReference objRef);
  
  /**
    Elaborate a lazy reference.
  */
  public abstract void elaborateLazyReference(MutatingObjRef objRef, boolean write); 


public Reference getLazyReference(ObjectReference objRef, ReferenceType refType)
{
    // Exported-form references must not reach this point; lazy references are built only from
    // local object references.
    if (ObjRefUtils.isExportedForm(objRef))
	    throw new FatalInternalException ("Shouldn't be exported.");

    return refType.getReference(objRef);
}  

/**
  Return true if barriers do not get automatically taken down across transactions.
*/
public abstract boolean leaveBarriersDownAcrossTransactions();
  
/** return true if the objRef is valid */
public abstract boolean objectValid(ObjectReference objRef);

/** Return true if this storage layer implements a cache and (hence) can support
 *  object cache operations.
 */
public abstract boolean supportsObjectCaching();

/** Check all cached objects to see whether they are valid, so that only
  valid objects stay cached.
*/
public abstract boolean checkCachedObjectsValid();

/** Checks whether the cached object is valid.  Returns true if it is. */
public abstract boolean checkCachedObjectValid(ObjectReference objRef, long timeStamp);

public abstract void serverEvolveSchema(String clsName, String clsInfo);

protected abstract int  serverGetTransactionPriority();
protected abstract void serverSetTransactionPriority(int priority);
public abstract void serverInstanceBecome(ObjectReference oldRef, ObjectReference newRef);
public abstract void serverClassBecome(Hashtable classMap);
public abstract void serverRenameClass(String className, String newName);
public abstract void serverDeleteClass(String className);
public abstract void join();
public abstract void leave();
protected abstract void serverGetCounters(Properties counterms, boolean clear);

/** Return the PSE DB associated with the currently active transaction;
   null by default. */
public com.zenvenix.Database getCurrentDatabase () {return null;}

/** Return the number of objects that fit in the cache */
public abstract int getCacheSize();

/** Return the lock timeout */
public abstract int getLockTimeout();

/** Set the lock timeout */
public abstract void setLockTimeout(int timeout);

/** Return the pageSize */
public abstract int getPageSize();

}
