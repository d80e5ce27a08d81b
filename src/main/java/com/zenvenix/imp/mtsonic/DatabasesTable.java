/*
 * Keeps one process-wide table that maps each database name to its open physical storage or
 * replication manager and to one shared, reference-counted StorageObject. Each public-to-package
 * operation first takes a per-name entry object as its monitor and then takes the table monitor
 * only briefly to read or update fields. This lets slow open, close and create I/O on one database
 * run without blocking other names. The physical layer must be opened with one of the
 * openPhysicalStorage overloads before openStorage or createStorage can get a backing IStorage,
 * and closeStorage releases references until the last one closes the database.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Session;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DatabasesTable
{
    /**
     * Single shared instance; the constructor is package-private, so other code in this package
     * could still build separate tables.
     */
    static DatabasesTable m_databases = new DatabasesTable();

    /**
     * Database name to StorageEntry; entries are created on first use by getSynchObject and no
     * shown code removes them.
     */
    HashMap m_table = new HashMap();

    DatabasesTable()
    {
    }

    /**
     * Holding the table monitor keeps the key set stable while iterating; names whose
     * StorageObject is null, because it is closed or only the physical layer is open, add no
     * metrics.
     */
    synchronized void getMetrics(Properties props)
    {
        Iterator iter = m_table.keySet().iterator();
        while (iter.hasNext())
        {
            String storageName = (String)iter.next();
            StorageObject storage = getStorage(storageName);
            if (storage != null)
                storage.getMetrics(props);
        }
    }

    /**
     * Creates the entry lazily, so any name gets a monitor; the returned entry doubles as the
     * per-name lock used by every open, close, create and destroy.
     */
    private synchronized Object getSynchObject(String name)
    {
        StorageEntry synchObject = (StorageEntry)m_table.get(name);
        if (synchObject == null)
        {
            synchObject = new StorageEntry();
            m_table.put(name, synchObject);
        }

        return synchObject;
    }

    /**
     * Assumes the entry already exists, as guaranteed when the caller first called getSynchObject;
     * a missing entry throws NullPointerException here and in the other field helpers below.
     */
    private synchronized int incCounter(String name)
    {
        StorageEntry synchObject = (StorageEntry)m_table.get(name);
        synchObject.m_counter++;
        return synchObject.m_counter;
    }

    /**
     * The counter is the number of openStorage and createStorage results not yet released by
     * closeStorage; reaching zero is the signal to close the database.
     */
    private synchronized int decCounter(String name)
    {
        StorageEntry synchObject = (StorageEntry)m_table.get(name);
        synchObject.m_counter--;
        return synchObject.m_counter;
    }

    private synchronized StorageObject getStorage(String name)
    {
        return ((StorageEntry)m_table.get(name)).m_storage;
    }

    private synchronized void resetCounter(String name)
    {
        ((StorageEntry)m_table.get(name)).m_counter = 0;
    }

    private synchronized void setStorage(String name, StorageObject storage)
    {
        ((StorageEntry)m_table.get(name)).m_storage = storage;
    }

    private synchronized void setPhysicalStorage(String name, IStorage storage)
    {
        ((StorageEntry)m_table.get(name)).m_physicalStorage = storage;
    }

    private synchronized IStorage getPhysicalStorage(String name)
    {
        return ((StorageEntry)m_table.get(name)).m_physicalStorage;
    }

    private synchronized void setReplicationManager(String name, ReplicationManager replicationManager)
    {
        ((StorageEntry)m_table.get(name)).m_replicationManager = replicationManager;
    }

    private synchronized ReplicationManager getReplicationManager(String name)
    {
        return ((StorageEntry)m_table.get(name)).m_replicationManager;
    }

    /**
     * A replication manager takes precedence over standalone storage; if replication is configured
     * but this node has no active storage, opening fails with ObjectStoreException instead of
     * falling back.
     */
    private synchronized IStorage getPhysicalStorageFromRepOrStandalone(String name) throws ObjectStoreException
    {
        ReplicationManager repManager = getReplicationManager(name);
        if (repManager != null)
        {
            IStorage storage = repManager.getActiveStorage();
            if (storage == null)
                throw new ObjectStoreException("Database " + name + " is not in active replication state.");
            return storage;
        }
        else
        {
            return getPhysicalStorage(name);
        }
    }

    private synchronized boolean hasStorage(String name)
    {
        // An entry holds a usable shared StorageObject only while at least one reference is
        // counted.
        return (((StorageEntry)m_table.get(name)).m_counter > 0);
    }

    void openPhysicalStorage(ReplicationController controller, ReplicationStateHandler callerStateListener, String name,
                             HashMap storageParameters, boolean createNew, boolean thisPrimary, boolean startActive,
                             boolean autoDualActiveResolve, HashMap[] channelConfigs) throws ObjectStoreException
    {
        // Lock order is always the per-name entry first and the table second, matching the other
        // methods, so the two monitors are never taken in the opposite order.
        synchronized(getSynchObject(name))
        {
            synchronized(this)
            {
                // Only one of standalone storage or replication may be open per name, and not
                // twice.
                if (getPhysicalStorage(name) != null || getReplicationManager(name) != null)
                    throw new ObjectStoreException("Storage " + name + " is already open");
            }

            ReplicationManager replicationManager;
            try
            {
                // Built outside the table monitor so replication setup I/O holds only this name's
                // lock.
                replicationManager = new ReplicationManager(controller, callerStateListener, name, storageParameters, 
                                                 createNew, thisPrimary, startActive, autoDualActiveResolve, channelConfigs);
            }
            catch (IOException e)
            {
                // Only the message survives the conversion; the IOException cause is not attached.
                throw new ObjectStoreException(e.getMessage());
            }

            synchronized(this)
            {
                setReplicationManager(name, replicationManager);
            }
        }
    }

    void openPhysicalStorage(String name, boolean createDB, HashMap parameters) throws ObjectStoreException
    {
        synchronized(getSynchObject(name))
        {
            synchronized(this)
            {
                if (getPhysicalStorage(name) != null || getReplicationManager(name) != null)
                    throw new ObjectStoreException("Storage " + name + " is already open");
            }

            IStorage storage = new Storage();
            try
            {
                // A null parameter map is replaced by an empty one before opening.
                storage.open(name, createDB, parameters!=null?parameters : new HashMap());
            }
            catch (IOException e)
            {
                throw new ObjectStoreException(e.getMessage());
            }

            synchronized(this)
            {
                setPhysicalStorage(name, storage);
            }
        }
    }

    void closePhysicalStorage(String name) throws ObjectStoreException
    {
        synchronized(getSynchObject(name))
        {
            IStorage storage = null;
            ReplicationManager replicationManager = null;
            synchronized(this)
            {
                storage = getPhysicalStorage(name);
                replicationManager = getReplicationManager(name);
                // Closing a name that is not open is a silent no-op.
                if (storage == null && replicationManager == null)
                    return;
            }

            try
            {
                // At most one of the two is set, because both open methods refuse when either
                // exists.
                if (storage != null)
                    storage.close();
                else
                    replicationManager.close();
            }
            catch (IOException e)
            {
                throw new ObjectStoreException(e.getMessage());
            }

            synchronized(this)
            {
                // Fields are cleared only after a successful close; if close throws, the entry
                // still reports the storage as open.
                setPhysicalStorage(name, null);
                setReplicationManager(name, null);
            }
        }
    }

    /**
     * Reference-counted: every caller after the first gets the same StorageObject and its
     * openForWrite, parameters and exclusive flags are not applied. For example, two opens leave
     * the counter at 2, the first closeStorage drops it to 1, and the second closes the database.
     */
    StorageObject openStorage(String name, ObjectAccess8ByteObjRefFormat objectAccess, SchemaManager schemaManager,
                              boolean openForWrite, HashMap parameters, int upgradeType, boolean exclusive)
        throws ObjectStoreException, DatabaseException
    {
        synchronized(getSynchObject(name))
        {
            synchronized(this)
            {
                if (hasStorage(name))
                {
                    incCounter(name);
                    return getStorage(name);
                }
            }

            // No open storage object yet. Need to open the default storage or the 
            // active replicated storage.
            StorageObject storageObject = new StorageObject();
            // If neither openPhysicalStorage overload has run for this name, null is passed as the
            // physical storage.
            storageObject.init(getPhysicalStorageFromRepOrStandalone(name),
                               schemaManager,
                               objectAccess,
                               null);
            try
            {
                storageObject.openDatabase(name, openForWrite, parameters, upgradeType, exclusive);
            }
            catch (IOException e)
            {
                throw new ObjectStoreException(e.getMessage());
            }

            // The counter is raised only after openDatabase succeeds, so a failed open leaves no
            // reference behind.
            synchronized(this)
            {
                setStorage(name, storageObject);
                incCounter(name);
            }

            return storageObject;
        }
    }

    StorageObject createStorage(String name, ObjectAccess8ByteObjRefFormat objectAccess, SchemaManager schemaManager, HashMap parameters)
        throws ObjectStoreException, DatabaseException
    {
        synchronized(getSynchObject(name))
        {
            StorageObject storageObject = new StorageObject();
            IStorage physicalStorage = getPhysicalStorageFromRepOrStandalone(name);
            // Without an open physical layer, creation is refused when a file already exists at
            // the path given by the name, resolved against the working directory when relative.
            if (physicalStorage == null)
            {
                File dataFile = new File(name);
                if (dataFile.exists())
                    throw new DatabaseAlreadyExistsException(name);
            }
            storageObject.init(physicalStorage, schemaManager, objectAccess, null);
            try
            {
                storageObject.createDatabase(name, parameters);
            }
            catch (IOException e)
            {
                throw new ObjectStoreException(e.getMessage());
            }

            synchronized(this)
            {
                // The new object replaces whatever StorageObject the entry held, and one is added
                // to the existing count.
                setStorage(name, storageObject);
                incCounter(name);
            }

            return storageObject;
        }
    }

    void closeStorage(String name, Session session, StorageObject storageObject, Long snapShot) throws IOException
    {
        // The snapshot is deleted before taking the per-name lock, and even when the reference is
        // no longer counted.
        if (snapShot != null)
            storageObject.deleteSnapshot(snapShot);

        synchronized(getSynchObject(name))
        {
            // A storage object that was destroyed no longer holds a counted reference.
            if (getStorage(name) != storageObject)
                return;
            // When the last reference goes, the database is closed with the releasing caller's
            // session and the entry cleared, so the next openStorage builds a fresh StorageObject.
            if (decCounter(name) == 0)
            {
                storageObject.closeDatabase(session);
                setStorage(name, null);
            }
        }
    }

    /**
     * Drops all counted references at once and clears the standalone physical storage; the
     * replication manager field is left unchanged. Later closeStorage calls holding this object
     * return early through the identity check.
     */
    void destroyStorage(String name, StorageObject storageObject) throws IOException
    {
        synchronized(getSynchObject(name))
        {
            storageObject.destroyDatabase();
            resetCounter(name);
            setStorage(name, null);
            setPhysicalStorage(name, null);
        }
    }


    /**
     * Per-name state; also serves as the per-name monitor. Fields are read and written only while
     * the table monitor is held.
     */
    private class StorageEntry
    {
        ReplicationManager m_replicationManager = null;
        StorageObject m_storage = null;
        int m_counter = 0;
        IStorage m_physicalStorage = null;
    }
}
