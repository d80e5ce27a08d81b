/*
 * Keeps a one-to-one mapping between logical paths and storage names in two structures that must
 * stay in step: a HashMap from storage name to logical path, and a NameMapper tree keyed by the
 * EntityName of each logical path with the storage name as payload. Every public method holds the
 * read or write lock of a ReentrantReadWriteLock, and mutators update both structures under the
 * write lock. The HashMap is the one serialized, and applyCorrections, clone and readObject
 * rebuild the tree by replaying set over its entries. Prefix operations (rename, scan,
 * deleteByLogicalName) go through the tree, then bring the HashMap in line from the payloads it
 * returns.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used to maintain the mapping between logical and storage names.
 *
 */
public final class LogicalStorageNameMapper implements java.io.Serializable
{
/**
 * Kept at zero; serialization goes through the custom writeObject and readObject below, which
 * write and read only the storage map.
 */
static private final long serialVersionUID = 0;

/**
 * Storage name to logical path; the only structure serialized and the source every rebuild starts
 * from, so it must hold exactly the pairs held in the tree.
 */
private HashMap<String, String> m_storageToLogical;
/**
 * Transient because readObject rebuilds it from the storage map.
 */
private transient NameMapper m_logicalToStorage;
/**
 * Transient, so deserialization leaves it null until readObject creates a fresh lock.
 */
private transient ReadWriteLock m_lock = new ReentrantReadWriteLock();    


/**
 * Demonstration: fills three mappings, applies corrections, scans, renames a prefix and deletes by
 * storage name, then repeats with a leaf rename and a delete by logical prefix, printing results
 * at each step.
 */
public static void main(String[] args) throws Exception{
	
	LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
	String E1 = "/a1/b1/l1";
	String E2 = "/a1/b1/l2";
	String E3 = "/a1/b2/l3";
	String oldEr = "/a1";
	String newEr = "/x1";
	
	
	
	
	
	mapper.set(E1, "/V1");	// E1 in location V1...
	mapper.set(E2, "/V2");	// E2 in location V2...
	mapper.set(E3, "/V3");	// E3 in location V3...

	
	HashMap<String,String> corrections = new HashMap<String,String>();
	corrections.put("/V1", "/xxx");
	// Remaps storage /V1 to logical /xxx, so E1 no longer resolves until the next correction maps
	// /V1 back to E1.
	mapper.applyCorrections(corrections);

	corrections = new HashMap<String,String>();
	corrections.put("/V1", E1);
	mapper.applyCorrections(corrections);
	
	
	System.out.println(mapper.storageToLogical("/V1") + " logical: " + mapper.logicalToStorage(E1));
	System.out.println(mapper.storageToLogical("/V2") + " logical: " + mapper.logicalToStorage(E2));
	System.out.println(mapper.storageToLogical("/V3") + " logical: " + mapper.logicalToStorage(E3));
	
	
	String fullList[] = mapper.scan("/a1/b1");
	for (int i=0; i < fullList.length; i++){
		System.out.println(fullList[i]);
	}
	
	System.out.println();
	
	// The returned storage names are those whose logical paths moved under /x1; their storage-map
	// entries receive the new logical names.
	String[] renamedList = mapper.rename(oldEr, newEr);
	for (int i=0; i < renamedList.length; i++){
		
		System.out.println(renamedList[i]);
	}
	
	System.out.println();
	
	System.out.println("REMOVE: " + mapper.deleteByStorageName("/V1"));

	System.out.println();
	
	fullList = mapper.scan("/");
	for (int i=0; i < fullList.length; i++){
		System.out.println(fullList[i]);
	}

	System.out.println();
	
	System.out.println("REMOVE: " + mapper.deleteByStorageName("/V2"));

	System.out.println();
	
	fullList = mapper.scan("/");
	for (int i=0; i < fullList.length; i++){
		System.out.println(fullList[i]);
	}

	System.out.println();

	System.out.println("REMOVE: " + mapper.deleteByStorageName("/V3"));

	System.out.println();

	fullList = mapper.scan("/");
	for (int i=0; i < fullList.length; i++){
		System.out.println(fullList[i]);
	}

	System.out.println();
	
	
	E1 = "/a1/b1/l1";
	E2 = "/a1/b1/l2";
	E3 = "/a2/b2/l3";
	// The three deletions above emptied the mapper, so each of these inserts takes the
	// ok-to-insert branch of set.
	mapper.set(E1, "/V1");	// E1 in location V1...
	mapper.set(E2, "/V2");	// E2 in location V2...
	mapper.set(E3, "/V3");	// E3 in location V3...
	System.out.println(mapper.logicalToStorage(E1) + " " + mapper.storageToLogical("/V1"));
	System.out.println(mapper.logicalToStorage(E2) + " " + mapper.storageToLogical("/V2"));
	System.out.println(mapper.logicalToStorage(E3) + " " + mapper.storageToLogical("/V3"));
	System.out.println();
	
	fullList = mapper.scan("/");
	for (int i=0; i < fullList.length; i++){
		System.out.println(fullList[i] + " " + mapper.storageToLogical(fullList[i]));
	}
	System.out.println();
	
	
	//  test rename
    oldEr = "/a1/b1/l1";
    newEr = "/a1/b1/x1";
    renamedList = mapper.rename(oldEr, newEr);
    for (int i=0; i < renamedList.length; i++){
        
        System.out.println("RENAMED: " + renamedList[i] + " " + mapper.storageToLogical(renamedList[i]));
    }

    System.out.println();
	
	
	// delete by logical
	System.out.println("REMOVING...");
	fullList = mapper.scan("/a1/b1");
	 for (int i=0; i < fullList.length; i++){
		 System.out.println("NAME: " + fullList[i] + " " + mapper.storageToLogical(fullList[i]));
	 }
	System.out.println();
	
	// Each storage name returned is also dropped from the storage map.
	renamedList = mapper.deleteByLogicalName("/a1/b1");
	for (int i=0; i < renamedList.length; i++){
		
		System.out.println("REMOVED ITEM: " + renamedList[i]);
	}
	System.out.println();

	fullList = mapper.scan("/");
    for (int i=0; i < fullList.length; i++){
        System.out.println("NAME: " + fullList[i] + " " + mapper.storageToLogical(fullList[i]));
    }

	
}


// =========================================================================

private static final String NEWLINE = System.getProperty("line.separator");

// =========================================================================

public LogicalStorageNameMapper()
{
    // Both structures must exist before any lock-guarded call; readObject calls init itself
    // because this constructor does not run during deserialization.
    init();
}

// =========================================================================

public int size()
{
    m_lock.readLock().lock();
    try {
        // Equals the number of mappings, because set keeps the relation one-to-one.
        return m_storageToLogical == null ? 0 : m_storageToLogical.size();
    } finally {
        m_lock.readLock().unlock();
    }

}

// =========================================================================

private void init()
{
	// Replaces both structures with empty ones but leaves the lock alone.
	m_storageToLogical = new HashMap<String, String>();
	
    m_logicalToStorage = new NameMapper();
}

// =========================================================================

public HashMap<String, String> getStorageToLogicalMap()
{
    // don't really have to return a clone, since the contents contains
    // strings.  However, it protects against user error

    m_lock.readLock().lock();
    try {
        // A shallow copy is enough because keys and values are immutable Strings; callers may
        // change the copy without affecting the mapper.
        return (HashMap)m_storageToLogical.clone();
    } finally {
        m_lock.readLock().unlock();
    }
}

// =========================================================================

public void applyCorrections(HashMap<String, String> corrections)
{
    // Since the NameMapper does not have a facility to allow mapping in a new place,
    // we will need to completely reconstruct the data from the storage-logical map.
    m_lock.writeLock().lock();
    try {
        // This works on a copy of the live map, so the current mapping is untouched until the
        // rebuild succeeds.
        HashMap<String, String> saveStorageToLogical = (HashMap<String, String>) m_storageToLogical.clone();

        // Each correction maps a storage name to a new logical path, or to null to drop that
        // storage name; for example {/V1=/xxx} moves /V1 from E1 to /xxx.
        Iterator storageIterator = corrections.entrySet().iterator();
        while (storageIterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) storageIterator.next();
            String storageName = (String)entry.getKey();
            String newLogicalName = (String)entry.getValue();

            // if the new logical name is null then we need to delete it;
            // otherwise, we need to put it.
            if (newLogicalName != null)
            {
                saveStorageToLogical.put(storageName, newLogicalName);
            }
            else
            {
                saveStorageToLogical.remove(storageName);
            }
        }

        // Kept so they can be restored if replaying the corrected map breaks the one-to-one rule,
        // e.g. two storage names given the same logical path, where set throws on the second.
        HashMap<String, String> oldStorageToLogical = m_storageToLogical;
        NameMapper oldLogicalToStorage = m_logicalToStorage;
        // Gives set empty structures to check against; constructFromStorageLogicalMap then
        // installs the corrected copy as the storage map.
        init();
        try {
            // set takes the write lock again; this works because a ReentrantReadWriteLock lets the
            // thread holding the write lock reacquire it.
            constructFromStorageLogicalMap(saveStorageToLogical);
        } catch (RuntimeException e) {
            m_storageToLogical = oldStorageToLogical;
            m_logicalToStorage = oldLogicalToStorage;
            // Rethrown only after restoring, so a failed correction leaves the mapping as it was.
            throw e;
        }
    } finally {
        m_lock.writeLock().unlock();
    }
}

