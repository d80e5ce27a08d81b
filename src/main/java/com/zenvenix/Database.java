package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public abstract class Database extends Placement implements ObjectStoreConstants {

    // Database permission flags
    
    public final static int ownerRead     = 0400;
    public final static int ownerWrite    = 0200;
    public final static int ownerExecute  = 0100;
    public final static int groupRead     = 0040;
    public final static int groupWrite    = 0020;
    public final static int groupExecute  = 0010;
    public final static int otherRead     = 0004;
    public final static int otherWrite    = 0002;
    public final static int otherExecute  = 0001;
    public final static int allRead       = 0444;
    public final static int allWrite      = 0222;
    public final static int allExecute    = 0111;

    // Database open modes

    protected final static int notOpen         = 0x00;
    public final static int openUpdate     = 0x07;
    public final static int openReadOnly   = 0x06;
    public final static int openMVCC       = 0x03;


    /**
     * Creates a database with the given name and access rights.
     */
    public static Database create(String name, int adminMode) {
        // Same as the three-argument form, with null params.
        return com.zenvenix.imp.Database.create(name, adminMode, null);
    }

    /**
     * Creates a database with the given name, access rights and extra parameters.
     */
    public static Database create(String name, int adminMode, HashMap params) {
        return com.zenvenix.imp.Database.create(name, adminMode, params);
    }

    /**
     * Creates a database with the given name, access rights and schema install mode.
     */
    public static Database create(String name, int adminMode, int schemaInstallMode) {
        return com.zenvenix.imp.Database.create(name, adminMode, schemaInstallMode);
    }

    /**
     * Opens a database with the given open mode.
     */
    public static Database open(String name, int openMode) {
        // Same as the three-argument form, with null params.
        return com.zenvenix.imp.Database.open(name, openMode, null);
    }

    /**
     * Opens a database with the given open mode and optional parameters.
     */
    public static Database open(String name, int openMode, HashMap params) {
        return com.zenvenix.imp.Database.open(name, openMode, params);
    }

    /**
     * Reopens a database with the given open mode.
     */
    public abstract Database open(int openMode);

    /**
     * Indicates whether the caller's database is open.
     */
    public abstract boolean isOpen();

    public abstract void close();
    public abstract void backup(String name);
    public abstract void close(boolean force);

    public abstract void destroy();

    public abstract String getPath();
    public abstract long getSizeInBytes();

    public abstract int getOpenMode();

    public abstract Object getRoot(String name);
    public abstract void setRoot(String name, Object value);
    public abstract void createRoot(String name, Object value);
    public abstract void destroyRoot(String name);
    public abstract DatabaseRootEnumeration getRoots();

    public abstract Segment createSegment();
    public abstract Segment getSegment(int segNumber);
    public abstract Segment getDefaultSegment();
    public abstract void setDefaultSegment(Segment segment);
    public abstract DatabaseSegmentEnumeration getSegments();

    /**
     * @return the Database to which the given object belongs.
     * @param object the object to look up
     */
    public static Database of(Object object) {
        // A null object is rejected before the ObjectManager lookup.
        if (object == null)
            Utilities.throwNullArgumentException("Database", "of", "object"); 
        return ObjectManager.databaseOf(object);
    }

    public abstract void acquireLock(int mode, int wait);
    public abstract void affiliate(Database aDatabase, boolean reciprocal);
    public abstract Iterator getAffiliatedDatabases();
    
    public abstract boolean check(PrintStream ps);
    
    /**
     * showObj and showData are passed as betail and indexes, in that order.
     */
    public void showDB(String dbName, PrintStream out, boolean showObj, boolean showData) {   
        // dbName is ignored; delegates to show()
        show(out, showObj, showData);
    }

    public void show(PrintStream ps, boolean betail, boolean indexes) {
        // Same as the four-argument form, with a null query.
        show(ps, betail, indexes, null);
    }

    public abstract void show(PrintStream ps, boolean betail, boolean indexes, Query query);

    public abstract Properties GC();
    
    public abstract Properties GC(Properties indexes); 
    
    public abstract void installTypes(PersistentTypeSummary types) ;
    
    public static void evolveSchema(String from,
                             String to, 
                             PersistentTypeSummary newtypes) {
        // Static, because it works by database names rather than on an open instance.
        com.zenvenix.imp.Database.evolveSchema(from, to, newtypes) ;
    }
    
    public abstract String getHostName() ;
    
    public abstract void resync() ;
    
    /**
     * Instances are obtained only through the com.zenvenix.imp.Database factories.
     */
    protected Database() { }
}
