package com.zenvenix;

/**
  * Some methods in classes Segment, Database, and ObjectStore take one or
  * more integer arguments
  * that control the method's behavior.
  * This interface enumerates constants that can be used as integer arguments
  * for these methods.
  */
public interface ObjectStoreConstants
{

    // =====================================
    // VERSION STUFF
    // =====================================

    /** storage system ID for PSE */
    public static final int PSE           = 1;
    /** storage system ID for PSE_PRO */
    public static final int PSE_PRO       = 2;
    /** storage system ID for OBJECTSTORE */
    public static final int OBJECTSTORE  = 3;

    /** storage system ID for OBJECTSTORE_NET */
    public static final int OBJECTSTORE_NET  = 4;


    // =====================================
    // RETENTION AND OPEN MODES
    // =====================================

    /**
     * Retention level for evict: the object is left stale.
     */
    public static final int RETAIN_STALE       = 1;

    /**
     * Retention level for evict: the object is left hollow.
     */
    public static final int RETAIN_HOLLOW      = 2;

    /**
     * Retention level for evict: the object is retained readonly.
     */
    public static final int RETAIN_READONLY    = 3;

    /**
     * Retention level for evict: the object is retained for update.
     */
    public static final int RETAIN_UPDATE      = 4;

    /**
     * Retention level for evict: the object is retained as transient.
     */
    public static final int RETAIN_TRANSIENT   = 5;

    // ============================
    // ACCESS MODES (PERMISSIONS)
    // ============================

    public static final int OWNER_READ           = 0x0100;
    /**
     * Each permission is a single bit, so modes combine with | and are tested with &. For example,
     * OWNER_READ | OWNER_WRITE is 0x180, octal 0600.
     */
    public static final int OWNER_WRITE          = 0x0080;
    public static final int OWNER_EXECUTE        = 0x0040;
    public static final int GROUP_READ           = 0x0020;
    public static final int GROUP_WRITE          = 0x0010;
    public static final int GROUP_EXECUTE        = 0x0008;
    public static final int OTHER_READ           = 0x0004;
    public static final int OTHER_WRITE          = 0x0002;
    /**
     * The nine bits span 0x001 to 0x100. OR-ing all three ALL_ groups gives 0x1FF, octal 0777.
     */
    public static final int OTHER_EXECUTE        = 0x0001;
    /**
     * These bits follow the POSIX mode layout: OWNER_READ 0x100 is octal 0400. ALL_READ = 0x100 |
     * 0x20 | 0x4 = 0x124, octal 0444.
     */
    public static final int ALL_READ             =
                (OWNER_READ | GROUP_READ | OTHER_READ);
    /**
     * ALL_WRITE = 0x80 | 0x10 | 0x2 = 0x92, octal 0222.
     */
    public static final int ALL_WRITE            =
                (OWNER_WRITE | GROUP_WRITE | OTHER_WRITE);
    /**
     * ALL_EXECUTE = 0x40 | 0x8 | 0x1 = 0x49, octal 0111.
     */
    public static final int ALL_EXECUTE          =
                (OWNER_EXECUTE | GROUP_EXECUTE | OTHER_EXECUTE);


    // =============================================
    // OPEN MODES
    // =============================================

    /**
     * Readonly database open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public static final int READONLY = 6;

    /**
     * Update database open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public static final int UPDATE = 7;

    /**
     * MVCC database open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public static final int MVCC = 3;

    /**
     * Multi-database MVCC open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public static final int MULTI_DB_MVCC = 10;

    /**
     * Default database open mode.
     */
    public static final int DEFAULT = 8;

    /**
     * XA transaction open mode.
     */
     public static final int XA_TRANSACTION = 9;

    /**
     * Disable auto open.
     */
    public static final int DISABLE_AUTO_OPEN = 99;

    /**
     * Non-blocking update database open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public final static int UPDATE_NON_BLOCKING    = 4;

    /**
     * Non-blocking readonly database open mode.
     * It can be used to set the auto open mode via
     * {@link com.zenvenix.ObjectStore#setAutoOpenMode ObjectStore.setAutoOpenMode()}
     * or retrieved via
     * {@link com.zenvenix.ObjectStore#getAutoOpenMode ObjectStore.getAutoOpenMode()}.
     */
    public final static int READONLY_NON_BLOCKING  = 5;

    /**
     * Timeout value meaning wait without limit.
     */
    public final static int WAIT_FOREVER = -1;

    /**
     * Schema installation mode: batch.
     */
    public final static int INSTALL_SCHEMA_BATCH = 1;

    /**
     * Schema installation mode: incremental.
     */
    public final static int INSTALL_SCHEMA_INCREMENTAL = 2;

    /** A PSE parameter to configure the default btree locking level */
    public final static String BTREE_LOCKING_LEVEL_PARAMETER = "BTREE_LOCKING_LEVEL";

    /** The "none" value for {@link #BTREE_LOCKING_LEVEL_PARAMETER} setting BTree locking level */
    public final static int PSE_BTREE_LOCKING_NO_LOCK = 0;

    /** The "entry" value for {@link #BTREE_LOCKING_LEVEL_PARAMETER} setting BTree locking level */
    public final static int PSE_BTREE_LOCKING_ENTRY_LOCK = 1;

    /** The "range" value for {@link #BTREE_LOCKING_LEVEL_PARAMETER} setting BTree locking level */
    public final static int PSE_BTREE_LOCKING_RANGE_LOCK = 2;

}