// =========================================================================

public void set(String logicalPath, String storagePath)
{
	set(logicalPath, storagePath, false);
}

// =========================================================================

public void set(String logicalPath, String storagePath, boolean replaceMap)
{
    m_lock.writeLock().lock();
    try {
        // Built before the null check so that every exception thrown below names both inputs.
        String insertMessage = NEWLINE + "Inserting LOGICAL: " + logicalPath + " STORAGE: " + storagePath + NEWLINE;
        if (logicalPath == null || storagePath == null)
            throw new RuntimeException("Storage and logical must not be null. " + insertMessage);

        EntityName logicalPathE = getEntityName(logicalPath);
        String existingLogical = m_storageToLogical.get(storagePath);
        String existingStorage = (String)m_logicalToStorage.get(logicalPathE);

        // With replaceMap false, a pair is added only when neither side is mapped; a pair already
        // present with both sides matching (logical compared ignoring case, storage exactly) is a
        // no-op; any other combination throws.
        if(replaceMap || (existingLogical == null && existingStorage == null))
        {
            // Example: with /a mapped to /V1 and /b to /V2, set(/a, /V2, true) drops /V1 from the
            // map and /b from the tree, then maps /a to /V2 in both structures.
            if(replaceMap && existingStorage != null)
                m_storageToLogical.remove(existingStorage);
            if(replaceMap && existingLogical != null)
                m_logicalToStorage.remove(getEntityName(existingLogical));
            // ok to insert

            m_storageToLogical.put(storagePath, logicalPath);
            m_logicalToStorage.set(logicalPathE, storagePath);
        }
        else if(existingLogical != null && existingStorage != null)
        {
            // these must match so its a no op
            if(!existingLogical.equalsIgnoreCase(logicalPath) || !existingStorage.equals(storagePath))
                throw new RuntimeException(insertMessage + existingErrorMessage(existingLogical, existingStorage));
        }
        else // one is null the other is not
            throw new RuntimeException(insertMessage + existingErrorMessage(existingLogical, existingStorage));

    } finally {
        m_lock.writeLock().unlock();
    }
}

