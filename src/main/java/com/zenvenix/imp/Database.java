package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Implementation of class {@link com.zenvenix.Database}.
 */
public abstract class Database extends com.zenvenix.Database {

    static {
        // Load the B-tree node factory class up front; failures are ignored.
        try {
            // Class.forName also initializes the class it loads; any failure is swallowed so that
            // loading this class never fails because of it.
            Class.forName("com.zenvenix.util.BTreeNodeFactory");
        } 
        catch (java.lang.Exception e) {
        }
    }

    protected int databaseId;
    protected String name;
    private int openMode;
    /**
     * Transaction in which openMode was last fetched; together the two fields form a
     * per-transaction cache read by getOpenModeInternal.
     */
    private Transaction tx;
    /**
     * Holds the result of serverOpenDatabaseByID from the last open(int) call.
     */
    boolean alreadyOpen = false;
    protected ObjectManager om;

    /**
     * Segment objects of this database keyed by segment id, so each id maps to one Segment
     * instance; filled lazily by getSegmentObject and by createSegment.
     */
    SimpleHashtable segments = new SimpleHashtable(11);

    /** Creates a Database object for a database.
     *
     * @param databaseId     Internal id of the database.
     * @param pathname       Path name of database.
     * @param om             The ObjectManager that is the current session object.
     */
    protected Database(int databaseId, java.lang.String pathname, ObjectManager om) {
        this.databaseId = databaseId;
        this.name = pathname;
        this.om = om;
    }

    // Check arguments for the various "create" methods.
    //
    private static void checkCreateArgs(java.lang.String name, int fileMode) {
        // The name check runs first, so a null name is reported even when fileMode is also
        // invalid.
        if (name == null)
            Utilities.throwNullArgumentException("Database", "create", "name");

        // Only valid UNIX file permissions should be included in the fileMode argument.
        //
        if (fileMode > 0777)
            throw new IllegalArgumentException("Incorrect \"fileMode\" argument: " + 
                                                Integer.toString(fileMode, 010) +
                                                " supplied to Database.create()."); 

        // Owner write permission must at least be specified.
        //
        if ((fileMode & 0200) == 0)
            throw new IllegalArgumentException("The file mode needs to include owner write permission."); 
    }   

    /**
     * Create a new database.
     * <p>
     *  This method creates a new database with the specified name and file mode.
     *  Additional parameters that tune the database are specified in the
     *  <code>parameters</code> argument.
     *  <p>
     *  For details on tuning parameters see the section <b>Tunable Parameters</b>
     *  of {@link com.zenvenix.ObjectStore}.
     * 
     * @param      name        Pathname of the database to create.
     * @param      fileMode    UNIX file permissions associated with the database
     *                         that is created.
     * @param      parameters  a HashMap holding Database tuning parameters.
     *
     * @return A Database object that represents the database that was created.
     * @exception IllegalArgumentException Thrown if <code>name</code> is <code>null</code> or
     *                                     if the value passed for the <code>fileMode</code>
     *                                     parameter is incorrect.
     *
     * @see   com.zenvenix.ObjectStore
     */
    public static com.zenvenix.Database create(java.lang.String name, int fileMode, HashMap parameters) {
        // Arguments are checked before the transaction and session checks, so bad arguments fail
        // first.
        checkCreateArgs(name, fileMode);
        Transaction.assureNoTransaction();
        ObjectManager om = ObjectManager.assureCurrent();
        Database database;
        synchronized (om) {
            // This overload always passes schema install mode 2, one of the two values the other
            // overload accepts.
            database = om.sv.createDatabase(name, fileMode, parameters, INSTALL_SCHEMA_INCREMENTAL);
        }
        return database;
    }

