package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The class maintains the mapping between logical entity names such as
 * <br>/container/fps/x1</br> and actual storage names, e.g. <br>/V2</br>.
 * <br>Class abstracts away storage to logical name mapping for both
 * individual entities and entities doing renames of the logical names.</br>
 * <br>/a/b/c/d</br> can be mapped to <br>V1</br> and <br>/a/b/c/e</br>
 * can be mapped to <br>/V2</br>; then renaming of logical <br>/a/b/c</br>
 * to <br>x</br> is the same as renaming <br>/a/b/c/d</br> to <br>/x/d</br> and
 * <br>/a/b/c/e</br> to <br>/x/e</br>.</br>
 */
public final class LogicalStorageNameMapper implements Serializable {


    /**
     * Walk-through of set, applyCorrections, scan, rename and the delete operations, printing the
     * results to standard output.
     */
    public static void main(String args[]) throws Exception {

        LogicalStorageNameMapper nm = new LogicalStorageNameMapper();

        String l1 = "/a1/b1/l1";
        String l2 = "/a1/b1/l2";
        String l3 = "/a1/b2/l3";
        String orgLogicalRoot = "/a1";
        String newLogicalRoot = "/x1";

        nm.set(l1, "/V1");
        nm.set(l2, "/V2");
        nm.set(l3, "/V3");

        HashMap<String, String> corrections = new HashMap<String, String>();
        // "/V1" now points at "/xxx", and the logical-to-storage side is rebuilt from the
        // corrected map.
        corrections.put("/V1", "/xxx");
        nm.applyCorrections(corrections);
        
        corrections = new HashMap<String, String>();
        // Mapping "/V1" back to l1 restores the original state through the same rebuild.
        corrections.put("/V1", l1);
        nm.applyCorrections(corrections); 

        System.out.println(nm.storageToLogical("/V1") + " logical: " + nm.logicalToStorage(l1));
        System.out.println(nm.storageToLogical("/V2") + " logical: " + nm.logicalToStorage(l2));
        System.out.println(nm.storageToLogical("/V3") + " logical: " + nm.logicalToStorage(l3));

        String[] result = nm.scan("/a1/b1");
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i]);
        }
        System.out.println();

        // Renaming the root "/a1" moves all three leaves, so all three storage names "/V1", "/V2"
        // and "/V3" are returned.
        result = nm.rename(orgLogicalRoot, newLogicalRoot);
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i]);
        }
        System.out.println();

        System.out.println("REMOVE: " + nm.deleteByStorageName("/V1"));
        System.out.println();
        result = nm.scan("/");
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i]);
        }
        System.out.println();

        System.out.println("REMOVE: " + nm.deleteByStorageName("/V2"));
        System.out.println();
        result = nm.scan("/");
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i]);
        }
        System.out.println();

        System.out.println("REMOVE: " + nm.deleteByStorageName("/V3"));
        System.out.println();
        result = nm.scan("/");
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i]);
        }
        System.out.println();

        l1 = "/a1/b1/l1";
        l2 = "/a1/b1/l2";
        l3 = "/a2/b2/l3";

        nm.set(l1, "/V1");
        nm.set(l2, "/V2");
        nm.set(l3, "/V3");

        System.out.println(nm.logicalToStorage(l1) + " " + nm.storageToLogical("/V1"));
        System.out.println(nm.logicalToStorage(l2) + " " + nm.storageToLogical("/V2"));
        System.out.println(nm.logicalToStorage(l3) + " " + nm.storageToLogical("/V3"));
        System.out.println();

        result = nm.scan("/");
        for (int i = 0; i < result.length; i++) {
            System.out.println(result[i] + " " + nm.storageToLogical(result[i]));
        }
        System.out.println();

        // Renaming a single leaf returns only its storage name, "/V1".
        result = nm.rename("/a1/b1/l1", "/a1/b1/x1");
        for (int i = 0; i < result.length; i++) {
            System.out.println("RENAMED: " + result[i] + " " + nm.storageToLogical(result[i]));
        }
        System.out.println();

        System.out.println("REMOVING...");
        result = nm.scan("/a1/b1");
        for (int i = 0; i < result.length; i++) {
            System.out.println("NAME: " + result[i] + " " + nm.storageToLogical(result[i]));
        }
        System.out.println();

        
        // Deleting the subtree "/a1/b1" removes the entries under that subtree from both maps and
        // returns their storage names.
        result = nm.deleteByLogicalName("/a1/b1");
        for (int i = 0; i < result.length; i++) {
            System.out.println("REMOVED ITEM: " + result[i]);
        }
        System.out.println();

        result = nm.scan("/");
        for (int i = 0; i < result.length; i++) {
            System.out.println("NAME: " + result[i] + " " + nm.storageToLogical(result[i]));
        }
    }

    /**
     * Only m_storageToLogical is written, through writeObject, so the serialized form is just that
     * map.
     */
    private static final long serialVersionUID = 0L;

    /** 
     * storage to logical names map (also this map is the cannonical map that is saved;
     * the other map is constructed on the fly from this main one)
     */
    @SuppressWarnings("unchecked")
	private HashMap<String, String>   m_storageToLogical;

    /**
     * logical name to storage mapping
     */
    private transient NameMapper m_logicalToStorage;

    /**
     * class provides its own readwrite lock; a single lock guards both the
     * storagename-logicalname map and the name mapper
     */
    private transient ReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Used only to frame the diagnostic text in set's exceptions.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     * creates an empty name mapper
     */
    public LogicalStorageNameMapper() {
        // The constructor is the only place besides readObject and applyCorrections where the maps
        // are created; a fresh mapper has two empty structures.
        super();
        init();
    }

    /**
     * 
     * @return size of the backing storatgeToLogical map
     */
    public int size() {
        m_lock.readLock().lock();
        try {
            // The null check covers a mapper whose map is absent; after init the map is never
            // null.
            return m_storageToLogical == null ? 0 : m_storageToLogical.size();
        }
        finally {
            m_lock.readLock().unlock();
        }
    }

    /**
     * creates new internal data structure for this name mapper
     */
    private void init() {
        // Both structures are replaced together so they cannot come from different generations.
        m_storageToLogical = new HashMap<String, String>();
        m_logicalToStorage = new NameMapper();
    }

    /**
     * 
     * @return a copy of the backing map
     */
    @SuppressWarnings("unchecked")
	public HashMap<String, String> getStorageToLogicalMap() {
        m_lock.readLock().lock();
        try {
            // A shallow copy taken under the read lock, so later changes to the mapper do not show
            // in the returned map and the other way round.
            return (HashMap)m_storageToLogical.clone();
        }
        finally {
            m_lock.readLock().unlock();
        }
    }
    
    
    /**
     * applies the given storage -> logical corrections (a <code>null</code> logical
     * name removes the storage entry) and rebuilds the whole mapping
     */
    public void applyCorrections(HashMap<String, String> corrections) {
        
        // Held for the whole rebuild; set is called again inside constructFromStorageLogicalMap,
        // which works because the lock is reentrant.
        m_lock.writeLock().lock();
        try {
            // This is a copy of the live map, so the current mapping is untouched until the
            // rebuild succeeds.
            HashMap<String, String> newMap = (HashMap<String, String>)m_storageToLogical.clone();
            
            for (Map.Entry<String, String> entry : corrections.entrySet()) {
                String storage = entry.getKey();
                String logical = entry.getValue();
                // A null logical name means the storage entry is deleted; the corrected map then
                // re-enters through set. If that set throws, the old structures are put back.
                if (logical != null) {
                    newMap.put(storage, logical);
                }
                else {
                    newMap.remove(storage);
                }
            }
            // Must come before the rebuild: init clears m_storageToLogical, so the set calls made
            // while rebuilding do not clash with the entries they are re-adding.
            HashMap<String, String> oldStorageToLogical = m_storageToLogical;
            NameMapper oldLogicalToStorage = m_logicalToStorage;
            init();
            try {
                constructFromStorageLogicalMap(newMap);
            }
            catch (RuntimeException e) {
                m_storageToLogical = oldStorageToLogical;
                m_logicalToStorage = oldLogicalToStorage;
                throw e;
            }
        }
        finally {
            m_lock.writeLock().unlock();
        }
    
    }

    /**
     * sets the mapping for the storagename -> logical name
     * @param logicalName logical to be mapped to storage
     * @param storageName storage name; must not be <code>null</code>
     * @throws RuntimeException if either name is <code>null</code> or one-to-one relation storage<->logical is violated
     */
    public void set(String logicalName, String storageName) {
        set(logicalName, storageName, false);
    }
    
    /**
     * sets the mapping for the storagename -> logical name
     * @param logicalName logical to be mapped to storage
     * @param storageName storage name; must not be <code>null</code>
     * @param override replaces an existing mapping instead of checking the one-to-one relation
     * @throws RuntimeException if either name is <code>null</code> or one-to-one relation storage<->logical is violated
     */
    public void set(String logicalName, String storageName, boolean override) {
        // Every check and both map updates happen under a single write lock, so readers never see
        // one map updated and the other not.
        m_lock.writeLock().lock();
        try {
            
            // Built before the null check so the exception text shows the offending pair,
            // including a null.
            String diagnostic = NEWLINE + "Inserting LOGICAL: " + logicalName + " STORAGE: " + storageName + NEWLINE;
            
            if (logicalName == null || storageName == null) {
                throw new RuntimeException("Storage and logical must not be null. " + diagnostic);
            }
            
            // The logical name is parsed before any lookup; a name EntityName rejects becomes a
            // RuntimeException through getEntityName.
            EntityName ticket = getEntityName(logicalName);
            
            String oldLogicalName = m_storageToLogical.get(storageName);
            String oldStorageName = (String)m_logicalToStorage.get(ticket);
            
            // Without override, an existing mapping on either side is accepted only when it is
            // exactly the same pair. Re-setting an identical pair is a no-op, not an error.
            if (!override && (oldLogicalName != null || oldStorageName != null)) {
                
                // Only one side is mapped, for example the storage name is already used by another
                // logical name. This breaks the one-to-one rule.
                if (oldLogicalName == null || oldStorageName == null) {
                    throw new RuntimeException(diagnostic + existingErrorMessage(oldLogicalName, oldStorageName));
                }
                
                // Logical names compare without regard to case, but storage names must match
                // exactly. So "/A/x" against an existing "/a/x" with the same storage name counts
                // as the same mapping.
                boolean callerLogicalEqualsToStorageMapping = 
                    oldLogicalName.toLowerCase().equals(logicalName.toLowerCase()) &&
                    oldStorageName.equals(storageName);
                
                if (!callerLogicalEqualsToStorageMapping) {
                    throw new RuntimeException(diagnostic + existingErrorMessage(oldLogicalName, oldStorageName));
                }                 
            }
            else {
                
                // With override, the old storage entry for this logical name is dropped so that it
                // does not keep pointing here. An existing logical name already mapped to
                // storageName is removed from the logical tree as well.
                if (override && oldStorageName != null) {
                    m_storageToLogical.remove(oldStorageName);
                }
                if (override && oldLogicalName != null) {
                    m_logicalToStorage.remove(getEntityName(oldLogicalName));
                }
                
                // Storage-to-logical is updated first and logical-to-storage second, both under
                // the same lock.
                m_storageToLogical.put(storageName, logicalName);
                m_logicalToStorage.set(ticket, storageName); 
            }     
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * renames a logical entity.
     * 
     * @param oldLogical path key which is renamed (can represent subtree or leaf node)
     * @param newLogical new path key
     * 
     * @return all mappings storage<->logical names that got renamed 
     */
    public String[] rename(String oldLogical, String newLogical) {
        m_lock.writeLock().lock();
        try {
            // NameMapper moves the whole subtree (or single leaf) and reports each leaf's new name
            // together with its storage payload.
            NameMapper.NamedPayLoad[] items = m_logicalToStorage.rename(
                getEntityName(oldLogical), 
                getEntityName(newLogical));
            
            // A null result from NameMapper becomes a shared empty array, so callers never get
            // null.
            if (items == null) {
                return IEmptyArray.EMPTY_STRING_ARRAY;
            }
            
            String[] result = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                String storage = (String) items[i].getPayload(); 
                result[i] = storage;
                // Brings the storage-side map in line with the new logical names reported by
                // NameMapper; without this, storageToLogical would still return the pre-rename
                // paths.
                m_storageToLogical.put(storage, items[i].getName());
            }
            return result;
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }

    /**
     * deletes the mapping for the specified storage name
     * 
     * @param storageName  storage name key
     * @return existing logical name for the given key or <code>null</code> if none
     */
    public String deleteByStorageName(String storageName) {
        m_lock.writeLock().lock();
        try {
            // The storage map is the key source here; the logical entry is removed using the name
            // it held.
            String result = m_storageToLogical.remove(storageName);
            if (result != null) {
                // Runs only if a mapping existed, so deleting an unknown storage name changes
                // nothing and returns null.
                m_logicalToStorage.remove(getEntityName(result));
            }
            return result;
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * deletes the mapping for the specified <code>key</code>path
     * 
     * @param key  key represents either leaf node or subtree
     * @return the storage names that have been deleted (the length represents number of leaf 
     *         nodes)
     */
    public String[] deleteByLogicalName(String key) {
        m_lock.writeLock().lock();
        try {
            // The key may be an inner path; every leaf under it is removed and returned.
            NameMapper.NamedPayLoad[] result = m_logicalToStorage.remove(getEntityName(key));
            if (result == null) {
                return IEmptyArray.EMPTY_STRING_ARRAY;
            }
            String[] deletedList = new String[result.length];
            for (int i = 0; i < result.length; i++) {
                String storage = (String) result[i].getPayload();
                deletedList[i] = storage;
                // Each removed leaf's storage entry is dropped too, which keeps the two maps
                // one-to-one.
                m_storageToLogical.remove(storage);
            }
            return deletedList;
        }
        finally {
            m_lock.writeLock().unlock();
        }
    }
    
    /**
     * 
     * @param storageName
     * @return logical name for the storage name or <code>null</code> if there isn't 
     *         such name in the mapping store
     */
    public String storageToLogical(String storageName) {
        m_lock.readLock().lock();
        try {
            return m_storageToLogical.get(storageName);
        }
        finally {
            m_lock.readLock().unlock();
        }
    }

    /**
     * 
     * @param logicalName
     * @return storage name for the logical name or <code>null</code> if there isn't 
     *         such name in the mapping store
     */    
    public String logicalToStorage(String logicalName) {
        m_lock.readLock().lock();
        try {
            // NameMapper stores its payloads as Object; a non-String payload (for example at an
            // inner node) is reported as null, the same as "not mapped".
            Object storage = m_logicalToStorage.get(getEntityName(logicalName));
            if (storage instanceof String == false) {
                return null;
            }
            return (String)storage;
        }
        finally {
            m_lock.readLock().unlock();
        }
    }
    
    /**
     * @param subtree
     * @return all storage names mapped by all logical names under the given 
     *         <code>subtree</code> logical hierarchy. If the logical root of 
     *         the scan doesn't exist the method returns an empty array (not null)
     */
    public String[] scan(String subtree) {
        m_lock.readLock().lock();
        try {
            // Payloads come back only for the entries NameMapper finds under the subtree; a
            // missing root gives null, which becomes an empty array below.
            NameMapper.NamedPayLoad[] names = m_logicalToStorage.scan(getEntityName(subtree));
            if (names == null) {
                return IEmptyArray.EMPTY_STRING_ARRAY;
            }
            String[] result = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                result[i] = (String)names[i].getPayload();
            }
            return result;
        }
        finally {
            m_lock.readLock().unlock();
        }
    }


     @Override
     public Object clone() {
         // Only a read lock is needed here: the copy's own lock protects its rebuild, and this
         // mapper is only read.
         m_lock.readLock().lock();
         try {
             LogicalStorageNameMapper newMapper = new LogicalStorageNameMapper();
             // The copy needs its own map, because constructFromStorageLogicalMap adopts the map
             // it is given as m_storageToLogical.
             HashMap<String, String> clonedMap = (HashMap)m_storageToLogical.clone();
             newMapper.constructFromStorageLogicalMap(clonedMap);
             return newMapper;
         }
         finally {
             m_lock.readLock().unlock();
         }
     }


     /**
      * during the serialization we persist only the storage to logical map;
      * the logical to storage is reconstituted
      */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the storage-to-logical map is written; NameMapper and the lock are transient and
        // are rebuilt on read.
        out.writeObject(m_storageToLogical);
    }

    /**
     * restores the lock and rebuilds both mappings from the serialized map
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        // Transient fields come back null after deserialization, so the lock must be created
        // before init and the rebuild, whose set calls take it.
        m_lock = new ReentrantReadWriteLock();
        init();
        HashMap<String, String> storageToPath = (HashMap)in.readObject();
        constructFromStorageLogicalMap(storageToPath);
    }

    /**
     * reconstitutes the working structure of the name mapper from the 
     * serialized map
     * 
     * @param storageToPath storage to logical names map
     */
    private void constructFromStorageLogicalMap(HashMap<String, String> storageToPath) {
        
        // A fresh tree, so that stale logical entries do not survive the rebuild.
        m_logicalToStorage = new NameMapper();
        
        // Each pair goes through set, so the one-to-one checks are applied again. A map holding
        // two storage names for one logical name (case-insensitive) makes this throw.
        for (Map.Entry<String, String> entry : storageToPath.entrySet()) {
            set(entry.getValue(), entry.getKey());
        }
        // Replaces the map that the set calls filled with the given map. The entries should be the
        // same, and the caller's map becomes the live backing map.
        m_storageToLogical = storageToPath;
    }
    
    private EntityName getEntityName(String name) {
        try {
            // Every public method routes names through here, so a malformed path shows up as an
            // unchecked exception, not a ConfigException.
            return new EntityName(name);
        }
        catch (ConfigException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    private static String existingErrorMessage(String oldLogicalName, String oldStorageName) {
        // Shared by both one-to-one violations in set; either value may be null when only one side
        // was mapped.
        return "One-to-One relation violation - existing LOGICAL:  " + oldLogicalName + " existing STORAGE: " + oldStorageName;
    }
}