// =========================================================================

public String[] rename(String oldPath, String newPath)
{
    m_lock.writeLock().lock();
    try {
        // Each returned entry carries a storage name as payload and the new logical path as its
        // name; the storage map is repointed from them so both sides agree.
        INamedPayload[] list = m_logicalToStorage.rename(getEntityName(oldPath),
                                                         getEntityName(newPath));
        // Null from the tree means nothing was renamed; an empty array is returned instead.
        if (list == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;

        String[] result = new String[list.length];

        for (int i=0; i < list.length; i++)
        {
            result[i] = (String)list[i].getPayload();

            m_storageToLogical.put(result[i], list[i].getName());
        }

        return result;
    } finally {
        m_lock.writeLock().unlock();
    }
}

// =========================================================================

public String deleteByStorageName(String storagePath)
{
    m_lock.writeLock().lock();
    try {
        // Returns the logical path that was mapped, or null if the storage name was unknown, in
        // which case the tree is not touched.
        String logicalPath = m_storageToLogical.remove(storagePath);
        if (logicalPath != null)
        {
            // also remove it from the other tree
            m_logicalToStorage.remove(getEntityName(logicalPath));
        }

        return logicalPath;
    } finally {
        m_lock.writeLock().unlock();
    }
}

// =========================================================================

public String[] deleteByLogicalName(String logicalPath)
{
    m_lock.writeLock().lock();
    try {
        // Each removed mapping's storage name is dropped from the map as well and returned,
        // keeping both sides in step.
        INamedPayload[] list = m_logicalToStorage.remove(getEntityName(logicalPath));
        if (list == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;

        String[] result = new String[list.length];

        for (int i=0; i < list.length; i++)
        {
            result[i] = (String)list[i].getPayload();

            m_storageToLogical.remove(result[i]);
        }

        return result;
    } finally {
        m_lock.writeLock().unlock();
    }
}

// =========================================================================

public String storageToLogical(String storagePath)
{
    m_lock.readLock().lock();
    try {
        return m_storageToLogical.get(storagePath);
    } finally {
        m_lock.readLock().unlock();
    }
}

// =========================================================================

public String logicalToStorage(String logicalPath)
{
    m_lock.readLock().lock();
    try {
        Object node = m_logicalToStorage.get(getEntityName(logicalPath));
        // Only a String payload counts as a mapping; null or any other object from the tree yields
        // null.
        if (node instanceof String)
            return (String)node;

        return null;
    } finally {
        m_lock.readLock().unlock();
    }
}

// =========================================================================

public String[] scan(String logicalPath)
{
    m_lock.readLock().lock();
    try {
        // Returns the storage names carried by the tree entries found for the logical path, or an
        // empty array when the tree returns null.
        INamedPayload[] list = m_logicalToStorage.scan(getEntityName(logicalPath));
        if (list == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;

        String[] result = new String[list.length];

        for (int i=0; i < list.length; i++)
        {
            result[i] = (String)list[i].getPayload();
        }

        return result;
    } finally {
        m_lock.readLock().unlock();
    }
}

// =========================================================================

// =========================================================================

@Override
public Object clone()
{
    // just reconstruct it using the storage-logical mapping
    m_lock.readLock().lock();
    try {
        // The copy gets its own lock, tree and map, built by replaying set over a copy of this
        // map; the read lock suffices because this instance is not changed.
        LogicalStorageNameMapper lsnm = new LogicalStorageNameMapper();
        lsnm.constructFromStorageLogicalMap((HashMap) m_storageToLogical.clone());
        return lsnm;
    } finally {
        m_lock.readLock().unlock();
    }
}

// =========================================================================

private void writeObject(java.io.ObjectOutputStream s)
    throws java.io.IOException
{
    // only the storage-to-logical map is written; the logical tree is rebuilt on read
    s.writeObject(m_storageToLogical);
}

// =========================================================================

private void readObject(java.io.ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException
{
    // Transient fields are not initialized on deserialization, so the lock is created before
    // anything can use it.
    m_lock = new ReentrantReadWriteLock();
    // Must come before the rebuild, because set reads both structures.
    init();
    HashMap hm = (HashMap)s.readObject();

    constructFromStorageLogicalMap(hm);
}

// =========================================================================

private void constructFromStorageLogicalMap(HashMap<String, String> hm)
{
    // Initialize my name mapper and fill it from the storage-to-logical map
    m_logicalToStorage = new NameMapper();

    // Each entry goes through set, which checks it against the current storage map and the fresh
    // tree; callers call init first or use a new instance so both start empty.
    Iterator it = hm.entrySet().iterator();
    while (it.hasNext())
    {
        Map.Entry entry = (Map.Entry) it.next();
        set((String)entry.getValue(), (String)entry.getKey());
    }

    // The given map is kept, not copied, so every caller passes a copy or a freshly read map; it
    // holds the same pairs that set just put into the map it replaces.
    m_storageToLogical = hm;
}

// Helpers
// =========================================================================

private EntityName getEntityName(String path)
{
    // Turns ConfigException into an unchecked RuntimeException carrying only its text, so the
    // public methods need not declare it; their finally blocks still release the lock.
    try
    {
        return new EntityName(path);
    }
    catch (ConfigException e)
    {
        // should be a valid here unless someone diddled with the paths
        throw new RuntimeException(e.toString());
    }
}

// =========================================================================

private static String existingErrorMessage(String existingLogical, String existingStorage)
{
    return "One-to-One relation violation - existing LOGICAL:  " + existingLogical + " existing STORAGE: " + existingStorage;
}

// =========================================================================
}