    /**
     * Create a new database.
     * 
     * @param      name        Pathname of the database to create.
     * @param      fileMode    UNIX file permissions associated with the database
     *                         that is created.
     * @param      schemaInstallMode specifies how the schema is installed into the database;
     *                               must be 1 or 2.
     *
     * @return A Database object that represents the database that was created.
     * @exception IllegalArgumentException Thrown if <code>name</code> is <code>null</code> or
     *                                     if the value passed for the <code>fileMode</code>
     *                                     or <code>schemaInstallMode</code> parameter is incorrect.
     * 
     * @exception ObjectStoreException Thrown when running in PSE or PSE Pro.
     *
     * @see   com.zenvenix.ObjectStore
     */
    public static com.zenvenix.Database create(java.lang.String name, int fileMode, int schemaInstallMode) {
        // The product check comes first, so on products 1 and 2 this throws ObjectStoreException
        // even when name or fileMode is also invalid.
        int product = ObjectStore.whichProduct();
        if (product == 1 || product == 2)
          throw new ObjectStoreException("Specifying schema installation mode is not supported in PSE and PSE Pro");

        checkCreateArgs(name, fileMode);
        if ((schemaInstallMode != 1) &&
            (schemaInstallMode != 2)) {
            throw new IllegalArgumentException("Incorrect \"schemaInstallMode\" argument: " + 
                                                 schemaInstallMode + " supplied to Database.create()."); 
        }
        Transaction.assureNoTransaction();
        ObjectManager om = ObjectManager.assureCurrent();
        Database database;
        synchronized (om) {
            // No tuning parameters are passed on this path.
            database = om.sv.createDatabase(name, fileMode, null, schemaInstallMode);
        }
        return database;
    }
       
    /**
     * Open an existing database.
     * <p>
     *  This method opens an existing database under the specified name with the specified
     *  open mode.
     *  Additional parameters that tune the database are specified in the
     *  <code>parameters</code> argument.
     * <p>
     *  For details on tuning parameters see the section <b>Tunable Parameters</b>
     *  of {@link com.zenvenix.ObjectStore}.
     * 
     * @param      name        The pathname of the database to open.
     * @param      openMode    The mode in which to open the database.
     * @param      parameters  a HashMap holding Database tuning parameters.
     *
     * @return A Database object that represents the database that was opened.
     * @exception IllegalArgumentException Thrown if the <code>name</code> is <code>null</code>.
     *
     * @see   com.zenvenix.ObjectStore
     */
    
    public static com.zenvenix.Database open(String name, int openMode, HashMap parameters) {
        // Unlike create, this does not check that no transaction is in progress.
        if(name == null)
            Utilities.throwNullArgumentException("Database", "open", "name");
        ObjectManager om = ObjectManager.assureCurrent();
        Database db;
        synchronized(om) {
            db = om.sv.openDatabase(name, openMode, parameters);
        }
        return db;
    }

    /** Opens a Database by ID and not by a pathname.
     *
     * @param      openMode    The mode in which to open the database.
     */
    @Override
    public com.zenvenix.Database open(int openMode) {
        synchronized(om.checkCurrent()) {
            alreadyOpen = serverOpenDatabaseByID(openMode);
        }
        return this;
    }

    /** Tests whether this database is open in the current transaction.
     *
     *@return <code>true</code> if the database is open; <code>false</code> otherwise.
     */
    @Override
    public boolean isOpen() {
        // Only the not-open case yields false; any other exception from the lookup propagates. The
        // lookup may call the server when the cached mode does not apply.
        synchronized(om.checkCurrent()) {
            try {
                getOpenModeInternal();
                return true;
            } 
            catch (DatabaseNotOpenException onfe) {
                return false;
            }
        }
    }

    /**
     *  Returns the open mode of this Database.
     *
     */
    private int getOpenModeInternal() {
        // The cached mode is reused only within the same non-null transaction and only when
        // non-zero; with no transaction (om.tx null) the server is asked on every call.
        if (tx != null && tx == om.tx) {
            if (openMode != 0) {
                return openMode;
            }
        }
        // openMode is cleared before the server call so that, if serverDatabaseOpenMode throws,
        // the next call in this transaction queries again instead of returning an old mode.
        openMode = 0;
        tx = om.tx;
        openMode = serverDatabaseOpenMode();
        return openMode;
    }

