/*
 * Runs one database file through a Server: open, close, destroy, backup, GC and size queries go to
 * sv.objectTable, and named roots live in a persistent hashtable reached through a header array
 * stored in the single segment. The openMode field is the key shared state: zero means closed, and
 * openDatabaseByID, serverClose and serverDestroy change it together with sv.currentDatabase. Most
 * server methods first call assureRead or assureUpdate, which check both the current transaction
 * and the open mode. The root and schema accessors read the header field, so makeInUse or
 * serverCreateDatabase must have set it first; at open time makeInUse runs only if a transaction
 * is active. Extra segments, exports, affiliation and type installation are rejected with
 * exceptions.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.TypeCodeConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 *
 * Pro version database. Only a single (default) segment is
 * supported.
 *
 */

public final class Database
    extends com.zenvenix.imp.Database
{
    // Database Roots Storage
    //
    // Roots are stored in a "header" located in the default segment of the
    // database.  The header is a fixed sized array of HEADER_LENGTH elements:
    // 0.  An indirect Object[1] whose element is the OSHashtable mapping
    //     root names to root values.
    // 1.  Integer.  The schema class count.
    // 2.  String[1].  An indirect holding the schema string, so it doesn't
    //     have to be brought in whenever the header is accessed.
    //

    private static final int ROOT_TABLE_INDEX = 0;
    
    /**
     * Slot holding an Integer with the schema class count; getSchemaClassCount and
     * setSchemaClassCount read and write it.
     */
    private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
    
    /**
     * Slot holding a String[1]; the schema text sits in element 0 so it is a separate persistent
     * object.
     */
    private static final int SCHEMA_STRING_INDEX = 2;
    
    /**
     * Both the created header and the reference that makeInUse builds use this element count, so
     * the two must stay equal.
     */
    private static final int HEADER_LENGTH = 8;

    /**
     * Server whose objectTable, schemaManager, databasesByName and currentDatabase this class
     * reads and changes.
     */
    private Server sv;

    /**
     * The only segment, id 0, made by the constructor; getDefaultSegment and
     * serverCreateExistingSegment(0) return it.
     */
    final Segment theSegment;
    // Set by makeInUse() and serverCreateDatabase(); the schema manager's
    // beginTransaction() uses this header.
    private Object[] header = null;

    /**
     * Zero means not open; otherwise one of the modes accepted by checkOpenMode, and assureOpen
     * and assureOpenUpdate test it.
     */
    private int openMode;

    /**
     * Returns true if the database was already open in the same mode, and false after a fresh
     * open; never requests exclusive access.
     */
    public boolean serverOpenDatabaseByID(int openMode, HashMap parameters)
    {
        return openDatabaseByID(openMode, parameters, false);
    }

    public boolean serverOpenDatabaseByID(int openMode)
    {
        return openDatabaseByID(openMode, null, false);
    }

    public int serverDatabaseOpenMode()
    {
        if(openMode == 0) 
            throw new DatabaseNotOpenException("Database is not open.");
        return openMode;
    }

    /**
     * As in the other file operations, an IOException goes to sv.IOFailure instead of propagating
     * from here.
     */
    public void backup(String backupDB)
    {
        try {
            sv.objectTable.backup(backupDB);
        }
        catch (IOException e){
            sv.IOFailure(e);
        }
    }

    /**
     * Needs no active transaction and an open database; after the file closes, openMode and
     * sv.currentDatabase are cleared, so the next use must open again.
     */
    public void serverClose()
    {
        Transaction.assureNone("close a database");
        assureOpen("close a database");

        try {
            sv.objectTable.closeDatabase();
        }
        catch (IOException e){
            sv.IOFailure(e);
        }
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }

    /**
     * Needs update mode as well as no transaction, and leaves the same closed state as
     * serverClose.
     */
    public void serverDestroy()
    {
        Transaction.assureNone("destroy a database");
        assureOpenUpdate("destroy a database");

        try {
            sv.objectTable.destroyDatabase();
        }
        catch (IOException e){
            sv.IOFailure(e);
        }
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }

    public long serverGetSizeInBytes()
    {
        assureRead("get the size of a database");
        
        return sv.objectTable.databaseGetSizeInBytes();
    }

    // Roots
    public void serverCreateRoot(String name, byte [] ref)
    {
        // The root table is created lazily, so a database with no roots yet has a null slot 0 in
        // its header.
        assureUpdate("create a root");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        OSHashtable roots = null;
        if(indirectRoots == null) {
            // The header is dirtied only here, because only in this branch is a slot of it
            // replaced.
            ObjectStore.dirty(header);
            roots = new OSHashtable(23);
            indirectRoots = new Object [1];
            indirectRoots[0] = roots;
            // The wrapper is migrated into the segment so that it and the table it holds persist
            // with the header.
            ObjectStore.migrate(indirectRoots, theSegment, false);
            header[ROOT_TABLE_INDEX] = indirectRoots;
        }
        else {
            ObjectStore.fetch(indirectRoots);
            roots = (OSHashtable)indirectRoots[0];
        }
        // Duplicates are rejected before anything is stored, so an existing root is never
        // overwritten here; serverSetRoot does that.
        if(roots.containsKey(name)) {
            throw(new DatabaseRootAlreadyExistsException("Database root "+name+" already exists."));
        }

        // Make a copy of the root name string.
        String nameCopy = new String (name);

        // The root value is decoded from offset 0 of ref; a null result is stored as the table
        // itself, since the table cannot hold null values.
        Object rootValue =om.getJavaReference(ref, 0);
        ObjectStore.migrate(nameCopy, theSegment, false);
        // A null root value is stored as the table itself.
        roots.put(nameCopy, rootValue == null ? roots : rootValue);
    }

    /**
     * getKey(name, true) returns the stored key object, which is destroyed after removal because
     * serverCreateRoot stored a persistent copy of the name; a missing table or a missing name
     * both end in DatabaseRootNotFoundException.
     */
    public void serverDestroyRoot(String name)
    {
        assureUpdate("destroy a root");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        if(indirectRoots != null) {
            ObjectStore.fetch(indirectRoots);
            OSHashtable roots = (OSHashtable)indirectRoots[0];
            Object existingName = roots.getKey(name, true);
            if(existingName != null) {
                roots.remove(name);
                
                ObjectStore.destroy(existingName);
                return;
            }
        }
        throw(new DatabaseRootNotFoundException("Database root "+name+" was not found."));
    }

    public byte [] serverGetRoot(String name)
    {
        assureRead("get a root");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        if(indirectRoots != null) {
            ObjectStore.fetch(indirectRoots);
            OSHashtable roots = (OSHashtable)indirectRoots[0];
            // A null value means either no entry or an entry whose value is gone; containsKey
            // tells them apart, giving ObjectNotFoundException for the second.
            Object rootValue = roots.get(name, true);
            if(rootValue != null)  {
                // The table itself stands for a null root value
                if(rootValue == roots) 
                    rootValue = null;
                // The reference is encoded at offset 0 of a buffer of referenceSize bytes; a root
                // set to null is stored as the table, so it comes back as an encoded null.
                byte [] result = new byte [om.objectAccess.referenceSize];
                om.putJavaReference(result, 0, rootValue, 
				    (Cluster) getDefaultSegment().getDefaultCluster(), 
				    true);
                return result;
            } else if (roots.containsKey(name, true))
                throw(new ObjectNotFoundException("root refers to destroyed object"));
        }
        throw(new DatabaseRootNotFoundException("Database root "+name+" was not found."));
    }

    /**
     * Replaces the value of an existing root only; the stored key stays, and null is stored as the
     * table, as in serverCreateRoot.
     */
    public void serverSetRoot(String name, byte [] ref)
    {
        assureUpdate("set a root");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        if(indirectRoots != null) {
            ObjectStore.fetch(indirectRoots);
            OSHashtable roots = (OSHashtable)indirectRoots[0];
            if (roots.containsKey(name)) {
                Object rootValue = om.getJavaReference(ref, 0);

                roots.put(name, rootValue == null ? roots : rootValue);
                return;
            }
        }
        throw(new DatabaseRootNotFoundException("Database root "+name+" was not found."));
    }

    /**
     * Enumerates the keys of a clone, not of the live table; if no root was ever created it
     * returns null, not an empty enumeration.
     */
    public Enumeration serverGetRoots()
    
    {
        assureRead("get all roots");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        if(indirectRoots != null) {
            ObjectStore.fetch(indirectRoots);
            OSHashtable roots = (OSHashtable)indirectRoots[0];
            OSHashtable theClone = (OSHashtable)roots.clone();
            return theClone.keys();
        }
        return null;
    }

    /**
     * Values come from a clone; a root set to null appears as the table object itself, since no
     * translation is done here, and null is returned when no table exists.
     */
    public Enumeration serverGetRootValues()
    {
        assureRead("get all root values");
        ObjectStore.fetch(header);
        Object [] indirectRoots = (Object [])header[ROOT_TABLE_INDEX];
        if(indirectRoots != null) {
            ObjectStore.fetch(indirectRoots);
            OSHashtable roots = (OSHashtable)indirectRoots[0];
            roots.get(name, true);
            OSHashtable theClone = (OSHashtable)roots.clone();
            return theClone.elements();
        }
        return null;
    }

    /**
     * The update check runs first, so a closed or read-only database reports that before the
     * SegmentException.
     */
    public com.zenvenix.imp.Segment serverCreateNewSegment()
    {
        assureUpdate("create a segment");
        throw new SegmentException("Creating multiple segments is not supported in the " + "Pro version.");
    }

    /**
     * Synchronized on the session object returned by om.checkCurrent(); needs a transaction
     * compatible with read-only and an open database.
     */
    public com.zenvenix.Segment getDefaultSegment()
    {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            assureRead("get default segment");
            
            return theSegment;
        }
    }

    /**
     * Only id 0 is accepted, returning false; any other id throws SegmentNotFoundException.
     */
    public boolean serverCheckSegment(int segmentId)
    {
        assureRead("check a segment");
        if(segmentId != 0) 
            throw new SegmentNotFoundException("Segment " + segmentId + 
					       " was not found.");
        return false;
    }

    /**
     * Makes no transaction or open check; id 0 gives the single segment and any other id throws.
     */
    public com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId)
    {
        if(segmentId != 0) 
            throw new SegmentException("Using a non-default segment is not supported in " + 
				       "the Pro version.");
        return theSegment;
    }

    public MutatingObjRef serverExportObject(ObjectReference objRef, int exportId)
    {
        throw new ObjectException("Exporting objects is not supported in " + "the Pro version.");
    }

    /**
     * Deletes by the object's location in the table; an IOException goes to sv.IOFailure.
     */
    public void serverDestroyObject(ObjectReference objRef)
    {
        assureUpdate("destroy an object");
        try {
            sv.objectTable.deleteObject(objRef.getLocation(), true);
        }
        catch (IOException e){
            sv.IOFailure(e);
        }
    }

    public int serverGetDefaultSegmentId()
    {
        assureOpen("get the default segment");
        return 0;
    }

    public void serverSetDefaultSegmentId(int segmentId)
    {
        assureOpen("set the default segment");
        // no op since only one segment exists
    }

    /**
     * The enumeration always holds the single id 0.
     */
    public DatabaseSegmentEnumeration serverGetSegments()
    {
        assureRead("get all segments");
        int [] segids = new int [1];
        segids[0] = 0;
        return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, segids);
    }

    /**
     * Opens exclusively for update, runs GC in an update transaction and commits; the finally
     * block, if a session still exists, commits a transaction left active by a failure and closes
     * the database, so it ends closed in both cases.
     */
    public Properties serverGC(Properties GCProperties)
    {
        Properties ret = null;
        com.zenvenix.Transaction t = null;
        try {
            // If the database is already open in UPDATE mode this returns at once without the
            // exclusive open; any other open mode throws IncompatibleOpenModeException.
            openDatabaseByID(UPDATE, null, true);

            t = Transaction.begin(Transaction.update);
            
            ret = sv.objectTable.GC(GCProperties);
            t.commit();
        } finally {
            if(Session.getCurrent() != null) {
                if(t != null && t.isActive()) {
                    t.commit();
                }
                if(isOpen()) {
                    close();
                }
            }
        }
        return ret;
    }

    public void serverInstallTypes(int [] installAftcs, int [] installAvtcs)
    {
        throw new ObjectStoreException("Database.installTypes() is not supported" + " in PSE or PSE Pro.");
    }


    /**
     * The schema calls below pass straight to sv.schemaManager without open or transaction checks
     * of their own.
     */
    public String[] serverGetSchemaClasses()
    {
        return sv.schemaManager.getAllClasses();
    }
    

    public int serverGetSchemaClassCount()
    {
        return sv.schemaManager.getClassCount();
    }

    public String serverGetSchemaString()
    {
        return sv.schemaManager.getCurrentSchemaString();
    }

    public void serverUpgradeSchema(String[] skipTypes)
    {
        sv.schemaManager.upgradeSchema(skipTypes);
    }

    public void serverAffiliate(int targetDbid, boolean deep)
    {
        throw new ObjectStoreException("Database.affiliate() is not supported" + " in PSE or PSE Pro.");
    }

    public Iterator serverGetAffiliatedDatabases()
    {
        throw new ObjectStoreException("Database.getAffiliatedDatabases() is not supported" + " in PSE or PSE Pro.");
    }

    /**
     * No lock is taken; type 7 requires an update transaction and update mode, and any other type
     * only a readable open database.
     */
    public void serverAcquireLock(int lockType, int timeoutMillis)
    {

        if(lockType == 7) 
            assureUpdate("acquire an update lock on a database");
        else 
            assureRead("acquire a lock on a database");

    }

    public int serverGetNDeadObjects()
    {
        return sv.objectTable.getNDeadOTEs();
    }

    public void serverResync()
    {
        sv.objectTable.resync();
    }

    /**
     * Creates the file, reuses any cached instance for the path or builds one with the next id,
     * and writes a fresh header in an update transaction; returns the database id.
     */
    static int serverCreateDatabase(Server sv, String pathname,
				    int fileMode, HashMap parameters, 
				    ObjectManager om)
    {
        Transaction.assureNone("create a database");
        try {
            sv.objectTable.createDatabase(pathname, parameters);
        }
        catch (IOException e){sv.IOFailure(e);}

        Database database 
            = (Database)sv.databasesByName.get(pathname);
        
        if(database == null)
            database = new Database(sv, sv.nextDatabaseId++, pathname, UPDATE, om);
        else
            database.openMode = UPDATE;
            
        com.zenvenix.Transaction transaction 
            = Transaction.begin(Transaction.update);
        database.header = new Object [HEADER_LENGTH];
        // A new database starts with a schema count of 0 and an empty schema string; slot 0 stays
        // null until the first root is created.
        database.header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(0);
        String [] schemaStringIndirect = new String [1];
        schemaStringIndirect[0] = "";
        database.header[SCHEMA_STRING_INDEX] = schemaStringIndirect;
        
        // The header is migrated into the segment's cluster and its location saved in the object
        // table, which is where makeInUse reads it later.
        ObjectStore.migrate(database.header, database.theSegment.theCluster, false);

        ObjectReference ref = om.getObjRef(database.header);
        sv.objectTable.databaseSetHeader(ref.getLocation());
        
        // Init schema.
        sv.schemaManager.beginTransaction(database);
        
        // Made current before commit, so the database stays open in UPDATE mode once the
        // transaction ends.
        sv.currentDatabase = database;
        
        transaction.commit();
        return database.getDatabaseId();
        
    }
    
    /**
     * Throws IllegalArgumentException for anything but the five supported modes, with its own
     * message for MULTI_DB_MVCC.
     */
    private static void checkOpenMode(int openMode) 
    {
        switch (openMode){
            case MULTI_DB_MVCC:
                throw new IllegalArgumentException("PSE does not support the" +
                                                   " MULTI_DB_MVCC database open mode.");
            case UPDATE:
            case UPDATE_NON_BLOCKING:
            case READONLY:
            case READONLY_NON_BLOCKING:
            case MVCC:
                return;
            default:
                throw new IllegalArgumentException("Invalid database open mode: " + 
                                                   openMode);
        }
    }
    
    /**
     * Looks up a cached instance by path or makes a closed one (mode 0), which the constructor
     * registers; diam gets the mode as passed, which may be DEFAULT and not the mode actually
     * used.
     */
    static boolean serverOpenDatabaseByName(Server sv, String pathname, int openMode, 
					    HashMap parameters, ObjectManager om,
					    DatabaseIdAndMode diam)
    {
        Database database 
            = (Database)sv.databasesByName.get(pathname);
        
        if(database == null){
            database 
                = new Database(sv, sv.nextDatabaseId++, pathname, 
                               0, om);
        }
        
        boolean retval = database.serverOpenDatabaseByID(openMode, parameters);
        diam.set(database.getDatabaseId(), openMode);
        return retval;
    }

    /**
     * Rebuilds the header reference from the stored location: a mutating reference in the default
     * segment, typed as a one-dimension Object array of HEADER_LENGTH elements, is encoded to
     * bytes and decoded into the Java array.
     */
    void makeInUse(){
        // Load the header array from its stored location
        long location = sv.objectTable.databaseGetHeader();
        
        MutatingObjRef tempObjRef = om.objRefFactory.createMutating();
        // getDefaultSegment checks for a transaction and an open database, so this must run after
        // openMode is set and inside a transaction.
        tempObjRef.setObjectId( getDefaultSegment(), location);
        tempObjRef.AFTypeCode = 
	    Utilities.makeArrayTypeCode(1, TypeCodeConstants.FTC_Object);
        tempObjRef.arrayElementCount = HEADER_LENGTH;
        
        byte [] refBytes = new byte [om.objectAccess.referenceSize];
        om.objectAccess.encodeObjRef(refBytes, 0, tempObjRef);
        header = (Object [])om.getJavaReference(refBytes, 0);

        sv.schemaManager.beginTransaction(this);
    }

    /**
     * Returns the current database if the id matches, else the cached instance for the path, which
     * must match in id and mode; a new instance is allowed only for mode 0.
     */
    static Database get(Server sv, int databaseId, String pathname,  
			int openMode, ObjectManager om)
    {
        if(sv.currentDatabase != null
           && databaseId == sv.currentDatabase.getDatabaseId()) {
            return sv.currentDatabase;
        } else {
            Database existing = (Database)sv.databasesByName.get(pathname);
            if(existing != null) {
                odiAssert(databaseId == existing.databaseId
                          && openMode == existing.openMode);
                return existing;
            } else {
                odiAssert(openMode == 0);
                return new Database(sv, databaseId, pathname, openMode, om);
            }
        }
    }

    protected com.zenvenix.imp.Server getServer()
    {
        return sv;
    }

    /**
     * Tests only openMode, not whether the file is current; mode 0 throws
     * DatabaseNotOpenException.
     */
    void assureOpen(String operationName)
    {
        if(openMode == 0)
            throw new DatabaseNotOpenException("Attempt to " + operationName
					       + " for database " + name
					       + " which is not open.");
    }

    /**
     * Transaction check first, then open check.
     */
    void assureRead(String operationName)
    {
        Transaction.assure(operationName);
        assureOpen(operationName);
    }

    /**
     * Requires an update transaction, then a database open in an update mode.
     */
    void assureUpdate(String operationName)
    {
        Transaction.assureUpdate(operationName);
        assureOpenUpdate(operationName);
    }

    void assureOpenUpdate(String operationName)
    {
        assureOpen(operationName);
        // Only UPDATE and UPDATE_NON_BLOCKING allow writes; read-only, non-blocking read-only and
        // MVCC opens throw UpdateReadOnlyException.
        if(openMode != UPDATE
           && openMode != UPDATE_NON_BLOCKING)
        {
            throw new UpdateReadOnlyException("Attempt to " + operationName
					      + " for database " + name
					      + " which is not open for update.");
        }
    }

    /**
     * The header is fetched before reading, so this needs the header loaded and an active
     * transaction.
     */
    int getSchemaClassCount()
    {
        ObjectStore.fetch(header);
        return ((Integer)header[SCHEMA_CLASS_COUNT_INDEX]).intValue();
    }
    
    /**
     * Dirtying before the write is what makes the new count get saved at commit.
     */
    void setSchemaClassCount(int count)
    {
        ObjectStore.dirty(header);
        header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(count);
    }

    String getSchemaString()
    {
        ObjectStore.fetch(header);
        
        String [] indirect = (String [])header[SCHEMA_STRING_INDEX];
        ObjectStore.fetch(indirect);
        return indirect[0];
    }
    
    /**
     * The old string is destroyed before the new one is stored, so no earlier schema string is
     * left behind in the database.
     */
    void setSchemaString(String string)
    {
        ObjectStore.fetch(header);
        
        String [] indirect = (String [])header[SCHEMA_STRING_INDEX];
        ObjectStore.dirty(indirect);
        ObjectStore.destroy(indirect[0]);
        indirect[0] = string;
    }

    public ObjectTable debugGetObjectTable()
    {
        return sv.objectTable;
    }

    public boolean hasLock(Session sess)
    {
        return sv.objectTable.hasLock(sess);
    }

    /**
     * Registers itself under the path, so later lookups by name or through get reuse this
     * instance.
     */
    private Database(Server sv, int databaseId, String pathname, 
		     int openMode, ObjectManager om)
    {
        super(databaseId, pathname, om);
        this.sv = sv;
        this.openMode = openMode;
        theSegment = 
	    new Segment(sv, this, 0, om);
        sv.databasesByName.put(pathname, this);
    }

    private static void odiAssert(boolean x)
    {
        if(!x) throw new FatalInternalException("Assertion violated.");
    }

    /**
     * Any difference counts as incompatible; for example, a database open READONLY rejects a
     * request for READONLY_NON_BLOCKING.
     */
    private void checkOpenModeCompatible(int openMode)
    {
        if(openMode != this.openMode) {
            throw new IncompatibleOpenModeException("Attempt to open database " 
						    + "\"" + getPath() + "\" "
						    + "with open mode " 
						    + getOpenModeName(openMode)
						    + ", but it is already "
						    + "open with incompatible "
						    + "open mode " 
						    + getOpenModeName(this.openMode)
						    + ".");
        }
    }
    
    private static String getOpenModeName(int openMode){
        switch (openMode){
            case UPDATE:
                return "update";
            case UPDATE_NON_BLOCKING:
                return "update non-blocking";
            case READONLY:
                return "read-only";
            case READONLY_NON_BLOCKING:
                return "read-only non-blocking";
            case MVCC:
                return "MVCC";
            case MULTI_DB_MVCC:
                return "MULTI_DB_MVCC";
        }
        return "[unknown]";
    }
    
    public String serverGetHostName(){
        return null;
    }

    /**
     * Resolves DEFAULT to the current mode or sv.autoOpenMode, returns true if already open in a
     * compatible mode, else validates the mode, opens the file, makes this database current and
     * returns false.
     */
    private boolean openDatabaseByID(int openMode, HashMap parameters, boolean exclusive)
    {
        if (openMode == DEFAULT){
            if(this.openMode != 0)
                return true;
            openMode = sv.autoOpenMode;
            // openMode is still zero here, so assureOpen always throws DatabaseNotOpenException
            // and the return is never reached.
            if (openMode == DISABLE_AUTO_OPEN){
                assureOpen("open a database");  // throws ex here
                return false;	// never happens 
            }
        }
        
        if(this.openMode != 0) {
            checkOpenModeCompatible(openMode);
            return true;
        }
        
        checkOpenMode(openMode);
        // Update access is asked of the object table only for the two update modes; MVCC is passed
        // as its own flag.
        boolean z =
            openMode == UPDATE 
            || openMode == UPDATE_NON_BLOCKING;

        try {
            boolean updateMode = z;
            sv.objectTable.openDatabase(name, updateMode, 
                                        openMode == MVCC, 
                                        parameters, 0, exclusive);
        }
        catch (IOException e){
            sv.IOFailure(e);
        }
        sv.currentDatabase = this;
        sv.currentDatabase.openMode = openMode;
        // Without a transaction the header is not loaded now, so root and schema access must wait
        // until makeInUse runs.
        if (Transaction.inTransaction()){
            makeInUse();
        }
        return false;
    }
} // end class Database