    /**
     *  Sets the open mode of this Database in this Java object.
     *
     */
    void setOpenModeInternal(int openMode) {
    // Only the mode is stored and tx is left unchanged, so the value is served from the cache only
    // if tx already equals the session's current transaction.
    this.openMode = openMode;
    }

    /** Closes this database and forgets the objects in it.
     */
    @Override
    public void close() {
        close(false);
    }

    @Override
    public void close(boolean retainAsTransient) {
        synchronized(om.checkCurrent()) {
            // Order matters: the server closes the database before the cached objects are
            // forgotten, and both happen only outside a transaction.
            Transaction.assureNoTransaction();
            om.checkDatabaseCloseRetainArgument(retainAsTransient);
            serverClose();
            om.forgetObjectsInDatabase(this, false, retainAsTransient);
            // Clearing the mode makes the next getOpenMode ask the server.
            openMode = 0;
        }
    }

    /**
     * Closes this database and destroys it together with its contents.
     */
    @Override
    public void destroy() {
        synchronized(om.checkCurrent()) {
            Transaction.assureNoTransaction();
            serverDestroy();
            // Objects of a destroyed database are never retained as transient copies, whatever
            // close(true) would do.
            om.forgetObjectsInDatabase(this, true, false);
            openMode = 0;
        }
    }

    /**
     * Returns the pathname of this database. 
     * 
     * @return the name of this database.
     */
    @Override
    public java.lang.String getPath() {
        return name;
    }

    @Override
    public long getSizeInBytes() {
        synchronized(om.checkCurrent()) {
            // The size is only available inside a transaction.
            Transaction.assureTransaction();
            return serverGetSizeInBytes();
        }
    }

    /** Returns the open mode of this database.
     *
     * @return The open mode.
     * @exception DatabaseNotOpenException If this database is not open in the current transaction.
     */
    @Override
    public int getOpenMode() {
        synchronized(om.checkCurrent()) {
            return getOpenModeInternal();
        }
    }

    // Database root operations

    /** 
     * Binds the specified database root name to <code>object</code>.
     *
     *
     * @param name   The name of the new database root to be created.
     * @param object The object to be associated with the name.
     *
     * @exception DatabaseRootAlreadyExistsException
     *                                         If a database root with the
     *                                         name <code>name</code> already
     *                                         exists.
     */
    @Override
    public void createRoot(String name, Object object) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "createRoot", "name");

        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.update);

            // check to see that such a database root does not already exist.
            //
            try {
                // Any successful lookup, even of a root bound to null, means the name is taken. A
                // missing root, and also a root whose bound object cannot be found, lets creation
                // proceed.
                getRoot(name);
                throw new DatabaseRootAlreadyExistsException("Database root " + name + " already exists.");
            }
            catch(DatabaseRootNotFoundException rnfe){}
            catch(ObjectNotFoundException onfe){}

            // The value is checked and encoded before the server call; that step may migrate or
            // evict the object.
            serverCreateRoot(name, verifyRootSetValue(name, object));
        }
    }

    /**
     *  Destroy the root named <code>name</code> in this database.
     *
     *@param name   The name of the root.
     */
    @Override
    public void destroyRoot(String name) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "destroyRoot", "name");

        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.update);
            serverDestroyRoot(name);
        }
    }

    // does checking on value of object being bound to database root
    // and returns a byte array reference to the object.
    //
    private byte[] verifyRootSetValue(String rootName, Object object) {
        om.assureTransactionCompatible(Transaction.update);
        if (object != null) { 
            // Immediate objects that are persistent get evicted.
            // Non immediate objects that aren't persistent get migrated to the database
            boolean persistent = om.isPersistentObject(object);
            // A non-immediate transient object is migrated into the default cluster of this
            // database's default segment, so it always passes the database check below.
            if (!om.isImmediateObject(object, true)) {
                if(!persistent) {
                    ObjectStore.migrate(object, getDefaultSegment().getDefaultCluster());
                    persistent = true;
                }
            }
            else {
		// Immediate objects are never migrated; a persistent one is evicted with mode 3.
		if (persistent) {
                    ObjectStore.evict(object, RETAIN_READONLY);
		}
            } 
 
	    // Verify that the object being assigned to the database root belongs
	    // to the same database as the database root.
	    //
            if(persistent) {
                ObjectReference objRef = om.getObjRef(object);
                // The error message names both databases together with the object's segment,
                // cluster and location.
                if(databaseId != ObjRefUtils.getDatabaseId(objRef)) {
                    throw new DatabaseException("Attempt to associate an object with a database root in a different database.\n"+
                                                "The object of type "+
                                                ObjRefUtils.typeString(objRef)+
                                                " in database \""+
                                                of(object).getPath()+
                                                "\", segment "+
                                                Segment.of(object).getSegmentId() +
                                                "\", cluster "+
                                                Cluster.of(object).getClusterId() +
                                                ", location "+
                                                objRef.getLocation()+
                                                ", was being associated with the database root named \""+
                                                rootName+"\" in database \""+
                                                this.getPath()+"\".");
                }
            }                
        }
        // A null object skips every check above and is still encoded into a reference-sized
        // buffer.
        byte[] dmssReference = new byte[om.objectAccess.referenceSize];
        om.putJavaReference(dmssReference, 0, object, (Cluster)getDefaultSegment().getDefaultCluster(), true);
        return dmssReference;
    }

    /** 
     *  Gets the object with the name <code>name</code> from this database.
     *
     *@param name  The name of the database root
     *@return <code>null</code> or the object associated with the name.
     */
    @Override
    public Object getRoot(String name) {
        if(name == null)
            Utilities.throwNullArgumentException("Database", "getRoot", "name");

        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            // The server's bytes are decoded from offset 0, matching how verifyRootSetValue
            // encodes them.
            return om.getJavaReference(serverGetRoot(name), 0);
        }
    }

    /** 
     *  Associates an object with an existing database root name.
     *
     *@param name The name of the database root to set
     *@param object The object to associate
     * 
     */
    @Override
    public void setRoot(String name, Object object) {
        if (name == null)
            Utilities.throwNullArgumentException("Database", "setRoot", "name");

        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.update);
            try {
                // Only ObjectNotFoundException is caught, so any other failure of this lookup,
                // such as a missing root, propagates and nothing is set; a root whose old object
                // cannot be found can still be overwritten.
                getRoot(name);
            }
            catch(ObjectNotFoundException onfe){
            }

            serverSetRoot(name, verifyRootSetValue(name, object));
        }
    }

    /**
     *  Enumerates over the roots in the database.
     *
     *@return The enumeration - the root names are returned
     */
    @Override
    public com.zenvenix.DatabaseRootEnumeration getRoots() {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            // The returned enumeration is bound to the current transaction and throws
            // StaleEnumeratorException in any other.
            return new DatabaseRootEnumeration(serverGetRoots());
        }
    }

    /** Create a new Segment.
     *
     * @return a new Segment object.
     *
     */
    @Override
    public com.zenvenix.Segment createSegment() {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.update);
            Segment seg = serverCreateNewSegment();
            // Registered in the cache so later lookups of this id return this same Segment
            // instance.
            segments.put(seg.segmentId, seg);
            return seg;
        }
    }

    /** Retrieve a Segment.
     *
     * @param segmentId The integer id of the segment.
     * @return The com.zenvenix.Segment with this id.
     * 
     * @exception SegmentNotFoundException If the segment id is negative.
     */
    @Override
    public com.zenvenix.Segment getSegment(int segmentId) {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            // Negative ids are rejected locally, without a server call.
            if (segmentId < 0) {
                throw new SegmentNotFoundException("Segment "+segmentId+" in database \""+
                                                   this.getPath()+"\" was not found.");
            }
            return getSegmentInternal(segmentId);
        }
    }

    private com.zenvenix.Segment getSegmentInternal(int segmentId) {
        // The boolean result is not used; the Segment is looked up or created either way.
        serverCheckSegment(segmentId);
        return getSegmentObject(segmentId); 
    }

    com.zenvenix.Segment getSegmentObject(int segmentId) {
        // This takes the session lock but does not check that the session is current; the public
        // entry points do that.
        synchronized(om){
            Segment seg = (Segment)segments.get(segmentId);
            if (seg == null) {
                // Created once per id and cached, so repeated calls return the same object.
                seg = serverCreateExistingSegment(segmentId);
                segments.put(segmentId, seg);
            }
            return seg;
        }
    }

    /** Get the Default Segment in Database.
     *
     * @return Default Segment.
     *
     */
    @Override
    public com.zenvenix.Segment getDefaultSegment() {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            return getSegmentInternal(serverGetDefaultSegmentId());
        }
    }

    /** Set the Default Segment in Database.
     *
     * @param segment The segment to use as default.
     *
     * @exception IllegalArgumentException If the segment belongs to a different database.
     */
    @Override
    public void setDefaultSegment(com.zenvenix.Segment segment) {
        if(segment == null)
            Utilities.throwNullArgumentException("Database", "setDefaultSegment", "segment");

        synchronized(om.checkCurrent()) {
            // Membership below is an identity test on the Database object, so a Segment reached
            // through a different Database object is rejected.
            om.assureTransactionCompatible(Transaction.readOnly);
            // Check that segment is in this database.
            //
            if(segment.getDatabase() != this) 
                throw new IllegalArgumentException("Attempt to set the default segment of database "+name+
                                                   " to a segment in a different database.");
            serverSetDefaultSegmentId(segment.getSegmentId());
        }
    }

    /**  Gets this database.
     *
     * @return this database.
     */
    @Override
    public com.zenvenix.Database getDatabase() {
        return this;
    }

    /** Gets the default segment in this database.
     *
     * @return this database's default segment.
     */
    @Override
    public com.zenvenix.Segment getSegment() {
        return this.getDefaultSegment();
    }

    /** Gets the default cluster in the default segment of this database.
     *
     * @return this database's default cluster.
     */
    @Override
    public com.zenvenix.Cluster getCluster() {
        return this.getDefaultSegment().getDefaultCluster();
    }

    /** Gets the session of this database if it is active,
     * otherwise <code>null</code>.
     *
     * @return the active session or <code>null</code>.
     */
    @Override
    public Session getSession() {
        synchronized(om) {
            // An inactive session yields null rather than an exception.
            if(om.isActive())
                return om;
            else
                return null;
        }
    }

    /**
     *  Evolves the Database schema.  Must be called outside a transaction.
     * @param dbName Name of the database.
     * @param workdbName Name of the work database.
     * @param summary  PersistentTypeSummary instance to reflect the schema of
     *                 the Database instance
     */
    public static void evolveSchema(String dbName, String workdbName, PersistentTypeSummary summary) {
        ObjectManager om = ObjectManager.assureCurrent();

        synchronized (om) {
            // Checked after assureCurrent, so a missing session is reported even on products 1 and
            // 2, before any null-argument check.
            int product = ObjectStore.whichProduct();
            if (product == 1 || product == 2)
              throw new ObjectStoreException("Schema evolution is not supported in PSE and PSE Pro");

            if(dbName == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "dbName");

            if(workdbName == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "workdbName");

            if(summary == null)
                Utilities.throwNullArgumentException("Database", "evolveSchema", "summary");

            Transaction.assureNoTransaction();
            // Every class reachable from the summary is looked up by type code before the server
            // evolves the schema; the returned codes are discarded.
            String[] allClasses = SchemaManager.closeOverTypeSummary(summary);
            for (int i = 0; i < allClasses.length; ++i) {
                om.schemaManager.getClassAFTypeCode(allClasses[i]);
            } 
            om.sv.serverEvolveSchema(dbName, workdbName);
        }
    }
    
    private int[] convertIntegerVector(Vector intList) {
        int[] result = new int[intList.size()];
        for (int i = 0; i < result.length; ++i) {
            // Each element must be an Integer, or a ClassCastException is thrown.
            int value = ((Integer)intList.elementAt(i)).intValue();
            result[i] = value;
        }
        return result;
    }

    /**
     *  Inserts into this database schema mappings for the types in
     *  the specified summary as well as for any types referred to by
     *  types in this summary.
     *
     * @param   summary  PersistentTypeSummary instance to reflect the schema of
     *                 the Database instance
     *
     * @exception SchemaException  If a class in the summary cannot be loaded.
     */
    @Override
    public void installTypes(PersistentTypeSummary summary) {
        synchronized(om.checkCurrent()) {
            int product = ObjectStore.whichProduct();
            if (product == 1 || product == 2)
              throw new ObjectStoreException("Forced type installation is not supported in PSE and PSE Pro");

            om.assureTransactionCompatible(7);
            om.assureDatabaseCompatible(this, 7);
            String[] allClasses = SchemaManager.closeOverTypeSummary(summary);
            int[] aftcs = new int[allClasses.length];
            Vector avtcList = new Vector();
            // aftcs gets one entry per class in the closure, but avtcs only gets entries for
            // non-interface classes, so the arrays can differ in length and their indexes need not
            // line up.
            for (int i = 0; i < aftcs.length; ++i) {
                aftcs[i] = om.schemaManager.getClassAFTypeCode(allClasses[i]);
                ClassInfo classInfo =
                    om.schemaManager.getClassInfo(aftcs[i]);
                Class classDescriptor = null;
                try{
                  classDescriptor = classInfo.getClassDescriptor();
                }
                catch(ClassNotFoundException e) {
                  // A class that cannot be loaded aborts the whole installation before anything
                  // reaches the server.
                  throw new SchemaException(e.getMessage(), e);
                }
                if (!classDescriptor.isInterface()) {
                  avtcList.addElement(new Integer(om.schemaManager.getDefaultAVTypeCode(aftcs[i])));
                }
            } 
            int[] avtcs = convertIntegerVector(avtcList);
            serverInstallTypes(aftcs, avtcs);
        }
    }

    /**
     * Returns an enumeration of this database's segments.
     * @return an enumeration of this database's segments.
     */
    @Override
    public com.zenvenix.DatabaseSegmentEnumeration getSegments() {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(Transaction.readOnly);
            return serverGetSegments();
        }
    }

    // Lets internal code check that the current session
    // corresponds to this database.
    public void checkCurrent() {
        om.checkCurrent();
    }

    public int getDatabaseId() {
        return databaseId;
    }

    /**
     *@param lockType The type of lock to acquire.
     *@param timeOut  The lock timeout.
     */
    @Override
    public void acquireLock(int lockType, int timeOut) {
        // Arguments are validated before the current-session check and before any lock is
        // requested.
        ObjectManager.checkAcquireLockArguments(lockType, timeOut, "Database");

        synchronized(om.checkCurrent()) {
            // Make sure this transaction allows the lock type.
            //
            om.assureTransactionCompatible(lockType); 
            serverAcquireLock(lockType, timeOut);
        }
    }

    /**
     *  Add this database to the affiliation graph of the targetDatabase object.
     *
     *@param targetDatabase   The target database.
     *@param transitive       Whether we should add the databases that the targetDatabase is affiliated to into
     *                        this database's affiliation graph.
     *
     *@exception IllegalArgumentException If the target database belongs to another session.
     */
    @Override
    public void affiliate (com.zenvenix.Database targetDatabase, boolean transitive) {
        if (targetDatabase == null)
            Utilities.throwNullArgumentException("Database", "affiliate", "targetDatabase");

        synchronized(om.checkCurrent()) {
            // The target must be an instance of this implementation class, or the cast throws
            // ClassCastException.
            Database targetDatabaseImp = (Database)targetDatabase;
            // Databases held by different sessions cannot be affiliated.
            if (this.om != targetDatabaseImp.om) {
                throw new IllegalArgumentException
                    ("Attempt to affiliate this database with a target database "+
                     "object from another session.");
            }
            serverAffiliate(targetDatabaseImp.getDatabaseId(), transitive);
        }
    }

    /** Gets the databases affiliated with this database.
     *
     * @return the Iterator of affiliation graph
     */
    @Override
    public Iterator getAffiliatedDatabases() {
        synchronized(om.checkCurrent()) {
             return serverGetAffiliatedDatabases();
        }
    }

    @Override
    public boolean check(PrintStream out) {
        if (out == null)
            Utilities.throwNullArgumentException("Database", "check", "out");
        synchronized(om.checkCurrent()) {
            // All objects are evicted with mode 3 before the segments are checked.
            ObjectStore.evictAll(RETAIN_READONLY);
            com.zenvenix.DatabaseSegmentEnumeration segs = getSegments();
            boolean ok = true;
            // The loop keeps going after a failed segment, so the problems of every segment get
            // printed.
            while (segs.hasMoreElements()) {
                Segment seg = (Segment) segs.nextElement();
                if (!seg.check(out)) {
                    ok = false;
                }
            }
            out.flush();
            return ok;
        }
    }

    void showRoots(PrintStream out, boolean showOID) {
        // Roots are counted in a first pass because the enumeration has no size; a fresh
        // enumeration is then used to print them.
        com.zenvenix.DatabaseRootEnumeration roots = getRoots();
        int nRoots = 0;
        while(roots.hasMoreElements()) {
            roots.nextElement();
            nRoots ++;
        }
        // For example 0 roots prints "There are no roots." and returns, 1 prints "There is one
        // root:", and 3 prints "There are 3 roots:".
        switch (nRoots) {
        case 0:
            out.println("There are no roots.");
            out.println();
            return;
        case 1:
            out.println("There is one root:");
            out.println();
            break;
        default:
            out.println("There are "+nRoots+" roots:");
            out.println();
            break;
        }
        roots = getRoots();
        while(roots.hasMoreElements()) {
            String rootName = (String) roots.nextElement();
            String rootType = null;
            String rootOID = null;
            boolean found = true;
            Object obj = null;
            try {
                obj = getRoot(rootName);
            }
            catch(ObjectNotFoundException onfe) {
                found = false;
            }
            // A root whose object cannot be found is still listed, with "(not found)" as type and
            // OID.
            if(!found) {
                rootType = "(not found)";
                rootOID  = "(not found)";
            }
            else {
                if(obj == null) {
                    rootType = "(null)";
                    rootOID = "(null)";
                }
                else {
                    if (obj instanceof com.zenvenix.UnregisteredType)
                        rootType = ((com.zenvenix.UnregisteredType)obj).getTypeName();
                    else
                        rootType = Utilities.userClassName(obj.getClass().getName());
                    try {
                        rootOID = ObjRefUtils.OIDString(ObjectManager.getObjectReference(obj));
                    }
                    catch(ObjectException oe) {
                        // A failed OID lookup does not stop the listing.
                        rootOID = "(?unknown?)";
                    }
                }
            }
            out.println("  Name: " + rootName);
            out.println("  Type: " + rootType);
            if (showOID)
                out.println("  OID:  " + rootOID);
            out.println();
        }
    }

    /**
     * Prints the roots and segments of this database.
     */
    @Override
    public void show(PrintStream out, boolean dumpObj, boolean dumpData, Query query) {
        if (out == null)
            Utilities.throwNullArgumentException("Database", "show", "out");

        synchronized(om.checkCurrent()) {
            Transaction.assureTransaction();
            // Inside the transaction the database must also be open; isOpen may ask the server.
            if (!isOpen()) {
                throw new DatabaseNotOpenException(this);
            }
            out.println();
            out.println("Database Name: " + getPath());
            out.println();

            ObjectStore.evictAll(RETAIN_READONLY);

            // OIDs are shown when either dump flag is set; dumpData is folded into dumpObj only
            // afterwards, for the segments.
            showRoots(out, dumpData || dumpObj);

            int nDeadObjects = serverGetNDeadObjects();
            // The default count of -1 means the count is not available, so nothing is printed
            // then, nor for zero.
            if (nDeadObjects > 0) {
                out.println();
                out.println("Destroyed Objects: " + nDeadObjects);
                out.println();
            }

            com.zenvenix.DatabaseSegmentEnumeration segs = getSegments();
            // With no segments the method returns here, before the flush at the end.
            if (!segs.hasMoreElements()) {
                out.println("There are no segments.");
                out.println();
                return;
            }
            if(dumpData)
                dumpObj = true;
            while(segs.hasMoreElements()) {
                Segment seg = (Segment)segs.nextElement();
                seg.showSeg(out, dumpObj, dumpData, query);
            } 
            out.flush();
        } 
    }


    /** Garbage collect unreachable objects in a database
     *
     *
     * @return   Properties Object describing the results of the collection
     * @exception DatabaseOpenException If this database is currently open
     */

    @Override
    public Properties GC() {
        return GC(new Properties());
    }

    /** Garbage collect unreachable objects in a database
     *
     *
     * @param GCProperties Object describing properties of gc collections
     * @return   Properties Object describing the results of the collection
     * @exception DatabaseOpenException If this database is currently open
     *                                          
     */

    @Override
    public Properties GC(Properties GCProperties) {
        synchronized(om.checkCurrent()) {
            // Collection requires both that no transaction is active and that the database is
            // closed.
            Transaction.assureNoTransaction();
            if(isOpen())
                throw new DatabaseOpenException(this);
            return serverGC(GCProperties);
        }
    }
    /** Asks the server to resync this database.
     *
     *
     * @exception DatabaseNotOpenException If this database is not currently open
     *                                          
     */
    @Override
    public void resync() {
        synchronized(om.checkCurrent()) {
            // Resync needs the opposite open state: no transaction, but the database must be open.
            // With no transaction the open check always asks the server.
            Transaction.assureNoTransaction();
            if(!isOpen())
                throw new DatabaseNotOpenException(this);
            serverResync();
        }
    }
    

    //-- server operations
    public abstract boolean serverOpenDatabaseByID(int open_mode);
    public abstract int serverDatabaseOpenMode();
    public abstract void serverClose();
    @Override
    public abstract void backup(String toPathname);
    public abstract void serverDestroy();
    public abstract long serverGetSizeInBytes();
    public abstract void serverCreateRoot(String name, byte[] object);
    public abstract void serverDestroyRoot(String name);
    public abstract byte[] serverGetRoot(String name);
    public abstract void serverSetRoot(String name, byte[] object);
    public abstract Enumeration serverGetRoots();
    public abstract Enumeration serverGetRootValues();
    public abstract Segment serverCreateNewSegment();
    public abstract boolean serverCheckSegment(int segmentId);
    public abstract Segment serverCreateExistingSegment(int segmentId);
    public abstract MutatingObjRef serverExportObject(ObjectReference oid, int eMode);
    public abstract void serverDestroyObject(ObjectReference oid);
    public abstract int serverGetDefaultSegmentId();
    public abstract void serverSetDefaultSegmentId(int defaultSegId);
    public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();
    public abstract void serverInstallTypes(int[] aftcs, int[] avtcs);
    public abstract void serverAffiliate(int affiliatedDBId, boolean transitive);
    public abstract Iterator serverGetAffiliatedDatabases();
    public abstract void serverAcquireLock(int lock_type, int timeOut);
    protected abstract Server getServer();
    public abstract Properties serverGC(Properties GCProps);
    public abstract String[] serverGetSchemaClasses();
    public abstract int serverGetSchemaClassCount();
    public abstract String serverGetSchemaString();

    /**
     * Subclasses may override this; show prints the count only when it is positive.
     */
    public int serverGetNDeadObjects() {
        // -1 means the count is not available
        return -1;
    }

    public abstract void serverResync();

    @Override
    public String getHostName() {
    synchronized(om.checkCurrent()) {
        // The host name is only available inside a transaction.
        Transaction.assureTransaction();
        return serverGetHostName();
    }
    }

    public abstract String serverGetHostName();

}
